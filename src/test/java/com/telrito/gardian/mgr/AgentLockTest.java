package com.telrito.gardian.mgr;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The marks that keep jobs off a worker while it is deleted or restarted (AgentLock).
 */
public class AgentLockTest {

	/** While a deletion waits for a worker's job to end, no new job starts on that worker. */
	@Test(timeout = 60000)
	public void waitingDeletionRefusesNewJobs() throws Exception {
		AgentLock lock = new AgentLock();
		lock.startRunning("Agent=1", 8001);
		Thread deletion = new Thread(() -> {
			try {
				lock.tryShutdownWorker("Agent=1", 8001);
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}
		});
		deletion.start();
		long end = System.currentTimeMillis() + 3000;
		while (!lock.isShutdowning("Agent=1", 8001) && System.currentTimeMillis() < end)
			Thread.sleep(10);
		try {
			lock.startRunning("Agent=1", 8001);
			fail("a job started on a worker whose deletion is waiting");
		} catch (Exception expected) {
			// Worker is deleting
		}
		lock.endRunning("Agent=1", 8001);
		deletion.join();
		assertTrue(lock.isShutdowning("Agent=1", 8001));
	}
}
