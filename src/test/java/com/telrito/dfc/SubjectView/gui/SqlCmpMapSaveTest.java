/*
 * Edits the SQL component map of a PSM in the editor of a frame shared through the class, started
 * once and disposed at the end. The test makes an internal view IV and adds one field; it then
 * renames that field to Amount and adds another. After each step it saves and reads the labels
 * back from the server. waitForSave requires that an edit turns Save on; saveAndWait saves and
 * then requires Save to turn off again; labels lists the stored field labels of IV in row order.
 */
package com.telrito.dfc.SubjectView.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.gui.component.SqlCmpMapEditor;
import com.telrito.dfc.gui.component.SqlCmpTableRender;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.ImportedPim;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.component.CmpField;
import com.telrito.dfc.mgr.component.CmpMeta;
import com.telrito.model.inf.ManagedData;

import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.SCmpBase;

/**
 * The SQL component map of a PSM in the developer client's PSM editor (under a display, e.g.
 * Xvfb): a field renamed and a field added in a view's table turn Save on, and are saved.
 */
public class SqlCmpMapSaveTest {
	/**
	 * It stays null when the headless assumption skips the class, so close checks it.
	 */
	static DevMainFrame frm;

	@BeforeClass
	public static void logOnAndStart() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		frm = LogonDriver.startDevMainFrame("sqlcmpmap", Files.createTempDirectory("sqlcmpmap").toString());
	}

	@AfterClass
	public static void close() throws Exception {
		DevMainFrame._timerCheckLicense.cancel();
		if (frm != null)
			SwingUtilities.invokeAndWait(frm::dispose);
	}

	@Test(timeout = 120000)
	public void renamedAndAddedFieldsTurnSaveOnAndAreSaved() throws Exception {
		dfcIntf dfc = dfcutil.getDfcIntf();
		// The PIM is built on SCmpBase, which gives the PSM the SQL component map node activated
		// below.
		ManagedData mo = dfc.newMoByModel(LogonDriver.importedPim(frm, () -> ImportedPim.importPim("OrderMap", SCmpBase.class)));
		PIMBase.setGUID(mo, "order_map_1");
		ManagedData psm = dfc.createPSM(mo);
		LogonDriver errors = new LogonDriver(0, "", "");
		try {
			frm.openView(DevMainFrame.ACT_CMD_VIEW_MAIN_DEV_TAB_VIEW);
			SvGuiUtil._doOpenPSM(psm, null);
			SvPsmEditView view = null;
			for (int i = 0; i < 100 && view == null; i++) {
				Thread.sleep(100);
				view = LogonDriver.find(frm, SvPsmEditView.class);
			}
			assertNotNull(errors.errors.toString(), view);
			SvPsmEditView v = view;
			// a view with one field, as New Internal View (after its name dialog) and the table's + make it
			SwingUtilities.invokeAndWait(() -> {
				try {
					v.jEditorPanel._activateTreeNode(v.jEditorPanel.NODE_SqlCmpMapping.getKey(), null);
					SqlCmpMapEditor map = (SqlCmpMapEditor) v.jEditorPanel.getCurrentFunctionCmp();
					// Any exception from the editor calls is rethrown unchecked, since the
					// Runnable given to invokeAndWait cannot throw checked exceptions.
					map.createNewStream("IV", CmpUtil.getBasicCStreamModel(), 2, null, null, null);
				} catch (Exception exp) {
					throw new IllegalStateException(exp);
				}
			});
			// Polls up to 5 s for the new view's table to appear.
			for (int i = 0; i < 50 && table(v) == null; i++)
				Thread.sleep(100);
			SwingUtilities.invokeAndWait(() -> table(v).jBtn_Add.doClick());
			// The view and its one field are saved first, so the rename below is a change to
			// stored data.
			saveAndWait(v);

			SwingUtilities.invokeAndWait(() -> {
				JTable t = table(v).getTable();
				// editCellAt must succeed; text set into the editor and stopCellEditing commit the
				// value as a user's typing would.
				assertTrue(t.editCellAt(0, 0));
				((JTextField) t.getEditorComponent()).setText("Amount");
				t.getCellEditor().stopCellEditing();
			});
			waitForSave(v);
			saveAndWait(v);
			// Read from the server, so the list shows the saved state.
			assertEquals("[Amount]", labels(dfc.getMo(psm.getRDN())).toString());

			SwingUtilities.invokeAndWait(() -> table(v).jBtn_Add.doClick());
			waitForSave(v);
			saveAndWait(v);
			// The added row reads back under the label Field1, after Amount.
			assertEquals("[Amount, Field1]", labels(dfc.getMo(psm.getRDN())).toString());
		} finally {
			errors.interrupt();
		}
	}

	static SqlCmpTableRender table(SvPsmEditView view) {
		return LogonDriver.find(view.jEditorPanel, SqlCmpTableRender.class);
	}

	static void waitForSave(SvPsmEditView view) throws Exception {
		for (int i = 0; i < 50 && !view.jBtn_Save.isEnabled(); i++)
			Thread.sleep(100);
		assertTrue(view.jBtn_Save.isEnabled());
	}

	/**
	 * Pauses 500 ms, saves on the event thread, then waits up to 5 s until Save turns off and the
	 * table can be found again, and pauses another 500 ms before asserting that Save is off.
	 */
	static void saveAndWait(SvPsmEditView view) throws Exception {
		Thread.sleep(500);
		SwingUtilities.invokeAndWait(view::OnBtnSave);
		for (int i = 0; i < 50 && (view.jBtn_Save.isEnabled() || table(view) == null); i++)
			Thread.sleep(100);
		Thread.sleep(500);
		assertFalse(view.jBtn_Save.isEnabled());
	}

	/**
	 * Reads the stored metadata of internal view IV and returns one label per row, in row order.
	 */
	static List<String> labels(ManagedData psm) throws Exception {
		CmpMeta meta = SCmpBase.getInternal(psm, "IV").getMeta();
		List<String> ret = new ArrayList<String>();
		for (CmpField f : meta.getRows())
			ret.add(meta.getLabel(f, null));
		return ret;
	}
}
