/*
 * Routes micro-service requests to provider agents found through ZooKeeper and tracks agent load
 * so each call goes to the least-loaded eligible agent. initService connects a pool of ZK clients,
 * then builds caches of agent records, agent load counters and the service registry. The execute
 * entry points attach a session and pass into doExecuteService, which checks the registry and then
 * either runs a local simulator or picks an agent through queryAllLoading and allocAgentRdn,
 * connects through a cached MsNioWrapper and retries on connection failures. Load is kept in two
 * places: pending in-memory deltas that count at once, and a batched writer that adds summed
 * deltas to ZK under an inter-process lock. initService must run first, since the caches, registry
 * and tracker are null before it.
 */
package com.telrito.dfc.microService;

import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.nio.CNioConnectionException;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.cjson.CJson;
import com.telrito.common.util.javac.ClassFactory;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.microService.bean.MsAlarmBean;
import com.telrito.dfc.microService.exception.MsAllocAgentException;
import com.telrito.dfc.microService.exception.MsUnregistServiceException;
import com.telrito.dfc.microService.exception.MsZookeeperException;
import com.telrito.dfc.microService.msCache.MsCacheServer;
import com.telrito.dfc.microService.track.MsTrackPlugin;
import com.telrito.dfc.microService.track.MsTrackUtil;
import com.telrito.jmxfw.util.rmi.RmiFactory;
import com.telrito.ms.tool.CmnUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.recipes.cache.ChildData;
import org.apache.curator.framework.recipes.cache.NodeCache;
import org.apache.curator.framework.recipes.cache.NodeCacheListener;
import org.apache.curator.framework.recipes.cache.PathChildrenCache;
import org.apache.curator.framework.recipes.locks.InterProcessMutex;
import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.data.Stat;

/**
 * Singleton reached through getInstance; the constructor is protected, so subclasses can override
 * hooks such as initCacheServer, getCacheServer and prepareZkClient.
 */
public class MsConsumer implements MsConsumerIntf {
    public static final String LOG = "Micro Service Consumer";
    /**
     * Connection wrappers keyed by agent RDN. tryConnectAgent creates them under _lockRmtCache,
     * and clearInvalidRmtCache removes them and destroys their client.
     */
    protected Map<String, MsNioWrapper> _rmtCache = new ConcurrentHashMap<>();

    /**
     * Created lazily by the synchronized getInstance, so concurrent first calls still share one
     * instance.
     */
    static MsConsumer _instance;
    //客户端连接池
    protected ZkPool _zkPool = new ZkPool(5);

    /**
     * Created in initService; every report method and startTrackRequest dereferences it, so they
     * throw NullPointerException before initialization.
     */
    protected MsTrackUtil _trackUtil = null;
    protected String _zkAddr;
    protected MsCacheServer _cacheServer = null;

    protected MsMgr _msMgr = null;
    /**
     * Per-thread remote address that executeService_Http copies into the session when tracking is
     * on; a thread that never called setThreadRmtAddr reads null.
     */
    public static ThreadLocal<String> _rmtAddr = new ThreadLocal<>();

    public static void setThreadRmtAddr(String rmtAddr) {
        MsConsumer._rmtAddr.set(rmtAddr);
    }

    public static String getRemoteAddr() {
        return _rmtAddr.get();
    }

    public String getZkAddr() {
        return _zkAddr;
    }

    public static synchronized MsConsumer getInstance() {
        if (_instance == null) {
            _instance = new MsConsumer();
        }
        return _instance;
    }

    protected MsConsumer() {
        ClassFactory.getServicePlugin(MicroServicePlugin.class);
    }

    public MsMgr getMsMgr() {
        return _msMgr;
    }

    public void setMsMgr(MsMgr msMgr) {
        _msMgr = msMgr;
    }

    //是否已经进行过初始化
    boolean _inited = false;

    String _machineID;
    boolean _isCenterServer = false;

    /**
     * Same as the three-argument form with isCenterServer false.
     */
    public void initService(String zkAddr, String machinID) throws Exception {
        initService(zkAddr, machinID, false);
    }


    //初始化服务环境
    public synchronized void initService(String zkAddr, String machinID, boolean isCenterServer) throws Exception {
        // Together with synchronized, this turns repeat calls into no-ops, so later arguments (a
        // different ZK address or machine ID) are ignored once init has succeeded.
        if (_inited) {
            return;
        }
        CmnUtil.assertNotEmpty(zkAddr, "Please config ZK address");
        _zkAddr = zkAddr;
        _isCenterServer = isCenterServer;
        this._machineID = machinID;
        System.out.println("Connect Micro Service On ZK : " + zkAddr);
        _zkPool.connect(zkAddr);
        _trackUtil = new MsTrackUtil(zkAddr, this._machineID);

        //初始化代理机的缓存
        initAgentZkCache();
        //初始化代理机负载的缓存
        initAgentLoadingCache();
        //初始化服务注册表
        initRegistryCache();

        // The hook is empty in this class, so this step does nothing unless a subclass overrides
        // it.
        initCacheServer(isCenterServer);

        _inited = true;

    }

    protected void initCacheServer(boolean isCenterServer) throws MsZookeeperException, Exception {

    }

    /**
     * Always throws in this class; only a subclass that sets up a cache server can return one.
     */
    public MsCacheServer getCacheServer() {
        throw new RuntimeException("Do not support MS Cache");
    }

    /**
     * Guards lazy creation and rebuild of _agentZkCache, so two threads never create or rebuild it
     * at the same time.
     */
    ReentrantLock _lockZkCache = new ReentrantLock();
    PathChildrenCache _agentZkCache;
    long _lastRebuild = System.currentTimeMillis();

    //执行一次强制的重新获取节点信息（直接通过ZK的api），比较浪费时间
    public PathChildrenCache prepareAgentCache(boolean forceRebuild) throws Exception {
        _lockZkCache.lock();
        try {
            if (_agentZkCache == null) {
                // Data caching is on, so each ChildData carries the node bytes that
                // queryCachedAgent parses as ZkAgentInfo JSON.
                _agentZkCache = new PathChildrenCache(prepareZkClient(), "/com/telrito/agent/mo", true);
                _agentZkCache.start();
            }
            long time = System.currentTimeMillis();
            //forceRebuild为true的时候才执行下列方法，用来强制刷新缓存
            if (forceRebuild || (time - _lastRebuild) > Long.MAX_VALUE) {
                try {
                    _agentZkCache.rebuild();
                } catch (Throwable err) {
                    // Dropping the reference makes the next call build and start a new cache
                    // instead of reusing one whose rebuild failed; the finally still records the
                    // attempt time.
                    _agentZkCache = null;
                    ToolUtilities.throwException(err);
                } finally {
                    _lastRebuild = time;
                }
            }
            return _agentZkCache;
        } finally {
            _lockZkCache.unlock();
        }
    }

    public void initAgentZkCache() throws Exception {
        prepareAgentCache(true);
    }

    //从缓存中获取所有的节点信息
    public List<ChildData> queryCachedAgents() throws Exception {
        // If the first read is empty it reads the same cache once more without a forced rebuild,
        // which helps only if the background cache filled in between the two reads.
        List<ChildData> lstRet = prepareAgentCache(false).getCurrentData();
        //如果为空，再获取一次
        if (ToolUtilities.isObjectEmpty(lstRet)) {
            return prepareAgentCache(false).getCurrentData();
        } else {
            return lstRet;
        }
    }

    //从缓存中获取所有的节点信息
    public List<String> queryAllAgents() throws Exception {
        List<ChildData> lstData = queryCachedAgents();
        List<String> lstRet = new ArrayList<>();
        for (ChildData d : lstData) {
            // Each agent key comes from the node path through getPureFileName; queryCachedAgent,
            // queryCachedLoading and queryAllLoading derive keys the same way, so names from both
            // caches line up.
            String rdn = ToolUtilities.getPureFileName(d.getPath());
            lstRet.add(rdn);
        }
        return lstRet;
    }

    //根据名称获取某个机器节点
    public ZkAgentInfo queryCachedAgent(String agtRdn) throws Exception {
        // Linear scan over the cached agents; returns null when no node matches, which
        // tryConnectAgent turns into an exception.
        List<ChildData> lstData = queryCachedAgents();
        for (ChildData d : lstData) {
            String zkAgtRdn = ToolUtilities.getPureFileName(d.getPath());
            if (ToolUtilities.isStringEqual(agtRdn, zkAgtRdn)) {
                // The bytes are decoded with the platform default charset before the JSON is
                // parsed.
                return ZkAgentInfo.fromJson(new String(d.getData()));
            }
        }
        return null;
    }

    /**
     * Built in initRegistryCache; queryRegistry throws NullPointerException before that.
     */
    MsRegistZkCache _regCache;

    public void initRegistryCache() throws MsZookeeperException, Exception {
        _regCache = new MsRegistZkCache(prepareZkClient());
    }

    public MsRegEntryInfo queryRegistry(String serviceKey) {
        return _regCache.queryRegistry(serviceKey);
    }

    /**
     * Guards _agentLoadingCache the same way _lockZkCache guards the agent cache, with the same
     * rebuild rules.
     */
    ReentrantLock _lockLoadingCache = new ReentrantLock();
    PathChildrenCache _agentLoadingCache;
    long _lastRebuildLoading = System.currentTimeMillis();

    public void initAgentLoadingCache() throws Exception {
        prepareLoadingCache(true);
    }

    public PathChildrenCache prepareLoadingCache(boolean forceRebuild) throws Exception {
        _lockLoadingCache.lock();
        try {
            if (_agentLoadingCache == null) {
                // Each child holds an agent's load as bytes decoded with bytes2Long;
                // writeAgentLoading keeps these nodes up to date.
                _agentLoadingCache = new PathChildrenCache(prepareZkClient(), "/com/telrito/agent/loading", true);
                _agentLoadingCache.start();
            }
            final long time = System.currentTimeMillis();
            if (forceRebuild || (time - _lastRebuildLoading) > Long.MAX_VALUE) {
                try {
                    _agentLoadingCache.rebuild();
                } catch (Throwable err) {
                    _agentLoadingCache = null;
                    ToolUtilities.throwException(err);
                } finally {
                    _lastRebuildLoading = time;
                }
            }
            return _agentLoadingCache;
        } finally {
            _lockLoadingCache.unlock();
        }
    }

    public List<ChildData> queryCachedLoading() throws Exception {
        List<ChildData> lstRet = prepareLoadingCache(false).getCurrentData();
        if (ToolUtilities.isObjectEmpty(lstRet)) {
            return prepareLoadingCache(false).getCurrentData();
        } else {
            return lstRet;
        }
    }

    /**
     * Returns null, not zero, when the agent has no load node.
     */
    public Long queryCachedLoading(String agtRdn) throws Exception {
        List<ChildData> lstData = queryCachedLoading();
        for (ChildData d : lstData) {
            String rdn = ToolUtilities.getPureFileName(d.getPath());
            if (ToolUtilities.isStringEqual(rdn, agtRdn)) {
                return ToolBasic.bytes2Long(d.getData());
            }
        }
        return null;
    }

    ReentrantLock _lockCentNodeCache = new ReentrantLock();
    NodeCache _centerNodeCache;
    /**
     * Filled on the first query and then replaced by the NodeCache listener on each change, always
     * under _lockCentNodeCache.
     */
    MsCenterInfo _cachedCenterInfo = null;

    @Override
    public MsCenterInfo queryCenterInfo() throws Exception {
        _lockCentNodeCache.lock();
        try {
            if (_centerNodeCache == null) {
                // start(false) below does not build initial data, so the first value comes from
                // the direct ZK read on the null check further down.
                _centerNodeCache = new NodeCache(prepareZkClient(), "/com/telrito/msCenter", false);
                _centerNodeCache.getListenable().addListener(new NodeCacheListener() {
                    @Override
                    public void nodeChanged() throws Exception {
                        _lockCentNodeCache.lock();
                        try {
                            // The listener reads the node again straight from ZK instead of using
                            // the NodeCache's own copy.
                            _cachedCenterInfo = realQueryCenterInfo();
                        } finally {
                            _lockCentNodeCache.unlock();
                        }
                    }
                });
                _centerNodeCache.start(false);
            }
            // If the node has no data, realQueryCenterInfo returns null, so each call reads ZK
            // again until data appears.
            if (_cachedCenterInfo == null) {
                _cachedCenterInfo = realQueryCenterInfo();
            }
            return _cachedCenterInfo;
        } finally {
            _lockCentNodeCache.unlock();
        }
    }

    /**
     * Builds the map of agent RDN to effective load that allocAgentRdn picks from. It starts from
     * all agent names, applies the registry route table and exclusions, drops external servers
     * that do not match the route, then keeps only agents that also have a load node. An agent
     * without a load node never appears, so it cannot be allocated.
     */
    public HashMap<String, Long> queryAllLoading(MicroServiceRequest req, MsRegEntryInfo regInfo) throws Exception {
        final MicroServicePlugin msPlugin = MicroServicePlugin.getPlugin();
        List<String> lstValidAgents = queryAllAgents();
        //如果注册了路由表，则过滤路由信息
        if (regInfo != null) {
            // An empty route table is an error unless the plugin allows it; when allowed, no route
            // filtering happens at all.
            if (ToolUtilities.isObjectEmpty(regInfo.getRouteTable())) {
                //如果没有路由表，则看是不是允许没有路由表（很危险，尽量要把路由表写上）
                if (!msPlugin.enableEmptyRouteTable()) {
                    throw new Exception("Please set route table for this service");
                }
            }
            if (!ToolUtilities.isObjectEmpty(regInfo.getRouteTable())) {
                for (Iterator<String> it = lstValidAgents.iterator(); it.hasNext(); ) {
                    String agt = it.next();
                    if (!MsConsumerPlugin.getPlugin().isProviderMatchRoute(agt, regInfo, req)) {
                        it.remove();
                    }
                }
            }
            if (!ToolUtilities.isObjectEmpty(regInfo.getExcludeAgents())) {
                for (String exc : regInfo.getExcludeAgents()) {
                    lstValidAgents.remove(exc);
                }
            }
        }
        //根据是否是外部节点进行一次过滤
        //如果是外部节点必须跟注册表的路由规则进行匹配
        for (Iterator<String> it = lstValidAgents.iterator(); it.hasNext(); ) {
            String agt = it.next();
            // External servers pass only when a registry entry exists and its route matches, even
            // when the registry has no route table and the filter above was skipped.
            if (ZkAgentInfo.isExtServer(agt)) {
                if (regInfo == null || !MsConsumerPlugin.getPlugin().isProviderMatchRoute(agt, regInfo, req)) {
                    it.remove();
                }
            }
        }
        //获取负载
        List<ChildData> lstData = queryCachedLoading();
        HashMap<String, Long> mapRet = new HashMap<>();
        for (ChildData d : lstData) {
            String agtRdn = ToolUtilities.getPureFileName(d.getPath());
            if (lstValidAgents.contains(agtRdn)) {
                //Agt格式不对的场合需要删除
                String dnPrefix = DNParser.getTableName(agtRdn);
                // A key with no DN table name cannot be used, so its load node is deleted in the
                // background and left out of the result; a failed delete is only printed.
                if (ToolUtilities.isStringEmpty(dnPrefix)) {
                    try {
                        prepareZkClient().delete().inBackground().forPath(d.getPath());
                    } catch (Exception exp) {
                        exp.printStackTrace();
                    }
                } else {
                    long loading = ToolBasic.bytes2Long(d.getData());
                    // Discounts apply only to positive raw loads, and the result can go below
                    // zero. Example: raw 10, local process right 3 gives 7, then 2 pending from
                    // getTmpLoading gives 9.
                    if ((loading > 0)) {
                        //如果是本地的机器/服务器
                        if (ToolUtilities.isStringEqual(agtRdn, getMachineID())) {
                            loading = loading - msPlugin.getLocalProcessRight();
                        } else {
                            String agtAddr = SshAgentMO.getDCacheAddress(agtRdn);
                            //如果是本地服务器
                            if (agtAddr != null && ToolUtilities.contains(ToolUtilities.getCurrentIPList(), agtAddr)) {
                                loading = loading - msPlugin.getLocalMachineRight();
                            }
                        }
                    }
                    // Pending deltas not yet written to ZK are added so that recent allocations
                    // count at once.
                    loading = loading + getTmpLoading(agtRdn);
                    mapRet.put(agtRdn, loading);
                }
            }
        }
        return mapRet;
    }

    protected CuratorFramework prepareZkClient() throws MsZookeeperException {
        return _zkPool.getClient();
    }

    /**
     * Picks the lowest-load agent after removing excludeAgentRdn. Because the list is shuffled and
     * only a strictly smaller value replaces the current pick, ties are broken at random: with
     * A=5, B=5, C=7, either A or B is returned. An empty map throws MsAllocAgentException with
     * full diagnostics instead of returning null.
     */
    public String allocAgentRdn(MicroServiceRequest req, MsRegEntryInfo regInfo, Set<String> excludeAgentRdn) throws Exception {
        HashMap<String, Long> loadMap = queryAllLoading(req, regInfo);
        if (excludeAgentRdn != null) {
            for (String excAgt : excludeAgentRdn) {
                loadMap.remove(excAgt);
            }
        }
        //tricky! like shuffle on client side
        List<Entry<String, Long>> lstAgt = new ArrayList<>(loadMap.entrySet());
        Collections.shuffle(lstAgt);

        Entry<String, Long> minLoading = null;
        for (Entry<String, Long> ent : lstAgt) {
            if (minLoading == null) {
                minLoading = ent;
            } else if (ent.getValue() < minLoading.getValue()) {
                minLoading = ent;
            }
        }

        if (minLoading != null) {
            return minLoading.getKey();
        } else {
            throw new MsAllocAgentException(dfcutil.getString("There isn't valid micro service provider.") + " | "
                    + dfcutil.getString("Service Name") + " = " + req.getServiceKey() + "\n"
                    + "Request RouteID=" + req.getRouteID() + ", Request Route Regex=" + req.getRouteRegex() + ", Registry Info = "
                    + regInfo
                    + ", Loading Map = " + ToolUtilities.logString(loadMap, false)
                    + ", Exclude=" + ToolUtilities.logString(excludeAgentRdn, false));
        }
    }

    /**
     * Loops until an agent connects: each agent that fails is added to exclude, so the next
     * allocAgentRdn skips it, and the loop ends when allocation throws on an empty map. exclude
     * must be a mutable, non-null set. A success adds 1 to that agent's load.
     */
    public Pair<String, MsProviderIntf> allocAgentIntf(MicroServiceRequest req, MsRegEntryInfo regInfo, Set<String> exclude) throws MsAllocAgentException, Exception {
        while (true) {
            String agtRdn = allocAgentRdn(req, regInfo, exclude);
            if (ToolUtilities.isStringEmpty(agtRdn)) {
                throw new MsAllocAgentException("Can not allocate valid agent");
            }
            MsProviderIntf intf = tryConnectAgent(agtRdn);
            if (intf != null) {
                incrementLoading(agtRdn, 1);
                return new Pair<>(agtRdn, intf);
            } else {
                exclude.add(agtRdn);
            }
        }
    }

    /**
     * Batches load deltas; handle sums them per agent so each agent gets one ZK write per batch.
     * Example: (a,1), (b,1), (a,100) becomes a=101 and b=1. A failed write is logged and not
     * retried.
     */
    LazyPool<Pair<String, Integer>> _lazyUpdateLoading = new LazyPool<Pair<String, Integer>>(100) {

        @Override
        public void handle(List<Pair<String, Integer>> objects) {
            if (ToolUtilities.isObjectEmpty(objects)) {
                return;
            }
            Map<String, Integer> mapCount = new HashMap<>();
            for (Pair<String, Integer> p : objects) {
                String agtRdn = p.getKey();
                Integer cnt = mapCount.get(agtRdn);
                if (cnt == null) {
                    mapCount.put(agtRdn, p.getValue());
                } else {
                    mapCount.put(agtRdn, cnt + p.getValue());
                }
            }
            for (Entry<String, Integer> ent : mapCount.entrySet()) {
                try {
                    writeAgentLoading(ent.getKey(), ent.getValue());
                } catch (Exception exp) {
                    ToolUtilities.error("Micro Service Consumer", "Failed to update loading into ZK : " + ent.getKey() + "=" + ent.getValue(), exp);
                }
            }
        }
    };
    ReentrantLock _lockTmpLoading = new ReentrantLock();
    /**
     * Load deltas not yet written to ZK, keyed by agent RDN; queryAllLoading adds them to the ZK
     * value.
     */
    HashMap<String, Long> _tmpLoading = new HashMap<>();

    /**
     * Returns the agent's new pending total, starting from 0 when it had none.
     */
    public long writeTmpLoading(String agt, int deltaLoading) {
        _lockTmpLoading.lock();
        try {
            Long v = ToolUtilities.getLong(_tmpLoading.get(agt), 0);
            v = v + deltaLoading;
            _tmpLoading.put(agt, v);
            return v;
        } finally {
            _lockTmpLoading.unlock();
        }
    }

    /**
     * Removes the agent's whole pending value, not only the part just written, and returns it (0
     * if absent).
     */
    public long getAndClearTmpLoading(String agt) {
        _lockTmpLoading.lock();
        try {
            Long v = ToolUtilities.getLong(_tmpLoading.remove(agt), 0);
            return v;
        } finally {
            _lockTmpLoading.unlock();
        }
    }

    public long getTmpLoading(String agt) {
        _lockTmpLoading.lock();
        try {
            return ToolUtilities.getLong(_tmpLoading.get(agt), 0);
        } finally {
            _lockTmpLoading.unlock();
        }
    }


    /**
     * The InterProcessMutex on a per-agent lock path makes the ZK read-add-write atomic across
     * processes. The node is EPHEMERAL, so it is removed when the ZK session that created it ends.
     * Errors after the lock is held are logged and swallowed; only a failure to acquire reaches
     * the caller.
     */
    public void writeAgentLoading(String agt, int deltaLoading) throws Exception {
        CuratorFramework client = prepareZkClient();
        InterProcessMutex lock = new InterProcessMutex(client, MsZkConst.getPath_LoadingLock(agt));
        lock.acquire();// 等待直到获得锁
        try {
            String path = MsZkConst.getPath_Loading(agt);
            Stat st = client.checkExists().forPath(path);
            // The first write stores the delta itself. Later writes add the delta to the value
            // read from ZK.
            if (st == null) {
                client.create().creatingParentsIfNeeded().withMode(CreateMode.EPHEMERAL).forPath(path, ToolBasic.long2Bytes(deltaLoading));
            } else {
                long curLoading = ToolBasic.bytes2Long(client.getData().forPath(path));
                client.setData().forPath(path, ToolBasic.long2Bytes(curLoading + deltaLoading));
            }
            // Clearing after the ZK write stops queryAllLoading from counting the same delta
            // twice, once in ZK and once as pending. It runs only when the write succeeds, so
            // after a failure the delta stays pending.
            getAndClearTmpLoading(agt);
        } catch (Exception exp) {
            ToolUtilities.error(LOG, exp);
        } finally {
            lock.release();// 释放锁
        }
    }

    //实际从ZK上获取MsCenter的机器信息，未加锁
    protected MsCenterInfo realQueryCenterInfo() throws Exception {
        CuratorFramework client = prepareZkClient();
        // Reads the center node straight from ZK and parses its bytes as CJson, cast to
        // MsCenterInfo.
        byte[] bt = client.getData().forPath("/com/telrito/msCenter");
        if (bt != null) {
            return (MsCenterInfo) CJson.fromJson(new String(bt));
        }
        return null;
    }

    /**
     * The in-memory delta takes effect in allocation right away; the ZK write follows when the
     * lazy pool hands over its batch.
     */
    public void incrementLoading(String agtRdn, int virtualLoading) {
        writeTmpLoading(agtRdn, virtualLoading);
        this._lazyUpdateLoading.add(new Pair<>(agtRdn, virtualLoading));
    }

    ReentrantLock _lockRmtCache = new ReentrantLock();
    /**
     * Config key read through MppContext for the load penalty added to an agent whose connection
     * failed.
     */
    public static final String MS_CONF_VIRTUAL_LOADING_ON_FAIL = "com.telrito.ms.virtual.loading.on.fail";

    //强制清除无效的连接池
    public void clearInvalidRmtCache(String agent) {
        _lockRmtCache.lock();
        try {
            MsNioWrapper wrapper = _rmtCache.remove(agent);
            if (wrapper != null) {
                wrapper.destroyClient();
                ToolUtilities.error("Micro Service Consumer", "Force clear invalid connection cache (on allocate exception) : " + wrapper._agentInfo + "(" + agent + ")");
            }
        } finally {
            _lockRmtCache.unlock();
        }
    }

    //尝试去向代理机请求一个Client连接
    public MsProviderIntf tryConnectAgent(String agtRdn) {
        ZkAgentInfo agtInfo = null;
        try {
            MsNioWrapper wrapper;
            _lockRmtCache.lock();
            try {
                //先从连接池中获取连接
                wrapper = _rmtCache.get(agtRdn);
                if (wrapper == null) {
                    agtInfo = queryCachedAgent(agtRdn);
                    if (agtInfo == null) {
                        throw new RuntimeException("Can not get info from ZK about invalid agent : " + agtRdn);
                    }
                    wrapper = new MsNioWrapper(agtInfo, this);
                    _rmtCache.put(agtRdn, wrapper);
                }
            } finally {
                _lockRmtCache.unlock();
            }
            return wrapper.prepareIntf();
        } catch (Throwable err) {
            if (ToolUtilities.isCausedBy(err, CNioConnectionException.class)) {
                incrementLoading(agtRdn, getVirtualLoadingOnFail());
            }
            ToolUtilities.error("Micro Service Consumer", "Failed to connect agent : " + agtRdn + " -> " + agtInfo, err);
            return null;
        }
    }

    /**
     * Default penalty when the config key is unset. Example: A=3, B=20; A fails to connect, its
     * pending load becomes 103, so B is chosen next.
     */
    static int DEFAULT_VIRTUAL_LOADING_ON_FAIL = 100;

    public static int getVirtualLoadingOnFail() {
        return MppContext.getInt(MS_CONF_VIRTUAL_LOADING_ON_FAIL, DEFAULT_VIRTUAL_LOADING_ON_FAIL);
    }

    //通过HTTP进入的服务调用，远程地址取自当前线程
    public Object executeService_Http(MicroServiceRequest req) throws Exception {
        // Reuses the request's own session, and overwrites its remote address only when tracking
        // is on. Unlike executeService, the request is not cloned.
        MsSession session = req.getSession() != null ? req.getSession() : MsSession.newSession();
        if (MsTrackPlugin.isPluginEnableTrack(req)) {
            session.setRemoteAddr(MsConsumer.getRemoteAddr());
            req.setSession(session);
        }
        return doExecuteService(req);
    }

    public Object executeService_Rmi(MicroServiceRequest req) throws Exception {
        MsSession session = req.getSession() != null ? req.getSession() : MsSession.newSession();
        if (MsTrackPlugin.isPluginEnableTrack(req)) {
            try {
                // Lookup failures are ignored, so the session is still attached without an
                // address.
                session.setRemoteAddr(RmiFactory.getInstance().getClientHost());
            } catch (Throwable e) {
                //ignore
            }
            req.setSession(session);
        }
        return doExecuteService(req);
    }

    @Override
    public Object executeService(MicroServiceRequest req) throws Exception {
        // Cloning keeps the later changes (session, center machine, simulator class, tracking) off
        // the caller's object. A session is added only when the request has none.
        req = (MicroServiceRequest) req.clone();
        if (req.getSession() == null && MsTrackPlugin.isPluginEnableTrack(req)) {
            MsSession session = MsSession.newSession();
            try {
                session.setRemoteAddr(ToolUtilities.getCurrentIP());
            } catch (Throwable e) {
                //ignore
            }
            req.setSession(session);
        }
        return doExecuteService(req);
    }

    @Override
    public MsTrackUtil getTrackUtil() {
        return _trackUtil;
    }

    public String getMachineID() {
        return _machineID;
    }

    protected MicroServiceRequest startTrackRequest(MicroServiceRequest req) throws Exception {
        return this.getTrackUtil().startCallRequest(req);
    }

    /**
     * Wraps the request as a class request to MsCenterBridgeService.executeNorthService, with a
     * new session when tracking is on.
     */
    public Object executeNorthService(MicroServiceRequest req) throws Exception {
        MicroServiceRequest localReq = MsClassRequest.newRequest(
                MsCenterBridgeService.class, "executeNorthService", req);
        if (MsTrackPlugin.isPluginEnableTrack(localReq)) {
            MsSession session = MsSession.newSession();
            try {
                session.setRemoteAddr(ToolUtilities.getCurrentIP());
            } catch (Throwable e) {
                //ignore
            }
            localReq.setSession(session);
        }
        return doExecuteService(localReq);
    }

    /**
     * Sets the center machine, then checks the registry before tracking starts, so an unregistered
     * service is reported without startTrackRequest. The local-simulator path swaps in the
     * registry's simulator class and runs it in-process through MsProvider. The remote path
     * allocates, calls and retries.
     */
    protected Object doExecuteService(MicroServiceRequest req) throws Exception {
        //填充MsCenter所在的机器
        req.setCenterMachine(queryCenterInfo().getMachineKey());
        MsRegEntryInfo regInfo = queryRegistry(req.getServiceKey());
        if (regInfo == null) {
            MsUnregistServiceException unregistError = new MsUnregistServiceException("Please regist service first : " + req.getServiceKey());
            reportUnexecuteException(req, unregistError, getMachineID());
            throw unregistError;
        }
        req = startTrackRequest(req);
        if (req.isUseLocalSimulator()) {
            try {
                if (!(req instanceof MsClassRequest)) {
                    throw new Exception("Only java class support local simulator");
                }
                if (ToolUtilities.isStringEmpty(regInfo.getLocalSimulator())) {
                    throw new Exception("Please define local simulator for service first : " + req.getServiceKey());
                } else {
                    MsClassRequest clsReq = (MsClassRequest) req;
                    clsReq.setClassName(regInfo.getLocalSimulator());
                    //选择本地的Simulator进行全流程调试
                    Object objRet = MsProvider.getInstance().executeService(clsReq);
                    reportExecuteSuccess(clsReq, getMachineID());
                    return objRet;
                }
            } catch (Throwable err) {
                reportUnexecuteException(req, err, getMachineID());
                return ToolUtilities.throwException(err);
            }
        } else {
            String dstAgent = null;
            Throwable retryRootError = null;
            // Number of retries after the first attempt: with 2, the test retry-- > 0 passes at 2
            // and 1 and fails at 0, giving 3 attempts with a sleep between each.
            int retry = req.getRetryTime();
            // Shared by every attempt and also filled by allocAgentIntf, so an agent dropped once
            // stays dropped for the rest of this request.
            Set<String> setExclude = new HashSet<>();
            while (true) {
                Pair<String, MsProviderIntf> intf = null;
                try {
                    //获取一个可以进行执行的Server Interface
                    intf = allocAgentIntf(req, regInfo, setExclude);
                    dstAgent = intf.getKey();
                    Object objResult = intf.getValue().executeService(req);
                    reportExecuteSuccess(req, dstAgent);
                    return objResult;
                } catch (Throwable exp) {
                    // Only connection failures anywhere in the cause chain and allocation failures
                    // are retried. When allocation itself failed, intf is null, so no agent is
                    // penalized.
                    if (ToolUtilities.isCausedBy(exp, CNioConnectionException.class) || (exp instanceof MsAllocAgentException)) {
                        if (intf != null) {
                            // Penalizes, disconnects and excludes the agent that failed, so this
                            // request and later allocations turn away from it.
                            incrementLoading(intf.getKey(), getVirtualLoadingOnFail());
                            clearInvalidRmtCache(intf.getKey());
                            setExclude.add(intf.getKey());
                        }
                        retryRootError = exp;
                        if (retry-- > 0) {
                            ToolUtilities.sleep(req.getRetryInterval());
                        } else {
                            reportUnexecuteException(req, retryRootError, dstAgent);
                            return ToolUtilities.throwException(retryRootError);
                        }
                    } else {
                        // A non-retryable error ends at once, carrying the last retryable error as
                        // suppressed for context.
                        if (retryRootError != null) {
                            exp.addSuppressed(retryRootError);
                        }
                        reportUnexecuteException(req, exp, dstAgent);
                        return ToolUtilities.throwException(exp);
                    }
                }
            }

        }
    }

    /**
     * The report methods below all pass through to _trackUtil, so they need initService to have
     * run.
     */
    public void reportStartExecute(MicroServiceRequest req) {
        getTrackUtil().reportStartExecute(req);
    }

    public void reportExecuteSuccess(MicroServiceRequest req, String dstAgent) {
        getTrackUtil().reportExecuteSuccess(req, dstAgent);
    }

    public void reportUnexecuteException(MicroServiceRequest req, Throwable err, String dstAgent) {
        getTrackUtil().reportUnexecuteException(req, err, dstAgent);
    }

    public void reportAlarm(Throwable error, String agtRdn) {
        getTrackUtil().reportAlarm(error, agtRdn);
    }

    public void reportAlarm(MsAlarmBean alarm) {
        getTrackUtil().reportAlarm(alarm);
    }

    public void closeRequest(MicroServiceRequest req) {
        getTrackUtil();
        // Delegates to the static MsTrackUtil.closeRequest.
        MsTrackUtil.closeRequest(req);
    }

}
