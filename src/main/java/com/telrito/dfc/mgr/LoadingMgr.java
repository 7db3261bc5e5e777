/*
 * Measures engine load as a rate of counted events against a reference rate and broadcasts it as a
 * percentage. addLoading bumps a shared counter. A timer takes and resets that count every two
 * seconds, divides it by the elapsed whole seconds, and fires the result as a DCORE_ENGINE_LOADING
 * notification.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.IntCounter;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.AllSrvEvents;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingMgr {

    protected static IntCounter _loading = new IntCounter();
    protected static volatile long _lastLoadingUpdateTime = 0;
    protected static volatile int _refLoading = 100;
    private static LoadingMgr intance = null;

    public synchronized static LoadingMgr getInstance() {
        if (null == intance) {
            intance = new LoadingMgr();
        }
        return intance;
    }

    protected LoadingMgr() {
        // The reference is twice the configured cached-connection limit, so 400 with the default
        // of 200.
        int MoPoolSize = MppContext.getInt("base.DBPool.maxCahcedConnection", 200);
        setLoadingRefrence(MoPoolSize * 2);

        initLoadingTask();
    }

    public static void addLoading() {
        _loading.increase();
    }

    public static void setLoadingRefrence(int refLoading) {
        _refLoading = refLoading;
    }

    protected static int peekLoadingPercent() {
        long time = System.currentTimeMillis() - _lastLoadingUpdateTime;
        _lastLoadingUpdateTime = System.currentTimeMillis();
        int loading = _loading.reset();
        // Seconds are truncated before dividing. Example: 1200 events over 2000 ms is 600 per
        // second, and with a reference of 400 that reports 150.
        float loadPerSec = (float) loading / (time / 1000);
        return (int) (loadPerSec * 100 / _refLoading);
    }

    protected void initLoadingTask() {
        // 每2秒发送一次负载百分比通知
        Timer timer = new Timer("Loading Collector");
        timer.schedule(new TimerTask() {
            int i = 0;

            @Override
            public void run() {
                EvtNotifySender.getInstance().fireNotification(AllSrvEvents.DCORE_ENGINE_LOADING, peekLoadingPercent());
            }

        }, 2000, 2000);
    }

}
