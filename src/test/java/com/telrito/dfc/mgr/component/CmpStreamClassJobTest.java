/*
 * Tests component handling through the dfcImpl singleton, on an in-memory H2 database that openDB
 * creates once and also hands to dfcutil. One test saves a stream class model with one attribute
 * in the component package, plus a folder under the component root. It then checks lookups by name
 * and the stream class lists with and without the base class. The other test marks the one meta
 * row of a global table as primary key and wraps the table in the table view renderer. It checks
 * that the data read back from the view keeps that flag, and it is skipped without a display.
 */
package com.telrito.dfc.mgr.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.MppContext;
import com.mxgraph.swing.examples.editor.BasicTableGraphCmp;
import com.mxgraph.view.BaseGraph;
import com.telrito.dfc.gui.component.CmpStreamCell;
import com.telrito.dfc.gui.component.CmpStreamTableRender;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.model.inf.model.Model;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.component.CmpFolder;

/**
 * Components through dfcImpl on in-memory H2: a stream class saved as the stream class panel
 * saves it (a model inheriting the basic stream class), found by name; a folder in the library;
 * a global table's columns kept through its table view (under a display, e.g. Xvfb).
 */
public class CmpStreamClassJobTest {

	/**
	 * Set once in openDB and shared by both tests.
	 */
	static dfcImpl dfc;

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:cmp;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		dfc = dfcImpl.getInstance();
		// The same instance goes to dfcutil in the GUI package, so the GUI-side classes used here
		// work over the same database.
		dfcutil.initDfcIntf(dfc);
	}

	@Test
	public void streamClassInheritsTheBasicStreamAndFolderIsKept() throws Exception {
		com.telrito.model.inf.model.Package pkg = dfc.getPackageByName(
				MDUtil.getClassNameForSysteMO("modeldef.com.telrito.dfc.component"));
		Model order = MDUtil.createModel("OrderStream", pkg.getRDN());
		order = dfc.saveCmpStreamClass(order,
				Arrays.asList(MDUtil.createAttribute("amount", "String", null, "64", true)));

		// The saved class and the class found by name have the same RDN.
		// getAllCmpStreamClass(false) lists the new class, and with true the list also holds the
		// base stream class.
		assertEquals(order.getRDN(), dfc.getCmpStreamClassByName("OrderStream").getRDN());
		assertTrue(dfc.getAllCmpStreamClass(false).contains(order));
		assertTrue(dfc.getAllCmpStreamClass(true).contains(dfc.getBaseCmpStreamClass()));
		// A name with no stream class gives null.
		assertNull(dfc.getCmpStreamClassByName("Other"));

		CmpFolder folder = dfc.saveCmpFolder("lib1", dfc.getCmpRoot().getRDN(), false);
		assertEquals("lib1", folder.getName());
		// DNParser.getRDN of the folder's PDN is the root's RDN, so the folder hangs directly
		// under the component root.
		assertEquals(dfc.getCmpRoot().getRDN(), DNParser.getRDN(folder.getPDN()));
	}

	@Test
	public void globalTableKeepsThePrimaryKeyColumnOnSave() throws Exception {
		// Skipped on a headless JVM, because the renderer is Swing code.
		assumeFalse(GraphicsEnvironment.isHeadless());
		CStreamData table = CmpUtil.newGlobalTable();
		CmpField row = new CmpField();
		row.setValue(CmpUtil.META_NAME_ID, "id");
		row.setValue(CmpUtil.META_IS_PKEY_ID, "true");
		table.setMetaRows(Arrays.asList(row));

		CmpStreamTableRender render = new CmpStreamTableRender(new CmpStreamCell(table),
				new BasicTableGraphCmp(new BaseGraph()));
		// getDataFrmGui rebuilds the table from the view, and the first row's primary-key flag
		// must still read "true".
		assertEquals("true", render.getDataFrmGui().getMetaRows().get(0).getValue(CmpUtil.META_IS_PKEY_ID));
	}
}
