/*
 * Runs EFlowPlugin.checkoutResource on a dedicated thread pool and hands the outcome back to the
 * caller through ToolBasic.syncExecuteRunnable. The task stores either the returned UUID or the
 * error through SyncRunnable.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolBasic;
import com.telrito.dfc.mgr.res.ResInfo;

import java.util.concurrent.ThreadPoolExecutor;

public class EFlowResAgent {
    /**
     * The pool size comes from "com.telrito.resource.apply.threadpool.size", defaulting to 10.
     */
    static ThreadPoolExecutor _pool =
            ToolBasic.newNormalThreadpool(MppContext.getInt("com.telrito.resource.apply.threadpool.size", 10),
                    "EFlow Apply Resource", 60 * 1000);

	public static ThreadPoolExecutor getPool() {
        return _pool;
    }

    public static class ResRunnable extends ToolBasic.SyncRunnable {
        ResInfo applyInfo;
        long retryInterval;
        long timeOut;
        int pendSec;

        public ResRunnable(ResInfo applyInfo, long retryInterval, long timeOut, int pendSec) {
            this.applyInfo = applyInfo;
            this.retryInterval = retryInterval;
            this.timeOut = timeOut;
            this.pendSec = pendSec;
        }

        @Override
        public void run() {
            try {
                // Any Throwable, including the pending exception raised on timeout, is stored as
                // the error instead of escaping the pool thread.
                super.setResult(EFlowPlugin.getPlugin().checkoutResource(applyInfo, retryInterval, timeOut,pendSec));
            } catch (Throwable e) {
                super.setError(e);
            }
        }
    }

    public static String syncCheckoutResource(ResInfo applyInfo, long retryInterval, long timeOut, int pendSec) throws TimeoutException, Exception {
        ResRunnable run = new ResRunnable(applyInfo, retryInterval, timeOut, pendSec);

        // The third argument is half the plugin's retry interval: 300 / 2 = 150 with the default
        // plugin.
        String result = (String)ToolBasic.syncExecuteRunnable(getPool(), run,
                EFlowPlugin.getPlugin().getResRetryInterval() / 2);

        return result;
    }
}
