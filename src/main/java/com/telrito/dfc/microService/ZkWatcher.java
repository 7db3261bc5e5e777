/*
 * Registers one agent in ZooKeeper and keeps its entry current. `startWork` stores the agent info,
 * stamps its deploy time, connects, adds a shutdown hook that deletes the agent's nodes and closes
 * the client, then starts a background thread. That thread calls `report` on a configurable
 * interval. `report` writes the agent JSON to an ephemeral node, or deletes the node when the
 * agent is offline, and writes a loading value under an inter-process lock.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;

import java.io.IOException;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Stat;

public class ZkWatcher {

	String _agentID;
	String _addrList;
	ZkAgentInfo _agentStaticInfo;
	CuratorFramework _client;
	Thread _mainThread;
	public static String LOG = ZkWatcher.class.getSimpleName();

	public String getAgentID() {
		return _agentID;
	}
	
	public ZkAgentInfo getAgentInfo() {
		return _agentStaticInfo;
	}

	/**
	 * Wraps the agent object in a `ZkAgentInfo` and continues as the other overload.
	 */
	public CuratorFramework startWork(SshAgentMO agent, String addrList) throws InterruptedException {
		return startWork(new ZkAgentInfo(agent), addrList);
	}

	/**
	 * startWork
	 * 
	 * @param addrList
	 * @throws InterruptedException
	 */
	public CuratorFramework startWork(ZkAgentInfo agentInfo, String addrList) throws InterruptedException {
		// The fields must be set before the thread starts, because `report` reads them. Each call
		// adds another shutdown hook and replaces the reporting thread.
		_agentID = agentInfo.getAgentID();
		_addrList = addrList;
		_agentStaticInfo = agentInfo;
		_agentStaticInfo.setDeployTime(getDeployTime());

		_client = ZkTool.blockUntilConnect(addrList, 120000);

		Runtime.getRuntime().addShutdownHook(new Thread() {

			@Override
			public void run() {
				try {
					closeClient();
				} catch (Throwable err) {
					ToolUtilities.error(LOG, "Failed to close zookeeper connection", err);
				}
			}
		});

		startMainThread();
		return _client;
	}

	public String getAddressList() {
		return _addrList;
	}

	public static int getZkReportInterval() {
		// Report interval in milliseconds, read from configuration with 2000 as the default.
		return MppContext.getInt("com.telrito.ms.agent.report.interval", 2000);
	}

	protected void startMainThread() {
		// An earlier reporting thread is sent an interrupt and dropped before a new one is
		// started.
		if (_mainThread != null) {
			_mainThread.interrupt();
			_mainThread = null;
		}

		_mainThread = new Thread("ZK Watcher Thread") {
			@Override
			public void run() {
				// The inner loop reports and then sleeps. A throwable that escapes it is logged
				// and the outer loop starts it again, so a failure does not end the thread.
				while (true) {
					try {
						while (true) {
							report();
							ToolUtilities.sleep(getZkReportInterval());
						}
					} catch (Throwable err) {
						ToolUtilities.error(LOG, "Failed to provide service in MsSlave");
					}
				}
			}
		};
		_mainThread.setPriority(Thread.MAX_PRIORITY);
		_mainThread.start();
	}

	public String getPath_AgentMo() {
		return MsZkConst.getPath_AgentMo(getAgentID());
	}

	public String getPath_Loading() {
		return MsZkConst.getPath_Loading(getAgentID());
	}

	/**
	 * Starting at -1 makes the first `updateAgentInfo` call refresh the system info.
	 */
	volatile long _lastUpdateInfoTime = -1;

	/**
	 * The agent counts as online if the online lookup throws. System info is refreshed at most
	 * once per 5000 ms: calls at 0, 2000, 4000 and 6000 ms refresh at 0 and at 6000, since only
	 * 6000 exceeds 5000.
	 */
	public void updateAgentInfo() throws Exception {
		boolean isOnline = true;
		// 判断Agent是否是在线的, 默认是在线的
		try {
			isOnline = SshAgentMO.getDCacheOnline(getAgentID());
		} catch (Throwable any) {
		}

		if (isOnline) {
			if (System.currentTimeMillis() - _lastUpdateInfoTime > 5000)// 间隔5秒
			{
				updateSysInfo();
				_lastUpdateInfoTime = System.currentTimeMillis();
			}

			String sAgtJson = _agentStaticInfo.toJson();
			try {
				// Writes only when the stored JSON differs. A missing node creates it as
				// ephemeral, with parent containers, so it disappears when this client's session
				// ends.
				String existJson = MsZkConst.queryAgentInfoText(_client, getAgentID());
				if (!ToolUtilities.isStringEqual(existJson, sAgtJson)) {
					_client.setData().forPath(getPath_AgentMo(), sAgtJson.getBytes());
				}
			} catch (KeeperException.NoNodeException no) {
				_client.create()//
						.creatingParentContainersIfNeeded()//
						.withMode(CreateMode.EPHEMERAL)//
						.forPath(getPath_AgentMo(), sAgtJson.getBytes());
			}
		} else {
			// When offline, the agent node is deleted in the background and the result is not
			// awaited.
			_client.delete()//
					.inBackground()//
					.forPath(getPath_AgentMo());
		}

	}
	
	Long _deployTime = null;
	/**
	 * The result is cached after the first call. The file is read relative to the working
	 * directory; a read error gives -1, and otherwise `getLong` parses the text with -1 as its
	 * fallback.
	 */
	synchronized public long getDeployTime() {
		if (_deployTime == null)//
		{
			try {
				String s = ToolUtilities.readFile("DeployTime.txt", "UTF-8");
				_deployTime = ToolUtilities.getLong(s, -1L);
			} catch (IOException exp) {
				_deployTime = -1L;
			}
		}
		return _deployTime;
	}

	public void updateSysInfo() throws Exception {
		_agentStaticInfo.setProcessID(ToolBasic.getProcessID());
		_agentStaticInfo.setProcStartTime(ToolBasic.getProcessStartTime());
		_agentStaticInfo.setThreadCount(ToolBasic.getThreadCount());
		_agentStaticInfo.setCpuAndMem(ToolBasic.getCpuAndMem());
		_agentStaticInfo.setJvmMemUsed(ToolBasic.getMemoryUsed());
		_agentStaticInfo.setJvmMemMax(ToolBasic.getMemoryMax());
	}

	public void updateLoading() throws Exception {
		// Clamped to at least 1, so a computed 0 or a negative value is written as 1.
		long currLoading = getLoading();

		// loading不能为0
		currLoading = Math.max(currLoading, 1);

		writeLoading(_client, getAgentID(), currLoading);
	}

	/**
	 * Takes the agent's loading lock, waiting with no time limit. It creates an ephemeral node if
	 * none exists, else sets its data; both writes run in the background, so the lock may be
	 * released before they land. Errors are logged, not thrown, and the lock is always released.
	 */
	public static void writeLoading(CuratorFramework client, String agt, long loading) throws Exception {
		InterProcessMutex lock = new InterProcessMutex(client, MsZkConst.getPath_LoadingLock(agt));
		lock.acquire();// lock
		try {
			String path = MsZkConst.getPath_Loading(agt);
			Stat st = client.checkExists().forPath(path);
			if (st == null) {
				client.create()//
						.creatingParentsIfNeeded()//
						.withMode(CreateMode.EPHEMERAL)//
						.inBackground()//
						.forPath(path, ToolBasic.long2Bytes(loading));
			} else {
				client.setData().inBackground().forPath(path, ToolBasic.long2Bytes(loading));
			}
		} catch (Exception exp) {
			ToolUtilities.error(LOG, exp);
		} finally {
			lock.release();
		}
	}

	/**
	 * Ensures the registration message is printed only after the first successful report.
	 */
	boolean _firstReport = true;

	/**
	 * Never throws: connection loss is logged as fatal and every other error as an error, and the
	 * next report runs on the thread's following pass.
	 */
	public void report() {
		try {
			updateAgentInfo();
			updateLoading();

			if (_firstReport) {
				_firstReport = false;
				System.out.println("========= Regist micro service provider to zookeeper OK : " //
						+ ToolUtilities.logString(_agentStaticInfo.getRegistAddr(), false) //
						+ ":" + _agentStaticInfo.getNioPort() + " =========");
			}
		} catch (KeeperException.ConnectionLossException connExp) {
			ToolUtilities.fatal(LOG, "Failed to connect Zookeeper Service : " + getAddressList(), connExp);
		} catch (Throwable exp) {
			ToolUtilities.error(LOG, exp);
		}
	}

	/**
	 * Deletes the loading node and then the agent node, each with its children. Each delete is
	 * wrapped separately, so a missing first node does not stop the second or the close.
	 */
	public void closeClient() {
		if (_client != null) {
			try {
				_client.delete().deletingChildrenIfNeeded()//
						.forPath(getPath_Loading());
			} catch (Exception exp) {
				ToolUtilities.error(LOG, exp);// 可能不存在
			}
			try {
				_client.delete().deletingChildrenIfNeeded()//
						.forPath(getPath_AgentMo());
			} catch (Exception exp) {
				ToolUtilities.error(LOG, exp);// 可能不存在
			}
			_client.close();
		}
	}

	protected long getLoading() {
		// Sum of the provider plugin's loading and the system loading.
		return MsProviderPlugin.getLoading() + MicroServicePlugin.getPlugin().getSysLoading();
	}

}
