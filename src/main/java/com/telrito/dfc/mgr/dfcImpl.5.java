package com.telrito.dfc.mgr;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.MOMsgUtil;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.CheckoutMgr;
import com.telrito.dfc.SubjectView.DevMgr;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.SubjectView.SvModelMgr;
import com.telrito.dfc.mgr.EFlow.EFlowCenterCallBackIntf;
import com.telrito.dfc.mgr.dataFlow.DFlowRunRecord;
import com.telrito.dfc.mgr.entity.EntityClassMgr;
import com.telrito.dfc.mgr.entity.EntityRule;
import com.telrito.dfc.mgr.entity.EntityRuleMgr;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.dfc.mgr.importExport.RecoveryMgr;
import com.telrito.gardian.mgr.MasterMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.versionTrans.VersionActionInfo;
import com.telrito.model.versionTrans.VersionControlImpl;
import com.telrito.sshAgent.SshMasterMgr;
import com.project.gui.common.ClientObjectFactory;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRoot;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvVariable;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVModelTag;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVPSM;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.FixFlowFolder;
import modeldef.com.telrito.dfc.datacore.FlowFolder;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;
import modeldef.com.telrito.dfc.datacore.ScheduledFlowRoot;
import modeldef.com.telrito.dfc.mda.PIMFolder;
import modeldef.com.telrito.dfc.physical.AgentMO;
import modeldef.com.telrito.dfc.physical.AgentWorker;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvRoot;
import modeldef.com.telrito.env.EnvVariable;
import modeldef.com.telrito.env.SysEnvVariable;

public class dfcImpl  extends RemoteObject implements dfcIntf,EFlowCenterCallBackIntf {
	//////////////////////////////Agent Or Worker/////////////////////////////////////////
	@Override
	public AgentMO createAgentMO(AgentMO agtMo) throws Exception {
		return MasterMgr.getInstance().createAgentMO(agtMo);
	}
	

    @Override
    public AgentWorker createWorker(AgentWorker newWorker) throws Exception {
        return MasterMgr.getInstance().createWorker(newWorker);
    }

	@Override
	public void deleteAgentMO(String agentRDN) throws Exception {
		MasterMgr.getInstance().deleteAgentMO(agentRDN);
	}
	
	@Override
	public void deleteWorker(AgentWorker worker) throws Exception {
	    MasterMgr.getInstance().deleteWorker(worker);
    }
	///////////////////////////////Develop//////////////////////////////////////////////////
    @Override
    public DevRoot getDevRoot() throws RemoteException, McValidationException, McException {        
        return DevMgr.getInstance().getDevRoot();
    }
    
	@Override
	public DevBacklog createBacklog(DevBacklog backlog) throws Exception {
	    return DevMgr.getInstance().createBacklog(backlog);
    }

	@Override
	public List<ManagedData> getDevChildByUser(String spdn, String userName) throws Exception {
	     return DevMgr.getInstance().getDevChildByUser(spdn, userName);	
	}
	
	///////////////////////////////version//////////////////////////////////////////////////
	@Override
	public SrvProgressIntf<?> clearVersionDB(Collection<String> classNames) throws RemoteException{

		return VersionMgr.getInstance().clearVersionDB(classNames);
	}
	
	@Override
	public void clearAllVersionData() throws RemoteException, McException  {
		VersionMgr.getInstance().clearAllVersionData();
		
	}
	@Override
	public SrvProgressIntf<?> commitVersionDifference(List<String> selectedRDN,String tagLineName,String tagName,String userName,String comments) throws Exception  {
	    return commitVersionDifference(selectedRDN,tagLineName,tagName,userName,comments,true);
	}
	
	@Override
	public SrvProgressIntf<?> commitVersionDifference(List<String> selectedRDN,String tagLineName,String tagName,String userName,String comments,boolean bClear) throws Exception  {
		VersionMiscData extraData = new VersionMiscData(EnvMgr.getInstance().getAllSysEnvVars_ForUpload());
		extraData.setRelatedFlow(dfcMgr.getInstance().analyseRelatedFlow(selectedRDN));
		extraData.setTagLineName(tagLineName);extraData.setTagName(tagName);
		extraData.setUserName(userName);extraData.setComments(comments);
		return VersionMgr.getInstance().commitVersionDifference(selectedRDN, bClear,extraData);
	}
	
	@Override
	public SrvProgressIntf<?> commitVersionToManfServerFromDevServer(byte[]bWorkFlow,VersionActionInfo versionInfo) throws RemoteException {
		return VersionMgr.getInstance().commitVersionToManfServerFromDevServer(bWorkFlow, versionInfo);	
	};
	
	protected Remote getSerIntf(String IP ,String port,String serIntfStr)throws Exception{
		try {
			ClientObjectFactory fac = ClientObjectFactory.getInstance(IP,port);
			Remote o = fac.getService(serIntfStr);
			if( o==null )
				throw new Exception(MOMsgUtil.getMessage("manufServer.connect.faile"));		
			return o;
		} catch (Exception e) {
			throw new Exception(MOMsgUtil.getMessage("manufServer.connect.faile")+"\n" + e.getMessage());
		}
		
	}
	
	@Override
	public Object manfServerCallFunction(String sServiceName,String sFunName,Object...params) throws Exception{
		Remote manServerintf = getSerIntf(MppContext.getString("manufServer.rmi.ipaddress"),MppContext.getString("manufServer.rmi.port"),sServiceName);
		return ToolUtilities.callFunction(manServerintf, sFunName, params);
	}
	@Override
	public List<ManagedData> getTagLines(int startPos, int count) throws Exception{

		return (List<ManagedData>)manfServerCallFunction("RRVISION_NAME_INTF", "getTagLines", startPos,count);
	}
	@Override
	public int countTagLine() throws Exception{
		return (int)manfServerCallFunction("RRVISION_NAME_INTF", "countTagLine");
	}
	
	@Override
	public List<ManagedData> getTagsByTagLine(String tagLineRDN, int startPos, int count) throws Exception{
		return (List<ManagedData>)manfServerCallFunction("RRVISION_NAME_INTF", "getTagsByTagLine", tagLineRDN , startPos , count);
	}
	@Override
	public int countTagByTagLine(String tagLineRDN) throws Exception{
		return (int)manfServerCallFunction("RRVISION_NAME_INTF", "countTagByTagLine", tagLineRDN);
	}
	
	@Override
	public ManagedData createTagLine(ManagedData mo) throws Exception{

		return (ManagedData)manfServerCallFunction("RRVISION_NAME_INTF", "createTagLine", mo);
	};
	
	@Override
	public ManagedData updateTagLine(ManagedData mo) throws Exception{

		return (ManagedData)manfServerCallFunction("RRVISION_NAME_INTF", "updateTagLine", mo);
	};
	
	@Override
	public void deleteTagLine(String tagLineRDN) throws Exception{

		manfServerCallFunction("RRVISION_NAME_INTF", "deleteTagLine", tagLineRDN);
	};
	
	@Override
	public ManagedData getManfServeMO(String rdn) throws Exception{

		return (ManagedData)manfServerCallFunction("SERVICE_NAME_DFC_INTF", "getMo", rdn);
	};
	
	
	

	@Override
	public Collection<String> queryRequirementItemFromVersionMO() throws RemoteException, McException{
		return VersionMgr.getInstance().queryRequirementItemFromVersionMO();
	}


	@Override
	public MultiPageResult<VersionDataMO> queryChangeList(List<String> reqItems, List<String> filEnts, NameValuePair<?> queryName, OrderByPair orderBy, int startPos, int count) throws RemoteException, McException{
		return VersionControlImpl.getInstance().queryChangeList(reqItems, filEnts, queryName, orderBy, startPos, count);
	}


	@Override
	public List<DevBacklog> getCommitableBacklog(String pdn) throws McException {
		return DevMgr.getInstance().getCommitableBacklog(pdn);
	}
	
	//////////////////////////////////////Env/////////////////////////////////////////////
	@Override
	public EnvRoot getEnvRoot() throws Exception {

		return EnvMgr.getInstance().getEnvRoot();
	}

	public EnvVariable saveSysEnvVar(String sEnvRDN, EnvVariable envVar) throws Exception {
		return EnvMgr.getInstance().saveSysEnvVar(sEnvRDN, envVar, true);
	}

	public void removeEnvVar(EnvVariable envVar) throws Exception {
		EnvMgr.getInstance().removeEnvVar(envVar);
	}
	
	@Override
	public SysEnvVariable saveSysEnvVar(String sVarRDN, SysEnvVariable sysVar) throws Exception {
		return EnvMgr.getInstance().saveSysEnvVar(sVarRDN, sysVar);
	}
	
	@Override
	public SysEnvVariable getSysEnvVar(String rdn) {
		return EnvMgr.getInstance().getSysEnvVar(rdn);		
	}

	@Override
	public List<SysEnvVariable> getAllSysEnvVars() throws McException {
		return EnvMgr.getInstance().getAllSysEnvVars();		
	}
	
	@Override
	public boolean hasSysEnvVar(String name) throws RemoteException{
		SysEnvVariable sv = getSysEnvVar(name);
		return sv!=null;
	}
	//////////////////////////////////////Env/////////////////////////////////////////////	
    @Override
    public boolean isMoExist(String mo) throws RemoteException {
        return BaseMgr.getInstance().isMoExist(mo);
    }

	@Override
	public SrvProgressIntf<byte[]>  exportOneFlowStatus(String checkoutFlowRDN) throws RemoteException {
		return RecoveryMgr.getInstance().exportOneFlowStatus(checkoutFlowRDN);
	}

	@Override
	public SrvProgressIntf importOneFlowStatus(DCoreRoot orgWorkingFlowMoCHill, byte[] bOneFlow) throws Exception {
		return RecoveryMgr.getInstance().importOneFlowStatusAsync(orgWorkingFlowMoCHill, bOneFlow);
	}

	//////////////////////////////modeldefinition//////////////////////////////////////////
	@Override
	public List<ManagedData> getPIMTreeChild(String pdn) throws Exception {
		return mdaMgr.getInstance().getPIMTreeChild(pdn);
	}

	@Override
	public void movePIM2Folder(String pimRDN, String folderRDN, boolean ignore) throws Exception {
		mdaMgr.getInstance().movePIM2Folder(pimRDN, folderRDN,ignore);
	}



	@Override
	public PIMFolder savePIMFolder(String folderName, String pdn, boolean ignore) throws Exception {
		return mdaMgr.getInstance().savePIMFolder(folderName, pdn,ignore);
	}

	@Override
	public String getFolderOfPIM(String sModel) throws Exception {
		return mdaMgr.getInstance().getFolderOfPIM(sModel);
	}

	@Override
	public String getFlowConditionTrace(String sFlowRDN) throws Exception{
		MDMgrConn moMgr = getMoMgr();
		try {
			return DCoreRoot.getLastTrace(moMgr, sFlowRDN);
		} finally {
			releaseMoMgr(moMgr);
		}
	}
	
	
	public  MDMgrConn getMoMgr() throws McValidationException{
		LoadingMgr.addLoading();
		return new MDMgrConn();		
	}
	
	public  void releaseMoMgr(MDMgrConn moMgr){	
		if( moMgr!=null ) 
			moMgr.close();
	}
	//////////////////////////////modeldefinition//////////////////////////////////////////
	

	//////////////////////////////dataflow dcore//////////////////////////////////////////	
	@Override
	public DCoreRoot createFixedFlow(DCoreRoot flowMo) throws Exception {
		return FlowMgr.getInstance().createFixedFlow(flowMo);
	}
	
	@Override
	public DCoreRoot newFixedCoreRootMO(String name, DCorePeriodic periodic) throws McValidationException {
		return FlowMgr.getInstance().newFixedCoreRootMO(name, periodic);
	}
	
	@Override
	public void deleteFlow(String sFlowRDN) throws Exception{
		FlowMgr.getInstance().deleteFlow(sFlowRDN);
	}

	@Override
	public DCoreRoot getFixedFlowByName(String sFlowName) throws RemoteException {
		return FlowMgr.getInstance().getFixedFlowByName(sFlowName);
	}

	@Override
	public ScheduledFlowRoot getScheduledFlowRoot() {
		return FlowMgr.getInstance().getScheduledFlowRoot();
	}

	@Override
	public ScheduledFlow createScheduledFlow(ScheduledFlow intFlow) throws Exception {
		return FlowMgr.getInstance().createScheduledFlow(intFlow);
		
	}

	@Override
	public ScheduledFlow newScheduledFlowMO(String name) throws McValidationException {
		return FlowMgr.getInstance().newScheduledFlowMO(name);
	}
	
	@Override
	public List<ScheduledFlow> getAllScheduledFlow() throws RemoteException{
		return FlowMgr.getInstance().getAllScheduledFlow();
	}
	
	@Override
	public SrvProgressIntf forceChangeOptime(final String sFlowRDN,final long newOpTime) throws Exception{
		return FlowMgr.getInstance().forceChangeOptime(sFlowRDN, newOpTime);
	}
	
	@Override
	public void moveFlow2Folder(String sFlowRDN, FlowFolder folderRDN) throws Exception {
		FlowMgr.getInstance().moveFlow2Folder(sFlowRDN, folderRDN,false);	
	}
	
	@Override
	public FlowFolder saveFlowFolder(String folderName, String pdn, boolean ignore)	throws Exception {
		return FlowMgr.getInstance().saveFlowFolder(folderName, pdn,ignore);
	}

	@Override
	public List<FlowFolder> getChildFlowFolder(String pdn) throws Exception {
		return FlowMgr.getInstance().getChildFlowFolder(pdn);
	}

	@Override
	public List<DCoreRoot> getChildFlowOfParent(ManagedData parent) throws Exception {
		return FlowMgr.getInstance().getChildFlowOfParent(parent);
	}
	
	@Override
	public List getChildFlowOrFolder(ManagedData parent) throws Exception {
		return FlowMgr.getInstance().getChildFlowOrFolder(parent);
	}

	@Override
	public ScheduledFlow getScheduledFlow(String sFlowName) throws RemoteException {
		return FlowMgr.getInstance().getScheduledFlow(sFlowName);
	}
	
	@Override
	public ManagedData getFolderOfFlow(String sFlowRDN) throws Exception {
		return FlowMgr.getInstance().getFolderOfFlow(sFlowRDN);

	}

	@Override
	public void moveFlow2Folder(String sFlowRDN, FlowFolder folderRDN, boolean ignore) throws Exception {
		FlowMgr.getInstance().moveFlow2Folder(sFlowRDN, folderRDN,ignore);		
	}
	//////////////////////////////dataflow dcore//////////////////////////////////////////	

	@Override
	public List<EnvVariable> getChildVariableMos(String sEnvRDN, NameValuePair<?> pair) throws Exception {
		return EnvMgr.getInstance().getChildVariableMos(sEnvRDN, pair);
	}

	

	//////////////////////////////trandac//////////////////////////////////////////	
    /**
     * 强制停止一个job
     * 
     * @param poolRDN
     * @throws Exception
     */
    @Override
    public void stopOneNode(String poolRDN , long disableLastSeconds) throws Exception {
    	setMaxPriority();
    	DCoreCache flowCache = FlowMgr.getInstance().getJobCacheByPool_IfExist(poolRDN);//如果无cache提前返回
        if (flowCache == null) return;
    	flowCache.stopRunOneNode(poolRDN,disableLastSeconds);
	}
    
    public void setMaxPriority() {
    	Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
    }
	//////////////////////////////trandac//////////////////////////////////////////	

	
	//////////////////////////////entity class//////////////////////////////////////////	
	@Override
    public String replaceEnvVar(EnvMO env, String entityClass) throws Exception{
    	return EntityClassMgr.getInstance().replaceEnvVar(env, entityClass);
    }
	
	@Override
    public String replaceEnvVar(String envVarRdn, String entityClass) throws Exception{
    	return EntityClassMgr.getInstance().replaceEnvVar(envVarRdn, entityClass);
    }
    
	@Override
	public void removeEntityRule(String ruleName) throws Throwable{
		EntityRuleMgr.getIntance().removeRule(ruleName);
	}
	@Override
	public void saveEntityRule(EntityRule rule) throws Throwable{
		EntityRuleMgr.getIntance().saveRule(rule);
	}
	
	@Override 
	public Set<String> getLockedOrgFlow(String sSubjectRDN) {
		Set<String> set = new TreeSet<String>();
		MoTransaction conn=MoTransaction.newTransaction();
		try {
			List<SVDCoreRoot> lstFlows = CheckoutMgr.getInstance().getLockedFlow(conn, sSubjectRDN);
			if (ToolUtilities.isObjectEmpty(lstFlows)) return set;
			for(SVDCoreRoot flow : lstFlows) {
				if (ToolUtilities.isStringEmpty(flow.getDependFlow())) continue;
				set.add(DNParser.getRDN(flow.getDependFlow()));
			}
		} finally {
			conn.close();
		}
		return set;
	}
	
	@Override 
	public Set<String> getLockedOrgEnv(String sSubjectRDN) throws Exception{
		Set<String> set = new TreeSet<String>();
		List<SVEnvMo> lstEnv = CheckoutMgr.getInstance().getAllLockedEnv(sSubjectRDN); 
		if (ToolUtilities.isObjectEmpty(lstEnv)) return set;
		for(SVEnvMo env : lstEnv) {
			if(!LockUtil.isLockExclusive(env)) continue;
			if (ToolUtilities.isStringEmpty(env.getDependEnvMo())) continue;
			set.add(DNParser.getRDN(env.getDependEnvMo()));
		}
		return set;
	}
	
	@Override 
	public Set<String> getLockedOrgEnvVar(String sSubjectRDN) throws Exception{
		Set<String> set = new TreeSet<String>();
		List<SVEnvVariable> lstVars = CheckoutMgr.getInstance().getAllLockedEnvVar(sSubjectRDN);
		if (ToolUtilities.isObjectEmpty(lstVars)) return set;
		for(SVEnvVariable var : lstVars) {
			if(!LockUtil.isLockExclusive(var)) continue;
			if (ToolUtilities.isStringEmpty(var.getDependEnvVar())) continue;
			set.add(DNParser.getRDN(var.getDependEnvVar()));
		}
		return set;
	}
	@Override 
	public Set<String> getLockedOrgModel(String sSubjectRDN) throws Exception{
		Set<String> set = new TreeSet<String>();
		MoTransaction trans = MoTransaction.newTransaction();
		try {
			List<SVModelTag> lstPims = SvModelMgr.getInstance().getAllSvModelTag_BySubject(trans, sSubjectRDN , true);
			if (ToolUtilities.isObjectEmpty(lstPims)) return set;
			for(SVModelTag tag : lstPims) {
				if (ToolUtilities.isStringEmpty(tag.getDependPIMRdn())) continue;
				set.add(DNParser.getRDN(tag.getDependPIMRdn()));
			}	
		} finally {
			trans.close();
		}
		return set;
	}
	@Override 
	public Set<String> getLockedOrgPSM(String sSubjectRDN) throws Exception{
		Set<String> set = new TreeSet<String>();
		MoTransaction trans = MoTransaction.newTransaction();
		try {
			List<ManagedData> psms = CheckoutMgr.getInstance().getAllLockedPsm(trans, sSubjectRDN);
			if (ToolUtilities.isObjectEmpty(psms)) return set;
			for(ManagedData psm : psms) {
				if(!LockUtil.isLockExclusive(psm)) continue;
				if (ToolUtilities.isStringEmpty(SVPSM.getDependPSM(psm))) continue;
				set.add(DNParser.getRDN(SVPSM.getDependPSM(psm)));
			}	
		} finally {
			trans.close();
		}
		return set;
	}
	

	@Override 
	public Set<String> getCheckoutBacklogRdn(final String sDevUser) {
		return DevMgr.getInstance().getCheckoutBacklogRdn(sDevUser);
	}
	
	@Override
	public FixFlowFolder saveFixFlowFolder(String folderName, String pdn, boolean ignore)	throws Exception {
		return FlowMgr.getInstance().saveFixFlowFolder(folderName, pdn,ignore);
	}
	
	@Override
	public List getChildFixFlowOrFolder(ManagedData parent) throws Exception {
		return FlowMgr.getInstance().getChildFixFlowOrFolder(parent);
	}

	@Override
	public void moveFlow2Folder(String sFlowRDN, String folderRDN, boolean ignore) throws Exception {
		FlowMgr.getInstance().moveFlow2Folder(sFlowRDN, folderRDN,ignore);	
	}
	
	@Override
	public List<FixFlowFolder> getChildFixFlowFolder(String pdn) throws Exception {
		return FlowMgr.getInstance().getChildFixFolder(pdn);
	}
	
	@Override
	public ManagedData moveFolder2Folder(ManagedData folder, String pdn) throws McException {
		return FlowMgr.getInstance().moveFolder2Folder(folder, pdn);
	}
	@Override
	public void forceReloadFlowCache(String sJobRDN) throws Exception {
		FlowMgr.getInstance().forceReloadFlowCache(sJobRDN);
		
	}

	@Override
	public Map<String, DFlowRunRecord> queryRunLogFromAgent(Collection<String> path, long dtServer) throws Exception {
		return SshMasterMgr.getInstance().queryRunLogFromAgent(path,dtServer);
	}
	
	@Override
	public MultiPageResult<String> readWorkerLastOutput(String sAgent, int workerId,int startLine,int lastLineCount) throws Exception {
		 return MasterMgr.getInstance().readWorkerLastOutput(sAgent,workerId,startLine,lastLineCount);
	}
	

	
}
