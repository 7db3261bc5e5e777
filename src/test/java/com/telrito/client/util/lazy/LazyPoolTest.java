package com.telrito.client.util.lazy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

public class LazyPoolTest {

	/**
	 * What is added within the delay (one by one or as a collection) is handled as one batch, in
	 * order; later adds make a new batch.
	 */
	@Test
	public void handsBatchesAfterDelay() throws Exception {
		List<List<Integer>> batches = new CopyOnWriteArrayList<>();
		LazyPool<Integer> pool = new LazyPool<Integer>(200) {
			public void handle(List<Integer> objects) {
				batches.add(new ArrayList<>(objects));
			}
		};
		pool.add(1);
		pool.add(List.of(2, 3));
		assertEquals(3, pool.getSize());
		Thread.sleep(600);
		pool.add(4);
		long end = System.currentTimeMillis() + 5000;
		while (batches.size() < 2 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		assertEquals(List.of(List.of(1, 2, 3), List.of(4)), batches);
		assertTrue(pool.getSize() == 0);
	}
}
