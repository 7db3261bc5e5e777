/*
 * Manages the subject view tree: a lazily created singleton that loads or creates the single
 * SVRoot, creates and lists subject view objects under it, and checks pipe lists for closed
 * cycles. Unlike dfcMgr, it keeps one MDMgrConn, opened on first use and reused by every data
 * method. Root setup and object creation commit on that shared connection. Cycle checks are static
 * and work on key-to-value string pairs.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.Exception.TConfigException;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.SubjectView.SVBase;
import modeldef.com.telrito.dfc.SubjectView.SVRoot;

public class svMgr {
	public static String LOG = "Subject View SVMgr";
	private static svMgr intance = null;

	/**
	 * Synchronized lazy creation; the constructor loads the root and rethrows any failure as
	 * RuntimeException, leaving no instance stored.
	 */
	public static synchronized svMgr getInstance() {
		if (intance == null) {
			intance = new svMgr();
		}
		return intance;
	}

	protected svMgr() {
		try {
			getSVRoot();
		} catch (Throwable exp) {
			ToolUtilities.fatal(LOG, exp);
            throw new RuntimeException(exp);
		}
	}

	/**
	 * Shared connection, created on first use by getMoMgr and then reused.
	 */
	protected MDMgrConn transaction;

	public MDMgrConn getMoMgr() throws McValidationException {
		if (transaction == null) {
			transaction = new MDMgrConn();
		}
		return transaction;

	}

	SVRoot rootSubjectView = null;

	/**
	 * Same repair as the physical root: duplicates are deleted from the front, keeping the last.
	 * The commit is in finally, so it also runs when loading fails.
	 */
	public synchronized SVRoot getSVRoot() throws McValidationException, McException {
		if (rootSubjectView == null) {
			try {
				List lstRoot = getMoMgr().getMOList(MDUtil.getClassNameForSysteMO(SVRoot.class));
				if (lstRoot == null || lstRoot.isEmpty()) {
					rootSubjectView = new SVRoot();
					rootSubjectView = (SVRoot)getMoMgr().createMO(rootSubjectView);
				} else {
					while (lstRoot.size() > 1) {
						SVRoot dirtyRoot = (SVRoot) lstRoot.remove(0);
						getMoMgr().deleteMO(dirtyRoot);
					}
					rootSubjectView = (SVRoot) lstRoot.get(0);
				}
			} finally {
				getMoMgr().commit();
			}
		}
		return rootSubjectView;
	}

	/**
	 * Delegates to BaseMgr instead of the shared connection.
	 */
	public synchronized void deleteMO(String sRDN) throws McValidationException, McException {
		BaseMgr.getInstance().deleteMo(sRDN);
	}

	/**
	 * Stamps the user and defaults the parent to the subject view root. An McException from create
	 * or commit is rewrapped with a localized message, keeping the cause.
	 */
	public ManagedData createSViewMO(ManagedData mo, String user) throws McException {
		if (!(mo instanceof SVBase)) {
			throw new McException("This is not subject view data:" + mo);
		}
		if(ToolUtilities.isStringEmpty(mo.getPDN()) && mo != this.getSVRoot()) {
			mo.setPDN(this.getSVRoot().getDN());
		}
		((SVBase) mo).setUser(user);
		try {
			ManagedData newMo;
			newMo = getMoMgr().createMO(mo);
			getMoMgr().commit();
			return newMo;
		} catch (McException exp) {
			throw new McException(SrvRes.getString("Failed to save data, please check name or other property"), exp);
		}
	}

	public ManagedData getMo(String srdn) throws McValidationException, McException {
		return getMoMgr().getMOClone(srdn);
	}

	public List<SVBase> getSVNode(String sPDN) throws McValidationException, McException {
		// Both an empty parent DN and the global root RDN map to the subject view root.
		if (ToolUtilities.isStringEmpty(sPDN) || com.telrito.model.inf.RootMD.ROOT_RDN.equals(sPDN)) {
			sPDN = getSVRoot().getRDN();
		}
		List lstMos = getMoMgr().getChildMOList(sPDN, false);
		return lstMos;
	}

	/**
	 * Deletes each direct child on the shared connection; no commit is made here.
	 */
	public void removeAllChild(String sPDN) throws McValidationException, McException {
		List<SVBase> allChild = getSVNode(sPDN);
		if (allChild == null) {
			return;
		}
		Iterator<SVBase> it = allChild.iterator();
		while (it.hasNext()) {
			SVBase childMo = it.next();
			getMoMgr().deleteMO(childMo);
		}
	}

	public int getChildCount(String sPDN) throws McValidationException, McException {
		List lstChild = getMoMgr().getChildDNList(sPDN, false);
		return lstChild.size();
	}

	/**
	 * Creates one empty instance per model reachable from sModelRDN by composition. The TreeSet
	 * relies on MDBase's natural ordering, so samples that compare equal collapse to one.
	 */
	public Set<MDBase> getTargetModel(String sModelRDN) throws McValidationException, McException {
		List<RelationShipType> lst = new ArrayList<RelationShipType>();
		lst.add(RelationShipType.getComposition());
		Set<MDBase> sampleMos = new TreeSet<MDBase>();
		Set<String> set = getMoMgr().getModelMgr().getTargetModels(sModelRDN, lst, true, true, true);
		Iterator<String> it = set.iterator();
		while (it.hasNext()) {
			Model model = (Model)getMoMgr().getMO(it.next());
			MDBase md =(MDBase) getMoMgr().getModelMgr().newMOInstanceByTableName(model.getTableName());
			sampleMos.add(md);
		}
		return sampleMos;
	}

	/**
	 * Entry point that starts the walk with an empty visited set.
	 */
	protected static void analysCycle(String sFirst, String src, List<KeyValuePair> allPipes) throws Exception {
		analysCycle(sFirst, src, allPipes, new HashSet<String>());
	}

	/**
	 * Depth-first walk that throws once an edge reachable from src points back to sFirst. The
	 * visited set stops re-expanding a node, so cycles that avoid sFirst still end. For example,
	 * with pipes A→B, B→C and C→A, starting at A, the walk reaches C, whose target A equals
	 * sFirst.
	 */
	private static void analysCycle(String sFirst, String src, List<KeyValuePair> allPipes, Set<String> visited) throws Exception {
		if (!visited.add(src)) {
			return;
		}
		Iterator<KeyValuePair> it = allPipes.iterator();
		while (it.hasNext()) {
			KeyValuePair src2dst = it.next();
			if (ToolUtilities.compareString(src, (String) src2dst.getKey()) == 0) {
				String dst = (String) src2dst.getValue();
				if (ToolUtilities.compareString(dst, sFirst) == 0) {
					throw new Exception("Found closed cycle");
				}
				analysCycle(sFirst, dst, allPipes, visited);

			}
		}
	}

	/**
	 * Returns the first element in the set's iteration order, or null for a null or empty set.
	 */
	public String getMainSVSubjectsOfPool(String poolRDN) {
		Set<String> set = getSVSubjectsOfPool(poolRDN, true);
		if (set == null || set.isEmpty()) {
			return null;
		}
		return set.iterator().next();
	}
	
	public Set<String> getSVSubjectsOfPool(String poolRDN, boolean blOnlyInput) {
		return null;
	}
	
	public void analysPoolUniqueInput(String sSubjectRDN, List<KeyValuePair> allPipes) throws Exception {
	}

	/**
	 * Starts one walk from each pipe's source, so a cycle through any source is caught; a null or
	 * empty list passes. A source shared by several pipes is walked once per pipe.
	 */
	public static void analysCycle(List<KeyValuePair> allPipes) throws Exception {
		if (allPipes == null || allPipes.isEmpty()) {
			return;
		}
		Iterator<KeyValuePair> it = allPipes.iterator();
		while (it.hasNext()) {
			KeyValuePair sFirst = it.next();
			analysCycle((String) sFirst.getKey(), (String) sFirst.getKey(), allPipes);
		}
	}

	public TJob getJobOfPump(String sPumpRDN) throws TConfigException {
		return null;
	}

	public synchronized void saveOneSubject(String subjectRDN, Map<String, DCoreCacheNode> allNodes, List<KeyValuePair> allPipes) throws Exception {
		
	}
}
