/*
 * Builds a lazily created singleton that sets up the data-flow side at start-up and wraps model
 * data access in short-lived MDMgrConn connections. Construction touches the entity rule, history
 * and flow managers, installs the upload listeners, loads or creates the one physical root, starts
 * resource configuration and registers the model listener set. Each data method here opens its own
 * connection through getMoMgr, reads or commits, and releases it in a finally block. The upload
 * hooks run around a version commit: prepare blocks on active flows and locks idle ones,
 * before-commit imports system variables, after-commit rebuilds caches and reloads flows, and a
 * failed commit unlocks them.
 */
package com.telrito.dfc.mgr;

import com.telrito.client.util.CmnEvent.CmnEvent;
import com.telrito.client.util.CmnEvent.CmnEventListener;
import com.telrito.client.util.CmnEvent.CmnEventQ;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.entity.EntityRuleMgr;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.dfc.mgr.listener.DFCMoListenerSet;
import com.telrito.dfc.mgr.resource.ResConf;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.telrito.model.mgr.event.listener.MDEventListenerMgr;
import com.telrito.model.versionTrans.AbsVersionLoadNotify;
import com.telrito.model.versionTrans.VersionActionInfo;
import com.telrito.model.versionTrans.VersionActionNotify;
import com.telrito.model.versionTrans.VersionControlImpl;
import com.telrito.model.versionTrans.VersionLoadNotify;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;
import modeldef.com.telrito.dfc.physical.DBDatasource;
import modeldef.com.telrito.dfc.physical.PhysicalBase;
import modeldef.com.telrito.dfc.physical.PhysicalRoot;

public class dfcMgr {
	/**
	 * Log category passed to ToolUtilities with every message from this class.
	 */
	public static String LOG = "DFC Mgr";
	private static dfcMgr intance = null;

	/**
	 * Synchronized so concurrent first callers share one instance. If the constructor throws,
	 * nothing is stored and the next call tries again.
	 */
	public static synchronized dfcMgr getInstance() {
		if (intance == null) {
			intance = new dfcMgr();
		}
		return intance;
	}

	/**
	 * Events fired with fireLocalAsynEvent go to listeners added with addLocalEventListener under
	 * the same key.
	 */
	public CmnEventQ evtQ = new CmnEventQ("AllLocalEvent", 10);

	/**
	 * Wraps the key and parameters in one CmnEvent; an interrupted wait in the queue surfaces as
	 * InterruptedException to the caller.
	 */
	public void fireLocalAsynEvent(String key, Object... params) throws InterruptedException {
		evtQ.fireEvent(new CmnEvent(key, params));
	}

	public void addLocalEventListener(String key, CmnEventListener lsnr) {
		evtQ.addListener(key, lsnr);
	}

	/**
	 * The listener for version uploads is installed before the physical root is loaded. Root or
	 * resource failures are logged as fatal and rethrown as RuntimeException, so getInstance
	 * stores no partly built manager.
	 */
	protected dfcMgr() {
		EntityRuleMgr.getIntance();
		DCoreHistoryMgr.getInstance().getDCHistoryRoot();
		FlowMgr.getInstance();
		initUploadPorductionListner();
		try {
			getPhyRoot();
		} catch (Throwable exp) {
			ToolUtilities.fatal(LOG, "Failed to init physical root", exp);
			throw new RuntimeException(exp);
		}

		try {
			ResConf.getInstance();
		} catch (Exception exp) {
			ToolUtilities.fatal(LOG, "Failed to start resource manager", exp);
			throw new RuntimeException(exp);
		}
		initMoListener();
	}

	/**
	 * Cached physical root, null until getPhyRoot first succeeds.
	 */
	PhysicalRoot rootPhyMo = null;

	/**
	 * Loads the root once per manager. With none stored, a new root is created. With several,
	 * entries are removed from the front and deleted until one is left; for example, a list of
	 * three loses its first two and keeps the third.
	 */
	public synchronized PhysicalRoot getPhyRoot() throws McValidationException, McException {
		if (rootPhyMo == null) {
			MDMgrConn trans = getMoMgr();
			try {
				List<ManagedData> lstRoot = trans
						.getMOList(MDUtil.getClassNameForSysteMO(PhysicalRoot.class));

				if (lstRoot == null || lstRoot.isEmpty()) {
					rootPhyMo = new PhysicalRoot();
					rootPhyMo = (PhysicalRoot) trans.createMO(rootPhyMo);
				} else {
					while (lstRoot.size() > 1) {
						// 处理数据不一致情况
						PhysicalRoot dirtyRoot = (PhysicalRoot) lstRoot.remove(0);
						trans.deleteMO(dirtyRoot);
					}
					rootPhyMo = (PhysicalRoot) lstRoot.get(0);
				}
				// One commit covers either the creation or all the deletions above.
				trans.commit();
			} finally {
				releaseMoMgr(trans);
			}
		}
		return rootPhyMo;

	}

	/**
	 * Update mo And Return updated mo
	 */
	public ManagedData updateMo(ManagedData mo) throws Exception {
		// The clone is read by RDN inside the same connection after the update, so the caller gets
		// the stored state rather than its own argument. Any exception rolls back and is rethrown,
		// and the connection is released either way.
		MDMgrConn trans = getMoMgr();
		try {
			ManagedData newMo;
			trans.updateMO(mo);
			newMo = trans.getMOClone(mo.getRDN());
			trans.commit();
			return newMo;
		} catch (Exception exp) {
			trans.rollback();
			throw exp;
		} finally {
			releaseMoMgr(trans);
		}
	}

	/**
	 * Same commit-or-rollback pattern as updateMo, returning the object createMO gives back.
	 */
	public ManagedData createMo(ManagedData mo) throws Exception {
		MDMgrConn trans = getMoMgr();
		try {
			ManagedData newMo;
			newMo = trans.createMO(mo);
			trans.commit();
			return newMo;
		} catch (Exception exp) {
			trans.rollback();
			throw exp;
		} finally {
			releaseMoMgr(trans);
		}
	}

	/**
	 * Accepts only PhysicalBase objects. One with an empty parent DN is placed directly under the
	 * physical root, unless it is the root itself.
	 */
	public ManagedData createPhyMO(ManagedData mo) throws McException {
		if (!(mo instanceof PhysicalBase)) {
			throw new McException("This is not physical data:" + mo);
		}
		if (ToolUtilities.isStringEmpty(mo.getPDN()) && mo != getPhyRoot()) {
			mo.setPDN(getPhyRoot().getDN());
		}
		MDMgrConn trans = getMoMgr();
		try {
			ManagedData newMo;
			newMo = trans.createMO(mo);
			trans.commit();
			return newMo;
		} finally {
			releaseMoMgr(trans);
		}
	}

	/**
	 * Returns null instead of throwing when the lookup fails with any Exception.
	 */
	public ManagedData getMo(String srdn) throws McValidationException, McException {
		MDMgrConn trans = getMoMgr();
		try {
			return trans.getMOClone(srdn);
		} catch (Exception err) {
			return null;
		} finally {
			releaseMoMgr(trans);
		}
	}

	/**
	 * An empty parent DN means the physical root. The raw child list is returned unchecked as a
	 * list of PhysicalBase.
	 */
	public List<PhysicalBase> getPhysicalNode(String sPDN) throws McValidationException, McException {
		if (ToolUtilities.isStringEmpty(sPDN)) {
			sPDN = getPhyRoot().getRDN();
		}
		MDMgrConn trans = getMoMgr();
		try {
			List lstMos = trans.getChildMOList(sPDN, false);
			return lstMos;
		} finally {
			releaseMoMgr(trans);
		}

	}

	/**
	 * Lists every stored object of the class name MDUtil derives from clazz.
	 */
	public List<ManagedData> getAllData(Class clazz) throws McValidationException, McException {
		MDMgrConn trans = getMoMgr();
		try {
			return trans.getMOList(MDUtil.getClassNameForMo(clazz));
		} finally {
			releaseMoMgr(trans);
		}
	}

	/**
	 * Counts child DNs without loading the child objects; unlike getPhysicalNode, an empty sPDN is
	 * passed on unchanged.
	 */
	public int getChildCount(String sPDN) throws McValidationException, McException {
		MDMgrConn trans = getMoMgr();
		try {
			List lstChild = trans.getChildDNList(sPDN, false);
			return lstChild.size();
		} finally {
			releaseMoMgr(trans);
		}
	}

	/**
	 * Each call opens a new connection after LoadingMgr.addLoading; callers must pair it with
	 * releaseMoMgr, as every method in this class does in finally.
	 */
	public MDMgrConn getMoMgr() throws McValidationException {
		LoadingMgr.addLoading();
		return new MDMgrConn();

	}

	/**
	 * Accepts null so it can run in finally blocks.
	 */
	public void releaseMoMgr(MDMgrConn moMgr) {
		if (moMgr != null) {
			moMgr.close();
		}
	}

	protected boolean blInitMoListener = false;

	/**
	 * The flag, checked under the lock, makes repeated calls register the listener set only once.
	 */
	public synchronized void initMoListener() {
		if (!blInitMoListener) {
			MDEventListenerMgr.addListenerSet(DFCMoListenerSet.getInstance());
			blInitMoListener = true;
		}
	}

	/**
	 * Installs two hooks into version handling: a load listener for DCoreRoot updates and a
	 * commit-phase notifier for uploads.
	 */
	public void initUploadPorductionListner() {
		AbsVersionLoadNotify myLsnr = new AbsVersionLoadNotify() {
			@Override
			public void notifyBeforeUpdatedData(MDMgrConn conn, ManagedData mo, String distName,
					String orginalDistName, String user) throws Exception {
				// Before loaded data overwrites a stored flow, the flow's dynamic attributes are
				// copied over from the stored copy read in the same connection. An encoding
				// failure is only logged, and the base class call still runs.
				if (mo != null && mo instanceof DCoreRoot) {
					DCoreRoot newFlow = (DCoreRoot) mo;
					DCoreRoot orgFlow = (DCoreRoot) conn.getMO(newFlow.getRDN());
					try {
						newFlow.overwriteDynamicAttributes(orgFlow);
					} catch (UnsupportedEncodingException exp) {
						ToolUtilities.error(LOG, exp);
					}
				}
				super.notifyBeforeUpdatedData(conn, mo, distName, orginalDistName, user);
			}

		};
		// setNotify returns the listener it replaced; making that the next link keeps it in the
		// chain behind this one.
		VersionLoadNotify orgLsnr = VersionControlImpl.getInstance().setNotify(myLsnr);
		myLsnr.setNext(orgLsnr);
		VersionMgr.getInstance().setVersionActionNotify(new VersionActionNotify() {

			@Override
			public void notifyAfterCommitData(MDMgrConn conn, VersionActionInfo miscInfo) {
				// A failed cache rebuild is logged and does not stop the flow reloads. Each
				// related flow still present is force-reloaded; failures are collected so the
				// others still run, and are thrown together after both flow caches are updated.
				// The refresh notification fires in finally, even after the early return or an
				// exception.
				try {
					try {
						EnvMgr.getInstance().rebuildCache();
					} catch (Throwable exp) {
						ToolUtilities.fatal(LOG, "Failed to restort all flow cache");
					}
					if (miscInfo == null || !(miscInfo instanceof VersionMiscData)) {
						return;
					}
					List<DCoreRoot> lstFlows = new ArrayList<DCoreRoot>();
					VersionMiscData misc = (VersionMiscData) miscInfo;
					MultipleException mExp = new MultipleException(SrvRes.getString("Failed to force reload flow when upload from develop system"));
					if (!ToolUtilities.isObjectEmpty(misc.getRelatedFlow())) {
						for (DCoreRoot miscflow : misc.getRelatedFlow()) {
							try {
								// A related flow with no local match is skipped.
								DCoreRoot flow = findFlowByMisc(miscflow);
								if (flow == null) {
									continue;
								}
								FlowMgr.getInstance().forceReloadFlowCache(flow.getRDN());
							} catch (Throwable err) {
								mExp.addException(SrvRes.getString("Failed to reload flow") + " : " + miscflow.getName() + " : " + ToolUtilities.getExceptionMessage(err, true));
								ToolUtilities.fatal(LOG, "Failed to force reload flow when upload from develop system", err);
							}
						}
					}

					FlowMgr.getInstance().updateScheduledFlowCache();
					FlowMgr.getInstance().updateFixedFlowCache();
					if (mExp.hasChildException()) {
						ToolUtilities.throwRuntimeException(mExp);
					}
				} finally {
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.REFRESH_ALL_FROM_SERVER);
				}
			}

			@Override
			public void notifyBeforeCommitData(MDMgrConn conn, VersionActionInfo miscInfo) throws Exception {
				// The imported system variables go through the commit connection, so they are
				// written within the same upload commit.
				if (miscInfo != null && miscInfo instanceof VersionMiscData) {
					EnvMgr.getInstance().importSysVarFromDev(conn, ((VersionMiscData) miscInfo)._sysFixVar);
				}
			}

			@Override
			public void notifyFailCommit(MDMgrConn conn, Exception e, VersionActionInfo miscInfo) throws Exception {
				System.out.println("Failed to commit prodution");
				// On a failed commit, the operation lock is released on the cache of each related
				// local flow that has one. Errors are logged as fatal and rethrown.
				try {
					if (miscInfo instanceof VersionMiscData) {
						List<DCoreRoot> lstFlows = new ArrayList<DCoreRoot>();
						VersionMiscData misc = (VersionMiscData) miscInfo;
						if (!ToolUtilities.isObjectEmpty(misc.getRelatedFlow())) {
							for (DCoreRoot miscflow : misc.getRelatedFlow()) {
								DCoreRoot flow = findFlowByMisc(miscflow);
								if (flow == null) {
									continue;
								}
								DCoreCache flowCache = FlowMgr.getInstance().getJobCache(flow.getRDN());
								if(flowCache!=null) {
									flowCache.unlockFlowOperation();
								}
							}
						}
					}
				} catch (Exception exp) {
					ToolUtilities.fatal(LOG, "Failed to restort all flow cache");
					throw exp;
				}
			}
			
			// Finds the local flow with the same name, looking among scheduled or fixed flows
			// according to the uploaded flow's kind; callers treat null as no local flow.
			public DCoreRoot findFlowByMisc(DCoreRoot miscFlow) {
				if (miscFlow.isScheduledFlow()) {
					return FlowMgr.getInstance().getScheduledFlow(miscFlow.getName());
				}else {
					return FlowMgr.getInstance().getFixedFlowByName(miscFlow.getName());
				}
			}

			@Override
			public void notifyPrepareCommitData(VersionActionInfo miscInfo) throws Exception {
				// Active related flows are collected; idle ones get their cache locked for the
				// upload at once. For example, with A active and B idle, B is locked first, then
				// the exception lists A and the commit does not go ahead.
				if (miscInfo instanceof VersionMiscData) {
					List<String> lstShouldStopFlows = new ArrayList<String>();
					VersionMiscData misc = (VersionMiscData) miscInfo;
					
					if (!ToolUtilities.isObjectEmpty(misc.getRelatedFlow())) {
						for (DCoreRoot miscflow : misc.getRelatedFlow()) {
							DCoreRoot flow = findFlowByMisc(miscflow);
							if (flow == null) {
								continue;
							}
							if(flow.isActive()) {
								lstShouldStopFlows.add(flow.getName());
							}else {
								DCoreCache flowCache = FlowMgr.getInstance().getJobCache(flow.getRDN());
								if (flowCache != null) {
									flowCache.lockUploadingProduction();
								}
							}
						}
					}

					if(!ToolUtilities.isObjectEmpty(lstShouldStopFlows)) {
						throw new Exception(SrvRes.getString("Some flow was affected by uploading, please stop and suspend them first") +" : \n"+ ToolUtilities.logString(lstShouldStopFlows, false));
					}
				}
			}
		});
	}

	/**
	 * Maps backlog changes to affected local flows. All matching change records are read in one
	 * page (offset 0, size Integer.MAX_VALUE). For each record, the owning flow's class and name
	 * are derived, the flow is looked up, and each flow found is returned once, in first-seen
	 * order.
	 */
	public List<DCoreRoot> analyseRelatedFlow(List<String> backlogItems) throws McException {
		List<DCoreRoot> lstFlows = new ArrayList<DCoreRoot>();
		List<String> lstClass = new ArrayList<String>();
		String sCorePoolClass = MDUtil.getClassNameForMo(DCoreBase.class);
		String sFixFlowClass = MDUtil.getClassNameForMo(DCoreRoot.class);
		String sSchFlowClass = MDUtil.getClassNameForMo(ScheduledFlow.class);
		lstClass.add(sCorePoolClass);
		lstClass.add(sFixFlowClass);
		lstClass.add(sSchFlowClass);
		// Relationship records are matched by this literal base class name, not a class derived
		// through MDUtil.
		lstClass.add("MDRelationShip");
		MultiPageResult<VersionDataMO> lst = VersionControlImpl.getInstance().queryChangeList(backlogItems, lstClass, null, null, 0, Integer.MAX_VALUE);
		for (VersionDataMO verMo : lst.getListData()) {
			String sBassClass = verMo.getBaseClass();
			String distID = verMo.getEnsureDistingualishName();
			String flowClass = null;
			String flowName = null;
			if (ToolUtilities.isStringEqual(sBassClass, "MDRelationShip")) {
				// Index 1 of the relationship DN gives the source DN. Index 1 of that gives its
				// parent DN, whose parts 0 and 2 are the flow class and name.
				ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
				ArrayList<String> lstSrc = MDUtil.queryDistingualish(lstS.get(1));
				ArrayList<String> lstSrcParent = MDUtil.queryDistingualish(lstSrc.get(1));
				flowClass = lstSrcParent.get(0);
				flowName = lstSrcParent.get(2);

			} else if (ToolUtilities.isStringEqual(sBassClass, sCorePoolClass)) {
				flowClass = DCorePool.getParentClassFromDistingualishID(distID);
				flowName = DCorePool.getParentNameFromDistingualishID(distID);
			} else if ((ToolUtilities.isStringEqual(sBassClass, sFixFlowClass) || ToolUtilities.isStringEqual(sBassClass, sSchFlowClass)) && verMo.getModifyType() == 3) {
				flowClass = DCoreRoot.getClassFromDistingualishID(distID);
				flowName = DCoreRoot.getNameFromDistingualishID(distID);
			}
			DCoreRoot flow = null;
			// A record that matches no branch leaves flowClass null, so no lookup is done.
			if (ToolUtilities.isStringEqual(flowClass, MDUtil.getClassNameForMo(ScheduledFlow.class))) {
				flow = FlowMgr.getInstance().getScheduledFlow(flowName);
			} else if (ToolUtilities.isStringEqual(flowClass, MDUtil.getClassNameForMo(DCoreRoot.class))) {
				flow = FlowMgr.getInstance().getFixedFlowByName(flowName);
			}
			// contains uses DCoreRoot equality, so several records for one flow add it only once.
			if (flow != null && !lstFlows.contains(flow)) {
				lstFlows.add(flow);
			}
		}
		return lstFlows;
	}

	/**
	 * Cached datasource built on first call to getMainDB.
	 */
	DBDatasource _mainDB = null;

	/**
	 * Built once in memory from the MppContext connection settings and cached. It is not created
	 * through an MDMgrConn. A relative H2 file path is made absolute: agents in other folders get it.
	 */
	public synchronized DBDatasource getMainDB() {
		if (_mainDB == null) {
			try {
				_mainDB = new DBDatasource();
				_mainDB.setDriverClass(MppContext.getDBDriver());
				// For example, with working folder /opt/app, jdbc:h2:./data becomes
				// jdbc:h2:/opt/app/data; URLs without that prefix stay unchanged.
				_mainDB.setUrl(MppContext.getDBUrl().replace("jdbc:h2:./", "jdbc:h2:" + new java.io.File("").getAbsolutePath() + "/"));
				_mainDB.setUserName(MppContext.getDBUserName());
				_mainDB.setPassword(MppContext.getDBPwd());
			} catch (McValidationException exp) {
				ToolUtilities.throwRuntimeException(exp);
				return null;
			}

		}
		return _mainDB;
	}
}
