/*
 * Keeps the master's view of its agents, keyed by agent RDN. Each AgentPair holds the agent model,
 * the remote guardian stub once connected, the last connection error, a visibility flag and a ping
 * thread; a separate per-agent map holds workers keyed by RMI port. Each pair's SlavePingThread
 * repeatedly connects to or pings its guardian through pingSlave and writes the result back with
 * update. A background thread started by the constructor rebuilds the status list that
 * getAllAgentStatus serves. The two maps have separate locks: remove takes the agent lock before
 * the worker lock, while clearCache releases the first before taking the second.
 */
package com.telrito.gardian.mgr;

import com.telrito.common.Exception.ExtException;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.LocalGuardApp;
import com.telrito.dfc.mgr.dfcMgr;
import com.telrito.gardian.GUDConst;
import com.telrito.gardian.GuardianImpl;
import com.telrito.gardian.GuardianIntf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.physical.AgentMO;
import modeldef.com.telrito.dfc.physical.AgentWorker;

public class AgentCache {
	public static final String LOG = "Agent Cache";
	ReentrantLock _lockMap = new ReentrantLock();
	private Map<String, AgentPair> agentMap = new TreeMap<>();
	ReentrantLock _lockWMap = new ReentrantLock();
	/**
	 * Outer key is the agent RDN and inner key the worker's RMI port, so a second worker reported
	 * on the same port replaces the first.
	 */
	private Map<String, Map<Integer, AgentWorker>> _workerMap = new TreeMap<>();

	private AgentCache() {
		// Started here, so the first getInstance call also starts the status refresh loop.
		this.initUpdateCacheThread();
	}

	static AgentCache instance = null;

	public synchronized static AgentCache getInstance() {
		if (instance == null)
			instance = new AgentCache();
		return instance;
	}

	/**
	 * A null guardian is treated throughout as not connected; AgentCache and the ping thread read
	 * agent, guardian and visible directly.
	 */
	public class AgentPair {
		// 注意: 通过setAgentMO修改agent成员时, 会同步更新ping线程的名字.

		private AgentMO agent;
		private GuardianIntf guardian;// 如果为null，说明Agent还没有连接。
		private Throwable _error;
		private boolean visible = true;

		private SlavePingThread thread = null;

		public AgentPair() {

		}

		/**
		 * The copy carries no error and no ping thread, so starting or stopping ping on it never
		 * affects the cached pair's thread.
		 */
		public AgentPair(AgentPair pair) {
			this(pair.agent, pair.guardian, pair.visible);
		}

		public AgentPair(AgentMO agent, GuardianIntf guardian, boolean visible) {
			this.agent = agent;
			this.guardian = guardian;
			this.visible = visible;
		}

		public boolean isVisible() {
			return visible;
		}

		public synchronized void setAgentMO(AgentMO agent) {
			this.agent = agent;
			if (thread != null)
				thread.setName("Master_Ping_Slave:" + agent);
		}

		public AgentMO getAgentMO() {
			return this.agent;
		}

		public GuardianIntf getSlave() {
			return this.guardian;
		}

		public synchronized void setSlave(GuardianIntf guardian) {
			this.guardian = guardian;
		}

		public synchronized Throwable getError() {
			return _error;
		}

		public synchronized void setError(Throwable _error) {
			// Non-serializable throwables are converted so the error can travel to remote callers
			// inside AgentStatus.
			if (!ToolUtilities.isObjectSerializable(_error))
				_error = ToolUtilities.convertException2Remote(_error);
			this._error = _error;
		}

		/**
		 * Only sets the thread's stop flag, which the thread sees at its next loop check after its
		 * current sleep; the reference is dropped so the next startPing builds a fresh thread.
		 */
		public synchronized void stopPing() {
			if (thread != null) {
				if (thread.isAlive()) {
					thread.stopThread();
					thread.setName("Stopping");
				}
				thread = null;
			}
		}

		/**
		 * Creates a thread only when none is held and starts it only if not alive, so calling this
		 * while ping runs does nothing.
		 */
		public synchronized void startPing() {
			if (thread == null)
				thread = new SlavePingThread(this);

			if (thread.isAlive() == false)
				thread.start();
		}

		public void restartPing() {
			stopPing();
			startPing();
		}
	}

	public void add(AgentMO agent, boolean visible) {
		agent = (AgentMO) agent.clone();// 复制一份，与调用方的对象隔离。
		this._lockMap.lock();
		try {
			AgentPair pair = agentMap.get(agent.getRDN());
			// Only an unknown RDN gets a new pair and ping thread; for a known RDN the visible
			// argument is ignored and the guardian and error are kept.
			if (pair == null) {
				pair = new AgentPair(agent, null, visible);
				agentMap.put(agent.getRDN(), pair);
				pair.startPing();
			}
			// Assigned to the field rather than through setAgentMO, so the ping thread keeps its
			// old name.
			pair.agent = agent;
		} finally {
			this._lockMap.unlock();
		}
	}

	public void add(AgentMO agent) {
		add(agent, true);
	}

	public void remove(String rdn) {
		this._lockMap.lock();
		try {
			AgentPair pair = agentMap.get(rdn);
			// Ping is stopped before the entry goes, and the agent's workers are dropped too,
			// taking the worker lock while the agent lock is still held.
			if (pair != null)
				pair.stopPing();
			agentMap.remove(rdn);

			this._lockWMap.lock();
			try {
				_workerMap.remove(rdn);
			} finally {
				this._lockWMap.unlock();
			}
		} finally {
			this._lockMap.unlock();
		}
	}

	/**
	 * Does nothing for an RDN not in the cache, so the ping thread's write-back is ignored once
	 * its agent has been removed.
	 */
	public void update(AgentMO agent) {
		this._lockMap.lock();
		try {
			AgentPair pair = agentMap.get(agent.getRDN());
			if (pair != null) {
				pair.setAgentMO(agent);
				pair.startPing();
			}
		} finally {
			this._lockMap.unlock();
		}
	}

	/**
	 * Stores the guardian as given, including null, which getAgentStatus then reports as
	 * disconnected.
	 */
	public void update(AgentMO agent, GuardianIntf slave) {
		this._lockMap.lock();
		try {
			AgentPair pair = agentMap.get(agent.getRDN());
			if (pair != null) {
				pair.setAgentMO(agent);
				pair.setSlave(slave);
				pair.startPing();
			}
		} finally {
			this._lockMap.unlock();
		}
	}

	public void clearCache() {
		this._lockMap.lock();
		try {
			// Copied so stopPing runs over a fixed list; stopping only flags the threads, which
			// end on their own later.
			List<AgentPair> lstPair = new ArrayList<AgentPair>(agentMap.values());
			for (AgentPair pair : lstPair) {
				pair.stopPing();
			}

			agentMap.clear();
		} finally {
			this._lockMap.unlock();
		}
		_lockWMap.lock();
		try {
			_workerMap.clear();
		} finally {
			_lockWMap.unlock();
		}
	}

	public void addWorker(String agentRDN, AgentWorker wp) {
		_lockWMap.lock();
		try {
			Map<Integer, AgentWorker> mapWp = _workerMap.get(agentRDN);
			if (mapWp == null)
				mapWp = new TreeMap<>();
			mapWp.put(wp.getRmiPort(), wp);
			_workerMap.put(agentRDN, mapWp);
		} finally {
			_lockWMap.unlock();
		}
	}

	public void removeWorker(String agentRDN, int port) {
		_lockWMap.lock();
		try {
			Map<Integer, AgentWorker> mapWs = _workerMap.get(agentRDN);
			if (mapWs == null) {
				return;
			}
			mapWs.remove(port);
			// Empty inner maps are removed, so an agent with no workers has no entry at all.
			if (mapWs.isEmpty())
				_workerMap.remove(agentRDN);
		} finally {
			_lockWMap.unlock();
		}
	}

	public List<AgentWorker> getWorkers(String agentRDN) {
		// Returns a new list in port order; an unknown agent yields an empty list.
		List<AgentWorker> lstRet = new ArrayList<AgentWorker>();
		_lockWMap.lock();
		try {
			Map<Integer, AgentWorker> mapWs = _workerMap.get(agentRDN);
			if (mapWs != null)
				lstRet.addAll(mapWs.values());
		} finally {
			_lockWMap.unlock();
		}
		return lstRet;
	}

	public AgentWorker getWorker(String agentRDN, int iPort) {
		_lockWMap.lock();
		try {
			Map<Integer, AgentWorker> mapWs = _workerMap.get(agentRDN);
			if (mapWs == null) {
				return null;
			}
			return mapWs.get(iPort);
		} finally {
			_lockWMap.unlock();
		}
	}

	ReentrantLock _lockAgtCache = new ReentrantLock();
	protected List<AgentStatus> _agtsCache = null;

	protected List<AgentStatus> getCachedAGTS() {
		_lockAgtCache.lock();
		try {
			// Computed on the caller's thread only if the refresh loop has not stored a list yet;
			// the list is copied, but the AgentStatus objects inside are shared.
			if (_agtsCache == null)
				_agtsCache = this.realgetAllAgentStatus();
			return new ArrayList<AgentStatus>(_agtsCache);
		} finally {
			_lockAgtCache.unlock();
		}
	}

	protected void updateCachedAGTS(List<AgentStatus> lstAgts) {
		_lockAgtCache.lock();
		try {
			_agtsCache = lstAgts;
		} finally {
			_lockAgtCache.unlock();
		}
	}

	protected void initUpdateCacheThread() {
		Thread _ThreadRefreshAgentCache = new Thread() {
			@Override
			public void run() {
				while (true) {
					ToolUtilities.sleep(2000);// 2秒左右更新一次。

					try {
						// A failed refresh is logged and the previous list stays in use until the
						// next round.
						updateCachedAGTS(realgetAllAgentStatus());
					} catch (Throwable err) {
						ToolUtilities.error(LOG, err);
					}
				}
			}
		};
		_ThreadRefreshAgentCache.start();
	}

	public List<AgentStatus> getAllAgentStatus() {
		return getCachedAGTS();
	}

	public List<AgentStatus> realgetAllAgentStatus() {
		List<AgentStatus> lstAgtStts = new ArrayList<AgentStatus>();
		// Takes a snapshot of the agents and then locks again per agent, so an agent removed in
		// between appears with the "not managed" error.
		List<AgentMO> allAgts = this.getAgentMos();
		for (AgentMO agt : allAgts) {
			lstAgtStts.add(getAgentStatus(agt.getRDN()));
		}
		return lstAgtStts;
	}

	/**
	 * Starts as disconnected; only a pair with a guardian whose getGuardianWorkInfo calls succeed
	 * ends up connected, and any throwable there becomes the error.
	 */
	public AgentStatus getAgentStatus(String rdn) {
		AgentStatus status = new AgentStatus();
		status.setConnected(false);
		status.setError(null);

		try {
			status.setAgent(this.getAgentMO(rdn));

			AgentPair agtPair = this.getAgentPair(rdn);
			if (agtPair == null) {
				status.setError(new Exception(
						SrvRes.getString("Agent is not managed by server")));
				return status;
			}
			
			GuardianIntf guardian = agtPair.getSlave();
			// With no guardian, reports the error left by the last failed ping, or null if none
			// has failed yet.
			if (guardian == null) {
				status.setError(agtPair.getError());
				return status;
			}

			// The guardian is asked twice, once for the start time and once for the full info.
			status.setAgentStartTime(guardian.getGuardianWorkInfo()
					.getProcStartTime());
			status.setConnected(true);
			status.setGuardianInfo(guardian.getGuardianWorkInfo());

		} catch (Throwable exp) {
			exp.printStackTrace();
			status.setError(exp);
			status.setConnected(false);
		}

		return status;
	}

	public List<AgentMO> getAgentMos() {
		this._lockMap.lock();
		try {
			List<AgentMO> result = new ArrayList<AgentMO>();

			for (Map.Entry<String, AgentPair> entry : agentMap.entrySet()) {
				result.add(entry.getValue().agent);
			}
			return result;
		} finally {
			this._lockMap.unlock();
		}
	}

	public List<AgentMO> getVisibleAgentMo() {
		this._lockMap.lock();
		try {
			List<AgentMO> result = new ArrayList<AgentMO>();
			for (Map.Entry<String, AgentPair> entry : agentMap.entrySet()) {
				if (entry.getValue().visible)
					result.add(entry.getValue().agent);
			}
			return result;
		} finally {
			this._lockMap.unlock();
		}
	}

	/**
	 * Returns copies without error or thread, holding agent, guardian and visibility as of this
	 * call.
	 */
	public List<AgentPair> getAgentPair() {
		this._lockMap.lock();
		try {
			List<AgentPair> pairs = new ArrayList<AgentPair>();
			for (AgentPair pair : agentMap.values()) {
				pairs.add(new AgentPair(pair));
			}
			return pairs;
		} finally {
			this._lockMap.unlock();
		}
	}

	/**
	 * Unlike the no-argument form, returns the live cached pair.
	 */
	public AgentPair getAgentPair(String application) {
		this._lockMap.lock();
		try {
			return agentMap.get(application);
		} finally {
			this._lockMap.unlock();
		}
	}

	public AgentMO getAgentMO(String rdn) {
		this._lockMap.lock();
		try {
			AgentPair pair = agentMap.get(rdn);
			if (pair == null)
				return null;
			return pair.agent;
		} finally {
			this._lockMap.unlock();
		}
	}

	public AgentMO getAgentByName(String name) {
		this._lockMap.lock();
		try {
			// TreeMap iterates in RDN order, so when names repeat, the agent with the lowest RDN
			// is returned.
			for (Map.Entry<String, AgentPair> entry : agentMap.entrySet()) {
				AgentMO m = entry.getValue().getAgentMO();
				if (m.getName().equals(name))
					return m;
			}
			return null;
		} finally {
			this._lockMap.unlock();
		}
	}

	public GuardianIntf getGuardian(String rdn) {
		AgentPair pair = this.getAgentPair(rdn);
		if (pair == null)
			return null;
		return pair.getSlave();
	}

	public GuardianIntf allocGuardian() {
		return null;
	}

	private static void pingSlave(AgentPair deamonPair) {

		AgentMO deamon = deamonPair.getAgentMO();
		GuardianIntf slave = deamonPair.getSlave();
		try {
			// A non-native agent no longer known to dfcMgr is skipped with its state untouched; a
			// lookup failure is logged and also ends this round.
			if (!deamon.isNativeAgent()
					&& dfcMgr.getInstance().getMo(deamon.getRDN()) == null)
				return;
		} catch (Throwable exp) {
			ToolUtilities.warning(
					AgentCache.LOG,
					" !-> "
							+ deamon
							+ " is not existed. Exception:"
							+ ToolUtilities.getExceptionStatck(exp,
									true));
			return;
		}
		try {
			if (slave == null) // 尝试进行连接
			{
				// A native agent uses the guardian in this process and others are reached with
				// tryConnect; a null result leaves the pair unconnected until the next round.
				if (deamon.isNativeAgent())
					slave = GuardianImpl.getInstance();
				else
					slave = (GuardianIntf) deamon.tryConnect();

				if (slave != null) {
					slave.setMaster(MasterMgr.getInstance().getMaster(), deamon.getRDN());
					deamonPair.setSlave(slave);
					ToolUtilities.info(" <-> " + deamon
							+ " is connected.");
				}
			}

			if (slave != null) {
				// ping returns the key of the master the guardian is registered with: if empty,
				// this master registers itself; if different, ExtException is thrown and the outer
				// catch turns it into a disconnect carrying that message.
				String sMasterOnSlave = slave.ping();
				// 判断是否为当前Master注册
				if (ToolUtilities.isStringEmpty(sMasterOnSlave))
					slave.setMaster(MasterMgr.getMaster(), deamon
							.getRDN());
				else {
					if (ToolUtilities.compareString(sMasterOnSlave,
							MasterMgr.getInstance().getMaster().getMachineKey()) != 0) {
						String sMsg = SrvRes
								.getString("Slave was registered by another master")
								+ " : "
								+ sMasterOnSlave;
						ToolUtilities.error(
								AgentCache.LOG, sMsg);
						throw new ExtException(sMsg);
					}
				}

				// 判断下面所有Worker是否都是存活的
				if (!MasterMgr.getInstance().isAllWorkerAlive(deamon.getRDN())) {
					// Restarting dead workers is best effort: any failure here is ignored and does
					// not disconnect the agent.
					try {
						String agentInfo = deamon.getName() + "["
								+ deamon.getIPAddr() + ":"
								+ deamon.getRmiPort() + "]";
						ToolUtilities
								.warning(
										AgentCache.LOG,
										"Found agent of guaridan is dead.Try to startup agent : "
												+ agentInfo);
						slave.asyncStartAllWorkers(10000);
						ToolUtilities.warning(
								AgentCache.LOG,
								"Async auto start dead agent OK : "
										+ agentInfo);
					} catch (Throwable e) {
					}
				}
			}
		} catch (Throwable e) {
			ToolUtilities.error(
					AgentCache.LOG,
					"PING Agent -> "
							+ deamon
							+ " is disconnected. Exception:"
							+ ToolUtilities.getExceptionStatck(e, true));
			// Clearing the guardian makes the next round reconnect from scratch, and
			// getAgentStatus reports this error meanwhile.
			deamonPair.setSlave(null);
			deamonPair.setError(e);
		}
	}

	/**
	 * One thread per AgentPair; stopThread only flags it, and the loop checks the flag before each
	 * round.
	 */
	static class SlavePingThread extends Thread {
		AgentPair pair = null;
		boolean blStop = false;

		public SlavePingThread(AgentPair pair) {
			super("Master_Ping_Slave:" + pair.agent);
			this.pair = pair;
		}

		public synchronized boolean isStop() {
			return blStop;
		}

		public synchronized void stopThread() {
			this.blStop = true;
		}

		public void run() {
			while (true) {
				if (isStop())
					break;
				try {
					// Nothing is pinged until LocalGuardApp reports startup finished, but the
					// thread keeps sleeping and checking.
					if (LocalGuardApp.isFinishStartup()) {
						pingSlave(pair);
						AgentCache.getInstance().update(pair.getAgentMO(),
								pair.getSlave());
					}
					this.sleep(GUDConst.PING_INTERVAL);
				} catch (Throwable exp) {
					ToolUtilities.error(AgentCache.LOG, exp);
					ToolUtilities
							.sleep_withoutException(GUDConst.PING_INTERVAL);
				}
			}
		}
	}

}
