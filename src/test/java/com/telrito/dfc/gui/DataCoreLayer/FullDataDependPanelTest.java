package com.telrito.dfc.gui.DataCoreLayer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.Arrays;

import javax.swing.SwingUtilities;

import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * The full data dependence view, as its opener makes it: shown first without a pool (the menu's
 * empty view, or a refresh before a pool is chosen), then for a pool of a flow, whose dependence
 * graph it draws.
 */
public class FullDataDependPanelTest {

	static String pool(dfcImpl dfc, DCoreRoot flow, String name) throws Exception {
		DCorePool p = new DCorePool();
		p.setPDN(flow.getDN());
		p.setName(name);
		p.setDependJob("job");
		return dfc.createDCoreMO(p).getRDN();
	}

	/** The server's side in this process, on an in-memory database, as the client's interface. */
	static dfcImpl server() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:full_depend;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		dfcImpl dfc = dfcImpl.getInstance();
		dfcutil.initDfcIntf(dfc);
		return dfc;
	}

	@Test
	public void showsDependenceAfterAnEmptyStart() throws Exception {
		dfcImpl dfc = server();
		DCoreRoot day = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
		String a = pool(dfc, day, "A"), b = pool(dfc, day, "B");
		dfc.createDCoreRelation(day, a, b);

		FullDataDependPanel view = GuiPluginMgr.newInstance(FullDataDependPanel.class);
		view.showDependent(null);
		assertFalse("still loading", view.isLoadingData());
		view.reloadData();
		view.showDependent(b);
		for (int i = 0; i < 100 && (view.isLoadingData() || view.getCellByKey(a) == null); i++)
			Thread.sleep(100);
		assertFalse("still loading", view.isLoadingData());
		assertNotNull(view.getCellByKey(a));
		assertNotNull(view.getCellByKey(b));
	}

	/**
	 * A server failing in one query, during a refresh, must not leave the view (nor the data
	 * dependence view) loading.
	 */
	@Test
	public void aFailedQueryEndsTheLoad() throws Exception {
		dfcImpl dfc = server();
		String f = pool(dfc, dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY), "F");
		FullDataDependPanel view = GuiPluginMgr.newInstance(FullDataDependPanel.class);
		DataDependPanel depend = GuiPluginMgr.newInstance(DataDependPanel.class);
		String[] failing = { "getJobFlowByPool" };
		dfcutil.initDfcIntf((dfcIntf) Proxy.newProxyInstance(dfcIntf.class.getClassLoader(),
				new Class[] { dfcIntf.class }, (proxy, m, args) -> {
					if (m.getName().equals(failing[0]))
						throw new RemoteException("server unreachable");
					try {
						return m.invoke(dfc, args);
					} catch (InvocationTargetException exp) {
						throw exp.getCause();
					}
				}));
		try {
			try {
				view.showDependent(f);
				fail("no error shown");
			} catch (RemoteException exp) {
			}
			assertFalse("still loading", view.isLoadingData());
			try {
				depend.showDependent(f); // the data dependence view, on the same failure
				fail("no error shown");
			} catch (RemoteException exp) {
			}
			assertFalse("still loading", depend.isLoadingData());
			failing[0] = "getAllDCoreSource";
			view.showDependent(f);
			for (int i = 0; i < 50 && view.isLoadingData(); i++)
				Thread.sleep(100);
			assertFalse("still loading", view.isLoadingData());
			failing[0] = "getDCoreSource";
			depend.showDependent(f);
			assertFalse("still loading", depend.isLoadingData());
		} finally {
			dfcutil.initDfcIntf(dfc);
		}
	}

	/** Undo takes back what the user did in the view, also after all links were deleted. */
	@Test
	public void undoKeepsRecordingEdits() throws Exception {
		dfcImpl dfc = server();
		DCoreRoot day = dfc.getSystemFixedFlow(DCorePeriodic.PERIODIC_DAY);
		String c = pool(dfc, day, "C"), d = pool(dfc, day, "D");
		dfc.createDCoreRelation(day, c, d);
		FullDataDependPanel view = GuiPluginMgr.newInstance(FullDataDependPanel.class);
		view.showDependent(d);
		for (int i = 0; i < 100 && (view.isLoadingData() || view.getCellByKey(c) == null); i++)
			Thread.sleep(100);
		SwingUtilities.invokeAndWait(() -> {
			assertFalse("the load is undoable", view.getUndoManager().canUndo());
			view.OnDeleteAllLinks();
			assertTrue(view.getAllLinks().isEmpty());
			view.graph.removeCells(new Object[] { view.getCellByKey(c) });
			view.getUndoManager().undo();
			assertNotNull(view.getCellByKey(c));
			assertTrue(view.getAllLinks().isEmpty());

			view.resetUndoManager();
			FullDataDependPanel.NodeUpdateEvent status = view.new NodeUpdateEvent();
			status._oldCell = (DCoreCell) view.getCellByKey(c);
			status._newNode = status._oldCell.getNode();
			view._doUpdateCells(Arrays.asList(status));
			assertFalse("a status refresh is undoable", view.getUndoManager().canUndo());
		});
	}
}
