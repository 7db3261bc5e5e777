/*
 * Handles one DFP node in the home tree. It builds the node's right-click menu, runs the chosen
 * action against the server through dfcutil.getDfcIntf(), and then reloads, updates or removes
 * tree nodes in _parentTreeView. Most actions read the node's MO, ask the user through a Swing
 * dialog, send one create, update, delete, move, map or export request, and select the affected
 * node afterwards. Long work is started by method name through ProgressCtrlUtil or
 * ToolUtilities.asynCallFunction, so _doMapDFP and doExport must keep their public names and
 * parameter lists. The leaf state is asked from the server once and cached.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.DCoreJobTreeSelectView;
import com.telrito.dfc.SubjectView.gui.MainEditor.DFPatternOpener;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.DflowPattern.DfpContextPanel;
import com.telrito.dfc.gui.DflowPattern.DfpFolderTree;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.mgr.DFlowPattern.DFPNodeUtil;
import com.telrito.dfc.mgr.DFlowPattern.DfpKey;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.mxgraph.swing.util.mxGraphTransferable;
import com.mxgraph.util.mxRectangle;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Iterator;
import java.util.List;

import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.FolderMo;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.TmpFlowRoot;
import modeldef.com.telrito.dfc.mda.DFP;

/**
 * Serves as the listener for all of its own menu items, so actionPerformed tells them apart by
 * comparing the event source with these field instances.
 */
public class DFPatternProc extends BaseNodeProc implements ActionListener{

	/**
	 * The items are created once per processor and added again each time prepareRightMenu fills a
	 * popup.
	 */
	protected JMenuItem jMItem_NewDFP = GuiUtil.createMenuItem("add.gif", dfcutil.getString("New E.Bom"),this);
	protected JMenuItem jMItem_Map2Schedule = GuiUtil.createMenuItem("dfp/runProject.png", dfcutil.getString("Map DFP to Schedule"),this);
	protected JMenuItem jMItem_Rename = GuiUtil.createMenuItem("rename_16.png", dfcutil.getString("Rename"),this);
	protected JMenuItem jMItem_SetCopies = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Set Copies"),this);
	protected JMenuItem jMItem_Open = GuiUtil.createMenuItem("dfp/work_16.png", dfcutil.getString("Open"), this);
	protected JMenuItem jMItem_Delete = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"),this);
	
	protected JMenuItem jMItem_ExportDFP = GuiUtil.createMenuItem("dfc/package.png", dfcutil.getString("Export DFP Package"),this);
	protected JMenuItem jMItem_Move2Folder = GuiUtil.createMenuItem("dfc/move_to_folder.png", dfcutil.getString("Move to Folder"),this);
	protected JMenuItem jMItem_EditContext = GuiUtil.createMenuItem("dfc/property_16.png", dfcutil.getString("Edit Context"),this);

	public DFPatternProc(SvHomeTreeView parentTree, MoNode node) {
		super(parentTree, node);
	}

	@Override
	public Dockable getDetailPanel() throws Exception {
		OnOpen();
		return null;
	}

	
	public void OnOpen(){
		DFPatternOpener.openDfpEditor((DFP)getMo(), null);
	}
	
	@Override
	public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
		pop.add(jMItem_Open);
		pop.addSeparator();
		pop.add(jMItem_NewDFP);
		pop.add(jMItem_Rename);
		pop.add(jMItem_EditContext);
		// Set Copies is offered only in debug mode.
		if( ToolUtilities.isDebug() ){
			pop.add(jMItem_SetCopies);
		}
		// Move to Folder is hidden when the parent node holds a DFP, so nested patterns cannot be
		// moved; the parent is assumed to be a MoNode.
		MoNode parNode = (MoNode)getNode().getParent();
		if( !(parNode.getMo() instanceof DFP ) ){
			pop.add(jMItem_Move2Folder);
		}
		pop.add(jMItem_Delete);		
		pop.addSeparator();
		pop.add(jMItem_Map2Schedule);
		pop.addSeparator();
		pop.add(jMItem_ExportDFP);
	}

	@Override
	public void renderNode(DefaultTreeCellRenderer renderer) {
		renderer.setIcon(GuiResource.getIcon("dfp/pattern.png"));
		renderer.setText(getNodeLable());
	}
	

	@Override
	public void actionPerformed(ActionEvent e) {
		 try {
			if( e.getSource() == jMItem_NewDFP){
				OnCreateDFP();
			}else if( e.getSource() == jMItem_Map2Schedule){
				OnMap2Flow();
			}else if( e.getSource() == jMItem_Open){
				OnOpen();
			}else if( e.getSource() == jMItem_Rename){
				OnRename();
			}else if( e.getSource() == jMItem_SetCopies){
				OnSetCopies();
			}else if( e.getSource() == jMItem_Delete){
				OnDelete();
			}else if( e.getSource() == jMItem_ExportDFP){
				OnExportDFP();
			}else if( e.getSource() == jMItem_Move2Folder){
				OnBtnMove2Folder();
			}else if( e.getSource() == jMItem_EditContext){
				OnEditContext();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
		}
	}

	@Override
	public List getChildList() throws Exception {
		return dfcutil.getDfcIntf().getChildDFP(getRDN(),ToolUtilities.isDebug());
	}

	/**
	 * The new DFP is parented under this one through its PDN, and an empty name aborts. The object
	 * returned by the server is used for selection because it carries the RDN the tree node is
	 * found by.
	 */
	public void OnCreateDFP() throws Exception{
		String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"),"New E.BOM");
		if( ToolUtilities.isStringEmpty(sNewName)){
			return ;
		}
		DFP dfPat =	new DFP();
		dfPat.setGUID(sNewName);
		dfPat.setPDN( getRDN() );
		dfPat = dfcutil.getDfcIntf().createDFPattern(dfPat);

		_parentTreeView.reloadData(_node, true);
		_parentTreeView.selectMoNodeLater(dfPat.getRDN());
	}
	
	
	/**
	 * Nothing is sent when the name is empty or unchanged. The new name is set on the result of
	 * clone(), not on the node's own MO.
	 */
	public void OnRename() throws Exception{
		DFP orgPt = (DFP)getMo();
		String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name"),orgPt.getName());
		
		if( ToolUtilities.isStringEmpty(sNewName)|| 
				ToolUtilities.isStringEqual(sNewName,orgPt.getName())  ){
			return ;
		}
		
		orgPt = (DFP)orgPt.clone();
		orgPt.setGUID(sNewName);
		orgPt = dfcutil.getDfcIntf().updateDFPattern(orgPt);
		_parentTreeView.reloadData(_node, true);
		_parentTreeView.selectMoNodeLater(orgPt.getRDN());
	}
	
	/**
	 * Starts from the server's current DFP rather than the node's cached MO. After a failed save
	 * the error is shown and the dialog opens again on the same object, which keeps the user's
	 * last context; a null result from the dialog ends the loop.
	 */
	public void OnEditContext() throws Exception{
		DFP orgDfp = (DFP)dfcutil.getDfcIntf().getMo(getRDN());
		orgDfp = (DFP)orgDfp.clone();
		// keep asking until the context is saved or the dialog is cancelled
		while( true ){
			JsonMap dfpCtx = DfpContextPanel.showEditDialog(orgDfp);
			if( dfpCtx == null ){
				break;
			}
			try {
				orgDfp.setFlowContext(dfpCtx);
				orgDfp = dfcutil.getDfcIntf().updateDFPattern(orgDfp);
				// The server's returned DFP replaces the node's MO, so later getMo() calls see the
				// saved context; only this node is repainted, with no reload.
				_node.mo = orgDfp;
				GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
				break;
			}catch ( Throwable err ){
				DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
			}
		}
		
	}
	
	/**
	 * The count is parsed with ToolUtilities.getInteger, and no update is sent when it equals the
	 * current value. For example, changing 1 to 3 makes the label read "name(Copies:3)".
	 */
	public void	OnSetCopies()  throws RemoteException, McValidationException, McException, Exception{
		DFP orgPt = (DFP)dfcutil.getDfcIntf().getMo(getRDN());
		
		String sNum = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input number of copies"), orgPt.getCopies() );		

		int num = ToolUtilities.getInteger(sNum);
		if( num == orgPt.getCopies() ){
			return ;
		}
		orgPt.setCopies(num);

		orgPt = dfcutil.getDfcIntf().updateDFPattern(orgPt);
		_parentTreeView.reloadData(_node, true);
		_parentTreeView.selectMoNodeLater(orgPt.getRDN());
	}
	
	public void OnMap2Flow() throws Exception{
		// Temporary flows are made visible in the picker so that they can be chosen as targets.
		DCoreJobTreeSelectView coreTree = new DCoreJobTreeSelectView(){
			@Override
			public boolean isTmpFlowVisibl() {
				return true;
			}
			
		};
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(coreTree, getTree(), dfcutil.getInstance(), true  );
		if( ! dlg.showModel() ){
			return ;
		}
		List<DCoreRoot> selFlows =  coreTree.getSelectFlowInfo();
		if( ToolUtilities.isObjectEmpty(selFlows)  ){
			return ;
		}

		for(	DCoreRoot flow : selFlows ){		
			// flows without a valid id are new temporary flows that must be created first
			if( ! DNParser.isIDValid(flow.getID()) ){
				// The created flow replaces the selected one, so the mapping uses the RDN the
				// server assigned. The temporary-flow root is then reloaded so the new flow
				// appears.
				flow  = dfcutil.getDfcIntf().createTmpFlow(flow);
				
				TmpFlowRoot tmpRoot = dfcutil.getDfcIntf().getTmpFlowRootRoot();
				
				
				MoNode node = _parentTreeView.findNodeByMoId(null, tmpRoot.getRDN());
				_parentTreeView.reloadDataLater(node, true, true);
			}
			// One progress dialog is started for each selected flow; it calls _doMapDFP with the
			// progress controller followed by the flow.
			ProgressCtrlUtil.startProgressDialog(CNClientUtil.getTopoWindow(),
					dfcutil.getString("Map DFP to schedule flow") +" : "+ getNodeLable() +" -> "+flow.getName(), this, "_doMapDFP", new Object[]{flow});
		}
	}
	
	/**
	 * The server returns a progress handle that is polled into the dialog. The finally block stops
	 * the dialog even when mapping or polling throws.
	 */
	public void _doMapDFP(ProgressControllerFEImpl prog,DCoreRoot dstFlow) throws Exception{
		try{
			SrvProgressIntf srvProg = dfcutil.getDfcIntf().mapDFPattern2Flow(getRDN(), dstFlow.getRDN()  );
			ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
		}finally{
			ProgressCtrlUtil.sendStopProcess(prog);
			
		}
	}

	@Override
	public boolean isExpandDBClick() {
		return false;
	}
	
	/**
	 * A null value means the server has not been asked yet.
	 */
	Boolean isLeaf = null;
	
	@Override
	public boolean isLeaf() {
		if( isLeaf == null){
			try {
				isLeaf  = dfcutil.getDfcIntf().isDfpLeaf(getRDN());
			} catch (Exception exp) {
				exp.printStackTrace();
				isLeaf = false;
			}
		}
		return isLeaf;
	}
	
	
	@Override
	public String getNodeLable() {
		String sDebug = ToolUtilities.isDebug() ? "("+getRDN()+")" : "";
		DFP dfp = (DFP)getMo();
		if( dfp.getCopies() <= 1){
			return dfcutil.getString(  getMo().getName() ) + sDebug;	
		}
		
		return dfcutil.getString(  getMo().getName() ) +"("+dfcutil.getString("Copies") +":"+ dfp.getCopies() +")"+ sDebug;	
		
	}
	
	public  void OnDelete() throws Exception{
		// Index 0 is the YES button of a YES_NO dialog.
		if( 0 !=  JOptionPane.showConfirmDialog(_parentTreeView, dfcutil.getString("Are you sure want to delete all these MOs and their children?"),
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) ){
			return ;
		}
		
		MoNode pNode = (MoNode)_node.getParent();
		List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
		DFP dfp;
		// Every selected DFP node is deleted, not only this one, and other nodes are skipped. Each
		// node is removed from the tree directly after its deleteDFPattern call, with no reload.
		for( MoNode node : selNodes ){
			if( node == null || node.mo == null || !( node.mo instanceof DFP) ){
				continue;
			}
			dfp = (DFP)node.mo;
			JWaitDialog.showWaitDialog(dfcutil.getString("Delete DFPattern") +" : "+dfp.getName() , 
					CNClientUtil.getTopoWindow(), dfcutil.getDfcIntf(), "deleteDFPattern",new Object[]{dfp.getRDN()} );
			GuiUtil.removeTreeNode(getTree().getTree(), node);
		}
	}

	@Override
	public Transferable getDragTransferable() {
		// Wraps a graph cell built from this DFP's key in a 32x32 mxGraph transferable for
		// dragging.
		DfpKey dfp  = DFPNodeUtil.createDfpKey((DFP)getMo());
		mxGraphTransferable trans = new mxGraphTransferable(new Object[]{DFPNodeUtil.createCell(dfp)},new mxRectangle(0, 0, 32, 32 ));
		return trans;
	}
	
	public void OnExportDFP() throws TimeoutException, Exception{
		// The suggested file name is "<DFP>_<name>.zip". A null file means the user cancelled.
		File dstFile = showSaveFileSelect( dfcutil.getString("DFP") +"_"+ getMo().getName() +".zip");
		if ( dstFile == null) {
			return ;
		}
		ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(_parentTreeView, dfcutil.getString("Export DFP"),true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		// The export runs through asynCallFunction, and the progress dialog is shown only after
		// the export is launched.
		ToolUtilities.asynCallFunction(this, "doExport", new Object[]{progCtrl, (DFP)getMo(),dstFile});
		progCtrl.getProgressDialog().setVisible(true);
	}
	
	public void doExport(ProgressControllerFEIntf progCtrl,DFP dfp ,File dstFile) {
		try {
			DataUtil.exportDFP(progCtrl,dstFile,dfp, dfcutil.getDfcIntf() ,true,false);
		} catch (Throwable err) {
			DetailErrorMsg.showError(_parentTreeView, err);
		}finally {
			try {
				// Called in finally so the progress dialog is stopped on both success and error.
				progCtrl.sendStopProcess();
			} catch (RemoteException exp) {
				exp.printStackTrace();
			}
		}
	}
	
	

	/**
	 * Returns null unless the save dialog returns 0, its approve option. The chosen file itself,
	 * not its parent, is stored as the last folder.
	 */
	public File showSaveFileSelect(String sInitFileName) throws IOException {
		JFileChooser flChsr = new JFileChooser();
		if( GuiUtil.getLastFolder() != null ){
			flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		}
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		 flChsr.setSelectedFile(new File(sInitFileName));
		if( 0 != flChsr.showSaveDialog(_parentTreeView)  ){
			return null;
		}
		File _exportFolder = flChsr.getSelectedFile();
		GuiUtil.setLastFolder(_exportFolder);
		return _exportFolder;
	}
	
	public void OnBtnMove2Folder() throws Exception{
		List<MoNode> lstNodes =  _parentTreeView.getSelectedNodes();
		if( ToolUtilities.isObjectEmpty(lstNodes) ){
			return ;
		}
		// only nodes holding a non-folder MO are moved
		Iterator<MoNode> it = lstNodes.iterator();
		while( it.hasNext() ){
			MoNode node = it.next();
			if( node.mo != null && !(node.mo instanceof FolderMo) ){
				continue;
			}
			it.remove();
		}
		
		if( ToolUtilities.isObjectEmpty(lstNodes) ){
			return ;
		}
		
		// The folder picker opens at the mouse position in the top window.
		Point mousePt = CNClientUtil.getTopoWindow().getMousePosition();
		FolderMo folder = DfpFolderTree.selectFolder(mousePt);
		if( folder == null  ){
			return ;
		}
		ManagedData pMo;
		for(MoNode node : lstNodes){
			// Nested patterns are skipped, whether their parent is a DFP in the tree or according
			// to the server-side PDN.
			if(  ((MoNode)node.getParent()).getMo() instanceof DFP ){
				continue;
			}
			pMo = dfcutil.getDfcIntf().getMo(node.getMo().getPDN());
			if( pMo instanceof DFP){
				continue;
			}
			dfcutil.getDfcIntf().moveMo2Folder(node.getMoID(), folder.getRDN(),false);
		}
		
		// After a full refresh the old nodes are stale, so the target folder is looked up again,
		// expanded one level, and the moved nodes are reselected.
		_parentTreeView.OnRefreshAll();
		
		
		MoNode realFolderNode = _parentTreeView.findNodeByMoId( null, folder.getRDN());
		GuiUtil.expandTree(_parentTreeView.getTree(), realFolderNode, 1);
		_parentTreeView.selectMoNodes(lstNodes);
	}
}
