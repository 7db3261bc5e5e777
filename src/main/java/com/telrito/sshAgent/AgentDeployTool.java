/*
 * Deploys, starts, stops and removes a worker agent, either in a folder under the working
 * directory or on a remote host over SSH, choosing the branch from the agent's isLocalHost and
 * isDeployBySsh flags. Deployment copies or uploads the agent's download folder, rewrites
 * conf/base.conf and the startup scripts with memory, JDK and server-address values, and for SSH
 * unpacks the archives remotely with the JDK jar tool. Starting runs the startup script and, when
 * asked to wait, polls agent.tryConnect until it returns an interface or a timeout passes. Two
 * static tables are shared between threads: _forceQuitWait lets another caller abort a pending
 * start by agent RDN, and _mapLocalProcess tracks launched local processes for killLocalAgent.
 * Every SSH and SCP call goes through the four wrappers at the end, which handle key-file
 * authentication.
 */
package com.telrito.sshAgent;

import com.jcraft.jsch.JSchException;
import com.telrito.common.util.LogS;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.OSProcessCmd;
import com.telrito.common.util.ReleaseInfoParser;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.ZipUtils;
import com.telrito.common.util.ssh.SshUtil;
import com.telrito.gardian.GUDConst;
import com.telrito.jmxfw.util.rmi.RmiAutoClientSocketFactory;
import com.telrito.ms.tool.CmnUtil;
import com.telrito.nio.crpc.CRpcServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class AgentDeployTool {
	final static String LOG = "Agent Deploy Tool";
	public static final String Local_Agent_Path = "LocalAgent";

	/**
	 * Each local agent lives in <current dir>/LocalAgent/<rmiPort>, so the folder is keyed by RMI
	 * port, not by name; two agents on the same port share one folder.
	 */
	public static String getLocalAgentPath(SshAgentMO agent) {
		return ToolUtilities.getCurrentDirectory() + File.separator + Local_Agent_Path + File.separator
				+ agent.getRmiPort();
	}

	/*为所有文件添加可执行权限*/
	public static void chmodShell(SshAgentMO agent) throws Exception {
		// The local branch runs bin/chmodShell.sh relative to the current directory, not the agent
		// folder. Its exit code is only logged, so a failed chmod does not stop deployment.
		if (agent.isLocalHost()) {
			String rootPath = getLocalAgentPath(agent);
			String binPath = rootPath + File.separator + "bin";

			// Runtime.exec(String) splits on spaces and starts no shell, so the trailing "*"
			// reaches chmodShell.sh as a literal argument.
			String sCmd = "bin/chmodShell.sh " + binPath + File.separator + "*";
			ToolUtilities.info(LOG, "Try to chmod all *.sh files to '+x' \n" + "CMD : " + sCmd);
			Process proc = Runtime.getRuntime().exec(sCmd);
			int iExitCode = proc.waitFor();
			ToolUtilities.info(LOG,
					"Succed to chmod all *.sh files to '+x' right." + "(Exit Code:" + iExitCode + ")\nCMD : " + sCmd);
		} else if (agent.isDeployBySsh()) {
			// The remote branch sets mode 755 on everything in the deployed bin folder through one
			// SSH command.
			String sCmd = "chmod 755 " + agent.getSshDspPath() + "/bin/*";
			runSSH(agent, sCmd, null, null);
		}
	}

	/**
	 * Wipes the agent folder before copying, so no files from an earlier deployment remain. On any
	 * failure the partial folder is removed again and the original error is rethrown.
	 */
	public static void deployLocalAgent(SshAgentMO agent) throws Exception {
		try {
			String dstPath = getLocalAgentPath(agent);
			ToolUtilities.deleteFileFolder(new File(dstPath));
			prepareAgentFile(agent, dstPath);
			if (ToolUtilities.isRunningOnWindows()) {
			}
		} catch (Throwable err) {
			deleteAgentFile(agent);
			ToolUtilities.throwException(err);
		}
	}

	/**
	 * Renames every regular file under path to a running number that keeps its extension; for
	 * example, the first jar becomes 0.jar and the next file 1.<ext>. The counter spans all
	 * subfolders, so numbers are unique across the tree. FileMapping.txt then lists each new name
	 * next to its old absolute path.
	 */
	public static void renameJarForWindows(String path) throws IOException {
		String fileMap = "";
		List<String> lstFile = ToolUtilities.getAllChildFile(new File(path));
		int id = 0;
		for (String sfl : lstFile) {
			File fl = new File(sfl);
			if (!fl.isDirectory() && fl.exists()) {
				String ext = ToolUtilities.getExtOfFile(fl.getName());
				File dstFl = new File(fl.getParentFile(), "" + (id++) + "." + ext);
				ToolUtilities.renameFile(fl.getAbsolutePath(), dstFl.getAbsolutePath());
				fileMap += "[" + dstFl.getName() + "] = " + fl.getAbsolutePath() + "\n";
			}
		}

		ToolUtilities.saveFile(path + "/FileMapping.txt", fileMap.getBytes(), false);
	}

	/**
	 * The archive is built once as <downloadFolder>.zip beside the download folder and reused
	 * while it exists. Later changes to the download folder therefore reach remote hosts only
	 * after that zip is deleted. Being synchronized, only one thread at a time checks for and
	 * creates it.
	 */
	public static synchronized File prepareBasicPackage(SshAgentMO agent) {
		File srcFolder = new File(agent.getDownloadPath());
		File zipFile = new File(srcFolder.getParentFile(), srcFolder.getName() + ".zip");
		if (!zipFile.exists()) {
			SshAgentCache.getInstance().updateMessage(agent.getRDN(),
					SrvRes.getString("Preparing agent basic package") + " ... ");
			ZipUtils.zip(srcFolder.getAbsolutePath(), zipFile.getAbsolutePath(), "UTF-8");
		}
		return zipFile;

	}

	/**
	 * The common archive is uploaded under the name agent_common.jar. The jar tool reads zip
	 * format, so the remote side can unpack it with the configured JDK and then delete it.
	 */
	public static void deploySshBasicPackage(SshAgentMO agent) throws Exception {
		File cmnPkg = prepareBasicPackage(agent);
		final String commonJar = "agent_common.jar";
		SshAgentCache.getInstance().updateMessage(agent.getRDN(),
				SrvRes.getString("SSH transmission agent basic package") + " ....... ");
		scpPut(agent, cmnPkg, agent.getSshDspPath() + "/" + commonJar);

		// JAVA_HOME is exported and its bin appended to PATH so that the jar command below
		// resolves to the configured JDK. env only writes the environment to the command output.
		String sCmd1 = "export JAVA_HOME=" + agent.getSshJdkPath() + ";";
		sCmd1 += "\nexport PATH=$PATH:$JAVA_HOME/bin;";
		sCmd1 += "\nenv;";
		sCmd1 += "\ncd " + agent.getSshDspPath() + ";";
		sCmd1 += "\njar -xvf " + commonJar;
		sCmd1 += "\nrm -rf " + commonJar;
		runSSH(agent, sCmd1, null, null);
	}

	/**
	 * Builds only the agent-specific conf and bin files, ships them as one archive on top of the
	 * basic package, and checks the result by reading the remote version file back.
	 */
	public static void deploySshCustomFile(SshAgentMO agent) throws Exception {
		// One UUID names the tmp folder, the local zip and the remote jar, so deployments running
		// at the same time do not overwrite each other's files.
		String allocKey = ToolUtilities.allockUUIDWithUnderline();
		final String tmpPath = "tmp" + File.separator + "AgentTmp_" + allocKey + File.separator;
		final String tmpZip = "tmp" + File.separator + "AgentTmp_zip_" + allocKey + ".zip";
		try {
			File tmpFolder = prepareCustomerFile(agent, tmpPath);
			SshAgentCache.getInstance().updateMessage(agent.getRDN(),
					SrvRes.getString("Compress agent files") + " ... ");
			ZipUtils.zip(tmpPath, tmpZip, "UTF-8");
			// The tmp folder is removed as soon as the zip exists; the finally block tries again
			// in case an earlier step threw.
			ToolUtilities.deleteFileFolder(tmpFolder);
			String dstJarFile = allocKey + ".jar";
			try {
				//通过scp传输自动释放的小程序
				SshAgentCache.getInstance().updateMessage(agent.getRDN(),
						SrvRes.getString("SSH transmission agent files") + " ....... ");
				scpPut(agent, new File(tmpZip), agent.getSshDspPath() + "/" + dstJarFile);

				//将自动释放的小程序解压缩到指定位置后删除自动释放的小程序
				String sCmd = "export JAVA_HOME=" + agent.getSshJdkPath() + ";";
				sCmd += "\nexport PATH=$PATH:$JAVA_HOME/bin;";
				sCmd += "\nenv;";
				sCmd += "\ncd " + agent.getSshDspPath() + ";";
				sCmd += "\njar -xvf " + dstJarFile;
				sCmd += "\nrm -rf " + dstJarFile;
				runSSH(agent, sCmd, null, null);
				//校验部署是否成功
				if (ToolUtilities.isStringEmpty(getVersionFromFile(agent))) {
					throw new Exception(
							SrvRes.getString("Failed to deploy agent, can not read remote file. Please check Java path config"));
				}
			} catch (Throwable exp) {
				//删除部署根目录
				runSSH(agent, "rm -rf " + agent.getSshDspPath(), null, null);
				ToolUtilities.throwException(exp);
			}
		}
		//无论成功与否都删除本地临时文件
		finally {
			// Each cleanup has its own try, so a failure deleting the zip still lets the folder
			// delete run, and neither hides the method's own exception.
			try {
				ToolUtilities.deleteFileFolder(tmpZip);
			} catch (Throwable err) {
				ToolUtilities.error(LOG, err);
			}

			try {
				ToolUtilities.deleteFileFolder(tmpPath);
			} catch (Throwable err) {
				ToolUtilities.error(LOG, err);
			}
		}

	}

	/**
	 * Order matters: the custom conf and bin unpack over the basic package, and chmod runs last so
	 * it covers scripts from both archives.
	 */
	public static void deploySshAgent(SshAgentMO agent) throws Exception {
		deploySshBasicPackage(agent);
		deploySshCustomFile(agent);
		chmodShell(agent);
	}

	public static void deleteAgentFile(SshAgentMO agent) throws JSchException, IOException {
		if (agent.isLocalHost()) {
			deleteLocalAgentFile(agent);
		} else if (agent.isDeployBySsh()) {
			deleteSshAgentFile(agent);
		}
	}

	public static void deleteLocalAgentFile(SshAgentMO agent) {
		String dstPath = getLocalAgentPath(agent);
		ToolUtilities.deleteFileFolder(new File(dstPath));
	}

	/**
	 * Errors are printed and swallowed, so stopAndRemove and the deploy rollback continue even
	 * when the host is unreachable.
	 */
	public static void deleteSshAgentFile(SshAgentMO agent) {
		String sCmd = "rm -rf " + agent.getSshDspPath();
		try {
			runSSH(agent, sCmd, null, null);
		} catch (Exception exp) {
			System.err.println("Failed to delete ssh agent files : " + agent.getNameText());
			exp.printStackTrace();
		}
	}

	public static SshAgentIntf startAgent(SshAgentMO agent) throws Exception {
		return startAgent(agent, true);
	}

	/**
	 * Returns null for an agent that is neither local nor SSH-deployed, and also when wait is
	 * false.
	 */
	public static SshAgentIntf startAgent(SshAgentMO agent, boolean wait) throws Exception {
		if (agent.isLocalHost()) {
			return startLocalAgent(agent, wait);
		} else if (agent.isDeployBySsh()) {
			return startSshAgent(agent, wait);
		}
		return null;
	}

	public static SshAgentIntf startLocalAgent(SshAgentMO agent) throws Exception {
		return startLocalAgent(agent, true);
	}

	/*
	 * 启动本地代理。代理被部署到当前目录下的LocalAgent子目录下
	 * */
	public static SshAgentIntf startLocalAgent(SshAgentMO agent, boolean wait) throws Exception {
		// The script is chosen by OS and debug flag; the debug variants receive the debug port as
		// their one argument.
		String agentPath = getLocalAgentPath(agent);
		String binPath = agentPath + File.separator + "bin";
		boolean blWindows = ToolUtilities.isRunningOnWindows();
		String shellCmd = "";
		if (blWindows) {
			if (agent.isDebug()) {
				shellCmd = binPath + File.separator + "startup_debug.bat" + " \"" + agent.getDebugPort() + "\"";
			} else {
				shellCmd = binPath + File.separator + "startup.bat";
			}
		} else {
			if (agent.isDebug()) {
				shellCmd = binPath + File.separator + "startup_debug.sh" + " " + agent.getDebugPort();
			} else {
				shellCmd = binPath + File.separator + "startup.sh";
			}
		}

		//启动后台进程
		try {
			// The process is named Agent_<name>_<rmiPort> and runs with bin as its directory.
			// Error lines are wrapped in tags carrying that name. OnProcessExit drops the process
			// from the cache, so killLocalAgent no longer finds it.
			OSProcessCmd _process = new OSProcessCmd("Agent_" + agent.getNameText() + "_" + agent.getRmiPort(), binPath,
					shellCmd) {
				@Override
				public void printInfo(String s) {
					super.printInfo(s);
				}

				public void printError(String s) {
					String outS = "[" + getProcessName() + "]" + s + "[/" + getProcessName() + "]";
					System.err.println(outS);
				}

				public void OnProcessExit() {
					AgentDeployTool.removeCachedProcess(this);
				}
			};

			// Phase one waits until the OS process is alive. It aborts if the process already
			// exited, if aquireQuitWait was called for this RDN, or if
			// GUDConst.START_AGENT_TIMEOUT ms pass.
			long lStarttime = System.currentTimeMillis();
			while (!_process.isAlive()) {
				if (_process.isExitAfterStart()) {
					throw new Exception("Process is already exit");
				} else if (isAquireQuitWait(agent.getRDN())) {
					throw new Exception("Quit wait startup for other reason : " + getAquireQuitReason(agent.getRDN()));
				}
				if (System.currentTimeMillis() - lStarttime > GUDConst.START_AGENT_TIMEOUT) {
					ToolUtilities.fatal(LOG, "Timeout to start agent");
					throw new Exception("Timeout to start agent");
				}
				ToolUtilities.sleep(1);
			}
			if (_process.isAlive()) {
				addCachedProcess(agent.getRDN(), _process);
			}
		} catch (Throwable exp) {
			// Any failure during launch, timeouts included, reaches the caller wrapped under the
			// "Failed to start worker" message.
			Exception erro = new Exception(SrvRes.getString("Failed to start worker"), exp);
			throw erro;
		}

		if (!wait) {
			return null;
		}
		//等待连接成功
		long lTimeOut = 15000;
		// Phase two polls tryConnect after each short sleep for up to 15000 ms. A null result is
		// treated like a failed connect, and errors are swallowed until that time has passed.
		long lstart = System.currentTimeMillis();
		while (true) {
			ToolUtilities.sleep(100);
			try {
				SshAgentIntf agtIntf = agent.tryConnect();
				if (agtIntf == null) {
					throw new Exception("Agent remote object is not registed");
				} else { //如果返回对象不为空，表示已经连接上。
					return agtIntf;
				}
			} catch (Throwable err) {
				if (System.currentTimeMillis() - lstart > lTimeOut) {
					throw new Exception(
							SrvRes.getString("Timed out to wait for connecting agent") + " : " + agent.getNameText());
				}
			}
		}

	}

	public static SshAgentIntf startSshAgent(SshAgentMO agent) throws Exception {
		return startSshAgent(agent, true);
	}

	/**
	 * Maps agent RDN to the reason a start wait should stop; both start loops check it on every
	 * pass. An entry stays until cancelQuitWait, so a later start for the same RDN also aborts at
	 * once unless it is cancelled first.
	 */
	static ConcurrentHashMap<String, String> _forceQuitWait = new ConcurrentHashMap<>();

	public static void aquireQuitWait(String agtRdn, String reason) {
		_forceQuitWait.put(agtRdn, reason);
	}

	public static boolean isAquireQuitWait(String agtRdn) {
		return _forceQuitWait.containsKey(agtRdn);
	}

	public static String getAquireQuitReason(String agtRdn) {
		return _forceQuitWait.get(agtRdn);
	}

	public static void cancelQuitWait(String agtRdn) {
		_forceQuitWait.remove(agtRdn);
	}
	/*
	 * startSshAgent:是通过SSH方式启动远程机器的代理
	 * StartSshAgent(agent, false)方法，在启动远程机器代理的时候，不必等待与远程机器连接
	 * */

	public static SshAgentIntf startSshAgent(SshAgentMO agent, boolean wait) throws Exception {
		//通过调用远程机器startup.sh启动远程机器的worker进程
		String sCmd = "\ncd " + agent.getSshDspPath() + "/" + "bin" + ";";
		// nohup plus a trailing & starts the script in the background, so the agent keeps running
		// after the SSH session closes.
		sCmd += "\nnohup ./";
		if (agent.isDebug()) {
			sCmd += "startup_debug.sh \"" + agent.getDebugPort() + "\" &";
		} else {
			sCmd += "startup.sh &";
		}

		StringBuffer outErr = new StringBuffer();
		SshAgentCache.getInstance().updateMessage(agent.getRDN(),
				SrvRes.getString("Starting agent by SSH") + " ....... ");
		// The connect timeout is configured in seconds; times 1000 it also bounds how long
		// runSSHAndWait waits, e.g. 30 gives 30000 ms. The returned code is used only in the
		// timeout message below.
		long connectTimeOut = agent.getSshConnectTimeOut() * 1000;
		int res = runSSHAndWait(agent, sCmd, outErr, outErr, connectTimeOut);

		if (!wait) {
			return null;
		}

		// Waits up to 60000 ms, checking for a quit request before each attempt. On timeout, the
		// start command's combined stdout and stderr are attached as the cause.
		long lTimeOut = 60000;
		long lstart = System.currentTimeMillis();
		while (true) {

			if (isAquireQuitWait(agent.getRDN())) {
				throw new Exception("Quit wait startup for other reason : " + getAquireQuitReason(agent.getRDN()));
			}

			ToolUtilities.sleep(100);
			try {
				SshAgentIntf agtIntf = agent.tryConnect();
				if (agtIntf == null) {
					throw new Exception("Agent remote object is not registed");
				} else { //如果返回对象不为空，表示已经连接上。
					return agtIntf;
				}

			} catch (Throwable err) {
				if (System.currentTimeMillis() - lstart > lTimeOut) {
					throw new Exception(
							SrvRes.getString("Timed out to startup") + " : " + agent.getNameText() + "(return:" + res
									+ ")", new Exception("" + outErr));
				}
			}
		}

	}

	/**
	 * _lockMap guards _mapLocalProcess, a TreeMap that is not thread-safe, so every access goes
	 * through the four methods below. One process is kept per RDN; adding a second replaces the
	 * first.
	 */
	static ReentrantLock _lockMap = new ReentrantLock();
	static Map<String, OSProcessCmd> _mapLocalProcess = new TreeMap<>();

	protected static void addCachedProcess(String agentRDN, OSProcessCmd process) {
		_lockMap.lock();
		try {
			_mapLocalProcess.put(agentRDN, process);
		} finally {
			_lockMap.unlock();
		}
	}

	protected static OSProcessCmd getCachedProcess(String agentRDN) {
		_lockMap.lock();
		try {
			return _mapLocalProcess.get(agentRDN);
		} finally {
			_lockMap.unlock();
		}
	}

	protected static OSProcessCmd removeCachedProcess(String agentRDN) {
		_lockMap.lock();
		try {
			return _mapLocalProcess.remove(agentRDN);
		} finally {
			_lockMap.unlock();
		}
	}

	/**
	 * Searches by value because the exit callback knows only the process. It returns right after
	 * the removal, so iteration never continues over a map it has just changed.
	 */
	protected static void removeCachedProcess(OSProcessCmd proc) {
		_lockMap.lock();
		try {
			for (Map.Entry<String, OSProcessCmd> entry : _mapLocalProcess.entrySet()) {
				if (entry.getValue().equals(proc)) {
					_mapLocalProcess.remove(entry.getKey());
					return;
				}
			}
		} finally {
			_lockMap.unlock();
		}
	}

	/**
	 * @param agent
	 * @param lTimeOut 超时毫秒数
	 * @throws Exception
	 */
	public static void killLocalAgent(SshAgentMO agent, long lTimeOut) throws Exception {
		// The PID is read from ProcessID.txt first; -1 means it could not be read.
		int iPid = getPID(agent);
		OSProcessCmd proc = getCachedProcess(agent.getRDN());
		// Only processes started by this JVM are handled; without a cache entry the method returns
		// and does not kill the PID either.
		if (proc == null) {
			return;
		}
		// Requests a stop, then polls until the process ends. Past lTimeOut it calls stopAndClear
		// once more without a timeout and throws TimeoutException.
		proc.stopAndClear(lTimeOut);
		long lStartWait = System.currentTimeMillis();
		while (proc.isAlive()) {
			ToolUtilities.sleep(100);
			long lWaitTime = System.currentTimeMillis() - lStartWait;
			if (lWaitTime > lTimeOut) {
				ToolUtilities.fatal(LOG ,"Time out to kill agent process. This error will be ignored : "+agent);
				proc.stopAndClear();
				throw new TimeoutException("Time out to kill agent process : " + agent.getNameText());
			}
		}
		// After a clean stop, the recorded PID is still force-killed, with errors ignored, to end
		// anything left at that PID.
		if (iPid >= 0)
			ToolUtilities.forceKillPorcess_IgnoreError(iPid);
	}

	/**
	 * Kills the remote PID from the remote ProcessID.txt with kill -9. Errors are logged, not
	 * thrown; no PID means nothing is sent.
	 */
	public static void killSshAgent(SshAgentMO agent, long lTimeOut) throws Exception {
		int pid = getPID(agent);
		if (pid < 0) {
			return;
		}
		try {
			StringBuffer sb = new StringBuffer();
			runSSH(agent, "kill -9 " + pid, sb, sb);
		} catch (Throwable err) {
			ToolUtilities.error(LOG, err);
		}
	}

	/**
	 * First asks the connected agent to terminate, then pings until a RemoteException signals it
	 * is gone or timeOut has passed since entry. The kill step runs afterwards in every case and
	 * gets the full timeOut again, so the total can reach about twice timeOut.
	 */
	public static void stopAgent(SshAgentMO agent, long timeOut) throws Exception {
		long lStartTime = System.currentTimeMillis();
		SshAgentIntf agtIntf = SshAgentCache.getInstance().getAgentIntf(agent.getRDN());
		if (agtIntf != null) {
			try {
				try {
					SshAgentCache.getInstance().updateMessage(agent.getRDN(), SrvRes.getString("Stopping agent"));
					agtIntf.terminate();
				} catch (RemoteException exp) {
					ToolUtilities.error(LOG, exp);
				}
				while (System.currentTimeMillis() - lStartTime < timeOut) {
					try {
						agtIntf.ping();
						ToolUtilities.sleep(100);
					} catch (RemoteException rmtExp) {
						break;
					}
				}
			} catch (Throwable err) {
				ToolUtilities.error(LOG, err);
			}
		}

		if (agent.isLocalHost()) {
			killLocalAgent(agent, timeOut);
		} else if (agent.isDeployBySsh()) {
			killSshAgent(agent, timeOut);
		}
	}

	public static void deployAndStart(SshAgentMO agent) throws Exception {
		if (agent.isLocalHost()) {
			deployLocalAgent(agent);
			startLocalAgent(agent);
		} else if (agent.isDeployBySsh()) {
			deploySshAgent(agent);
			startSshAgent(agent);
		}
	}

	public static void deployAgent(SshAgentMO agent) throws Exception {
		if (agent.isLocalHost()) {
			deployLocalAgent(agent);
		} else if (agent.isDeployBySsh()) {
			deploySshAgent(agent);
		}
	}

	/**
	 * Uses a 20000 ms stop timeout; files are deleted even when stopping failed, because
	 * stopAgent's errors below the kill step are only logged.
	 */
	public static void stopAndRemove(SshAgentMO agent) throws Exception {
		stopAgent(agent, 20000);
		deleteAgentFile(agent);
	}

	/**
	 * The remote file is copied by SCP into a unique tmp file that is always deleted. Any failure
	 * in either branch is logged and yields -1 rather than an exception.
	 */
	public static int getPID(SshAgentMO agent) {
		try {
			if (agent.isLocalHost()) {
				String sPath = getLocalAgentPath(agent) + File.separator + "ProcessID.txt";
				return ToolUtilities.getInteger(new String(ToolUtilities.readFile(sPath)), -1);
			} else {
				String sPath = agent.getSshDspPath() + "/" + "ProcessID.txt";
				ToolUtilities.createFolder("tmp/");
				final File tmpFile = new File("tmp/" + "TmpPID_" + ToolUtilities.allockUUIDWithUnderline());
				try {
					scpGet(agent, sPath, tmpFile);
					return ToolUtilities.getInteger(new String(ToolUtilities.readFile(tmpFile.getAbsolutePath())), -1);
				} catch (Throwable err) {
					ToolUtilities.error(LOG, err);
					return -1;
				} finally {
					ToolUtilities.deleteFileFolder(tmpFile);
				}
			}
		} catch (Throwable err) {
			ToolUtilities.error("Failed to get process ID : " + agent);
			return -1;
		}
	}

	/**
	 * Reads the server version from conf/version.conf, copying it to a tmp file first for SSH
	 * agents. Agents of neither kind are rejected with an exception.
	 */
	public static String getVersionFromFile(SshAgentMO agent) throws Exception {
		if (agent.isLocalHost()) {
			String sPath = getLocalAgentPath(agent) + File.separator + "conf/version.conf";
			ReleaseInfoParser parser = ReleaseInfoParser.createAnotherParser(sPath);
			return parser.getServerVersion();
		} else if (agent.isDeployBySsh()) {
			String sPath = agent.getSshDspPath() + "/" + "conf/version.conf";
			ToolUtilities.createFolder("tmp/");
			final File tmpFile = new File("tmp/" + "TmpVer_" + ToolUtilities.allockUUIDWithUnderline());
			try {
				scpGet(agent, sPath, tmpFile);
				ReleaseInfoParser parser = ReleaseInfoParser.createAnotherParser(tmpFile.getAbsolutePath());
				return parser.getServerVersion();
			} finally {
				ToolUtilities.deleteFileFolder(tmpFile);
			}
		}
		throw new Exception("Only local agent or SSH agent support version check");
	}

	static List<InetAddress> lstIP = null;

	/**
	 * The local address list is fetched once and cached for the life of the class; the method is
	 * synchronized around that cache. The text starts with the java.rmi.server.hostname property
	 * if set, then the configured RMI list, then the local addresses, each followed by a comma,
	 * e.g. "h,a,b," with the trailing comma kept.
	 */
	public static synchronized String getIPListText() throws SocketException {
		String sIP = "";
		if (lstIP == null) {
			lstIP = ToolUtilities.getAllAddress(false);
		}

		String sysHost = System.getProperty("java.rmi.server.hostname");
		if (!ToolUtilities.isStringEmpty(sysHost)) {
			sIP = sysHost + ",";
		}

		List<String> lstConf = RmiAutoClientSocketFactory.loadRmiListConfig();
		for (String s : lstConf) {
			sIP += s + ",";
		}

		for (InetAddress ip : lstIP) {
			sIP += ip.getHostAddress() + ",";
		}
		return sIP;

	}

	/**
	 * Copies the entire download folder for a local agent, makes scripts executable on non-Windows
	 * systems, then applies the agent-specific settings.
	 */
	public static File prepareAgentFile(SshAgentMO agent, String dstPath) throws Exception {
		SshAgentCache.getInstance().updateMessage(agent.getRDN(),
				SrvRes.getString("Preparing local files") + " ....... ");
		ToolUtilities.createFolder(dstPath);
		File dstFolder = new File(dstPath);
		ToolUtilities.copyFile(agent.getDownloadPath(), dstPath, false);
		SshAgentCache.getInstance().updateMessage(agent.getRDN(), SrvRes.getString("Finish copy agent files"));
		if (!ToolUtilities.isRunningOnWindows()) {
			chmodShell(agent);
		}
		modifyCustomerFile(agent, dstPath);
		return dstFolder;
	}

	/**
	 * Copies only conf and bin, because for SSH the remaining files come from the shared basic
	 * package.
	 */
	public static File prepareCustomerFile(SshAgentMO agent, String dstPath) throws Exception {
		SshAgentCache.getInstance().updateMessage(agent.getRDN(),
				SrvRes.getString("Preparing customized files") + " ....... ");
		ToolUtilities.createFolder(dstPath);
		File dstFolder = new File(dstPath);
		ToolUtilities.createFolder(dstPath + "/conf");
		ToolUtilities.copyFile(agent.getDownloadPath() + "/conf/", dstPath, true);
		ToolUtilities.createFolder(dstPath + "/bin");
		ToolUtilities.copyFile(agent.getDownloadPath() + "/bin", dstPath, true);
		modifyCustomerFile(agent, dstPath);
		return dstFolder;

	}

	/**
	 * Edits base.conf in place: the server IP list comes from the agent if set, else from
	 * getIPListText, along with the RMI port and, when present, the RMI type, NIO port and
	 * restrict port.
	 */
	public static void modifyCustomerFile(SshAgentMO agent, String dstPath) throws Exception {
		//修改固定基础配置文件 base.conf
		File baseConf = new File(dstPath + "/conf/base.conf");
		Properties baseProp = new Properties();
		FileInputStream in = new FileInputStream(baseConf);
		try {
			baseProp.load(in);
		} finally {
			in.close();
		}
		if (CmnUtil.isStringEmpty(agent.getCenterServerIpList(), true)) {
			baseProp.setProperty("com.telrito.server.ip.list", getIPListText());
		} else {
			baseProp.setProperty("com.telrito.server.ip.list", agent.getCenterServerIpList());
		}
		baseProp.setProperty("com.telrito.server.rmi.port", "" + MppContext.getRmiPort());
		if (MppContext.isRmiLight()) {
			baseProp.setProperty("base.rmi.type", MppContext.getRmiType());
		}

		if (CRpcServer.getNioPort() > 0) {
			baseProp.setProperty("com.telrito.master.nio.port", "" + CRpcServer.getNioPort());
		}

		if (agent.getRestrictPort() > 0) {
			baseProp.setProperty("base.rmi.restrictPort", "" + agent.getRestrictPort());
		}
		// agent.writeConfigFile is called with the properties before they are stored, so whatever
		// it sets is written into base.conf with the values above.
		agent.writeConfigFile(baseProp);
		SshAgentMO.writeExtendConfigFile(agent, dstPath);
		FileOutputStream out = new FileOutputStream(baseConf);
		try {
			baseProp.store(out, "");
			out.flush();
		} finally {
			out.close();
		}
		ToolUtilities.createFolder(dstPath + "/bin");

		// bin is copied again from the download folder, so the script substitutions below start
		// from fresh template copies.
		ToolUtilities.copyFile(agent.getDownloadPath() + "/bin", dstPath, true);

		// A custom start script replaces startup.sh before substitution, so it can use the same
		// placeholders as the template.
		if (!ToolUtilities.isStringEmpty(agent.getStartShell())) {
			ToolUtilities.saveFile(dstPath + "/" + "bin" + "/" + "startup.sh", agent.getStartShell(), "UTF-8", false);
		}

		//修改启动的sh文件
		overwriteShellFile(agent, dstPath + "/" + "bin" + "/" + "startup.sh");
		// All four scripts are rewritten on every platform, so a deployment carries both the .sh
		// and .bat variants.
		overwriteShellFile(agent, dstPath + "/" + "bin" + "/" + "startup_debug.sh");
		overwriteShellFile(agent, dstPath + "/" + "bin" + "/" + "startup.bat");//Only for Local Windows
		overwriteShellFile(agent, dstPath + "/" + "bin" + "/" + "startup_debug.bat");//Only for Local Windows

		// DeployTime.txt records the deployment moment in epoch milliseconds.
		ToolUtilities.saveFile(dstPath + "/" + "DeployTime.txt", "" + System.currentTimeMillis(), "UTF-8", false);
	}

	/**
	 * Each placeholder is replaced in both shell ($NAME) and batch (%NAME%) form; for example,
	 * maxMem 1024 becomes -Xmx"1024"M.
	 */
	public static void overwriteShellFile(SshAgentMO agtMo, String fileName) throws Exception {
		String sMax = "-Xmx\"" + agtMo.getMaxMem() + "\"M";
		String sMin = "-Xms\"" + agtMo.getMinMem() + "\"M";
		String shellText = ToolUtilities.readFile(fileName, "UTF-8");
		shellText = ToolUtilities.replaceAll(shellText, "$MXPARAM", sMax);
		shellText = ToolUtilities.replaceAll(shellText, "%MXPARAM%", sMax);

		// JAVA_EXT_OPTION is replaced only when the RMI address must be bound; otherwise the
		// placeholder text stays in the script.
		if (agtMo.isForceBindRmiAddress()) {
			String opt = " -Djava.rmi.server.hostname=" + agtMo.getIPAddr() + " ";
			shellText = ToolUtilities.replaceAll(shellText, "%JAVA_EXT_OPTION%", opt);
			shellText = ToolUtilities.replaceAll(shellText, "$JAVA_EXT_OPTION", opt);
		}

		// Local agents use this JVM's JDK home and SSH agents the configured path. A trailing
		// separator is cut, so "/opt/jdk/" becomes "/opt/jdk" and "$JAVA_HOME/bin" yields no
		// double slash. Only the $JAVA_HOME form is replaced.
		String jdkPath = null;
		if (agtMo.isLocalHost()) {
			jdkPath = ToolBasic.getJdkHome();
		} else if (agtMo.isDeployBySsh() && !ToolUtilities.isStringEmpty(agtMo.getSshJdkPath())) {
			jdkPath = agtMo.getSshJdkPath();
		}
		if (!ToolUtilities.isStringEmpty(jdkPath, true)) {//去掉结尾的"/"或"\"
			if (jdkPath.endsWith("/") || jdkPath.endsWith("\\")) {
				jdkPath = jdkPath.substring(0, jdkPath.length() - 1);
			}
			shellText = ToolUtilities.replaceAll(shellText, "$JAVA_HOME", jdkPath);
		}

		shellText = ToolUtilities.replaceAll(shellText, "$MSPARAM", sMin);
		shellText = ToolUtilities.replaceAll(shellText, "%MSPARAM%", sMin);
		// Line endings are converted to Unix style for every file, the .bat scripts included.
		shellText = ToolBasic.textWin2Unix(shellText);
		shellText = ToolBasic.textMac2Unix(shellText);
		ToolUtilities.saveFile(fileName, shellText, "UTF-8", false);
	}

	/**
	 * Prints the calling stack to stdout, ignores any stop failure, and then starts the agent,
	 * waiting for it to connect.
	 */
	public static SshAgentIntf restartAgent(SshAgentMO agent, long timeout) throws Exception {
		System.out.println("Start agent : " + agent.getName());
		System.out.println(ToolUtilities.getCurrentStack());
		System.out.println("======================");
		try {
			stopAgent(agent, timeout);
		} catch (Throwable e) {
		}
		return startAgent(agent);
	}

	/**
	 * With a key file it uses SshUtil.runSSHAndWait; with a password, SshUtil.runSSH_NoBlock. Both
	 * take waitTimeOut in ms plus the connect timeout converted from seconds.
	 */
	public static int runSSHAndWait(SshAgentMO agent, String sCmd, StringBuffer std, StringBuffer err, long waitTimeOut)
			throws Exception {
		if (agent.isUseKeyFile()) {
			ToolUtilities.createFolder("tmp/");
			// The key text is written to a uniquely named tmp file only for this call, and the
			// finally block deletes it whether the call returns or throws.
			final File tmpFile = new File("tmp/" + "ssh_key_" + ToolUtilities.allockUUIDWithUnderline());
			try {
				ToolUtilities.saveFile(tmpFile.getAbsolutePath(), agent.getSshKeyFile().getBytes(), false);
				return SshUtil.runSSHAndWait(agent.getIPAddr(), agent.getSshPort(), agent.getSshUser(), agent.getSshPwd(),
						tmpFile, sCmd, std, err, waitTimeOut, agent.getSshConnectTimeOut() * 1000);
			} finally {
				ToolUtilities.deleteFileFolder(tmpFile);
			}
		}
		return SshUtil.runSSH_NoBlock(agent.getIPAddr(), agent.getSshPort(), agent.getSshUser(), agent.getSshPwd(), sCmd, std,
				err, waitTimeOut, agent.getSshConnectTimeOut() * 1000);
	}

	/**
	 * Same key-file or password choice as runSSHAndWait, but with no separate wait timeout; the
	 * connect timeout is given in ms.
	 */
	public static int runSSH(SshAgentMO agent, String cmd, StringBuffer str, StringBuffer error) throws Exception {
		if (agent.isUseKeyFile()) {
			ToolUtilities.createFolder("tmp/");
			final File tmpFile = new File("tmp/" + "ssh_key_" + ToolUtilities.allockUUIDWithUnderline());
			try {
				ToolUtilities.saveFile(tmpFile.getAbsolutePath(), agent.getSshKeyFile().getBytes(), false);
				return SshUtil.runSSH(agent.getIPAddr(), agent.getSshPort(), agent.getSshUser(), tmpFile, agent.getSshPwd(), cmd,
						str, error, agent.getSshConnectTimeOut() * 1000);
			} finally {
				ToolUtilities.deleteFileFolder(tmpFile);
			}
		}

		return SshUtil.runSSH(agent.getIPAddr(), agent.getSshPort(), agent.getSshUser(), agent.getSshPwd(), cmd, str, error,
				agent.getSshConnectTimeOut() * 1000);

	}

	/**
	 * Uploads localFile to the remote path, using a temporary key file when the agent uses key
	 * authentication.
	 */
	public static long scpPut(SshAgentMO agent, File localFile, String remoteFile) throws Exception {
		if (agent.isUseKeyFile()) {
			ToolUtilities.createFolder("tmp/");
			final File tmpFile = new File("tmp/" + "ssh_key_" + ToolUtilities.allockUUIDWithUnderline());
			try {
				ToolUtilities.saveFile(tmpFile.getAbsolutePath(), agent.getSshKeyFile().getBytes(), false);
				return SshUtil.scpPut(agent.getIPAddr(), agent.getSshPort(), agent.getSshUser(), tmpFile, agent.getSshPwd(),
						localFile, remoteFile, agent.getSshConnectTimeOut() * 1000);
			} finally {
				ToolUtilities.deleteFileFolder(tmpFile);
			}
		}
		return SshUtil.scpPut(agent.getIPAddr(), agent.getSshPort(), agent.getSshUser(), agent.getSshPwd(), localFile,
				remoteFile, agent.getSshConnectTimeOut() * 1000);
	}

	/**
	 * Downloads a remote file into localFile, with the same temporary key-file handling as scpPut.
	 */
	public static long scpGet(SshAgentMO agent, String remoteFile, File localFile) throws Exception {
		if (agent.isUseKeyFile()) {
			ToolUtilities.createFolder("tmp/");
			final File tmpFile = new File("tmp/" + "ssh_key_" + ToolUtilities.allockUUIDWithUnderline());
			try {
				ToolUtilities.saveFile(tmpFile.getAbsolutePath(), agent.getSshKeyFile().getBytes(), false);
				return SshUtil.scpGet(agent.getIPAddr(), agent.getSshPort(), agent.getSshUser(), tmpFile, agent.getSshPwd(),
						remoteFile, localFile, agent.getSshConnectTimeOut() * 1000);
			} finally {
				ToolUtilities.deleteFileFolder(tmpFile);
			}
		}
		return SshUtil.scpGet(agent.getIPAddr(), agent.getSshPort(), agent.getSshUser(), agent.getSshPwd(), remoteFile,
				localFile, agent.getSshConnectTimeOut() * 1000);
	}

	/**
	 * Reads lines from logs/output.log through LogS.readLastLog. For SSH agents the whole log is
	 * copied to a tmp file first, which is deleted afterwards. Returns null when the agent is
	 * neither local nor SSH-deployed.
	 */
	public static MultiPageResult<String> readLastOutput(SshAgentMO agent, int startLine, int lastLineCount)
			throws Exception {
		if (agent.isLocalHost()) {
			String sFile = getLocalAgentPath(agent) + File.separator + "logs/output.log";
			return LogS.readLastLog(sFile, startLine, lastLineCount);
		} else if (agent.isDeployBySsh()) {
			String sPath = agent.getSshDspPath() + "/" + "logs/output.log";
			ToolUtilities.createFolder("tmp/");
			final File tmpFile = new File("tmp/" + "TmpOutput_" + ToolUtilities.allockUUIDWithUnderline());
			try {
				scpGet(agent, sPath, tmpFile);
				return LogS.readLastLog(tmpFile.getAbsolutePath(), startLine, lastLineCount);
			} finally {
				ToolUtilities.deleteFileFolder(tmpFile);
			}
		}
		return null;
	}
}
