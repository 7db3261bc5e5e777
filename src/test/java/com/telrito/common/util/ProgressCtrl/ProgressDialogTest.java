/*
 * Runs a method of this test behind a modal progress dialog with
 * ProgressCtrlUtil.startProgressDialog. It checks that the method's result, or its own exception,
 * comes back to the caller. The worker stores its progress object in the volatile _prog so the
 * test thread can inspect the dialog afterwards.
 */
package com.telrito.common.util.ProgressCtrl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.awt.GraphicsEnvironment;

import org.junit.Assume;
import org.junit.Before;
import org.junit.Test;

public class ProgressDialogTest {
	volatile ProgressControllerFEImpl _prog;

	@Before
	public void needsDisplay() {
		// The dialog needs a screen, so both tests are skipped on a headless machine.
		Assume.assumeFalse(GraphicsEnvironment.isHeadless());
	}

	public String work(ProgressControllerFEImpl prog, String name) throws Exception {
		_prog = prog;
		ProgressCtrlUtil.sendProcess(prog, 50, "working on " + name, true);
		Thread.sleep(300);
		return "ok " + name;
	}

	public void broken(ProgressControllerFEImpl prog) throws Exception {
		throw new java.io.IOException("disk full");
	}

	/** The method runs on a worker behind a modal dialog; the call returns its result once the dialog closed. */
	@Test
	public void runsMethodBehindDialog() throws Exception {
		String ret = ProgressCtrlUtil.startProgressDialog(null, "Test", this, "work", "a");
		assertEquals("ok a", ret);
		// The dialog has been disposed by the time the call returns.
		assertFalse(_prog.getProgressDialog().isDisplayable());
	}

	@Test
	public void throwsFailureOfMethod() throws Exception {
		try {
			ProgressCtrlUtil.startProgressDialog(null, "Test", this, "broken");
			fail();
		} catch (java.io.IOException err) {
			assertEquals("disk full", err.getMessage());
		}
	}
}
