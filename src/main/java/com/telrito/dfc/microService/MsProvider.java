/*
 * Runs one microservice request inside this process and tracks which requests are in flight. One
 * of the two start methods runs once. It registers the process with ZooKeeper through ZkWatcher,
 * then builds a registry cache from the Curator client that ZkWatcher returns. executeService
 * dispatches by request type. FBOM requests go to FBomUtil. For class requests, it picks the
 * implementation class (a registry entry can override it), creates an instance through the class
 * factory or Cells, and calls the named function. While a request runs, it is held in an
 * inheritable thread-local and counted in an atomic loading counter, which MsProviderPlugin reads
 * as business load.
 */
package com.telrito.dfc.microService;

import bap.cells.Cells;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassFactory;
import com.telrito.common.util.javac.ClassFactoryIntf;
import com.telrito.dfc.mgr.FBomUtil;
import com.telrito.dfc.microService.exception.MsProviderExecuteException;
import com.telrito.dfc.microService.exception.MsServiceExecuteException;
import com.telrito.dfc.microService.track.MsTrackUtil;
import com.telrito.sshAgent.SshAgentMgr;

import java.util.concurrent.atomic.AtomicInteger;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

import org.apache.curator.framework.CuratorFramework;

/**
 * 微服务调用逻辑单元
 * 作用：提供单个微服务加载、执行能力
 *
 */
public class MsProvider implements MsProviderCmn {

    /**
     * Threads started while a request is set get a copy of this value at creation. executeService
     * clears it in its outermost finally, so a reused worker thread does not keep the previous
     * request.
     */
    protected static InheritableThreadLocal<MicroServiceRequest> _currRequst = new InheritableThreadLocal<>();

    static MsProvider _instance = null;

    /**
     * Synchronized, so concurrent first calls still create exactly one instance.
     */
    public static synchronized MsProvider getInstance() {
        if (_instance == null) {
            _instance = new MsProvider();
        }
        return _instance;
    }

    protected MsProvider() {

    }

    /**
     * 返回外部服务器的地址(REST API地址)
     *
     * @return 若有则返回, 否则返回null
     */
    public static String getExternalServerUrl() {
        // Returns null when the key is not configured. MsProviderPlugin treats any non-empty value
        // as a reason to delegate load reporting.
        return MppContext.getString("ExternalServerUrl", null);
    }


    public MicroServiceRequest getCurrentRequest() {
        return _currRequst.get();
    }

    protected void setCurrentRequest(MicroServiceRequest req) {
        _currRequst.set(req);
    }


    public ZkAgentInfo getMachineInfo() {
        // Null until one of the start methods has created the watcher.
        return _zkWatcher == null ? null : _zkWatcher.getAgentInfo();
    }

    public String getMachineID() {
        return _machineID;
    }

    // 是否已经启动服务
    boolean _started = false;

    MsConsumer _consumer;
    ZkWatcher _zkWatcher;
    String _machineID;
    String _zkAddr;

    /**
     * The _started flag is checked under the method lock, so a second call does nothing, even with
     * a different consumer. The watcher must start before initRegistryCache, because the cache
     * needs the Curator client it returns. _started is set last, so if any step throws, the flag
     * stays false and a later call can retry.
     */
    public synchronized void startAgentService(MsConsumer consumer, ClassFactoryIntf clsLoaderFactory) throws Exception {
        if (_started) {
            return;
        }
        SshAgentMO currAgent = SshAgentMgr.getCurrentAgentMo();
        _consumer = consumer;
        _machineID = consumer.getMachineID();
        _clsLoaderFactory = clsLoaderFactory;

        _zkWatcher = new ZkWatcher();
        _zkAddr = consumer.getZkAddr();
        System.out.println("Start Micro Provider On ZK : " + _zkAddr);
        CuratorFramework zkClient = _zkWatcher.startWork(currAgent, _zkAddr);
        initRegistryCache(zkClient);
        _started = true;
    }

    /**
     * 以中心服务进程身份启动服务
     */
    public synchronized void startCenterService(MsConsumer consumer, ClassFactoryIntf clsLoaderFactory) throws Exception {
        if (_started) {
            return;
        }

        _consumer = consumer;

        // Instead of reading the current SSH agent, this builds agent info that describes this
        // process itself. It takes the external address and port from MsUtil, marks the entry as a
        // server process, and lists every local IP. Its agent ID becomes the machine ID.
        ZkAgentInfo agtInfo = new ZkAgentInfo();

        String thisAddr = MsUtil.getCenterRegistAddress();
        int thisPort = MsUtil.getNioPort();
        agtInfo.setExtServer(thisAddr, thisPort);
        agtInfo.setServerProcess(true);
        agtInfo.setAddrList(ToolUtilities.array2List(ToolUtilities.getCurrentIPList()));

        _machineID = agtInfo.getAgentID();
        _clsLoaderFactory = clsLoaderFactory;

        _zkWatcher = new ZkWatcher();
        _zkAddr = consumer.getZkAddr();
        System.out.println("Start Micro Provider On ZK : " + _zkAddr);
        CuratorFramework zkClient = _zkWatcher.startWork(agtInfo, _zkAddr);
        initRegistryCache(zkClient);
        _started = true;
    }


    /**
     * Null if a start method was given null. createObjectInstance then falls back to the static
     * ClassFactory.
     */
    ClassFactoryIntf _clsLoaderFactory;

    /**
     * 获取类加载工厂
     */
    public ClassFactoryIntf getClassFactory() {
        return this._clsLoaderFactory;
    }

    /**
     * 创建对象本地实例：有类加载工厂时由其创建，否则使用默认类工厂
     */
    public Object createObjectInstance(String clsName) throws Exception {
        ClassFactoryIntf factory = getClassFactory();
        if (factory != null) {
            return factory.newInstance(clsName);
        }
        return ClassFactory.newInstance(clsName);
    }


    /**
     * Number of requests currently inside executeService. It is incremented after beginRequest and
     * decremented in a finally block, so it returns to its earlier value even when the call
     * throws. For example, two overlapping requests read as 2.
     */
    AtomicInteger _loading = new AtomicInteger();


    public long incrementLoading() {
        return _loading.incrementAndGet();
    }

    public long decrementLoading() {
        return _loading.decrementAndGet();
    }

    /**
     * 查询当前处理的service的loading
     */
    public int getMsLoading() {
        return _loading.get();
    }


    MsRegistZkCache _regCache;

    /**
     * Replaces any earlier cache. Both start methods call this once, with the client from
     * ZkWatcher.
     */
    public void initRegistryCache(CuratorFramework zkClient) throws MsZookeeperException, Exception {
        _regCache = new MsRegistZkCache(zkClient);
    }

    public MsRegEntryInfo queryRegistry(String serviceKey) {
        // Null before start, or when the key has no registry entry.
        return _regCache == null ? null : _regCache.queryRegistry(serviceKey);
    }

    @Override
    public Object executeService(MicroServiceRequest msReq) throws Exception {
        Object retObj = null;
        // Set before tracking begins and cleared in the outermost finally, so the request is reset
        // even if beginRequest throws.
        setCurrentRequest(msReq);
        try {
            MsTrackUtil.beginRequest(msReq, getMachineID());
            incrementLoading();
            try {
                try {
                    if (msReq instanceof MsFBomRequest) {    // FBOM请求
                        MsFBomRequest fReq = (MsFBomRequest) msReq;
                        retObj = FBomUtil.invokeFBom(fReq.getFbomName(), fReq.getFuncName(), fReq.getParams());
                    } else

                        if (msReq instanceof MsClassRequest) {   // 类实例服务请求
                            MsClassRequest req = (MsClassRequest) msReq;
                            // 若注册表指定了实现类，则使用注册的实现类
                            String srvClass = req.getClassName();
                            // A registry override wins. If the request names class A and the
                            // registry entry has implementation B, then B is instantiated. An
                            // empty implementation keeps A.
                            MsRegEntryInfo regInfo = queryRegistry(req.getServiceKey());
                            if (regInfo != null && !ToolUtilities.isStringEmpty(regInfo.getServiceImplement())) {
                                srvClass = regInfo.getServiceImplement();
                            }
                            Object o = createObjectInstance(srvClass);
                            // Cells is consulted only when the factory gave null and the service
                            // key is a valid cell.
                            if (o == null && Cells.isValidCell(req.getServiceKey())) {
                                o = Cells.get(req.getServiceKey(), new Object[0]);
                            }
                            if (o != null) {
                                try {
                                    retObj = ToolUtilities.callFunction(o, req.getFuncName(), req.getParams());
                                } catch (Throwable err) {
                                    // Wraps the failure with the concrete class and function name.
                                    // The outer catch then wraps it again with the service key and
                                    // machine.
                                    throw new MsServiceExecuteException("Failed to execute service function [" + o.getClass().getName() + "::" + req.getFuncName() + "]", err);
                                }
                            } else {
                                throw new Exception("Not support this service : " + srvClass);
                            }
                        } else {
                            throw new Exception("Not support this service type : " + msReq.getClass().getSimpleName());
                        }
                    return retObj;
                } catch (Throwable err) {
                    // Catches Throwable, so the "Not support" exceptions and any Error also leave
                    // as MsProviderExecuteException.
                    throw new MsProviderExecuteException("Failed to execute service [" + msReq.getServiceKey() + "] on " + getMachineInfo() + ", [ID=" + getMachineID() + "]", err);
                }
            } finally {
                // Runs on both success and failure, keeping tracking and the loading count paired
                // with the begin and increment above.
                MsTrackUtil.closeRequest(msReq);
                decrementLoading();
            }
        } finally {
            setCurrentRequest(null);
        }
    }

    @Override
    public boolean isStarted() {
        return _started;
    }

    public MsConsumer getConsumer() {
        return _consumer;
    }
}
