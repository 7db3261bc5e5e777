/*
 * Stands in for a ServerRPCIntf that may be attached later. Most calls are forwarded to the held
 * real RPC when one is set, and otherwise return null, 0 or false, or do nothing. The held RPC is
 * read and written through synchronized accessors, so setRealRPC can swap it while other threads
 * query. A volatile local prepare-running flag lets isRunning and isPrepareRunning report true
 * before the remote side answers, and a locally kept waiter is reachable without the real RPC.
 * Overloads taking netFailTime wrap a single call in a retry loop that stops at once on
 * NoSuchObjectException.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.client.util.CmnEvent.CmnThreadPoolInfo;
import com.telrito.common.util.ServerRPC.RPCWaiterIntf;
import com.telrito.common.util.ServerRPC.RpcEnvInfo;
import com.telrito.common.util.ServerRPC.RunLog;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.ServerRPC.ThreadStackInfo;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.gardian.GUDConst;

import java.io.Serializable;
import java.rmi.NoSuchObjectException;
import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

public class RpcContainer implements ServerRPCIntf {
    
    private static final long serialVersionUID = -5776128772004850821L;
    /**
     * The real RPC, null until supplied by the constructor or setRealRPC; the forwarding methods
     * reach it through hasRealRPC and getRealRPC.
     */
    ServerRPCIntf _rpc = null;
    /**
     * The last waiter passed to setWaiter, stored even when no real RPC is attached, so
     * getWaiterStatus and destroyThis can still reach it.
     */
    RPCWaiterIntf _localWaiter = null;

    /**
     * Resolved once at class initialisation from SrvRes; it becomes the message of the
     * RemoteException thrown when a retry loop runs out of attempts.
     */
    public static final String RPC_NETWORK_ERROR_MSG = SrvRes
            .getString("RPC_NETWORK_ERROR_MSG");

    /**
     * Starts with no real RPC, so every forwarding call takes its default branch until setRealRPC
     * is called.
     */
    public RpcContainer() {
        this(null);
    }

    public RpcContainer(ServerRPCIntf rpc) {
        this._rpc = rpc;
        // Runs on every construction, including the no-argument one, on the thread that creates
        // the container.
        final JPluginAgentMgr pam = JPluginAgentMgr.getInstance();
        pam.setCurrenThreadLoader();
    }

    public synchronized void setRealRPC(ServerRPCIntf rpc) {
        _rpc = rpc;
    }

    public synchronized ServerRPCIntf getRealRPC() {
        return _rpc;
    }

    public synchronized boolean hasRealRPC() {
        return _rpc != null;
    }

    public void clearRuntimeDirtyFlag() throws RemoteException {
        if (hasRealRPC()) {
            getRealRPC().clearRuntimeDirtyFlag();
        }
    }

    public String getClassName() throws RemoteException {
        return hasRealRPC() ? getRealRPC().getClassName() : null;
    }

    public long getEndTime() throws RemoteException {
        return hasRealRPC() ? getRealRPC().getEndTime() : 0;
    }

    public String getName() throws RemoteException {
        return hasRealRPC() ? getRealRPC().getName() : null;
    }

    public Object getResult() throws RemoteException {
        return hasRealRPC() ? getRealRPC().getResult() : null;
    }

    public String getResourceUuid() throws RemoteException {
        return hasRealRPC() ? getRealRPC().getResourceUuid() : null;
    }

    /**
     * Repeats getResult() until it returns a value or one of the two failure rules below ends the
     * loop; with no real RPC the first call returns null without throwing, so retries only happen
     * against a real RPC.
     */
    public Object getResult(int netFailTime) throws RemoteException {
        int tryTime = 0;
        while (true) {// 一直尝试获取结果
            try {
                return this.getResult();
            } catch (final Throwable networkExp) {
                // A NoSuchObjectException anywhere in the cause chain means retrying cannot
                // succeed, so that exception is pulled out of the chain and rethrown unwrapped
                // instead of the outer one.
                if (ToolUtilities.isCausedBy(networkExp,
                        NoSuchObjectException.class)) {// 如果这个异常则认为运行超时被删了
                    throw (NoSuchObjectException) ToolUtilities.getCauseExcpetion(
                            networkExp, NoSuchObjectException.class);
                } else {
                    // The post-increment compares the old count. With netFailTime 2, failures at
                    // counts 0 and 1 each sleep, and the failure at count 2 throws, so there are
                    // three calls in total. A value of 0 or below gives one call and no sleep.
                    if (tryTime++ >= netFailTime) {// 尝试的次数
                        throw new RemoteException(
                                RPC_NETWORK_ERROR_MSG, networkExp);
                    } else {// 继续尝试
                        // A fixed pause of GUDConst.RMI_FAIL_RETRY_INTERVAL between attempts, with
                        // no growth from one retry to the next.
                        ToolUtilities
                                .sleep(GUDConst.RMI_FAIL_RETRY_INTERVAL);
                    }
                }
            }
        }
    }

    public RunLog getRunningExeClone() throws RemoteException {
        return hasRealRPC() ? getRealRPC().getRunningExeClone() : null;
    }

    /**
     * Same retry and give-up rules as getResult(int), applied to getRunningExeClone.
     */
    public RunLog getRunningExe(int netFailTime)
            throws RemoteException {
        int tryTime = 0;
        while (true) {// 一直尝试获取
            try {
                return this.getRunningExeClone();
            } catch (final Throwable networkExp) {
                if (ToolUtilities.isCausedBy(networkExp,
                        NoSuchObjectException.class)) {// 如果这个异常则认为运行超时被删了
                    throw (NoSuchObjectException) ToolUtilities.getCauseExcpetion(
                            networkExp, NoSuchObjectException.class);
                } else {
                    if (tryTime++ >= netFailTime) {// 尝试的次数
                        throw new RemoteException(
                                RPC_NETWORK_ERROR_MSG, networkExp);
                    } else {// 继续尝试
                        ToolUtilities
                                .sleep(GUDConst.RMI_FAIL_RETRY_INTERVAL);
                    }
                }
            }
        }
    }

    public Serializable getRunningDpiAndClone() throws RemoteException {
        return hasRealRPC() ? getRealRPC().getRunningDpiAndClone() : null;
    }

    public long getStartTime() throws RemoteException {
        return hasRealRPC() ? getRealRPC().getStartTime() : 0;
    }

    public Set<Long> getThreadIds() throws RemoteException {
        return hasRealRPC() ? getRealRPC().getThreadIds() : null;
    }

    public ThreadStackInfo getThreadStackInfo(long threadId) throws RemoteException {
        return hasRealRPC() ? getRealRPC().getThreadStackInfo(threadId) : null;
    }

    public boolean isPause() throws RemoteException {
        return hasRealRPC() ? getRealRPC().isPause() : false;
    }

    public boolean isRunning() throws RemoteException {
        // The local flag takes precedence over the remote state, so a run the client has just
        // requested counts as running even before a real RPC is attached.
        if (_isLocalPrepareRunning) {
            return true;
        }
        return hasRealRPC() ? getRealRPC().isRunning() : false;
    }

    public RPCWaiterIntf getLocalWaiter() {
        return _localWaiter;
    }

    /**
     * Answers from the local waiter alone; no remote call is made here.
     */
    public String getWaiterStatus() throws RemoteException {
        return _localWaiter == null ? null : _localWaiter.getStatus();
    }

    /**
     * Retries through isRunning(), so while the local prepare flag is set it returns true on the
     * first attempt without a remote call.
     */
    public boolean isRunning(int netFailTime)
            throws RemoteException {
        int tryTime = 0;
        while (true) {// 一直尝试获取结果
            try {
                return this.isRunning();
            } catch (final Throwable rmiExp) {
                if (ToolUtilities.isCausedBy(rmiExp,
                        NoSuchObjectException.class)) {// 如果这个异常则认为运行超时被删了
                    throw (NoSuchObjectException) ToolUtilities.getCauseExcpetion(
                            rmiExp, NoSuchObjectException.class);
                } else {
                    if (tryTime++ >= netFailTime) {// 尝试的次数
                        throw new RemoteException(
                                RPC_NETWORK_ERROR_MSG, rmiExp);
                    } else {// 继续尝试
                        ToolUtilities
                                .sleep(GUDConst.RMI_FAIL_RETRY_INTERVAL);
                    }
                }
            }
        }
    }

    public boolean isRuntimeDataDirty() throws RemoteException {
        return hasRealRPC() ? getRealRPC().isRuntimeDataDirty() : false;
    }

    public boolean isSystem() throws RemoteException {
        return hasRealRPC() ? getRealRPC().isSystem() : false;
    }

    public boolean isTerminated() throws RemoteException {
        return hasRealRPC() ? getRealRPC().isTerminated() : false;
    }

    /**
     * Same retry rules as getResult(int); with no real RPC the first attempt returns false.
     */
    public boolean isTerminated(int netFailTime)
            throws RemoteException {
        int tryTime = 0;
        while (true) {// 一直尝试获取结果
            try {
                return this.isTerminated();
            } catch (final Throwable networkExp) {
                if (ToolUtilities.isCausedBy(networkExp,
                        NoSuchObjectException.class)) {// 如果这个异常则认为运行超时被删了
                    throw (NoSuchObjectException) ToolUtilities.getCauseExcpetion(
                            networkExp, NoSuchObjectException.class);
                } else {
                    if (tryTime++ >= netFailTime) {// 尝试的次数
                        throw new RemoteException(
                                RPC_NETWORK_ERROR_MSG, networkExp);
                    } else {// 继续尝试
                        ToolUtilities
                                .sleep(GUDConst.RMI_FAIL_RETRY_INTERVAL);
                    }
                }
            }
        }
    }

    public void pause() throws RemoteException {
        if (hasRealRPC()) {
            getRealRPC().pause();
        }
    }

    public void resume() throws RemoteException {
        if (hasRealRPC()) {
            getRealRPC().resume();
        }
    }

    public void terminate() throws RemoteException {
        if (hasRealRPC()) {
            getRealRPC().terminate();
        }
    }

    /**
     * The waiter is stored locally before forwarding, so it is kept even if the remote setWaiter
     * throws.
     */
    public void setWaiter(RPCWaiterIntf waiterRmi)
            throws RemoteException {
        _localWaiter = waiterRmi;
        if (hasRealRPC()) {
            getRealRPC().setWaiter(waiterRmi);
        }
    }

    /**
     * Each attempt calls setWaiter again, which re-stores the same waiter locally before retrying
     * the remote call; it returns as soon as one attempt completes without throwing.
     */
    public void setWaiter(RPCWaiterIntf waiterRmi, int netFailTime)
            throws RemoteException {
        int tryTime = 0;
        while (true) {// 一直尝试设置
            try {
                setWaiter(waiterRmi);
                return;
            } catch (final Throwable networkExp) {
                if (ToolUtilities.isCausedBy(networkExp,
                        NoSuchObjectException.class)) {// 如果这个异常则认为运行超时被删了
                    throw (NoSuchObjectException) ToolUtilities.getCauseExcpetion(
                            networkExp, NoSuchObjectException.class);
                } else {
                    if (tryTime++ >= netFailTime) {// 尝试的次数
                        throw new RemoteException(
                                RPC_NETWORK_ERROR_MSG, networkExp);
                    } else {// 继续尝试
                        ToolUtilities
                                .sleep(GUDConst.RMI_FAIL_RETRY_INTERVAL);
                    }
                }
            }
        }
    }

    public boolean isKillDelayTimeOut() throws RemoteException {
        return hasRealRPC() ? getRealRPC().isKillDelayTimeOut() : false;
    }

    public void setResult(Object obj) throws RemoteException {
        this._rpc.setResult(obj);
    }

    public CmnThreadPoolInfo getThreadPoolInfo() throws RemoteException {
        return hasRealRPC() ? getRealRPC().getThreadPoolInfo() : null;
    }

    public RpcEnvInfo getEnvInfo() throws RemoteException {
        return hasRealRPC() ? getRealRPC().getEnvInfo() : null;
    }

    /**
     * Destroys the real RPC first and then the locally kept waiter, passing the same force flag to
     * both.
     */
    public void destroyThis(boolean force) throws RemoteException {
        if (hasRealRPC()) {
            getRealRPC().destroyThis(force);
        }
        if (getLocalWaiter() != null) {
            getLocalWaiter().destroyThis(force);
        }
    }

    /**
     * Volatile because one thread sets it when the client starts a run while others poll isRunning
     * or isPrepareRunning. Only setPrepareRunning writes it, so the caller must reset it with
     * false once the run is under way.
     */
    volatile boolean _isLocalPrepareRunning = false;

    /**
     * 记录在客户端发起执行指令时，状态
     *
     * @param isPrepareRunning
     */
    public void setPrepareRunning(boolean isPrepareRunning) {
        _isLocalPrepareRunning = isPrepareRunning;
    }

    /**
     * Reports the local flag alone, unlike isPrepareRunning, which falls back to the real RPC.
     */
    public boolean isLocalPrepareRunning() {
        return this._isLocalPrepareRunning;
    }

    /**
     * Same precedence as isRunning: the local flag first, then the remote answer, and false when
     * neither applies.
     */
    public boolean isPrepareRunning() throws RemoteException {
        if (_isLocalPrepareRunning) {
            return true;
        }
        return hasRealRPC() ? getRealRPC().isPrepareRunning() : false;
    }

    public String getCurrentLine() throws RemoteException {
        return hasRealRPC() ? getRealRPC().getCurrentLine() : null;
    }

    public Map<Long, ThreadStackInfo> getThreadStacks() throws RemoteException {
        return hasRealRPC() ? getRealRPC().getThreadStacks() : null;
    }

    /**
     * Forwarded only when a real RPC exists; otherwise the information is dropped, not buffered
     * for a later RPC.
     */
    public void setExtendInfo(String key, String text) throws RemoteException {
        if (hasRealRPC()) {
            getRealRPC().setExtendInfo(key, text);
        }
    }

    public void addExtendInfo(String key, String text) throws RemoteException {
        if (hasRealRPC()) {
            getRealRPC().addExtendInfo(key, text);
        }
    }

    public Map<String, String> getExtendInfo() throws RemoteException {
        return hasRealRPC() ? getRealRPC().getExtendInfo() : null;
    }

    /**
     * Both final-RC lookups return null when no RPC is attached, so callers must handle null for
     * the value and for the key set.
     */
    @Override
    public Object gui_getFinalRC(String key) throws RemoteException {
        return hasRealRPC() ? getRealRPC().gui_getFinalRC(key) : null;
    }

    @Override
    public Set<String> gui_getFinalRcKeys() throws RemoteException {
        return hasRealRPC() ? getRealRPC().gui_getFinalRcKeys() : null;
    }

    /**
     * The execute-time getters default to 0L without a real RPC, matching getStartTime and
     * getEndTime.
     */
    @Override
    public long getStartExecuteTime() throws RemoteException {
        return hasRealRPC() ? getRealRPC().getStartExecuteTime() : 0L;
    }

    @Override
    public long getEndExecuteTime() throws RemoteException {
        return hasRealRPC() ? getRealRPC().getEndExecuteTime() : 0L;
    }

}
