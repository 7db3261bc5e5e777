/*
 * Acts as the home-tree handler for a component folder: it loads the folder's children, flags each
 * one as an SQL component or not, and sorts them with folders first. It also draws the node and
 * builds its right-click menu. actionPerformed matches each menu click to a handler, and these
 * handlers rename or delete folders, create subfolders or start new components. A new component is
 * instanced from a base model, either one freshly edited in a dialog or one picked in a popup, and
 * then opened in an editor tagged with the target folder. Derived components are instead created
 * on the server and moved into the folder, and tree reloads are queued after the server calls.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.ModelSelectView;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.CustomView.PsmFilterSettingPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.CModelEditorView;
import com.telrito.dfc.gui.model.ModelTreeView;
import com.telrito.dfc.gui.model.SCModelEditorView;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.mgr.mda.PsmSimpleObject;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.FolderMo;
import modeldef.com.telrito.dfc.component.CmpFolder;
import modeldef.com.telrito.dfc.mda.CPIMBase;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.SCmpBase;

public class CmpFolderProc extends BaseNodeProc implements ActionListener {
	/**
	 * Every item has this instance as its listener, and actionPerformed matches the event source
	 * to these fields by identity, so a replaced item would no longer reach its handler.
	 */
	protected JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
	protected JMenuItem jMItem_Modify = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);
	protected JMenuItem jMItem_CreateFolder = GuiUtil.createMenuItem("dfc/create_folder_16.png", dfcutil.getString("Create Folder"), this);
	
	protected JMenuItem jMItem_CreateCmpAndCDR = GuiUtil.createMenuItem("dfc/cpim.png", dfcutil.getString("New T.Bom"), this);
	protected JMenuItem jMItem_CreateCmp = GuiUtil.createMenuItem("dfc/cpim.png", dfcutil.getString("New T.Bom(Exist CDR)"), this);
	protected JMenuItem jMItem_CreateDerivedCmp = GuiUtil.createMenuItem("dev/deriveNew.png", dfcutil.getString("Create Derived Component"), this);
	
	protected JMenuItem jMItem_CreateSCmpAndCDR = GuiUtil.createMenuItem("dfc/scpim.png", dfcutil.getString("New SQL Component"), this);
	protected JMenuItem jMItem_CreateSCmp = GuiUtil.createMenuItem("dfc/scpim.png", dfcutil.getString("New SQL Component(Exist CDR)"), this);
	
	
	/**
	 * getChildList stores a Boolean under this key on each child it handles, telling whether that
	 * child's model is an SQL component.
	 */
	public static final String USER_PROP_IS_SQL_CMP = "USER_PROP_IS_SQL_CMP";
	
	public CmpFolderProc(final SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public List getChildList() throws Exception {
		// Children are fetched by this folder's RDN, and each child not skipped below costs one
		// more isSqlComponent call.
		List lstChild = dfcutil.getDfcIntf().getFolderChild(this.getMo().getRDN());
		for (Object o : lstChild) {
			// Every element that passes this test is cast to MDBase to read its model RDN.
			if(o instanceof MDBase == false && o instanceof CmpFolder)continue;
			boolean isSCmp = dfcutil.getDfcIntf().isSqlComponent(((MDBase)o).getModelRDN());
			((MDBase)o).setUserProperty(USER_PROP_IS_SQL_CMP, isSCmp);
		}
		// sortChild sorts in place, so the list returned is the same one fetched above.
		return sortChild(lstChild);
	}

	public List sortChild(List lstChild) {
		Collections.sort(lstChild, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				// A null or non-ManagedData item compares as equal to whatever it meets.
				if(o1 == null || o2 == null)return 0;
				if(o1 instanceof ManagedData == false || o2 instanceof ManagedData == false)return 0;
				
				ManagedData mo1 = (ManagedData)o1;
				ManagedData mo2 = (ManagedData)o2;
				int folder1=0,folder2=0;
				// Folders rank -1 and other objects 0, so for a folder against a component
				// compareInt(-1, 0) puts the folder first.
				if(mo1 instanceof FolderMo)folder1=-1;
				if(mo2 instanceof FolderMo)folder2=-1;
				
				if(folder1 != folder2)return ToolUtilities.compareInt(folder1,folder2);
				// Objects of the same kind are ordered by the GUID read through PIMBase.
				return ToolUtilities.compareString(PIMBase.getGUID(mo1), PIMBase.getGUID(mo2),true);
			}
		});
		return lstChild;
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		return null;
	}

	@Override
	public boolean isLeaf() {
		// The folder always reports itself as non-leaf, so the tree offers expansion even when it
		// is empty.
		return false;
	}

	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) { 
		// The menu is the same whatever selNode holds: SQL component items, then T.Bom items, then
		// folder items, with delete last.
		pop.addSeparator();
		pop.add(jMItem_CreateSCmpAndCDR);
		pop.add(jMItem_CreateSCmp);
		
		pop.addSeparator();
		pop.add(jMItem_CreateCmpAndCDR);
		pop.add(jMItem_CreateCmp);
		pop.add(jMItem_CreateDerivedCmp);
		
		pop.addSeparator();
		pop.add(jMItem_CreateFolder);
		pop.add(jMItem_Modify );
		pop.addSeparator();
		pop.add(jMItem_Delete);
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dfp/cmpFolder.png"));
		renderer.setText(_node.mo.getName());
	} 

	@Override
	public void actionPerformed(ActionEvent e) {
		// Any Throwable from a handler, including server errors, ends in an error dialog over the
		// tree instead of reaching Swing.
		try {
			if (e.getSource() == jMItem_Modify){
				this.OnModify();	
			}else if (e.getSource() == jMItem_Delete){
				OnDelete();	
			}else if (e.getSource() == jMItem_CreateFolder){
				OnBtnCreateFolder(_parentTreeView, _node);
			}else if (e.getSource() == jMItem_CreateCmpAndCDR){
				// false first creates a new base model in an editor, and true picks an existing
				// one.
				OnCreateComponent(this.getTree(), getNode(),false);
			}else if (e.getSource() == jMItem_CreateCmp){
				OnCreateComponent(this.getTree(), getNode(),true);
			}else if (e.getSource() == jMItem_CreateDerivedCmp){
				OnCreateDerivedCmp(this.getTree(), getNode());
			}else if (e.getSource() == jMItem_CreateSCmpAndCDR){
				OnCreateSqlCmp(this.getTree(), getNode(),false);
			}else if (e.getSource() == jMItem_CreateSCmp){
				OnCreateSqlCmp(this.getTree(), getNode(),true);
			}
		} catch (Throwable exp) {
			DetailErrorMsg.showError(_parentTreeView, exp);
		}
	}

	
	
	/**
	 * It is static so that other node handlers can call it with their own tree and node.
	 */
	public static void OnBtnCreateFolder(SvHomeTreeView tree,MoNode treeNode) throws Exception {
		String sNewName = JOptionPane.showInputDialog(tree, dfcutil.getString("Input new name") + " : ");
		if (ToolUtilities.isStringEmpty(sNewName)) return ;// user cancel.
		
		// The blank folder is built from the class name resolved for CmpFolder, and its parent DN
		// is the clicked node's MO ID.
		CmpFolder folder = (CmpFolder) dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(CmpFolder.class));
		folder.setPDN(treeNode.getMoID());
		folder.setName(sNewName);
		// The RDN used for selection is read from the object createMo returns.
		folder = (CmpFolder) dfcutil.getDfcIntf().createMo(folder);
		// Both the reload and the selection of the new folder are deferred.
		tree.reloadDataLater(treeNode, true);
		tree.selectMoNodeLater(folder.getRDN());
	}

	
	public void OnModify() throws Exception {
		String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"), _node.mo.getName());
		// An empty or unchanged name ends here without a server call.
		if (ToolUtilities.isStringEmpty(sNewName) || ToolUtilities.compareString(sNewName ,_node.mo.getName()) == 0) return;
		
		// A clone is renamed, so the node keeps its current MO if updateMo throws.
		FolderMo newMo = (FolderMo) _node.mo.clone();
		newMo.setName(sNewName);
	
		newMo = (FolderMo) dfcutil.getDfcIntf().updateMo(newMo);
		// The node now holds the object returned by the server.
		_node.mo = newMo;
		
		GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
		_parentTreeView.reloadDataLater(_node, true,true);
	}
	
	public void OnDelete() throws Exception {
		// 0 is YES_OPTION, so any other answer, including closing the dialog, cancels.
		if (0 != JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure want to delete all selected items"), "",JOptionPane.YES_NO_OPTION)){
			return;
		}
		
		// The component root's RDN is passed as the destination to every deleteFolderAndMove call.
		String rootRdn = dfcutil.getDfcIntf().getCmpRoot().getRDN();
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		// With nothing selected, only this node's folder is deleted.
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			dfcutil.getDfcIntf().deleteFolderAndMove(_node.mo.getRDN(), rootRdn);
		} else {
			for (MoNode selNode : selNodes) {
				// Only folders are deleted; null nodes and other kinds of object are skipped.
				if (selNode != null && selNode.getMo() instanceof CmpFolder) {
					dfcutil.getDfcIntf().deleteFolderAndMove(selNode.getMo().getRDN(), rootRdn);
				}
			}
		}
		
		
		// The parent is reloaded synchronously, and the root, as destination, is reloaded too if
		// it is found in the tree.
		_parentTreeView.reloadData((MoNode)_node.getParent(), true);
		
		
		MoNode rootNode = _parentTreeView.findNodeByMoId(null, rootRdn);
		if(rootNode != null)_parentTreeView.reloadData(rootNode, true);
	}
	
	
	/**创建新的基础模型对话框*/
	public static Model createNewPIM() throws Exception{
		// The draft model goes into the package that is the parent DN of the PIM root model.
		String sPkgRDN = dfcutil.getDfcIntf().getPIMRootModel().getPDN();
		Model newModel = MDUtil.createModel("NewComponentPIM", sPkgRDN);
		
		CModelEditorView attrEditor = GuiPluginMgr.newInstance(CModelEditorView.class);
		// The model returned by the dialog replaces the draft, and callers treat null as a cancel.
		newModel = CModelEditorView.showEditDialog(CNClientUtil.getTopoWindow(),newModel);
		return newModel;
	}
	
	/**创建新的SQL组件模型对话框*/
	public static Model createNewSCmpPIM() throws Exception{
		String sPkgRDN = dfcutil.getDfcIntf().getPIMRootModel().getPDN();
		Model newModel = MDUtil.createModel("NewComponentPIM", sPkgRDN);
		
		SCModelEditorView attrEditor = GuiPluginMgr.newInstance(SCModelEditorView.class);
		// Same as createNewPIM, but it uses the SQL component editor.
		newModel = SCModelEditorView.showEditDialog(CNClientUtil.getTopoWindow(),newModel);
		return newModel;
	}
	
	
	
	public static Model showSelectSCmpPIM() throws Exception{
		// The selection tree lists only models that SCmpBase accepts as SQL components.
		ModelSelectView selView = new ModelSelectView() {
			@Override
			public boolean isModelVisible(Model mo) {
				return SCmpBase.isSCmp(mo);
			}
		};
		selView.OnRefreshAll();
		selView.setBorder(BorderFactory.createLineBorder(Color.gray));
		Point ptM = CNClientUtil.getTopoWindow().getMousePosition();
		
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(selView, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), true);
		// The popup is fixed at 340 by 400, undecorated and placed at the pointer position read
		// above.
		dlg.setPreferredSize(new Dimension(340, 400));
		GuiUtil.setDialogUndecorated(dlg, true);
		dlg.pack();
		dlg.setLocation(ptM);
		// An unconfirmed dialog yields null.
		if(!dlg.showModel(true))return null;
		
		ModelTreeView.ModelNode modelNode = selView.getSelectedNode();
		// The result is null unless the selected node holds a Model.
		if(modelNode != null && modelNode.mo instanceof Model)return (Model)modelNode.mo;
		return null;
	}
	
	
	
	public static Model showSelectPIM() throws Exception{
	
		// Same as showSelectSCmpPIM, but it filters on CPIMBase.isCPIM.
		ModelSelectView selView = new ModelSelectView() {
			@Override
			public boolean isModelVisible(Model mo) {
				return CPIMBase.isCPIM(mo);
			}
		};
		selView.OnRefreshAll();
		selView.setBorder(BorderFactory.createLineBorder(Color.gray));
		Point ptM = CNClientUtil.getTopoWindow().getMousePosition();
		
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(selView, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), true);
		dlg.setPreferredSize(new Dimension(340, 400));
		GuiUtil.setDialogUndecorated(dlg, true);
		dlg.pack();
		dlg.setLocation(ptM);
		if(!dlg.showModel(true))return null;
		
		ModelTreeView.ModelNode modelNode = selView.getSelectedNode();
		if(modelNode != null && modelNode.mo instanceof Model)return (Model)modelNode.mo;
		return null;
	}
	
	
	/**
	 * Nothing is stored here: the instance is only built locally, tagged and opened in an editor.
	 */
	public static void OnCreateSqlCmp(SvHomeTreeView tree,MoNode pNode,boolean useExistPIM) throws Exception {
		Model basicModel = null;
		if(useExistPIM) {
			basicModel = showSelectSCmpPIM();
		}else{
			basicModel = createNewSCmpPIM();
		}
		
		if(basicModel == null)return;
		
		
		ManagedData psm = dfcutil.getDfcIntf().newMoByModel(basicModel.getRDN());
		// The ID is the negated random value, so for example 42 becomes -42.
		psm.setID(-1L * ToolUtilities.allocRandomID());
		// The target folder is kept as a user property because the object is not created inside
		// the folder here.
		PIMBase.setUserProp_FolderRdn(psm, pNode.getMoID());
		SvGuiUtil.openPSM(psm);
	}
	
	/**
	 * This mirrors OnCreateSqlCmp, but for regular component base models.
	 */
	public static void OnCreateComponent(SvHomeTreeView tree,MoNode pNode,boolean useExistPIM) throws Exception {
		Model basicModel = null;
		if(useExistPIM) {
			basicModel = showSelectPIM();
		}else{
			basicModel = createNewPIM();
		}
		
		if(basicModel == null)return;
		
		
		ManagedData psm = dfcutil.getDfcIntf().newMoByModel(basicModel.getRDN());
		psm.setID(-1L * ToolUtilities.allocRandomID());
		PIMBase.setUserProp_FolderRdn(psm, pNode.getMoID());
		SvGuiUtil.openPSM(psm);
	}
	
	
	
	/**
	 * 先选择基础pim模型，再从其可见模型的pdr中选择继承对象，
	 * 为每个选中项创建派生实例并移入当前目录。
	 * */
	public static void OnCreateDerivedCmp(SvHomeTreeView tree,MoNode pNode) throws Exception {
		// It always starts from an existing CPIM base model and returns if none is chosen.
		Model basicModel = showSelectPIM();
		if(basicModel == null)return;
		
		
		// The set holds every basic model of the chosen one plus that model itself, and the
		// anonymous panel below reads it.
		Set<String> visibleModel = dfcutil.getDfcIntf().getAllBasicModel(basicModel.getRDN());
		visibleModel.add(basicModel.getRDN());
		
		PsmFilterSettingPanel filterPanel = new PsmFilterSettingPanel(){
			@Override
			public void jbInit() {
				super.jbInit();
				// After the panel builds, its PIM tree is expanded with -1 passed as the depth.
				GuiUtil.expandTreeLater(this.jPimTree.getTree(), null, -1);
			}
			@Override
			public boolean isModelVisible(Model mo) {
				return visibleModel.contains(mo.getRDN());
			}
		
		};
		filterPanel.showData(null);
		
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(filterPanel, tree,dfcutil.getInstance(), false);
		dlg.setTitle(dfcutil.getString(dfcutil.getString("Select Inherit PDR")));
		// Only a confirmed dialog continues; otherwise nothing is created.
		if(!dlg.showModel())return;
		
		// Each selected PSM acts as a template for one new instance of the chosen base model.
		Set<PsmSimpleObject> setData = filterPanel.getDataFromUI();
		for (PsmSimpleObject psm : setData) {
			ManagedData psmMo = dfcutil.getDfcIntf().getMo(psm.getRDN());
			
			ManagedData psmIns = dfcutil.getDfcIntf().newMoByModel(basicModel.getRDN());
			PIMBase.resetPsmInstance(psmIns);
			
			// After the reset, the instance gets a negated ID drawn from randomInt(5).
			long rdmID = ToolUtilities.randomInt(5);
			psmIns.setID(-1L * rdmID);
			// The GUID is built by generatePsmGUID from the template's GUID with "[" and "]", and
			// the template ID records the source RDN.
			PIMBase.setGUID(psmIns, dfcutil.generatePsmGUID(PIMBase.getGUID(psmMo),"[","]"));
			PIMBase.setTmpltID(psmIns, psmMo.getRDN());
			
			// The instance is created on the server first and then moved into the clicked folder,
			// passing false to moveMo2Folder.
			psmIns = dfcutil.getDfcIntf().createMo(psmIns);
			dfcutil.getDfcIntf().moveMo2Folder(psmIns.getRDN(), pNode.getMoID(), false);

			// A reload and a selection are queued on every pass through the loop, so the last
			// instance created ends up selected.
			tree.reloadDataLater(pNode, true);
			tree.selectMoNodeLater(psmIns.getRDN());
		}
	}
}
