package com.telrito.dfc.SubjectView.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.dfcApp;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.starter.CDaoStarter;
import com.telrito.nio.crpc.CRpcServer;

import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRequirement;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;

/**
 * The developer client's subject tree (SvSubjectTreeView, as DevMainFrame opens it) after the log-on,
 * under a display, against the server's sides in this process, in debug mode (-Ddebug=true): it
 * opens without an error and shows the user's two subjects under the requirement of their backlogs;
 * a subject created in engineer mode (under the subject-view root) shows once under the root, in
 * debug mode and in normal mode.
 */
public class SubjectTreeViewTest {

	static List<MoNode> children(MoNode node) {
		List<MoNode> l = new ArrayList<MoNode>();
		for (int k = 0; k < node.getChildCount(); k++) {
			l.add((MoNode) node.getChildAt(k));
		}
		return l;
	}

	static JTree treeOf(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTree) {
				return (JTree) child;
			}
			if (child instanceof Container && treeOf((Container) child) != null) {
				return treeOf((Container) child);
			}
		}
		return null;
	}

	@Test(timeout = 90000)
	public void subjectsShowInDebugMode() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		int port = LogonDriver.startServer("svtree");
		MppContext.setString(CRpcServer.CONF_NIO_PORT, String.valueOf(LogonDriver.freePort()));
		assertTrue(dfcApp.tryStartNioService());
		new CDaoStarter().start();
		dfcImpl dfc = dfcImpl.getInstance();
		DevRequirement req = new DevRequirement();
		req.setTitle("req-1");
		req.setPDN(dfc.getDevRoot().getDN());
		req = (DevRequirement) dfc.createMo(req);
		List<String> subjects = new ArrayList<String>();
		for (String item : new String[] { "item-1", "item-2" }) {
			DevBacklog backlog = new DevBacklog();
			backlog.setTitle(item);
			backlog.setPDN(req.getDN());
			SVSubject s = new SVSubject();
			s.setName("task-" + item);
			s.setPDN(dfc.createBacklog(backlog).getDN());
			subjects.add(dfc.createSVMO(s, "root").getRDN());
		}

		SVSubject eng = new SVSubject();
		eng.setName("eng-1");
		String engRdn = dfc.createSVMO(eng, "root").getRDN();

		LogonDriver user = new LogonDriver(port, "root", "public");
		ToolUtilities.setDebug(true);
		try {
			assertTrue(DevMainFrame.logon(null, false));
			SvSubjectTreeView[] view = new SvSubjectTreeView[1];
			SwingUtilities.invokeAndWait(() -> view[0] = new SvSubjectTreeView());
			// the root shows DevRoot; opened, DevRoot shows the requirement, and that the subjects
			MoNode devRoot = null;
			for (MoNode n : children((MoNode) treeOf(view[0]).getModel().getRoot())) {
				devRoot = n.mo != null && n.mo.getRDN().equals(dfc.getDevRoot().getRDN()) ? n : devRoot;
			}
			MoNode[] node = { devRoot };
			SwingUtilities.invokeAndWait(() -> view[0].loadChildNode(node[0]));
			assertEquals(1, node[0].getChildCount());
			node[0] = children(node[0]).get(0);
			assertEquals(req.getRDN(), node[0].mo.getRDN());
			SwingUtilities.invokeAndWait(() -> view[0].loadChildNode(node[0]));
			List<String> shown = new ArrayList<String>();
			for (MoNode n : children(node[0])) {
				shown.add(n.mo.getRDN());
			}
			assertEquals(subjects, shown);
			for (boolean debug : new boolean[] { true, false }) {
				ToolUtilities.setDebug(debug);
				SwingUtilities.invokeAndWait(() -> view[0] = new SvSubjectTreeView());
				int times = 0; // under the root, or one level down (e.g. under the subject-view root)
				for (MoNode n : children((MoNode) treeOf(view[0]).getModel().getRoot())) {
					SwingUtilities.invokeAndWait(() -> view[0].loadChildNode(n));
					for (MoNode m : children(n)) {
						times += m.mo != null && m.mo.getRDN().equals(engRdn) ? 1 : 0;
					}
					times += n.mo != null && n.mo.getRDN().equals(engRdn) ? 1 : 0;
				}
				assertEquals("debug " + debug, 1, times);
			}
		} finally {
			ToolUtilities.setDebug(false);
			user.interrupt();
		}
		// only the licence-time check's refusal after the log-on was shown
		assertEquals(user.errors.toString(), 1, user.errors.size());
	}
}
