/*
 * The worker's link to the local guardian. It reads and caches the worker RMI port and keeps a
 * guardian stub that is pinged before each reuse and replaced when that fails. It registers the
 * control object and starts a heartbeat thread. It finds the master through the guardian when this
 * is a worker, as the local MasterImpl otherwise, or from the configured backend host for clients.
 */
package com.telrito.agent;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.MppFwkRmiSocketFactory;
import com.telrito.common.util.ToolUtilities;
import com.telrito.gardian.GuardianIntf;
import com.telrito.gardian.MasterImpl;
import com.telrito.gardian.MasterIntf;
import com.telrito.gardian.WorkerCtrlIntf;
import com.project.gui.common.ClientObjectFactory;

import java.rmi.Remote;
import java.rmi.RemoteException;

public class WorkerMgr {

	/**
	 * 监控容器端的健康状况 每隔5秒监控一次心跳,如果连续多次ping失败,就结束agent程序,避免形成僵尸
	 * 
	 */
	static Thread threadMonitorGuard = new Thread() {
		public void run() {
			while (true) {
				// Each round allows one try plus three retries a second apart, so four failed
				// pings in a row, about 3 seconds, end the process with status 0.
				int iTryTime = 3;
				while (true) {
					try {
						pingWorker(getRmiPort());
						break;
					} catch (Throwable err) {
						err.printStackTrace();
						ToolUtilities.fatal("Worker Mgr", err);
						if (iTryTime-- > 0) {
							ToolUtilities.sleep(1L * 1000);
						} else {
							ToolUtilities.fatal("Worker Mgr", "Worker will exit after try 3 times to ping worker", err);
							System.exit(0);
							return;
						}
					}
				}
				ToolUtilities.sleep(5 * 1L * 1000);
			}
		}
	};
 
	/**
	 * worker 主动向 guardian ping, 保持心跳.
	 * @param port
	 * @throws Throwable
	 */
	public static void pingWorker(int port) throws Throwable {
		GuardianIntf guard = getGuardianRMI();
		// This call fails if the guardian is down or no longer returns a control object for this
		// port.
		WorkerCtrlIntf agentIntf = guard.getWorkerByWorker(port);
		agentIntf.ping();
	}

	/**
	 * <p>向容器注册</p>
	 * @throws Exception 
	 */
	public static void regist2Guardian() throws Exception {
		// Read first so a missing port file throws before any guardian contact.
		getRmiPort();
		GuardianIntf guard = getGuardianRMI();
		if (guard == null)
			throw new Exception("Can't get guardian RMI");
		guard.registWorker(WorkerCtrlImpl.getInstance());
		threadMonitorGuard.setPriority(Thread.MIN_PRIORITY);
		// As a daemon the heartbeat does not keep the JVM alive after main and other threads
		// finish.
		threadMonitorGuard.setDaemon(true);
		threadMonitorGuard.start();
	}

	public static void unregist2Guardian() {
		try {
			GuardianIntf guard = getGuardianRMI();
			if (guard != null) {
				guard.unregistWorker(getRmiPort());
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Cached stub shared by the heartbeat thread and every other caller of getGuardianRMI.
	 */
	static GuardianIntf guardian = null;

	public static GuardianIntf getGuardianRMI() throws RemoteException, Exception {

		if (guardian != null) {// 试验性连接一次，保持心跳
			try {
				guardian.pingByWorker(getRmiPort());
			} catch (Throwable err) {
				guardian = null;
			}
		}

		if (guardian == null) {// 如果剪断了，就重连
			guardian = (GuardianIntf) ClientObjectFactory.getInstance("127.0.0.1", "" + MppContext.getRmiPort()).getService("SERVICE_GUARDIAN");
		}

		return guardian;
	}

	static Integer _RMI_Port = null;

	public static int getRmiPort() {
		// Cached after the first successful read; a failure is not cached, so later calls read the
		// file again and throw again.
		if (_RMI_Port != null)
			return _RMI_Port;
		try {
			_RMI_Port = ToolUtilities.getInteger(new String(ToolUtilities.readFile("conf/worker_rmi_port.conf")));
			return _RMI_Port;
		} catch (Exception exp) {
			exp.printStackTrace();
			throw new RuntimeException("Failed to load worker rmi port config", exp);
		}
	}

	public static int getRmiRestrictPort() {
		return MppFwkRmiSocketFactory.UN_RISTRICT_PORT;
	}

	/**
	 * <p>获取Master接口（如果是worker，通过guardian返回远程实例 ；否则返回本地实例）</p>
	 * @return 返回Master的接口
	 * @throws Exception 
	 */
	public static MasterIntf getMasterRMI() throws RemoteException, Exception {
		if (MppContext.isWorker()) {
			return getGuardianRMI().getMasterRMI();
		} else {
			return MasterImpl.getInstance();
		}
	}

	/**
	 * <p>获取Master端发布的远程RMI服务</p>
	 * 
	 * @return 服务对象
	 * @throws Exception 
	 */
	public static Remote getMasterService(String serviceName) throws RemoteException, Exception {
		// Clients skip the guardian and ask the backend host and RMI port set through CNClientUtil
		// for the service directly.
		if (MppContext.isClient())
			return ClientObjectFactory.getInstance(CNClientUtil.getBEHost(), "" + CNClientUtil.getRMIPort()).getService(serviceName);

		return getMasterRMI().getService(serviceName);
	}
}
