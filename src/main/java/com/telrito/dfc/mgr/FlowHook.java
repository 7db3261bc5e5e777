/*
 * Extension point with do-nothing defaults: the void callbacks are empty, isNodeRunnable returns
 * true and isIgnoreAllFollowedNode returns false, so a subclass overrides only the decisions it
 * needs.
 */
package com.telrito.dfc.mgr;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class FlowHook {

    public void beforeStartRunFlow(DCoreRoot flowMo) {

    }

    public void beforeTerminateFlow(DCoreRoot flowMo) {

    }

    public void afterTerminateFlow(DCoreRoot flowMo) {

    }

    public boolean isNodeRunnable(DCoreRoot flowMo, DCoreCacheNode node) {
        return true;
    }

    public void beforeChangeOptime(DCoreRoot flowMo, long orgOptime, long nowOptime) {

    }

    public void afterChangeOptime(DCoreRoot flowMo, long orgOptime, long nowOptime) {

    }

    public boolean isIgnoreAllFollowedNode(DCoreRoot flowMo) {
        return false;
    }
}
