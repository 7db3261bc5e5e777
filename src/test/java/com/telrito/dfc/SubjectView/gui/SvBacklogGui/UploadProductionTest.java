package com.telrito.dfc.SubjectView.gui.SvBacklogGui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.Test;

import com.project.gui.common.GuiUtil;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.SubjectView.DevMgr;
import com.telrito.dfc.SubjectView.gui.DevMainFrame;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.SubjectView.gui.homeView.SvHomeNodeFactory;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.model.inf.ManagedData;

import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRequirement;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvVariable;
import modeldef.revision.model.MDTag;
import modeldef.revision.model.MDTagLine;

/**
 * Upload Production (as Config Center > Development Requirement Mgr opens it in the developer
 * client), its production server being the server in this process: a backlog item whose only change
 * is an environment variable turns Upload on at Select All; the Upload with a tag line and a tag
 * empties the lists, turns Upload off, and the tag line lists the tag, set by the uploading user.
 */
public class UploadProductionTest {
	static DevMainFrame frm;

	@AfterClass
	public static void close() throws Exception {
		if (frm != null)
			SwingUtilities.invokeAndWait(frm::dispose);
	}

	/** Select All/Deselect All checked, and what that queued shown. */
	static void selectAll(SvUploadProductionPanel p) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			((SvBacklogTreeView.MoNode) p.jTree_Bcklg.jTree_Req.getModel().getRoot()).setChecked(true, false);
			p.OnTreeSelectChanged();
		});
		SwingUtilities.invokeAndWait(() -> {});
	}

	@Test(timeout = 180000)
	public void uploadOfVariableChangesIsTagged() throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless());
		System.setProperty(dfcutil.PROP_SYSTEM_MODE, "develop");
		frm = LogonDriver.startDevMainFrame("uploadprod", Files.createTempDirectory("uploadprod").toString());
		MppContext.setString("manufServer.rmi.ipaddress", "127.0.0.1");
		MppContext.setString("manufServer.rmi.port", MppContext.getString("base.rmi.port"));
		dfcImpl dfc = dfcImpl.getInstance();
		MDTagLine line = new MDTagLine();
		line.setName("release");
		line.setActTime(System.currentTimeMillis());
		line.setActor("root");
		line = (MDTagLine) dfc.createTagLine(line);

		DevRequirement req = new DevRequirement(); // a backlog item whose subject adds a variable
		req.setTitle("req-1");
		req.setPDN(DevMgr.getInstance().getDevRoot().getDN());
		req = (DevRequirement) dfc.createMo(req);
		DevBacklog backlog = new DevBacklog();
		backlog.setTitle("item-1");
		backlog.setPDN(req.getDN());
		backlog = dfc.createBacklog(backlog);
		SVSubject subject = new SVSubject();
		subject.setName("task-1");
		subject.setPDN(backlog.getDN());
		subject = (SVSubject) dfc.createSVMO(subject, "dev1");
		SVEnvVariable var = new SVEnvVariable();
		var.setName("host");
		var.setValue("127.0.0.1");
		dfc.createSvEnvVar(var, dfc.createEnv("dev", "v1", true), subject, "dev1");
		dfc.checkinSubject(subject.getRDN(), false, true);

		SvHomeTreeView home = LogonDriver.find(frm.openView(DevMainFrame.ACT_CMD_VIEW_HOME_BASE).getComponent(),
				SvHomeTreeView.class);
		String devRoot = dfc.getDevRoot().getRDN();
		MoNode center = home.findNodeByMoId(null, home._vmo_configCenter.getRDN());
		home.reloadData(center, true); // Config Center opened
		SwingUtilities.invokeAndWait(() -> {
			MoNode dev = home.findNodeByMoId(center, devRoot);
			JPopupMenu pop = new JPopupMenu();
			SvHomeNodeFactory.getNodeProcess(home, dev).prepareRightMenu(pop, Collections.singletonList(dev));
			AbstractButton item = (AbstractButton) pop.getComponent(2);
			assertEquals("Upload Production", item.getText());
			SwingUtilities.invokeLater(item::doClick); // the dialog is modal
		});
		SvUploadProductionPanel panel = null;
		for (int i = 0; i < 300 && (panel == null || !panel.isShowing()); i++) {
			Thread.sleep(100);
			for (Window w : Window.getWindows())
				if (panel == null && w instanceof JDialog)
					panel = LogonDriver.find(w, SvUploadProductionPanel.class);
		}
		assertNotNull(panel);
		SvUploadProductionPanel p = panel;
		selectAll(p);
		assertEquals(1, p.jList_EnvVar._model.getRowCount());
		assertTrue(p.jBtn_UploadProd.isEnabled());

		long start = System.currentTimeMillis();
		SwingUtilities.invokeAndWait(() -> {
			assertEquals("release", ((MDTagLine) GuiUtil.getComboValue(p.jCmb_TagLine)).getName());
			p.jTxt_Tag.setText("v1.0");
			SwingUtilities.invokeLater(p.jBtn_UploadProd::doClick);
		});
		List<String> errors = new ArrayList<String>();
		for (int i = 0; i < 600 && p.isShowing() && errors.isEmpty(); i++) {
			Thread.sleep(100); // Yes to the warning; a finished upload closes the dialog
			SwingUtilities.invokeAndWait(() -> {
				for (Window w : SwingUtilities.getWindowAncestor(p).getOwnedWindows()) {
					JOptionPane pane = w.isShowing() ? LogonDriver.find(w, JOptionPane.class) : null;
					if (pane != null && pane.getMessageType() == JOptionPane.ERROR_MESSAGE)
						errors.add(LogonDriver.find(w, JTextArea.class).getText());
					if (pane != null)
						pane.setValue(JOptionPane.YES_OPTION);
				}
			});
		}
		assertEquals("[]", errors.toString());
		assertFalse(p.isShowing());
		GuiUtil.invokeAndWait(p, "OnBtnRefresh", (Object[]) null);
		SwingUtilities.invokeAndWait(() -> {});
		assertEquals(0, p.jList_EnvVar._model.getRowCount());
		assertFalse(p.jBtn_UploadProd.isEnabled());
		selectAll(p); // the uploaded changes are not listed again
		assertEquals(0, p.jList_EnvVar._model.getRowCount());
		assertFalse(p.jBtn_UploadProd.isEnabled());

		List<ManagedData> tags = dfc.getTagsByTagLine(line.getRDN(), 0, Integer.MAX_VALUE);
		assertEquals(1, tags.size());
		MDTag tag = (MDTag) tags.get(0);
		assertEquals("v1.0", tag.getName());
		assertEquals("root", tag.getActor());
		assertTrue(tag.getActTime() >= start && tag.getActTime() <= System.currentTimeMillis());
	}
}
