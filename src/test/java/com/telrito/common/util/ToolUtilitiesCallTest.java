/*
 * Checks how ToolUtilities.callFunction picks a method by name from the runtime types of its
 * arguments, covering overloads, varargs, private and static methods. It also checks that the
 * called method's own exception is passed on. The last test runs the same kind of calls on a
 * thread through asynCallFunction, whose handler receives the thread holding the result or the
 * exception.
 */
package com.telrito.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class ToolUtilitiesCallTest {

	public static class Target {
		public String f(Object o) {
			return "object";
		}

		public String f(String s) {
			return "string";
		}

		public String f(long l) {
			return "long";
		}

		public String f(String s, Object... more) {
			return "varargs" + more.length;
		}

		public String f(java.util.List<?> l) {
			return "list";
		}

		private int twice(int i) {
			return i * 2;
		}

		public static String st(String s) {
			return "static " + s;
		}

		public void fail(String msg) throws IOException {
			throw new IOException(msg);
		}
	}

	/** The overload that fits the arguments best is called. */
	@Test
	public void callsBestMatchingMethod() throws Exception {
		Target t = new Target();
		assertEquals("string", ToolUtilities.callFunction(t, "f", "a"));
		// The Integer 3 goes to f(long) by widening, not to f(Object).
		assertEquals("long", ToolUtilities.callFunction(t, "f", 3));
		assertEquals("list", ToolUtilities.callFunction(t, "f", new ArrayList<String>()));
		// No overload takes a double, and a Double cannot widen to long, so only f(Object) fits.
		assertEquals("object", ToolUtilities.callFunction(t, "f", 1.5));
		// The two extra arguments after the String land in the varargs array, hence varargs2.
		assertEquals("varargs2", ToolUtilities.callFunction(t, "f", "a", 1, 2));
		// twice is private, yet it is still called.
		assertEquals(8, ToolUtilities.callFunction(t, "twice", 4));
		// Passing the Class instead of an instance calls the static method.
		assertEquals("static x", ToolUtilities.callFunction(Target.class, "st", "x"));
	}

	@Test
	public void throwsTheMethodsOwnException() throws Exception {
		try {
			ToolUtilities.callFunction(new Target(), "fail", "boom");
			fail();
		} catch (Exception e) {
			// The IOException itself arrives, not a reflection wrapper around it.
			assertTrue(e instanceof IOException);
			assertEquals("boom", e.getMessage());
		}
		try {
			ToolUtilities.callFunction(new Target(), "nothing");
			fail();
		} catch (NoSuchMethodException e) {
			// no such method
		}
	}

	/** The asynchronous call hands result or error to its handler. */
	@Test
	public void asynCallReportsResultAndError() throws Exception {
		// Each handler counts down once, so the await covers both calls.
		final CountDownLatch done = new CountDownLatch(2);
		final Object[] got = new Object[2];
		ToolUtilities.asynCallFunction(new Target(), new ToolUtilities.AsynCallbackHandler() {
			public void afterFinished(ToolUtilities.AnsyncCallThread thread) {
				got[0] = thread.getResult();
				done.countDown();
			}
		}, "f", "a");
		ToolUtilities.AnsyncCallThread thr = ToolUtilities.asynCallFunction(new Target(), new ToolUtilities.AsynCallbackHandler() {
			public void afterFinished(ToolUtilities.AnsyncCallThread thread) {
				got[1] = thread.getException();
				done.countDown();
			}
		}, "fail", "bad");
		assertTrue(done.await(10, TimeUnit.SECONDS));
		assertEquals("string", got[0]);
		assertTrue(thr.isResultException());
		// The same exception object is kept on the thread and handed to the handler.
		assertSame(thr.getException(), got[1]);
		assertTrue(got[1] instanceof IOException);
	}
}
