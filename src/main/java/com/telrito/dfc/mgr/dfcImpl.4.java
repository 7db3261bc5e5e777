package com.telrito.dfc.mgr;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.CheckoutMgr;
import com.telrito.dfc.SubjectView.SvModelMgr;
import com.telrito.dfc.SubjectView.SvPsmJobBean;
import com.telrito.dfc.SubjectView.SvPsmStastic;
import com.telrito.dfc.mgr.EFlow.EFlowCenterCallBackIntf;
import com.telrito.dfc.mgr.EFlow.EFlowMgr;
import com.telrito.dfc.mgr.env.Env;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.dfc.mgr.importExport.RecoveryMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.telrito.sm_lm.common.SMAPIUtils;
import com.telrito.sm_lm.common.sm.inf.Users;
import com.project.gui.common.DBDataSourceIntf;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import modeldef.com.telrito.dfc.EFlow.EFlowQueue;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvVariable;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVModelTag;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVPSM;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePoolHistory;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.physical.SshAgentMO;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

public class dfcImpl extends RemoteObject implements dfcIntf, EFlowCenterCallBackIntf {

	@Override
	public Map<String, DCoreCacheNode> getSysFlowCachedNodes(DCorePeriodic period) throws RemoteException {
		DCoreRoot flowRoot = FlowMgr.getInstance().getSystemFixedFlow(period);
		return this.getAllCachedNodes(flowRoot);
	}

	@Override
	public DCoreRoot setFlowPoolSize(String flowRDN, int size) throws Exception {
		return FlowMgr.getInstance().setFlowPoolSize(flowRDN, size);
	}

	@Override
	public DCoreRoot setFlowOptime(String flowRDN, long lOptime) throws Exception {
		return FlowMgr.getInstance().setFlowOptime(flowRDN, lOptime);
	}


	@Override
	public SVModelTag getSvModelTag_ByOrgModel(String rootDN, String orgModelRdn) throws RemoteException, McException {
		MoTransaction trans = MoTransaction.newTransaction();
		try {
			return SvModelMgr.getInstance().getSvModelTag_ByOrgModel(trans, rootDN, orgModelRdn);
		} finally {
			trans.close();
		}
	}

	@Override
	public Model getSvOriginalModel(String svModelRdn) throws McValidationException, McException {
		MoTransaction trans = MoTransaction.newTransaction();
		try {
			return SvModelMgr.getInstance().getOriginalModel(trans, svModelRdn);
		} finally {
			trans.close();
		}
	}

	@Override
	public SVModelTag offlineModel(SVModelTag svModelTag, String user) throws Exception {
		return CheckoutMgr.getInstance().opOfflineModel(svModelTag, user);
	}

	@Override
	public SVModelTag onlineModel(SVModelTag svModelTag, String user) throws Exception {
		return CheckoutMgr.getInstance().opOnlineModel(svModelTag, user);
	}

	@Override
	public Pair<SVModelTag, Model> revertSvModel(SVModelTag svModelTag, String user) throws Exception {
		return CheckoutMgr.getInstance().opRevertModel(svModelTag, user);
	}

	@Override
	public void unlockSvModel(SVModelTag tag, String user) throws Exception {
		CheckoutMgr.getInstance().opUnlockModel(tag, user);
	}

	@Override
	public List<SVModelTag> getSvModelTag_BySubject(String rootDN, boolean isOnlyExclusive) throws Exception {
		MoTransaction trans = MoTransaction.newTransaction();
		try {
			return SvModelMgr.getInstance().getAllSvModelTag_BySubject(trans, rootDN, isOnlyExclusive);
		} finally {
			trans.close();
		}
	}

	@Override
	public List<SVDCoreRoot> getSvFlow(String subjectRDN) throws Exception {
		MoTransaction trans = MoTransaction.newTransaction();
		try {
			return CheckoutMgr.getInstance().getLockedFlow(trans, subjectRDN);
		} finally {
			trans.close();
		}
	}

	@Override
	public List<Model> getSvPsmGroup(String svClassSubjectStr, boolean isOnlyExclusive) throws Exception {
		List<Model> models = new ArrayList<Model>();
		List<String> allDN = this.getChildDNs(svClassSubjectStr);
		if (allDN != null) {
			Set<String> modelRdn = new TreeSet<>();
			for (String dn : allDN) {
				modelRdn.add(DNParser.getModelRDN(dn));
			}
			for (String mdn : modelRdn) {
				Model model = (Model) this.getMo(mdn);
				if (model.equals(SvModelMgr.getInstance().getSVPsmModel()) && isOnlyExclusive) {
					continue;
				}
				if (this.isInheritedFrom(model.getRDN(), SvModelMgr.getInstance().getSVPsmModel().getRDN())) {
					models.add(model);
				}
			}
		}
		return models;
	}

	@Override
	public String getFullDN(String RDN) throws RemoteException, McException {
		return BaseMgr.getInstance().getDN(RDN);
	}

	@Override
	public String getPDN(String rdn) throws RemoteException, McException {
		return DNParser.getPDN(this.getFullDN(rdn));
	}

	@Override
	public SvPsmStastic queryPsmStastic(SVSubject subject, Model pim, boolean isOnlyTotal) throws RemoteException, McException {
		return CheckoutMgr.getInstance().queryPsmStastic(subject, pim, isOnlyTotal);
	}

	@Override
	public ManagedData importSvPSMFrmOutside(ManagedData psm, String sUser) throws Exception {
		return CheckoutMgr.getInstance().importSvPsm(psm, sUser);
	}

	@Override
	public void checkPimSuffix(Model srcModel, String guidSuffix) throws Exception {
		CheckoutMgr.getInstance().checkPimSuffix(srcModel, guidSuffix);
	}

	@Override
	public List<String> getMergeCreatedRows(Model srcModel, Model dstModel, String guidSuffix) throws Exception {
		return CheckoutMgr.getInstance().getMergeCreatedRows(srcModel, dstModel, guidSuffix);
	}

	@Override
	public List<String> getMergeDeletedRows(Model srcModel, Model dstModel, String guidSuffix) throws Exception {
		return CheckoutMgr.getInstance().getMergeDeletedRows(srcModel, dstModel, guidSuffix);
	}

	@Override
	public long getMergeModifiedRows(Model srcModel, Model dstModel, String guidSuffix) throws Exception {
		return CheckoutMgr.getInstance().getMergeModifiedRows(srcModel, dstModel, guidSuffix);
	}

	@Override
	public SrvProgressIntf mergePIM(String sUser, Model srcModel, Model dstModel, String guidSuffix) throws RemoteException {
		return CheckoutMgr.getInstance().mergePIM(sUser, srcModel, dstModel, guidSuffix);
	}

	@Override
	public SVEnvMo checkoutEnvMo(EnvMO orgEnv, SVSubject subject, String user) throws Exception {
		return CheckoutMgr.getInstance().opCheckoutEnvMo(orgEnv, subject, user);
	}

	@Override
	public List<SVEnvMo> getAllLockedEnv(String svCLassSubject) throws Exception {
		MoTransaction trans = MoTransaction.newTransaction();
		try {
			return CheckoutMgr.getInstance().getAllLockedEnv(trans, svCLassSubject);
		} finally {
			trans.close();
		}
	}

	@Override
	public List<SVEnvMo> getAllLockedEnv_Exclusive() throws Exception {
		return CheckoutMgr.getInstance().getAllLockedEnv_Exclusive();
	}

	@Override
	public SVEnvMo updateSvEnvMo(SVEnvMo mo, String user) throws Exception {
		return CheckoutMgr.getInstance().updateEnvMo(mo, user);
	}

	@Override
	public SVEnvMo revertSvEnvMo(SVEnvMo svEnv, String user) throws Exception {
		return CheckoutMgr.getInstance().opRevertEnvMo(svEnv, user);
	}

	@Override
	public void unlockSvEnv(SVEnvMo svEnv, String user) throws Exception {
		CheckoutMgr.getInstance().opUnlockEnv(svEnv, user);
	}

	@Override
	public SVEnvMo createNewSvEnvMo(String name, String desc, SVSubject subject) throws Exception {
		return CheckoutMgr.getInstance().createNewSvEnvMo(name, desc, subject);
	}

	@Override
	public SVEnvVariable checkoutEnvVar(EnvVariable orgVar, SVSubject subject, String user) throws Exception {
		return CheckoutMgr.getInstance().opCheckoutEnvVar(orgVar, subject, user);
	}

	@Override
	public SVEnvVariable createSvEnvVar(SVEnvVariable svVar, EnvMO orgEnvMo, SVSubject subject, String user) throws Exception {
		return CheckoutMgr.getInstance().opCreateEnvVar(svVar, orgEnvMo, subject, user);
	}

	@Override
	public SVEnvVariable saveSvEnvVar(SVEnvVariable var) throws Exception {
		return CheckoutMgr.getInstance().saveSvEnvVar(var);
	}

	@Override
	public SVEnvVariable revertSvEnvVar(SVEnvVariable envVar, String user) throws Exception {
		return CheckoutMgr.getInstance().opRevertEnvVar(envVar, user);
	}

	@Override
	public void unlockSvEnvVar(SVEnvVariable envVar, String user) throws Exception {
		CheckoutMgr.getInstance().opUnlockEnvVar(envVar, user);
	}

	@Override
	public EnvMO getEnvByPsm(String clientEnv, String psmPDN, String psmModelRDN) throws Exception {
		if (ToolUtilities.isStringEmpty(clientEnv)) {
			return null;
		}
		if (!ToolUtilities.isStringEmpty(psmPDN) && !ToolUtilities.isStringEmpty(psmModelRDN)) {
			if (this.isInheritedFromClass(psmModelRDN, MDUtil.getClassNameForMo(SVPSM.class))) {
				String subjectRDN = DNParser.getRDN(psmPDN);
				return EnvMgr.getInstance().getEnvMo(clientEnv, subjectRDN);
			}
		}
		Env env = this.getEnv(clientEnv);
		if (env == null) {
			return null;
		}
		return env.getEnvMo();
	}

	@Override
	public EnvMO getEnvByPsm(ManagedData psm) throws Exception {
		return this.getEnvByPsm(PIMBase.getEnv(psm), psm.getPDN(), ((MDBase) psm).getModelRDN());
	}

	@Override
	public EnvVariable getEnvVar(EnvMO env, String var) throws Exception {
		this.setMaxPriority();
		return EnvMgr.getInstance().getEnvVar(env, var);
	}

	@Override
	public EnvVariable getEnvVarByRdn(String envRdn, String var) throws Exception {
		this.setMaxPriority();
		EnvMO envMo = (EnvMO) this.getMo(envRdn);
		return EnvMgr.getInstance().getEnvVar(envMo, var);
	}

	@Override
	public List<EnvVariable> getEnvVars(EnvMO env) throws Exception {
		return EnvMgr.getInstance().getEnvVars(env);
	}

	@Override
	public EnvMO getEnvMo(String env, String subjectRdn) throws Exception {
		return EnvMgr.getInstance().getEnvMo(env, subjectRdn);
	}

	@Override
	public MultiPageResult<PsmJobLink> getDCoreCache(String flowRootRdn, int startPos, int pageSize) throws Exception {
		return FlowMgr.getInstance().getDCoreCache(flowRootRdn, startPos, pageSize);
	}

	@Override
	public List<SvPsmJobBean> prepareSvImportNode(String flowRdn, boolean includeExistNode, boolean includeShare, Set<PsmJobBean> exclude) throws Exception {
		return CheckoutMgr.getInstance().prepareSvImportNode(flowRdn, includeExistNode, includeShare, exclude);
	}

	@Override
	public void changeJob_IfExist(String corePoolRdn, String newJob) throws Exception {
		FlowMgr.getInstance().changeJob_IfExist(corePoolRdn, newJob);
	}

	@Override
	public String getUserFullName(String sUserName) throws RemoteException, McException {
		Users usr = SMAPIUtils.getSMMgrAPI().getUsersMgrAPI().getUser(sUserName);
		return usr.getFullName();
	}

	@Override
	public List<EnvMO> getAllEnvMos() throws Exception {
		return EnvMgr.getInstance().getAllEnvMos();
	}

	@Override
	public void testConnectDB(DBDataSourceIntf ds) throws Exception {

		Connection conn = ToolUtilities.connectDB(ds.getDriverClass(), ds.getUrl(), ds.getUserName(), ds.getPassword());
		try {
			if (conn == null) {
				throw new Exception("Retrive connection failed.");
			}
		} finally {
			if (conn != null) {
				conn.close();
			}
		}
	}

	@Override
	public MultiPageResult<DCorePoolHistory> queryPoolHistory(String poolRdn, int startPos, int size) throws Exception {
		return DCoreHistoryMgr.getInstance().queryPoolHistory(poolRdn, startPos, size);
	}

	@Override
	public String getDCoreTrace(String corePool) throws Exception {
		MDMgrConn moMgr = getMoMgr();
		try {
			return DCoreBase.getLastTrace(moMgr, corePool);
		} finally {
			this.releaseMoMgr(moMgr);
		}
	}

	@Override
	public String getDCoreStartConditionTrace(String corePool) throws Exception {
		MDMgrConn moMgr = getMoMgr();
		try {
			return DCoreBase.getStartConditionTrace(moMgr, corePool);
		} finally {
			this.releaseMoMgr(moMgr);
		}
	}

	@Override
	public DCoreQueue createDQueue(String flowRootRdn, String name, int runSize, DCQueueGroup relateGroup) throws Exception {
		return DCQueueMgr.getInstance().createDQueue(flowRootRdn, name, runSize, relateGroup);
	}

	@Override
	public List<DCoreQueue> getAllChildQueue(String flowRootRdn) throws Exception {
		this.setMaxPriority();
		return DCQueueMgr.getInstance().getAllChildQueue(flowRootRdn);
	}

	@Override
	public List<EFlowQueue> getAllChildEFlowQueue(String flowRdn) throws Exception {
		this.setMaxPriority();
		return EFlowMgr.getInstance().getAllChildQueue(flowRdn);
	}

	@Override
	public void changeQueueOfNode(String sPoolRdn, String queueRdn) throws Exception {
		DCQueueMgr.getInstance().changeQueueOfNode(sPoolRdn, queueRdn, false);
	}

	@Override
	public void changePoolPriority(String sRDN, int priority) throws Exception {
		DCoreCache flowCache = FlowMgr.getInstance().getJobCacheByPool(sRDN);
		flowCache.updatePool_Priority(sRDN, priority);
	}

	@Override
	public void changePoolAgent(String sRDN, String agentName) throws Exception {
		DCoreCache flowCache = FlowMgr.getInstance().getJobCacheByPool(sRDN);
		flowCache.updatePool_Agent(sRDN, agentName);
	}


	@Override
	public void changePoolAgent(String sRDN, List<String> agentNames) throws Exception {
		this.changePoolAgent(sRDN, SshAgentMO.combinDstAgentString(agentNames));
	}

	@Override
	public SrvProgressIntf changeAllPoolAgent(String sFlowRDN, List<String> agentNames) throws Exception {
		return this.changeAllPoolAgent(sFlowRDN, SshAgentMO.combinDstAgentString(agentNames));
	}

	@Override
	public SrvProgressIntf changeAllPoolAgent(String sFlowRDN, String agentName) throws Exception {
		SrvProgressImpl prog = new SrvProgressImpl();
		DCoreCache flowCache = FlowMgr.getInstance().getJobCache(sFlowRDN);
		ToolUtilities.AnsyncCallThread thread = ToolUtilities.asynCallFunction(flowCache, "updateAllPoolAgent", new Object[] { prog, agentName });
		if (thread.isResultException()) {
			ToolUtilities.throwException(thread.getException());
		}
		return prog;
	}

	@Override
	public DCoreQueue updateQueue(String queueRdn, String sName, int maxSize) throws Exception {
		return DCQueueMgr.getInstance().updateQueue(queueRdn, sName, maxSize);
	}

	@Override
	public SrvProgressIntf deleteDQueue(DCoreQueue queue) throws RemoteException {
		return DCQueueMgr.getInstance().deleteDQueueAsync(queue);
	}


	@Override
	public SrvProgressIntf changeQueueOfNodes(String flowRdn, Set<String> lstRdns, String queueRdn) throws Exception {
		DCoreCache flowCache = FlowMgr.getInstance().getJobCache_WithException((DCoreRoot) this.getMo(flowRdn));
		SrvProgressImpl srvProg = new SrvProgressImpl();
		ToolUtilities.asynCallFunction(flowCache, "updatePool_QueueBatch", new Object[] { srvProg, lstRdns, queueRdn, false });
		return srvProg;
	}

	@Override
	public DCQueueStastic queryQueueStastic(String queueOrGroupRdn) throws Exception {
		return DCQueueMgr.getInstance().queryQueueStastic(queueOrGroupRdn);
	}

	@Override
	public DCQueueStastic queryEFlowQueueStastic(String queueOrGroupRDN) throws Exception {
		return EFlowMgr.getInstance().queryQueueStastic(queueOrGroupRDN);
	}

	@Override
	public DCoreQueue setQueuePauseOrResume(String queueRdn, boolean isPause) throws Exception {
		return DCQueueMgr.getInstance().setQueuePauseOrResume(queueRdn, isPause);
	}

	@Override
	public Map<String, String> getChildQueueNames(String flowRootRdn) throws Exception {
		this.setMaxPriority();
		return DCQueueMgr.getInstance().getChildQueueNames(flowRootRdn);
	}

	@Override
	public List<DCoreQueue> getChildQueueOfParent(ManagedData mo) throws Exception {
		return DCQueueMgr.getInstance().getChildQueueOfParent(mo);
	}

	@Override
	public List<DCQueueGroup> getChildQGroup(String pdn) throws Exception {
		return DCQueueMgr.getInstance().getChildGroup(pdn);
	}

	@Override
	public void move2Group(DCoreQueue queue, DCQueueGroup dstGroup) throws Exception {
		DCQueueMgr.getInstance().move2Group(queue, dstGroup);

	}

	@Override
	public DCoreRoot getFlowByQueueOrGroup(String queueOrGroupRdn) throws Exception {
		return DCQueueMgr.getInstance().getFlowByQueueOrGroup(queueOrGroupRdn);
	}

	@Override
	public DCQueueGroup importQueueGroup(String spdn, DCQueueGroup group, boolean ignoreVersion) throws Exception {
		return DCQueueMgr.getInstance().importGroup(spdn, group, ignoreVersion);
	}

	@Override
	public DCoreQueue importQueue(DCoreRoot flowRoot, String sGroupRdn, DCoreQueue newQueue, boolean ignoreVersion) throws Exception {
		return DCQueueMgr.getInstance().importQueue(flowRoot, sGroupRdn, newQueue, ignoreVersion);
	}

	@Override
	public void importQueueList(String flowRdn, String queueRdn, String poolName, boolean ignoreVersion) throws Exception {
		DCQueueMgr.getInstance().importQueueList(flowRdn, queueRdn, poolName, ignoreVersion);
	}

	@Override
	public void updatePsm2RenameJob(String psmRdn, String orgJob, String newJob) throws Exception {
		mdaMgr.getInstance().updatePsm2RenameJob(psmRdn, orgJob, newJob);
	}

	@Override
	public Map<String, SrvProgressIntf> importZipFile(byte[] fileContent) throws Exception {
		return RecoveryMgr.getInstance().importZipFile(fileContent);
	}

	@Override
	public Pair<String, Map<String, SrvProgressIntf>> exportZipFile() throws Exception {
		return RecoveryMgr.getInstance().exportAll();
	}

	@Override
	public Pair<String, Map<String, SrvProgressIntf>> exportStatusZip(boolean isExportHistory) throws Exception {
		return RecoveryMgr.getInstance().exportStatusZip(isExportHistory);
	}

	@Override
	public Map<String, SrvProgressIntf> importStatusZip(byte[] fileContent) throws Exception {
		return RecoveryMgr.getInstance().importStatusZip(fileContent);
	}

	@Override
	public byte[] readAndDeleteFile(String zipFileName) throws Exception {
		return ToolUtilities.readAndDeleteFile(zipFileName);
	}

}
