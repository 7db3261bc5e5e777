/*
 * Shows the physical managed-object hierarchy in a dockable Swing tree that fills itself lazily
 * from the server returned by dfcutil.getDfcIntf(). insertNode adds each object as a MoNode and
 * gives it a VirtualNode placeholder child. treeExpanded swaps that placeholder for real children
 * through loadChildNode, and expandQuietly sets blIgnorExpandEvent so the view's own expansions do
 * not load twice. The popup menu and mouse handlers lead to create, modify, delete and refresh
 * actions, which call the server and then patch the tree in place. reloadData and
 * findNodeFromServer rebuild or walk the tree by RDN, so node identity is always the RDN, never
 * the node object.
 */
package com.telrito.dfc.gui.physical;

import com.telrito.client.util.MBox;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JComponent;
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
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import modeldef.com.telrito.dfc.physical.AgentMO;
import modeldef.com.telrito.dfc.physical.PhysicalBase;
import modeldef.com.telrito.dfc.physical.PhysicalRoot;

public class PhysicalTreeView extends DFCBaseDockView implements ActionListener, TreeExpansionListener
{
	/**
	 * Icon drawn for placeholder nodes; getTreeCellRendererComponent picks it for any VirtualNode.
	 */
	public static final String s_Icon_VirtualNode = "virtual_node.gif";

	// ----------------------------------------------------------------------------------
	// Virtual Mo object
	public static class VMO extends com.telrito.model.inf.data.MDBase
	{

		String	_name;

		/**
		 * Builds an MDBase with a random ID whose table, model and name all take the given name,
		 * so toString shows that name when the object is used as a tree label.
		 */
		public VMO( String name ) throws McValidationException
		{
			super( "VMO" );

			this.setID( ToolUtilities.allocRandomID() );
			this.setDBAccessTable( name );
			this.setModel( name );
			this.setName( name );
		}

		public void setName( String name )
		{
			_name = name;
		}

		public String getName()
		{
			return _name;
		}

		public String toString()
		{
			return getName();
		}

		/**
		 * Free slot for whatever payload the caller wants to hang on the virtual object; nothing
		 * here reads it.
		 */
		public Object _userObject = null;

		public Object getUserObject()
		{
			return _userObject;
		}

		public void setUserObject( Object object )
		{
			_userObject = object;
		}

	}

	// ===================================================================================
	protected JButton jBtn_Menu = new JButton( dfcutil.getString( "Menu"), GuiResource.getIcon( "menu_16.png" ) );

	protected JToolBar jTool_Top;

	protected JPopupMenu jPop_Menu = new JPopupMenu();
	protected JMenuItem jMItem_Refresh = new JMenuItem( dfcutil.getString( "Refresh"), GuiResource.getIcon( "refresh.png" ));
	protected JMenuItem jMItem_Create = new JMenuItem( dfcutil.getString( "Create"), GuiResource.getIcon("add.gif"));
	protected JMenuItem jMItem_Delete = new JMenuItem( dfcutil.getString( "Delete"), GuiResource.getIcon("remove.png" ));
	protected JMenuItem jMItem_Modify = new JMenuItem( dfcutil.getString( "Modify"), GuiResource.getIcon("modify.png"));
	protected JMenuItem jMItem_Move = new JMenuItem( dfcutil.getString( "Move"), GuiResource.getIcon( "dfc/move_folder.gif"));
	protected JCheckBoxMenuItem jMItem_SingleClickExpand = new JCheckBoxMenuItem( dfcutil.getString( "Single Click Expand"), true );

	// ----------------------------------------------------------------------------------
	class MultiPagePanel extends JPanel
	{
		/**
		 * Page size for nodes with many children. showMoNode turns the count into "current/total",
		 * for example 45 children at position 20 gives 20/20+1 = 2 and 45/20+1 = 3, shown as
		 * "2/3".
		 */
		public static final int MAX_COUNT_PAGE = 20;

		public JTextField					jLab_Text	= new JTextField();
		public JButton jBtn_NextPage	= new JButton( GuiResource.getIcon( "next.gif" ) );
		public JButton jBtn_PrevPage	= new JButton( GuiResource.getIcon( "pre.gif" ) );
		public JButton jBtn_FirstPage	= new JButton( GuiResource.getIcon( "first.gif" ) );
		public JButton jBtn_EndPage	= new JButton( GuiResource.getIcon( "last.gif" ) );

		/**
		 * Node whose pages the buttons move through; showMoNode must be called before any button
		 * is used.
		 */
		MoNode moNode = null;
		
		public MoNode getMoNode()
		{
			return moNode;
		}
		
		public void showMoNode( MoNode moNode )
		{
			this.moNode = moNode;
			int iPageNum = moNode.getChildMoCount() / MAX_COUNT_PAGE + 1;
			int iCurPage = moNode.getCurrentPos() / MAX_COUNT_PAGE + 1;

			jLab_Text.setText( iCurPage + "/" + iPageNum );
			jLab_Text.setToolTipText( iCurPage + "/" + iPageNum );
		}

		public MultiPagePanel()
		{
			setLayout( new GridLayout( 1, 1 ) );

			Box hBox = Box.createHorizontalBox();
			add( hBox );

			jLab_Text.setEditable( false );
			jLab_Text.setBackground( Color.white );
			jLab_Text.setHorizontalAlignment( JTextField.CENTER );

			hBox.add( jBtn_FirstPage );
			hBox.add( jBtn_PrevPage );
			hBox.add( jLab_Text );
			hBox.add( jBtn_NextPage );
			hBox.add( jBtn_EndPage );

			jBtn_NextPage.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					// Start of the last page is (count/20)*20, so with 45 children and position 20
					// the next position is min(40, 40) = 40; when the result equals the current
					// position nothing reloads.
					int iPageNum = moNode.getChildMoCount() / MAX_COUNT_PAGE;
					int iPos = Math.min( iPageNum * MAX_COUNT_PAGE, moNode.getCurrentPos() + MAX_COUNT_PAGE );
					
					if( iPos == moNode.getCurrentPos() )
						return;
					
					loadChildNode( moNode, iPos );
				}
			} );

			jBtn_PrevPage.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					// Steps back one page but never below 0, so a click on the first page is
					// ignored.
					int iPos = Math.max( 0, moNode.getCurrentPos() - MAX_COUNT_PAGE );
					if( iPos == moNode.getCurrentPos() )
						return;

					loadChildNode( moNode, iPos );
				}
			} );

			jBtn_FirstPage.addActionListener( new ActionListener()
			{
				public void actionPerformed( ActionEvent e )
				{
					if( 0 == moNode.getCurrentPos() )
						return;
					
					loadChildNode( moNode, 0 );
				}
			} );

			jBtn_EndPage.addMouseListener( new MouseAdapter()
			{
				public void mousePressed( MouseEvent e )
				{
					// Jumps to the start of the last page, for example 45 children gives 2*20 =
					// 40.
					int iPageNum = moNode.getChildMoCount() / MAX_COUNT_PAGE;
					int iPos = iPageNum * MAX_COUNT_PAGE;
					if( iPos == moNode.getCurrentPos() )
						return;
					
					loadChildNode( moNode, iPos );
				}
			} );
		}
	}

	public void loadChildNode( MoNode root )
	{
		loadChildNode( root, 0 );
	}

	/**
	 * Clears the node's children, asks the server for their count, stores the count, page flag and
	 * start position on the node, then inserts the child list and expands the node. A null root
	 * means the invisible tree root.
	 */
	public void loadChildNode( MoNode root, int iStartPos )
	{
		setCursor( new Cursor( Cursor.WAIT_CURSOR ) );

		try
		{
			if( null == root )
			{
				root = _root;
			}

			// 如果当前列表中就有子节点, 先全部删除
			while( root.getChildCount() > 0 )
			{
				GuiUtil.removeTreeNode( jTree, root, 0 );
			}

			ManagedData rootMo = null;
			if( root.mo != null && root.mo.getRDN() != null )
			{
				rootMo = root.mo;
			}

			try
			{
				// 首先看分页是否就足够
				int iCount = dfcutil.getDfcIntf().getChildCount( rootMo.getRDN() );
				// More than MAX_COUNT_PAGE children marks the node as multi-page, which
				// showMultiPage reads.
				root.setMultiPage( iCount > MultiPagePanel.MAX_COUNT_PAGE );
				root.setCurrentPos( iStartPos );
				root.setChildMoCount( iCount );
				
				updateSelectNodes();
				
				List<ManagedData> lstChild = getChildList( root );
				if( null != lstChild )
				{
					Iterator<ManagedData> it = lstChild.iterator();
					while( it.hasNext() )
					{
						ManagedData child = it.next();
						insertNode( root, child );
					}
				}

				// 强制当前节点为展开状态
				expandQuietly( root );

			}
			catch( Throwable exp )
			{
				// On failure a non-root, non-leaf node that ended up empty gets its placeholder
				// back, so a later expansion tries the load again.
				exp.printStackTrace();
				if( root != _root && root.getChildCount() == 0 && !isNodeLeaf( root ) )
					GuiUtil.insertTreeNode( jTree, root, new VirtualNode( null ) );
				DetailErrorMsg.showError( exp );
			}
		}
		finally 
		{
			this.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
		}
	}

	/**
	 * Sets the icon from the object's type and puts the localized simple class name as the view's
	 * tooltip; nodes without an object keep the default look.
	 */
	public void renderMoNode( DefaultTreeCellRenderer renderer, MoNode node )
	{
		if( node.mo != null )
		{
			String sIcon = dfcutil.getMoIcon( node.mo );
			renderer.setIcon( GuiResource.getIcon( sIcon ) );
			
			//设置tooltip为对象中译名。
			this.setToolTipText(dfcutil.getString(node.mo.getClass().getSimpleName()));
		}
	}

	// ---------------------------------------------------------------------------------------------------
	protected MoNode _root = new MoNode( null );
	/**
	 * The tree model is rooted at _root, which has no object and is hidden by jbInit, so the
	 * top-level objects appear as roots.
	 */
	protected JTree jTree = new JTree( _root );
	protected MultiPagePanel jMultiPage = new MultiPagePanel(); // 多页工具栏

	public Box _mainBox;
	
	// ---------------------------------------------------------------------------------------------------
	public PhysicalTreeView()
	{
		// initData and jbInit must run before OnRefresh, which needs the tree and menus; with
		// nothing selected the refresh loads the whole tree, and any error is shown instead of
		// being thrown out of the constructor.
		initData();
		jbInit();
		try
		{
			OnRefresh();
		}
		catch( Throwable exp )
		{
			DetailErrorMsg.showError( exp );
		}

	}
	
	public void initData()
	{
		this.getDockKey().setName( dfcutil.getString( "Physical View") );
	}

	// ---------------------------------------------------------------------------------------------------
	class MyTreeRenderer extends DefaultTreeCellRenderer
	{

		/**
		 * The default renderer sets text and selection colors first, and then the view's own
		 * method changes only the icon.
		 */
		public Component getTreeCellRendererComponent( JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row,
			boolean hasFocus )
		{
			super.getTreeCellRendererComponent( tree, value, sel, expanded, leaf, row, hasFocus );

			return PhysicalTreeView.this.getTreeCellRendererComponent( this, tree, value, sel, expanded, leaf, row, hasFocus );
		}
	}

	/**
	 * Any error while choosing an icon is printed and ignored, so one bad node cannot stop the
	 * tree from painting.
	 */
	public DefaultTreeCellRenderer getTreeCellRendererComponent( DefaultTreeCellRenderer renderer, JTree tree, Object value,
		boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus )
	{

		try
		{
			if( value != null )
			{
				if( value instanceof VirtualNode )
				{
					renderer.setIcon( GuiResource.getIcon( s_Icon_VirtualNode ) );
				}
				else if( value instanceof MoNode )
				{
					renderMoNode( renderer, (MoNode) value );
				}
			}
		}
		catch( Throwable err )
		{
			err.printStackTrace();
		}
		return renderer;
	}

	/**
	 * Starts a thread that only posts the work back with invokeLater. The selection and scroll
	 * therefore run on the event thread after the current event ends, with node and tree passed as
	 * params.
	 */
	public void fireSelectMoNode( MoNode node )
	{
		if( node == null )
		{
			return;
		}

		com.telrito.common.util.ToolUtilities.USRunnable runnable = new com.telrito.common.util.ToolUtilities.USRunnable( new Object[] { node, jTree } )
		{
			public void run()
			{
				javax.swing.SwingUtilities.invokeLater( new com.telrito.common.util.ToolUtilities.USRunnable( getParams() )
				{
					public void run()
					{
						MoNode moNode = (MoNode) getParam( 0 );
						JTree jTree = (JTree) getParam( 1 );
						TreePath path = new TreePath( moNode.getPath() );
						jTree.setSelectionPath( path );
						jTree.scrollPathToVisible( path );
					}
				} );
			}
		};

		new Thread( runnable ).start();
	}
	
	/** 异步选择多个节点 */
	public void selectMoNodesLater( List<MoNode> lstMoNode )
	{
		// Calls selectMoNodes later by its string name, so renaming that method breaks this call.
		GuiUtil.invokeLater( this, "selectMoNodes", new Object[] { lstMoNode } );
	}
	
	/** 选择多个节点 */
	public void selectMoNodes( List<MoNode> lstMoNode )
	{
		// Each requested node is matched by MoID against the nodes now in the tree, because a
		// reload replaces node objects; IDs no longer present are skipped, and an empty list
		// leaves nothing selected.
		jTree.setSelectionPath( null );
		
		if( ToolUtilities.isObjectEmpty( lstMoNode ) )
			return;
		
		TreeSet<TreePath> setTreePath = new TreeSet<TreePath>();
		List<TreePath>paths = new ArrayList<TreePath>();
	
		for( MoNode node : lstMoNode )
		{

			MoNode existNode = findNodeByMoId( null, node.getMoID() );
			
			if( existNode == null )
				continue;
			
			paths.add( new TreePath( existNode.getPath() ) );
		}
		
		if( !ToolUtilities.isObjectEmpty( paths ) )
			jTree.setSelectionPaths( (javax.swing.tree.TreePath[]) ToolUtilities.list2Array( paths, javax.swing.tree.TreePath.class ) );
		
	}

	public void selectMoNodeLater( String sMoID )
	{
		GuiUtil.invokeLater( this, "selectMoNode", new Object[] { sMoID } );
	}

	/**
	 * May load missing ancestors from the server through findNodeFromServer, and returns null if
	 * the object cannot be placed. It skips reselecting a node that is already selected.
	 */
	public MoNode selectMoNode( String sMoID )
	{
		MoNode moNode = findNodeFromServer( null, sMoID );
		if( moNode == null )
		{
			return null;
		}
		
		if( getSelectedNode() == moNode )
			return moNode;

		fireSelectMoNode( moNode );
		return moNode;
	}

	/** 立即选择指定rdn的节点 */
	public MoNode selectMoNodeImmediat( MoNode parentNode, String sMoID )
	{
		// Same lookup as selectMoNode, starting under parentNode, but it selects at once on the
		// calling thread and does not scroll.
		MoNode moNode = findNodeFromServer( parentNode, sMoID );
		if( moNode == null )
		{
			return null;
		}
		
		if( getSelectedNode() == moNode )
			return moNode;
		
		TreePath path = new TreePath( moNode.getPath() );
		this.getTree().setSelectionPath( path );
		
		return moNode;
	}
	
	// --------------------------------------------------------------------------------------------------------
	public JToolBar createToolBar()
	{
		// Toolbar 22 pixels high; the glue pushes the page panel to the right of the menu button.
		return MBox.createToolBar( 22, new Component[] {
			jBtn_Menu, MBox.HGlue(), jMultiPage			
		} );
	}

	public void jbInit()
	{
		_mainBox = MBox.createVerticalBox();

		jTool_Top = this.createToolBar();
		if( jTool_Top != null )
			_mainBox.add( jTool_Top );

		// The page panel stays hidden until showMultiPage finds a multi-page node.
		jMultiPage.setVisible( false );
		
		jPop_Menu.add( jMItem_Refresh );
		jPop_Menu.addSeparator();

		jPop_Menu.add( jMItem_Create );
		jPop_Menu.add( jMItem_Delete );
		jPop_Menu.add( jMItem_Modify );

		jMItem_Move.setEnabled( false );
		jPop_Menu.addSeparator();
		jPop_Menu.add( jMItem_SingleClickExpand );
		jPop_Menu.addSeparator();
		
		jBtn_Menu.addActionListener( new ActionListener()
		{
			public void actionPerformed( ActionEvent e )
			{
				OnBtnMenu();
			}
		} );

		jMItem_Refresh.addActionListener( this );
		jMItem_Create.addActionListener( this );
		jMItem_Delete.addActionListener( this );
		jMItem_Modify.addActionListener( this );
		jMItem_Move.addActionListener( this );
		jMItem_SingleClickExpand.addActionListener( this );
		
		jTree.setRootVisible( false );
		JScrollPane jScr_Tree = new JScrollPane( jTree );

		_mainBox.add(  jScr_Tree );
		
		jTree.setRowHeight( 22 );

		// Default double-click expansion is turned off because OnDoubleClickTreeNode toggles the
		// node itself; leaving both on would toggle twice.
		GuiUtil.setTreeExpandOnDoubleClick( jTree, false );
		jTree.addTreeExpansionListener( this );
			
		jTree.getSelectionModel().addTreeSelectionListener( new TreeSelectionListener()
		{
			public void valueChanged( TreeSelectionEvent e )
			{
				OnTreeSelChange();
			}
		} );
		
		jTree.setCellRenderer( new MyTreeRenderer() );

		// add right-click menu event ---
		jTree.getMouseListeners();
		jTree.addMouseListener( new MouseAdapter()
		{
			public void mouseClicked( MouseEvent e )
			{
				// JTree的显示范围可能比实际范围大，所以先找到第几行再从行数的范围来判断
				int selRow = jTree.getRowForLocation( e.getPoint().x, e.getPoint().y );

				// A click outside every row clears the selection, so menu actions then fall back
				// to the root, for example OnBtnCreate uses getDefaultRoot.
				if( selRow < 0 )
				{
					jTree.getSelectionModel().clearSelection();
				}

				// 选中数行,而同时按alt/ctrl/shift时,不要展开节点
				if( !e.isAltDown() && !e.isShiftDown() && !e.isControlDown() && e.getButton() == MouseEvent.BUTTON1
					&& e.getClickCount() == 1 && jMItem_SingleClickExpand.isSelected() && selRow >= 0 )

				{
					// 在同一事件中展开选中节点会有问题, 只能延后执行
					SwingUtilities.invokeLater( new Runnable()
					{
						public void run()
						{
							// Expands whatever the tree's own listener selected for this click,
							// which is why it runs after the event is finished.
							jTree.expandPath( jTree.getSelectionPath() );
						}
					} );
				}

				if( e.getButton() == MouseEvent.BUTTON3 )
				{
					if( selRow >= 0 )
					{
						// PathSelection 如果是多选，鼠标右击事件不能清除已选择的多个结点。 如果已有多选节点，则不再操作。
						boolean blClickOnSelectedRows = false;
						
						// If the right-clicked row is already part of a multi-selection the
						// selection is kept, so Delete acts on all of it; otherwise only that row
						// becomes selected.
						int[] selRows = jTree.getSelectionRows();
						if( selRows != null && selRows.length > 0 )
						{
							for( int i = 0; i < selRows.length; i++ )
							{
								if( selRows[i] == selRow )
								{
									blClickOnSelectedRows = true;
									break;
								}
							}
						}
						if( blClickOnSelectedRows == false )
							jTree.getSelectionModel().setSelectionPath( jTree.getPathForRow( selRow ) );
					}

					try
					{
						OnRightClickTreeNode( selRow, e );
					}
					catch( Exception exp )
					{
						DetailErrorMsg.showError( (java.awt.Component) e.getSource(), exp );
					}
				}
			}

			public void mousePressed( MouseEvent e )
			{
				// Handled on press and consumed, so the node toggles before the modify dialog
				// opens.
				if( e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1 )
				{
					OnDoubleClickTreeNode();
					e.consume();
				}
			}

		} );
		// ----------------------------------------------------------------------------------------------

		setLayout( new GridLayout( 1, 1 ) );
		add( _mainBox );
	}

	// ---------------------------------------------------------------------------------------------------
	public JTree getTree()
	{
		return jTree;
	}

	/** 删除指定节点 */
	public void removeNode( MoNode node )
	{
		GuiUtil.removeTreeNode( getTree(), node );
	}

	public void OnBtnMenu()
	{
		jPop_Menu.show( jBtn_Menu, 0, jBtn_Menu.getHeight() );
	}

	/** 刷新所有 */
	public void OnRefreshAll() throws Exception
	{
		reloadData( null );
	}

	/** 刷新选中节点 */
	public void OnRefresh() throws Exception
	{
		// With nothing selected this reloads everything; otherwise it reloads the selected node
		// and its children and then selects it again by RDN, since the reload rebuilt its subtree.
		MoNode selNode = getSelectedNode();
		if( selNode == null )
		{
			OnRefreshAll();
			return;
		}

		reloadData( selNode );
		selectMoNode( selNode.mo.getRDN() );

		updateSelectNodes();
	}

	public MoNode getRootNode()
	{
		return _root;
	}

	public ManagedData getDefaultRoot() throws Exception
	{
		return new PhysicalRoot();
	}

	/** 对可创建的模型列表排序, 子类可覆盖 */
	protected Collection<MDBase> sortModelList( Collection<MDBase> lstModel )
	{
		return lstModel;
	}
	
	/** 创建新Mo */
	public void OnBtnCreate() throws RemoteException, McException, Exception
	{
		// The parent is the selected node's object, or a new PhysicalRoot when nothing is
		// selected.
		ManagedData pMo = null;
		MoNode selNode = getSelectedNode();
		if( selNode != null && selNode.mo != null )
		{
			pMo = selNode.mo;
		}

		MDBase newMo = null;
		if( pMo == null )
		{
			pMo = getDefaultRoot();
		}

		// The server maps the parent's class to its model and returns the models that may be
		// created under it; if there are none the command does nothing.
		Model pModel = dfcutil.getDfcIntf().getModelByClassName( pMo.getCLASS() );
		Collection<MDBase> lstAllChilds = dfcutil.getDfcIntf().getTargetModel(pModel.getRDN() );

		if( null == lstAllChilds || lstAllChilds.isEmpty() )
		{
			return;
		}

		// If more than one type is allowed the user picks it in a modal combo dialog placed at the
		// mouse and kept on screen; cancelling aborts, and a single type is used without asking.
		if( lstAllChilds.size() > 1 )
		{
			lstAllChilds = sortModelList( lstAllChilds );
			JComboBox jCmb = new JComboBox();
			Iterator<MDBase> itMd = lstAllChilds.iterator();
			while( itMd.hasNext() )
			{
				MDBase md = itMd.next();
				jCmb.addItem( new KeyValuePair( md, dfcutil.getString( md.getClass().getSimpleName() ) ) );
			}

			GuiUtil.JSimpleDialog smpDlg = GuiUtil.createSimpleDialog( jCmb, this, dfcutil.getInstance(), true );
			smpDlg.pack();

			smpDlg.setLocation( GuiUtil.getWindowForComponent( jTree ).getMousePosition() );
			GuiUtil.adjustWindowInsideScreen( smpDlg );

			smpDlg.setModal( true );
			smpDlg.setVisible( true );
			if( !smpDlg.isOK() )
			{
				return;
			}

			newMo = (MDBase) GuiUtil.getComboValue( jCmb );
		}
		else
		{
			newMo = lstAllChilds.iterator().next();
		}

		// The new object's parent DN is the parent's RDN, which insertMO and findNodeFromServer
		// later use to find its tree position.
		newMo.setPDN( pMo.getRDN() );

		newMo = createNewMO( newMo );

		if( newMo == null )
			return;

		// A null selNode makes insertNode attach the node under the invisible root; the new node
		// is then selected by RDN.
		insertNode( selNode, newMo);
		// --------------------------------------------------
		selectMoNode( newMo.getRDN() );
	}

	public MDBase createNewMO( MDBase newMo ) throws RemoteException, McException, Exception
	{
		String sDesc = dfcutil.getString(newMo.getClass().getSimpleName());

		// Only AgentMO has an editor panel; every other type is created from a name typed in an
		// input box, and an empty or cancelled input returns null.
		javax.swing.JComponent editor = getEditor( newMo );
		if( editor == null )
		{
			// 输入名字
			String sNewName = JOptionPane.showInputDialog( this, dfcutil.getString( "Input new name" ), sDesc, JOptionPane.INFORMATION_MESSAGE );
			if( ToolUtilities.isStringEmpty( sNewName ) )
			{
				return null;
			}

			((PhysicalBase) newMo).setName( sNewName ); // 设置临时Name
		}
		else
		{
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog( editor,this, dfcutil.getInstance(), true );
			if( !dlg.showModel() )
			{
				return null;
			}

			ManagedData newMo2 = ((MoEditorIntf) editor).getDataFromGui();
			// The editor's data is cloned before it is sent, and the object the server returns
			// from createPhyMO is what the caller inserts.
			newMo = (PhysicalBase) newMo2.clone();
		}

		// --------------------------------------------------
		newMo = (PhysicalBase) dfcutil.getDfcIntf().createPhyMO((PhysicalBase) newMo );

		return newMo;
	}

	public void OnBtnModify() throws Exception
	{
		MoNode selNode = getSelectedNode();
		if( selNode == null || selNode.mo == null )
		{
			return;
		}

		ManagedData newMo = modifyMO( selNode );
		if( newMo == null )
			return;

		selNode.mo = newMo;
		GuiUtil.updateTreeNode( jTree, selNode );
	}

	/**
	 * Works only for PhysicalBase objects. A cleared or unchanged name, or a cancelled editor,
	 * returns null so the caller leaves the node alone.
	 */
	public ManagedData modifyMO( MoNode selNode ) throws RemoteException, McException, Exception
	{
		if( !(selNode.mo instanceof PhysicalBase) )
		{
			return null;
		}

		PhysicalBase mo = (PhysicalBase) selNode.mo;
		String sDesc = dfcutil.getString( mo.getClass().getSimpleName() );

		PhysicalBase newMo = null;

		javax.swing.JComponent editor = getEditor( mo );
		if( editor == null )
		{
			// 输入名字
			String sNewName = JOptionPane.showInputDialog( this, dfcutil.getString( "Modify" ) + " : " + sDesc + "\n"
				+ dfcutil.getString( "Input new name" ), mo.getName() );
			if( ToolUtilities.isStringEmpty( sNewName ) || ToolUtilities.compareString( sNewName, mo.getName() ) == 0 )
			{
				return null;
			}

			// Changes a clone, so the displayed node keeps its old object until the server's
			// updated copy comes back and OnBtnModify stores it.
			newMo = (PhysicalBase) mo.clone();
			newMo.setName( sNewName ); // 设置临时Name
		}
		else
		{
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog( editor, this, dfcutil.getInstance(), true );
			if( !dlg.showModel() )
			{
				return null;
			}

			ManagedData newMo2 = ((MoEditorIntf) editor).getDataFromGui();
			newMo = (PhysicalBase) newMo2.clone();
		}

		// --------------------------------------------------
		newMo = (PhysicalBase) dfcutil.getDfcIntf().updateMo(newMo);

		return newMo;
	}

	public JComponent getEditor( ManagedData mo )
	{
		if( mo != null && (mo instanceof AgentMO) )
		{
			com.telrito.dfc.gui.physical.AgentEditorPanel editor = new com.telrito.dfc.gui.physical.AgentEditorPanel();
			editor.showData( (AgentMO) mo );

			return editor;
		}
		return null;
	}

	/**
	 * Runs inside the wait dialog, which calls it by its string name. Each node is deleted on the
	 * server and then removed from the tree; a failure does not stop the rest, and all failures
	 * are shown together in one MultipleException at the end.
	 */
	public void _doDeleteSelected( List<MoNode> selNodes )
	{
		MultipleException multiException = null;

		for( int i = 0; i < selNodes.size(); i++ )
		{
			MoNode node = selNodes.get( i );

			try
			{
				// 删除MO，同时在UI中显示真正删除效果
				dfcutil.getDfcIntf().deleteMo( node.mo.getRDN() );
				GuiUtil.removeTreeNode( jTree, node );
			}
			catch( Throwable exp )
			{
				if( multiException == null )
					multiException = new MultipleException();
				multiException.addException( exp );
			}
		}

		if( multiException != null )
			DetailErrorMsg.showError( multiException );
	}

	public void OnBtnDelete() throws Exception
	{
		List<MoNode> selNodes = getSelectedNodes();
		if( selNodes == null || selNodes.isEmpty() )
		{
			return;
		}

		// 0 is YES_OPTION; any other answer or closing the dialog cancels the delete.
		if( 0 != JOptionPane.showConfirmDialog( this, dfcutil.getString( "Are you sure want to delete all these MOs and their children?" ),
			dfcutil.getString( "Warning" ), JOptionPane.YES_NO_OPTION ) )
		{
			return;
		}

		// 在等待对话框中执行删除
		JWaitDialog.showWaitDialog( "", this, this, "_doDeleteSelected", new Object[] { selNodes } );
	}

	public boolean isExpandWhenDBClick( MoNode node )
	{
		return true;
	}

	/**
	 * The same double-click toggles expansion when isExpandWhenDBClick allows it and then opens
	 * the modify dialog.
	 */
	public void OnDoubleClickTreeNode()
	{
		MoNode node = getSelectedNode();
		if( node != null && isExpandWhenDBClick( node ) )
		{
			GuiUtil.toggleExpand( jTree, node );
		}

		try
		{
			OnBtnModify();
		}
		catch( Exception exp )
		{
			DetailErrorMsg.showError( exp );
		}
	}

	public void OnRightClickTreeNode( int iSelRow, java.awt.event.MouseEvent e ) throws Exception
	{
		// Shows the popup 5 pixels down and right of the click so the pointer does not cover its
		// first item.
		jPop_Menu.show( jTree, e.getPoint().x + 5, e.getPoint().y + 5 );
	}

	public void reloadData( MoNode rootNode ) throws Exception
	{
		reloadData( rootNode, true );
	}

	public MoNode getSelectedNode()
	{
		try
		{
			// Any selected component that is not a MoNode makes the cast fail, and the result is
			// then null.
			return jTree.getSelectionPath() == null ? null : (MoNode) jTree.getSelectionPath().getLastPathComponent();
		}
		catch( Throwable exp )
		{
			return null;
		}
	}

	public List<MoNode> getSelectedNodes()
	{
		try
		{
			// JTree returns null paths when nothing is selected, so the loop fails and the method
			// returns null rather than an empty list.
			List lstReturn = new ArrayList();
			TreePath[] paths = jTree.getSelectionPaths();
			
			for( int i = 0; i < paths.length; i++ )
			{
				lstReturn.add( (MoNode)paths[i].getLastPathComponent() );
			}

			return lstReturn;
		}
		catch( Throwable exp )
		{
			return null;
		}
	}
	
	/** 刷新后选择当前的多个对象的节点 */
	public void updateSelectNodes()
	{

		// Clears the selection and reselects the same node objects, rebuilding their paths from
		// their current parents.
		List<MoNode>lstSelNodes = getSelectedNodes();
		
		jTree.setSelectionPath( null );
		
		if( lstSelNodes == null || lstSelNodes.isEmpty() )
			return;
		else
		{

	        jTree.setSelectionPath( null );
			
	        javax.swing.tree.TreePath[] paths = new javax.swing.tree.TreePath[ lstSelNodes.size() ];
	        
			for( int i = 0; i < lstSelNodes.size(); i++ )
			{
		        javax.swing.tree.TreePath path = new javax.swing.tree.TreePath( lstSelNodes.get( i ).getPath() );
		        paths[i]=path;
			}	
	        
	        jTree.setSelectionPaths( paths );
		}
	}
	
	/** 异步重新加载节点数据 */
	public void reloadDataLater( MoNode rootNode, boolean blReloadChild ) throws Exception
	{
		// Runs reloadData later by its string name with both arguments.
		GuiUtil.invokeLater( this, "reloadData", new Object[] { rootNode, blReloadChild } );
	}

	/**
	 * 重新加载一节点数据
	 * @param rootNode 要重刷的节点位置
	 * @param blReloadChild  是否重刷与此节点的子节点的进行刷新
	 *							因为多选时有些节点不需要重刷子节点但是需要刷新节点的值
	 */
	public void reloadData( MoNode rootNode, boolean blReloadChild ) throws Exception
	{
		// Saves expanded node IDs and selected nodes first, and the finally block restores them.
		// It therefore also runs after the early returns, for example when no connection info is
		// set up.
		if( rootNode == null )
		{
			rootNode = _root;
		}

		java.util.List<String> expandedNode = getExpandedNodes( rootNode );
		List<MoNode> lstSel = getSelectedNodes();

		try
		{

			if( !dfcutil.isInitConnectInfo() )
			{
				return;
			}

			// 重取当前节点的信息
			if( rootNode.mo != null )
			{
				// The node's own object is fetched again so a rename or other change made
				// elsewhere shows even when children are not reloaded.
				ManagedData newMo = regetMo( rootNode );
				if( newMo != null )
				{
					rootNode.mo = newMo;
					GuiUtil.updateTreeNode( jTree, rootNode );
				}
			}

			// 是否重刷此节点的子节点
			if( !blReloadChild )
			{
				return;
			}

			// Children are dropped without a model event; the updateTreeNode call in finally then
			// refreshes the view in one step.
			rootNode.removeAllChildren(); // 注意: 去掉节点下面子节点，然后重新生成，失去节点选中状态

			// ---------------------------------------------------------------------------
			// 如果刷新节点为叶子节点, 不需要再加载子节点
			if( isNodeLeaf( rootNode ) )
				return;

			ManagedData pMo = null;
			if( rootNode.mo != null )
			{
				pMo = rootNode.mo;
			}

			// ---------------------------------------------------------------------------

			if( !dfcutil.isInitConnectInfo() )
			{
				return;
			}

			// Each child is inserted with a placeholder, so only one level is loaded here; deeper
			// levels come back when expandTreeNodes reopens them.
			List lstMos = getChildList( rootNode );
			if( lstMos != null )
			{
				Iterator it = lstMos.iterator();
				while( it.hasNext() )
				{
					ManagedData mo = (ManagedData) it.next();
					insertNode( rootNode, mo );
				}
			}
		}
		finally
		{
			if( true )
			{
				GuiUtil.updateTreeNode( jTree, rootNode );
				// IDs are listed parent before child, so each expansion loads a level through
				// treeExpanded before its children are looked up.
				expandTreeNodes( rootNode, expandedNode );
				selectMoNodes( lstSel );
			}
		}
	}

	/** 重新获取MO */
	public ManagedData regetMo( MoNode node ) throws Exception
	{
		// 重取当前节点的信息 ......
		return dfcutil.getDfcIntf().getMo(node.mo.getRDN() );
	}

	/**
	 * Depth-first, pre-order list of the MoIDs of expanded nodes under rootNode, rootNode
	 * included; a null root means the tree root.
	 */
	public List<String> getExpandedNodes( MoNode rootNode )
	{
		List<String> lst = new ArrayList<String>();
		if( rootNode == null )
		{
			rootNode = _root;
		}

		if( jTree.isExpanded( new TreePath( rootNode.getPath() ) ) )
		{
			lst.add( rootNode.getMoID() );
		}

		int iCnt = rootNode.getChildCount();
		for( int i = 0; i < iCnt; i++ )
		{
			lst.addAll( getExpandedNodes( (MoNode) rootNode.getChildAt( i ) ) );
		}

		return lst;
	}

	/**
	 * IDs not found under rootNode are skipped, so objects deleted on the server are simply not
	 * reopened.
	 */
	public void expandTreeNodes( MoNode rootNode, List<String> lstNodes )
	{
		if( com.telrito.common.util.ToolUtilities.isObjectEmpty( lstNodes ) )
			return;
		Iterator<String> itID = lstNodes.iterator();
		while( itID.hasNext() )
		{
			String id = itID.next();
			MoNode expNode = findNodeByMoId( rootNode, id );
			if( expNode != null )
			{
				GuiUtil.expandTree( jTree, expNode, 0 );
			}
		}
	}

	// ---------------------------------------------------------------------------------------------------
	public List getChildList( MoNode pNode ) throws Exception
	{
		// A missing node or a node without an object asks for the top level by passing a null RDN
		// to the server.
		if( pNode == null || pNode.mo == null )
		{
			return getChildList( (ManagedData) null );
		}

		return getChildList( pNode.mo );
	}

	public List getChildList( ManagedData pMo ) throws Exception
	{
		return dfcutil.getDfcIntf().getPhysicalNode(pMo == null ? null : pMo.getRDN() );
	}

	// ---------------------------------------------------------------------------------------------------
	public static class VirtualNode extends MoNode
	{
		public VirtualNode( PhysicalBase mo )
		{
			super( mo );
		}
	}

	public MoNode insertMO( ManagedData mo ) throws Exception
	{
		return insertMO( mo, true );
	}

	/**
	 * The parent node comes from the last RDN of the object's parent DN, and an empty parent DN
	 * means the tree root. If the parent is missing and autoInsertPNode is true, the parent object
	 * is fetched and inserted the same way up the chain and then expanded; otherwise null is
	 * returned.
	 */
	public MoNode insertMO( ManagedData mo, boolean autoInsertPNode ) throws Exception
	{
		MoNode pNode = null;

		if( com.telrito.common.util.ToolUtilities.isStringEmpty( mo.getPDN() ) )
		{
			pNode = _root;
		}
		else
		{
			pNode = findNodeByMoId( null, DNParser.getRDN( mo.getPDN() ) );
		}

		if( pNode == null )
		{
			if( autoInsertPNode )
			{
				ManagedData pMo = dfcutil.getDfcIntf().getMo( mo.getPDN() );
				pNode = insertMO( pMo );

				jTree.expandPath( new TreePath( pNode.getPath() ) );
			}

		}

		if( pNode == null )
		{
			return null;
		}

		return insertNode( pNode, mo );
	}

	/**
	 * If an object with the same RDN is already under root, that node is returned and no duplicate
	 * is added; a null root searches and inserts at the tree root.
	 */
	public MoNode insertNode( MoNode root, ManagedData mo )
	{
		MoNode existNode = findNodeByMoId( root, mo.getRDN() );
		if( existNode != null )
			return existNode;

		if( root == null )
		{
			root = _root;
		}

		MoNode treeNode = newMoNode( mo );
		GuiUtil.insertTreeNode( jTree, root, treeNode );
		// A placeholder child makes the node show an expand handle; treeExpanded replaces it with
		// the real children on first expansion.
		if( !isNodeLeaf( treeNode ) )
		{
			// 占位子节点, 展开时再加载真正的子节点
			VirtualNode vNode = new VirtualNode( null );
			GuiUtil.insertTreeNode( jTree, treeNode, vNode );
		}

		return treeNode;
	}

	/**
	 * Returning false gives every node a placeholder and a child load on expansion.
	 */
	public boolean isNodeLeaf( MoNode node )
	{
		return false;
	}

	public MoNode newMoNode( ManagedData mo )
	{
		return new MoNode( mo );
	}

	public void OnTreeSelChange()
	{

	}

	/**
	 * The page panel is hidden first, so it shows only while a multi-page node is passed in.
	 */
	public void showMultiPage( MoNode node )
	{
		jMultiPage.setVisible( false );
		if( node != null && node.isMultiPage()  )
		{
			jMultiPage.setVisible( true );
			jMultiPage.showMoNode( node );
		}
	}

	// ---------------------------------------------------------------------------------------------------
	/** 根据MOID(即RDN)查找节点 */
	public MoNode findNodeByMoId( TreeNode root, String sMoID )
	{
		// Depth-first search from root, or from the tree root when null, comparing each node's
		// object RDN with sMoID. Children that are not MoNodes are skipped; placeholders have no
		// object and never match.
		if( root == null )
			root = _root;

		if( root instanceof MoNode )
		{
			if( ((MoNode) root).mo != null && ToolUtilities.compareString( ((MoNode) root).mo.getRDN(), sMoID ) == 0 )
			{
				return (MoNode) root;
			}
		}

		int iSize = root.getChildCount();
		for( int i = 0; i < iSize; i++ )
		{
			TreeNode node = root.getChildAt( i );
			if( node == null || !(node instanceof MoNode) )
				continue;

			MoNode moNode = findNodeByMoId( node, sMoID );
			if( moNode != null )
				return moNode;
		}
		return null;
	}

	/** 根据名字查找节点 */
	public MoNode findNodeByName( TreeNode root, String sName )
	{
		if( root == null )
			root = _root;

		if( root instanceof MoNode )
		{
			if( ((MoNode) root).mo != null && ToolUtilities.compareString( ((MoNode) root).mo.getName(), sName ) == 0 )
			{
				return (MoNode) root;
			}
		}

		int iSize = root.getChildCount();
		for( int i = 0; i < iSize; i++ )
		{
			TreeNode node = root.getChildAt( i );
			if( node == null || !(node instanceof MoNode) )
				continue;

			MoNode moNode = findNodeByName( node, sName );
			if( moNode != null )
				return moNode;
		}
		return null;
	}

	public static interface NodeFinder
	{
		public boolean isMatched( TreeNode node );
	}

	public TreeNode findNode( TreeNode root, NodeFinder finder )
	{
		if( root == null )
			root = _root;

		// The finder is tried on root before the non-MoNode check, so a root of any TreeNode type
		// can match.
		if( finder.isMatched( root ) )
		{
			return root;
		}

		int iSize = root.getChildCount();
		for( int i = 0; i < iSize; i++ )
		{
			TreeNode node = root.getChildAt( i );
			if( node == null || !(node instanceof MoNode) )
				continue;

			TreeNode moNode = findNode( node, finder );
			if( moNode != null )
				return moNode;
		}
		return null;
	}

	/** 根据MOID查找节点(如果当前Tree未显示则新加入) */
	public MoNode findNodeFromServer( TreeNode root, String sMoID )
	{
		// If the object is not in the tree it is fetched, its parent is found or loaded
		// recursively, the parent is expanded so its children load, and the search is repeated
		// under the parent. Example: for C with parent B under a loaded A, B is loaded under A, B
		// is expanded, and C is then found under B.
		MoNode existNode = findNodeByMoId( root, sMoID );
		if( existNode != null )
			return existNode;

		try
		{
			ManagedData mo = dfcutil.getDfcIntf().getMo(sMoID );
			if( mo == null )
				return existNode;

			if( !ToolUtilities.isStringEmpty( mo.getPDN() ) )
			{
				String pdn = DNParser.getRDN( mo.getPDN() );

				if( root != null && (root instanceof MoNode) && ((MoNode) root).mo != null
					&& ToolUtilities.isStringEqual( ((MoNode) root).mo.getRDN(), pdn ) )
				{
					return null;
				}

				MoNode pNode = findNodeFromServer( root, pdn );
				if( pNode != null )
				{
					GuiUtil.expandTree( jTree, pNode, 0 );
					return findNodeFromServer( pNode, sMoID );
				}
			}

			if( ToolUtilities.isStringEmpty( mo.getPDN() ) )
			{
				return null;
			}

			// Top-level objects missing from the tree return null above. This last step adds the
			// object only if its parent node has appeared by now, because insertMO is told not to
			// load parents.
			MoNode newNode = insertMO( mo, false );

			return newNode;

		}
		catch( Exception exp )
		{
			exp.printStackTrace();
		}
		return null;
	}

	/**
	 * Dispatches on the menu item that fired, with a wait cursor reset in finally; errors are
	 * shown instead of thrown. The single-click check item has no branch because the mouse handler
	 * reads its state directly.
	 */
	public void actionPerformed( ActionEvent e )
	{
		setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
		try
		{
			if( e.getSource() == jMItem_Refresh )
			{
				OnRefresh();
			}
			else if( e.getSource() == jMItem_Create )
			{
				OnBtnCreate();
			}
			else if( e.getSource() == jMItem_Delete )
			{
				OnBtnDelete();
			}
			else if( e.getSource() == jMItem_Modify )
			{
				OnBtnModify();
			}
		}
		catch( Throwable exp )
		{				
			DetailErrorMsg.showError( exp );
		}
		finally
		{
			this.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
		}
	}

	// ---------------------------------------------------------------------------------------------------
	/** 展开节点时忽略展开事件, 避免重复加载子节点 */
	public void expandQuietly( MoNode node )
	{
		// The flag is cleared in finally, so an exception during expansion cannot leave later user
		// expansions ignored.
		this.blIgnorExpandEvent = true;
		try
		{
			GuiUtil.expandTree( jTree, node, 0 );
		}
		finally
		{
			this.blIgnorExpandEvent = false;
		}
	}

	/**
	 * True only inside expandQuietly; while set, treeExpanded does nothing.
	 */
	private boolean blIgnorExpandEvent = false;

	// TreeExpansionListener
	public void treeExpanded( TreeExpansionEvent event )
	{
		if( this.blIgnorExpandEvent )
			return;

		TreePath path = event.getPath();
		if( path == null )
		{
			return;
		}

		Object obj = path.getLastPathComponent();
		if( obj == null || !(obj instanceof MoNode) )
		{
			return;
		}

		MoNode node = (MoNode) obj;
		ManagedData mo = node.mo;

		// Loads only when the first child is still a placeholder. Later expansions, including the
		// one fired by expandPath below, see real children and do nothing.
		if( node.getChildCount() >= 1 && node.getChildAt( 0 ) instanceof VirtualNode )
		{
			this.setCursor( new Cursor( Cursor.WAIT_CURSOR ) );
			try
			{
				VirtualNode vNode = (VirtualNode) node.getChildAt( 0 );
				// The placeholder is removed before loading, and the path is expanded again
				// afterwards because the node had briefly lost its only child.
				GuiUtil.removeTreeNode( jTree, vNode );

				loadChildNode( node );
				jTree.expandPath( new TreePath( node.getPath() ) );
			}
			finally
			{
				this.setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
			}
		}
	}

	public void treeCollapsed( TreeExpansionEvent event )
	{

	}
}
