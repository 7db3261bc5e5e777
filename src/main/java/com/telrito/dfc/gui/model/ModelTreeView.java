/*
 * Shows models and folders as a lazily loaded Swing tree, fetching each level's children from the
 * interface returned by dfcutil.getDfcIntf(). Every non-model node gets a VirtualNode placeholder
 * child so it shows an expand handle, and treeExpanded swaps that placeholder for the real
 * children through loadChildNode. Popup menu items route through actionPerformed to handlers that
 * call the server and then rebuild the tree with reloadData, which records expanded node RDNs
 * first and re-expands them afterwards. Selection changes are broadcast as GUI events carrying the
 * selected model's RDN and object. The blIgnorExpandEvent flag, set by expandQuietly, keeps
 * programmatic expansion from starting another load.
 */
package com.telrito.dfc.gui.model;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.DataStructure.FTPConfig;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.ModelFolderSelectView;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.PhysicalTreeView;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.DockableState;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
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

import jftpclient.JFtpClient;
import jftpclient.JFtpNetworkInterface;

import modeldef.com.telrito.dfc.mda.PIMFolder;

/**
 * Acts as the ActionListener for every popup menu item and as the TreeExpansionListener that
 * drives lazy loading; isModelVisible and getTreeCellRendererComponent are public hooks that
 * decide which models appear and how rows look.
 */
public class ModelTreeView extends DFCBaseDockView implements ActionListener, TreeExpansionListener {
	private static final long serialVersionUID = -1644694305436490515L;
	/**
	 * Icon file name for placeholder nodes; the renderer also gives it to every ModelNode as a
	 * starting icon before picking a root, model or folder icon.
	 */
	public static final String s_Icon_VirtualNode = "virtual_node.gif";

	public JButton jBtn_Menu = new JButton(dfcutil.getString("Menu"), GuiResource.getIcon("menu_16.png"));

	public JPopupMenu jPop_Menu = new JPopupMenu();

	public JMenuItem jMItem_Refresh = new JMenuItem(dfcutil.getString("Refresh"), GuiResource.getIcon("refresh.png"));

	public JMenuItem jMItem_Create = new JMenuItem(dfcutil.getString("Create"), GuiResource.getIcon("add.gif"));

	public JMenuItem jMItem_CreateFolder = new JMenuItem(dfcutil.getString("Create Folder"),
		GuiResource.getIcon("new_folder.png"));
	public JMenuItem jMItem_MoveTo = new JMenuItem(dfcutil.getString("Move To Folder"),
		GuiResource.getIcon("dfc/move_to_folder.png"));
	public JMenuItem jMItem_Delete = new JMenuItem(dfcutil.getString("Delete"), GuiResource.getIcon("remove.png"));
	public JMenuItem jMItem_Modify = new JMenuItem(dfcutil.getString("Modify"), GuiResource.getIcon("modify.png"));
	public JMenuItem jMItem_Move = new JMenuItem(dfcutil.getString("Move"),
		GuiResource.getIcon("dfc/move_folder.gif"));
	public JMenuItem jMItem_ShowData = new JMenuItem(dfcutil.getString("View Data"), GuiResource.getIcon("dfc/mo_small.png"));
	public JMenuItem jMItem_ExportModel = new JMenuItem(dfcutil.getString("Export Model"), GuiResource.getIcon("export_16.png"));
	public JMenuItem jMItem_ImportModel = new JMenuItem(dfcutil.getString("Import Model"), GuiResource.getIcon("import_16.png"));
	public JMenuItem jMItem_ExportExcel = new JMenuItem(dfcutil.getString("Export PSM Excel"),
		GuiResource.getIcon("dfc/exportExcel.png"));
	public JMenuItem jMItem_ImportExcel = new JMenuItem(dfcutil.getString("Import PSM Excel"),
		GuiResource.getIcon("dfc/importExcel.png"));
	public JMenuItem jMItem_ExportFolder = new JMenuItem(dfcutil.getString("Export All Folders"),
		GuiResource.getIcon("dfc/export_folder.png"));
	public JMenuItem jMItem_ImportFolders = new JMenuItem(dfcutil.getString("Import Folders"),
		GuiResource.getIcon("dfc/import_folder.png"));

	/**
	 * Starts selected; the tree mouse listener reads it on each click to decide whether a plain
	 * single left click expands the clicked row.
	 */
	public JCheckBoxMenuItem jMItem_SingleClickExpand = new JCheckBoxMenuItem(dfcutil.getString("Single Click Expand"), true);

	/**
	 * When checked, rows show getName with getNameText as tooltip; when unchecked the two are
	 * swapped. Toggling it repaints the tree through updateUI.
	 */
	public JCheckBox jChk_ShowNameOrLabel = new JCheckBox(dfcutil.getString("Show Name or Lable"));
	/**
	 * Static file filters shared by every instance of the view: XML for model dumps, xls/xlsx for
	 * Excel files and a folder type for folder import.
	 */
	public static MdaFileFilter pimFilter = new MdaFileFilter("xml");
	public static MdaFileFilter psmFilter = new MdaFileFilter("xls", "xlsx");
	public static MdaFileFilter pimFolderFilter = new MdaFileFilter("folder");

	/**
	 * Paging strip for a node flagged multi-page: it shows current page over page count in pages
	 * of MAX_COUNT_PAGE children, and each button computes a start offset and passes it to
	 * loadChildNode for that node.
	 */
	class MultiPagePanel extends JPanel {
		public static final int MAX_COUNT_PAGE = 20;
		public JTextField jLab_Text = new JTextField();
		public JButton jBtn_NextPage = new JButton(GuiResource.getIcon("next.gif"));
		public JButton jBtn_PrevPage = new JButton(GuiResource.getIcon("pre.gif"));
		public JButton jBtn_FirstPage = new JButton(GuiResource.getIcon("first.gif"));
		public JButton jBtn_EndPage = new JButton(GuiResource.getIcon("last.gif"));
		/**
		 * Set by showMoNode; every button handler dereferences it, so the panel needs a node
		 * before any button is pressed, which showMultiPage arranges by making the panel visible
		 * only together with showMoNode.
		 */
		ModelNode moNode = null;

		public ModelNode getMoNode() {
			return moNode;
		}

		public void showMoNode(ModelNode moNode) {
			this.moNode = moNode;
			// Pages are 1-based: with 45 children there are 45/20+1 = 3 pages, and a current
			// offset of 20 shows as 20/20+1 = 2, giving the text 2/3.
			int iPageNum = (moNode.getChildMoCount() / MAX_COUNT_PAGE + 1);
			int iCurPage = (moNode.getCurrentPos() / MAX_COUNT_PAGE + 1);
			jLab_Text.setText(iCurPage + "/" + iPageNum);
			jLab_Text.setToolTipText(iCurPage + "/" + iPageNum);
		}

		public MultiPagePanel() {
			setLayout(new GridLayout(1, 1));
			jLab_Text.setEditable(false);
			jLab_Text.setBackground(Color.white);
			jLab_Text.setHorizontalAlignment(JTextField.CENTER);
			JToolBar toolBar = MBox.createToolBar(22,
				new Component[] { jBtn_FirstPage, jBtn_PrevPage, jLab_Text, jBtn_NextPage, jBtn_EndPage });
			add(toolBar);
			jBtn_NextPage.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The last page starts at (count/20)*20 and the next offset is clamped to it:
					// 45 children at offset 20 give min(40, 40) = 40; at offset 40 they give
					// min(40, 60) = 40, equal to the current offset, so nothing reloads.
					int iPageNum = (moNode.getChildMoCount() / MAX_COUNT_PAGE);
					int iPos = Math.min(iPageNum * MAX_COUNT_PAGE, moNode.getCurrentPos() + MAX_COUNT_PAGE);
					if (iPos == moNode.getCurrentPos())
						return;
					loadChildNode(moNode, iPos);
				}
			});
			jBtn_PrevPage.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// Clamped at zero, e.g. offset 10 gives max(0, -10) = 0; when already at 0 the
					// handler returns without reloading.
					int iPos = Math.max(0, moNode.getCurrentPos() - MAX_COUNT_PAGE);
					if (iPos == moNode.getCurrentPos())
						return;
					loadChildNode(moNode, iPos);
				}
			});
			jBtn_FirstPage.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					int iPos = 0;
					if (iPos == moNode.getCurrentPos())
						return;
					loadChildNode(moNode, iPos);
				}
			});
			// Unlike the other three buttons this one reacts to a mouse press through a
			// MouseListener instead of an action event, so activating the button from the keyboard
			// does not run it.
			jBtn_EndPage.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					int iPageNum = (moNode.getChildMoCount() / MAX_COUNT_PAGE);
					// Jumps to the last page start: 45 children give 45/20*20 = 40.
					int iPos = iPageNum * MAX_COUNT_PAGE;
					if (iPos == moNode.getCurrentPos())
						return;
					loadChildNode(moNode, iPos);
				}
			});
		}
	}

	/**
	 * Reloads the children starting from the first offset.
	 */
	public void loadChildNode(ModelNode root) {
		loadChildNode(root, 0);
	}

	/**
	 * Rebuilds root's children from the server: removes every existing child, asks getChlidList
	 * for the children of root's RDN and inserts each through insertNode, which skips duplicates
	 * and hidden models and gives non-model nodes a placeholder. A null root means the tree's root
	 * node. Loading errors are only printed, and the wait cursor is restored in finally even when
	 * removal throws.
	 */
	public void loadChildNode(ModelNode root, int iStartPos) {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			if (root == null)
				root = getRootNode();

			// Removes index 0 until none remain, so the loop works whatever the starting child
			// count.
			while (root.getChildCount() > 0)
				GuiUtil.removeTreeNode(jTree, root, 0);

			// The root's data object reports a null RDN, so for the root this stays null and
			// getChlidList passes null to the server.
			String sRootMoId = null;
			if (root.mo != null && root.mo.getRDN() != null)
				sRootMoId = root.mo.getRDN();

			try {
				// Re-applies the current selection paths before new children are inserted.
				updateSelectNodes();
				List<ManagedData> lstChild = getChlidList(sRootMoId);
				if (lstChild != null) {
					for (Iterator<ManagedData> it = lstChild.iterator(); it.hasNext();) {
						ManagedData child = it.next();
						insertNode(root, child);
					}
				}
				// Expanded with the listener muted so this expansion does not re-enter
				// treeExpanded and start another load.
				expandQuietly(root);

			} catch (Throwable exp) {
				exp.printStackTrace();
			}

		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Tree node wrapping one server object in the public mo field; mo is null for placeholders and
	 * for a root that failed to build. The paging fields are read by MultiPagePanel and
	 * showMultiPage.
	 */
	public static class ModelNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = -8732222787733691256L;
		public ManagedData mo;
		protected boolean multiPage = false;
		protected int currentPos = 0;
		protected int childMoCount = 0;

		public ModelNode(ManagedData node) {
			this.mo = node;
		}

		/**
		 * Null when there is no data object; the root's VMO_ROOT also yields null.
		 */
		public String getMoID() {
			return mo == null ? null : mo.getRDN();
		}

		@Override
		public String toString() {
			// Default tree text is the object's name, or empty without one; the custom renderer
			// overrides it for root, model and folder rows.
			return getNodeText(mo);
		}

		public boolean isMultiPage() {
			return multiPage;
		}

		public void setMultiPage(boolean multiPage) {
			this.multiPage = multiPage;
		}

		public int getCurrentPos() {
			return currentPos;
		}

		public void setCurrentPos(int currentPos) {
			this.currentPos = currentPos;
		}

		public int getChildMoCount() {
			return childMoCount;
		}

		public void setChildMoCount(int childMoCount) {
			this.childMoCount = childMoCount;
		}
	}

	public static String getNodeText(ManagedData mo) {
		if (mo == null)
			return "";
		return mo.getName();
	}

	/**
	 * Built lazily by getRootNode. Its explicit null initializer must stay above jTree: field
	 * initializers run in textual order and jTree's initializer calls getRootNode, so an
	 * initializer placed after it would reset the freshly built root to null.
	 */
	ModelNode _root = null;

	protected JTree jTree = new JTree(getRootNode());

	/**
	 * Hidden by jbInit and shown by showMultiPage only for multi-page nodes.
	 */
	MultiPagePanel jMultiPage = new MultiPagePanel();

	/**
	 * Data object for the hidden root; its null RDN makes root queries pass null to the server and
	 * makes getMoID and getExpandedNodes report null for the root.
	 */
	class VMO_ROOT extends PhysicalTreeView.VMO {

		public VMO_ROOT() throws McValidationException {
			super("");

		}

		@Override
		public String getRDN() {
			return null;
		}
	}

	/**
	 * Builds the root once; if VMO_ROOT construction throws, the error is shown and a root with
	 * null data is used instead, which the renderer and isValidFolderNode still recognise by
	 * identity.
	 */
	public ModelNode getRootNode() {
		if (_root == null)
			try {
				_root = new ModelNode(new VMO_ROOT());
			} catch (Exception exp) {
				DetailErrorMsg.showError(this, exp);
				_root = new ModelNode(null);
			}
		return _root;
	}

	public ModelTreeView() {
		// 初始化dock名称
		getDockKey().setName(dfcutil.getString("Model Tree View"));
		jbInit();
	}

	/**
	 * Lets DefaultTreeCellRenderer set text, colours and selection state first, then hands the
	 * configured label to the view's method for icon and text overrides.
	 */
	class MyTreeRenderer extends DefaultTreeCellRenderer {
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf,
			int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			return ModelTreeView.this.getTreeCellRendererComponent(this, tree, value, sel, expanded, leaf, row, hasFocus);
		}
	}

	/**
	 * Chooses icon and text by node kind. The VirtualNode test must come first because VirtualNode
	 * is also a ModelNode; any other ModelNode starts with the placeholder icon, then the root
	 * gets a folder icon and localized title, a model gets its own icon with name or label text,
	 * and a folder gets a folder icon with its name. Exceptions are printed and the label is
	 * returned as configured so far.
	 */
	public DefaultTreeCellRenderer getTreeCellRendererComponent(DefaultTreeCellRenderer renderer, JTree tree, Object value,
		boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

		try {
			if (value != null) {
				if (value instanceof VirtualNode) {
					renderer.setIcon(GuiResource.getIcon(s_Icon_VirtualNode));

				} else if (value instanceof ModelNode) {
					ModelNode node = (ModelNode) value;
					renderer.setIcon(GuiResource.getIcon(s_Icon_VirtualNode));
					// Tested before the model and folder cases because the root also passes
					// isValidFolderNode.
					if (node.equals(getRootNode())) {
						renderer.setIcon(GuiResource.getIcon("dfc/folder_16.png"));
						renderer.setText(dfcutil.getString("Root Folder"));
					} else if (isValidModelNode(node)) {
						Model model = (Model) node.mo;
						renderer.setIcon(GuiResource.getIcon(SvGuiUtil.getPimIcon(model)));
						if (jChk_ShowNameOrLabel.isSelected()) {
							renderer.setText(node.mo.getName());
							this.setToolTipText(model.getNameText());
						} else {
							renderer.setText(model.getNameText());
							this.setToolTipText(node.mo.getName());
						}
					} else if (isValidFolderNode(node)) {
						renderer.setIcon(GuiResource.getIcon("dfc/folder_16.png"));
						renderer.setText(node.mo.getName());
					}
				}
			}
		} catch (Throwable err) {
			err.printStackTrace();
		}
		return renderer;
	}

	/**
	 * 外部代码调用此接口来设置选择的Model，在后台线程中把选中和滚动交给AWT线程执行。
	 * 
	 * @param node
	 */
	public void fireSelectMoNode(final ModelNode node) {
		// Null nodes are ignored. The new thread only queues the work; selection and scrolling run
		// later on the event dispatch thread, so the caller returns before the selection has
		// changed.
		if (node == null)
			return;

		Runnable runnable = new ToolUtilities.USRunnable(new Object[] { node, jTree }) {
			@Override
			public void run() {
				SwingUtilities.invokeLater(new ToolUtilities.USRunnable(getParams()) {
					@Override
					public void run() {
						ModelNode moNode = (ModelNode) getParam(0);
						JTree jTree = (JTree) getParam(1);
						TreePath path = new TreePath(moNode.getPath());
						jTree.setSelectionPath(path);
						jTree.scrollPathToVisible(path);
					}
				});
			}
		};
		new Thread(runnable).start();
	}

	/**
	 * Looks the node up, loading it and any missing parents from the server when needed, and does
	 * nothing when it cannot be found or is already the selected node object.
	 */
	public void selectMoNode(String sMoID) {
		ModelNode moNode = findNodeFromServer(null, sMoID);
		if (moNode == null)
			return;

		if (getSelectedNode() == moNode)
			return;
		fireSelectMoNode(moNode);
	}

	/**
	 * Builds the header bar, the popup menu and the tree listeners. Items that change data are
	 * added to the menu only when dfcutil.isNormalWritable() is true, yet every item is registered
	 * with this view.
	 */
	public void jbInit() {
		Box mainBox = MBox.createVerticalBox();
		mainBox.add(MBox.createHBar(22, new Component[] { jBtn_Menu, MBox.HGlue(), jChk_ShowNameOrLabel, jMultiPage }));
		jMultiPage.setVisible(false);
		jPop_Menu.add(jMItem_Refresh);

		if (dfcutil.isNormalWritable()) {
			jPop_Menu.addSeparator();
			jPop_Menu.add(jMItem_Create);
			jPop_Menu.add(jMItem_CreateFolder);
			jPop_Menu.add(jMItem_MoveTo);
			jPop_Menu.add(jMItem_Delete);
			jPop_Menu.add(jMItem_Modify);
		}

		jMItem_Move.setEnabled(false);
		jPop_Menu.addSeparator();
		jPop_Menu.add(jMItem_ShowData);
		jPop_Menu.addSeparator();
		jPop_Menu.add(jMItem_ExportModel);
		if (dfcutil.isNormalWritable())
			jPop_Menu.add(jMItem_ImportModel);
		jPop_Menu.addSeparator();
		jPop_Menu.add(jMItem_ExportExcel);
		if (dfcutil.isNormalWritable())
			jPop_Menu.add(jMItem_ImportExcel);
		jPop_Menu.addSeparator();
		jPop_Menu.add(jMItem_ExportFolder);
		if (dfcutil.isNormalWritable())
			jPop_Menu.add(jMItem_ImportFolders);
		jPop_Menu.addSeparator();
		jPop_Menu.add(jMItem_SingleClickExpand);
		jPop_Menu.addSeparator();

		jBtn_Menu.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				jPop_Menu.show(jBtn_Menu, 0, jBtn_Menu.getHeight());
			}
		});

		// Runs updateUI later so every row is rendered again with the new name or label choice.
		jChk_ShowNameOrLabel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						jTree.updateUI();
					}
				});
			}
		});

		jMItem_Refresh.addActionListener(this);
		jMItem_Create.addActionListener(this);
		jMItem_CreateFolder.addActionListener(this);
		jMItem_MoveTo.addActionListener(this);
		jMItem_Delete.addActionListener(this);
		jMItem_Modify.addActionListener(this);
		jMItem_Move.addActionListener(this);
		jMItem_ExportModel.addActionListener(this);

		jMItem_ExportExcel.addActionListener(this);
		jMItem_ImportExcel.addActionListener(this);
		jMItem_ImportModel.addActionListener(this);

		jMItem_ExportFolder.addActionListener(this);
		jMItem_ImportFolders.addActionListener(this);

		jMItem_SingleClickExpand.addActionListener(this);
		jMItem_ShowData.addActionListener(this);

		JScrollPane jScr_Tree = new JScrollPane(jTree);
		mainBox.add(jScr_Tree);

		jTree.setRootVisible(false);
		jTree.setRowHeight(20);
		jTree.addTreeExpansionListener(this);

		jTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			@Override
			public void valueChanged(TreeSelectionEvent e) {
				OnTreeSelChange();
			}
		});

		jTree.setCellRenderer(new MyTreeRenderer());

		jTree.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// A click outside any row clears the selection.
				int selRow = jTree.getRowForLocation(e.getPoint().x, e.getPoint().y);
				if (selRow < 0) {
					jTree.getSelectionModel().clearSelection();
				}
				// 点击鼠标展开分支
				if (!e.isAltDown() && !e.isShiftDown() && !e.isControlDown() && e.getButton() == MouseEvent.BUTTON1
					&& e.getClickCount() == 1 && jMItem_SingleClickExpand.isSelected() && selRow >= 0) {
					// Single-click expansion needs no modifier keys, one left click on a row and
					// the menu option checked; it is queued so it runs after the current mouse
					// event is handled and uses the selection path at that moment.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							jTree.expandPath(jTree.getSelectionPath());
						}
					});
				}

				// Button 3 is MouseEvent.BUTTON3, the right button.
				if (e.getButton() == 3)// 单击右键
					OnRightClick(e);

				// Any click count of two or more opens the edit dialog through
				// OnDoubleClickTreeNode and consumes the event.
				if (e.getClickCount() >= 2) {
					OnDoubleClickTreeNode();
					e.consume();
				}
			}
		});
		setLayout(new GridLayout(1, 1));
		add(mainBox);
	}

	/**
	 * Keeps a multi-row selection when the right click lands on one of the selected rows,
	 * otherwise selects just the clicked row; the popup opens even when the click misses every
	 * row.
	 */
	public void OnRightClick(MouseEvent e) {
		int selRow = jTree.getRowForLocation(e.getPoint().x, e.getPoint().y);
		if (selRow >= 0) {
			boolean blClickOnSelectedRows = false;
			int[] selRows = jTree.getSelectionRows();
			if (selRows != null && selRows.length > 0) {
				// 检查点击位置是否在选中的行上。
				for (int i = 0; i < selRows.length; i++)
					if (selRows[i] == selRow) {
						blClickOnSelectedRows = true;
						break;
					}
			}
			if (!blClickOnSelectedRows)
				jTree.getSelectionModel().setSelectionPath(jTree.getPathForRow(selRow));
		}
		showRightPopupMenu(e);
	}

	public void showRightPopupMenu(MouseEvent e) {
		jPop_Menu.show(jTree, e.getPoint().x + 1, e.getPoint().y + 1);
	}

	public JTree getTree() {
		return jTree;
	}

	/**
	 * Rebuilds starting at the root.
	 */
	public void OnRefreshAll() throws Exception {
		reloadData(null);
	}

	/**
	 * Rebuilds only the selected node, or the root when nothing is selected because reloadData
	 * maps null to the root, then re-applies the selection.
	 */
	public void OnRefresh() throws Exception {
		reloadData(getSelectedNode());
		updateSelectNodes();
	}

	public Model createEmptyRootMo() throws McValidationException {
		return null;
	}

	/**
	 * Edits the selected node in place: a model goes through ModelEditorView's dialog and the
	 * returned object replaces mo, while a null result changes nothing; a folder is renamed
	 * through an input dialog, saved with updateMo, and the object the server returns replaces mo.
	 */
	public void OnBtnModify() throws Exception {

		ModelNode selNode = getSelectedNode();
		if (isValidModelNode(selNode)) {
			Model newModel = ModelEditorView.showEditDialog(this, (Model) selNode.mo, null);
			if (newModel == null)
				return;
			selNode.mo = newModel;
			GuiUtil.updateTreeNode(jTree, selNode);
		} else if (isValidFolderNode(selNode)) {
			PIMFolder folder = (PIMFolder) selNode.mo;
			String sNewName = JOptionPane.showInputDialog(this, "", folder.getName());
			if (ToolUtilities.isStringEmpty(sNewName))
				return;
			folder.setName(sNewName);
			folder = (PIMFolder) dfcutil.getDfcIntf().updateMo(folder);
			selNode.mo = folder;
			GuiUtil.updateTreeNode(jTree, selNode);
		}
	}

	/**
	 * Creates a model under the PDN of getPIMRootModel(), placed in the selected folder when a
	 * folder is selected; once the editor dialog returns a model the whole tree is rebuilt so the
	 * new node appears wherever the server put it.
	 */
	public void OnBtnCreate() throws RemoteException, McException, Exception {
		String sPkgRDN = dfcutil.getDfcIntf().getPIMRootModel().getPDN();
		ModelNode selNode = getSelectedNode();

		String sPIMParentFolder = null;
		if (selNode != null && selNode.mo instanceof PIMFolder)
			sPIMParentFolder = selNode.mo.getRDN();

		Model newModel = MDUtil.createModel("NewPIM", sPkgRDN);
		ModelEditorView attrEditor = GuiPluginMgr.newInstance(ModelEditorView.class);
		newModel = ModelEditorView.showEditDialog(this, newModel, sPIMParentFolder);
		if (newModel == null)
			return;
		OnRefreshAll();
	}

	/**
	 * Saves a folder under the selected folder, or with a null parent when the selection is not a
	 * folder, then reloads the selected node and queues its expansion.
	 */
	public void OnBtnCreateFolder() throws RemoteException, McException, Exception {

		String sNewName = JOptionPane.showInputDialog(
			this,
			dfcutil.getString("Input new folder name"),
			dfcutil.getString("Create Folder"),
			JOptionPane.INFORMATION_MESSAGE);
		if (ToolUtilities.isStringEmpty(sNewName))
			return;

		String sPDN = null;
		ModelNode selNode = getSelectedNode();
		if (selNode != null && selNode.mo instanceof PIMFolder)
			sPDN = ((PIMFolder) selNode.mo).getRDN();

		dfcutil.getDfcIntf().savePIMFolder(sNewName, sPDN, false);
		OnRefresh();
		GuiUtil.expandTreeLater(jTree, selNode, 0);
	}

	/**
	 * Moves only the selected model nodes; folders and other nodes are dropped from the list
	 * first. The chosen folder supplies the target RDN, which stays null for the root (through
	 * VMO_ROOT) and for a non-folder choice. Because the full rebuild replaces every node of this
	 * tree, the folder is looked up again by its ID before expanding.
	 */
	public void OnBtnMove2Folder() throws Exception {
		List<ModelNode> lstNodes = getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(lstNodes))
			return;
		for (Iterator<ModelNode> it = lstNodes.iterator(); it.hasNext();) {
			ModelNode node = it.next();
			if (!isValidModelNode(node))
				it.remove();
		}
		if (ToolUtilities.isObjectEmpty(lstNodes))
			return;

		ModelNode folderNode = ModelFolderSelectView.showSelectDialog(this);
		if (folderNode == null)
			return;
		String targetFolder = null;
		if (isValidFolderNode(folderNode))
			targetFolder = folderNode.mo.getRDN();
		for (ModelNode node : lstNodes) {
			dfcutil.getDfcIntf().movePIM2Folder(node.mo.getRDN(), targetFolder, false);
		}
		OnRefreshAll();
		ModelNode realFolderNode = findNodeByMoId(null, folderNode.getMoID());
		GuiUtil.expandTreeLater(jTree, realFolderNode, 1);
	}

	/**
	 * Last chosen encoding, held in a static so all view instances share it for the life of the
	 * process.
	 */
	static String _lastSelEncode = "";

	/**
	 * Returns null when the dialog is not confirmed; otherwise stores and returns the combo box
	 * value.
	 */
	public String choseEncoding() {
		JComboBox jcmb = new JComboBox(new Object[] {
			new KeyValuePair("UTF-8", "UTF-8"),
				new KeyValuePair("GB2312", "GB2312"),
				new KeyValuePair("ISO8859-1", "ISO8859-1"),
		});
		jcmb.setSelectedItem(_lastSelEncode);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(jcmb, this, dfcutil.getInstance(), true);
		dlg.setTitle(dfcutil.getString("Select export encoding"));
		dlg.setPreferredSize(new Dimension(270, 90));
		dlg.pack();
		dlg.setModal(true);
		GuiUtil.adjustWindowInsideScreen(dlg);
		dlg.setVisible(true);
		if (!dlg.isOK())
			return null;
		_lastSelEncode = (String) GuiUtil.getComboValue(jcmb);
		return _lastSelEncode;
	}

	/**
	 * Exports the selected models to Excel files in a chosen folder on a worker thread, showing
	 * the progress dialog right after the thread starts; non-model selections are ignored.
	 */
	public void OnBtnExportExcel() throws Exception {
		List<ModelNode> lstNodes = getSelectedNodes();
		if (ToolUtilities.isCollectionEmpty(lstNodes))
			return;
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		flChsr.setFileFilter(psmFilter);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this))
			return;

		final File exportFolder = flChsr.getSelectedFile();
		if (!exportFolder.exists()) {
			ToolUtilities.createFolder(exportFolder.getPath());
		}
		GuiUtil.setLastFolder(exportFolder);
		// 得到所有选择的模型;

		final Set<Model> selModels = new TreeSet<Model>();

		// Collected into a TreeSet built without a comparator, so it relies on Model's natural
		// ordering and keeps one of any models that compare equal.
		for (ModelNode node : lstNodes)
			if (isValidModelNode(node))
				selModels.add((Model) node.mo);

		// 创建进度条；
		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(
			this,
			dfcutil.getString("Export PSM Excel"),
			true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		// 启动线程，一边读取模型一边导出Excel
		new Thread(new ToolUtilities.USRunnable(new Object[] { progCtrl, selModels, exportFolder }) {
			@Override
			public void run() {
				// Arguments travel in USRunnable's parameter array and are read back by index in
				// the order passed: progress, models, folder.
				ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl) this.getParam(0);
				Collection<Model> selModels = (Collection<Model>) this.getParam(1);
				File _exportFolder = (File) this.getParam(2);
				try {
					DataUtil.exportPSM2Excel(progCtrl, selModels, _exportFolder, dfcutil.getDfcIntf());
				} catch (Exception exp) {
					DetailErrorMsg.showError(ModelTreeView.this, exp);
				}
			}
		}).start();

		progCtrl.getProgressDialog().setVisible(true);
	}

	/**
	 * Imports the chosen Excel files on a worker thread; the finally block refreshes the selected
	 * node whether or not the import failed, and refresh errors are only printed.
	 */
	public void OnBtnImportExcel() throws RemoteException {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(true);
		flChsr.setFileFilter(psmFilter);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this))
			return;

		final File[] selFiles = flChsr.getSelectedFiles();
		if (selFiles == null || selFiles.length <= 0)
			return;

		// The first selected file is what gets remembered as the last folder.
		GuiUtil.setLastFolder(selFiles[0]);
		final List<File> lstFiles;
		lstFiles = Arrays.asList(selFiles);

		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(
			this,
			dfcutil.getString("Import PSM Excel"),
			true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());

		// 启动线程，一边读取excel模型文件一边导入模型
		Thread thread = new Thread(new ToolUtilities.USRunnable(new Object[] { progCtrl, lstFiles }) {
			@Override
			public void run() {
				ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl) this.getParam(0);
				List<File> lstFiles = (List<File>) this.getParam(1);
				try {
					DataUtil.importPSMFrmExcel(progCtrl, lstFiles, false, dfcutil.getDfcIntf());
				} catch (Exception exp) {
					DetailErrorMsg.showError(ModelTreeView.this, exp);

				} finally {
					try {
						OnRefresh();
					} catch (Exception exp) {
						exp.printStackTrace();
					}

				}
			}
		});
		thread.start();
		progCtrl.getProgressDialog().setVisible(true);
	}

	/**
	 * Asks for the encoding first, then the target folder; the dump runs on the calling thread
	 * with no progress controller, and the success message, shown only if no exception escaped,
	 * reports how many model nodes were selected, on the console when there is one, otherwise in a
	 * dialog.
	 */
	public void OnBtnDump() throws Exception {
		List<ModelNode> lstNodes = getSelectedNodes();
		if (ToolUtilities.isCollectionEmpty(lstNodes))
			return;

		String sEncode = choseEncoding();
		if (sEncode == null)
			return;

		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileFilter(pimFilter);
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this))
			return;

		final File exportFolder = flChsr.getSelectedFile();
		if (!exportFolder.exists()) {
			ToolUtilities.createFolder(exportFolder.getPath());
		}
		GuiUtil.setLastFolder(exportFolder);

		// 得到所有选择的模型;
		List<Model> lstModels = new ArrayList<Model>();

		for (ModelNode node : lstNodes) {
			if (isValidModelNode(node))
				lstModels.add((Model) node.mo);
		}
		doExportPIM(exportFolder, lstModels, null, sEncode);
		if (dfcutil.hasConsole())
			dfcutil.printlnConsoleDebug(
				dfcutil.getString("Succeed to export data") + " : (" + lstModels.size() + " " + dfcutil.getString("Models") + ")"
			);
		else
			JOptionPane.showMessageDialog(
				this,
				dfcutil.getString("Succeed to export data")
					+ " : (" + lstModels.size() + " " + dfcutil.getString("Models") + ")"
			);

	}

	/**
	 * Writes each model to exportFolder as PIM (name).xml using dumpModelToByte. A failing model
	 * does not stop the rest: failures are gathered and thrown together as one MultipleException
	 * afterwards. The progress maximum is the count plus 2, so 3 models give 5, and the stop
	 * signal is sent in finally even for empty input or failure.
	 */
	public static void doExportPIM(
		File exportFolder, Collection<Model> lstModel,
		ProgressControllerFEIntf progCtrl, String sEncode
	) throws RemoteException, Exception {
		try {
			if (ToolUtilities.isCollectionEmpty(lstModel))
				return;

			if (progCtrl != null)
				progCtrl.setMaximum(lstModel.size() + 2);
			// 设置进度条
			ProgressCtrlUtil.sendProcess(progCtrl, 1, dfcutil.getString("Begin export"), true);
			MultipleException muException = new MultipleException(dfcutil.getString("Some data process failed"));
			int iPos = 0;
			for (Model selModel : lstModel) {
				iPos++;
				ProgressCtrlUtil.sendProcess(progCtrl, iPos, dfcutil.getString("Export PIM") + " : " + selModel.getName(), true);
				try {
					// 导出文件内容
					byte fileContent[] = dfcutil.getDfcIntf().dumpModelToByte(selModel, sEncode, true, false);
					String sFileName = exportFolder.getAbsolutePath() + "/PIM (" + selModel.getName() + ").xml";
					ToolUtilities.saveFile(sFileName, fileContent, false);
				} catch (Exception exp) {
					muException.addException(exp);
				}
			}
			if (muException.hasChildException())
				throw muException;
		} finally {
			ProgressCtrlUtil.sendStopProcess(progCtrl);
		}
	}

	/**
	 * Imports the chosen XML files on the calling thread and rebuilds the whole tree in finally,
	 * so models from files that did load appear even when others failed.
	 */
	public void OnBtnImportData() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(true);
		flChsr.setFileFilter(pimFilter);

		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this))
			return;

		File selFiles[] = flChsr.getSelectedFiles();
		if (selFiles == null || selFiles.length <= 0)
			return;

		// 得到导出模型文件所在的文件夹
		File exportFolder = new File(ToolUtilities.getDirectory(selFiles[0].getAbsolutePath()));
		GuiUtil.setLastFolder(exportFolder);
		try {
			doImportPIM(selFiles, null, false);
		} finally {
			OnRefreshAll();
		}
	}

	/**
	 * Restores each file's bytes with restoreModeFromString, skipping entries that are not
	 * existing, non-empty regular files. Per-file failures are wrapped with the file name and
	 * thrown together at the end, but a cancel returns at once without throwing them. The progress
	 * maximum is file count plus 2; for 2 files the positions sent are 0, 1 and 2. The stop signal
	 * is always sent.
	 */
	public static void doImportPIM(
		File[] selFiles, ProgressControllerFEIntf progCtrl, boolean ignoreVersion
	) throws Exception {
		if (ToolUtilities.isArrayEmpty(selFiles)) {
			ProgressCtrlUtil.sendStopProcess(progCtrl);
			return;
		}

		if (progCtrl != null)
			progCtrl.setMaximum(selFiles.length + 2);
		try {
			// 开始导入
			ProgressCtrlUtil.sendProcess(progCtrl, 0, "Begin load files", true);
			MultipleException muException = new MultipleException(dfcutil.getString("Some data process failed"));
			for (int i = 0; i < selFiles.length; i++) {
				if (ProgressCtrlUtil.isCancel(progCtrl))
					return;

				File localFile = selFiles[i];
				if (!localFile.isFile() || !localFile.exists() || localFile.length() <= 0)
					continue;

				// The stream is opened before the inner try, so an error opening it is not
				// collected with the others; it leaves the loop and ends the whole import.
				FileInputStream fileIn = new FileInputStream(localFile);
				try {
					ProgressCtrlUtil.sendProcess(progCtrl, i + 1, "Import : " + localFile.getName(), true);

					byte fileContent[] = new byte[(int) localFile.length()];
					fileIn.read(fileContent);
					dfcutil.getDfcIntf().restoreModeFromString(fileContent, false, false, ignoreVersion);
				}
				catch (Throwable exp) {
					muException.addException(new Exception(dfcutil.getString("Failed to import") + " : " + localFile.getName(), exp));
				} finally {
					fileIn.close();
				}
			}
			if (muException.hasChildException())
				throw muException;

		} finally {
			ProgressCtrlUtil.sendStopProcess(progCtrl);
		}
	}

	/**
	 * Uploads each file by FTP to a server folder and asks the server to restore it from that
	 * path. It requires FTP to be enabled in the server's configuration and logs in with the
	 * configured credentials on the back-end host and port. Per-file failures are collected as in
	 * doImportPIM; finally stops progress, closes the connection and deletes the remote upload
	 * folder, printing any deletion error.
	 */
	public static void doImportPIM_old(File[] selFiles, ProgressControllerFEIntf progCtrl) throws Exception {
		if (ToolUtilities.isArrayEmpty(selFiles)) {
			ProgressCtrlUtil.sendStopProcess(progCtrl);
			return;
		}

		if (progCtrl != null)
			progCtrl.setMaximum(selFiles.length + 2);

		FTPConfig ftpConf = dfcutil.getDfcIntf().getFtpConf();
		if (!ftpConf.isFTPEnable())
			throw new Exception(dfcutil.getString("This function need enable FTP service"));

		// 连接到FTP服务器
		String sFtpPath = "data/import_model";
		String sFullRmtPath = dfcutil.getDfcIntf().prepareFtpUploadFolder(sFtpPath);

		File localDir = new File(ToolUtilities.getDirectory(selFiles[0].getAbsolutePath()));

		ProgressCtrlUtil.sendProcess(progCtrl, 0, "Begin connect server", true);

		JFtpClient jftp = new JFtpClient(new JFtpNetworkInterface(CNClientUtil.getBEHost(), ftpConf.getPort()));
		try {
			if (!jftp.login(ftpConf.getUserName(), ftpConf.getPassword())) {
				jftp.close();
				throw new Exception(dfcutil.getString("Failed to login FTP server.User name or password is incorrect") + "!");
			}
			jftp.setType("I");// 二进制上传
			jftp.setLocalPath(localDir.getAbsolutePath());
			// Backslashes in the server path become forward slashes for the FTP directory change.
			jftp.changeDir(ToolUtilities.replaceAll(sFullRmtPath, "\\", "/"));

			// 开始上传
			ProgressCtrlUtil.sendProcess(progCtrl, 1, "Begin import", true);
			MultipleException muException = new MultipleException(dfcutil.getString("Some data process failed"));
			for (int i = 0; i < selFiles.length; i++) {
				if (ProgressCtrlUtil.isCancel(progCtrl))
					return;
				File localFile = selFiles[i];
				try {
					ProgressCtrlUtil.sendProcess(progCtrl, i + 1, "Import : " + localFile.getName(), true);
					if (!jftp.putFile(localFile.getName())) {
						throw new Exception(dfcutil.getString("Failed to upload file to server") + " : " + localFile.getName());
					}
					String sRmtFile = sFullRmtPath + "/" + localFile.getName();
					dfcutil.getDfcIntf().restoreModeFromFile(sRmtFile, false, false);
				}
				catch (Throwable exp) {
					muException.addException(new Exception(dfcutil.getString("Failed to import") + " : " + localFile.getName(), exp));
				}
			}
			if (muException.hasChildException())
				throw muException;

		} finally {
			ProgressCtrlUtil.sendStopProcess(progCtrl);
			jftp.close();
			try {
				dfcutil.getDfcIntf().deleteServerFile(sFullRmtPath);
			} catch (Throwable err) {
				err.printStackTrace();
			}
		}
	}

	public JComponent getEditor(Model mo) {
		return null;
	};

	/**
	 * Asks for confirmation (0 is YES_OPTION), then runs _doDeleteModel through JWaitDialog, which
	 * receives the method by name, so renaming _doDeleteModel means changing that string too.
	 */
	public void OnBtnDelete() throws Exception {
		List<ModelNode> selNodes = getSelectedNodes();
		if (selNodes == null || selNodes.isEmpty())
			return;

		if (0 != JOptionPane.showConfirmDialog(
			this,
			dfcutil.getString("Are you sure want to delete all these Models and their children?"),
			dfcutil.getString("Warning"),
			JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE
		))
			return;
		JWaitDialog.showWaitDialog(
			dfcutil.getString("Deleting PIM"), // title
			this, // thread owner
			this, // obj method unvoked in
			"_doDeleteModel", // actual ivoke method
			null);// params of inovoker method

	}

	/**
	 * Deletes each selected node on the server by kind: models through deleteModel, folders by RDN
	 * through deleteMo, anything else skipped. Errors are gathered so later nodes are still tried,
	 * the tree is rebuilt from the root, and only then is the combined exception thrown.
	 */
	public void _doDeleteModel() throws Exception {
		List<ModelNode> selNodes = getSelectedNodes();
		if (selNodes == null || selNodes.isEmpty())
			return;

		MultipleException multiException = null;
		for (int i = 0; i < selNodes.size(); i++) {
			ModelNode node = selNodes.get(i);
			try {
				node.getParent();
				if (isValidModelNode(node)) {
					dfcutil.getDfcIntf().deleteModel((Model) node.mo);
				} else if (isValidFolderNode(node)) {
					dfcutil.getDfcIntf().deleteMo(node.mo.getRDN());
				} else
					continue;
			} catch (Throwable exp) {
				if (multiException == null)
					multiException = new MultipleException("Batch delete error");
				multiException.addException(exp);
			}
		}
		OnRefreshAll();
		if (multiException != null && multiException.hasChildException())
			throw multiException;
	}

	public void OnDoubleClickTreeNode() {
		try {
			OnBtnModify();
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void reloadData(ModelNode rootNode) throws Exception {
		reloadData(rootNode, true);
	}

	/**
	 * Returns null when nothing is selected or when the selected object is not a ModelNode, since
	 * the failed cast is caught.
	 */
	public ModelNode getSelectedNode() {
		try {
			return jTree.getSelectionPath() == null ? null : (ModelNode) jTree.getSelectionPath().getLastPathComponent();
		} catch (Throwable exp) {
			return null;
		}
	}

	/**
	 * Returns null rather than an empty list when nothing is selected: JTree.getSelectionPaths
	 * returns null then and the resulting exception is caught, so callers check for both.
	 */
	public List<ModelNode> getSelectedNodes() {
		try {
			List<ModelNode> lstReturn = new ArrayList<ModelNode>();
			TreePath[] paths = jTree.getSelectionPaths();
			for (int i = 0; i < paths.length; i++) {
				lstReturn.add((ModelNode) paths[i].getLastPathComponent());
			}
			return lstReturn;
		} catch (Throwable exp) {
			return null;
		}
	}

	/**
	 * Clears the selection and sets it again from each previously selected node's getPath at this
	 * moment.
	 */
	public void updateSelectNodes() {
		List<ModelNode> lstSelNodes = getSelectedNodes();

		jTree.setSelectionPath(null);
		if (lstSelNodes == null || lstSelNodes.isEmpty()) {
			return;
		}

		jTree.setSelectionPath(null);
		TreePath[] paths = new TreePath[lstSelNodes.size()];

		for (int i = 0; i < lstSelNodes.size(); i++) {
			TreePath path = new TreePath((lstSelNodes.get(i)).getPath());
			paths[i] = path;
		}
		jTree.setSelectionPaths(paths);
	}

	/**
	 * With blReloadChild the node's children are removed directly on the node and, once connection
	 * info is initialised, replaced by getChlidList results through insertNode; without it nothing
	 * is reloaded. On every path, including the early returns, finally refreshes rootNode in the
	 * tree and re-expands the nodes whose RDNs were expanded before.
	 */
	public void reloadData(ModelNode rootNode, boolean blReloadChild) throws Exception {
		if (rootNode == null) {
			rootNode = getRootNode();
		}

		// 记录已展开的节点，刷新后恢复
		List<String> expandedNode = getExpandedNodes(rootNode);
		try {
			// 从底层获取Model列表
			if (blReloadChild) {
				// 清空
				rootNode.removeAllChildren();
				String sRootMoId = null;

				if (rootNode.mo != null && rootNode.mo.getRDN() != null) {
					sRootMoId = rootNode.mo.getRDN();
				}
				// When connection info is not initialised the children stay removed, so the node
				// ends up empty.
				if (!dfcutil.isInitConnectInfo()) {
					return;
				}
				List lstMos = getChlidList(sRootMoId);
				for (Iterator it = lstMos.iterator(); it.hasNext();) {
					ManagedData mo = (ManagedData) it.next();
					insertNode(rootNode, mo);
				}
				return;
			}

			if (dfcutil.isInitConnectInfo())
				return;
		} finally {
			// 更新树
			GuiUtil.updateTreeNode(jTree, rootNode);
			expandTreeNodes(rootNode, expandedNode);
		}

	}

	/**
	 * Thin wrapper over getPIMTreeChild; a null parent DN is passed through for the root's level.
	 */
	public List getChlidList(String sPDN) throws Exception {
		return dfcutil.getDfcIntf().getPIMTreeChild(sPDN);
	}

	/**
	 * Placeholder child, built here only with null data, marking a node whose children have not
	 * been loaded yet; treeExpanded removes it.
	 */
	public static class VirtualNode extends ModelNode {
		public VirtualNode(Model mo) {
			super(mo);
		}
	}

	/**
	 * Places a model under its parent: an empty or blank PDN means the root, otherwise the parent
	 * is searched in the tree. A parent not yet in the tree is fetched from the server and placed
	 * first by this same method, recursing up the PDN chain, and is expanded once inserted.
	 * Returns null if no parent node can be found or created.
	 */
	public ModelNode insertMO(Model mo) throws Exception {
		ModelNode pNode = null;
		if (mo.getPDN() == null || mo.getPDN().trim().equals(""))
			pNode = getRootNode();
		else {
			pNode = findNodeByMoId(null, mo.getPDN());
		}

		if (pNode == null) {
			Model pMo = (Model) dfcutil.getDfcIntf().getMo(mo.getPDN());
			pNode = insertMO(pMo);
			if (pNode != null)
				jTree.expandPath(new TreePath(pNode.getPath()));
		}

		if (pNode == null) {
			return null;
		}

		return insertNode(pNode, mo);
	}

	/**
	 * Returns the existing node when one with the same RDN is already below root, so repeated
	 * loads do not duplicate it. A null root means the tree root, and models refused by
	 * isModelVisible give null. Each non-model node gets a VirtualNode child so it can be expanded
	 * and loaded later.
	 */
	public ModelNode insertNode(ModelNode root, ManagedData mo) {
		ModelNode existNode = findNodeByMoId(root, mo.getRDN());
		if (existNode != null)
			return existNode;

		if (root == null)
			root = getRootNode();

		if (mo instanceof Model) {
			if (!isModelVisible((Model) mo))
				return null;
		}

		ModelNode treeNode = new ModelNode(mo);
		GuiUtil.insertTreeNode(jTree, root, treeNode);
		if (!isValidModelNode(treeNode)) {
			VirtualNode vNode = new VirtualNode(null);
			GuiUtil.insertTreeNode(jTree, treeNode, vNode);
		}

		GuiUtil.updateTreeNode(jTree, root);
		return treeNode;
	}

	/**
	 * Returning false makes insertNode leave a model out of the tree; this implementation shows
	 * every model.
	 */
	public boolean isModelVisible(Model mo) {
		return true;
	}

	/**
	 * For a model selection it first asks the main frame, synchronously, to show the PSM table
	 * view, then sends an asynchronous event with the model's RDN and object; any other selection
	 * sends that event with two nulls.
	 */
	public void OnTreeSelChange() {
		ModelNode node = getSelectedNode();
		showMultiPage(node);
		String sSelDN = null;
		if (isValidModelNode(node)) {
			sSelDN = node.mo.getRDN();
			dfcutil.fireSyncGuiEvent(
				AllGuiEvents.MAIN_FRAME_SHOW_VIEW, "ACT_CMD_VIEW_PSM_TABLE", false);

			dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MDA_SELECT_ONE_MODEL, new Object[] { sSelDN, node.mo }));

		} else {
			dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MDA_SELECT_ONE_MODEL, new Object[] { null, null }));
		}
	}

	public boolean isValidModelNode(ModelNode node) {
		return node != null && node.mo != null && node.mo instanceof Model;
	}

	/**
	 * The root counts as a folder by identity even though its data object is not a PIMFolder.
	 */
	public boolean isValidFolderNode(ModelNode node) {
		return node != null &&
			(node.equals(getRootNode()) || (node.mo != null && node.mo instanceof PIMFolder));
	}

	/**
	 * 显示所选模型的数据表
	 */
	public void OnBtnShowData() {
		ModelNode node = getSelectedNode();
		showMultiPage(node);
		String sSelDN = null;
		// Unlike a selection change, one asynchronous event both opens the table view and carries
		// the model's RDN and object; non-model selections send nothing.
		if (isValidModelNode(node)) {
			sSelDN = node.mo.getRDN();
			dfcutil
				.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW_WITH_COMMAND,
					new Object[] { "ACT_CMD_VIEW_PSM_TABLE", AllGuiEvents.MDA_SELECT_ONE_MODEL, sSelDN, node.mo }));
		}
	}

	/**
	 * Hidden first, so a null node or one without paging leaves the strip hidden.
	 */
	public void showMultiPage(ModelNode node) {
		jMultiPage.setVisible(false);
		if (node == null || !node.isMultiPage())
			return;
		jMultiPage.setVisible(true);
		jMultiPage.showMoNode(node);
	}

	/**
	 * Depth-first list of the RDNs of expanded nodes under rootNode, the node itself first; a null
	 * rootNode starts at _root, which adds a null entry when expanded because its RDN is null.
	 */
	public List<String> getExpandedNodes(ModelNode rootNode) {
		List<String> lst = new ArrayList<String>();
		if (rootNode == null) {
			rootNode = _root;
		}
		if (jTree.isExpanded(new TreePath(rootNode.getPath()))) {
			lst.add(rootNode.mo.getRDN());
		}
		int iCnt = rootNode.getChildCount();
		for (int i = 0; i < iCnt; i++) {
			lst.addAll(getExpandedNodes((ModelNode) rootNode.getChildAt(i)));
		}
		return lst;
	}

	/**
	 * Looks each recorded ID up below rootNode and expands it; IDs no longer found after a rebuild
	 * are skipped.
	 */
	public void expandTreeNodes(ModelNode rootNode, List<String> lstNodes) {
		if (ToolUtilities.isObjectEmpty(lstNodes))
			return;
		for (Iterator<String> it = lstNodes.iterator(); it.hasNext();) {
			String id = it.next();
			ModelNode expNode = findNodeByMoId(rootNode, id);
			if (expNode != null) {
				GuiUtil.expandTree(jTree, expNode, 0);
			}
		}
	}

	/**
	 * Depth-first, pre-order search from root (the tree root when null) returning the first
	 * ModelNode whose RDN compares equal under ToolUtilities.compareString; children that are not
	 * ModelNodes are skipped.
	 */
	public ModelNode findNodeByMoId(TreeNode root, String sMoID) {
		if (root == null)
			root = getRootNode();

		if (root instanceof ModelNode && ((ModelNode) root).mo != null) {
			if (ToolUtilities.compareString((((ModelNode) root).mo).getRDN(), sMoID) == 0)
				return (ModelNode) root;
		}

		int iSize = root.getChildCount();
		for (int i = 0; i < iSize; i++) {
			TreeNode node = root.getChildAt(i);
			if (node == null || !(node instanceof ModelNode))
				continue;

			ModelNode moNode = findNodeByMoId(node, sMoID);
			if (moNode != null)
				return moNode;
		}
		return null;
	}

	/**
	 * Tries the loaded tree first, then fetches the object from the server and inserts it with
	 * insertMO, which may also insert its missing parents. Errors, including an object that fails
	 * the cast to Model, are printed and give null.
	 */
	public ModelNode findNodeFromServer(TreeNode root, String sMoID) {

		// 如果指定的模型已经在树中，直接返回
		ModelNode existNode = findNodeByMoId(root, sMoID);
		if (existNode != null)
			return existNode;

		// 如果没有，直接从底层获取指定的模型，
		try {
			Model mo = (Model) dfcutil.getDfcIntf().getMo(sMoID);
			if (mo == null)
				return existNode;

			ModelNode node = insertMO(mo);
			return node;
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		return null;
	}

	/**
	 * Dispatches on the source item; the single-click-expand item has no branch because the mouse
	 * listener reads its checked state directly. Any handler error is shown in a dialog and the
	 * wait cursor is always reset.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			if (e.getSource() == jMItem_Refresh) {
				OnRefresh();
			}

			else if (e.getSource() == jMItem_Create)
				OnBtnCreate();

			else if (e.getSource() == jMItem_CreateFolder) {
				OnBtnCreateFolder();
			} else if (e.getSource() == jMItem_MoveTo) {
				OnBtnMove2Folder();
			}

			else if (e.getSource() == jMItem_Delete) {
				OnBtnDelete();
			}

			else if (e.getSource() == jMItem_Modify) {
				OnBtnModify();
			}

			else if (e.getSource() == jMItem_ExportModel) {
				OnBtnDump();
			} else if (e.getSource() == jMItem_ImportModel) {
				OnBtnImportData();
			} else if (e.getSource() == jMItem_ExportExcel) {
				OnBtnExportExcel();
			} else if (e.getSource() == jMItem_ImportExcel) {
				OnBtnImportExcel();
			}

			else if (e.getSource() == jMItem_ShowData) {
				OnBtnShowData();
			} else if (e.getSource() == jMItem_ExportFolder) {
				OnBtnExportFolders();
			} else if (e.getSource() == jMItem_ImportFolders) {
				OnBtnImportFolders();
			}

		} catch (Throwable exp) {
			DetailErrorMsg.showError(exp);
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}

	}

	/**
	 * The flag is cleared in finally so an exception while expanding cannot leave expansion events
	 * ignored from then on.
	 */
	protected void expandQuietly(ModelNode node) {
		blIgnorExpandEvent = true;
		try {
			GuiUtil.expandTree(jTree, node, 0);
		} finally {
			blIgnorExpandEvent = false;
		}

	}

	/**
	 * True only while expandQuietly is running.
	 */
	private boolean blIgnorExpandEvent = false;

	/**
	 * Lazy loading acts only when the expanded node's first child is a VirtualNode. The
	 * placeholder is removed, children are loaded with loadChildNode, whose own expansion is
	 * muted, and the path is expanded again; that expansion re-enters here but stops because the
	 * first child is now a real node or there are no children.
	 */
	@Override
	public void treeExpanded(TreeExpansionEvent event) {
		if (blIgnorExpandEvent)
			return;

		TreePath path = event.getPath();
		if (path == null) {
			return;
		}

		Object obj = path.getLastPathComponent();
		if (obj == null || !(obj instanceof ModelNode))
			return;

		ModelNode node = (ModelNode) obj;

		if (node.getChildCount() < 1)
			return;

		if (!(node.getChildAt(0) instanceof VirtualNode))
			return;

		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {
			VirtualNode vNode = (VirtualNode) node.getChildAt(0);
			GuiUtil.removeTreeNode(jTree, vNode);
			// 加载真实子节点
			loadChildNode(node);
			jTree.expandPath(new TreePath(node.getPath()));

		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}

	}

	@Override
	public void treeCollapsed(TreeExpansionEvent event) {

	}

	/**
	 * Each time the dockable is shown, the selected node, or the root, is reloaded and the tree is
	 * expanded from the root; errors are shown in a dialog.
	 */
	@Override
	public void OnShowThis(DockableState newState) {
		super.OnShowThis(newState);
		try {
			OnRefresh();
			GuiUtil.expandTree(jTree, getRootNode(), 2);
		} catch (Throwable exp) {
			DetailErrorMsg.showError(exp);
		}
	}

	/*** 注册监听外部Gui事件接口。 */
	@Override
	public void initGuiEventLsnr() {
		// Rebuilds the whole tree whenever a REFRESH_MODEL_TREE_VIEW event arrives; errors are
		// only printed.
		dfcutil.addListener(AllGuiEvents.REFRESH_MODEL_TREE_VIEW, new GuiEventListener() {
			@Override
			public boolean handleEvent(GuiEvent evt) {
				try {
					System.out.println("Recieved event to refresh PIM tree");
					ModelTreeView.this.OnRefreshAll();
				} catch (Exception exp) {
					exp.printStackTrace();
				}
				return false;
			}

			@Override
			public Component getBindComponent() {
				return ModelTreeView.this;
			}
		});
	}

	/**
	 * Exports all folders into the chosen directory on the calling thread, creating the directory
	 * first when it does not exist.
	 */
	public void OnBtnExportFolders() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		flChsr.setFileFilter(psmFilter);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this))
			return;

		final File exportFolder = flChsr.getSelectedFile();
		if (!exportFolder.exists()) {
			ToolUtilities.createFolder(exportFolder.getPath());
		}
		GuiUtil.setLastFolder(exportFolder);
		DataUtil.exportPIMFolders(exportFolder, dfcutil.getDfcIntf());
	}

	/**
	 * Imports a single folder file, then rebuilds the tree and queues expansion from the root.
	 */
	public void OnBtnImportFolders() throws Exception {
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(false);
		flChsr.setFileFilter(pimFolderFilter);
		if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this))
			return;

		final File selFile = flChsr.getSelectedFile();
		if (selFile == null)
			return;

		GuiUtil.setLastFolder(selFile);
		DataUtil.importPIMFolders(dfcutil.getDfcIntf(), selFile, false);
		OnRefreshAll();
		GuiUtil.expandTreeLater(jTree, getRootNode(), 1);
	}

}
