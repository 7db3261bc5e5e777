package com.telrito.dfc.gui.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.project.gui.common.DockMainFrame;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.mda.UdfLibrary;
import modeldef.com.telrito.dfc.mda.UdfMo;

/**
 * The UDF table of a library, after the client's log-on to the server's RMI side in this process
 * (under a display, e.g. Xvfb): "Load Default UDF" saves the standard SQL functions of
 * conf/dfc/SQL_STD_FUNCTION.xml into the library, and the table lists them; "Select On Tree" in
 * the view of one of them selects the library.
 */
public class JUdfTablePanelTest {

	@Test(timeout = 120000)
	public void loadDefaultUdfSavesAndListsTheStandardFunctions() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DockMainFrame.setLocalInfoPath(Files.createTempDirectory("udftable").toString());
		LogonDriver.logOnAsRoot(LogonDriver.startServer("udftable"));
		// a new library under the UDF root, as the home tree's "create folder" makes it
		dfcIntf dfc = dfcutil.getDfcIntf();
		UdfLibrary lib = (UdfLibrary) dfc.newMoByClassName(MDUtil.getClassNameForMo(UdfLibrary.class));
		lib.setName("std");
		lib.setPDN(dfc.getUdfRoot().getRDN());
		UdfLibrary saved = (UdfLibrary) dfc.createMo(lib);

		JUdfTablePanel panel = new JUdfTablePanel();
		JFrame frm = new JFrame();
		SwingUtilities.invokeAndWait(() -> {
			try {
				panel.showData(saved);
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}
			frm.add(panel);
			frm.setSize(800, 500);
			frm.setVisible(true);
		});
		assertEquals(0, panel.jTbl_Vars.getRowCount());
		SwingUtilities.invokeLater(panel.jBtn_LoadDefaultUdf::doClick);
		// the user answers Yes to the warning
		JOptionPane pane = null;
		for (int i = 0; i < 100 && pane == null; i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (w.isShowing() && w instanceof JDialog)
					pane = LogonDriver.find(w, JOptionPane.class);
		}
		JOptionPane yes = pane;
		SwingUtilities.invokeAndWait(() -> yes.setValue(JOptionPane.YES_OPTION));
		for (int i = 0; i < 200 && panel.jTbl_Vars.getRowCount() < 20; i++)
			Thread.sleep(100);
		assertEquals(20, panel.jTbl_Vars.getRowCount());
		assertEquals(20, dfc.getChildUdf(saved.getRDN(), null).size());
		SwingUtilities.invokeAndWait(frm::dispose);

		// "Select On Tree" in a function's view selects its library on the home tree
		UdfMo udf = dfc.getChildUdf(saved.getRDN(), null).get(0);
		JUdfEditView view = new JUdfEditView();
		view.showData(udf);
		BlockingQueue<String> selected = new LinkedBlockingQueue<String>();
		dfcutil.addListener(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_NODE, new GuiEventListener() {
			public boolean handleEvent(GuiEvent evt) {
				selected.add(evt.getString(0));
				return false;
			}
		});
		SwingUtilities.invokeAndWait(view.jMItem_ShowInTree::doClick);
		assertEquals(saved.getRDN(), selected.poll(10, TimeUnit.SECONDS));
	}
}
