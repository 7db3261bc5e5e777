/*
 * Shows the server's SV models as a lazily loaded Swing tree inside a dockable view, with a popup
 * menu to refresh, create, edit, delete, export and import them. Each node added by insertNode
 * gets a VirtualNode placeholder child. Expanding the node swaps that placeholder for children
 * fetched through getChlidList, and expandQuietly sets blIgnorExpandEvent so its own expansions do
 * not start that reload. Selection changes are broadcast as GUI events, and the
 * REFRESH_MODEL_TREE_VIEW event rebuilds the tree from the root. Excel export and import run on
 * worker threads behind a progress dialog, while XML export and import run on the calling thread
 * and gather per-model failures into one MultipleException.
 */
package com.telrito.dfc.SubjectView.gui;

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
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.MdaFileFilter;
import com.telrito.dfc.gui.model.ModelEditorView;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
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

public class SVModelTreeView_Debug extends DFCBaseDockView implements ActionListener, TreeExpansionListener
{
	/**
	 * Icon used for placeholder nodes, and for model nodes whose model is null.
	 */
	public static final String s_Icon_VirtualNode = "virtual_node.gif";
	JButton jBtn_Menu = new JButton(dfcutil.getString("Menu"), GuiResource.getIcon("menu_16.png"));
	JPopupMenu jPop_Menu = new JPopupMenu();
	JMenuItem jMItem_Refresh = new JMenuItem(dfcutil.getString("Refresh"), GuiResource.getIcon("refresh.png"));
	JMenuItem jMItem_Create = new JMenuItem(dfcutil.getString("Create"), GuiResource.getIcon("add.gif"));
	JMenuItem jMItem_Delete = new JMenuItem(dfcutil.getString("Delete"), GuiResource.getIcon("remove.png"));
	JMenuItem jMItem_Modify = new JMenuItem(dfcutil.getString("Modify"), GuiResource.getIcon("modify.png"));
	JMenuItem jMItem_Move = new JMenuItem(dfcutil.getString("Move"), GuiResource.getIcon("dfc/move_folder.gif"));
	JMenuItem jMItem_ShowData = new JMenuItem(dfcutil.getString("View Data"), GuiResource.getIcon("dfc/mo_small.png"));
	JMenuItem jMItem_ExportModel = new JMenuItem(dfcutil.getString("Export Model"), GuiResource.getIcon("export_16.png"));
	JMenuItem jMItem_ImportModel = new JMenuItem(dfcutil.getString("Import Model"), GuiResource.getIcon("import_16.png"));
	JMenuItem jMItem_ExportExcel = new JMenuItem(dfcutil.getString("Export PSM Excel"), GuiResource.getIcon("dfc/exportExcel.png"));
	JMenuItem jMItem_ImportExcel = new JMenuItem(dfcutil.getString("Import PSM Excel"), GuiResource.getIcon("dfc/importExcel.png"));
	/**
	 * Read directly by the tree's mouse listener: when checked, a plain single left click on a row
	 * also expands it. It starts checked.
	 */
	JCheckBoxMenuItem jMItem_SingleClickExpand = new JCheckBoxMenuItem(dfcutil.getString("Single Click Expand"), true);

	/**
	 * When checked, the renderer shows each model's name with its name text as tooltip; unchecked
	 * swaps the two.
	 */
	JCheckBox jChk_ShowNameOrLabel = new JCheckBox(dfcutil.getString("Show Name or Lable"));

	/**
	 * pimFilter limits the XML export and import choosers to .xml; psmFilter limits the Excel ones
	 * to .xls and .xlsx.
	 */
	MdaFileFilter pimFilter = new MdaFileFilter("xml");
	MdaFileFilter psmFilter = new MdaFileFilter("xls", "xlsx");

	/**
	 * Toolbar paging control for a node whose multiPage flag is set. It shows "current/total" and
	 * moves the node's start position in steps of MAX_COUNT_PAGE children, and it is only made
	 * visible through showMultiPage.
	 */
	class MultiPagePanel extends JPanel
	{
		public static final int MAX_COUNT_PAGE = 20;
		public JTextField jLab_Text = new JTextField();
		public JButton jBtn_NextPage = new JButton(GuiResource.getIcon("next.gif"));
		public JButton jBtn_PrevPage = new JButton(GuiResource.getIcon("pre.gif"));
		public JButton jBtn_FirstPage = new JButton(GuiResource.getIcon("first.gif"));
		public JButton jBtn_EndPage = new JButton(GuiResource.getIcon("last.gif"));

		/**
		 * Node whose pages are shown. It is set by showMoNode and read by every button handler, so
		 * the buttons rely on showMoNode having run first.
		 */
		ModelNode moNode = null;

		public ModelNode getMoNode()
		{
			return moNode;
		}

		/**
		 * Both numbers are 1-based. Example: 45 children at position 20 give 45/20+1 = 3 pages and
		 * 20/20+1 = page 2, shown as "2/3".
		 */
		public void showMoNode(ModelNode moNode)
		{
			this.moNode = moNode;
			int iPageNum = moNode.getChildMoCount() / MAX_COUNT_PAGE + 1;
			int iCurPage = moNode.getCurrentPos() / MAX_COUNT_PAGE + 1;
			jLab_Text.setText(iCurPage + "/" + iPageNum);
			jLab_Text.setToolTipText(iCurPage + "/" + iPageNum);
		}

		public MultiPagePanel()
		{
			setLayout(new GridLayout(1, 1));
			Box hBox = Box.createHorizontalBox();
			add(hBox);
			jLab_Text.setEditable(false);
			jLab_Text.setBackground(Color.white);
			jLab_Text.setHorizontalAlignment(JTextField.CENTER);
			hBox.add(jBtn_FirstPage);
			hBox.add(jBtn_PrevPage);
			hBox.add(jLab_Text);
			hBox.add(jBtn_NextPage);
			hBox.add(jBtn_EndPage);
			jBtn_NextPage.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The last page starts at (count/20)*20, and the target is clamped to it. With
					// 45 children, from position 20 the target is min(40, 40) = 40; from 40 it is
					// min(40, 60) = 40, equal to the current position, so nothing reloads.
					int iPageNum = moNode.getChildMoCount() / MAX_COUNT_PAGE;
					int iPos = Math.min(iPageNum * MAX_COUNT_PAGE, moNode.getCurrentPos() + MAX_COUNT_PAGE);
					if (iPos == moNode.getCurrentPos())
						return;
					loadChildNode(moNode, iPos);
				}
			});
			jBtn_PrevPage.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					// Clamped at 0, so from position 0 the handler returns without a reload, and
					// from 20 it goes to 0.
					int iPos = Math.max(0, moNode.getCurrentPos() - MAX_COUNT_PAGE);
					if (iPos == moNode.getCurrentPos())
						return;
					loadChildNode(moNode, iPos);
				}
			});

			jBtn_FirstPage.addActionListener(new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent e)
				{
					if (0 == moNode.getCurrentPos())
						return;
					loadChildNode(moNode, 0);
				}
			});
			// Reacts on mouse press rather than through an action listener. With 45 children it
			// jumps to position 40 unless already there.
			jBtn_EndPage.addMouseListener(new MouseAdapter()
			{
				@Override
				public void mousePressed(MouseEvent e)
				{
					int iPageNum = moNode.getChildMoCount() / MAX_COUNT_PAGE;
					int iPos = iPageNum * MAX_COUNT_PAGE;
					if (iPos == moNode.getCurrentPos())
						return;
					loadChildNode(moNode, iPos);
				}
			});
		}
	}

	/**
	 * Loads from the first child.
	 */
	public void loadChildNode(ModelNode root)
	{
		loadChildNode(root, 0);
	}

	/**
	 * Rebuilds one node's children. It clears them through GuiUtil so the tree model is told,
	 * re-applies the selection, fetches the models whose parent is this node's RDN, inserts each
	 * with its own placeholder, and then expands the node with expansion events suppressed. A null
	 * root means the tree root. Failures while fetching or inserting are only printed, which
	 * leaves the node partly or fully empty, and the wait cursor is always restored.
	 */
	public void loadChildNode(ModelNode root, int iStartPos)
	{
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try
		{
			if (root == null)
				root = getRootNode();
			// Removes index 0 again and again until no child is left.
			while (root.getChildCount() > 0)
			{
				GuiUtil.removeTreeNode(jTree, root, 0);
			}
			// Stays null for a root whose model or RDN is null; getChlidList then returns the full
			// model list.
			String sRootMoId = null;
			if (root.mo != null && root.mo.getRDN() != null)
			{
				sRootMoId = root.mo.getRDN();
			}
			try
			{
				updateSelectNodes();
				List<Model> lstChild = getChlidList(sRootMoId);
				if (lstChild != null)
				{
					Iterator<Model> it = lstChild.iterator();
					while (it.hasNext())
					{
						Model child = it.next();
						insertNode(root, child);
					}
				}
				// The quiet expansion keeps treeExpanded from reloading this node while it is
				// opened here.
				expandQuietly(root);
			} catch (Throwable exp)
			{
				exp.printStackTrace();
			}
		} finally
		{
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Tree node holding one Model. The paging fields are read by MultiPagePanel and showMultiPage.
	 */
	public static class ModelNode extends DefaultMutableTreeNode
	{
		/**
		 * Public and mutable: OnBtnModify replaces it after editing. It is null for placeholders
		 * and for a root whose model could not be fetched.
		 */
		public Model mo;

		// If only load pagelen of the children in GUI, store more info.
		protected boolean multiPage = false;
		/**
		 * Index of the first shown child; childMoCount is the total used to work out the page
		 * count.
		 */
		protected int currentPos = 0;
		protected int childMoCount = 0;

		public ModelNode(Model node)
		{
			mo = node;
		}

		@Override
		public String toString()
		{
			// Default text is the model name, or the empty string for a null model; the renderer
			// sets its own text on top.
			return getNodeText(mo);
		}

		public boolean isMultiPage()
		{
			return multiPage;
		}

		public void setMultiPage(boolean multiPage)
		{
			this.multiPage = multiPage;
		}

		public int getCurrentPos()
		{
			return currentPos;
		}

		public void setCurrentPos(int currentPos)
		{
			this.currentPos = currentPos;
		}

		public int getChildMoCount()
		{
			return childMoCount;
		}

		public void setChildMoCount(int childMoCount)
		{
			this.childMoCount = childMoCount;
		}
	}

	public static String getNodeText(Model mo)
	{
		if (mo == null)
			return "";
		return mo.getName();
	}

	/**
	 * Field initializers run in textual order, so this null assignment runs before jTree's
	 * initializer calls getRootNode. If it came after jTree, it would erase the root that the
	 * JTree already holds.
	 */
	ModelNode _root = null;
	/**
	 * Built with the root at construction, so the server is queried while the view is being
	 * created.
	 */
	JTree jTree = new JTree(getRootNode());
	MultiPagePanel jMultiPage = new MultiPagePanel();

	/**
	 * Fetches the SV PSM model for the root once. On failure the error is shown and a root with a
	 * null model is cached, so later calls do not retry.
	 */
	public ModelNode getRootNode()
	{
		if (_root == null)
		{
			try
			{
				_root = new ModelNode(dfcutil.getDfcIntf().getSvPsmModel());
			} catch (Exception exp)
			{
				DetailErrorMsg.showError(this, exp);
				_root = new ModelNode(null);
			}
		}
		return _root;
	}

	public SVModelTreeView_Debug()
	{
		getDockKey().setName(dfcutil.getString("Model Tree View"));
		jbInit();
	}

	/**
	 * Lets the default renderer set colours and selection state first, then hands the same
	 * renderer to the outer method to set icon and text.
	 */
	class MyTreeRenderer extends DefaultTreeCellRenderer
	{
		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			return SVModelTreeView_Debug.this.getTreeCellRendererComponent(this, tree, value, sel, expanded, leaf, row, hasFocus);
		}
	}

	/**
	 * Placeholders, and model nodes whose model is null, get the placeholder icon and keep the
	 * default text. Nodes with a model get the PIM icon, with text and tooltip chosen by the
	 * name/label checkbox. Any error while rendering is printed, and the renderer is returned as
	 * set so far.
	 */
	public DefaultTreeCellRenderer getTreeCellRendererComponent(DefaultTreeCellRenderer renderer, JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		try
		{
			if (value != null)
			{
				if (value instanceof VirtualNode)
				{
					renderer.setIcon(GuiResource.getIcon(s_Icon_VirtualNode));
				}
				else if (value instanceof ModelNode)
				{
					ModelNode node = (ModelNode) value;
					renderer.setIcon(GuiResource.getIcon(s_Icon_VirtualNode));
					if (node.mo != null)
					{
						renderer.setIcon(GuiResource.getIcon("dfc/pim.png"));
						if (jChk_ShowNameOrLabel.isSelected())
						{
							renderer.setText(node.mo.getName());
							setToolTipText(node.mo.getNameText());
						}
						else
						{
							renderer.setText(node.mo.getNameText());
							setToolTipText(node.mo.getName());
						}
					}
				}
			}
		} catch (Throwable err)
		{
			err.printStackTrace();
		}
		return renderer;
	}

	/**
	 * The selection happens later, not during this call. A new thread only posts the work back to
	 * the event thread with invokeLater, which selects the node's path and scrolls it into view.
	 * Node and tree travel as USRunnable parameters and are read back with getParam.
	 */
	public void fireSelectMoNode(ModelNode node)
	{
		if (node == null)
			return;
		ToolUtilities.USRunnable runnable = new ToolUtilities.USRunnable(new Object[]
		{ node, jTree })
		{
			@Override
			public void run()
			{
				SwingUtilities.invokeLater(new ToolUtilities.USRunnable(getParams())
				{
					public void run()
					{
						ModelNode moNode = getParam(0);
						JTree jTree = getParam(1);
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
	 * Finds the node in the tree, or inserts it from the server, then selects it unless it is
	 * already the selected node. Unknown IDs are ignored.
	 */
	public void selectMoNode(String sMoID)
	{
		ModelNode moNode = findNodeFromServer(null, sMoID);
		if (moNode == null)
			return;
		if (getSelectedNode() == moNode)
			return;
		fireSelectMoNode(moNode);
	}

	/**
	 * Builds the toolbar (menu button, checkbox, hidden paging panel), the popup menu and the
	 * scrolled tree. The menu items are routed through this view's actionPerformed.
	 */
	public void jbInit()
	{
		Box mainBox = MBox.createVerticalBox();

		mainBox.add(MBox.createToolBar(22, jBtn_Menu, MBox.HGlue(), jChk_ShowNameOrLabel, jMultiPage));
		jMultiPage.setVisible(false);
		jPop_Menu.add(jMItem_Refresh);
		jPop_Menu.addSeparator();
		jPop_Menu.add(jMItem_Create);
		jPop_Menu.add(jMItem_Delete);
		jPop_Menu.add(jMItem_Modify);
		// The Move item is disabled and is not added to the popup.
		jMItem_Move.setEnabled(false);
		jPop_Menu.addSeparator();
		jPop_Menu.add(jMItem_ShowData);
		jPop_Menu.addSeparator();
		jPop_Menu.add(jMItem_ExportModel);
		jPop_Menu.add(jMItem_ImportModel);
		jPop_Menu.addSeparator();
		jPop_Menu.add(jMItem_ExportExcel);
		jPop_Menu.add(jMItem_ImportExcel);
		jPop_Menu.addSeparator();
		jPop_Menu.add(jMItem_SingleClickExpand);
		jPop_Menu.addSeparator();

		jBtn_Menu.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				jPop_Menu.show(jBtn_Menu, 0, jBtn_Menu.getHeight());
			}
		});
		jChk_ShowNameOrLabel.addActionListener(new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// updateUI makes the tree re-render every row, so the name/label switch shows at
				// once.
				SwingUtilities.invokeLater(new Runnable()
				{
					@Override
					public void run()
					{
						jTree.updateUI();
					}
				});
			}
		});
		jMItem_Refresh.addActionListener(this);
		jMItem_Create.addActionListener(this);
		jMItem_Delete.addActionListener(this);
		jMItem_Modify.addActionListener(this);
		jMItem_Move.addActionListener(this);
		jMItem_ExportModel.addActionListener(this);
		jMItem_ExportExcel.addActionListener(this);
		jMItem_ImportExcel.addActionListener(this);
		jMItem_ImportModel.addActionListener(this);
		jMItem_SingleClickExpand.addActionListener(this);
		jMItem_ShowData.addActionListener(this);
		JScrollPane jScr_Tree = new JScrollPane(jTree);
		mainBox.add(jScr_Tree);
		// With the root hidden, the top-level models appear as the tree's roots.
		jTree.setRootVisible(false);
		jTree.addTreeExpansionListener(this);
		jTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener()
		{
			@Override
			public void valueChanged(TreeSelectionEvent e)
			{
				OnTreeSelChange();
			}
		});
		jTree.setCellRenderer(new MyTreeRenderer());
		jTree.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// -1 when the click is not on a row, and such a click clears the selection.
				int selRow = jTree.getRowForLocation(e.getPoint().x, e.getPoint().y);
				if (selRow < 0)
				{
					jTree.getSelectionModel().clearSelection();
				}

				// Expands only on a plain left single click on a row while the option is on. The
				// expansion is deferred with invokeLater and opens whatever the selection path is
				// when it runs.
				if ((!e.isAltDown()) && (!e.isShiftDown()) && (!e.isControlDown()) && (e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 1) && (jMItem_SingleClickExpand.isSelected()) && (selRow >= 0))
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							jTree.expandPath(jTree.getSelectionPath());
						}
					});
				}

				if (e.getButton() == MouseEvent.BUTTON3)
				{
					if (selRow >= 0)
					{
						// If the right-clicked row is already part of the selection, a
						// multi-selection is kept so the popup acts on all selected rows.
						// Otherwise the clicked row alone becomes the selection.
						boolean blClickOnSelectedRows = false;
						int[] selRows = jTree.getSelectionRows();
						if ((selRows != null) && (selRows.length > 0))
						{
							for (int i = 0; i < selRows.length; i++)
							{
								if (selRows[i] == selRow)
								{
									blClickOnSelectedRows = true;
									break;
								}
							}
						}
						if (!blClickOnSelectedRows)
							jTree.getSelectionModel().setSelectionPath(jTree.getPathForRow(selRow));
					}
					// The popup also opens over empty space, after the selection was cleared
					// above, offset one pixel from the pointer.
					jPop_Menu.show(jTree, e.getPoint().x + 1, e.getPoint().y + 1);
				}
				// Any click with a count of two or more, from any button, opens the editor for the
				// selected model.
				if (e.getClickCount() >= 2)
				{
					OnDoubleClickTreeNode();
					e.consume();
				}
			}
		});
		setLayout(new GridLayout(1, 1));
		add(mainBox);
	}

	public JTree getTree()
	{
		return jTree;
	}

	/**
	 * Rebuilds the children of the root.
	 */
	public void OnRefreshAll() throws Exception
	{
		reloadData(null);
	}

	/**
	 * Reloads the selected node, or the root when nothing is selected, then re-applies the
	 * selection paths.
	 */
	public void OnRefresh() throws Exception
	{
		reloadData(getSelectedNode());
		updateSelectNodes();
	}

	public Model createEmptyRootMo() throws McValidationException
	{
		return null;
	}

	/**
	 * Does nothing unless a node with a model is selected. A null result from the dialog means
	 * cancel; otherwise the edited model replaces the node's model and the row is redrawn.
	 */
	public void OnBtnModify() throws Exception
	{
		ModelNode selNode = getSelectedNode();
		if (selNode == null || selNode.mo == null)
		{
			return;
		}
		Model newModel = ModelEditorView.showEditDialog(this, selNode.mo);
		if (newModel == null)
			return;
		selNode.mo = newModel;
		GuiUtil.updateTreeNode(jTree, selNode);
	}

	/**
	 * 当新建 一个新的mo的时候，运行此方法
	 * @throws RemoteException
	 * @throws McException
	 * @throws Exception
	 */
	public void OnBtnCreate() throws RemoteException, McException, Exception
	{
		String sPkgRDN = null;
		Model pModel = null;
		ModelNode selNode = getSelectedNode();
		if (selNode == null)
			selNode = getRootNode();// 如果没有选中的节点，就选中根节点。

		// Passes the selected model's PDN, not its RDN, to MDUtil.createModel, while the new tree
		// node is placed under the selected node itself.
		sPkgRDN = selNode.mo.getPDN();
		pModel = selNode.mo;

		Model newModel = MDUtil.createModel("NewPIM", sPkgRDN);
		ModelEditorView attrEditor = GuiPluginMgr.newInstance(ModelEditorView.class);
		// A null result means the dialog was cancelled and nothing is inserted. Otherwise the
		// edited model goes under selNode with a placeholder child.
		newModel = ModelEditorView.showEditDialog(this, newModel);
		if (newModel == null)
			return;
		insertNode(selNode, newModel);
	}

	/**
	 * Last chosen encoding, shared as a static default across views and calls.
	 */
	static String _lastSelEncode = "";

	/**
	 * Offers three encodings in a modal dialog. It returns the chosen value, or null when the
	 * dialog is not confirmed, and stores it as the next default.
	 */
	public String choseEncoding()
	{
		JComboBox jcmb = new JComboBox(new Object[]
		{ new KeyValuePair("UTF-8", "UTF-8"), new KeyValuePair("GB2312", "GB2312"), new KeyValuePair("ISO8859-1", "ISO8859-1") });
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
	 * Writes the selected models to Excel files in a chosen directory, on a worker thread. Nothing
	 * happens with no selection or when the chooser is not approved (0 is APPROVE_OPTION). A
	 * missing directory is created first.
	 */
	public void OnBtnExportExcel() throws Exception
	{
		List<ModelNode> lstNodes = getSelectedNodes();
		if (ToolUtilities.isCollectionEmpty(lstNodes))
			return;
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		flChsr.setFileFilter(psmFilter);
		if (0 != flChsr.showOpenDialog(this))
			return;
		File exportFolder = flChsr.getSelectedFile();
		if (!exportFolder.exists())
		{
			ToolUtilities.createFolder(exportFolder.getPath());
		}
		GuiUtil.setLastFolder(exportFolder);
		// A TreeSet orders the models by their natural ordering and keeps one entry for models
		// that compare equal.
		Set<Model> selModels = new TreeSet<Model>();
		for (ModelNode node : lstNodes)
			selModels.add(node.mo);
		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(this, dfcutil.getString("Export PSM Excel"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		// Values are passed as USRunnable parameters, and the worker reads them with getParam.
		// Export errors are shown from the worker thread.
		new Thread(new ToolUtilities.USRunnable(new Object[]
		{ progCtrl, selModels, exportFolder })
		{
			public void run()
			{
				ProgressControllerFEImpl progCtrl = getParam(0);
				Collection<Model> selModels = getParam(1);
				File _exportFolder = getParam(2);
				try
				{
					DataUtil.exportPSM2Excel(progCtrl, selModels, _exportFolder, dfcutil.getDfcIntf());
				} catch (Exception exp)
				{
					DetailErrorMsg.showError(SVModelTreeView_Debug.this, exp);
				}
			}
		}).start();
		// The progress dialog is shown after the worker starts; the worker reports into it through
		// progCtrl.
		progCtrl.getProgressDialog().setVisible(true);
	}

	/**
	 * Imports the chosen Excel files on a worker thread. Whether the import succeeds or fails, a
	 * refresh of the selected node is then posted to the event thread.
	 */
	public void OnBtnImportExcel() throws RemoteException
	{
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(true);
		flChsr.setFileFilter(psmFilter);
		if (0 != flChsr.showOpenDialog(this))
			return;
		final List<File> lstFiles;
		final File[] selFiles = flChsr.getSelectedFiles();
		if ((selFiles == null) || (selFiles.length <= 0))
			return;
		lstFiles = Arrays.asList(selFiles);
		final ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(this, dfcutil.getString("Import PSM Excel"), true);
		GuiUtil.centerWindow(progCtrl.getProgressDialog());
		new Thread(new ToolUtilities.USRunnable(new Object[]
		{ progCtrl, lstFiles })
		{
			public void run()
			{
				ProgressControllerFEImpl progCtrl = getParam(0);
				List<File> lstFiles = getParam(1);
				try
				{
					DataUtil.importPSMFrmExcel(progCtrl, lstFiles, false, dfcutil.getDfcIntf());
				} catch (Exception exp)
				{
					DetailErrorMsg.showError(SVModelTreeView_Debug.this, exp);
				} finally
				{
					SwingUtilities.invokeLater(new Runnable()
					{
						public void run()
						{
							try
							{
								OnRefresh();
							} catch (Exception exp)
							{
								exp.printStackTrace();
							}
						}
					});
				}
			}
		}).start();
		progCtrl.getProgressDialog().setVisible(true);
	}

	public void OnBtnDump() throws Exception
	{
		// Exports the selected models as XML after asking for an encoding and a folder, on the
		// calling thread and with no progress controller. Null nodes or models are skipped, and
		// the success message counts the models passed on; it only appears when doExportPIM does
		// not throw.
		List<ModelNode> lstNodes = getSelectedNodes();
		if (ToolUtilities.isCollectionEmpty(lstNodes))
		{
			return;
		}
		String sEncode = choseEncoding();
		if (sEncode == null)
			return;
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileFilter(pimFilter);
		flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		if (0 != flChsr.showOpenDialog(this))
			return;
		File exportFolder = flChsr.getSelectedFile();
		if (!exportFolder.exists())
		{
			ToolUtilities.createFolder(exportFolder.getPath());
		}
		GuiUtil.setLastFolder(exportFolder);
		List<Model> lstModels = new ArrayList<Model>();
		for (ModelNode node : lstNodes)
		{
			if ((node == null) || (node.mo == null))
				continue;
			lstModels.add(node.mo);
		}
		doExportPIM(exportFolder, lstModels, null, sEncode);
		JOptionPane.showMessageDialog(this, dfcutil.getString("Succeed to export data") + " : (" + lstModels.size() + " " + dfcutil.getString("Models") + ")");
	}

	/**
	 * Static, so it can run without a view. The progress maximum is n+2: step 1 announces the
	 * start, then model k reports k, so three models report 1, 1, 2, 3 out of 5. One failing model
	 * is recorded and the loop goes on, and all failures are thrown together at the end. The
	 * finally sends stop even when the list is empty and the method returns early.
	 */
	public static void doExportPIM(File exportFolder, Collection<Model> lstModel, ProgressControllerFEIntf progCtrl, String sEncode) throws RemoteException, Exception
	{
		try
		{
			if (ToolUtilities.isCollectionEmpty(lstModel))
				return;
			if (progCtrl != null)
				progCtrl.setMaximum(lstModel.size() + 2);
			ProgressCtrlUtil.sendProcess(progCtrl, 1, dfcutil.getString("Begin export"), true);
			MultipleException muException = new MultipleException(dfcutil.getString("Some data process failed"));
			int iPos = 0;
			for (Model selModel : lstModel)
			{
				iPos++;
				ProgressCtrlUtil.sendProcess(progCtrl, iPos, dfcutil.getString("Export PIM") + " : " + selModel.getName(), true);
				try
				{
					byte[] fileContent = dfcutil.getDfcIntf().dumpModelToByte(selModel, sEncode, true, false);
					// One file per model, "PIM (name).xml", in the chosen folder; two models with
					// the same name map to the same file name.
					String sFileName = exportFolder.getAbsolutePath() + "/PIM (" + selModel.getName() + ").xml";
					ToolUtilities.saveFile(sFileName, fileContent, false);
				} catch (Exception exp)
				{
					muException.addException(exp);
				}
			}
			if (muException.hasChildException())
				throw muException;
		} finally
		{
			ProgressCtrlUtil.sendStopProcess(progCtrl);
		}
	}

	/**
	 * 将之前运行dump方法导出的模型导入到系统模型中。
	 * @throws Exception
	 */
	public void OnBtnImportData() throws Exception
	{
		// Imports the chosen XML files on the calling thread and remembers the first file's
		// directory as the last folder. The finally refreshes the whole tree even when some
		// imports failed, before the exception reaches the caller.
		JFileChooser flChsr = new JFileChooser();
		flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
		flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
		flChsr.setMultiSelectionEnabled(true);
		flChsr.setFileFilter(pimFilter);
		if (0 != flChsr.showOpenDialog(this))
			return;
		File[] selFiles = flChsr.getSelectedFiles();
		if ((selFiles == null) || (selFiles.length <= 0))
			return;
		File exportFolder = new File(ToolUtilities.getDirectory(selFiles[0].getAbsolutePath()));
		GuiUtil.setLastFolder(exportFolder);
		try
		{
			doImportPIM(selFiles, null);
		} finally
		{
			OnRefreshAll();
		}
	}

	/**
	 * Static. An empty array stops the progress and returns. The maximum is n+2, and file i
	 * reports i+1. Entries that are not existing non-empty files are skipped silently. Each
	 * failure is wrapped with its file name and gathered. A cancel returns at once, so failures
	 * gathered so far are not thrown, though the finally still stops the progress.
	 */
	public static void doImportPIM(File selFiles[], ProgressControllerFEIntf progCtrl) throws Exception
	{
		if (ToolUtilities.isArrayEmpty(selFiles))
		{
			ProgressCtrlUtil.sendStopProcess(progCtrl);
			return;
		}
		if (progCtrl != null)
			progCtrl.setMaximum(selFiles.length + 2);
		try
		{
			ProgressCtrlUtil.sendProcess(progCtrl, 0, "Begin load files", true);
			MultipleException muException = new MultipleException(dfcutil.getString("Some data process failed"));
			for (int i = 0; i < selFiles.length; i++)
			{
				if (ProgressCtrlUtil.isCancel(progCtrl))
				{
					return;
				}
				File localFile = selFiles[i];
				if (!(localFile.isFile() && localFile.exists() && (localFile.length() > 0)))
					continue;
				// The stream is opened outside the inner try. If opening fails, the exception
				// leaves the loop and ends the whole import, rather than being gathered.
				FileInputStream fileIn = new FileInputStream(localFile);
				try
				{
					ProgressCtrlUtil.sendProcess(progCtrl, i + 1, "Import : " + localFile.getName(), true);
					// The whole file is read into one array sized from its length, cast to int,
					// and passed to restoreModeFromString.
					byte[] fileContent = new byte[(int) localFile.length()];
					fileIn.read(fileContent);
					dfcutil.getDfcIntf().restoreModeFromString(fileContent, false, false, false);
				} catch (Throwable exp)
				{
					muException.addException(new Exception(dfcutil.getString("Failed to import") + " : " + localFile.getName(), exp));
				} finally
				{
					fileIn.close();
				}
			}
			if (muException.hasChildException())
				throw muException;
		} finally
		{
			ProgressCtrlUtil.sendStopProcess(progCtrl);
		}
	}

	/**
	 * FTP variant, and it needs FTP enabled. Each file is uploaded to the server folder prepared
	 * for "data/import_model", then restored from its server path. Uploads use names relative to
	 * the first file's directory, so the files are expected to share that directory. The finally
	 * stops the progress, closes the connection and deletes the server folder, printing any error
	 * from the delete.
	 */
	public static void doImportPIM_old(File selFiles[], ProgressControllerFEIntf progCtrl) throws Exception
	{
		if (ToolUtilities.isArrayEmpty(selFiles))
		{
			ProgressCtrlUtil.sendStopProcess(progCtrl);
			return;
		}
		if (progCtrl != null)
			progCtrl.setMaximum(selFiles.length + 2);
		FTPConfig ftpConf = dfcutil.getDfcIntf().getFtpConf();
		if (!ftpConf.isFTPEnable())
			throw new Exception(dfcutil.getString("This function need enable FTP service"));
		String sFtpPath = "data/import_model";
		String sFullRmtPath = dfcutil.getDfcIntf().prepareFtpUploadFolder(sFtpPath);
		File localDir = new File(ToolUtilities.getDirectory(selFiles[0].getAbsolutePath()));
		ProgressCtrlUtil.sendProcess(progCtrl, 0, "Begin connect server", true);
		JFtpClient jftp = new JFtpClient(new JFtpNetworkInterface(CNClientUtil.getBEHost(), ftpConf.getPort()));
		try
		{
			if (!jftp.login(ftpConf.getUserName(), ftpConf.getPassword()))
			{
				jftp.close();
				throw new Exception(dfcutil.getString("Failed to login FTP server.User name or password is incorrect") + "!");
			}
			// Type "I" selects binary transfer, so the files are sent unchanged.
			jftp.setType("I");
			jftp.setLocalPath(localDir.getAbsolutePath());
			// Backslashes in the server path are turned into forward slashes for the FTP
			// change-directory command.
			jftp.changeDir(ToolUtilities.replaceAll(sFullRmtPath, "\\", "/"));
			ProgressCtrlUtil.sendProcess(progCtrl, 1, "Begin import", true);
			MultipleException muException = new MultipleException(dfcutil.getString("Some data process failed"));
			for (int i = 0; i < selFiles.length; i++)
			{
				if (ProgressCtrlUtil.isCancel(progCtrl))
				{
					return;
				}
				File localFile = selFiles[i];
				try
				{
					ProgressCtrlUtil.sendProcess(progCtrl, i + 1, "Import : " + localFile.getName(), true);
					if (!jftp.putFile(localFile.getName()))
						throw new Exception(dfcutil.getString("Failed to upload file to server") + " : " + localFile.getName());
					String sRmtFile = sFullRmtPath + "/" + localFile.getName();
					dfcutil.getDfcIntf().restoreModeFromFile(sRmtFile, false, false);
				} catch (Throwable exp)
				{
					muException.addException(new Exception(dfcutil.getString("Failed to import") + " : " + localFile.getName(), exp));
				}
			}
			if (muException.hasChildException())
				throw muException;
		} finally
		{
			ProgressCtrlUtil.sendStopProcess(progCtrl);
			jftp.close();
			try
			{
				dfcutil.getDfcIntf().deleteServerFile(sFullRmtPath);
			} catch (Throwable err)
			{
				err.printStackTrace();
			}
		}
	}

	/**
	 * Always returns null here.
	 */
	public JComponent getEditor(Model mo)
	{
		return null;
	}

	/**
	 * 删除一些列选定的模型。
	 * @throws Exception
	 */
	public void OnBtnDelete() throws Exception
	{
		// Checks that something is selected and asks for confirmation; the deletion itself runs in
		// _doDeleteModel.
		List<ModelNode> selNodes = getSelectedNodes();
		if ((selNodes == null) || selNodes.isEmpty())
		{
			return;
		}
		// 0 is YES_OPTION; any other answer cancels.
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Are you sure want to delete all these Models and their children?"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
			return;
		// JWaitDialog is given the method name "_doDeleteModel" as a string, so that method must
		// keep this exact name.
		JWaitDialog.showWaitDialog(dfcutil.getString("Deleting PIM"), this, this, "_doDeleteModel", null);
	}

	/**
	 * Reads the selection again. For each node, the parent is captured before the node is
	 * detached, and the server delete runs first, so a failed delete leaves the node in the tree.
	 * Errors are gathered and thrown together once every node has been tried.
	 */
	public void _doDeleteModel() throws MultipleException
	{
		List<ModelNode> selNodes = getSelectedNodes();
		if ((selNodes == null) || selNodes.isEmpty())
		{
			return;
		}
		MultipleException multiException = null;
		for (int i = 0; i < selNodes.size(); i++)
		{
			ModelNode node = selNodes.get(i);
			try
			{
				TreeNode parent = node.getParent();
				dfcutil.getDfcIntf().deleteModel(node.mo);
				node.removeFromParent();
				GuiUtil.updateTreeNode(jTree, parent);
			} catch (Throwable exp)
			{
				if (multiException == null)
				{
					multiException = new MultipleException("Batch delete error");
				}
				multiException.addException(exp);
			}
		}
		if ((multiException != null) && multiException.hasChildException())
			throw multiException;
	}

	/**
	 * Double-click edits the selection. Errors are shown here instead of being passed up to the
	 * mouse listener.
	 */
	public void OnDoubleClickTreeNode()
	{
		try
		{
			OnBtnModify();
		} catch (Exception exp)
		{
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void reloadData(ModelNode rootNode) throws Exception
	{
		reloadData(rootNode, true);
	}

	/**
	 * Null when nothing is selected, or when the last path component is not a ModelNode, since the
	 * ClassCastException is caught.
	 */
	public ModelNode getSelectedNode()
	{
		try
		{
			return jTree.getSelectionPath() == null ? null : (ModelNode) jTree.getSelectionPath().getLastPathComponent();
		} catch (Throwable exp)
		{
			return null;
		}
	}

	/**
	 * Returns null, not an empty list, when nothing is selected: getSelectionPaths gives null and
	 * the resulting exception is caught. That is why callers test for both.
	 */
	public List<ModelNode> getSelectedNodes()
	{
		try
		{
			List lstReturn = new ArrayList();
			TreePath[] paths = jTree.getSelectionPaths();
			for (int i = 0; i < paths.length; i++)
			{
				lstReturn.add((ModelNode) paths[i].getLastPathComponent());
			}
			return lstReturn;
		} catch (Throwable exp)
		{
			return null;
		}
	}

	/**
	 * Re-applies the current selection by rebuilding each path from the node's present position,
	 * so the selection follows nodes after the tree changes. With no selection, the selection is
	 * simply cleared.
	 */
	public void updateSelectNodes()
	{
		List<ModelNode> lstSelNodes = getSelectedNodes();
		jTree.setSelectionPath(null);
		if ((lstSelNodes == null) || lstSelNodes.isEmpty())
			return;
		jTree.setSelectionPath(null);
		TreePath[] paths = new TreePath[lstSelNodes.size()];
		for (int i = 0; i < lstSelNodes.size(); i++)
		{
			TreePath path = new TreePath(lstSelNodes.get(i).getPath());
			paths[i] = path;
		}
		jTree.setSelectionPaths(paths);
	}

	/**
	 * With blReloadChild set, the children are removed and fetched again. If connection info is
	 * not initialised, it returns after clearing, which leaves the node empty. With the flag
	 * false, the children are kept and only the finally runs. The finally always notifies the tree
	 * and expands one level, including after early returns and exceptions.
	 */
	public void reloadData(ModelNode rootNode, boolean blReloadChild) throws Exception
	{
		if (rootNode == null)
			rootNode = getRootNode();
		try
		{
			if (blReloadChild)
			{
				// removeAllChildren bypasses the tree model; the updateTreeNode call in the
				// finally is what tells the tree.
				rootNode.removeAllChildren();
				String sRootMoId = null;
				if (rootNode.mo != null && rootNode.mo.getRDN() != null)
				{
					sRootMoId = rootNode.mo.getRDN();
				}
				if (!dfcutil.isInitConnectInfo())
				{
					return;
				}
				List lstMos = getChlidList(sRootMoId);
				if (lstMos == null)
					return;
				for (Iterator it = lstMos.iterator(); it.hasNext();)
				{
					Model mo = (Model) it.next();
					insertNode(rootNode, mo);
				}
			}
			else
			{
				if (dfcutil.isInitConnectInfo())
					return;
			}
		} finally
		{
			GuiUtil.updateTreeNode(jTree, rootNode);
			GuiUtil.expandTree(jTree, rootNode, 1);
		}
	}

	/**
	 * The tree has two levels. Only the root (sPDN empty or equal to the root's RDN) has children,
	 * namely getAllSvModel. Any other parent gets null, so expanding a model node removes its
	 * placeholder and then shows no children.
	 */
	public List getChlidList(String sPDN) throws RemoteException, McValidationException, McException, Exception
	{
		Model rootMo = getRootNode().mo;
		String rootRdn = rootMo == null ? null : rootMo.getRDN();
		if (!ToolUtilities.isStringEmpty(sPDN) && !ToolUtilities.isStringEqual(sPDN, rootRdn))
		{
			return null; // this tree model has only root
		}
		return dfcutil.getDfcIntf().getAllSvModel();
	}

	/**
	 * Placeholder child with a null model. When it is a node's first child, the node's children
	 * have not been loaded yet.
	 */
	public static class VirtualNode extends ModelNode
	{
		public VirtualNode(Model mo)
		{
			super(mo);
		}
	}

	/**
	 * Puts the model under the node found by its PDN, or under the root when the PDN is blank. A
	 * parent missing from the tree is fetched from the server, inserted the same way and expanded.
	 * Example: C's parent B is missing and B's parent A is present, so B goes under A and C under
	 * B. The recursion ends at a model with a blank PDN or one whose parent is already in the
	 * tree.
	 */
	public ModelNode insertMO(Model mo) throws Exception
	{
		ModelNode pNode = null;
		if ((mo.getPDN() == null) || mo.getPDN().trim().equals(""))
		{
			pNode = (ModelNode) getRootNode();
		}
		else
		{
			pNode = findNodeByMoId(null, mo.getPDN());
		}
		if (pNode == null)
		{
			Model pMo = (Model) dfcutil.getDfcIntf().getMo(mo.getPDN());
			pNode = insertMO(pMo);
			jTree.expandPath(new TreePath(pNode.getPath()));
		}
		return insertNode(pNode, mo);
	}

	/**
	 * Returns the existing node when a node with the same RDN is already in root's subtree (root
	 * included), so repeated inserts add nothing. Otherwise it adds the node with a placeholder
	 * child and refreshes root. A null root means the tree root, and the lookup treats null the
	 * same way.
	 */
	public ModelNode insertNode(ModelNode root, Model mo)
	{
		ModelNode existNode = findNodeByMoId(root, mo.getRDN());
		if (existNode != null)
			return existNode;
		if (root == null)
		{
			root = getRootNode();
		}
		ModelNode treeNode = new ModelNode(mo);
		GuiUtil.insertTreeNode(jTree, root, treeNode);
		VirtualNode vNode = new VirtualNode(null);
		GuiUtil.insertTreeNode(jTree, treeNode, vNode);
		GuiUtil.updateTreeNode(jTree, root);
		return treeNode;
	}

	/**
	 * Updates the paging panel first. When a model is selected, it asks the main frame
	 * synchronously to show the PSM table view, then fires the async select event with RDN and
	 * model. Any other selection fires that event with nulls.
	 */
	public void OnTreeSelChange()
	{
		ModelNode node = getSelectedNode();
		showMultiPage(node);
		String sSelDN = null;
		if (node != null && node.mo != null)
		{
			sSelDN = node.mo.getRDN();
			dfcutil.fireSyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW, "ACT_CMD_VIEW_PSM_TABLE", false);
			dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MDA_SELECT_ONE_MODEL, new Object[]
			{ sSelDN, node.mo }));
		}
		else
		{
			dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MDA_SELECT_ONE_MODEL, new Object[]
			{ null, null }));
		}
	}

	/**
	 * Like OnTreeSelChange, but sends one async event that carries both the view command and the
	 * select event's data. Nothing is fired without a model.
	 */
	public void OnBtnShowData()
	{
		ModelNode node = getSelectedNode();
		showMultiPage(node);
		String sSelDN = null;
		if (node != null && node.mo != null)
		{
			sSelDN = node.mo.getRDN();
			dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW_WITH_COMMAND, new Object[]
			{ "ACT_CMD_VIEW_PSM_TABLE", AllGuiEvents.MDA_SELECT_ONE_MODEL, sSelDN, node.mo }));
		}
	}

	/**
	 * The panel is hidden first and shown again only for a node marked multi-page.
	 */
	public void showMultiPage(ModelNode node)
	{
		jMultiPage.setVisible(false);
		if (node == null || !node.isMultiPage())
		{
			return;
		}
		jMultiPage.setVisible(true);
		jMultiPage.showMoNode(node);
	}

	/**
	 * Depth-first search from root (null means the tree root), checking each node before its
	 * children; the first match wins. Placeholders have null models, so they are visited but never
	 * match.
	 */
	public ModelNode findNodeByMoId(TreeNode root, String sMoID)
	{
		if (root == null)
			root = getRootNode();
		if ((root instanceof ModelNode) && ((ModelNode) root).mo != null && ToolUtilities.compareString(((ModelNode) root).mo.getRDN(), sMoID) == 0)
		{
			return (ModelNode) root;
		}
		int iSize = root.getChildCount();
		for (int i = 0; i < iSize; i++)
		{
			TreeNode node = root.getChildAt(i);
			if ((node == null) || (!(node instanceof ModelNode)))
				continue;
			ModelNode moNode = findNodeByMoId(node, sMoID);
			if (moNode != null)
				return moNode;
		}
		return null;
	}

	/**
	 * 从指定 模型节点的根节点中的所有节点中寻找指定sMoID的模型。找到就返回，找不到再从服务器端找。
	 */
	public ModelNode findNodeFromServer(TreeNode root, String sMoID)
	{
		// A model found on the server is inserted into the tree, with any missing ancestors, by
		// insertMO, so this lookup can change the tree. An unknown ID gives null, and errors are
		// printed and also give null.
		ModelNode existNode = findNodeByMoId(root, sMoID);
		if (existNode != null)
			return existNode;
		try
		{
			Model mo = (Model) dfcutil.getDfcIntf().getMo(sMoID);
			if (mo == null)
				return existNode;
			ModelNode newNode = insertMO(mo);
			return newNode;
		} catch (Exception exp)
		{
			exp.printStackTrace();
			return null;
		}
	}

	/**
	 * Dispatches by the event source. Single Click Expand and Move have no branch here; the
	 * checkbox state is read where it is used. Any error is shown, and the wait cursor is always
	 * reset.
	 */
	public void actionPerformed(ActionEvent e)
	{
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try
		{
			if (e.getSource() == jMItem_Refresh)
			{
				OnRefresh();
			}
			else if (e.getSource() == jMItem_Create)
			{
				OnBtnCreate();
			}
			else if (e.getSource() == jMItem_Delete)
			{
				OnBtnDelete();
			}
			else if (e.getSource() == jMItem_Modify)
			{
				OnBtnModify();
			}
			else if (e.getSource() == jMItem_ExportModel)
			{
				OnBtnDump();
			}
			else if (e.getSource() == jMItem_ImportModel)
			{
				OnBtnImportData();
			}
			else if (e.getSource() == jMItem_ExportExcel)
			{
				OnBtnExportExcel();
			}
			else if (e.getSource() == jMItem_ImportExcel)
			{
				OnBtnImportExcel();
			}
			else if (e.getSource() == jMItem_ShowData)
			{
				OnBtnShowData();
			}
		} catch (Throwable exp)
		{
			DetailErrorMsg.showError(exp);
		} finally
		{
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * The finally clears the flag even when expansion throws, so later user expansions still load.
	 */
	protected void expandQuietly(ModelNode node)
	{
		blIgnorExpandEvent = true;
		try
		{
			GuiUtil.expandTree(jTree, node, 0);
		} finally
		{
			blIgnorExpandEvent = false;
		}
	}

	/**
	 * True only while expandQuietly runs.
	 */
	private boolean blIgnorExpandEvent = false;

	/**
	 * Loads children on a user expansion, but only when the first child is a placeholder. The
	 * placeholder is removed, the children are loaded, and the path is expanded again. If that
	 * expansion calls this listener again, the first child is no longer a placeholder, so there is
	 * no second load.
	 */
	public void treeExpanded(TreeExpansionEvent event)
	{
		if (blIgnorExpandEvent)
			return;
		TreePath path = event.getPath();
		if (path == null)
			return;
		Object obj = path.getLastPathComponent();
		if ((obj == null) || (!(obj instanceof ModelNode)))
			return;
		ModelNode node = (ModelNode) obj;
		Model mo = node.mo;
		if ((node.getChildCount() >= 1) && (node.getChildAt(0) instanceof VirtualNode))
		{
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
			try
			{
				VirtualNode vNode = (VirtualNode) node.getChildAt(0);
				GuiUtil.removeTreeNode(jTree, vNode);
				loadChildNode(node);
				jTree.expandPath(new TreePath(node.getPath()));
			} finally
			{
				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			}
		}
	}

	/**
	 * Collapsing keeps the loaded children; they are reloaded only by a refresh.
	 */
	public void treeCollapsed(TreeExpansionEvent event)
	{
	}

	/**
	 * Every time the view is shown, the selected node (or the root) is reloaded; errors are shown.
	 */
	@Override
	public void OnShowThis(DockableState newState)
	{
		super.OnShowThis(newState);
		try
		{
			OnRefresh();
		} catch (Throwable exp)
		{
			DetailErrorMsg.showError(exp);
		}
	}

	@Override
	public void initGuiEventLsnr()
	{
		// Removes the listeners bound to this view first, so repeated calls leave a single refresh
		// listener. That listener rebuilds the whole tree and prints any error.
		dfcutil.removeAllListenerOfComponent(this);
		dfcutil.addListener(AllGuiEvents.REFRESH_MODEL_TREE_VIEW, new GuiEventListener()
		{
			public Component getBindComponent()
			{
				return SVModelTreeView_Debug.this;
			}

			public boolean handleEvent(GuiEvent evt)
			{
				try
				{
					System.out.println("Recieved event to refresh PIM tree");
					OnRefreshAll();
				} catch (Exception exp)
				{
					exp.printStackTrace();
				}
				return false;
			}
		});
	}
}
