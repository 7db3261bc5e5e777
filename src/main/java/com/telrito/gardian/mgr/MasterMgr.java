/*
 * Keeps the master's view of agents and their workers: it loads agent and worker objects into
 * AgentCache, reads each worker's status through the agent's guardian interface, and picks the
 * least-loaded connected worker to run flow jobs by remote call. Create, delete and restart take a
 * per-worker string lock and an AgentLock shutdown mark, releasing both in finally blocks, and
 * allocation without an agent name skips marked workers. Job dispatch marks the chosen worker as
 * running around the remote call and retries on RMI failures. A short-lived cache of all worker
 * statuses limits remote status calls, and run logs from reachable workers and the local database
 * are merged, keeping the newest record per pool.
 */
package com.telrito.gardian.mgr;

import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ServerRPC.AgentRuntimeInfo;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.dataFlow.DFlowDB;
import com.telrito.dfc.mgr.dataFlow.DFlowRunRecord;
import com.telrito.dfc.mgr.dfcMgr;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.gardian.AgentSysInfo;
import com.telrito.gardian.GUDConst;
import com.telrito.gardian.GuardianIntf;
import com.telrito.gardian.MasterImpl;
import com.telrito.gardian.WorkerCtrlIntf;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.physical.AgentMO;
import modeldef.com.telrito.dfc.physical.AgentWorker;
import modeldef.com.telrito.dfc.physical.NativeAgentMO;

public class MasterMgr
{
	public static final String LOG = "Master Mgr";
	private static MasterMgr instance = null;

	/**
	 * Built lazily under the class lock; a constructor failure is rethrown unchecked and leaves
	 * instance null, so the next call tries again.
	 */
	public static synchronized MasterMgr getInstance()
	{
		if (instance == null)
		{
			try
			{
				instance = new MasterMgr();
			}
			catch (Exception exp)
			{
				throw new RuntimeException(exp);
			}
		}
		return instance;
	}

	public static MasterImpl getMaster() throws RemoteException
	{
		return MasterImpl.getInstance();
	}

	/**
	 * In a worker process construction stops here, so AgentCache is not filled from this instance.
	 */
	private MasterMgr() throws Exception
	{
		if (MppContext.isWorker())
		{
			return;
		}
		initData();
	}

	/**
	 * The native agent is fetched first so it exists (created if missing), then appended to the
	 * dfcMgr list so it is cached with the others. Workers are loaded only after every agent is
	 * cached, with one child query per cached agent, and each worker is registered under its
	 * agent's RDN.
	 */
	private void initData() throws Exception
	{
		getNativeAgentMO();
		List<ManagedData> allAgentMos = dfcMgr.getInstance().getAllData(AgentMO.class);
		allAgentMos.add(getNativeAgentMO());
		for (ManagedData agent : allAgentMos)
		{
			AgentCache.getInstance().add((AgentMO) agent);
		}
		List<AgentMO> lstAgents = AgentCache.getInstance().getAgentMos();
		for (AgentMO agt : lstAgents)
		{
			List<ManagedData> allWorkers = BaseMgr.getInstance().getAllChildMos(agt.getRDN(), MDUtil.getClassNameForMo(AgentWorker.class));
			for (ManagedData worker : allWorkers)
			{
				AgentCache.getInstance().addWorker(agt.getRDN(), (AgentWorker) worker);
			}
		}
	}

	/**
	 * The cache is cleared before reloading, so lookups made between the two calls see no agents.
	 */
	public void reloadAllDeamon() throws Exception
	{
		AgentCache.getInstance().clearCache();
		initData();
	}

	public List<AgentMO> getAllDeamons() throws Exception
	{
		return AgentCache.getInstance().getAgentMos();
	}

	public List<AgentMO> getVisibleDeamons() throws Exception
	{
		return AgentCache.getInstance().getVisibleAgentMo();
	}

	/**
	 * Reads worker children straight from BaseMgr rather than from AgentCache; the TreeSet gives
	 * ports in ascending order and folds duplicates, e.g. children on 9002, 9001, 9002 give {9001,
	 * 9002}.
	 */
	public Set<Integer> getWorkers(String agentRDN)
	{
		Set<Integer> setPorts = new TreeSet<Integer>();
		List<ManagedData> lstWorker = BaseMgr.getInstance().getChildMos(agentRDN);
		if (ToolUtilities.isObjectEmpty(lstWorker))
		{
			return setPorts;
		}
		for (ManagedData worker : lstWorker)
		{
			setPorts.add(((AgentWorker) worker).getRmiPort());
		}
		return setPorts;
	}

	public List<WorkerStatus> getWorkerStatus_Random(String agentRDN, boolean isNeedSysinfo) throws McException
	{
		List<WorkerStatus> lst = getWorkerStatus(agentRDN, isNeedSysinfo);
		// random order spreads the load over workers with equal loading
		Collections.shuffle(lst);
		return lst;
	}

	public List<WorkerStatus> getWorkerStatus(String agentRDN)
	{
		return getWorkerStatus(agentRDN, true);
	}

	/**
	 * Builds one status per cached worker, each starting disconnected with no error; an unknown
	 * agent or one with no cached workers gives an empty list. With a guardian, its remote queries
	 * fill the fields in order, and a failure at any step stores the Throwable as the error while
	 * fields set before it stay. Without a guardian, the pair's stored error is copied to every
	 * worker.
	 */
	public List<WorkerStatus> getWorkerStatus(String agentRDN, boolean isNeedSysinfo)
	{
		List<WorkerStatus> lstWorkers = new ArrayList<WorkerStatus>();
		AgentCache.AgentPair agtPair = AgentCache.getInstance().getAgentPair(agentRDN);
		if (agtPair == null)
		{
			return lstWorkers;
		}
		GuardianIntf agentIntf = agtPair.getSlave();
		List<AgentWorker> lstWorkerP = AgentCache.getInstance().getWorkers(agentRDN);
		if (ToolUtilities.isObjectEmpty(lstWorkerP))
		{
			return lstWorkers;
		}
		for (AgentWorker workerMo : lstWorkerP)
		{
			int iPort = workerMo.getRmiPort();
			WorkerStatus workerStats = new WorkerStatus();
			workerStats.setWorkerMO(workerMo);
			workerStats.setConnected(false);
			workerStats.setError(null);
			if (agentIntf != null)
			{
				try
				{
					workerStats.setAgentName(agtPair.getAgentMO().getName());
					workerStats.setConnected(agentIntf.isWorkerAlive(iPort));
					workerStats.setError(agentIntf.getWorkerError(iPort));
					workerStats.setLoading(agentIntf.getWorkerLoading(iPort));
					// System info costs one more remote call per worker, so callers that need only
					// liveness or loading pass false.
					if (isNeedSysinfo)
					{
						AgentSysInfo sysInfo = agentIntf.getWorkerSysInfo(iPort);
						if (sysInfo != null)
						{
							workerStats.setWorkerInfo(sysInfo);
							workerStats.setAgentStartTime(sysInfo.getProcStartTime());
						}
					}
				}
				catch (Throwable exp)
				{
					workerStats.setError(exp);
				}
			}
			else
			{
				workerStats.setError(agtPair.getError());
			}
			lstWorkers.add(workerStats);
		}
		return lstWorkers;
	}

	/**
	 * Returns null when the agent is not cached, has no guardian interface, or the guardian gives
	 * no worker handle; otherwise the worker's getAllThreadStacks result, limited to blocked
	 * threads when isOnlyBlocked is true.
	 */
	public String getWorkerStack(String agentRDN, int worker, boolean isOnlyBlocked) throws Exception
	{
		AgentCache.AgentPair agtPair = AgentCache.getInstance().getAgentPair(agentRDN);
		if (agtPair == null)
		{
			return null;
		}
		GuardianIntf agentIntf = agtPair.getSlave();
		if (agentIntf == null)
		{
			return null;
		}
		WorkerCtrlIntf wk = agentIntf.prepareCallWorker(worker);
		if (wk == null)
		{
			return null;
		}
		return (String) wk.remoteCallFunction("getAllThreadStacks", new Object[] { isOnlyBlocked });
	}

	/**
	 * Uses the status query without system info; an unknown agent or one with no cached workers
	 * yields an empty list and so counts as all alive.
	 */
	public boolean isAllWorkerAlive(String agentRDN)
	{
		List<WorkerStatus> lstWS = getWorkerStatus(agentRDN, false);
		if (lstWS == null)
		{
			return true;
		}
		for (WorkerStatus ws : lstWS)
		{
			if (ws.isConnected() == false)
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Guards the cached list and its timestamp; it is reentrant, which updateCachedWS needs when
	 * it calls getCachedWS while holding it.
	 */
	ReentrantLock _lockWsCache = new ReentrantLock();
	/**
	 * Starts at -1 so the first isWsCacheTimeout call reports expired.
	 */
	long _wsCacheUpdateTime = -1;
	/**
	 * Lifetime in milliseconds: after an update at 10000 ms, a check at 11500 ms reuses the list
	 * (1500 is not over 2000), while one at 12001 ms refreshes it.
	 */
	static final long _wsCacheTimeout = 2000L;
	protected List<WorkerStatus> _wsCache = new ArrayList<WorkerStatus>();

	/**
	 * Returns a copy so callers can shuffle or change it without touching the shared list.
	 */
	protected List<WorkerStatus> getCachedWS()
	{
		_lockWsCache.lock();
		try
		{
			return new ArrayList<WorkerStatus>(_wsCache);
		}
		finally
		{
			_lockWsCache.unlock();
		}
	}

	/**
	 * Replaces the shared list and stamps the time, then hands back a copy rather than the shared
	 * list.
	 */
	protected List<WorkerStatus> updateCachedWS(List<WorkerStatus> lstWs)
	{
		_lockWsCache.lock();
		try
		{
			_wsCache.clear();
			_wsCache.addAll(lstWs);
			_wsCacheUpdateTime = System.currentTimeMillis();
			return getCachedWS();
		}
		finally
		{
			_lockWsCache.unlock();
		}
	}

	protected boolean isWsCacheTimeout()
	{
		_lockWsCache.lock();
		try
		{
			return System.currentTimeMillis() - _wsCacheUpdateTime > _wsCacheTimeout;
		}
		finally
		{
			_lockWsCache.unlock();
		}
	}

	public List<WorkerStatus> getAllWorkerS_Random(boolean isNeedSysinfo) throws McException
	{
		List<WorkerStatus> lst = getAllWorkerS(isNeedSysinfo);
		// random order spreads the load over workers with equal loading
		Collections.shuffle(lst);
		return lst;
	}

	/**
	 * A fresh cache is returned whatever isNeedSysinfo is, so entries carry system info or not
	 * depending on the call that built them. Only agents reported connected by AgentCache are
	 * queried, and an empty agent list still stamps an empty cache.
	 */
	public List<WorkerStatus> getAllWorkerS(boolean isNeedSysinfo) throws McException
	{
		if (isWsCacheTimeout() == false)
		{
			return getCachedWS();
		}
		List<WorkerStatus> lstWorkers = new ArrayList<WorkerStatus>();
		List<AgentStatus> lstAgents = AgentCache.getInstance().getAllAgentStatus();
		if (ToolUtilities.isObjectEmpty(lstAgents))
		{
			return updateCachedWS(lstWorkers);
		}
		for (AgentStatus agt : lstAgents)
		{
			if (agt.isConnected() == false)
			{
				continue;
			}
			List<WorkerStatus> lstWS = getWorkerStatus(agt.getAgent().getRDN(), isNeedSysinfo);
			if (ToolUtilities.isObjectEmpty(lstWS) == false)
			{
				lstWorkers.addAll(lstWS);
			}
		}
		return updateCachedWS(lstWorkers);
	}

	/**
	 * A null id means the native agent; any other id is looked up in AgentCache.
	 */
	public AgentMO getAgentMO(String id)
	{
		if (id == null)
		{
			return getNativeAgentMO();
		}
		return AgentCache.getInstance().getAgentMO(id);
	}

	/**
	 * The name $Native is matched before the cache and returns the native agent; an empty name
	 * gives null.
	 */
	public AgentMO getAgentMOByName(String name)
	{
		if (ToolUtilities.isStringEmpty(name))
		{
			return null;
		}
		if (ToolUtilities.compareString(name, "$Native") == 0)
		{
			return getNativeAgentMO();
		}
		return AgentCache.getInstance().getAgentByName(name);
	}

	/**
	 * A null or blank RDN falls back to the native agent's guardian via getNativeSlave, which
	 * calls back here with the native RDN.
	 */
	public GuardianIntf getAgentIntf(String rdn)
	{
		if (rdn == null || rdn.trim().equals(""))
		{
			return getNativeSlave();
		}
		return AgentCache.getInstance().getGuardian(rdn);
	}

	/**
	 * Native agent object filled once by getNativeAgentMO and shared by all callers.
	 */
	static NativeAgentMO _nativeAgent = null;

	/**
	 * Under the class lock, creates the native agent if the store has none, or deletes entries
	 * from the front until one remains; with three found, the first two are deleted and the third
	 * kept. The change is committed and the connection released in finally; any failure is logged
	 * as fatal and rethrown unchecked.
	 */
	public static synchronized NativeAgentMO getNativeAgentMO()
	{
		if (_nativeAgent != null)
		{
			return _nativeAgent;
		}
		try
		{
			MDMgrConn moMgr = BaseMgr.getInstance().getMoMgr();
			try
			{
				List lstRoot = moMgr.getMOList(MDUtil.getClassNameForSysteMO(NativeAgentMO.class));
				if (lstRoot == null || lstRoot.isEmpty())
				{
					_nativeAgent = new NativeAgentMO();
					_nativeAgent = (NativeAgentMO) moMgr.createMO(_nativeAgent);
				}
				else
				{
					while (lstRoot.size() > 1)
					{
						NativeAgentMO dirtyRoot = (NativeAgentMO) lstRoot.remove(0);
						moMgr.deleteMO(dirtyRoot);
					}
					_nativeAgent = (NativeAgentMO) lstRoot.get(0);
				}
				moMgr.commit();
			}
			finally
			{
				BaseMgr.getInstance().releaseMoMgr(moMgr);
			}
			return _nativeAgent;
		}
		catch (Throwable err)
		{
			ToolUtilities.fatal(LOG, err);
			throw new RuntimeException(err);
		}
	}

	public GuardianIntf getNativeSlave()
	{
		return getAgentIntf(getNativeAgentMO().getRDN());
	}

	/**
	 * Uniqueness is checked through getAgentMOByName, so the name $Native is refused as a
	 * duplicate; the object is stored before it is cached, so a store failure leaves the cache
	 * unchanged.
	 */
	public AgentMO createAgentMO(AgentMO agtMo) throws Exception
	{
		AgentMO.validatAgentMo(agtMo);
		if (getAgentMOByName(agtMo.getName()) != null)
		{
			throw new Exception(SrvRes.getString("Agent name is duplicated"));
		}
		agtMo = (AgentMO) BaseMgr.getInstance().createMo(agtMo);
		AgentCache.getInstance().add(agtMo);
		return agtMo;
	}

	/**
	 * The RDN is normalised first so the native-agent check and the lock key match however the
	 * caller wrote the DN. The agent lock and shutdown mark are taken before any worker is touched
	 * and released in the outer finally even if a worker delete fails.
	 */
	public void deleteAgentMO(String agentRDN) throws Exception
	{
		agentRDN = DNParser.getRDN(agentRDN);
		if (ToolUtilities.isStringEqual(getNativeAgentMO().getRDN(), agentRDN))
		{
			throw new Exception(SrvRes.getString("Can not delete native mate agent"));
		}
		lockAgent(agentRDN);
		_lock.tryShutdownAgent(agentRDN);
		try
		{
			List<AgentWorker> lstWorkers = AgentCache.getInstance().getWorkers(agentRDN);
			if (ToolUtilities.isObjectEmpty(lstWorkers) == false)
			{
				// Counts marks actually set, so the finally block releases only those: if the
				// third of five marks fails, only the first two are released.
				int iMarked = 0;
				try
				{
					for (AgentWorker aw : lstWorkers)
					{
						_lock.tryShutdownWorker(agentRDN, aw.getRmiPort());
						iMarked++;
					}
					// Each delete goes through deleteWorker, which takes the worker's own lock and
					// removes it from the store, the cache and the guardian.
					for (AgentWorker ws : lstWorkers)
					{
						deleteWorker(ws);
					}
				}
				finally
				{
					for (int i = 0; i < iMarked; i++)
					{
						_lock.finishShutdownWorker(agentRDN, lstWorkers.get(i).getRmiPort());
					}
				}
			}
			// Reached only after every worker delete has succeeded, since a failing delete throws
			// before this point.
			BaseMgr.getInstance().deleteMo(agentRDN);
			AgentCache.getInstance().remove(agentRDN);
		}
		finally
		{
			_lock.finishShutdownAgent(agentRDN);
			unlockAgent(agentRDN);
		}
	}

	public void OnUpdateAgentMO(AgentMO newAgent)
	{
		AgentCache.getInstance().update(newAgent);
	}

	/**
	 * Holds agent and worker shutdown marks and running marks; lifecycle operations set and clear
	 * them, and allocation and dispatch consult them.
	 */
	AgentLock _lock = new AgentLock();

	/**
	 * Named locks keyed by string: agent RDN a1 with port 9001 gives the worker key a1_9001, while
	 * agent locks use the bare RDN.
	 */
	StringLock _lockWorker = new StringLock();

	/**
	 * Waits up to 60000 ms for the key and throws TimeoutException after that.
	 */
	public StringLock.LockObject lockWorker(String agentRDN, int port) throws TimeoutException
	{
		return _lockWorker.lockDN(agentRDN + "_" + port, 60000);
	}

	public void unlockWorker(String agentRDN, int port)
	{
		_lockWorker.unlockIfExist(agentRDN + "_" + port);
	}

	/** Locks the worker and marks it shutting down; while it stays busy, its lock is given back. */
	void lockForShutdown(String agentRDN, int port) throws Exception
	{
		// On success the caller holds both the worker lock and the shutdown mark and must release
		// them, mark first, as the finally blocks below do.
		lockWorker(agentRDN, port);
		try
		{
			_lock.tryShutdownWorker(agentRDN, port);
		}
		catch (Exception busy)
		{
			unlockWorker(agentRDN, port);
			throw busy;
		}
	}

	public void lockAgent(String agentRDN) throws TimeoutException
	{
		_lockWorker.lockDN(agentRDN, 60000);
	}

	public void unlockAgent(String agentRDN)
	{
		_lockWorker.unlockIfExist(agentRDN);
	}

	/**
	 * The parent DN gives the agent RDN for the lock key; the worker is stored, then cached, then
	 * installed on the agent only if its guardian is reachable, otherwise it is just stored and
	 * cached.
	 */
	public AgentWorker createWorker(AgentWorker newWorker) throws Exception
	{
		String agentRdn = DNParser.getRDN(newWorker.getPDN());
		lockWorker(agentRdn, newWorker.getRmiPort());
		try
		{
			newWorker = (AgentWorker) BaseMgr.getInstance().createMo(newWorker);
			AgentCache.getInstance().addWorker(agentRdn, newWorker);
			GuardianIntf guardian = AgentCache.getInstance().getGuardian(agentRdn);
			if (guardian != null)
			{
				guardian.installNewWorker(newWorker.getRmiPort());
			}
		}
		finally
		{
			// Uses the port of the stored worker when creation succeeded, or of the argument when
			// it failed.
			unlockWorker(agentRdn, newWorker.getRmiPort());
		}
		return newWorker;
	}

	/**
	 * Store and cache entries are removed before the guardian is contacted, so with no guardian
	 * the worker is gone from both and the method still throws.
	 */
	public void deleteWorker(AgentWorker worker) throws Exception
	{
		AgentMO agent = (AgentMO) BaseMgr.getInstance().getMo(worker.getPDN());
		lockForShutdown(agent.getRDN(), worker.getRmiPort());
		try
		{
			BaseMgr.getInstance().deleteMo(worker.getRDN());
			AgentCache.getInstance().removeWorker(agent.getRDN(), worker.getRmiPort());
			GuardianIntf guardian = AgentCache.getInstance().getGuardian(agent.getRDN());
			if (guardian == null)
			{
				throw new Exception(SrvRes.getString("Can't connect to") + " " + agent);
			}
			guardian.uninstallWorker(worker.getRmiPort());
		}
		finally
		{
			_lock.finishShutdownWorker(agent.getRDN(), worker.getRmiPort());
			unlockWorker(agent.getRDN(), worker.getRmiPort());
		}
	}

	/**
	 * Waits for the worker's loading to reach zero, polling every 200 ms, then restarts it and
	 * waits up to waitStartTimeout for it to come back.
	 */
	public void safeRestartWorker(AgentWorker worker, long waitStopTimeout, long waitStartTimeout) throws Exception
	{
		AgentMO agent = (AgentMO) BaseMgr.getInstance().getMo(worker.getPDN());
		lockForShutdown(agent.getRDN(), worker.getRmiPort());
		try
		{
			GuardianIntf guardian = AgentCache.getInstance().getGuardian(agent.getRDN());
			if (guardian == null)
			{
				throw new Exception(SrvRes.getString("Can't connect to") + " " + agent);
			}
			try
			{
				long lStartime = System.currentTimeMillis();
				// With waitStopTimeout 1000 the loop polls about five times before throwing; the
				// restart in finally still runs after that timeout or a failed poll, and an
				// exception from the restart replaces the pending one.
				while (guardian.getWorkerLoading(worker.getRmiPort()) > 0)
				{
					ToolUtilities.sleep(200);
					if (System.currentTimeMillis() - lStartime > waitStopTimeout)
					{
						throw new TimeoutException(SrvRes.getString("Timed out to wait worker be IDLE") + " (" + waitStopTimeout + "ms)");
					}
				}
			}
			finally
			{
				guardian.restartWorkerAndWait(worker.getRmiPort(), waitStartTimeout);
			}
		}
		finally
		{
			_lock.finishShutdownWorker(agent.getRDN(), worker.getRmiPort());
			unlockWorker(agent.getRDN(), worker.getRmiPort());
		}
	}

	/**
	 * Restarts without waiting for the worker to go idle, under the same lock and shutdown mark as
	 * a safe restart.
	 */
	public void forceRestartWorker(AgentWorker worker, long waitStartTimeout) throws Exception
	{
		AgentMO agent = (AgentMO) BaseMgr.getInstance().getMo(worker.getPDN());
		lockForShutdown(agent.getRDN(), worker.getRmiPort());
		try
		{
			GuardianIntf guardian = AgentCache.getInstance().getGuardian(agent.getRDN());
			if (guardian == null)
			{
				throw new Exception(SrvRes.getString("Can't connect to") + " " + agent);
			}
			guardian.restartWorkerAndWait(worker.getRmiPort(), waitStartTimeout);
		}
		finally
		{
			_lock.finishShutdownWorker(agent.getRDN(), worker.getRmiPort());
			unlockWorker(agent.getRDN(), worker.getRmiPort());
		}
	}

	public void notifyPoolSizeChange()
	{
	}

	/**
	 * Pairs a guardian and a worker control interface with the agent and worker objects; agent
	 * name and IP are copied when built, while the agent RDN and port are read from the worker
	 * object on each call.
	 */
	public static class WorkerCaller
	{
		String sAgentName = "";
		String sAgentIP = "";
		public GuardianIntf guardian;
		public WorkerCtrlIntf worker;
		private AgentWorker workerMo;

		public WorkerCaller(AgentMO agent, GuardianIntf g, WorkerCtrlIntf w, AgentWorker workerMo)
		{
			// These checks run only when assertions are enabled.
			assert agent != null;
			assert g != null;
			assert w != null;
			assert workerMo != null;
			this.sAgentIP = agent.getIPAddr();
			this.sAgentName = agent.getName();
			guardian = g;
			worker = w;
			this.workerMo = workerMo;
		}

		public String getAgentRDN()
		{
			return DNParser.getRDN(workerMo.getPDN());
		}

		public String getAgentIP()
		{
			return this.sAgentIP;
		}

		public String getAgentName()
		{
			return this.sAgentName;
		}

		public int getWorkerRmi()
		{
			return workerMo.getRmiPort();
		}
	}

	/**
	 * Resolves one worker by agent name and port, failing if the agent is unknown, has no guardian
	 * interface, or has no cached worker on that port; load and shutdown marks are not consulted.
	 */
	public WorkerCaller allocWorker(String sAgent, int port) throws Exception
	{
		AgentMO agentMo = getAgentMOByName(sAgent);
		String sAgentDesc = AgentMO.getAgentText(sAgent);
		if (agentMo == null)
		{
			throw new Exception(SrvRes.getString("Allocated an unknown agent") + " : " + sAgentDesc);
		}
		GuardianIntf agentIntf = getAgentIntf(agentMo.getRDN());
		if (agentIntf == null)
		{
			throw new Exception(SrvRes.getString("Allocated agent is invalid") + " : " + sAgentDesc);
		}
		AgentWorker workerMo = AgentCache.getInstance().getWorker(agentMo.getRDN(), port);
		if (workerMo == null)
		{
			throw new Exception(SrvRes.getString("Allocated worker is invalid") + " : " + sAgentDesc + " : " + port);
		}
		WorkerCtrlIntf wk = agentIntf.prepareCallWorker(port);
		return new WorkerCaller(agentMo, agentIntf, wk, workerMo);
	}

	/**
	 * Applies the agent checks of allocWorker but does not require the port to be a cached worker
	 * before asking the guardian.
	 */
	public MultiPageResult<String> readWorkerLastOutput(String sAgent, int port, int startLine, int lastLineCount) throws Exception
	{
		AgentMO agentMo = getAgentMOByName(sAgent);
		String sAgentDesc = AgentMO.getAgentText(sAgent);
		if (agentMo == null)
		{
			throw new Exception(SrvRes.getString("Allocated an unknown agent") + " : " + sAgentDesc);
		}
		GuardianIntf agentIntf = getAgentIntf(agentMo.getRDN());
		if (agentIntf == null)
		{
			throw new Exception(SrvRes.getString("Allocated agent is invalid") + " : " + sAgentDesc);
		}
		return agentIntf.readWorkerLastOutput(port, startLine, lastLineCount);
	}

	/**
	 * With an agent name, chooses only among that agent's workers and throws if none can be
	 * reached; without one, it searches all cached workers and returns null when none fits.
	 */
	public WorkerCaller allocWorker(String sAgent) throws Exception
	{
		AgentMO agentMo = null;
		GuardianIntf agentIntf = null;
		WorkerCtrlIntf workerIntf = null;
		WorkerStatus workStatus = null;
		if (ToolUtilities.isStringEmpty(sAgent) == false)
		{
			agentMo = getAgentMOByName(sAgent);
			String sAgentDesc = AgentMO.getAgentText(sAgent);
			if (agentMo == null)
			{
				throw new Exception(SrvRes.getString("Allocated an unknown agent") + " : " + sAgentDesc);
			}
			agentIntf = getAgentIntf(agentMo.getRDN());
			if (agentIntf == null)
			{
				throw new Exception(SrvRes.getString("Allocated agent is invalid") + " : " + sAgentDesc);
			}
			try
			{
				// Pinging first turns an unreachable agent into an allocation error before any
				// worker status is read.
				agentIntf.ping();
			}
			catch (RemoteException rmtExp)
			{
				throw new Exception(SrvRes.getString("Allocated agent is invalid") + " : " + sAgentDesc);
			}
			// Workers are visited in shuffled order and one whose load equals the current minimum
			// replaces it, so the last tie visited wins; loads 3, 1, 1 pick the second 1. A worker
			// whose handle can't be prepared is skipped and the earlier pick stays. Shutdown and
			// running marks are not checked on this path.
			long minLoading = Long.MAX_VALUE;
			List<WorkerStatus> lstWs = this.getWorkerStatus_Random(agentMo.getRDN(), false);
			for (WorkerStatus ws : lstWs)
			{
				if (ws.isConnected() == false)
				{
					continue;
				}
				long loading = ws.getLoading();
				if (loading > minLoading)
				{
					continue;
				}
				WorkerCtrlIntf tmpWorkerCtrl = null;
				try
				{
					tmpWorkerCtrl = agentIntf.prepareCallWorker(ws.getWorkerMO().getRmiPort());
					minLoading = loading;
					workerIntf = tmpWorkerCtrl;
					workStatus = ws;
				}
				catch (Exception exp)
				{
				}
			}

			if (workerIntf == null)
			{
				throw new Exception(SrvRes.getString("Allocated agent has no valid worker") + " : " + sAgentDesc);
			}
			return new WorkerCaller(agentMo, agentIntf, workerIntf, workStatus.getWorkerMO());
		}
		// This list comes from the status cache, so it may be up to 2000 ms old.
		List<WorkerStatus> lstWs = this.getAllWorkerS_Random(false);
		long minLoading = Long.MAX_VALUE;
		if (ToolUtilities.isObjectEmpty(lstWs) == false)
		{
			for (WorkerStatus ws : lstWs)
			{
				if (ws.isConnected() == false)
				{
					continue;
				}
				long loading = ws.getLoading();
				// Strict less-than keeps the first of equal loads in the shuffled order, unlike
				// the named-agent path above.
				if (loading < minLoading)
				{
					String agentRDN = DNParser.getRDN(ws.getWorkerMO().getPDN());
					int iPort = ws.getWorkerMO().getRmiPort();
					GuardianIntf tmpAgentIntf = null;
					WorkerCtrlIntf tmpWorkerIntf = null;
					try
					{
						// A null guardian makes prepareCallWorker throw NullPointerException,
						// which the catch turns into a skip.
						tmpAgentIntf = this.getAgentIntf(agentRDN);
						tmpWorkerIntf = tmpAgentIntf.prepareCallWorker(iPort);
					}
					catch (Exception exp)
					{
						continue;
					}
					// Workers of an agent being deleted, or marked for restart or delete, are
					// passed over, and minLoading drops only for a worker actually picked.
					if (_lock.isShutdowning(agentRDN) == false && _lock.isShutdowning(agentRDN, iPort) == false)
					{
						agentMo = this.getAgentMO(agentRDN);
						minLoading = loading;
						agentIntf = tmpAgentIntf;
						workerIntf = tmpWorkerIntf;
						workStatus = ws;
					}
				}
			}
		}
		// Null rather than an exception tells callers no worker is free, and the dispatch methods
		// then return null as well.
		if (agentMo == null || agentIntf == null || workerIntf == null)
		{
			return null;
		}
		return new WorkerCaller(agentMo, agentIntf, workerIntf, workStatus.getWorkerMO());
	}

	/**
	 * Retries only on RemoteException, sleeping RMI_FAIL_RETRY_INTERVAL between tries;
	 * networkFailTime 2 allows three attempts, and 0 or less allows one.
	 */
	public ServerRPCIntf allocAgentExecute(String sAgent, DCoreRoot flow, TJob job, TRuntimeContext RC, int networkFailTime) throws Exception
	{
		while (true)
		{
			try
			{
				return allocAgentExecute(sAgent, flow, job, RC);
			}
			catch (java.rmi.RemoteException networkExp)
			{
				if (networkFailTime-- <= 0)
				{
					throw networkExp;
				}
				ToolUtilities.sleep(GUDConst.RMI_FAIL_RETRY_INTERVAL);
			}
		}
	}

	/**
	 * If startRunning refuses the chosen worker, another is allocated; the loop ends with null
	 * once allocWorker returns null. The running mark covers only the executeJob remote call and
	 * is cleared in finally even when that call throws.
	 */
	public ServerRPCIntf allocAgentExecute(String sAgent, DCoreRoot flow, TJob job, TRuntimeContext RC) throws Exception
	{
		WorkerCaller wkCaller = allocWorker(sAgent);
		while (wkCaller != null)
		{
			String sAgentRDN = wkCaller.getAgentRDN();
			WorkerCtrlIntf workerIntf = wkCaller.worker;
			int iPort = wkCaller.getWorkerRmi();
			try
			{
				_lock.startRunning(sAgentRDN, iPort);
			}
			catch (Exception exp)
			{
				wkCaller = allocWorker(sAgent);
				continue;
			}
			try
			{
				return (ServerRPCIntf) workerIntf.remoteCallFunction("executeJob", new Object[]
					{ flow, job, RC });
			}
			finally
			{
				_lock.endRunning(sAgentRDN, iPort);
			}
		}
		return null;
	}

	/**
	 * Catches every exception because the inner method wraps call failures, and retries only when
	 * a RemoteException is in the cause chain; anything else is logged and rethrown at once. The
	 * warning prints networkFailTime-1 before the decrement, so with 2 it logs 1, 0 and -1 over
	 * three failed attempts, the last followed by the error.
	 */
	public ServerRPCIntf allocAgentExecutePSMJob(DCorePool corePool, DCoreRoot flow, TRuntimeContext RC, int networkFailTime) throws Exception
	{
		while (true)
		{
			try
			{
				return allocAgentExecutePSMJob(corePool, flow, RC);
			}
			catch (Exception networkExp)
			{
				String sMsg = "Dest Agent=" + corePool.getAgent() + ", Node=" + corePool.getName() + "(" + corePool.getRDN() + "), Flow=" + flow.getName() + "\n" + ToolUtilities.getExceptionStatck(networkExp);
				if (ToolUtilities.isCausedBy(networkExp, java.rmi.RemoteException.class))
				{
					ToolUtilities.warning(LOG, "Retry allocate job to agent after error, will retry  : " + (networkFailTime - 1) + " Times : " + sMsg);
					if (networkFailTime-- <= 0)
					{
						ToolUtilities.error(LOG, "Failed to allocate job to agent after retry several times : " + sMsg);
						throw networkExp;
					}
					ToolUtilities.sleep(GUDConst.RMI_FAIL_RETRY_INTERVAL);
				}
				else
				{
					ToolUtilities.error(LOG, "Failed to allocate job to agent : " + sMsg);
					throw networkExp;
				}
			}
		}
	}

	/**
	 * Same allocation loop as allocAgentExecute, with the agent taken from the pool; the chosen
	 * worker's identity is put into RC under $AgentInfo$ before executePSMJob runs with the pool's
	 * dependent job, and any call failure is wrapped with the agent name and port.
	 */
	public ServerRPCIntf allocAgentExecutePSMJob(DCorePool corePool, DCoreRoot flow, TRuntimeContext RC) throws Exception
	{
		WorkerCaller wkCaller = allocWorker(corePool.getAgent());
		while (wkCaller != null)
		{
			String sAgentRDN = wkCaller.getAgentRDN();
			WorkerCtrlIntf workerIntf = wkCaller.worker;
			int iPort = wkCaller.getWorkerRmi();
			try
			{
				_lock.startRunning(sAgentRDN, iPort);
			}
			catch (Exception exp)
			{
				wkCaller = allocWorker(corePool.getAgent());
				continue;
			}
			try
			{
				RC.putGlobalParam("$AgentInfo$", getWorkerInfo(wkCaller));
				return (ServerRPCIntf) workerIntf.remoteCallFunction("executePSMJob", new Object[]
					{ flow, RC, corePool.getDependJob() });
			}
			catch (Throwable exp)
			{
				throw new Exception(SrvRes.getString("Failed to allocate agent to run PSM job") + " : " + wkCaller.getAgentName() + ":" + wkCaller.getWorkerRmi(), exp);
			}
			finally
			{
				_lock.endRunning(sAgentRDN, iPort);
			}
		}
		return null;
	}

	/**
	 * A null caller stands for running inside this process and gets the internal-process info.
	 */
	public static AgentRuntimeInfo getWorkerInfo(WorkerCaller caller)
	{
		if (caller == null)
		{
			return AgentRuntimeInfo.getInternalProcessWorkerInfo();
		}
		AgentRuntimeInfo info = new AgentRuntimeInfo();
		info.setAgentRDN(caller.getAgentRDN());
		info.setAgentName(caller.getAgentName());
		info.setIP(caller.getAgentIP());
		info.setRmiPort(caller.getWorkerRmi());
		return info;
	}

	/**
	 * Agents with no guardian interface or a failed ping are skipped without recording an error;
	 * only failures of single worker queries and of the local DFlowDB query are collected.
	 */
	public Map<String, DFlowRunRecord> queryRunLogFromAgent(Collection<String> pools, long opTime) throws Exception
	{
		Map<String, DFlowRunRecord> mapRet = new TreeMap<String, DFlowRunRecord>();
		List<DFlowRunRecord> lstTotal = new ArrayList<DFlowRunRecord>();
		List<AgentMO> lstAgt = getAllDeamons();
		if (ToolUtilities.isObjectEmpty(lstAgt))
		{
			return mapRet;
		}
		String sMsg = SrvRes.getString("Failed to query run log from agent");
		MultipleException exp = new MultipleException(sMsg);
		for (AgentMO agt : lstAgt)
		{
			GuardianIntf agtIntf = this.getAgentIntf(agt.getRDN());
			if (agtIntf == null)
			{
				continue;
			}
			try
			{
				agtIntf.ping();
			}
			catch (RemoteException rmtExp)
			{
				continue;
			}
			List<WorkerStatus> lstWS = this.getWorkerStatus(agt.getRDN(), false);
			if (ToolUtilities.isObjectEmpty(lstWS))
			{
				continue;
			}
			for (WorkerStatus ws : lstWS)
			{
				if (ws.isConnected() == false)
				{
					continue;
				}
				try
				{
					WorkerCtrlIntf wkIntf = agtIntf.prepareCallWorker(ws.getWorkerMO().getRmiPort());
					List<DFlowRunRecord> oneList = (List<DFlowRunRecord>) wkIntf.remoteCallFunction("queryLastRecord", new Object[]
						{ pools, opTime });
					if (oneList != null)
					{
						for (DFlowRunRecord rcd : oneList)
						{
							// Records are tagged with the agent name and the worker port as text,
							// e.g. port 9001 gives "9001"; local records keep their own values.
							rcd.setAgent(agt.getName());
							rcd.setWorker("" + ws.getWorkerMO().getRmiPort());
						}
						lstTotal.addAll(oneList);
					}
				}
				catch (Throwable err)
				{
					exp.addException(new Exception(sMsg + " : " + ws.getAgentName() + ":" + ws.getRmiPort(), err));
				}
			}
		}
		try
		{
			List<DFlowRunRecord> localList = DFlowDB.getInstance().queryLastRecord(pools, opTime);
			if (localList != null)
			{
				lstTotal.addAll(localList);
			}
		}
		catch (Throwable err)
		{
			exp.addException(new Exception(sMsg + " : localhost", err));
		}
		// The combined exception is thrown only when something failed and nothing was collected;
		// with partial results the failures are dropped.
		if (exp.hasChildException() && ToolUtilities.isObjectEmpty(lstTotal))
		{
			throw exp;
		}
		// Keeps the newest record per pool RDN: records created at 100 and 250 for one pool leave
		// the 250 one, and equal times keep the one seen first. The TreeMap orders the result by
		// pool RDN.
		for (DFlowRunRecord rcd : lstTotal)
		{
			if (mapRet.containsKey(rcd.getPoolRDN()) == false)
			{
				mapRet.put(rcd.getPoolRDN(), rcd);
				continue;
			}
			DFlowRunRecord orgRcd = mapRet.get(rcd.getPoolRDN());
			if (rcd.getCreateTime() > orgRcd.getCreateTime())
			{
				mapRet.put(rcd.getPoolRDN(), rcd);
			}
		}
		return mapRet;
	}

}
