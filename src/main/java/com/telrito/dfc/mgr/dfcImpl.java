/*
 * Serves as the server-side RMI object through which clients reach model data, PIM and PSM models,
 * fixed, temporary, stream and event flows, agents, environments, Java projects, data-flow
 * patterns, resources and micro-service registry entries. getInstance creates a single instance
 * lazily, and the private constructor hands it to RmiFactory for export, so remote calls arrive on
 * that one object. Nearly every method forwards to a manager singleton such as BaseMgr, mdaMgr,
 * FlowMgr, EFlowMgr, CheckoutMgr, EnvMgr, JavaProjectMgr or DFPatternMgr and returns that
 * manager's result unchanged. Long jobs are started through asynCallFunction, which calls a method
 * by name on another thread and gives the client a progress object to poll. The only state held
 * here is the instance, two lazily filled package RDN strings and an atomic counter that limits
 * how many client database queries run at once.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.Pair;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.EFlow.EFlowCenterCallBackIntf;
import com.telrito.dfc.mgr.etl.Exception.TConfigException;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.gardian.GuardianIntf;
import com.telrito.gardian.mgr.AgentCache;
import com.telrito.gardian.mgr.AgentStatus;
import com.telrito.gardian.mgr.MasterMgr;
import com.telrito.gardian.mgr.WorkerStatus;
import com.telrito.jmxfw.util.rmi.RmiFactory;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.telrito.sm_lm.common.SMAPIUtils;
import com.telrito.sm_lm.common.sm.inf.SMException;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.ServerNotActiveException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.SubjectView.SVBase;
import modeldef.com.telrito.dfc.mda.PIMRoot;
import modeldef.com.telrito.dfc.physical.AgentMO;
import modeldef.com.telrito.dfc.physical.AgentWorker;
import modeldef.com.telrito.dfc.physical.DBDatasource;
import modeldef.com.telrito.dfc.physical.PhysicalBase;
import com.telrito.aplication.FtpServerMgr;
import com.telrito.client.util.CmnEvent.CmnThreadPoolInfo;
import com.telrito.common.DataStructure.FTPConfig;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.EventNotify.EvtPollerIntf;
import com.telrito.common.util.EventNotify.RmtEventListener;
import com.telrito.common.util.ReleaseInfoParser;
import com.telrito.common.util.ServerRPC.RunLog;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.ServerRPC.ThreadStackInfo;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.javac.ClassNameInfo;
import com.telrito.common.util.javac.CodeUtil;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfParser;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfig;
import com.telrito.dfc.mgr.env.Env;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.dfc.mgr.env.FunctionWrapper;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.dfc.mgr.resource.DfcResStatus;
import com.telrito.dfc.mgr.resource.DfcResourceMgr;
import com.telrito.dfc.mgr.resource.ResConf;
import com.telrito.model.mgr.BackupUtil;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Comparator;
import java.util.TreeSet;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.TmpFlowFolder;
import modeldef.com.telrito.dfc.datacore.TmpFlowRoot;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;
import org.mvel2.OpTime;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.dfc.SubjectView.CheckoutMgr;
import com.telrito.dfc.SubjectView.SVFlowPureCache;
import com.telrito.dfc.SubjectView.SvModelMgr;
import com.telrito.dfc.backup.BackupMgr;
import com.telrito.dfc.backup.BackupStatusTask;
import com.telrito.dfc.backup.BackupTask;
import com.telrito.dfc.mgr.CustomizeView.CViewMgr;
import com.telrito.dfc.mgr.CustomizeView.FlowFilter;
import com.telrito.dfc.mgr.EFlow.EFlowMgr;
import com.telrito.dfc.mgr.dcore.SimpleDCoreRelation;
import com.telrito.dfc.mgr.entity.DBEntity;
import com.telrito.dfc.mgr.entity.DBEntityFactory;
import com.telrito.dfc.mgr.entity.EntityClassMgr;
import com.telrito.dfc.mgr.entity.EntityRule;
import com.telrito.dfc.mgr.entity.EntityRuleMgr;
import com.telrito.dfc.mgr.entity.FileEntity;
import com.telrito.dfc.mgr.entity.MdaEntity;
import com.telrito.dfc.mgr.loadingMgr.DBLockMgr;
import com.telrito.dfc.mgr.loadingMgr.RmtLock;
import com.telrito.dfc.mgr.mda.AmsTask;
import com.telrito.dfc.mgr.mda.AmsTaskMgr;
import com.telrito.dfc.mgr.mda.PsmSimpleObject;
import com.telrito.dfc.mgr.tempFlow.SimpleTempFlow;
import com.telrito.model.inf.usertype.convertor.MOConvertor;
import com.telrito.model.inf.versave.VersionDataMO;
import com.project.gui.common.DBDataSourceIntf;
import com.project.gui.common.FileInfo;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVModelTag;
import modeldef.com.telrito.dfc.customizePsmView.CView;
import modeldef.com.telrito.dfc.customizePsmView.CViewRoot;
import modeldef.com.telrito.dfc.mda.AmsTaskPsmRelation;
import modeldef.com.telrito.project.ProjectRoot;
import org.mvel2.debug.RmtDebugClientListener;
import org.mvel2.rmtLaunch.RemoteLaunchClientIntf;
import org.mvel2.rmtLaunch.RemoteLaunchHost;
import org.mvel2.rmtLaunch.RmtLaunchPackage;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;
import com.telrito.common.util.DNParser;
import com.telrito.dfc.SubjectView.SvPsmJobBean;
import com.telrito.dfc.SubjectView.SvPsmStastic;
import com.telrito.dfc.mgr.importExport.RecoveryMgr;
import com.telrito.sm_lm.common.sm.inf.Users;
import java.sql.Connection;
import java.util.ArrayList;
import modeldef.com.telrito.dfc.EFlow.EFlowQueue;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvVariable;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVPSM;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePoolHistory;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.physical.SshAgentMO;
import com.telrito.common.util.MOMsgUtil;
import com.telrito.dfc.SubjectView.DevMgr;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.mgr.dataFlow.DFlowRunRecord;
import com.telrito.model.versionTrans.VersionActionInfo;
import com.telrito.model.versionTrans.VersionControlImpl;
import com.telrito.sshAgent.SshMasterMgr;
import com.project.gui.common.ClientObjectFactory;
import java.rmi.Remote;
import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRoot;
import modeldef.com.telrito.dfc.datacore.FixFlowFolder;
import modeldef.com.telrito.dfc.datacore.FlowFolder;
import modeldef.com.telrito.dfc.datacore.ScheduledFlow;
import modeldef.com.telrito.dfc.datacore.ScheduledFlowRoot;
import modeldef.com.telrito.dfc.mda.PIMFolder;
import modeldef.com.telrito.env.EnvRoot;
import modeldef.com.telrito.env.SysEnvVariable;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.common.util.javac.CompileStastic;
import com.telrito.common.util.javac.LvProblem;
import com.telrito.dfc.mgr.SystemHook.SysHook;
import com.telrito.dfc.mgr.SystemHook.SysHookMgr;
import com.telrito.dfc.mgr.javaDev.ClassNameInfoExt;
import com.telrito.dfc.mgr.javaDev.JPluginMgr;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.telrito.dfc.mgr.javaDev.JavaCodeInfo;
import com.telrito.dfc.mgr.javaDev.JavaProjectMgr;
import com.telrito.dfc.mgr.javaDev.ResFileInfo;
import com.telrito.dfc.mgr.javaDev.RmtJobLaunchHost;
import com.telrito.model.inf.MDConstants;
import com.telrito.sshAgent.AgentDeployTool;
import com.telrito.sshAgent.SshAgentCache;
import com.telrito.sshAgent.SshAgentIntf;
import com.telrito.sshAgent.SshAgentStatus;
import java.io.Serializable;
import java.util.TreeMap;
import modeldef.com.telrito.dfc.System.SystemHookMo;
import modeldef.com.telrito.dfc.javaDev.JPluginMo;
import modeldef.com.telrito.dfc.javaDev.JPluginRoot;
import modeldef.com.telrito.dfc.javaDev.JarFileMo;
import modeldef.com.telrito.dfc.javaDev.JavaFolderMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;
import org.mvel2.rmtLaunch.RpcRmtLaunchPollerIntf;
import com.common.svn.tools.SVNLogEntryExt;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ZipUtils;
import com.telrito.dfc.mgr.DFlowPattern.DFPCache;
import com.telrito.dfc.mgr.DFlowPattern.DFPatternMgr;
import com.telrito.dfc.mgr.DFlowPattern.DfpLink;
import com.telrito.dfc.mgr.DFlowPattern.MOKey;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.mgr.svn.SvnMgr;
import com.telrito.lc.LcMgrEx;
import com.telrito.sshAgent.SshMasterIntf;
import java.io.File;
import modeldef.com.telrito.dfc.DFlowPattern.DFPatternRoot;
import modeldef.com.telrito.dfc.datacore.StreamFlowFolder;
import modeldef.com.telrito.dfc.datacore.StreamFlowRoot;
import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.dfc.javaDev.JavaCodeMo;
import modeldef.com.telrito.dfc.javaDev.ResourceFileMo;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.physical.SparkTaskMO;
import com.telrito.common.dataprocess.DataProcessException;
import com.telrito.common.dataprocess.data.Key2SaveData;
import com.telrito.common.dataprocess.impl.MetaMgrImpl;
import com.telrito.common.dataprocess.meta.IOParam;
import com.telrito.common.util.JsonMap;
import com.telrito.dfc.mgr.DFlowPattern.DfpKey;
import com.telrito.dfc.mgr.DFlowPattern.DfpLinkExt;
import com.telrito.dfc.mgr.DFlowPattern.DfpStatus;
import com.telrito.dfc.mgr.DFlowPattern.PSMKey;
import com.telrito.dfc.mgr.EFlow.EFlowPureCache;
import com.telrito.dfc.mgr.EFlow.EFlowStastic;
import com.telrito.dfc.mgr.EFlow.ENodeRunInfo;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CmpMgr;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.component.CmpVerifyResult;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.Date;
import modeldef.com.telrito.dfc.DFlowPattern.DfpFolder;
import modeldef.com.telrito.dfc.EFlow.EFlowRoot;
import modeldef.com.telrito.dfc.FolderMo;
import modeldef.com.telrito.dfc.component.CmpFolder;
import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.dfc.component.CmpLibRoot;
import modeldef.com.telrito.dfc.datacore.ScheduleTaskMo;
import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.FBomFolder;
import modeldef.com.telrito.dfc.mda.FBomRoot;
import modeldef.com.telrito.dfc.mda.PSMRef;
import modeldef.com.telrito.dfc.mda.PsmMirror;
import alarm.service.AlarmMgr;
import com.telrito.dfc.mgr.EFlow.EFlowCache;
import com.telrito.dfc.mgr.EFlow.EFlowLinkInfo;
import com.telrito.dfc.mgr.EFlow.EFlowSwitchInfo;
import com.telrito.dfc.mgr.EFlow.HistoryRow;
import com.telrito.dfc.mgr.entity.DBEntityUtil;
import com.telrito.dfc.mgr.entity.DBTableCreater;
import com.telrito.dfc.mgr.entity.EntityUtil;
import com.telrito.model.mgr.MDMgr;
import modeldef.alarm.model.MDAlarm;
import modeldef.com.telrito.dfc.EFlow.EFlowFolder;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.physical.ServerProcessAgentMO;
import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.IResultset;
import com.telrito.dfc.gui.component.JdbcMetaInfo;
import com.telrito.dfc.mgr.component.CmpMeta;
import com.telrito.dfc.mgr.disCache.ActionListDirtyException;
import com.telrito.dfc.mgr.disCache.DCacheAction;
import com.telrito.dfc.mgr.disCache.DCacheMap;
import com.telrito.dfc.mgr.disCache.DCacheService;
import com.telrito.dfc.mgr.pimTable.PIMETableHeader;
import com.telrito.dfc.mgr.res.ResInfo;
import com.telrito.dfc.mgr.res.ResMgr;
import com.telrito.dfc.mgr.res.ResPoolInfo;
import com.telrito.dfc.mgr.res.ResourceException;
import com.telrito.dfc.mgr.sqlComponent.SqlFuncInfo;
import com.telrito.dfc.mgr.sqlComponent.SqlVar;
import com.telrito.dfc.microService.MsCenterConf;
import com.telrito.dfc.microService.MsCenterMgr;
import com.telrito.dfc.microService.MsRegAgentPath;
import com.telrito.dfc.microService.MsRegEntryInfo;
import com.telrito.dfc.microService.bean.MsAlarmBean;
import com.telrito.dfc.microService.bean.MsTrackBean;
import com.telrito.dfc.microService.track.filter.MsFilterReq;
import com.telrito.dfc.microService.track.filter.MsFilterReqList;
import com.telrito.nio.crpc.CRpcServer;
import com.telrito.common.util.NodePath;
import com.telrito.dfc.SubjectView.GuidSearchResult;
import com.telrito.dfc.SubjectView.GuidMgr;
import com.telrito.model.inf.MDRelationShipIntf;
import modeldef.com.telrito.dfc.SubjectView.SVRoot;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCorePool;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVLink;
import modeldef.com.telrito.dfc.datacore.FixedFlowRoot;
import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import modeldef.com.telrito.dfc.EFlow.EFlowBranchMo;
import modeldef.com.telrito.dfc.mda.GTableMo;
import modeldef.com.telrito.dfc.mda.ResourceMo;
import modeldef.com.telrito.dfc.mda.UdfLibrary;
import modeldef.com.telrito.dfc.mda.UdfMo;
import modeldef.com.telrito.dfc.mda.UdfRoot;
import modeldef.com.telrito.ms.MsExternalAgent;
import modeldef.com.telrito.ms.MsRegRoot;
import org.nutz.dao.util.cri.SqlExpression;
/**
 * Implements both dfcIntf and EFlowCenterCallBackIntf, so callers of either interface reach this
 * same exported object. It extends RemoteObject rather than UnicastRemoteObject, so it is not
 * exported on construction by the superclass; the constructor exports it explicitly through
 * RmiFactory.
 */
public class dfcImpl extends RemoteObject implements dfcIntf, EFlowCenterCallBackIntf {

	/**
	 * Log category for warnings written from this class, such as the worker restart message.
	 * doExportOneProject writes the same text as a literal rather than reading this constant, so
	 * renaming the constant alone does not change its log lines.
	 */
	public static final String LOG = "Client RMI Operation" ;// 日志输出的类别，方便在日志中查询RMI端操作

	/**
	 * Holds the lazily created singleton. It is read and written only inside the synchronized
	 * getInstance, so concurrent first calls build at most one instance.
	 */
	private static dfcImpl intance = null;

	/**
	 * Declared because RemoteObject is Serializable; keep the value unchanged so that serialized
	 * forms stay compatible with existing peers.
	 */
	private static final long serialVersionUID = -2751700510949095965L;

	/**
	 * Creates and exports the instance on the first call and returns the stored one afterwards. A
	 * RemoteException from the export is logged as fatal and rethrown as an unchecked
	 * RuntimeException, so callers need no checked handling. intance then stays null, and the next
	 * call attempts the export again.
	 */
	public static synchronized dfcImpl getInstance() {

		if (intance == null) {
			try {
				intance = new dfcImpl();
			} catch (RemoteException e) {
				ToolUtilities.fatal("DFCImpl", e);
				throw new RuntimeException("Failed to init DFC impl : ", e);
			}
		}

		return intance;
	}

	@Override
	public DBDatasource getMainDB() {
		return dfcMgr.getInstance().getMainDB();
	}

	// 导出为RMI远程对象
	private dfcImpl() throws RemoteException {
		// Hands the instance to RmiFactory for export while it is still under construction, before
		// getInstance has stored it. A failure surfaces as the RemoteException that getInstance
		// converts.
		RmiFactory.getInstance().UnicastRemoteObject(this);
	}

	@Override
	public void ping() throws RemoteException {
		// 空操作，主要用于检测RMI连接是否正常
		// 如果方法的执行不抛出异常，则表示连接正常
		ToolUtilities.isDebug();
	}

	/**
	 * Delegates the session check to the SM session operator manager on every call; no result is
	 * cached here.
	 */
	@Override
	public boolean isValid(String sessionKey) throws RemoteException, SMException, McException {
		return SMAPIUtils.getSessionOperatorMgr().isValid(sessionKey);
	}

	/**
	 * Returns the server property stored under sKey, read straight from MppContext on each call.
	 */
	@Override
	public String getServerConfig(String sKey) throws RemoteException {
		return MppContext.getProperty(sKey);
	}

	/**
	 * Asks RmiFactory for the host of the client behind the current remote call.
	 * ServerNotActiveException is what RMI raises when the current thread is not serving a remote
	 * call.
	 */
	@Override
	public String getClientHostByRmi() throws ServerNotActiveException {
		return RmiFactory.getInstance().getClientHost();
	}

	@Override
	public List<PhysicalBase> getPhysicalNode(String spdn) throws McValidationException, McException {
		return dfcMgr.getInstance().getPhysicalNode(spdn);
	}

	/**
	 * Loads the object through BaseMgr. When the result is a Model, mdaMgr sets its user
	 * properties before it is returned, so Model results from getMo, getMo_WithoutRef and
	 * getMo_WithError all carry them. Other managed data is returned as loaded.
	 */
	@Override
	public ManagedData getMo(String srdn) throws McValidationException, McException {
		ManagedData mo = BaseMgr.getInstance().getMo(srdn);
		if (mo instanceof Model)
			mdaMgr.getInstance().setModelUserProp((Model) mo);
		return mo;
	}

	/**
	 * Applies the same Model post-processing as getMo, but loads through BaseMgr.getMo_WithoutRef
	 * instead.
	 */
	@Override
	public ManagedData getMo_WithoutRef(String srdn) throws McValidationException, McException {
		ManagedData mo = BaseMgr.getInstance().getMo_WithoutRef(srdn);
		if (mo instanceof Model)
			mdaMgr.getInstance().setModelUserProp((Model) mo);
		return mo;
	}

	/**
	 * Goes through getMo, so a Model result still gets its user properties. Returns null when no
	 * object is found or when the object is not a NamedMO.
	 */
	@Override
	public String getMoName(String srdn) throws McValidationException, McException {
		ManagedData mo = getMo(srdn);
		if (mo != null && mo instanceof NamedMO)
			return ((NamedMO) mo).getName();
		return null;
	}

	@Override
	public ManagedData getBriefPsm(String rdn) throws McValidationException, McException {
		return mdaMgr.getInstance().getBriefPsm(rdn);
	}

	/**
	 * Raises the calling thread to maximum priority, loads the object through getMo, and passes it
	 * to BaseMgr.getSimpleMoData with isNeedByteArray and a fixed true as the remaining arguments.
	 */
	@Override
	public ManagedData getSimpleMo(String srdn, boolean isNeedByteArray) throws RemoteException, McValidationException, McException {
		setMaxPriority();
		return BaseMgr.getSimpleMoData(getMo(srdn), isNeedByteArray, true);
	}

	@Override
	public MOFMOAttribute getMoAttrValue(String srdn, String attrName) throws McValidationException, McException {
		return BaseMgr.getInstance().getMoAttrValue(srdn, attrName);
	}

	@Override
	public AttachObject getMoAttachObject(String srdn, String attrName) throws McValidationException, McException {
		return BaseMgr.getInstance().getMoAttachObject(srdn, attrName);
	}

	@Override
	public ManagedData createMo(ManagedData mo) throws Exception {
		return BaseMgr.getInstance().createMo(mo);
	}

	@Override
	public List<MDEnum> getAllEnum() throws McException {
		return BaseMgr.getInstance().getAllEnum();
	}

	/**
	 * The one-argument form passes ignoreVersion as false to BaseMgr.saveEnum; the overload below
	 * lets the caller choose.
	 */
	@Override
	public MDEnum saveEnum(MDEnum enum1) throws McException {
		return BaseMgr.getInstance().saveEnum(enum1, false);
	}

	@Override
	public MDEnum saveEnum(MDEnum enum1, boolean ignoreVersion) throws McException {
		return BaseMgr.getInstance().saveEnum(enum1, ignoreVersion);
	}

	@Override
	public void deleteEnum(MDEnum enum1, boolean ignoreVersion) throws Exception {
		BaseMgr.getInstance().deleteEnum(enum1, ignoreVersion);
	}

	@Override
	public MDEnum getEnumByName(String enumName) throws McException {
		return BaseMgr.getInstance().getEnumByName(enumName);
	}

	@Override
	public MDEnum getEnumByRDN(String sEnumID) throws McException {
		return BaseMgr.getInstance().getEnumByRDN(sEnumID);
	}

	/**
	 * Opens a connection with getMoMgr, which also records a loading with LoadingMgr, and closes
	 * it in finally even when MDUtil.getEumn throws.
	 */
	@Override
	public MDEnum getEumn(String psmRDN, String attrName) throws McException {
		MDMgrConn moMgr = getMoMgr();
		try {
			return MDUtil.getEumn(moMgr, psmRDN, attrName);
		} finally {
			releaseMoMgr(moMgr);
		}
	}

	@Override
	public NamedMO saveNamedMo(NamedMO mo, boolean ignoreVersion) throws Exception {
		return BaseMgr.getInstance().saveNamedMo(mo, ignoreVersion);
	}

	@Override
	public ManagedData updateMo(ManagedData mo) throws Exception {
		return BaseMgr.getInstance().updateMo(mo);
	}

	@Override
	public void deleteMo(String sRDN) throws Exception {
		BaseMgr.getInstance().deleteMo(sRDN);
	}

	@Override
	public int getChildCount(String sPDN) throws McValidationException, McException {
		return BaseMgr.getInstance().getChildCount(sPDN);
	}

	@Override
	public List<String> getChildDNs(String sPDN) throws McValidationException, McException {
		return BaseMgr.getInstance().getChildDNs(sPDN);
	}

	@Override
	public List<ManagedData> getChildMos(String sPDN) throws McValidationException, McException {
		return BaseMgr.getInstance().getChildMos(sPDN);
	}

	@Override
	public List<ManagedData> getChildMos(String RDN, String className, NameValuePair nv, OrderByPair orderBy, int start, int count) throws McException {
		return BaseMgr.getInstance().getChildMos(RDN, className, nv, orderBy, start, count);
	}

	@Override
	public List<ManagedData> getMOList(String className, NameValuePair nv, OrderByPair orderBy, int start, int count) throws RemoteException,
			McException {
		return BaseMgr.getInstance().getMOList(className, nv, orderBy, start, count);
	}

	@Override
	public ManagedData createPhyMO(PhysicalBase mo) throws McException {
		return dfcMgr.getInstance().createPhyMO(mo);
	}

	@Override
	public Set<MDBase> getTargetModel(String modelRDN) throws McValidationException, McException {
		return mdaMgr.getInstance().getTargetModel(modelRDN);
	}

	@Override
	public T_LJavaScript getDefaultStartConditionETL() throws Exception {
		return FlowMgr.getDefaultStartConditionETL();
	}

	/**
	 * Uses the same FlowMgr.getCachedNode lookup that getDCoreCacheNode(String) uses for pools, so
	 * both entries see the same cache.
	 */
	@Override
	public DCoreCacheNode getTmpFlowCacheNode(String srdn) throws McValidationException, McException {
		return FlowMgr.getInstance().getCachedNode(srdn);
	}

	/**
	 * Returns the node from FlowMgr's cache, or otherwise the result of getTmpFlowCacheNode. A
	 * null result means neither lookup found the RDN.
	 */
	@Override
	public DCoreCacheNode findDCoreNode_IncludeTmpFlow(String poolNodeRdn) throws McValidationException, McException {
		DCoreCacheNode dcoreNode = FlowMgr.getInstance().getCachedNode(poolNodeRdn);
		if (dcoreNode != null)
			return dcoreNode;
		return getTmpFlowCacheNode(poolNodeRdn);
	}

	/**
	 * Searches through the static DCoreCache.searchTargetNodes, so no particular flow cache is
	 * chosen first, unlike getAllDCoreTargets below, which starts from the cache of the flow that
	 * owns sourceRdn.
	 */
	@Override
	public List<DCoreCacheNode> getDCoreTargets(String sourceRdn) throws RemoteException {
		return DCoreCache.searchTargetNodes(sourceRdn);
	}

	@Override
	public List<DCoreCacheNode> getDCoreSource(String targetRdn) throws RemoteException {
		return DCoreCache.searchSourceNodes(targetRdn);
	}

	/**
	 * Finds the cache of the flow that holds sourceRdn. Returns null when there is no cache, when
	 * the cache gives no pair, or when the node list is null or empty, so an empty result is never
	 * sent to the caller. A non-empty result is rewrapped in a new Pair holding the same two
	 * lists.
	 */
	@Override
	public Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> getAllDCoreTargets(String sourceRdn) {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheByPool(sourceRdn);
		if (cache == null)
			return null;
		Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> pair = cache.getAllTargets(sourceRdn);
		if (pair == null || ToolUtilities.isCollectionEmpty(pair.left))
			return null;
		else
			return new Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>>(pair.left, pair.right);
	}

	/**
	 * Same null rules as getAllDCoreTargets, but walks upstream sources through the cache's
	 * getAllSource.
	 */
	@Override
	public Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> getAllDCoreSource(String targetRdn) {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheByPool(targetRdn);
		if (cache == null)
			return null;
		Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> pair = cache.getAllSource(targetRdn);
		if (pair == null || ToolUtilities.isCollectionEmpty(pair.left))
			return null;
		else
			return new Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>>(pair.left, pair.right);
	}

	/**
	 * Same null rules as getAllDCoreSource, but asks the cache for direct sources only.
	 */
	@Override
	public Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> getDirectSource(String targetRdn) {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheByPool(targetRdn);
		if (cache == null)
			return null;
		Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>> pair = cache.getDirectSource(targetRdn);
		if (pair == null || ToolUtilities.isCollectionEmpty(pair.left))
			return null;
		else
			return new Pair<List<DCoreCacheNode>, List<DCoreSimpleLink>>(pair.left, pair.right);
	}

	@Override
	public List<DCoreCacheNode> getDCoreNodeOfPsm(String srdn) throws McValidationException, McException {
		return mdaMgr.getInstance().getCoreOfPsm(srdn);
	}

	@Override
	public ManagedData createSVMO(SVBase mo, String user) throws RemoteException, McException {
		return svMgr.getInstance().createSViewMO(mo, user);
	}

	@Override
	public List<SVBase> getSVNode(String spdn) throws RemoteException, McValidationException, McException {
		return svMgr.getInstance().getSVNode(spdn);
	}

	@Override
	public void saveOneSubject(String subjectRDN, Map<String, DCoreCacheNode> allNodes, List<KeyValuePair> allPipes) throws Exception {
		svMgr.getInstance().saveOneSubject(subjectRDN, allNodes, allPipes);
	}

	// 返回一个工程或者视图当中的主要监控对象
	@Override
	public String getMainSVSubjectsOfPool(String poolRDN) {
		return svMgr.getInstance().getMainSVSubjectsOfPool(poolRDN);
	}

	@Override
	public TJob getJobOfPump(String pumpRDN) throws RemoteException, TConfigException {
		return svMgr.getInstance().getJobOfPump(pumpRDN);
	}

	/**
	 * Logs a warning before anything else. A waitStopTimeout of zero or less selects
	 * forceRestartWorker, which receives only waitStartTimeout. Any positive value selects
	 * safeRestartWorker with both timeouts. For example, 0 and 30000 force a restart with a start
	 * wait of 30000, while 5000 and 30000 use the stop-then-start path.
	 */
	@Override
	public void restartAgentWorker(AgentWorker worker, long waitStopTimeout, long waitStartTimeout) throws Exception {
		ToolUtilities.warning(LOG, "Force to reboot agent worker : " + worker);
		if (waitStopTimeout <= 0) {// 强制重启
			MasterMgr.getInstance().forceRestartWorker(worker, waitStartTimeout);
		} else {
			MasterMgr.getInstance().safeRestartWorker(worker, waitStopTimeout, waitStartTimeout);

		}
	}

	/**
	 * Fails with a message when AgentCache has no guardian for the agent's RDN. Unless
	 * isForceIgnoreVersionCheck is true, a false result from checkWorkerVersion aborts with a
	 * message that includes the current worker version. Otherwise forceUpgradeAll runs with the
	 * same flag, and the version string it returns is passed back to the caller.
	 */
	@Override
	public String upgradeAgent(AgentMO agent, boolean isForceIgnoreVersionCheck) throws Exception {
		GuardianIntf gudIntf = AgentCache.getInstance().getGuardian(agent.getRDN());
		if (gudIntf == null) {
			throw new Exception(SrvRes.getString("Can't connect to") + " " + agent);
		}
		if (!isForceIgnoreVersionCheck && !gudIntf.checkWorkerVersion()) {// 已经是最新版本了，不用升级
			throw new Exception(SrvRes.getString("Is newest version. Need not upgrade.") + "\n" + SrvRes.getString("Version") + " : "
					+ gudIntf.getWorkerVersion());
		}

		String newVer = gudIntf.forceUpgradeAll(isForceIgnoreVersionCheck);
		return newVer;
	}

	/**
	 * Like the other agent and worker status reads here, this raises the thread's priority before
	 * reading the cache.
	 */
	@Override
	public List<AgentMO> getAllAgents() throws Exception {
		setMaxPriority();
		return AgentCache.getInstance().getAgentMos();
	}

	@Override
	public List<AgentStatus> getAllAgentStatus() {
		setMaxPriority();
		return AgentCache.getInstance().getAllAgentStatus();
	}

	@Override
	public List<WorkerStatus> getWorkerStatus(String agentRDN, boolean isNeedSysInfo) {
		setMaxPriority();
		return MasterMgr.getInstance().getWorkerStatus(agentRDN, isNeedSysInfo);
	}

	/**
	 * worker is the numeric worker index under agentRDN; isOnlyBlocked is passed through to
	 * MasterMgr to select which stacks are included.
	 */
	@Override
	public String getWorkerStack(String agentRDN, int worker, boolean isOnlyBlocked) throws Exception {
		setMaxPriority();
		return MasterMgr.getInstance().getWorkerStack(agentRDN, worker, isOnlyBlocked);
	}

	@Override
	public Model createModel(Model model, String pimFolder, List<Attribute> attributeList) throws Exception {
		return mdaMgr.getInstance().createModel(model, pimFolder, attributeList);
	}

	@Override
	public void deleteModel(Model model) throws Exception {
		mdaMgr.getInstance().deleteModel(model);
	}

	/**
	 * Raises thread priority, then lists the models of fullPackage under modelRDN as mdaMgr
	 * returns them.
	 */
	@Override
	public Map<String, Model> getAllModelsOfPackage(String fullPackage, String modelRDN) throws Exception {
		setMaxPriority();
		return mdaMgr.getInstance().getAllModelsOfPackage(fullPackage, modelRDN);
	}

	/**
	 * Uses the fixed package name com.telrito.dfc.mda and the RDN of the PIM root model, and goes
	 * through getAllModelsOfPackage, so it also raises thread priority.
	 */
	@Override
	public Map<String, Model> getAllPIMModel() throws Exception {
		return getAllModelsOfPackage("com.telrito.dfc.mda", getPIMRootModel().getRDN());
	}

	@Override
	public List<Attribute> getMoAttrList(String moRDN) throws RemoteException, McValidationException, McException {
		return mdaMgr.getInstance().getMoAttrList(moRDN);
	}

	@Override
	public MultiPageResult getBriefPsmByModel(String sClassName, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos, int PageSize)
			throws Exception {
		return mdaMgr.getInstance().getBriefPsmByModel(sClassName, nvQuery, orderBy, iStartPos, PageSize);
	}

	@Override
	public MultiPageResult getBriefMoDataByModelRdn(String modelRdn, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos, int PageSize)
			throws Exception {
		return mdaMgr.getInstance().getBriefPsmByModelRdn(modelRdn, nvQuery, orderBy, iStartPos, PageSize);
	}

	@Override
	public MultiPageResult getBriefPsmByModelRdns(Collection<String> sModelRdns, NameValuePair nvQuery, OrderByPair orderBy, int iStartPos,
			int PageSize) throws Exception {
		return mdaMgr.getInstance().getBriefPsmByModelRdns(sModelRdns, nvQuery, orderBy, iStartPos, PageSize);
	}

	@Override
	public MultiPageResult getMoDataByModel(String className, NameValuePair nvQuery, OrderByPair orderBy, int startPos, int PageSize)
			throws Exception {
		return mdaMgr.getInstance().getMoDataByModel(className, nvQuery, orderBy, startPos, PageSize);
	}

	@Override
	public MultiPageResult getMoDataByModel(Model model, boolean isNeedByteArray, NameValuePair nvQuery, OrderByPair orderBy, int startPos,
			int PageSize) throws Exception {
		return mdaMgr.getInstance().getMoDataByModel(model, isNeedByteArray, nvQuery, orderBy, startPos, PageSize);
	}

	@Override
	public MultiPageResult getMoDataByModel(String className, boolean isNeedByteArray, NameValuePair nvQuery, OrderByPair orderBy, int startPos,
			int PageSize) throws Exception {
		return mdaMgr.getInstance().getMoDataByModel(className, isNeedByteArray, nvQuery, orderBy, startPos, PageSize);
	}

	@Override
	public MultiPageResult getMoDataByModel(Model model, NameValuePair nvQuery, OrderByPair orderBy, int startPos, int PageSize) throws Exception {
		return mdaMgr.getInstance().getMoDataByModel(model, nvQuery, orderBy, startPos, PageSize);
	}

	@SuppressWarnings({ "unchecked" })
	@Override
	public MultiPageResult<String> getMoRDNsByClass(String className, NameValuePair nvQuery, OrderByPair orderBy, int startPos, int PageSize)
			throws Exception {
		return mdaMgr.getInstance().getMoRDNsByClass(className, nvQuery, orderBy, startPos, PageSize);
	}

	@Override
	public List<Attribute> getModelAttrList(String modelRDN) throws RemoteException, McValidationException, McException {
		return mdaMgr.getInstance().getModelAttrList_NoClone(modelRDN);
	}

	@Override
	public PIMRoot getPIMRoot() throws Exception {
		return mdaMgr.getInstance().getPIMRoot();
	}

	@Override
	public MDBase newMoByModel(String modelRDN) throws RemoteException, McException {
		return mdaMgr.getInstance().newMoByModel(modelRDN);
	}

	@Override
	public MDBase newMoByModel(Model model) throws RemoteException, McException {
		return mdaMgr.getInstance().newMoByModel(model);
	}

	@Override
	public MDBase newMoByClassName(String fullClassName) throws RemoteException, McException {
		return mdaMgr.getInstance().newMoByClassName(fullClassName);
	}

	/**
	 * The parent is given as a model RDN here, while isInheritedFromClass below takes the parent's
	 * full class name.
	 */
	@Override
	public boolean isInheritedFrom(String childModelRDN, String parentModelRDN) throws Exception {
		return mdaMgr.getInstance().isInheritedFrom(childModelRDN, parentModelRDN);
	}

	@Override
	public boolean isInheritedFromClass(String childModelRDN, String parentClassName) throws Exception {
		return mdaMgr.getInstance().isInheritedFromClass(childModelRDN, parentClassName);
	}

	@Override
	public String getModelRDNByClassName(String sFullClassName) throws McValidationException {
		return mdaMgr.getInstance().getModelRDNByClassName(sFullClassName);
	}

	/**
	 * Builds the full class name as mdaMgr.PIM_PACKAGE, a dot and sPimName, then resolves it
	 * through getModelByClassName. For example, sPimName Foo becomes PIM_PACKAGE.Foo.
	 */
	@Override
	public Model getModelByPimName(String sPimName) throws McValidationException {
		return getModelByClassName(mdaMgr.PIM_PACKAGE + "." + sPimName);
	}

	@Override
	public Model getModelByMO(ManagedData mo) throws McException {
		return mdaMgr.getInstance().getModelByMO(mo);
	}

	@Override
	public Model getModelByMO(String sMoRDN) throws McException {
		return mdaMgr.getInstance().getModelByMO(sMoRDN);
	}

	@Override
	public String getModelRDNByMO(ManagedData mo) throws McValidationException {
		return mdaMgr.getInstance().getModelRDNByMO(mo);
	}

	@Override
	public String getModelRDNByMO(String sMoRDN) throws McValidationException {
		return mdaMgr.getInstance().getModelRDNByMO(sMoRDN);
	}

	@Override
	public Model getModelByClassName(String sFullClassName) throws McValidationException {
		return mdaMgr.getInstance().getModelByClassName(sFullClassName);
	}

	@Override
	public Model updateModel(Model model) throws Exception {
		return mdaMgr.getInstance().updateModel(model);
	}

	@Override
	public Model savePIMModel(Model model, String pimFolder, List<Attribute> attributeList) throws Exception {
		return mdaMgr.getInstance().savePIMModel(model, pimFolder, attributeList);
	}

	@Override
	public Model saveSPIMModel(Model model, String pimFolder, List<Attribute> attributeList) throws Exception {
		return mdaMgr.getInstance().saveSPIMModel(model, pimFolder, attributeList);
	}

	@Override
	public Model saveCPIMModel(Model model, Model basicModel, String pimFolder, List<Attribute> attributeList) throws Exception {
		return mdaMgr.getInstance().saveCPIMModel(model, basicModel, pimFolder, attributeList);
	}

	@Override
	public String getBasicModel(String modelRdn) throws McException {
		return mdaMgr.getInstance().getBasicModel(modelRdn);
	}

	@Override
	public Set<String> getAllBasicModel(String modelRdn) throws McException {
		return mdaMgr.getInstance().getAllBasicModel(modelRdn);
	}

	@Override
	public Model getPIMRootModel() throws Exception {
		return mdaMgr.getInstance().getPIMRootModel();
	}

	@Override
	public Model getPIMBaseModel() throws McException {
		return mdaMgr.getInstance().getPIMBaseModel();
	}

	@Override
	public Model getSPIMBaseModel() throws McException {
		return mdaMgr.getInstance().getSPIMBaseModel();
	}

 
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
	
	/**
	 * Returns null when mdaMgr has no job map for the PSM. Otherwise it returns the job names.
	 */
	@Override
	public Set<String> getAllJobNamesofPsm(String psmRDN) throws Exception {

		Map<String, TJob_Flow> setMap = getAllJobofPsm(psmRDN);
		if(setMap == null)
			return null;

		// Copies the key set into a new TreeSet, so the names come back sorted and detached from
		// the job map.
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

	/**
	 * Both createPSM overloads pass true as mdaMgr.createPSM's second argument. This one-argument
	 * form passes false for ignoreVersion.
	 */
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
	/**
	 * Passes true as the second argument of mdaMgr.updatePSM; the caller cannot choose it through
	 * this interface.
	 */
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
	/**
	 * Stores ratio through ResConf unchanged; this method makes no range check.
	 */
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
	/**
	 * Returns the static mdaMgr.FTP_DUMP_DIR value, the same for every call, instead of asking an
	 * mdaMgr instance.
	 */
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

	/**
	 * Although it sits among the mdaMgr restore calls, the bytes go to
	 * EntityClassMgr.importEntityClass with all three flags passed through.
	 */
	@Override
	public void restoreModeFromString( 	byte[] fileContent, boolean includeMData,boolean ignoreError,boolean ignoreVersion) throws Exception{
		com.telrito.dfc.mgr.entity.EntityClassMgr.getInstance().importEntityClass(fileContent, includeMData, ignoreError,ignoreVersion);
	}

	/**
	 * Calls BackupUtil.restoreDatasFromString with the file name as its second argument; no
	 * connection is opened here.
	 */
	@Override
	public List<ManagedData> restoreDatasFromFile( 	String  classname, 	 String fileName,  boolean ignoreError) throws McException
	{ 		return	 BackupUtil.restoreDatasFromString(classname, fileName, ignoreError);	}

	/**
	 * Opens its own MDMgrConn with the constructor flag false and versioning disabled on it.
	 * Commits once after BackupUtil returns, requests a garbage collection, and closes the
	 * connection in finally. When classname is the EnvVariable class, EnvMgr rebuilds its cache
	 * after the commit. An McException from the rebuild propagates as is; any other exception is
	 * wrapped in an McException.
	 */
	@Override
	public List<String> restoreRDNDatasFromFileWithPDN(  	String  classname, 	 String fileName,  boolean ignoreError,String PDN) throws McException
	{
		   MDMgrConn conn = new MDMgrConn(false);
		   conn.setVersionEnable(false);
		   try {
			      List<String> RDNs = BackupUtil.restoreDatasFromFileWithPDN(conn,classname, fileName, ignoreError,PDN);		
				   // Reached only when BackupUtil returned normally. If BackupUtil throws, the
				   // finally closes the connection without a commit.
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
	/**
	 * Same sequence as the PDN variant: versioning off, one commit, gc, an EnvVariable cache
	 * rebuild and close in finally, but without a parent DN for the restored rows.
	 */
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
	/**
	 * Unlike restoreDatasFromString, this borrows a connection from BaseMgr, passes it to
	 * BackupUtil, and returns it with BaseMgr.releaseMoMgr in finally. No commit is issued here.
	 */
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
	/**
	 * Both the FTP home and fileName are made absolute and normalized before comparison. A
	 * relative fileName resolves against the process working directory, not against the FTP home.
	 * The raw fileName is then deleted and resolves to the same path that was checked.
	 */
	@Override public void deleteServerFile(String fileName)throws Exception
	{
		String sHome = FtpServerMgr.getInstance().getFtpConfig().getHomePath();
		Path basePath = Paths.get(sHome).toAbsolutePath().normalize();
		Path targetPath = Paths.get(fileName).toAbsolutePath().normalize();
		// Path.startsWith compares whole name elements. With home /srv/ftp, the name
		// /srv/ftp/../etc normalizes to /srv/etc and is refused, and /srv/ftp2/x is refused as
		// well, because ftp2 is not the element ftp.
		if (!targetPath.startsWith(basePath))
			throw new IOException("File is outside the FTP home: " + fileName);
		ToolUtilities.deleteFileFolder(fileName);
	}
	/**
	 * Creates a folder under the FTP home and returns the joined path string, not the normalized
	 * one.
	 */
	@Override public String prepareFtpUploadFolder(String foldername)throws Exception 
	{
		String sHome = FtpServerMgr.getInstance().getFtpConfig().getHomePath();
		// foldername is appended after a slash. The normalized join must still lie inside the
		// home. For example, ../other normalizes to a sibling of the home, and the call throws
		// IOException before any folder is created.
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

	/**
	 * The two-argument form passes false for ignoreVersion to EnvMgr.createEnv.
	 */
	@Override
	public EnvMO createEnv(  	String 	 env,	String desc  )	throws Exception
	{ 		return EnvMgr.getInstance().createEnv(env,desc, false); }   
	
	@Override
	public EnvMO createEnv(  	String 	 env,	String desc,boolean ignoreVersion  )	throws Exception
	{ 		return EnvMgr.getInstance().createEnv(env,desc,ignoreVersion); }   

	
	/**
	 * Reads through EnvMgr.getAllEnvs_NoCache rather than EnvMgr's cached copy.
	 */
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
	
	
	/**
	 * Like getAllEnvs, these two reads use EnvMgr's _NoCache lookups, by name and by RDN.
	 */
	public Env getEnv(  	String 	 env  ){ return	EnvMgr.getInstance().getEnv_NoCache(env);} 
	public Env getEnvByRdn(  	String 	 env  )throws Exception{ 	return	EnvMgr.getInstance().getEnvByRdn_NoCache(env); 	} 
	/**
	 * Raises thread priority before EnvMgr resolves sVar in env.
	 */
	@Override	public
	EnvVariable getEnvVar(  	String 	 env   	  , String sVar  )   {setMaxPriority(); return	EnvMgr.getInstance().getEnvVar(env,sVar); 	} 

	/**
	 * EnvMgr fills RC with the environment's values for actTime first. The same RC object is
	 * returned; a null RC is passed to EnvMgr and comes back as null.
	 */
	@Override	public
	TRuntimeContext prepareEnvRC( TRuntimeContext RC,EnvMO env, OpTime actTime,boolean isNeedBasicEnvParams )		{
		EnvMgr.getInstance().prepareEnvRC(RC,env,actTime,isNeedBasicEnvParams);
		// Both the global and the regular parameter maps are replaced with the results of
		// FunctionWrapper.cloneWithoutFunctionCache, only when RC exists.
		if(RC != null){
			RC.setGlobalParams(FunctionWrapper.cloneWithoutFunctionCache(RC.getGlobalParams()));
			RC.setParams(FunctionWrapper.cloneWithoutFunctionCache(RC.getParams()));
		}
		return RC; 	
	} 
	
	
	/**
	 * Raises priority and returns null when FlowMgr reports no flow cache for the pool. The three
	 * running-node readers below also return null in that case.
	 */
	@Override	public
	ServerRPCIntf getRunnNodeRpc(  String	nodeRDN	)	throws RemoteException, McValidationException, McException{
		setMaxPriority();
		DCoreCache coreCache = FlowMgr.getInstance().getJobCacheByPool_IfExist(nodeRDN);

		if  (coreCache == null)	return null;		
		return coreCache.EXT_getRunnNodeRpc(nodeRDN); 	
	}
	
	/**
	 * Each of these readers fetches the node's RPC through getRunnNodeRpc and asks it one
	 * question: the run log, the thread stacks or the current line.
	 */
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
	
	
	/**
	 * Uses the same null rule as getRunnNodeRpc, but does not raise thread priority.
	 */
	@Override
	public CmnThreadPoolInfo getRunnNodePoolInfo(  	String 	 sNodeRDN		)
	{ 				
		DCoreCache coreCache = FlowMgr.getInstance().getJobCacheByPool_IfExist(sNodeRDN);
 

		if  (coreCache == null)	return null;		
		return coreCache.EXT_getRunnNodePoolInfo(sNodeRDN); 	
	}  


@Override  public void deleteTmpFlow(String taskFlowRDN) throws Exception  {	tmpFlowMgr.getInstance().deleteMo(taskFlowRDN);	}
/**
 * Sorts in place the list that tmpFlowMgr returns, so that list must be mutable. Folders come
 * before flows. Folders and flows are each ordered by name with ToolUtilities.compareString, and
 * any other pairing is compared by string form. For example, flow B, folder Z and flow A become
 * folder Z, flow A and flow B.
 */
@Override	public List<ManagedData> getChildTmpFlowMos(String sPDN) throws McValidationException, McException{
	List<ManagedData> lstFlows = tmpFlowMgr.getInstance().getChildMos(sPDN);
	Collections.sort(lstFlows,new Comparator() {
		public int compare( Object o1, Object o2 ) {

			// A null element is turned into the text null by string concatenation, so a null and
			// an object are ordered as strings.
			if( o1==null || o2==null) return ToolUtilities.compareString(""+o1,""+o2);

			if(o1 instanceof TmpFlowFolder && o2 instanceof TmpFlowFolder)
				return ToolUtilities.compareString( ((TmpFlowFolder)o1).getName(),((TmpFlowFolder)o2).getName() );

			if(o1 instanceof DCoreRoot && o2 instanceof DCoreRoot)
				return ToolUtilities.compareString( ((DCoreRoot)o1).getName(),((DCoreRoot)o2).getName() );

			// A mixed pair always puts the TmpFlowFolder first, whatever the names.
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


/**
 * The second and third arguments of createNewTempFlow are passed as null.
 */
@Override	public DCoreRoot	createTmpFlow(		 DCoreRoot  mo  ) throws Exception		{ 	return  tmpFlowMgr.getInstance().createNewTempFlow(mo, null, null);	}

/**
 * Casts the result of tmpFlowMgr.createMo back to TmpFlowFolder.
 */
@Override 	public TmpFlowFolder  createTmpFlowFolder(TmpFlowFolder mo) throws Exception { return (TmpFlowFolder)tmpFlowMgr.getInstance().createMo(mo);}


/**
 * Wraps the job cache from getOrCreateJobCache in a new DCorePureCache.
 */
@Override	public DCorePureCache		getTmpFlowCache(String jobRdn) throws McValidationException, McException, TimeoutException		{
	return new DCorePureCache(  FlowMgr.getInstance().getOrCreateJobCache(jobRdn)  );
}

@Override	public DCoreRoot		saveTmpFlow(	  DCoreRoot  coreJob,	Map<String, DCoreCacheNode> allNodes,List<KeyValuePair> allPipes )
			throws Exception	{
		return tmpFlowMgr.getInstance().saveTempFlow(coreJob,   allNodes,   allPipes);
	}

@Override 	public void executeTmpFlow(DCoreRoot coreJob) throws Exception{  	FlowMgr.getInstance().executeJob(coreJob);}


@Override 	public void executeTmpFlow(DCoreRoot coreJob,int iMaxPoolSize) throws Exception{  	FlowMgr.getInstance().executeJob(coreJob,  iMaxPoolSize);}


/**
 * Loads or creates the temp flow's job cache and resets its failed nodes; blResetSuccessFinished
 * is passed through to the cache.
 */
@Override 	public void resetTmpFlowErrorNodes(DCoreRoot coreJob,boolean blResetSuccessFinished) throws Exception{ 
	DCoreCache cache = FlowMgr.getInstance().getOrCreateJobCache(coreJob.getRDN());
	cache.resetAllErrorNodes(blResetSuccessFinished);
}




/**
 * Passes false as stopRunOneFlow's second argument, the value that stopRunOneFlow(String, boolean)
 * exposes as isSuspendAfterTerminate.
 */
@Override 	public void stopRunOneTmpFlow(DCoreRoot coreJob) throws McValidationException, McException{ 	FlowMgr.getInstance().stopRunOneFlow(coreJob.getRDN(), false);}
/**
 * Returns null when getOrCreateJobCache gives no cache.
 */
@Override 	public DCoreStastic   getTmpFlowStastic(DCoreRoot coreJob) throws RemoteException, McValidationException, McException, TimeoutException{
	DCoreCache cache = FlowMgr.getInstance().getOrCreateJobCache(coreJob.getRDN());
	
		if(cache!=null) return  cache.queryStastic();
		return null;
	}

	/**
	 * Does nothing when getOrCreateJobCache returns null.
	 */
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

	/**
	 * Returns true only when mdaMgr resolves the GUID to a non-empty PSM RDN. A null RDN and an
	 * empty RDN both count as absent.
	 */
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

	/**
	 * Loads the VersionDataMO by RDN and parses its original or its final XML into a managed
	 * object, as isOriginal selects. Any exception, including a failed cast when rdn names another
	 * type, is printed and ends in a null return, so null covers both a failed load and a failed
	 * parse. The connection is released in finally.
	 */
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

	/**
	 * Forwards to the four-argument overload with blRemove set to false.
	 */
	@Override
	public void importDCoreRelation(DCoreRoot coreRoot, SimpleDCoreRelation relation, boolean ignoreVersion) throws Exception {
		importDCoreRelation(coreRoot, relation, false, ignoreVersion);
	}

	/**
	 * EFlowMo flows go to EFlowMgr with the source and destination GUID and job taken from the
	 * relation, plus blRemove. ignoreVersion is passed on only when the relation goes to the
	 * flow's DCoreCache instead.
	 */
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

	/**
	 * Passes null as the NameValuePair filter that the next overload accepts. All three overloads
	 * raise thread priority before querying.
	 */
	@Override
	public MultiPageResult queryViewCoreData(CView view, DCoreRoot coreRoot, long refOptime, int iCmbStatus, String sNameFilter,
			DCoreAdvFilter advFilter, OrderByPair order, int startPos, int iPageSize) throws Exception {
		setMaxPriority();
		return CViewMgr.getInstance().queryViewCoreData(view, coreRoot, refOptime, iCmbStatus, sNameFilter, null, advFilter, order, startPos,
				iPageSize);
	}

	@Override
	public MultiPageResult queryViewCoreData(CView view, DCoreRoot coreRoot, long refOptime, int iCmbStatus, String sNameFilter,
			NameValuePair nv, DCoreAdvFilter advFilter, OrderByPair order, int startPos, int iPageSize) throws Exception {
		setMaxPriority();
		return CViewMgr.getInstance().queryViewCoreData(view, coreRoot, refOptime, iCmbStatus, sNameFilter, nv, advFilter, order, startPos,
				iPageSize);
	}

	@Override
	public Map<String, Collection<String>> queryViewCoreIndex(CView view, DCoreRoot coreRoot, long refOptime, int iCmbStatus,
			String sNameFilter, DCoreAdvFilter advFilter) throws Exception {
		setMaxPriority();
		return CViewMgr.getInstance().queryViewCoreIndex(view, coreRoot, refOptime, iCmbStatus, sNameFilter, advFilter);
	}

	/**
	 * Both analysisDCoreAffect overloads use the static DCoreCache.analysisAffect, one with a set
	 * of source RDNs and one with a single source.
	 */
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

	/**
	 * Resolves the flow cache before starting the background call, so getJobCache runs on the
	 * caller's thread. If the started thread already reports an exception when it is checked, that
	 * exception is rethrown instead of returning prog.
	 */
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

	/**
	 * Pairs with unlockDBObject, which releases by lock name rather than by the RmtLock object.
	 * timeOut is passed to DBLockMgr unchanged.
	 */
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

	/**
	 * These overloads reach EnvMgr.invokeEnvFunction with progressively more context: first an
	 * OpTime, then also a map of extra parameters.
	 */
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
	}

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
	}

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

	/**
	 * Loads the PSM through getMo, so a Model result would get its user properties, then asks
	 * EntityClassMgr for the entity held in sAttrName.
	 */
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

	/**
	 * Passes JPluginAgentMgr's remote class loader tool as the third argument of
	 * RemoteLaunchHost.executeRemoteLauncher.
	 */
	public Object executeRemoteLauncher(RemoteLaunchClientIntf rmtClient, RmtDebugClientListener debugClient) throws Exception {
		return RemoteLaunchHost.executeRemoteLauncher(rmtClient, debugClient, JPluginAgentMgr.getRmtClassloaderTool());
	}

	/**
	 * Raises thread priority, then gives the launch package to RmtLaunchMgr and returns its
	 * poller.
	 */
	public RmtLaunchPollerIntf executeRemoteLauncher(RmtLaunchPackage rmtPakg) throws Exception {
		setMaxPriority();
		return RmtLaunchMgr.getInstance().executeRemoteLauncher(rmtPakg);
	}

	// 备份功能
	@Override
	public void executeBackupByManul(BackupTask backupTask) throws Throwable {
		BackupMgr.getInstance().executeByManul(backupTask);
	}

	/**
	 * Declared to throw Throwable, like the BackupTask overload above, so remote callers must be
	 * ready for errors as well as exceptions.
	 */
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

	/**
	 * Finds the system fixed flow for the period and returns getAllCachedNodes for it. That gives
	 * null when no such flow exists and an empty map when the flow has no cache.
	 */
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


	/**
	 * Opens a MoTransaction just for the lookup and closes it in finally; nothing is committed.
	 * getSvOriginalModel, getSvModelTag_BySubject, getSvFlow and getAllLockedEnv follow the same
	 * pattern.
	 */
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

	/**
	 * Collects the distinct model RDNs of the children of svClassSubjectStr into a TreeSet, so
	 * each model is loaded once and in RDN order. It then keeps the models that inherit from the
	 * subject-view PSM model. For example, children of models A, A and B load A and B once each.
	 * The result of getMo is cast to Model.
	 */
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
				// With isOnlyExclusive set, the base subject-view PSM model itself is skipped, so
				// only models derived from it can be returned.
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

	/**
	 * Resolves the full DN first, then takes its parent part with DNParser.
	 */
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

	/**
	 * Returns null for an empty clientEnv. Otherwise the name is resolved either per subject or as
	 * a global environment, as described below.
	 */
	@Override
	public EnvMO getEnvByPsm(String clientEnv, String psmPDN, String psmModelRDN) throws Exception {
		if (ToolUtilities.isStringEmpty(clientEnv)) {
			return null;
		}
		// When both the parent DN and the model RDN are given and the model inherits from the
		// SVPSM class, the environment is looked up per subject, with the subject RDN taken from
		// the PSM's parent DN. All other PSMs use the global Env read without cache, or get null
		// when it does not exist.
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

	/**
	 * Reads the environment name, parent DN and model RDN from the PSM itself; the cast requires
	 * an MDBase.
	 */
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

	/**
	 * Opens a JDBC connection with the data source's driver, URL and credentials, then closes it
	 * again. Success means returning without an exception. A null connection becomes an explicit
	 * exception, and close runs in finally only for a non-null connection.
	 */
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

	/**
	 * Reads the last trace of the pool on a connection from getMoMgr, which is released in
	 * finally. getDCoreStartConditionTrace and getFlowConditionTrace follow the same pattern.
	 */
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

	/**
	 * Passes false as DCQueueMgr.changeQueueOfNode's third argument.
	 */
	@Override
	public void changeQueueOfNode(String sPoolRdn, String queueRdn) throws Exception {
		DCQueueMgr.getInstance().changeQueueOfNode(sPoolRdn, queueRdn, false);
	}

	/**
	 * Finds the cache of the flow that owns pool sRDN and updates the priority there; the agent
	 * change below locates its cache the same way.
	 */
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


	/**
	 * Joins the names with SshAgentMO.combinDstAgentString and reuses the single-string overload,
	 * so both forms store one combined agent string.
	 */
	@Override
	public void changePoolAgent(String sRDN, List<String> agentNames) throws Exception {
		this.changePoolAgent(sRDN, SshAgentMO.combinDstAgentString(agentNames));
	}

	@Override
	public SrvProgressIntf changeAllPoolAgent(String sFlowRDN, List<String> agentNames) throws Exception {
		return this.changeAllPoolAgent(sFlowRDN, SshAgentMO.combinDstAgentString(agentNames));
	}

	/**
	 * Runs updateAllPoolAgent on the flow cache by name on another thread, with prog as the first
	 * argument. An exception the thread already reports is rethrown; otherwise prog is returned
	 * for polling.
	 */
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

	/**
	 * The deletion runs through DCQueueMgr's async variant, and its progress is returned directly.
	 */
	@Override
	public SrvProgressIntf deleteDQueue(DCoreQueue queue) throws RemoteException {
		return DCQueueMgr.getInstance().deleteDQueueAsync(queue);
	}


	/**
	 * The loaded object is cast to DCoreRoot to find its cache. The batch runs by name with false
	 * as its last argument. The thread handle is discarded, so failures surface only through
	 * srvProg.
	 */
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

	/**
	 * Only files under the temp folder of the current directory may be read. Both paths are made
	 * absolute and normalized first, so temp/../x is refused. The comparison works on name
	 * elements, so a sibling folder named temp2 is refused too. ToolUtilities then reads and
	 * deletes the file at the raw name.
	 */
	@Override
	public byte[] readAndDeleteFile(String zipFileName) throws Exception {
		Path basePath = Paths.get(ToolUtilities.getCurrentDirectory(), "temp").toAbsolutePath().normalize();
		Path targetPath = Paths.get(zipFileName).toAbsolutePath().normalize();
		if (!targetPath.startsWith(basePath))
			throw new IOException("File is outside the temp folder: " + zipFileName);
		return ToolUtilities.readAndDeleteFile(zipFileName);
	}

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
	/**
	 * The five-argument form passes true for bClear.
	 */
	@Override
	public SrvProgressIntf<?> commitVersionDifference(List<String> selectedRDN,String tagLineName,String tagName,String userName,String comments) throws Exception  {
	    return commitVersionDifference(selectedRDN,tagLineName,tagName,userName,comments,true);
	}
	
	/**
	 * Builds the extra data from all system environment variables prepared for upload and from the
	 * flows that dfcMgr finds related to the selected RDNs, then sets the tag line, tag, user and
	 * comments. The data and bClear go to VersionMgr, which returns the progress.
	 */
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
	}
	
	/**
	 * Looks up the named service through ClientObjectFactory for the given host and port. Every
	 * failure, including a null service, is rethrown as a plain Exception that starts with the
	 * manufServer.connect.faile message and appends the original message after a newline. The
	 * original exception is not attached as the cause.
	 */
	protected Remote getSerIntf(String IP ,String port,String serIntfStr)throws Exception{
		try {
			ClientObjectFactory fac = ClientObjectFactory.getInstance(IP,port);
			Remote o = fac.getService(serIntfStr);
			// This throw is inside the try, so the catch below receives it. The final text is that
			// message, a newline, and the same message again.
			if( o==null )
				throw new Exception(MOMsgUtil.getMessage("manufServer.connect.faile"));		
			return o;
		} catch (Exception e) {
			throw new Exception(MOMsgUtil.getMessage("manufServer.connect.faile")+"\n" + e.getMessage());
		}
		
	}
	
	/**
	 * Reads the manufServer address and port from MppContext on every call, looks up sServiceName
	 * there, and invokes sFunName by reflection with params.
	 */
	@Override
	public Object manfServerCallFunction(String sServiceName,String sFunName,Object...params) throws Exception{
		Remote manServerintf = getSerIntf(MppContext.getString("manufServer.rmi.ipaddress"),MppContext.getString("manufServer.rmi.port"),sServiceName);
		return ToolUtilities.callFunction(manServerintf, sFunName, params);
	}
	/**
	 * The reflective result is cast to the declared type. The tag-line methods that follow all
	 * call the RRVISION_NAME_INTF service by method name.
	 */
	@Override
	public List<ManagedData> getTagLines(int startPos, int count) throws Exception{

		return (List<ManagedData>)manfServerCallFunction("RRVISION_NAME_INTF", "getTagLines", startPos,count);
	}
	/**
	 * Casting the Object result to int unboxes an Integer. Any other type fails with
	 * ClassCastException, and null fails with NullPointerException.
	 */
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
	}
	
	@Override
	public ManagedData updateTagLine(ManagedData mo) throws Exception{

		return (ManagedData)manfServerCallFunction("RRVISION_NAME_INTF", "updateTagLine", mo);
	}
	
	@Override
	public void deleteTagLine(String tagLineRDN) throws Exception{

		manfServerCallFunction("RRVISION_NAME_INTF", "deleteTagLine", tagLineRDN);
	}
	
	/**
	 * Uses the SERVICE_NAME_DFC_INTF service and its getMo method instead of the tag-line service.
	 */
	@Override
	public ManagedData getManfServeMO(String rdn) throws Exception{

		return (ManagedData)manfServerCallFunction("SERVICE_NAME_DFC_INTF", "getMo", rdn);
	}
	
	
	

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

	/**
	 * Passes true as EnvMgr.saveSysEnvVar's third argument. This EnvVariable overload is distinct
	 * from the SysEnvVariable overload below.
	 */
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
	
	/**
	 * Returns true when getSysEnvVar finds a variable for the given key.
	 */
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
	
	
	/**
	 * Records a loading with LoadingMgr, then opens a new MDMgrConn. The caller owns the
	 * connection and must pass it to releaseMoMgr; every caller in this class does so in a finally
	 * block.
	 */
	public  MDMgrConn getMoMgr() throws McValidationException{
		LoadingMgr.addLoading();
		return new MDMgrConn();		
	}
	
	/**
	 * Accepts null so it can sit in a finally block even when getMoMgr threw before assignment, as
	 * in parseVersionXML.
	 */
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
	
	/**
	 * Returns FlowMgr's progress for changing the flow's optime to newOpTime.
	 */
	@Override
	public SrvProgressIntf forceChangeOptime(final String sFlowRDN,final long newOpTime) throws Exception{
		return FlowMgr.getInstance().forceChangeOptime(sFlowRDN, newOpTime);
	}
	
	/**
	 * Passes false for ignore; the three-argument overloads let the caller choose.
	 */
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
    	// disableLastSeconds is passed unchanged to the cache's stopRunOneNode.
    	flowCache.stopRunOneNode(poolRDN,disableLastSeconds);
	}
    
    /**
     * Sets the current thread to Thread.MAX_PRIORITY, which is 10, and never lowers it again, so
     * the change lasts for the rest of the thread's life, beyond the current call.
     */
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
	
	/**
	 * Builds a sorted set of the RDNs of the original flows that the subject's locked flows depend
	 * on. Flows with no depend flow are skipped, and each depend DN is reduced to its RDN. Unlike
	 * the env, var and PSM variants below, every locked flow counts, not only exclusive ones.
	 */
	@Override 
	public Set<String> getLockedOrgFlow(String sSubjectRDN) {
		Set<String> set = new TreeSet<String>();
		MoTransaction conn=MoTransaction.newTransaction();
		try {
			List<SVDCoreRoot> lstFlows = CheckoutMgr.getInstance().getLockedFlow(conn, sSubjectRDN);
			// A null or empty lock list returns the empty set; finally still closes the
			// transaction on this early return.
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
	
	/**
	 * Same reduction for environments, but only exclusively locked ones count, and no
	 * MoTransaction is opened here.
	 */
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
	
	/**
	 * Same exclusive-only reduction, applied to the subject's locked environment variables.
	 */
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
	/**
	 * Exclusivity is requested from SvModelMgr through its true isOnlyExclusive argument rather
	 * than checked tag by tag.
	 */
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
	/**
	 * Keeps only exclusively locked PSMs and reduces each one's depend PSM DN to its RDN, inside a
	 * transaction closed in finally.
	 */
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
	/**
	 * Asks FlowMgr to reload the cache of the job flow sJobRDN.
	 */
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
	

	

/*
 * Remote entry point for the flow center. Each method hands its work to a manager singleton, so
 * most behaviour lives in those managers and this class keeps no state of its own.
 */


	@Override
	public void forceOverwriteStatusByAgent(String flowRDN, Collection<String> lstPools) throws Exception {
		DCoreCache flowCache = FlowMgr.getInstance().getJobCache(flowRDN);
		// An unknown flow RDN is an error here rather than a silent no-op, so the caller learns
		// the status was not overwritten.
		if (flowCache == null) throw new Exception(SrvRes.getString("Can not find flow"));
		flowCache.forceOverwriteStatusByAgent(lstPools);
	}

	@Override
	public Map<String, SysEnvVariable> getSysEnvVar(Collection<String> lstVars) {
		return EnvMgr.getInstance().getSysEnvVar(lstVars);
	}




	/**
	 * 导入流程
	 *
	 */
	@Override
	public DCoreRoot importFlow(DCoreRoot flow) throws Exception {
		return FlowMgr.getInstance().importFlow(flow);
	}

	@Override
	public List<SystemHookMo> getAllHooks() throws RemoteException {
		return SysHookMgr.getInstance().getAllHookMoFromDB();
	}

	@Override
	public SystemHookMo updateSysHook(SystemHookMo hook) throws Exception {
		return SysHookMgr.getInstance().updateSysHook(hook);
	}

	@Override
	public SysHook getDefaultHookConf(String hook) {
		return SysHookMgr.getInstance().getDefaultHookConf(hook);
	}


	@Override
	public String getAllThreadStacks(boolean isOnlyBlocked) throws RemoteException {
		return ToolUtilities.printThreadStacks(isOnlyBlocked);
	}




	@Override
	public Map<String, String> getCorePoolIcon(Set<String> setPoolRdn) {
		return FlowMgr.getInstance().getCorePoolIcon(setPoolRdn);
	}



	@Override
	public Map<String, Serializable> getCorePoolUserObject(Serializable userParam, DCoreRoot flow, String user,
			Set<String> setPoolRdn) {
		return FlowMgr.getInstance().getCorePoolUserObject(userParam, flow, user, setPoolRdn);
	}



	@Override
	public Map<String, Integer> getAllPriority(DCoreRoot coreRoot) throws RemoteException {
		// TreeMap keeps the result sorted by node name. If two nodes share a name, the later one
		// in iteration order replaces the earlier priority.
		Map<String, Integer> map = new TreeMap<>();
		Map<String, DCoreCacheNode> allNodes = getAllCachedNodes(coreRoot);
		// No cached nodes (null or empty) gives an empty map, never null.
		if (ToolUtilities.isObjectEmpty(allNodes))
			return map;
		for (DCoreCacheNode node : allNodes.values()) {
			map.put(node.getName(), node.getPriority());
		}
		return map;
	}

	@Override
	public String findDCoreNodeByName(String flowRoot, String name) throws Exception {
		// The pool name carries both the GUID and the job name, and both are parsed from it before
		// any lookup.
		String guid = PIMBase.getGuidByPoolName(name);
		String job = PIMBase.getJobNameByPoolName(name);
		// A missing flow root, or a pool name that does not yield both parts, returns null instead
		// of throwing. Callers must treat null as "not found".
		if (ToolUtilities.isStringEmpty(flowRoot) || ToolUtilities.isStringEmpty(guid)
				|| ToolUtilities.isStringEmpty(job)) {
			return null;
		}
		ManagedData psm = mdaMgr.getInstance().getPSMByGUID(guid);
		// No PSM for the GUID also means "not found", not an error.
		if (psm == null)
			return null;
		DCoreCacheNode poolNode = mdaMgr.getInstance().getCoreOfPsm(flowRoot, job, psm);
		// The PSM exists but has no core node under this flow and job, which is again reported as
		// null.
		if (poolNode == null)
			return null;
		return poolNode.getRDN();
	}

	@Override
	public String getColumnPrefix() throws RemoteException {
		return MDConstants.getColumnPrefix();
	}



	@Override
	public SshAgentMO createSshAgentMO(SshAgentMO agtMo) throws Exception {
		return SshMasterMgr.getInstance().createAgent(agtMo);
	}



	@Override
	public void deleteSshAgentMO(String agentRDN) throws Exception {
		SshMasterMgr.getInstance().deleteAgent(agentRDN);
	}



	@Override
	public List<SshAgentStatus> getAllSshAgentStatus() {
		// setMaxPriority is called before the agent cache is read. The same call precedes every
		// bulk agent query and the remote stack dump below. The single-agent lookup
		// getSshAgentStatus skips it.
		this.setMaxPriority();
		return SshAgentCache.getInstance().getAllAgentStatus();
	}



	@Override
	public SshAgentStatus getSshAgentStatus(String agentRdn) {
		return SshAgentCache.getInstance().getCachedStatus(agentRdn);
	}



	@Override
	public List<SshAgentMO> getAllSshAgents() throws Exception {
		this.setMaxPriority();
		return SshAgentCache.getInstance().getAgentMos();
	}

	@Override
	public List<SshAgentMO> getSelectableSshAgents() throws Exception {
		this.setMaxPriority();
		return SshAgentCache.getInstance().getSelectableSshAgents();
	}

	@Override
	public String getAgentStack(String agentRDN, boolean isOnlyBlocked) throws Exception {
		this.setMaxPriority();
		return SshMasterMgr.getInstance().getAgentStack(agentRDN, isOnlyBlocked);
	}




	@Override
	public MultiPageResult<String> readAgentLastOutput(String sshAgentRDN, int startLine, int lastLineCount)
			throws Exception {
		// An unknown agent RDN returns null, not an exception.
		SshAgentMO agent = SshMasterMgr.getInstance().getAgentMO(sshAgentRDN);
		if (agent == null)
			return null;
		if (agent.isLocalHost() || agent.isDeployBySsh()) { // 对于本机或ssh模式的agent，绕过agent获取
			// The two line arguments are passed unchanged to the deploy tool, so paging follows
			// its rules.
			return AgentDeployTool.readLastOutput(agent, startLine, lastLineCount);
		} else {
			SshAgentIntf agtIntf = SshMasterMgr.getInstance().getAgentIntf(sshAgentRDN);
			// For the remaining agents the output can only be read over the agent's own interface.
			// If no interface is available, this fails loudly rather than returning null as the
			// unknown-agent case does.
			if (agtIntf == null)
				throw new Exception("Can not contact invalid agent : " + agent.getName());
			else {
				return agtIntf.readLastOutput(startLine, lastLineCount);
			}
		}

	}



	/**
	 * Restart and shutdown go through SshAgentCache with the caller's timeout, while the debug and
	 * rebuild calls below go through SshMasterMgr.
	 */
	@Override
	public void restartSshAgent(String agentRDN, long timeout) throws Exception {
		SshAgentCache.getInstance().restartAgent(agentRDN, timeout);
	}




	@Override
	public void shutdownSshAgent(String agtRDN, long timeout) throws Exception {
		SshAgentCache.getInstance().shutdownAgent(agtRDN, timeout);
	}



	@Override
	public SshAgentMO resetAgentDebug(String agentRDN, boolean isDebug, int debugPort, long timeOut) throws Exception {
		return SshMasterMgr.getInstance().resetAgentDebug(agentRDN, isDebug, debugPort, timeOut);
	}



	@Override
	public SshAgentMO rebuildSshAgentMO(SshAgentMO agtMo, long timeout) throws Exception {
		return SshMasterMgr.getInstance().rebuildAgent(agtMo, timeout);
	}



	@Override
	public void rebuildSshAgentMOLater(SshAgentMO agtMo, String rebuildMsg) throws Exception {
		SshMasterMgr.getInstance().rebuildAgentLater(agtMo, rebuildMsg);
	}



	/**
	 * Disabling and taking an agent offline are separate flags, each set through its own
	 * SshMasterMgr call.
	 */
	@Override
	public void setSshAgentDisable(String agentRDN, boolean isDisabled) throws Exception {
		SshMasterMgr.getInstance().setAgentDisable(agentRDN, isDisabled);
	}

	@Override
	public void setSshAgentOnline(String agentRDN, boolean isOnline) throws Exception {
		SshMasterMgr.getInstance().setAgentOnline(agentRDN, isOnline);
	}




	@Override
	public SshAgentMO getSshAgentByName(String agtName) throws Exception {
		return SshMasterMgr.getInstance().getAgentMOByName(agtName);
	}



	@Override
	public String getSshAgentName(String agentRdn) throws RemoteException {
		SshAgentMO agtMo = SshMasterMgr.getInstance().getAgentMO(agentRdn);
		// Returns null when the RDN matches no agent.
		return agtMo == null ? null : agtMo.getName();
	}



	@Override
	public Map<String, String> getAllAgentNames() {
		return SshMasterMgr.getInstance().getAllAgentNames();

	}



	@Override
	public String getEnvTagID() throws RemoteException {
		return EnvMgr.getInstance().getEnvTagID();
	}



	/**
	 * Builds a new RmtJobLaunchHost for each call, so no launch state is shared between jobs. The
	 * returned poller is the caller's handle on the remote run.
	 */
	@Override
	public RpcRmtLaunchPollerIntf remoteExecuteJobOnAgent(String sAgent, TJob job, TRuntimeContext RC)
			throws Exception {
		return new RmtJobLaunchHost().remoteExecuteOnAgent(sAgent, job, RC);
	}



	/**
	 * Same as the overload above, with destroyRpc passed through to the launch host.
	 */
	@Override
	public RpcRmtLaunchPollerIntf remoteExecuteJobOnAgent(String sAgent, TJob job, TRuntimeContext RC,
			boolean destroyRpc) throws Exception {
		return new RmtJobLaunchHost().remoteExecuteOnAgent(sAgent, job, RC, destroyRpc);
	}




	/**
	 * The Java project calls from here on forward to JavaProjectMgr, keyed by project, folder or
	 * code RDN.
	 */
	@Override
	public List<JavaProjectMo> getAllJavaProjects() throws RemoteException {
		return JavaProjectMgr.getInstance().getAllProjects();
	}

	@Override
	public JavaProjectMo createJavaProject(JavaProjectMo pj) throws Exception {
		return JavaProjectMgr.getInstance().createProject(pj);
	}

	@Override
	public void deleteJavaProject(String pjRdn) throws Exception {
		JavaProjectMgr.getInstance().deleteProject(pjRdn);
	}

	@Override
	public JavaProjectMo updateJavaProject(JavaProjectMo pj) throws Exception {
		return JavaProjectMgr.getInstance().updateProject(pj);
	}


	/**
	 * The system and temp projects are fixed projects that JavaProjectMgr holds;
	 * getJavaCode(pjRDN, fullClassName) falls back to the system project.
	 */
	@Override
	public JavaProjectMo getSystemJavaProject() {
		return JavaProjectMgr.getInstance().getSystemProject();
	}

	@Override
	public JavaProjectMo getTempJavaProject() {
		return JavaProjectMgr.getInstance().getTempProject();
	}

	@Override
	public JavaProjectMo getJavaProjectByName(String projectName) {
		return JavaProjectMgr.getInstance().getProjectByName(projectName);
	}

	@Override
	public List<JavaCode> getAllCode(String pjRDN) {
		return JavaProjectMgr.getInstance().getAllCode(pjRDN);
	}

	@Override
	public JavaCode createJavaCode(JavaCode code) throws Exception{
		return JavaProjectMgr.getInstance().createJavaCode(code);
	}

	/**
	 * Deletes one class by its full name. The boolean result comes straight from removeCode.
	 */
	@Override
	public boolean deleteJavaCode(String pjRDN, String fullClass) throws Exception {
		return JavaProjectMgr.getInstance().removeCode(pjRDN, fullClass);
	}

	/**
	 * Set overload of the delete above, which removes several classes in one call.
	 */
	@Override
	public boolean deleteJavaCode(String pjRDN, Set<String> fullClass) throws Exception{
		return JavaProjectMgr.getInstance().removeCode(pjRDN, fullClass);
	}

	@Override
	public JavaCode saveJavaCode(JavaCode code) throws Exception {
		return JavaProjectMgr.getInstance().saveJavaCode(code);
	}


	/**
	 * Saves raw source text against an existing code RDN, unlike the overload above that takes a
	 * whole JavaCode object.
	 */
	@Override
	public JavaCode saveJavaCode(String codeRDN, String code) throws Exception {
		return JavaProjectMgr.getInstance().saveJavaCode(codeRDN, code);
	}

	@Override
	public Set<String> getAllJavaPackage(String folderRDN) throws Exception{
		return JavaProjectMgr.getInstance().getAllPackages(folderRDN);
	}

	@Override
	public List<JavaCodeInfo> getChildCode(String folderRDN, String sPackage) throws Exception {
		return JavaProjectMgr.getInstance().getChildCode(folderRDN, sPackage);
	}

	@Override
	public List<ResFileInfo> getChildResFileInfo(String folderRDN, String sPackage) throws Exception{
		return JavaProjectMgr.getInstance().getChildResFileInfo(folderRDN, sPackage);
	}



	/**
	 * The static check needs no manager instance; it looks only at the RDN.
	 */
	@Override
	public boolean isSystemCode(String codeRDN) {
		return JavaProjectMgr.isSystemCode(codeRDN);
	}

	/**
	 * The static check needs no manager instance; it looks only at the RDN.
	 */
	@Override
	public boolean isTempCode(String codeRDN) {
		return JavaProjectMgr.isTempCode(codeRDN);
	}

	@Override
	public JavaCode getJavaCode(String codeRDN) throws Exception {
		return JavaProjectMgr.getInstance().getJavaCode( codeRDN);
	}

	/**
	 * Rebuilds every class of the project and waits for the rebuild, unlike rebuildJavaCodeLater.
	 */
	@Override
	public void rebuildJavaProject(String pjRDN) throws Exception {
		JavaProjectMgr.getInstance().rebuildAll(pjRDN);
	}

	/**
	 * Schedules a partial rebuild of only the named classes and returns without waiting. Use
	 * rebuildJavaProject for a full rebuild.
	 */
	@Override
	public void rebuildJavaCodeLater(String pjRDN, Set<String> classNames ) {
		JavaProjectMgr.getInstance().rebuildPartiallyLater(pjRDN, classNames);
	}

	@Override
	public CompileStastic getCompileStastic(String folderRDN, String sKey) throws Exception {
		return JavaProjectMgr.getInstance().getStastic(folderRDN, sKey);
	}

	@Override
	public List<JavaFolderMo> getJavaFolders(String pjRDN) throws Exception {
		return JavaProjectMgr.getInstance().getAllFolders(pjRDN);
	}

	@Override
	public JavaFolderMo createJavaFolder(String pjRDN, String sFolder) throws Exception {
		return JavaProjectMgr.getInstance().createFolder(pjRDN, sFolder);
	}

	@Override
	public JavaFolderMo getJavaFolder(String pjRDN, String sFolder)  throws Exception{
		return JavaProjectMgr.getInstance().getJavaFolder(pjRDN, sFolder);
	}

	@Override
	public void deleteJavaFolder(String folderRDN) throws Exception {
		JavaProjectMgr.getInstance().deleteFolder(folderRDN);
	}

	@Override
	public JavaFolderMo updateJavaFolder(JavaFolderMo folder) throws Exception {
		return JavaProjectMgr.getInstance().updateFolder(folder);
	}

	@Override
	public JavaProjectMo closeJavaProject(String pjRDN) throws Exception {
		return JavaProjectMgr.getInstance().closeProject(pjRDN);
	}

	@Override
	public JavaProjectMo openJavaProject(String pjRDN) throws Exception {
		return JavaProjectMgr.getInstance().openProject(pjRDN);
	}

	@Override
	public CompileStastic getFolderCompileStastic(String folderRDN) throws Exception {
		return JavaProjectMgr.getInstance().getFolderStastic(folderRDN);
	}

	@Override
	public List<JarFileMo> getJarFiles(String pjRDN) throws Exception {
		return JavaProjectMgr.getInstance().getJarFiles(pjRDN);
	}

	@Override
	public void addJarFile(JarFileMo fileMo) throws Exception {
		JavaProjectMgr.getInstance().addJarFile(fileMo);
	}

	/**
	 * Declares McException instead of Exception, so callers must handle only that checked type.
	 */
	@Override
	public JarFileMo getJarFile(String pjRDN,String fileName) throws McException{
		return JavaProjectMgr.getInstance().getJarFile(pjRDN,fileName);
	}

	@Override
	public void removeJarFile(String fileRDN) throws Exception {
		JavaProjectMgr.getInstance().removeJarFile(fileRDN);
	}

	/**
	 * Declares McException instead of Exception, so callers must handle only that checked type.
	 */
	@Override
	public boolean hasJarFiles(String pjRDN) throws McException {
		return JavaProjectMgr.getInstance().hasJarFiles(pjRDN);
	}


	/**
	 * useCache is passed through to the compiler call; the result is the list of problems found in
	 * that one code object.
	 */
	@Override
	public List<LvProblem> compileSingleCode(JavaCode code, boolean useCache) throws Exception {
		return JavaProjectMgr.getInstance().compileSingleCode(code, useCache);
	}

	@Override
	public List<CodeDeclareInfo> querySyntaxTree(JavaCode code) throws Exception {
		return JavaProjectMgr.getInstance().querySyntaxTree(code);
	}

	/**
	 * Completion lookups take the code text, the typed prefix and the caret offset iCurrentPos.
	 */
	@Override
	public Map<String, Object> searchClassInCode(JavaCode code, String sPrefix,  int iCurrentPos) throws Exception{
		return JavaProjectMgr.getInstance().searchClassInCode(code, sPrefix, iCurrentPos);
	}

	@Override
	public Map<String, Object> searchMethodField(JavaCode code, String sTotalPreword,  int iCurrentPos) throws Exception{
		return JavaProjectMgr.getInstance().searchMethodField(code, sTotalPreword, iCurrentPos);
	}

	@Override
	public List<LvProblem> getCompileProblems(String pjRDN, String fullClass) throws Exception {
		return JavaProjectMgr.getInstance().getProblems(pjRDN, fullClass);
	}

	@Override
	public void importJavaCode(JavaCode impCode) throws Exception {
		JavaProjectMgr.getInstance().importJavaCode(impCode);
	}









	@Override
	public JPluginMo createPlugin(JPluginMo pg) throws Exception {
		return JPluginMgr.getInstance().createPlugin(pg);
	}

	@Override
	public void deletePlugin(String pgRdn) throws Exception {
		JPluginMgr.getInstance().deletePlugin(pgRdn);
	}

	@Override
	public JPluginMo updatePlugin(JPluginMo pg) throws Exception {
		return JPluginMgr.getInstance().updatePlugin(pg);
	}

	@Override
	public List<JarFileMo> getPluginJarFiles(String pgRDN) throws Exception {
		return JPluginMgr.getInstance().getJarFiles(pgRDN);
	}

	@Override
	public void addPluginJarFile(JarFileMo fileMo) throws Exception {
		JPluginMgr.getInstance().addJarFile(fileMo);
	}

	@Override
	public void removePluginJarFile(String fileRDN) throws Exception {
		JPluginMgr.getInstance().removeJarFile(fileRDN);
	}


	@Override
	public List<JPluginMo> getAllPlugin() throws Exception {
		return JPluginMgr.getInstance().getAllPlugin();
	}


	@Override
	public JPluginRoot getPluginRoot() throws Exception {
		return JPluginMgr.getInstance().getPGRoot();
	}


	@Override
	public List<JarFileMo> getAllPluginJarFiles() throws Exception {
		return JPluginMgr.getInstance().getAllJarFiles();
	}

	@Override
	public long getPluginTagID() throws Exception {
		return JPluginMgr.getInstance().getPluginTagID();
	}

	@Override
	public long publishPlugin(String releaseNotes) throws Exception {
		return JPluginMgr.getInstance().publishPlugin(releaseNotes);
	}


	/**
	 * The export goes through JavaProjectMgr, not JPluginMgr, even though the result is a plugin
	 * object.
	 */
	@Override
	public JPluginMo exportProject2Plugin(String pjRDN, JPluginMo dstPluginMo, boolean includeSubJars) throws Exception{
		return JavaProjectMgr.getInstance().exportProject2Plugin(pjRDN, dstPluginMo, includeSubJars);
	}


	@Override
	public byte[] exportProject2BinZip(String pjRDN, boolean includeSubJars) throws Exception {
		// The third argument is fixed to true, so callers of this interface cannot choose it. Only
		// includeSubJars is theirs to set.
		return JavaProjectMgr.getInstance().exportProject2BinZip(pjRDN, includeSubJars, true);
	}


	@Override
	public JPluginMo getPluginByName(String name) throws Exception {
		return JPluginMgr.getInstance().getPluginByName(name);
	}

	@Override
	public JavaProjectMo updateProjectDependPlatform(String pjRDN, boolean isDependPlatform) throws Exception {
		return JavaProjectMgr.getInstance().updateProjectDependPlatform(pjRDN,isDependPlatform);
	}



	/**
	 * countLimit caps the number of matches JavaProjectMgr collects; searchInJar widens the search
	 * to jar classes.
	 */
	@Override
	public List<ClassNameInfoExt> searchClassInfo(String sKey, boolean searchInJar, int countLimit)
			throws RemoteException {
		return JavaProjectMgr.getInstance().searchCode(sKey, searchInJar, countLimit);
	}

	@Override
	public CodeDeclareInfo searchDeclaration(JavaCode code, String selString, int currPos) throws Exception {
		return JavaProjectMgr.getInstance().searchDeclaration(code, selString, currPos);
	}

	@Override
	public CodeDeclareInfo getSyntaxBindingType(JavaCode code, int currPos) throws Exception {
		return JavaProjectMgr.getInstance().getSyntaxBindingType(code, currPos);
	}

	@Override
	public CodeDeclareInfo getSyntaxMeaning(JavaCode code, int currPos) throws Exception{
		return JavaProjectMgr.getInstance().getSyntaxMeaning(code, currPos);
	}

	@Override
	public SrvProgressIntf<List<CodeDeclareInfo>> searchSyntaxReference(JavaCode code, String selString, int currPos)
			throws Exception{
		return JavaProjectMgr.getInstance().searchSyntaxReference(code, selString, currPos);
	}

	@Override
	public SrvProgressIntf<List<CodeDeclareInfo>> searchTextInCode(String pjRDN, String text) throws Exception {
		return JavaProjectMgr.getInstance().searchTextInCode(pjRDN,text);
	}

	@Override
	public CodeDeclareInfo getCurrentMethodDec(JavaCode currCode, int currPos) throws Exception {
		return JavaProjectMgr.getInstance().getCurrentMethodDec(currCode, currPos);
	}

  // ---- Java code and resource file management ----

  @Override
  public SrvProgressIntf<CodeDeclareInfo> searchCallHierarchy(String projectRDN, String currCodeFullClass, CodeDeclareInfo methDec)
          throws RemoteException {
    return JavaProjectMgr.getInstance().searchCallHierarchy(projectRDN, currCodeFullClass, methDec);
  }

  /**
   * Looks in the given project first and falls back to the system project, so a class present in
   * both is taken from pjRDN. A null result means neither project holds it.
   */
  @Override
  public JavaCode getJavaCode(String pjRDN, String fullClassName) throws Exception {
    JavaCode code = JavaProjectMgr.getInstance().getJavaCode(pjRDN, fullClassName);
    if (code != null) {
      return code;
    }
    return JavaProjectMgr.getInstance().getJavaCode(JavaProjectMgr.getSystemProjectRDN(), fullClassName);
  }

  /**
   * Uses the same project-then-system fallback; returns null when neither project has the class.
   */
  @Override
  public String getJavaCodeRdn(String pjRDN, String fullClassName) throws Exception {
    JavaCode code = getJavaCode(pjRDN, fullClassName);
    if (code == null) {
      return null;
    }
    return code.getRDN();
  }

  /**
   * includeDepend is passed to JavaProjectMgr, and no system-project fallback is applied here,
   * unlike getJavaCode.
   */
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

  /**
   * Import, add, remove and rename of resource files each go to JavaProjectMgr unchanged.
   */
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

  /**
   * Returns prog at once, while doExportOneProject fills it on another thread. The thread handle
   * is not inspected, so every outcome arrives through prog.
   */
  @Override
  public SrvProgressIntf<byte[]> exportOneJavaProject(JavaProjectMo pj) throws Exception {
    SrvProgressImpl<byte[]> prog = new SrvProgressImpl<>();
    ToolUtilities.asynCallFunction(this, "doExportOneProject", prog, pj);
    return prog;
  }

  /**
   * Called by name through asynCallFunction, so it must stay public with this exact parameter
   * list. It exports the project into a temp folder, zips the folder into a separate temp file,
   * and stores the zip bytes as the result. Any Throwable is stored on prog and logged.
   * sendFinishProcess always runs last, in finally.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  public void doExportOneProject(SrvProgressImpl prog, JavaProjectMo pj) {
    // Each temp path gets its own UUID, so concurrent exports do not share files. Both paths are
    // relative to the process working directory.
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
      // Each delete has its own catch, so a failed folder delete still lets the zip file be
      // deleted and the progress be finished.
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

  /**
   * Calls setCurrenThreadLoader on JPluginAgentMgr first, then invokes funcName on instance by
   * reflection. The loader is not reset afterwards.
   */
  @Override
  public Object callFunction(Object instance, String funcName, Object... params) throws Exception {
    JPluginAgentMgr.getInstance().setCurrenThreadLoader();
    return ToolUtilities.callFunction(instance, funcName, params);
  }

  /**
   * ProgressCtrlUtil.asynCallFunction runs SvnMgr.syncSvnBase by name and returns its own progress
   * directly, whereas the ToolUtilities variant needs a progress built here.
   */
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

  /**
   * A null mo asks for the repository root history instead of one object's history.
   */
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

  /**
   * True when the model's parent RDN equals the PIM base package RDN that getPIMBasePackage
   * caches.
   */
  @Override
  public boolean isPIMModel(Model model) throws Exception {
    return ToolUtilities.isStringEqual(getPIMBasePackage(), DNParser.getRDN(model.getPDN()));
  }

  @Override
  public boolean isSPIMModel(String modelRDN) throws Exception {
    return mdaMgr.getInstance().isSCmp(modelRDN);
  }

  /**
   * Cached for the life of the JVM. volatile makes the stored value visible to all threads. Two
   * threads racing on first use may both compute it, and the last write is kept.
   */
  protected static volatile String _pimPackageRDN = null;
  /**
   * Finds the model of the PIMBase class, takes its parent DN and reduces it to an RDN. The value
   * is never reset, so it keeps the package found on first use.
   */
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

  /**
   * queryDbData reads the same key with literal text and a literal default, so changing these
   * constants alone does not change its limit.
   */
  public static final String CONF_MAX_DB_QUERY_ROWS = "com.telrito.max.db.query.rows";
  public static final int DEFAULT_MAX_DB_QUERY_ROWS = 10000;

  /**
   * Key and default for the number of concurrent client DB queries that queryDbData allows.
   * queryDbData also uses literal copies of both.
   */
  public static final String CONF_MAX_DB_QUERY_CALL = "com.telrito.max.db.query.call";
  public static final int DEFAULT_MAX_DB_QUERY_CALL = 100;

  /**
   * Same lazy pattern as getPIMBasePackage, anchored on the BasicDBEntity model; isEntityClass
   * compares against this value.
   */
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

  /**
   * Runs the same VersionControlImpl query as queryChangeList, with an extra trailing true.
   */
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

  /**
   * Writes obj's string form to the server's standard output.
   */
  @Override
  public void testPrint(Object obj) throws RemoteException {
    System.out.println(obj);
  }

  /**
   * Returns the argument as received, so a remote round trip shows how the object survives
   * serialization in both directions.
   */
  @Override
  public Object testRead(Object obj) throws RemoteException {
    return obj;
  }

  /**
   * CheckoutMgr merges the subject-view environment into RC in place, and the same object is
   * returned.
   */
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

  /**
   * Passes null for the second and third arguments of createStreamFlow, as createTmpFlow does for
   * temp flows.
   */
  @Override
  public DCoreRoot createStreamFlow(DCoreRoot strFlow) throws RemoteException, Exception {
    return StreamFlowMgr.getInstance().createStreamFlow(strFlow, null, null);
  }

  @Override
  public void deleteStreamFlow(String sRDN) throws Exception {
    StreamFlowMgr.getInstance().deleteMo(sRDN);
  }

  /**
   * Casts the result of StreamFlowMgr.createMo back to StreamFlowFolder.
   */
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

  /**
   * The Spark task calls look tasks up by task ID or by pool RDN, optionally narrowed by action
   * name, and all go to SparkTaskMgr.
   */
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

  /**
   * Calls getInstance first and drops its result, then returns the static master;
   * getServerProcessAgent uses the same two steps.
   */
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

  /**
   * Loads the pattern's cache through DFPatternMgr, then returns its sequence list.
   */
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

  /**
   * The two-argument form passes true for createUnexistReferenceNode.
   */
  @Override
  public SrvProgressIntf mapDFPattern2Flow(String dfpRDN, String coreRootRdn) throws Exception {
    return mapDFPattern2Flow(dfpRDN, coreRootRdn, true);
  }
  /**
   * Runs _doMapDFPattern2Flow on this object by name on another thread. prog is returned unless
   * the thread already holds an exception when it is checked, in which case that exception is
   * rethrown.
   */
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

  /**
   * Public so that asynCallFunction can find it by name. A failure is stored on prog and then
   * rethrown. The finally prints the elapsed milliseconds to standard output on success and on
   * failure.
   */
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

  /**
   * Returns null when no object exists for psmRDN; otherwise PIMBase reads the GUID from the
   * loaded object.
   */
  @Override
  public String getGUID(String psmRDN) throws Exception {
    ManagedData mo = getMo(psmRDN);
    if (mo == null) {
      return null;
    }
    return PIMBase.getGUID(mo);
  }

  /**
   * isCopyDfpSelf is passed to DFPatternMgr.copyDFP together with the source and the destination
   * parent.
   */
  @Override
  public DFP copyDFP(DFP dfp, DFP dstPDN, boolean isCopyDfpSelf) throws Exception {
    return DFPatternMgr.getInstance().copyDFP(dfp, dstPDN, isCopyDfpSelf);
  }

  @Override
  public Map<String, Object> copy2DFP(Collection<MOKey> lstMoKey, Collection<DfpLink> lstLinks, DFP dstDFP) throws Exception {
    return DFPatternMgr.getInstance().copy2DFP(lstMoKey, lstLinks, dstDFP);
  }

/*
 * Remote server entry point. The methods here forward to manager singletons such as DFPatternMgr,
 * CmpMgr, JavaProjectMgr, ScheduleTaskMgr, EFlowMgr and MetaMgrImpl, and hold no state of their
 * own.
 */

    @Override
    public Map<String, Integer> queryDfpStatus(DfpKey dfp, String dstCoreFlow) throws Exception {
        // The elapsed time is taken in finally, so failed queries are timed as well. It is printed
        // only when debug mode is on.
        long lTime = System.currentTimeMillis();
        try {
            return DFPatternMgr.getInstance().queryDfpStatus(dfp, dstCoreFlow);
        } finally {
            if (ToolUtilities.isDebug()) {
                System.out.println("queryDfpStatus Time : " + (System.currentTimeMillis() - lTime));
            }
        }
    }

    @Override
    public MultiPageResult<DfpStatus> queryDfpDetailStatus(MOKey mo, String dstCoreFlow, boolean ignoreCopies, int iStart, int pageSize) throws Exception {
        // The whole detail list is built first and paging is done here, so every call pays for all
        // entries whatever the page size.
        List<DfpStatus> lst = DFPatternMgr.getInstance().queryDetailStatus(mo, dstCoreFlow, ignoreCopies);
        MultiPageResult<DfpStatus> res = new MultiPageResult<>();
        //按照分页方式 返回
        int iCnt = lst.size();
        res.setTotalCount(iCnt);
        // start is clamped to the last index so startPos never points past the list. With 25
        // items, iStart 30 and pageSize 10, start becomes 24, end becomes 25, and the loop below
        // adds nothing because it begins at 30.
        int start = Math.min(iStart, iCnt - 1);
        // end caps the page at the list size. With 25 items, iStart 20 and pageSize 10, the page
        // holds indexes 20 to 24 and totalCount stays 25.
        int end = Math.min(iCnt, start + pageSize);
        //返回
        res.setStartPos(start);
        // The copy begins at iStart itself, not at the clamped start. A negative iStart makes
        // lst.get throw IndexOutOfBoundsException.
        for (int i = iStart; i < end; i++) {
            res.addData(lst.get(i));
        }
        return res;
    }

    /**
     * 找目标复制个数
     */
    @Override
    public int getPsmCopiesCount(String psmRDN, String coreFlow) throws Exception {
        // The count is taken from the full key list returned by getPsmCopies, so it costs as much
        // as fetching the copies.
        return ToolUtilities.getObjectSize(getPsmCopies(psmRDN, coreFlow));
    }

    /**
     * 查找
     */
    @Override
    public List<PSMKey> getPsmCopies(String psmRDN, String coreFlow) throws Exception {
        return DFPatternMgr.getInstance().getPsmCopyKeys(psmRDN, coreFlow);
    }

    /**
     * 创建一个引用
     */
    @Override
    public PSMRef createPsmRef(String psmRdn, String parentDFP) throws Exception {
        return DFPatternMgr.getInstance().createPsmRef(psmRdn, parentDFP);
    }

    /**
     * 创建一个镜像
     */
    @Override
    public PsmMirror createPsmMirror(String psmRdn, String parentDFP) throws Exception {
        return DFPatternMgr.getInstance().createPsmMirror(psmRdn, parentDFP);
    }

    /**
     * 获得服务端所有的 ip
     */
    @Override
    public List<InetAddress> getAllServerIP() throws RemoteException, SocketException {
        return ToolUtilities.getAllAddress(false);
    }

    @Override
    public DFP importDfpMo(DFP dfp) throws Exception {
        // Every Throwable, Errors included, is handed to ToolUtilities.throwException. The null
        // below is returned only if that call returns without throwing.
        try {
            return DFPatternMgr.getInstance().importDfpMo(dfp);
        } catch (Throwable err) {
            ToolUtilities.throwException(err);
            return null;
        }
    }

    @Override
    public DFP getDfpByName(String dfpName) throws Exception {
        return DFPatternMgr.getInstance().getDfpByName(dfpName);
    }

    @Override
    public DFPCache rebuildDfpCache(String dfp) throws Exception {
        return DFPatternMgr.getInstance().rebuildCache(dfp);
    }

    @Override
    public void importDfpLink(String dfpRdn, List<DfpLinkExt> links) throws Exception {
        DFPatternMgr.getInstance().importDfpLink(dfpRdn, links);
    }

    @Override
    public void clearDfpCache(String dfpRdn, boolean clearChild) throws Exception {
        DFPatternMgr.getInstance().clearDfpCache(dfpRdn, clearChild);
    }

    @Override
    public void setDependProject(JavaProjectMo srcProject, List<String> lstParentPrj) throws Exception {
        JavaProjectMgr.getInstance().setDependProject(srcProject, lstParentPrj);
    }

    /**
     * 通过名称导入依赖项目
     */
    @Override
    public void importDepend_ByName(JavaProjectMo srcProject, List<String> lstDepName) throws Exception {
        JavaProjectMgr.getInstance().importDepend_ByName(srcProject, lstDepName);
    }

    /**
     * 获得项目所依赖的项目
     */
    @Override
    public List<String> getDependProjects(JavaProjectMo project) throws Exception {
        return JavaProjectMgr.getInstance().getDependProjects(project);
    }

    /**
     * The schedule task calls address tasks by RDN and forward to ScheduleTaskMgr; forceStopTask
     * passes suspend through.
     */
    @Override
    public List<ScheduleTaskMo> getAllScheduleTask() throws RemoteException {
        return ScheduleTaskMgr.getInstance().getAllScheduleTask();
    }

    @Override
    public void setTaskActive(String taskRdn, boolean isActive) throws Exception {
        ScheduleTaskMgr.getInstance().setTaskActive(taskRdn, isActive);
    }

    @Override
    public void executeScheduleTask(String taskRdn) throws Exception {
        ScheduleTaskMgr.getInstance().executeScheduleTask(taskRdn);
    }

    @Override
    public void forceStopTask(String taskRdn, boolean suspend) throws Exception {
        ScheduleTaskMgr.getInstance().forceStopTask(taskRdn, suspend);
    }

    /**
     * The component stream class calls mirror the entity class calls, but go to CmpMgr.
     */
    @Override
    public Set<Model> getAllCmpStreamClass(boolean isNeedBasic) throws Exception {
        return CmpMgr.getInstance().getAllStreamClass(isNeedBasic);
    }

    @Override
    public Model getCmpStreamClassByName(String className) throws Exception {
        return CmpMgr.getInstance().getStreamClassByName(className);
    }

    @Override
    public Model saveCmpStreamClass(Model dstType, List<Attribute> attributeList) throws Exception {
        return CmpMgr.getInstance().saveStreamClass(dstType, attributeList);
    }

    @Override
    public Model getBaseCmpStreamClass() throws Exception {
        return CmpMgr.getInstance().getBaseCmpStreamClass();
    }

    /**
     * 获得 dfp 中某个 psm 的来源
     */
    @Override
    public Set<String> getDfpSource(String dfpRdn, String psmRdn) throws Exception {
        // Each of these three lookups fetches the dfp cache again by rdn on every call.
        return getDfpCache(dfpRdn).getSource(psmRdn);
    }

    @Override
    public Set<String> getDfpTarget(String dfpRdn, String psmRdn) throws Exception {
        return getDfpCache(dfpRdn).getTarget(psmRdn);
    }

    @Override
    public Set<String> getDfpFirst(String dfpRdn, boolean includeAlone) throws Exception {
        return getDfpCache(dfpRdn).getFirst(includeAlone);
    }

    /**
     * Uses the static CmpUtil.generateDfpMeta and needs no manager instance.
     */
    @Override
    public void generateDfpMeta(String dfpRdn) throws Exception {
        CmpUtil.generateDfpMeta(dfpRdn);
    }

    @Override
    public Map<String, List<CmpVerifyResult>> queryDfpVerifyResult(String dfpRdn) throws Exception {
        return DFPatternMgr.getInstance().queryDfpVerifyResult(dfpRdn);
    }

    @Override
    public void verifyDfpMetaConfig(String dfpRdn, boolean includeSubDfp) throws Exception {
        DFPatternMgr.getInstance().verifyDfpMetaConfig(dfpRdn, includeSubDfp);
    }

    @Override
    public CmpLibRoot getCmpRoot() throws RemoteException {
        return CmpMgr.getInstance().getCmpRoot();
    }

    /**
     * Lists the children or folders of folderRdn through BaseMgr; moving and deleting folders
     * below go through BaseMgr as well.
     */
    @Override
    public List<ManagedData> getFolderChild(String folderRdn) throws Exception {
        return BaseMgr.getInstance().getChildOrFolder(folderRdn);
    }

    /**
     * 将对象移动到文件夹中
     */
    @Override
    public void moveMo2Folder(String moRdn, String folderRdn, boolean ignoreVersion) throws Exception {
        BaseMgr.getInstance().move2Folder(moRdn, folderRdn, ignoreVersion);
    }

    @Override
    public void deleteFolderAndMove(String folderRdn, String newDstRdn) throws Exception {
        BaseMgr.getInstance().deleteFolderAndMove(folderRdn, newDstRdn);
    }

    /**
     * 获得父文件夹
     */
    @Override
    public FolderMo getFolderOfMo(String moRdn) throws Exception {
        return BaseMgr.getInstance().getFolderOfMo(moRdn);
    }

    /**
     * 保存组件文件夹
     */
    @Override
    public CmpFolder saveCmpFolder(String folderName, String pdn, boolean ignoreVersion) throws Exception {
        return CmpMgr.getInstance().saveCmpFolder(folderName, pdn, ignoreVersion);
    }

    /**
     * The access IO name calls take one to five key strings, a date or a NameValuePair, forward
     * them unchanged to MetaMgrImpl, and pass back its DataProcessException.
     */
    @Override
    public Key2SaveData getOrGenrateAccessIOName(String key1, String key2, String key3, String key4, String key5, IOParam param) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().getOrGenrateAccessIOName(key1, key2, key3, key4, key5, param);
    }

    @Override
    public Key2SaveData getAccessIOName(String key1, String key2, String key3, String key4, String key5) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().getAccessIOName(key1, key2, key3, key4, key5);
    }

    @Override
    public List<Key2SaveData> getAccessIONames(String key1) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().getAccessIONames(key1);
    }

    @Override
    public List<Key2SaveData> getAccessIONames(Date toTime) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().getAccessIONames(toTime);
    }

    @Override
    public List<Key2SaveData> getAccessIONames(String key1, String key2) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().getAccessIONames(key1, key2);
    }

    @Override
    public List<Key2SaveData> getAccessIONames(String key1, String key2, String key3) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().getAccessIONames(key1, key2, key3);
    }

    @Override
    public List<Key2SaveData> getAccessIONames(String key1, String key2, String key3, String key4) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().getAccessIONames(key1, key2, key3, key4);
    }

    @Override
    public List<Key2SaveData> getAccessIONames(NameValuePair<?> nv) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().getAccessIONames(nv);
    }

    @Override
    public List<Key2SaveData> removeAccessIONames(Date toTime) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().removeAccessIONames(toTime);
    }

    @Override
    public List<Key2SaveData> removeAccessIONames(NameValuePair<?> nv) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().removeAccessIONames(nv);
    }

    @Override
    public List<Key2SaveData> removeAccessIONames(String key1) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().removeAccessIONames(key1);
    }

    @Override
    public List<Key2SaveData> removeAccessIONames(String key1, String key2) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().removeAccessIONames(key1, key2);
    }

    @Override
    public List<Key2SaveData> removeAccessIONames(String key1, String key2, String key3) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().removeAccessIONames(key1, key2, key3);
    }

    @Override
    public List<Key2SaveData> removeAccessIONames(String key1, String key2, String key3, String key4) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().removeAccessIONames(key1, key2, key3, key4);
    }

    @Override
    public Key2SaveData removeAccessIOName(String key1, String key2, String key3, String key4, String key5) throws DataProcessException, RemoteException {
        return MetaMgrImpl.getInstance().removeAccessIOName(key1, key2, key3, key4, key5);
    }

    /**
     * 计算全局表名
     */
    @Override
    public String calcGlobalTableName(String guid, String env, String tableName, String poolRdn, long opTime) throws Exception {
        return CmpMgr.getInstance().calcGlobalTableName(guid, env, tableName, poolRdn, opTime);
    }

    @Override
    public CmpIOConf getGlobalIOConfig() {
        return CmpMgr.getInstance().getGlobalIOConf();
    }

    @Override
    public CStreamData getCmpOutput(String guid, String outName) throws Exception {
        return CmpMgr.getInstance().getCmpOutput(guid, outName);
    }

    /**
     * 启动 java 代码的调试
     */
    @Override
    public RmtLaunchPollerIntf startDebugJava(JavaCode code, String agentInfo, boolean usePlugin) throws Exception {
        return JavaProjectMgr.getInstance().startDebug(code, agentInfo, usePlugin);
    }

    @Override
    public String getSourceDfpOfPsm(String psmRdn) throws Exception {
        return DFPatternMgr.getInstance().getSourceDfpOfPsm(psmRdn);
    }

    @Override
    public DfpFolder saveDfpFolder(String folderName, String pdn, boolean ignoreVersion) throws Exception {
        return DFPatternMgr.getInstance().saveDfpFolder(folderName, pdn, ignoreVersion);
    }

    @Override
    public DFP getRootDFP(String dfpRdn) throws Exception {
        return DFPatternMgr.getInstance().getRootDFP(dfpRdn);
    }

    @Override
    public DCoreRoot findFlow(String flowType, String flowName) throws Exception {
        return FlowMgr.getInstance().findFlow(flowType, flowName);
    }

    @Override
    public String queryDNForDistingualishString(String distString) throws McException {
        // The connection is taken before the try, so the finally only releases a connection that
        // was actually obtained.
        MDMgrConn conn = BaseMgr.getInstance().getMoMgr();
        try {
            return conn.queryDNForDistingualishString(distString);
        } catch (McException exp) {
            // An McException from the query is turned into a null return, and the finally still
            // releases the connection.
            return null;
        } finally {
            BaseMgr.getInstance().releaseMoMgr(conn);
        }
    }

    @Override
    public boolean isComponent(String modelRDN) throws RemoteException, McException {
        // The connection is borrowed and released the same way as in
        // queryDNForDistingualishString, but exceptions from the check still propagate after
        // release.
        MDMgrConn conn = BaseMgr.getInstance().getMoMgr();
        try {
            return mdaMgr.getInstance().isComponent(conn, modelRDN);
        } finally {
            BaseMgr.getInstance().releaseMoMgr(conn);
        }
    }

    @Override
    public boolean isSqlComponent(String modelRDN) throws RemoteException, McException {
        // Same borrow and release pattern as isComponent; only the check differs (isSCmp).
        MDMgrConn conn = BaseMgr.getInstance().getMoMgr();
        try {
            return mdaMgr.getInstance().isSCmp(conn, modelRDN);
        } finally {
            BaseMgr.getInstance().releaseMoMgr(conn);
        }
    }

    /**
     * The FBom root, folder and by-name lookups go through mdaMgr, while getAllFBom below goes
     * through FBomMgr.
     */
    @Override
    public FBomRoot getFBomRoot() throws RemoteException {
        return mdaMgr.getInstance().getFBomRoot();
    }

    @Override
    public FBom getFBomByName(String name) throws McException {
        return mdaMgr.getInstance().getFBomByName(name);
    }

    @Override
    public FBomFolder saveFBomFolder(String folderName, String pdn, boolean ignoreVersion) throws Exception {
        return mdaMgr.getInstance().saveFBomFolder(folderName, pdn, ignoreVersion);
    }

    @Override
    public List getAllFBom() throws Exception {
        return FBomMgr.getInstance().getAllFBom();
    }

    @Override
    public void compileCheckChildFBom(String fbomFolder) throws Exception {
        mdaMgr.getInstance().compileCheckChildFBom(fbomFolder);
    }

    @Override
    public JsonMap prepareDfpContext(String dfpRdn) throws RemoteException, McException {
        return DFPatternMgr.getInstance().prepareDfpContext(dfpRdn);
    }

    @Override
    public Object invokeFBom(String fbomName, String funcName, Object... params) throws Exception {
        FBom fbom = getFBomByName(fbomName);
        // Checked here so a missing name fails with a message that names fbomName, instead of a
        // NullPointerException on execute.
        if (fbom == null) {
            throw new Exception(SrvRes.getString("FBom dosn't exist") + " : " + fbomName);
        }
        return fbom.execute(funcName, params);
    }

    /**
     * newEFlowMO asks EFlowMgr for a new flow object named name; createEFlow below is the call
     * that stores one.
     */
    @Override
    public EFlowMo newEFlowMO(String name) throws McException {
        return EFlowMgr.getInstance().newEFlowMO(name);
    }

    @Override
    public EFlowRoot getEFlowRoot() throws RemoteException {
        return EFlowMgr.getInstance().getEFlowRoot();
    }

    @Override
    public EFlowMo getEFlowByName(String flowName) throws McException {
        // The model class name is derived from EFlowMo itself. The cast assumes whatever
        // getMoByName finds under that class is an EFlowMo.
        return (EFlowMo) getMoByName(MDUtil.getClassNameForMo(EFlowMo.class), null, flowName);
    }

    @Override
    public EFlowMo createEFlow(EFlowMo eFlow) throws Exception {
        return EFlowMgr.getInstance().createEFlow(eFlow);
    }

    @Override
    public EFlowMo updateEFlow(EFlowMo eFlow) throws Exception {
        return EFlowMgr.getInstance().updateEFlow(eFlow);
    }

    @Override
    public void deleteEFlow(String flowRdn) throws Exception {
        EFlowMgr.getInstance().deleteEFlow(flowRdn);
    }

    @Override
    public List<EFlowMo> getWildRootEFlow() throws Exception {
        return EFlowMgr.getInstance().getWildRootEFlow();
    }

    /**
     * 获得子对象,形成文件夹视图
     */
    @Override
    public List getChildEFlowOrFolder(ManagedData pMo) throws Exception {
        return EFlowMgr.getInstance().getChildFlowOrFolder(pMo);
    }

    @Override
    public EFlowPureCache getEFlowCache(String eflowRdn) throws Exception {
        return EFlowMgr.getInstance().getPureCache(eflowRdn);
    }

    /**
     * 获得流程缓存，不更新用户数据
     */
    @Override
    public EFlowPureCache getEFlowCacheWithOutUpdateUserData(String eflowRdn) throws Exception {
        return EFlowMgr.getInstance().getPureCacheWithOutUpdateUserData(eflowRdn);
    }

    /**
     * 查询流程中心下的流程
     */
    @Override
    public List<EFlowMo> queryEFlowListOfCenter(String flowCenterRdn, boolean onlyActive) throws RemoteException, McException {
        return EFlowMgr.getInstance().queryEFlowListOfCenter(flowCenterRdn, onlyActive);
    }

    /**
     * 查询流程中下一批可运行的节点
     */
    @Override
    public Set<ENodeRunInfo> unsafe_queryEFlowNextRunnableNodes(String flowRdn, Set<String> okNodes) throws Exception {
        return EFlowMgr.getInstance().unsafe_queryNextRunnableNodes(flowRdn, okNodes);
    }

    @Override
    public Set<ENodeRunInfo> unsafe_getEFlowNodeRunInfo(String flowRdn, Collection<String> nodes) throws Exception {
        return EFlowMgr.getInstance().unsafe_getNodeRunInfo(flowRdn, nodes);
    }

    /**
     * Delegates to the same EFlowMgr.getTotalCount as getTotalCount below; the two entries return
     * the same value for the same rdn.
     */
    @Override
    public int unsafe_getTotalCount(String flowRdn) throws Exception {
        return EFlowMgr.getInstance().getTotalCount(flowRdn);
    }

    @Override
    public Map<String, String> unsafe_queryBranchNodeMap(String mainFlow, String branchFlow, Set<String> branchNodes)
            throws Exception {
        return EFlowMgr.getInstance().unsafe_queryBranchNodeMap(mainFlow, branchFlow, branchNodes);
    }

    @Override
    public DCoreRelationCache unsafe_queryEFlowNextLayer(String flowRdn, Collection<String> okNodes) throws Exception {
        return EFlowMgr.getInstance().unsafe_queryNextLayer(flowRdn, okNodes);
    }

    @Override
    public int getTotalCount(String eflowRdn) throws Exception {
        return EFlowMgr.getInstance().getTotalCount(eflowRdn);
    }

    /**
     * 获得某个流程图的统计信息
     */
    @Override
    public EFlowStastic queryEFlowStastic(String flowRdn) throws Exception {
        // The object for flowRdn is cast to EFlowMo, so an rdn of any other kind of object fails
        // with ClassCastException before queryStastic runs.
        return EFlowMgr.getInstance().queryStastic((EFlowMo) getMo(flowRdn));
    }

    /**
     * 判断流程图是否被锁定
     */
    @Override
    public boolean isFlowLocked(String flowRdn) {
        return EFlowMgr.getInstance().isFlowLocked(flowRdn);
    }

    /**
     * 判断流程图是否正在切换
     */
    @Override
    public boolean isEFlowSwitching(String flowRdn) throws Exception {
        return EFlowMgr.getInstance().isFlowSwitching(flowRdn);
    }


    /**
     * 判断流程是否正在终止
     */
    @Override
    public boolean isFlowTerminating(String flowRdn) throws Exception {
        return EFlowMgr.getInstance().isFlowTerminating(flowRdn);
    }

/*
 * RMI-facing facade for the flow services. Nearly every method hands off to a singleton manager;
 * the batch and export calls return a progress handle at once and do their work on another thread.
 */


    @Override
    public MultiPageResult<DCoreCacheNode> queryEFlowNodeData(EFlowMo eflow, int iCmbStatus, String sNameFilter, NameValuePair nv, DCoreAdvFilter advFilter, OrderByPair order, int startPos, int iPageSize) throws Exception {
        // The live and history node queries share the filter, order and paging parameters; the
        // history form adds the optime to read.
        return EFlowMgr.getInstance().queryFlowNodeData(eflow, iCmbStatus, sNameFilter, nv, advFilter, order, startPos, iPageSize);
    }


    @Override
    public MultiPageResult<DCoreCacheNode> queryEFlowHistoryNodeData(EFlowMo eflow, long optime, int iCmbStatus, String sNameFilter, NameValuePair nv, DCoreAdvFilter advFilter, OrderByPair order, int startPos, int iPageSize) throws Exception {
        return EFlowMgr.getInstance().queryHistoryNodeData(eflow, optime, iCmbStatus, sNameFilter, nv, advFilter, order, startPos, iPageSize);
    }

    @Override
    public SrvProgressIntf updateEFlowQueueBatch(String flowRdn, Set<String> lstRdns, String queueRdn, boolean ignoreVersion) throws Exception {
        SrvProgressImpl srvProg = new SrvProgressImpl();
        // The target method is looked up by this string and gets the array as its arguments, so a
        // rename or a change of parameter order in EFlowMgr fails only at run time. The progress
        // object goes first so the batch can report on the instance returned here.
        ToolUtilities.asynCallFunction(EFlowMgr.getInstance(), "updateNodeQueueBatch", new Object[]{srvProg, flowRdn, lstRdns, queueRdn, ignoreVersion});
        return srvProg;
    }

    /**
     * The single-node resource update runs on the caller's thread, while the batch form below runs
     * by name on another thread.
     */
    @Override
    public void updateEFlowResource(String flowRdn, String nodeRdn, Map<String, Integer> mapRes, int pendSec) throws Exception {
        EFlowMgr.getInstance().updateNodeResource(flowRdn, nodeRdn, mapRes, pendSec);
    }

    @Override
    public SrvProgressIntf updateEFlowResourceBatch(String flowRdn, Set<String> lstRdns, Map<String, Integer> mapRes, int pendSec, boolean ignoreVersion) throws Exception {
        SrvProgressImpl srvProg = new SrvProgressImpl();
        // Same by-name call as the queue batch: the argument order must match
        // updateNodeResourceBatch exactly, with the progress first.
        ToolUtilities.asynCallFunction(EFlowMgr.getInstance(), "updateNodeResourceBatch", new Object[]{srvProg, flowRdn, lstRdns, mapRes, pendSec, ignoreVersion});
        return srvProg;
    }

    @Override
    public void updateEFlowNode_Priority(String nodeRDN, int priority) throws Exception {
        EFlowMgr.getInstance().updateNode_Priority(nodeRDN, priority);
    }

    @Override
    public SrvProgressIntf updateEFlowPriorityBatch(String flowRdn, Set<String> lstRdns, int priority, boolean ignoreVersion) throws Exception {
        SrvProgressImpl srvProg = new SrvProgressImpl();
        // Same by-name call: the argument order must match updateNodePriorityBatch, with the
        // progress first.
        ToolUtilities.asynCallFunction(EFlowMgr.getInstance(), "updateNodePriorityBatch", new Object[]{srvProg, flowRdn, lstRdns, priority, ignoreVersion});
        return srvProg;
    }

    /**
     * The event flow queue calls go to EFlowMgr, while the fixed flow queue calls go to
     * DCQueueMgr.
     */
    @Override
    public EFlowQueue createEFlowQueue(String flowRdn, String name, int runSize, DCQueueGroup relateGroup) throws Exception {
        return EFlowMgr.getInstance().createQueue(flowRdn, name, runSize, relateGroup);
    }

    @Override
    public void deleteEFlowQueue(EFlowQueue queue) throws Exception {
        EFlowMgr.getInstance().deleteQueue(queue);
    }

    @Override
    public EFlowQueue updateEFlowQueue(String queueRdn, String sName, int maxSize, boolean suspend) throws Exception {
        return EFlowMgr.getInstance().updateQueue(queueRdn, sName, maxSize, suspend);
    }

    @Override
    public EFlowQueue suspendEFlowQueue(String queueRdn, boolean suspend) throws Exception {
        return EFlowMgr.getInstance().suspendQueue(queueRdn, suspend);
    }

    /**
     * Two queryStatus overloads of EFlowMgr: one returns a status per node RDN, the other a single
     * node's status.
     */
    @Override
    public Map<String, Integer> queryEFlowStatus(String flowRdn, Collection<String> nodeRdns) throws Exception {
        return EFlowMgr.getInstance().queryStatus(flowRdn, nodeRdns);
    }

    @Override
    public int queryENodeStatus(String flowRdn, String nodeRdn) throws Exception {
        return EFlowMgr.getInstance().queryStatus(flowRdn, nodeRdn);
    }

    @Override
    public EFlowMo updateEFlow_ChangeCenter(String rdn, String newFlowCenter) throws Exception {
        return EFlowMgr.getInstance().updateEFlow_ChangeCenter(rdn, newFlowCenter);
    }

    @Override
    public EFlowMo updateEFlow_SetActiveSuspend(String rdn, boolean active) throws Exception {
        return EFlowMgr.getInstance().updateEFlow_SetActiveSuspend(rdn, active);
    }

    /**
     * The two trailing true arguments of tryStartFlow are fixed here and cannot be chosen by the
     * caller.
     */
    @Override
    public void startEFlow(String flowRdn, OpTime forceOptime) throws Exception {
        // Starts the flow with forceOptime passed through unchanged.
        EFlowMgr.getInstance().tryStartFlow(flowRdn, forceOptime, true, true);
    }

    @Override
    public Pair<SshAgentMO, SshAgentIntf> allocSshAgent(String sAgent, String flowType) throws Exception {
        SshAgentCache.SshAgentPair pr = SshMasterMgr.getInstance().allocAgent(sAgent, flowType);
        // No agent could be allocated for this name and flow type; callers get null rather than an
        // exception.
        if (pr == null) return null;
        return new Pair(pr.getAgentMO(), pr.getAgentIntf());
    }

    /**
     * terminateEFlow stops a whole flow, with suspend passed through, while terminateEFlowNodes
     * stops only the listed nodes within timeOut.
     */
    @Override
    public void terminateEFlow(String flowRdn, boolean suspend) throws Exception {
        EFlowMgr.getInstance().terminateFlow(flowRdn, suspend);
    }

    @Override
    public void terminateEFlowNodes(String flowRdn, Collection<String> nodes, long timeOut) throws Exception {
        EFlowMgr.getInstance().terminateNodes(flowRdn, nodes, timeOut);
    }

    @Override
    public SshAgentIntf getSshAgentIntf(String agentRdn) {
        return SshAgentCache.getInstance().getAgentIntf(agentRdn);
    }

    /**
     * Forwards to getPSMByGUID, so both spellings of the name give the same lookup.
     */
    @Override
    public ManagedData getPsmByGUID(String sGUID) throws Exception {
        return getPSMByGUID(sGUID);
    }

    /**
     * Makes the same EntityClassMgr call as getEntityFromPsm(ManagedData, String).
     */
    @Override
    public MdaEntity getEntityFromPSM(ManagedData psm, String sAttrName) throws Exception {
        return EntityClassMgr.getInstance().getEntityFromPsm(psm, sAttrName);
    }

    @Override
    public MdaEntity getEntityByGUID(String guid, String sAttrName) throws Exception {
        return EntityClassMgr.getInstance().getEntityByGUID(guid, sAttrName);
    }

    @Override
    public String createEntity(MdaEntity entity, EnvMO env, Map<String, String> vars) throws Exception {
        return EntityUtil.createEntity(entity, env, vars, EntityClassMgr.getInstance());
    }

    @Override
    public String getDBEntityCreateDDL(DBEntity entity, EnvMO env, Map<String, String> vars) throws Exception {
        // The table creator is chosen for the entity and environment, then asked for the DDL using
        // the same environment and the caller's variables.
        DBTableCreater creater = DBEntityUtil.getTableCreater(entity, env, getInstance());
        return creater.generateTableSQL(vars, env, getInstance());
    }

    /**
     * Computes the name with EntityUtil.calcRealEntityName from the entity, the variable map and
     * EntityClassMgr.
     */
    @Override
    public String getEntityRealName(MdaEntity entity, Map<String, String> mapVars) throws Exception {
        return EntityUtil.calcRealEntityName(entity, mapVars, EntityClassMgr.getInstance());
    }

    @Override
    public String getEntityRealName(MdaEntity entity, EnvMO envMo, Map<String, String> mapVars) throws Exception {
        return EntityUtil.calcRealEntityName(entity, mapVars, EntityClassMgr.getInstance());
    }

    @Override
    public void createAlarm(String code, String source, String comment) throws RemoteException, Exception {
        // The alarm is created through the model manager by class name rather than constructed
        // directly; the cast fails if that class is not MDAlarm.
        MDAlarm alarm = MDAlarm.class.cast(MDMgr.getInstance().newMOInstanceByClassName(MDAlarm.CLASS_NAME));
        alarm.setCode(code);
        alarm.setSource(source);
        alarm.setComment(comment);
        AlarmMgr.create(alarm);
    }

    @Override
    public void switchEFlowPeriodic(String flowRdn, long optime) throws Exception {
        // The cast fails if the RDN does not name a flow. This overload forces a switch to the
        // given optime, while the EFlowSwitchInfo overload goes through trySwitchPeriodic.
        EFlowMgr.getInstance().forceSwitchPeriodic((EFlowMo) this.getMo(flowRdn), optime);
    }

    /**
     * Hands the switch description to trySwitchPeriodic by RDN, without loading the flow object
     * here.
     */
    @Override
    public void switchEFlowPeriodic(String flowRdn, EFlowSwitchInfo switchInfo) throws Exception {
        EFlowMgr.getInstance().trySwitchPeriodic(flowRdn, switchInfo);
    }


    /**
     * getEFlowOptime and getEFlowAppOptime read two separate time values of the flow from
     * EFlowMgr.
     */
    @Override
    public long getEFlowOptime(String flowRdn) throws Exception {
        return EFlowMgr.getInstance().getFlowOptime(flowRdn);
    }

    @Override
    public long getEFlowAppOptime(String flowRdn) throws Exception {
        return EFlowMgr.getInstance().getFlowAppOptime(flowRdn);
    }

    // 获取node logs
    @Override
    public String getEFlowNodeTrace(String nodeRdn) throws Exception {
        // The cast fails if the RDN does not name a flow node. The flow's RDN is taken from the
        // node's parent DN, so a node must sit directly under its flow.
        EFlowNodeMo node = (EFlowNodeMo) getMo(nodeRdn);
        return EFlowMgr.getInstance().getTrace(DNParser.getRDN(node.getPDN()), node.getRDN());
    }

    @Override
    public ManagedData getMo_WithError(String srdn) throws java.rmi.RemoteException, com.telrito.model.exception.McValidationException, com.telrito.model.exception.McException {
        ManagedData mo = BaseMgr.getInstance().getMo_WithError(srdn);
        // Models get their user properties set before being returned; other managed data is
        // returned as loaded.
        if (mo instanceof Model)
            mdaMgr.getInstance().setModelUserProp((Model) mo);
        return mo;
    }

    @Override
    public MultiPageResult<HistoryRow> queryEFlowHistory(String flowRdn, Collection<String> nodeRdns, int startPos, int count) throws Exception {
        return EFlowMgr.getInstance().queryHistoryRows(flowRdn, nodeRdns, startPos, count);
    }

    @Override
    public Map<String, HistoryRow> queryEFlowHistoryRowMap(String flowRdn, Collection<String> nodeRdns, long hisOptime, long absNodeTime) throws Exception {
        return EFlowMgr.getInstance().queryHistoryRowMap(flowRdn, nodeRdns, hisOptime, absNodeTime);
    }

    @Override
    public List<FlowAndNode> getFlowAndNodeOfPsm(String sRDN) throws McValidationException, McException {
        return FlowMgr.getInstance().getFlowAndNodeOfPsm(sRDN);
    }

    @Override
    public List<FlowAndNode> getFlowAndNodeOfPsm(String sRDN, int threadPriority) throws Exception {
        // The priority applies to the calling thread and is not reset before return.
        // Thread.setPriority rejects values outside Thread.MIN_PRIORITY to Thread.MAX_PRIORITY (1
        // to 10) with IllegalArgumentException.
        Thread.currentThread().setPriority(threadPriority);
        return FlowMgr.getInstance().getFlowAndNodeOfPsm(sRDN);
    }

    /**
     * Mirror PSMs and mirror flow nodes are both looked up from the source PSM RDN through mdaMgr.
     */
    @Override
    public Set<PsmMirror> getMirrorPsm(String srcPsm) throws McValidationException, McException {
        return mdaMgr.getInstance().getMirrorPsm(srcPsm);
    }

    @Override
    public Set<String> getMirrorFlowNode(String srcPsm) throws McValidationException, McException {
        return mdaMgr.getInstance().getMirrorFlowNode(srcPsm);
    }

    @Override
    public void fireTriggerMirrorNodes(Set<String> mirrorNodes) throws RemoteException {
        EFlowMgr.getInstance().fireTriggerMirrorNodes(mirrorNodes);
    }

    @Override
    public Set<String> unsafe_queryEFlowLastLayer(String flowRdn, String dstNode) throws Exception {
        return EFlowMgr.getInstance().unsafe_queryEFlowLastLayer(flowRdn, dstNode);
    }

    @Override
    public boolean isServerProcess(String agentRdn) throws RemoteException {
        return SshMasterMgr.getInstance().isServerProcess(agentRdn);
    }

    @Override
    public SshAgentMO updateSshFlowCenterConfig(SshAgentMO agtGui) throws Exception {
        return SshMasterMgr.getInstance().updateSshFlowCenterConfig(agtGui);
    }

    @Override
    public ServerProcessAgentMO getServerProcessAgent() throws RemoteException {
        // The instance is fetched and dropped so that any set-up getInstance performs is done
        // before the static getter runs.
        SshMasterMgr.getInstance();
        return SshMasterMgr.getServerProcessAgent();
    }

    /**
     * The three saveEFlowContext overloads replace the whole context, replace it together with an
     * IO config, or set one key.
     */
    @Override
    public EFlowMo saveEFlowContext(String flowRDN, JsonMap fc) throws Exception {
        return EFlowMgr.getInstance().updateEFlow_Context(flowRDN, fc);
    }

    @Override
    public EFlowMo saveEFlowContext(String flowRDN, JsonMap fc, CmpIOConf ioConf) throws Exception {
        return EFlowMgr.getInstance().updateEFlow_Context(flowRDN, fc, ioConf);
    }

    @Override
    public EFlowMo saveEFlowContext(String flowRDN, String key, String value) throws Exception {
        return EFlowMgr.getInstance().updateEFlow_Context(flowRDN, key, value);
    }

    @Override
    public EFlowMo removeEFlowContext(String flowRDN, String key) throws Exception {
        return EFlowMgr.getInstance().removeEFlow_Context(flowRDN, key);
    }

    @Override
    public SrvProgressIntf<List<EFlowLinkInfo>> getAllEFlowRelation(EFlowMo flowMo) throws Exception {
        EFlowCache cache = EFlowMgr.getInstance().getFlowCache(flowMo.getRDN());
        // Null is returned when the flow has no cache loaded, so callers must check before
        // polling.
        if (cache != null)
            return cache.getAllRelation();
        return null;
    }

    /**
     * onlyFailed narrows the reset to failed nodes; msg is recorded with the reset by EFlowMgr.
     */
    @Override
    public void resetAllEFlowNodes(String flowRdn, String msg, boolean onlyFailed) throws Exception {
        EFlowMgr.getInstance().resetAllNodes(flowRdn, msg, onlyFailed);
    }

    @Override
    public void resetEFlowNodes(String flowRdn, Collection<String> nodes, String msg) throws Exception {
        EFlowMgr.getInstance().resetNodes(flowRdn, nodes, msg);
    }

    @Override
    public void ignoreEFlowNode(String flowRdn, String nodeRdn, String msg) throws Exception {
        EFlowMgr.getInstance().ignoreNode(flowRdn, nodeRdn, msg);
    }

    @Override
    public void suspendEFlowNodes(String flowRdn, Collection<String> nodes, String msg) throws Exception {
        EFlowMgr.getInstance().suspendNodes(flowRdn, nodes, msg);
    }

    @Override
    public void deleteEFlowNodes(String flowRdn, Collection<String> nodes) throws Exception {
        EFlowMgr.getInstance().deleteNodes(flowRdn, nodes);
    }

    @Override
    public Set<String> unsafe_getAllNodes(String flowRdn) throws Exception {
        return EFlowMgr.getInstance().unsafe_getAllNodes(flowRdn);
    }

    @Override
    public Map<String, String> unsafe_getAllNodeQueues(String flowRdn) throws Exception {
        return EFlowMgr.getInstance().unsafe_getAllNodeQueues(flowRdn);
    }

    @Override
    public boolean unsafe_isNodeExist(String flowRdn, String nodeRdn) throws Exception {
        return EFlowMgr.getInstance().unsafe_isNodeExist(flowRdn, nodeRdn);
    }

    /**
     * pos and pageSize page the flows that match nameFilter; the list overload below takes
     * explicit RDNs and ignoreError instead.
     */
    @Override
    public MultiPageResult<EFlowStastic> queryAllEFlowStastic(String nameFilter, int pos, int pageSize) throws Exception {
        return EFlowMgr.getInstance().queryAllStastic(nameFilter, pos, pageSize);
    }

    @Override
    public List<EFlowStastic> queryEFlowStastic(List<String> flowRdns, boolean ignoreError) throws Exception {
        return EFlowMgr.getInstance().queryStastic(flowRdns, ignoreError);
    }

    @Override
    public ServerRPCIntf getRpcByUUID(String agtRdn, String rmtUuid) throws Exception {
        // A missing pair means the agent is no longer registered; a pair without an interface
        // means it is still known but not reachable. The two cases get different messages.
        SshAgentCache.SshAgentPair agtPair = SshAgentCache.getInstance().getAgentPair(agtRdn);
        if (agtPair == null) throw new Exception(SrvRes.getString("Agent was removed") + " : " + agtRdn);
        if (agtPair.getAgentIntf() == null)
            throw new Exception(SrvRes.getString("Agent is disconnected or invalid") + " : " + agtRdn);
        return agtPair.getAgentIntf().getRpcByUUID(rmtUuid);
    }

    @Override
    public void changeENodeAgent(String sRDN, String agentName) throws Exception {
        EFlowMgr.getInstance().updateNode_Agent(sRDN, agentName);
    }

    @Override
    public void changeENodeAgent(String sRDN, List<String> agentNames) throws Exception {
        // The list is joined into one agent string and handled by the single-string overload, so
        // both forms follow the same path.
        changeENodeAgent(sRDN, SshAgentMO.combinDstAgentString(agentNames));
    }

    @Override
    public SrvProgressIntf changeWholeEFlowAgent(String flowRdn, List<String> agentNames) throws Exception {
        // Joins the agent names into one string and delegates, so both overloads share the same
        // background update.
        return changeWholeEFlowAgent(flowRdn, SshAgentMO.combinDstAgentString(agentNames));
    }

    @Override
    public SrvProgressIntf changeWholeEFlowAgent(String flowRdn, String agentName) throws Exception {
        SrvProgressImpl prog = new SrvProgressImpl();
        // Runs the whole-flow agent change on another thread by method name; the argument order
        // must match updateAllNodeAgent.
        ToolUtilities.AnsyncCallThread thread = ToolUtilities.asynCallFunction(EFlowMgr.getInstance(), "updateAllNodeAgent", new Object[]{prog, flowRdn, agentName});
        // The thread is checked once, right after it starts; an exception it reports at that
        // moment is rethrown instead of returning the progress, and anything later is seen only
        // through the progress.
        if (thread.isResultException())
            ToolUtilities.throwException(thread.getException());

        return prog;
    }

    @Override
    public EFlowFolder saveEFlowFolder(String folderName, String pdn, boolean ignoreVersion) throws Exception {
        return EFlowMgr.getInstance().saveFlowFolder(folderName, pdn, ignoreVersion);
    }

    @Override
    public boolean isAllEFlowSuspend() throws RemoteException, McException {
        return EFlowMgr.getInstance().isAllSuspend();
    }

    @Override
    public SrvProgressIntf<byte[]> exportEFlowStatus(String flowRDN) throws RemoteException {
        SrvProgressIntf<byte[]> srvProg = new SrvProgressImpl();
        // Returns at once; the exported bytes or the failure arrive later through srvProg, filled
        // in by doExportEFlowStatus on another thread.
        ToolUtilities.asynCallFunction(this, "doExportEFlowStatus", new Object[]{srvProg, flowRDN});
        return srvProg;
    }

    /**
     * Public because it is invoked by name through asynCallFunction from exportEFlowStatus, not
     * from the interface. Failures are stored on the progress instead of thrown, and the finally
     * block always marks the progress not alive, so a client polling it stops even after an error.
     */
    public void doExportEFlowStatus(SrvProgressImpl<byte[]> srvProg, String flowRDN) {
        try {
            byte[] result = EFlowMgr.getInstance().exportOneFlowStatus(srvProg, flowRDN);
            srvProg.setResult(result);
        } catch (Throwable err) {
            srvProg.setException(err);
        } finally {
            srvProg.setIsAlive(false);
        }
    }

    /**
     * Passes false as the second argument of EFlowMgr.importFlow.
     */
    @Override
    public EFlowMo importEFlow(EFlowMo flow) throws Exception {
        return EFlowMgr.getInstance().importFlow(flow, false);
    }

    @Override
    public DCoreCacheNode getEFlowCacheNode(String sRDN) throws Exception {
        return EFlowMgr.getInstance().getDCoreCacheNode(sRDN);
    }

    /**
     * A third entry point onto EFlowMgr.getTotalCount, alongside getTotalCount and
     * unsafe_getTotalCount.
     */
    @Override
    public int getEFlowTotalNodes(String flowRdn) throws Exception {
        return EFlowMgr.getInstance().getTotalCount(flowRdn);
    }

    /**
     * The overloads either focus on one node, with allLayer choosing between the whole chain and
     * one layer, or expand explicit source and destination sets.
     */
    @Override
    public EFlowPureCache queryENodeFlow(String flowRdn, String focuseNode, boolean allLayer) throws Exception {
        return EFlowMgr.getInstance().queryNodeFlow(flowRdn, focuseNode, allLayer);
    }

    @Override
    public EFlowPureCache queryENodeFlow(String flowRdn, Collection<String> expSrcs, Collection<String> expDsts) throws Exception {
        return EFlowMgr.getInstance().queryNodeFlow(flowRdn, expSrcs, expDsts);
    }

    @Override
    public ServerRPCIntf getEFlowNodeRpc(String nodeRdn) throws Exception {
        // The flow RDN is taken from the node's parent DN, as in getEFlowNodeTrace.
        return EFlowMgr.getInstance().getRpc(DNParser.getRDN(getPDN(nodeRdn)), nodeRdn);
    }

	/**
	 * Resolves the node's RPC the same way as getEFlowNodeRpc and returns its thread stacks, or
	 * null when EFlowMgr finds no RPC.
	 */
	@Override
	public Map<Long, ThreadStackInfo> getEFlowNodeThreadStacks(String nodeRdn) throws Exception {
		ServerRPCIntf rpc = EFlowMgr.getInstance().getRpc(DNParser.getRDN(getPDN(nodeRdn)), nodeRdn);
		if (rpc == null)
			return null;
		return rpc.getThreadStacks();
	}

	/**
	 * The E-queue import calls mirror the DCQueueMgr import calls above but target event flows.
	 */
	@Override
	public void importEQueueList(String flowRdn, String queueRdn, String poolName, boolean ignoreVersion)
			throws Exception {
		EFlowMgr.getInstance().importQueueList(flowRdn, queueRdn, poolName, ignoreVersion);
	}

	@Override
	public DCQueueGroup importEQueueGroup(String spdn, DCQueueGroup group, boolean ignoreVersion) throws Exception {
		return EFlowMgr.getInstance().importGroup(spdn, group, ignoreVersion);
	}

	@Override
	public EFlowQueue importEQueue(EFlowMo flowRoot, String sGroupRdn, EFlowQueue newQueue, boolean ignoreVersion)
			throws Exception {
		return EFlowMgr.getInstance().importQueue(flowRoot, sGroupRdn, newQueue, ignoreVersion);
	}

	@Override
	public Map<String, Integer> queryEFlowAllPriority(String eflowRdn) throws RemoteException, McException {
		return EFlowMgr.getInstance().queryAllPriority(eflowRdn);
	}

	@Override
	public EFlowNodeMo findENodeByName(String flowRoot, String poolName) throws Exception {
		return EFlowMgr.getInstance().findNodeByName(flowRoot, poolName);
	}

	@Override
	public String findENodeRdnByName(String flowRoot, String poolName) throws Exception {
		return EFlowMgr.getInstance().findNodeRdnByName(flowRoot, poolName);
	}

	/**
	 * Returns srvProg at once; doExportEFlowHistory fills it on another thread.
	 */
	@Override
	public SrvProgressIntf<byte[]> exportEFlowHistory(String flowRdn) throws RemoteException {
		SrvProgressIntf<byte[]> srvProg = new SrvProgressImpl();
		ToolUtilities.asynCallFunction(this, "doExportEFlowHistory", new Object[] { srvProg, flowRdn });
		return srvProg;
	}

	/**
	 * Called by name from exportEFlowHistory. The zip bytes or the Throwable are stored on
	 * srvProg, and setIsAlive(false) in finally ends polling either way.
	 */
	public void doExportEFlowHistory(SrvProgressImpl<byte[]> srvProg, String flowRDN) {
		try {
			byte[] result = RecoveryMgr.getInstance().exportEFlowHistoryZip(srvProg, flowRDN);
			srvProg.setResult(result);
		} catch (Throwable err) {
			srvProg.setException(err);
		} finally {
			srvProg.setIsAlive(false);
		}
	}

	/**
	 * Runs RecoveryMgr.importEFlowHistoryZip by name with srvProg first. The thread handle is
	 * dropped, so nothing is thrown from here once the call has started.
	 */
	@Override
	public SrvProgressIntf importEFlowHistoryZip(String flowRdn, byte[] zipFile) throws Exception {
		SrvProgressImpl srvProg = new SrvProgressImpl();
		ToolUtilities.asynCallFunction(RecoveryMgr.getInstance(), "importEFlowHistoryZip",
				new Object[] { srvProg, flowRdn, zipFile });
		return srvProg;
	}

	@Override
	public EFlowPureCache queryENodeSource(String flowRdn, String nodeRdn, boolean allLayer) throws Exception {
		return EFlowMgr.getInstance().queryNodeSource(flowRdn, nodeRdn, allLayer);
	}

	@Override
	public EFlowPureCache queryENodeTarget(String flowRdn, String nodeRdn, boolean allLayer) throws Exception {
		return EFlowMgr.getInstance().queryNodeTarget(flowRdn, nodeRdn, allLayer);
	}

	/**
	 * Saves an SCmp model like saveCPIMModel does for CPIM models, with a basic model, a folder
	 * and attributes.
	 */
	@Override
	public Model saveSCmpModel(Model model, Model basicModel, String pimFolder, List<Attribute> attributeList)
			throws Exception {
		return mdaMgr.getInstance().saveSCmpModel(model, basicModel, pimFolder, attributeList);
	}

	@Override
	public Model getSCmpBaseModel() throws RemoteException, McException {
		return mdaMgr.getInstance().getSCmpBaseModel();
	}

	@Override
	public List<SqlVar> prepareEnvVariableForSQL(String envName) throws RemoteException {
		return EnvMgr.getInstance().prepareSqlVariable(envName);
	}

	/**
	 * The UDF calls go to UdfMgr, which identifies libraries by RDN or name.
	 */
	@Override
	public UdfRoot getUdfRoot() {
		return UdfMgr.getInstance().getUdfRoot();
	}

	@Override
	public List<UdfMo> getChildUdf(String udfLibRdn, String nameFilter) throws McException {
		return UdfMgr.getInstance().getChildUdf(udfLibRdn, nameFilter);
	}

	@Override
	public Set<String> getAllUdfLibrary() {
		return UdfMgr.getInstance().getAllUdfLibrary();
	}

	/**
	 * Appends each library's UDF info in the iteration order of libs, so a library's entries
	 * follow the previous library's. A null libs throws NullPointerException at the loop.
	 */
	@Override
	public List<SqlFuncInfo> getUdfInfoList(Set<String> libs) throws McException {
		List<SqlFuncInfo> lstRet = new ArrayList<>();
		for (String lib : libs) {
			ToolUtilities.combineList(lstRet, UdfMgr.getInstance().getUdfInfoList(lib));
		}
		return lstRet;
	}

	@Override
	public UdfMo getUdfByName(String libRdn, String udfName) throws McException {
		return UdfMgr.getInstance().getUdfByName(libRdn, udfName);
	}

	@Override
	public UdfLibrary getUdfLibByName(String name) throws McException {
		return UdfMgr.getInstance().getLibByName(name);
	}

	@Override
	public UdfMo saveUdf(String libName, UdfMo udf, boolean ignoreVersion) throws Exception {
		return UdfMgr.getInstance().saveUdf(libName, udf, ignoreVersion);
	}

	@Override
	public List<UdfMo> loadDefaultUdf() throws McException {
		return UdfMgr.getInstance().loadDefaultUdf();
	}

	/**
	 * orgMeta is passed with the SQL so that CmpMgr can build the metadata from the data source.
	 */
	@Override
	public CmpMeta queryMetaFromDB(DBDataSourceIntf ds, String sql, CmpMeta orgMeta) throws Exception {
		return CmpMgr.getInstance().queryMetaFromDB(ds, sql, orgMeta);
	}

	/**
	 * The resource calls go to ResMgr. Checkout returns a UUID, and checkin takes one back.
	 */
	@Override
	public void deleteResourceMo(String resRdn) throws RemoteException, McException {
		ResMgr.getInstance().deleteResourceMo(resRdn);
	}

	@Override
	public ResourceMo createResourceMo(ResourceMo mo) throws Exception {
		return ResMgr.getInstance().createResourceMo(mo);
	}

	@Override
	public ResourceMo updateResourceMo(ResourceMo mo) throws Exception {
		return ResMgr.getInstance().updateResourceMo(mo);
	}

	@Override
	public ResourceMo updateResourceSize(String resRdn, int size) throws Exception {
		return ResMgr.getInstance().updateResourceSize(resRdn, size);
	}

	@Override
	public ResourceMo importResourceMo(ResourceMo mo) throws Exception {
		return ResMgr.getInstance().importResourceMo(mo);
	}

	@Override
	public void checkinResource(String rsUuid) {
		ResMgr.getInstance().checkIn(rsUuid);
	}

	/**
	 * Returns the UUID of the resource that ResMgr grants, or null when it grants none.
	 */
	@Override
	public String checkoutResource(ResInfo applyInfo) throws ResourceException {
		ResInfo retInfo = ResMgr.getInstance().checkOut(applyInfo);
		if (retInfo == null)
			return null;
		else
			return retInfo.getResUuid();
	}

	@Override
	public List<ResPoolInfo> queryAllResourcePool() {
		return ResMgr.getInstance().queryAllStatus();
	}

	@Override
	public List<ResourceMo> getAllResourceMos() throws McValidationException {
		return ResMgr.getInstance().getResMos();
	}

	@Override
	public Map<String, Integer> queryFreeResource() {
		return ResMgr.getInstance().queryFreePools();
	}

	@Override
	public Map<String, Integer> prepareFreeResource() {
		return ResMgr.getInstance().prepareFreePools();
	}

	@Override
	public List<EFlowMgr.NodeResource> exportEFlowResource(String eflowRdn) throws McException {
		return EFlowMgr.getInstance().exportAllResource(eflowRdn);
	}

	@Override
	public Set<String> convertResourceName(Set<String> setRdn) {
		return ResMgr.getInstance().convertResName(setRdn);
	}

	@Override
	public Map<String, Integer> convertResRdnMap(Map<String, Integer> mapNames) {
		return ResMgr.getInstance().convertResRdnMap(mapNames);
	}

	/**
	 * The distributed cache calls forward to DCacheService; the three writes return its long
	 * result.
	 */
	@Override
	public long putDCacheValue(String cacheKey, String key, Object v) {
		return DCacheService.getInstance().putDCacheValue(cacheKey, key, v);
	}

	@Override
	public long deleteDCacheValue(String cacheKey, String key) {
		return DCacheService.getInstance().deleteDCacheValue(cacheKey, key);
	}

	@Override
	public long clearDCacheValue(String cacheKey) {
		return DCacheService.getInstance().clearDCacheValue(cacheKey);
	}

	/**
	 * Returns DCacheService's pair of a long and the actions since time, or passes on its
	 * ActionListDirtyException.
	 */
	@Override
	public Pair<Long, List<DCacheAction>> loadActionList(String cacheKey, long time) throws ActionListDirtyException {
		return DCacheService.getInstance().loadActionList(cacheKey, time);
	}

	@Override
	public DCacheMap loadFullCache(String cacheKey) throws RemoteException {
		return DCacheService.getInstance().loadFullCache(cacheKey);
	}

	@Override
	public Map<String, Long> peekAllCacheTag() {
		return DCacheService.getInstance().peekAllCacheTag();
	}

	@Override
	public void removeDCache(String cacheKey) {
		DCacheService.getInstance().removeDCache(cacheKey);
	}

	@Override
	public void putDCache(DCacheMap cache) throws RemoteException {
		DCacheService.getInstance().putDCache(cache);
	}

	// number of DB queries from clients currently running
	protected AtomicInteger _querySqlCount = new AtomicInteger(0);

	/**
	 * Rejects a request for more rows than com.telrito.max.db.query.rows, default 10000, before
	 * the concurrency counter is touched. For example, rows 20000 fails at once with the limit in
	 * the message.
	 */
	@Override
	public Pair<List<JdbcMetaInfo>, List<List<String>>> queryDbData(DBDataSourceIntf ds, String sSql, int rows)
			throws Exception {
		if (rows > MppContext.getInt("com.telrito.max.db.query.rows", 10000))
			throw new Exception(SrvRes.getString("Reject user query DB rows larger than") + " "
					+ MppContext.getInt("com.telrito.max.db.query.rows", 10000));
		// The counter is incremented before the limit check, and finally decrements it for refused
		// and completed calls alike. With the default of 100 and 100 queries running, a new call
		// sees 101, throws, and brings the count back to 100.
		int cnt = _querySqlCount.incrementAndGet();
		try {
			if (cnt > MppContext.getInt("com.telrito.max.db.query.call", 100))
				throw new Exception(SrvRes.getString("There are too many client executing DB query.Please wait a moment!"));
			return _doQueryDbData(ds, sSql, rows);
		} finally {
			_querySqlCount.decrementAndGet();
		}
	}

	/**
	 * Returns a pair of column metadata and row values as strings. A result with no columns
	 * returns the empty pair. The connection is released in finally even when the query fails.
	 */
	protected Pair<List<JdbcMetaInfo>, List<List<String>>> _doQueryDbData(DBDataSourceIntf ds, String sSql, int rows)
			throws Exception {
		Pair<List<JdbcMetaInfo>, List<List<String>>> ret = new Pair<List<JdbcMetaInfo>, List<List<String>>>(
				new ArrayList<JdbcMetaInfo>(), new ArrayList<List<String>>());
		IConnectDB conn = null;
		try {
			conn = IConnectDB.connectDB(ds);
			IResultset rs = conn.query(sSql);
			int iColCnt = rs.getMetaData().getColumnCount();
			if (iColCnt <= 0)
				return ret;
			for (int i = 0; i < iColCnt; i++) {
				// JDBC numbers columns from 1, so index i reads column i + 1.
				int icol = i + 1;
				JdbcMetaInfo meta = new JdbcMetaInfo();
				meta.setData(rs.getMetaData(), icol);
				ret.left.add(meta);
			}
			while (rs.next()) {
				// The countdown runs after next(), so with rows 2 two rows are kept and the loop
				// stops when a third row is fetched. rows 0 keeps none.
				if (rows-- <= 0)
					break;
				List<String> row = new ArrayList<>();
				int icol = 0;
				for (int i = 0; i < iColCnt; i++) {
					icol = i + 1;
					// Each value becomes a string through ToolUtilities.getString, with null as
					// the fallback for a null value.
					row.add(i, ToolUtilities.getString(rs.getObject(icol), null));
				}
				ret.right.add(row);
			}
			return ret;
		} finally {
			IConnectDB.release(conn);
		}
	}

	@Override
	public List<EFlowBranchMo> getEFlowBranchs(String flowRdn) throws Exception {
		return EFlowMgr.getInstance().getChildBranchs(flowRdn);
	}

	@Override
	public EFlowBranchMo createFlowBranch(EFlowMo mainFlow, String name, long optime) throws Exception {
		return EFlowMgr.getInstance().createFlowBranch(mainFlow, name, optime);
	}

	/**
	 * Runs EFlowMgr.importBranchContent by name with srvProg first and returns srvProg without
	 * checking the thread.
	 */
	@Override
	public SrvProgressIntf<EFlowBranchMo> importBranchContent(EFlowBranchMo brcFlow, Set<String> nodeFilter,
			long opTime, long absNodeTime) throws Exception {
		SrvProgressImpl<EFlowBranchMo> srvProg = new SrvProgressImpl<EFlowBranchMo>();
		ToolUtilities.asynCallFunction(EFlowMgr.getInstance(), "importBranchContent",
				new Object[] { srvProg, brcFlow, nodeFilter, opTime, absNodeTime });
		return srvProg;
	}

	@Override
	public MultiPageResult<Long> queryHistoryOptimes(String flowRdn, int startPos, int count) throws Exception {
		return EFlowMgr.getInstance().queryHistoryOptimes(flowRdn, startPos, count);
	}

	/**
	 * The double cast through List<?> returns the untyped list as List<GTableMo> without copying;
	 * the entries are not checked here.
	 */
	@Override
	public List<GTableMo> getAllGTable() throws McValidationException {
		return (List<GTableMo>) (List<?>) BaseMgr.getInstance()
				.getMOList(MDUtil.getClassNameForMo(GTableMo.class), null, null, true);
	}

	/**
	 * Filters GTableMo objects on their globalUuid attribute and returns the header definition of
	 * the first match. If nothing matches, a new empty list is returned. If several objects share
	 * the UUID, only the first in the returned order is used.
	 */
	@Override
	public List<PIMETableHeader> getGTableHeaderByUuid(String uuid) throws McValidationException {
		NameValuePair<String> nv = new NameValuePair<String>("globalUuid", uuid);
		List lstMos = BaseMgr.getInstance().getMOList(MDUtil.getClassNameForMo(GTableMo.class), nv, null, true);
		if (ToolUtilities.isObjectEmpty(lstMos))
			return new ArrayList<>();
		return ((GTableMo) lstMos.get(0)).getHeaderDefine();
	}

	@Override
	public void forceReloadEFlowCache(String flowRdn) throws Exception {
		EFlowMgr.getInstance().rebuildCache(flowRdn);
	}

	@Override
	public String getMsZkAddr() throws RemoteException {
		return MsCenterConf.getZkAddr();
	}

	@Override
	public DBDataSourceIntf getMsTrackDB() throws RemoteException {
		return MsCenterConf.getTrackDB();
	}

	@Override
	public MultiPageResult<MsTrackBean> queryMsTrack(boolean getCount, int startPos, int pageSize) throws Exception {
		return MsCenterMgr.getInstance().queryTrack(getCount, startPos, pageSize);
	}

	/**
	 * Only requests a collection; the JVM is free to ignore the request.
	 */
	@Override
	public void gc() {
		System.gc();
	}

	/**
	 * Formats used memory and maximum memory as used/max with memSize2String.
	 */
	@Override
	public String getMemoryInfo() {
		return ToolUtilities.memSize2String(ToolUtilities.getMemoryUsed()) + "/"
				+ ToolUtilities.memSize2String(ToolUtilities.getMemoryMax());
	}

	/**
	 * interval is passed unchanged to MsCenterMgr's track monitor; stopMsTrack and
	 * isTrackMonitorStarted act on the same monitor.
	 */
	@Override
	public void startMsTrack(long interval) throws Exception {
		MsCenterMgr.getInstance().startTrackMonitor(interval);
	}

	@Override
	public void stopMsTrack() throws Exception {
		MsCenterMgr.getInstance().stopTrackMonitor();
	}

	@Override
	public Map<String, Object> queryTrackData(MsFilterReqList reqList) throws Exception {
		return MsCenterMgr.getInstance().queryTrackData(reqList);
	}

	@Override
	public Object queryTrackData(MsFilterReq req) throws Exception {
		return MsCenterMgr.getInstance().queryTrackData(req);
	}

	@Override
	public boolean isTrackMonitorStarted() throws Exception {
		return MsCenterMgr.getInstance().isTrackMonitorStarted();
	}

	@Override
	public MultiPageResult<MsAlarmBean> queryMsAlarm(SqlExpression sqlCondition, int startPos, int pageSize)
			throws Exception {
		return MsCenterMgr.getInstance().queryAlarm(sqlCondition, startPos, pageSize);
	}

	@Override
	public LinkedHashMap<Comparable, Number> queryMsAlarmStastic(MsCenterMgr.ALARM_STASTIC_KEY stasticKey, int limit) {
		return MsCenterMgr.getInstance().queryAlarmStastic(stasticKey, limit);
	}

	@Override
	public void deleteAlarmBatch(Set<String> setAlarmID) throws Exception {
		MsCenterMgr.getInstance().deleteAlarmBatch(setAlarmID);

	}

	@Override
	public int deleteAlarmWhere(SqlExpression where) throws Exception {
		return MsCenterMgr.getInstance().deleteAlarmWhere(where);
	}

	@Override
	public MsRegRoot getMsRegRoot() {
		return MsCenterMgr.getInstance().getRegRoot();
	}

	@Override
	public Map<String, MsRegEntryInfo> getAllMsEntry() throws RemoteException, McException {
		return MsCenterMgr.getInstance().getAllEntryInfo();
	}

	@Override
	public void setMsRegAgents(String entryRdn, List<MsRegAgentPath> lstInclude, List<String> lstExclude)
			throws RemoteException, McException {
		MsCenterMgr.getInstance().setRegAgentLimit(entryRdn, lstInclude, lstExclude);
	}

	@Override
	public void setRegImplement(String entryRdn, String impl) throws Exception {
		MsCenterMgr.getInstance().setRegImplement(entryRdn, impl);
	}

	@Override
	public void setMsRegistAttribute(String entryRdn, String attr, Object value) throws Exception {
		MsCenterMgr.getInstance().setRegAttribute(entryRdn, attr, value);
	}

	@Override
	public void registService(MsRegEntryInfo msRegistry, boolean deleteEntry, boolean rebuildRoute) throws Exception {
		MsCenterMgr.getInstance().registService(msRegistry, deleteEntry, rebuildRoute);
	}

	@Override
	public int getNioPort() throws RemoteException {
		return CRpcServer.getNioPort();
	}

	@Override
	public void setRegRestfulPerm(String entryRdn, String perm) throws Exception {
		MsCenterMgr.getInstance().setRestfulPermission(entryRdn, perm);
	}

	/**
	 * External agents are created with an address, a port and a label, and can be deleted by RDN
	 * or by host and port.
	 */
	@Override
	public MsExternalAgent createExtendAgent(String ip, int port, String label) throws Exception {
		return MsCenterMgr.getInstance().createExtendAgent(ip, port, label);
	}

	@Override
	public void deleteExtendAgent(String rdn) throws Exception {
		MsCenterMgr.getInstance().deleteExtendAgent(rdn);
	}

	@Override
	public void deleteExtendAgent(String host, int port) throws Exception {
		MsCenterMgr.getInstance().deleteExtendAgent(host, port);
	}

	@Override
	public void unregistAgent(String serviceKey, String agentKey) throws Exception {
		MsCenterMgr.getInstance().unregistAgent(serviceKey, agentKey);
	}

	/**
	 * Returns the same MsCenterMgr data as getAllMsEntry.
	 */
	public Map<String, MsRegEntryInfo> getAllEntryInfo() throws Exception {
		return MsCenterMgr.getInstance().getAllEntryInfo();
	}

	public void deleteService(String serviceKey) throws Exception {
		MsCenterMgr.getInstance().deleteService(serviceKey);
	}

	/*
	 * Fixed flows and their caches: each call goes to the flow's DCoreCache through FlowMgr.
	 */

	/** The cache of a flow; an McException when the flow has none (missing, or an event flow). */
	private DCoreCache getFlowCacheOf(String flowRdn) throws McException {
		// A null flowRdn skips FlowMgr and goes straight to the McException, whose message then
		// ends in null.
		DCoreCache cache = flowRdn == null ? null : FlowMgr.getInstance().getJobCache(flowRdn);
		if (cache == null)
			throw new McException(SrvRes.getString("Can not find flow") + " : " + flowRdn);
		return cache;
	}

	/** The cache of the flow that holds the pool; an McException when there is none. */
	private DCoreCache getPoolCacheOf(String poolRdn) throws McException {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheByPool(poolRdn);
		if (cache == null)
			throw new McException(SrvRes.getString("Can not find flow") + " : " + poolRdn);
		return cache;
	}

	@Override
	public FixedFlowRoot getFixedFlowRoot() throws RemoteException {
		return FlowMgr.getInstance().getFixedFlowRoot();
	}

	@Override
	public List<DCoreRoot> getAllFixedFlow() throws RemoteException {
		return FlowMgr.getInstance().getAllFixedFlow();
	}

	@Override
	public DCoreRoot getSystemFixedFlow(DCorePeriodic periodic) throws RemoteException {
		return FlowMgr.getInstance().getSystemFixedFlow(periodic);
	}

	/**
	 * Pool-wide lookup through FlowMgr.getCachedNode; the overload below reads from the given
	 * flow's own cache instead.
	 */
	@Override
	public DCoreCacheNode getDCoreCacheNode(String poolRdn) throws RemoteException {
		return FlowMgr.getInstance().getCachedNode(poolRdn);
	}

	@Override
	public DCoreCacheNode getDCoreCacheNode(DCoreRoot flow, String poolRdn) throws RemoteException {
		DCoreCache cache = FlowMgr.getInstance().getJobCache_WithException(flow);
		return cache.getCacheNode(poolRdn);
	}

	@Override
	public PsmJobLink getDCoreLink(String src, String dst) throws Exception {
		return FlowMgr.getInstance().getDCoreLink(src, dst, false);
	}

	@Override
	public PsmJobLink getDCoreLink(String src, String dst, boolean isNeedRDN) throws Exception {
		return FlowMgr.getInstance().getDCoreLink(src, dst, isNeedRDN);
	}

	/**
	 * False both when the pool's flow has no cache and when the node has no sources;
	 * hasDCoreTarget applies the same rule to targets.
	 */
	@Override
	public boolean hasDCoreSources(String poolRdn) throws RemoteException {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheByPool(poolRdn);
		return cache != null && cache.hasSources(poolRdn);
	}

	@Override
	public boolean hasDCoreTarget(String poolRdn) throws RemoteException {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheByPool(poolRdn);
		return cache != null && cache.hasTarget(poolRdn);
	}

	/**
	 * getFlowCacheOf throws McException when the flow has no cache, so no null progress is
	 * returned.
	 */
	@Override
	public SrvProgressIntf<List<PsmJobLink>> getAllDcoreRelation(DCoreRoot flow) throws RemoteException, McValidationException, McException {
		return getFlowCacheOf(flow.getRDN()).getAllRelation();
	}

	@Override
	public SrvProgressIntf<List<PsmJobLink>> getSysFlowRelation(DCorePeriodic period) throws RemoteException, McValidationException, McException {
		return getAllDcoreRelation(FlowMgr.getInstance().getSystemFixedFlow(period));
	}

	@Override
	public List<NodePath<String>> getAllPathBetween(DCoreRoot flow, String src, String dst) throws RemoteException {
		return FlowMgr.getInstance().getJobCache_WithException(flow).getAllPathBetween(src, dst);
	}

	/**
	 * Returns null when the pool's flow has no cache.
	 */
	@Override
	public Set<String> getUnnecessaryDependence(String poolRdn) throws RemoteException {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheByPool(poolRdn);
		return cache == null ? null : cache.getUnnecessaryDependence(poolRdn);
	}

	/**
	 * Of the given PSM jobs (sources of the node mainPool), those whose dependence is unnecessary
	 * because another of them already leads to mainPool. PSM jobs without a node in the flow are
	 * left out.
	 */
	@Override
	public Set<PsmAndJob> getPsmUnnecessaryDependence(DCoreRoot flow, Set<PsmAndJob> psmJobs, String mainPool)
			throws RemoteException, McValidationException, McException {
		Set<PsmAndJob> ret = new TreeSet<PsmAndJob>();
		if (ToolUtilities.isCollectionEmpty(psmJobs))
			return ret;
		DCoreCache cache = getFlowCacheOf(flow.getRDN());
		// Insertion order is kept, and each node RDN maps back to its PSM job; when two jobs
		// resolve to the same node, the later one replaces the earlier.
		Map<String, PsmAndJob> mapNodes = new LinkedHashMap<String, PsmAndJob>();
		for (PsmAndJob psmJob : psmJobs) {
			DCoreCacheNode node = mdaMgr.getInstance().getCoreOfPsm(flow, psmJob.getJobName(), psmJob.getPsmRDN());
			if (node != null)
				mapNodes.put(node.getRDN(), psmJob);
		}
		if (mapNodes.isEmpty())
			return ret;
		// Each pool RDN that the cache picks is mapped back to its PsmAndJob, and the result is
		// collected into the sorted set.
		for (String poolRdn : cache.getUnnecessaryDependence(mapNodes.keySet(), mainPool))
			ret.add(mapNodes.get(poolRdn));
		return ret;
	}

	@Override
	public Set<String> deleteUnnecessaryDependence(DCoreRoot flow, PsmAndJob psmJob) throws RemoteException, Exception {
		return getFlowCacheOf(flow.getRDN()).deleteUnnecessaryDependence(psmJob, false);
	}

	/**
	 * Resolves the system flow for the period and reuses the GUID and job-name overload backed by
	 * mdaMgr.
	 */
	@Override
	public Set<String> deleteSysFlowUnnecessaryDependence(DCorePeriodic period, String sGuid, String sJobName, boolean ignoreVersion)
			throws RemoteException, Exception {
		return deleteUnnecessaryDependence(FlowMgr.getInstance().getSystemFixedFlow(period), sGuid, sJobName, ignoreVersion);
	}

	/**
	 * Takes the period from the relation itself and reuses importDCoreRelation on that system
	 * flow.
	 */
	@Override
	public void importSysFlowRelation(SimpleDCoreRelation relation, boolean blRemove, boolean ignoreVersion) throws Exception {
		importDCoreRelation(FlowMgr.getInstance().getSystemFixedFlow(relation.getPeriodic()), relation, blRemove, ignoreVersion);
	}

	@Override
	public DCorePureCache getDCoreCache(DCoreRoot flow) throws RemoteException {
		return new DCorePureCache(FlowMgr.getInstance().getJobCache_WithException(flow));
	}

	/**
	 * Loads or creates the cache and returns null only when getOrCreateJobCache gives none.
	 */
	@Override
	public DCorePureCache getFlowCache(String flowRdn) throws RemoteException, McValidationException, McException, TimeoutException {
		DCoreCache cache = FlowMgr.getInstance().getOrCreateJobCache(flowRdn);
		return cache == null ? null : new DCorePureCache(cache);
	}

	/**
	 * Returns null statistics when getJobCache gives no cache for the flow.
	 */
	@Override
	public DCoreStastic getDCoreStastic(DCoreRoot flow) throws RemoteException, TimeoutException {
		DCoreCache cache = FlowMgr.getInstance().getJobCache(flow.getRDN());
		return cache == null ? null : cache.queryStastic();
	}

	@Override
	public DCorePureCache reloadDCoreCache(DCoreRoot flow) throws RemoteException {
		return new DCorePureCache(FlowMgr.getInstance().getJobCache_WithException(flow).reloadCoreCache());
	}

	/**
	 * False when the flow has no cache, or when its cache has no executor; otherwise the executor
	 * answers.
	 */
	@Override
	public boolean hasRunningObject(DCoreRoot flow) throws RemoteException {
		DCoreCache cache = FlowMgr.getInstance().getJobCacheIfExist(flow.getRDN());
		DFlowExecutor exe = cache == null ? null : cache.getExecutor();
		return exe != null && exe.hasRunningObject();
	}

	/**
	 * These lifecycle calls go through getFlowCacheOf, so a flow without a cache fails with
	 * McException instead of returning null.
	 */
	@Override
	public DCoreRoot setDCoreFlowActive(DCoreRoot flow, boolean blActive) throws Exception {
		return getFlowCacheOf(flow.getRDN()).setFlowActive(blActive);
	}

	@Override
	public DCoreRoot activeDCoreFlowAndRun(long opTime, DCoreRoot flow) throws Exception {
		return getFlowCacheOf(flow.getRDN()).activeFlow(opTime);
	}

	@Override
	public DCoreRoot activeAndRunFlow(DCoreRoot flow) throws Exception {
		return getFlowCacheOf(flow.getRDN()).activeAndRunFlow();
	}

	@Override
	public DCoreRoot suspendDCoreFlow(DCoreRoot flow) throws Exception {
		return getFlowCacheOf(flow.getRDN()).suspendFlow();
	}

	@Override
	public void startRunOnePeriodic(DCoreRoot flow) throws Exception {
		FlowMgr.getInstance().startRunOneFlow(flow.getRDN());
	}

	@Override
	public void stopRunOnePeriodic(DCoreRoot flow) throws RemoteException {
		FlowMgr.getInstance().stopRunOneFlow(flow.getRDN(), false);
	}

	/**
	 * isSuspendAfterTerminate is passed through; the periodic and temp flow stop calls fix it to
	 * false.
	 */
	@Override
	public void stopRunOneFlow(String flowRdn, boolean isSuspendAfterTerminate) throws RemoteException {
		FlowMgr.getInstance().stopRunOneFlow(flowRdn, isSuspendAfterTerminate);
	}

	@Override
	public void startRunAllPeriodic() throws RemoteException {
		FlowMgr.getInstance().startRunAllFixedFlow();
	}

	/**
	 * Saving the configuration and the context goes to the flow's cache through getFlowCacheOf,
	 * with the same McException on a missing cache.
	 */
	@Override
	public DCoreRoot saveFlowConfig(DCoreRoot flow) throws Exception {
		return getFlowCacheOf(flow.getRDN()).saveFlowConfig(flow);
	}

	@Override
	public void saveFlowContext(String flowRdn, JsonMap fc) throws Exception {
		getFlowCacheOf(flowRdn).saveFlowContext(fc);
	}

	@Override
	public void saveFlowContext(String flowRdn, JsonMap fc, CmpIOConf ioConf) throws Exception {
		getFlowCacheOf(flowRdn).saveFlowContext(fc, ioConf);
	}

	@Override
	public void saveFlowContext(String flowRdn, String key, String value) throws Exception {
		getFlowCacheOf(flowRdn).saveFlowContext(key, value);
	}

	@Override
	public void removeFlowContext(String flowRdn, String key) throws Exception {
		getFlowCacheOf(flowRdn).removeFlowContext(key);
	}

	@Override
	public void saveFlowIOConfig(String flowRdn, CmpIOConf ioConf) throws Exception {
		getFlowCacheOf(flowRdn).saveFlowIOConfig(ioConf);
	}

	@Override
	public List<DCoreBase> getAllDCoreMos(DCoreRoot flow) throws RemoteException, Exception {
		return getFlowCacheOf(flow.getRDN()).getAllDataCoreMos();
	}

	@Override
	public List<MDRelationShipIntf> getAllDCorePipes(DCoreRoot flow) throws Exception {
		return getFlowCacheOf(flow.getRDN()).getAllDCorePipes();
	}

	/** The new node goes into the cache of its parent flow. */
	@Override
	public ManagedData createDCoreMO(DCoreBase mo) throws RemoteException, McException {
		// mo.getPDN() is used as the flow RDN, so the node's parent must be the flow itself.
		return getFlowCacheOf(mo.getPDN()).createDCoreMO(mo);
	}

	/**
	 * The pool's own RDN locates the cache of the flow that holds it.
	 */
	@Override
	public void deleteDCoreMo(String srdn) throws RemoteException, McException {
		getPoolCacheOf(srdn).deleteDCoreMo(srdn);
	}

	/**
	 * Passes false as the cache's second update argument.
	 */
	@Override
	public ManagedData updateDCoreMo(DCoreBase mo) throws RemoteException, McValidationException, McException {
		return getPoolCacheOf(mo.getRDN()).updateDCoreMo(mo, false);
	}

	/**
	 * Copies the cache's nodes into a new ArrayList for the caller.
	 */
	@Override
	public ArrayList<DCoreCacheNode> getSimpleCachedNodes(DCoreRoot flow) throws RemoteException {
		return new ArrayList<DCoreCacheNode>(FlowMgr.getInstance().getJobCache_WithException(flow).getAllCachedNodes());
	}

	/** The cached nodes of the flow by RDN; null for no flow, an empty map for a flow without a cache. */
	@Override
	public Map<String, DCoreCacheNode> getAllCachedNodes(DCoreRoot flow) throws RemoteException {
		if (flow == null)
			return null;
		DCoreCache cache = FlowMgr.getInstance().getJobCache(flow.getRDN());
		// A new LinkedHashMap filled by putAll gives the caller its own map, ordered as the cache
		// map iterates.
		Map<String, DCoreCacheNode> map = new LinkedHashMap<String, DCoreCacheNode>();
		if (cache != null)
			map.putAll(cache.getMapCachedNodes());
		return map;
	}

	@Override
	public DCoreBase getCachedMo(DCoreRoot flow, String srdn) throws RemoteException {
		return FlowMgr.getInstance().getJobCache_WithException(flow).getCachedMo(srdn);
	}

	@Override
	public void resetRunStatus(DCoreRoot flow, Collection<String> lstRDN) throws Exception {
		getFlowCacheOf(flow.getRDN()).resetRunStatus(lstRDN);
	}

	@Override
	public void resetAllDependNodes(DCoreRoot flow, String poolRdn) throws Exception {
		getFlowCacheOf(flow.getRDN()).resetAllDependNodes(poolRdn);
	}

	@Override
	public void resetAllErrorNodes(DCoreRoot flow, boolean blResetSuccessFinished) throws Exception {
		getFlowCacheOf(flow.getRDN()).resetAllErrorNodes(blResetSuccessFinished);
	}

	/**
	 * The node's RDN both locates the cache and names the node to mark as ignored; setNodeSuspend
	 * follows the same rule.
	 */
	@Override
	public void ignoreFailedCoreNode(DCoreCacheNode coreNode, String sIgnoreMsg) throws RemoteException, McException, TimeoutException {
		getPoolCacheOf(coreNode.getRDN()).setNodeIgnoreFailed(coreNode.getRDN(), sIgnoreMsg);
	}

	@Override
	public void setNodeSuspend(DCoreCacheNode coreNode, boolean blSuspend) throws RemoteException, McException, TimeoutException {
		getPoolCacheOf(coreNode.getRDN()).setNodeSuspend(coreNode.getRDN(), blSuspend);
	}

	@Override
	public ManagedData createDCoreRelation(DCoreRoot flow, String src, String dst) throws RemoteException, McException {
		return getFlowCacheOf(flow.getRDN()).createDCoreRelation(src, dst);
	}

	/** Deletes the pipe from src to dst, both pools of one flow. */
	@Override
	public void deleteDCoreRelation(String src, String dst) throws Exception {
		getPoolCacheOf(src).deleteDCoreRelation(src, dst);
	}

	@Override
	public DCoreCacheNode getDCoreNodeOfPsm(DCoreRoot flow, String sJobName, String psmRdn) throws RemoteException, McValidationException, McException {
		return mdaMgr.getInstance().getCoreOfPsm(flow, sJobName, psmRdn);
	}

	@Override
	public DCoreRoot getJobFlow(String flowRdn) throws RemoteException, McValidationException, McException {
		return FlowMgr.getInstance().getJobFlow(flowRdn);
	}

	@Override
	public DCoreRoot getJobFlowByPool(String poolRdn) throws RemoteException, McValidationException, McException {
		return FlowMgr.getInstance().getJobFlowByPool(poolRdn);
	}

	@Override
	public void resetEFlowAllDependNodes(String flowRdn, String nodeRdn) throws Exception {
		EFlowMgr.getInstance().resetAllDependNodes(flowRdn, nodeRdn);
	}

	/*
	 * Subject views: checked-out copies, their flows, links and models (CheckoutMgr).
	 */

	@Override
	public SVRoot getSVRoot() throws Exception {
		return svMgr.getInstance().getSVRoot();
	}

	@Override
	public List<Model> getAllSvModel() throws Exception {
		return CheckoutMgr.getInstance().getAllSvModel();
	}

	@Override
	public SVLink createSvLink(String srcPsm, String srcJob, String dstPsm, String dstJob, String flowRootRDN) throws Exception {
		return CheckoutMgr.getInstance().createLink(srcPsm, srcJob, dstPsm, dstJob, flowRootRDN);
	}

	@Override
	public SVDCorePool createSvDCorePool(SVDCoreRoot flowRoot, String chktPsmRDN, String sJobName) throws Exception {
		return CheckoutMgr.getInstance().createDCorePool(flowRoot, chktPsmRDN, sJobName);
	}

	@Override
	public SVDCoreRoot createSvFlow(String subjectRDN, String sFlowName, DCoreRoot dependFlow) throws Exception {
		return CheckoutMgr.getInstance().createNewSVFlow(subjectRDN, sFlowName, dependFlow);
	}

	/**
	 * Runs the check-in on the calling thread with a fresh SrvProgressImpl that no caller sees.
	 * checkinSubjectAsync returns CheckoutMgr's progress instead. The subject is loaded through
	 * getMo and cast to SVSubject.
	 */
	@Override
	public void checkinSubject(String subjectRDN, boolean includeTempFlow, boolean deleteAfterCommit) throws Exception {
		CheckoutMgr.getInstance().opCheckinSubject(new SrvProgressImpl(), (SVSubject) getMo(subjectRDN), includeTempFlow, deleteAfterCommit);
	}

	@Override
	public SrvProgressIntf checkinSubjectAsync(String subjectRDN, boolean includeTempFlow, boolean deleteAfterCommit) throws Exception {
		return CheckoutMgr.getInstance().opCheckinSubject((SVSubject) getMo(subjectRDN), includeTempFlow, deleteAfterCommit);
	}

	@Override
	public void unlockSvPsm(String svPsmRDN, String user) throws Exception {
		CheckoutMgr.getInstance().opUnlockPsm(svPsmRDN, user);
	}

	@Override
	public void revertSvPSM(String svPsmRDN, String user) throws Exception {
		CheckoutMgr.getInstance().revertSinglePSM(svPsmRDN, user);
	}

	@Override
	public Pair<SVModelTag, Model> createSvModel(SVSubject subject, Model newModel, List<Attribute> attrs, String user) throws Exception {
		return CheckoutMgr.getInstance().opCreateSvModel(subject, newModel, attrs, user);
	}

	@Override
	public Pair<SVModelTag, Model> updateSvModel(SVModelTag tag, Model model, List<Attribute> attrs, String user) throws Exception {
		return CheckoutMgr.getInstance().opUpdateModel(tag, model, attrs, user);
	}

	/**
	 * Both base flags and the user are passed to GuidMgr, which returns every match it finds for
	 * the GUID.
	 */
	@Override
	public List<GuidSearchResult> searchMoByGuid(String sGUID, String sUser, boolean normalBase, boolean svBase) throws Exception {
		return GuidMgr.getInstance().searchMoByGuid(sGUID, sUser, normalBase, svBase);
	}
}
