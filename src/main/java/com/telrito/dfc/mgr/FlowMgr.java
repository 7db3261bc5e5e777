/*
 * Keeps the server's data flows in step between the model store and per-flow in-memory caches: it
 * finds, creates, imports, moves and deletes flow records, and it starts and stops their runs. A
 * single instance is built on first use. The constructor resets stored pool statuses, makes sure
 * the root records and one system fixed flow per visible periodic exist, preloads caches for
 * stream and fixed flows, and then starts a cleaner thread. Caches live in `_jobCache`, keyed by
 * flow RDN. A per-RDN string lock serializes creating, reloading, stopping and deleting the cache
 * of any one flow. Name-sorted lists of fixed and scheduled flows are kept for fast listing. RPC
 * "stopped" notices are queued to a thread pool and matched to node runnables by command UUID and
 * optime.
 */
package com.telrito.dfc.mgr;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ServerRPC.RpcResult;
import com.telrito.common.util.ServerRPC.RunLog;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.SubjectView.SVFlowCache;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.EFlow.EFlowMgr;
import com.telrito.dfc.mgr.EFlow.EFlowNode;
import com.telrito.dfc.mgr.SystemHook.SysHookMgr;
import com.telrito.dfc.mgr.dcore.TimeRuleUtil;
import com.telrito.dfc.mgr.etl.Exception.TTerminatedException;
import com.telrito.dfc.mgr.etl.LvLJava;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.lc.LcMgrEx;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MDConstants;
import com.telrito.model.inf.MDRelationShipIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.filter.OrOPNameValue;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.mgr.MDMgr;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCorePool;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.System.SystemHookMo;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.FixFlowFolder;
import modeldef.com.telrito.dfc.datacore.FixedFlowRoot;
import modeldef.com.telrito.dfc.datacore.FlowFolder;
import modeldef.com.telrito.dfc.datacore.Relation_Folder2Flow;
import modeldef.com.telrito.dfc.datacore.ScheduleTaskMo;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;
import modeldef.com.telrito.dfc.datacore.ScheduledFlowRoot;
import modeldef.com.telrito.dfc.datacore.TmpFlowRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.mvel2.OpTime;

public class FlowMgr extends BaseMgr {
	/**
	 * Log category handed to most ToolUtilities logging calls in this class.
	 */
	public static final String LOG = "Flow Mgr";

	/**
	 * Relative path read by getDefaultStartConditionCode; the trimmed text of the file's root XML
	 * element becomes the default start-condition script for new fixed and scheduled flows.
	 */
	public static final String CONF_DFTSwitchCondition = "conf/RuntimeTool/SystemDefaultSwitchCondition.mvel";

	/**
	 * Guards every read and write of `_jobCache`. It is reentrant, so getOrCreateJobCache can hold
	 * it while it calls isJobCached, addJob2Cache and _getJobCache, which each lock it again.
	 */
	ReentrantLock _lockCache = new ReentrantLock();
	/**
	 * Flow RDN to loaded cache. Because it is a TreeMap, the snapshot returned by getAllCache, and
	 * so the cleaner's pass, iterates in RDN order.
	 */
	Map<String, DCoreCache> _jobCache;

	/**
	 * Guards `_sysFixFlow`. It is reentrant, so OnDCoreRootUpdated can hold it while calling
	 * getSystemFixedFlow, which takes it again.
	 */
	ReentrantLock _lockSysFix = new ReentrantLock();
	/**
	 * Periodic to the system fixed flow record for that periodic; stays null until the first
	 * getSystemFixedFlow call fills it.
	 */
	Map<DCorePeriodic, DCoreRoot> _sysFixFlow;

	/**
	 * Per-flow lock keyed by RDN, built with 2 * 60 * 1000 = 120000 milliseconds. deleteFlow and
	 * forceReloadFlowCache call methods that lock the same RDN again while already holding it, so
	 * nested locking by one thread must keep working.
	 */
	protected StringLock _flowLock = new StringLock(2 * 60 * 1000);

	private static FlowMgr _instance = null;

	/**
	 * Creates the instance under the class lock on first call. The constructor does store queries
	 * and cache loading, so that first caller blocks until all of it is done.
	 */
	public synchronized static FlowMgr getInstance() {
		if (_instance == null)
			_instance = new FlowMgr();

		return _instance;
	}

	/**
	 * The field initializers for `_updateStatusPool` and `_threadCleaner` run before this body, so
	 * both objects already exist when the body configures and starts them.
	 */
	private FlowMgr() {
		// Thread.MIN_PRIORITY + 3 gives priority 4 for the threads that process RPC stop notices.
		_updateStatusPool.setDefaultThreadPriority(Thread.MIN_PRIORITY + 3);

		// 每次服务启动时都需要清理DCorePool的Dirty状态
		try {
			// Runs before any cache is built, so flows load with the reset pool statuses. A
			// failure is only logged and construction goes on.
			this.clearAllDirtyStatus();
		} catch (McException exp) {
			ToolUtilities.error("Failed to clear all dirty status when startup", exp);
		}

		// The map must exist before the calls below, since each of them inserts through
		// getOrCreateJobCache.
		_lockCache.lock();
		try {
			_jobCache = new TreeMap<String, DCoreCache>();
		} finally {
			_lockCache.unlock();
		}

		// Steps run in a fixed order. Stream-flow caches load first. Next the scheduled root is
		// ensured. getSystemFixedFlow then creates any missing system fixed flows, so that
		// initFixedFlowCache, which lists fixed flows again, also sees the new ones. The sorted
		// name lists are filled next, and the cleaner starts last, once the cache is populated.
		initStreamFlowCache();
		getScheduledFlowRoot();
		getSystemFixedFlow();
		initFixedFlowCache();
		this.updateFixedFlowCache();
		this.updateScheduledFlowCache();
		_threadCleaner.setPriority(Thread.MIN_PRIORITY);
		_threadCleaner.start();

	}

	/**
	 * Built once. For each visible periodic it takes the first flow in the periodic-sorted fixed
	 * list that is a system fixed flow with that periodic. When there is none, it creates and
	 * persists a new one. Each chosen flow gets a cache. Example: with visible periodics A and B
	 * where only A has a system flow, one record is created for B. Any failure is rethrown as
	 * RuntimeException. The returned map is the shared field itself, not a copy.
	 */
	public Map<DCorePeriodic, DCoreRoot> getSystemFixedFlow() {
		_lockSysFix.lock();
		try {
			if (_sysFixFlow == null) {
				try {
					_sysFixFlow = new TreeMap<DCorePeriodic, DCoreRoot>();
					Set<DCorePeriodic> allPrd = DCorePeriodic.getAllVisiblePeriodicList();
					List<DCoreRoot> allFixFlow = this.getAllFixedFlow();

					for (DCorePeriodic prd : allPrd) {
						DCoreRoot existRoot = null;
						for (DCoreRoot existFlow : allFixFlow) {
							if (existFlow.getPeriodic().equals(prd) && existFlow.isSystemFixedFlow()) {
								existRoot = existFlow;
								break;
							}
						}

						if (existRoot == null) {
							existRoot = newSystemFixedCoreRootMO(prd);
							existRoot = (DCoreRoot) createMo(existRoot, true);
						}

						_sysFixFlow.put(prd, existRoot);
						getOrCreateJobCache(existRoot.getRDN());
					}
				} catch (Throwable err) {
					throw new RuntimeException(err);
				}
			}
			return _sysFixFlow;
		} finally {
			_lockSysFix.unlock();
		}
	}

	/**
	 * Returns null when the period is not one of the visible periodics used to build the map.
	 */
	public DCoreRoot getSystemFixedFlow(DCorePeriodic period) {
		return this.getSystemFixedFlow().get(period);
	}

	/**
	 * Overwrites any existing entry for the RDN. getOrCreateJobCache checks isJobCached first so
	 * it never replaces a live cache.
	 */
	protected void addJob2Cache(String jobRDN, DCoreCache jobCache) {
		_lockCache.lock();
		try {
			_jobCache.put(jobRDN, jobCache);
		} finally {
			_lockCache.unlock();
		}
	}

	/**
	 * Only unmaps the cache; it does not stop or shut it down, which stopAndClearCache does before
	 * calling here. It returns the removed cache, or null when nothing was removed.
	 */
	protected DCoreCache removeRunningJobCache(String sJobRdn, boolean blForceDeleteFixed) {
		// 对于固定Flow，除非强制删除，否则不允许删除缓存
		try {
			// A fixed flow keeps its cache unless the caller forces removal. If the lookup of the
			// flow record fails, the error is logged and nothing is removed.
			DCoreRoot flowRoot = this.getJobFlow(sJobRdn);
			if (flowRoot != null && flowRoot.isFixedFlow() && !blForceDeleteFixed) {
				return null;
			}
		} catch (Exception exp) {
			ToolUtilities.fatal(LOG, exp);
			return null;
		}

		_lockCache.lock();
		try {
			return _jobCache.remove(sJobRdn);
		} finally {
			_lockCache.unlock();
		}
	}

	/**
	 * Drops every entry without terminating or shutting down any of the caches.
	 */
	protected void clearAllFlowCache() {
		_lockCache.lock();
		try {
			_jobCache.clear();
		} finally {
			_lockCache.unlock();
		}
	}

	/**
	 * The RDN is matched as given, with no DNParser normalization, so callers must already pass
	 * RDN form.
	 */
	public boolean isJobCached(String sJobRdn) {
		if (ToolUtilities.isStringEmpty(sJobRdn))
			return false;

		_lockCache.lock();
		try {
			return _jobCache.containsKey(sJobRdn);
		} finally {
			_lockCache.unlock();
		}
	}

	/**
	 * Checks isJobCached first so that asking whether a flow runs never creates a cache as a side
	 * effect of getJobCache.
	 */
	public boolean isFlowRunning(String sJobRdn) throws TimeoutException {
		if (ToolUtilities.isStringEmpty(sJobRdn))
			return false;

		if (this.isJobCached(sJobRdn)) {
			return this.getJobCache(sJobRdn).isCurrentRunning();
		}

		return false;
	}

	public static int getDefaultPoolSize() {
		return 5;
	}

	/**
	 * Uses the flow's own stored maximum pool size.
	 */
	public void executeJob(DCoreRoot coreJob) throws Exception {
		this.executeJob(coreJob, coreJob.getMaxPoolSize());
	}

	/**
	 * Only the RDN of the argument is used; the record is reread from the store. A flow with no
	 * cache, such as an EFlowMo flow, returns quietly.
	 */
	public void executeJob(DCoreRoot coreJob, int iMaxPoolSize) throws Exception {
		DCoreRoot realJob = (DCoreRoot) this.getMo(coreJob.getRDN());
		if (realJob == null)
			throw new RuntimeException(coreJob + " not exist");

		final DCoreCache jobCache = this.getJobCache(realJob.getRDN());
		if (jobCache == null)
			return;

		// The pool size is applied to the executor before the run starts, so the new run uses it.
		jobCache.getOrCreateExecutor().setMaxPoolSize(null, iMaxPoolSize);

		// The periodic run starts on another thread by calling the method name
		// "startRunOnePeriodic", so renaming that method on DCoreCache breaks this call.
		// executeJob returns before the run finishes.
		ToolUtilities.asynCallFunction(jobCache, "startRunOnePeriodic", (Object[]) null);
	}

	/**
	 * Copies the map under the lock so callers such as the cleaner can iterate and call slow
	 * methods without holding `_lockCache`.
	 */
	protected Map<String, DCoreCache> getAllCache() {
		Map<String, DCoreCache> mapRet = new TreeMap<String, DCoreCache>();
		_lockCache.lock();
		try {
			mapRet.putAll(_jobCache);
		} finally {
			_lockCache.unlock();
		}

		return mapRet;
	}

	/**
	 * Unmaps only. The cache is not terminated, and a fixed flow stays cached unless
	 * blForceDeleteFixed is set.
	 */
	public void removeCachedFlow(String coreJob, boolean blForceDeleteFixed) {
		this.removeRunningJobCache(coreJob, blForceDeleteFixed);
	}

	/**
	 * Under the per-flow lock it terminates every run, shuts the cache down and unmaps it. It does
	 * nothing if the flow has no cache. Without blForceDeleteFixed, a fixed flow's cache is
	 * terminated and shut down but stays in the map. Errors are logged and rethrown, and the lock
	 * is always released.
	 */
	public void stopAndClearCache(String coreJob, boolean blForceDeleteFixed) throws Exception {
		if (ToolUtilities.isStringEmpty(coreJob))
			return;

		// Normalizes the name so the lock key and map key match those used by getOrCreateJobCache.
		coreJob = DNParser.getRDN(coreJob);

		StringLock.LockObject lock = this._flowLock.lockDN(coreJob);
		try {
			if (!this.isJobCached(coreJob))
				return;

			DCoreCache coreCache = this.getJobCache(coreJob);
			if (coreCache == null)
				return;

			try {
				coreCache.terminateAll();
				coreCache.shutdown();
				this.removeRunningJobCache(coreJob, blForceDeleteFixed);
				ToolUtilities.info(LOG, "Succeed to stop and clean job cache ; " + coreCache.getFlowName()
						+ ". Cache = \n" + coreCache.printString());
			} finally {
				// Runs even when termination or shutdown throws, so the cache's event queue is
				// resumed in every case.
				coreCache.setEventQResume();
			}
		} catch (Exception err) {
			ToolUtilities.error(LOG, "Failed to stop and clean job cache ; " + coreJob, err);
			throw err;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Guards `_destroyedFlow`.
	 */
	ReentrantLock _lockDestroy = new ReentrantLock();
	/**
	 * RDNs of flows whose cache forceReloadFlowCache is rebuilding. While an RDN is in this set,
	 * ordinary getOrCreateJobCache calls for it throw instead of building a cache.
	 */
	protected Set<String> _destroyedFlow = new TreeSet<String>();

	/**
	 * Throws a RuntimeException with a localized message while the flow is being rebuilt.
	 */
	public void assertNotDestroyed(String sFlow) {
		if (this.isDestroy(sFlow)) {
			throw new RuntimeException(SrvRes.getString("This flow is destroy itself now"));
		}
	}

	public boolean isDestroy(String sFlow) {
		if (ToolUtilities.isStringEmpty(sFlow))
			return false;

		_lockDestroy.lock();
		try {
			return _destroyedFlow.contains(sFlow);
		} finally {
			_lockDestroy.unlock();
		}
	}

	/**
	 * Marks the RDN as being rebuilt. Every call must be paired with endDestroy in a finally
	 * block, or the flow stays unusable.
	 */
	protected void beginDestroy(String sFlow) {
		if (ToolUtilities.isStringEmpty(sFlow))
			return;

		_lockDestroy.lock();
		try {
			_destroyedFlow.add(sFlow);
		} finally {
			_lockDestroy.unlock();
		}
	}

	protected void endDestroy(String sFlow) {
		if (ToolUtilities.isStringEmpty(sFlow))
			return;

		_lockDestroy.lock();
		try {
			_destroyedFlow.remove(sFlow);
		} finally {
			_lockDestroy.unlock();
		}
	}

	/**
	 * Rebuilds a flow's cache from its stored record. The RDN is used as given for the destroyed
	 * set and the lock, with no normalization. While the flow is marked, other threads that ask
	 * for its cache get an exception rather than a half-built one.
	 */
	public void forceReloadFlowCache(String sJobRDN) throws Exception {
		if (ToolUtilities.isStringEmpty(sJobRDN))
			return;

		assertNotDestroyed(sJobRDN);
		StringLock.LockObject lock = this._flowLock.lockDN(sJobRDN);
		// Marking happens after the lock is taken, so another thread already inside
		// getOrCreateJobCache for this flow has finished first.
		this.beginDestroy(sJobRDN);
		try {
			// Forced removal, so a fixed flow's cache is replaced as well.
			DCoreCache orgCache = this.removeRunningJobCache(sJobRDN, true);
			try {
				// Passes isReloading true to skip the destroyed check that would otherwise reject
				// this very call. If building fails it is only logged, and the flow is left with
				// no cache entry.
				this.getOrCreateJobCache(sJobRDN, true);
			} catch (Exception exp) {
				ToolUtilities.fatal(LOG, exp);
			}

			// The old cache is destroyed only after the new one has been registered or has failed.
			if (orgCache != null)
				orgCache.destroy();
		} finally {
			this.endDestroy(sJobRDN);
			lock.unlock();
		}
	}

	/**
	 * Public entry point; it always applies the destroyed check.
	 */
	public DCoreCache getOrCreateJobCache(String sJobRDN) throws McValidationException, McException, TimeoutException {
		return this.getOrCreateJobCache(sJobRDN, false);
	}

	/**
	 * Fast path: returns an existing cache and refreshes its touch time, which the cleaner reads
	 * as the flow's last access. Slow path: loads the record and builds a DCoreCache, or an
	 * SVFlowCache for an SVDCoreRoot. It returns null for an empty RDN, a missing record or an
	 * EFlowMo flow. Any other failure while loading is logged as a warning and also returns null
	 * rather than throwing.
	 */
	protected DCoreCache getOrCreateJobCache(String sJobRDN, boolean isReloading)
			throws McValidationException, McException, TimeoutException {
		if (ToolUtilities.isStringEmpty(sJobRDN))
			return null;

		sJobRDN = DNParser.getRDN(sJobRDN);

		if (!isReloading)
			this.assertNotDestroyed(sJobRDN);

		// Holding the per-flow lock across lookup and creation means two threads asking for the
		// same flow build at most one cache.
		StringLock.LockObject lock = this._flowLock.lockDN(sJobRDN);
		try {
			DCoreCache existCache = this._getJobCache(sJobRDN);
			if (existCache != null) {
				existCache.touchTimeTicker();
				return existCache;
			}

			DCoreCache cache;
			DCoreRoot cachRoot;
			try {
				cachRoot = this.getJobFlow(sJobRDN);
				// EFlowMo flows are served by EFlowMgr (see getFlowCacheIntf), so no cache is
				// built here for them.
				if (cachRoot == null || cachRoot instanceof EFlowMo) {
					return null;
				}

				DCoreCache newCache = null;
				if (cachRoot instanceof SVDCoreRoot) {
					newCache = new SVFlowCache(cachRoot);
				} else {
					newCache = new DCoreCache(cachRoot);
				}

				_lockCache.lock();
				try {
					// Inserts only if nothing is mapped yet and then returns whatever is mapped.
					// If another path has added an entry in the meantime, the freshly built cache
					// is discarded and the existing one returned.
					if (!this.isJobCached(sJobRDN)) {
						this.addJob2Cache(sJobRDN, newCache);
					}
					cache = this._getJobCache(sJobRDN);
				} finally {
					_lockCache.unlock();
				}
			} catch (Throwable err) {
				ToolUtilities.warning(LOG,
						"Failed to load job cache, maybe this job has been deleted : " + sJobRDN + "\n"
								+ ToolUtilities.getExceptionStatck(err, true));
				return null;
			}

			return cache;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Swaps in the new record for whichever periodic currently maps to a flow with the same RDN,
	 * so getSystemFixedFlow(period) returns current data. A flow that is not a system fixed flow
	 * matches no entry and leaves the map unchanged. Replacing a value during keySet iteration is
	 * not a structural change, so the loop is not disturbed.
	 */
	public void OnDCoreRootUpdated(DCoreRoot coreRoot) {
		_lockSysFix.lock();
		try {
			getSystemFixedFlow();

			for (DCorePeriodic prd : this._sysFixFlow.keySet()) {
				DCoreRoot core = this._sysFixFlow.get(prd);
				if (core.getRDN().equals(coreRoot.getRDN())) {
					_sysFixFlow.put(prd, coreRoot);
				}
			}
		} finally {
			_lockSysFix.unlock();
		}
	}

	/**
	 * Throws when no cache can be had, for example when the record is missing, the flow is an
	 * EFlowMo, or loading failed.
	 */
	public DCoreCache getJobCache_WithException(DCoreRoot coreRoot) {
		DCoreCache cache = this.getJobCache(coreRoot.getRDN());
		if (cache == null) {
			throw new RuntimeException("Can not find job cache for " + coreRoot.getName());
		}
		return cache;
	}

	/**
	 * May create the cache. Every exception, including the one raised while the flow is being
	 * rebuilt, comes out wrapped in a RuntimeException.
	 */
	public DCoreCache getJobCache(String sJobRDN) {
		try {
			return this.getOrCreateJobCache(DNParser.getRDN(sJobRDN));
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	/**
	 * Never creates a cache and never refreshes its touch time, so the cleaner's idle clock is
	 * left alone.
	 */
	public DCoreCache getJobCacheIfExist(String sJobRDN) {
		return this._getJobCache(DNParser.getRDN(sJobRDN));
	}

	protected DCoreCache _getJobCache(String sJobRDN) {
		sJobRDN = DNParser.getRDN(sJobRDN);
		_lockCache.lock();
		try {
			if (!_jobCache.containsKey(sJobRDN)) {
				return null;
			}

			return _jobCache.get(sJobRDN);
		} finally {
			_lockCache.unlock();
		}
	}

	/**
	 * Delegates to tmpFlowMgr, which owns the temporary-flow root.
	 */
	public synchronized TmpFlowRoot getTmpFlowRoot() {
		return tmpFlowMgr.getInstance().getRoot();
	}

	/**
	 * Loaded once by getFixedFlowRoot and then reused for the life of the instance.
	 */
	FixedFlowRoot _fixedFlowRoot = null;

	/**
	 * Ensures exactly one fixed-flow root. With none stored it creates one. With several it
	 * deletes from the front of the list until one is left, then keeps that one. Example: three
	 * roots, so the first two are deleted and the third is kept. Errors are rethrown as
	 * RuntimeException.
	 */
	public synchronized FixedFlowRoot getFixedFlowRoot() {
		if (_fixedFlowRoot == null) {
			MDMgrConn moMgr = null;
			try {
				moMgr = this.getMoMgr();
				List lstRoot = moMgr.getMOList(MDUtil.getClassNameForSysteMO(FixedFlowRoot.class));
				if (lstRoot == null || lstRoot.isEmpty()) {
					_fixedFlowRoot = new FixedFlowRoot();
					_fixedFlowRoot = (FixedFlowRoot) createMo(_fixedFlowRoot);
				} else {
					while (lstRoot.size() > 1) {
						FixedFlowRoot dirtyRoot = (FixedFlowRoot) lstRoot.remove(0);
						this.deleteMo(dirtyRoot.getRDN());
					}

					_fixedFlowRoot = (FixedFlowRoot) lstRoot.get(0);
				}
			} catch (Throwable err) {
				throw new RuntimeException(err);
			} finally {
				releaseMoMgr(moMgr);
			}
		}

		return _fixedFlowRoot;
	}

	/**
	 * Loaded once by getScheduledFlowRoot and then reused for the life of the instance.
	 */
	ScheduledFlowRoot _schFlowRoot = null;

	/**
	 * Same single-root rule as getFixedFlowRoot, applied to the scheduled-flow root.
	 */
	public synchronized ScheduledFlowRoot getScheduledFlowRoot() {
		if (_schFlowRoot == null) {
			MDMgrConn moMgr = null;
			try {
				moMgr = this.getMoMgr();
				List lstRoot = moMgr.getMOList(MDUtil.getClassNameForSysteMO(ScheduledFlowRoot.class));
				if (lstRoot == null || lstRoot.isEmpty()) {
					_schFlowRoot = new ScheduledFlowRoot();
					_schFlowRoot = (ScheduledFlowRoot) createMo(_schFlowRoot);
				} else {
					while (lstRoot.size() > 1) {
						ScheduledFlowRoot dirtyRoot = (ScheduledFlowRoot) lstRoot.remove(0);
						this.deleteMo(dirtyRoot.getRDN());
					}

					_schFlowRoot = (ScheduledFlowRoot) lstRoot.get(0);
				}
			} catch (Throwable err) {
				throw new RuntimeException(err);
			} finally {
				releaseMoMgr(moMgr);
			}
		}

		return _schFlowRoot;
	}

	/**
	 * Casts whatever the store returns for the RDN, so an RDN naming some other kind of record
	 * fails with ClassCastException.
	 */
	public DCoreRoot getJobFlow(String sJobRDN) throws McValidationException, McException {
		return (DCoreRoot) this.getMo(sJobRDN);
	}

	/**
	 * Lists children of the fixed root whose flowType is "system fix schedule" or "user fix
	 * schedule", sorted ascending by periodic value. Collections.sort is stable, so flows with
	 * equal periodic keep store order. getSystemFixedFlow depends on that when it takes the first
	 * match. Failures are logged and rethrown.
	 */
	public List<DCoreRoot> getAllFixedFlow() {
		try {
			NameValuePair<String> nv1 = new NameValuePair<String>("flowType", "system fix schedule");
			NameValuePair<String> nv2 = new NameValuePair<String>("flowType", "user fix schedule");

			List lstMos = this.getChildMos(this.getFixedFlowRoot().getRDN(), MDUtil.getClassNameForMo(DCoreRoot.class),
					(NameValuePair) MDUtil.newOrNv(new NameValuePair[] { nv1, nv2 }), null, 0, Integer.MAX_VALUE);

			Collections.sort(lstMos, new Comparator<DCoreRoot>() {
				public int compare(DCoreRoot o1, DCoreRoot o2) {
					int period1 = o1.getPeriodic().getPeriodic();
					int period2 = o2.getPeriodic().getPeriodic();
					if (period1 > period2)
						return 1;

					if (period1 < period2)
						return -1;

					return 0;
				}
			});

			return lstMos;
		} catch (Throwable err) {
			ToolUtilities.fatal(LOG, "Failed to get fixed flow", err);
			throw new RuntimeException(err);
		}
	}

	/**
	 * Name-sorted snapshot of fixed flows. It stays null until the first full refresh, which the
	 * constructor performs.
	 */
	List<DCoreRoot> _cachFixFlow = null;
	/**
	 * Time of the last full refresh of either the fixed or the scheduled list; both refreshes
	 * write it. It is volatile because updateFlowCache reads it without taking either lock.
	 */
	public volatile long _lastUpdateAllFlowCache = -1;

	ReentrantLock _lockCacheFixFlow = new ReentrantLock();

	/**
	 * Fills the list on first use, then returns a copy so callers cannot change the shared list.
	 */
	public List<DCoreRoot> getAllFixedFlow_Cached() {
		_lockCacheFixFlow.lock();
		try {
			if (_cachFixFlow == null) {
				this.updateFixedFlowCache();
			}

			return new ArrayList<DCoreRoot>(_cachFixFlow);
		} finally {
			_lockCacheFixFlow.unlock();
		}
	}

	/**
	 * The store query and sort run outside the lock; only the swap of the list and the timestamp
	 * is locked. This list is sorted by name, unlike the periodic order that getAllFixedFlow
	 * returns.
	 */
	public void updateFixedFlowCache() {
		List<DCoreRoot> lstFixFlows = this.getAllFixedFlow();
		sortFlowList(lstFixFlows);
		_lockCacheFixFlow.lock();
		try {
			this._cachFixFlow = lstFixFlows;
			this._lastUpdateAllFlowCache = System.currentTimeMillis();
		} finally {
			_lockCacheFixFlow.unlock();
		}
	}

	/**
	 * Patches one entry in place. It expects the list to have been filled already by a full
	 * refresh.
	 */
	public void updateFixedFlowCache(DCoreRoot flow) {
		_lockCacheFixFlow.lock();
		try {
			replaceFlow(this._cachFixFlow, flow);
		} finally {
			_lockCacheFixFlow.unlock();
		}
	}

	/**
	 * Removes the first entry with the same RDN and adds the given record, so the list keeps its
	 * name order and holds one copy per RDN. A flow not yet in the list is simply added.
	 */
	public void replaceFlow(List<DCoreRoot> cache, DCoreRoot flow) {
		for (DCoreRoot c : cache) {
			if (ToolUtilities.isStringEqual(c.getRDN(), flow.getRDN())) {
				// The break right after removal stops the for-each loop before its iterator
				// advances over the changed list, which would throw
				// ConcurrentModificationException.
				cache.remove(c);
				break;
			}
		}
		cache.add(flow);
		sortFlowList(cache);
	}

	/**
	 * Patches or rebuilds the cached lists after a flow changes. ScheduleTaskMo and SVDCoreRoot
	 * records are never listed here. A single patch is used only when requested and the last full
	 * refresh is under 60000 ms old. Example: refreshed 30 s ago, so one entry is patched;
	 * refreshed 90 s ago, so the whole list is reloaded. Flows that are neither scheduled nor
	 * fixed change nothing.
	 */
	public void updateFlowCache(DCoreRoot flowRoot, boolean isOnlyReplaceOne) {
		if (flowRoot == null || flowRoot instanceof ScheduleTaskMo) {
			return;
		}

		if (flowRoot instanceof SVDCoreRoot) {
			return;
		}

		if (isOnlyReplaceOne && System.currentTimeMillis() - this._lastUpdateAllFlowCache < 60 * 1000) {
			// 如果上次更新整个缓存的时间少于1分钟，则只更新一条
			if (flowRoot instanceof ScheduledFlow) {
				this.updateScheduledFlowCache(flowRoot);
			} else if (flowRoot.isFixedFlow()) {
				this.updateFixedFlowCache(flowRoot);
			}
		} else {
			if (flowRoot instanceof ScheduledFlow) {
				this.updateScheduledFlowCache();
			} else if (flowRoot.isFixedFlow()) {
				this.updateFixedFlowCache();
			}
		}
	}

	/**
	 * All ScheduledFlow records ordered by name through the store query, with no flowType or
	 * parent filter.
	 */
	public List<ScheduledFlow> getAllScheduledFlow() {
		try {
			return (List) this.getMOList(MDUtil.getClassNameForMo(ScheduledFlow.class), null,
					new OrderByPair("name", 0), 0, Integer.MAX_VALUE);
		} catch (Throwable err) {
			ToolUtilities.fatal(LOG, "Failed to get scheduled flow", err);
			throw new RuntimeException(err);
		}
	}

	// sort by name asc
	public static void sortFlowList(List<DCoreRoot> lst) {
		// Orders by name through ToolUtilities.compareString. A null element is compared by its
		// string form, so the sort does not throw on nulls.
		Comparator<DCoreRoot> cmp = new Comparator<DCoreRoot>() {
			public int compare(DCoreRoot o1, DCoreRoot o2) {
				if (o1 == null || o2 == null) {
					return ToolUtilities.compareString("" + o1, "" + o2);
				}
				return ToolUtilities.compareString(o1.getName(), o2.getName());
			}
		};

		Collections.sort(lst, cmp);
	}

	/**
	 * Name-sorted snapshot of scheduled flows, guarded by the lock below. It stays null until the
	 * first full refresh.
	 */
	List<ScheduledFlow> _cachScheduleFlow = null;
	ReentrantLock _lockCacheScheduleFlow = new ReentrantLock();

	/**
	 * Fills the list on first use and returns a copy, as the fixed-flow version does.
	 */
	public List<ScheduledFlow> getAllScheduledFlow_Cached() {
		_lockCacheScheduleFlow.lock();
		try {
			if (_cachScheduleFlow == null) {
				this.updateScheduledFlowCache();
			}

			return new ArrayList<ScheduledFlow>(_cachScheduleFlow);
		} finally {
			_lockCacheScheduleFlow.unlock();
		}
	}

	/**
	 * Query and sort run outside the lock. This also resets `_lastUpdateAllFlowCache`, which
	 * governs patching of the fixed list too.
	 */
	public void updateScheduledFlowCache() {
		List<ScheduledFlow> lstSchFlows = this.getAllScheduledFlow();
		// Raw cast because a List of ScheduledFlow cannot be passed as a List of DCoreRoot.
		sortFlowList((List) lstSchFlows);
		_lockCacheScheduleFlow.lock();
		try {
			this._cachScheduleFlow = lstSchFlows;
			this._lastUpdateAllFlowCache = System.currentTimeMillis();
		} finally {
			_lockCacheScheduleFlow.unlock();
		}
	}

	public void updateScheduledFlowCache(DCoreRoot flow) {
		_lockCacheScheduleFlow.lock();
		try {
			replaceFlow((List) this._cachScheduleFlow, flow);
		} finally {
			_lockCacheScheduleFlow.unlock();
		}
	}

	/**
	 * Finds a flow by exact name among children of the scheduled root with flowType "scheduled
	 * flow" or "sv scheduled flow". Returns the first match, or null when none is found. Errors
	 * are logged and rethrown.
	 */
	public ScheduledFlow getScheduledFlow(String flowName) {
		try {
			NameValuePair<String> nvName = new NameValuePair<String>("name", flowName);

			NameValuePair<String> nv1 = new NameValuePair<String>("flowType", "scheduled flow");
			NameValuePair<String> nv2 = new NameValuePair<String>("flowType", "sv scheduled flow");
			List lstMos = this.getChildMos(this.getScheduledFlowRoot().getRDN(),
					MDUtil.getClassNameForMo(ScheduledFlow.class),
					(NameValuePair) MDUtil.newAndNv(new NameValuePair[] { nvName,
							(NameValuePair) MDUtil.newOrNv(new NameValuePair[] { nv1, nv2 }) }),
					null, 0, Integer.MAX_VALUE);
			if (ToolUtilities.isObjectEmpty(lstMos)) {
				return null;
			}

			return (ScheduledFlow) lstMos.get(0);
		} catch (Throwable err) {
			ToolUtilities.fatal(LOG, "Failed to get scheduled flow : " + flowName, err);
			throw new RuntimeException(err);
		}
	}

	/**
	 * Same lookup under the fixed root, for either fixed flow type.
	 */
	public DCoreRoot getFixedFlowByName(String flowName) {
		try {
			NameValuePair<String> nvName = new NameValuePair<String>("name", flowName);

			NameValuePair<String> nv1 = new NameValuePair<String>("flowType", "system fix schedule");
			NameValuePair<String> nv2 = new NameValuePair<String>("flowType", "user fix schedule");
			List lstMos = this.getChildMos(this.getFixedFlowRoot().getRDN(), MDUtil.getClassNameForMo(DCoreRoot.class),
					(NameValuePair) MDUtil.newAndNv(new NameValuePair[] { nvName,
							(NameValuePair) MDUtil.newOrNv(new NameValuePair[] { nv1, nv2 }) }),
					null, 0, Integer.MAX_VALUE);
			if (ToolUtilities.isObjectEmpty(lstMos)) {
				return null;
			}

			return (DCoreRoot) lstMos.get(0);
		} catch (Throwable err) {
			ToolUtilities.fatal(LOG, "Failed to get fixed flow : " + flowName, err);
			throw new RuntimeException(err);
		}
	}

	public int getFixFlowCount() throws McException {
		return this.getFlowCount("system fix schedule", "user fix schedule");
	}

	public int getScheduleCount() throws McException {
		return this.getFlowCount("scheduled flow");
	}

	public int getTmpFlowCount() throws McException {
		return this.getFlowCount("temp flow");
	}

	public int getAllFlowCount() throws McException {
		return this.getFlowCount("system fix schedule", "user fix schedule", "scheduled flow", "temp flow");
	}

	/**
	 * Counts flows whose flowType is any of the given values. When "scheduled flow" is among them,
	 * ScheduledFlow records are counted as well and added to the DCoreRoot count. Example:
	 * getAllFlowCount passes four types, so the result is the ScheduledFlow count plus the
	 * DCoreRoot count under the same OR filter.
	 */
	public int getFlowCount(String... flowType) throws McException {
		List<NameValuePair> lstNv = new ArrayList<NameValuePair>();
		boolean includeScheule = false;
		for (String type : flowType) {
			lstNv.add(new NameValuePair<String>("flowType", type));
			if ("scheduled flow".equals(type)) {
				includeScheule = true;
			}
		}

		MDMgrConn momgr = this.getMoMgr();
		try {
			int icnt = 0;
			if (includeScheule) {
				icnt += momgr.getMOListCount(MDUtil.getClassNameForMo(ScheduledFlow.class),
						(NameValuePair) new OrOPNameValue(lstNv), true);
			}

			icnt += momgr.getMOListCount(MDUtil.getClassNameForMo(DCoreRoot.class),
					(NameValuePair) new OrOPNameValue(lstNv), true);

			return icnt;
		} finally {
			releaseMoMgr(momgr);
		}
	}

	/**
	 * Loads a cache for every fixed flow. An exception from the listing stops the loop and is
	 * rethrown; in the constructor it propagates out of getInstance.
	 */
	public void initFixedFlowCache() {
		try {
			List<DCoreRoot> lstflows = this.getAllFixedFlow();
			for (DCoreRoot flow : lstflows) {
				this.getOrCreateJobCache(flow.getRDN());
			}
		} catch (Throwable err) {
			ToolUtilities.fatal(LOG, "Failed to init fixed flow Cache", err);
			throw new RuntimeException(err);
		}
	}

	/**
	 * Loads a cache for every stream flow listed by StreamFlowMgr. Any exception stops the loop
	 * and is rethrown.
	 */
	public void initStreamFlowCache() {
		try {
			List<DCoreRoot> lstflows = StreamFlowMgr.getInstance().getAllStreamFlow();
			for (DCoreRoot flow : lstflows) {
				this.getOrCreateJobCache(flow.getRDN());
			}
		} catch (Throwable err) {
			ToolUtilities.fatal(LOG, "Failed to init fixed flow Cache", err);
			throw new RuntimeException(err);
		}
	}

	/**
	 * Imports by flow kind and matches an existing flow by name, or by periodic for system fixed
	 * flows. A new user fixed, scheduled or stream flow is created and its cache suspended at
	 * once. An existing one gets the imported config through saveFlowConfig on its cache. A system
	 * fixed flow is never created; if none exists for its periodic, null is returned. Any other
	 * kind returns null.
	 */
	public DCoreRoot importFlow(DCoreRoot flow) throws Exception {
		if (flow.isUserFixedFlow()) {
			DCoreRoot existFlow = this.getFixedFlowByName(flow.getName());
			if (existFlow == null) {
				existFlow = this.createFixedFlow(flow);
				DCoreCache newCache = this.getJobCache(existFlow.getRDN());
				newCache.suspendFlow();
				return existFlow;
			} else {
				DCoreCache existCache = this.getJobCache(existFlow.getRDN());
				return existCache.saveFlowConfig(flow);
			}
		} else if (flow.isSystemFixedFlow()) {
			DCoreRoot existFlow = this.getSystemFixedFlow(flow.getPeriodic());
			if (existFlow != null) {
				DCoreCache existCache = this.getJobCache(existFlow.getRDN());
				return existCache.saveFlowConfig(flow);
			}

			return existFlow;
		} else if (flow.isScheduledFlow()) {
			// A scheduled flow is rebuilt from a fresh record, with its schedule XML and optime
			// script taken from the generic property map under the keys "scheduleXML" and
			// "appOptimeScript".
			ScheduledFlow impFlow = this.newScheduledFlowMO(flow.getName());
			impFlow.setScheduleXML((String) flow.getProperties().get("scheduleXML"));
			impFlow.setAppOptimeScript((String) flow.getProperties().get("appOptimeScript"));
			impFlow.setOpTime(flow.getOpTimeMill());

			impFlow.setMaxPoolSize(flow.getMaxPoolSize());
			impFlow.setEnv(flow.getEnv());
			impFlow.setStartScript(flow.getStartScript());
			impFlow.setEndScript(flow.getEndScript());
			impFlow.setFlowContextText(flow.getFlowContextText());
			impFlow.setFlowIOConfig(flow.getFlowIOConfig());

			DCoreRoot existFlow = this.getScheduledFlow(flow.getName());
			if (existFlow == null) {
				existFlow = this.createScheduledFlow(impFlow);
				DCoreCache newCache = this.getJobCache(existFlow.getRDN());
				newCache.suspendFlow();
				return existFlow;
			} else {
				DCoreCache existCache = this.getJobCache(existFlow.getRDN());
				return existCache.saveFlowConfig(impFlow);
			}
		} else if (flow.isStreamFlow()) {
			DCoreRoot existFlow = StreamFlowMgr.getInstance().getFlowByName(flow.getName());
			if (existFlow == null) {
				existFlow = StreamFlowMgr.getInstance().createStreamFlow(flow, null, null);
				DCoreCache newCache = this.getJobCache(existFlow.getRDN());
				newCache.suspendFlow();
				return existFlow;
			} else {
				DCoreCache existCache = this.getJobCache(existFlow.getRDN());
				return existCache.saveFlowConfig(flow);
			}
		}

		return null;
	}

	/**
	 * Passes the current fixed-flow count to LcMgrEx.checkFlowCount before anything is created.
	 * The copied start script replaces the default one that newFixedCoreRootMO sets. The record is
	 * persisted, its cache built, and DATAFLOW_CREATED fired with the new RDN.
	 */
	public DCoreRoot createFixedFlow(DCoreRoot fixFlow) throws Exception {
		LcMgrEx.checkFlowCount(this.getFixFlowCount());

		DCoreRoot newFlow = this.newFixedCoreRootMO(fixFlow.getName(), fixFlow.getPeriodic());
		newFlow.setEnv(fixFlow.getEnv());
		newFlow.setOpTime(fixFlow.getOpTimeMill());
		newFlow.setStartScript(fixFlow.getStartScript());
		newFlow.setEndScript(fixFlow.getEndScript());

		newFlow = (DCoreRoot) createMo(newFlow);

		this.getOrCreateJobCache(newFlow.getRDN());
		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_CREATED, new Object[] { newFlow.getRDN() });

		return newFlow;
	}

	/**
	 * Only user fixed, scheduled and temp flows may be deleted; any other kind throws. The flow
	 * must have no current run. Its cache is force-cleared, then the record is deleted.
	 * DATAFLOW_DELETED is fired after the lock is released and carries the record object, not the
	 * RDN as DATAFLOW_CREATED does.
	 */
	public void deleteFlow(String sFlowRDN) throws Exception {
		if (ToolUtilities.isStringEmpty(sFlowRDN))
			return;

		sFlowRDN = DNParser.getRDN(sFlowRDN);

		DCoreRoot flowRoot = null;

		StringLock.LockObject lock = this._flowLock.lockDN(sFlowRDN);
		try {
			DCoreCache cache = this.getJobCache(sFlowRDN);
			flowRoot = cache.getDCoreRoot();

			if (flowRoot.isUserFixedFlow() || flowRoot.isScheduledFlow() || flowRoot.isTempFlow()) {
				cache.assertCurrentStopped();
				// Forced, so the cache is unmapped even for kinds that are kept cached while not
				// forced.
				this.stopAndClearCache(sFlowRDN, true);
				this.deleteMo(sFlowRDN);
			} else {
				throw new Exception(SrvRes.getString("Only user flow can be deleted"));
			}
		} finally {
			lock.unlock();
		}

		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_DELETED, new Object[] { flowRoot });
	}

	/**
	 * The flow is found as the parent of the relation record, in the same way as for a pool.
	 * Nothing happens when no cache is found.
	 */
	public void deleteDCoreRelation(String relationRDN) throws Exception {
		DCoreCache cache = getInstance().getJobCacheByPool(relationRDN);
		if (cache != null)
			cache.deleteDCoreRelation(relationRDN);
	}

	/**
	 * Builds an unsaved user fixed flow under the fixed root, with the optime taken from the
	 * current time. Its default start script is the XML of a job flow named "Default" holding the
	 * default switch-condition component. If that script cannot be built, the error is logged and
	 * the record is returned without it.
	 */
	public DCoreRoot newFixedCoreRootMO(String sName, DCorePeriodic periodic) throws McValidationException {
		DCoreRoot rootDCoreMo = new DCoreRoot();

		rootDCoreMo.setPDN(this.getFixedFlowRoot().getRDN());
		rootDCoreMo.setName(sName);
		rootDCoreMo.setPeriodic(periodic);
		rootDCoreMo.setOpTime(new OpTime(System.currentTimeMillis()).getOpTime());

		rootDCoreMo.setFlowType("user fix schedule");

		try {
			T_LJavaScript dftEtl = getDefaultStartConditionETL();
			TJob_Flow newJob = TJob_Flow.createEmpty_JobFlow("Default");
			newJob.addDpiAfter(null, dftEtl);

			rootDCoreMo.setStartScript(
					ToolUtilities.xmlElement2String(newJob.saveXML()));
		} catch (Throwable err) {
			ToolUtilities.error(LOG, "Failed to init default start condition ETL", err);
		}

		return rootDCoreMo;
	}

	/**
	 * Named from the localized "System Fixed Flow" text plus the periodic's localized description
	 * in brackets; it then overrides the type to "system fix schedule".
	 */
	private DCoreRoot newSystemFixedCoreRootMO(DCorePeriodic periodic) throws McValidationException {
		String sName = SrvRes.getString("System Fixed Flow") + "(" + SrvRes.getString(periodic.getDesc()) + ")";
		DCoreRoot rootDCoreMo = this.newFixedCoreRootMO(sName, periodic);

		rootDCoreMo.setFlowType("system fix schedule");

		return rootDCoreMo;
	}

	/**
	 * Builds an unsaved scheduled flow under the scheduled root with PERIODIC_SCHEDULED, the
	 * current-time optime and the same default start script as new fixed flows. A failure to build
	 * the script is only logged.
	 */
	public ScheduledFlow newScheduledFlowMO(String sName) throws McValidationException {
		ScheduledFlow rootDCoreMo = new ScheduledFlow();

		rootDCoreMo.setPDN(this.getScheduledFlowRoot().getRDN());
		rootDCoreMo.setName(sName);
		rootDCoreMo.setPeriodic(DCorePeriodic.PERIODIC_SCHEDULED);
		rootDCoreMo.setOpTime(new OpTime(System.currentTimeMillis()).getOpTime());
		rootDCoreMo.setFlowType("scheduled flow");

		try {
			T_LJavaScript dftEtl = getDefaultStartConditionETL();
			TJob_Flow newJob = TJob_Flow.createEmpty_JobFlow("Default");
			newJob.addDpiAfter(null, dftEtl);

			rootDCoreMo.setStartScript(
					ToolUtilities.xmlElement2String(newJob.saveXML()));
		} catch (Throwable err) {
			ToolUtilities.error(LOG, "Failed to init default start condition ETL", err);
		}

		return rootDCoreMo;
	}

	/**
	 * Wraps the default condition code in a named T_LJavaScript component marked to be saved into
	 * the job XML.
	 */
	public static T_LJavaScript getDefaultStartConditionETL() throws IOException, DocumentException {
		T_LJavaScript tCondition = new T_LJavaScript();
		tCondition.setName(SrvRes.getString("System Default Switch Condition"));
		tCondition.setScript(getDefaultStartConditionCode(), false);
		tCondition.setSaved2JobXML(true);

		return tCondition;
	}

	/**
	 * Reads the configuration file as UTF-8, parses it as XML and returns the root element's
	 * trimmed text. IO or parse errors are thrown to the caller.
	 */
	public static String getDefaultStartConditionCode() throws IOException, DocumentException {
		String sXml = ToolUtilities.readFile(CONF_DFTSwitchCondition, "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		return eleRoot.getText().trim();
	}

	/**
	 * Returns null when the pool cannot be resolved to a flow.
	 */
	public DCoreRoot getJobFlowByPool(String poolRdn) throws McValidationException, McException {
		String jobRdn = this.getFlowRdnByPool(poolRdn);
		if (ToolUtilities.isStringEmpty(jobRdn))
			return null;
		return this.getJobFlow(jobRdn);
	}

	/**
	 * The flow is the pool's direct parent. The code resolves the pool's full DN, takes its parent
	 * DN and reduces that to an RDN. A store error is logged at debug level and yields null.
	 */
	public String getFlowRdnByPool(String poolRdn) {
		if (ToolUtilities.isStringEmpty(poolRdn))
			return null;

		MDMgrConn conn = null;
		try {
			conn = getMoMgr();
			return DNParser.getRDN(DNParser.getPDN(conn.getDN(poolRdn)));
		} catch (McException exp) {
			ToolUtilities.debug(LOG, ToolUtilities.getExceptionMessage(exp, true));
			return null;
		} finally {
			releaseMoMgr(conn);
		}
	}

	/**
	 * May create the flow's cache.
	 */
	public DCoreCache getJobCacheByPool(String poolRdn) {
		String jobRoot = this.getFlowRdnByPool(poolRdn);
		return this.getJobCache(jobRoot);
	}

	/**
	 * Goes through getFlowCacheIntf, so pools of EFlowMo flows resolve too.
	 */
	public FlowCacheIntf getFlowCacheByPool(String poolRdn) throws Exception {
		String jobRoot = this.getFlowRdnByPool(poolRdn);
		return this.getFlowCacheIntf(jobRoot);
	}

	/**
	 * Lists every pool that depends on the given record, with its flow, optimes, node name, job
	 * and status. Only related records that are DCorePool instances are included. Status comes
	 * from calculateCombinStatus for DCoreCacheNode entries, and from an EFlowMgr query for
	 * EFlowNode entries. Other node kinds get only the flow fields. Null is returned when there
	 * are no relations or when anything fails, in which case the stack trace is printed.
	 */
	public List<FlowAndNode> getFlowAndNodeOfPsm(String sRDN) throws McValidationException, McException {
		if (ToolUtilities.isStringEmpty(sRDN))
			return null;

		MDBase mo = (MDBase) this.getMo(sRDN);
		if (mo == null)
			return null;

		MDMgrConn moMgr = null;
		try {
			moMgr = getMoMgr();
			List<String> lst = moMgr.getRelatedByDNList(mo, true, RelationShipType.getDependency());
			if (lst == null || lst.isEmpty())
				return null;

			List<FlowAndNode> lstCoreNode = new ArrayList<FlowAndNode>();
			for (int i = 0; i < lst.size(); i++) {
				String sCoreRdn = lst.get(i);
				ManagedData poolMo = getMo(sCoreRdn);
				if (poolMo instanceof DCorePool) {
					FlowCacheIntf intf = this.getFlowCacheIntf(DNParser.getRDN(poolMo.getPDN()));

					FlowAndNode info = new FlowAndNode();

					DCoreRoot flowMo = intf.getFlowMo();

					info.setFlowMo(flowMo);
					info.setOptime(intf.getOptime());
					info.setAppOptime(intf.getAppOptime());
					info.setDependPsm(sRDN);

					FlowNodeKey nodeKey = intf.getCacheNode(sCoreRdn);
					if (nodeKey instanceof DCoreCacheNode) {
						DCoreCacheNode nodeMo = (DCoreCacheNode) nodeKey;

						info.setName(nodeMo.getName());
						info.setJobName(nodeMo.getDependJob());

						int cmbStatus = DCorePeriodic.calculateCombinStatus(nodeMo, info.getOptime());

						info.setStatus(cmbStatus);
					} else if (nodeKey instanceof EFlowNode) {
						EFlowNode nodeMo = (EFlowNode) nodeKey;

						info.setName(nodeMo.getName());
						info.setJobName(nodeMo.getDependJob());

						Map<String, Integer> mapStatus = EFlowMgr.getInstance().queryStatus(flowMo.getRDN(),
								ToolUtilities.newArrayList(new Object[] { sCoreRdn }));
						info.setStatus(mapStatus.get(sCoreRdn));
					}

					lstCoreNode.add(info);
				}
			}
			return lstCoreNode;
		} catch (Throwable err) {
			err.printStackTrace();
		} finally {
			releaseMoMgr(moMgr);
		}
		return null;
	}

	/**
	 * Never creates a cache.
	 */
	public DCoreCache getJobCacheByPool_IfExist(String poolRdn) {
		String jobRoot = this.getFlowRdnByPool(poolRdn);
		return this.getJobCacheIfExist(DNParser.getRDN(jobRoot));
	}

	/**
	 * Returns null when the pool's flow has no cache; other exceptions are wrapped in
	 * RuntimeException.
	 */
	public DCoreCacheNode getCachedNode(String poolRdn) {
		try {
			DCoreCache cache = this.getJobCacheByPool(poolRdn);
			return cache == null ? null : cache.getCacheNode(poolRdn);
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	/**
	 * Runs on the caller's thread, unlike executeJob, which starts the run on another thread.
	 */
	public void startRunOneFlow(String jobRootRDN) throws Exception {
		DCoreCache cache = this.getJobCache(jobRootRDN);
		if (cache != null)
			cache.startRunOnePeriodic();
	}

	/**
	 * Starts termination and returns without waiting; stopRunOneFlowAndWait below waits.
	 */
	public void stopRunOneFlow(String jobRootRDN, final boolean isSuspendAfterTerminate) {
		final DCoreCache cache = this.getJobCache(jobRootRDN);
		if (cache != null) {
			cache.startTerminateAll(isSuspendAfterTerminate);
		}
	}

	public void stopRunOneFlowAndWait(String jobRootRDN, final boolean isSuspendAfterTerminate) throws Exception {
		final DCoreCache cache = this.getJobCache(jobRootRDN);
		if (cache != null) {
			cache.terminateAll(isSuspendAfterTerminate);
		}
	}

	/**
	 * Stops several flows in parallel and waits for all of them. Each flow gets a thread that
	 * calls stopRunOneFlowAndWait by name. Finished threads are removed every 200 ms, and their
	 * exceptions are gathered into one MultipleException that is thrown only after every thread
	 * has ended. Example: three flows, one of which fails, gives one child exception, thrown after
	 * all three are done.
	 */
	public void stopRunFlowAndWait(List<String> jobRootRDN, final boolean isSuspendAfterTerminate) throws Exception {
		List<ToolUtilities.AnsyncCallThread> lstThreads = new ArrayList<ToolUtilities.AnsyncCallThread>();
		for (String flow : jobRootRDN) {
			ToolUtilities.AnsyncCallThread thread = ToolUtilities.asynCallFunction(FlowMgr.getInstance(),
					"stopRunOneFlowAndWait", new Object[] { flow, isSuspendAfterTerminate });
			lstThreads.add(thread);
		}

		MultipleException terminateExp = new MultipleException("Failed to terminate flow before commit");
		while (!lstThreads.isEmpty()) {
			Iterator<ToolUtilities.AnsyncCallThread> it = lstThreads.iterator();
			while (it.hasNext()) {
				ToolUtilities.AnsyncCallThread thread = it.next();
				if (thread.isAlive())
					continue;

				if (thread.isResultException())
					terminateExp.addException(thread.getException());

				it.remove();
			}
			ToolUtilities.sleep(200);
		}

		if (terminateExp.hasChildException())
			throw terminateExp;
	}

	/**
	 * Static, so start-all calls made through any reference share the same locks and flag.
	 * `_lockStartAll` serializes start-all runs; `_lock` guards the flag below.
	 */
	protected static ReentrantLock _lockStartAll = new ReentrantLock();
	protected static ReentrantLock _lock = new ReentrantLock();
	/**
	 * True while a start-all is running. The start-all method returns at once when it finds this
	 * set.
	 */
	protected static boolean s_blStartRunAllPeriodic = false;

	protected static void setStartRunAllPeriodic() {
		_lock.lock();
		try {
			s_blStartRunAllPeriodic = true;
		} finally {
			_lock.unlock();
		}
	}

	protected static void endStartRunAllPeriodic() {
		_lock.lock();
		try {
			s_blStartRunAllPeriodic = false;
		} finally {
			_lock.unlock();
		}
	}

	public static boolean isStartingRunAllPeriodic() {
		_lock.lock();
		try {
			return s_blStartRunAllPeriodic;
		} finally {
			_lock.unlock();
		}
	}

	/**
	 * Starts one periodic run for every active fixed flow and waits for all of them. Each flow
	 * runs on its own minimum-priority thread; flows without a cache or not active are skipped. A
	 * failure to set up one flow is logged and the others go on. The flag is cleared in a finally
	 * block so a later trigger can run.
	 */
	public void startRunAllFixedFlowAndWait() {
		// Waits up to 30000 ms for another start-all to release the lock.
		ToolBasic.tryLock(_lockStartAll, 30000);

		try {
			if (isStartingRunAllPeriodic())
				return;

			setStartRunAllPeriodic();

			try {
				List<Thread> lstThread = new ArrayList<Thread>();
				List<DCoreRoot> allFixedFlow = getAllFixedFlow();

				for (DCoreRoot fixFlow : allFixedFlow) {
					try {
						final DCoreCache cache = getJobCache(fixFlow.getRDN());
						if (cache == null || !cache.getDCoreRoot().isActive())
							continue;

						cache.EXT_ThrowTerminalException();

						Thread startThread = new Thread(new ToolUtilities.USRunnable(new Object[] { cache }) {
							public void run() {
								try {
									DCoreCache cache = (DCoreCache) this.getParam(0);
									cache.startRunOnePeriodic();
								} catch (Exception exp) {
									// A run stopped by a root terminate is logged only as a
									// warning; other failures are logged as errors.
									if (TTerminatedException.isRootTerminate(exp)) {
										ToolUtilities.warning(LOG, "Is terminating all");
									} else {
										ToolUtilities.error(LOG, exp);
									}
								}
							}
						}, "Thread_Start_Periodic_" + cache.getName());
						startThread.setPriority(Thread.MIN_PRIORITY);

						lstThread.add(startThread);
						startThread.start();
					} catch (Exception exp) {
						ToolUtilities.error(LOG, "Failed to start data flow", exp);
					}
				}

				// Rechecks the thread list until every start thread has ended.
				while (!lstThread.isEmpty()) {
					Iterator<Thread> it = lstThread.iterator();
					while (it.hasNext()) {
						Thread thrd = it.next();
						if (!thrd.isAlive())
							it.remove();
					}
				}
			} finally {
				endStartRunAllPeriodic();
			}
		} finally {
			_lockStartAll.unlock();
		}
	}

	/**
	 * Fire-and-forget form; the work runs on a new unnamed thread.
	 */
	public void startRunAllFixedFlow() {
		new Thread() {
			public void run() {
				startRunAllFixedFlowAndWait();
				System.out.println("Finish one trigger starting all periodic.");
			}
		}.start();
	}

	/**
	 * Resolves the cached node's dependence RDN through mdaMgr; returns null when the node is not
	 * cached.
	 */
	public ManagedData getPsmOfCore(String sCoreRdn) throws McValidationException, McException {
		DCoreCacheNode coreNode = this.getCachedNode(sCoreRdn);
		if (coreNode == null)
			return null;

		return mdaMgr.getInstance().getMo(coreNode.getDependenceRDN());
	}

	/**
	 * EFlowMo flows are handed to EFlowMgr. An unchanged size returns the record without touching
	 * the cache. Otherwise a clone carries the new size and is saved through the cache, so cache
	 * and store change together. The result is the record the cache holds after saving.
	 */
	public DCoreRoot setFlowPoolSize(String flowRDN, int size) throws Exception {
		DCoreRoot coreRoot = this.getJobFlow(flowRDN);
		if (coreRoot == null)
			throw new RuntimeException("Flow is not existent");

		if (coreRoot instanceof EFlowMo)
			return EFlowMgr.getInstance().updateEFlow_MaxSize(flowRDN, size);

		if (coreRoot.getMaxPoolSize() == size)
			return coreRoot;

		DCoreCache cache = getJobCache_WithException(coreRoot);
		coreRoot = (DCoreRoot) coreRoot.clone();
		coreRoot.setMaxPoolSize(size);
		cache.saveFlowRoot(coreRoot);

		return cache.getDCoreRoot();
	}

	/**
	 * No run may be active. As in setFlowPoolSize, the change is made on a clone saved through the
	 * cache. An EFlowMo flow has no cache here, so getJobCache_WithException throws for it.
	 */
	public DCoreRoot setFlowOptime(String flowRDN, long lOptime) throws Exception {
		DCoreRoot coreRoot = this.getJobFlow(flowRDN);
		if (coreRoot == null)
			throw new RuntimeException("Flow is not existent");

		if (lOptime == coreRoot.getOpTimeMill())
			return coreRoot;

		DCoreCache cache = getJobCache_WithException(coreRoot);
		cache.assertCurrentStopped();
		coreRoot = (DCoreRoot) coreRoot.clone();
		coreRoot.setOpTime(lOptime);
		cache.saveFlowRoot(coreRoot);

		return cache.getDCoreRoot();
	}

	/**
	 * Built with new String so this monitor is a distinct object and not the interned literal that
	 * any other code could also lock.
	 */
	protected String _LockCleaner = new String("_LockCleaner");

	/**
	 * Wakes the cleaner before its 10-second wait ends.
	 */
	public void notifyCleanCache() {
		synchronized (_LockCleaner) {
			_LockCleaner.notifyAll();
		}
	}

	/**
	 * Runs for the life of the process. Each pass waits up to 10000 ms, or less if notified, then
	 * walks a snapshot of the caches with a 100 ms pause between entries. Errors for one entry are
	 * logged and the pass continues. The outer catch keeps the loop alive after any other failure.
	 */
	Thread _threadCleaner = new Thread("DCore Job Cache Cleaner") {
		public void run() {
			while (true) {
				try {
					synchronized (_LockCleaner) {
						_LockCleaner.wait(10000);
					}

					Map<String, DCoreCache> allCache = getAllCache();
					for (Map.Entry<String, DCoreCache> entry : allCache.entrySet()) {
						ToolUtilities.sleep(100);
						String sJobRDN = entry.getKey();
						DCoreCache cache = entry.getValue();

						try {
							// When the record is gone, the unforced clear still unmaps the cache,
							// because removeRunningJobCache finds no fixed flow to keep.
							DCoreRoot jobMo = getJobFlow(sJobRDN);
							if (jobMo == null) {
								// 清理Mo已经不存在的
								stopAndClearCache(sJobRDN, false);
							} else {
								// Fixed and stream flows are never evicted, and neither is any
								// flow that is running now.
								if (jobMo.isFixedFlow() || jobMo.isStreamFlow() || cache.isCurrentRunning())
									continue;

								/*
								 * 清理现有缓存中所有不运行并且5分钟内没被访问的
								 */
								long lastTouchTime = cache.getLastTouchTime();
								// Idle limit of 5 * 60 * 1000 = 300000 ms. Example: a scheduled
								// flow last touched 400000 ms ago and not running is stopped and
								// force-cleared.
								if (System.currentTimeMillis() - lastTouchTime > 5 * 60 * 1000) {
									ToolUtilities.warning(LOG,
											"Will clear long time silence cache : " + cache.getName()
													+ "(" + ToolUtilities.time2String(lastTouchTime, true)
													+ ")\n" + cache.printString());
									stopAndClearCache(sJobRDN, true);
								}
							}
						} catch (Throwable subErr) {
							ToolUtilities.error(LOG, "Failed to clean core job cache : " + sJobRDN, subErr);
						}
					}
				} catch (Throwable err) {
					ToolUtilities.error(LOG, "Failed to clean core job cache", err);
				}
			}
		}
	};

	/**
	 * Returns one page of the flow's pool links, creating the cache if needed. An out-of-range
	 * start is clamped to the last item and a negative start to 0. Example: 10 links, start 15 and
	 * page size 5 gives start 9 and one link. An empty list gives start 0, no data and a total of
	 * 0.
	 */
	public MultiPageResult<PsmJobLink> getDCoreCache(String flowRootRdn, int iStartPos, int pageSize) throws Exception {
		DCoreCache cache = this.getOrCreateJobCache(flowRootRdn);
		if (cache == null)
			return null;

		List<PsmJobLink> links = cache.getAllRelation(null);
		MultiPageResult<PsmJobLink> res = new MultiPageResult<PsmJobLink>();
		if (iStartPos >= links.size())
			iStartPos = links.size() - 1;

		iStartPos = iStartPos < 0 ? 0 : iStartPos;

		List<PsmJobLink> linkRet = new ArrayList<PsmJobLink>();
		for (int iPos = iStartPos; iPos < links.size() && iPos < iStartPos + pageSize; iPos++) {
			linkRet.add(links.get(iPos));
		}
		res.setListData(linkRet);
		res.setStartPos(iStartPos);
		res.setTotalCount(links.size());

		return res;
	}

	/**
	 * Both nodes must belong to the cache of src's flow; otherwise null is returned. The stored
	 * relation's RDN is attached as the link ID only when requested and when the relation exists.
	 */
	public PsmJobLink getDCoreLink(String src, String dst, boolean isNeedRDN) throws Exception {
		DCoreCache cache = this.getJobCacheByPool(src);
		if (cache == null)
			return null;

		DCoreCacheNode srcNode = cache.getCacheNode(src);
		DCoreCacheNode dstNode = cache.getCacheNode(dst);
		if (srcNode == null || dstNode == null)
			return null;

		PsmJobLink link = cache.convert2Link(srcNode, dstNode);

		if (isNeedRDN) {
			MDRelationShipIntf rel = cache.getDCorePipes(src, dst);
			if (rel != null)
				link.setLinkID(rel.getRDN());
		}

		return link;
	}

	/**
	 * 此方法判断是否能够更换Job，判断是否有这个Pool的定义，存在的话进行更换操作
	 */

	public void changeJob_IfExist(String sCorePoolRdn, String sNewJob) throws Exception {
		// A locked-join SV pool in a fixed SV flow is left unchanged.
		DCorePool pool = (DCorePool) BaseMgr.getInstance().getMo(sCorePoolRdn);
		if (pool instanceof SVDCorePool) {
			if (LockUtil.isLockJoin(pool)) {
				SVDCoreRoot flowRoot = (SVDCoreRoot) BaseMgr.getInstance().getMo(pool.getPDN());
				if(flowRoot.isFixedFlow()) {
					return;
				}
			}
		}

		// The new job must be one of the keys returned by PIMBase.getAllFlow for the pool's PSM;
		// otherwise nothing changes.
		ManagedData psm = BaseMgr.getInstance().getMo(pool.getDependPSM());
		if (!PIMBase.getAllFlow(psm).containsKey(sNewJob)) {
			return;
		}

		// The change is made on a clone and saved through the flow's cache, so cached and stored
		// state change together. A failure is rethrown with a localized message naming the pool.
		DCorePool newPool = (DCorePool) pool.clone();
		DCoreCache cache = this.getJobCache(newPool.getPDN());
		newPool.setDependPSM(psm, sNewJob);
		try {
			newPool = (DCorePool) cache.updateDCoreMo(newPool, false, false);
		} catch (Exception exp) {
			throw new Exception(SrvRes.getString("Failed to change job") + " : " + pool.getName(), exp);
		}
	}

	/**
	 * Returns the first pool with that exact name under the flow, or null when none is found.
	 */
	public DCorePool findPoolByName(String flowRoot, String poolName) throws Exception {
		MDMgrConn moMgr = getMoMgr();
		try {
			NameValuePair<String> nvName = new NameValuePair<String>("name", poolName);
			List<ManagedData> lstMos = moMgr.getChildMOList(DNParser.getRDN(flowRoot),	
					MDUtil.getClassNameForMo(DCorePool.class), nvName, null, 0, 1, null, null);
			if (ToolUtilities.isObjectEmpty(lstMos)) {
				return null;
			}

			return (DCorePool) lstMos.get(0);
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * Requires a scheduled-flow input and passes the current scheduled count to
	 * LcMgrEx.checkFlowCount. It builds a fresh record, copies over the input's fields and
	 * persists it. The record's cache is built, then DATAFLOW_CREATED is fired.
	 */
	public ScheduledFlow createScheduledFlow(ScheduledFlow intFlow) throws Exception {
		intFlow.assertIsScheduledFlow();
		LcMgrEx.checkFlowCount(this.getScheduleCount());

		ScheduledFlow newFlow = this.newScheduledFlowMO(intFlow.getName());
		// A non-empty parent DN on the input replaces the scheduled root as the parent.
		if (!ToolUtilities.isStringEmpty(intFlow.getPDN()))
			newFlow.setPDN(intFlow.getPDN());
		newFlow.setEnv(intFlow.getEnv());
		newFlow.setAppOptimeScript(intFlow.getAppOptimeScript());
		newFlow.setOpTime(intFlow.getOpTimeMill());
		newFlow.setScheduleXML(intFlow.getScheduleXML());
		newFlow.setStartScript(intFlow.getStartScript());
		newFlow.setEndScript(intFlow.getEndScript());

		// The optime is recomputed from the schedule rule and the given optime through
		// TimeRuleUtil.calcLastOneOpTime. When that returns null, the given optime stays.
		OpTime opTime = TimeRuleUtil.calcLastOneOpTime(newFlow.getScheduleRule(), intFlow.getOpTimeMill());
		if (opTime != null) {
			newFlow.setOpTime(opTime.getOpTime());
		}

		newFlow = (ScheduledFlow) createMo(newFlow);

		this.getOrCreateJobCache(newFlow.getRDN());
		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DATAFLOW_CREATED, new Object[] { newFlow.getRDN() });

		return newFlow;
	}

	/**
	 * No run may be active. The cache's forceChangeOptime is called by name on another thread, and
	 * the returned handle reports its progress.
	 */
	public SrvProgressIntf forceChangeOptime(String flowRDN, long newOptime) throws Exception {
		DCoreCache flowCache = this.getJobCache(flowRDN);
		flowCache.assertCurrentStopped();
		return ProgressCtrlUtil.asynCallFunction(flowCache, "forceChangeOptime", new Object[] { newOptime });
	}

	public void trySwitchScheduledFlow(String flowRDN) throws Exception {
		DCoreCache flowCache = this.getJobCache(flowRDN);
		flowCache.trySwitchScheduledFlow();
	}

	/**
	 * Returns an empty list rather than null when there are no folders.
	 */
	public List<FlowFolder> getChildFlowFolder(String pdn) throws Exception {
		List<FlowFolder> lstFolder = new ArrayList<FlowFolder>();
		MDMgrConn moMgr = getMoMgr();
		try {
			List lstMos = moMgr.getChildMOList(pdn, MDUtil.getClassNameForMo(FlowFolder.class));
			if (!ToolUtilities.isObjectEmpty(lstMos))
				lstFolder.addAll(lstMos);

			return lstFolder;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * Follows each folder-to-flow relation under the folder and loads the flow named by its
	 * dstFlow.
	 */
	public List<DCoreRoot> getChildFlowOfFolder(String folderRDN) throws Exception {
		List<DCoreRoot> lstFlows = new ArrayList<DCoreRoot>();
		MDMgrConn moMgr = getMoMgr();
		try {
			List<ManagedData> lstRels = moMgr.getChildMOList(folderRDN,
					MDUtil.getClassNameForMo(Relation_Folder2Flow.class));

			if (!ToolUtilities.isObjectEmpty(lstRels)) {
				for (ManagedData rel : lstRels) {
					DCoreRoot mo = (DCoreRoot) this.getMo(((Relation_Folder2Flow) rel).getDstFlow());
					lstFlows.add(mo);
				}
			}

			return lstFlows;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * A null parent means the scheduled root. Folders come first in the result, followed by flows.
	 */
	public List getChildFlowOrFolder(ManagedData pMo) throws Exception {
		if (pMo == null) {
			pMo = getScheduledFlowRoot();
		}
		List lst = new ArrayList();
		List lst1 = this.getChildFlowFolder(pMo.getRDN());
		if (lst1 != null) {
			lst.addAll(lst1);
		}

		List lst2 = this.getChildFlowOfParent(pMo);
		if (lst2 != null) {
			lst.addAll(lst2);
		}

		return lst;
	}

	/**
	 * Children of a folder come from its relations. Children of the scheduled or fixed root are
	 * the flows of that kind that belong to no folder, which costs one relation query per flow.
	 * Example: three scheduled flows with one in a folder gives two. Any other parent type yields
	 * null.
	 */
	public List<DCoreRoot> getChildFlowOfParent(ManagedData pMo) throws Exception {
		if (pMo instanceof FlowFolder || pMo instanceof FixFlowFolder) {
			return this.getChildFlowOfFolder(pMo.getRDN());
		} else if (pMo instanceof ScheduledFlowRoot) {
			List<DCoreRoot> lstReturn = new ArrayList<DCoreRoot>();
			List<DCoreRoot> lstAllFlows = (List) this.getAllScheduledFlow();
			for (DCoreRoot flow : lstAllFlows) {
				if (null != this.getFolderRelationOfFlow(flow.getRDN())) {
					continue;
				}
				lstReturn.add(flow);
			}

			return lstReturn;
		} else if (pMo instanceof FixedFlowRoot) {
			List<DCoreRoot> lstReturn = new ArrayList<DCoreRoot>();
			List<DCoreRoot> lstAllFlows = this.getAllFixedFlow();
			for (DCoreRoot flow : lstAllFlows) {
				if (null != this.getFolderRelationOfFlow(flow.getRDN())) {
					continue;
				}
				lstReturn.add(flow);
			}

			return lstReturn;
		}

		return null;
	}

	/**
	 * Same as getChildFlowOrFolder, but a null parent means the fixed root and fixed folders are
	 * listed.
	 */
	public List getChildFixFlowOrFolder(ManagedData pMo) throws Exception {
		if (pMo == null) {
			pMo = getFixedFlowRoot();
		}
		List lst = new ArrayList();
		List lst1 = this.getChildFixFolder(pMo.getRDN());
		if (lst1 != null) {
			lst.addAll(lst1);
		}

		List lst2 = this.getChildFlowOfParent(pMo);
		if (lst2 != null) {
			lst.addAll(lst2);
		}

		return lst;
	}

	/**
	 * Returns an empty list rather than null when there are no fixed folders.
	 */
	public List<FixFlowFolder> getChildFixFolder(String pdn) throws Exception {
		List<FixFlowFolder> lstFolder = new ArrayList<FixFlowFolder>();
		MDMgrConn moMgr = getMoMgr();
		try {
			List lstMos = moMgr.getChildMOList(pdn, MDUtil.getClassNameForMo(FixFlowFolder.class));
			if (!ToolUtilities.isObjectEmpty(lstMos))
				lstFolder.addAll(lstMos);

			return lstFolder;
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	/**
	 * Returns the folder record that holds the flow, or null when the flow is in no folder.
	 */
	public ManagedData getFolderOfFlow(String sFlowRDN) throws Exception {
		Relation_Folder2Flow rel = this.getFolderRelationOfFlow(sFlowRDN);
		if (rel == null)
			return null;

		return this.getMo(rel.getPDN());
	}

	/**
	 * Matches dstFlow exactly as passed, with no normalization, and returns only the first
	 * relation. moveFlow2Folder deletes the old relation before it adds a new one, so one relation
	 * per flow is expected.
	 */
	public Relation_Folder2Flow getFolderRelationOfFlow(String sFlowRDN) throws Exception {
		MDMgrConn moMgr = this.getMoMgr();
		try {
			List<ManagedData> lstMo = moMgr.getMOList(MDUtil.getClassNameForMo(Relation_Folder2Flow.class),
					new NameValuePair<String>("dstFlow", sFlowRDN));

			if (ToolUtilities.isObjectEmpty(lstMo))
				return null;

			return (Relation_Folder2Flow) lstMo.get(0);
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	public FixFlowFolder saveFixFlowFolder(String folderName, String pdn, boolean ignoreVersion) throws Exception {
		FixFlowFolder folder = (FixFlowFolder) newMoByClassName(MDUtil.getClassNameForMo(FixFlowFolder.class));
		folder.setName(folderName);
		folder.setPDN(pdn);

		return (FixFlowFolder) saveNamedMo(folder, ignoreVersion);
	}

	public FlowFolder saveFlowFolder(String folderName, String pdn, boolean ignoreVersion) throws Exception {
		FlowFolder folder = (FlowFolder) newMoByClassName(MDUtil.getClassNameForMo(FlowFolder.class));
		folder.setName(folderName);
		folder.setPDN(pdn);

		return (FlowFolder) saveNamedMo(folder, ignoreVersion);
	}

	public void moveFlow2Folder(String flowRDN, FlowFolder dstFolder, boolean ignoreVersion) throws Exception {
		this.moveFlow2Folder(flowRDN, dstFolder == null ? null : dstFolder.getRDN(), ignoreVersion);
	}

	/**
	 * Replaces the flow's folder relation in one commit. The old relation is deleted and a new one
	 * added under folderRDN. An empty folderRDN leaves the flow in no folder, and it then appears
	 * directly under its root.
	 */
	public void moveFlow2Folder(String flowRDN, String folderRDN, boolean ignoreVersion) throws Exception {
		// 查找出原来归属的Folder关系
		Relation_Folder2Flow oldFolderRel = this.getFolderRelationOfFlow(flowRDN);
		MDMgrConn moMgr = getMoMgr();
		// Versioning is switched off on this connection when ignoreVersion is set.
		moMgr.setVersionEnable(!ignoreVersion);

		try {
			if (oldFolderRel != null)
				moMgr.deleteMO(oldFolderRel);

			if (!ToolUtilities.isStringEmpty(folderRDN)) {
				Relation_Folder2Flow newRel = newMoByClass(Relation_Folder2Flow.class);
				newRel.setPDN(folderRDN);
				newRel.setDstFlow(flowRDN);
				moMgr.createMO(newRel);
			}

			// One commit covers both the delete and the create.
			moMgr.commit();
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	public ManagedData moveFolder2Folder(ManagedData orgFolder, String sNewPDN) throws McException {
		return this.moveMo(orgFolder, sNewPDN);
	}

	/**
	 * Queue for RPC stop notices built with the values 1 and 20; its thread priority is set in the
	 * constructor.
	 */
	CmnThreadPool _updateStatusPool = new CmnThreadPool("Recieve RPC Notification", 1, 20);

	/**
	 * Holds one notice's arguments so the queue can replay them through _doRecieveRpcNotify. It is
	 * a non-static inner class, so it calls the enclosing instance.
	 */
	class RcvRpcNotifyRunn extends CmnRunnable {
		String _flowRdn;
		String _nodeRdn;
		String _nodeName;
		String _sStatus;
		String _sCmdUUID;
		long _optime;
		RpcResult _result;

		public RcvRpcNotifyRunn(String flowRdn, String nodeRdn, String sNodeName, String sStatus, String sCmdUUID,
				long optime, RpcResult result) {
			this._flowRdn = flowRdn;
			this._nodeRdn = nodeRdn;
			this._nodeName = sNodeName;
			this._sStatus = sStatus;
			this._sCmdUUID = sCmdUUID;
			this._optime = optime;
			this._result = result;
		}

		public void run() {
			_doRecieveRpcNotify(this._flowRdn, this._nodeRdn, this._nodeName, this._sStatus, this._sCmdUUID,
					this._optime, this._result);
		}
	}

	/**
	 * Only "STATUS_STOPPED" notices are queued; all others are dropped. The caller returns at once
	 * while a pool thread handles the notice.
	 */
	public void fireNodeSignalChange(String flowRdn, String nodeRdn, String sNodeName, String sStatus, String sCmdUUID,
			long optime, RpcResult result) {
		if (!ToolUtilities.isStringEqual("STATUS_STOPPED", sStatus))
			return;
		
		this._updateStatusPool.run(new RcvRpcNotifyRunn(flowRdn, nodeRdn, sNodeName, sStatus, sCmdUUID, optime, result));
	}

	/**
	 * Applies a stopped notice to the node's pending runnable. The notice is dropped when the flow
	 * has no cache (one is never created here), when the node is unknown or when the command UUID
	 * differs from the node's current one. If the runnable is gone, the result is applied
	 * directly. A stale optime removes the runnable without processing. Example: the flow is at T2
	 * and a notice for T1 arrives with a matching UUID, so the runnable is removed and the result
	 * ignored.
	 */
	public void _doRecieveRpcNotify(String flowRdn, String nodeRdn, String sNodeName, String sStatus, String sCmdUUID,
			long optime, RpcResult rpcResult) {
		// The status is checked again because this method is public, so a direct call with any
		// other status does nothing.
		if (!ToolUtilities.isStringEqual("STATUS_STOPPED", sStatus))
			return;

		String sMsg = "FLow=" + flowRdn + ", Node=" + sNodeName + "(" + nodeRdn + ")" + ", Status=" + sStatus
				+ ", OpTime=" + ToolUtilities.time2String(optime);

		ToolUtilities.info(LOG, "Recieve RPC notify signal." + sMsg);

		DCoreCache cache = this.getJobCacheIfExist(flowRdn);
		if (cache == null) {
			ToolUtilities.warning(LOG, "Flow cache is not found, This is node notify signal message." + sMsg);
			return;
		}

		sMsg = "FLow=" + cache.getDCoreRoot().getName() + "(" + flowRdn + ")" + ", Node=" + sNodeName + "(" + nodeRdn
				+ ")" + ", Status=" + sStatus + ", OpTime=" + ToolUtilities.time2String(optime);

		DCoreCacheNode node = cache.getCacheNode(nodeRdn);
		if (node == null)
			return;

		if (!ToolUtilities.isStringEqual(node.getCacheCmdUUID(), sCmdUUID)) {
			ToolUtilities.warning(LOG, "Recieved an unmatched UUID of command from RPC notify. RunnableUUID="
					+ node.getCacheCmdUUID() + ", NotifyUUID=" + sCmdUUID + ", Flow Optime="
					+ ToolUtilities.time2String(cache.getOpTimeMill(), false) + ", Notify Optime="
					+ ToolUtilities.time2String(optime, false) + "\n" + sMsg);
			return;
		}

		CmnRunnable runn = cache.EXT_getNodeRunnable(nodeRdn);

		if (runn == null) {
			ToolUtilities.warning(LOG, "Runnable is not found, This is node notify signal message." + sMsg);
			ToolUtilities.warning(LOG, "The runnable was probably moved to another queue." + sMsg);
			// Without a runnable to finish, the result is handed straight to the cache.
			this.handleDirtyRunnableLost(cache, node, optime, rpcResult);
			return;
		}

		if (!(runn instanceof DFlowExecutor.DCoreWorkerAsync)) {
			ToolUtilities.error(LOG, "Runnable is not DCoreWorkerAsync." + sMsg);
			return;
		}

		DFlowExecutor.DCoreWorkerAsync asyncRunn = (DFlowExecutor.DCoreWorkerAsync) runn;

		if (cache.getOpTimeMill() != optime) {
			ToolUtilities.warning(LOG, "Recieved an dirty expired OpTime RPC notify and will ignore. Flow Optime="
					+ ToolUtilities.time2String(cache.getOpTimeMill(), false) + ", Notify Optime="
					+ ToolUtilities.time2String(optime, false) + "\n" + sMsg);

			// The runnable is removed from the pool but its result is not processed.
			cache.EXT_removeFrmPool(asyncRunn);

			return;
		}

		try {
			// The runnable is removed only when checkAndProcessOver returns true; otherwise it
			// stays in the pool.
			if (asyncRunn.checkAndProcessOver(null, rpcResult))
				cache.EXT_removeFrmPool(asyncRunn);
		} catch (Throwable err) {
			ToolUtilities.error(LOG, "Failed to check and process Over event when recieve RPC notify : " + sMsg, err);
		}
	}

	/**
	 * Ignores results for an optime other than the flow's current one. A Throwable result goes to
	 * processAsyncResult as the error, anything else as the value. A null result passes null
	 * value, log and error. A TimeoutException from processing is logged.
	 */
	protected void handleDirtyRunnableLost(DCoreCache cache, DCoreCacheNode node, long nodeOptime, RpcResult result) {
		if (cache.getOpTimeMill() != nodeOptime) {
			ToolUtilities.warning(LOG, "Recieved an dirty expired OpTime RPC notify and will ignore. Flow Optime="
					+ ToolUtilities.time2String(cache.getOpTimeMill(), false) + ", Notify Optime="
					+ ToolUtilities.time2String(nodeOptime, false) + "\n" + node);

			return;
		}
		Object res = null;

		Throwable err = null;
		RunLog runLog = null;
		if (result != null) {
			runLog = result.getRunLog();
			if (result.getResult() != null && result.getResult() instanceof Throwable)
				err = (Throwable) result.getResult();
			else
				res = result.getResult();
		}
		try {
			cache.processAsyncResult(node, res, runLog, err);
		} catch (TimeoutException exp) {
			ToolUtilities.error(LOG, "Failed to handleDirtyRunnableLost : " + node.getName() + "-" + node.getName(),
					exp);
		}
	}

	/**
	 * Runs the "OnGetCorePoolIcon" system hook and returns its map, or null when the hook is
	 * missing or has no code. The flow is taken from the first RDN in the set, so every pool is
	 * looked up in that flow's cache and pools not found there are skipped. An empty set ends in
	 * the catch and returns null.
	 */
	public Map<String, String> getCorePoolIcon(Set<String> setPoolRdn) {
		try {
			SystemHookMo hook = SysHookMgr.getInstance().getHook("OnGetCorePoolIcon");
			if (hook == null || ToolUtilities.isStringEmpty(hook.getCode()))
				return null;

			String firstPool = setPoolRdn.iterator().next();
			DCoreCache cach = this.getJobCacheByPool(firstPool);
			if(cach == null) {
				return null;
			}
			
			List<DCoreCacheNode> nodeList = new ArrayList<DCoreCacheNode>();
			for (String rdn : setPoolRdn) {
				DCoreCacheNode cacheNode = cach.getCacheNode(rdn);
				if (cacheNode != null) {
					nodeList.add(cacheNode);
				}
			}
			
			// The hook script sees the flow record as "$flow$" and the found nodes as
			// "$CorePoolList$".
			Map<String, Object> params = new TreeMap<String, Object>();
			params.put("$flow$", cach.getDCoreRoot());
			params.put("$CorePoolList$", nodeList);

			Map<String, String> map = (Map<String, String>) LvLJava.executeExpression(hook.getCompiledBin(), params);
			return map;
		} catch (Throwable err) {
			ToolUtilities.error("Failed to get pool icons", err);
			return null;
		}
	}

	/**
	 * Makes a new plugin instance per call and passes it the flow's cached nodes for the given
	 * pools, skipping unknown pools. The flow's cache is created if needed. Any failure is logged
	 * and returns null.
	 */
	public Map<String, Serializable> getCorePoolUserObject(Serializable usrParam, DCoreRoot flow, String user,
			Set<String> setPoolRdn) {
		try {
			FlowCellServerPlugin plugin = SysPluginMgr.newInstance(FlowCellServerPlugin.class);

			DCoreCache cache = this.getJobCache(flow.getRDN());
			List<DCoreCacheNode> nodeList = new ArrayList<DCoreCacheNode>();
			for (String rdn : setPoolRdn) {
				DCoreCacheNode cacheNode = cache.getCacheNode(rdn);
				if (cacheNode != null) {
					nodeList.add(cacheNode);
				}
			}

			return plugin.getCorePoolUserObject(usrParam, flow, user, nodeList);
		} catch (Throwable err) {
			ToolUtilities.error("Failed to get pool icons", err);
			return null;
		}
	}

	/**
	 * Rewrites pool rows straight in the database. Where the run-status column is 6, 2 or 3, both
	 * the run-status and last-result columns are set to 1. The model cache for the pool table is
	 * then cleared so later reads do not return stale pool records. It is synchronized and runs
	 * from the constructor before any flow cache is built.
	 */
	protected synchronized void clearAllDirtyStatus() throws McException {
		MDMgrConn conn = getMoMgr();
		try {
			Set<String> setClass = new TreeSet<String>();

			String sMoTable = conn.getModelMgr()
					.getTableNameByClassName(MDUtil.getClassNameForMo(DCorePool.class));
			setClass.add(sMoTable);

			// The physical table name is the mapped table name with a "t" prefix.
			String sTable = "t" + sMoTable;

			DCorePool sample = (DCorePool) conn.getModelMgr()
					.newMOInstanceByClassName(MDUtil.getClassNameForMo(DCorePool.class));

			// Column names are built from MDConstants.columnPrefix plus each attribute's database
			// column name.
			String cRunStatus = MDConstants.columnPrefix
					+ sample.getAttributeType("RunStatus").getColumnDBName();

			String cRunResult = MDConstants.columnPrefix
					+ sample.getAttributeType("LastRunResult").getColumnDBName();

			String sqlWhere = " where " + cRunStatus + "=" + 6
					+ " or " + cRunStatus + "=" + 2
					+ " or " + cRunStatus + "=" + 3;

			String sql = new StringBuilder().append("update ").append(sTable).append(" set ").append(cRunStatus)
					.append("=").append(1).append(", ").append(cRunResult).append("=")
					.append(1).append(sqlWhere).toString();

			ToolUtilities.warning(LOG, "Start to clear all dirty DCorePool status : " + sql);
			// The update is committed before the model cache is cleared, so a reload reads the new
			// values.
			conn.runSQL(sql);
			conn.commit();

			ToolUtilities.info(LOG, "Finish clear dirty status, clear MO cache");

			MDMgr.getInstance().clearMDCache(setClass);
		} finally {
			releaseMoMgr(conn);
		}
	}

	/**
	 * Matches the type string exactly. "scheduled flow", "stream flow", the two fixed types and
	 * "temp flow" are handled; any other type returns null.
	 */
	public DCoreRoot findFlow(String flowType, String flowName) throws Exception {
		if (ToolUtilities.isStringEqual(flowType, "scheduled flow")) {
			return this.getScheduledFlow(flowName);
		} else if (ToolUtilities.isStringEqual(flowType, "stream flow")) {
			return StreamFlowMgr.getInstance().getFlowByName(flowName);
		} else if (ToolUtilities.isStringEqual(flowType, "system fix schedule")
				|| ToolUtilities.isStringEqual(flowType, "user fix schedule")) {
			return this.getFixedFlowByName(flowName);
		} else if (ToolUtilities.isStringEqual(flowType, "temp flow")) {
			return tmpFlowMgr.getInstance().getTmpFlowByName(flowName);
		}
		return null;
	}

	/**
	 * The record is loaded and passed to the overload below, which returns null when it does not
	 * exist.
	 */
	public FlowCacheIntf getFlowCacheIntf(String flowRdn) throws Exception {
		return getFlowCacheIntf((DCoreRoot) this.getMo(flowRdn));
	}

	/**
	 * EFlowMo flows come from EFlowMgr; all other flows use this class's cache, and a missing
	 * cache throws.
	 */
	public FlowCacheIntf getFlowCacheIntf(DCoreRoot flowMo) throws Exception {
		if (flowMo == null)
			return null;

		if (flowMo instanceof EFlowMo)
			return EFlowMgr.getInstance().getFlowCacheIntf(flowMo.getRDN());

		return this.getJobCache_WithException(flowMo);
	}
}
