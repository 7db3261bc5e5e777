/*
 * Builds and starts a Curator client for a ZooKeeper connect string and waits until it is first
 * connected. It then attaches a listener that, when the session is reported lost, keeps trying
 * until the client is connected again. Callers therefore get a client that has already connected
 * once, using exponential backoff for retries.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.ToolUtilities;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.framework.state.ConnectionState;
import org.apache.curator.framework.state.ConnectionStateListener;
import org.apache.curator.retry.ExponentialBackoffRetry;

public class ZkTool {

	public static String LOG = "ZK Tool";

	/**
	 * wait for connect
	 * 
	 * @param sessionTimeoutMs
	 * @throws InterruptedException
	 */
	public static CuratorFramework blockUntilConnect(final String addr, long sessionTimeoutMs) throws InterruptedException  {
		// The session timeout is narrowed to int, so callers must pass a value that fits in an
		// int.
		CuratorFramework client = CuratorFrameworkFactory.builder()//
				.connectString(addr)//
				.retryPolicy(new ExponentialBackoffRetry(1000, 3))// 初始间隔1秒, 最多重试三次
				.sessionTimeoutMs((int) sessionTimeoutMs)//
				.build();
		client.start();
		// The no-argument wait has no time limit. The listener is added only afterwards, so it
		// plays no part in the first connection.
		client.blockUntilConnected();
		client.getConnectionStateListenable().addListener(new ConnectionStateListener() {

			@Override
			public void stateChanged(CuratorFramework client, ConnectionState state) {
				// Only a LOST state starts the reconnect loop; every other state change is
				// ignored.
				if (state == ConnectionState.LOST) {
					ToolUtilities.error(LOG, "ZK connection session expired. Will try to reconnect now : " + addr + ", " + state);
					// session-timeout, will reconnect
					while (!client.getZookeeperClient().isConnected()) {// 直到连接成功
						try {
							// A timed-out wait returns false and the loop tries again at once.
							// Other errors wait 5000 ms before the next try, and an interrupt ends
							// the loop without reconnecting.
							if (client.getZookeeperClient().blockUntilConnectedOrTimedOut()) {
								ToolUtilities.warning(LOG, "Succeed to reconnect ZK : " + addr);
								System.out.println("Succeed to reconnect ZK : " + addr);
								break;
							} else {
								ToolUtilities.error("Failed to reconnect ZK after connection lost. Will try again : " + addr);
								continue;
							}
						} catch (InterruptedException e) {
							break;
						} catch (Throwable e) {
							ToolUtilities.error(LOG, "Failed to reconnect ZK : " + addr);
							ToolUtilities.sleep(5000);
						}
					}
				}
			}
		});
		return client;
	}

}
