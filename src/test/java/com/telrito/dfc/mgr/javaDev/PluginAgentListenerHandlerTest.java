package com.telrito.dfc.mgr.javaDev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The plugin agent tells its listeners while JPluginAgentMgr.getInstance() still holds its lock
 * (the constructor loads the local plugins); the listeners call getInstance() again, so they must
 * run after it, in order, and not inside it.
 */
public class PluginAgentListenerHandlerTest {

	@Test
	public void listenersRunAfterTheDispatcherLetsGoInOrder() throws Exception {
		final Object lock = JPluginAgentMgr.class;
		final List<Long> heard = new CopyOnWriteArrayList<Long>();
		final CountDownLatch done = new CountDownLatch(2);
		PluginAgentListenerHandler handler = new PluginAgentListenerHandler();
		handler.addListner(new PluginAgentListener() {
			@Override
			public void afterPluginLoaded(long newTagID) {
				synchronized (lock) {
					heard.add(newTagID);
				}
				done.countDown();
			}
		});
		synchronized (lock) {
			handler.dispatchAfterLoaded(-1);
			handler.dispatchAfterLoaded(7);
			Thread.sleep(200);
			assertTrue(heard.isEmpty());
		}
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("[-1, 7]", heard.toString());
	}
}
