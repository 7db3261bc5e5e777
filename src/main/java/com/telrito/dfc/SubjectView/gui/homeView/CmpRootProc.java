/*
 * Handles the root node of the component library. It reuses the folder handling it extends and
 * adds two items: exporting all component folders into a chosen directory and importing folders
 * from one chosen file. actionPerformed handles those two items itself and passes every other item
 * to the superclass. The last directory used is stored after each dialog so the next dialog starts
 * there.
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

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

public class CmpRootProc extends CmpFolderProc {

	/**
	 * These two items are added by prepareRightMenu and recognised by identity in actionPerformed.
	 */
	public JMenuItem jMItem_ExportFolder = GuiUtil.createMenuItem(dfcutil.getString("Export All Folders"), GuiResource.getIcon("dfc/export_folder.png"), this);
	public JMenuItem jMItem_ImportFolders = GuiUtil.createMenuItem(dfcutil.getString("Import Folders"), GuiResource.getIcon("dfc/import_folder.png"), this);

	public CmpRootProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dfp/cmpFolder.png"));

		renderer.setText(dfcutil.getString("T.Bom Library"));

	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		// The selection is ignored, because the root always shows the creation items inherited
		// from the folder handler and the export and import items.
		pop.addSeparator();
		pop.add(jMItem_CreateSCmpAndCDR);
		pop.add(jMItem_CreateSCmp);
		pop.addSeparator();
		pop.add(jMItem_CreateCmpAndCDR);
		pop.add(jMItem_CreateCmp);
		pop.addSeparator();
		pop.add(jMItem_CreateFolder);
		pop.addSeparator();
		pop.add(jMItem_ExportFolder);
		pop.add(jMItem_ImportFolders);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (e.getSource() == jMItem_ExportFolder) {
				OnBtnExportFolders();
			}
			else if (e.getSource() == jMItem_ImportFolders) {
				OnBtnImportFolders();
			}

			else {
				// The superclass handles the creation items, and any exception it throws is caught
				// and shown by the catch below.
				super.actionPerformed(e);
			}
		}
		catch (Exception exp) {
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
		}
	}

	public void OnBtnExportFolders() throws Exception {
		JFileChooser flChsr = new JFileChooser();

		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// 0 is APPROVE_OPTION, so cancel or an error in the dialog stops the export.
		if (0 != flChsr.showOpenDialog(_parentTreeView)) {
			return;
		}
		File exportFolder = flChsr.getSelectedFile();

		// A directory name typed into the chooser may not exist yet, so it is created before the
		// export.
		if (!exportFolder.exists()) {
			ToolUtilities.createFolder(exportFolder.getPath());
		}

		GuiUtil.setLastFolder(exportFolder);

		DataUtil.exportCmpFolders(exportFolder, dfcutil.getDfcIntf());
	}

	public void OnBtnImportFolders() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		// Only one file may be chosen, and the filter offers files with the cmpFolder extension.
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);

		flChsr.setFileFilter(GuiUtil.newFileFilter(new String[] { "cmpFolder" }));
		if (0 != flChsr.showOpenDialog(_parentTreeView)) {
			return;
		}
		File selFile = flChsr.getSelectedFile();
		if (selFile == null) {
			return;
		}
		GuiUtil.setLastFolder(selFile);

		DataUtil.importCmpFolders(dfcutil.getDfcIntf(), selFile, false);

		// The tree is rebuilt after the import, and the root is expanded one level later so the
		// imported folders show.
		_parentTreeView.OnRefreshAll();
		GuiUtil.expandTreeLater(_parentTreeView.getTree(), _node, 1);
	}

}
