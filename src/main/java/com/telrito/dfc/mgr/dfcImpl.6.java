package com.telrito.dfc.mgr;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.common.util.javac.CompileStastic;
import com.telrito.common.util.javac.LvProblem;
import com.telrito.dfc.mgr.EFlow.EFlowCenterCallBackIntf;
import com.telrito.dfc.mgr.SystemHook.SysHook;
import com.telrito.dfc.mgr.SystemHook.SysHookMgr;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.ClassNameInfoExt;
import com.telrito.dfc.mgr.javaDev.JPluginMgr;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.telrito.dfc.mgr.javaDev.JavaCodeInfo;
import com.telrito.dfc.mgr.javaDev.JavaProjectMgr;
import com.telrito.dfc.mgr.javaDev.ResFileInfo;
import com.telrito.dfc.mgr.javaDev.RmtJobLaunchHost;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.MDConstants;
import com.telrito.model.inf.ManagedData;
import com.telrito.sshAgent.AgentDeployTool;
import com.telrito.sshAgent.SshAgentCache;
import com.telrito.sshAgent.SshAgentIntf;
import com.telrito.sshAgent.SshAgentStatus;
import com.telrito.sshAgent.SshMasterMgr;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import modeldef.com.telrito.dfc.System.SystemHookMo;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.javaDev.JPluginMo;
import modeldef.com.telrito.dfc.javaDev.JPluginRoot;
import modeldef.com.telrito.dfc.javaDev.JarFileMo;
import modeldef.com.telrito.dfc.javaDev.JavaFolderMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.physical.SshAgentMO;
import modeldef.com.telrito.env.SysEnvVariable;
import org.mvel2.rmtLaunch.RpcRmtLaunchPollerIntf;

/**
 * Remote entry point for the flow center. Each method hands its work to a manager singleton, so
 * most behaviour lives in those managers and this class keeps no state of its own.
 */
public class dfcImpl extends RemoteObject implements dfcIntf, EFlowCenterCallBackIntf {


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


	@Override
	public List<LvProblem> compileSingleCode(JavaCode code, boolean useCache) throws Exception {
		return JavaProjectMgr.getInstance().compileSingleCode(code, useCache);
	}

	@Override
	public List<CodeDeclareInfo> querySyntaxTree(JavaCode code) throws Exception {
		return JavaProjectMgr.getInstance().querySyntaxTree(code);
	}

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
}
