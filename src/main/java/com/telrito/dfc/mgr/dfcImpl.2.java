package com.telrito.dfc.mgr;

import com.telrito.aplication.FtpServerMgr;
import com.telrito.client.util.CmnEvent.CmnThreadPoolInfo;
import com.telrito.common.DataStructure.FTPConfig;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.EventNotify.EvtPollerIntf;
import com.telrito.common.util.EventNotify.RmtEventListener;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ReleaseInfoParser;
import com.telrito.common.util.ServerRPC.RunLog;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.ServerRPC.ThreadStackInfo;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassNameInfo;
import com.telrito.common.util.javac.CodeUtil;
import com.telrito.dfc.mgr.EFlow.EFlowCenterCallBackIntf;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfParser;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfig;
import com.telrito.dfc.mgr.env.Env;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.dfc.mgr.env.FunctionWrapper;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.dfc.mgr.resource.DfcResStatus;
import com.telrito.dfc.mgr.resource.DfcResourceMgr;
import com.telrito.dfc.mgr.resource.ResConf;
import com.telrito.gardian.mgr.MasterMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.TmpFlowFolder;
import modeldef.com.telrito.dfc.datacore.TmpFlowRoot;
import modeldef.com.telrito.dfc.physical.AgentMO;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

import org.mvel2.OpTime;

public class dfcImpl extends RemoteObject implements dfcIntf ,EFlowCenterCallBackIntf
{
 
	 public DCoreCacheNode saveOnePSMFlow(DCoreRoot coreRoot,
				String mainNodeRDN,
				Map<String, DCoreCacheNode> allNodes,
				List<KeyValuePair> allPipes) throws Exception  
	{
		return mdaMgr.getInstance().saveOnePSMFlow(coreRoot, mainNodeRDN, allNodes, allPipes);
	}

	public Map<String,TJob_Flow> getAllJobofPsm(String  psmRDN) throws Exception
	{
		return mdaMgr.getInstance().getAllJobofPsm(psmRDN);
	}
	
	@Override
	public Set<String> getAllJobNamesofPsm(String psmRDN) throws Exception {

		Map<String, TJob_Flow> setMap = getAllJobofPsm(psmRDN);
		if(setMap == null)
			return null;

		return new TreeSet<>( setMap.keySet() );
	}
	public TJob_Flow getJobOfPool(DCorePool corePool) throws Exception 
	{
		return mdaMgr.getInstance().getJobOfPool(corePool);
	}
	public Map<DCoreRoot,List<DCoreCacheNode>> getCoreNodeofPsm(String  sPsmRDN) throws Exception
	{ 		return mdaMgr.getInstance().getCoreNodeofPsm(sPsmRDN);	}
	
	public DCorePool createCorePoolOfPsm(DCoreRoot coreRoot,String sJobName,ManagedData   psm) throws Exception
	{
		return mdaMgr.getInstance().createCorePoolOfPsm(coreRoot, sJobName, psm);
	}

	@Override
	public void registListener(RmtEventListener lsnr) throws RemoteException {
		EvtNotifySender.getInstance().registListener(lsnr);		
	}
	@Override
	public EvtPollerIntf registPoller(String sGUID) throws  RemoteException{	return	EvtNotifySender.getInstance().registPoller(sGUID);}
	@Override
	public void unregistListener(String sGUID)	{ 	EvtNotifySender.getInstance().unregistListener(sGUID);	}

	@Override
	public com.telrito.model.inf.model.Package getPackageByName(String fullPackage) throws RemoteException , McException {  return mdaMgr.getInstance().getPackageByName(fullPackage);	}

	@Override	public
	String getProductVersion() throws RemoteException {   return ReleaseInfoParser.getInstance().getServerVersion(); }
	@Override	public
	String getProductName() throws RemoteException {   return ReleaseInfoParser.getInstance().getProductName(); }
	@Override	public
	String getFixBugs() throws RemoteException {   return ReleaseInfoParser.getInstance().getFixBugs();  	 }

	@Override	public	
	String getNewFeatures() throws RemoteException {   return ReleaseInfoParser.getInstance().getNewFeatures(); 	 }

	@Override public RTConfig getRTConfig() throws RemoteException {  return RTConfParser.getInstance().getRTConfig();	}

	@Override	public
	Map<String, List<ClassNameInfo>> getAllClassMap() throws Exception {
		return CodeUtil.getInstance().getAllClassMap();	}
 
	@Override
	public Map<String, List<ClassNameInfo>> getAllPluginClassMap()   throws Exception  {
		return JPluginAgentMgr.getInstance().getAllPluginClassMap() ;
	}

	@Override
	public ManagedData createPSM(final ManagedData mo) throws Exception 	{
		return mdaMgr.getInstance().createPSM(mo, true,false);
	}
	@Override
	public ManagedData createPSM(final ManagedData mo,boolean ignoreVersion) throws Exception {
		return mdaMgr.getInstance().createPSM(mo, true,ignoreVersion);
	}

	@Override
	public ManagedData updatePsmValues(String psmRDN, Map<String, Object> attrs )  throws Exception 	{ 
		 ManagedData mo = mdaMgr.getInstance().updatePsmValues(psmRDN,attrs);
		 return mo;
	}

	@Override
	public ManagedData updatePsmValue(String psmRDN, String attrName, Object value)  throws Exception 	{	return mdaMgr.getInstance().updatePsmValue(psmRDN, attrName, value);	}	
	@Override
	public ManagedData updatePSM(final ManagedData mo) throws Exception {
		return mdaMgr.getInstance().updatePSM(mo, true);
	}
	
	@Override public void resetPsmInstance(String srdn) throws Exception { mdaMgr.getInstance().resetPsmInstance(srdn); }
	@Override public void resetPsmAttribute(String srdn,Set<String> setAttr) throws Exception { mdaMgr.getInstance().resetPsmAttribute(srdn, setAttr); }
	


	@Override
	public ManagedData updatePSM_WithRenameJob(ManagedData mo,Map<String, String>   renameJobs) throws Exception 
	{
		return mdaMgr.getInstance().updatePSM_WithRenameJob(mo,renameJobs);
	}

	@Override
	public T_LJavaScript getT_LJavaBySourceKey(String  sourceKey) throws Exception{	return 	mdaMgr.getInstance().getT_LJavaBySourceKey(sourceKey);	}
	@Override
	public DfcResStatus getCurrentSysStatus() throws Exception{
		return DfcResourceMgr.getCurrentStatus();
	}
	@Override
	public float getServerAgentProportion() throws Exception {
		return ResConf.getInstance().getServerAgentProportion();
	}
	@Override
	public void setServerAgentProportion(float ratio) throws Exception {
		 ResConf.getInstance().setServerAgentProportion( ratio );		
	}
	@Override
	public String dumpDatasToFtpCach(String className, List<ManagedData> mos, String encoding, boolean a4RF) throws Exception
	{ 	return mdaMgr.getInstance().dumpDatasToFtpCach(className, mos, encoding, a4RF); 	}

	@Override
	public String dumpRDNsToFtpCach(String className, List<String> rdns, String encoding,   boolean a4RF) throws Exception
	{ 	return mdaMgr.getInstance().dumpRDNsToFtpCach(className, rdns, encoding, a4RF); 	}

	@Override
	public String dumpDatasToString(List<ManagedData> datas, String encoding, boolean a4RF) throws Exception	{ 	return mdaMgr.getInstance().dumpDatasToString(datas,  encoding, a4RF); 	}
	@Override
	public String getFtpDir() throws Exception{
		return mdaMgr.FTP_DUMP_DIR;
	}
	@Override
	public byte[] dumpModelToByte( 	Model model, String encoding, boolean humReadMod, boolean containData) throws McException, UnsupportedEncodingException, IOException
	{
		return  mdaMgr.getInstance().dumpModelToByte(model, encoding, humReadMod, containData);
	}

	@Override
	public String dumpModelToString( 	Model model, String encoding, boolean withData) throws Exception
	{
		return  mdaMgr.getInstance().dumpModelToString(model, encoding, withData);
	}

	@Override
	public void restoreModeFromFile(String filepath,  boolean includeMData, boolean  ignoreError) throws RemoteException, McException {
		mdaMgr.getInstance().restoreModeFromFile(filepath, includeMData, ignoreError);
	}

	@Override
	public void restoreModeFromString( 	byte[] fileContent, boolean includeMData,boolean ignoreError,boolean ignoreVersion) throws Exception{
		com.telrito.dfc.mgr.entity.EntityClassMgr.getInstance().importEntityClass(fileContent, includeMData, ignoreError,ignoreVersion);
	}

	@Override
	public List<ManagedData> restoreDatasFromFile( 	String  classname, 	 String fileName,  boolean ignoreError) throws McException
	{ 		return	 BackupUtil.restoreDatasFromString(classname, fileName, ignoreError);	}

	@Override
	public List<String> restoreRDNDatasFromFileWithPDN(  	String  classname, 	 String fileName,  boolean ignoreError,String PDN) throws McException
	{
		   MDMgrConn conn = new MDMgrConn(false);
		   conn.setVersionEnable(false);
		   try {
			      List<String> RDNs = BackupUtil.restoreDatasFromFileWithPDN(conn,classname, fileName, ignoreError,PDN);		
				   conn.commit();
				   System.gc();
				   if (MDUtil.getClassNameForMo(EnvVariable.class).equals(classname)) { 			//清空全局变量缓存
				   		try { EnvMgr.getInstance().rebuildCache(); }	
				   		catch (McException e) {  throw e; }
				   		catch (Exception e) {throw new McException("restoreRDNDatasFromFile error", e); }		
				   }
				   return RDNs;
		   }  finally { conn.close(); }		
	}
	@Override public List<String> restoreRDNDatasFromFile(String  classname, String fileName,  boolean ignoreError) throws  McException
	{
		   MDMgrConn conn = new MDMgrConn(false);
		   conn.setVersionEnable(false);
		   try {
			      List<String> RDNs = BackupUtil.restoreDatasFromFile(conn,classname, fileName, ignoreError);		
				   conn.commit();
				   System.gc();
				   if (MDUtil.getClassNameForMo(EnvVariable.class).equals(classname)) { 			//清空全局变量缓存
				   		try { EnvMgr.getInstance().rebuildCache(); }	
				   		catch (McException e) {  throw e; }
				   		catch (Exception e) {throw new McException("restoreRDNDatasFromFile error", e); }		
				   }
				   return RDNs;
		   }  finally { conn.close(); }		
	}


	@Override
	public List<ManagedData> restoreDatasFromString( 	String  classname, 	byte[] strBuff,  boolean ignoreError) throws McException, IOException
	{
		return	 BackupUtil.restoreDatasFromString(classname, strBuff, ignoreError);	
	}
	@Override
	public List<ManagedData> restoreDatasFromString_WithRealtedMo( 	String  classname, 	byte[] strBuff,  boolean ignoreError) throws McException, IOException
	{
		  MDMgrConn conn = BaseMgr.getInstance().getMoMgr();
		   try {
		   return	 BackupUtil.restoreDatasFromString(conn,classname, strBuff, ignoreError);	
		   }finally {
			   BaseMgr.getInstance().releaseMoMgr( conn);
		   }
	}
	@Override	public FTPConfig getFtpConf()throws RemoteException	{ 		return FtpServerMgr.getInstance().getFtpConfig();	}
	@Override public void deleteServerFile(String fileName)throws Exception
	{
		ToolUtilities.deleteFileFolder(fileName);
	}
	@Override public String prepareFtpUploadFolder(String foldername)throws Exception 
	{
		String sHome = FtpServerMgr.getInstance().getFtpConfig().getHomePath();
		String newFolder = sHome+"/"+foldername; 
		Path basePath = Paths.get(sHome).toAbsolutePath().normalize();
		Path targetPath = Paths.get(newFolder).toAbsolutePath().normalize();
		if (!targetPath.startsWith(basePath))
			throw new IOException("Folder is outside the FTP home: " + foldername);
		ToolUtilities.createFolder(newFolder);
		return newFolder;
	}

	@Override
	public AgentMO getNativeAgentMO()throws RemoteException	{ 		return MasterMgr.getInstance().getNativeAgentMO();	}

	@Override
	public EnvMO createEnv(  	String 	 env,	String desc  )	throws Exception
	{ 		return EnvMgr.getInstance().createEnv(env,desc, false); }   
	
	@Override
	public EnvMO createEnv(  	String 	 env,	String desc,boolean ignoreVersion  )	throws Exception
	{ 		return EnvMgr.getInstance().createEnv(env,desc,ignoreVersion); }   

	
	public List<Env> getAllEnvs() { 		return EnvMgr.getInstance().getAllEnvs_NoCache();	}
	public List<EnvMO> getAllEnvs(  	String 	 env  )	throws Exception
	{ 		return EnvMgr.getInstance().getAllEnvs(env); }   
	public Set<String> getAllEnvNames(  	String 	 env  )	throws Exception
	{ 		return EnvMgr.getInstance().getAllEnvNames(env); }   
	public void removeEnvVar(  	String 	 env ,  	String varName  )	throws Exception
	{ 	 	  	EnvMgr.getInstance().removeEnvVar(env,varName); 	}  
	
	@Override
	public void removeEnv(  	String 	 env 	)	throws Exception
	{ 		EnvMgr.getInstance().removeEnv(env); 	}  	
	
	@Override
	public void forceReloadEnvCache(  	String 	 env 	)	throws Exception
	{ 		EnvMgr.getInstance().forceReloadEnvCache(env); 	} 
	
	public EnvVariable saveEnvVar(  	String 	 env ,  	EnvVariable var  )	throws Exception
	{ 		return	EnvMgr.getInstance().saveEnvVar(env,var,false);	} 

	
	@Override
	public EnvVariable saveEnvVar(  	String 	 env ,  	EnvVariable var,  	boolean ignoreVersion  )	throws Exception
	{ 		return	EnvMgr.getInstance().saveEnvVar(env,var,ignoreVersion);	} 
	
	
	public Env getEnv(  	String 	 env  ){ return	EnvMgr.getInstance().getEnv_NoCache(env);} 
	public Env getEnvByRdn(  	String 	 env  )throws Exception{ 	return	EnvMgr.getInstance().getEnvByRdn_NoCache(env); 	} 
	@Override	public
	EnvVariable getEnvVar(  	String 	 env   	  , String sVar  )   {setMaxPriority(); return	EnvMgr.getInstance().getEnvVar(env,sVar); 	} 

	@Override	public
	TRuntimeContext prepareEnvRC( TRuntimeContext RC,EnvMO env, OpTime actTime,boolean isNeedBasicEnvParams )		{
		EnvMgr.getInstance().prepareEnvRC(RC,env,actTime,isNeedBasicEnvParams);
		if(RC != null){
			RC.setGlobalParams(FunctionWrapper.cloneWithoutFunctionCache(RC.getGlobalParams()));
			RC.setParams(FunctionWrapper.cloneWithoutFunctionCache(RC.getParams()));
		}
		return RC; 	
	} 
	
	
	@Override	public
	ServerRPCIntf getRunnNodeRpc(  String	nodeRDN	)	throws RemoteException, McValidationException, McException{
		setMaxPriority();
		DCoreCache coreCache = FlowMgr.getInstance().getJobCacheByPool_IfExist(nodeRDN);

		if  (coreCache == null)	return null;		
		return coreCache.EXT_getRunnNodeRpc(nodeRDN); 	
	}
	
	@Override	public	RunLog  getRunningLog(  String	nodeRDN) throws Exception{
		ServerRPCIntf rpc = getRunnNodeRpc(  nodeRDN); 
		if(rpc==null)	return null;
		return rpc.getRunningExeClone(); 
	}
	@Override public
	Map<Long, ThreadStackInfo> getRunningThreadStacks(  String nodeRDN	)	throws Exception{
		ServerRPCIntf rpc = getRunnNodeRpc(  nodeRDN); 
		if(rpc==null)	return null;
		return rpc.getThreadStacks(); 	
	}
	@Override	public
	String  getRunningCurrentLine(  String	nodeRDN) throws Exception{
		ServerRPCIntf rpc = getRunnNodeRpc(  nodeRDN); 
		if(rpc==null)	return null;
		return rpc.getCurrentLine(); 	
	}
	
	
	@Override
	public CmnThreadPoolInfo getRunnNodePoolInfo(  	String 	 sNodeRDN		)
	{ 				
		DCoreCache coreCache = FlowMgr.getInstance().getJobCacheByPool_IfExist(sNodeRDN);
 

		if  (coreCache == null)	return null;		
		return coreCache.EXT_getRunnNodePoolInfo(sNodeRDN); 	
	}  


@Override  public void deleteTmpFlow(String taskFlowRDN) throws Exception  {	tmpFlowMgr.getInstance().deleteMo(taskFlowRDN);	}
@Override	public List<ManagedData> getChildTmpFlowMos(String sPDN) throws McValidationException, McException{
	List<ManagedData> lstFlows = tmpFlowMgr.getInstance().getChildMos(sPDN);
	Collections.sort(lstFlows,new Comparator() {
		public int compare( Object o1, Object o2 ) {

			if( o1==null || o2==null) return ToolUtilities.compareString(""+o1,""+o2);

			if(o1 instanceof TmpFlowFolder && o2 instanceof TmpFlowFolder)
				return ToolUtilities.compareString( ((TmpFlowFolder)o1).getName(),((TmpFlowFolder)o2).getName() );

			if(o1 instanceof DCoreRoot && o2 instanceof DCoreRoot)
				return ToolUtilities.compareString( ((DCoreRoot)o1).getName(),((DCoreRoot)o2).getName() );

			if(o1 instanceof TmpFlowFolder && o2 instanceof DCoreRoot) return -1;

			if(o1 instanceof DCoreRoot && o2 instanceof TmpFlowFolder) return 1;

			return ToolUtilities.compareString(""+o1,""+o2);
		}
	});
	return lstFlows;
}

@Override	public ManagedData getTmpFlowMo(String jobFlowRDN) throws RemoteException, McValidationException, McException{	return	tmpFlowMgr.getInstance().getMo(jobFlowRDN);	}
@Override public DCoreRoot getTmpFlowByName(String taskFlowName) throws Exception 		{	return	tmpFlowMgr.getInstance().getTmpFlowByName(taskFlowName);	}
@Override	public List<DCoreRoot> getTmpFlowsByName(String sName) throws Exception		{		return tmpFlowMgr.getInstance().getTmpFlowsByName(sName);	}



@Override	public DCoreRoot	getTmpFlowRoot(		 String sJobRDN  ) throws McValidationException, McException		{ 		return tmpFlowMgr.getInstance().getJobFlowRoot(sJobRDN);	}
@Override	public TmpFlowRoot	getTmpFlowRootRoot(		 ) throws RemoteException		{ 		return tmpFlowMgr.getInstance().getRoot();	}


@Override	public DCoreRoot	createTmpFlow(		 DCoreRoot  mo  ) throws Exception		{ 	return  tmpFlowMgr.getInstance().createNewTempFlow(mo, null, null);	}

@Override 	public TmpFlowFolder  createTmpFlowFolder(TmpFlowFolder mo) throws Exception { return (TmpFlowFolder)tmpFlowMgr.getInstance().createMo(mo);}


@Override	public DCorePureCache		getTmpFlowCache(String jobRdn) throws McValidationException, McException, TimeoutException		{
	return new DCorePureCache(  FlowMgr.getInstance().getOrCreateJobCache(jobRdn)  );
}

@Override	public DCoreRoot		saveTmpFlow(	  DCoreRoot  coreJob,	Map<String, DCoreCacheNode> allNodes,List<KeyValuePair> allPipes )
			throws Exception	{
		return tmpFlowMgr.getInstance().saveTempFlow(coreJob,   allNodes,   allPipes);
	}

@Override 	public void executeTmpFlow(DCoreRoot coreJob) throws Exception{  	FlowMgr.getInstance().executeJob(coreJob);}


@Override 	public void executeTmpFlow(DCoreRoot coreJob,int iMaxPoolSize) throws Exception{  	FlowMgr.getInstance().executeJob(coreJob,  iMaxPoolSize);}


@Override 	public void resetTmpFlowErrorNodes(DCoreRoot coreJob,boolean blResetSuccessFinished) throws Exception{ 
	DCoreCache cache = FlowMgr.getInstance().getOrCreateJobCache(coreJob.getRDN());
	cache.resetAllErrorNodes(blResetSuccessFinished);
}




@Override 	public void stopRunOneTmpFlow(DCoreRoot coreJob) throws McValidationException, McException{ 	FlowMgr.getInstance().stopRunOneFlow(coreJob.getRDN(), false);}
@Override 	public DCoreStastic   getTmpFlowStastic(DCoreRoot coreJob) throws RemoteException, McValidationException, McException, TimeoutException{
	DCoreCache cache = FlowMgr.getInstance().getOrCreateJobCache(coreJob.getRDN());
	
		if(cache!=null) return  cache.queryStastic();
		return null;
	}


}
