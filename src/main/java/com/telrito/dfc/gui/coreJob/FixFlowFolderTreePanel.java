/*
 * Tree for picking a fixed-flow folder. The root node wraps the given flow root. showData
 * recursively fetches child folders by RDN and adds each folder that isMoVisible accepts; a
 * rejected folder's whole subtree is skipped. showSelectDialog overrides isMoVisible to exclude
 * given RDNs, shows a modal dialog and returns the selected node's model, or null.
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
import java.util.List;
import java.util.Set;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import modeldef.com.telrito.dfc.datacore.ScheduledFlowRoot;

/**
 * 选择一个固定流文件夹
 */
public class FixFlowFolderTreePanel extends JPanel{

	ManagedData _flowRoot;
	DTreeNode _RootNode;
	JTree jTree ;
	
	public FixFlowFolderTreePanel(ManagedData flowRoot) {
		_flowRoot = flowRoot;
		// This label is replaced by the renderer when the root's model is a ScheduledFlowRoot.
		_RootNode = new DTreeNode(dfcutil.getString("Data Flow"), _flowRoot);
		jTree = new JTree(_RootNode);
		jTree.setCellRenderer(_myRender);
		
		this.setLayout(new GridLayout(1,1));
		this.add(new JScrollPane(jTree));
	}
	
	public void showData(ManagedData flowRoot) throws Exception {
		// Replaces the root's model, so one panel can be reloaded with another flow root before
		// its children are fetched.
		_RootNode._mo = flowRoot;
		GuiUtil.updateTreeNode(jTree, _RootNode);
		loadChild(_RootNode);		
		GuiUtil.expandTree(jTree, _RootNode, 5);
	}
	
	DefaultTreeCellRenderer _myRender = new DefaultTreeCellRenderer(){
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
				int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			// ScheduledFlowRoot nodes get their own icon and a fixed title; every other node gets
			// the folder icon and keeps the label set by the superclass.
			if(value instanceof DTreeNode && ((DTreeNode) value)._mo instanceof ScheduledFlowRoot) {
				setIcon(GuiResource.getIcon("dfc/ScheduleFlowRoot.png"));
				setText(dfcutil.getString("Scheduled Flow"));
			}
			else {
				setIcon(GuiResource.getIcon("dfc/schedulefolder.png"));
			}
			return this;
		}
	};
	
	/** 构造树节点元素 **/
	class DTreeNode extends JCheckBoxTree.JCheckNode {
		ManagedData _mo; 
		
		public DTreeNode(String sLabel, ManagedData mo){
			super(sLabel);
			_mo = mo;
		}
	}
	
	

	protected void loadChild(DTreeNode pNode) throws Exception {

		// Depth-first, with one remote call per loaded folder; an empty result ends that branch.
		List lstFolders = dfcutil.getDfcIntf().getChildFixFlowFolder(pNode._mo.getRDN());
		if (ToolUtilities.isObjectEmpty(lstFolders))
			return;

		for (Object child : lstFolders) {
			ManagedData mo = (ManagedData) child;
			
			if(!isMoVisible(mo)) {continue;}
			
			DTreeNode node = new DTreeNode(mo.getName(), mo); 
			GuiUtil.insertTreeNode(jTree, pNode, node); 
			
			//加载下一层
			loadChild(node); 
		}
	}
	
	/**
	 * 是否支持显示此文件夹
	 * @param mo
	 * @return
	 */
	public boolean isMoVisible(ManagedData mo) {
		return true;
	}
	
	/**
	 * 获取选择的mo
	 * @return
	 */
	public ManagedData getSelectMO(){
		// No selection gives null; selecting the root returns the flow root itself.
		TreePath path = jTree.getSelectionPath();
		if(path==null)
			return null;
		DTreeNode node = (DTreeNode)path.getLastPathComponent();
		if(node != null)
			return node._mo;
		return null;
	}

	
	//======================================================= 静态函数
	/**
	 * 选择一个mo
	 * @param ptScreen			窗体显示位置
	 * @param flowRoot			选择的流根
	 * @param exclude		需要排除的文件夹RDN列表
	 * @return
	 * @throws Exception
	 */
	public static ManagedData showSelectDialog(Point ptScreen,ManagedData flowRoot,final Set<String> exclude) throws Exception {
		FixFlowFolderTreePanel panel = new FixFlowFolderTreePanel(flowRoot) {
			@Override
			public boolean isMoVisible(ManagedData mo) {
				// A null exclude set shows every folder.
				if(exclude!=null && exclude.contains(mo.getRDN())) {
					return false;
				}
				return true;
			}
		};
		panel.showData(flowRoot);
		
		//--------------------------------------------------
		GuiUtil.JSimpleDialog sdlg = GuiUtil.createSimpleDialog(panel, CNClientUtil.getTopoWindow(), dfcutil.getInstance(), true);
		sdlg.setPreferredSize(new Dimension(220, 300));
		//--------------------------------------------------
		sdlg.pack(); 
		if(ptScreen != null){
			sdlg.setLocation(ptScreen);
		}
		GuiUtil.adjustWindowInsideScreen(sdlg);
		
		sdlg.setModal(true);
		sdlg.setVisible(true);
		// Cancelling returns null instead of the current selection.
		if( ! sdlg.isOK() ){ return null;}
		return panel.getSelectMO();
	}
	
 
}
