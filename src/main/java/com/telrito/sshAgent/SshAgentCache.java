/*
 * Keeps the server-side registry of SSH agents in two maps, each with its own lock: RDN to a
 * mutable connection record, and RDN to a status snapshot. Agents report in through pingByAgent. A
 * single background thread, started from the singleton constructor, queues a pooled ping task per
 * agent every ping interval. Each task checks connection age, agent version and lock state, and
 * may mark the agent disconnected, queue a rebuild, auto-disable it or restart it. Install,
 * restart, shutdown and removal all take a per-RDN install lock, and ping tasks skip an agent
 * while that lock is held or a rebuild is queued.
 */
package com.telrito.sshAgent;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.client.util.CmnEvent.CmnThreadPoolEx;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ReleaseInfoParser;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.microService.MsHelper;
import com.telrito.gardian.AgentSysInfo;
import com.telrito.gardian.GUDConst;
import com.telrito.model.exception.McException;

import java.net.ConnectException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class SshAgentCache {

    /**
     * Logging category used by every log call in this class and by CacheRefreshThread.
     */
    public static final String LOG = "Agent Cache";
    /**
     * Guards agentMap. getCachedAGTS can take this lock while already holding _lockAgtsCache
     * (through realgetAllAgentStatus), so code holding this lock should not then take the status
     * lock.
     */
    ReentrantLock _lockMap = new ReentrantLock();
    /**
     * Keyed by agent RDN; the TreeMap keeps iteration sorted by RDN, which fixes the order
     * returned by getAgentMos, getAgentPair and the ping loop.
     */
    private Map<String, SshAgentPair> agentMap = new TreeMap<>();
    /**
     * Created lazily by getInstance; creating it also starts the never-ending ping thread.
     */
    static SshAgentCache instance = null;
    SshAgentLock _agentLock = new SshAgentLock();

    /**
     * Runs only through getInstance; the ping thread starts here, so each instance would run its
     * own ping loop.
     */
    private SshAgentCache() {
        initUpdateCacheThread();
        startMainPingThread();
    }

    /**
     * Synchronized so concurrent first calls build one instance and start one ping thread.
     */
    public static synchronized SshAgentCache getInstance() {
        if (instance == null) {
            instance = new SshAgentCache();
        }
        return instance;
    }

    /**
     * Milliseconds without an agent ping before isOnTimeRestart turns true; configurable, default
     * 600000 (ten minutes).
     */
    public long getRestartDelay() {
        return MppContext.getLong("com.telrito.agent.auto.restart.delay", 600000L);
    }

    /**
     * Mutable per-agent record holding the managed object, the remote interface, the last message
     * and error, the connection flag, the consecutive ping-fail count, the reported version and
     * the time of the last agent ping. The cache stores one per RDN. getAgentPair(rdn) hands out
     * the stored instance, while update() replaces the stored instance with a copy.
     */
    public class SshAgentPair {

        private SshAgentMO agent;
        private SshAgentIntf agentIntf;
        private volatile String _msg;
        private Throwable _error;
        private volatile boolean _connected = false;
        /**
         * Hidden pairs are left out of getVisibleAgentMo only; every other listing includes them.
         */
        private boolean visible = true;
        /**
         * Counter raised by increasePingFailTime and set back to 0 whenever the pair becomes
         * connected.
         */
        private volatile int _pingFailTime = 0;
        private volatile String _version = "";
        /**
         * Starts 30 s short of the restart threshold. With the default 600000 ms delay the start
         * value is now − 570000, so isPingExpired (default 31000 ms) is true at once, but
         * isOnTimeRestart becomes true only if no ping arrives within 30 s of creation.
         */
        private volatile long _lastPingByAgentTime = System.currentTimeMillis() - getRestartDelay() + 30 * 1000;


        public SshAgentPair() {
            
        }
        
        public SshAgentPair(SshAgentPair pair) {
            this(pair, true);
        }

        /**
         * Copies every field except _msg, and copies the error only when includeError is true.
         * setConnected runs before the fail count is copied, so the source's count wins even for a
         * connected pair.
         */
        public SshAgentPair(SshAgentPair pair, boolean includeError) {
            this(pair.agent, pair.agentIntf, pair.visible);
            this.setConnected(pair.isConnected());
            if (includeError)
                this.setError(pair.getError());
            this._pingFailTime = pair._pingFailTime;
            this._version = pair._version;
            this._lastPingByAgentTime = pair._lastPingByAgentTime;
        }

        /**
         * Starts disconnected with no error; unlike setAgentIntf, this does not derive the
         * connection flag from rmiIntf.
         */
        public SshAgentPair(SshAgentMO agentMo, SshAgentIntf rmiIntf, boolean visible) {
            this.agent = agentMo;
            this.agentIntf = rmiIntf;
            this.visible = visible;
        }

        public boolean isVisible() {
            return this.visible;
        }

        public synchronized void setAgentMO(SshAgentMO agent) {
            this.agent = agent;
        }

        public SshAgentMO getAgentMO() {
            return agent;
        }

        public SshAgentIntf getAgentIntf() {
            return agentIntf;
        }

        /**
         * A null interface marks the pair disconnected; a non-null one marks it connected and
         * clears the ping-fail count.
         */
        public synchronized void setAgentIntf(SshAgentIntf rmiIntf) {
            this.agentIntf = rmiIntf;
            this.setConnected(agentIntf != null);
        }

        public synchronized Throwable getError() {
            return _error;
        }

        /**
         * Errors that ToolUtilities reports as not serializable are replaced by the result of
         * convertException2Remote before being stored.
         */
        public synchronized void setError(Throwable error) {
            if (!ToolUtilities.isObjectSerializable(error)) {
                error = ToolUtilities.convertException2Remote(error);
            }
            this._error = error;
        }

        public boolean isConnected() {
            return _connected;
        }

        /**
         * Only a change to true resets the ping-fail count; setting false leaves the count as it
         * is.
         */
        public void setConnected(boolean connected) {
            this._connected = connected;
            if (connected) {
                this.resetPingFailTime();
            }
        }

        public String getVersion() {
            return _version;
        }

        public void setVersion(String _version) {
            this._version = _version;
        }

        public String getAgentRDN() {
            return agent.getRDN();
        }

        public String getAgentIP() {
            return agent.getIPAddr();
        }

        public String getAgentName() {
            return agent.getName();
        }

        public SshAgentMO getAgent() {
            return agent;
        }

        public int getPingFailTime() {
            return _pingFailTime;
        }

        public void setPingFailTime(int _pingFailTime) {
            this._pingFailTime = _pingFailTime;
        }

        public void resetPingFailTime() {
            this._pingFailTime = 0;
        }

        /**
         * True once the last agent ping is older than the configurable timeout (default 31000 ms).
         * After resetPingByAgentTime stores -1, it is true at once.
         */
        public boolean isPingExpired() {
            return System.currentTimeMillis() - _lastPingByAgentTime > MppContext.getLong("com.telrito.agent.ping.fail.timeout", 31000L);
        }
        
        public boolean isOnTimeRestart() {
            return System.currentTimeMillis() - _lastPingByAgentTime > getRestartDelay();
        }

        public long getLastPingByAgentTime() {
            return _lastPingByAgentTime;
        }

        public void updatePingByAgentTime() {
            setPingByAgentTime(System.currentTimeMillis());
        }

        public void setPingByAgentTime(long lastPingByAgentTime) {
            this._lastPingByAgentTime = lastPingByAgentTime;
        }

        /**
         * -1 makes both isPingExpired and isOnTimeRestart report the agent as overdue.
         */
        public void resetPingByAgentTime() {
            this._lastPingByAgentTime = -1;
        }

        public int increasePingFailTime() {
            return ++this._pingFailTime;
        }

        public SshAgentPair clone() {
            SshAgentPair o = new SshAgentPair(this);
            return o;
        }

        public SshAgentPair clone(boolean includeError) {
            SshAgentPair o = new SshAgentPair(this, includeError);
            return o;
        }

        public String getMsg() {
            return _msg;
        }

        public void setMsg(String _msg) {
            this._msg = _msg;
        }
    }


    /**
     * Stores a clone of the MO. If a pair already exists, it keeps its interface, state and
     * visibility (the visible argument is ignored) and only receives the new MO.
     */
    public SshAgentPair add(SshAgentMO agent, boolean visible) {
        agent = (SshAgentMO) agent.clone();
        SshAgentPair pair = null;
        this._lockMap.lock();
        try {
            pair = agentMap.get(agent.getRDN());
            if (pair == null) {
                pair = new SshAgentPair(agent, null, visible);
                agentMap.put(agent.getRDN(), pair);
            }
            pair.agent = agent;
            // The clone is also pushed to SshAgentMO's DCache while the map lock is held.
            SshAgentMO.updateDCacheMo(agent);
        } finally {
            this._lockMap.unlock();
        }
        // Runs after unlocking, so it takes only _lockAgtsCache. The fresh default status replaces
        // any cached status for this RDN.
        SshAgentStatus dftstaus = new SshAgentStatus();
        dftstaus.setAgent(agent);
        this.updateAgentStatus(dftstaus);
        return pair;
    }

    public SshAgentPair add(SshAgentMO agent) {
        return add(agent, true);
    }

    /**
     * Removes the RDN from the agent map, then from the status cache, then from SshAgentMO's
     * DCache; an unknown RDN simply finds nothing in the maps.
     */
    public void remove(String agentRDN) {
        this._lockMap.lock();
        try {
            agentMap.remove(agentRDN);
        } finally {
            this._lockMap.unlock();
        }
        this.removeStatusCache(agentRDN);
        SshAgentMO.removeDCache(agentRDN);
    }

    /**
     * Puts the given MO, without cloning it (unlike add), into the stored pair and the cached
     * status when they exist. The DCache entry is updated even for an unknown RDN. The two locks
     * are taken one after the other, never nested.
     */
    public void updateCachedMo(SshAgentMO agent) {
        this._lockMap.lock();
        try {
            SshAgentPair pair = agentMap.get(agent.getRDN());
            if (pair != null)
                pair.setAgentMO(agent);
            SshAgentMO.updateDCacheMo(agent);
        } finally {
            this._lockMap.unlock();
        }
        this._lockAgtsCache.lock();
        try {
            SshAgentStatus sts = this.getStatusCache().get(agent.getRDN());
            if (sts != null) {
                sts.setAgent(agent);
            }
        } finally {
            this._lockAgtsCache.unlock();
        }
    }

    /**
     * Handles an agent's ping. Unless the RDN is unmanaged or locked for install, it builds a
     * connected copy carrying the new interface, version, message and ping time. It writes that
     * copy back through update(), which keeps the stored MO, and replaces the cached status with
     * one built from the agent's system info. The server machine key is returned in every case.
     */
    public String pingByAgent(String sAgtRDN, SshAgentIntf agtIntf, AgentSysInfo agtSys) {
        SshAgentPair orgPair = this.getAgentPair(sAgtRDN);
        if (orgPair != null && !this.isLockedForInstall(sAgtRDN)) {
            // Changes go to a copy; the stored pair is replaced only by update() below.
            orgPair = orgPair.clone();
            orgPair.setConnected(true);
            orgPair.setAgentIntf(agtIntf);
            if (agtSys != null) {
                orgPair.setVersion(agtSys.getVersion());
            }
            orgPair.setMsg(SrvRes.getString("Ping by agent") + " : " + ToolUtilities.time2String(System.currentTimeMillis()));
            orgPair.setPingByAgentTime(System.currentTimeMillis());
            orgPair.resetPingFailTime();
            this.update(orgPair);
            SshAgentStatus status = new SshAgentStatus();
            status.setConnected(orgPair.isConnected());
            status.setMsg(orgPair.getMsg());
            status.setAgent(this.getAgentMO(sAgtRDN));
            if (agtSys != null) {
                status.setLoading(agtSys.getLoading());
                status.setAgentStartTime(agtSys.getProcStartTime());
                status.setAgentSysInfo(agtSys);
            }
            this.updateAgentStatus(status);
        }
        return SshMasterMgr.getInstance().getMachineKey();
    }

    /**
     * Replaces the stored pair with a copy of the argument, including its error, but keeps the
     * stored MO. Unknown RDNs are ignored, so update never adds an agent.
     */
    public void update(SshAgentPair pair) {
        this._lockMap.lock();
        try {
            SshAgentPair orgPair = agentMap.get(pair.getAgentRDN());
            if (orgPair != null) {
                SshAgentPair newPair = pair.clone();
                newPair.setAgentMO(orgPair.getAgentMO());
                this.agentMap.remove(pair.getAgentRDN());
                this.agentMap.put(pair.getAgentRDN(), newPair);
            }
        } finally {
            this._lockMap.unlock();
        }
    }

    // Calls the named method reflectively on the cached pair while holding the map lock
    public Object safeUpdatePair(String agentRDN, String funcName, Object... params) {
        // Returns null for an unknown RDN, so the wrappers that unbox the result to boolean or
        // long need a managed RDN. A failed call goes to ToolUtilities.throwRuntimeException; the
        // final return null is reached only if that helper returns normally.
        _lockMap.lock();
        try {
            SshAgentPair orgPair = this.agentMap.get(agentRDN);
            if (orgPair == null) {
                return null;
            }

            // The method runs on the stored pair itself, so the change is seen by every holder of
            // that pair reference.
            return ToolUtilities.callFunction(orgPair, funcName, params);
        } catch (Throwable exp) {
            ToolUtilities.throwRuntimeException(exp);
        } finally {
            _lockMap.unlock();
        }
        return null;
    }

    /**
     * The message, error and connected wrappers also refresh the cached status from the pair; the
     * ping-time, interface and getter wrappers do not.
     */
    public void updateMessage(String agentRDN, String sMessage) {
        this.safeUpdatePair(agentRDN, "setMsg", sMessage);
        this.updateAgentStatusByPair(agentRDN);
    }

    public void setError(String agentRDN, Throwable err) {
        this.safeUpdatePair(agentRDN, "setError", err);
        this.updateAgentStatusByPair(agentRDN);
    }

    public void updatePingByAgentTime(String agentRDN) {
        this.safeUpdatePair(agentRDN, "updatePingByAgentTime");
    }

    public void resetPingByAgentTime(String agentRDN) {
        this.safeUpdatePair(agentRDN, "resetPingByAgentTime");
    }

    /**
     * The null result for an unknown RDN cannot be unboxed to long, so this needs a managed agent,
     * as do the boolean getters below.
     */
    public long getLastPingByAgentTime(String agentRDN) {
        return (Long) this.safeUpdatePair(agentRDN, "getLastPingByAgentTime");
    }

    public void setConnected(String agentRDN, boolean connected) {
        this.safeUpdatePair(agentRDN, "setConnected", connected);
        this.updateAgentStatusByPair(agentRDN);
    }

    public void setAgentIntf(String agentRDN, SshAgentIntf intf) {
        this.safeUpdatePair(agentRDN, "setAgentIntf", intf);
    }

    public String getVersion(String agentRDN) {
        return (String) this.safeUpdatePair(agentRDN, "getVersion");
    }

    public boolean isConnected(String agentRDN) {
        return (Boolean) this.safeUpdatePair(agentRDN, "isConnected");
    }

    public boolean isPingExpired(String agentRDN) {
        return (Boolean) this.safeUpdatePair(agentRDN, "isPingExpired");
    }

    public boolean isOnTimeRestart(String agentRDN) {
        return (Boolean) this.safeUpdatePair(agentRDN, "isOnTimeRestart");
    }

    /**
     * Empties only the agent map; the status cache and DCache keep their entries.
     */
    public void clearCache() {
        this._lockMap.lock();
        try {
            this.agentMap.clear();
        } finally {
            this._lockMap.unlock();
        }
    }


    /**
     * Guards _agtsCache. Being reentrant lets these methods call one another while already holding
     * it, e.g. updateAgentStatus → putAgentStatus2Cache → getStatusCache.
     */
    ReentrantLock _lockAgtsCache = new ReentrantLock();
    /**
     * Null until first use. getCachedAGTS fills it with a live poll, getStatusCache with an empty
     * TreeMap, and updateCachedAGTS replaces it wholesale.
     */
    protected Map<String, SshAgentStatus> _agtsCache = null;


    /**
     * On the first call it polls every agent live through realgetAllAgentStatus while holding the
     * lock. Later calls return a new list of the cached statuses, so callers may reorder the list,
     * but the status objects themselves are shared.
     */
    protected List<SshAgentStatus> getCachedAGTS() {
        _lockAgtsCache.lock();
        try {
            if (this._agtsCache == null) {
                this._agtsCache = this.realgetAllAgentStatus();
            }
            return new ArrayList<>(this._agtsCache.values());
        } finally {
            _lockAgtsCache.unlock();
        }
    }

    /**
     * Returns the live map, not a copy. The lock is released on return, so callers that read or
     * change the map hold _lockAgtsCache themselves, as the methods below do.
     */
    protected Map<String, SshAgentStatus> getStatusCache() {
        _lockAgtsCache.lock();
        try {
            if (this._agtsCache == null) {
                this._agtsCache = new TreeMap<>();
            }
            return this._agtsCache;
        } finally {
            _lockAgtsCache.unlock();
        }
    }

    protected void putAgentStatus2Cache(SshAgentStatus agtStatus) {
        _lockAgtsCache.lock();
        try {
            this.getStatusCache().put(agtStatus.getAgent().getRDN(), agtStatus);
        } finally {
            _lockAgtsCache.unlock();
        }
    }

    /**
     * The key is the status's agent RDN, so the agent must be set before this call; an existing
     * status for that RDN is replaced.
     */
    protected void updateAgentStatus(SshAgentStatus agtStatus) {
        _lockAgtsCache.lock();
        try {
            putAgentStatus2Cache(agtStatus);
        } finally {
            _lockAgtsCache.unlock();
        }
    }

    /**
     * Copies the message, error and connection flag from the stored pair onto the cached status
     * for the RDN. When the agent is disconnected it also clears the system info, sets the start
     * time to -1 and the load to 0. Returns null and does nothing for an unmanaged RDN. The
     * removal and re-insert happen under one lock hold, so readers never see the entry missing.
     */
    protected SshAgentStatus updateAgentStatusByPair(String agtRDN) {
        SshAgentPair pair = this.getAgentPair(agtRDN);
        if (pair == null) {
            return null;
        }
        _lockAgtsCache.lock();
        try {
            SshAgentStatus s = this.removeStatusCache(agtRDN);
            s.setConnected(pair.isConnected());
            s.setMsg(pair.getMsg());
            s.setError(pair.getError());
            if (!pair.isConnected()) {
                s.setAgentSysInfo(null);
                s.setAgentStartTime(-1);
                s.setLoading(0);
            }
            putAgentStatus2Cache(s);
            return s;
        } finally {
            _lockAgtsCache.unlock();
        }
    }

    /**
     * Does not create the map; returns null when nothing is cached yet or the RDN has no status.
     */
    protected SshAgentStatus removeStatusCache(String srdn) {
        _lockAgtsCache.lock();
        try {
            if (this._agtsCache == null) {
                return null;
            }

            return this._agtsCache.remove(srdn);
        } finally {
            _lockAgtsCache.unlock();
        }
    }


    /**
     * The given map becomes the snapshot itself and is changed in place afterwards. Statuses put
     * into the previous map while the poll ran are dropped with it.
     */
    protected void updateCachedAGTS(Map<String, SshAgentStatus> lstAgts) {
        _lockAgtsCache.lock();
        try {
            this._agtsCache = lstAgts;
        } finally {
            _lockAgtsCache.unlock();
        }
    }

    /**
     * Empty here; it runs from the constructor before the ping thread starts.
     */
    protected void initUpdateCacheThread() {
    }

    public List<SshAgentStatus> getAllAgentStatus() {
        return this.getCachedAGTS();
    }

    /**
     * Builds a fresh RDN-sorted map by calling realGetAgentStatus for each agent in turn. Each
     * agent with an interface is queried for getAgentSysInfo, so the time taken grows with the
     * number of connected agents.
     */
    public Map<String, SshAgentStatus> realgetAllAgentStatus() {
        Map<String, SshAgentStatus> mapAgtStts = new TreeMap<>();
        List<SshAgentMO> allAgts = getAgentMos();
        for (SshAgentMO agt : allAgts) {
            mapAgtStts.put(agt.getRDN(), realGetAgentStatus(agt.getRDN()));
        }
        return mapAgtStts;
    }

    /**
     * Shuffles the fresh list returned by getCachedAGTS, so the cache's own order is untouched.
     */
    public List<SshAgentStatus> getAllAgentStatus_Random() throws McException {
        List<SshAgentStatus> lst = this.getCachedAGTS();
        Collections.shuffle(lst);
        return lst;
    }


    public SshAgentStatus getCachedStatus(String agentRdn) {
        _lockAgtsCache.lock();
        try {
            return this.getStatusCache().get(agentRdn);
        } finally {
            _lockAgtsCache.unlock();
        }
    }

    /**
     * Holds the status lock across the lookup and the increment so the status cannot be swapped
     * out in between; unknown RDNs are ignored.
     */
    public void increaseVirutalLoading(String agtRdn) {
        _lockAgtsCache.lock();
        try {
            SshAgentStatus as = getCachedStatus(agtRdn);
            if (as != null) {
                as.increaseVirtualLoading();
            }
        } finally {
            _lockAgtsCache.unlock();
        }
    }

    /**
     * Starts from disconnected, no error and zero load, then copies the message, connection flag
     * and error from the pair. An unmanaged RDN yields a null agent and a "not managed" error.
     * With an interface it asks for system info (load, start time), or only the load when the
     * system info is null. Any exception becomes the status error, with connected set to false.
     */
    public SshAgentStatus realGetAgentStatus(String agentRdn) {
        SshAgentStatus status = new SshAgentStatus();
        status.setConnected(false);
        status.setError(null);
        status.setLoading(0);
        try {
            status.setAgent(this.getAgentMO(agentRdn));
            SshAgentPair agtPair = this.getAgentPair(agentRdn);
            if (agtPair == null) {
                status.setError(new Exception(SrvRes.getString("Agent is not managed by server")));
                return status;
            }
            status.setMsg(agtPair.getMsg());
            SshAgentIntf intf = agtPair.getAgentIntf();
            status.setConnected(agtPair.isConnected());
            status.setError(agtPair.getError());
            // Without an interface the status holds pair data only, and the load stays 0.
            if (intf == null) {
                return status;
            }
            AgentSysInfo agtSys = intf.getAgentSysInfo();
            if (agtSys != null) {
                status.setLoading(agtSys.getLoading());
                status.setAgentStartTime(agtSys.getProcStartTime());
                status.setAgentSysInfo(agtSys);
            } else {
                status.setLoading(intf.getLoading());
            }
        } catch (Throwable exp) {
            exp.printStackTrace();
            status.setError(exp);
            status.setConnected(false);
        }
        return status;
    }

    /**
     * Leaves out the server-process agent and sorts the rest by name with
     * ToolUtilities.compareString.
     */
    public List<SshAgentMO> getSelectableSshAgents() {
        this._lockMap.lock();
        try {
            List<SshAgentMO> result = new ArrayList<>();
            for (Map.Entry<String, SshAgentPair> entry : agentMap.entrySet()) {
                if (entry.getValue().agent.isServerProcess()) {
                    continue;
                }
                result.add(entry.getValue().agent);
            }
            Collections.sort(result, new Comparator<SshAgentMO>() {
                public int compare(SshAgentMO o1, SshAgentMO o2) {
                    if (o1 == null || o2 == null)
                        return ToolUtilities.compareObject(o1, o2);
                    return ToolUtilities.compareString(o1.getName(), o2.getName());
                }
            });
            return result;
        } finally {
            this._lockMap.unlock();
        }
    }

    /**
     * Uses the same server-process filter as getSelectableSshAgents, so the count equals that
     * list's size.
     */
    public int getUserAgentCount()
    {
        this._lockMap.lock();
        try
        {
            int iCnt = 0;
            List<SshAgentMO> result = new ArrayList<>();
            for (Map.Entry<String, SshAgentPair> entry : agentMap.entrySet())
            {
                if (entry.getValue().agent.isServerProcess())
                {
                    continue;
                }
                iCnt++;
            }
            return iCnt;
        }
        finally
        {
            this._lockMap.unlock();
        }
    }

    /**
     * Returns references to the stored MOs in RDN order, not copies.
     */
    public List<SshAgentMO> getAgentMos() {
        this._lockMap.lock();
        try {
            List<SshAgentMO> result = new ArrayList<>();
            for (Map.Entry<String, SshAgentPair> entry : agentMap.entrySet()) {
                result.add(entry.getValue().agent);
            }
            return result;
        } finally {
            this._lockMap.unlock();
        }
    }

    public List<SshAgentMO> getVisibleAgentMo() {
        this._lockMap.lock();
        try {
            List<SshAgentMO> result = new ArrayList<>();
            for (Map.Entry<String, SshAgentPair> entry : agentMap.entrySet()) {
                if (entry.getValue().visible) {
                    result.add(entry.getValue().agent);
                }
            }
            return result;
        } finally {
            this._lockMap.unlock();
        }
    }

    /**
     * Copies are made under the lock, so the list is a consistent snapshot. Changing the copies
     * does not reach the cache unless one is passed to update(); the MO references are shared.
     */
    public List<SshAgentPair> getAgentPair() {
        this._lockMap.lock();
        try {
            List<SshAgentPair> pairs = new ArrayList<>();
            for (SshAgentPair pair : this.agentMap.values()) {
                pairs.add(new SshAgentPair(pair));
            }
            return pairs;
        } finally {
            this._lockMap.unlock();
        }
    }

    /**
     * Each copy goes to the end or the front with even odds (5 of the 10 values of
     * (int)(random*10) are even). For A,B,C, sending B to the front and C to the end gives B,A,C.
     */
    public List<SshAgentPair> getAgentPair_Random() {
        this._lockMap.lock();
        try {
            List<SshAgentPair> pairs = new ArrayList<>();
            for (SshAgentPair pair : this.agentMap.values()) {
                if ((int) (Math.random() * 10) % 2 == 0) {
                    pairs.add(new SshAgentPair(pair));
                } else {
                    pairs.add(0, new SshAgentPair(pair));
                }
            }
            return pairs;
        } finally {
            this._lockMap.unlock();
        }
    }

    /**
     * Returns the stored pair itself, not a copy; to change it under the lock, use safeUpdatePair
     * or update.
     */
    public SshAgentPair getAgentPair(String rdn) {
        this._lockMap.lock();
        try {
            return this.agentMap.get(rdn);
        } finally {
            this._lockMap.unlock();
        }
    }

    public SshAgentMO getAgentMO(String id) {
        this._lockMap.lock();
        try {
            SshAgentPair pair = this.agentMap.get(id);
            if (pair == null) {
                return null;
            }
            return pair.agent;
        } finally {
            this._lockMap.unlock();
        }
    }

    /**
     * Linear scan by exact name; when names repeat, the first match in RDN order wins. The return
     * inside try still releases the lock through finally.
     */
    public SshAgentMO getAgentByName(String name) {
        this._lockMap.lock();
        try {
            for (Map.Entry<String, SshAgentPair> entry : agentMap.entrySet()) {
                SshAgentMO agent = entry.getValue().getAgentMO();
                if (agent.getName().equals(name)) {
                    return agent;
                }
            }
        } finally {
            this._lockMap.unlock();
        }
        return null;
    }

    public SshAgentIntf getAgentIntf(String rdn) {
        SshAgentPair pair = this.getAgentPair(rdn);
        if (pair == null) {
            return null;
        }
        return pair.getAgentIntf();
    }

    /**
     * Prints a blank line to stdout before logging.
     */
    public static void info(String s) {
        System.out.println();
        ToolUtilities.info(LOG, s);
    }

    /**
     * Per-RDN install lock. While it is held, agent pings are ignored and ping tasks skip the
     * agent.
     */
    StringLock _installLock = new StringLock();

    public boolean isLockedForInstall(String rdn) {
        return this._installLock.isLocked(rdn);
    }

    /**
     * Waits up to 15 s for the RDN lock and returns false on timeout instead of throwing.
     * AgentDeployTool.aquireQuitWait is called first, and cancelQuitWait afterwards whatever the
     * outcome.
     */
    public boolean tryLockForInstall(String rdn) {
        AgentDeployTool.aquireQuitWait(rdn, "Try rebuild agent");
        try {
            this._installLock.lockDN(rdn, 15 * 1000);
            return true;
        } catch (TimeoutException timeout) {
            return false;
        } finally {
            AgentDeployTool.cancelQuitWait(rdn);
        }
    }

    public void unlockInstall(String rdn) {
        this._installLock.unlockIfExist(rdn);
    }

    /**
     * Returns silently for agents neither local nor deployed by SSH, or when the install lock is
     * not free within 15 s. Under the lock it stops and removes the old files, where a failure is
     * only recorded. It then deploys and, unless the agent is disabled, starts it; a deploy or
     * start failure is recorded and rethrown. Refreshing the ping time before and after restarts
     * the clock that isPingExpired and isOnTimeRestart measure.
     */
    public void installAndStartup(SshAgentMO agtMo, boolean clearFailTime) throws Exception {
        if (!agtMo.isLocalHost()
                && !agtMo.isDeployBySsh()) {
            return; // 远程代理不安装
        }
        if (!tryLockForInstall(agtMo.getRDN())) {
            return;
        }
        try {
            this.updatePingByAgentTime(agtMo.getRDN());
            ToolUtilities.warning(LOG, "Prepare to auto install and start agent now : " + agtMo.getNameText());
            this.getInstance().updateMessage(agtMo.getRDN(), SrvRes.getString("Prepare to deploy agent") + " ...");
            try {
                info("Stop and remove agent : " + agtMo.getName());
                this.getInstance().updateMessage(agtMo.getRDN(), SrvRes.getString("Stop and delete agent files") + " ....... ");
                AgentDeployTool.stopAndRemove(agtMo);
            } catch (Throwable depErr) {
                ToolUtilities.error(LOG, "Failed to stop and remove agent : " + agtMo.getNameText(), depErr);
                this.setError(agtMo.getRDN(), depErr);
                this.updateMessage(agtMo.getRDN(), SrvRes.getString("Failed to stop and remove agent"));
            }
            try {
                info("Deploy agent : " + agtMo.getName());
                this.getInstance().updateMessage(agtMo.getRDN(), SrvRes.getString("Deploying agent files") + " ....... ");
                AgentDeployTool.deployAgent(agtMo);
                this.updateMessage(agtMo.getRDN(), SrvRes.getString("Succed to deploy agent"));
                if (!agtMo.isDisabled()) {
                    this.getInstance().updateMessage(agtMo.getRDN(), SrvRes.getString("Try to starting agent") + " ....... ");
                    AgentDeployTool.startAgent(agtMo);
                }
            } catch (Throwable depErr) {
                ToolUtilities.error(LOG, "Failed to deploy and start agent : " + agtMo.getNameText(), depErr);
                this.setError(agtMo.getRDN(), depErr);
                this.updateMessage(agtMo.getRDN(), SrvRes.getString("Failed to deploy and start agent"));
                ToolUtilities.throwException(depErr);
            }
        } finally {
            // A failure here is only logged, so the install lock is still released below.
            try {
                this.updatePingByAgentTime(agtMo.getRDN());
            } catch (Throwable err) {
                ToolUtilities.fatal(LOG, err);
            }
            unlockInstall(agtMo.getRDN());
        }
    }

    /**
     * Restarts with a 10 s timeout; errors are logged, not propagated.
     */
    public void tryRestart(SshAgentMO agtMo) {
        try {
            this.restartAgent(agtMo.getRDN(), 10 * 1000);
        } catch (Exception exp) {
            ToolUtilities.error(LOG, exp);
        }
    }

    /**
     * Polls for the install lock every 100 ms, and each attempt can itself wait 15 s. With timeout
     * 10000, one failed 15 s attempt already exceeds it and throws. The agent leaves the cache
     * only if stopAndRemove succeeds.
     */
    public void stopAndRemoveAgent(String agtRDN, long timeout) throws TimeoutException, Exception {
        SshAgentPair pair = this.getAgentPair(agtRDN);
        if (pair == null) {
            throw new Exception("Allocated agent does not exist");
        }
        long lTime = System.currentTimeMillis();
        while (!tryLockForInstall(pair.getAgentRDN())) {
            if (System.currentTimeMillis() - lTime > timeout) {
                throw new TimeoutException(SrvRes.getString("Agent is locked by other operation, please wait a moment"));
            }
            ToolUtilities.sleep(100);
        }
        try {
            AgentDeployTool.stopAndRemove(pair.getAgentMO());
            this.remove(agtRDN);
        } finally {
            this.unlockInstall(pair.getAgentRDN());
        }
    }

    /**
     * Same lock wait as stopAndRemoveAgent. On success it drops any queued rebuild, refreshes the
     * ping time, stores the new interface and marks the agent connected. On failure it records the
     * error and message, then rethrows. Agents neither local nor SSH-deployed return without
     * action.
     */
    public void restartAgent(String agtRDN, long timeout) throws Exception {
        SshAgentMO agtMo = this.getAgentMO(agtRDN);
        if (agtMo == null) {
            throw new Exception("Allocated agent does not exist");
        }
        if (!agtMo.isLocalHost()
                && !agtMo.isDeployBySsh()) {
            return; // 远程代理不安装
        }
        long lTime = System.currentTimeMillis();
        SshAgentIntf agtIntf = null;
        while (!tryLockForInstall(agtRDN)) {
            if (System.currentTimeMillis() - lTime > timeout) {
                throw new TimeoutException(SrvRes.getString("Agent is locked by other operation, please wait a moment"));
            }
            ToolUtilities.sleep(100);
        }
        try {
            this.getInstance().updateMessage(agtRDN, SrvRes.getString("Try to start agent") + " ...");
            agtIntf = AgentDeployTool.restartAgent(agtMo, timeout);
            this.getInstance().updateMessage(agtRDN, SrvRes.getString("Succed to start agent"));
            this.removeFromRebuildPool(agtRDN);

            this.updatePingByAgentTime(agtRDN);
            this.setAgentIntf(agtRDN, agtIntf);
            this.setConnected(agtRDN, true);
        } catch (Throwable exp) {
            ToolUtilities.error(LOG, exp);
            this.setError(agtRDN, exp);
            this.updateMessage(agtRDN, SrvRes.getString("Failed to restart agent"));
            ToolUtilities.throwException(exp);
        } finally {
            this.unlockInstall(agtRDN);
        }
    }

    /**
     * On success it marks the agent disconnected, which through updateAgentStatusByPair also
     * clears the cached system info, start time and load.
     */
    public void shutdownAgent(String agtRDN, long timeout) throws Exception {
        SshAgentMO agtMo = this.getAgentMO(agtRDN);
        if (agtMo == null) {
            throw new Exception("Allocated agent does not exist");
        }
        if (!agtMo.isLocalHost()
                && !agtMo.isDeployBySsh()) {
            return; // 远程代理不安装
        }
        long lTime = System.currentTimeMillis();
        SshAgentIntf agtIntf = null;
        while (!tryLockForInstall(agtRDN)) {
            if (System.currentTimeMillis() - lTime > timeout) {
                throw new TimeoutException(SrvRes.getString("Agent is locked by other operation, please wait a moment"));
            }
            ToolUtilities.sleep(100);
        }
        try {
            this.getInstance().updateMessage(agtRDN, SrvRes.getString("Try to shutdown agent") + " ...");
            AgentDeployTool.stopAgent(agtMo, timeout);
            this.getInstance().updateMessage(agtRDN, SrvRes.getString("Succed to shutdown agent"));
            this.setConnected(agtRDN, false);
        } catch (Throwable exp) {
            ToolUtilities.error(LOG, exp);
            this.setError(agtRDN, exp);
            this.updateMessage(agtRDN, SrvRes.getString("Failed to restart agent"));
            ToolUtilities.throwException(exp);
        } finally {
            this.unlockInstall(agtRDN);
        }
    }


    /**
     * Sets the ping pool maximum to 5, then loops forever. Every PING_INTERVAL it snapshots all
     * pairs and queues a ping task per agent; addPingTask skips an agent whose previous task is
     * still in the pool. Errors are logged and the loop continues.
     */
    protected void startMainPingThread() {
        this._pingPool.setMax(5);
        Thread mainPingThread = new Thread("Master Ping Agent Main Thread") {
            public void run() {
                while (true) {
                    try {
                        List<SshAgentPair> lstAllPair = getAgentPair();
                        // The server's own agent is queued first
                        for (int i = 0; i < lstAllPair.size(); i++) {
                            SshAgentPair pair = lstAllPair.get(i);
                            if (pair.getAgent().isServerProcess()) {
                                addPingTask(pair);
                                // Removing inside the loop is safe because the loop breaks right
                                // after; only the first server-process pair is moved ahead.
                                lstAllPair.remove(i);
                                break;
                            }
                        }
                        for (SshAgentPair pair : lstAllPair) {
                            addPingTask(pair);
                        }
                        ToolUtilities.sleep(GUDConst.PING_INTERVAL);
                    } catch (Throwable err) {
                        ToolUtilities.fatal(LOG, err);
                    }
                }
            }
        };
        mainPingThread.start();
    }

    CmnThreadPool _startPool = new CmnThreadPool("Start Agent Task", 0, 5);

    /**
     * Starts one agent in the background, keyed by RDN. It is skipped while a rebuild is queued or
     * the install lock is held, and for agents neither local nor SSH-deployed. Start failures are
     * only logged.
     */
    class StartAgentPool extends CmnRunnable {

        SshAgentMO agtMo = null;

        public StartAgentPool(SshAgentMO agtMo) {
            super(agtMo.getRDN());
            this.agtMo = agtMo;
        }

        @Override
        public void run() {
            if (isRebuildingOrWarting(agtMo.getRDN())) {
                return;
            }
            if (!agtMo.isLocalHost()
                    && !agtMo.isDeployBySsh()) {
                return; // 远程代理不安装
            }
            try {
                AgentDeployTool.startAgent(this.agtMo, false);
            } catch (Exception exp) {
                ToolUtilities.error(LOG, exp);
            }
        }
    }

    public void startAgentLater(SshAgentMO agtMo) {
        _startPool.run(new StartAgentPool(agtMo));
    }


    CmnThreadPool _pingPool = new CmnThreadPool("Ping Agent Task");

    /**
     * One health check of one agent, keyed by RDN so addPingTask keeps at most one per agent in
     * the pool.
     */
    class PingAgentRunnable extends CmnRunnable {

        SshAgentMO agtMo = null;

        public PingAgentRunnable(SshAgentPair pair) {
            super(pair.getAgentRDN());
            // Keeps the MO from the snapshot pair, so later MO updates in the cache are not seen
            // by this task.
            this.agtMo = pair.getAgentMO();
        }

        public String getRDN() {
            return this.agtMo.getRDN();
        }

        @Override
        public void run() {
            // While a rebuild is queued or the install lock is held, the ping time is refreshed so
            // the agent is not judged silent once that work ends.
            if (isRebuildingOrWarting(this.getRDN())) {
                updatePingByAgentTime(this.getRDN());
                return;
            }
            if (isLockedForInstall(this.getRDN())) {
                return;
            }
            // The server's own agent is pinged in-process through SshAgentImpl instead of waiting
            // for a remote ping.
            if (agtMo.isServerProcess()) {
                try {
                    pingByAgent(this.getRDN(), SshAgentImpl.getInstance(), SshAgentImpl.getInstance().getAgentSysInfo());
                } catch (RemoteException exp) {
                    exp.printStackTrace();
                }
                return;
            }
            String msg;
            try {
                // Healthy case: connected and pinged within the timeout. Only enabled auto-rebuild
                // agents are version-checked. If the reported version differs from the server's, a
                // local or SSH-deployed agent's version is re-read from its files, keeping the
                // reported one if the read fails. A rebuild is queued only if the version still
                // differs and the read did not fail with a ConnectException.
                if (isConnected(this.getRDN()) && !isPingExpired(this.getRDN())) {
                    if (!agtMo.isDisabled()
                            && agtMo.isAutoRestartRebuild()) {
                        String sAgtVersion = getVersion(this.getRDN());
                        if (!ToolUtilities.isStringEqual(ReleaseInfoParser.getInstance().getServerVersion(), sAgtVersion)) {
                            if (agtMo.isLocalHost()
                                    || agtMo.isDeployBySsh()) {
                                boolean connectFail = false;
                                try {
                                    sAgtVersion = AgentDeployTool.getVersionFromFile(agtMo);
                                } catch (Exception exp) {
                                    connectFail = ToolUtilities.isCausedBy(exp, ConnectException.class);
                                }
                                if (!ToolUtilities.isStringEqual(ReleaseInfoParser.getInstance().getServerVersion(), sAgtVersion)
                                        && !connectFail) {
                                    add2RebuildPool(agtMo, SrvRes.getString("Version of agent is unmatched with server") + " : " + sAgtVersion);
                                }
                                return;
                            }
                        }
                    }
                    return;
                } else {
                    // Connection lost or ping expired. An enabled agent is marked disconnected
                    // with a message and an AgentDisconnectException, which is reported as an
                    // alarm for micro-service agents. The exception is then thrown so the catch
                    // below runs recovery; disabled agents are left alone.
                    if (!agtMo.isDisabled()) {
                        msg = SrvRes.getString("Agent is disconnected for long time") + " : " + agtMo.getNameText()
                                + ", From : " + ToolUtilities.time2String(getLastPingByAgentTime(agtMo.getRDN()));
                        updateMessage(this.getRDN(), msg);
                        setConnected(this.getRDN(), false);
                        AgentDisconnectException exp = new AgentDisconnectException(msg);
                        setError(this.getRDN(), exp);
                        if (agtMo.isEnableMicroService())//微服务
                            MsHelper.getTrackUtil().reportAlarm(exp,agtMo.getRDN());
                        throw exp;
                    }
                    return;
                }
            } catch (Throwable exp) {
                // Recovery refreshes the cached status first. Then, for enabled auto-rebuild
                // agents, it tries auto-disable, then a version-mismatch rebuild, then a timed
                // restart; the first that applies returns.
                updateAgentStatusByPair(agtMo.getRDN());
                if (!agtMo.isDisabled()
                        && agtMo.isAutoRestartRebuild()) {
                    ToolUtilities.error(LOG, exp);
                    try {
                        // With the defaults, an agent silent for more than 900000 ms is disabled.
                        // One silent between 600000 and 900000 ms is restarted instead, unless a
                        // version check queues a rebuild first.
                        long lDisableTime = MppContext.getLong("com.telrito.agent.auto.disable.timeout", 900000L);
                        if (System.currentTimeMillis() - getLastPingByAgentTime(this.getRDN()) > lDisableTime) {
                            SshMasterMgr.getInstance().setAgentDisable(this.getRDN(), true);
                            updateMessage(this.getRDN(), SrvRes.getString("Disable unstable agent automatically"));
                            setError(this.getRDN(), new Exception(SrvRes.getString("Failed to check it serveral times"), exp));
                            ToolUtilities.warning(LOG, "Auto disable agent after failed to contact for long time : " + agtMo.getName());
                            return;
                        }
                    } catch (Exception exp2) {
                        ToolUtilities.error(LOG, exp2);
                    }

                    if (agtMo.isLocalHost()
                            || agtMo.isDeployBySsh()) {
                        String targetVer = null;
                        String sMsg = null;
                        boolean connectFail = false;
                        try {
                            updateMessage(this.getRDN(), SrvRes.getString("Try to contact agent and get version") + " ...");
                            targetVer = AgentDeployTool.getVersionFromFile(agtMo);
                        } catch (Exception exp1) {
                            connectFail = ToolUtilities.isCausedBy(exp1, ConnectException.class);
                            ToolUtilities.error(LOG);
                            sMsg = SrvRes.getString("Failed to get version from agent");
                        }
                        // When the read failed without a ConnectException, sMsg already holds the
                        // failure text and is passed on in place of the version message.
                        if (!ToolUtilities.isStringEqual(ReleaseInfoParser.getInstance().getServerVersion(), targetVer)
                                && !connectFail) {
                            if (sMsg == null) {
                                sMsg = SrvRes.getString("Version of agent is unmatched with server") + " : " + targetVer;
                            }
                            add2RebuildPool(agtMo, sMsg);
                            return;
                        }
                    }

                    // A restart is tried only once the silence exceeds getRestartDelay and no
                    // rebuild or install is in progress.
                    if (!agtMo.isDisabled()
                            && agtMo.isAutoRestartRebuild()
                            && !isRebuildingOrWarting(this.getRDN())
                            && isOnTimeRestart(this.getRDN())) {
                        ToolUtilities.warning(LOG, "Now try to restart agent automatically. Because lost contact too long time : "
                                + getRestartDelay() + "ms");
                        getInstance().tryRestart(agtMo);
                        return;
                    }
                }
            }
        }

    }


    /**
     * True while the rebuild pool holds a task for the RDN or the install lock is held.
     */
    public boolean isRebuildingOrWarting(String rdn) {
        return _rebuildAgentPool.getRunnable(rdn) != null
                || isLockedForInstall(rdn);
    }


    CmnThreadPoolEx _rebuildAgentPool = new CmnThreadPoolEx("Rebuild Agent Pool", 0, 5);

    /**
     * Rebuilds one agent through SshMasterMgr with a 5000 timeout. On failure it disables the
     * agent, then records the error and a failure message.
     */
    class RebuildAgentRunnable extends CmnRunnable {

        SshAgentMO agentMo;
        String sMsg;

        public RebuildAgentRunnable(SshAgentMO agentMo, String sMsg) {
            super(agentMo.getRDN());
            this.agentMo = agentMo;
            this.sMsg = sMsg;
        }

        @Override
        public void run() {
            try {
                SshMasterMgr.getInstance().rebuildAgent(agentMo, 5000, sMsg, false);
            } catch (Exception exp) {
                ToolUtilities.error(LOG, exp);
                try {
                    SshMasterMgr.getInstance().setAgentDisable(agentMo.getRDN(), true);
                } catch (Exception exp1) {
                    ToolUtilities.error(LOG, exp1);
                }
                setError(agentMo.getRDN(), exp);
                updateMessage(agentMo.getRDN(), SrvRes.getString("Failed to rebuild agent") + " : " + exp.getMessage());
            }
        }

    }

    /**
     * Ignores disabled agents. The check and the add run inside synchronized(_rebuildAgentPool),
     * which removeFromRebuildPool also uses, so at most one rebuild task per RDN is queued.
     */
    public void add2RebuildPool(SshAgentMO agtMo, String msg) {
        if (agtMo.isDisabled()) {
            return;
        }
        synchronized (_rebuildAgentPool) {
            if (_rebuildAgentPool.getRunnable(agtMo.getRDN()) != null) {
                return;
            }
            this.updateMessage(agtMo.getRDN(), SrvRes.getString("Add to queue of rebuilding agent") + " ...");
            _rebuildAgentPool.run(new RebuildAgentRunnable(agtMo, msg));
        }
    }

    public void removeFromRebuildPool(String agtRDN) {
        synchronized (_rebuildAgentPool) {
            _rebuildAgentPool.removeRunnable(agtRDN);
        }
    }

    /**
     * Errors are logged with their stack trace and swallowed, so one bad pair cannot stop the main
     * ping loop.
     */
    public void addPingTask(SshAgentPair pair) {
        try {
            if (_pingPool.getRunnable(pair.getAgentRDN()) == null) {
                _pingPool.run(new PingAgentRunnable(pair));
            }
        } catch (Throwable err) {
            ToolUtilities.error(LOG, ToolUtilities.getExceptionStatck(err, true));
        }
    }


}
