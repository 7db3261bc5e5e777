package com.telrito.dfc.SubjectView.gui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.telrito.common.util.ToolUtilities;

/** The developer client's `debug` start argument turns on the debug-only menu items (ToolUtilities.isDebug). */
public class DevMainFrameDebugArgTest {

	@Test
	public void debugArgumentShowsDebugItems() {
		assertFalse(ToolUtilities.isDebug());
		assertTrue(DevMainFrame.parseArgs(new String[] { "false", "127.0.0.1", "10000", "", "root", "public", "true" }));
		assertTrue(DevMainFrame.isDebugMode());
		assertTrue(ToolUtilities.isDebug());
	}
}
