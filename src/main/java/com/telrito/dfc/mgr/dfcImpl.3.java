package com.telrito.dfc.mgr;

import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.CheckoutMgr;
import com.telrito.dfc.SubjectView.SVFlowPureCache;
import com.telrito.dfc.SubjectView.SvModelMgr;
import com.telrito.dfc.backup.BackupMgr;
import com.telrito.dfc.backup.BackupStatusTask;
import com.telrito.dfc.backup.BackupTask;
import com.telrito.dfc.mgr.CustomizeView.CViewMgr;
import com.telrito.dfc.mgr.CustomizeView.FlowFilter;
import com.telrito.dfc.mgr.EFlow.EFlowCenterCallBackIntf;
import com.telrito.dfc.mgr.EFlow.EFlowMgr;
import com.telrito.dfc.mgr.dcore.SimpleDCoreRelation;
import com.telrito.dfc.mgr.entity.DBEntity;
import com.telrito.dfc.mgr.entity.DBEntityFactory;
import com.telrito.dfc.mgr.entity.EntityClassMgr;
import com.telrito.dfc.mgr.entity.EntityRule;
import com.telrito.dfc.mgr.entity.EntityRuleMgr;
import com.telrito.dfc.mgr.entity.FileEntity;
import com.telrito.dfc.mgr.entity.MdaEntity;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.dfc.mgr.loadingMgr.DBLockMgr;
import com.telrito.dfc.mgr.loadingMgr.RmtLock;
import com.telrito.dfc.mgr.mda.AmsTask;
import com.telrito.dfc.mgr.mda.AmsTaskMgr;
import com.telrito.dfc.mgr.mda.PsmSimpleObject;
import com.telrito.dfc.mgr.tempFlow.SimpleTempFlow;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.usertype.convertor.MOConvertor;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.mgr.MDMgrConn;
import com.project.gui.common.DBDataSourceIntf;
import com.project.gui.common.FileInfo;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVModelTag;
import modeldef.com.telrito.dfc.customizePsmView.CView;
import modeldef.com.telrito.dfc.customizePsmView.CViewRoot;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.AmsTaskPsmRelation;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.project.ProjectRoot;

import org.mvel2.OpTime;
import org.mvel2.debug.RmtDebugClientListener;
import org.mvel2.rmtLaunch.RemoteLaunchClientIntf;
import org.mvel2.rmtLaunch.RemoteLaunchHost;
import org.mvel2.rmtLaunch.RmtLaunchPackage;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;

public class dfcImpl extends java.rmi.server.RemoteObject implements dfcIntf, EFlowCenterCallBackIntf {

	@Override
	public void resetTmpFlowRunStatus(DCoreRoot coreJob, List<String> lstRDN) throws Exception {
		DCoreCache cache = FlowMgr.getInstance().getOrCreateJobCache(coreJob.getRDN());
		if (cache != null) {
			cache.resetRunStatus(lstRDN);
		}
	}

	@Override
	public DCoreRoot getTmpFlowByPoolRDN(String poolRDN) throws RemoteException {
		return tmpFlowMgr.getInstance().getCoreJobByPoolRDN(poolRDN);
	}

	@Override
	public ProjectRoot getProjectRoot() throws RemoteException, McValidationException, McException {
		return mdaMgr.getInstance().getProjectRoot();
	}

	@Override
	public List<AmsTask> getAllAmsTasks(String userName, String pwd, String sFilter) throws Exception {
		return AmsTaskMgr.getTasks(userName, pwd);
	}

	@Override
	public void saveAmsTaskRelation(AmsTask task, Set<String> lstPSM) throws Exception {
		mdaMgr.getInstance().saveAmsTaskRelation(task, lstPSM);
	}

	@Override
	public List<AmsTaskPsmRelation> getAmsTaskRelation(String sTaskID) throws Exception {
		return mdaMgr.getInstance().getAmsTaskRelation(sTaskID);
	}

	@Override
	public List<ManagedData> getAmsTaskPsms(String sTaskID) throws Exception {
		return mdaMgr.getInstance().getAmsTaskPsms(sTaskID);
	}

	@Override
	public String getFullClassNameByModel(Model model) throws RemoteException, McException {
		return mdaMgr.getInstance().getFullClassNameByModel(model);
	}

	@Override
	public String getFullClassNameByModel(String sModelRDN) throws RemoteException, McException {
		return mdaMgr.getInstance().getFullClassNameByModel(sModelRDN);
	}

	@Override
	public ManagedData getPSMByGUID(String sGUID) throws Exception {
		return mdaMgr.getInstance().getPSMByGUID(sGUID);
	}

	@Override
	public boolean isExistGUID(String guid) throws Exception {
		if (ToolUtilities.isStringEmpty(mdaMgr.getInstance().getPSMRdnByGUID(guid))) {
			return false;
		}
		return true;
	}

	@Override
	public ManagedData importPSMFrmOutside(ManagedData psm, boolean ignoreVersion) throws Exception {
		return mdaMgr.getInstance().importPSMFrmOutside(psm, ignoreVersion);
	}

	@Override
	public ManagedData importVersionMOFrmOutside(VersionDataMO version) throws Exception {
		return mdaMgr.getInstance().importVersionMOFrmOutside(version);
	}

	@Override
	public ManagedData parseVersionXML(String rdn, boolean isOriginal) throws RemoteException {
		MDMgrConn conn = null;
		try {
			conn = getMoMgr();
			VersionDataMO mo = (VersionDataMO) conn.getMO(rdn);
			if (isOriginal) {
				return MOConvertor.parseXML(conn, mo.getOrginalMOXML());
			} else {
				return MOConvertor.parseXML(conn, mo.getFinalMOXML());
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			releaseMoMgr(conn);
		}
		return null;
	}

	@Override
	public void importDCoreRelation(DCoreRoot coreRoot, SimpleDCoreRelation relation, boolean ignoreVersion) throws Exception {
		importDCoreRelation(coreRoot, relation, false, ignoreVersion);
	}

	@Override
	public void importDCoreRelation(DCoreRoot coreRoot, SimpleDCoreRelation relation, boolean blRemove, boolean ignoreVersion)
			throws Exception {
		if (coreRoot instanceof EFlowMo) {
			EFlowMgr.getInstance().importRelation((EFlowMo) coreRoot, relation.getSrcGUID(), relation.getSrcJob(), relation.getDstGUID(),
					relation.getDstJob(), blRemove);
		} else {
			DCoreCache coreCache = FlowMgr.getInstance().getJobCache(coreRoot.getRDN());
			coreCache.importDCoreRelation(relation, blRemove, ignoreVersion);
		}
	}

	@Override
	public CViewRoot getCViewRoot() throws RemoteException {
		return CViewMgr.getInstance().getCViewRoot();
	}

	@Override
	public CView getSystemView() throws RemoteException {
		return CViewMgr.getInstance().getSystemView();
	}

	@Override
	public boolean isSystemView(CView view) throws RemoteException {
		return CViewMgr.getInstance().isSystemView(view);
	}

	@Override
	public List<CView> getAllCViews() throws RemoteException, McValidationException, McException {
		return CViewMgr.getInstance().getAllCViews();
	}

	@Override
	public List<DCoreStastic> queryViewStastic(CView view) throws Exception {
		return CViewMgr.getInstance().queryViewStastic(view);

	}

	@Override
	public List<DCoreStastic> queryViewStastic(CView view, FlowFilter visibleFilter) throws Exception {
		return CViewMgr.getInstance().queryViewStastic(view, visibleFilter);
	}

	@Override
	public Set<PsmSimpleObject> getViewPsms(String sViewRDN) throws RemoteException, McValidationException, McException {
		return CViewMgr.getInstance().getViewPsms(sViewRDN);
	}

	@Override
	public SrvProgressIntf saveCViewFilter(CView view, Set<PsmSimpleObject> setPsms) throws RemoteException {
		return CViewMgr.getInstance().saveCViewFilter(view, setPsms);
	}

	@Override
	public MultiPageResult queryViewCoreData(CView view, DCoreRoot coreRoot, long refOptime, int iCmbStatus, String sNameFilter, int startPos,
			int iPageSize) throws Exception {
		setMaxPriority();
		return CViewMgr.getInstance().queryViewCoreData(view, coreRoot, refOptime, iCmbStatus, sNameFilter, startPos, iPageSize);
	}

	@Override
	public MultiPageResult queryViewCoreData(CView view, DCoreRoot coreRoot, long refOptime, int iCmbStatus, String sNameFilter,
			DCoreAdvFilter advFilter, OrderByPair order, int startPos, int iPageSize) throws Exception {
		setMaxPriority();
		return CViewMgr.getInstance().queryViewCoreData(view, coreRoot, refOptime, iCmbStatus, sNameFilter, null, advFilter, order, startPos,
				iPageSize);
	}

	@Override
	public Map<String, Collection<String>> queryViewCoreIndex(CView view, DCoreRoot coreRoot, long refOptime, int iCmbStatus,
			String sNameFilter, DCoreAdvFilter advFilter) throws Exception {
		setMaxPriority();
		return CViewMgr.getInstance().queryViewCoreIndex(view, coreRoot, refOptime, iCmbStatus, sNameFilter, advFilter);
	}

	@Override
	public Set<KeyValuePair> analysisDCoreAffect(Set<String> srcNodesRdn, Set<String> affectModelClass) throws RemoteException {
		return DCoreCache.analysisAffect(srcNodesRdn, affectModelClass);
	}

	@Override
	public Set<KeyValuePair> analysisDCoreAffect(String sourceRDN, Set<String> affectModelClass) throws RemoteException {
		return DCoreCache.analysisAffect(sourceRDN, affectModelClass);
	}

	@Override
	public Set<String> deleteUnnecessaryDependence(DCoreRoot coreRoot, String sGuid, String sJobName, boolean ignoreVersion) throws Exception {
		return mdaMgr.getInstance().deleteUnnecessaryDependence(sGuid, coreRoot, sJobName, ignoreVersion);
	}

	@Override
	public SrvProgressIntf deleteUnnecessaryDependence(String sFlowRDN, boolean ignoreVersion) throws Exception {
		SrvProgressImpl prog = new SrvProgressImpl();
		DCoreCache flowCache = FlowMgr.getInstance().getJobCache(sFlowRDN);
		// the cleanup runs asynchronously and reports its progress through prog
		ToolUtilities.AnsyncCallThread thread = ToolUtilities.asynCallFunction(flowCache, "deleteUnnecessaryDependence", new Object[] { prog, ignoreVersion });
		if (thread.isResultException()) {
			ToolUtilities.throwException(thread.getException());
		}
		return prog;
	}

	@Override
	public boolean lockDBObject(RmtLock rmtLock, long timeOut) throws RemoteException {
		return DBLockMgr.getInstance().lockDBObject(rmtLock, timeOut);
	}

	@Override
	public void unlockDBObject(String lockName) throws RemoteException {
		DBLockMgr.getInstance().unlockDBObject(lockName);
	}

	@Override
	public int countMO(Model model, NameValuePair nvQuery) throws McException {
		return mdaMgr.getInstance().countMO(model, nvQuery);
	}

	@Override
	public int countMO(String className, NameValuePair nvQuery) throws McException {
		return mdaMgr.getInstance().countMO(className, nvQuery);
	}

	@Override
	public int countChildMO(String pdn, String className, NameValuePair nvQuer, boolean distinct) throws RemoteException, McException {
		return mdaMgr.getInstance().countChildMO(pdn, className, nvQuer, distinct);
	}

	@Override
	public Object invokeEnvFunction(String sEnv, String funcName, Object[] parmas) throws Exception {
		return EnvMgr.getInstance().invokeEnvFunction(sEnv, funcName, parmas);
	}

	@Override
	public Object invokeEnvFunction(String sEnv, OpTime appOptime, String funcName, Object[] parmas) throws Exception {
		return EnvMgr.getInstance().invokeEnvFunction(sEnv, appOptime, funcName, parmas);
	}

	@Override
	public Object invokeEnvFunction(String sEnv, OpTime appOptime, Map<String, Object> advParams, String funcName, Object[] parmas)
			throws Exception {

		return EnvMgr.getInstance().invokeEnvFunction(sEnv, appOptime, advParams, funcName, parmas);
	}

	@Override
	public Model getBaseEntityClass() throws RemoteException {
		return EntityClassMgr.getInstance().getBaseEntityClass();
	};

	@Override
	public Set<Model> getAllEntityClass(boolean isNeedBasic) throws Exception {
		return EntityClassMgr.getInstance().getAllEntityClass(isNeedBasic);
	};

	@Override
	public Model createEntityClass(Model entType, List<Attribute> attributeList) throws Exception {
		return EntityClassMgr.getInstance().createEntityClass(entType, attributeList);

	}

	@Override
	public Model saveEntityClass(Model entType, List<Attribute> attributeList) throws Exception {
		return EntityClassMgr.getInstance().saveEntityClass(entType, attributeList);
	}

	@Override
	public void deleteEntityClass(Model entType) throws Exception {
		EntityClassMgr.getInstance().deleteEntityClass(entType);
	}

	@Override
	public Set<KeyValuePair> getAllEntityClassName(boolean isNeedBasic) throws Exception {
		return EntityClassMgr.getInstance().getAllEntityClassName(isNeedBasic);
	};

	@Override
	public Collection<KeyValuePair> getAllFactorType() throws RemoteException {
		return mdaMgr.getInstance().getAllFactorType();
	}

	@Override
	public Model getEntityClass(String entClassName) throws Exception {
		return EntityClassMgr.getInstance().getEntityClass(entClassName);
	}

	@Override
	public ManagedData newEntityMo(Model model) throws Exception {
		return EntityClassMgr.getInstance().newEntityMo(model);
	}

	@Override
	public List<Attribute> getEntityAttrTypes(String sEntityClassRDN) throws Exception {
		return EntityClassMgr.getInstance().getEntityAttrTypes(sEntityClassRDN);
	}

	@Override
	public MdaEntity getEntityFromPsm(String psmRdn, String sAttrName) throws Exception {
		return EntityClassMgr.getInstance().getEntityFromPsm(this.getMo(psmRdn), sAttrName);
	}

	@Override
	public MdaEntity getEntityFromPsm(ManagedData psm, String sAttrName) throws Exception {
		return EntityClassMgr.getInstance().getEntityFromPsm(psm, sAttrName);
	}

	@Override
	public MdaEntity getEntityFromPsm(ManagedData psm, Attribute attType) throws Exception {
		return EntityClassMgr.getInstance().getEntityFromPsm(psm, attType);
	}

	@Override
	public List<FileInfo> queryFileEntityInstanc(FileEntity entity, EnvMO env) throws Exception {
		return EntityClassMgr.getInstance().queryFileEntityInstanc(entity, env);
	}

	@Override
	public String testCreateAndDropEntity(DBEntity entity, EnvMO envMo, DBDataSourceIntf ds) throws Exception {
		return DBEntityFactory.getFactory().testCreateAndDropEntity(entity, envMo, ds);
	}

	@Override
	public Pair<List<String>, List<List<String>>> queryDBEntityInstance(DBDataSourceIntf ds, String schema, String sTableFormat) throws Exception {
		return DBEntityFactory.getFactory().queryDBEntityInstance(ds, schema, sTableFormat);
	}

	@Override
	public String verifyPIMUseEntityClass(String sEntityClass) throws Exception {
		return EntityClassMgr.getInstance().verifyPIMUseEntityClass(sEntityClass);
	}

	@Override
	public Collection<EntityRule> getAllEntityRule() throws Exception {
		return EntityRuleMgr.getIntance().getAllEntityRule();
	}

	@Override
	public Set<String> getAllEntityRuleName() throws Exception {
		return EntityRuleMgr.getIntance().getAllEntityRuleName();
	}

	@Override
	public EntityRule getEntityRule(String name) throws Exception {
		return EntityRuleMgr.getIntance().getEntityRule(name);
	}

	@Override
	public Map<String, String> buildEntityRuleSampleData(long time) throws Exception {
		return EntityRuleMgr.getIntance().buildSampleData(time);
	}

	@Override
	public SrvProgressIntf<List<SimpleTempFlow>> getAllTmpFlowSimple() throws RemoteException {
		return tmpFlowMgr.getInstance().getAllTmpFlowSimple();
	}

	@Override
	public SimpleTempFlow getSimpleTmpFlow(DCoreRoot tmpFlow) throws McValidationException, McException, TimeoutException {
		return tmpFlowMgr.getInstance().convertFlow2Simple(tmpFlow);
	}

	@Override
	public void importTmpFlow(SimpleTempFlow tmpFlow) throws Exception {
		tmpFlowMgr.getInstance().importTmpFlow(tmpFlow);
	}

	public Object executeRemoteLauncher(RemoteLaunchClientIntf rmtClient, RmtDebugClientListener debugClient) throws Exception {
		return RemoteLaunchHost.executeRemoteLauncher(rmtClient, debugClient, JPluginAgentMgr.getRmtClassloaderTool());
	}

	public RmtLaunchPollerIntf executeRemoteLauncher(RmtLaunchPackage rmtPakg) throws Exception {
		setMaxPriority();
		return RmtLaunchMgr.getInstance().executeRemoteLauncher(rmtPakg);
	}

	// 备份功能
	@Override
	public void executeBackupByManul(BackupTask backupTask) throws Throwable {
		BackupMgr.getInstance().executeByManul(backupTask);
	}

	@Override
	public void executeBackupByManul(BackupStatusTask statusTask) throws Throwable {
		BackupMgr.getInstance().executeByManul(statusTask);
	}

	@Override
	public BackupTask getBackupTask() throws Exception {
		return BackupMgr.getInstance().getBackupTask();
	}

	@Override
	public void saveBackupTask(BackupTask newTask, BackupStatusTask statusTask) throws Exception {
		BackupMgr.getInstance().save(newTask, statusTask);
	}

	@Override
	public BackupStatusTask getStatusBackupTask() throws Exception {

		return BackupMgr.getInstance().getStatusBackupTask();
	}

	@Override
	public Model getSvPsmModel() throws RemoteException, McException {
		return SvModelMgr.getInstance().getSVPsmModel();
	}

	@Override
	public ManagedData checkoutOnePSM(String psmRDNs, String subjectRDN, boolean includeTempFlow, String user) throws Exception {
		return CheckoutMgr.getInstance().opCheckoutOnePSM(psmRDNs, subjectRDN, includeTempFlow, user);
	}

	@Override
	public void checkoutPSM(Set<String> psmRDNs, String subjectRDN, boolean includeTempFlow, String user) throws Exception {
		CheckoutMgr.getInstance().opCheckoutPSM(psmRDNs, subjectRDN, includeTempFlow, user);
	}

	@Override
	public SVFlowPureCache getCheckoutFlowCache(SVDCoreRoot cachRoot) throws Exception {
		return new SVFlowPureCache(CheckoutMgr.getInstance().getJobCache(cachRoot));
	}

	@Override
	public void offlineLockedMo(ManagedData mo, String user) throws Exception {
		CheckoutMgr.getInstance().offlineLockedMo(mo, user);
	}

	@Override
	public ManagedData onlineLockedMo(ManagedData mo, String user) throws Exception {
		return CheckoutMgr.getInstance().onlineLockedMo(mo, user);
	}

	@Override
	public ManagedData createSvPSM(ManagedData mo, String user) throws Exception {
		return CheckoutMgr.getInstance().createPSM(mo, user);
	}

	@Override
	public ManagedData updateSvPsm(ManagedData mo, Map<String, MOFMOAttribute> byteFiles, String sUser) throws RemoteException, Exception {
		return CheckoutMgr.getInstance().updatePSM(mo, byteFiles, true, "");
	}

	@Override
	public Pair<SVModelTag, Model> checkOutSvModel(SVSubject subject, Model orgModel, String sUser) throws Exception {
		return CheckoutMgr.getInstance().opCheckOutModel(subject, orgModel, sUser);
	}

	@Override
	public Pair<SVModelTag, Model> checkOutSvModel_Exclusive(SVSubject subject, Model orgModel, String user) throws Exception {

		return CheckoutMgr.getInstance().opCheckOutModel_Exclusive(subject, orgModel, user);
	}

}
