/*
 * Declares one remote interface, extending java.rmi.Remote and six other interfaces, whose methods
 * a client reaches through an RMI stub; the declaration holds no state and no implementation. Each
 * call crosses the network. Methods therefore declare RemoteException or a broader checked type
 * such as IOException, Exception or Throwable, and arguments or results that are not exported
 * remote objects travel as serialized copies. Many methods name server objects by dn, pdn or rdn
 * strings. Long operations hand back SrvProgressIntf objects, and paged queries return
 * MultiPageResult. The single constant holds a service-name string.
 */
package com.telrito.dfc.mgr;

import com.common.svn.tools.SVNLogEntryExt;
import com.telrito.client.util.CmnEvent.CmnThreadPoolInfo;
import com.telrito.common.DataStructure.FTPConfig;
import com.telrito.common.dataprocess.DataProcessException;
import com.telrito.common.dataprocess.data.Key2SaveData;
import com.telrito.common.dataprocess.meta.IOParam;
import com.telrito.common.util.EventNotify.EvtPollerIntf;
import com.telrito.common.util.EventNotify.RmtEventListener;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.NodePath;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ServerRPC.RunLog;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.ServerRPC.ThreadStackInfo;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.javac.ClassNameInfo;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.common.util.javac.CompileStastic;
import com.telrito.common.util.javac.LvProblem;
import com.telrito.dfc.SubjectView.GuidSearchResult;
import com.telrito.dfc.SubjectView.SVFlowPureCache;
import com.telrito.dfc.SubjectView.SvPsmJobBean;
import com.telrito.dfc.SubjectView.SvPsmStastic;
import com.telrito.dfc.backup.BackupStatusTask;
import com.telrito.dfc.backup.BackupTask;
import com.telrito.dfc.gui.component.JdbcMetaInfo;
import com.telrito.dfc.mgr.CustomizeView.FlowFilter;
import com.telrito.dfc.mgr.DFlowPattern.DFPCache;
import com.telrito.dfc.mgr.DFlowPattern.DfpKey;
import com.telrito.dfc.mgr.DFlowPattern.DfpLink;
import com.telrito.dfc.mgr.DFlowPattern.DfpLinkExt;
import com.telrito.dfc.mgr.DFlowPattern.DfpStatus;
import com.telrito.dfc.mgr.DFlowPattern.MOKey;
import com.telrito.dfc.mgr.DFlowPattern.PSMKey;
import com.telrito.dfc.mgr.EFlow.EFlowLinkInfo;
import com.telrito.dfc.mgr.EFlow.EFlowMgr;
import com.telrito.dfc.mgr.EFlow.EFlowPureCache;
import com.telrito.dfc.mgr.EFlow.EFlowStastic;
import com.telrito.dfc.mgr.EFlow.EFlowSwitchInfo;
import com.telrito.dfc.mgr.EFlow.HistoryRow;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfig;
import com.telrito.dfc.mgr.SystemHook.SysHook;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CmpMeta;
import com.telrito.dfc.mgr.component.CmpVerifyResult;
import com.telrito.dfc.mgr.dataFlow.DFlowRunRecord;
import com.telrito.dfc.mgr.dcore.SimpleDCoreRelation;
import com.telrito.dfc.mgr.disCache.DCacheIntf;
import com.telrito.dfc.mgr.entity.DBEntity;
import com.telrito.dfc.mgr.entity.EntityClassIntf;
import com.telrito.dfc.mgr.entity.FileEntity;
import com.telrito.dfc.mgr.entity.MdaEntity;
import com.telrito.dfc.mgr.env.EnvGetterIntf;
import com.telrito.dfc.mgr.etl.Exception.TConfigException;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.dfc.mgr.javaDev.ClassNameInfoExt;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.telrito.dfc.mgr.javaDev.JavaCodeInfo;
import com.telrito.dfc.mgr.javaDev.ResFileInfo;
import com.telrito.dfc.mgr.loadingMgr.RmtLock;
import com.telrito.dfc.mgr.mda.AmsTask;
import com.telrito.dfc.mgr.mda.PsmSimpleObject;
import com.telrito.dfc.mgr.pimTable.PIMETableHeader;
import com.telrito.dfc.mgr.res.ResInfo;
import com.telrito.dfc.mgr.res.ResPoolInfo;
import com.telrito.dfc.mgr.res.ResourceException;
import com.telrito.dfc.mgr.resource.DfcResStatus;
import com.telrito.dfc.mgr.sqlComponent.SqlFuncInfo;
import com.telrito.dfc.mgr.sqlComponent.SqlVar;
import com.telrito.dfc.mgr.tempFlow.SimpleTempFlow;
import com.telrito.dfc.microService.MsCenterMgr;
import com.telrito.dfc.microService.MsCenterService;
import com.telrito.dfc.microService.MsRegAgentPath;
import com.telrito.dfc.microService.MsRegEntryInfo;
import com.telrito.dfc.microService.bean.MsAlarmBean;
import com.telrito.dfc.microService.bean.MsTrackBean;
import com.telrito.dfc.microService.track.filter.MsFilterReq;
import com.telrito.dfc.microService.track.filter.MsFilterReqList;
import com.telrito.gardian.mgr.AgentStatus;
import com.telrito.gardian.mgr.WorkerStatus;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MDRelationShipIntf;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.versionTrans.VersionActionInfo;
import com.telrito.sm_lm.common.sm.inf.SMException;
import com.telrito.sshAgent.SshAgentIntf;
import com.telrito.sshAgent.SshAgentStatus;
import com.telrito.sshAgent.SshMasterIntf;
import com.project.gui.common.DBDataSourceIntf;
import com.project.gui.common.FileInfo;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.SocketException;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.ServerNotActiveException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modeldef.com.telrito.dfc.DFlowPattern.DFPatternRoot;
import modeldef.com.telrito.dfc.DFlowPattern.DfpFolder;
import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRoot;
import modeldef.com.telrito.dfc.EFlow.EFlowBranchMo;
import modeldef.com.telrito.dfc.EFlow.EFlowFolder;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.EFlow.EFlowQueue;
import modeldef.com.telrito.dfc.EFlow.EFlowRoot;
import modeldef.com.telrito.dfc.FolderMo;
import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.SubjectView.SVBase;
import modeldef.com.telrito.dfc.SubjectView.SVRoot;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCorePool;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvVariable;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVLink;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVModelTag;
import modeldef.com.telrito.dfc.System.SystemHookMo;
import modeldef.com.telrito.dfc.component.CmpFolder;
import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.dfc.component.CmpLibRoot;
import modeldef.com.telrito.dfc.customizePsmView.CView;
import modeldef.com.telrito.dfc.customizePsmView.CViewRoot;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCorePoolHistory;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.FixFlowFolder;
import modeldef.com.telrito.dfc.datacore.FixedFlowRoot;
import modeldef.com.telrito.dfc.datacore.FlowFolder;
import modeldef.com.telrito.dfc.datacore.ScheduleTaskMo;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;
import modeldef.com.telrito.dfc.datacore.ScheduledFlowRoot;
import modeldef.com.telrito.dfc.datacore.StreamFlowFolder;
import modeldef.com.telrito.dfc.datacore.StreamFlowRoot;
import modeldef.com.telrito.dfc.datacore.TmpFlowFolder;
import modeldef.com.telrito.dfc.datacore.TmpFlowRoot;
import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.dfc.javaDev.JPluginMo;
import modeldef.com.telrito.dfc.javaDev.JPluginRoot;
import modeldef.com.telrito.dfc.javaDev.JarFileMo;
import modeldef.com.telrito.dfc.javaDev.JavaCodeMo;
import modeldef.com.telrito.dfc.javaDev.JavaFolderMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;
import modeldef.com.telrito.dfc.javaDev.ResourceFileMo;
import modeldef.com.telrito.dfc.mda.AmsTaskPsmRelation;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.FBomFolder;
import modeldef.com.telrito.dfc.mda.FBomRoot;
import modeldef.com.telrito.dfc.mda.GTableMo;
import modeldef.com.telrito.dfc.mda.PIMFolder;
import modeldef.com.telrito.dfc.mda.PIMRoot;
import modeldef.com.telrito.dfc.mda.PSMRef;
import modeldef.com.telrito.dfc.mda.PsmMirror;
import modeldef.com.telrito.dfc.mda.ResourceMo;
import modeldef.com.telrito.dfc.mda.UdfLibrary;
import modeldef.com.telrito.dfc.mda.UdfMo;
import modeldef.com.telrito.dfc.mda.UdfRoot;
import modeldef.com.telrito.dfc.physical.AgentMO;
import modeldef.com.telrito.dfc.physical.AgentWorker;
import modeldef.com.telrito.dfc.physical.DBDatasource;
import modeldef.com.telrito.dfc.physical.PhysicalBase;
import modeldef.com.telrito.dfc.physical.ServerProcessAgentMO;
import modeldef.com.telrito.dfc.physical.SparkTaskMO;
import modeldef.com.telrito.dfc.physical.SshAgentMO;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvRoot;
import modeldef.com.telrito.env.EnvVariable;
import modeldef.com.telrito.env.SysEnvVariable;
import modeldef.com.telrito.ms.MsExternalAgent;
import modeldef.com.telrito.ms.MsRegRoot;
import modeldef.com.telrito.project.ProjectRoot;

import org.mvel2.OpTime;
import org.mvel2.rmtLaunch.RemoteLaunchIntf;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;
import org.mvel2.rmtLaunch.RpcRmtLaunchPollerIntf;
import org.nutz.dao.util.cri.SqlExpression;

/**
 * Because this extends Remote, every declared and inherited method, including those of the six
 * other super-interfaces, can be called through one stub typed as dfcIntf. Client and server must
 * load the same definition. RMI identifies a method by a hash of its name and descriptor, so if a
 * client invokes a signature that the server's definition lacks, the call is refused with an
 * UnmarshalException, which reaches the caller as a RemoteException. Renaming a method or changing
 * a parameter type alters that hash in the same way as adding a method does.
 */
public interface dfcIntf extends Remote, EntityClassIntf, EnvGetterIntf, RemoteLaunchIntf, DfcServerIntf, DCacheIntf, MsCenterService {

    /**
     * Interface fields are implicitly public, static and final, and a String literal here is a
     * compile-time constant. Classes that reference it therefore copy the value into their own
     * bytecode, and a change only reaches them once they are recompiled. The identifier reads DFS
     * while the value reads DFC, so refer to the constant rather than retyping either spelling.
     */
    public static final String SERVICE_NAME_DFS_INTF = "SERVICE_NAME_DFC_INTF";

    /**
     * Returns nothing and declares only RemoteException, so a normal return is the whole answer:
     * the stub reached an exported object and got a reply. A refused or dropped connection
     * surfaces as a RemoteException subclass such as java.rmi.ConnectException.
     */
    void ping() throws RemoteException;

    /**
     * Answers with a primitive boolean and also declares SMException and McException. A caller
     * must therefore tell a false result apart from a failure that is thrown.
     */
    boolean isValid(String licenseKey) throws RemoteException, SMException, McException;

    String getServerConfig(String key) throws RemoteException;

    DBDatasource getMainDB() throws RemoteException;

    /**
     * InetAddress is Serializable, so the list reaches the caller as deserialized copies.
     * SocketException is an IOException subclass, as is RemoteException, so one catch of
     * IOException covers both declared types.
     */
    List<InetAddress> getAllServerIP() throws RemoteException, SocketException;

    /**
     * ServerNotActiveException is the checked type that java.rmi.server.RemoteServer.getClientHost
     * raises when the current thread is not serving a remote call. Callers of this method must
     * catch or declare it alongside RemoteException.
     */
    String getClientHostByRmi() throws RemoteException, ServerNotActiveException;

    /**
     * ReflectiveOperationException is the common checked parent of ClassNotFoundException,
     * NoSuchMethodException, NoSuchFieldException, IllegalAccessException, InstantiationException
     * and InvocationTargetException. One catch of it covers whichever of these arrives.
     */
    String getLicenseInfo() throws RemoteException, ReflectiveOperationException;

    /**
     * Has no result and declares the broad Exception, so the only signal a caller gets is whether
     * the call throws. A catch of Exception here also absorbs transport failures, because
     * RemoteException is one of its subclasses.
     */
    void checkLicenseTime() throws Exception;

    /**
     * If the listener is itself an exported remote object, RMI passes a stub and the server can
     * call back into the caller's JVM. Otherwise the listener is serialized, and any calls the
     * server makes on it run on the server's own copy. Removal through unregistListener takes a
     * String name rather than this object, so the caller must already know that name.
     */
    void registListener(RmtEventListener listener) throws RemoteException;

    /**
     * Takes only a name and returns an EvtPollerIntf, the reverse of registListener, where the
     * caller supplies the object. Whether the caller receives a stub or a copy depends on whether
     * the returned object is exported.
     */
    EvtPollerIntf registPoller(String name) throws RemoteException;

    void unregistListener(String name) throws RemoteException;

    String getProductVersion() throws RemoteException;

    String getProductName() throws RemoteException;

    String getNewFeatures() throws RemoteException;

    String getFixBugs() throws RemoteException;

    /**
     * The whole map, with every key and its list of ClassNameInfo, is serialized into one reply,
     * so its size sets the cost of the call. getAllPluginClassMap returns the same shape.
     */
    Map<String, List<ClassNameInfo>> getAllClassMap() throws Exception;

    Map<String, List<ClassNameInfo>> getAllPluginClassMap() throws Exception;

    FTPConfig getFtpConf() throws RemoteException;

    String prepareFtpUploadFolder(String userName) throws Exception;
    void deleteServerFile(String fileName) throws Exception;

    /**
     * Returns a primitive boolean, so a caller must test it rather than treat a normal return as
     * success. Release through unlockDBObject takes a String instead of the RmtLock. Unless the
     * RmtLock is an exported remote object, the server works on a serialized copy of it, so only a
     * value held by both sides can identify it later.
     */
    boolean lockDBObject(RmtLock lock, long startTime) throws RemoteException;

    void unlockDBObject(String lockUuid) throws RemoteException;

    /**
     * The public modifier is redundant on interface methods, here and on getMemoryInfo. Each
     * returns its report as one String that travels whole in a single reply.
     */
    public String getAllThreadStacks(boolean includeSystem) throws RemoteException;

    void gc() throws RemoteException;

    public String getMemoryInfo() throws RemoteException;

    int getNioPort() throws RemoteException;

    /**
     * Column metadata and rows come back together in one Pair. Rows are List<List<String>>, so
     * every cell, whatever its database type, reaches the caller as a String, and numeric or date
     * values have to be parsed again on the client side.
     */
    Pair<List<JdbcMetaInfo>, List<List<String>>> queryDbData(DBDataSourceIntf ds, String sql, int maxRow) throws Exception;

    /**
     * Both methods accept Object, which the compiler allows for any argument. At call time,
     * however, a non-remote argument whose class is not Serializable fails marshalling, and the
     * call ends with a MarshalException, a subclass of RemoteException. The Object returned by
     * testRead must likewise be serializable to come back.
     */
    void testPrint(Object data) throws RemoteException;

    Object testRead(Object data) throws RemoteException;

    @Override
    List<MDEnum> getAllEnum() throws RemoteException, McException;

    /**
     * An argument that is not an exported remote object is serialized, so the server stores a
     * copy, and changes it makes never show up in the caller's enumMo; read the returned MDEnum
     * instead. The one-argument form is a separate remote method from the two-argument form, not a
     * default call to it.
     */
    MDEnum saveEnum(MDEnum enumMo) throws RemoteException, McException;

    MDEnum saveEnum(MDEnum enumMo, boolean force) throws RemoteException, McException;

    /**
     * Unlike the two saveEnum forms, delete declares the broad Exception. A caller that catches
     * only RemoteException and McException will therefore not compile here.
     */
    void deleteEnum(MDEnum enumMo, boolean force) throws Exception;

    @Override
    MDEnum getEnumByName(String name) throws RemoteException, McException;

    @Override
    MDEnum getEnumByRDN(String rdn) throws RemoteException, McException;

    /**
     * Spelled getEumn. Callers must use exactly this name, because both Java and RMI match methods
     * by name and signature. It takes a parent dn and a name, while getEnumByName takes only the
     * name.
     */
    MDEnum getEumn(String pdn, String name) throws RemoteException, McException;

    void testConnectDB(DBDataSourceIntf mo) throws Exception;

    /**
     * Takes force as a primitive boolean and, like saveEnum, returns the saved object. Because mo
     * is a serialized copy on the server, results must be read from the return value.
     */
    NamedMO saveNamedMo(NamedMO mo, boolean force) throws Exception;

    /**
     * Both methods map a dn String to another String. Neither takes a ManagedData, so a caller
     * needs only the distinguished name, not a loaded object.
     */
    String getPDN(String dn) throws RemoteException, McException;

    String getFullDN(String dn) throws RemoteException, McException;

    /**
     * Returns ManagedData rather than the argument's own type, so a caller that wants the concrete
     * class must cast the result. Since the argument is copied over RMI, the returned object, not
     * mo, reflects whatever the server stored.
     */
    ManagedData createMo(ManagedData mo) throws Exception;

    /**
     * Unlike getMo, declares only RemoteException, so a caller gets a boolean answer without the
     * McValidationException and McException handling that getMo requires.
     */
    boolean isMoExist(String dn) throws RemoteException;

    /**
     * getMo, getMo_WithoutRef, getMo_WithError, and getBriefPsm further down share the dn
     * parameter and the same throws list. Their suffixes are the only difference this interface
     * shows, so the choice between them rests on the implementation.
     */
    ManagedData getMo(String dn) throws RemoteException, McValidationException, McException;

    ManagedData getMo_WithoutRef(String dn) throws RemoteException, McValidationException, McException;

    ManagedData getMo_WithError(String dn) throws RemoteException, McValidationException, McException;

    void resetPsmInstance(String psmDn) throws Exception;

    /**
     * Takes the attribute names as a Set, so duplicates cannot be passed and order is not part of
     * the request. resetPsmInstance above is the whole-object form and takes only the dn.
     */
    void resetPsmAttribute(String psmDn, Set<String> attrs) throws Exception;

    String getMoName(String dn) throws RemoteException, McValidationException, McException;

    ManagedData getMoByName(String pdn, String modelName, String name) throws RemoteException, McException;

    ManagedData getBriefPsm(String dn) throws RemoteException, McValidationException, McException;

    ManagedData getSimpleMo(String dn, boolean b) throws RemoteException, McValidationException, McException;

    /**
     * Lists RemoteException beside Exception. Exception already covers it, so callers must handle
     * Exception, and the narrower entry only names the remote failure path. updatePSM further down
     * has the same ManagedData in and out.
     */
    ManagedData updateMo(ManagedData mo) throws RemoteException, Exception;

    MOFMOAttribute getMoAttrValue(String dn, String attr) throws RemoteException, McValidationException, McException;

    /**
     * Redeclared from a super-interface. The three exceptions listed are the complete checked set
     * for callers typed as dfcIntf.
     */
    @Override
    AttachObject getMoAttachObject(String dn, String attr) throws RemoteException, McValidationException, McException;

    void deleteMo(String dn) throws Exception;

    List<String> getChildDNs(String dn) throws RemoteException, McValidationException, McException;

    List<ManagedData> getChildMos(String pdn) throws RemoteException, McValidationException, McException;

    /**
     * Paged form of getChildMos. mn, filter and orderBy narrow and sort the children, and pageNo
     * with pageSize select a slice. It returns a plain List without a total, so a count has to
     * come from a separate call such as countChildMO.
     */
    List<ManagedData> getChildMos(String pdn, String mn, NameValuePair filter, OrderByPair orderBy, int pageNo, int pageSize) throws RemoteException, McException;

    /**
     * The two countMO overloads differ only in their first parameter, Model versus String.
     * countMO(null, filter) therefore fails to compile as ambiguous; cast the null to the intended
     * type. The result is a Java int.
     */
    int countMO(Model model, NameValuePair filter) throws RemoteException, McException;

    int countMO(String modelName, NameValuePair filter) throws RemoteException, McException;

    int countChildMO(String pdn, String modelName, NameValuePair filter, boolean withChildModel) throws RemoteException, McException;

    List<ManagedData> getMOList(String mn, NameValuePair filter, OrderByPair orderBy, int pageNo, int pageSize) throws RemoteException, McException;

    Set<MDBase> getTargetModel(String dn) throws RemoteException, McValidationException, McException;

    /**
     * Accepts a PhysicalBase but returns ManagedData, so the result needs a cast back.
     * getPhysicalNode, by contrast, returns List<PhysicalBase> directly.
     */
    ManagedData createPhyMO(PhysicalBase mo) throws RemoteException, McException;

    List<PhysicalBase> getPhysicalNode(String pdn) throws RemoteException, McValidationException, McException;

    int getChildCount(String dn) throws RemoteException, McValidationException, McException;

    AgentMO getNativeAgentMO() throws RemoteException;

    AgentMO createAgentMO(AgentMO mo) throws Exception;

    void deleteAgentMO(String dn) throws Exception;

    AgentWorker createWorker(AgentWorker worker) throws Exception;

    void deleteWorker(AgentWorker agentWorker) throws Exception;

    List<AgentMO> getAllAgents() throws Exception;

    void restartAgentWorker(AgentWorker worker, long nowTime, long timeout) throws Exception;

    List<AgentStatus> getAllAgentStatus() throws RemoteException;

    List<WorkerStatus> getWorkerStatus(String agentName, boolean b) throws RemoteException;

    String getWorkerStack(String agentName, int workerIndex, boolean b) throws Exception;

    /**
     * Returns a String, whereas createAgentMO returns the AgentMO, so the outcome of this call
     * comes back as text only.
     */
    String upgradeAgent(AgentMO mo, boolean force) throws Exception;

    DCoreRoot findFlow(String name, String parentDN) throws Exception;

    FixedFlowRoot getFixedFlowRoot() throws RemoteException;

    List<DCoreRoot> getAllFixedFlow() throws RemoteException;

    /**
     * DCorePeriodic is used without an import, so it resolves to a type in this same package,
     * com.telrito.dfc.mgr. The same applies to DCoreCacheNode, PsmJobLink, DCorePureCache,
     * DCoreStastic, PsmAndJob and the other unimported simple names here.
     */
    DCoreRoot getSystemFixedFlow(DCorePeriodic periodic) throws RemoteException;

    DCoreRoot getFixedFlowByName(String name) throws RemoteException;

    String getFlowConditionTrace(String coreName) throws Exception;

    DCoreCacheNode findDCoreNode_IncludeTmpFlow(String coreDn) throws RemoteException, McValidationException, McException;

    DCoreCacheNode getDCoreCacheNode(String coreDn) throws RemoteException;

    String findDCoreNodeByName(String flowName, String coreName) throws Exception;

    List<DCoreCacheNode> getDCoreTargets(String coreDn) throws RemoteException;

    List<DCoreCacheNode> getDCoreSource(String coreDn) throws RemoteException;

    /**
     * The two overloads differ in arity: the shorter form leaves out withData. Which value it uses
     * in that case is up to the implementation.
     */
    PsmJobLink getDCoreLink(String fromDn, String toDn) throws Exception;

    PsmJobLink getDCoreLink(String fromDn, String toDn, boolean withData) throws Exception;

    boolean hasDCoreSources(String coreDn) throws RemoteException;

    boolean hasDCoreTarget(String coreDn) throws RemoteException;

    String getDCoreTrace(String coreDn) throws Exception;

    String getDCoreStartConditionTrace(String coreDn) throws Exception;

    /**
     * This method and the two after it return one Pair holding a node list and a DCoreSimpleLink
     * list, so nodes and the links between them arrive in a single round trip. getDCoreTargets and
     * getDCoreSource return only a List of nodes.
     */
    Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> getAllDCoreTargets(String coreDn) throws RemoteException;

    Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> getAllDCoreSource(String coreDn) throws RemoteException;

    Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> getDirectSource(String nodeDn) throws RemoteException;

    /**
     * Returns a SrvProgressIntf typed on the eventual List<PsmJobLink>, so the list is obtained
     * through that object rather than as the direct result. Several long operations below return a
     * raw SrvProgressIntf instead, which yields Object and needs a cast.
     */
    SrvProgressIntf<List<PsmJobLink>> getAllDcoreRelation(DCoreRoot root) throws RemoteException, McValidationException, McException;

    /**
     * Each NodePath<String> is one path, and the list holds every path the implementation reports
     * between the from and to keys.
     */
    List<NodePath<String>> getAllPathBetween(DCoreRoot root, String from, String to) throws RemoteException;

    Set<String> getUnnecessaryDependence(String coreDn) throws RemoteException;

    Set<PsmAndJob> getPsmUnnecessaryDependence(DCoreRoot root, Set<PsmAndJob> allCoreNodes, String coreBase) throws RemoteException, McValidationException, McException;

    /**
     * There are three overloads. The first two take a DCoreRoot with either a PsmAndJob link or
     * from and to strings plus withData, and return Set<String>. The third takes a prefix and
     * withData and returns a raw SrvProgressIntf, so its result must be cast after completion.
     */
    Set<String> deleteUnnecessaryDependence(DCoreRoot root, PsmAndJob link) throws RemoteException, Exception;

    Set<String> deleteUnnecessaryDependence(DCoreRoot root, String from, String to, boolean withData) throws RemoteException, Exception;

    SrvProgressIntf deleteUnnecessaryDependence(String prefix, boolean withData) throws Exception;

    Map<String, String> getCorePoolIcon(Set<String> coreDns) throws RemoteException;

    /**
     * stamp is typed Serializable, so any serializable value can be passed as it. The Map<String,
     * Serializable> result can hold values of mixed classes, which callers must test with
     * instanceof before casting.
     */
    Map<String, Serializable> getCorePoolUserObject(Serializable stamp, DCoreRoot root, String sourceCore, Set<String> allTargetCore) throws RemoteException;

    DCoreCacheNode getDCoreCacheNode(DCoreRoot root, String poolDn) throws RemoteException;

    DCorePureCache getDCoreCache(DCoreRoot root) throws RemoteException;

    /**
     * A paged overload of getDCoreCache keyed by pdn. Note that rowCount comes before pageNo, the
     * reverse of getChildMos. Because both are ints, swapping them still compiles, so
     * getDCoreCache(pdn, 2, 50) and getDCoreCache(pdn, 50, 2) differ silently. queryPoolHistory
     * below uses the same order as this method.
     */
    MultiPageResult<PsmJobLink> getDCoreCache(String pdn, int rowCount, int pageNo) throws Exception;

    /**
     * TimeoutException here is the com.telrito.common.util class imported above, not
     * java.util.concurrent.TimeoutException, so a catch for the JDK class will not match it. The
     * same holds for every other method in this interface that declares TimeoutException.
     */
    DCoreStastic getDCoreStastic(DCoreRoot root) throws RemoteException, TimeoutException;

    /**
     * Returns a DCorePureCache like getDCoreCache but declares only RemoteException.
     * forceReloadFlowCache below takes a dn instead of the root and returns nothing.
     */
    DCorePureCache reloadDCoreCache(DCoreRoot root) throws RemoteException;

    boolean hasRunningObject(DCoreRoot root) throws RemoteException;

    /**
     * These state changes each return a DCoreRoot. The root argument is a serialized copy on the
     * server, so only the returned object can carry the new state, and the caller's root is left
     * as it was.
     */
    DCoreRoot setDCoreFlowActive(DCoreRoot root, boolean isActive) throws Exception;

    DCoreRoot activeDCoreFlowAndRun(long nowTime, DCoreRoot root) throws Exception;

    DCoreRoot activeAndRunFlow(DCoreRoot root) throws Exception;

    DCoreRoot suspendDCoreFlow(DCoreRoot root) throws Exception;

    void startRunOnePeriodic(DCoreRoot root) throws Exception;

    void stopRunOnePeriodic(DCoreRoot root) throws RemoteException;

    void stopRunOneFlow(String flowName, boolean withData) throws RemoteException;

    void startRunAllPeriodic() throws RemoteException;

    DCoreRoot saveFlowConfig(DCoreRoot root) throws Exception;

    /**
     * Flow context can be changed four ways: a whole JsonMap, a JsonMap plus a CmpIOConf, a single
     * key and value, or removal by key. The forms differ in arity or in parameter types and never
     * collide. All return void, unlike the saveEFlowContext family further down, which returns the
     * EFlowMo.
     */
    void saveFlowContext(String flowName, JsonMap context) throws Exception;

    void saveFlowContext(String flowName, JsonMap context, CmpIOConf io) throws Exception;

    void saveFlowContext(String flowName, String key, String value) throws Exception;

    void removeFlowContext(String flowName, String key) throws Exception;

    void saveFlowIOConfig(String flowName, CmpIOConf ioConfig) throws Exception;

    T_LJavaScript getDefaultStartConditionETL() throws Exception;

    List<DCoreBase> getAllDCoreMos(DCoreRoot flow) throws RemoteException, Exception;

    List<MDRelationShipIntf> getAllDCorePipes(DCoreRoot flow) throws Exception;

    void forceReloadFlowCache(String flowDn) throws Exception;

    ManagedData createDCoreMO(DCoreBase mo) throws RemoteException, McException;

    void deleteDCoreMo(String dn) throws RemoteException, McException;

    ManagedData updateDCoreMo(DCoreBase mo) throws RemoteException, McValidationException, McException;

    /**
     * Declares ArrayList rather than List, so the implementation must return an ArrayList or a
     * subclass of it, and callers may use methods specific to ArrayList.
     */
    ArrayList<DCoreCacheNode> getSimpleCachedNodes(DCoreRoot flow) throws RemoteException;

    Map<String, DCoreCacheNode> getAllCachedNodes(DCoreRoot flow) throws RemoteException;

    Map<String, Integer> getAllPriority(DCoreRoot flow) throws RemoteException;

    DCoreBase getCachedMo(DCoreRoot flow, String moDn) throws RemoteException;

    /**
     * Collection<String> accepts a List or a Set. RMI serializes whatever concrete collection is
     * passed, so that class must also be loadable on the server.
     */
    void resetRunStatus(DCoreRoot flow, Collection<String> poolDns) throws Exception;

    void resetAllDependNodes(DCoreRoot flow, String poolDn) throws Exception;

    void ignoreFailedCoreNode(DCoreCacheNode coreNode, String comment) throws RemoteException, McException, TimeoutException;

    void setNodeSuspend(DCoreCacheNode coreNode, boolean isSuspend) throws RemoteException, McException, TimeoutException;

    void stopOneNode(String poolDn, long optime) throws Exception;

    void forceOverwriteStatusByAgent(String flowDn, Collection<String> poolDns) throws Exception;

    /**
     * The two overloads differ in the first parameter, Set<String> versus String, so a literal
     * null there is ambiguous and must be cast. Both return a Set of KeyValuePair.
     */
    Set<KeyValuePair> analysisDCoreAffect(Set<String> input, Set<String> output) throws RemoteException;

    Set<KeyValuePair> analysisDCoreAffect(String pd, Set<String> input) throws RemoteException;

    /**
     * Returns a ServerRPCIntf. If that object is exported, the caller gets a stub and further
     * calls go back across RMI; otherwise the caller gets a serialized copy whose methods run
     * locally.
     */
    ServerRPCIntf getRunnNodeRpc(String nodeDn) throws RemoteException, McValidationException, McException;

    RunLog getRunningLog(String nodeDn) throws Exception;

    String getRunningCurrentLine(String nodeDn) throws Exception;

    /**
     * Keys are boxed Long, so a lookup must pass a Long. For example, stacks.get(5L) can find an
     * entry, but stacks.get(5) boxes to Integer and always returns null.
     */
    Map<Long, ThreadStackInfo> getRunningThreadStacks(String nodeDn) throws Exception;

    CmnThreadPoolInfo getRunnNodePoolInfo(String nodeDn) throws RemoteException;

    void resetAllErrorNodes(DCoreRoot root, boolean resetAll) throws Exception;

    ManagedData createDCoreRelation(DCoreRoot flow, String source, String target) throws RemoteException, McException;

    /**
     * Takes two strings, rdn and realDN. createDCoreRelation above instead takes the flow with
     * source and target strings and returns the created ManagedData.
     */
    void deleteDCoreRelation(String rdn, String realDN) throws Exception;

    Model getPIMRootModel() throws Exception;

    Model getPIMBaseModel() throws RemoteException, McException;

    Model getSPIMBaseModel() throws RemoteException, McException;

    Model getCPIMBaseModel() throws RemoteException, McException;

    Model getSCmpBaseModel() throws RemoteException, McException;

    Model getDfpRefModel() throws RemoteException, McException;

    Model getPsmMirrorModel() throws RemoteException, McException;

    /**
     * For the same kind of input, getBasicModel returns one String while getAllBasicModel returns
     * a Set<String>.
     */
    String getBasicModel(String modelName) throws RemoteException, McException;

    Set<String> getAllBasicModel(String modelName) throws RemoteException, McException;

    boolean isPIMModel(Model model) throws Exception;

    boolean isSPIMModel(String modelName) throws Exception;

    List<ManagedData> getPIMTreeChild(String pdn) throws Exception;

    PIMRoot getPIMRoot() throws Exception;

    /**
     * Written fully qualified because java.lang.Package is implicitly in scope in every Java file.
     * The simple name Package here would mean java.lang.Package, not the model type.
     */
    com.telrito.model.inf.model.Package getPackageByName(String name) throws RemoteException, McException;

    Map<String, Model> getAllModelsOfPackage(String pkg, String pdn) throws Exception;

    Map<String, Model> getAllPIMModel() throws Exception;

    /**
     * getModelByMO, getModelRDNByMO, getFullClassNameByModel and newMoByModel each overload on a
     * ManagedData or Model form against a String form in the same position. A literal null
     * argument therefore fails to compile as ambiguous; cast it to the intended type.
     */
    Model getModelByMO(ManagedData mo) throws RemoteException, McException;

    Model getModelByMO(String dn) throws RemoteException, McException;

    String getModelRDNByMO(ManagedData mo) throws RemoteException, McValidationException;

    String getModelRDNByMO(String dn) throws RemoteException, McValidationException;

    /**
     * These three class-name and PIM-name lookups declare McValidationException but not
     * McException.
     */
    String getModelRDNByClassName(String name) throws RemoteException, McValidationException;

    Model getModelByClassName(String className) throws RemoteException, McValidationException;

    Model getModelByPimName(String pimName) throws RemoteException, McValidationException;

    String getFullClassNameByModel(Model model) throws RemoteException, McException;
    String getFullClassNameByModel(String rdn) throws RemoteException, McException;

    List<Attribute> getModelAttrList(String rdn) throws RemoteException, McValidationException, McException;

    List<Attribute> getMoAttrList(String dn) throws RemoteException, McValidationException, McException;

    MDBase newMoByClassName(String className) throws RemoteException, McException;

    MDBase newMoByModel(String modelName) throws RemoteException, McException;
    MDBase newMoByModel(Model model) throws RemoteException, McException;

    boolean isInheritedFrom(String modelName, String superName) throws Exception;

    /**
     * The parameter is spelled supperName. Parameter names do not affect callers, unlike method
     * names, which RMI matches exactly.
     */
    boolean isInheritedFromClass(String className, String supperName) throws Exception;

    Model createModel(Model parent, String name, List<Attribute> attrList) throws Exception;

    void deleteModel(Model model) throws Exception;

    /**
     * savePIMModel and saveSPIMModel take (Model, String, List<Attribute>), while saveCPIMModel
     * adds a parent Model. Each returns the Model to keep, since the argument is only copied to
     * the server.
     */
    Model savePIMModel(Model model, String name, List<Attribute> attrList) throws Exception;

    Model saveSPIMModel(Model model, String name, List<Attribute> attrList) throws Exception;

    Model saveCPIMModel(Model mo, Model parent, String name, List<Attribute> attrList) throws Exception;

    Model updateModel(Model model) throws Exception;

    void movePIM2Folder(String pimDN, String pdn, boolean sameName) throws Exception;

    PIMFolder savePIMFolder(String folderDn, String name, boolean b) throws Exception;

    String getFolderOfPIM(String pimDN) throws Exception;

    /**
     * Returns a raw MultiPageResult, so elements come out as Object and the compiler checks no
     * element type. These three methods page with index and rowCount, while getMoDataByModel pages
     * with pageNo and pageSize. Do not assume that the two schemes count from the same base.
     */
    MultiPageResult getBriefPsmByModelRdns(Collection<String> rdns, NameValuePair filter, OrderByPair orderBy, int index, int rowCount) throws Exception;

    MultiPageResult getBriefPsmByModel(String name, NameValuePair filter, OrderByPair orderBy, int index, int rowCount) throws Exception;

    MultiPageResult getBriefMoDataByModelRdn(String rdn, NameValuePair filter, OrderByPair orderBy, int index, int rowCount) throws Exception;

    /**
     * There are four getMoDataByModel overloads, taking String or Model first, with or without
     * isDeep. Within each arity only the first parameter differs, so getMoDataByModel(null,
     * filter, order, 1, 20) is ambiguous and the null must be cast to String or Model.
     */
    MultiPageResult getMoDataByModel(String modelName, NameValuePair filter, OrderByPair orderBy, int pageNo, int pageSize) throws Exception;

    MultiPageResult getMoDataByModel(Model model, NameValuePair filter, OrderByPair orderBy, int pageNo, int pageSize) throws Exception;

    MultiPageResult getMoDataByModel(String modelName, boolean isDeep, NameValuePair filter, OrderByPair orderBy, int pageNo, int pageSize) throws Exception;

    MultiPageResult getMoDataByModel(Model model, boolean isDeep, NameValuePair filter, OrderByPair orderBy, int pageNo, int pageSize) throws Exception;

    String getFtpDir() throws Exception;

    /**
     * Both dump helpers take a pdn, a charset name and withReference, and return a String. The
     * first sends ManagedData objects, each serialized in full, while the second sends only rdn
     * strings.
     */
    String dumpDatasToFtpCach(String pdn, List<ManagedData> group, String charset, boolean withReference) throws Exception;

    String dumpRDNsToFtpCach(String pdn, List<String> rdns, String charset, boolean withReference) throws Exception;

    MultiPageResult<String> getMoRDNsByClass(String className, NameValuePair filter, OrderByPair orderBy, int index, int rowCount) throws Exception;

    String dumpDatasToString(List<ManagedData> group, String charset, boolean withReference) throws Exception;

    /**
     * Returns bytes rather than a String. It declares UnsupportedEncodingException, an IOException
     * subclass, next to IOException itself, so one catch of IOException covers both as well as
     * RemoteException.
     */
    byte[] dumpModelToByte(Model model, String charset, boolean isSimple, boolean withReference) throws McException, UnsupportedEncodingException, IOException;

    String dumpModelToString(Model model, String charset, boolean withReference) throws Exception;

    List<ManagedData> restoreDatasFromFile(String fileName, String charset, boolean withReference) throws RemoteException, McException;

    /**
     * data is a byte[], whatever the method name suggests. The whole array travels in one call, so
     * its length sets the memory held on both sides. restoreDatasFromString_WithRealtedMo takes
     * the same three parameters.
     */
    List<ManagedData> restoreDatasFromString(String prefix, byte[] data, boolean isUnZip) throws RemoteException, McException, IOException;

    List<ManagedData> restoreDatasFromString_WithRealtedMo(String prefix, byte[] data, boolean isUnZip) throws RemoteException, McException, IOException;

    void restoreModeFromFile(String fileName, boolean isSimple, boolean withReference) throws RemoteException, McException;

    /**
     * Three positional booleans, isUnzip, isSimple and withReference, follow the data. A call such
     * as restoreModeFromString(data, true, false, true) can only be read against this declaration.
     * restoreModeFromFile puts isSimple and withReference in the same order.
     */
    void restoreModeFromString(byte[] data, boolean isUnzip, boolean isSimple, boolean withReference) throws RemoteException, Exception;

    List<String> restoreRDNDatasFromFileWithPDN(String fileName, String pdn, boolean findPdnByRDN, String charset) throws RemoteException, McException;

    List<String> restoreRDNDatasFromFile(String fileName, String charset, boolean withReference) throws RemoteException, McException;

    String getGUID(String dn) throws Exception;

    boolean isExistGUID(String guid) throws Exception;

    ManagedData getPSMByGUID(String guid) throws Exception;

    ManagedData createPSM(ManagedData psm) throws Exception;

    ManagedData createPSM(ManagedData psm, boolean ignoreImport) throws Exception;

    ManagedData updatePSM(ManagedData mo) throws Exception;

    /**
     * Each value in the Map<String, Object> is serialized. Any value whose class is not
     * Serializable makes the whole call fail marshalling. updatePsmValue below is the
     * single-attribute form.
     */
    ManagedData updatePsmValues(String dn, Map<String, Object> newData) throws Exception;

    ManagedData updatePsmValue(String dn, String attrName, Object value) throws Exception;

    ManagedData updatePSM_WithRenameJob(ManagedData mo, Map<String, String> jobDns) throws Exception;

    void updatePsm2RenameJob(String psmDn, String newPsmName, String newModelRdn) throws Exception;

    ManagedData importPSMFrmOutside(ManagedData mo, boolean checkPim) throws Exception;

    ManagedData importVersionMOFrmOutside(VersionDataMO mo) throws Exception;

    ManagedData parseVersionXML(String fileName, boolean showDetail) throws RemoteException;

    void importDCoreRelation(DCoreRoot root, SimpleDCoreRelation r, boolean alterWhenDuplicate) throws Exception;

    void importDCoreRelation(DCoreRoot root, SimpleDCoreRelation r, boolean alterWhenDuplicate, boolean importPackageWhenError) throws Exception;

    List<DCoreCacheNode> getDCoreNodeOfPsm(String psmDn) throws RemoteException, McValidationException, McException;

    DCoreCacheNode getDCoreNodeOfPsm(DCoreRoot root, String folder, String jobName) throws RemoteException, McValidationException, McException;

    /**
     * psmNodes and links are serialized copies on the server. Whatever the server changes in them
     * is not visible through the caller's map or list; only the returned DCoreCacheNode comes
     * back.
     */
    DCoreCacheNode saveOnePSMFlow(DCoreRoot root, String psmDn, Map<String, DCoreCacheNode> psmNodes, List<KeyValuePair> links) throws Exception;

    TJob_Flow getJobOfPool(DCorePool mo) throws Exception;

    Map<DCoreRoot, List<DCoreCacheNode>> getCoreNodeofPsm(String psmRdn) throws Exception;

    Map<String, TJob_Flow> getAllJobofPsm(String psmRdn) throws Exception;

    Set<String> getAllJobNamesofPsm(String psmRdn) throws Exception;

    DCorePool createCorePoolOfPsm(DCoreRoot root, String jobName, ManagedData database) throws Exception;

    T_LJavaScript getT_LJavaBySourceKey(String sourceKey) throws Exception;

    Collection<KeyValuePair> getAllFactorType() throws RemoteException;

    RTConfig getRTConfig() throws RemoteException;

    DfcResStatus getCurrentSysStatus() throws Exception;

    /**
     * The proportion is a primitive float, and getServerAgentProportion reads it back. The
     * signature does not state which range of values is accepted.
     */
    void setServerAgentProportion(float percent) throws Exception;

    float getServerAgentProportion() throws Exception;

    ServerProcessAgentMO getServerProcessAgent() throws RemoteException;

    EnvMO createEnv(String name, String pdn) throws Exception;

    EnvMO createEnv(String name, String pdn, boolean ignoreImport) throws Exception;

    /**
     * The first String is named varName here and className in the three-argument overload. The two
     * forms differ by arity, so the trailing checkPim boolean is what selects the longer one.
     */
    EnvVariable saveEnvVar(String varName, EnvVariable var) throws Exception;

    EnvVariable saveEnvVar(String className, EnvVariable var, boolean checkPim) throws Exception;

    void removeEnv(String rdn) throws Exception;

    void removeEnvVar(String envRdn, String varRdn) throws Exception;

    EnvMO getEnvByPsm(String psmDn, String name, String rdn) throws Exception;

    EnvMO getEnvByPsm(ManagedData psm) throws Exception;

    EnvVariable getEnvVarByRdn(String envRdn, String varName) throws Exception;

    EnvRoot getEnvRoot() throws Exception;

    boolean hasSysEnvVar(String name) throws RemoteException;

    SysEnvVariable getSysEnvVar(String name) throws RemoteException;

    /**
     * getSysEnvVar(String) and getSysEnvVar(Collection<String>) differ in parameter type, so
     * getSysEnvVar(null) does not compile. The Collection form returns a Map keyed by String.
     */
    Map<String, SysEnvVariable> getSysEnvVar(Collection<String> keys) throws RemoteException;

    SysEnvVariable saveSysEnvVar(String rdn, SysEnvVariable var) throws Exception;

    List<SysEnvVariable> getAllSysEnvVars() throws RemoteException, McException;

    DCoreRoot getTmpFlowRoot(String psmDn) throws RemoteException, McValidationException, McException;

    TmpFlowRoot getTmpFlowRootRoot() throws RemoteException;

    DCorePureCache getTmpFlowCache(String rootDn) throws RemoteException, McValidationException, McException, TimeoutException;

    DCoreCacheNode getTmpFlowCacheNode(String nodeDn) throws RemoteException, McValidationException, McException;

    /**
     * saveTmpFlow, saveStreamFlow and saveOneSubject all take a Map<String, DCoreCacheNode> and a
     * List<KeyValuePair>, which are sent by value with the call. This method and saveStreamFlow
     * return the resulting DCoreRoot.
     */
    DCoreRoot saveTmpFlow(DCoreRoot flow, Map<String, DCoreCacheNode> pool, List<KeyValuePair> links) throws Exception;

    List<ManagedData> getChildTmpFlowMos(String pdn) throws RemoteException, McValidationException, McException;

    ManagedData getTmpFlowMo(String pdn) throws RemoteException, McValidationException, McException;

    DCoreRoot getTmpFlowByName(String name) throws Exception;

    List<DCoreRoot> getTmpFlowsByName(String name) throws Exception;

    TmpFlowFolder createTmpFlowFolder(TmpFlowFolder mo) throws RemoteException, Exception;

    DCoreRoot createTmpFlow(DCoreRoot mo) throws RemoteException, Exception;

    void deleteTmpFlow(String pdn) throws Exception;

    SrvProgressIntf<List<SimpleTempFlow>> getAllTmpFlowSimple() throws RemoteException;

    void importTmpFlow(SimpleTempFlow flow) throws Exception;

    SimpleTempFlow getSimpleTmpFlow(DCoreRoot simple) throws RemoteException, McValidationException, McException, TimeoutException;

    void executeTmpFlow(DCoreRoot root) throws Exception;

    /**
     * nodeCount is a primitive int. The one-argument executeTmpFlow is a separate remote method,
     * not a call of this one with a fixed count.
     */
    void executeTmpFlow(DCoreRoot root, int nodeCount) throws Exception;

    void resetTmpFlowErrorNodes(DCoreRoot root, boolean resetAll) throws Exception;

    void resetTmpFlowRunStatus(DCoreRoot root, List<String> nodes) throws Exception;

    void stopRunOneTmpFlow(DCoreRoot root) throws RemoteException, McValidationException, McException;

    DCoreStastic getTmpFlowStastic(DCoreRoot root) throws RemoteException, McValidationException, McException, TimeoutException;

    DCoreRoot getTmpFlowByPoolRDN(String tmpPoolDn) throws RemoteException;

    List<ScheduledFlow> getAllScheduledFlow() throws RemoteException;

    ScheduledFlowRoot getScheduledFlowRoot() throws RemoteException;

    ScheduledFlow getScheduledFlow(String flowName) throws RemoteException;

    ScheduledFlow createScheduledFlow(ScheduledFlow flow) throws Exception;

    ScheduledFlow newScheduledFlowMO(String pdn) throws RemoteException, McValidationException;

    SrvProgressIntf forceChangeOptime(String flowName, long optime) throws Exception;

    ManagedData getFolderOfFlow(String flowDn) throws Exception;

    List<FlowFolder> getChildFlowFolder(String dn) throws Exception;

    List<DCoreRoot> getChildFlowOfParent(ManagedData folder) throws Exception;

    /**
     * Returns a raw List, so its elements are Object and callers must test each with instanceof
     * before casting. getChildFixFlowOrFolder, getChildStreamFlowOrFolder, getChildEFlowOrFolder
     * and getAllFBom have the same raw shape.
     */
    List getChildFlowOrFolder(ManagedData folder) throws Exception;

    /**
     * moveFlow2Folder has three overloads: (String, FlowFolder), (String, FlowFolder, boolean),
     * and further down (String, String, boolean). The last two share an arity, so
     * moveFlow2Folder(dn, null, true) is ambiguous at compile time; cast the null to FlowFolder or
     * String.
     */
    void moveFlow2Folder(String flowDN, FlowFolder folder) throws Exception;

    void moveFlow2Folder(String flowDN, FlowFolder folder, boolean sameNameFolder) throws Exception;

    FlowFolder saveFlowFolder(String name, String pdn, boolean b) throws Exception;

    DCoreRoot importFlow(DCoreRoot mo) throws Exception;

    ProjectRoot getProjectRoot() throws RemoteException, McValidationException, McException;

    List<AmsTask> getAllAmsTasks(String psmName, String user, String pdn) throws Exception;

    void saveAmsTaskRelation(AmsTask task, Set<String> psm) throws Exception;

    List<AmsTaskPsmRelation> getAmsTaskRelation(String dn) throws Exception;

    List<ManagedData> getAmsTaskPsms(String dn) throws Exception;

    CViewRoot getCViewRoot() throws RemoteException;

    List<DCoreStastic> queryViewStastic(CView view) throws Exception;

    List<DCoreStastic> queryViewStastic(CView view, FlowFilter filter) throws Exception;

    /**
     * The overloads take seven, nine and ten parameters. The longer forms add DCoreAdvFilter and
     * OrderByPair, then a NameValuePair. optime is a long and status an int, and the signature
     * leaves their allowed values to the implementation.
     */
    MultiPageResult queryViewCoreData(CView view, DCoreRoot root, long optime, int status, String keyWord, int pageNo, int pageSize) throws Exception;

    MultiPageResult queryViewCoreData(CView view, DCoreRoot root, long optime, int status, String keyWord, DCoreAdvFilter filter, OrderByPair orderBy, int pageNo, int pageSize) throws Exception;

    MultiPageResult queryViewCoreData(CView view, DCoreRoot root, long optime, int status, String keyWord, NameValuePair nv, DCoreAdvFilter filter, OrderByPair orderBy, int pageNo, int pageSize) throws Exception;

    Map<String, Collection<String>> queryViewCoreIndex(CView view, DCoreRoot root, long optime, int status, String keyWord, DCoreAdvFilter filter) throws Exception;

    CView getSystemView() throws RemoteException;

    boolean isSystemView(CView view) throws RemoteException;

    List<CView> getAllCViews() throws RemoteException, McValidationException, McException;

    Set<PsmSimpleObject> getViewPsms(String viewDN) throws RemoteException, McValidationException, McException;

    /**
     * Returns a raw SrvProgressIntf, so the completed value comes back as Object. The whole
     * Set<PsmSimpleObject> is serialized into the request.
     */
    SrvProgressIntf saveCViewFilter(CView view, Set<PsmSimpleObject> data) throws RemoteException;

    boolean isEntityClass(Model model) throws Exception;

    MdaEntity getEntityFromPsm(String psmDn, String className) throws Exception;

    MdaEntity getEntityFromPsm(ManagedData psm, String fullClassName) throws Exception;

    MdaEntity getEntityFromPsm(ManagedData psm, Attribute attr) throws Exception;

    /**
     * Redeclared from a super-interface with the broad Exception, so callers going through dfcIntf
     * must catch Exception. queryFileEntityInstanc below follows the same pattern.
     */
    @Override
    Model getEntityClass(String fullClassName) throws Exception;

    Model getBaseEntityClass() throws RemoteException;

    Set<Model> getAllEntityClass(boolean b) throws Exception;

    Set<KeyValuePair> getAllEntityClassName(boolean b) throws Exception;

    Model createEntityClass(Model model, List<Attribute> attrList) throws Exception;

    Model saveEntityClass(Model parent, List<Attribute> attrList) throws Exception;

    void deleteEntityClass(Model model) throws Exception;

    @Override
    List<FileInfo> queryFileEntityInstanc(FileEntity entity, EnvMO env) throws Exception;

    /**
     * Returns a Pair of column names and rows, each row a List<String>. Cells are text only, as in
     * queryDbData, but the header here is a plain List<String> rather than JdbcMetaInfo.
     */
    Pair<List<String>, List<List<String>>> queryDBEntityInstance(DBDataSourceIntf db, String schema, String tablePrefix) throws Exception;

    List<String> queryTablesFromDB(DBDatasource db, String name) throws Exception;

    List<BasicDBEntity> queryColumnsFromDB(DBDatasource db, String name, String tableName) throws Exception;

    String testCreateAndDropEntity(DBEntity entity, EnvMO env, DBDataSourceIntf ms) throws Exception;

    String verifyPIMUseEntityClass(String fullClassName) throws Exception;

    BackupTask getBackupTask() throws Exception;

    BackupStatusTask getStatusBackupTask() throws Exception;

    void saveBackupTask(BackupTask backupTask, BackupStatusTask backupStatusTask) throws Exception;

    /**
     * Declares Throwable, so a caller must catch or declare Throwable, which includes Error
     * subclasses. The two overloads take BackupTask and BackupStatusTask, so a literal null
     * argument is ambiguous unless one type extends the other.
     */
    void executeBackupByManul(BackupTask backupTask) throws Throwable;

    void executeBackupByManul(BackupStatusTask backupStatusTask) throws Throwable;

    SVRoot getSVRoot() throws Exception;

    Model getSvPsmModel() throws RemoteException, McException;

    List<Model> getAllSvModel() throws Exception;

    ManagedData createSVMO(SVBase mo, String pdn) throws RemoteException, McException;

    List<SVBase> getSVNode(String pdn) throws RemoteException, McValidationException, McException;

    void saveOneSubject(String subjectDn, Map<String, DCoreCacheNode> pool, List<KeyValuePair> links) throws Exception;

    String getMainSVSubjectsOfPool(String nodeDN) throws RemoteException;

    TJob getJobOfPump(String pump) throws RemoteException, TConfigException;

    ManagedData checkoutOnePSM(String subjectDn, String psmDn, boolean simple, String userName) throws Exception;

    void checkoutPSM(Set<String> subjectDns, String externalEditUrl, boolean isSvn, String userName) throws Exception;

    void offlineLockedMo(ManagedData mo, String userName) throws Exception;

    ManagedData onlineLockedMo(ManagedData mo, String userName) throws Exception;

    SVFlowPureCache getCheckoutFlowCache(SVDCoreRoot root) throws Exception;

    ManagedData createSvPSM(ManagedData psmMo, String userName) throws Exception;

    ManagedData updateSvPsm(ManagedData psm, Map<String, MOFMOAttribute> values, String userName) throws Exception;

    SVLink createSvLink(String fromDn, String toDn, String subjectPdn, String userName, String realUUID) throws Exception;

    SVDCorePool createSvDCorePool(SVDCoreRoot flow, String psmName, String userName) throws Exception;

    SVDCoreRoot createSvFlow(String flowName, String pdn, DCoreRoot core) throws Exception;

    ManagedData importSvPSMFrmOutside(ManagedData psmMo, String userName) throws Exception;

    /**
     * checkinSubject and checkinSubjectAsync take identical parameters. The first returns void,
     * and the second returns a raw SrvProgressIntf that must be cast for its value. The two
     * warning flags are positional booleans in the same order in both methods.
     */
    void checkinSubject(String subjectDn, boolean ignoreWarning, boolean ignoreWarning2) throws Exception;

    SrvProgressIntf checkinSubjectAsync(String subjectDn, boolean ignoreWarning, boolean ignoreWarning2) throws Exception;

    void unlockSvPsm(String externalEditUrl, String userName) throws Exception;

    void revertSvPSM(String externalEditUrl, String userName) throws Exception;

    Set<String> getLockedOrgPSM(String pdn) throws Exception;

    Set<String> getLockedOrgFlow(String pdn) throws RemoteException;

    Set<String> getLockedOrgEnv(String pdn) throws Exception;

    Set<String> getLockedOrgEnvVar(String pdn) throws Exception;

    Set<String> getLockedOrgModel(String pdn) throws Exception;

    /**
     * These methods return a Pair of SVModelTag and Model, so the caller unpacks both from one
     * reply. offlineModel and onlineModel return only the tag.
     */
    Pair<SVModelTag, Model> createSvModel(SVSubject subject, Model model, List<Attribute> attrList, String userName) throws Exception;

    Pair<SVModelTag, Model> updateSvModel(SVModelTag tag, Model model, List<Attribute> attrList, String userName) throws Exception;

    Pair<SVModelTag, Model> checkOutSvModel(SVSubject subject, Model parent, String userName) throws Exception;

    Pair<SVModelTag, Model> checkOutSvModel_Exclusive(SVSubject subject, Model parent, String userName) throws Exception;

    SVModelTag offlineModel(SVModelTag tag, String userName) throws Exception;

    SVModelTag onlineModel(SVModelTag tag, String userName) throws Exception;

    Pair<SVModelTag, Model> revertSvModel(SVModelTag tag, String userName) throws Exception;

    void unlockSvModel(SVModelTag tag, String userName) throws Exception;

    SVModelTag getSvModelTag_ByOrgModel(String orgDn, String userName) throws RemoteException, McException;

    List<SVModelTag> getSvModelTag_BySubject(String userName, boolean b) throws Exception;

    List<SVDCoreRoot> getSvFlow(String realUUID) throws Exception;

    List<Model> getSvPsmGroup(String pdn, boolean withChildren) throws Exception;

    Model getSvOriginalModel(String modelRdn) throws RemoteException, McValidationException, McException;

    SvPsmStastic queryPsmStastic(SVSubject subject, Model model, boolean deep) throws RemoteException, McException;

    SVEnvMo checkoutEnvMo(EnvMO mo, SVSubject subject, String userName) throws Exception;

    List<SVEnvMo> getAllLockedEnv(String userName) throws Exception;

    List<SVEnvMo> getAllLockedEnv_Exclusive() throws Exception;

    SVEnvMo updateSvEnvMo(SVEnvMo svmo, String userName) throws Exception;

    void unlockSvEnv(SVEnvMo env, String userName) throws Exception;

    SVEnvMo revertSvEnvMo(SVEnvMo env, String userName) throws Exception;

    SVEnvMo createNewSvEnvMo(String envName, String pdn, SVSubject subject) throws Exception;

    SVEnvVariable checkoutEnvVar(EnvVariable var, SVSubject subject, String userName) throws Exception;

    SVEnvVariable saveSvEnvVar(SVEnvVariable var) throws Exception;

    SVEnvVariable createSvEnvVar(SVEnvVariable var, EnvMO mo, SVSubject svSubject, String userName) throws Exception;

    void unlockSvEnvVar(SVEnvVariable var, String userName) throws Exception;

    SVEnvVariable revertSvEnvVar(SVEnvVariable var, String userName) throws Exception;

    /**
     * Returns a TRuntimeContext. The context argument is serialized, so only the returned context
     * can carry the merge.
     */
    TRuntimeContext mergeEnvRC(TRuntimeContext context, SVEnvMo mo) throws RemoteException;

    List<GuidSearchResult> searchMoByGuid(String keyword, String subjectPdn, boolean fullGuid, boolean systemGuid) throws Exception;

    DCoreRoot getJobFlow(String jobDn) throws RemoteException, McValidationException, McException;

    DCoreRoot getJobFlowByPool(String poolDn) throws RemoteException, McValidationException, McException;

    DCorePureCache getFlowCache(String nodeDn) throws RemoteException, McValidationException, McException, TimeoutException;

    DCoreRoot setFlowPoolSize(String nodeDn, int poolSize) throws Exception;

    DCoreRoot setFlowOptime(String nodeDn, long optime) throws Exception;

    /**
     * The system-flow methods here are keyed by a DCorePeriodic value rather than a DCoreRoot,
     * like getSystemFixedFlow above.
     */
    SrvProgressIntf<List<PsmJobLink>> getSysFlowRelation(DCorePeriodic period) throws RemoteException, McValidationException, McException;

    Set<String> deleteSysFlowUnnecessaryDependence(DCorePeriodic period, String from, String to, boolean withData) throws RemoteException, Exception;

    void importSysFlowRelation(SimpleDCoreRelation imRelation, boolean alterWhenDuplicate, boolean importPackageWhenError) throws Exception;

    Map<String, DCoreCacheNode> getSysFlowCachedNodes(DCorePeriodic period) throws RemoteException;

    void checkPimSuffix(Model parent, String pimSuffix) throws Exception;

    List<String> getMergeDeletedRows(Model parentModel, Model sourceModel, String parentPath) throws Exception;

    long getMergeModifiedRows(Model parent, Model sourceModel, String parentPath) throws Exception;

    List<String> getMergeCreatedRows(Model target, Model source, String parentPath) throws Exception;

    /**
     * Declares only RemoteException and returns a raw SrvProgressIntf. parentPath and mergePkl are
     * plain strings, and both models are sent as serialized copies.
     */
    SrvProgressIntf mergePIM(String parentPath, Model source, Model target, String mergePkl) throws RemoteException;

    List<SvPsmJobBean> prepareSvImportNode(String pdn, boolean checkName, boolean alterWhenDuplicate, Set<PsmJobBean> jobs) throws Exception;

    void changeJob_IfExist(String oldName, String newName) throws Exception;

    String getUserFullName(String simpleName) throws RemoteException, McException;

    /**
     * pageSize comes before pageNo here, the reverse of getChildMos. Because both are ints, a
     * swapped call still compiles and simply requests a different slice.
     */
    MultiPageResult<DCorePoolHistory> queryPoolHistory(String pdn, int pageSize, int pageNo) throws Exception;

    DCoreRoot getFlowByQueueOrGroup(String queueDn) throws Exception;

    List<DCoreQueue> getAllChildQueue(String flowRdn) throws Exception;

    List<DCoreQueue> getChildQueueOfParent(ManagedData parent) throws Exception;

    List<DCQueueGroup> getChildQGroup(String flowRdn) throws Exception;

    Map<String, String> getChildQueueNames(String flowRdn) throws Exception;

    DCoreQueue createDQueue(String name, String pdn, int poolSize, DCQueueGroup group) throws Exception;

    void move2Group(DCoreQueue queue, DCQueueGroup group) throws Exception;

    SrvProgressIntf deleteDQueue(DCoreQueue queue) throws RemoteException;

    void changeQueueOfNode(String nodeDn, String queueName) throws Exception;

    SrvProgressIntf changeQueueOfNodes(String flowName, Set<String> nodeDns, String queueName) throws Exception;

    DCoreQueue updateQueue(String queueName, String newName, int newSize) throws Exception;

    DCoreQueue setQueuePauseOrResume(String queueName, boolean pause) throws Exception;

    void changePoolPriority(String poolName, int priority) throws Exception;

    void changePoolAgent(String poolName, String agentName) throws Exception;

    void changePoolAgent(String poolName, List<String> agentNames) throws Exception;

    SrvProgressIntf changeAllPoolAgent(String poolName, String agentName) throws Exception;

    SrvProgressIntf changeAllPoolAgent(String flowDn, List<String> agents) throws Exception;

    DCQueueStastic queryQueueStastic(String pdn) throws Exception;

    DCQueueGroup importQueueGroup(String flowRdn, DCQueueGroup group, boolean withChild) throws Exception;

    DCoreQueue importQueue(DCoreRoot flow, String queueRdn, DCoreQueue queue, boolean withChild) throws Exception;

    void importQueueList(String flowRdn, String queueRdn, String flowName, boolean withChild) throws Exception;

    /**
     * The whole archive travels as one byte[], so it is held in memory on both ends during the
     * call. The result maps String keys to SrvProgressIntf objects.
     */
    Map<String, SrvProgressIntf> importZipFile(byte[] data) throws Exception;

    Map<String, SrvProgressIntf> importStatusZip(byte[] data) throws Exception;

    /**
     * Both exports return a Pair of a String and a map of progress objects, not the archive bytes.
     */
    Pair<String, Map<String, SrvProgressIntf>> exportZipFile() throws Exception;

    Pair<String, Map<String, SrvProgressIntf>> exportStatusZip(boolean isFull) throws Exception;

    byte[] readAndDeleteFile(String psmName) throws Exception;

    String queryDNForDistingualishString(String dns) throws RemoteException, McException;

    Collection<String> queryRequirementItemFromVersionMO() throws RemoteException, McException;

    /**
     * The two forms differ only by the trailing retry boolean. Both return SrvProgressIntf<?>,
     * whose value must be cast. The key is a plain String argument inside the serialized request.
     */
    SrvProgressIntf<?> commitVersionDifference(List<String> versionDnList, String comment, String manfSecretKey, String userName, String reason) throws Exception;

    SrvProgressIntf<?> commitVersionDifference(List<String> versionDnList, String comment, String manfSecretKey, String userName, String reason, boolean retry) throws Exception;

    SrvProgressIntf<?> clearVersionDB(Collection<String> groupDn) throws RemoteException;

    void clearAllVersionData() throws RemoteException, McException;

    SrvProgressIntf<?> commitVersionToManfServerFromDevServer(byte[] data, VersionActionInfo info) throws RemoteException;

    /**
     * params is Object..., so manfServerCallFunction(f, fn, a, b) sends new Object[]{a, b}. An
     * existing Object[] is passed as the array itself, and a lone null literal becomes a null
     * array rather than a one-element array. Every element must be serializable for the call to
     * marshal.
     */
    Object manfServerCallFunction(String file, String funcName, Object... params) throws Exception;

    /**
     * The tag methods come in paging pairs: getTagLines with countTagLine, and getTagsByTagLine
     * with countTagByTagLine for the same rdn. The list methods take pageNo and pageSize, and the
     * count methods return an int.
     */
    List<ManagedData> getTagLines(int pageNo, int pageSize) throws Exception;

    int countTagLine() throws Exception;

    List<ManagedData> getTagsByTagLine(String rdn, int pageNo, int pageSize) throws Exception;

    int countTagByTagLine(String rdn) throws Exception;

    ManagedData createTagLine(ManagedData mo) throws Exception;

    ManagedData updateTagLine(ManagedData mo) throws Exception;

    void deleteTagLine(String rdn) throws Exception;

    ManagedData getManfServeMO(String rdn) throws Exception;

    DevRoot getDevRoot() throws RemoteException, McValidationException, McException;

    DevBacklog createBacklog(DevBacklog mo) throws Exception;

    List<ManagedData> getDevChildByUser(String pdn, String userName) throws Exception;

    Set<String> getCheckoutBacklogRdn(String userName) throws RemoteException;

    /**
     * Takes NameValuePair<?>, while many other filters here use the raw NameValuePair. Both accept
     * the same argument, but the wildcard form keeps generic type checks in effect.
     */
    MultiPageResult<VersionDataMO> queryChangeList(List<String> orgModelDns, List<String> dnList, NameValuePair<?> filter, OrderByPair orderBy, int pageNo, int pageSize) throws RemoteException, McException;

    List<DevBacklog> getCommitableBacklog(String psmRDN) throws RemoteException, McException;

    SrvProgressIntf<byte[]> exportOneFlowStatus(String flowName) throws RemoteException;

    /**
     * Takes a byte[], the same element type that exportOneFlowStatus yields through its
     * SrvProgressIntf<byte[]>. It returns a raw SrvProgressIntf.
     */
    SrvProgressIntf importOneFlowStatus(DCoreRoot fixRoot, byte[] data) throws Exception;

    DCoreRoot newFixedCoreRootMO(String pdn, DCorePeriodic periodic) throws RemoteException, McValidationException;

    DCoreRoot createFixedFlow(DCoreRoot mo) throws Exception;

    void deleteFlow(String pdn) throws Exception;

    FixFlowFolder saveFixFlowFolder(String name, String pdn, boolean b) throws Exception;

    List getChildFixFlowOrFolder(ManagedData folder) throws Exception;

    List<FixFlowFolder> getChildFixFlowFolder(String dn) throws Exception;

    /**
     * This is the (String, String, boolean) moveFlow2Folder overload, which shares its arity with
     * the (String, FlowFolder, boolean) form above, so a null folder argument must be cast.
     */
    void moveFlow2Folder(String flowDN, String folderDn, boolean sameNameFolder) throws Exception;

    ManagedData moveFolder2Folder(ManagedData folder, String pdn) throws RemoteException, McException;

    Map<String, DFlowRunRecord> queryRunLogFromAgent(Collection<String> guids, long optime) throws Exception;

    /**
     * Pages with pageNo and pageSize, whereas readAgentLastOutput further down takes order and
     * rowCount. Both return MultiPageResult<String>.
     */
    MultiPageResult<String> readWorkerLastOutput(String name, int workerId, int pageNo, int pageSize) throws Exception;

    SysHook getDefaultHookConf(String method) throws RemoteException;

    List<SystemHookMo> getAllHooks() throws RemoteException;

    SystemHookMo updateSysHook(SystemHookMo mo) throws Exception;

    String getColumnPrefix() throws RemoteException;

    /**
     * Returns SshMasterIntf, while getSshAgentIntf further down returns SshAgentIntf for a dn. In
     * both cases the caller receives a stub or a copy depending on whether the returned object is
     * exported.
     */
    SshMasterIntf getMasterIntf() throws RemoteException;

    List<SshAgentMO> getSelectableSshAgents() throws Exception;

    SshAgentMO getSshAgentByName(String name) throws Exception;

    List<SshAgentMO> getAllSshAgents() throws Exception;

    void setSshAgentDisable(String agentRdn, boolean disable) throws Exception;

    void setSshAgentOnline(String agentRdn, boolean enable) throws Exception;

    SshAgentMO createSshAgentMO(SshAgentMO mo) throws Exception;

    void deleteSshAgentMO(String rdn) throws Exception;

    /**
     * rebuildSshAgentMO takes a long optime and returns the SshAgentMO. rebuildSshAgentMOLater
     * takes a user name and returns void, so no agent comes back in its reply.
     */
    SshAgentMO rebuildSshAgentMO(SshAgentMO mo, long optime) throws Exception;

    void rebuildSshAgentMOLater(SshAgentMO mo, String userName) throws Exception;

    SshAgentMO resetAgentDebug(String rdn, boolean isDebug, int port, long optime) throws Exception;

    List<SshAgentStatus> getAllSshAgentStatus() throws RemoteException;

    SshAgentStatus getSshAgentStatus(String rdn) throws RemoteException;

    Map<String, String> getAllAgentNames() throws RemoteException;

    String getSshAgentName(String agentRdn) throws RemoteException;

    String getAgentStack(String rdn, boolean deep) throws Exception;

    MultiPageResult<String> readAgentLastOutput(String rdn, int order, int rowCount) throws Exception;

    void restartSshAgent(String agentRdn, long optime) throws Exception;

    void shutdownSshAgent(String agentRdn, long optime) throws Exception;

    SshAgentMO setSshAgentType(String rdn, String type) throws Exception;

    /**
     * job and context are serialized into the request, and the reply is an RpcRmtLaunchPollerIntf.
     * The four-argument form adds a primitive saveLog flag.
     */
    RpcRmtLaunchPollerIntf remoteExecuteJobOnAgent(String psmDn, TJob job, TRuntimeContext context) throws Exception;

    RpcRmtLaunchPollerIntf remoteExecuteJobOnAgent(String psmDn, TJob job, TRuntimeContext context, boolean saveLog) throws Exception;

    List<JavaProjectMo> getAllJavaProjects() throws RemoteException;

    JavaProjectMo createJavaProject(JavaProjectMo mo) throws Exception;

    void deleteJavaProject(String pdn) throws Exception;

    JavaProjectMo getJavaProjectByName(String projectName) throws RemoteException;

    JavaProjectMo getSystemJavaProject() throws RemoteException;

    JavaProjectMo getTempJavaProject() throws RemoteException;

    JavaProjectMo updateJavaProject(JavaProjectMo mo) throws Exception;

    JavaProjectMo closeJavaProject(String pdn) throws Exception;

    JavaProjectMo openJavaProject(String pdn) throws Exception;

    JavaProjectMo updateProjectDependPlatform(String pdn, boolean includePlatform) throws Exception;

    SrvProgressIntf<byte[]> exportOneJavaProject(JavaProjectMo mo) throws Exception;

    boolean isSystemCode(String fullClassName) throws RemoteException;

    boolean isTempCode(String fullClassName) throws RemoteException;

    JavaCode getJavaCode(String codeDn) throws Exception;

    JavaCode getJavaCode(String projectDn, String fullClassName) throws Exception;

    String getJavaCodeRdn(String projectDn, String fullClassName) throws Exception;

    JavaCode findJavaCode(String projectDn, String codeName, boolean inAllRes) throws Exception;

    String findJavaCodeRdn(String projectDn, String codeName, boolean inAllRes) throws Exception;

    List<JavaCodeMo> searchJavaCode(String projectDn) throws Exception;

    List<JavaCode> getAllCode(String pdn) throws RemoteException;

    JavaCode createJavaCode(JavaCode code) throws Exception;

    JavaCode saveJavaCode(JavaCode code) throws Exception;

    JavaCode saveJavaCode(String projectDn, String fullClassName) throws Exception;

    void importJavaCode(JavaCode code) throws Exception;

    /**
     * deleteJavaCode(String, String) and deleteJavaCode(String, Set<String>) both return boolean.
     * A literal null second argument is ambiguous and must be cast.
     */
    boolean deleteJavaCode(String projectDn, String fullClassName) throws Exception;

    boolean deleteJavaCode(String projectDn, Set<String> fullClassNames) throws Exception;

    Set<String> getAllJavaPackage(String projectDn) throws Exception;

    List<JavaCodeInfo> getChildCode(String projectDn, String parentModel) throws Exception;

    List<ResFileInfo> getChildResFileInfo(String projectDn, String parentModel) throws Exception;

    void rebuildJavaProject(String projectDn) throws Exception;

    /**
     * Returns void and declares only RemoteException, whereas rebuildJavaProject above declares
     * Exception. The Set of class names is sent by value.
     */
    void rebuildJavaCodeLater(String projectDn, Set<String> fullClassNames) throws RemoteException;

    CompileStastic getCompileStastic(String projectDn, String methodSrc) throws Exception;

    List<LvProblem> compileSingleCode(JavaCode code, boolean useJavaClassPool) throws Exception;

    List<CodeDeclareInfo> querySyntaxTree(JavaCode code) throws Exception;

    Map<String, Object> searchClassInCode(JavaCode code, String className, int pos) throws Exception;

    /**
     * final on an interface method parameter has no effect on callers or implementers, because an
     * implementing method may declare the parameter non-final. The Map<String, Object> results,
     * here and in searchClassInCode, need a cast for each value.
     */
    Map<String, Object> searchMethodField(JavaCode code, final String methodName, int pos) throws Exception;

    List<ClassNameInfoExt> searchClassInfo(String fullClassName, boolean searchAll, int searchType) throws RemoteException;

    CodeDeclareInfo searchDeclaration(JavaCode code, String fullClassName, int searchType) throws Exception;

    SrvProgressIntf<List<CodeDeclareInfo>> searchSyntaxReference(JavaCode code, String fullClassName, int searchType) throws Exception;

    SrvProgressIntf<List<CodeDeclareInfo>> searchTextInCode(String fullClassName, String text) throws Exception;

    CodeDeclareInfo getCurrentMethodDec(JavaCode code, int type) throws Exception;

    SrvProgressIntf<CodeDeclareInfo> searchCallHierarchy(String text, String codeDn, CodeDeclareInfo info) throws RemoteException;

    CodeDeclareInfo getSyntaxBindingType(JavaCode code, int type) throws Exception;

    CodeDeclareInfo getSyntaxMeaning(JavaCode code, int type) throws Exception;

    /**
     * Returns RmtLaunchPollerIntf, a different type from the RpcRmtLaunchPollerIntf that
     * remoteExecuteJobOnAgent returns. isDebug is a primitive flag.
     */
    RmtLaunchPollerIntf startDebugJava(JavaCode code, String projectDN, boolean isDebug) throws Exception;

    List<JavaFolderMo> getJavaFolders(String projectDn) throws Exception;

    JavaFolderMo getJavaFolder(String projectDn, String name) throws Exception;

    JavaFolderMo createJavaFolder(String projectDn, String name) throws Exception;

    void deleteJavaFolder(String dn) throws Exception;

    JavaFolderMo updateJavaFolder(JavaFolderMo folder) throws Exception;

    CompileStastic getFolderCompileStastic(String dn) throws Exception;

    List<LvProblem> getCompileProblems(String rdn, String synTree) throws Exception;

    boolean hasJarFiles(String pdn) throws RemoteException, McException;

    List<JarFileMo> getJarFiles(String pdn) throws Exception;

    void addJarFile(JarFileMo mo) throws Exception;

    JarFileMo getJarFile(String pdn, String jarName) throws RemoteException, McException;

    void removeJarFile(String jarDn) throws Exception;

    void importResFile(ResourceFileMo mo) throws Exception;

    void addResFile(ResourceFileMo mo) throws Exception;

    void removeResFile(String jarDn) throws Exception;

    void renameResFile(String rdn, String newFileName) throws Exception;

    JPluginMo exportProject2Plugin(String projectDn, JPluginMo ppMo, boolean b) throws Exception;

    byte[] exportProject2BinZip(String rdn, boolean withData) throws Exception;

    void setDependProject(JavaProjectMo mo, List<String> projectNames) throws Exception;

    void importDepend_ByName(JavaProjectMo mo, List<String> projectNames) throws Exception;

    List<String> getDependProjects(JavaProjectMo project) throws Exception;

    JPluginMo getPluginByName(String pluginName) throws Exception;

    /**
     * Both methods return a long. getPluginTagID takes no argument, and publishPlugin takes an
     * rdn.
     */
    long getPluginTagID() throws Exception;

    long publishPlugin(String rdn) throws Exception;

    JPluginRoot getPluginRoot() throws Exception;

    List<JPluginMo> getAllPlugin() throws Exception;

    JPluginMo createPlugin(JPluginMo plugin) throws Exception;

    void deletePlugin(String pluginName) throws Exception;

    JPluginMo updatePlugin(JPluginMo mo) throws Exception;

    List<JarFileMo> getAllPluginJarFiles() throws Exception;

    List<JarFileMo> getPluginJarFiles(String pluginName) throws Exception;

    void addPluginJarFile(JarFileMo mo) throws Exception;

    void removePluginJarFile(String jarDn) throws Exception;

    /**
     * Follows the same varargs rule as manfServerCallFunction. mo is a bare Object, so it too must
     * be serializable or exported to be sent.
     */
    Object callFunction(Object mo, String fieldName, Object... param) throws Exception;

    MultiPageResult<VersionDataMO> querySvnChangeList(List<String> orgModelDns, List<String> dnList, NameValuePair<?> filter, OrderByPair orderBy, int pageNo, int pageSize) throws RemoteException, McException;

    SrvProgressIntf cleanAndRevertSVN() throws Exception;

    SrvProgressIntf rebuildSvnBase(String from) throws Exception;

    SrvProgressIntf synchronizeSvnBase(String from, String commentFlag) throws Exception;

    /**
     * Takes a List of rdns with a user name, a message and withData, and returns a raw
     * SrvProgressIntf.
     */
    SrvProgressIntf commitDiff2SVN(List<String> rdns, String userName, String commitMessage, boolean withData) throws Exception;

    boolean isSvnEnable() throws RemoteException;

    List<SVNLogEntryExt> querySvnHistoryList(ManagedData baseMo) throws Exception;

    /**
     * getHistoryVersion accepts either an SVNLogEntryExt or a primitive long revision.
     * getHistoryVersion(mo, null) selects the SVNLogEntryExt form, because null cannot convert to
     * long.
     */
    ManagedData getHistoryVersion(ManagedData baseMo, SVNLogEntryExt partner) throws Exception;

    ManagedData getHistoryVersion(ManagedData baseMo, long partnerRevision) throws Exception;

    SrvProgressIntf<byte[]> exportHistoryPackage(long revision) throws Exception;

    SrvProgressIntf clearSvnVersionDB(Collection<String> rdns) throws RemoteException;

    void clearAllSvnVersionData() throws RemoteException, McException;

    DCoreRoot newStreamFlow(String dn) throws Exception;

    List<ManagedData> getChildStreamFlowMos(String fileName) throws RemoteException, McValidationException, McException;

    StreamFlowRoot getStreamFlowRootRoot() throws RemoteException;

    DCoreRoot getStreamFlowByName(String name) throws Exception;

    List<DCoreRoot> getStreamFlowsByName(String name) throws Exception;

    DCoreRoot createStreamFlow(DCoreRoot mo) throws RemoteException, Exception;

    void deleteStreamFlow(String fileName) throws Exception;

    DCoreRoot saveStreamFlow(DCoreRoot flow, Map<String, DCoreCacheNode> pool, List<KeyValuePair> links) throws Exception;

    StreamFlowFolder createStreamFlowFolder(StreamFlowFolder mo) throws Exception;

    StreamFlowFolder saveStreamFlowFolder(String name, String pdn, boolean b) throws Exception;

    List getChildStreamFlowOrFolder(ManagedData folder) throws Exception;

    List<StreamFlowFolder> getChildStreamFlowFolder(String dn) throws Exception;

    DCorePureCache getStreamFlowCache(String nodeDn) throws Exception;

    SparkTaskMO createSparkTask(SparkTaskMO mo) throws Exception;

    SparkTaskMO updateSparkTask(SparkTaskMO mo) throws Exception;

    void deleteSparkTask(String dn) throws Exception;

    SparkTaskMO querySparkTask(String dn) throws Exception;

    SparkTaskMO querySparkTaskByPool(String dn, String poolDn) throws Exception;

    /**
     * querySparkTaskByPool(String, String) returns one SparkTaskMO, while
     * querySparkTaskByPool(String) returns a List. Java allows the different return types because
     * the parameter lists differ.
     */
    List<SparkTaskMO> querySparkTaskByPool(String poolDn) throws Exception;

    DFPatternRoot getDFPRoot() throws RemoteException;

    DFP getRootDFP(String dn) throws Exception;

    List<DFP> getWildRootDfp(boolean withData) throws Exception;

    List<DFP> getChildDFP(String pdn, boolean withData) throws Exception;

    List<DFP> getAllChildDFP(String pdn) throws Exception;

    DFP createDFPattern(DFP mo) throws Exception;

    DFP updateDFPattern(DFP mo) throws Exception;

    PSMRef createPsmRef(String psmDN, String pdn) throws Exception;

    PsmMirror createPsmMirror(String psmDN, String pdn) throws Exception;

    DFPCache getDfpCache(String dn) throws Exception;

    List<String> getDfpSequencList(String pdn) throws Exception;

    boolean isDfpLeaf(String dfpRdn) throws RemoteException, McException;

    int getChildDfpCount(String dfpRdn) throws RemoteException, McException;

    void saveDFPattern(String dfpDn, DFPCache dfpCache) throws Exception;

    void deleteDFPattern(String dfpDn) throws Exception;

    /**
     * mapDFPattern2Flow comes with and without withData, and both forms return a raw
     * SrvProgressIntf.
     */
    SrvProgressIntf mapDFPattern2Flow(String dfpDn, String flowName) throws Exception;

    SrvProgressIntf mapDFPattern2Flow(String dfpDn, String flowName, boolean withData) throws Exception;

    Set<String> getDfpSource(String dfpDn, String jobName) throws Exception;

    Set<String> getDfpTarget(String dfpDn, String jobName) throws Exception;

    Set<String> getDfpFirst(String dn, boolean b) throws Exception;

    Set<String> getCorePoolWithDFP(String corePoolDn, MOKey key, boolean isCorePool) throws Exception;

    String getSourceDfpOfPsm(String psmSourceDfpRdn) throws Exception;

    DFP copyDFP(DFP mo, DFP target, boolean isMove) throws Exception;

    /**
     * moKeys and links are Collections sent by value, and target is a DFP. The Map<String, Object>
     * result mixes value classes that callers must check.
     */
    Map<String, Object> copy2DFP(Collection<MOKey> moKeys, Collection<DfpLink> links, DFP target) throws Exception;

    Map<String, Integer> queryDfpStatus(DfpKey key, String realDN) throws Exception;

    MultiPageResult<DfpStatus> queryDfpDetailStatus(MOKey key, String mo, boolean isProcessing, int pageNo, int pageSize) throws Exception;

    int getPsmCopiesCount(String psmDN, String dfpDn) throws Exception;

    List<PSMKey> getPsmCopies(String psmDN, String dfpDn) throws Exception;

    void clearDfpCache(String dfpDn, boolean withData) throws Exception;

    DFP importDfpMo(DFP mo) throws Exception;

    void importDfpLink(String dfpDn, List<DfpLinkExt> links) throws Exception;

    DFP getDfpByName(String name) throws Exception;

    DFPCache rebuildDfpCache(String dfpDn) throws Exception;

    List<ScheduleTaskMo> getAllScheduleTask() throws RemoteException;

    void setTaskActive(String rdn, boolean active) throws Exception;

    void executeScheduleTask(String pdn) throws Exception;

    void forceStopTask(String pdn, boolean force) throws Exception;

    Set<Model> getAllCmpStreamClass(boolean withData) throws Exception;

    Model saveCmpStreamClass(Model model, List<Attribute> attrList) throws Exception;

    Model getCmpStreamClassByName(String name) throws Exception;

    Model getBaseCmpStreamClass() throws Exception;

    void generateDfpMeta(String dfpDn) throws Exception;

    Map<String, List<CmpVerifyResult>> queryDfpVerifyResult(String dfpDn) throws Exception;

    void verifyDfpMetaConfig(String dfpDn, boolean withData) throws Exception;

    CmpLibRoot getCmpRoot() throws RemoteException;

    boolean isComponent(String dn) throws RemoteException, McException;

    List<ManagedData> getFolderChild(String pdn) throws Exception;

    void moveMo2Folder(String cmpDN, String pdn, boolean sameName) throws Exception;

    FolderMo getFolderOfMo(String cmpDN) throws Exception;

    void deleteFolderAndMove(String dn, String pdn) throws Exception;

    CmpFolder saveCmpFolder(String name, String pdn, boolean b) throws Exception;

    DfpFolder saveDfpFolder(String name, String pdn, boolean b) throws Exception;

    JsonMap prepareDfpContext(String rdn) throws RemoteException, McException;

    String calcGlobalTableName(String flowRdn, String poolName, String iName, String pcName, long optime) throws Exception;

    CmpIOConf getGlobalIOConfig() throws RemoteException;

    CStreamData getCmpOutput(String rdn, String pcName) throws Exception;

    /**
     * Spelled getOrGenrateAccessIOName. It takes the same five String keys as getAccessIOName and
     * removeAccessIOName, plus an IOParam. Every access-name method from here to
     * removeAccessIOName declares DataProcessException with RemoteException.
     */
    Key2SaveData getOrGenrateAccessIOName(String dfpRdn, String psmRdn, String flowRdn, String poolRdn, String jobName, IOParam ioParam) throws DataProcessException, RemoteException;

    Key2SaveData getAccessIOName(String dfpRdn, String psmRdn, String flowRdn, String poolRdn, String jobName) throws DataProcessException, RemoteException;

    /**
     * getAccessIONames(String), (Date) and (NameValuePair<?>) share arity one, so
     * getAccessIONames(null) is ambiguous. The remaining String forms take two, three and four
     * arguments: startWith and filter, then flowRdn, then jobName. A Date argument is sent as a
     * copy.
     */
    List<Key2SaveData> getAccessIONames(String dfpRdn) throws DataProcessException, RemoteException;

    List<Key2SaveData> getAccessIONames(Date time) throws DataProcessException, RemoteException;

    List<Key2SaveData> getAccessIONames(String startWith, String filter) throws DataProcessException, RemoteException;

    List<Key2SaveData> getAccessIONames(String startWith, String filter, String flowRdn) throws DataProcessException, RemoteException;

    List<Key2SaveData> getAccessIONames(String startWith, String filter, String flowRdn, String jobName) throws DataProcessException, RemoteException;

    List<Key2SaveData> getAccessIONames(NameValuePair<?> filter) throws DataProcessException, RemoteException;
    /**
     * removeAccessIONames mirrors the lookup overloads. It has one-argument Date, NameValuePair<?>
     * and String forms, so a null argument is again ambiguous, followed by String forms that grow
     * from dfpRdn up to poolRdn. Each returns a List<Key2SaveData>.
     */
    List<Key2SaveData> removeAccessIONames(Date time) throws DataProcessException, RemoteException;
    List<Key2SaveData> removeAccessIONames(NameValuePair<?> filter) throws DataProcessException, RemoteException;
    List<Key2SaveData> removeAccessIONames(String dfpDn) throws DataProcessException, RemoteException;
    List<Key2SaveData> removeAccessIONames(String dfpRdn, String psmRdn) throws DataProcessException, RemoteException;
    List<Key2SaveData> removeAccessIONames(String dfpRdn, String psmRdn, String flowRdn) throws DataProcessException, RemoteException;
    List<Key2SaveData> removeAccessIONames(String dfpRdn, String psmRdn, String flowRdn, String poolRdn) throws DataProcessException, RemoteException;

    /**
     * Takes all five keys and returns a single Key2SaveData rather than a List.
     */
    Key2SaveData removeAccessIOName(String dfpRdn, String psmRdn, String flowRdn, String poolRdn, String jobName) throws DataProcessException, RemoteException;


    FBomRoot getFBomRoot() throws RemoteException;

    FBom getFBomByName(String name) throws RemoteException, McException;

    FBomFolder saveFBomFolder(String name, String pdn, boolean b) throws Exception;

    List getAllFBom() throws Exception;

    void compileCheckChildFBom(String pdn) throws Exception;

    /**
     * params is Object..., so invokeFBom(name, method) with no further arguments sends an empty
     * array, and each element passed must be serializable.
     */
    Object invokeFBom(String fbomName, String methodName, Object... params) throws Exception;

    EFlowRoot getEFlowRoot() throws RemoteException;

    EFlowMo getEFlowByName(String flowName) throws RemoteException, McException;

    List getChildEFlowOrFolder(ManagedData folder) throws Exception;

    List<EFlowMo> getWildRootEFlow() throws Exception;

    EFlowMo newEFlowMO(String pdn) throws RemoteException, McException;

    EFlowMo createEFlow(EFlowMo flow) throws Exception;

    EFlowMo updateEFlow(EFlowMo flow) throws Exception;

    void deleteEFlow(String dn) throws Exception;

    EFlowPureCache getEFlowCache(String dn) throws Exception;

    EFlowPureCache getEFlowCacheWithOutUpdateUserData(String dn) throws Exception;

    void forceReloadEFlowCache(String dn) throws Exception;

    List<EFlowMo> queryEFlowListOfCenter(String center, boolean isActive) throws RemoteException, McException;

    int getTotalCount(String key) throws Exception;

    EFlowStastic queryEFlowStastic(String key) throws Exception;

    boolean isFlowLocked(String flowName) throws RemoteException;

    boolean isEFlowSwitching(String flowName) throws Exception;

    boolean isFlowTerminating(String flowName) throws Exception;

    int queryENodeStatus(String eFlowDn, String eNodeDn) throws Exception;

    /**
     * Declares RemoteException, McException and Exception. For callers, Exception subsumes the
     * other two.
     */
    Map<String, Integer> queryEFlowStatus(String eFlowDn, Collection<String> eNodeDns) throws RemoteException, McException, Exception;

    /**
     * queryEFlowNodeData takes eight parameters, and queryEFlowHistoryNodeData adds a long optime
     * after core for nine. Both end in pageNo and pageSize and return
     * MultiPageResult<DCoreCacheNode>.
     */
    MultiPageResult<DCoreCacheNode> queryEFlowNodeData(EFlowMo core, int status, String keyword, NameValuePair filter, DCoreAdvFilter advFilter, OrderByPair orderBy, int pageNo, int pageSize) throws Exception;

    MultiPageResult<DCoreCacheNode> queryEFlowHistoryNodeData(EFlowMo core, long optime, int status, String keyword, NameValuePair filter, DCoreAdvFilter advFilter, OrderByPair orderBy, int pageNo, int pageSize) throws Exception;

    SrvProgressIntf updateEFlowQueueBatch(String eFlowDn, Set<String> eNodeDns, String queueDn, boolean setActive) throws Exception;
    
    SrvProgressIntf updateEFlowPriorityBatch(String eFlowDn, Set<String> eNodeDns, int priority, boolean setActive) throws Exception;
    
    /**
     * autoRetryTime is a primitive int and cannot be null, while entries of the boxed Map<String,
     * Integer> can carry null values. The Set of node dns is sent by value.
     */
    SrvProgressIntf updateEFlowResourceBatch(String eFlowDn, Set<String> eNodeDns, Map<String, Integer> priority, int autoRetryTime, boolean setActive) throws Exception;
    
    void updateEFlowResource(String rootPSMDn, String nodeDn, Map<String, Integer> priority, int autoRetryTime) throws Exception;

    EFlowMo updateEFlow_ChangeCenter(String eFlowDn, String centerDn) throws Exception;
    
    EFlowMo updateEFlow_SetActiveSuspend(String eFlowDn, boolean isActive) throws Exception;
    
    List<EFlowQueue> getAllChildEFlowQueue(String flowRDN) throws Exception;
    
    EFlowQueue createEFlowQueue(String name, String flowRDN, int size, DCQueueGroup group) throws Exception;
    
    EFlowQueue updateEFlowQueue(String queueRDN, String name, int size, boolean updateRunning) throws Exception;
    
    EFlowQueue suspendEFlowQueue(String queueRDN, boolean suspend) throws Exception;
    
    void deleteEFlowQueue(EFlowQueue queue) throws Exception;
    
    DCQueueStastic queryEFlowQueueStastic(String queueDN) throws Exception;
    
    SrvProgressIntf<List<EFlowLinkInfo>> getAllEFlowRelation(EFlowMo root) throws Exception;
    
    /**
     * Returns both the SshAgentMO and its SshAgentIntf in one Pair for the given flow and node
     * dns.
     */
    Pair<SshAgentMO, SshAgentIntf> allocSshAgent(String eFlowDn, String eNodeDn) throws Exception;
    
    SshAgentIntf getSshAgentIntf(String agentDn) throws RemoteException;
    
    boolean isServerProcess(String eFlowDn) throws RemoteException;

    SshAgentMO updateSshFlowCenterConfig(SshAgentMO mo) throws Exception;
    
    /**
     * optime here is an org.mvel2 OpTime object, not the long used by setFlowOptime and
     * getEFlowOptime, so it is serialized with the call.
     */
    void startEFlow(String eFlowDn, OpTime optime) throws Exception;
    
    void terminateEFlow(String eFlowDn, boolean feedbackCancelResult) throws Exception;
    
    void terminateEFlowNodes(String eFlowDn, Collection<String> eNodeDns, long maxWaitTime) throws Exception;
    
    /**
     * The two switchEFlowPeriodic overloads take a long or an EFlowSwitchInfo.
     * switchEFlowPeriodic(dn, null) selects the EFlowSwitchInfo form, because null cannot be a
     * long.
     */
    void switchEFlowPeriodic(String eFlowDn, long nextOptime) throws Exception;
    
    void switchEFlowPeriodic(String eFlowDn, EFlowSwitchInfo info) throws Exception;
    
    long getEFlowOptime(String eFlowDn) throws Exception;
    
    long getEFlowAppOptime(String eFlowDn) throws Exception;

    String getEFlowNodeTrace(String nodeDn) throws Exception;
    
    /**
     * Pages with index and columnCount rather than pageNo and pageSize.
     */
    MultiPageResult<HistoryRow> queryEFlowHistory(String eFlowDn, Collection<String> eNodeDns, int index, int columnCount) throws Exception;

    Map<String, HistoryRow> queryEFlowHistoryRowMap(String eFlowDn, Collection<String> sources, long start, long end) throws Exception;
    
    List<FlowAndNode> getFlowAndNodeOfPsm(String psmDn) throws RemoteException, McValidationException, McException;
    
    List<FlowAndNode> getFlowAndNodeOfPsm(String eFlowRDN, int index) throws Exception;
    
    Set<PsmMirror> getMirrorPsm(String eFlowDn) throws RemoteException, McValidationException, McException;

    Set<String> getMirrorFlowNode(String eNodeDn) throws RemoteException, McValidationException, McException;

    /**
     * Unlike saveFlowContext, these four methods return the EFlowMo, so the caller receives the
     * stored flow in the same reply.
     */
    EFlowMo saveEFlowContext(String eFlowDn, JsonMap context) throws Exception;
    
    EFlowMo saveEFlowContext(String eFlowDn, JsonMap context, CmpIOConf ioConf) throws Exception;
    
    EFlowMo saveEFlowContext(String eFlowDn, String key, String value) throws Exception;
    
    EFlowMo removeEFlowContext(String eFlowDn, String key) throws Exception;

    void resetAllEFlowNodes(String eFlowDn, String eNodeDN, boolean priority) throws Exception;
    
    void resetEFlowNodes(String eFlowDn, Collection<String> eNodeDns, String userName) throws Exception;
    
    void resetEFlowAllDependNodes(String eFlowDn, String eNodeDn) throws Exception;
    
    void suspendEFlowNodes(String eFlowDn, Collection<String> eNodeDns, String userName) throws Exception;
    
    void ignoreEFlowNode(String eFlowDn, String eNodeDn, String userName) throws Exception;
    
    void deleteEFlowNodes(String eFlowDn, Collection<String> eNodeDns) throws Exception;
    
    MultiPageResult<EFlowStastic> queryAllEFlowStastic(String eFlowDn, int index, int pageSize) throws Exception;
    
    /**
     * Overloads queryEFlowStastic(String) with a List<String> and a boolean. The return types
     * differ, EFlowStastic versus List<EFlowStastic>, which Java allows because the parameter
     * lists differ.
     */
    List<EFlowStastic> queryEFlowStastic(List<String> eFlowDns, boolean mfsn) throws Exception;
    
    int getEFlowTotalNodes(String eFlowDn) throws Exception;
    
    ServerRPCIntf getRpcByUUID(String nodeDn, String failAction) throws Exception;
    
    void changeENodeAgent(String agentUUID, String eNodeDn) throws Exception;
    
    /**
     * changeENodeAgent and changeWholeEFlowAgent each overload String against List<String> in the
     * same position, so a null there is ambiguous. changeENodeAgent returns void in both forms,
     * and changeWholeEFlowAgent returns a raw SrvProgressIntf in both.
     */
    void changeENodeAgent(String agentUUID, List<String> eNodeDns) throws Exception;
    
    SrvProgressIntf changeWholeEFlowAgent(String agentUUID, List<String> eFlowDns) throws Exception;
   
    SrvProgressIntf changeWholeEFlowAgent(String agentUUID, String eFlowRDN) throws Exception;
    
    EFlowFolder saveEFlowFolder(String eFlowFolderDn, String folderRdn, boolean nocache) throws Exception;
    
    boolean isAllEFlowSuspend() throws RemoteException, McException;
    
    SrvProgressIntf<byte[]> exportEFlowStatus(String eFlowDn) throws RemoteException;
    
    EFlowMo importEFlow(EFlowMo mo) throws Exception;
    
    DCoreCacheNode getEFlowCacheNode(String nodeDn) throws Exception;

    /**
     * queryENodeFlow has a (String, String, boolean) form and a (String, Collection<String>,
     * Collection<String>) form, told apart by the third parameter's type. All four queries here
     * return EFlowPureCache.
     */
    EFlowPureCache queryENodeFlow(String eFlowDn, String fromDn, boolean contextMO) throws Exception;

    EFlowPureCache queryENodeSource(String eFlowDn, String toDn, boolean contextMO) throws Exception;

    EFlowPureCache queryENodeTarget(String eNodeDn, String nodeDn, boolean contextMO) throws Exception;

    EFlowPureCache queryENodeFlow(String eFlowDn, Collection<String> fromDn, Collection<String> toDn) throws Exception;

    ServerRPCIntf getEFlowNodeRpc(String nodeDn) throws Exception;

    Map<Long, ThreadStackInfo> getEFlowNodeThreadStacks(String nodeDn) throws Exception;
    
    EFlowQueue importEQueue(EFlowMo root, String flowRDN, EFlowQueue queue, boolean sameNameReplace) throws Exception;
    
    void importEQueueList(String flowRDN, String fileName, String queueGroupDn, boolean withRelation) throws Exception;
    
    DCQueueGroup importEQueueGroup(String rootRDN, DCQueueGroup group, boolean sameNameReplace) throws Exception;
    
    /**
     * Returns the node priorities as a Map<String, Integer>. updateEFlowNode_Priority below
     * changes one node, taking a primitive int.
     */
    Map<String, Integer>  queryEFlowAllPriority(String eFlowDn) throws RemoteException, McException;
    
    void updateEFlowNode_Priority(String nodeDn, int priority) throws Exception;
    
    EFlowNodeMo findENodeByName(String flowName, String nodeName) throws Exception;
    
    String findENodeRdnByName(String flowName, String nodeName) throws Exception;
    
    SrvProgressIntf<byte[]> exportEFlowHistory(String eFlowDn) throws RemoteException;
    
    SrvProgressIntf importEFlowHistoryZip(String eFlowDn, byte[] buffer) throws Exception;
    
    Model saveSCmpModel(Model model, Model parent, String name, List<Attribute> attrList) throws Exception;

    boolean isSqlComponent(String fullName) throws RemoteException, McException;

    List<SqlVar> prepareEnvVariableForSQL(String envRdn) throws RemoteException;

    UdfRoot getUdfRoot() throws RemoteException;

    List<UdfMo> getChildUdf(String library, String key) throws RemoteException, McException;

    Set<String> getAllUdfLibrary() throws RemoteException;

    List<SqlFuncInfo> getUdfInfoList(Set<String> include) throws RemoteException, McException;

    UdfMo getUdfByName(String library, String funcName) throws RemoteException, McException;

    UdfLibrary getUdfLibByName(String library) throws RemoteException, McException;

    /**
     * ignoreNew is a primitive flag. The udf argument is sent as a copy, so the returned UdfMo is
     * the one to keep.
     */
    UdfMo saveUdf(String library, UdfMo udf, boolean ignoreNew) throws Exception;

    List<UdfMo> loadDefaultUdf() throws RemoteException, McException;
    
    /**
     * The CmpMeta argument is serialized, so the server fills its own copy. Use the returned
     * CmpMeta rather than the one passed in.
     */
    CmpMeta queryMetaFromDB(DBDataSourceIntf mo, String queryString, CmpMeta meta) throws Exception;
    
    List<ResPoolInfo> queryAllResourcePool() throws RemoteException;

    List<ResourceMo> getAllResourceMos() throws RemoteException, McValidationException;

    void deleteResourceMo(String resName) throws RemoteException, McException;

    ResourceMo createResourceMo(ResourceMo resource) throws Exception;

    ResourceMo updateResourceSize(String name, int max) throws Exception;

    ResourceMo updateResourceMo(ResourceMo resource) throws Exception;

    ResourceMo importResourceMo(ResourceMo resource) throws Exception;

    /**
     * checkoutResource returns a String, and checkinResource takes one named resourceUniqueKey.
     * The types do not bind the two, so the caller must keep the returned string to pass back.
     * ResourceException is declared only on checkout.
     */
    String checkoutResource(ResInfo res) throws RemoteException, ResourceException;

    void checkinResource(String resourceUniqueKey) throws RemoteException;

    /**
     * Both methods return Map<String, Integer>. With boxed values, get on a missing key returns
     * null, not zero, so unboxing that result directly throws NullPointerException.
     */
    Map<String, Integer> queryFreeResource() throws RemoteException;

    Map<String, Integer> prepareFreeResource() throws RemoteException;

    /**
     * EFlowMgr.NodeResource is a member type of EFlowMgr, named through its outer class because
     * only EFlowMgr is imported.
     */
    List<EFlowMgr.NodeResource> exportEFlowResource(String rootPsmName) throws RemoteException, McException;

    Set<String> convertResourceName(Set<String> resources) throws RemoteException;

    Map<String, Integer> convertResRdnMap(Map<String, Integer> resources) throws RemoteException;

    List<EFlowBranchMo> getEFlowBranchs(String flowDn) throws Exception;

    EFlowBranchMo createFlowBranch(EFlowMo flow, String branchName, long optime) throws Exception;

    SrvProgressIntf<EFlowBranchMo> importBranchContent(EFlowBranchMo mo, Set<String> nodes, long start, long end) throws Exception;

    /**
     * MultiPageResult<Long> holds boxed long values, and pageNo and rowCount select the page.
     */
    MultiPageResult<Long> queryHistoryOptimes(String flowName, int pageNo, int rowCount) throws Exception;

    List<GTableMo> getAllGTable() throws RemoteException, McValidationException;

    List<PIMETableHeader> getGTableHeaderByUuid(String uuid) throws RemoteException, McValidationException;

    /**
     * startMsTrack takes a long checkTime, and stopMsTrack takes nothing. isTrackMonitorStarted
     * below returns the state as a boolean.
     */
    void startMsTrack(long checkTime) throws Exception;

    void stopMsTrack() throws Exception;
    
    DBDataSourceIntf getMsTrackDB() throws RemoteException;

    MultiPageResult<MsTrackBean> queryMsTrack(boolean leftAlign, int index, int rowCount) throws Exception;

    /**
     * queryTrackData overloads MsFilterReqList against MsFilterReq, with different return types,
     * Map<String, Object> and Object. A null argument is ambiguous unless one type extends the
     * other.
     */
    Map<String, Object> queryTrackData(MsFilterReqList req) throws Exception;

    Object queryTrackData(MsFilterReq req) throws Exception;

    boolean isTrackMonitorStarted() throws Exception;

    void deleteAlarmBatch(Set<String> unaffectedNodes) throws Exception;
    
    /**
     * SqlExpression is an org.nutz.dao type passed by value, so the concrete expression object
     * must be serializable for the call to marshal. deleteAlarmWhere returns an int, and
     * queryMsAlarm pages with index and rowCount.
     */
    int deleteAlarmWhere(SqlExpression where) throws Exception;

    MultiPageResult<MsAlarmBean> queryMsAlarm(SqlExpression filter, int index, int rowCount) throws Exception;

    /**
     * Declared as LinkedHashMap rather than Map, so the reply keeps insertion order; a
     * LinkedHashMap is rebuilt in the same order when deserialized. Keys use the raw Comparable
     * and values Number, so callers cast each entry. ALARM_STASTIC_KEY is a member type of
     * MsCenterMgr.
     */
    LinkedHashMap<Comparable, Number> queryMsAlarmStastic(MsCenterMgr.ALARM_STASTIC_KEY key, int maxRow) throws Exception;

    MsRegRoot getMsRegRoot() throws RemoteException;

    Map<String, MsRegEntryInfo> getAllMsEntry() throws RemoteException, McException;

    /**
     * Takes two lists of different element types, paths and agentNames, in one call. Nothing in
     * the types ties an element of one list to an element of the other.
     */
    void setMsRegAgents(String fullModelName, List<MsRegAgentPath> paths, List<String> agentNames) throws RemoteException, McException;

    void setRegImplement(String fullName, String implTag) throws Exception;

    /**
     * value is a bare Object, so it must be serializable to be sent.
     */
    void setMsRegistAttribute(String fullModelName, String attrName, Object value) throws Exception;
    
    void setRegRestfulPerm(String fullModelName, String perm) throws Exception;

    /**
     * ignoreWhenExist is a String, not a boolean, so it travels as text, while port is a primitive
     * int.
     */
    MsExternalAgent createExtendAgent(String host, int port, String ignoreWhenExist) throws Exception;

    void deleteExtendAgent(String host) throws Exception;

    /**
     * deleteExtendAgent(host) and deleteExtendAgent(host, port) differ by arity, and each is a
     * separate remote method.
     */
    void deleteExtendAgent(String host, int port) throws Exception;
}
