/*
 * Keeps this agent process's link to its master server: the current remote master interface, its
 * dfc service interface, IP, RMI port and agent ID, all guarded by one reentrant lock.
 * registNewMaster replaces that state, points the local RMI client at the master and logs out the
 * client session. Unless the same master re-registers the same agent, it also upgrades plugins. A
 * daemon thread started by startPingMaster pings the master at a fixed interval, falls back to
 * tryReconnectMaster, and ends the process after too many failures. tryReconnectMaster probes the
 * configured server IPs and registers again. Output redirection and a process-ID log file are
 * handled here too.
 */
package com.telrito.sshAgent;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.Exception.ExtRuntimeException;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ReleaseInfoParser;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.SystemOutLog;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class SshAgentMgr {

	public final static String LOG = "SshAgentMgr";
	/**
	 * 代理中枢对象
	 */
	private static SshMasterIntf _master = null;

	private static String _masterIP = null; // 传入的需要重连的远程IP地址

	private static String _agentRDN = null; // agent的ID

	private static dfcIntf _dfcIntf = null; // dfc的动作接口

	/**
	 * Chooses, in getCurrentAgentMo, between looking up this agent by its registered ID and asking
	 * the service for the server process agent; volatile so other threads see a change without
	 * taking the lock.
	 */
	private static volatile boolean runInAgent = false;

	public static void setRunInAgent(boolean isRunInAgent) {
		runInAgent = isRunInAgent;
	}

	public static boolean isRunInAgent() {
		return runInAgent;
	}

	public static String getAgentVersion() throws RemoteException {
		return ReleaseInfoParser.getInstance().getServerVersion();
	}

	public static SshAgentMO getCurrentAgentMo() throws Exception {
		return getCurrentAgentMo(dfcutil.getDfcIntf());
	}

	/**
	 * Inside an agent, registration must already have set the agent ID, otherwise a
	 * RuntimeException is raised; outside an agent the service's own process agent is returned.
	 */
	public static SshAgentMO getCurrentAgentMo(dfcIntf dfc) throws Exception {
		if (SshAgentMgr.isRunInAgent()) {
			String currAgtRdn = SshAgentMgr.getAgentID();
			if (ToolUtilities.isStringEmpty(currAgtRdn)) {
				throw new RuntimeException(SrvRes.getString("Can not get agent ID or uninit"));
			}
			return (SshAgentMO) dfc.getMo(currAgtRdn);
		}
		return dfc.getServerProcessAgent();
	}

	/**
	 * Returns true when the master's and this agent's version strings differ, and false when they
	 * match; both sides read them from ReleaseInfoParser.
	 */
	public static boolean checkVersion() throws Exception {
		SshMasterIntf master = getMaster();
		String sMasterVersion = master.getVersion();
		String sAgentVersion = getAgentVersion();
		ToolUtilities.info(LOG, "Check Version. Agent Ver." + "=" + sAgentVersion + ", Master Ver." + "="
				+ sMasterVersion);
		return ToolUtilities.compareString(sMasterVersion, sAgentVersion) != 0;
	}

	/**
	 * Synchronized on the class so two registrations cannot interleave their updates of master,
	 * IP, port and agent ID.
	 */
	public static synchronized void registNewMaster(SshMasterIntf newMaster, String newMasterIP, String daemonID)
			throws RemoteException {
		// Check current Master
		boolean isNeedReload = true;
		// getMaster returns null both when no master is registered and when the current one does
		// not answer, and in either case the new master is accepted outright.
		if (SshAgentMgr.getMaster() != null) {
			String sOldMaster = null;
			String sNewMaster = newMaster == null ? null : newMaster.getMachineKey();
			boolean blHoldByMaster = true;
			try {
				sOldMaster = SshAgentMgr.getMaster().getMachineKey();
				blHoldByMaster = SshAgentMgr.getMaster().hasSlave(SshAgentMgr.getAgentID()); // 检查当前master是否仍管理本agent
			} catch (Throwable err) {
				ToolUtilities.error(LOG, "Some new master try to manage me, but I lost contact with old master.", err);
				// If the old master stops answering between these calls, it is treated as no
				// longer holding this agent, so the new master may take over.
				blHoldByMaster = false;
			}
			// An old master that still holds this agent only lets itself re-register with the same
			// agent ID. A different machine key or a different agent ID is rejected, and an exact
			// repeat skips the plugin reload.
			if (blHoldByMaster && sOldMaster != null) {
				if (!ToolUtilities.isStringEqual(sOldMaster, sNewMaster)) {
					throw new ExtRuntimeException(SrvRes.getString("This agent has been managed by another master")
							+ " : " + sOldMaster);
				}

				if (!ToolUtilities.isStringEqual(daemonID, SshAgentMgr.getAgentID())) {
					throw new ExtRuntimeException(SrvRes.getString("This agent has been managed by same master") + " : "
							+ sOldMaster);
				}

				isNeedReload = false; // 如果是同一个master直接再次regist，则可以不Reload
			}
		}

		print("Regist New Master : " + newMasterIP);
		// setMasterIntf also fetches and stores the master's dfc service interface while holding
		// the same lock.
		SshAgentMgr.setMasterIntf(newMaster);

		SshAgentMgr.setMasterIP(newMasterIP);
		// A null master is stored with port -1, which getMasterPort treats as unset.
		SshAgentMgr.setMasterPort(newMaster == null ? -1 : newMaster.getRmiPort());
		SshAgentMgr.setAgentID(daemonID);

		// Failures in pointing the client at the new host and port, or in logging it out below,
		// are only logged, so registration still goes on to the plugin step.
		try {
			CNClientUtil.setBEHost(newMasterIP); // 设置本地RMI连接的Master的IP地址
			CNClientUtil.setRMIPort(newMaster.getRmiPort()); // 设置本地RMI连接Master的端口号
		} catch (Throwable err) {
			ToolUtilities.error(LOG, err);
		}

		try {
			dfcutil.logoutThis(); // 注销客户端
		} catch (Throwable err) {
			ToolUtilities.error(LOG, err);
		}

		/**
		 * 连接上后需要重新加载插件
		 */
		if (isNeedReload) {
			// If the upgrade or reading the current tag ID throws, the upgrade is tried once more;
			// a second failure is only logged.
			try {
				String sTagID = null;
				print("After regist master, begin update plugin ... ... ");
				{
					JPluginAgentMgr.getInstance().checkAndUpgradePlugin();
					sTagID = String.valueOf(JPluginAgentMgr.getInstance().lockGetCurrentTagID());
				}
				print("After regist master, finish reload plugin : " + sTagID);
			} catch (Throwable err) {
				ToolUtilities.error(LOG, err);
				try {
					JPluginAgentMgr.getInstance().checkAndUpgradePlugin();
				} catch (Throwable exp) {
					ToolUtilities.error(LOG, exp);
				}
			}
		}
	}

	/**
	 * Returns the registered master only if a cheap remote call, getFtpPort, succeeds. Any
	 * failure, including no master registered, is logged as a warning and yields null, so callers
	 * must check for null.
	 */
	public static SshMasterIntf getMaster() {
		try {
			SshMasterIntf masterIntf = getMasterIntf();
			if (masterIntf == null)
				throw new Exception("Has no registered master");
			masterIntf.getFtpPort();// 检查master是否可连通, 若无响应则返回null
			return masterIntf;
		} catch (Throwable err) {
			ToolUtilities.warning(LOG, "Failed to contact master : " + ToolUtilities.getExceptionStatck(err, true));
			return null;
		}
	}

	public static String getMasterMachineID() throws RemoteException {
		SshMasterIntf master = getMaster();
		return master == null ? null : master.getMachineKey();
	}

	/**
	 * Reads the stored interface without the reachability probe of getMaster, so it can return a
	 * master that no longer answers.
	 */
	protected static SshMasterIntf getMasterIntf() {
		_lockMasterInfo.lock();
		try {
			return _master;
		} finally {
			_lockMasterInfo.unlock();
		}
	}

	/**
	 * The lock is reentrant, so calling setDfcIntf while already holding it does not block. The
	 * remote getServiceIntf call runs with the lock held, so readers of master state wait until it
	 * returns.
	 */
	protected static void setMasterIntf(SshMasterIntf masterIntf) {
		_lockMasterInfo.lock();
		try {
			_master = masterIntf;
			try {
				if (_master != null) {
					setDfcIntf(_master.getServiceIntf());
				} else {
					setDfcIntf(null);
				}
			} catch (RemoteException exp) {
				ToolUtilities.throwRuntimeException(exp);
			}
			ToolUtilities.info(LOG, "Set Master Intf : " + masterIntf);
			print("Set Master Intf : " + masterIntf);
		} finally {
			_lockMasterInfo.unlock();
		}
	}

	public static dfcIntf getDfcIntf() {
		_lockMasterInfo.lock();
		try {
			return _dfcIntf;
		} finally {
			_lockMasterInfo.unlock();
		}
	}

	protected static void setDfcIntf(dfcIntf intf) {
		_lockMasterInfo.lock();
		try {
			_dfcIntf = intf;
		} finally {
			_lockMasterInfo.unlock();
		}
	}

	/**
	 * Guards the master interface, dfc interface, IP, port and agent ID; each of their accessors
	 * takes it.
	 */
	static ReentrantLock _lockMasterInfo = new ReentrantLock();

	/**
	 * Throws when no IP has been set, so pingMaster's re-registration fails instead of passing an
	 * empty address.
	 */
	public static String getMasterIP() throws Exception {
		if (ToolUtilities.isStringEmpty(_masterIP))
			throw new Exception("Master IP is null. Can't perform downloading");
		_lockMasterInfo.lock();
		try {
			return _masterIP;
		} finally {
			_lockMasterInfo.unlock();
		}
	}

	protected static void setMasterIP(String masterIP) {
		_lockMasterInfo.lock();
		try {
			_masterIP = masterIP;
		} finally {
			_lockMasterInfo.unlock();
		}
	}

	volatile static int _masterPort = 0;

	/**
	 * Zero, the initial value, and the -1 stored for a null master both count as unset and raise
	 * an exception.
	 */
	public int getMasterPort() throws Exception {
		_lockMasterInfo.lock();
		try {
			if (_masterPort <= 0)
				throw new Exception("Master Port is null. Can't perform downloading");
			return _masterPort;
		} finally {
			_lockMasterInfo.unlock();
		}
	}

	protected static void setMasterPort(int port) {
		_lockMasterInfo.lock();
		try {
			_masterPort = port;
		} finally {
			_lockMasterInfo.unlock();
		}
	}

	public static String getAgentID() {
		_lockMasterInfo.lock();
		try {
			return _agentRDN;
		} finally {
			_lockMasterInfo.unlock();
		}
	}

	protected static void setAgentID(String agentID) {
		_lockMasterInfo.lock();
		try {
			_agentRDN = agentID;
		} finally {
			_lockMasterInfo.unlock();
		}
	}

	// ///////////////////////////////////////
	// 保存当前进程的ID值
	static LazyPool _poolSavePID = new LazyPool(1000L) {

		// The queued elements only signal that a save is wanted; their contents are ignored and
		// the current process ID is written once per call.
		@Override
		public void handle(List objects) {
			saveWorkerPIDLog();
		}
	};

	/**
	 * Queues an empty string as a trigger; the file is written when the pool calls handle.
	 */
	public static void asyncSaveWorkerPIDLogs() {
		_poolSavePID.add("");
	}

	static ReentrantLock _lockSavePID = new ReentrantLock();

	/**
	 * Its own lock keeps overlapping saves from writing logs/AgentProcessID.log at the same time;
	 * a write failure is logged and not rethrown.
	 */
	protected static void saveWorkerPIDLog() {
		_lockSavePID.lock();
		try {
			String sPID = ToolUtilities.getProcessID();
			try {
				ToolUtilities.saveFile("logs/AgentProcessID.log", sPID, "UTF-8", false);
			} catch (Throwable exp) {
				ToolUtilities.error(LOG, "Failed to save worker PID log file", exp);
			}
		} finally {
			_lockSavePID.unlock();
		}
	}

	/**
	 * 持续ping master, 失败时尝试重连, 超过重试次数后退出进程
	 */
	static Thread threadMonitorMaster = new Thread("Main Agent Ping Master Thread") {

		// Each pass pings, and on failure tries one reconnect; success of either ends the pass and
		// sleeps. With the defaults of 60 attempts and 5000 ms, the process exits on the 60th
		// consecutive failure of both. That comes after 59 sleeps of 5 s, about 295 s plus the
		// time the attempts take.
		@Override
		public void run() {
			int iMaxTime = MppContext.getInt("com.telrito.agent.ping.retry.time", 60);
			long pingInterval = MppContext.getLong("com.telrito.agent.ping.interval", 5 * 1000L);
			for (;;) {

				// Counts failures within one pass only; it starts again at zero after any
				// successful ping or reconnect.
				int iTryTime = 0;
				for (;;) {
					try {
						if (getMasterIntf() == null)
							throw new Exception("There is no master manage this agent");
						SshAgentMgr.pingMaster();
						break; // break to sleep
					} catch (Throwable err) {
						iTryTime++;
						err.printStackTrace();
						ToolUtilities.fatal(LOG, "Failed to ping master for " + iTryTime + " times", err);
						try {
							SshAgentMgr.tryReconnectMaster();
							break; // break to sleep
						} catch (Throwable exp) {
							ToolUtilities.fatal(LOG, "Failed to reconnect master", exp);
							if (iTryTime < iMaxTime) {
								ToolUtilities.sleep(pingInterval);
								continue;
							}
							ToolUtilities.fatal(LOG,
									"Agent will EXIT after failed to ping master more than " + iTryTime + " times",
									err);
							System.exit(0);
							return;
						}
					}
				} // end retry

				ToolUtilities.sleep(pingInterval);
			} // end ping MasterState forever
		}
	};

	/**
	 * pingByAgent reports this agent's status and returns the master's ID. If that ID differs from
	 * the master's current machine key, the agent exits when the master no longer lists it, or
	 * else re-registers. Since the same interface and agent ID are passed back in, registNewMaster
	 * finds matching keys and skips the plugin reload. It still resets the client host, port and
	 * session.
	 */
	public static void pingMaster() throws Exception {
		String masterID = getMasterIntf().pingByAgent(getAgentID(), SshAgentImpl.getInstance(),
				SshAgentImpl.getInstance().getAgentSysInfo());
		String sOldMaster = getMaster().getMachineKey();
		if (!ToolUtilities.isStringEqual(masterID, sOldMaster)) {
			if (!getMaster().hasSlave(getAgentID())) {
				ToolUtilities.error(LOG, "This agent is removed in master. Kill myself.");
				System.exit(0);
			} else {
				print("Found new master machine key. Regist new master again : " + masterID);
				SshAgentMgr.registNewMaster(SshAgentMgr.getMasterIntf(), // Master Intf
						getMasterIP(), // Master IP addr
						SshAgentMgr.getAgentID()); // Agent ID
			}
		}
	}

	/**
	 * A Thread starts only once, so a second call raises IllegalThreadStateException; as a daemon
	 * it does not keep the JVM alive.
	 */
	public static void startPingMaster() {
		threadMonitorMaster.setPriority(Thread.MAX_PRIORITY);
		threadMonitorMaster.setDaemon(true); // 子线程设置为daemon线程
		threadMonitorMaster.start();
	}

	// ///////////////////////////////////////////
	// 处理输出日志
	static SystemOutLog _agentOut = new SystemOutLog("logs/output.log");

	/**
	 * Sends standard output to logs/output.log through SystemOutLog; readLastOutput reads back
	 * through the same instance.
	 */
	public static void redirectSystemOut() throws IOException {
		_agentOut.redirectSystemOut(true);
	}

	public static MultiPageResult<String> readLastOutput(int startLine, int lastLineCount) {
		return _agentOut.readLastLog(startLine, lastLineCount);
	}

	// //////////////////////////////////////////////////////
	// 重新连接服务器
	public static void tryReconnectMaster() throws RemoteException, Exception {

		// Reads the agent name, the comma-separated server IP list, the RMI port and a socket
		// timeout (default 10000 ms) from configuration, then registers with the first server that
		// answers.
		String agentName = MppContext.getString("com.telrito.agent.name");
		print("My Name is : " + agentName);

		String ipList = MppContext.getString("com.telrito.server.ip.list");
		int port = MppContext.getInt("com.telrito.server.rmi.port", -1);
		long socketTimeout = MppContext.getLong("com.telrito.agent.socke.timeout", 10 * 1000L);
		print("Master Address : " + ipList + "(Port : " + port + ")");

		// IPs are tried in list order with a plain TCP connect, and the first that accepts wins.
		// For a list "A,B" where A times out after 10 s and B accepts, B is used. If the port is
		// not configured, -1 makes InetSocketAddress reject every address, so the method ends in
		// IOException.
		String reachableIP = "";
		List<String> ips = ToolUtilities.getSplitedString(ipList, ",", true);
		for (String ip : ips) {
			print("Try to connect : " + ip + ":" + port + " ... ... ");
			try {
				Socket so = new Socket();
				so.connect(new InetSocketAddress(ip, port), (int) socketTimeout);
				if (!so.isConnected())
					continue;
				so.close();
				print("Detected that the Server IP is : " + ip);
				reachableIP = ip;
				break;
			} catch (Exception exp) {
				System.err.println("Failed to try server ip : " + ip);
				System.err.println(exp.getMessage());
			}
		}

		if (ToolUtilities.isStringEmpty(reachableIP)) {
			throw new IOException("Can not connect server : " + ipList);
		}

		// The client host and port are set, and its session logged out, before any of the dfcutil
		// lookups below.
		CNClientUtil.setBEHost(reachableIP);
		CNClientUtil.setRMIPort(port);
		dfcutil.logoutThis();

		print("Try to connect server on RMI : " + reachableIP + ":" + port + " ... ... ");
		// The agent record is found by its configured name; its RDN becomes this agent's ID in
		// registNewMaster.
		SshAgentMO agtMo = dfcutil.getDfcIntf().getSshAgentByName(agentName);
		if (agtMo == null) {
			throw new Exception("Can not find agent in server : " + agentName);
		}

		int nioPort = dfcutil.getDfcIntf().getNioPort();
		print("Get Service Nio Port : " + nioPort);
		CNClientUtil.setNioPort(nioPort);

		print("Try to get server RMI object  ... ... ");
		SshMasterIntf masterIntf = dfcutil.getDfcIntf().getMasterIntf();
		print("Regist to server ... ... ");
		SshAgentMgr.registNewMaster(masterIntf, reachableIP, agtMo.getRDN());
		// The immediate ping confirms the new link and may itself trigger the re-registration
		// handled in pingMaster.
		print("Ping master after regist : " + masterIntf.getMachineKey());
		SshAgentMgr.pingMaster();

		print("Succeed regist to server : " + masterIntf.getMachineKey());

	}

	public static void print(String s) {
		System.out.println(s);
		ToolUtilities.info(LOG, s);
	}

}
