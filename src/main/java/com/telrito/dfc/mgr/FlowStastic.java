/*
 * Keeps per-flow status counters next to the flow's root object: total, waiting, running,
 * suspended, pooling, checking, and the four run outcomes. Every getter, setter, add, sub and
 * clear locks on the instance, so counters updated from several threads don't lose steps. The add
 * and sub methods are package-private, so only this package steps them; outside code can only
 * overwrite a value with a setter. The optime getters read through the stored root, and isRunning
 * derives activity from three of the counters.
 */
package com.telrito.dfc.mgr;

import java.io.Serializable;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class FlowStastic implements Serializable {
    private static final long serialVersionUID = -2816775090368759121L;

    public FlowStastic() {
    }

    /**
     * This is null until setFlowMo is called; getOptime and getAppOptime dereference it, so set it
     * first.
     */
    protected DCoreRoot _flowRoot = null;

    public synchronized void setFlowMo(DCoreRoot flowRoot) {
        this._flowRoot = flowRoot;
    }

    public synchronized DCoreRoot getFlowMo() {
        return _flowRoot;
    }

    // 统计
    long _lTotal = 0;
    long _lWaiting = 0;
    long _lRunning = 0;
    long _lSuspend = 0;
    long _lPooling = 0;
    long _lChecking = 0;
    long _lRun_OK = 0;
    long _lRun_Failed = 0;
    long _lRun_IgnoreFail = 0;
    long _lRun_Terminated = 0;

    public synchronized long getTotal() {
        return _lTotal;
    }

    public synchronized long getWaiting() {
        return _lWaiting;
    }

    public synchronized long getRunning() {
        return _lRunning;
    }

    public synchronized long getSuspend() {
        return _lSuspend;
    }

    public synchronized long getPooling() {
        return _lPooling;
    }

    public synchronized long getChecking() {
        return _lChecking;
    }

    public synchronized long getRun_OK() {
        return _lRun_OK;
    }

    public synchronized long getRun_Failed() {
        return _lRun_Failed;
    }

    public synchronized long getRun_IgnoreFail() {
        return _lRun_IgnoreFail;
    }

    public synchronized long getRun_Terminated() {
        return _lRun_Terminated;
    }

    /**
     * Returns true when any of pooling, running or checking is above zero; waiting and suspended
     * nodes don't count. Example: pooling 0, running 0, checking 2 gives true; waiting 5 alone
     * gives false.
     */
    public boolean isRunning() {
        return getPooling() > 0 || getRunning() > 0 || getChecking() > 0;
    }

    public synchronized void setTotal(long total) {
        this._lTotal = total;
    }

    public synchronized void setWaiting(long waiting) {
        this._lWaiting = waiting;
    }

    public synchronized void setRunning(long running) {
        this._lRunning = running;
    }

    public synchronized void setPooling(long pooling) {
        this._lPooling = pooling;
    }

    public synchronized void setChecking(long checking) {
        this._lChecking = checking;
    }

    public synchronized void setRun_OK(long run_OK) {
        this._lRun_OK = run_OK;
    }

    public synchronized void setRun_Failed(long run_Failed) {
        this._lRun_Failed = run_Failed;
    }

    public synchronized void setRun_IgnoreFailed(long run_IgnoreFail) {
        this._lRun_IgnoreFail = run_IgnoreFail;
    }

    public synchronized void setSuspend(long suspend) {
        this._lSuspend = suspend;
    }

    public synchronized void setRun_Terminated(long run_Terminated) {
        this._lRun_Terminated = run_Terminated;
    }

    public synchronized void setIsRunning(boolean isRunning) {
    }


    /**
     * Each add and its matching sub move one counter by one. The sub methods don't check for zero,
     * so a caller must only sub what it added earlier, or the counter goes negative.
     */
    synchronized void addTotal() {
        this._lTotal++;
    }

    synchronized void addWaiting() {
        this._lWaiting++;
    }

    synchronized void addRunning() {
        this._lRunning++;
    }

    synchronized void addPooling() {
        this._lPooling++;
    }

    synchronized void addChecking() {
        this._lChecking++;
    }

    synchronized void addRun_OK() {
        this._lRun_OK++;
    }

    synchronized void addRun_Failed() {
        this._lRun_Failed++;
    }

    synchronized void addRun_IgnoreFail() {
        this._lRun_IgnoreFail++;
    }

    synchronized void addSuspend() {
        this._lSuspend++;
    }

    synchronized void addRun_Terminated() {
        this._lRun_Terminated++;
    }

    synchronized void subTotal() {
        this._lTotal--;
    }

    synchronized void subWaiting() {
        this._lWaiting--;
    }

    synchronized void subRunning() {
        this._lRunning--;
    }

    synchronized void subPooling() {
        this._lPooling--;
    }

    synchronized void subChecking() {
        this._lChecking--;
    }

    synchronized void subRun_OK() {
        this._lRun_OK--;
    }

    synchronized void subRun_Failed() {
        this._lRun_Failed--;
    }

    synchronized void subRun_IgnoreFail() {
        this._lRun_IgnoreFail--;
    }

    synchronized void subSuspend() {
        this._lSuspend--;
    }

    synchronized void subRun_Terminated() {
        this._lRun_Terminated--;
    }

    /**
     * Resets all ten counters to zero but keeps the flow root, so optime reads still work after a
     * clear.
     */
    protected synchronized void clear() {
        this._lTotal = 0;
        this._lWaiting = 0;
        this._lRunning = 0;
        this._lSuspend = 0;
        this._lPooling = 0;
        this._lChecking = 0;
        this._lRun_OK = 0;
        this._lRun_Failed = 0;
        this._lRun_IgnoreFail = 0;
        this._lRun_Terminated = 0;
    }


    /**
     * Read from the flow root on each call, not cached here; with no root set the call fails with
     * NullPointerException.
     */
    public long getOptime() {
        return getFlowMo().getOpTimeMill();
    }

    public long getAppOptime() {
        return getFlowMo().getAppOpTimeMill();
    }

    /**
     * Lists only seven counters: pooling, running, checking, OK, failed, waiting and total.
     * Suspended, ignore-fail and terminated are left out. Each getter locks on its own, so the
     * line is not a single snapshot.
     */
    @Override
    public String toString() {
        String strReturn = "";
        strReturn += "Pooling : " + this.getPooling();
        strReturn += " | Running : " + this.getRunning();
        strReturn += " | Checking : " + this.getChecking();
        strReturn += " | Run OK : " + this.getRun_OK();
        strReturn += " | Run Failed : " + this.getRun_Failed();
        strReturn += " | Waiting : " + this.getWaiting();
        strReturn += " | Total : " + this.getTotal();
        return strReturn;
    }
}
