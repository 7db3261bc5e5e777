/*
 * Describes one agent host as a stored entity in table md_ms_msagentdo: where it runs, its memory
 * limits, how it is deployed (none, local or over SSH), and the SSH login and paths used for
 * deployment. Each persisted field is paired with a string constant holding its field name.
 * Setting the host or the NIO port recomputes the entity code through updateCode, which also fills
 * an empty name with host:port. The config table and starter list are stored as JSON text and read
 * back through the conversion helpers, and verify checks the deploy settings before use.
 */
package md.ms;

import com.cdao.entity.annotation.Authorizable;
import com.cdao.model.CDimension;
import com.cdao.model.type.Password;
import com.telrito.common.util.cjson.CJson;
import com.telrito.dfc.microService.MsUtil;
import com.telrito.ms.tool.CmnUtil;

import java.util.HashMap;
import java.util.HashSet;

import org.nutz.dao.entity.annotation.ColDefine;
import org.nutz.dao.entity.annotation.ColType;
import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Comment;
import org.nutz.dao.entity.annotation.Table;

@Table("md_ms_msagentdo")
@Authorizable(false)
public class MsAgentDo extends CDimension {

	private static final long serialVersionUID = -840698247L;
	/**
	 * Static but not final, so any code may change it for all instances.
	 */
	public static String DEFAULT_TARGET_PATH = "Agent";

	// 自动部署目录
	public static final String StartupShellName = "startup.sh";
	public static final String StartupBatName = "startup.bat";
	public static final String StartupBatName_Debug = "startup_debug.bat";
	public static final String StartupShellName_Debug = "startup_debug.sh";

	/**
	 * Log output path and deploy time file name, both given as relative paths.
	 */
	public static final String  OutputFile = "logs/output.log";
	public static final String	AGENT_DEPLOY_TIME_TXT = "DeployTime.txt";



	// ---------------------------------------------------------------------------------
	public static final String Name = "name";
	@Column
	@Comment("名字")
	@ColDefine(width=256)
	protected String name;
	
	// ---------------------------------------------------------------------------------
	public static final String PkgPath = "pkgPath";
	@Column
	@ColDefine(width=1024, type = ColType.VARCHAR)
	@Comment("安装包")
	public String pkgPath;
	
	// ---------------------------------------------------------------------------------
	public static final String MyHost = "myHost";
	@Column
	@ColDefine(width=128, type = ColType.VARCHAR)
	@Comment("主机地址")
	public String myHost="192.168.0.1";

	// ---------------------------------------------------------------------------------
	public static final String NioPort = "nioPort";
	@Column
	@ColDefine(width=10, type = ColType.INT)
	@Comment("NIO端口")
	public Integer nioPort=7001;
	
	// ---------------------------------------------------------------------------------
	public static final String MinMem = "minMem";
	@Column
	@ColDefine(width=10, type = ColType.INT)
	@Comment("最小内存（M）")
	public Integer minMem=200;
	
	// ---------------------------------------------------------------------------------
	public static final String MaxMem = "maxMem";
	@Column
	@ColDefine(width=10, type = ColType.INT)
	@Comment("最大内存（M）")
	public Integer maxMem=2000;

	// ---------------------------------------------------------------------------------
	public static final String DeployType = "deployType";
	/**
	 * Holds 0, 1 or 2 as read by isAutoDeploy, isLocal and isSsh; it must not be null when those
	 * run, since they unbox it.
	 */
	@Column
	@ColDefine(width=10, type = ColType.INT)
	@Comment("部署类型")
	public Integer deployType=0;

	// ---------------------------------------------------------------------------------
	public static final String SshPort = "sshPort";
	@Column
	@ColDefine(width=128, type = ColType.VARCHAR)
	@Comment("SSH端口")
	public Integer sshPort;

	// ---------------------------------------------------------------------------------
	public static final String SshUser = "sshUser";
	@Column
	@ColDefine(width=128, type = ColType.VARCHAR)
	@Comment("SSH用户")
	public String sshUser;

	// ---------------------------------------------------------------------------------
	public static final String SshPwd = "sshPwd";
	@Column
	@Comment("SSH密码")
	public Password sshPwd;

	// ---------------------------------------------------------------------------------
	public static final String UseSshKeyFile = "useSshKeyFile";
	@Column
	@Comment("是否使用免密登录")
	public Boolean useSshKeyFile=false;
	
	// ---------------------------------------------------------------------------------
	public static final String SshKeyFile = "sshKeyFile";
	@Column
	@ColDefine(width=3999, type = ColType.VARCHAR)
	@Comment("免密文件")
	public String sshKeyFile;

	// ---------------------------------------------------------------------------------
	public static final String SshPath = "sshPath";
	@Column
	@Comment("部署目录")
	@ColDefine(width=1024, type = ColType.VARCHAR)
	public String sshPath;
	
	// ---------------------------------------------------------------------------------
	public static final String SshJdkPath = "sshJdkPath";
	@Column
	@Comment("JDK目录")
	@ColDefine(width=1024, type = ColType.VARCHAR)
	public String sshJdkPath;

	
	// ---------------------------------------------------------------------------------
	public static final String ConfigTable = "configTable";
	/**
	 * JSON text of a string-to-string map, written by setConfigTableMap and parsed by
	 * getConfigTableMap.
	 */
	@Column
	@Comment("配置表")
	@ColDefine(type=ColType.TEXT)
	public String configTable;
	
	// ---------------------------------------------------------------------------------
	public static final String StarterConf = "starterConf";
	/**
	 * JSON text of a set of strings, written by setStarterConfig and parsed by getStarterConfig.
	 */
	@Column
	@Comment("启动模块配置")
	@ColDefine(width=2000, type = ColType.VARCHAR)
	public String starterConf;
	
	// ---------------------------------------------------------------------------------
	public static final String Message = "message";
	@Column
	@Comment("消息")
	@ColDefine(width=2048, type = ColType.VARCHAR)
	public String message;


	public String getName() {
		return name;
	}

	/**
	 * Does not call updateCode, so a name set here stays until it is changed by hand.
	 */
	public MsAgentDo setName(String name) {
		this.name = name;
		return this;
	}

	public String getPkgPath() {
		return pkgPath;
	}

	public MsAgentDo setPkgPath(String v) {
		pkgPath = v;
		return this;
	}

	/**
	 * Fixed values: no debug mode and no debug port (-1).
	 */
	public boolean	isDebug(){return false;}
	public int 		getDebugPort(){return -1;}

	public String getMyHost() {
		return myHost;
	}

	/**
	 * Recomputes the code at once; setting the host and then the port computes it twice, the
	 * second time with both new values.
	 */
	public MsAgentDo setMyHost(String v) {
		myHost = v;
		updateCode();
		return this;
	}

	public Integer getNioPort() {
		return nioPort;
	}

	public MsAgentDo setNioPort(Integer v) {
		nioPort = v;
		updateCode();
		return this;
	}

	/**
	 * The code is derived from host and port by MsUtil. The name is filled only when empty, so an
	 * auto name such as h1:7001 is not refreshed after the host changes.
	 */
	public void updateCode() {
		setCode(MsUtil.getExtMachineID(getMyHost(), getNioPort()));

		if (CmnUtil.isStringEmpty(getName())){
			setName(getAutoName(this));
		}
	}

	/**
	 * True while the name still equals host:port, e.g. name h1:7001 with host h1 and port 7001.
	 * False once either value changes after naming or the name is edited.
	 */
	public boolean isNameAuto(){
		return CmnUtil.isStringEqual(getName(), getAutoName(this));
	}

	public static String getAutoName(MsAgentDo agent){
		// Null values appear as the text null, e.g. a null port gives h1:null.
		return agent.getMyHost() + ":" + agent.getNioPort();
	}

	public void autoUpdateValue(){
		updateCode();
	}

	public Integer getMinMem() {
		return minMem;
	}

	public MsAgentDo setMinMem(Integer v) {
		minMem = v;
		return this;
	}

	public Integer getMaxMem() {
		return maxMem;
	}

	public MsAgentDo setMaxMem(Integer v) {
		maxMem = v;
		return this;
	}

	public Integer getDeployType() {
		return deployType;
	}
	/**
	 * Unlike the other setters, this returns nothing, so it cannot be chained.
	 */
	public void setDeployType(Integer deployType) {
		this.deployType = deployType;
	}

	public Integer getSshPort() {
		return sshPort;
	}

	public MsAgentDo setSshPort(Integer v) {
		sshPort = v;
		return this;
	}

	public String getSshUser() {
		return sshUser;
	}

	public MsAgentDo setSshUser(String v) {
		sshUser = v;
		return this;
	}

	public Password getSshPwd() {
		return sshPwd;
	}

	public MsAgentDo setSshPwd(Password v) {
		sshPwd = v;
		return this;
	}

	public String getSshPassword(){
		// Returns null when no Password object is set.
		return getSshPwd() == null ? null:getSshPwd().getPassword();
	}


	public Boolean isUseSshKeyFile(){
		return useSshKeyFile;
	}

	public MsAgentDo setUseSshKeyFile(Boolean v){
		useSshKeyFile = v;
		return this;
	}

	
	public String getSshKeyFile() {
		return sshKeyFile;
	}

	public MsAgentDo setSshKeyFile(String v) {
		sshKeyFile = v;
		return this;
	}
	
	public String getSshPath() {
		return sshPath;
	}

	public MsAgentDo setSshPath(String v) {
		sshPath = v;
		return this;
	}
	
	public String getSshJdkPath() {
		return sshJdkPath;
	}

	public MsAgentDo setSshJdkPath(String v) {
		sshJdkPath = v;
		return this;
	}
	
	public String getConfigTable() {
		return configTable;
	}

	public MsAgentDo setConfigTable(String v) {
		configTable = v;
		return this;
	}
	
	public String getStarterConf() {
		return starterConf;
	}

	public MsAgentDo setStarterConf(String v) {
		starterConf = v;
		return this;
	}
	
	public String getMessage() {
		return message;
	}

	public MsAgentDo setMessage(String v) {
		message = v;
		return this;
	}


	public static HashMap<String,String> convertConfigTableMap(String configTable) throws Exception{
		// The two convertConfigTableMap overloads go opposite ways and are chosen by argument
		// type: String to map here, map to String below. The parsed result is cast without a
		// check.
		return (HashMap<String,String>) CJson.fromJson(configTable);
	}
	public HashMap<String,String> getConfigTableMap() throws Exception{
		return convertConfigTableMap(getConfigTable());
	}

	public static String convertConfigTableMap(HashMap<String,String> map){
		return CJson.toJson(map);
	}
	public void setConfigTableMap(HashMap<String,String> map){
		setConfigTable(convertConfigTableMap(map));
	}


	public static String convertStarterConfig(HashSet<String> setStarter){
		return CJson.toJson(setStarter);
	}
	public static HashSet<String> convertStarterConfig(String txtStarterConf) throws Exception {
		// Same pattern as the config table: JSON text to set here, set to JSON text above.
		return (HashSet<String>) CJson.fromJson(txtStarterConf);
	}
	public HashSet<String> getStarterConfig() throws Exception {
		return convertStarterConfig(getStarterConf());

	}
	public void setStarterConfig(HashSet<String> setStarter) {
		setStarterConf(convertStarterConfig(setStarter));
	}

	public void verifyDstPathAbsolute() throws Exception {
		// Only SSH deployment is checked; types 0 and 1 skip it. The path must start with /, so
		// /opt/agent passes and agent throws. sshPath must be set for SSH deployment.
		if (!isLocal() && isSsh()){
			if (!getSshPath().startsWith("/")){
				throw new Exception("Please set absolute path for deployee");
			}
		}
	}

	public void verifyJdkPathAbsolute() throws Exception {
		// Same rule for the JDK directory, with the same message as the destination check.
		if (!isLocal() && isSsh()){
			if (!getSshJdkPath().startsWith("/")){
				throw new Exception("Please set absolute path for deployee");
			}
		}
	}


	// 部署类型: 0 不自动部署, 1 本地, 2 SSH
	public boolean isAutoDeploy() {
		// Any non-zero type counts as automatic, e.g. 3 is automatic yet neither local nor SSH.
		return 0 != getDeployType().intValue();
	}

	public boolean isSsh(){
		return 2 == getDeployType().intValue();
	}
	public boolean isLocal(){
		return 1 == getDeployType().intValue();
	}

	public void verify() throws Exception {
		if (isAutoDeploy()){
			// A package path is required only when deployment is automatic.
			CmnUtil.assertNotEmpty(getPkgPath(), "Please set package path");
		}
		if (isLocal() && isSsh()){
			throw new Exception("Local can not set SSH");
		}
		// The JDK path is checked before the destination path, so when both are relative the JDK
		// error is the one raised.
		verifyJdkPathAbsolute();
		verifyDstPathAbsolute();
	}
}
