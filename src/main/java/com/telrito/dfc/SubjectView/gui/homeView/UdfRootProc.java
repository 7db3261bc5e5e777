/*
 * Handles the top UDF Library node, which shows a fixed localized title and offers create-library,
 * export-all and import menu items. Export and import are handled here, while any other click is
 * passed to the library handler this class extends. Export writes the root object's content to a
 * chosen XML file. Import reads one XML file and then refreshes the whole tree.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * UDF 库根节点
 */
public class UdfRootProc extends UdfLibraryProc {
	/**
	 * Both items are created with this object as listener, so their clicks arrive in the
	 * overridden actionPerformed below.
	 */
	public JMenuItem  jMItem_Export = GuiUtil.createMenuItem(dfcutil.getString("Export All"), GuiResource.getIcon("export_16.png"), this);
	public JMenuItem  jMItem_Import = GuiUtil.createMenuItem(dfcutil.getString("Import UDF"), GuiResource.getIcon("import_16.png"), this);
 
	public UdfRootProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dfc/folder_udf.png"));
		// The label is a fixed localized string rather than the stored object's name.
		renderer.setText(dfcutil.getString("UDF Library"));
	}

	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		pop.addSeparator();
		pop.add(jMItem_CreateLib);
		pop.addSeparator();
		pop.add(jMItem_Export);
		pop.add(jMItem_Import);
	}

	/**
	 * Every source other than export and import, such as the create-library item, goes to the
	 * inherited dispatch. Failures here are shown over the topology window.
	 */
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jMItem_Export) {
				OnBtnExport();
			} else if (e.getSource() == jMItem_Import) {
				OnBtnImportFolders();
			} else {
				super.actionPerformed(e);
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
		}
	}

	public void OnBtnExport() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileFilter(GuiUtil.newFileFilter(new String[] { "xml" }));
		flChsr.setSelectedFile(new File("UserLibrary.xml"));
		// A result of 0 means the user approved, and anything else returns without exporting. The
		// file name defaults to UserLibrary.xml, and the chosen folder is remembered for the next
		// dialog.
		if (0 != flChsr.showSaveDialog(_parentTreeView)) {
			return;
		}

		File dstFile = flChsr.getSelectedFile();
		GuiUtil.setLastFolder(dstFile);

		DataUtil.exportUdfLibrary(dstFile.getAbsolutePath(), dfcutil.getDfcIntf(), getMo());
	}

	public void OnBtnImportFolders() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		flChsr.setFileFilter(GuiUtil.newFileFilter(new String[] { "xml" }));
		// Only a single file can be picked, and cancelling or having no selection ends the import
		// before anything is read.
		if (0 != flChsr.showOpenDialog(_parentTreeView))
			return;

		File selFile = flChsr.getSelectedFile();
		if (selFile == null)
			return;
		GuiUtil.setLastFolder(selFile);

		// After the import the whole tree is refreshed, and then this node is expanded one level.
		DataUtil.importUdfLib(dfcutil.getDfcIntf(), selFile, false);
		_parentTreeView.OnRefreshAll();
		GuiUtil.expandTreeLater(_parentTreeView.getTree(), _node, 1);
	}
}
