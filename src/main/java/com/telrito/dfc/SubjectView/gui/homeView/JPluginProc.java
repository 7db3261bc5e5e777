/*
 * Handles one plugin node in the home tree, which may be a regular plugin or an embedded plugin
 * root. The node expands into the plugin's JAR files, fetched from the dfc interface by the
 * plugin's RDN. Its context menu offers jar import and delete. Both actions report failures
 * through DetailErrorMsg instead of letting them escape to Swing. Import uses this node's own
 * managed object as the target, while delete works on the whole tree selection.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.javaDev.JMsEmbPluginRoot;
import modeldef.com.telrito.dfc.javaDev.JPluginMo;

public class JPluginProc extends BaseNodeProc implements ActionListener {
	
	/**
	 * The items are created once per instance with this object as listener, and actionPerformed
	 * tells them apart by source.
	 */
	JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"),this);
	JMenuItem jMItem_ImportJar = GuiUtil.createMenuItem("importZip.png", dfcutil.getString("Import Jar Files"),this);
	
	public JPluginProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	/**
	 * Always expandable, even when the plugin has no jars yet.
	 */
	@Override
	public boolean isLeaf() {
		return false;
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		return null;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		// With no selected nodes the popup gets no entries at all.
		if (ToolUtilities.isObjectEmpty(selNode))return;
		
		pop.add(jMItem_ImportJar);
		pop.addSeparator();
		pop.add(jMItem_Delete);
	}
	
	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dev/plugin2.png"));
		renderer.setText(getNodeLable());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if(jMItem_Delete.equals(e.getSource())){
				OnDelete();
			}else if(jMItem_ImportJar.equals(e.getSource())){
				OnImportJars();
			}
		} catch (Exception exp) {
			// Any exception from either action, including a failed server call, ends up in this
			// error dialog.
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
		}
	}
	
	public void OnDelete() throws Exception {
		// A result of 0 is YES_OPTION, so "No" or closing the dialog cancels the delete.
		if (0 != JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure want to delete all selected items"), "",JOptionPane.YES_NO_OPTION))
			return;
		
		// Deletes every selected node, not only this one, so one menu action can remove several
		// plugins.
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		for (MoNode node : selNodes) {
			// Embedded plugin roots are skipped and stay both on the server and in the tree.
			if(node.getMo() instanceof JMsEmbPluginRoot)continue;
			
			// The tree node is removed only after the server delete returns. If one delete throws,
			// the remaining nodes are left and earlier ones stay deleted.
			dfcutil.getDfcIntf().deletePlugin(node.getMo().getRDN());
			GuiUtil.removeTreeNode(_parentTreeView.getTree(), node);
		}
	}

	@Override
	public List getChildList() throws Exception {
		return dfcutil.getDfcIntf().getPluginJarFiles(this.getRDN());
	}
	
	public String getNodeLable() {
		if(getMo() instanceof JMsEmbPluginRoot){
			// Embedded roots show the parent's publish tag as a formatted time in parentheses
			// after the base label.
			return super.getNodeLable()+"("+ToolUtilities.time2String(((JMsEmbPluginRoot)getMo()).getParentPublishTagID())+")";
		}
		return super.getNodeLable();
	}
	
	public void OnImportJars() throws IOException, Exception{
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(true);
		// 0 is APPROVE_OPTION, and cancelling the chooser leaves the plugin unchanged.
		if (0 != flChsr.showOpenDialog(_parentTreeView))
			return;

		File[] selFiles = flChsr.getSelectedFiles();
		if (selFiles == null || ToolUtilities.isArrayEmpty(selFiles))return;
		
		// Only the first file's location is remembered for the next chooser.
		GuiUtil.setLastFolder(selFiles[0]);

		GuiUtil.setWaitCursor(_parentTreeView);
		try {
				// Jars are imported one by one, so an exception stops the loop and leaves the
				// earlier imports in place.
				for(File fl:selFiles){
					DataUtil.importJar2Plugin((JPluginMo)getMo(), fl);
				}
			
		} finally {
			// The finally block restores the cursor and schedules a reload even after a failed
			// import, so jars imported before the failure still appear.
			GuiUtil.setDefaultCursor(_parentTreeView);
			_parentTreeView.reloadDataLater(getNode(), true);
		}
	}
}
