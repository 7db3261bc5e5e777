/*
 * Drives DCQueueCache with its pools paused, so submitted workers stay waiting and their order can
 * be read. Workers whose node names a known queue wait in that queue's pool, and the rest wait in
 * the default pool, ordered by descending priority. The test then changes a priority, removes a
 * waiting node, resizes the queue and finally removes it.
 */
package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPoolEx;

import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;

/**
 * The run queues of a flow executor: a node waits in the pool of its queue (the default pool when
 * it has none or an unknown one), ordered by priority; a priority change reorders the waiting nodes.
 */
public class DCQueueCacheTest {

	static DCoreCacheNode node(long id, int priority, String queueRdn) throws Exception {
		DCorePool p = new DCorePool();
		p.setID(id);
		p.setName("n" + id);
		p.setPriority(priority);
		p.setQueueRdn(queueRdn);
		return new DCoreCacheNode(p);
	}

	/**
	 * Works only while every queued runnable is a DCoreWorker, as in this test; the names come
	 * back in the pool's waiting order.
	 */
	static List<String> names(CmnThreadPoolEx pool) {
		List<String> ret = new ArrayList<String>();
		for (CmnRunnable r : pool.getAllRunnable())
			ret.add(((DFlowExecutor.DCoreWorker) r).getNode().getName());
		return ret;
	}

	@Test
	public void nodesWaitInTheirQueueByPriority() throws Exception {
		DCQueueCache cache = new DCQueueCache();
		DCoreQueue q = new DCoreQueue();
		q.setID(77);
		q.setQueueName("q1");
		q.setMaxRunSize(2);
		cache.OnCreateQueue(q);
		// Paused, so the workers submitted below stay queued and hasRunningObject stays false.
		cache.setPause(true);

		DCoreCacheNode n1 = node(1, 5, q.getRDN()), n2 = node(2, 50, q.getRDN()), n3 = node(3, 20, q.getRDN());
		DCoreCacheNode n4 = node(4, 10, null), n5 = node(5, 10, "DCoreQueue=404");
		for (DCoreCacheNode n : Arrays.asList(n1, n2, n3, n4, n5))
			cache.run(new DFlowExecutor.DCoreWorker(null, n));

		CmnThreadPoolEx pool = cache.getQueueByRdn(q.getRDN());
		assertSame(pool, cache.chosePool(n1));
		assertSame(cache.getDefaultPool(), cache.chosePool(n4));
		assertSame(cache.getDefaultPool(), cache.chosePool(n5));
		// Priorities 50, 20 and 5 give n2, n3, n1. In the default pool, n4 and n5 both have
		// priority 10 and keep their submission order.
		assertEquals(Arrays.asList("n2", "n3", "n1"), names(pool));
		assertEquals(Arrays.asList("n4", "n5"), names(cache.getDefaultPool()));
		assertFalse(cache.hasRunningObject());

		assertTrue(cache.changePriority(n1.getRDN(), 90));
		assertEquals(Arrays.asList("n1", "n2", "n3"), names(pool));
		assertFalse(cache.changePriority("DCorePool=999", 1));

		// a waiting node leaves its queue as not running
		assertTrue(cache.removeFromPool_NotRunning(n2.getRDN()));
		assertEquals(Arrays.asList("n1", "n3"), names(pool));

		// The queue's max run size is the second term: 2 as created, 4 after setMax.
		assertEquals(1 + 2, cache.getMaxPoolSize());
		cache.setMax(q.getRDN(), 4);
		assertEquals(1 + 4, cache.getMaxPoolSize());
		try {
			cache.setMax(q.getRDN(), -1);
			fail("negative size");
		} catch (RuntimeException expected) {
			// refused
		}
		try {
			cache.setMax("DCoreQueue=404", 3);
			fail("unknown queue");
		} catch (RuntimeException expected) {
			// refused
		}

		cache.OnRemoveQueue(q.getRDN());
		// Once its queue is removed, n1's queue RDN is unknown, so it falls back to the default
		// pool.
		assertSame(cache.getDefaultPool(), cache.chosePool(n1));
		cache.shutdown();
	}
}
