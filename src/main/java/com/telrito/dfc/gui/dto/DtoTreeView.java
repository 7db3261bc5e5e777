/*
 * Shows data objects (DtoIntf) in a dockable Swing tree whose nodes load on demand. The
 * constructor calls initVirtualNode, builds the JTree on a lazily created root, creates the
 * DtoNodeFactory and then runs jbInit to wire the menus, listeners and renderer. Each node's
 * behaviour (rendering, leaf test, children, double-click, context menu, reload) comes from the
 * DtoNodeProc that getProc asks the factory for, so the factory must exist before any node is
 * rendered or inserted. A non-leaf node gets one VirtualNode placeholder child, and expanding the
 * node swaps that placeholder for real children. Deferred reloads, selections and refreshes pass a
 * method name as a string to GuiUtil, so renaming those methods means changing the strings too.
 */
package com.telrito.dfc.gui.dto;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.model.inf.data.MDBase;
import com.telrito.ms.cmn.DtoIntf;
import com.telrito.ms.tool.CmnUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.DockableState;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Function;

import javax.swing.Box;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import modeldef.com.telrito.dfc.NamedMO;

/**
 * 本界面是树形对象显示界面
 */
public class DtoTreeView extends DFCBaseDockView implements ActionListener,TreeExpansionListener {
	
	/**
	 * Label for a model object: the name of a NamedMO, otherwise its RDN, and an empty string for
	 * null.
	 */
	public static String getNodeText(MDBase mo) {
		if (mo==null) return "";
		
		if (mo instanceof NamedMO)return ((NamedMO)mo).getName();
		else return mo.getRDN();
	}
	
	// 虚拟节点的图标
	public static final String s_Icon_VirtualNode = "virtual_node.gif";

	JPopupMenu jPop_Menu = new JPopupMenu();
	JMenuItem jMItem_Refresh = new JMenuItem(GuiUtil.getString("Refresh"), GuiResource.getIcon("refresh.png"));
	/**
	 * Starts checked; while checked, a plain single left click on a row expands the selected path.
	 */
	JCheckBoxMenuItem jMItem_SingleClickExpand = new JCheckBoxMenuItem(GuiUtil.getString("Single Click Expand"), true);

	JTree jTree = null;

	public DtoTreeView() {
		getDockKey().setName(GuiUtil.getString("Core Tree View"));
		
		initVirtualNode();
		
		// Any failure here, checked or not, is rethrown unchecked, so a view without a tree or
		// factory is never constructed.
		try {
			jTree = new JTree(getRootNode());
			
			initFactory();
		} catch (Throwable exp) {
			throw new RuntimeException(exp);
		}

		jbInit();
	}
	
	// 各子类实现此方法，以显示启动一些激活的节点
	public void initVirtualNode() {
		
	}
	
	/**
	 * Applies the default look first, then hands the configured renderer to the outer method so
	 * subclasses can override per-node rendering.
	 */
	class MyTreeRenderer extends DefaultTreeCellRenderer {
		public Component getTreeCellRendererComponent(JTree tree, Object value,
				boolean sel, boolean expanded, boolean leaf, int row,
				boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded,
					leaf, row, hasFocus);
			
			return DtoTreeView.this.getTreeCellRendererComponent(this,tree, value, sel, expanded,
					leaf, row, hasFocus);
			
		}
	}
	/**
	 * VirtualNode is tested before DtoTreeNode because it is a subclass and would otherwise be
	 * passed to a proc. Values of other types keep the default look. Errors are printed and the
	 * renderer is still returned, so a failing proc cannot stop the tree from painting.
	 */
	public DefaultTreeCellRenderer getTreeCellRendererComponent(DefaultTreeCellRenderer renderer, JTree tree, Object value,
			boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus) {
		
		try {
			if (value!=null ) {
				if( value instanceof VirtualNode) {
					renderer.setIcon(GuiResource.getIcon(s_Icon_VirtualNode));
				}else
				if ( value instanceof DtoTreeNode) {
					DtoTreeNode node = (DtoTreeNode) value;
					getProc(node).renderNode(renderer,value, sel, expanded, leaf, row, hasFocus);
				}
			}
		} catch (Throwable err) {
			err.printStackTrace();
		}
		
		return renderer;
		
	}

	public void jbInit() {
		
		
		Box mainBox =  MBox.createVerticalBox();

		jPop_Menu.add(jMItem_Refresh);
		jPop_Menu.addSeparator();
		jPop_Menu.add(jMItem_SingleClickExpand);

		jMItem_Refresh.addActionListener(this);
		jMItem_SingleClickExpand.addActionListener(this);

		// 设置树
		jTree.setRootVisible(false);

		JScrollPane jScr_Tree = new JScrollPane(jTree);
		mainBox.add(jScr_Tree);

		// The expansion listener drives lazy loading of children; see treeExpanded.
		jTree.addTreeExpansionListener(this);
		jTree.getSelectionModel().addTreeSelectionListener(
				new TreeSelectionListener() {
					public void valueChanged(TreeSelectionEvent e) {
						OnTreeSelChange();
					}
				});
		
		jTree.setCellRenderer(new MyTreeRenderer());

		jTree.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				// A left double press runs the node action and is consumed.
				if (e.getClickCount() >= 2
						&& e.getButton() == MouseEvent.BUTTON1) {
					OnDoubleClickTreeNode();
					e.consume();
				}

			}

			public void mouseClicked(MouseEvent e) {
				// 如果鼠标点击的区域没有节点，则取消所有选择
				int selRow = jTree.getRowForLocation(e.getPoint().x,
						e.getPoint().y);
				// A click below the last row or beside the nodes hits no row and clears the whole
				// selection.
				if (selRow < 0) {
					jTree.getSelectionModel().clearSelection();
				}

				if (!e.isAltDown() && !e.isShiftDown() && !e.isControlDown()
						&& e.getButton() == MouseEvent.BUTTON1
						&& e.getClickCount() == 1
						&& jMItem_SingleClickExpand.isSelected() && selRow >= 0) {
					// Deferred to the event queue so it runs after the current mouse event is
					// handled. It expands whatever path is selected at that moment, not the
					// clicked row directly.
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							jTree.expandPath(jTree.getSelectionPath());
						}
					});
				}

				// 单击一下就出弹出菜单
				if (GuiUtil.isSingleClickRight(e)) {
					// A right click on a row that is already selected keeps the multi-selection. A
					// right click on any other row replaces the selection with that row, so the
					// menu acts on what was clicked.
					if (selRow >= 0) {
						boolean blClickOnSelectedRows = false;
						int[] selRows = jTree.getSelectionRows();
						if (selRows != null && selRows.length > 0) {
							for (int i = 0; i < selRows.length; i++) {
								if (selRows[i] == selRow) {
									blClickOnSelectedRows = true;
									break;
								}
							}
						}
						if (!blClickOnSelectedRows) {
							jTree.getSelectionModel().setSelectionPath(
									jTree.getPathForRow(selRow));
						}
					}
					OnRightClick(e);
				}
				
				if (e.getClickCount()>=2) {
					e.consume();
				}

			}

		});

		// A 1x1 grid makes the box fill the whole view.
		setLayout(new GridLayout(1, 1));
		add(mainBox);
	}

	public JTree getTree() {
		return jTree;
	}

	// 双击树型节点时，是否展开或合上
	public boolean isExpandWhenDBClick(DtoTreeNode node) {
		// No node means no toggle. A node without a proc does toggle.
		if (node == null)
			return false;

		DtoNodeProc proc = getProc(node);
		if (proc != null)
			return proc.isExpandDBClick();
		else
			return true;
	}

	// 双击树型节点时执行操作
	public void OnDoubleClickTreeNode() {
		DtoTreeNode node = getSelectedNode();
		if (node == null)
			return;

		if (isExpandWhenDBClick(node))
			GuiUtil.toggleExpand(jTree, node);

		try {
			// Runs after any toggle. Errors are shown in a dialog and not rethrown.
			getProc(node).OnDoubleClick();

		} catch (Exception exp) {
			DetailErrorMsg.showError(exp);
		}

	}

	
	/**
	 * Set once by initFactory inside the constructor; getProc depends on it.
	 */
	protected DtoNodeFactory factory;
	
	public void initFactory() {
		factory = new DtoNodeFactory(this);
	}
	public DtoNodeFactory getFactory() {
		return factory;
	}
	
	/**
	 * 获得结点处理器
	 * */
	public DtoNodeProc getProc(DtoTreeNode node) {
		// Asks the factory on every call, and nothing is cached here. Checked exceptions are
		// rethrown unchecked.
		try {
			return factory.createProc(node);
		} catch (Exception exp) {
			
			ToolUtilities.throwRuntimeException(exp);
			return null;
		}
	}

	DtoTreeNode _rootNode = null;

	/**
	 * Created on first call, normally while the constructor builds the JTree. It has a null DTO
	 * and stays hidden because the root is not visible.
	 */
	public DtoTreeNode getRootNode() {

		if (_rootNode == null)
			_rootNode = new DtoTreeNode(null);
		return _rootNode;
	}

	public void OnRightClick(MouseEvent e) {
		try {
			// Uses the lowest selected row. Only when nothing is selected does it pick and select
			// the row closest to the pointer.
			int selRow = jTree.getMinSelectionRow();
			// 没有选中行时，取鼠标位置最近的行并选中
			if (selRow<0) {
				selRow=jTree.getClosestRowForLocation(e.getX(), e.getY());
				
				if (selRow>=0) {
					jTree.setSelectionRow(selRow);
				}
			}
			
			if (selRow>=0) {
				OnRightClickTreeNode(selRow, e);
			}
		

		} catch (Exception exp) {
			DetailErrorMsg.showError(exp);
		}

	}

	/**
	 * The popup always carries Refresh. Proc items are added only when every selected node has a
	 * DTO of exactly the same class. For example, two DTOs of classes A and B, even if B extends
	 * A, give a Refresh-only menu. The proc of the first selected node fills the menu.
	 */
	public void OnRightClickTreeNode(int iSelRow, MouseEvent e)
			throws Exception {

		JPopupMenu pop = new JPopupMenu();

		// Swing lets a component have only one parent, so adding this item here takes it out of
		// jPop_Menu.
		pop.add(jMItem_Refresh);
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			List<DtoTreeNode> allSels = this.getSelectedNodes();

			if (ToolUtilities.isObjectEmpty(allSels)) {
				return;
			}
			
			boolean isSameClass=true;
			Class moClazz = null;
			for (DtoTreeNode node:allSels) {
				if (node == null || node.getDto() == null) {
					isSameClass=false;
					break;
				}
				else if (moClazz==null) {
					moClazz = node.getDto().getClass();
				}else 
				if (!moClazz.equals(node.getDto().getClass())) {
					isSameClass=false;
					break;
				}
			}
			
			if (!isSameClass) {				
				return;
			}
			
			DtoNodeProc proc=getProc(allSels.get(0));
			if (proc!=null) {
				proc.prepareRightMenu(pop, allSels);
			}
			
		} finally {
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			
			// Shown in finally, so early returns still show the Refresh-only popup, offset
			// slightly from the pointer.
			pop.show(jTree, e.getPoint().x + 5, e.getPoint().y + 5);
		}

	}

	protected boolean isNodeLeaf(DtoTreeNode selNode) {
		return getProc(selNode).isLeaf();
	}

	/**
	 * Returns null when nothing is selected or the selected object is not a DtoTreeNode, since the
	 * cast failure is caught.
	 */
	public DtoTreeNode getSelectedNode() {
		try {
			return jTree.getSelectionPath() == null ? null
					: (DtoTreeNode) jTree.getSelectionPath()
							.getLastPathComponent();
		} catch (Throwable exp) {
			return null;
		}
	}

	/**
	 * JTree returns null paths when nothing is selected, so this returns null rather than an empty
	 * list. Callers must check for null.
	 */
	public List<DtoTreeNode> getSelectedNodes() {
		try {
			List lstReturn = new ArrayList();
			TreePath[] paths = jTree.getSelectionPaths();
			for (int i = 0; i < paths.length; i++) {
				lstReturn.add((DtoTreeNode) paths[i].getLastPathComponent());
			}

			return lstReturn;
		} catch (Throwable exp) {
			return null;
		}
	}

	/**
	 * Keeps selected nodes whose DTO class inherits from dtoClass. Like getSelectedNodes, it
	 * returns null on an empty selection.
	 */
	public List<DtoTreeNode> getSelectNodes(Class dtoClass) {
		try {
			List<DtoTreeNode> lstReturn = new LinkedList();
			TreePath[] paths = jTree.getSelectionPaths();
			for (int i = 0; i < paths.length; i++) {
				DtoTreeNode node = (DtoTreeNode) paths[i]
						.getLastPathComponent();

				if (node != null &&node.getDto()!=null&& CmnUtil.isInheritFrom(node.getDto().getClass(),  dtoClass)) {
					lstReturn.add(node);
				}
			}

			return lstReturn;
		} catch (Throwable exp) {
			return null;
		}
	}
	/**
	 * Same filter as getSelectNodes, but returns the DTOs cast to T.
	 */
	public <T> List<T> getSelectDtos(Class<T> dtoClass) {
		try {
			List<T> lstReturn = new LinkedList();
			TreePath[] paths = jTree.getSelectionPaths();
			for (int i = 0; i < paths.length; i++) {
				DtoTreeNode node = (DtoTreeNode) paths[i]
						.getLastPathComponent();

				if (node != null &&node.getDto()!=null&& CmnUtil.isInheritFrom(node.getDto().getClass(),  dtoClass)) {
					lstReturn.add((T)node.getDto());
				}
			}

			return lstReturn;
		} catch (Throwable exp) {
			return null;
		}
	}

	
	// 重新定位选择的节点
	public void updateSelectNodes() {
		// Rebuilds each path from the node's current ancestors, so the selection follows nodes
		// that have moved in the model.
		List<DtoTreeNode> lstSelNodes = this.getSelectedNodes();

		this.jTree.setSelectionPath(null); // 清除选择

		if (lstSelNodes == null || lstSelNodes.isEmpty())
			return;

		this.jTree.setSelectionPath(null); // 清除选择
		TreePath[] paths = new TreePath[lstSelNodes.size()];
		for (int i = 0; i < lstSelNodes.size(); i++) {
			TreePath path = new TreePath(lstSelNodes.get(i).getPath());
			paths[i] = path;
		}

		this.jTree.setSelectionPaths(paths);
	}

	public void updateNode(DtoTreeNode existNode, DtoIntf dto) {
		existNode.setDto(dto);
		GuiUtil.updateTreeNode(this.getTree(), existNode);
	}

	/**
	 * A sleep of zero or less schedules reloadData without delay.
	 */
	public void reloadDataLater(DtoTreeNode rootNode,
			boolean blReloadChild, long sleep) {
		if (sleep <= 0) {
			GuiUtil.invokeLater(this, "reloadData", new Object[] { rootNode,
					blReloadChild });
		} else {
			GuiUtil.invokeLaterAfterSleep(sleep, this, "reloadData",
					new Object[] { rootNode, blReloadChild });
		}
	}

	/**
	 * A null node means the whole tree. The selection is captured first and restored later,
	 * replacing the current one. With blReloadChild the children are removed, fetched again and
	 * expanded. The finally block repaints and restores the selection even if loading throws.
	 */
	public void reloadData(DtoTreeNode rootNode, boolean blReloadChild)
			throws Exception {

		if (rootNode == null)
			rootNode = getRootNode();

		List<DtoTreeNode> lstSelect = getSelectedNodes();

		try {
			GuiUtil.updateTreeNode(this.jTree, rootNode);
			if (blReloadChild) {
				GuiUtil.removeTreeNodeChildren(this.getTree(), rootNode);
				loadChildNode(rootNode);
				GuiUtil.expandTree(this.getTree(), rootNode, 0);
			}

		} finally {

			GuiUtil.updateTreeNode(this.getTree(), rootNode);
			selectNodeLater(lstSelect, true);
		}
	}

	public void selectNodeLater(DtoTreeNode node, boolean clear) {

		selectNodeLater(ToolUtilities.newArrayList(new Object[] { node }), clear);
	}

	public void selectNodeLater(Collection<DtoTreeNode> lstNode,
			boolean clear) {
		GuiUtil.invokeLater(this, "selectNode", new Object[] { lstNode, clear });
	}

	public void selectNode(DtoTreeNode node, boolean clear) {
		if (node == null)
			return;

		selectNode(ToolUtilities.newArrayList(new Object[] { node }), clear);
	}

	/**
	 * Each node is added to the selection and scrolled into view in order, so the last one ends up
	 * visible. A null entry in the collection fails at getPath.
	 */
	public void selectNode(Collection<DtoTreeNode> lstNode, boolean clear) {
		if (clear)
			getTree().clearSelection();

		if (lstNode != null) {
			for (DtoTreeNode node : lstNode) {
				TreePath path = new TreePath(node.getPath());
				getTree().addSelectionPath(path);
				getTree().scrollPathToVisible(path);
			}
		}
	}

	// 加载树型节点
	public void loadChildNode(DtoTreeNode root) {
		loadChildNode(root, 0);
	}
	
	/**
	 * A null root means the tree root. Load errors are shown in a dialog, not thrown, and nodes
	 * inserted before the failure stay in the tree.
	 */
	public void loadChildNode(DtoTreeNode root,int iStartPos) {
		if (root == null) {
			root = getRootNode();
		}

		try {

			List<DtoIntf> lstData = getChlidList(root);
			if (lstData != null) {
				for (DtoIntf dto : lstData) {
					insertNode(root, dto);
				}
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(exp);
		}

	}

	// 插入节点，若同键值的节点已存在则返回已有节点
	public DtoTreeNode insertNode(DtoTreeNode root, DtoIntf dto) {
		// Checks for the key in the subtree under root, or in the whole tree when root is null, so
		// reloading does not duplicate nodes.
		DtoTreeNode existNode = this.findNodeByKey(root, dto.getKey());
		if (existNode != null)
			return existNode;

		if (root == null) {
			root = this.getRootNode();

		}
		
		DtoTreeNode treeNode = newNode(dto);
		GuiUtil.insertTreeNode(this.jTree, root, treeNode);

		// A non-leaf gets a placeholder child so the tree draws an expand handle before the real
		// children are fetched.
		if (!isNodeLeaf(treeNode)) {
			VirtualNode vNode = new VirtualNode(null);
			GuiUtil.insertTreeNode(this.jTree, treeNode, vNode);
		}

		return treeNode;
	}

	public DtoTreeNode newNode(DtoIntf dto) {
		return new DtoTreeNode(dto);
	}
	
	public List<DtoIntf> getChlidList(DtoTreeNode node) throws Exception {
			return getProc(node).getChildList();
	}

	/**
	 * Placeholder child with a null DTO. findNodeByKey never matches it, because that search
	 * requires a non-null DTO.
	 */
	public static class VirtualNode extends DtoTreeNode {
		public VirtualNode(DtoIntf dto) {
			super(dto);
		}
	}

	public void OnTreeSelChange() {

	}

	// 从一个节点开始遍历子树，查找对象属于指定类的节点
	public DtoTreeNode findNodeByClass(TreeNode root, Class dtoClass) {
		if (root == null) {
			root = getRootNode();
		}

		if (root instanceof DtoTreeNode
				&& CmnUtil.isInstanceOf(((DtoTreeNode) root).getDto(), dtoClass)) {
			return (DtoTreeNode) root;
		}
		int iSize = root.getChildCount();
		for (int i = 0; i < iSize; i++) {
			TreeNode node = root.getChildAt(i);
			if (node != null && node instanceof DtoTreeNode) {
				DtoTreeNode dtoNode = findNodeByClass(node, dtoClass);
				
				if (dtoNode != null)
					return dtoNode;
			}
		}

		return null;
	}

	// 根据键值遍历查找一个节点
	public DtoTreeNode findNodeByKey(TreeNode root, String key) {
		if (root == null) {
			root = getRootNode();
		}

		// Matches only nodes with a DTO, comparing the node key through
		// ToolUtilities.compareString. The first match in pre-order wins.
		if (root instanceof DtoTreeNode
				&& ((DtoTreeNode) root).getDto() != null
				&& ToolUtilities.compareString(((DtoTreeNode) root).getKey(), key) == 0) {
			return (DtoTreeNode) root;
		}

		int iSize = root.getChildCount();
		for (int i = 0; i < iSize; i++) {
			TreeNode node = root.getChildAt(i);
			if (node != null && node instanceof DtoTreeNode) {
				DtoTreeNode dtoNode = findNodeByKey(node, key);
				if (dtoNode != null)
					return dtoNode;
			}
		}

		return null;

	}

	// 从根节点开始，按键值路径定位一个节点
	public DtoTreeNode locateNodeByPath(String[] path) {
		return locateNodeByPath(this.getRootNode(), path);
	}

	// 从指定节点开始，按键值路径逐级展开并定位一个节点
	public DtoTreeNode locateNodeByPath(DtoTreeNode pNode, String[] path) {

		if (CmnUtil.isObjectEmpty(path))
			return null;
		DtoTreeNode node = findNodeByKey(pNode, path[0]);
		if (node == null) {
			return null;
		} else if (path.length == 1) {
			return node;
		} else {
			GuiUtil.expandTree(jTree, node, 0);
			return locateNodeByPath(node, Arrays.copyOfRange(path, 1, path.length));
		}

	}

	public void actionPerformed(ActionEvent e) {

		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			// Only the Refresh item is handled here. The single-click toggle is read directly in
			// mouseClicked.
			if (e.getSource() == jMItem_Refresh) {
				OnRefresh();
			} 
			
		} catch (Throwable exp) {
			DetailErrorMsg.showError(exp);
		} finally {
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

		}
	}

	/**
	 * While the flag is set, treeExpanded does nothing, so placeholders stay and no children load.
	 * The finally block resets the flag even if expanding throws.
	 */
	protected void expandQuietly(DtoTreeNode node) {
		blIgnorExpandEvent = true;
		try {
			GuiUtil.expandTree(jTree, node, 0);

		} finally {
			blIgnorExpandEvent = false;
		}
	}

	private boolean blIgnorExpandEvent = false;

	public void treeExpanded(TreeExpansionEvent event) {
		if (blIgnorExpandEvent)
			return;

		TreePath path = event.getPath();
		if (path == null)
			return;
		Object obj = path.getLastPathComponent();

		if (obj == null || !(obj instanceof DtoTreeNode))
			return;

		DtoTreeNode node = (DtoTreeNode) obj;
		node.getDto();

		// 如果存在虚拟节点
		if (node.getChildCount() >= 1
				&& node.getChildAt(0) instanceof VirtualNode) {

			this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try {
				VirtualNode vNode = (VirtualNode) node.getChildAt(0);
				GuiUtil.removeTreeNode(jTree, vNode);

				loadChildNode(node);
				// Expands again after the real children are inserted, so the node shows them open.
				jTree.expandPath(new TreePath(node.getPath()));
			} finally {
				this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	public void treeCollapsed(TreeExpansionEvent event) {
	}

	/**
	 * Refreshes each time the view is shown; errors are shown in a dialog.
	 */
	public void OnShowThis(DockableState newState) {
		super.OnShowThis(newState);

		try {
			OnRefresh();
		} catch (Throwable exp) {
			DetailErrorMsg.showError(exp);

		}
	}

	/**
	 * Reloads the selected node, or the root when nothing is selected, through its proc.
	 */
	public void OnRefresh()throws Exception {
			DtoTreeNode selNode = getSelectedNode();
			if (selNode == null)
				selNode = getRootNode();

			getProc(selNode).reloadThis(true);

	}

	public void refreshLater() {
		GuiUtil.invokeLater(this, "OnRefresh", new Object[] {});
	}
	
	
	static File _exportFolder=null;
	

	public void initGuiEventLsnr() {
		super.initGuiEventLsnr();

	}
	
	/**
	 * Visits nodes in pre-order. When the visitor returns false, that node's subtree is skipped. A
	 * null return fails when it is unboxed.
	 */
	public void visitNode(TreeNode node ,Function<TreeNode, Boolean> visitor) {
		boolean enter = visitor.apply(node);
		if (enter)
			for (int i = 0; i < node.getChildCount(); i++) 
				visitNode(node.getChildAt(i), visitor);
	}
}
