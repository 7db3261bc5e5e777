/*
 * Keeps per-pool history of DCorePool nodes as DCorePoolHistory objects stored under a single
 * DCHistoryRoot. Each record is keyed by the pool RDN and its standard op time. A second save for
 * the same key rewrites the existing row, while a new row queues a trim task that deletes rows
 * beyond the size given by DCoreHistoryConf. Saves run on the caller's thread, and deletions and
 * trims go to the low-priority _inputPool. recordDCoreHistory is the entry point that serializes
 * work per pool RDN through _RDNLock. Every query takes an MDMgrConn and releases it in a finally
 * block.
 */
package com.telrito.dfc.mgr;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import modeldef.com.telrito.dfc.datacore.DCHistoryRoot;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCorePoolHistory;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * A manager to Record history data of nodes in the DataCore structure of the
 * data collection flow <br>
 * And to provide history query API. <br>
 * <br>
 * NOTE: There is only one Root Node(MO Instance) of type
 * {@link DCHistoryRoot}; surplus roots are deleted. <br>
 * All data collection flow history is stored under this root node. <br>
 * <br>
 * Expired history data is checked and deleted by the worker
 * {@link Runn_AutoCliear_Dirty} running on {@link #_inputPool}
 */
public class DCoreHistoryMgr extends BaseMgr {

	final static String LOG = "DCore History Mgr";

	static DCoreHistoryMgr _instance = null;

	/**
	 * Lazily creates the shared manager under the class lock; recordDCoreHistory routes its work
	 * through this instance rather than through "this".
	 */
	public synchronized static DCoreHistoryMgr getInstance() {
		if (_instance == null) {
			_instance = new DCoreHistoryMgr();
		}
		return _instance;
	}

	/**
	 * Building the manager eagerly finds or creates the history root, and loads the history conf
	 * by asking for the monthly size.
	 */
	public DCoreHistoryMgr() {
		// _inputPool is already built here, because instance field initializers run before the
		// constructor body wherever they are declared.
		_inputPool.setDefaultThreadPriority(Thread.MIN_PRIORITY);
		// init the history root
		getDCHistoryRoot();

		// load the history conf
		DCoreHistoryConf.getInstance().getConfSize(DCorePeriodic.PERIODIC_MONTH);
	}

	/**
	 * Cached once found and never reset, so later calls skip the lookup.
	 */
	DCHistoryRoot _dcHistoryRoot = null;

	@SuppressWarnings("unchecked")
	public synchronized DCHistoryRoot getDCHistoryRoot() {
		if (_dcHistoryRoot == null) {
			MDMgrConn moMgr = null;
			try {
				moMgr = getMoMgr();
				// Fetches every DCHistoryRoot instance, so leftover duplicates can be removed.
				List<ManagedData> lstRoot = moMgr.getMOList(MDUtil.getClassNameForSysteMO(DCHistoryRoot.class));
				if (lstRoot == null || lstRoot.isEmpty()) {
					_dcHistoryRoot = new DCHistoryRoot();
					_dcHistoryRoot = (DCHistoryRoot) this.createMo(_dcHistoryRoot);
				} else {
					// Deletes from the front until one is left, so the last listed root is kept;
					// with roots [A, B, C], A and B are deleted and C becomes the root.
					while (lstRoot.size() > 1) {
						DCHistoryRoot dirtyRoot = (DCHistoryRoot) lstRoot.remove(0);
						this.deleteMo(dirtyRoot.getRDN());
					}
					_dcHistoryRoot = (DCHistoryRoot) lstRoot.get(0);
				}
			} catch (Throwable err) {
				// Any lookup, create or delete failure is rethrown unchecked, so it also aborts
				// the constructor.
				throw new RuntimeException(err);
			} finally {
				this.releaseMoMgr(moMgr);
			}
		}
		return _dcHistoryRoot;
	}

	/**
	 * Use to lock {@link DCorePool} by RDN.
	 */
	protected StringLock _RDNLock = new StringLock(2 * 60 * 1000L);

	/**
	 * Records history only for fixed or scheduled flows and only for DCorePool nodes. A created
	 * node is saved synchronously while its RDN lock is held, and lockDN may throw
	 * TimeoutException. For a removed node only the queueing of the deletion happens under the
	 * lock; the delete itself runs later on _inputPool.
	 */
	public void recordDCoreHistory(DCoreRoot flow, DCoreBase mo, boolean isCreated) throws TimeoutException {
		if (!flow.isFixedFlow() && !flow.isScheduledFlow()) {
			// only fixed or schedule is allowed
			return;
		}
		if (mo == null || !(mo instanceof DCorePool)) {
			return;
		}
		StringLock.LockObject lock = this._RDNLock.lockDN(mo.getRDN());
		try {
			if (isCreated) {
				getInstance().inputDcHistory((DCorePool) mo, flow.getOpTimeMill());
			} else {
				getInstance().deleteCurrentDcHistory((DCorePool) mo);
			}
		} finally {
			// Releasing in finally keeps a failed save from leaving the RDN locked.
			StringLock.unlock(lock);
		}
	}

	/**
	 * Worker pool for the history tasks.
	 */
	protected CmnThreadPool _inputPool = new CmnThreadPool("History worker", 1, 5);

	/**
	 * Runs saveHistory on the calling thread; failures are logged and not propagated.
	 */
	public void inputDcHistory(DCorePool newPool, long flowRefTime) {
		if (newPool == null) {
			return;
		}
		try {
			saveHistory(newPool, flowRefTime);
		} catch (Throwable exp) {
			ToolUtilities.error(LOG, "Failed to input history : " + newPool + "\n ===== Exception ===== \n", exp);
		}
	}

	/**
	 * Only queues the removal of the record for the pool's current standard op time and returns at
	 * once.
	 */
	public void deleteCurrentDcHistory(DCorePool newPool) {
		if (newPool == null) {
			return;
		}
		_inputPool.run(new Runn_DeleteCurrentHistory(newPool));
	}

	/**
	 * Queues the removal of every history record that depends on the pool.
	 */
	public void deleteAllDcHistory(DCorePool newPool) {
		if (newPool == null) {
			return;
		}
		_inputPool.run(new Runn_DeleteAllHistory(newPool));
	}

	/**
	 * Task form of inputDcHistory, running saveHistory on a pool thread and logging failures.
	 */
	class Runn_InputHistory extends CmnRunnable {

		DCorePool _newPool = null;
		long _flowRefTime = 0;

		public Runn_InputHistory(DCorePool newPool, long flowRefTime) {
			_newPool = newPool;
			_flowRefTime = flowRefTime;
		}

		@Override
		public void run() {
			try {
				saveHistory(_newPool, _flowRefTime);
			} catch (Throwable exp) {
				ToolUtilities.error(LOG, "Failed to input history : " + _newPool + "\n ===== Exception ===== \n", exp);
			}
		}
	}

	/**
	 * Trim task for one pool; keeps only the RDN and period, so it does not hold the pool object.
	 */
	class Runn_AutoCliear_Dirty extends CmnRunnable {

		String _poolRDN = null;
		DCorePeriodic _period = null;

		public Runn_AutoCliear_Dirty(String poolRDN, DCorePeriodic period) {
			_poolRDN = poolRDN;
			_period = period;
		}

		@Override
		public void run() {
			try {
				tryClearExpiredData(_poolRDN, _period);
			} catch (Throwable exp) {
				ToolUtilities.error(LOG, "Failed to input history : " + _poolRDN + "\n ===== Exception ===== \n", exp);
			}
		}
	}

	/**
	 * Task wrapper around deleteHistory; errors are logged and not rethrown.
	 */
	class Runn_DeleteCurrentHistory extends CmnRunnable {

		DCorePool _newPool = null;

		public Runn_DeleteCurrentHistory(DCorePool newPool) {
			_newPool = newPool;
		}

		@Override
		public void run() {
			try {
				deleteHistory(_newPool);
			} catch (Throwable exp) {
				ToolUtilities.error(LOG, "Failed to delete history : " + _newPool + "\n ===== Exception ===== \n", exp);
			}
		}
	}

	/**
	 * Task wrapper around deleteAllHistory; errors are logged and not rethrown.
	 */
	class Runn_DeleteAllHistory extends CmnRunnable {

		DCorePool _newPool = null;

		public Runn_DeleteAllHistory(DCorePool newPool) {
			_newPool = newPool;
		}

		@Override
		public void run() {
			try {
				deleteAllHistory(_newPool);
			} catch (Throwable exp) {
				ToolUtilities.error(LOG, "Failed to delete history : " + _newPool + "\n ===== Exception ===== \n", exp);
			}
		}
	}

	/**
	 * Builds an unsaved history object from the pool's current state, parented under the history
	 * root and stamped with the current time. The run status and status message are computed
	 * against the flow op time. The last trace is read through a connection, opened only when the
	 * pool has one and released in finally.
	 */
	@SuppressWarnings("deprecation")
	public DCorePoolHistory convert2History(DCorePool corePool, long flowOpTime)
			throws McException, UnsupportedEncodingException {
		DCorePoolHistory his = newMoByClass(DCorePoolHistory.class);
		his.setPDN(getDCHistoryRoot().getRDN());
		his.setCreateTime(System.currentTimeMillis());
		his.setPeriod(corePool.getPeriod());
		his.setOpTime(corePool.getOpTimeMill());
		his.setStdOpTime(corePool.getStandardOpTime());
		his.setAppOptime(corePool.getAppOptimeMill());

		his.setRunStatus(DCorePeriodic.calculateCombinStatus(corePool, flowOpTime));

		his.setDependPool(corePool);
		DCoreCacheNode node = new DCoreCacheNode(corePool);
		String sMsg = node.getStatusMsg(flowOpTime);
		his.setLastErrorMsg(sMsg);

		his.setLastRunFinishTime(corePool.getLastRunFinishTime());
		his.setLastRunStartTime(corePool.getLastRunStartTime());
		his.setLastErrorDetail(corePool.getLastErrorDetail());
		if (corePool.hasLastTrace()) {
			MDMgrConn moMgr = getMoMgr();
			try {
				his.setLastTrace(corePool.getLastTrace(moMgr));
			} finally {
				releaseMoMgr(moMgr);
			}
		}
		return his;
	}

	/**
	 * Looks for a record with the same pool RDN and standard op time. Two saves of pool P for
	 * standard time T give one row: the first creates it and the second replaces its fields.
	 */
	public void saveHistory(DCorePool newPool, long flowRefTime) throws Exception {
		DCorePoolHistory existHis = queryPoolHistory(newPool.getRDN(), newPool.getStandardOpTime());
		if (existHis == null) {
			existHis = convert2History(newPool, flowRefTime);
			createSimpleMo_WithoutCheck(existHis);

			// Trimming is queued only on create, because only a new row can push the count over
			// the configured size.
			this._inputPool.run(new Runn_AutoCliear_Dirty(newPool.getRDN(), newPool.getPeriodicObj()));
		} else {
			DCorePoolHistory newHis = convert2History(newPool, flowRefTime);
			// Reusing the existing ID makes updateMo overwrite that row with the freshly built
			// values.
			newHis.setID(existHis.getID());
			updateMo(newHis);
		}
	}

	/**
	 * Import Pool History Last Value.
	 * 
	 * @throws Exception
	 */
	public void importHistoryFromXml(DCoreRoot dstFlow, DCorePoolHistory his) throws Exception {
		// Rebinds an imported record to the matching pool in dstFlow, found through the PSM GUID
		// and job name. It returns silently when either lookup fails, and otherwise creates or
		// overwrites by pool RDN and standard op time, like saveHistory.
		String sGUID = his.getDependPSMGuid();
		String sJob = his.getDependJob();
		his.getPeriod();
		ManagedData psm = mdaMgr.getInstance().getPSMByGUID(sGUID);
		if (psm == null) {
			return;
		}
		DCoreCacheNode coreNode = mdaMgr.getInstance().getCoreOfPsm(dstFlow, sJob, psm);
		if (coreNode == null) {
			return;
		}
		DCorePool corePool = (DCorePool) BaseMgr.getInstance().getMo(coreNode.getRDN());
		his.setDependPool(corePool);
		his.setPDN(getDCHistoryRoot().getRDN());
		DCorePoolHistory existHis = queryPoolHistory(coreNode.getRDN(), his.getStdOpTimeMill());
		if (existHis == null) {
			this.createSimpleMo_WithoutCheck(his);
			this._inputPool.run(new Runn_AutoCliear_Dirty(corePool.getRDN(), corePool.getPeriodicObj()));
		} else {
			his.setID(existHis.getID());
			updateMo(his);
		}
	}

	/**
	 * Deletes only the record for the pool's current standard op time; other periods stay.
	 */
	protected void deleteHistory(DCorePool newPool) throws McException {
		DCorePoolHistory existHis = queryPoolHistory(newPool.getRDN(), newPool.getStandardOpTime());
		if (existHis != null) {
			deleteMo(existHis.getRDN());
		}
	}

	/**
	 * Deletes every record whose dependPool is this pool on one connection and commits once; it
	 * does not commit when nothing matched.
	 */
	protected void deleteAllHistory(DCorePool newPool) throws McException {
		MDMgrConn moMgr = getMoMgr();
		try {
			NameValuePair<String> nvPoolRdn = new NameValuePair<String>("dependPool", newPool.getRDN());
			List<String> lstHis = moMgr.getDNList(MDUtil.getClassNameForMo(DCorePoolHistory.class), nvPoolRdn);
			if (!ToolUtilities.isObjectEmpty(lstHis)) {
				for (String hisRdn : lstHis) {
					moMgr.deleteMO(hisRdn);
				}
				autoCommit(moMgr);
			}
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * Matches on both dependPool and stdOpTime, sorted by opTime. More than one match is logged as
	 * a duplicate and the first is returned; no match gives null.
	 */
	public DCorePoolHistory queryPoolHistory(String poolRdn, long opTime) throws McException {
		MDMgrConn moMgr = getMoMgr();
		try {
			NameValuePair<String> nvPoolRdn = new NameValuePair<String>("dependPool", poolRdn);
			NameValuePair<Long> nvOptime = new NameValuePair<Long>("stdOpTime", Long.valueOf(opTime));
			OrderByPair order = new OrderByPair("opTime", 1);
			@SuppressWarnings("unchecked")
			List<ManagedData> lstHis = moMgr.getMOList(MDUtil.getClassNameForMo(DCorePoolHistory.class),
					(NameValuePair) MDUtil.newAndNv(new NameValuePair[] { nvPoolRdn, nvOptime }), order, false, 0,
					Integer.MAX_VALUE, null, null);
			if (ToolUtilities.isObjectEmpty(lstHis)) {
				return null;
			} else {
				if (lstHis.size() > 1) {
					ToolUtilities.error(LOG,
							"Found duplicate history data : \n" + ToolUtilities.logString(lstHis, true));
				}
				return (DCorePoolHistory) lstHis.get(0);
			}
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * The total count is set even when it is zero. The page is fetched only when rows exist, and
	 * startPos is set only for a non-empty page.
	 */
	public MultiPageResult<DCorePoolHistory> queryPoolHistory(String poolRdn, int startPos, int size)
			throws McException {
		MultiPageResult<DCorePoolHistory> rs = new MultiPageResult<DCorePoolHistory>();
		MDMgrConn moMgr = getMoMgr();
		try {
			NameValuePair<String> nvPoolRdn = new NameValuePair<String>("dependPool", poolRdn);

			int iCnt = moMgr.getMOListCount(MDUtil.getClassNameForMo(DCorePoolHistory.class), nvPoolRdn, false,
					null, null);
			rs.setTotalCount(iCnt);
			if (iCnt > 0) {
				OrderByPair order = new OrderByPair("opTime", 1);
				List lstHis = moMgr.getMOList(MDUtil.getClassNameForMo(DCorePoolHistory.class), nvPoolRdn, order, false,
						startPos, size, null, null);
				if (!ToolUtilities.isObjectEmpty(lstHis)) {
					rs.setListData(lstHis);
					rs.setStartPos(startPos);
				}
			}
			return rs;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	public int getHistoryCount(DCorePool newPool) throws Exception {
		MDMgrConn moMgr = getMoMgr();
		try {
			NameValuePair<String> nv = new NameValuePair<String>("dependPool", newPool.getRDN());
			return moMgr.getMOListCount(MDUtil.getClassNameForMo(DCorePoolHistory.class), nv, false, null, null);
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	public void tryClearExpiredData(String poolRDN, DCorePeriodic period) throws Exception {
		// Normalizes the DN to its RDN so it matches the dependPool values stored by
		// convert2History.
		poolRDN = DNParser.getRDN(poolRDN);
		int iConfSize = DCoreHistoryConf.getInstance().getConfSize(period);
		// A missing key gives -1, so pools with no configured size are never trimmed.
		if (iConfSize <= 0) {
			return;
		}
		MDMgrConn moMgr = getMoMgr();
		try {
			NameValuePair<String> nv = new NameValuePair<String>("dependPool", poolRDN);
			int iCnt = moMgr.getMOListCount(MDUtil.getClassNameForMo(DCorePoolHistory.class), nv, false, null,
					null);
			if (iCnt > iConfSize) {
				OrderByPair order = new OrderByPair("opTime", 1);
				List<String> lstRdn = moMgr.getDNList(MDUtil.getClassNameForMo(DCorePoolHistory.class), nv, order);
				// Keeps the first iConfSize rows in opTime order and deletes the rest; with size
				// 12 and 15 rows, indices 12, 13 and 14 are removed.
				for (int iRow = iConfSize; iRow < lstRdn.size(); iRow++) {
					moMgr.deleteMO(lstRdn.get(iRow));
				}
			}
			// Commits on every path that reaches here, including when the count was within the
			// limit and nothing was deleted.
			autoCommit(moMgr);
		} finally {
			releaseMoMgr(moMgr);
		}
	}
}
