/*
 * Root node of the DFP tree, shown as "E.Bom Manage". It extends the folder processor with package
 * and folder import and export. Its menu mixes inherited items with three of its own, and
 * actionPerformed passes each event to the superclass before handling these three. Its children
 * are the superclass's folder list plus the root-level DFPs returned by getWildRootDfp. It never
 * acts as a leaf and shows no detail panel.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

public class DFPatternRootProc extends DfpFolderProc {


	public JMenuItem jMItem_ImportWholeFlows = GuiUtil.createMenuItem(dfcutil.getString("Import DFP Package"), GuiResource.getIcon("dfc/package.png"), this);
	
	public JMenuItem jMItem_ExportFolder =  GuiUtil.createMenuItem(dfcutil.getString("Export All Folders"), GuiResource.getIcon("dfc/export_folder.png") ,this	);
	public JMenuItem jMItem_ImportFolders =  GuiUtil.createMenuItem(dfcutil.getString("Import Folders"), GuiResource.getIcon("dfc/import_folder.png") ,this	);
	

	public DFPatternRootProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	
	@Override
	public Dockable getDetailPanel() throws Exception {
		return null;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		pop.add(jMItem_NewDFP);
		pop.add(jMItem_CreateFolder);
		pop.addSeparator();
		pop.add(jMItem_ExportFolder);
		pop.add(jMItem_ImportFolders);
		
		pop.add(jMItem_ImportWholeFlows);
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dfp/layer_24.png"));
		renderer.setText(getNodeLable());
	}
	

	@Override
	public void actionPerformed(ActionEvent e) {
		// The superclass sees every event first; the branches below react only to the three items
		// declared here.
		super.actionPerformed(e);
		 try {
			if( e.getSource() == jMItem_ExportFolder ){
				OnBtnExportFolders();
			}else if( e.getSource() == jMItem_ImportFolders){
				OnBtnImportFolders();
			}else if( e.getSource() == jMItem_ImportWholeFlows ){
				OnImportWholeFlow();
			}
		}catch (Exception exp) {
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(),exp);
		}
	}

	@Override
	public List getChildList() throws Exception {
		// The superclass list must support addAll, because the root-level DFPs are appended to it.
		List lst = super.getChildList();
		List lst2 = dfcutil.getDfcIntf().getWildRootDfp(false);
		lst.addAll(lst2);
		return lst;
	}

	@Override
	public boolean isLeaf() {
		return false;
	}
	
	
	@Override
	public String getNodeLable() {
		return dfcutil.getString("E.Bom Manage");
	}
	
	
	/**
	 * Accepts one .zip file and remembers its parent directory. The import then runs in a progress
	 * dialog that calls _doImportDFP by name.
	 */
	public void OnImportWholeFlow() throws Exception{
		JFileChooser flChsr = new JFileChooser();
        if (GuiUtil.getLastFolder() != null) {
        	flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        }
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        flChsr.setFileFilter(new GuiUtil.MyFileFilter(new String[]{"zip"} ));
        flChsr.setMultiSelectionEnabled(false);
        if( 0 !=  flChsr.showOpenDialog(_parentTreeView) ){
        	return ;
        }
    	File selFile = flChsr.getSelectedFile();
    	if( selFile == null ){
    		return ;
    	}
        GuiUtil.setLastFolder(selFile.getParentFile());

        ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Import Whole Flow") +" : "+ selFile.getName()  , this, "_doImportDFP", new Object[]{selFile});
	}
	
	public void _doImportDFP(ProgressControllerFEImpl prog,File dstZipFile) throws Exception{
		
		// The root node is reloaded only when the import returns normally.
		DataUtil.importOneDFP(prog, dstZipFile, dfcutil.getDfcIntf(), false, true ,true);
		_parentTreeView.reloadDataLater( getNode() , true);
		
		
	}
	
	
	/**
	 * A null last folder makes the chooser start in its default directory. A missing target
	 * directory is created before the export.
	 */
	public void OnBtnExportFolders() throws Exception{
		JFileChooser flChsr = new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
       	flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if( 0 != flChsr.showOpenDialog(_parentTreeView)  ){
			return;
		}
		File exportFolder = flChsr.getSelectedFile();
		if( !exportFolder.exists() ){
			ToolUtilities.createFolder(exportFolder.getPath());
		}
		GuiUtil.setLastFolder(exportFolder);
		// The export runs on the calling thread, with no progress dialog.
		DataUtil.exportDfpFolders(exportFolder, dfcutil.getDfcIntf());
	}
	
	/**
	 * Only .dfpFolder files can be chosen, and the file itself is stored as the last folder.
	 */
	public void OnBtnImportFolders() throws Exception{
		JFileChooser flChsr = new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        flChsr.setMultiSelectionEnabled(false);
        flChsr.setFileFilter( GuiUtil.newFileFilter(new String[]{"dfpFolder"}) );
        
        if( 0 !=  flChsr.showOpenDialog(_parentTreeView) ){
        	return ;
        }
    	File selFile = flChsr.getSelectedFile();
    	if( selFile == null ){
    		return ;
    	}
        GuiUtil.setLastFolder(selFile);
        DataUtil.importDfpFolders(dfcutil.getDfcIntf(), selFile,false);
		
        
        // After the import the whole tree is refreshed, and the root is expanded one level later.
        _parentTreeView.OnRefreshAll();
		GuiUtil.expandTreeLater(_parentTreeView.getTree(), _node, 1);
	}
	
	
}
