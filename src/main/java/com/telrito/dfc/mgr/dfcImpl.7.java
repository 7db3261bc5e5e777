package com.telrito.dfc.mgr;

import com.common.svn.tools.SVNLogEntryExt;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.ZipUtils;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.dfc.SubjectView.CheckoutMgr;
import com.telrito.dfc.mgr.DFlowPattern.DFPCache;
import com.telrito.dfc.mgr.DFlowPattern.DFPatternMgr;
import com.telrito.dfc.mgr.DFlowPattern.DfpLink;
import com.telrito.dfc.mgr.DFlowPattern.MOKey;
import com.telrito.dfc.mgr.EFlow.EFlowCenterCallBackIntf;
import com.telrito.dfc.mgr.entity.DBEntityFactory;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.telrito.dfc.mgr.javaDev.JavaProjectMgr;
import com.telrito.dfc.mgr.svn.SvnMgr;
import com.telrito.lc.LcMgrEx;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.mgr.MDUtil;
import com.telrito.model.versionTrans.VersionControlImpl;
import com.telrito.sshAgent.SshMasterIntf;
import com.telrito.sshAgent.SshMasterMgr;

import java.io.File;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import modeldef.com.telrito.dfc.DFlowPattern.DFPatternRoot;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.StreamFlowFolder;
import modeldef.com.telrito.dfc.datacore.StreamFlowRoot;
import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.dfc.javaDev.JavaCodeMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;
import modeldef.com.telrito.dfc.javaDev.ResourceFileMo;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.physical.DBDatasource;
import modeldef.com.telrito.dfc.physical.SparkTaskMO;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class dfcImpl extends RemoteObject implements dfcIntf, EFlowCenterCallBackIntf {

  // ---- Java code and resource file management ----

  @Override
  public SrvProgressIntf<CodeDeclareInfo> searchCallHierarchy(String projectRDN, String currCodeFullClass, CodeDeclareInfo methDec)
          throws RemoteException {
    return JavaProjectMgr.getInstance().searchCallHierarchy(projectRDN, currCodeFullClass, methDec);
  }

  @Override
  public JavaCode getJavaCode(String pjRDN, String fullClassName) throws Exception {
    JavaCode code = JavaProjectMgr.getInstance().getJavaCode(pjRDN, fullClassName);
    if (code != null) {
      return code;
    }
    return JavaProjectMgr.getInstance().getJavaCode(JavaProjectMgr.getSystemProjectRDN(), fullClassName);
  }

  @Override
  public String getJavaCodeRdn(String pjRDN, String fullClassName) throws Exception {
    JavaCode code = getJavaCode(pjRDN, fullClassName);
    if (code == null) {
      return null;
    }
    return code.getRDN();
  }

  @Override
  public JavaCode findJavaCode(String pjRDN, String fullClassName, boolean includeDepend) throws Exception {
    return JavaProjectMgr.getInstance().findJavaCode(pjRDN, fullClassName, includeDepend);
  }

  @Override
  public String findJavaCodeRdn(String pjRDN, String fullClassName, boolean includeDepend) throws Exception {
    JavaCode code = findJavaCode(pjRDN, fullClassName, includeDepend);
    return code == null ? null : code.getRDN();
  }

  @Override
  public List<JavaCodeMo> searchJavaCode(String fullClassName) throws Exception {
    return JavaProjectMgr.getInstance().searchJavaCode(fullClassName);
  }

  @Override
  public void importResFile(ResourceFileMo resMo) throws Exception {
    JavaProjectMgr.getInstance().importResFile(resMo);
  }

  @Override
  public void addResFile(ResourceFileMo resMo) throws Exception {
    JavaProjectMgr.getInstance().addResFile(resMo);
  }

  @Override
  public void removeResFile(String fileRDN) throws Exception {
    JavaProjectMgr.getInstance().removeResFile(fileRDN);
  }

  @Override
  public void renameResFile(String fileRDN, String newName) throws Exception {
    JavaProjectMgr.getInstance().renameResFile(fileRDN, newName);
  }

  @Override
  public SrvProgressIntf<byte[]> exportOneJavaProject(JavaProjectMo pj) throws Exception {
    SrvProgressImpl<byte[]> prog = new SrvProgressImpl<>();
    ToolUtilities.asynCallFunction(this, "doExportOneProject", prog, pj);
    return prog;
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void doExportOneProject(SrvProgressImpl prog, JavaProjectMo pj) {
    File tmpFolder = new File("temp/ExportProject_" + ToolUtilities.allockUUIDWithUnderline());
    File tmpZipFile = new File("temp/ExportProject_" + ToolUtilities.allockUUIDWithUnderline() + ".zip");
    try {
      DataUtil.exportOneJavaProject(prog, pj, tmpFolder);
      ZipUtils.zip(tmpFolder.getAbsolutePath(), tmpZipFile.getAbsolutePath(), null);
      prog.setResult(ToolUtilities.readFile(tmpZipFile.getAbsolutePath()));
    } catch (Throwable err) {
      ProgressCtrlUtil.setException(err, prog);
      ToolUtilities.error("Client RMI Operation", err);
    } finally {
      try {
        ToolUtilities.deleteFileFolder(tmpFolder);
      } catch (Throwable err) {
        ToolUtilities.error("Client RMI Operation", err);
      }
      try {
        ToolUtilities.deleteFileFolder(tmpZipFile);
      } catch (Throwable err) {
        ToolUtilities.error("Client RMI Operation", err);
      }
      ProgressCtrlUtil.sendFinishProcess(prog);
    }
  }

  @Override
  public ManagedData getMoByName(String sClassName, String sPDN, String name) throws McException {
    return BaseMgr.getInstance().getNamedMo(sClassName, sPDN, name);
  }

  @Override
  public Object callFunction(Object instance, String funcName, Object... params) throws Exception {
    JPluginAgentMgr.getInstance().setCurrenThreadLoader();
    return ToolUtilities.callFunction(instance, funcName, params);
  }

  @Override
  public SrvProgressIntf synchronizeSvnBase(String comments, String user) throws Exception {
    return ProgressCtrlUtil.asynCallFunction(SvnMgr.getInstance(), "syncSvnBase", comments, user);
  }

  @Override
  public SrvProgressIntf cleanAndRevertSVN() throws Exception {
    return ProgressCtrlUtil.asynCallFunction(SvnMgr.getInstance(), "cleanAndRevert");
  }

  @Override
  public SrvProgressIntf rebuildSvnBase(String user) throws Exception {
    return ProgressCtrlUtil.asynCallFunction(SvnMgr.getInstance(), "rebuildSvnBase", user);
  }

  @SuppressWarnings("unchecked")
  @Override
  public SrvProgressIntf commitDiff2SVN(List<String> items, String comments, String userName, boolean autoClean) throws Exception {
    SrvProgressIntf srvProg = ProgressCtrlUtil.asynCallFunction(SvnMgr.getInstance(), "commitDiff2SVN", items, comments, userName,
        autoClean);
    return srvProg;
  }

  @Override
  public boolean isSvnEnable() {
    return SvnMgr.getInstance().isSvnEnable();
  }

  @Override
  public List<SVNLogEntryExt> querySvnHistoryList(ManagedData mo) throws Exception {
    if (mo == null) {
      return SvnMgr.getInstance().queryRootHistory();
    }
    return SvnMgr.getInstance().queryHistoryList(mo);
  }

  @Override
  public ManagedData getHistoryVersion(ManagedData mo, SVNLogEntryExt logEntry) throws Exception {
    return SvnMgr.getInstance().getHistoryVersion(mo, logEntry);
  }

  @Override
  public boolean isPIMModel(Model model) throws Exception {
    return ToolUtilities.isStringEqual(getPIMBasePackage(), DNParser.getRDN(model.getPDN()));
  }

  @Override
  public boolean isSPIMModel(String modelRDN) throws Exception {
    return mdaMgr.getInstance().isSCmp(modelRDN);
  }

  protected static volatile String _pimPackageRDN = null;
  public String getPIMBasePackage() throws McValidationException {
    if (_pimPackageRDN == null) {
      _pimPackageRDN = DNParser.getRDN(getModelByClassName(MDUtil.getClassNameForMo(PIMBase.class)).getPDN());
    }
    return _pimPackageRDN;
  }

  @Override
  public boolean isEntityClass(Model model) throws Exception {
    return ToolUtilities.isStringEqual(getEntityPackageRDN(), DNParser.getRDN(model.getPDN()));
  }

  protected static volatile String _entityPackageRDN = null;

  public static final String CONF_MAX_DB_QUERY_ROWS = "com.telrito.max.db.query.rows";
  public static final int DEFAULT_MAX_DB_QUERY_ROWS = 10000;

  public static final String CONF_MAX_DB_QUERY_CALL = "com.telrito.max.db.query.call";
  public static final int DEFAULT_MAX_DB_QUERY_CALL = 100;

  public String getEntityPackageRDN() throws McValidationException {
    if (_entityPackageRDN == null) {
      _entityPackageRDN = DNParser.getRDN(getModelByClassName(MDUtil.getClassNameForMo(BasicDBEntity.class)).getPDN());
    }
    return _entityPackageRDN;
  }


  @Override
  public ManagedData getHistoryVersion(ManagedData mo, long revision) throws Exception {
    return SvnMgr.getInstance().getHistoryVersion(mo, revision);
  }

  @Override
  public SrvProgressIntf<byte[]> exportHistoryPackage(long revision) throws Exception {
    return ProgressCtrlUtil.asynCallFunction(SvnMgr.getInstance(), "exportHistoryPackage", revision);
  }

  @Override
  public MultiPageResult<VersionDataMO> querySvnChangeList(List<String> backlogItems, List<String> classNames, NameValuePair<?> nvQuery,
          OrderByPair order, int startPos, int count) throws RemoteException, McException {
    return VersionControlImpl.getInstance().queryChangeList(backlogItems, classNames, nvQuery, order, startPos, count, true);
  }

  @Override
  public SrvProgressIntf clearSvnVersionDB(Collection<String> items) throws RemoteException {
    return VersionMgr.getInstance().clearVersionDB(items, true);
  }

  @Override
  public void clearAllSvnVersionData() throws RemoteException, McException {
    VersionMgr.getInstance().clearAllVersionData(true);
  }

  @Override
  public List<String> queryTablesFromDB(DBDatasource db, String schemaPattern) throws Exception {
    return DBEntityFactory.getFactory().queryTablesFromDB(db, schemaPattern);
  }

  @Override
  public List<BasicDBEntity> queryColumnsFromDB(DBDatasource db, String schemaPattern, String sTable) throws Exception {
    return DBEntityFactory.getFactory().queryColumnsFromDB(db, schemaPattern, sTable);
  }

  @Override
  public void testPrint(Object obj) throws RemoteException {
    System.out.println(obj);
  }

  @Override
  public Object testRead(Object obj) throws RemoteException {
    return obj;
  }

  @Override
  public TRuntimeContext mergeEnvRC(TRuntimeContext RC, SVEnvMo svEnv) throws RemoteException {
    CheckoutMgr.getInstance().mergeEnvRC(RC, svEnv);
    return RC;
  }

  @Override
  public String getLicenseInfo() throws ReflectiveOperationException {
    return LcMgrEx.getLicenseInfo();
  }

  @Override
  public void checkLicenseTime() throws Exception {
    LcMgrEx.checkExpireTime();
  }

  @Override
  public List<ManagedData> getChildStreamFlowMos(String sPDN) throws McValidationException, McException {
    return StreamFlowMgr.getInstance().getChildFlowMos(sPDN);
  }

  @Override
  public StreamFlowRoot getStreamFlowRootRoot() throws RemoteException {
    return StreamFlowMgr.getInstance().getRoot();
  }

  @Override
  public DCoreRoot getStreamFlowByName(String sName) throws Exception {
    return StreamFlowMgr.getInstance().getFlowByName(sName);
  }

  @Override
  public List<DCoreRoot> getStreamFlowsByName(String sName) throws Exception {
    return StreamFlowMgr.getInstance().getFlowsByName(sName);
  }

  @Override
  public DCoreRoot createStreamFlow(DCoreRoot strFlow) throws RemoteException, Exception {
    return StreamFlowMgr.getInstance().createStreamFlow(strFlow, null, null);
  }

  @Override
  public void deleteStreamFlow(String sRDN) throws Exception {
    StreamFlowMgr.getInstance().deleteMo(sRDN);
  }

  @Override
  public StreamFlowFolder createStreamFlowFolder(StreamFlowFolder mo) throws Exception {
    return (StreamFlowFolder) StreamFlowMgr.getInstance().createMo(mo);
  }

  @Override
  public StreamFlowFolder saveStreamFlowFolder(String folderName, String pdn, boolean ignoreVersion) throws Exception {
    return StreamFlowMgr.getInstance().saveFlowFolder(folderName, pdn, ignoreVersion);
  }

  @Override
  public DCoreRoot saveStreamFlow(DCoreRoot strFlow, Map<String, DCoreCacheNode> allNodes, List<KeyValuePair> allPipes) throws Exception {
    return StreamFlowMgr.getInstance().saveStreamFlow(strFlow, allNodes, allPipes);
  }

  @Override
  public List<StreamFlowFolder> getChildStreamFlowFolder(String pdn) throws Exception {
    return StreamFlowMgr.getInstance().getChildStreamFolder(pdn);
  }

  @Override
  public List getChildStreamFlowOrFolder(ManagedData pMo) throws Exception {
    return StreamFlowMgr.getInstance().getChildFlowOrFolder(pMo);
  }

  @Override
  public DCorePureCache getStreamFlowCache(String jobRdn) throws Exception {
    return StreamFlowMgr.getInstance().getFlowSimpleCache(jobRdn);
  }

  @Override
  public DCoreRoot newStreamFlow(String sName) throws Exception {
    return StreamFlowMgr.getInstance().newStreamFlow(sName);
  }

  @Override
  public SparkTaskMO createSparkTask(SparkTaskMO task) throws Exception {
    return SparkTaskMgr.getInstance().createTask(task);
  }

  @Override
  public void deleteSparkTask(String taskID) throws Exception {
    SparkTaskMgr.getInstance().deleteTask(taskID);
  }

  @Override
  public SparkTaskMO querySparkTask(String taskID) throws Exception {
    return SparkTaskMgr.getInstance().queryTask(taskID);
  }

  @Override
  public SparkTaskMO querySparkTaskByPool(String poolRDN, String actionName) throws Exception {
    return SparkTaskMgr.getInstance().queryTaskByPool(poolRDN, actionName);
  }

  @Override
  public List<SparkTaskMO> querySparkTaskByPool(String poolRDN) throws Exception {
    return SparkTaskMgr.getInstance().queryTaskByPool(poolRDN);
  }

  @Override
  public SshAgentMO setSshAgentType(String agentRDN, String appType) throws Exception {
    return SshMasterMgr.getInstance().setAgentApplicationType(agentRDN, appType);
  }

  @Override
  public SparkTaskMO updateSparkTask(SparkTaskMO task) throws Exception {
    return SparkTaskMgr.getInstance().updateTask(task);
  }

  @Override
  public SshMasterIntf getMasterIntf() throws RemoteException {
    SshMasterMgr.getInstance();
    return SshMasterMgr.getMaster();
  }

  /**
   * 获取数据流模式根节点
   */
  @Override
  public DFPatternRoot getDFPRoot() throws RemoteException {
    return DFPatternMgr.getInstance().getDFPatternRoot();
  }

  /**
   * 获取下级<br>
   * 与getAllChildDFP相比，该方法只返回一级<br>
   * 
   * @param pdn 上级节点pdn
   * @param includeCopies 是否包含副本数据
   */
  @Override
  public List<DFP> getChildDFP(String pdn, boolean includeCopies) throws Exception {
    return DFPatternMgr.getInstance().getChildDFPattern(pdn, includeCopies);
  }

  /**
   * 获取独立未挂靠到任何节点的DFP列表<br>
   * 
   * @param includeCopies - 是否包含副本数据
   */
  @Override
  public List<DFP> getWildRootDfp(boolean includeCopies) throws Exception {
    return DFPatternMgr.getInstance().getWildRootDfp(includeCopies);
  }

  /**
   * 获取下级所有
   * 与getChildDFP相比，该方法返回所有下级
   */
  @Override
  public List<DFP> getAllChildDFP(String pdn) throws Exception {
    return DFPatternMgr.getInstance().getAllChildDFP(pdn);
  }

  /**
   * 创建数据数据流模式
   */
  @Override
  public DFP createDFPattern(DFP dfPattern) throws Exception {
    return DFPatternMgr.getInstance().createDFPattern(dfPattern);
  }

  @Override
  public DFPCache getDfpCache(String dfpRDN) throws Exception {
    return DFPatternMgr.getInstance().getDfpCache(dfpRDN);
  }

  @Override
  public List<String> getDfpSequencList(String dfpRDN) throws Exception {
    return DFPatternMgr.getInstance().getDfpCache(dfpRDN).getSequenceList();
  }

  @Override
  public void saveDFPattern(String dfpRDN, DFPCache cache) throws Exception {
    DFPatternMgr.getInstance().saveDFPattern(dfpRDN, cache);
  }

  @Override
  public Set<String> getCorePoolWithDFP(String flowRdn, MOKey mo, boolean includeCopy) throws Exception {
    return DFPatternMgr.getInstance().getCorePoolWithDFP(flowRdn, mo, includeCopy);
  }

  @Override
  public SrvProgressIntf mapDFPattern2Flow(String dfpRDN, String coreRootRdn) throws Exception {
    return mapDFPattern2Flow(dfpRDN, coreRootRdn, true);
  }
  @Override
  public SrvProgressIntf mapDFPattern2Flow(String dfpRDN, String coreRootRdn, boolean createUnexistReferenceNode) throws Exception {
    SrvProgressImpl prog = new SrvProgressImpl<>();
    ToolUtilities.AnsyncCallThread thread = ToolUtilities.asynCallFunction(this, "_doMapDFPattern2Flow", prog, dfpRDN, coreRootRdn,
        createUnexistReferenceNode);

    if (thread.isResultException()) {
      ToolUtilities.throwException(thread.getException());
    }
    return prog;
  }

  public void _doMapDFPattern2Flow(SrvProgressImpl prog, String dfpRDN, String coreRootRdn, boolean createUnexistReferenceNode) throws Exception {
    long lTime = System.currentTimeMillis();
    try {
      DFPatternMgr.getInstance().map2CoreFlow(prog, dfpRDN, coreRootRdn, createUnexistReferenceNode);
    } catch (Throwable err) {
      ProgressCtrlUtil.setException(err, prog);
      ToolUtilities.throwException(err);
    } finally {
      System.out.println("Map DFP " + dfpRDN + " : " + (System.currentTimeMillis() - lTime) + "ms");
    }
  }

  /**
   * 删除数据流模式<br>
   * 
   * @param sRDN
   * @throws Exception
   */
  @Override
  public void deleteDFPattern(String sRDN) throws Exception {
    DFPatternMgr.getInstance().deleteDFPattern(sRDN);
  }

  @Override
  public boolean isDfpLeaf(String dfpRDN) throws RemoteException, McException {
    return DFPatternMgr.getInstance().isDfpLeaf(dfpRDN);
  }

  @Override
  public int getChildDfpCount(String dfpRDN) throws RemoteException, McException {
    return DFPatternMgr.getInstance().getChildDfpCount(dfpRDN);
  }

  @Override
  public DFP updateDFPattern(DFP dfPattern) throws Exception {
    return DFPatternMgr.getInstance().updateDFPattern(dfPattern);
  }

  @Override
  public Model getCPIMBaseModel() throws McException {
    return mdaMgr.getInstance().getCPIMBaseModel();
  }

  @Override
  public Model getDfpRefModel() throws McException {
    return mdaMgr.getInstance().getDfpatternModel();
  }

  @Override
  public Model getPsmMirrorModel() throws McException {
    return mdaMgr.getInstance().getPsmMirrorModel();
  }

  @Override
  public String getGUID(String psmRDN) throws Exception {
    ManagedData mo = getMo(psmRDN);
    if (mo == null) {
      return null;
    }
    return PIMBase.getGUID(mo);
  }

  @Override
  public DFP copyDFP(DFP dfp, DFP dstPDN, boolean isCopyDfpSelf) throws Exception {
    return DFPatternMgr.getInstance().copyDFP(dfp, dstPDN, isCopyDfpSelf);
  }

  @Override
  public Map<String, Object> copy2DFP(Collection<MOKey> lstMoKey, Collection<DfpLink> lstLinks, DFP dstDFP) throws Exception {
    return DFPatternMgr.getInstance().copy2DFP(lstMoKey, lstLinks, dstDFP);
  }
}
