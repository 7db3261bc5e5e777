/*
 * Holds one RMI connection to an agent described by ZkAgentInfo and hands out its MsIntf stub.
 * Each prepareIntf call counts a use and runs tryRenewRMI, which requests reconnection in two
 * cases. One is a RemoteException from ping, once the ping counter reaches PING_RMI_TIMES. The
 * other is reaching RENEW_RMI_TIMES uses after at least RENEW_RMI_INTERVAL ms since the last
 * renewal. A renewal request is queued to a LazyPool whose handler calls connectAgent and records
 * the renew time. connectAgent tries each address in turn, then swaps the new factory in under the
 * lock and destroys the old one. The limits are read from MppContext when the class loads.
 */
package com.telrito.dfc.microService;

import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.project.gui.common.ClientObjectFactory;

import java.rmi.RemoteException;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public class MsRmiWrapper {
    ZkAgentInfo _agentInfo;
    ReentrantLock _lockRmi = new ReentrantLock();
    MsIntf _intf;
    ClientObjectFactory _rmi;

    public MsRmiWrapper(ZkAgentInfo agentInfo) {
        this._agentInfo = agentInfo;
    }

    AtomicLong _accTime = new AtomicLong();

    /**
     * The defaults are 10,000 uses, 300,000 ms and 200 ping checks.
     */
    public static volatile int RENEW_RMI_TIMES = MppContext.getInt("com.telrito.renew.rmi.time.limit", 10_000);
    public static volatile int RENEW_RMI_INTERVAL = MppContext.getInt("com.telrito.renew.rmi.time.interval", 300_000);//5min
    public static volatile int PING_RMI_TIMES = MppContext.getInt("com.telrito.check.rmi.health.time", 200);

    AtomicInteger _rmiCount = new AtomicInteger(0);//使用远程连接的次数
    AtomicInteger _pingCounter = new AtomicInteger(0);//健康检查计数

    AtomicLong _lastRenewTime = new AtomicLong(0);

    protected void tryRenewRMI() throws Exception {
        // 分两种： 第一种使用次数累计到RENEW_RMI_TIMES；第二种远程服务中断，ping异常则强制重连；
        boolean needRenew = false;
        boolean forceRenew = false;

        // With the defaults, the 10,000th call sets needRenew. If the last renewal was only 2
        // minutes ago, nothing happens and the count keeps rising, so each later call rechecks the
        // time until 5 minutes have passed.
        int cnt = _rmiCount.incrementAndGet();
        if (cnt >= RENEW_RMI_TIMES) {
            needRenew = true;
        }
        if (!needRenew) {
            // This counter only counts while needRenew is false, and it is only ever incremented.
            // From the PING_RMI_TIMES-th check onward, every such call pings.
            int cntCheck = _pingCounter.incrementAndGet();
            if (cntCheck >= PING_RMI_TIMES) {
                try {
                    // No ping is sent before a stub exists. Only a RemoteException sets
                    // forceRenew.
                    if (_intf != null) _intf.ping();
                } catch (RemoteException rmiException) {
                    forceRenew = true;
                }
            }
        }
        if (forceRenew) {
            lazyRenew();
            // The use count restarts whenever a renewal is queued.
            _rmiCount.set(0);
        } else if (needRenew && (System.currentTimeMillis() - _lastRenewTime.get() >= RENEW_RMI_INTERVAL)) {
            lazyRenew();
            _rmiCount.set(0);
        }
    }

    LazyPool _lazyRenew = new LazyPool<Integer>(1000L) {
        @Override
        public void handle(final List objects) {
            try {
                System.out.println("Try to reconnect agent : " + _agentInfo);
                connectAgent();
            } catch (Exception exp) {
                ToolUtilities.error("MsRMI", "Failed to reconnect agent", exp);
            } finally {
                // Set in finally, so a failed reconnect also starts a new interval before
                // count-based renewal is allowed again.
                _lastRenewTime.set(System.currentTimeMillis());
            }
        }
    };

    public void lazyRenew() {
        _lazyRenew.add(1);
    }

    public void destroyRmi() {
        if (_rmi != null) _rmi.destroyService();
        _rmi = null;
        _intf = null;
    }

    public MsIntf prepareIntf() throws RemoteException {
        _lockRmi.lock();
        try {
            tryRenewRMI();//renew远程连接；ping远程通道（检查远程连接是否中断）
            // The first call, or any call after destroyRmi, connects synchronously while holding
            // the lock.
            if (_rmi == null || _intf == null) {
                connectAgent();
            }
            _accTime.set(System.currentTimeMillis());
            return this._intf;
        } catch (RemoteException rmtExp) {
            throw rmtExp;
        } catch (Exception exp) {
            ToolUtilities.throwRuntimeException(exp);
            return null;
        } finally {
            _lockRmi.unlock();
        }
    }

    // 连接Agent
    public void connectAgent() throws Exception {
        ClientObjectFactory newRmi = null;
        Exception rmiError = null;
        // Fails before any attempt when the agent lists no addresses.
        if (ToolUtilities.isObjectEmpty(this._agentInfo.getAddrList())) {
            throw new Exception("There isn't any valid IP address for agent");
        }
        // The first address that yields a factory is used. For failed addresses only the last
        // error is kept, and it becomes the cause.
        for (String addr : this._agentInfo.getAddrList()) {
            try {
                newRmi = ClientObjectFactory.newIsolatedInstance(addr, "" + this._agentInfo.getRmiPort());
            } catch (Exception rmtExp) {
                rmiError = rmtExp;
                continue;
            }
            break;
        }
        if (newRmi == null) {
            if (rmiError != null) {
                throw new Exception("Failed to connect agent : " + this._agentInfo, rmiError);
            } else {
                throw new Exception("Failed to reconnect agent : " + this._agentInfo);
            }
        }
        // The lock is reentrant, so this works when called from prepareIntf, which already holds
        // it, as well as from the LazyPool handler.
        _lockRmi.lock();
        try {
            if (_rmi != null) {
                _rmi.destroyService();
                _rmi = null;
            }
            _rmi = newRmi;
            // The lookup name matches MsProviderIntf.SERVICE_NAME_MCR_SRV_INTF, and the stub is
            // cast to MsIntf.
            this._intf = (MsIntf) newRmi.getService("SERVICE_NAME_MCR_SRV_INTF");
        } finally {
            _lockRmi.unlock();
        }
    }
}
