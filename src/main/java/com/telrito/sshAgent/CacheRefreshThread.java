/*
 * Background thread that sleeps 2000 ms, then rebuilds the full status map through
 * realgetAllAgentStatus and installs it with updateCachedAGTS; any refresh error is logged under
 * the cache's category and the loop goes on.
 */
package com.telrito.sshAgent;

import com.telrito.common.util.ToolUtilities;

class CacheRefreshThread extends Thread {

    final SshAgentCache cache;

    CacheRefreshThread(final SshAgentCache cache) {
        super();
        this.cache = cache;
    }

    public void run() {
        for (;;) {
            ToolUtilities.sleep(2000);
            try {
                cache.updateCachedAGTS(cache.realgetAllAgentStatus());
            } catch (Throwable err) {
                ToolUtilities.error(SshAgentCache.LOG, err);
            }
        }
    }
}
