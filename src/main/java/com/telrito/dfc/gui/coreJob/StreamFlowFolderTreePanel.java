/*
 * Shows a Swing tree of stream-flow folders beneath one root managed object, for picking a folder.
 * The constructor builds the root node and tree with a custom renderer. showData attaches the root
 * object, refreshes the tree, loads every child folder depth-first through the remote interface,
 * and expands the tree five levels deep. isMoVisible is a filter hook that showSelectDialog
 * overrides to hide excluded RDNs. The dialog is modal and returns the selected node's object only
 * when the user confirms it.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JCheckBoxTree;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import modeldef.com.telrito.dfc.datacore.ScheduledFlowRoot;

public class StreamFlowFolderTreePanel extends JPanel{
	ManagedData _flowRoot;
	DTreeNode _RootNode;
	public StreamFlowFolderTreePanel(ManagedData flowRoot){
		_flowRoot=flowRoot;
		_RootNode=new DTreeNode(dfcutil.getString("Data Flow"),_flowRoot);
		jTree=new JTree(_RootNode);
		jTree.setCellRenderer(_myRender);
		this.setLayout(new GridLayout(1,1));
		this.add(new JScrollPane(jTree));
	};
	
	@SuppressWarnings("unchecked")
	public void showData(ManagedData flowRoot) throws Exception{
		// The existing root node is reused and only its object is replaced, so the tree model and
		// renderer keep working against the same root.
		_RootNode._mo=flowRoot;
		GuiUtil.updateTreeNode(jTree, _RootNode);
		loadChild(_RootNode);
		GuiUtil.expandTree(jTree, _RootNode, 5);
	}
	
	DefaultTreeCellRenderer _myRender=new DefaultTreeCellRenderer(){
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row,
					hasFocus);
			// A node holding a ScheduledFlowRoot gets the stream-flow icon and a fixed localized
			// label in place of its own. Every other value keeps the text set by super and gets
			// the folder icon.
			if ((value instanceof DTreeNode)&&(((DTreeNode)value)._mo instanceof ScheduledFlowRoot)){
				setIcon(GuiResource.getIcon("dfc/stream_flow.png"));
				setText(dfcutil.getString("Streaming Flow"));
			}else{
				setIcon(GuiResource.getIcon("dfc/schedulefolder.png"));;
			}
			return this;
		}
	};

	/**
	 * Children are fetched by the parent's RDN and inserted before recursing, so the tree is
	 * filled depth-first. A hidden folder is skipped together with its whole subtree, because
	 * recursion runs only for inserted nodes. An empty result ends the branch.
	 */
	protected void loadChild(DTreeNode pNode) throws Exception {
		/**first get real child**/
		List lstFolders=dfcutil.getDfcIntf().getChildStreamFlowFolder(pNode._mo.getRDN());
		ManagedData mo;
		if (ToolUtilities.isObjectEmpty(lstFolders)) return;
		for (Iterator it = lstFolders.iterator(); it.hasNext();) {
			mo = (ManagedData) it.next();
			if (!isMoVisible(mo)) continue;
			DTreeNode node=new DTreeNode(mo.getName(),mo);
			GuiUtil.insertTreeNode(jTree, pNode, node);
			loadChild(node);
		}
	}
	
	/**
	 * By default every folder is shown. Subclasses narrow this, as showSelectDialog does.
	 */
	public boolean isMoVisible(ManagedData mo){
		return true;
	}
	
	
	class DTreeNode extends JCheckBoxTree.JCheckNode{
		ManagedData _mo;
		public DTreeNode(String sLabel, ManagedData mo) {
			super(sLabel);
			_mo=mo;
		};
	}
	
	
 	JTree jTree;
	public ManagedData getSelectMO(){
		TreePath path=jTree.getSelectionPath();
		if (path==null) return null;
		// The cast holds because every node this panel creates is a DTreeNode. The root can be
		// selected too, which returns the flow root object.
		DTreeNode node=(DTreeNode)path.getLastPathComponent();
		if (node!=null) return node._mo;
		return null;
	}
	
	/**
	 * A null ptScreen leaves the packed dialog at its default position. Either way it is then
	 * moved to fit on screen. The method returns null when the user cancels or nothing is
	 * selected.
	 */
	public static ManagedData showSelectDialog(Point ptScreen,ManagedData flowRoot,final Set<String> exclude) throws Exception{
		StreamFlowFolderTreePanel panel=new StreamFlowFolderTreePanel(flowRoot){
			public boolean isMoVisible(ManagedData mo){
				if ((exclude!=null)&&(exclude.contains(mo.getRDN()))) return false;
				return true;
			}
		};
		panel.showData(flowRoot);
		GuiUtil.JSimpleDialog sdlg=GuiUtil.createSimpleDialog(panel, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), true);
		sdlg.setPreferredSize(new Dimension(220,300));
		sdlg.pack();
		if (ptScreen!=null) sdlg.setLocation(ptScreen);
		GuiUtil.adjustWindowInsideScreen(sdlg);
		sdlg.setModal(true);
		sdlg.setVisible(true);
		if (!sdlg.isOK()) return null;
		return panel.getSelectMO();
	}
	
};
