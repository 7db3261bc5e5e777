/*
 * Runs methods of this test through ProgressCtrlUtil.asynCallFunction, which calls them by name
 * with a progress object as the first argument, then polls them with startPollingServerProgress.
 * Recorder stands in for the client's output: it records the printed messages and the last
 * percent. Its cancel flag is what the worker sees through assertCancel. The tests check the
 * returned result, a rethrown worker exception, cancellation, and how ChildProgress maps its
 * sub-range.
 */
package com.telrito.common.util.ProgressCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.telrito.common.util.ProgressCtrl.crpc.COutputProgress;

public class ProgressCtrlUtilTest {

	/** Server work reports through its progress; the client polls it, sees the messages and gets the result. */
	public String work(ProgressControllerFEIntf prog, String name) throws Exception {
		// The child covers 50 to 100 of the parent. Sending 50 of its 100 gives the parent 50 plus
		// half of 50, which is the 75 the first test expects.
		ChildProgress child = new ChildProgress(50, 100, prog);
		ProgressCtrlUtil.sendProcess(prog, 10, "start " + name, true);
		// The pauses give the poller time to pick up each message before the next one or the
		// result arrives.
		Thread.sleep(300);
		ProgressCtrlUtil.sendProcess(child, 50, "half", true);
		Thread.sleep(300);
		return "done " + name;
	}

	public String failing(ProgressControllerFEIntf prog) {
		throw new IllegalStateException("bad input");
	}

	public String loop(ProgressControllerFEIntf prog) throws InterruptedException {
		while (true) {
			// Throws UserCancelOperation once the client's cancel has reached this progress;
			// otherwise the loop never ends.
			ProgressCtrlUtil.assertCancel(prog);
			Thread.sleep(20);
		}
	}

	static class Recorder extends COutputProgress {
		private static final long serialVersionUID = 1L;
		final List<String> lines = new CopyOnWriteArrayList<>();
		volatile int last;
		volatile boolean cancel;

		/**
		 * last is written while polling runs and read by the test only after polling has returned.
		 */
		public void sendProcess(int iProcess, String sMsg, boolean blNewLine, Object userObject) {
			last = iProcess;
			super.sendProcess(iProcess, sMsg, blNewLine, userObject);
		}

		public void print(String msg) {
			lines.add(msg);
		}

		public boolean isCanceled() {
			return cancel;
		}
	}

	@Test
	public void pollingReturnsServerResult() throws Exception {
		SrvProgressIntf<String> srv = ProgressCtrlUtil.asynCallFunction(this, "work", "job1");
		Recorder rec = new Recorder();
		String ret = ProgressCtrlUtil.startPollingServerProgress(srv, rec);
		assertEquals("done job1", ret);
		assertTrue(rec.lines.toString(), rec.lines.contains("start job1") && rec.lines.contains("half"));
		assertEquals(75, rec.last);
	}

	@Test
	public void pollingThrowsServerError() throws Exception {
		SrvProgressIntf<String> srv = ProgressCtrlUtil.asynCallFunction(this, "failing");
		try {
			ProgressCtrlUtil.startPollingServerProgress(srv, new Recorder());
			fail();
		} catch (IllegalStateException err) {
			assertEquals("bad input", err.getMessage());
		}
	}

	/** A local cancel reaches the server work, which ends with UserCancelOperation. */
	@Test
	public void cancelReachesWorker() throws Exception {
		SrvProgressIntf<String> srv = ProgressCtrlUtil.asynCallFunction(this, "loop");
		Recorder rec = new Recorder();
		// The recorder is canceled from the start, so the first poll passes the cancel on to the
		// looping worker.
		rec.cancel = true;
		try {
			ProgressCtrlUtil.startPollingServerProgress(srv, rec);
			fail();
		} catch (ProgressCtrlUtil.UserCancelOperation err) {
			// expected
		}
	}

	/** A child maps its 0..max onto the parent's range; stopping a child does not end the parent. */
	@Test
	public void childMapsSubRange() throws Exception {
		SrvProgressImpl<Object> parent = new SrvProgressImpl<>();
		// The expected 37 fits a child over the parent's second quarter, 25 to 50. Sending 5 of 10
		// is half of that 25-point span, 37.5, kept as 37. Finishing the child moves the parent to
		// the end of the span, 50.
		ChildProgress c = new ChildProgress(1, 2, 4, parent);
		c.setMaximum(10);
		ProgressCtrlUtil.sendProcess(c, 5, "x", true);
		assertEquals(37, parent.getPercent());
		ProgressCtrlUtil.sendFinishProcess(c);
		assertEquals(50, parent.getPercent());
		// Finishing the child leaves the parent running. Only finishing the parent itself ends it,
		// with a good result.
		assertTrue(parent.isAlive());
		ProgressCtrlUtil.sendFinishProcess(parent);
		assertTrue(!parent.isAlive() && parent.isResultOK());
	}
}
