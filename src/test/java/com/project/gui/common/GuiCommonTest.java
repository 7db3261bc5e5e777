/*
 * Tests shared GUI pieces: the blank icon for a missing image, the pager's page loading, and the
 * database tree's schema, table and column nodes. It also covers the wait dialog calling a static
 * method by name, and the docking frame's saved window info and registered views. Tests that need
 * a display are skipped when the environment is headless. Empty overrides of the frame's init
 * hooks keep each frame down to the part under test.
 */
package com.project.gui.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import com.telrito.common.util.MultiPage.MultiPageResult;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import org.junit.Test;

/** Icons, the pager, the DB browser, the wait dialog and the docking frame. */
public class GuiCommonTest {

	@Test
	public void missingImageIsABlankPlaceholder() {
		// A path with no image still gives a 16 by 16 icon, and getImage still returns an image.
		ImageIcon icon = GuiResource.getIcon("no/such/image.png");
		assertEquals(16, icon.getIconWidth());
		assertEquals(16, icon.getIconHeight());
		assertNotNull(GuiResource.getImage("no/such/image.png"));
	}

	/**
	 * Called by name through the wait dialog: 21 gives 42, and a negative value throws, so the
	 * dialog's error path is covered.
	 */
	public static int twice(int v) throws Exception {
		if (v < 0) {
			throw new IllegalArgumentException("negative");
		}
		return v * 2;
	}

	@Test
	public void multiPagePanelPagesThroughTheData() {
		List<Integer> shown = new ArrayList<>();
		JMultiPagePanel<Integer> pager = new JMultiPagePanel<Integer>(null) {
			private static final long serialVersionUID = 1L;

			@Override
			protected MultiPageResult<Integer> CallBack_LoadPage(int startPos, int pageSize) {
				MultiPageResult<Integer> r = new MultiPageResult<>();
				r.setStartPos(startPos);
				r.setTotalCount(45);
				for (int i = startPos; i < Math.min(45, startPos + pageSize); i++) {
					r.addData(i);
				}
				return r;
			}

			@Override
			public void showData(List<Integer> lst) {
				shown.clear();
				shown.addAll(lst);
			}
		};
		// Synchronous loading means showData has run before setPageSize returns, so the list can
		// be checked straight away.
		pager.setAsynchronizeLoad(false);
		pager.setPageSize(20, true);
		assertEquals(20, shown.size());
		// From position 0 with page size 20, two pages on is position 40; only 40 to 44 exist, so
		// five items are shown.
		pager.loadPageData(pager.getCurrentPos() + pager.getPageSize() * 2);
		assertEquals(List.of(40, 41, 42, 43, 44), shown);
		pager.refreshCurrentPage();
		// A refresh keeps the current position at 40.
		assertEquals(40, pager.getCurrentPos());
	}

	@Test
	public void dbTreeBrowsesSchemasTablesAndColumns() throws Exception {
		DBDatasource ds = new DBDatasource();
		ds.setDriverClass("org.h2.Driver");
		ds.setUrl("jdbc:h2:mem:dbtree;DB_CLOSE_DELAY=-1");
		ds.setUserName("sa");
		ds.setPassword("");
		// Creates the table over a plain JDBC connection before the panel connects;
		// DB_CLOSE_DELAY=-1 keeps the database after this connection closes.
		try (java.sql.Connection c = java.sql.DriverManager.getConnection(ds.getUrl(), "sa", "")) {
			c.createStatement().execute("CREATE TABLE T1 (ID INT, NAME VARCHAR(20))");
		}
		com.project.gui.tool.DBTool.DBTree.DBTreePanel panel = new com.project.gui.tool.DBTool.DBTree.DBTreePanel();
		panel.connect(ds);
		javax.swing.tree.TreeNode pub = null;
		// Looks through the root's children for PUBLIC, H2's default schema, where T1 was created.
		for (java.util.Enumeration<?> e = ((javax.swing.tree.TreeNode) panel.jTree.getModel().getRoot()).children(); e.hasMoreElements();) {
			javax.swing.tree.TreeNode n = (javax.swing.tree.TreeNode) e.nextElement();
			if ("PUBLIC".equals(n.toString())) {
				pub = n;
			}
		}
		assertNotNull(pub);
		// The schema node is expanded before its first child is checked, and the table node
		// likewise before its columns are counted.
		panel.jTree.expandPath(new javax.swing.tree.TreePath(((javax.swing.tree.DefaultMutableTreeNode) pub).getPath()));
		assertEquals("T1", pub.getChildAt(0).toString());
		javax.swing.tree.TreeNode t1 = pub.getChildAt(0);
		panel.jTree.expandPath(new javax.swing.tree.TreePath(((javax.swing.tree.DefaultMutableTreeNode) t1).getPath()));
		assertEquals(2, t1.getChildCount());
		// The second column, NAME, is shown with its type, and H2 reports VARCHAR as CHARACTER
		// VARYING.
		assertTrue(t1.getChildAt(1).toString().startsWith("NAME : CHARACTER VARYING"));
		panel.close();
	}

	@Test
	public void waitDialogRunsTheMethodByNameAndPassesItsError() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		Object[] res = new Object[2];
		SwingUtilities.invokeAndWait(() -> {
			try {
				// The first call stores 42; the second throws, so res[1] receives the exception
				// with the method's message kept.
				res[0] = JWaitDialog.showWaitDialog("wait", null, GuiCommonTest.class, "twice", 21);
				JWaitDialog.showWaitDialog("wait", null, GuiCommonTest.class, "twice", -1);
			} catch (Exception exp) {
				res[1] = exp;
			}
		});
		assertEquals(42, res[0]);
		assertEquals("negative", ((Exception) res[1]).getMessage());
	}

	/**
	 * Empty init hooks keep the frame bare, and one extra property is added to check that custom
	 * entries are saved too.
	 */
	static class Frm extends DockMainFrame {
		private static final long serialVersionUID = 1L;

		Frm() {
			initAll();
		}

		protected void initViews() {
		}

		protected void initMenuBar() {
		}

		protected void initToolBar() {
		}

		protected void initStatusBar() {
		}

		protected void initMainPanel(String sLayout) {
		}

		public void actionPerformed(java.awt.event.ActionEvent e) {
		}

		@Override
		protected Properties saveWindowInfoProp() {
			Properties p = super.saveWindowInfoProp();
			p.put("server_ip", "127.0.0.1");
			return p;
		}
	}

	@Test
	public void windowInfoIsSavedAndRestored() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		File dir = Files.createTempDirectory("gui").toFile();
		// A fresh temporary folder ensures no earlier run has left window info for Frm.
		DockMainFrame.setLocalInfoPath(dir.getPath());
		assertTrue(DockMainFrame.loadWindowInfo(Frm.class).isEmpty());
		Frm[] f = new Frm[2];
		SwingUtilities.invokeAndWait(() -> {
			f[0] = new Frm();
			assertFalse(f[0].hasSavedWindowInfo());
			f[0].setBounds(20, 30, 640, 480);
			f[0].saveWindowInfo();
			// A second frame built after the save should find the saved info and take its size.
			f[1] = new Frm();
		});
		Properties p = DockMainFrame.loadWindowInfo(Frm.class);
		assertEquals("640", p.getProperty("width"));
		assertEquals("127.0.0.1", p.getProperty("server_ip"));
		assertTrue(f[1].hasSavedWindowInfo());
		// The saved height of 480 is applied to the new frame.
		assertEquals(480, f[1].getHeight());
		f[0].dispose();
		f[1].dispose();
	}

	public static class View extends BasicDockView {
		private static final long serialVersionUID = 1L;
		/**
		 * Counts initGuiEventLsnr calls: the test expects one after the first open and two after
		 * reactivation.
		 */
		int shown = 0;
		/**
		 * Returned by isCloseAccepted, letting the test make the view refuse to close.
		 */
		boolean canClose = true;

		@Override
		public void initGuiEventLsnr() {
			shown++;
		}

		@Override
		public boolean isCloseAccepted() {
			return canClose;
		}
	}

	static class ViewFrm extends Frm {
		private static final long serialVersionUID = 1L;
		SplitContainer split;

		@Override
		protected void initViews() {
			try {
				registView("A", View.class, "a.png");
				registView("B", View.class, "b.png");
			} catch (Exception exp) {
				throw new RuntimeException(exp);
			}
		}

		@Override
		protected void initMainPanel(String sLayout) {
			// openView("A") is called twice, yet the test expects A to be set up only once.
			desktop.addDockable(openView("A"));
			split = desktop.split(openView("A"), openView("B"), com.vlsolutions.swing.docking.DockingConstants.SPLIT_RIGHT);
		}
	}

	@Test
	public void registeredViewsOpenSplitAndMayRefuseToClose() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		DockMainFrame.setLocalInfoPath(Files.createTempDirectory("gui").toString());
		ViewFrm[] f = new ViewFrm[1];
		SwingUtilities.invokeAndWait(() -> {
			f[0] = new ViewFrm();
			f[0].setSize(800, 600);
			f[0].setVisible(true);
		});
		View a = (View) f[0].getView("A");
		View b = (View) f[0].getView("B");
		assertEquals("A", a.getDockKey().getKey());
		assertEquals(1, a.shown);
		assertEquals(1, b.shown);
		// setDividerLocationLater queues the change, so the empty invokeAndWait after it lets the
		// change apply before the check.
		SwingUtilities.invokeAndWait(() -> f[0].split.setDividerLocationLater(300));
		SwingUtilities.invokeAndWait(() -> {
		});
		assertEquals(300, f[0].split.getDividerLocation());
		b.canClose = false;
		// With canClose false, the desktop close leaves b open.
		SwingUtilities.invokeAndWait(() -> f[0].desktop.close(b));
		assertFalse(f[0].desktop.getDockableState(b).isClosed());
		b.canClose = true;
		SwingUtilities.invokeAndWait(() -> f[0].desktop.close(b));
		assertTrue(f[0].desktop.getDockableState(b).isClosed());
		// Reactivating the closed view sets it up again, so its count becomes 2.
		SwingUtilities.invokeAndWait(() -> f[0].desktop.activateDockable(b, false, true));
		assertEquals(2, b.shown);
		f[0].dispose();
	}
}
