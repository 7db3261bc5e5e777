/*
 * Checks that a notification fired on the sender side reaches a receiver-side listener. The
 * listener is registered as a component plus a method name and is called with a GuiEvent. In the
 * first test the receiver connects as a poller, and in the second it registers its remote listener
 * with the sender. Each test resets the receiver singleton before and after, and unregisters its
 * GUID from the sender, so no listener or connection carries into the next test.
 */
package com.telrito.common.util.EventNotify;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JPanel;

import org.junit.Test;

import com.telrito.client.util.EventQ.GuiEvent;

public class EvtNotifyTest {

	/**
	 * The receiver calls OnEvtRefresh by name. arg is volatile because the call comes in on
	 * another thread, and the latch lets the test wait for that call.
	 */
	public static class Listener extends JPanel {
		private static final long serialVersionUID = 1L;
		final CountDownLatch got = new CountDownLatch(1);
		volatile String arg;

		public void OnEvtRefresh(GuiEvent evt) {
			// The first value passed to fireNotification after the event name arrives here as
			// index 0.
			arg = evt.getString(0);
			got.countDown();
		}
	}

	/** fireNotification on the server reaches a client listener given as (component, "method") through the poller. */
	@Test
	public void notificationReachesListenerByName() throws Exception {
		EvtNotifyReceiver.reset();
		EvtNotifyReceiver rcv = EvtNotifyReceiver.getInstance();
		rcv.setServerConnecter(() -> EvtNotifySender.getInstance().registPoller(rcv.getMyGUID()));
		assertTrue(rcv.isServerConnected());
		Listener l = new Listener();
		rcv.addServerNotifyListener("TEST_EVT", l, "OnEvtRefresh");

		// OTHER_EVT is fired first on purpose: if it were wrongly delivered, it would count the
		// latch down with "x" and the check on arg would fail.
		EvtNotifySender.getInstance().fireNotification("OTHER_EVT", "x");
		EvtNotifySender.getInstance().fireNotification("TEST_EVT", "model-1");
		assertTrue(l.got.await(10, TimeUnit.SECONDS));
		assertEquals("model-1", l.arg);
		EvtNotifySender.getInstance().unregistListener(rcv.getMyGUID());
		EvtNotifyReceiver.reset();
	}

	/** With reverse RMI the server calls the client's remote listener. */
	@Test
	public void remoteListenerGetsNotification() throws Exception {
		EvtNotifyReceiver.reset();
		EvtNotifyReceiver rcv = EvtNotifyReceiver.getInstance();
		Listener l = new Listener();
		rcv.addServerNotifyListener("RMT_EVT", l, "OnEvtRefresh");
		// Here the listener is added before connecting, and the connecter returns null instead of
		// a poller registration.
		rcv.setServerConnecter(() -> {
			EvtNotifySender.getInstance().registListener(rcv.getEventRmtListener());
			return null;
		});
		assertTrue(rcv.isServerConnected());
		EvtNotifySender.getInstance().fireNotification("RMT_EVT", "v2");
		assertTrue(l.got.await(10, TimeUnit.SECONDS));
		assertEquals("v2", l.arg);
		EvtNotifySender.getInstance().unregistListener(rcv.getMyGUID());
		EvtNotifyReceiver.reset();
	}
}
