/*
 * Handles a JAR file leaf, which can belong either to a Java project or to a plugin. Its context
 * menu deletes or exports every selected jar. Delete checks each jar's parent object to choose
 * between the project and plugin removal calls. Export writes each jar's attached bytes into a
 * folder the user picks. That work runs inside a wait dialog, and the selection is read only when
 * it runs.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.usertype.AttachObject;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.javaDev.JPluginMo;
import modeldef.com.telrito.dfc.javaDev.JarFileMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;

public class JarFileProc extends BaseNodeProc implements ActionListener {
	
	JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"),this);
	JMenuItem jMItem_ExportFile = GuiUtil.createMenuItem("dev/export.png", dfcutil.getString("Export Files"),this);
	
	public JarFileProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public boolean isLeaf() {
		// Jar nodes never expand, which matches getChildList returning null.
		return true;
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		return null;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		// Nothing is added to the popup when the selection is empty.
		if (ToolUtilities.isObjectEmpty(selNode))return;
		
		pop.addSeparator();
		pop.add(jMItem_Delete);
		pop.add(jMItem_ExportFile);
	}
	
	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dev/jar_obj.gif"));
		renderer.setText(getNodeLable());
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if(jMItem_Delete.equals(e.getSource())){
				OnDelete();
			}else if(jMItem_ExportFile.equals(e.getSource())){
				OnExportFiles();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
		}
	}
	
	public void OnDelete() throws Exception {
		if (0 != JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure want to delete all selected items"), "",JOptionPane.YES_NO_OPTION))
			return;
		
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		for (MoNode node : selNodes) {
			// The parent object is fetched from the server for each selected node, one lookup per
			// jar.
			ManagedData pMo = dfcutil.getDfcIntf().getMo(node.getMo().getPDN());
			// A project parent uses removeJarFile and a plugin parent uses removePluginJarFile.
			if(pMo instanceof JavaProjectMo){
				dfcutil.getDfcIntf().removeJarFile(node.getMoID());
			}else if(pMo instanceof JPluginMo){
				dfcutil.getDfcIntf().removePluginJarFile(node.getMoID());
			}else continue;
			
			// The tree node goes only after its server removal succeeds, and an exception stops
			// the loop, keeping earlier removals.
			GuiUtil.removeTreeNode(_parentTreeView.getTree(), node);
		}
	}

	@Override
	public List getChildList() throws Exception {
		return null;
	}
	
	public String getNodeLable() {
		return super.getNodeLable();
	}
	
 	public void OnExportFiles() throws Exception {
 		JFileChooser flChsr = new JFileChooser();
 		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
 		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		
 		if (0 != flChsr.showSaveDialog(_parentTreeView))
 			return ;
 
		File selFolder = flChsr.getSelectedFile();
 		// Unlike the plugin root export, a chosen folder that does not exist also cancels the
 		// export.
 		if (selFolder == null || !selFolder.exists()) return ;
		
		GuiUtil.setLastFolder(selFolder);
		// doExportFiles is passed by name as a string, so its name and single File parameter must
		// stay as they are.
		JWaitDialog.showWaitDialog(dfcutil.getString("Export Files"), CNClientUtil.getTopoWindow(),this, "doExportFiles", new Object[]{selFolder});
		_parentTreeView.reloadData(getNode(), true);
	}
	
	public void doExportFiles(File folder) throws Exception {
		// The current tree selection is read when the wait dialog runs the export, not when the
		// menu was opened.
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		if(ToolUtilities.isObjectEmpty(selNodes))return;

		for (MoNode node : selNodes) {
			// Selected nodes that are not jars are skipped without error.
			if(!(node.getMo() instanceof JarFileMo)) continue;
			
			JarFileMo jar = (JarFileMo) node.getMo();
			AttachObject attc = dfcutil.getDfcIntf().getMoAttachObject(jar.getRDN(),"jarFile");
			// Each jar is written as folder plus "/" plus its name, for example folder /out and
			// jar a.jar give /out/a.jar.
			ToolUtilities.saveFile(folder.getAbsolutePath()+"/"+jar.getName(),attc.getAttach().getBytes(),false);
		}
	}
}
