/*
 * Shows a lazily loaded Swing tree of data-flow jobs and folders under several flow roots, so the
 * user can pick existing flows or name a new temporary one. Nodes get their children from
 * getChlidList, which asks the server through dfcutil.getDfcIntf(). Each non-leaf node first holds
 * a VirtualNode placeholder, which treeExpanded swaps for the real children on first expansion.
 * The flow roots are cached in static fields shared by all instances. The custom renderer picks
 * icons and two-line HTML labels from each node's data and run statistics, and getSelectFlowInfo
 * turns the final choice into DCoreRoot objects.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.DCoreStastic;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import modeldef.com.telrito.dfc.EFlow.EFlowFolder;
import modeldef.com.telrito.dfc.EFlow.EFlowRoot;
import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.datacore.FixedFlowRoot;
import modeldef.com.telrito.dfc.datacore.FlowFolder;
import modeldef.com.telrito.dfc.datacore.ScheduledFlowRoot;
import modeldef.com.telrito.dfc.datacore.StreamFlowFolder;
import modeldef.com.telrito.dfc.datacore.StreamFlowRoot;
import modeldef.com.telrito.dfc.datacore.TmpFlowFolder;
import modeldef.com.telrito.dfc.datacore.TmpFlowRoot;
import modeldef.com.telrito.dfc.physical.DSFolder;
import modeldef.com.telrito.dfc.physical.PhysicalBase;

import org.mvel2.OpTime;

/**
 * ETL作业选择器。
 * 
 */

@SuppressWarnings({ "unchecked", "rawtypes" })
public class DCoreJobTreeSelectView extends DFCBaseDockView   implements ActionListener, TreeExpansionListener {
	public static final String s_Icon_VirtualNode = "virtual_node.gif";
	// When checked, the tree is hidden and the name field shown, and getSelectFlowInfo returns a
	// new unsaved flow instead of the tree selection.
	JCheckBox jChk_CreateNewTmpFlow = new JCheckBox(dfcutil.getString( "Create new temporary flow") );
	Box jBox_NewName = null ;
	JTextField jTxt_NewName= new JTextField();
	// Hidden root with a null mo; getChlidList treats a null mo as a request for the top-level
	// flow roots.
	protected CoreTreeNode _root = new CoreTreeNode(null);
	protected JTree jTree = new JTree(_root);
	protected JScrollPane jScr_Tree = new JScrollPane(jTree);
	
	
	// Cached once per JVM and shared by every view; nothing here resets it, so later calls never
	// re-read the server.
	protected static EFlowRoot _eFlowRoot = null ;
	// Fetches the root on first call under the class lock; checked server failures are rethrown
	// unchecked, so callers such as the renderer and getChlidList see a RuntimeException.
	public synchronized static EFlowRoot getEFlowRoot() {
		if (_eFlowRoot==null) {
			try {
				_eFlowRoot = dfcutil.getDfcIntf().getEFlowRoot();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return _eFlowRoot;
	}
	
	
	protected static FixedFlowRoot _fixFlowRoot = null ;
	// Same lazy, class-locked caching as getEFlowRoot; getChlidList compares its RDN to recognise
	// the fixed-flow branch.
	public synchronized static FixedFlowRoot getFixFlowRoot() {
		if (_fixFlowRoot==null) {
			try {
				_fixFlowRoot = dfcutil.getDfcIntf().getFixedFlowRoot();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return _fixFlowRoot;
	}
	
	protected static TmpFlowRoot _tmpFlowRoot = null ;
	// Lazily cached like the other roots; getNodeText and the renderer compare nodes to it with
	// equals.
	public synchronized static TmpFlowRoot getTmpFlowRoot() {
		if (_tmpFlowRoot==null) {
			try {
				_tmpFlowRoot = dfcutil.getDfcIntf().getTmpFlowRootRoot();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
		return _tmpFlowRoot;
	}
	

	// Tree node that carries one server data object in mo; a null mo marks the hidden root or a
	// placeholder.
	public static class CoreTreeNode extends DefaultMutableTreeNode{
		public MDBase mo ; //数据管理器数据
		/**
		 * Optional run statistics; when set on a DCoreRoot node the renderer shows status icons
		 * and the success percentage.
		 */
		public DCoreStastic _stastic;

		public CoreTreeNode(MDBase node) {
			super();
			mo = node ;
		}
		
		@Override
		public String toString() {
			// JTree uses this text for display and editing; the renderer may still replace it.
			return getNodeText(mo);
		}
		public DCoreStastic getStastic() {
			return _stastic;
		}
		public void setStastic(DCoreStastic _stastic) {
			this._stastic = _stastic;
		}

	}
	// The temporary-flow root gets a translated fixed label, named objects show their name, and
	// all others fall back to their RDN; the first call may fetch the temporary root from the
	// server.
	public static String getNodeText(MDBase mo) {
		if (mo == null)
			return "";
		if (mo.equals(getTmpFlowRoot()))
			return dfcutil.getString( "DCore Job Root");
		if(mo instanceof NamedMO)
			return ((NamedMO)mo).getName();
		return mo.getRDN() ;
	}
	// Builds the widgets, then loads the tree at once; load errors are shown in a dialog, not
	// thrown, so the view is still created.
	public  DCoreJobTreeSelectView() {
		getDockKey().setName( dfcutil.getString( "Core Tree View"));
		jbInit();
		try {
			OnRefresh();
		} catch (Throwable exp) {
			DetailErrorMsg.showError(exp);
		}
	}
	// Lets the default renderer set colours and text first, then hands over to the outer method so
	// subclasses can override icon and label choice.
	class MyTreeRenderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel,
				boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			return DCoreJobTreeSelectView.this.getTreeCellRendererComponent(this,tree, value, sel, expanded, leaf, row, hasFocus) ;
		}
	}
	// The branch order matters: root objects are matched by equals before the instanceof checks,
	// so the temporary and fixed roots keep their own icons even if they also match a later type.
	public DefaultTreeCellRenderer getTreeCellRendererComponent(DefaultTreeCellRenderer renderer,JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		try {
			if (value != null) {
				if(value instanceof VirtualNode) {
					renderer.setIcon( GuiResource.getIcon(s_Icon_VirtualNode));
				} else if (value instanceof CoreTreeNode) {
					CoreTreeNode node = (CoreTreeNode) value;
					if (node.mo != null) {
						String sIcon = "";
						if (node.mo.equals(getTmpFlowRoot()))
							sIcon = "dfc/history_cn_24.png";
						
						else if(node.mo instanceof TmpFlowFolder)
							sIcon = "dfc/folder_subject.png";
						else if (node.mo.equals(getFixFlowRoot())) {
							sIcon = "dfc/clock_cn_24.png";
							renderer.setText(dfcutil.getString( "Fixed Periodic"));
						}
						else if (node.mo instanceof ScheduledFlowRoot) {
							sIcon = "dfc/ScheduleFlowRoot_24.png";
							renderer.setText(dfcutil.getString( "Scheduled Flow"));
						}
						else if (node.mo instanceof StreamFlowRoot) {
							sIcon = "dfc/wave_22.png";
							renderer.setText(dfcutil.getString( "Streaming Flow"));
						}
						else if ((node.mo instanceof FlowFolder)||
								(node.mo instanceof EFlowFolder)) {
							sIcon = "dfc/schedulefolder.png";
							renderer.setText(node.mo.getName());
						}else if (node.mo instanceof StreamFlowFolder) {
							sIcon = "dfc/stream_folder_16.png";
							renderer.setText(node.mo.getName());
						}
						else if(node.mo instanceof DCoreRoot) {
							// Without statistics a flow shows only its name and its flow-type
							// icon; with statistics the icon and label below replace them.
							DCoreRoot coreRoot = (DCoreRoot) node.mo;
							renderer.setText(coreRoot.getName());
							sIcon = SvGuiUtil.getFlowIcon(coreRoot);
							if(node.getStastic()!=null) {
								DCoreStastic stastic = node.getStastic();
								if(((DCoreRoot) node.mo).isActive()  ) {
									// Status rule: inactive shows the disabled icon; active with a
									// failed last run or any failed count shows the error icon;
									// otherwise the running or the normal icon.
									if (((DCoreRoot) node.mo).isLastRunError()||stastic.getRun_Failed()>0) {
										sIcon = "etl/sequence_error_32.png";
									}else {
										if(stastic.isRunning())
											sIcon = "etl/sequence_running2_32.png";
										else
											sIcon = "etl/sequence_32.png";
									}
								} else {
									sIcon = "etl/sequence_disable_32.png";
								}
								OpTime opTime = coreRoot.getOpTime();
								// Second label line is a zero-padded year-month-day; hourly flows
								// also get the hour, such as 7 becoming " 07:00".
								String sOpTime = String.format("%04d-%02d-%02d", opTime.getYear(),opTime.getMonth(),opTime.getDay());
								if(DCorePeriodic.PERIODIC_HOUR.equals(coreRoot.getPeriodic()))
									sOpTime+= String.format(" %02d:00", opTime.getHour());
								String sLabel = ("<html>"+dfcutil.getString(coreRoot.getPeriodicDesc()));
								if(stastic.getTotal()>0) {
									// Success share in whole percent, computed in long arithmetic
									// and truncated: 3 OK out of 4 total gives 75%; skipped when
									// total is zero to avoid dividing by zero.
									sLabel +=(" ("+(int)(((stastic.getRun_OK())*100L)/stastic.getTotal())+"%)");
								}
								sLabel +=("<br><font size=2 color=gray>"+sOpTime+"</font></html>");
								renderer.setText(sLabel);
							}
						} else if(node.mo instanceof DCoreStasticVirtualMo) {
							// Statistics wrapper nodes use the same icon and label rules, with the
							// statistics read from the wrapped object instead of from the node.
							DCoreStasticVirtualMo stastic = (DCoreStasticVirtualMo) node.mo;
							DCoreRoot coreRoot = stastic.getDCoreRoot();
							if(coreRoot.isActive() ) {
								if (coreRoot.isLastRunError()||stastic.getStastic().getRun_Failed()>0) {
									sIcon = "etl/sequence_error_32.png";
								}else {
									if(stastic.getStastic().isRunning())
										sIcon = "etl/sequence_running2_32.png";
									else
										sIcon = "etl/sequence_32.png";
								}
							} else {
								sIcon = "etl/sequence_disable_32.png";
							}
							OpTime opTime = coreRoot.getOpTime();
							String sOpTime = String.format("%04d-%02d-%02d", opTime.getYear(),opTime.getMonth(),opTime.getDay());
							if(DCorePeriodic.PERIODIC_HOUR.equals(coreRoot.getPeriodic()))
								sOpTime+= String.format(" %02d:00", opTime.getHour());
							String sLabel = ("<html>"+dfcutil.getString(coreRoot.getPeriodicDesc()));
							if(stastic.getStastic().getTotal()>0) {
								sLabel +=(" ("+(int)(((stastic.getStastic().getRun_OK())*100L)/stastic.getStastic().getTotal())+"%)");
							}
							sLabel +=("<br><font size=2 color=gray>"+sOpTime+"</font></html>");
							renderer.setText(sLabel);
						}else {
							sIcon = dfcutil.getMoIcon(node.mo);
						}
						renderer.setIcon( GuiResource.getIcon(sIcon));
						// A height of 44 leaves room for the two-line HTML label and the larger
						// icons.
						renderer.setMinimumSize(new Dimension(Integer.MAX_VALUE, 44));
						setToolTipText(dfcutil.getString(node.mo.getClass().getSimpleName()));
					}
				}
			}
		} catch (Throwable err) {
			// Any rendering error is only printed, so one bad node cannot break painting of the
			// whole tree; the renderer is still returned.
			err.printStackTrace();
		}
		return renderer;
	}
	// Lays out the new-flow check box, the hidden name row and the tree with its hidden root, then
	// wires expansion loading, rendering, the toggle and double-click.
	public void jbInit() {
		Box mainBox = MBox.createVerticalBox();
		mainBox.add(MBox.createHBar(22, new Component[] {jChk_CreateNewTmpFlow,MBox.HGlue()}));
		mainBox.add(MBox.VStrut(5));
		jBox_NewName = MBox.createHBar(22, new Component[] {
				new JLabel(dfcutil.getString( "Input name of new flow")+" : "),MBox.HStrut(5),
				jTxt_NewName,MBox.HStrut(10)});
		mainBox.add(jBox_NewName);
		jBox_NewName.setVisible(false);
		jTree.setRootVisible(false);
		mainBox.add( jScr_Tree);
		jTree.addTreeExpansionListener(this);
		jTree.setCellRenderer( new MyTreeRenderer());

		setLayout(new GridLayout(1,1));
		add(mainBox);
		mainBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		this.setPreferredSize(new Dimension(500, 400));
		// The name row and the tree are shown one at a time, matching the two modes of
		// getSelectFlowInfo.
		jChk_CreateNewTmpFlow.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (jChk_CreateNewTmpFlow.isSelected()) {
					jBox_NewName.setVisible(true);
					jScr_Tree.setVisible(false);
				}else {
					jBox_NewName.setVisible(false);
					jScr_Tree.setVisible(true);
				}
			}
		});

		jTree.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount()>=2)
				{
					OnDoubleClick();
				}
			}
		});
	}
	public JTree getTree() {
		return jTree;
	}
	/**RI 刷新页面所有数据*/
	public void OnRefreshAll() throws Exception {
		reloadData(null);
	}
	/**RI 刷新页面所有当前选择的节点数据*/
	public void OnRefresh()throws Exception {
		// Reloads the selected node's subtree, or the whole tree when nothing is selected, then
		// expands it fully and reapplies the selection.
		reloadData(getSelectedNode());
		GuiUtil.expandTree(this.jTree, _root, -1);
		updateSelectNodes();
	}
	/**RI 双击事件，确认对话框*/
	public void OnDoubleClick() {
		// Only one selected node counts; empty or multiple selections do nothing.
		List sel = getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(sel )||sel.size()>1)
			return;
		Window wnd = GuiUtil.getWindowForComponent(this);
		// A double-click acts as the OK button only when the view sits in a modal JSimpleDialog;
		// elsewhere it is ignored.
		if(wnd instanceof GuiUtil.JSimpleDialog&&((JDialog)wnd).isModal()) {
			GuiUtil.JSimpleDialog dlg = (GuiUtil.JSimpleDialog)GuiUtil.getWindowForComponent(this);
			dlg.OnBtnOK();
		}
	}
	/**RI 产生一个空的根对象 */
	public MDBase createEmptyRootMo() throws McValidationException {
		return new DSFolder();
	}
	/**RI 是否是叶子节点，如果是，没必要产生一个虚假节点*/
	protected boolean isNodeLeaf(CoreTreeNode selNode) {
		// Flows and statistics wrappers have no children, so they get no placeholder; a null node
		// or mo counts as non-leaf.
		if (selNode == null||selNode.mo==null)
			return false;
		if (	selNode.mo instanceof DCoreRoot||selNode.mo instanceof DCoreStasticVirtualMo)
			return true;
		return false;
	}
	/**RI 刷新节点数据，连子节点一起刷新*/
	public void reloadData(CoreTreeNode rootNode) throws Exception {
		reloadData(rootNode,true);	
	}
	public CoreTreeNode getSelectedNode() {
		try {
			// Any failure, such as a selected node that is not a CoreTreeNode, gives null instead
			// of an exception.
			return 	 jTree.getSelectionPath()==null?null:(CoreTreeNode) jTree.getSelectionPath().getLastPathComponent();
		} catch (Throwable exp) {
			return null;
		}
	}
	
	public List<CoreTreeNode> getSelectedNodes() {
		try {
			List lstReturn = new ArrayList();
			// JTree returns null here when nothing is selected; the loop then throws and the catch
			// makes the method return null, not an empty list.
			TreePath[] paths  =  jTree.getSelectionPaths(); 
			for (int i = 0; i < paths.length; i++) {
				lstReturn.add((CoreTreeNode) paths[i].getLastPathComponent());
			} 
			return lstReturn;
		} catch (Throwable exp) {
			return null;
		}
	}
	
	/**RI 更新页面当前选择的节点，也就是从新选中checked的节点*/
	public void updateSelectNodes() {
		List<CoreTreeNode> lstSelNodes = getSelectedNodes();
		// Rebuilds each selected node's path from its current ancestors, so a node moved or
		// reinserted during a reload is reselected at its new position.
		jTree.setSelectionPath(null);
		if (lstSelNodes == null||lstSelNodes.isEmpty())
			return;
		jTree.setSelectionPath(null);
		TreePath[] paths = new TreePath[lstSelNodes.size()]; 
		for (int i = 0; i < lstSelNodes.size(); i++) {
			TreePath path = new TreePath(lstSelNodes.get(i).getPath()) ;
			paths[i] = path ;
		}
		jTree.setSelectionPaths(paths);
	}
	/**
	 * RI 刷新页面数据整理主要方法，刷新节点 
	 * @param rootNode    刷新该节点 
	 * @param blReloadChild  如果是，则连子节点一起刷新
	 * @throws Exception
	 */
	public void reloadData(CoreTreeNode rootNode,boolean blReloadChild) throws Exception {
		// A null argument means the whole tree below the hidden root.
		if (rootNode == null)
			rootNode = _root;
		try {
			if (blReloadChild) {
				// Children are dropped on the model node directly; the model is only told in the
				// finally block through updateTreeNode.
				rootNode.removeAllChildren();
				String sRootMoId = null;
				if (rootNode.mo != null&&rootNode.mo.getRDN()!=null) {
					sRootMoId = rootNode.mo.getRDN();
				}
				// With no server connection the node stays empty, and the finally block still
				// refreshes and expands it.
				if (!dfcutil.isInitConnectInfo())
					return;
				List lstMos = getChlidList(rootNode.mo);
				for (Iterator it = lstMos.iterator(); it.hasNext();) {
					MDBase mo = (MDBase) it.next();
					insertNode(rootNode,mo);
				}
			}
			else {
				if (dfcutil.isInitConnectInfo()) {
					if (rootNode.mo != null) {
						// Without child reload only this node's object is re-read by RDN; if the
						// server no longer has it, the node leaves the tree.
						rootNode.mo = (PhysicalBase) dfcutil.getDfcIntf().getMo(rootNode.mo.getRDN());
						if( rootNode.mo ==null)
							rootNode.removeFromParent();
					}
				}
			}
		}finally {
			// Runs on every path, including early return and exceptions, so the display always
			// matches the changed model.
			GuiUtil.updateTreeNode(this.jTree, rootNode);
			GuiUtil.expandTree(this.jTree, rootNode, 1);
		}
	}
	
	public void loadChildNode(CoreTreeNode root) {
		loadChildNode(root,0);
	}
	public void loadChildNode(CoreTreeNode root,int iStartPos) {
		if(root==null)
			root = _root;
		// Shows a wait cursor while the server is queried; the finally block always restores it.
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			//清除所有孩子，逐个加载
			while( root.getChildCount()>0)
				GuiUtil.removeTreeNode(jTree,root,0);
			// Called after the old children are removed, so the selection is rebuilt before new
			// nodes arrive.
			updateSelectNodes();
			List<MDBase> lstChild = getChlidList(root.mo);
			if (lstChild != null) {
				for (Iterator<MDBase> it = lstChild.iterator(); it.hasNext();) {
					MDBase child = it.next();
					insertNode(root,child);
				}
			}
			// Expands with the expansion listener muted, so this expansion does not start another
			// load.
			expandQuietly(root);
		} catch (Throwable exp) {
			exp.printStackTrace();
		}finally {
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
	/**RI 流程统计信息的虚拟节点对象*/
	public static class DCoreStasticVirtualMo extends NamedMO{
		DCoreStastic _stastic = null ;
		/**
		 * Takes the RDN and ID of the wrapped flow, so findNodeByMoId and insertNode treat the
		 * wrapper like that flow; the statistics and their flow must not be null.
		 */
		public DCoreStasticVirtualMo(DCoreStastic stastic) throws McValidationException {
			super(stastic.getFlowMo().getRDN());
			setID(stastic.getFlowMo().getID());
			_stastic = stastic;
		}
		public DCoreRoot getDCoreRoot() {
			return _stastic==null?null:_stastic.getFlowMo() ;
		}
		public DCoreStastic getStastic() {
			return _stastic;
		}
	}
	public boolean isTmpFlowVisibl() {
		return false;
	}
	/**RI 获取节点的所有孩子对象，空节点返回各类流程的根节点*/
	public List getChlidList(ManagedData pMo) throws  RemoteException, McValidationException, McException, Exception {
		List lst = new ArrayList();
		// A null object or an empty RDN yields the top-level roots; the temporary root appears
		// only in debug mode, because isTmpFlowVisibl returns false here.
		if( pMo==null||ToolUtilities.isStringEmpty(pMo.getRDN())) {
			lst.add(getEFlowRoot());
			lst.add(getFixFlowRoot());
			if(isTmpFlowVisibl()||ToolUtilities.isDebug() )
				lst.add(getTmpFlowRoot());
			lst.add(dfcutil.getDfcIntf().getScheduledFlowRoot());
			lst.add(dfcutil.getDfcIntf().getStreamFlowRootRoot());
			return lst; 
		}
		// The two cached roots are matched by RDN before any type test; the others are chosen by
		// type, and any unmatched object is treated as part of the temporary-flow tree.
		if (getEFlowRoot().getRDN().equals(pMo.getRDN())) {
			lst = dfcutil.getDfcIntf().getChildEFlowOrFolder(pMo);
		} else if (getFixFlowRoot().getRDN().equals(pMo.getRDN())) {
			lst = dfcutil.getDfcIntf().getAllFixedFlow();
		} else if (pMo instanceof ScheduledFlowRoot||pMo instanceof FlowFolder) {
			lst = dfcutil.getDfcIntf().getChildFlowOrFolder(pMo);
		}else if (pMo instanceof EFlowFolder) {
			lst = dfcutil.getDfcIntf().getChildEFlowOrFolder(pMo);
		}else if (pMo instanceof StreamFlowFolder) {
			lst = dfcutil.getDfcIntf().getChildStreamFlowOrFolder(pMo);
		} else if (pMo instanceof DCoreRoot || pMo instanceof DCoreRoot) {
			;
		}else if(pMo instanceof DCoreStasticVirtualMo) {
			;
		} else {
			lst = dfcutil.getDfcIntf().getChildTmpFlowMos( pMo.getRDN());
		}
		return lst;
	}
	
	/**RI 虚假节点*/
	public static class VirtualNode extends CoreTreeNode {
		/**
		 * Placeholder whose only job is to give a collapsed node an expand handle until
		 * treeExpanded replaces it.
		 */
		public VirtualNode(PhysicalBase mo) {
			super(mo);
		}
	}
	/**RI   -  插入一个数据*/
	public CoreTreeNode insertMO(PhysicalBase mo) throws Exception {
		CoreTreeNode pNode = null;
		// A null or blank parent DN puts the object under the hidden root; otherwise the parent is
		// looked up by its RDN.
		if (mo.getPDN() == null 
				|| mo.getPDN().trim().equals("")) {
			pNode = _root;
		}else {
			pNode = findNodeByMoId(null,mo.getPDN());
		}
		// When the parent is not in the tree yet, it is fetched and inserted first, recursing up
		// the ancestors until one is found or the root is reached.
		if (pNode == null) {
			PhysicalBase pMo = (PhysicalBase) dfcutil.getDfcIntf().getMo(mo.getPDN());
			pNode = insertMO(pMo);
			if (pNode == null)
				return null;
			jTree.expandPath(new TreePath(pNode.getPath()));
		}
		return insertNode(pNode,mo);
	}
	
	/**RI 插入节点，已存在则返回已有节点；非叶子节点下加一个虚假节点*/
	public CoreTreeNode insertNode(CoreTreeNode root,MDBase mo)  {
		// Looks for an existing node with the same RDN in the subtree, or the whole tree when root
		// is null, so repeated inserts return the existing node.
		CoreTreeNode existNode = findNodeByMoId(root,mo.getRDN());
		if (existNode != null)
			return existNode;
		if(root==null)
			root = _root ;
		CoreTreeNode treeNode = new CoreTreeNode(mo);

		GuiUtil.insertTreeNode(jTree,root, treeNode);

		// Non-leaf nodes get a placeholder child so they look expandable without loading their
		// children now.
		if (!isNodeLeaf(treeNode)) {
			VirtualNode vNode = new VirtualNode(null);
				GuiUtil.insertTreeNode(jTree,treeNode, vNode);
		}
		return treeNode;
	}

	
	// A one-shot request flag: set by requireScrollAfterSelectNode, used once and cleared by
	// answerScrollAfterSelectNode.
	protected boolean _requireScrollSelectNode = false ;
	protected synchronized void requireScrollAfterSelectNode() {
		_requireScrollSelectNode = true ;
	}
	public synchronized void answerScrollAfterSelectNode() {
		if (_requireScrollSelectNode==false)
			return ;
		CoreTreeNode selNode = getSelectedNode();
		if(selNode!=null)
			GuiUtil.invokeLater(jTree, "scrollPathToVisible", new Object[]{new TreePath(selNode.getPath())});
		_requireScrollSelectNode = false ;
	}

	// Depth-first pre-order search comparing RDNs; the first match wins, and placeholders never
	// match because their mo is null.
	public CoreTreeNode findNodeByMoId(TreeNode root,String sMoID) {
		if(root==null)
			root = _root;
		if(root instanceof CoreTreeNode&&((CoreTreeNode)root).mo != null&&
				ToolUtilities.compareString(((CoreTreeNode)root).mo.getRDN(),sMoID)==0)
			return (CoreTreeNode)root;
		int iSize = root.getChildCount();
		for (int i = 0; i < iSize; i++) {
			TreeNode node = root.getChildAt(i);
			if(node==null||!(node instanceof CoreTreeNode))
				continue ;
			CoreTreeNode moNode = findNodeByMoId(node, sMoID);
			if(moNode!=null)
				return moNode ;
		}
		return null;
	}
	// Checks the tree first, then asks the server and inserts the object with its missing
	// ancestors; null if the server lacks it or any step fails.
	public CoreTreeNode findNodeFromServer(TreeNode root,String sMoID) {
		CoreTreeNode existNode = findNodeByMoId(root,sMoID);
		if(existNode!=null)
			return existNode ;
		try {
			PhysicalBase mo = (PhysicalBase) dfcutil.getDfcIntf().getMo(sMoID);
			if(mo==null)
				return existNode;
			CoreTreeNode newNode = insertMO(mo);
			return newNode ;
		} catch (Exception exp) {
			exp.printStackTrace();
			return null;
		}
	}
	protected void expandQuietly(CoreTreeNode node) {
		// The flag is cleared in finally, so an exception cannot leave expansion events muted for
		// good.
		blIgnorExpandEvent = true ; 
		try {
			GuiUtil.expandTree(this.jTree, node,0);
		}finally {
			blIgnorExpandEvent = false ;
		}
	}
	private boolean blIgnorExpandEvent = false ;
	public void treeExpanded(TreeExpansionEvent event) {
		if(blIgnorExpandEvent)
			return ;
		TreePath path = event.getPath();
		if(path==null)
			return ;
		Object obj = path.getLastPathComponent();
		if (obj != null && obj instanceof CoreTreeNode) {
			CoreTreeNode node = (CoreTreeNode) obj;
			MDBase mo = node.mo;
			// Only a node whose first child is still a placeholder loads from the server, so each
			// node loads once until it is reloaded.
			if (node.getChildCount() >= 1
					&& node.getChildAt(0) instanceof VirtualNode) {
				this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
				try {
					VirtualNode vNode = (VirtualNode) node.getChildAt(0);
					// The placeholder is removed before loading, and the path is expanded again
					// afterwards so the new children show.
					GuiUtil.removeTreeNode(this.jTree,vNode);
					loadChildNode(node);
					jTree.expandPath(new TreePath(node.getPath()));
				} finally {
					this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
				}
			}
		}

	}
	public void treeCollapsed(TreeExpansionEvent event) {
	}
	public void initGuiEventLsnr() {
		// Clears any listeners already bound to this view before registering, so repeated calls
		// keep a single refresh handler; each refresh event then reloads the whole tree.
		dfcutil.removeAllListenerOfComponent(this);
		dfcutil.addListener(AllGuiEvents.REFRESH_CORE_JOB_TREE_VIEW, new GuiEventListener() {
			public Component getBindComponent() {
				return DCoreJobTreeSelectView.this;
			}

			public boolean handleEvent(GuiEvent evt) {
				try {
					OnRefreshAll();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
				return false;
			}
		});
	}
	public void actionPerformed(ActionEvent e) {
	}
	/**RI 获取选择的流程，或新建的临时流程*/
	public List<DCoreRoot> getSelectFlowInfo() throws McValidationException {
		List<DCoreRoot> selFlow =new ArrayList<DCoreRoot>();
		// In new-flow mode the tree selection is ignored; the result is one unsaved flow with the
		// typed name, the temporary type and no periodic schedule.
		if (jChk_CreateNewTmpFlow.isSelected()) {
			DCoreRoot newTmpFlow = new DCoreRoot();
			newTmpFlow.setName(jTxt_NewName.getText());
			newTmpFlow.setFlowType("temp flow");
			newTmpFlow.setPeriodic(DCorePeriodic.PERIODIC_NONE);
			selFlow.add(newTmpFlow) ;
			return selFlow ;
		}
		List<CoreTreeNode> selNodes = getSelectedNodes(); 
		if (selNodes == null)
			return selFlow;
		// Only flow nodes are returned; selected folders, roots and statistics wrappers are
		// skipped, so the list may be empty.
		for (CoreTreeNode node:selNodes ) {
			if(node.mo instanceof DCoreRoot)
				selFlow.add((DCoreRoot)node.mo);
		}
		return selFlow;
	}
}
