/*
 * Checks that DBEntityQueryPanel's doShowData fills its table with the rows from a stubbed server,
 * and that every change of the table's model happens on the event thread. Skipped without a
 * display.
 */
package com.telrito.dfc.gui.psm.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.telrito.common.util.Pair;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcIntf;

/** The query of a DB entity's tables, shown in the panel's table. */
public class DBEntityQueryPanelTest {

	/** The query runs on the wait dialog's worker; the table changes only on the event thread. */
	@Test
	public void theWorkerFillsTheTableOnTheEventThread() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Pair<List<String>, List<List<String>>> rows = new Pair<>(Arrays.asList("schema", "table"),
				Arrays.asList(Arrays.asList("s", "t_1"), Arrays.asList("s", "t_2")));
		// The proxy answers every dfcIntf call with the same pair: two column names and two rows,
		// whatever method is called.
		dfcutil.initDfcIntf((dfcIntf) Proxy.newProxyInstance(dfcIntf.class.getClassLoader(),
				new Class[] { dfcIntf.class }, (proxy, m, args) -> rows));
		DBEntityQueryPanel[] panel = new DBEntityQueryPanel[1];
		SwingUtilities.invokeAndWait(() -> panel[0] = new DBEntityQueryPanel());
		boolean[] onEventThread = { true };
		// The flag starts true, and &= turns it false for good once any model change arrives off
		// the event thread.
		panel[0].jTbl_Data.addPropertyChangeListener("model",
				e -> onEventThread[0] &= SwingUtilities.isEventDispatchThread());
		panel[0].doShowData(null, "s", "t_*");
		assertTrue("the table changed off the event thread", onEventThread[0]);
		assertEquals(2, panel[0].jTbl_Data.getRowCount());
	}
}
