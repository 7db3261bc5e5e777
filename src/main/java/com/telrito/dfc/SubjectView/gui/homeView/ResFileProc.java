/*
 * Handles a resource-file leaf in the home tree. It opens images in a modal dialog and other files
 * in a text editor, picks the tree icon from the file's type, and offers delete, rename and
 * export. regetMo wraps the refreshed object as a ResFileInfo, which every other method assumes
 * when it casts getMo() or node.mo. The image dialog and the export run through calls that pass
 * the method names "showImageDialog" and "doExportFiles" as strings.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.javaDev.JResTextFileEditor;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.javaDev.ResFileInfo;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.usertype.AttachObject;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.javaDev.ResourceFileMo;

public class ResFileProc extends BaseNodeProc implements ActionListener {
	
	JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
	JMenuItem jMItem_Modify = GuiUtil.createMenuItem("rename_16.png", dfcutil.getString("Rename"), this);
	JMenuItem jMItem_ExportFile = GuiUtil.createMenuItem("dev/export.png", dfcutil.getString("Export Files"), this);

	public ResFileProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		// Images return no docked panel; the dialog is opened later through showImageDialog. Text
		// files get an editor loaded by RDN.
		if (((ResFileInfo)getMo()).isImage()) {
			GuiUtil.invokeLater(this, "showImageDialog", new Object[0]);
			return null;
		}else {
			JResTextFileEditor editor = new JResTextFileEditor();
			editor.showFile( getRDN() );
			return editor;
		}
	}

	@Override
	public ManagedData regetMo() throws Exception {
		ManagedData mo = super.regetMo();
		if (mo != null) {
			// Wrapping keeps the casts to ResFileInfo elsewhere valid after a refresh.
			return ResFileInfo.fromMo((ResourceFileMo)mo);
		}
		return mo;
	}
	
	public void showImageDialog() {
		BufferedImage img = null;
		try {
			// The file's content is the attachment named "fileByte".
			AttachObject fileCnt = dfcutil.getDfcIntf().getMoAttachObject(getRDN(), "fileByte");
			byte[] bt = fileCnt.getAttach().getBytes();
			// Empty content and bytes that ImageIO cannot decode (read returns null) both throw.
			// The catch then shows one error and no dialog opens.
			if ( ToolUtilities.getObjectSize(bt) <= 0) throw new Exception(dfcutil.getString("Resource file is empty"));
			img = ImageIO.read(new ByteArrayInputStream(bt));
			if (img == null) throw new Exception(dfcutil.getString("Resource file is unsupport type"));
		} catch (Exception err) {
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(),dfcutil.getString( "Failed to load image resource"),  err);
			return;
		}
		
		JLabel jLab = new JLabel();
		jLab.setIcon( new ImageIcon(img) );
		jLab.setBorder(BorderFactory.createLineBorder(Color.gray));
		
		Box mainBox = Box.createVerticalBox();
		mainBox.add( MBox.VGlue() );
		// The glue on every side keeps the image centered when the dialog is larger than the
		// image.
		mainBox.add( MBox.createHBar(new Component[] {MBox.HGlue(),jLab, MBox.HGlue()}) );
		mainBox.add( MBox.VGlue() );
		mainBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(mainBox, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), true);
		dlg.setTitle( ((ResFileInfo)getMo()).getFileName() );
		// Only the OK button stays visible, because the dialog only views the image.
		dlg.getCanelButton().setVisible(false);
		// A tiny image still gets a dialog of at least 240 by 200.
		dlg.setMinimumSize(new Dimension(240, 200));
		dlg.pack();
		GuiUtil.centerWindow(dlg);
		dlg.showModel(true);
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		if(ToolUtilities.isObjectEmpty(selNode)) return;
		
		// One writable node among the selection is enough to offer Delete; read-only nodes are
		// skipped later in OnDelete.
		boolean canWrite = false;
		for (MoNode node : selNode) {
			if (((ResFileInfo)node.mo).isReadOnly() == false ) {
				canWrite =true;
				break;
			}
		}
		
		pop.addSeparator();
		
		if (canWrite) {
			pop.add(jMItem_Delete);
			// Rename is offered only for a single selection, since it works on this node alone.
			if (selNode.size() == 1) pop.add(jMItem_Modify);
		}
		// Export is offered even for read-only files.
		pop.add(jMItem_ExportFile);
		
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		String sExt = ToolUtilities.getString(ToolUtilities.getExtOfFile(((ResFileInfo)getMo()).getFileName()), "").toLowerCase();
		// The extension is lowercased, so "LOGO.GIF" matches. GIF is tested before isImage so GIFs
		// get their own icon, not the generic image icon.
		if (ToolUtilities.isStringEqual(sExt, "gif")) {
			renderer.setIcon(GuiResource.getIcon("dev/gif.png"));
		}else if (((ResFileInfo)getMo()).isImage()) {
			renderer.setIcon(GuiResource.getIcon("dev/png.png"));
		}else {
			renderer.setIcon(GuiResource.getIcon("dev/file.png"));
		}
		
		renderer.setText(getNodeLable());
	}
	
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if (jMItem_Delete.equals(e.getSource())) {
				OnDelete();
			}else if (jMItem_Modify.equals(e.getSource())) {
				OnModify();
			} else if (jMItem_ExportFile.equals(e.getSource())) {
				OnExportFiles();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
		}
	}
	
	public void OnDelete() throws Exception {
		// 0 is YES_OPTION. Each selected node that is not read-only is removed on the server and then
		// from the tree. An exception stops the loop, and nodes already removed stay removed.
		if( 0 != JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure want to delete all selected items")  , "", JOptionPane.YES_NO_OPTION) ) return;
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		for (MoNode node : selNodes) {
			if (((ResFileInfo)node.mo).isReadOnly()) continue;
			dfcutil.getDfcIntf().removeResFile( node.getMoID() );
			GuiUtil.removeTreeNode(_parentTreeView.getTree(), node);
		}
	}

	public void OnModify() throws Exception {
		ResFileInfo file = (ResFileInfo)getMo();
		String sNewName = JOptionPane.showInputDialog(_parentTreeView, 	dfcutil.getString("Input new name"), file.getFileName() );
		// An empty answer or an unchanged name returns without a server call; the check compares
		// against _node.mo.getName(), not getFileName().
		if ( ToolUtilities.isStringEmpty(sNewName) || ToolUtilities.compareString(sNewName,  _node.mo.getName()) == 0 ) return;
		
		dfcutil.getDfcIntf().renameResFile(file.getRDN(), sNewName );
		// The local object is renamed only after the server call succeeds, so a failed rename
		// leaves the label unchanged.
		file.setFileName(sNewName);
		GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
	}
	
	@Override
	public List getChildList() throws Exception {
		return null;
	}

	@Override
	public boolean isLeaf() {
		return true;
	}

	@Override
	public String getNodeLable() {
		return ((ResFileInfo)getMo()).getFileName();
	}
	
	public void OnExportFiles() throws Exception{
		JFileChooser	flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		// Only folders can be chosen, and a folder that does not exist ends the action before the
		// wait dialog.
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (JFileChooser.APPROVE_OPTION != flChsr.showSaveDialog(_parentTreeView)) return;
		
		File selFolder = flChsr.getSelectedFile();
		if (selFolder == null || !selFolder.exists()) return;
		GuiUtil.setLastFolder(selFolder);
		
		// doExportFiles runs by name under a wait dialog, with the folder as its one argument;
		// this node is reloaded afterward.
		JWaitDialog.showWaitDialog(dfcutil.getString("Export Files"), CNClientUtil.getTopoWindow() , this, "doExportFiles", new Object[] {selFolder});
		_parentTreeView.reloadData(getNode(), true);
	}

	
	public void doExportFiles(File folder) throws Exception {
		// Exports every node selected when it runs, not just this one; nodes that are not resource
		// files are skipped.
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(selNodes)) return;
		
		for (MoNode node : selNodes) {
			if ((node.getMo() instanceof ResFileInfo) == false) continue;
			ResFileInfo fileInfo = (ResFileInfo) node.getMo(); 
			AttachObject att = dfcutil.getDfcIntf().getMoAttachObject(fileInfo.getRDN(), "fileByte");
			// Files with no real attachment are skipped without any message.
			if ( att != null && att.hasRealAttach()) {
				// The target path joins the folder and file name with "/", so a file "a.txt" goes
				// to "<folder>/a.txt".
				ToolUtilities.saveFile( folder.getAbsolutePath() + "/" + fileInfo.getFileName(), att.getAttach().getBytes() , false);
			}
		}
		
	}

}
