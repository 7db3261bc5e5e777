/*
 * Models one agent node as a managed object whose settings live in named attributes, with their
 * types and defaults declared once in a shared, lazily built map. Less common settings sit in a
 * single JSON string attribute; getExtendConfig and setExtendConfig read and rewrite it whole, and
 * every per-key extension accessor goes through them. The object can check itself with
 * validatAgentMo and look up its remote agent service over RMI at //ip:port/. It can also copy its
 * settings into a Properties object or a JSON file for deployment, and mirror its online flag,
 * address and name into a distributed cache keyed by RDN.
 */
package modeldef.com.telrito.dfc.physical;

import com.telrito.common.intf.ServiceObjectFactory;
import com.telrito.common.util.GsonUtil;
import com.telrito.common.util.MppFwkRmiSocketFactory;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.cjson.CJson;
import com.telrito.dfc.mgr.disCache.DCacheUtil;
import com.telrito.dfc.microService.MsMemberConf;
import com.telrito.jmxfw.util.rmi.RmiFactory;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;
import com.telrito.ms.tool.CmnUtil;
import com.telrito.sshAgent.SshAgentIntf;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.rmi.Remote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * SshAgent管理对象：是用DFC自己的一个SSH Agent，用于下发任务到各节点，以及执行本地或远程操作，以及监管各节点状态，及收集日志等
 */
public class SshAgentMO extends PhysicalBase {
    private static final long serialVersionUID = 1864035279340899147L;

    /**
     * 可记录多个agent，此为分隔符
     */
    public static final String AGENT_SEP = "[^_a_g_e_n_t_^]";
    /**
     * Default RMI port, used as the default text of the RMIPort attribute when the attribute-type
     * map is built.
     */
    public static final int s_DefaultPort = 1077;
    /**
     * Default SSH port, used both as the sshPort attribute default and as the fallback in
     * getSshPort when the stored value cannot be read as an integer.
     */
    public static final int s_DefaultSshPort = 22;
    /**
     * Default debug port, used as the debugPort attribute default; getDebugPort falls back to -1
     * instead when the value cannot be read.
     */
    public static final int s_DefaultDebugPort = 13011;

    /**
     * The IP address and the RMI port together form the second unique index in getUniqueIndexList,
     * the RMI lookup context in getRmiContext and the text returned by getSpecialName.
     */
    public static final String attr_IPAddr = "IPAddr";
    public static final String attr_RMIPort = "RMIPort";

    /**
     * 面向ssh方式, 是否禁用
     */
    public static final String attr_isDisabled = "isDisabled";
    /**
     * 是否本机agent
     */
    public static final String attr_isLocalHost = "isLocalHost";
    /**
     * When this is true and isLocalHost is false, validatAgentMo requires an SSH user and
     * destination path, and verifyDstPathAbsolute and verifyJdkPathAbsolute demand absolute paths.
     */
    public static final String attr_isDeployBySSH = "deployBySsh";
    public static final String attr_sshUser = "sshUser";
    /**
     * Declared with the "Password" type in the attribute-type map, like dbPassword, with no
     * default value.
     */
    public static final String attr_sshPwd = "sshPwd";
    /**
     * Read through MDUtil.getAttrInteger, so an unreadable stored value falls back to
     * s_DefaultSshPort.
     */
    public static final String attr_SshPort = "sshPort";
    /**
     * 是否使用公钥访问远端
     */
    public static final String attr_useKeyFile = "useKeyFile";
    public static final String attr_sshKeyFile = "sshKeyFile";
    /**
     * Declared with the relative default "Agent", which verifyDstPathAbsolute rejects for a remote
     * SSH-deployed agent until an absolute path is set.
     */
    public static final String attr_sshDstPath = "sshDstPath";
    /**
     * Declared with the default "/usr/java", which already passes verifyJdkPathAbsolute because it
     * starts with a slash.
     */
    public static final String attr_sshJDKPath = "sshJDKPath";
    /**
     * Declared with default "1"; setSshConnectTimeOut replaces negative values with 1 before
     * storing.
     */
    public static final String attr_sshConnectTimeOut = "sshConnectTimeOut";
    /**
     * 暂存文件目录
     */
    public static final String attr_downloadPath = "downloadPath";
    /**
     * 本机是否负责记录各agent的runInstance日志到本地
     */
    public static final String attr_isEnableLocalDB = "enableLocalDB";
    /**
     * 指定启动脚本名称, 例如 : mppstart.sh
     */
    public static final String attr_startShell = "startShell";
    /**
     * 是否为调试状态, 默认false
     */
    public static final String attr_isDebug = "isDebug";
    /**
     * 调试端口号, 默认13011
     */
    public static final String attr_debugPort = "debugPort";
    /**
     * Declared with default "true" and read with a fallback of true; updateDCacheMo copies this
     * flag into the distributed cache so other nodes can read it through getDCacheOnline.
     */
    public static final String attr_isOnline = "isOnline";

    // 运行状态字段
    public static final String attr_Status = "Status";
    /**
     * Declared as a Long with default "-1", which lets a reader tell that no ping has been
     * recorded yet.
     */
    public static final String attr_LastPingTime = "LastPingTime";
    public static final String attr_ErrorDesc = "ErrorDesc";

    // 应用类型, 与FlowCenter集成属性
    public static final String attr_Application = "Application";
    // 应用类型, 传统应用
    public static final String APP_Traditional = "Traditional";
    // 应用类型, 流式处理应用
    public static final String APP_Streaming = "Streaming";
    // 应用类型, 结合FlowCenter工程
    public static final String APP_FlowCenter = "FlowCenter";
    // 是否使用独立数据库
    public static final String attr_FC_UseOtherDB = "useOtherDB";
    /**
     * The six FC database attributes are read together by getFlowCenterDB, and they are written to
     * the deployment properties by writeConfigFile only when the application type is FlowCenter.
     */
    public static final String attr_FC_DbDriver = "dbDriver";
    public static final String attr_FC_DbUrl = "dbUrl";
    public static final String attr_FC_DbUser = "dbUser";
    public static final String attr_FC_DbPassword = "dbPassword";
    public static final String attr_FC_DbPoolMin = "dbPoolMin";
    /**
     * Pool size bounds are read through MDUtil.getAttrInteger with fallbacks of 1 for the minimum
     * and DEFAULT_FC_POOL_MAX for the maximum.
     */
    public static final String attr_FC_DbPoolMax = "dbPoolMax";

    // 扩展配置属性
    public static final String attr_Ext_Config = "extConfig";
    /**
     * Serves both as the dbPoolMax attribute default and as the fallback in getDbPoolMax.
     */
    public static final int DEFAULT_FC_POOL_MAX = 200;

    /**
     * Values for the Status attribute, whose declared default "0" equals STATUS_DISCONNECT, so a
     * new agent starts as disconnected.
     */
    public static final int STATUS_CONNECTED = 1;
    public static final int STATUS_DISCONNECT = 0;

    public static String DEFAULT_TARGET_PATH = "Agent";
    /**
     * Not final; it is read only once, when getAttributeNameTypes first builds the shared map, so
     * reassigning it afterwards does not change the recorded downloadPath default.
     */
    public static String DEFAULT_LOCAL_DOWLOAD_PATH = "Download/Agent";

    /**
     * File names of the start scripts for shell and batch, in normal and debug variants, and the
     * relative path of the output log.
     */
    public static final String StartupShellName = "startup.sh";
    public static final String StartupBatName = "startup.bat";
    public static final String StartupBatName_Debug = "startup_debug.bat";
    public static final String StartupShellName_Debug = "startup_debug.sh";
    public static final String OutputFile = "logs/output.log";

    /**
     * Property keys for the agent's own configuration file; CONF_AGENT_NAME is written by
     * writeConfigFile, and CONF_SERVER_IP_LIST is also reused as a key inside the extension config
     * by setCenterServerIpList.
     */
    public static final String CONF_SERVER_IP_LIST = "com.telrito.server.ip.list";
    public static final String CONF_SERVER_PORT = "com.telrito.server.rmi.port";
    public static final String CONF_AGENT_NAME = "com.telrito.agent.name";
    public static final String CONF_AGENT_PINGFAIL_TIME = "com.telrito.agent.ping.fail.timeout";
    public static final String CONF_AGENT_AUTO_DISABLE_TIME = "com.telrito.agent.auto.disable.timeout";
    /**
     * 程序主动退出后, 延时多久再拉起自身进程, 单位毫秒
     */
    public static final String CONF_AGENT_AUTO_RESTART_DELAY = "com.telrito.agent.auto.restart.delay";

    /**
     * Timeouts in milliseconds: ping failure after 31000 ms (31 s), auto-disable after 15*60*1000
     * = 900000 ms (15 min), and auto-restart after 10*60*1000 = 600000 ms (10 min).
     */
    public static final long DefaultPingFaileTime = 31000;
    public static final long DefaultAutoDisableTime = 15 * 60 * 1000;
    public static final long DefaultAutoRestartTime = 10 * 60 * 1000;
    /**
     * Agent连接Master的Socket超时时间
     */
    public static final String CONF_AGENT_SOCKET_TIMEOUT = "com.telrito.agent.socke.timeout";
    /**
     * Key and default for whether the center is workable; the default is false.
     */
    public static final String CONF_CENTER_WORKABLE = "com.telrito.center.workable";
    public static final boolean DEFAULT_CENTER_WORKABLE = false;
    /**
     * 正常运行拪状态中，如果ping失败 N 次 则 关闭自己, 重入启动流程 参数定义
     */
    public static final String CONF_AGENT_PING_MASTER_RETRY_TIME = "com.telrito.agent.ping.retry.time";
    /**
     * Agent像master之间的心拪间隔
     */
    public static final String CONF_AGENT_PING_MASTER_INTERVAL = "com.telrito.agent.ping.interval";
    /**
     * Master提供的NIO消息服务端口号
     */
    public static final String CONF_MASTER_NIO_PORT = "com.telrito.master.nio.port";
    /**
     * agent扩展配置文件路径
     */
    public static final String CONF_FILE_EXTEND_CONFIG = "conf/agentExtendConfig.prop";

    // -----------------------------------
    // agent扩展配置属性名定义
    // -----------------------------------
    /**
     * JVM运行进程挂掉后,dfc | agent进程是否重新拉起执行build重构流程
     */
    private static final String EXT_CONF_AUTO_RESTART_REBUILD = "AutoRestartRebuild";
    /**
     * 最大内存, 单位Mb
     */
    public static final String EXT_CONF_MXMEM = "MaxMemory";
    /**
     * 最小内存, 单位Mb
     */
    public static final String EXT_CONF_MSMEM = "MinMemory";
    /**
     * 默认最大内存, 单位Mb
     */
    public static final int DEFAULT_MAX_MEM = 2000;
    /**
     * 默认最小内存, 单位Mb
     */
    public static final int DEFAULT_MIN_MEM = 500;

    /**
     * 是否强制所有RMI绑定监听指定IP地址, 默认否
     */
    public static final String EXT_CONF_FORCE_BIND_RMI_ADDRESS = "ForceBindRmiAddress";
    /**
     * NIO消息通讯端口
     */
    public static final String EXT_CONF_NIO_PORT = "com.telrito.nio.port";

    /**
     * RMI服务限制开放端口
     */
    public static final String EXT_CONF_RESTRICT_PORT = "base.rmi.restrictPort";
    /**
     * 默认不限制端口
     */
    public static final int DEFAULT_RMI_RESTRICT_PORT = MppFwkRmiSocketFactory.UN_RISTRICT_PORT;

    /**
     * 是否启用微服务功能
     */
    private static final String EXT_CONF_ENABLE_MICRO_SERVICE = "EnableMicroService";
    /**
     * 是否对外提供服务
     */
    private static final String EXT_CONF_ENABLE_PROVIDE_SERVICE = "EnableProvideService";
    /**
     * 微服务framework使用的Zookeeper的访问地址: ip1:port1,ip2,port2,ip3:port3
     */
    private static final String EXT_CONF_ZK_ADDR = "zookeeper.address";
    /**
     * 是否启动Http-Web服务, 默认否
     */
    public static final String EXT_CONF_ENABLE_HTTP_SERVICE = "EnableHttpService";
    /**
     * HTTP 服务端口
     */
    public static final String EXT_PROP_HTTP_PORT = "HttpPort";

    /**
     * 停止Http的服务口号
     */
    public static final String EXT_PROP_HTTP_SHUTDOWN_PORT = "HttpShutdownPort";


    /**
     * HTTP 服务默认端口
     */
    public static final int DEFAULT_HTTP_PORT = 10080;

    /**
     * Http停止服务端口号
     */
    public static final int DEFAULT_HTTP_SHUTDOWN_PORT = 10081;
    /**
     * 启动时，主动拉起的微服务列表
     */
    public static final String EXT_CONF_EXTEND_AUTO_START_SERVICE = "ExtendAutoStartService";
    /**
     * 对外微服务外部访问地址
     */
    public static final String EXT_CONF_EXTERNAL_SERVER_URL = "ExternalServerUrl";

    /**
     * 通讯超时时间
     */
    public static final long DefaultSocketTimeout = 10 * 1000;// 10秒
    /**
     * Agent定期像master发送心拪间隔
     */
    public static final long DefaultAgentPingMasterInterval = 5 * 1000;// 5秒
    /**
     * Agent定期像master发送心拪尝试次数
     */
    public static final int DefaultAgentPingMasterRetryTime = 60;// 5分钟

    /**
     * RC初始化阶段等待超时
     */
    public static final String EXT_CONF_PREPARE_RC_TIMEOUT = "EFlow.Prepare.RC.Timeout";
    /**
     * 默认为60000ms, 即1分钟
     */
    public static final long DefaultPrepareRcTimeout = 60 * 1000;

    /**
     * agent的服务状态, true表示正常在线, false表示掉线了
     */
    public static final String DCACHE_KEY_AGENT_ONLINE_STATUS = "DCache.SshAgent.Online.Status";
    /**
     * The three cache keys under DCACHE_KEY_AGENT_ONLINE_STATUS, DCACHE_KEY_AGENT_ADDRESS and
     * DCACHE_KEY_AGENT_NAME are each keyed by agent RDN. updateDCacheMo writes all three and
     * removeDCache deletes all three, so they stay in step.
     */
    public static final String DCACHE_KEY_AGENT_ADDRESS = "DCache.SshAgent.Address";
    public static final String DCACHE_KEY_AGENT_NAME = "DCache.SshAgent.Name";

    /**
     * Delegates with the class name that MDUtil derives for this system MO class.
     */
    public SshAgentMO() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(SshAgentMO.class));
    }

    /**
     * After the parent set-up, writes MaxMemory=2000 and MinMemory=500 into the extension config,
     * so even a brand-new object has a non-empty extConfig JSON holding these two keys.
     */
    public SshAgentMO(String ClassName) throws McValidationException {
        super(ClassName);
        setMaxMem(DEFAULT_MAX_MEM);
        setMinMem(DEFAULT_MIN_MEM);
    }

    /**
     * Refuses names that ToolUtilities treats as empty before delegating, so validation happens
     * before any state change.
     */
    @Override
    public void setName(String aName) throws McValidationException {
        if (ToolUtilities.isStringEmpty(aName))
            throw new McValidationException("Name should not be empty");
        super.setName(aName);
    }

    /**
     * Runs checks in a fixed order and throws on the first failure, with a message passed through
     * SrvRes. The checks are name, IP, RMI port range, SSH fields for remote SSH deployment, and
     * the NIO port when micro service is enabled.
     */
    public static void validatAgentMo(SshAgentMO agent) throws Exception {
        // Also rejects a name that is only whitespace and the reserved name "Server Internal
        // Process", which getOneAgentText renders specially.
        if (ToolUtilities.isStringEmpty(agent.getName()) || ToolUtilities.isStringEmpty(agent.getName().trim()) || ToolUtilities.isStringEqual(agent.getName(), "Server Internal Process"))
            throw new Exception(SrvRes.getString("Agent need a unique name for agent"));

        if (agent.getIPAddr() == null || agent.getIPAddr().trim().equals(""))
            throw new Exception(SrvRes.getString("IP address is empty"));

        // Range checking of the RMI port is delegated to ToolUtilities.verifyPortRange, which
        // throws when the port is out of range.
        ToolUtilities.verifyPortRange(agent.getRmiPort());

        // Local agents, and agents not deployed by SSH, skip the SSH user and destination path
        // checks entirely.
        if (!agent.isLocalHost() && agent.isDeployBySsh()) {

            if (ToolUtilities.isStringEmpty(agent.getSshUser()))
                throw new Exception(SrvRes.getString("Destination path is empty"));
            if (ToolUtilities.isStringEmpty(agent.getSshDspPath()))
                throw new Exception(SrvRes.getString("Destination path is empty"));
        }

        // getNioPort returns -1 when no port is stored, so turning on micro service without
        // calling setNioPort fails here.
        if (agent.isEnableMicroService() && agent.getNioPort() <= 0)
            throw new Exception(SrvRes.getString("Please setup NIO port, because enable micro service."));
    }

    /**
     * 获取agent的rmi注册路径, 形如: //127.0.0.1:1077/
     *
     * @return
     */
    public String getRmiContext() {
        // Builds the context from the stored IP and RMI port; tryConnect appends the service name
        // to it, for example "//host:1077/SYSMAN_RMI_SERVICE".
        return "//" + getIPAddr() + ":" + getRmiPort() + "/";
    }

    /**
     * Two-step lookup: finds the registry object named SYSMAN_RMI_SERVICE under the agent's
     * context, treats it as a ServiceObjectFactory, and asks it for the SERVICE_SSH_AGENT service.
     */
    public SshAgentIntf tryConnect() throws Exception {
        // 获取服务
        SshAgentIntf agent = null;
        try {
            String ServiceIRP = getRmiContext() + "SYSMAN_RMI_SERVICE";
            Remote rmt = RmiFactory.getInstance().lookup(ServiceIRP);
            // A null lookup is turned into an exception here so that it reaches the same catch
            // block and is reported like any other connection failure.
            if (rmt == null) {
                throw new Exception("RMI service is not startup : " + ServiceIRP);
            }
            agent = (SshAgentIntf) (((ServiceObjectFactory) rmt).getService("SERVICE_SSH_AGENT"));
        } catch (Exception exp) {
            // Any failure in the block above, including a failed cast, is wrapped in one exception
            // that names ip:port and keeps the original as its cause.
            throw new Exception(SrvRes.getString("Can not connect agent at") + " : " + getIPAddr() + ":" + getRmiPort(), exp);
        }
        return agent;
    }

    public String getIPAddr() {
        return getAttribute(attr_IPAddr).toString();
    }

    public void setIPAddr(String addr) throws McValidationException {
        setAttribute(attr_IPAddr, addr);
    }

    /**
     * Returns the same ip:port pair that makes up the second unique index.
     */
    @Override
    public String getSpecialName() {
        return getIPAddr() + ":" + getRmiPort();
    }

    public int getRmiPort() {
        return getAttribute(attr_RMIPort).toInt();
    }

    public void setRmiPort(int rmiPort) throws McValidationException {
        setAttribute(attr_RMIPort, rmiPort);
    }

    /**
     * Shared by every instance of this class and built only once; later calls return this same map
     * object.
     */
    private static HashMap<String, AttributeType> nameTypesMap = null;

    /**
     * 获取属性
     */
    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        // Both the check and the build run under lock_, so concurrent first callers cannot build
        // the map twice or see it half-filled.
        synchronized (lock_) {
            if (nameTypesMap != null)
                return nameTypesMap;
            // Clones the parent's map so the entries added below extend a copy and leave the
            // inherited map unchanged; an entry with the same key as a parent entry replaces it in
            // the copy.
            nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
            try {
                // Each entry records the attribute name, its default value as text, a type label
                // and its Java class; for example, isDisabled defaults to "false" and isLocalHost
                // to "true".
                nameTypesMap.put(SshAgentMO.attr_isDisabled, new AttributeType(SshAgentMO.attr_isDisabled, "false", "Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(SshAgentMO.attr_isLocalHost, new AttributeType(SshAgentMO.attr_isLocalHost, "true", "Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(SshAgentMO.attr_IPAddr, new AttributeType(SshAgentMO.attr_IPAddr, "127.0.0.1", "String", String.class, "1", "22", false, 1, AttributeType.s_ATYPE_READ_WRITE));
                // The RMI port default is built by string concatenation, so it is recorded as the
                // text "1077".
                nameTypesMap.put(SshAgentMO.attr_RMIPort, new AttributeType(SshAgentMO.attr_RMIPort, "" + SshAgentMO.s_DefaultPort, "Integer", Integer.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(SshAgentMO.attr_downloadPath, new AttributeType(SshAgentMO.attr_downloadPath, DEFAULT_LOCAL_DOWLOAD_PATH, "String", String.class, null, "4000", true, 1, AttributeType.s_ATYPE_READ_WRITE));

                nameTypesMap.put(SshAgentMO.attr_isDeployBySSH, new AttributeType(SshAgentMO.attr_isDeployBySSH, "true", "Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(SshAgentMO.attr_sshUser, new AttributeType(SshAgentMO.attr_sshUser, "root", "String", String.class, "1", "256", true, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(SshAgentMO.attr_sshPwd, new AttributeType(SshAgentMO.attr_sshPwd, null, "Password", String.class, 256L, true, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(SshAgentMO.attr_SshPort, new AttributeType(SshAgentMO.attr_SshPort, "" + SshAgentMO.s_DefaultSshPort, "Integer", Integer.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(SshAgentMO.attr_useKeyFile, new AttributeType(SshAgentMO.attr_useKeyFile, "false", "Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(SshAgentMO.attr_sshKeyFile, new AttributeType(SshAgentMO.attr_sshKeyFile, "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));

                nameTypesMap.put(SshAgentMO.attr_sshDstPath, new AttributeType(SshAgentMO.attr_sshDstPath, "Agent", "String", String.class, null, "4000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(SshAgentMO.attr_sshJDKPath, new AttributeType(SshAgentMO.attr_sshJDKPath, "/usr/java", "String", String.class, null, "4000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
                // Declares the SSH connect timeout as an Integer with default text "1", the same
                // value that setSshConnectTimeOut substitutes for negative input.
                nameTypesMap.put(SshAgentMO.attr_sshConnectTimeOut, new AttributeType(SshAgentMO.attr_sshConnectTimeOut, "1", "Integer", Integer.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));

                nameTypesMap.put(SshAgentMO.attr_isEnableLocalDB, new AttributeType(SshAgentMO.attr_isEnableLocalDB, "true", "Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(SshAgentMO.attr_startShell, new AttributeType(SshAgentMO.attr_startShell, "", "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));

                // Status defaults to "0" and LastPingTime to "-1" until runtime updates arrive.
                nameTypesMap.put(SshAgentMO.attr_Status, new AttributeType(SshAgentMO.attr_Status, "0", "Integer", Integer.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(SshAgentMO.attr_LastPingTime, new AttributeType(SshAgentMO.attr_LastPingTime, "-1", "Long", Long.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(SshAgentMO.attr_ErrorDesc, new AttributeType(SshAgentMO.attr_ErrorDesc, "", "String", String.class, null, "2000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(SshAgentMO.attr_Application, new AttributeType(SshAgentMO.attr_Application, APP_Traditional, "String", String.class, "1", "128", false, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(SshAgentMO.attr_isDebug, new AttributeType(SshAgentMO.attr_isDebug, "false", "Boolean", Boolean.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(SshAgentMO.attr_debugPort, new AttributeType(SshAgentMO.attr_debugPort, "" + SshAgentMO.s_DefaultDebugPort, "Integer", Integer.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(SshAgentMO.attr_isOnline, new AttributeType(SshAgentMO.attr_isOnline, "true", "Boolean", Boolean.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));

                // The extension config is declared as a String with a null default; the
                // constructor fills it right away through setMaxMem and setMinMem.
                nameTypesMap.put(attr_Ext_Config, new AttributeType(attr_Ext_Config, null, "String", String.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(attr_FC_UseOtherDB, new AttributeType(attr_FC_UseOtherDB, "false", "Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(attr_FC_DbDriver, new AttributeType(attr_FC_DbDriver, "", "String", String.class, null, "1000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(attr_FC_DbUrl, new AttributeType(attr_FC_DbUrl, "", "String", String.class, null, "1000", true, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(attr_FC_DbUser, new AttributeType(attr_FC_DbUser, "", "String", String.class, null, "200", true, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(attr_FC_DbPassword, new AttributeType(attr_FC_DbPassword, null, "Password", String.class, 256L, true, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(attr_FC_DbPoolMin, new AttributeType(attr_FC_DbPoolMin, "1", "Integer", Integer.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
                nameTypesMap.put(attr_FC_DbPoolMax, new AttributeType(attr_FC_DbPoolMax, "" + DEFAULT_FC_POOL_MAX, "Integer", Integer.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
            } catch (McValidationException e) {
                // If any attribute definition fails validation, the whole process exits with
                // status 2 instead of returning a partial map.
                System.exit(2);
            }
            return nameTypesMap;
        }
    }

    /**
     * Built once under lock_ and shared; it holds two composition relations, one with a null class
     * name and one whose parent class is Machine, each allowing counts from 1 to
     * Integer.MAX_VALUE.
     */
    private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

    @Override
    public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized (lock_) {
            if (parentClasses != null)
                return parentClasses;

            parentClasses = new LinkedList<>();
            parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(null, 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
            parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(Machine.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
            return parentClasses;
        }
    }

    /**
     * Two unique index lists are declared: one with "name" alone, and one with the IPAddr and
     * RMIPort pair.
     */
    private static ArrayList<ArrayList<String>> unqueIndexs = null;

    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        // Built lazily under lock_ and returned as the same shared list on every call.
        synchronized (lock_) {
            if (unqueIndexs == null) {
                unqueIndexs = new ArrayList<>();
                ArrayList<String> subList1 = new ArrayList<>();
                subList1.add("name");
                unqueIndexs.add(subList1);

                ArrayList<String> subList2 = new ArrayList<>();
                subList2.add(attr_IPAddr);
                subList2.add(attr_RMIPort);
                unqueIndexs.add(subList2);
            }
            return unqueIndexs;
        }
    }

    @Override
    public String toString() {
        // Renders as name(ip:port); a missing name appears as whatever getName returns.
        return getName() + "(" + getIPAddr() + ":" + getRmiPort() + ")";
    }

    public void setIsLocalHost(boolean isNative) throws McValidationException {
        setAttribute(attr_isLocalHost, isNative);
    }

    public boolean isLocalHost() {
        // true is passed as the fallback, matching the attribute's declared default, so an agent
        // counts as local unless it is set otherwise.
        return ToolUtilities.getBoolean(getAttribute(attr_isLocalHost), true);
    }

    public void setDisabled(boolean isDisabled) throws McValidationException {
        setAttribute(attr_isDisabled, isDisabled);
    }

    public boolean isDisabled() {
        // false is passed as the fallback, so an agent with an unreadable flag is treated as
        // enabled.
        return ToolUtilities.getBoolean(getAttribute(attr_isDisabled), false);
    }

    public void setDeployBySsh(boolean autoDeploy) throws McValidationException {
        setAttribute(attr_isDeployBySSH, autoDeploy);
    }

    public boolean isDeployBySsh() {
        // true is passed as the fallback, so remote agents are assumed to be deployed by SSH
        // unless this is switched off.
        return ToolUtilities.getBoolean(getAttribute(attr_isDeployBySSH), true);
    }

    public String getSshUser() {
        return getAttribute(attr_sshUser).toString();
    }

    public void setSshUser(String user) throws McValidationException {
        setAttribute(attr_sshUser, user);
    }

    public String getSshPwd() {
        return getAttribute(attr_sshPwd).toString();
    }

    public void setSshPwd(String password) throws McValidationException {
        setAttribute(attr_sshPwd, password);
    }

    public int getSshPort() {
        // Reads through MDUtil with 22 as the fallback instead of calling toInt directly, unlike
        // getRmiPort.
        return MDUtil.getAttrInteger(this, SshAgentMO.attr_SshPort, SshAgentMO.s_DefaultSshPort);
    }

    public void setSshPort(int sshPort) throws McValidationException {
        setAttribute(SshAgentMO.attr_SshPort, sshPort);
    }

    public String getDownloadPath() {
        return getAttribute(attr_downloadPath).toString();
    }

    public void setDownloadPath(String path) throws McValidationException {
        setAttribute(attr_downloadPath, path);
    }

    /**
     * Reads the sshDstPath attribute.
     */
    public String getSshDspPath() {
        return getAttribute(SshAgentMO.attr_sshDstPath).toString();
    }

    public void setSshDstPath(String path) throws McValidationException {
        setAttribute(SshAgentMO.attr_sshDstPath, path);
    }

    public String getSshJdkPath() {
        return getAttribute(SshAgentMO.attr_sshJDKPath).toString();
    }

    public void setSshJdkPath(String path) throws McValidationException {
        setAttribute(SshAgentMO.attr_sshJDKPath, path);
    }

    public int getSshConnectTimeOut() {
        return getAttribute(SshAgentMO.attr_sshConnectTimeOut).toInt();
    }

    public void setSshConnectTimeOut(int timeOut) throws McValidationException {
        // Negative values become 1, while zero is stored as given: for example, -5 is stored as 1
        // and 0 stays 0.
        if (timeOut < 0)
            timeOut = 1;
        setAttribute(SshAgentMO.attr_sshConnectTimeOut, timeOut);
    }

    public void verifyDstPathAbsolute() throws Exception {
        // Applies only to remote agents deployed by SSH; local or manually deployed agents pass
        // without a check.
        if (isLocalHost() || !isDeployBySsh())
            return;
        // Only a leading "/" is checked: "/opt/agent" passes, while the default "Agent" throws.
        if (!getSshDspPath().startsWith("/"))
            throw new Exception("Please set absolute path for deployee");
    }

    public void verifyJdkPathAbsolute() throws Exception {
        // Same scope rule as verifyDstPathAbsolute; the JDK path default "/usr/java" already
        // passes.
        if (isLocalHost() || !isDeployBySsh())
            return;
        if (!getSshJdkPath().startsWith("/"))
            throw new Exception("Please set absolute path for deployee");
    }

    public void setUseKeyFile(boolean isUsePubKey) throws McValidationException {
        setAttribute(SshAgentMO.attr_useKeyFile, isUsePubKey);
    }

    public boolean isUseKeyFile() {
        return ToolUtilities.getBoolean(getAttribute(SshAgentMO.attr_useKeyFile), false);
    }

    public String getSshKeyFile() {
        return this.getAttribute(SshAgentMO.attr_sshKeyFile).toString();
    }

    public void setSshKeyFile(String pubKey) throws McValidationException {
        setAttribute(SshAgentMO.attr_sshKeyFile, pubKey);
    }

    /**
     * 获得Agent名称文本化描述
     *
     * @return
     */
    public String getNameText() {
        // Passes this object's own name through getAgentText, so an empty name becomes the
        // localized "None Agent".
        return getAgentText(getName());
    }

    /**
     * Maps an empty name to the localized "None Agent" and the reserved name to its localized
     * text; any other name is returned unchanged.
     */
    public static String getOneAgentText(String agentName) {
        if (ToolUtilities.isStringEmpty(agentName))
            return SrvRes.getString("None Agent");
        if (ToolUtilities.isStringEqual(agentName, "Server Internal Process"))
            return SrvRes.getString("Server Internal Process");
        return agentName;
    }

    /**
     * Joins names with AGENT_SEP, placing the separator only when the string built so far is
     * non-empty. For example, ["a","b"] gives a+SEP+b, while ["","b"] gives just "b", because the
     * empty first entry adds nothing. A null or empty list gives "".
     */
    public static String combinDstAgentString(List<String> dstAgents) {
        if (ToolUtilities.isObjectEmpty(dstAgents))
            return "";
        String s = "";
        for (String ss : dstAgents) {
            s += (s.isEmpty() ? "" : AGENT_SEP) + ss;
        }
        return s;
    }

    /**
     * 以列表形式, 返回Agent名列表
     *
     * @param dstAgent
     * @return
     */
    public static List<String> getDstAgentList(String dstAgent) {
        // Reverses combinDstAgentString by splitting on the same AGENT_SEP token.
        return ToolUtilities.getSplitedString(dstAgent, AGENT_SEP, true);
    }

    /**
     * 获得Agent名称文本化描述
     *
     * @param dstAgent
     * @return
     */
    public static String getAgentText(String dstAgent) {
        // Splits the combined string, renders each part with getOneAgentText and joins the results
        // with ", ". For example, a+SEP+"Server Internal Process" becomes "a, " followed by that
        // name's localized text.
        if (ToolUtilities.isStringEmpty(dstAgent))
            return SrvRes.getString("None Agent");
        String sRet = "";
        List<String> ss = getDstAgentList(dstAgent);
        for (String s : ss) {
            sRet += (sRet.isEmpty() ? "" : ", ") + getOneAgentText(s);
        }
        return sRet;
    }

    @Override
    public boolean isServerProcess() {
        // Always false for this class, since it models an agent rather than the server process.
        return false;
    }

    /**
     * 设置本机是否负责记录各agent的runInstance日志到本地
     */
    public void setEnableLocalDB(boolean enable) throws McValidationException {
        setAttribute(SshAgentMO.attr_isEnableLocalDB, enable);
    }

    public boolean isEnableLocalDB() {
        // Reads through MDUtil with false as the fallback, although the attribute's declared
        // default is "true".
        return MDUtil.getAttrBoolean(this, SshAgentMO.attr_isEnableLocalDB, false);
    }

    /**
     * 设置是否为本机调试状态
     *
     * @param debug
     * @throws McValidationException
     */
    public void setIsDebug(boolean debug) throws McValidationException {
        setAttribute(SshAgentMO.attr_isDebug, debug);
    }

    public boolean isDebug() {
        return MDUtil.getAttrBoolean(this, SshAgentMO.attr_isDebug, false);
    }

    /**
     * 设置是否为在线状态
     *
     * @param auto
     * @throws McValidationException
     */
    public void setOnline(boolean auto) throws McValidationException {
        setAttribute(SshAgentMO.attr_isOnline, auto);
    }

    public boolean isOnline() {
        // Uses true as the fallback, the same default that getDCacheOnline uses for the cached
        // value.
        return MDUtil.getAttrBoolean(this, SshAgentMO.attr_isOnline, true);
    }

    public void setUseOtherDB(boolean userOtherDB) throws McValidationException {
        setAttribute(attr_FC_UseOtherDB, userOtherDB);
    }

    public boolean isUseOtherDB() {
        return ToolUtilities.getBoolean(getAttribute(attr_FC_UseOtherDB), false);
    }

    public String getDbDriver() {
        return getAttribute(attr_FC_DbDriver).toString();
    }

    public void setDbDriver(String driver) throws McValidationException {
        setAttribute(attr_FC_DbDriver, driver);
    }

    public String getDbUrl() {
        return getAttribute(attr_FC_DbUrl).toString();
    }

    public void setDbUrl(String url) throws McValidationException {
        setAttribute(attr_FC_DbUrl, url);
    }

    public String getDbUser() {
        return getAttribute(attr_FC_DbUser).toString();
    }

    public void setDbUser(String user) throws McValidationException {
        setAttribute(attr_FC_DbUser, user);
    }

    public String getDbPassword() {
        return getAttribute(attr_FC_DbPassword).toString();
    }

    public void setDbPassword(String password) throws McValidationException {
        setAttribute(attr_FC_DbPassword, password);
    }

    public int getDbPoolMin() {
        return MDUtil.getAttrInteger(this, SshAgentMO.attr_FC_DbPoolMin, 1);
    }

    public void setDbPoolMin(int poolMin) throws McValidationException {
        setAttribute(attr_FC_DbPoolMin, poolMin);
    }

    public int getDbPoolMax() {
        return MDUtil.getAttrInteger(this, SshAgentMO.attr_FC_DbPoolMax, DEFAULT_FC_POOL_MAX);
    }

    public void setDbPoolMax(int poolMax) throws McValidationException {
        setAttribute(attr_FC_DbPoolMax, poolMax);
    }

    public String getStartShell() {
        return getAttribute(attr_startShell).toString();
    }

    public void setStartShell(String shell) throws McValidationException {
        setAttribute(attr_startShell, shell);
    }

    public int getDebugPort() {
        return MDUtil.getAttrInteger(this, SshAgentMO.attr_debugPort, -1);
    }

    public void setDebugPort(int port) throws McValidationException {
        setAttribute(SshAgentMO.attr_debugPort, port);
    }

    public static boolean isAppTraditional(String appType) {
        // An empty type counts as Traditional, so agents with no Application value behave as
        // Traditional; any other value is compared with APP_Traditional.
        return ToolUtilities.isStringEmpty(appType) || ToolUtilities.isStringEqual(appType, APP_Traditional, true);
    }

    public boolean isAppTraditional() {
        return SshAgentMO.isAppTraditional(getApplication());
    }

    public String getApplication() {
        // ToolUtilities.getString substitutes APP_Traditional when the stored text is empty, so
        // callers get a named type back.
        return ToolUtilities.getString(getAttribute(attr_Application).toString(), APP_Traditional);
    }

    public static void validAppType(String appType) throws McValidationException {
        // Accepts exactly the three APP_ constants; any other value, including null, throws.
        if (!ToolUtilities.isStringEqual(appType, APP_Streaming) && !ToolUtilities.isStringEqual(appType, APP_Traditional) && !ToolUtilities.isStringEqual(appType, APP_FlowCenter))
            throw new McValidationException("Application type must be Streaming or Traditional");
    }

    public void setApplication(String app) throws McValidationException {
        // Validation runs before setAttribute, so an invalid type never reaches the stored
        // attribute.
        SshAgentMO.validAppType(app);
        setAttribute(attr_Application, app);
    }

    public static boolean isAppStreaming(String appType) {
        // Streaming and FlowCenter both require a non-empty type, unlike Traditional, which is
        // also chosen for an empty value.
        return !ToolUtilities.isStringEmpty(appType) && ToolUtilities.isStringEqual(appType, APP_Streaming, true);
    }

    public boolean isAppStreaming() {
        return SshAgentMO.isAppStreaming(getApplication());
    }

    public static boolean isAppFlowCenter(String appType) {
        return !ToolUtilities.isStringEmpty(appType) && ToolUtilities.isStringEqual(appType, APP_FlowCenter, true);
    }

    public boolean isAppFlowCenter() {
        return SshAgentMO.isAppFlowCenter(getApplication());
    }

    /**
     * 获取FlowCenter数据库配置
     *
     * @return
     * @throws McValidationException
     */
    public DBDatasource getFlowCenterDB() throws McValidationException {
        // Builds a fresh DBDatasource on each call from the six FC attributes; the pool bounds use
        // the getters' fallbacks of 1 and 200.
        DBDatasource ds = new DBDatasource();
        ds.setDriverClass(getDbDriver());
        ds.setUrl(getDbUrl());
        ds.setUserName(getDbUser());
        ds.setPassword(getDbPassword());
        ds.setMinConns(getDbPoolMin());
        ds.setMaxConns(getDbPoolMax());
        return ds;
    }

    // 引用对象按该属性列表判重
    protected static List<String> _listDistinctAttr = null;

    /**
     * Lazily creates one shared list holding "name"; the static synchronized modifier keeps
     * concurrent first calls from creating it twice.
     */
    public static synchronized List<String> getDistinctAttrList() {
        if (_listDistinctAttr == null) {
            _listDistinctAttr = new ArrayList<String>();
            _listDistinctAttr.add("name");
        }
        return _listDistinctAttr;
    }

    @Override
    public List<String> getDistingualishQueryList() {
        // Instances use the same static list, so duplicate checks compare agents by name only.
        return SshAgentMO.getDistinctAttrList();
    }

    public static String getNameFromDistingualishID(String distID) {
        // The distinguishing ID is split by MDUtil.queryDistingualish, and the second element is
        // taken as the name; with fewer than two elements the method returns null.
        ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
        if (ToolUtilities.getObjectSize(lstS) >= 2) {
            return lstS.get(1);
        }
        return null;
    }

    /* --- 以下为agent扩展属性配置相关方法 --- */

    /**
     * 保存agent的扩展配置属性, 此为所有扩展属性的统一接口, 各自封装的方法需要通过此方法存取
     *
     * @param extConf
     */
    public void setExtendConfig(HashMap<String, String> extConf) throws McValidationException {
        // Replaces the whole extension config with the JSON form of the given map, dropping any
        // keys not in it.
        setAttribute(attr_Ext_Config, CJson.toJson(extConf));
    }

    /**
     * Read-modify-write on the whole JSON: reads the map, removes the key when v is null or sets
     * it otherwise, then serializes and stores the full map.
     */
    public void setExtendConfig(String key, String v) throws McValidationException {
        Map<String, String> mapOrg = getExtendConfig();
        // getExtendConfig returns null both when nothing is stored and when parsing fails, so in
        // either case this call starts over with a map holding only this key.
        if (mapOrg == null)
            mapOrg = new HashMap<>();
        if (v == null)
            mapOrg.remove(key);
        else
            mapOrg.put(key, v);
        setAttribute(attr_Ext_Config, CJson.toJson(mapOrg));
    }

    /**
     * 获取agent的扩展配置属性对象, 此为所有扩展属性的统一接口, 各自封装的方法需要通过此方法存取
     *
     * @return 解析失败时返回null
     */
    @SuppressWarnings("unchecked")
    public HashMap<String, String> getExtendConfig() {
        // Reads the stored JSON with null as the fallback, and any Throwable from parsing,
        // including a failed cast, makes the method return null instead of throwing.
        String sV = MDUtil.getAttrString(this, attr_Ext_Config, null);
        try {
            return (HashMap<String, String>) CJson.fromJson(sV);
        } catch (Throwable err) {
            return null;
        }
    }

    public String getExtendConfig(String key) {
        Map<String, String> conf = getExtendConfig();
        // Returns null when the whole map is unavailable or the key is absent; otherwise the value
        // is passed through getString with a null fallback.
        return conf == null ? null : ToolUtilities.getString(conf.get(key), null);
    }

    /**
     * 设置 JVM运行进程挂掉后,dfc | agent进程是否重新拉起执行build重构流程
     */
    public void setAutoRestartRebuild(boolean enable) throws McValidationException {
        // Booleans are stored as the text "true" or "false"; isAutoRestartRebuild treats a missing
        // key as true.
        setExtendConfig(EXT_CONF_AUTO_RESTART_REBUILD, "" + enable);
    }

    public boolean isAutoRestartRebuild() {
        return ToolBasic.getBoolean(getExtendConfig(EXT_CONF_AUTO_RESTART_REBUILD), true);
    }

    public void setMaxMem(int mxMb) throws McValidationException {
        setExtendConfig(EXT_CONF_MXMEM, "" + mxMb);
    }

    public int getMaxMem() {
        // Parses the stored text with 2000 as the fallback; since the constructor writes both
        // memory keys, the fallback applies only after those keys are removed or the JSON fails to
        // parse.
        return ToolUtilities.getInteger(getExtendConfig(EXT_CONF_MXMEM), DEFAULT_MAX_MEM);
    }

    public void setMinMem(int msMb) throws McValidationException {
        setExtendConfig(EXT_CONF_MSMEM, "" + msMb);
    }

    public int getMinMem() {
        return ToolUtilities.getInteger(getExtendConfig(EXT_CONF_MSMEM), DEFAULT_MIN_MEM);
    }

    /**
     * 设置 zookeeper 访问地址
     */
    public void setZkAddr(String zkAddr) throws McValidationException {
        setExtendConfig(EXT_CONF_ZK_ADDR, zkAddr);
    }

    public String getZkAddr() {
        // Falls back to MsMemberConf.DEFAULT_ZK_ADDR when no address is stored.
        return ToolUtilities.getString(getExtendConfig(EXT_CONF_ZK_ADDR), MsMemberConf.DEFAULT_ZK_ADDR);
    }

    /**
     * 设置Center地址列表(以逗号分割多个): master1,master2
     */
    public void setCenterServerIpList(String centerIpList) throws McValidationException {
        // Kept inside the extension config under the same key the agent's configuration file uses
        // for the server IP list.
        setExtendConfig(CONF_SERVER_IP_LIST, centerIpList);
    }

    public String getCenterServerIpList() {
        return ToolUtilities.getString(getExtendConfig(CONF_SERVER_IP_LIST), null);
    }

    /**
     * 设置 是否允许启用微服务
     */
    public void setEnableMicroService(boolean enable) throws McValidationException {
        setExtendConfig(EXT_CONF_ENABLE_MICRO_SERVICE, "" + enable);
    }

    public boolean isEnableMicroService() {
        // Stored as text and read with false as the fallback; validatAgentMo and writeConfigFile
        // both branch on this flag.
        return ToolUtilities.getBoolean(getExtendConfig(EXT_CONF_ENABLE_MICRO_SERVICE), false);
    }

    /**
     * 设置 是否提供微服务供用户使用
     */
    public void setProvideService(boolean enable) throws McValidationException {
        setExtendConfig(EXT_CONF_ENABLE_PROVIDE_SERVICE, "" + enable);
    }

    public boolean isProvideService() {
        return ToolUtilities.getBoolean(getExtendConfig(EXT_CONF_ENABLE_PROVIDE_SERVICE), false);
    }

    /**
     * 设置 是否启用HTTP-web服务功能
     */
    public void setEnableHttpService(boolean enable) throws McValidationException {
        setExtendConfig(EXT_CONF_ENABLE_HTTP_SERVICE, "" + enable);
    }

    public boolean isEnableHttpService() {
        return ToolUtilities.getBoolean(getExtendConfig(EXT_CONF_ENABLE_HTTP_SERVICE), false);
    }

    /**
     * 设置 Http-web服务 监听端口
     */
    public void setHttpPort(int port) throws McValidationException {
        setExtendConfig(EXT_PROP_HTTP_PORT, "" + port);
    }

    public int getHttpPort() {
        // The HTTP port and shutdown port fall back to 10080 and 10081 when unset or unparsable.
        return ToolUtilities.getInteger(getExtendConfig(EXT_PROP_HTTP_PORT), DEFAULT_HTTP_PORT);
    }

    /**
     * 设置 Http-web服务 停止服务端口
     */
    public void setHttpShutdownPort(int port) throws McValidationException {
        setExtendConfig(EXT_PROP_HTTP_SHUTDOWN_PORT, "" + port);
    }

    public int getHttpShutdownPort() {
        return ToolUtilities.getInteger(getExtendConfig(EXT_PROP_HTTP_SHUTDOWN_PORT), DEFAULT_HTTP_SHUTDOWN_PORT);
    }

    /**
     * 设置NIO通信端口, 未设置时为-1
     */
    public void setNioPort(int port) throws McValidationException {
        setExtendConfig(EXT_CONF_NIO_PORT, "" + port);
    }

    public int getNioPort() {
        // Returns -1 when unset; writeConfigFile still writes that "-1", and validatAgentMo
        // rejects it only when micro service is enabled.
        return ToolUtilities.getInteger(getExtendConfig(EXT_CONF_NIO_PORT), -1);
    }

    /**
     * 设置RMI服务使用的限制开放端口
     */
    public void setRestrictPort(int port) throws McValidationException {
        setExtendConfig(EXT_CONF_RESTRICT_PORT, "" + port);
    }

    /**
     * 获取RMI服务使用的限制开放端口
     */
    public int getRestrictPort() {
        // Falls back to DEFAULT_RMI_RESTRICT_PORT, which takes its value from
        // MppFwkRmiSocketFactory.UN_RISTRICT_PORT.
        return ToolUtilities.getInteger(getExtendConfig(EXT_CONF_RESTRICT_PORT), DEFAULT_RMI_RESTRICT_PORT);
    }

    /**
     * 设置是否强制每个RMI服务对象都监听绑定指定地址
     */
    public void setForceBindRmiAddress(boolean forceBind) throws McValidationException {
        setExtendConfig(EXT_CONF_FORCE_BIND_RMI_ADDRESS, "" + forceBind);
    }

    /**
     * 是否强制每个RMI服务对象都监听绑定指定地址
     */
    public boolean isForceBindRmiAddress() {
        // Stored as text in the extension config and read with false as the fallback.
        return ToolUtilities.getBoolean(getExtendConfig(EXT_CONF_FORCE_BIND_RMI_ADDRESS), false);
    }

    /**
     * 查询指定MO对象的SSH Agent在线状态, 缺省true
     */
    public static boolean getDCacheOnline(String agtRdn) {
        // Returns true when the cache holds no entry for this RDN, so an agent that has never been
        // cached counts as online.
        return DCacheUtil.getBoolean(DCACHE_KEY_AGENT_ONLINE_STATUS, agtRdn, true);
    }

    /**
     * 缓存Agent状态
     */
    public static void updateDCacheMo(SshAgentMO agentMo) {
        // All three values are keyed by the agent's RDN, and removeDCache deletes exactly these
        // three keys.
        DCacheUtil.putValue(DCACHE_KEY_AGENT_ONLINE_STATUS, agentMo.getRDN(), agentMo.isOnline());
        DCacheUtil.putValue(DCACHE_KEY_AGENT_ADDRESS, agentMo.getRDN(), agentMo.getIPAddr());
        DCacheUtil.putValue(DCACHE_KEY_AGENT_NAME, agentMo.getRDN(), agentMo.getName());
    }

    /**
     * 移除agent的缓存
     */
    public static void removeDCache(String agtRdn) {
        DCacheUtil.deleteValue(DCACHE_KEY_AGENT_ONLINE_STATUS, agtRdn);
        DCacheUtil.deleteValue(DCACHE_KEY_AGENT_ADDRESS, agtRdn);
        DCacheUtil.deleteValue(DCACHE_KEY_AGENT_NAME, agtRdn);
    }

    /**
     * 获得agent缓存的网络地址
     */
    public static String getDCacheAddress(String agtRdn) {
        // Returns null when the address or name is not cached.
        return DCacheUtil.getString(DCACHE_KEY_AGENT_ADDRESS, agtRdn, null);
    }

    public static String getDCacheName(String agtRdn) {
        return DCacheUtil.getString(DCACHE_KEY_AGENT_NAME, agtRdn, null);
    }

    /**
     * 设置 是否启用全流程数据采集功能
     */
    public void setEnableTrackService(boolean enable) throws McValidationException {
        // The literal key "EnableTrackService" is also the property name that writeConfigFile
        // emits.
        setExtendConfig("EnableTrackService", "" + enable);
    }

    public boolean isEnableTrackService() {
        return ToolUtilities.getBoolean(getExtendConfig("EnableTrackService"), false);
    }

    /**
     * 设置 微服务对外HTTP访问地址, 如 center.example:80
     */
    public void setExternalServerUrl(String url) throws McValidationException {
        setExtendConfig(EXT_CONF_EXTERNAL_SERVER_URL, url);
    }

    public String getExternalServerUrl() {
        // Returns null when no URL is stored; writeConfigFile turns that into "".
        return getExtendConfig(EXT_CONF_EXTERNAL_SERVER_URL);
    }

    /**
     * 设置 启动时的自动拉起的服务类列表
     */
    public void setExtendAutoStartService(List lstService) throws McValidationException {
        // The list is serialized to a JSON string first and then stored as one string value inside
        // the extension JSON, so it ends up as nested JSON.
        setExtendConfig(EXT_CONF_EXTEND_AUTO_START_SERVICE, CJson.toJson(lstService));
    }

    public List<String> getExtendAutoStartService() throws Exception {
        // Parses the nested JSON string kept under ExtendAutoStartService.
        return getExtendAutoStartService(getExtendConfig(EXT_CONF_EXTEND_AUTO_START_SERVICE));
    }

    @SuppressWarnings("unchecked")
    public static List<String> getExtendAutoStartService(String conf) throws Exception {
        // An empty or missing value gives null rather than an empty list; otherwise CJson's parse
        // result is cast to a list of strings.
        if (ToolUtilities.isStringEmpty(conf))
            return null;
        return (List<String>) CJson.fromJson(conf);
    }

    /**
     * 把agent配置保存到配置文件对象中
     *
     * @param baseProp
     */
    @SuppressWarnings("rawtypes")
    public void writeConfigFile(Properties baseProp) {
        // Only sets properties and never removes them, so keys for branches not taken keep
        // whatever value baseProp already had. The RMI port, run-log flag, agent name and NIO port
        // are written every time.
        baseProp.setProperty("base.rmi.port", "" + getRmiPort());
        baseProp.setProperty("agent.saveRunLog.enable", "" + isEnableLocalDB());
        baseProp.setProperty(SshAgentMO.CONF_AGENT_NAME, ToolUtilities.getString(getName(), ""));
        // The DB pool properties are written only for the FlowCenter application type, with null
        // values replaced by "".
        if (isAppFlowCenter()) {
            baseProp.setProperty("base.DBPool.driverName", ToolUtilities.getString(getDbDriver(), ""));
            baseProp.setProperty("base.DBPool.dbName", ToolUtilities.getString(getDbUrl(), ""));
            baseProp.setProperty("base.DBPool.dbuser", ToolUtilities.getString(getDbUser(), ""));
            baseProp.setProperty("base.DBPool.dbpasswd", ToolUtilities.getString(getDbPassword(), ""));
            baseProp.setProperty("base.DBPool.minCahcedConnection", "" + getDbPoolMin());
            baseProp.setProperty("base.DBPool.maxCahcedConnection", "" + getDbPoolMax());
        }

        baseProp.setProperty(EXT_CONF_NIO_PORT, "" + getNioPort());

        if (isEnableMicroService()) {
            // With micro service enabled, the ping retry count is set to Integer.MAX_VALUE
            // (2147483647), so failed pings to the master effectively never reach the count that
            // would make the agent shut itself down.
            baseProp.setProperty(SshAgentMO.CONF_AGENT_PING_MASTER_RETRY_TIME, Integer.MAX_VALUE + "");
            baseProp.setProperty(EXT_CONF_ENABLE_MICRO_SERVICE, ToolUtilities.getString(isEnableMicroService(), ""));

            baseProp.setProperty(EXT_CONF_ENABLE_PROVIDE_SERVICE, ToolUtilities.getString(isProvideService(), ""));
            baseProp.setProperty(EXT_CONF_ZK_ADDR, ToolUtilities.getString(getZkAddr(), ""));
            baseProp.setProperty(EXT_CONF_ENABLE_HTTP_SERVICE, "" + isEnableHttpService());
            baseProp.setProperty("base.httpServerPort", "" + getHttpPort());
            baseProp.setProperty("base.httpShutdownPort", "" + getHttpShutdownPort());

            baseProp.setProperty("EnableTrackService", "" + isEnableTrackService());

            // Tracking database settings are written only when both micro service and tracking are
            // enabled; each value comes from the extension config key of the same name, with ""
            // when it is missing.
            if (isEnableTrackService()) {
                baseProp.setProperty("track.center.db.driver", CmnUtil.getString(getExtendConfig("track.center.db.driver"), ""));
                baseProp.setProperty("track.center.db.url", CmnUtil.getString(getExtendConfig("track.center.db.url"), ""));
                baseProp.setProperty("track.center.db.user", CmnUtil.getString(getExtendConfig("track.center.db.user"), ""));
                baseProp.setProperty("track.center.db.password", CmnUtil.getString(getExtendConfig("track.center.db.password"), ""));
            }
            baseProp.setProperty(EXT_CONF_EXTERNAL_SERVER_URL, ToolUtilities.getString(getExternalServerUrl(), ""));
        }

        // The auto-start list is written as its raw JSON text, and only when it is present,
        // whether or not micro service is enabled.
        String extService = getExtendConfig(EXT_CONF_EXTEND_AUTO_START_SERVICE);
        if (!ToolUtilities.isStringEmpty(extService))
            baseProp.setProperty(EXT_CONF_EXTEND_AUTO_START_SERVICE, extService);
    }

    /**
     * 按发布配置文件格式, 把agent扩展属性配置写入配置文件
     *
     * @param agentMo
     * @param dstRootPath agent包解压到的本地根路径
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    public static void writeExtendConfigFile(SshAgentMO agentMo, String dstRootPath) throws UnsupportedEncodingException, IOException {
        // Writes the extension map as JSON to conf/agentExtendConfig.prop under dstRootPath, and
        // writes nothing when the map is null because it is missing or failed to parse.
        HashMap<String, String> mapExtProp = agentMo.getExtendConfig();
        if (mapExtProp != null)
            ToolUtilities.saveFile(dstRootPath + "/" + CONF_FILE_EXTEND_CONFIG, GsonUtil.toJson(mapExtProp), "UTF-8", false);
    }

    /**
     * 读取agent的扩展配置属性文件.
     *
     * @return
     * @throws IOException
     */
    @SuppressWarnings("unchecked") public static HashMap<String, String> loadExtendConfigFile() throws IOException {
        // Reads CONF_FILE_EXTEND_CONFIG as a relative path with no root prefix, unlike
        // writeExtendConfigFile, and returns an empty map rather than null when the file text is
        // empty.
        String txt = ToolUtilities.readFile(CONF_FILE_EXTEND_CONFIG, "UTF-8");
        if (ToolUtilities.isStringEmpty(txt))
            return new HashMap<String, String>();
        return GsonUtil.fromJson(txt, HashMap.class);
    }

}
