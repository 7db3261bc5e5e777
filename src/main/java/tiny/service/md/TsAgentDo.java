/*
 * Persistent record for one managed agent process, mapped to table md_ts_agent by column
 * annotations. It holds three groups of data: deployment settings (package, deploy type, SSH
 * access and paths, memory bounds), cluster settings (micro-service role and DAO type, plus a JSON
 * config map and a JSON set of starter modules), and runtime figures reported by the running
 * process. The agent's URI lives in the inherited code field and is the basis for its host, port
 * and automatic name. autoSetValue normalises the URI and rewrites the config map and starter set
 * to match the role and DAO type. verify then checks the same rules, so running autoSetValue
 * before verify lets a record that autoSetValue has adjusted pass the DAO and cluster checks.
 */
package tiny.service.md;

import cmn.util.Nulls;

import com.cdao.entity.annotation.Authorizable;
import com.cdao.entity.annotation.Dimension;
import com.cdao.entity.annotation.FieldOrder;
import com.cdao.entity.annotation.UserType;
import com.cdao.model.CDimension;
import com.cdao.model.type.CDtTime;
import com.cdao.model.type.Password;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.cjson.CJson;
import com.telrito.ms.tool.CmnUtil;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.HashSet;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

import tiny.service.cmn.TsConst;
import tiny.service.cmn.TsHelper;

/**
 * FieldOrder entries are Java field names; code, uuid, foreignClass and foreignKey are not
 * declared in this class.
 */
@Table("md_ts_agent")
@Authorizable(false)
@FieldOrder({"code", "name", "loading", "lastReportTime", "processID", "procStartTime",
    "localPluginTag", "regTableTag", "uuid", "foreignClass", "foreignKey"})
public class TsAgentDo extends CDimension {
    
    private static final long serialVersionUID = -840698247L;
    
    public static String DEFAULT_TARGET_PATH = "Agent";
    
    public static final String StartupShellName = "startup.sh";
    
    public static final String StartupBatName = "startup.bat";
    
    public static final String StartupBatName_Debug = "startup_debug.bat";
    
    public static final String StartupShellName_Debug = "startup_debug.sh";
    
    public static final String OutputFile = "logs/output.log";
    public static final String AGENT_DEPLOY_TIME_TXT = "DeployTime.txt";
    
    // Values for tinyServiceRole, read by isTsServant, isTsMember and isDisableTinyService.
    public static final int TS_ROLE_NONE = 0;

    public static final int TS_ROLE_SERVANT = 1;

    public static final int TS_ROLE_MEMBER = 2;

    public static final int TS_ROLE_CHIEF = 100;
    
    // Values for deployType: DEPLOY_DISABLE makes isAutoDeploy false, DEPLOY_LOCAL selects isLocal
    // and DEPLOY_SSH selects isSsh.
    public static final int DEPLOY_DISABLE = 0;

    public static final int DEPLOY_LOCAL = 1;

    public static final int DEPLOY_SSH = 2;
    
    // Values for daoType; the field defaults to 0, so a new agent starts as a DAO_FOLLOW_ROOT
    // follower.
    public static final int DAO_FOLLOW_ROOT = 0;
    public static final int DAO_SUB_MASTER = 1;
    public static final int DAO_SUB_SLAVE = 2;
    // ----------静态变量定义结束---------

    public static final String Name = "name";
    @Column
    @Comment("名字")
    @ColDefine(width = 256)
    protected String name;

    public static final String PkgPath = "pkgPath";
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 1024)
    @Comment("安装包")
    public String pkgPath;

    public static final String FollowMaster = "followMaster";
    // URI of the DAO sub master this agent follows. autoSetValue keeps it only for DAO_SUB_SLAVE
    // and clears it for servants, root followers and sub masters.
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 128)
    @Comment("作为DAO次集群随从，跟随DAO次集群主控")
    @Dimension(value = TsAgentDo.class, isAuth = false, exemptMe = true)
    public String followMaster;

    public String getName() {
        return name;
    }
    public TsAgentDo setName(String name) {
        this.name = name;
        return this;
    }
    // Gives the same string as toString, because getMyUri returns getCode.
    public String getNameWithUri() {
        return CmnUtil.getNameAndLabel(getMyUri(), getName());
    }
    public String getPkgPath() {
        return pkgPath;
    }
    public TsAgentDo setPkgPath(String v) {
        this.pkgPath = v;
        return this;
    }
    public String getFollowMaster() {
        return followMaster;
    }
    public TsAgentDo setFollowMaster(String v) {
        this.followMaster = v;
        return this;
    }

    public static final String DaoType = "daoType";
    @Column
    @ColDefine(type = ColType.INT, width = 10)
    @Comment("DAO类别")
    public Integer daoType = 0;

    public Integer getDaoType() {
        return daoType;
    }

    public void setDaoType(Integer daoType) {
        this.daoType = daoType;
    }
    
    // 0 is the fallback passed to CmnUtil.getInteger and equals DAO_FOLLOW_ROOT, so whenever the
    // fallback applies the agent counts as a root follower.
    public int getDaoTypeInt() {
        return CmnUtil.getInteger(getDaoType(), 0);
    }
    
    /**
     * @return 返回是否是DaoRoot的随从
     */
    public boolean isDaoRootFollower() {
        // For daoType 0, 1 or 2 exactly one of the three DAO predicates is true; any other value
        // makes all three false, and then autoSetValue and verifyDao leave the DAO settings alone.
        return (DAO_FOLLOW_ROOT == getDaoTypeInt());
    }
    
    /**
     * @return 返回是否是DAO次级主控
     */
    public boolean isDaoSubMaster() {
        return (DAO_SUB_MASTER == getDaoTypeInt());
    }

    /**
     * @return 返回是否是DAO次级从随
     */
    public boolean isDaoSubSlave() {
        return (DAO_SUB_SLAVE == getDaoTypeInt());
    }

    /**
     * @return 是否是开发模式
     */
    public boolean isDebug() {
        // Constant false; getDebugPort likewise returns the constant -1, in line with its note
        // that the port only applies when isDebug is true.
        return false;
    }

    /**
     * @return 远程调试端口，相应的，
     * agent.isDebug()必须返回true
     */
    public int getDebugPort() {
        return -1;
    }
    
    // The agent URI is kept in the inherited code field; getHost, getPort, getAutoName and
    // toString all read it from there.
    public String getMyUri() {
        return super.getCode();
    }
    
    public TsAgentDo setMyUri(String uri) {
        setCode(uri);
        return this;
    }
    
    public boolean isNameAuto() {
        // True when the name equals the URI string, because getAutoName returns the URI unchanged.
        return CmnUtil.isStringEqual(getName(), getAutoName(this));
    }

    public static String getAutoName(TsAgentDo agent) {
        return agent.getMyUri();
    }
    
    public static final String MinMem = "minMem";
    @Column
    @ColDefine(type = ColType.INT, width = 10)
    @Comment("最小内存（M）")
    public Integer minMem = 200;

    public Integer getMinMem() {
        return minMem;
    }

    public TsAgentDo setMinMem(Integer v) {
        minMem = v;
        return this;
    }

    public static final String MaxMem = "maxMem";
    @Column
    @ColDefine(type = ColType.INT, width = 10)
    @Comment("最大内存（M）")
    public Integer maxMem = 2000;

    public Integer getMaxMem() {
        return maxMem;
    }

    public TsAgentDo setMaxMem(Integer v) {
        maxMem = v;
        return this;
    }

    public static final String DeployType = "deployType";
    @Column
    @ColDefine(type = ColType.INT, width = 10)
    @Comment("部署类型")
    public Integer deployType = 0;

    public Integer getDeployType() {
        return deployType;
    }

    public void setDeployType(Integer deployType) {
        this.deployType = deployType;
    }
    
    public static final String TinyServiceRole = "tinyServiceRole";
    @Column
    @Comment("微服务角色")
    public Integer tinyServiceRole = 0;
    public static final String SshHost = "sshHost";
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 2000)
    @Comment("SSH服务器地址（可选）")
    public String sshHost;
    public static final String SshPort = "sshPort";
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 128)
    @Comment("SSH端口")
    public Integer sshPort;
    public static final String SshUser = "sshUser";
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 128)
    @Comment("SSH用户")
    public String sshUser;
    public static final String SshPwd = "sshPwd";
    @Column
    @Comment("SSH密码")
    public Password sshPwd;
    public static final String UseSshKeyFile = "useSshKeyFile";

    public Integer getTinyServiceRole() {
        return tinyServiceRole;
    }

    public TsAgentDo setTinyServiceRole(Integer v) {
        tinyServiceRole = v;
        return this;
    }

    public String getSshHost() {
        return sshHost;
    }

    public TsAgentDo setSshHost(String v) {
        sshHost = v;
        return this;
    }

    public Integer getSshPort() {
        return sshPort;
    }

    public TsAgentDo setSshPort(Integer v) {
        sshPort = v;
        return this;
    }

    public String getSshUser() {
        return sshUser;
    }

    public TsAgentDo setSshUser(String v) {
        sshUser = v;
        return this;
    }

    public Password getSshPwd() {
        return sshPwd;
    }

    public TsAgentDo setSshPwd(Password v) {
        sshPwd = v;
        return this;
    }

    public String getSshPassword() {
        // Returns null when no Password object is set; otherwise returns the wrapped password
        // text.
        return getSshPwd() == null ? null : getSshPwd().getPassword();
    }

    @Column
    @Comment("是否使用免密登录")
    public Boolean useSshKeyFile = false;
    public static final String SshKeyFile = "sshKeyFile";
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 3999)
    @Comment("免密文件")
    public String sshKeyFile;
    public static final String SshPath = "sshPath";
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 1024)
    @Comment("部署目录")
    public String sshPath;
    public static final String SshJdkPath = "sshJdkPath";
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 1024)
    @Comment("JDK目录")
    public String sshJdkPath;
    public static final String ConfigTable = "configTable";
    @Column
    @ColDefine(type = ColType.TEXT)
    @Comment("配置表")
    public String configTable;
    public static final String StarterConf = "starterConf";
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 2000)
    @Comment("启动模块配置")
    public String starterConf;
    public static final String Message = "message";
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 2048)
    @Comment("消息")
    public String message;
    public static final String ProcessID = "processID";
    @Column
    @ColDefine(type = ColType.VARCHAR, width = 128)
    @Comment("进程ID")
    public String processID;
    public static final String ProcStartTime = "procStartTime";
    @Column
    @ColDefine(type = ColType.INT, width = 20)
    @Comment("进程启动时长")
    public Long procStartTime;
    public static final String DeployTime = "deployTime";
    @Column
    @ColDefine(type = ColType.INT, width = 20)
    @Comment("部署时间")
    @UserType(CDtTime.class)
    public Long deployTime; 
    public static final String LocalPluginTag = "localPluginTag";
    @Column
    @ColDefine(type = ColType.INT, width = 20)
    @UserType(CDtTime.class)
    @Comment("当地插件时间戳")
    public Long localPluginTag;
    public static final String RegTableTag = "regTableTag";
    @Column
    @ColDefine(type = ColType.INT, width = 20)
    @UserType(CDtTime.class)
    @Comment("注册表缓存时间戳")
    public Long regTableTag;

    /**
     * 工作总负载
     */
    public static final String Loading = "loading";
    @Column
    @ColDefine(type = ColType.INT, width = 10)
    @Comment("工作总负载")
    public Integer loading;
    /**
     * 线程数
     */
    public static final String ThreadCount = "threadCount";
    @Column
    @ColDefine(type = ColType.INT, width = 10)
    @Comment("线程数")
    public Integer threadCount;
    /**
     * 进程CPU
     */
    public static final String ProcCpu = "procCpu";
    @Column
    @ColDefine(type = ColType.FLOAT, width = 30, precision = 15)
    @Comment("进程CPU")
    public Double procCpu;
    /**
     * 系统CPU
     */
    public static final String SysCpu = "sysCpu";
    @Column
    @ColDefine(type = ColType.FLOAT, width = 30, precision = 15)
    @Comment("系统CPU")
    public Double sysCpu;
    /**
     * 系统空闲内存
     */
    public static final String FreeSysMem = "freeSysMem";
    @Column
    @ColDefine(type = ColType.INT, width = 20)
    @Comment("系统空闲内存")
    public Long freeSysMem;
    /**
     * 系统总内存
     */
    public static final String TotalSysMem = "totalSysMem";
    @Column
    @ColDefine(type = ColType.INT, width = 20)
    @Comment("系统总内存")
    public Long totalSysMem;
    /**
     * 进程已用内存
     */
    public static final String JvmMemUsed = "jvmMemUsed";
    @Column
    @ColDefine(type = ColType.INT, width = 20)
    @Comment("进程已用内存")
    public Long jvmMemUsed;
    /**
     * 进程内存最大值
     */
    public static final String JvmMemMax = "jvmMemMax";
    @Column
    @ColDefine(type = ColType.INT, width = 20)
    @Comment("进程内存最大值")
    public Long jvmMemMax;
    /**
     * 最近一次上报时间
     */
    public static final String LastReportTime = "lastReportTime";
    @Column
    @ColDefine(type = ColType.INT, width = 20)
    @Comment("最近一次上报时间")
    @UserType(CDtTime.class)
    public Long lastReportTime;


    public Boolean isUseSshKeyFile() {
        return useSshKeyFile;
    }

    public TsAgentDo setUseSshKeyFile(Boolean v) {
        this.useSshKeyFile = v;
        return this;
    }

    public String getSshKeyFile() {
        return sshKeyFile;
    }

    public TsAgentDo setSshKeyFile(String v) {
        this.sshKeyFile = v;
        return this;
    }

    public String getSshPath() {
        return sshPath;
    }

    public TsAgentDo setSshPath(String v) {
        this.sshPath = v;
        return this;
    }

    public String getSshJdkPath() {
        return sshJdkPath;
    }

    public TsAgentDo setSshJdkPath(String v) {
        this.sshJdkPath = v;
        return this;
    }

    public String getConfigTable() {
        return configTable;
    }

    public TsAgentDo setConfigTable(String v) {
        this.configTable = v;
        return this;
    }

    public String getStarterConf() {
        return starterConf;
    }

    public TsAgentDo setStarterConf(String v) {
        this.starterConf = v;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public TsAgentDo setMessage(String v) {
        this.message = v;
        return this;
    }

    public String getProcessID() {
        return processID;
    }

    public TsAgentDo setProcessID(String v) {
        this.processID = v;
        return this;
    }

    public Long getProcStartTime() {
        return procStartTime;
    }

    public TsAgentDo setProcStartTime(Long v) {
        this.procStartTime = v;
        return this;
    }

    public Long getDeployTime() {
        return deployTime;
    }

    public TsAgentDo setDeployTime(Long v) {
        this.deployTime = v;
        return this;
    }

    public Long getLocalPluginTag() {
        return localPluginTag;
    }

    public TsAgentDo setLocalPluginTag(Long v) {
        this.localPluginTag = v;
        return this;
    }

    public Long getRegTableTag() {
        return regTableTag;
    }

    public TsAgentDo setRegTableTag(Long v) {
        this.regTableTag = v;
        return this;
    }

    public Integer getLoading() {
        return loading;
    }

    public TsAgentDo setLoading(Integer v) {
        this.loading = v;
        return this;
    }

    public Integer getThreadCount() {
        return threadCount;
    }

    public TsAgentDo setThreadCount(Integer v) {
        this.threadCount = v;
        return this;
    }

    public Double getProcCpu() {
        return procCpu;
    }

    public TsAgentDo setProcCpu(Double v) {
        this.procCpu = v;
        return this;
    }

    public Double getSysCpu() {
        return sysCpu;
    }

    public TsAgentDo setSysCpu(Double v) {
        this.sysCpu = v;
        return this;
    }

    public Long getFreeSysMem() {
        return freeSysMem;
    }

    public TsAgentDo setFreeSysMem(Long v) {
        this.freeSysMem = v;
        return this;
    }

    public Long getTotalSysMem() {
        return totalSysMem;
    }

    public TsAgentDo setTotalSysMem(Long v) {
        this.totalSysMem = v;
        return this;
    }

    public Long getJvmMemUsed() {
        return jvmMemUsed;
    }

    public TsAgentDo setJvmMemUsed(Long v) {
        this.jvmMemUsed = v;
        return this;
    }

    public Long getJvmMemMax() {
        return jvmMemMax;
    }

    public TsAgentDo setJvmMemMax(Long v) {
        this.jvmMemMax = v;
        return this;
    }

    public Long getLastReportTime() {
        return lastReportTime;
    }

    public TsAgentDo setLastReportTime(Long v) {
        this.lastReportTime = v;
        return this;
    }

    public static HashMap<String, String> convertConfigTableMap(String configTable) throws Exception {
        // The cast only checks that the parsed object is a HashMap; key and value types are not
        // checked, so non-string values show up later, where entries are read.
        return (HashMap<String, String>) CJson.fromJson(configTable);
    }

    public HashMap<String, String> getConfigTableMap() throws Exception {
        return convertConfigTableMap(getConfigTable());
    }

    public static String convertConfigTableMap(HashMap<String, String> map) {
        // Inverse of the String overload above; setConfigTableMap stores its output in
        // configTable.
        return CJson.toJson(map);
    }

    public void setConfigTableMap(HashMap<String, String> map) {
        setConfigTable(convertConfigTableMap(map));
    }

    /**
     * 启动模块配置转换为String形式
     * @param setStarter            启动模块配置
     * @return                     启动模块配置对应的字符串
     */
    public static String convertStarterConfig(HashSet<String> setStarter) {
        // Serialises the module set to the JSON text kept in starterConf.
        return CJson.toJson(setStarter);
    }

    /**
     * String形式启动模块配置转换为HashSet形式
     */
    public static HashSet<String> convertStarterConfig(String txtStarterConf) throws Exception {
        // Like the map overload, the cast only checks that the result is a HashSet, not the
        // element type.
        return (HashSet<String>) CJson.fromJson(txtStarterConf);
    }

    /**
     * @return 获取启动模块
     * @throws Exception
     */
    public HashSet<String> getStarterConfig() throws Exception {
        // Can return null; autoSetValue replaces null with an empty set before it edits the
        // result.
        return convertStarterConfig(getStarterConf());
    }

    public void setStarterConfig(HashSet<String> setStarter) {
        setStarterConf(convertStarterConfig(setStarter));
    }

    public void verifyDstPathAbsolute() throws Exception {
        // Only SSH deployment is checked, so local or disabled deployment returns at once.
        // Example: sshPath "/opt/agent" passes and "opt/agent" throws.
        if (isLocal() || ! isSsh()) {
            return;
        }

        if (! getSshPath().startsWith("/")) {
            throw new Exception("Please set absolute path for deployee");
        }
    }

    public void verifyJdkPathAbsolute() throws Exception {
        // Same rule as verifyDstPathAbsolute, applied to sshJdkPath.
        if (isLocal() || ! isSsh()) {
            return;
        }

        if (! getSshJdkPath().startsWith("/")) {
            throw new Exception("Please set absolute path for deployee");
        }
    }

    public boolean isAutoDeploy() {
        // Any deployType other than 0 counts as auto deploy, not only LOCAL and SSH. The boxed
        // value is unboxed here, so deployType must not be null.
        return DEPLOY_DISABLE != getDeployType();
    }

    public boolean isSsh() {
        return DEPLOY_SSH == getDeployType();
    }

    public boolean isLocal() {
        return DEPLOY_LOCAL == getDeployType();
    }
    
    public String getHost() throws URISyntaxException {
        // Host part of the URI built by CmnUtil.buildWsUri from the stored code.
        return CmnUtil.buildWsUri(getMyUri()).getHost();
    }
    
    /**
     * @return 返回在SSH部署时使用的服务器host
     * @throws URISyntaxException 
     */
    public String getHostForSsh() throws URISyntaxException {
        // sshHost wins when it has non-whitespace content, and it is returned untrimmed. An
        // sshHost of only spaces falls back to the URI host.
        if (getSshHost() != null && Nulls.isNotEmpty(getSshHost().trim())) {
            return getSshHost();
        }

        return getHost();
    }

    public int getPort() throws URISyntaxException {
        // java.net.URI.getPort returns -1 when the URI has no explicit port.
        return CmnUtil.buildWsUri(getMyUri()).getPort();
    }

    public void verify() throws Exception {
        // The checks run in order and stop at the first exception: the URI host must not be local,
        // then the package must be set for auto deploy, then the deploy type, SSH paths, DAO keys
        // and cluster keys are checked.
        URI myUri = CmnUtil.buildWsUri(getMyUri());
        if (ToolBasic.isLocalHost(myUri.getHost())) {
            throw new Exception("Please set URI as absolut address");
        }
        
        if (isAutoDeploy()) {
            CmnUtil.assertNotEmpty(getPkgPath(), "Please select package for deployment");
        }
        
        if (isLocal() && isSsh()) {
            throw new Exception("Local can not set SSH");
        }

        // The two path checks only act for SSH deployment, and verifyDao only acts for auto
        // deploy.
        verifyJdkPathAbsolute();
        verifyDstPathAbsolute();
        verifyDao();
        verifyTsClusterConfig();
    }
    
    public boolean isTsServant() {
        // Null-safe role checks: a null role is neither servant nor member, and
        // isDisableTinyService counts it as disabled.
        return (null != this.getTinyServiceRole()
                && (TsAgentDo.TS_ROLE_SERVANT == this.getTinyServiceRole().intValue()));
    }

    public boolean isTsMember() {
        return (null != this.getTinyServiceRole()
                && (TsAgentDo.TS_ROLE_MEMBER == this.getTinyServiceRole().intValue()));
    }
    
    public boolean isDisableTinyService() {
        return (null == this.getTinyServiceRole()
                || (TsAgentDo.TS_ROLE_NONE == this.getTinyServiceRole().intValue()));
    }

    /**
     * 自动设置某些数据字段的值
     * @throws Exception 
     */
    public void autoSetValue() throws Exception {
        // The URI is lower-cased and rebuilt first, even for agents that return early. DEPLOY_SSH
        // is nonzero, so the early return happens exactly when deployType is DEPLOY_DISABLE.
        setMyUri(CmnUtil.buildWsUri(getMyUri().toLowerCase()).toString());
        if (! isAutoDeploy() && ! isSsh()) {
            return;
        }
        
        // Fetched once and used as the DAO master URI for servants and root followers, and as
        // CONF_CHIEF_URI for servants and members.
        String chiefUri = TsHelper.getChiefUri().toString();
        
     // 微服务配置表 & 启动组件
        HashMap<String, String> mapConf = getConfigTableMap();            
        // Null results from the stored JSON become empty collections, so the puts and removes
        // below work on a real object.
        if (null == mapConf) {
            mapConf = new HashMap<String, String>();
        }
        HashSet<String> moduleConf = getStarterConfig();
        if (null == moduleConf) {
            moduleConf = new HashSet<String>();
        }

        // 根据微服务角色调整配置与启动组件
        if (isTsServant()) {
            // servants 不开启DAO主控
            this.setDaoType(0);
            // setDaoType(0) makes this servant a DAO_FOLLOW_ROOT, so the DAO section below also
            // takes the root-follower branch. That branch sets slave mode again, uses the chief as
            // master and drops the DB pool keys.
            this.setFollowMaster(null);
            
            // 对于从集群，从固定URI启动，并开启slave模式
            mapConf.put("dao", "true");
            mapConf.put("cdao.cluster.is.slave", "true");
            mapConf.put("cdao.cluster.master.uri", chiefUri);            
            // The starter set is a HashSet, so running autoSetValue again adds no duplicate module
            // names.
            moduleConf.add("tinyServiceServant");
            
            // servant必须设置chiefUri
            mapConf.put(TsConst.CONF_CHIEF_URI, chiefUri);
            mapConf.put(TsConst.CONF_MY_URI, this.getMyUri());
            
            // servant不能同时启动成MEMBER组件
            moduleConf.remove("tinyServiceMember");
        } else if (isTsMember()) {
            // The member branch leaves daoType as it is, so the DAO section below follows the
            // member's own daoType.
            moduleConf.add("tinyServiceMember");
            // member必须设置chiefUri
            mapConf.put(TsConst.CONF_CHIEF_URI, chiefUri);
            mapConf.put(TsConst.CONF_MY_URI, this.getMyUri());
            
            // member不能启动成SERVANT组件
            moduleConf.remove("tinyServiceServant");
        } else if (isDisableTinyService()) {
            // 禁用微服务，移除SERVANT与MEMBER的启动组件
            moduleConf.remove("tinyServiceServant");
            // A disabled role only removes the two modules; config keys written by earlier runs,
            // such as CONF_CHIEF_URI, stay in the map.
            moduleConf.remove("tinyServiceMember");
        }
        
        /*
         * 根据DAO类别调整主从集群配置
         */
        if (this.isDaoRootFollower()) {
            this.setFollowMaster(null);
            // A root follower uses the chief as its DAO master and does not keep its own database
            // connection keys.
            mapConf.put("cdao.cluster.is.slave", "true");
            mapConf.put("cdao.cluster.master.uri", chiefUri);
            // 跟随主集群，则不需要Dao的连接配置
            mapConf.remove("base.DBPool.driverName");
            mapConf.remove("base.DBPool.dbName");
            mapConf.remove("base.DBPool.dbuser");
            mapConf.remove("base.DBPool.dbpasswd");
        } else if (this.isDaoSubSlave()) {
            mapConf.put("cdao.cluster.is.slave", "true");
            // The master URI comes from followMaster, passed through CmnUtil.assertNotEmpty, whose
            // message asks for a master URI when followMaster is empty.
            mapConf.put("cdao.cluster.master.uri", CmnUtil.assertNotEmpty(this.getFollowMaster(), "Please define Dao Master URI for slave"));
            // 跟随次主集群，则不需要Dao的连接配置
            mapConf.remove("base.DBPool.driverName");
            mapConf.remove("base.DBPool.dbName");
            mapConf.remove("base.DBPool.dbuser");
            mapConf.remove("base.DBPool.dbpasswd");
        } else if (this.isDaoSubMaster()) {
            this.setFollowMaster(null);
            // A sub master runs as a non-slave and keeps its DB pool keys, which verifyDao
            // requires for this type.
            mapConf.put("cdao.cluster.is.slave", "false");
            mapConf.remove("cdao.cluster.master.uri");
        }
        
        
        // Empty collections are stored as null, and a later getConfigTableMap or getStarterConfig
        // null is handled by the checks above.
        this.setStarterConfig(moduleConf.isEmpty() ? null : moduleConf);
        this.setConfigTableMap(mapConf.isEmpty() ? null : mapConf);
    }

    /**
     * 校验主从集群相关属性值
     */
    public void verifyDao() throws Exception {
        // Root followers and sub slaves need cdao.cluster.is.slave true and a master URI. Sub
        // masters need is.slave false or missing, plus driverName, dbName and dbuser; dbpasswd is
        // not required. Example: a sub master with no DB keys fails first on driverName.
        HashMap<String, String> mapConf = getConfigTableMap();
        if (! this.isAutoDeploy()) {
            // 非自动部署不做校验
            return;
        }
        
        if (this.isDaoRootFollower()) {
            CmnUtil.assertTrue(CmnUtil.getBoolean(mapConf.get("cdao.cluster.is.slave")), "Slave config is unmatch with agent object");
            CmnUtil.assertNotEmpty(mapConf.get("cdao.cluster.master.uri"), "Please define Dao Master URI for slave");
        } else if (this.isDaoSubSlave()) {
            CmnUtil.assertTrue(CmnUtil.getBoolean(mapConf.get("cdao.cluster.is.slave")), "Slave config is unmatch with agent object");
            CmnUtil.assertNotEmpty(mapConf.get("cdao.cluster.master.uri"), "Please define Dao Master URI for slave");
        } else if (this.isDaoSubMaster()) {
            CmnUtil.assertFalse(CmnUtil.getBoolean(mapConf.get("cdao.cluster.is.slave"), false), "Slave config is unmatch with agent object");
            CmnUtil.assertNotEmpty(mapConf.get("base.DBPool.driverName"), "Please set DB driver for Dao Master");
            CmnUtil.assertNotEmpty(mapConf.get("base.DBPool.dbName"), "Please set DB URL for Dao Master");
            CmnUtil.assertNotEmpty(mapConf.get("base.DBPool.dbuser"), "Please set DB user for Dao Master");
        }
    }
    
    /**
     * 校验微服务参数配置
     */
    public void verifyTsClusterConfig() throws Exception {
        HashMap<String, String> mapConf = getConfigTableMap();
        if (this.isTsServant() && this.isAutoDeploy()) {
            // A missing key reads as false. Servants processed by autoSetValue have both "dao" and
            // cdao.cluster.is.slave set to "true", so they pass both checks.
            boolean enableDao = ToolUtilities.getBoolean(mapConf.get("dao"), false);
            if (! enableDao) {
                throw new Exception("Servant of cluster must enable DAO slave mode");
            }
            boolean isDaoSlave = ToolUtilities.getBoolean(mapConf.get("cdao.cluster.is.slave"), false);
            if (! isDaoSlave) {
                throw new Exception("Servant of cluster shouldn't be");
            }
        }
    }

    /**
     * 清空运行时数据
     */
    public void clearRuntimeData() {
        // Clears reported process data and timestamps only; deployment, SSH, role, DAO and config
        // fields keep their values.
        setProcessID(null);
        setDeployTime(null);
        setLastReportTime(null);
        setProcStartTime(null);
        setLoading(null);
        setMessage(null);
        setJvmMemUsed(null);
        setFreeSysMem(null);
        setTotalSysMem(null);
        setSysCpu(null);
        setProcCpu(null);
        setThreadCount(null);
        setLoading(null);
        setLocalPluginTag(null);
        setRegTableTag(null);
    }

    @Override
    public String toString() {
        // Same output as getNameWithUri, because getMyUri returns getCode.
        return CmnUtil.getNameAndLabel(getCode(), getName());
    }
}
