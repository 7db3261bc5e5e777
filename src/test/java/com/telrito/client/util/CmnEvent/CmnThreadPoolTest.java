/*
 * Exercises CmnThreadPool's scheduling and killing, CmnThreadPoolEx's hold on asynchronous
 * runnables, and CmnEventQ's keyed delivery. A Task appends its key to a shared list when it runs,
 * may first block on a latch, and appends key plus ":killed" if interrupted while blocked. waitFor
 * polls a condition for up to five seconds. The lists are CopyOnWriteArrayList because pool
 * threads add to them while the test thread reads.
 */
package com.telrito.client.util.CmnEvent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class CmnThreadPoolTest {

	static class Task extends CmnRunnable {
		final List<String> done;
		final CountDownLatch gate;

		Task(String key, int prio, List<String> done, CountDownLatch gate) {
			super(key);
			setPriority(prio);
			this.done = done;
			this.gate = gate;
		}

		public void run() {
			try {
				if (gate != null)
					gate.await();
				done.add(getKey());
			} catch (InterruptedException err) {
				done.add(getKey() + ":killed");
			}
		}
	}

	/**
	 * Returns silently on timeout, so a condition that never holds shows up as a failing assertion
	 * afterwards.
	 */
	static void waitFor(java.util.function.BooleanSupplier cond) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while (!cond.getAsBoolean() && System.currentTimeMillis() < end)
			Thread.sleep(10);
	}

	/** At most max run at once; waiting ones leave by priority; kill by key removes a waiting one and interrupts a running one. */
	@Test
	public void runsByPriorityAndKillsByKey() throws Exception {
		List<String> done = new CopyOnWriteArrayList<>();
		CountDownLatch gate = new CountDownLatch(1);
		// With these arguments the test expects one task to run at a time and the rest to wait.
		CmnThreadPool pool = new CmnThreadPool("test", 0, 1);
		pool.run(new Task("first", 50, done, gate));
		// Waiting until "first" really runs makes the next three queue behind it instead of one of
		// them taking the slot.
		waitFor(() -> pool.getRunningCount() == 1);
		pool.run(new Task("low", 10, done, null));
		pool.run(new Task("high", 90, done, null));
		pool.run(new Task("gone", 50, done, null));
		assertEquals(1, pool.getRunningCount());
		assertEquals(3, pool.getWaitingCount());
		assertTrue(pool.isRunnableWaitingOrRunning("gone"));

		// "gone" is still waiting, so killing it takes it out of the queue and it never appears in
		// done.
		assertTrue(pool.killRunnable("gone"));
		assertNull(pool.getRunnable("gone"));
		// "first" is blocked on a gate that is never opened, so the kill interrupts await and it
		// records "first:killed"; the freed slot then goes to "high" (90) before "low" (10),
		// giving the expected order.
		assertTrue(pool.killRunnable("first"));
		waitFor(() -> !pool.isAlive());
		assertEquals(List.of("first:killed", "high", "low"), done);
		pool.shutdown();
	}

	/** A CmnRunnableEx keeps its place after run() until it is removed from the pool. */
	@Test
	public void asyncRunnableHoldsItsPlaceUntilRemoved() throws Exception {
		List<String> done = new CopyOnWriteArrayList<>();
		CmnThreadPoolEx pool = new CmnThreadPoolEx("ex", 0, 1);
		pool.run(new CmnRunnableEx("async") {
			public void run() {
				done.add("started");
			}
		});
		pool.run(new Task("next", 50, done, null));
		waitFor(() -> done.contains("started"));
		// The extra pause gives "next" time to start wrongly; it must not, because "async" still
		// holds the only slot after its run() has returned.
		Thread.sleep(100);
		assertEquals(List.of("started"), done);
		assertTrue(pool.isRunnableRunning(pool.getRunnable("async")));
		// Removing "async" frees the slot, which is what lets "next" run.
		assertTrue(pool.removeRunnable("async"));
		waitFor(() -> done.contains("next"));
		assertEquals(List.of("started", "next"), done);
		pool.shutdownAndWait(5000);
	}

	/** Events reach the listeners of their key; a paused queue keeps them. */
	@Test
	public void eventQueueDeliversByKey() throws Exception {
		CmnEventQ q = new CmnEventQ("q", 2);
		CountDownLatch got = new CountDownLatch(1);
		List<Object> args = new CopyOnWriteArrayList<>();
		q.addListener("K", evt -> {
			args.add(evt.getParam(0));
			args.add(evt.getLong(1));
			got.countDown();
			return false;
		});
		// Pausing before start keeps the fired event in the queue; after 300 ms the count is still
		// 1, and unpausing lets it reach the listener.
		q.setPause(true);
		q.start();
		q.fireEvent(new CmnEvent("K", "a", 5L));
		Thread.sleep(300);
		assertEquals(1, q.getEventCount());
		q.setPause(false);
		assertTrue(got.await(5, TimeUnit.SECONDS));
		assertEquals(List.of("a", 5L), args);
		q.shutdown(5000);
		assertFalse(q.getEventCount() > 0);
	}
}
