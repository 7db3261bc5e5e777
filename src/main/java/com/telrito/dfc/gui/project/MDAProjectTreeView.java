/*
 * Shows a dockable, lazily loaded tree of project folders and projects read from the server
 * interface returned by dfcutil.getDfcIntf(), and lets the user create, rename, modify, delete,
 * export and import them through one popup menu. Each real tree node wraps one server object.
 * Nodes that can have children get a placeholder child so they show an expand handle, and the
 * first expansion replaces it with the real children. Menu items and mouse gestures go through
 * actionPerformed to the On* handlers, which call the server and then update the affected tree
 * nodes. Handlers read the JTree selection at the moment they run and fall back to the hidden root
 * node when nothing is selected.
 */
package com.telrito.dfc.gui.project;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.DockableState;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.physical.DSFolder;
import modeldef.com.telrito.dfc.physical.PhysicalBase;
import modeldef.com.telrito.project.Project;
import modeldef.com.telrito.project.ProjectFolder;
import modeldef.com.telrito.project.ProjectRoot;

public class MDAProjectTreeView extends DFCBaseDockView
	implements
	ActionListener,
	TreeExpansionListener {
	
	/**
	 * Icon resource for the placeholder child that marks a node whose children are not loaded yet.
	 */
	public static final String s_Icon_VirtualNode = "virtual_node.gif";

	/**
	 * Opens jPop_Menu below itself; the same popup also appears on right-click inside the tree.
	 */
	JButton jBtn_Menu = new JButton(dfcutil.getString("Menu"), GuiResource.getIcon("menu_16.png"));

	JPopupMenu jPop_Menu = new JPopupMenu();
	JMenuItem jMItem_Refresh = new JMenuItem(dfcutil.getString("Refresh"), GuiResource.getIcon("refresh.png"));	

	JMenuItem jMItem_CreateFolder = new JMenuItem(dfcutil.getString("Create Folder"), GuiResource.getIcon("dfc/create_folder_16.png"));
	JMenuItem jMItem_CreateProject = new JMenuItem(dfcutil.getString("Create MDA Project"), GuiResource.getIcon("dfc/core_job_16.png"));
	JMenuItem jMItem_Delete = new JMenuItem(dfcutil.getString("Delete"), GuiResource.getIcon("remove.png"));
	JMenuItem jMItem_Modify = new JMenuItem(dfcutil.getString("Modify"), GuiResource.getIcon("modify.png"));
	JMenuItem jMItem_Rename = new JMenuItem(dfcutil.getString("Rename"), GuiResource.getIcon("rename_16.png"));
	/**
	 * Checked by default; the mouse handler reads it to decide whether a single left click expands
	 * the selected node. Its action event matches no branch in actionPerformed.
	 */
	JCheckBoxMenuItem jMItem_SingleClickExpand = new JCheckBoxMenuItem(dfcutil.getString("Single Click Expand"), true);
	JMenuItem jMItem_ExportData = new JMenuItem(dfcutil.getString("Export Project"), GuiResource.getIcon("export_16.png"));
	JMenuItem jMItem_ImportData = new JMenuItem(dfcutil.getString("Import Project"), GuiResource.getIcon("import_16.png"));
	
	/**
	 * Tree node holding one model object; JTree labels it through toString, so the label follows
	 * whatever mo currently holds.
	 */
	public static class ProjectNode extends DefaultMutableTreeNode {

		/**
		 * Public and reassigned after a rename or modify so the node shows the server's updated
		 * copy; placeholder nodes hold null.
		 */
		public MDBase mo;

		public ProjectNode(MDBase node) {
			mo = node;
		}

		@Override
		public String toString() {
			return getNodeText(mo);
		}
	}

	/**
	 * Label rule: empty for null, the name for NamedMO objects, otherwise the RDN.
	 */
	public static String getNodeText(MDBase mo) {
		if (mo == null) {
			return "";
		}
		if (mo instanceof NamedMO) {
			return ((NamedMO) mo).getName();
		} else {
			return mo.getRDN();
		}
	}

	/**
	 * Hidden root of the tree; its object is first read in the constructor, and it is the fallback
	 * parent whenever nothing is selected.
	 */
	ProjectNode _root = null;
	JTree jTree = null;

	/**
	 * The project root is fetched before any GUI is built, and any failure is rethrown unchecked,
	 * so the view cannot be constructed without a working server call. jbInit must run after jTree
	 * exists because it wires listeners onto it.
	 */
	public MDAProjectTreeView() {
		getDockKey().setName(dfcutil.getString("Core Tree View"));

		try {
			_root = new ProjectNode(dfcutil.getDfcIntf().getProjectRoot());
			jTree = new JTree(_root);

		} catch (Throwable exp) {
			throw new RuntimeException(exp);
		}

		jbInit();
	}

	/**
	 * Calls the default renderer first so text, colours and selection highlight are set, then
	 * hands off to the outer method, which a subclass can override to change icons and labels.
	 */
	class MyTreeRenderer extends DefaultTreeCellRenderer {

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
			boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			return MDAProjectTreeView.this.getTreeCellRendererComponent(this, tree, value, sel, expanded, leaf, row, hasFocus);
		}
	}

	/**
	 * Placeholders get the virtual-node icon, the project root gets a fixed localized label in
	 * place of its name, and folders get a folder icon. Errors are only printed and the renderer
	 * is still returned, so painting continues past a bad node. The tooltip set here belongs to
	 * the view and is taken from the localized simple class name of the node's object.
	 */
	public DefaultTreeCellRenderer getTreeCellRendererComponent(DefaultTreeCellRenderer renderer, JTree tree,
		Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
		try {
			if (value == null) {
				return renderer;
			}

			if (value instanceof VirtualNode) {
				renderer.setIcon(GuiResource.getIcon(s_Icon_VirtualNode));
			} else if (value instanceof ProjectNode) {
				ProjectNode node = (ProjectNode) value;
				if (node.mo != null) {
					String sIcon = "";
					if (node.mo instanceof ProjectRoot) {
						sIcon = "dfc/mo_dimension_object.gif";
						renderer.setText(dfcutil.getString("MDA Project"));
					}

					if (node.mo instanceof ProjectFolder) {
						sIcon = "dfc/folder.png";
					}

					// 更改每个显示项的垂直高度
					renderer.setIcon(GuiResource.getIcon(sIcon));
					renderer.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));
					setToolTipText(dfcutil.getString(node.mo.getClass().getSimpleName()));
				}
			}
		} catch (Throwable err) {
			err.printStackTrace();
		}

		return renderer;
	}

	/**
	 * Builds the menu bar, popup, tree and listeners; called once from the constructor.
	 */
	public void jbInit() {
		Box mainBox = MBox.createVerticalBox();
		mainBox.add(MBox.createHBar(new Component[]{ jBtn_Menu, MBox.HGlue() }, 22));

		// Pop Menu
		jPop_Menu.add(jMItem_Refresh);
		jPop_Menu.add(jMItem_CreateFolder);
		jPop_Menu.add(jMItem_CreateProject);
		jPop_Menu.add(jMItem_Delete);
		jPop_Menu.add(jMItem_Modify);
		jPop_Menu.add(jMItem_Rename);
		jPop_Menu.addSeparator();
		jPop_Menu.add(jMItem_ExportData);
		jPop_Menu.add(jMItem_ImportData);
		
		// Left out of the visibility switching in OnRightClick, so it is shown for every
		// selection.
		jPop_Menu.add(jMItem_SingleClickExpand);

		jBtn_Menu.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				jPop_Menu.show(jBtn_Menu, 0, jBtn_Menu.getHeight());
			}
		});

		// 设置监听器
		jMItem_Refresh.addActionListener(this);
		jMItem_CreateFolder.addActionListener(this);
		jMItem_CreateProject.addActionListener(this);
		jMItem_Delete.addActionListener(this);
		jMItem_Modify.addActionListener(this);
		jMItem_ExportData.addActionListener(this);
		jMItem_ImportData.addActionListener(this);
		jMItem_Rename.addActionListener(this);
		jMItem_SingleClickExpand.addActionListener(this);
		// Pop Menu End

		// 树
		jTree.setRootVisible(false);
		JScrollPane jScr_Tree = new JScrollPane(jTree);
		mainBox.add(jScr_Tree);

		// Expansion drives lazy loading through treeExpanded.
		jTree.addTreeExpansionListener(this);
		jTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				OnTreeSelChange();
			}
		});
		jTree.setCellRenderer(new MyTreeRenderer());
		jTree.addMouseListener(new MouseAdapter() {

			public void mouseClicked(MouseEvent e) {
				// A click below the last row gives -1, which clears the selection so OnRightClick
				// sees no selected node and offers the top-level create and import actions.
				int selRow = jTree.getRowForLocation(e.getPoint().x, e.getPoint().y);
				if ( selRow < 0) {
					jTree.getSelectionModel().clearSelection();
				}
				
				// Modifier keys are excluded so shift and control clicks only change the
				// selection. The deferred call expands the selected path, not the clicked row.
				if (!e.isAltDown() && !e.isShiftDown() && !e.isControlDown() && e.getButton() == MouseEvent.BUTTON1
					&& e.getClickCount() == 1 && jMItem_SingleClickExpand.isSelected() && selRow >= 0) {
					// 	needs invokeLater for tree node to Selected Tree Path is correct.
					SwingUtilities.invokeLater(new Runnable() {

						public void run() {
							jTree.expandPath(jTree.getSelectionPath());
						}
					});
				}

				if (e.getButton() == MouseEvent.BUTTON3) {

					// Right-clicking inside an existing multi-selection keeps it, so delete and
					// export act on all selected nodes; right-clicking any other row replaces the
					// selection with that row alone.
					if (selRow >= 0){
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
							jTree.getSelectionModel().setSelectionPath(jTree.getPathForRow(selRow));
						}
					}

					OnRightClick(e);
				}

				// The first click of a double click already went through the single-click branch;
				// here the modify action opens for the selected node and the event is consumed.
				if (e.getClickCount() >= 2) {
					OnDoubleClickTreeNode();
					e.consume();
				}

			}
		});

		setLayout(new GridLayout(1, 1));
		this.add(mainBox);
	}

	public JTree getTree() {
		return jTree;
	}
	
	/**
	 * Rebuilds from the hidden root down.
	 */
	public void OnRefreshAll() throws Exception{
		this.reloadData(null);
	}

	/**
	 * Reloads only the selected node, or the root when nothing is selected, then reapplies the
	 * selection to the rebuilt nodes.
	 */
	public void OnRefresh()
		throws Exception {
		this.reloadData(this.getSelectedNode());
		updateSelectNodes();
	}
	
	/**
	 * SubClass can override this 
	 */
	public MDBase createEmptyRootMo() throws McValidationException{
		return new DSFolder();
	}

	/**
	 * The parent is the selected node or the root. A cancelled or empty name ends the method
	 * before any server call. The server's returned copy is put into the tree directly through
	 * GuiUtil, so it gets no placeholder child, and the parent is expanded one level so the new
	 * folder is visible.
	 */
	public void OnBtnCreateFolder()
		throws RemoteException, McException, Exception {

		//  get parent MO
		MDBase pMo = null;
		ProjectNode selNode = getSelectedNode();
		if (selNode == null) {
			selNode = _root;
		}

		if ((selNode != null) && (selNode.mo != null)) {
			pMo = (MDBase) selNode.mo;
		}

		String sNewName = JOptionPane.showInputDialog(this, dfcutil.getString("Input new name") + " : ");
		if (ToolUtilities.isStringEmpty(sNewName)) {
			return;
		}

		// 创建并保存目录
		ProjectFolder folder =  new ProjectFolder();		
		folder.setName(sNewName);
		folder.setPDN(pMo.getRDN());
		
		folder = (ProjectFolder)dfcutil.getDfcIntf().createMo(folder);
		/// add to tree
		GuiUtil.insertTreeNode(jTree, selNode, new ProjectNode(folder));
		GuiUtil.expandTree(jTree, selNode, 1);
	}

	/**
	 * Same flow as OnBtnCreateFolder, but creates a Project under the parent's RDN.
	 */
	public void OnBtnCreateJob()
		throws RemoteException, Exception {

		//  get parent MO
		MDBase pMo = null;
		ProjectNode selNode = getSelectedNode();
		if (selNode == null) {
			selNode = _root;
		}

		if ((selNode != null) && (selNode.mo != null)) {
			pMo = (MDBase) selNode.mo;
		}

		String sNewName = JOptionPane.showInputDialog(this, dfcutil.getString("Input new name") + " : ");
		if (ToolUtilities.isStringEmpty(sNewName)) {
			return;
		}

		// 创建并保存 Project
		Project job =  new Project();		
		job.setName(sNewName);
		job.setPDN(pMo.getRDN());
		
		job = (Project)dfcutil.getDfcIntf().createMo(job);
		/// add to tree
		GuiUtil.insertTreeNode(jTree, selNode, new ProjectNode(job));
		GuiUtil.expandTree(jTree, selNode, 1);
	}

	/**
	 * Every item is hidden first so no state carries over from the previous popup, and Refresh is
	 * always offered. With nothing selected, creating a project or folder and importing are
	 * offered; a folder allows creating, deleting, modifying and importing; a project allows
	 * deleting, modifying, renaming and exporting. Any other object type leaves only Refresh.
	 */
	public void OnRightClick(MouseEvent e) {
		ProjectNode selNode = getSelectedNode();

		jMItem_Refresh.setVisible(true);
		jMItem_Delete.setVisible(false);
		jMItem_Modify.setVisible(false);
		jMItem_Rename.setVisible(false);
		jMItem_CreateProject.setVisible(false);
		jMItem_CreateFolder.setVisible(false);
		jMItem_ExportData.setVisible(false);
		jMItem_ImportData.setVisible(false);
		
		if (selNode == null) {
			jMItem_CreateProject.setVisible(true);
			jMItem_CreateFolder.setVisible(true);
			jMItem_ImportData.setVisible(true);
		} else {
			if (selNode.mo instanceof ProjectFolder) {
				jMItem_CreateProject.setVisible(true);
				jMItem_CreateFolder.setVisible(true);
				jMItem_Delete.setVisible(true);
				jMItem_Modify.setVisible(true);
				jMItem_ImportData.setVisible(true);
			} else if(selNode.mo instanceof Project) {
				jMItem_Delete.setVisible(true);
				jMItem_Modify.setVisible(true);
				jMItem_Rename.setVisible(true);
				jMItem_ExportData.setVisible(true);
			}
		}

		
		jPop_Menu.show(jTree, e.getPoint().x + 1, e.getPoint().y + 1);
	}

	/**
	 * Only projects can be renamed here; any other type raises an error that actionPerformed
	 * shows. The project is re-read from the server before the name is set, so the update starts
	 * from the server's current state rather than the node's cached copy. The updated object
	 * replaces the node's mo and the node is repainted.
	 */
	public void OnRenameProject()
		throws RemoteException, Exception {
		
		ProjectNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null) {
			return;
		}
		
		if (!(selNode.mo instanceof Project)) {
			throw new RuntimeException("Failed to rename none-Project node");
		} else {
			Project pj = (Project)selNode.mo;			
			String sNewName = JOptionPane.showInputDialog(this, dfcutil.getString("Input new name") + " : ", pj.getName());
			// Cancel, empty input or an unchanged name returns without contacting the server.
			if (ToolUtilities.isStringEmpty(sNewName) || ToolUtilities.isStringEqual(sNewName, pj.getName())) {
				return;
			}
			
			pj = (Project)dfcutil.getDfcIntf().getMo(pj.getRDN());
			pj.setName(sNewName);
			selNode.mo = (Project)dfcutil.getDfcIntf().updateMo(pj);
			GuiUtil.refreshTreeNode(jTree, selNode);
			return;
		}
	}
	
	/**
	 * Folders are renamed in place. Projects are not edited here but passed in an asynchronous GUI
	 * event to the listeners for project modification. The finally block restores the cursor on
	 * every path, including the early returns.
	 */
	public void OnBtnModify()
		throws RemoteException, McException, Exception {
		
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			ProjectNode selNode = getSelectedNode();
			if (selNode == null || selNode.mo == null) {
				return;
			}
			
			if (selNode.mo instanceof ProjectFolder) {
				ProjectFolder newFolder = (ProjectFolder)modifyFolder(selNode);
				if (newFolder == null) {
					return;
				}
				
				selNode.mo = newFolder;
				GuiUtil.updateTreeNode(jTree, selNode);
			} else if (selNode.mo instanceof Project) {
				dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MDA_PROJECT_MODIFY_PROJECT, new Object[]{(Project)selNode.mo}));
			}
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	/**
	 * Returns null when the user cancels or keeps the same name. The rename is applied to a clone,
	 * so the node's current object is not the one changed if updateMo throws.
	 */
	public MDBase modifyFolder(ProjectNode selNode)
	throws RemoteException, McException, Exception {
		ProjectFolder folder =  (ProjectFolder)selNode.mo;
		String sNewName = JOptionPane.showInputDialog(this, dfcutil.getString("Input new name") + " : ", folder.getName());
		if (ToolUtilities.isStringEmpty(sNewName) || ToolUtilities.isStringEqual(sNewName, folder.getName())) {
			return null;
		}		
		
		ProjectFolder newFolder = (ProjectFolder)folder.clone();
		newFolder.setName(sNewName);
		newFolder =  (ProjectFolder) dfcutil.getDfcIntf().updateMo( newFolder);
		return newFolder;
	}
	
	 // 判断节点是否为叶子节点 (Project)
	 protected boolean isNodeLeaf(ProjectNode selNode){
		 // Decides in insertNode whether a placeholder child is added; only nodes holding a
		 // Project count as leaves.
		 if(selNode!=null && selNode.mo!=null &&
				 selNode.mo instanceof Project){
			 return true;
		 } else {
			 return false;
		 }
	 }

	/**
	 * Asks once for all selected nodes; 0 is the Yes answer. Each node is deleted on the server
	 * and removed from the tree on its own, so one failure does not stop the rest, and all
	 * failures are collected and shown together after the loop.
	 */
	public void OnBtnDelete() {
		List<ProjectNode> selNodes = getSelectedNodes();
		if (selNodes == null || selNodes.isEmpty()) {
			return;
		}		
		
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure want to delete all these MOs and their children?"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION)) {
			return;			
		}
		
		MultipleException multiException = null;
		for (int i = 0; i < selNodes.size(); i++) {
			ProjectNode node = selNodes.get(i);
			try {
				// The parent is captured first because removeFromParent clears it, and the parent
				// is the node that must be refreshed.
				TreeNode parent = node.getParent();
				dfcutil.getDfcIntf().deleteTmpFlow(node.mo.getRDN());
				node.removeFromParent();
				GuiUtil.updateTreeNode(jTree, parent);
			} catch (Throwable exp) {
				if (multiException  == null) {
					multiException = new MultipleException();
				}
				multiException.addException(exp);
			}
		}
		
		if (multiException != null) {
			DetailErrorMsg.showError(multiException);
		}
	}

	/**
	 * Errors are shown to the user here because the mouse listener cannot pass checked exceptions
	 * on.
	 */
	public void OnDoubleClickTreeNode() {
		try {
			OnBtnModify();
		} catch (Exception exp) {
			DetailErrorMsg.showError(exp);
		}
	}

	public void reloadData(ProjectNode rootNode) throws Exception {
		reloadData(rootNode, true);	
	}

	/**
	 * Returns the last node of the first selected path, or null when nothing is selected; any
	 * failure, such as a selected node that is not a ProjectNode, also yields null.
	 */
	public ProjectNode getSelectedNode() {

		try {
			return (jTree.getSelectionPath() == null ? null
				: (ProjectNode) jTree.getSelectionPath().getLastPathComponent());
		} catch (Throwable exp) {
			return null;
		}
	}
	
	/**
	 * Returns null rather than an empty list on any failure. With no selection getSelectionPaths
	 * returns null, so the loop throws and the result is null.
	 */
	public List<ProjectNode> getSelectedNodes() {
		try {
			List lstReturn = new ArrayList();
			TreePath[] paths = jTree.getSelectionPaths();
			for(int i = 0; i < paths.length; i++) {
				lstReturn.add((ProjectNode) paths[i].getLastPathComponent());
			}
			
			return lstReturn;
		} catch (Throwable exp) {
			return null;
		} 
	}

	/**
	 * Reads the selected nodes, clears the selection, and rebuilds each TreePath from the node's
	 * current getPath, so the selection follows nodes whose place in the tree has changed.
	 */
	public void updateSelectNodes() {
		List<ProjectNode> lstSelNodes = getSelectedNodes();
		jTree.setSelectionPath(null);
		if (lstSelNodes != null && !lstSelNodes.isEmpty()) {
			jTree.setSelectionPath(null);
			TreePath[] paths = new TreePath[lstSelNodes.size()];
			for (int i = 0; i < lstSelNodes.size(); i++) {
				TreePath path = new TreePath(lstSelNodes.get(i).getPath());
				paths[i] = path;
			}
			
			jTree.setSelectionPaths(paths);
		}
	}

	/**
	 * With blReloadChild set, all children are dropped and the node's direct children are fetched
	 * and inserted again, each non-leaf with a fresh placeholder; deeper levels load on expansion.
	 * Otherwise only the node's own object is re-read, and the node is detached when the server no
	 * longer returns it. The finally block repaints the node and expands it one level even after
	 * an early return, so with blReloadChild set and no connection info the node is shown empty.
	 */
	public void reloadData(ProjectNode rootNode, boolean blReloadChild)
		throws Exception {

		if (rootNode == null) {
			rootNode = _root;
		}

		try {
			if (blReloadChild) {
				rootNode.removeAllChildren(); // remove all children

				// get root Mo
				String sRootMoId = null;
				if ((rootNode.mo != null) && (rootNode.mo.getRDN() != null)) {
					sRootMoId = rootNode.mo.getRDN();
				}

				if (!dfcutil.isInitConnectInfo()) {
					return;
				}

				List lstMos = getChlidList(rootNode.mo);

				Iterator it = lstMos.iterator();
				while (it.hasNext()) {
					MDBase mo = (MDBase) it.next();

					insertNode(rootNode, mo);
				}

			} else {
				//  Just reset data
				if (!dfcutil.isInitConnectInfo()) {
					return;
				}
				if (rootNode.mo != null) {
					rootNode.mo = (PhysicalBase) dfcutil.getDfcIntf().getMo(rootNode.mo.getRDN());
					if (rootNode.mo == null) {
						rootNode.removeFromParent();
					}
				}
			}
		} finally {
			GuiUtil.updateTreeNode(jTree, rootNode);
			GuiUtil.expandTree(jTree, rootNode, 1);
		}
	}
	
	public void loadChildNode(ProjectNode root) {
		loadChildNode(root, 0);
	}
	
	/**
	 * The work is queued on the event thread, so callers return before the children exist.
	 * Existing children are removed one at a time through GuiUtil, the selection is reapplied, the
	 * fresh child list is inserted, and the node is expanded with expansion events ignored so
	 * treeExpanded does not start another load. Errors are only printed.
	 */
	public void loadChildNode(ProjectNode root, int iStartPos){
		if (root == null ) { root = _root;}
		
		SwingUtilities.invokeLater(new ToolUtilities.USRunnable(
				new Object[]{ root}) {
				
			public void run() {
				ProjectNode root = (ProjectNode)this.getParam(0);	
				setCursor(new Cursor(Cursor.WAIT_CURSOR));
		        try{
					//first clean child nodes
					while(root.getChildCount() > 0) {
						GuiUtil.removeTreeNode(jTree, root, 0);
					}	
					
					//fresh tree to recalculate which nodes should be in selected state
					updateSelectNodes();
					
					List<MDBase> lstChild = getChlidList(root.mo);	
					if(lstChild != null) {
						Iterator<MDBase> it = lstChild.iterator();
						while(it.hasNext()){
							MDBase child = it.next();
							insertNode(root, child);
						}
					}
					expandQuietly(root);
		        } catch(Throwable exp){
					exp.printStackTrace();
		        } finally {
					setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		        }
			}	
		});	
	}

	/**
	 * A null object, or one with an empty RDN, yields a one-element list holding the project root;
	 * otherwise the result is the server's child list for that RDN.
	 */
	public List getChlidList(ManagedData pMo)
		throws RemoteException, McValidationException, McException, Exception {
		
		List lst = new ArrayList();
		if (pMo == null || ToolUtilities.isStringEmpty(pMo.getRDN())) {			
			lst.add(dfcutil.getDfcIntf().getProjectRoot());
		} else {
			
			lst = dfcutil.getDfcIntf().getChildMos(pMo.getRDN());	
		}
		
		return lst;
	}

	/**
	 * Placeholder child with a null object; its presence as first child tells treeExpanded that
	 * the parent's real children have not been fetched.
	 */
	public static class VirtualNode extends ProjectNode {

		public VirtualNode(PhysicalBase mo) {
			super(mo);
		}
	}
	
	/**
	 * Finds the parent by PDN anywhere in the tree; an empty or blank PDN puts the object under
	 * the root. When the parent is not loaded, a recursive call fetches and inserts it first, then
	 * expands it. Example: C has parent B, B is missing, and B's parent A is in the tree; B is
	 * fetched and put under A, then C is inserted under B.
	 */
	public  ProjectNode insertMO(PhysicalBase mo)
		throws Exception {
		
		ProjectNode pNode = null;
		if( mo.getPDN() != null && !mo.getPDN().trim().equals("")) {
		    pNode = findNodeByMoId(null, mo.getPDN());
		} else {
			pNode = _root;
		}
		
		if (pNode == null ) {
			PhysicalBase pMo = (PhysicalBase) dfcutil.getDfcIntf().getMo(mo.getPDN());
			pNode = insertMO(pMo);
			jTree.expandPath(new TreePath( pNode.getPath()));
		}
		return insertNode(pNode, mo);
	}
	
	/**
	 * Searches only the subtree under root and returns the existing node instead of adding a
	 * second one with the same RDN. Non-leaf nodes get a placeholder child so they can be expanded
	 * and loaded later.
	 */
	public ProjectNode insertNode(ProjectNode root, MDBase mo) {
		
		ProjectNode existNode = this.findNodeByMoId(root, mo.getRDN());
		if (existNode != null) {
			return existNode;
		}
		
		if (root == null) {
			root = _root;
		}

		ProjectNode treeNode = new ProjectNode(mo);
		GuiUtil.insertTreeNode(jTree, root, treeNode);

		if (!isNodeLeaf(treeNode)) {
			VirtualNode vNode = new VirtualNode(null);
			GuiUtil.insertTreeNode(jTree, treeNode, vNode);
		}

		return treeNode;
	}

	/**
	 * Selection hook with an empty body; a subclass can override it to react to selection changes.
	 */
	public void OnTreeSelChange() {

	}
	
	/**
	 * Depth-first, pre-order search that checks the given node before its children and returns the
	 * first ProjectNode whose object's RDN compares equal. Placeholders have no object and never
	 * match. A null root means the whole tree.
	 */
	public ProjectNode findNodeByMoId (TreeNode root, String sMoID) {
		if (root == null) {
			root = _root;
		}
		
		
		if (root instanceof ProjectNode && ((ProjectNode)root).mo != null && ToolUtilities.compareString(((ProjectNode)root).mo.getRDN(), sMoID) == 0) {
			return (ProjectNode)root;
 	   }
		
		// 递归调用
		int iSize = root.getChildCount();
		for(int i = 0; i< iSize; i++) {
			TreeNode node = root.getChildAt(i);
			if (node != null && node instanceof ProjectNode) {
				ProjectNode moNode = findNodeByMoId(node, sMoID);
				if (moNode != null) {
					return moNode;
				}
			}
		}		
 
		return null;
	}	

	/**
	 * Looks in the loaded tree first; if the node is absent, fetches the object by ID and inserts
	 * it, with any missing ancestors, through insertMO. Returns null when the server has no such
	 * object or any exception occurs.
	 */
	public ProjectNode findNodeFromServer(TreeNode root, String sMoID)  {
		ProjectNode existNode = findNodeByMoId(root, sMoID);
		if (existNode != null) {
			return existNode;
		}
		
		try {
			PhysicalBase mo = (PhysicalBase) dfcutil.getDfcIntf().getMo(sMoID);
			if (mo == null) {
				return existNode;
			}
			
			ProjectNode newNode = this.insertMO(mo);
			return newNode;
		} catch (Exception exp) {
			exp.printStackTrace();			
			return null;
		}	
	} 

	/**
	 * Single dispatcher for the popup items, chosen by identity of the event source. Any failure
	 * from a handler is shown in an error dialog, and the wait cursor is reset in finally.
	 */
	public void actionPerformed(ActionEvent e) {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			if (e.getSource() == jMItem_Refresh) {
				OnRefresh();
			} else if (e.getSource() == jMItem_CreateFolder) {
				OnBtnCreateFolder();
			} else if (e.getSource() == jMItem_CreateProject) {
				OnBtnCreateJob();
			} else if (e.getSource() == jMItem_Delete) {
				OnBtnDelete();
			} else if (e.getSource() == jMItem_Modify) {
				OnBtnModify();
			} else if (e.getSource() == jMItem_Rename) {
				OnRenameProject();
			} else if (e.getSource() == jMItem_ExportData) {
				OnBtnDump();
			} else if (e.getSource() == jMItem_ImportData) {
				OnBtnImport();
			}
		} catch (Throwable exp) {
			DetailErrorMsg.showError(exp);
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	/**
	 * Sets the flag so expansions caused by this programmatic expand are ignored by treeExpanded;
	 * finally clears it even if expansion fails.
	 */
	protected void expandQuietly(ProjectNode node){
		blIgnorExpandEvent = true;
		try {
			GuiUtil.expandTree(jTree, node, 0);  
		} finally {
			blIgnorExpandEvent = false;
		}
	}

	/**
	 * True only while expandQuietly runs.
	 */
	private boolean blIgnorExpandEvent = false;
	// begin : expand Listener
	public void treeExpanded(TreeExpansionEvent event) {
		if (blIgnorExpandEvent) {
			return;		
		}
		
		/**
		 * if the desired nodes is already loaded, Just expand the tree;
		 * If the desired nodes is NOT yet loaded, do load, until the nodes is loaded
		 */
		TreePath path = event.getPath();
		if (path == null) {
			return;
		}

		Object obj = path.getLastPathComponent();
		if (obj == null || !(obj instanceof ProjectNode)) {
			return;
		}

		ProjectNode node = (ProjectNode) obj;
		MDBase mo = node.mo;
		// Only a node whose first child is the placeholder has unloaded children; loaded nodes
		// just expand normally. The placeholder is removed first, and the expandPath call runs
		// before the queued loadChildNode work fills the node.
		if (node.getChildCount() >= 1 && ((node.getChildAt(0)) instanceof VirtualNode)) {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try{
				VirtualNode vNode = (VirtualNode)node.getChildAt(0);
				GuiUtil.removeTreeNode(jTree, vNode);
				loadChildNode(node);
				
				jTree.expandPath(new TreePath(node.getPath()));
			} finally {
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	public void treeCollapsed(TreeExpansionEvent event) {
	}

	// end : expand Listener

	public void OnShowThis(DockableState newState) {
		// Each time the dock view is shown, the selected node, or the root, is reloaded; errors
		// are shown instead of thrown.
		super.OnShowThis(newState);
		try {
			OnRefresh();
		} catch (Throwable exp) {
			DetailErrorMsg.showError(exp);
		}
	}
	
	/**
	 * Static, so shared by every instance; OnBtnImport sets it to the chosen file's folder.
	 */
	static File _exportFolder = null;
	/**
	 * Fresh copies of the selected Project objects are read from the server, and selected folders
	 * are ignored. With nothing to export, an error is shown and the method stops. A default file
	 * name taken from the node's name is offered only when exactly one node is selected. The
	 * chosen file receives the dump as UTF-8 text.
	 */
	public  void OnBtnDump()
	throws Exception{
		List<ManagedData> selProjects = new ArrayList<ManagedData>();
		List<ProjectNode> selNodes =  this.getSelectedNodes();
		for (ProjectNode selNode : selNodes) {
			 if (selNode.mo instanceof Project) {
				 selProjects.add(dfcutil.getDfcIntf().getMo(selNode.mo.getRDN()));	
			 }
		}
		
		if (ToolUtilities.isCollectionEmpty(selProjects)) {
			JOptionPane.showMessageDialog(this, dfcutil.getString("Please select project to export") + "!", dfcutil.getString("Error"), JOptionPane.ERROR_MESSAGE);		
			return;			
		} 
		
	
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		if (selNodes.size() == 1) {
			flChsr.setSelectedFile(new File(selNodes.get(0).mo.getName()));
		}		
				
		// 0 is JFileChooser.APPROVE_OPTION; cancel or error ends the export.
		if( 0 != flChsr.showOpenDialog(this )){
			return;
		}
		
		
		File _exportFile = flChsr.getSelectedFile();
		String sFileContent = dfcutil.getDfcIntf().dumpDatasToString(selProjects, "UTF-8", true);
		ToolUtilities.createFile(_exportFile.getAbsolutePath(), sFileContent, "UTF-8");
	}
	
	/**
	 * The chosen file's folder becomes the last-used folder for later file choosers. The file's
	 * bytes are restored as objects using the Project class name and then pasted under the current
	 * selection.
	 */
	public void OnBtnImport()
	throws RemoteException, Exception{
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);		
				
		if( 0 != flChsr.showOpenDialog(this )){
			return;
		}
		
		File localFile = flChsr.getSelectedFile();
		if(null == localFile ){
			return;
		}
		_exportFolder = new File(ToolUtilities.getDirectory(localFile.getAbsolutePath()));
		GuiUtil.setLastFolder(_exportFolder);
		byte[] fileContent= ToolUtilities.readFile(localFile.getAbsolutePath());
		List<ManagedData> lstMOs = dfcutil.getDfcIntf().restoreDatasFromString( MDUtil.getClassNameForMo(	Project.class), fileContent,false );
		pasteMOs(lstMOs);
	}
	
	/**
	 * The target is the selected node or the root, and nothing is created when the target holds a
	 * Project. Only Project objects from the list are created, each given the target's RDN as
	 * parent and created on its own, with failures collected and shown together. The whole tree is
	 * refreshed in finally, even when every create failed.
	 */
	public void pasteMOs(List<ManagedData> mos)
	throws Exception{
		if(ToolUtilities.isCollectionEmpty(mos)){
			return;
		}
		
		ProjectNode selNode = this.getSelectedNode();
		if(selNode == null) { selNode = _root; }
		if ( selNode != null && !(selNode.mo instanceof Project)) {
			try{
				
				MultipleException mulExp = new MultipleException(dfcutil.getString("Some error in import data"));
				for (ManagedData mo : mos) {
					if (!(mo instanceof Project)) {
						continue;
					}
					try{
						mo.setPDN(selNode.mo.getRDN());
						dfcutil.getDfcIntf().createMo(mo);
					} catch(Throwable exp){
						mulExp.addException(exp);
					}
				}
				
				if(mulExp.hasChildException()){
					DetailErrorMsg.showError(this, mulExp);
				}
			} finally{
				this.OnRefreshAll();
			}
		}
	}
	
	/**
	 * Registers a listener bound to this view that rebuilds the whole tree whenever the refresh
	 * event for this tree is fired; errors are printed and the handler returns false.
	 */
	public void initGuiEventLsnr() {
		super.initGuiEventLsnr();
		
		dfcutil.addListener(AllGuiEvents.REFRESH_CORE_JOB_TREE_VIEW, new GuiEventListener() {			
			public Component getBindComponent() {
				return MDAProjectTreeView.this;
			}

			public boolean handleEvent(GuiEvent evt) {
				try {
					MDAProjectTreeView.this.OnRefreshAll();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
				
				return false;
			}
		});
	}
}
// end of class
