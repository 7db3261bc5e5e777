/*
 * Keeps SparkTaskMO records through the BaseMgr MO operations, behind a lazily created singleton.
 * Lookups filter all SparkTaskMO objects by the TaskID, PoolRDN or PoolRDN plus ActionName
 * attributes with no result limit, and single-result queries return the first match or null.
 * deleteTask looks the task up by ID first and deletes it by its RDN.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.List;

import modeldef.com.telrito.dfc.physical.SparkTaskMO;

public class SparkTaskMgr extends BaseMgr {
	private static SparkTaskMgr _instance = null;

	/**
	 * Synchronized so that concurrent first calls create only one instance.
	 */
	public synchronized static SparkTaskMgr getInstance() {
		if (_instance == null) {
			_instance = new SparkTaskMgr();
		}
		return _instance;
	}

	protected SparkTaskMgr() {

	}

	public SparkTaskMO createTask(SparkTaskMO task) throws Exception {
		return (SparkTaskMO) createMo(task, true);

	}

	public SparkTaskMO updateTask(SparkTaskMO task) throws Exception {
		return (SparkTaskMO) updateMo(task);
	}

	/**
	 * A task ID with no matching record is ignored rather than reported.
	 */
	public void deleteTask(String taskID) throws Exception {
		SparkTaskMO mo = queryTask(taskID);

		if (mo == null) {
			return;
		}
		deleteMo(mo.getRDN());
	}

	public SparkTaskMO queryTask(String taskID) throws Exception {
		List moList = getMOList(MDUtil.getClassNameForMo(SparkTaskMO.class),
				new NameValuePair<String>("TaskID", taskID), null, 0, Integer.MAX_VALUE);
		if (ToolUtilities.isObjectEmpty(moList)) {
			return null;
		}

		return (SparkTaskMO) moList.get(0);
	}

	/**
	 * Returns an empty list, never null, when the pool has no tasks.
	 */
	public List<SparkTaskMO> queryTaskByPool(String poolRDN) throws Exception {
		List<SparkTaskMO> lstRet = new ArrayList<SparkTaskMO>();

		NameValuePair<String> nv1 = new NameValuePair<String>("PoolRDN", poolRDN);

		List moList = getMOList(MDUtil.getClassNameForMo(SparkTaskMO.class), nv1, null, 0, Integer.MAX_VALUE);
		if (ToolUtilities.isObjectEmpty(moList)) {
			return lstRet;
		}
		lstRet.addAll(moList);
		return lstRet;

	}

	public SparkTaskMO queryTaskByPool(String poolRDN, String actionName) throws Exception {
		NameValuePair<String> nv1 = new NameValuePair<String>("PoolRDN", poolRDN);
		NameValuePair<String> nv2 = new NameValuePair<String>("ActionName", actionName);
		// Both name-value pairs are joined by MDUtil.newAndNv, so a task must match the pool and
		// the action; when several match, the first is taken.
		List moList = getMOList(MDUtil.getClassNameForMo(SparkTaskMO.class),
				(NameValuePair) MDUtil.newAndNv(nv1, nv2), null, 0, Integer.MAX_VALUE);
		if (ToolUtilities.isObjectEmpty(moList)) {
			return null;
		}
		return (SparkTaskMO) moList.get(0);
	}

}
