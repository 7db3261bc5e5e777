/*
 * Handles a PIM folder node in the home tree: it draws the node with a folder icon, lists its
 * children from the server filtered by the tree's PIM filter, and fills the right-click menu
 * according to the user's privileges. Each menu action reaches actionPerformed, which dispatches
 * on the event source to a handler. Each handler prompts the user, calls the dfc interface to
 * create, rename, move or delete objects, and then refreshes or reloads the tree and selects the
 * affected node. A new model is created in the PIM root model's package, edited in a dialog, and
 * then moved into this folder.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.CModelEditorView;
import com.telrito.dfc.gui.model.ModelEditorView;
import com.telrito.dfc.gui.model.SModelEditorView;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.mda.PIMFolder;

public class PimFolderProc extends BaseNodeProc implements ActionListener {
	/**
	 * The create-model items are built by GuiUtil.createMenuItem with this passed in, while
	 * Modify, Delete and Create Folder are plain JMenuItems whose listener is attached in
	 * prepareRightMenu.
	 */
	public JMenuItem jMItem_CreatePIM=GuiUtil.createMenuItem(dfcutil.getString("Create PIM"), GuiResource.getIcon("add.gif"), this);
	public JMenuItem jMItem_CreateSPIM=GuiUtil.createMenuItem(dfcutil.getString("Create SPIM"), GuiResource.getIcon("dfc/new_wave_16.png"), this);
	public JMenuItem jMItem_CreateCPIM=GuiUtil.createMenuItem(dfcutil.getString("Create CPIM"), GuiResource.getIcon("dfc/cpim.png"), this);
	
	public JMenuItem jMItem_Modify=new JMenuItem(dfcutil.getString("Modify"),GuiResource.getIcon("modify.png"));
	public JMenuItem jMItem_Delete=new JMenuItem(dfcutil.getString("Delete"),GuiResource.getIcon("remove.png"));
	
	public JMenuItem jMItem_CreateFolder=new JMenuItem(dfcutil.getString("Create Folder"),GuiResource.getIcon("new_folder.png"));
	
	public PimFolderProc(SvHomeTreeView parentTree,MoNode node) {
		super(parentTree, node);

	}
	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dfc/folder_16.png"));
		renderer.setText(getNodeLable());
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		return null;
	}
	
	/**
	 * Renames the folder. Input that ToolUtilities.isStringEmpty rejects ends the method with no
	 * change.
	 */
	public void OnModifyNode() throws Exception{
		PIMFolder folder=(PIMFolder)_node.mo;
		String sNewName=JOptionPane.showInputDialog(_parentTreeView,"",folder.getName());
		if(ToolUtilities.isStringEmpty(sNewName)){
			return ;
		}
		folder.setName(sNewName);
		// The object returned by updateMo replaces the node's mo, so the node holds the server's
		// copy rather than the locally edited one.
		_node.mo=dfcutil.getDfcIntf().updateMo(folder);
		GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop,List<MoNode> selNode) {
		// Menu items are added only for a single selection. With several nodes selected no items
		// appear, but the listeners below are still re-registered.
		if(selNode.size()==1){
			if(smGuiUtil.isNormalWritable()&&smGuiUtil.hasPrivilege("PIM_CREATE_UPDATE")){
				JMenu createMenu=new JMenu(dfcutil.getString("Create Model"));
				pop.addSeparator();
				pop.add(createMenu);
				createMenu.add(jMItem_CreatePIM);
				// The component-PIM entry appears only when component support is enabled.
				if(dfcutil.isSupportComponent()) {
					createMenu.add(jMItem_CreateCPIM);
				}
				
			}
			if(smGuiUtil.hasPrivilege("PIM_GROUP_CREATE_UPDATE")){
				pop.addSeparator();
				pop.add(jMItem_CreateFolder);
				pop.add(jMItem_Modify);
			}
			if(smGuiUtil.hasPrivilege("PIM_GROUP_DELETE")){
				pop.addSeparator();
				pop.add(jMItem_Delete);
			}
		}
		// remove first so repeated menu preparation does not register the listener twice
		jMItem_CreateFolder.removeActionListener(this);
		jMItem_Delete.removeActionListener(this);
		jMItem_Modify.removeActionListener(this);
		jMItem_CreateFolder.addActionListener(this);
		jMItem_Delete.addActionListener(this);
		jMItem_Modify.addActionListener(this);
		
	}
	@Override
	public boolean isLeaf() {
		try {
			// A folder with a child count of zero or less is a leaf. If the count query fails, the
			// node is also treated as a leaf, so the tree shows no expander.
			return dfcutil.getDfcIntf().getChildCount(_node.getMoID())<=0;
		} catch (Exception exp) {
			exp.printStackTrace();
			return true;
		}
	}
	
	@Override
	public List getChildList() throws Exception{
		List lstChild=dfcutil.getDfcIntf().getPIMTreeChild(_node.getMoID());
		// Children get the same filtering as the PIM root, using the filter of the tree's PIM
		// view.
		return PIMRootProc.filterChild(lstChild, _parentTreeView._vmo_pim.getFilter());
	
	}
	/**
	 * Dispatches by identity of the source menu item. Any exception from a handler is shown in an
	 * error dialog instead of propagating into Swing.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if(e.getSource()==jMItem_Modify){
				OnModifyNode();
			}else if(e.getSource()==jMItem_CreateFolder){
				OnBtnCreateFolder();
			}else if(e.getSource()==jMItem_Delete){
				OnDelete();
			}else if(e.getSource()==jMItem_CreatePIM){
				OnBtnCreatePIM();
			}else if(e.getSource()==jMItem_CreateSPIM){
				OnBtnCreateSPIM();
			}else if(e.getSource()==jMItem_CreateCPIM) {
				OnBtnCreateCPIM();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(_parentTreeView, exp);
		}
		
	}
	
	public void OnBtnCreateFolder() throws Exception{
		OnBtnCreateFolder(this, _node.mo.getRDN());
	}
	
	/**
	 * Static so other node handlers can reuse it, with sPDN as the parent DN of the new folder.
	 * After saving, the whole tree is refreshed, this node is expanded and the new folder is
	 * selected by its RDN.
	 */
	public static void OnBtnCreateFolder(BaseNodeProc nodeProc,String sPDN) throws Exception{
		String sNewName=JOptionPane.showInputDialog(nodeProc._parentTreeView, dfcutil.getString("Input new folder name"), dfcutil.getString("Create Folder"), JOptionPane.INFORMATION_MESSAGE);
		if(ToolUtilities.isStringEmpty(sNewName)){
			return ;
		}
		PIMFolder newFolder=dfcutil.getDfcIntf().savePIMFolder(sNewName, sPDN, false);
		nodeProc._parentTreeView.OnRefresh();
		GuiUtil.expandTreeLater(nodeProc._parentTreeView.getTree(), nodeProc._node,0);
		nodeProc._parentTreeView.selectMoNodeLater(newFolder.getRDN());		
	}
		
	public void OnDelete() throws Exception{
		// showConfirmDialog returns 0 only for Yes. No, or closing the dialog, returns another
		// value and aborts the delete.
		if(0!=JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure want to delete all selected items"), "", JOptionPane.YES_NO_OPTION)){
			return ;
		}
		dfcutil.getDfcIntf().deleteMo(_node.mo.getRDN());
		// Only this node's object is deleted, but the entire tree is refreshed afterwards.
		_parentTreeView.OnRefreshAll();
	}
	
	/**
	 * Gets the package DN from the PIM root model, creates a model named NewPIM there and opens
	 * the edit dialog. A null result from the dialog means the user cancelled. Otherwise the model
	 * is moved into this folder, the node is reloaded and the new model is selected.
	 */
	public void OnBtnCreatePIM() throws Exception{
		String sPkgRDN=dfcutil.getDfcIntf().getPIMRootModel().getPDN();
		Model newModel=MDUtil.createModel("NewPIM", sPkgRDN);
		ModelEditorView attrEditor=GuiPluginMgr.newInstance(ModelEditorView.class);
		newModel=ModelEditorView.showEditDialog(_parentTreeView, newModel);
		if(newModel==null){
			return ;
		}
		dfcutil.getDfcIntf().movePIM2Folder(newModel.getRDN(), this.getRDN(), false);
		_parentTreeView.reloadData(this.getNode(), true, true);
		_parentTreeView.selectMoNodeLater(newModel.getRDN());
	}
	/**
	 * Same flow as OnBtnCreatePIM, but with the stream model editor and the default name
	 * NewStreamPIM.
	 */
	public void OnBtnCreateSPIM() throws Exception{
		String sPkgRDN=dfcutil.getDfcIntf().getPIMRootModel().getPDN();
		Model newModel=MDUtil.createModel("NewStreamPIM", sPkgRDN);
		SModelEditorView attrEditor=GuiPluginMgr.newInstance(SModelEditorView.class);
		newModel=SModelEditorView.showEditDialog(_parentTreeView, newModel);
		if(newModel==null){
			return ;
		}
		dfcutil.getDfcIntf().movePIM2Folder(newModel.getRDN(), this.getRDN(), false);
		_parentTreeView.reloadData(this.getNode(), true, true);
		_parentTreeView.selectMoNodeLater(newModel.getRDN());
	}
	/**
	 * Same flow as OnBtnCreatePIM, but with the component model editor and the default name
	 * NewComponentPIM.
	 */
	public void OnBtnCreateCPIM() throws Exception {
		String sPkgRDN=dfcutil.getDfcIntf().getPIMRootModel().getPDN();
		Model newModel=MDUtil.createModel("NewComponentPIM", sPkgRDN);
		CModelEditorView attrEditor=GuiPluginMgr.newInstance(CModelEditorView.class);
		newModel=CModelEditorView.showEditDialog(_parentTreeView, newModel);
		if(newModel==null){
			return ;
		}
		dfcutil.getDfcIntf().movePIM2Folder(newModel.getRDN(), this.getRDN(), false);
		_parentTreeView.reloadData(this.getNode(), true, true);
		_parentTreeView.selectMoNodeLater(newModel.getRDN());
	}

}
