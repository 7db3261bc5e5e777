package com.telrito.client.util.EventQ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;

import org.junit.Test;

/** The GUI event bus as the client builds it (dfcGuiUtil: one Swing-thread queue). */
public class GuiEventQTest {
	final GuiEventQ q = new GuiEventQ("GUI Events", true);

	/** A view whose handler is found by name, as views register with addListener(key, this, "On..."). */
	public static class View extends JPanel {
		private static final long serialVersionUID = 1L;
		final List<Object> got = new ArrayList<>();

		public void OnEvtTest(GuiEvent evt) throws Exception {
			if ("refuse".equals(evt.getString(0))) {
				throw new Exception("refused");
			}
			got.add(evt.getParam(0));
		}
	}

	@Test
	public void eventsReachTheNamedMethodUntilTheViewIsRemoved() {
		View v = new View();
		q.addListener("TEST_EVT_A", v, "OnEvtTest");
		q.fireSyncEvent("TEST_EVT_A", "x");
		assertEquals(List.of("x"), v.got);
		// a synchronous event passes a listener's refusal back to the sender
		try {
			q.fireSyncEvent("TEST_EVT_A", "refuse");
			fail("refusal lost");
		} catch (RuntimeException exp) {
			assertEquals("refused", exp.getMessage());
		}
		q.removeListenerOfComponent(v);
		q.fireSyncEvent("TEST_EVT_A", "y");
		assertEquals(List.of("x"), v.got);
	}

	@Test
	public void twoKeyEventsAndConsumingListeners() {
		List<String> got = new ArrayList<>();
		q.addListener("TEST_EVT_B", "rdn1", listener(got, "first", true));
		q.addListener("TEST_EVT_B", "rdn1", listener(got, "second", false));
		q.addListener("TEST_EVT_B", "rdn2", listener(got, "other", false));
		q.fireSyncEvent2("TEST_EVT_B", "rdn1");
		// the first listener consumed the event; rdn2's listener never heard of rdn1
		assertEquals(List.of("first"), got);
		assertNull(new GuiEvent("K").getParam(0));
	}

	static GuiEventListener listener(List<String> got, String name, boolean consume) {
		return new GuiEventListener() {
			@Override
			public boolean handleEvent(GuiEvent evt) {
				got.add(name);
				return consume;
			}

			@Override
			public Component getBindComponent() {
				return null;
			}
		};
	}
}
