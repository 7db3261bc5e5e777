/*
 * Shows physical managed objects in a dockable view as a JTree that loads lazily, with a popup
 * menu to refresh, create, modify and delete them on the server reached through
 * dfcutil.getDfcIntf(). A node whose children have not been fetched yet holds a VirtualNode
 * placeholder. Expanding that node queues a job on a thread pool, which builds a replacement
 * subtree off the event thread and swaps it in through invokeAndWait. Nodes are found again by
 * comparing an ID with the RDN of their managed object; insertNode relies on this to skip
 * duplicates, and the select and expand helpers rely on it to find nodes after a reload. Long
 * child lists can be paged twenty at a time through MultiPagePanel and getChildPage.
 */
package com.telrito.dfc.gui.physical;

import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.client.util.MBox;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolBasic;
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
import javax.swing.SwingConstants;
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

/**
 * Several methods here are called by name through GuiUtil, ToolUtilities and JWaitDialog helpers
 * (reloadData, selectMoNodes, insertChildNode, expandQuietly, getExpandedNodes,
 * replaceAndExpandChild and others), so renaming them or changing their parameters silently breaks
 * those calls.
 */
public class PhysicalTreeViewEx  extends DFCBaseDockView implements ActionListener,TreeExpansionListener {

	/**
	 * Icon that the renderer draws for placeholder children. These stand in for children that have
	 * not been loaded yet.
	 */
	public static final String s_Icon_VirtualNode = "virtual_node.gif";
	protected JButton jBtn_Menu = new JButton(dfcutil.getString("Menu"),GuiResource.getIcon("menu_16.png"));
	protected JToolBar jTool_Top;
	protected JPopupMenu jPop_Menu = new JPopupMenu();
	protected JMenuItem jMItem_Refresh = new JMenuItem(dfcutil.getString("Refresh"),GuiResource.getIcon("refresh.png"));
	protected JMenuItem jMItem_Create = new JMenuItem(dfcutil.getString("Create"),GuiResource.getIcon("add.gif"));
	protected JMenuItem jMItem_Delete = new JMenuItem(dfcutil.getString("Delete"),GuiResource.getIcon("remove.png"));
	protected JMenuItem jMItem_Modify = new JMenuItem(dfcutil.getString("Modify"),GuiResource.getIcon("modify.png"));
	protected JMenuItem jMItem_Move = new JMenuItem(dfcutil.getString("Move"),GuiResource.getIcon("dfc/move_folder.gif"));
	/**
	 * Starts selected, so a plain single left click expands the clicked row until the user unticks
	 * this item.
	 */
	protected JCheckBoxMenuItem jMItem_SingleClickExpand = new JCheckBoxMenuItem(dfcutil.getString("Single Click Expand"),true);
	
	/**
	 * Lightweight managed object used for the hidden tree root. Its display name is kept in _name,
	 * and the same string is also passed to setDBAccessTable and setModel.
	 */
	public static class VMO extends MDBase{
		String _name;
		/**
		 * The constructor gives each instance a fresh random ID. newRandomNode then overrides both
		 * the ID and the table name with new random values.
		 */
		public VMO(String name) throws McValidationException{
			super("VMO");
			setID(ToolUtilities.allocRandomID());
			setDBAccessTable(name);
			setModel(name);
			
			setName(name);
		}
		public void setName(String name){
			_name = name;
		}
		@Override
		public String getName() {
			return _name;
		}
		@Override
		public String toString() {
			return getName();
		}
		
		/**
		 * Free slot for any object a caller wants to hang on this node's data; nothing in this
		 * class reads it.
		 */
		public Object _userObject=null;
		
		/**
		 * 这个实际上是将VMO 当时存放于此的对象解包取出
		 */
		public Object getUserObject() { 
			return _userObject; 
		}
		public void setUserObject(Object userObject) { 
			this._userObject=userObject;
		}
	}
	
	/**
	 * Builds the root node that the JTree field starts with. Any failure is printed and then
	 * passed to ToolUtilities.throwRuntimeException.
	 */
	public static MoNode newRandomNode(){
		MoNode node;
		try {
			VMO ROOT_MO = new VMO("ROOT");
			ROOT_MO.setID( ToolUtilities.allocRandomID());
			ROOT_MO.setDBAccessTable( ToolUtilities.allockUUID());

			node = new MoNode(ROOT_MO);
			return  node;
		} catch (Throwable err) {
			err.printStackTrace();
			ToolUtilities.throwRuntimeException(err);
		}
		return null;
	}
	
	
/**
 * Paging bar shown in the toolbar for a node whose child count exceeds MAX_COUNT_PAGE. Every
 * button reloads the node through loadChildNode with a new start offset that is a multiple of
 * MAX_COUNT_PAGE.
 */
class MultiPagePanel extends JPanel{
	/**
	 * Page size. loadChildNode uses it as the paging threshold and getChildPage uses it as the
	 * slice length.
	 */
	public final static int MAX_COUNT_PAGE = 20;
	
	public JTextField jLab_Text = new JTextField();	
	public JButton jBtn_NextPage = new JButton(GuiResource.getIcon("next.gif"));
	public JButton jBtn_PrevPage = new JButton(GuiResource.getIcon("pre.gif"));
	public JButton jBtn_FirstPage = new JButton(GuiResource.getIcon("first.gif"));
	public JButton jBtn_EndPage = new JButton(GuiResource.getIcon("last.gif"));
	/**
	 * Stays null until showMoNode is called. The button handlers dereference it, so showMoNode
	 * must run before the bar is visible.
	 */
	MoNode moNode=null;
	
	public MoNode getMoNode() {
		return moNode;
	}


	/**
	 * Builds a "current/total" label from the child count and the start offset. With 45 children
	 * at offset 20, the total is (44/20)+1 = 3 and the current page is (20/20)+1 = 2, giving
	 * "2/3". With 0 children, -1/20 truncates to 0, so the label reads "1/1".
	 */
	public void showMoNode(MoNode moNode){
		this.moNode = moNode;
		int iPageNum = ((moNode.getChildMoCount()-1)/MAX_COUNT_PAGE) + 1;
		int iCurPage = (moNode.getCurrentPos()/MAX_COUNT_PAGE) + 1;
		jLab_Text.setText(iCurPage+"/"+iPageNum);
		jLab_Text.setToolTipText(iCurPage+"/"+iPageNum);
	}

	
	public MultiPagePanel(){
		this.setLayout(new GridLayout(1,1));
		Box hBox = Box.createHorizontalBox();
		this.add(hBox);
		
		jLab_Text.setEditable(false);
		jLab_Text.setBackground(Color.white);
		jLab_Text.setHorizontalAlignment(SwingConstants.CENTER);
		
		hBox.add(jBtn_FirstPage);
		hBox.add(jBtn_PrevPage);
		hBox.add(jLab_Text);
		hBox.add(jBtn_NextPage);
		hBox.add(jBtn_EndPage);
		
        jBtn_NextPage.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
            	// The last page starts at ((count-1)/20)*20. With 45 children that is 40, so Next
            	// from offset 20 goes to 40, and from 40 it stays at 40 and does nothing.
            	int iPageNum = (moNode.getChildMoCount()-1)/MAX_COUNT_PAGE;
            	int iPos = Math.min(iPageNum*MAX_COUNT_PAGE, moNode.getCurrentPos() + MAX_COUNT_PAGE);
            	if(iPos == moNode.getCurrentPos()) return;
            	loadChildNode(moNode,iPos);
            }
        });
        
        jBtn_PrevPage.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
            	// Steps back one page but never below 0. From offset 0 the position does not
            	// change, so the handler returns without reloading.
            	int iPos = Math.max(0, moNode.getCurrentPos() - MAX_COUNT_PAGE);
            	if(iPos == moNode.getCurrentPos()) return;
            	loadChildNode(moNode,iPos);
            }
        });
        
        jBtn_FirstPage.addActionListener(new ActionListener(){
            public void actionPerformed(ActionEvent e) {
            	// Already on the first page, so a reload would only refetch the same children.
            	if(0 == moNode.getCurrentPos()) return;
            	loadChildNode(moNode,0);
            }
        });
        
        // Unlike the other buttons, this one reacts on mouse press rather than through an
        // ActionListener, so keyboard activation does not trigger it.
        jBtn_EndPage.addMouseListener(new MouseAdapter(){
            public void mousePressed(MouseEvent e) {
            	// The last page starts at ((count-1)/20)*20. With 45 children that is 40; with
            	// exactly 40 children it is 20.
            	int iPageNum = (moNode.getChildMoCount()-1)/MAX_COUNT_PAGE;
            	int iPos = iPageNum*MAX_COUNT_PAGE;
            	if(iPos == moNode.getCurrentPos()) return;
            	loadChildNode(moNode,iPos);
            }
        });
        
	}
	
}

	/**
	 * Reloads the node starting from its first page.
	 */
	public void loadChildNode(MoNode root){
		loadChildNode(root, 0);
	}
	/**
	 * Clears the node's children and reloads them from iStartPos. It also records the paging state
	 * on the node: paged, offset and total. getChildPage and MultiPagePanel read these values
	 * back. A null root means the hidden tree root.
	 */
	public void loadChildNode(MoNode root,int iStartPos){
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try{	
			if(root == null) root = getRootNode();
			
			// Removing index 0 repeatedly goes through GuiUtil, so the tree model is told about
			// each removal while the list shrinks.
			while(root.getChildCount()>0 ){
				GuiUtil.removeTreeNode(jTree,root,0);
			}
			ManagedData rootMo=null;
			if(root.mo != null && root.mo.getRDN()  != null){
				rootMo = root.mo;
			}
			
			try {
				// The child count from the server decides paging. More than MAX_COUNT_PAGE
				// children switches the node to paged mode, so later getChildList calls return
				// only the page at iStartPos.
				int iCount = dfcutil.getDfcIntf().getChildCount(rootMo.getRDN() );
				root.setMultiPage(iCount > MultiPagePanel.MAX_COUNT_PAGE);
				root.setCurrentPos(iStartPos);
				root.setChildMoCount(iCount);

				// Rebuilds the selection paths from the currently selected nodes after their old
				// children were removed.
				updateSelectNodes();
				// Queues an asynchronous load of the same page as the direct load below.
				// insertNode returns existing nodes unchanged, so children that arrive by both
				// routes appear only once.
				loadAndInsertChild(root,true);
				
				List<ManagedData> lstChild = getChildList(root);
				if(lstChild != null){
					Iterator<ManagedData> it = lstChild.iterator();
					while(it.hasNext()){
						ManagedData child = it.next();
						insertNode(root,child);
					}
				}
				// Expanding quietly stops treeExpanded from starting a second background reload of
				// this node.
				expandQuietly(root);
			} catch (Throwable exp) {
				exp.printStackTrace();
			}
		}finally{
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	
	
	
	/**
	 * Gives a node its type-specific icon. The tooltip is set on the whole view, not on the
	 * renderer, so it reflects the last node painted.
	 */
	public void renderMoNode(DefaultTreeCellRenderer renderer,MoNode node){
		if (node.mo != null) {
			String sIcon = dfcutil.getMoIcon(node.mo);
			renderer.setIcon(GuiResource.getIcon(sIcon));
			this.setToolTipText(dfcutil.getString(node.mo.getClass().getSimpleName()));
		}
	}
    /**
     * The root wraps a VMO rather than server data. It is hidden by setRootVisible(false), and
     * isRootNode lets getChildList fetch top-level objects for it.
     */
    protected JTree jTree = new JTree(PhysicalTreeViewEx.newRandomNode());
    protected MultiPagePanel jMultiPage = new MultiPagePanel();
    /**
     * The order matters: jbInit must build the tree and listeners before OnRefresh loads data. A
     * failed first load is shown as an error and does not abort construction.
     */
    public  PhysicalTreeViewEx() {
        initData();
        jbInit();
        try{
        OnRefresh();
        }catch(Throwable exp){
        	DetailErrorMsg.showError(exp);
        }
    }

    public void initData() {
        getDockKey().setName(dfcutil.getString("Physical View"));
    }

    /**
     * The super call sets text, colours and the default icon. The outer view then overrides the
     * icon for its own node types.
     */
    class MyTreeRenderer extends DefaultTreeCellRenderer {
    	
        public Component getTreeCellRendererComponent(JTree tree, Object value,boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        	super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
        	
        	return PhysicalTreeViewEx.this.getTreeCellRendererComponent(this,tree, value, sel, expanded, leaf, row, hasFocus);
        }
    }
    
    /**
     * Rendering errors are printed and the renderer is still returned, so one bad node cannot stop
     * the tree from painting.
     */
    public DefaultTreeCellRenderer getTreeCellRendererComponent(DefaultTreeCellRenderer renderer,JTree tree, Object value,boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        try {
            if (value != null) {
                // VirtualNode is tested first because it also extends MoNode and would otherwise
                // take the MoNode branch.
                if (value instanceof VirtualNode) {
                    renderer.setIcon(GuiResource.getIcon(s_Icon_VirtualNode));
                } else if (value instanceof MoNode) {
                    renderMoNode(renderer,(MoNode)value);
                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
        return renderer;
    }

    
    
    
    /**
     * Selects the node and scrolls to it on the event thread. The spawned thread only posts that
     * work to the event queue, so it runs after whatever is already queued when the post happens,
     * such as pending node inserts.
     */
    public void fireSelectMoNode(MoNode node){
    	if(node==null) return;
    	ToolUtilities.USRunnable runnable = new ToolUtilities.USRunnable(new Object[]{node,jTree}){
			@Override
			public void run() {
				SwingUtilities.invokeLater(new ToolUtilities.USRunnable(getParams()){
					public void run() {		
						MoNode moNode=(MoNode)this.getParam(0);
						JTree jTree=(JTree)this.getParam(1);
						TreePath path = new TreePath(moNode.getPath());
						jTree.setSelectionPath(path);
						jTree.scrollPathToVisible(path);
					}
				});
			}
    	};
    	Thread  thread = new Thread(runnable);
    	thread.start();
    }
    
    /**
     * Posts selectMoNodes by name to run later on the event thread.
     */
    public void selectMoNodesLater(List<MoNode> lstMoNode){
    	GuiUtil.invokeLater(this, "selectMoNodes", new Object[]{lstMoNode});    	
    }
    /**
     * Replaces the selection with the given nodes. Each node is located again by ID in the current
     * tree, so nodes from an older tree still select their rebuilt counterparts. IDs no longer
     * present are skipped, and an empty or null list leaves nothing selected.
     */
    public void selectMoNodes(List<MoNode> lstMoNode){
    	jTree.setSelectionPath(null);
    	if(ToolUtilities.isObjectEmpty(lstMoNode)) return;
    	TreeSet<String> lstRDN = new TreeSet<String>();
    	List<TreePath> paths = new ArrayList<TreePath>();
    	for(MoNode node:lstMoNode){
    		if(node==null) continue;
    		MoNode existNode = findNodeByMoId(null, node.getMoID());
    		if(existNode == null)  continue;
    		paths.add(new TreePath(existNode.getPath()));
    	}
    	if(!ToolUtilities.isObjectEmpty(paths)){
    		jTree.setSelectionPaths((TreePath[])ToolUtilities.list2Array(paths,TreePath.class));
    	}
    	
    	
    }
    
    
    /**
     * Same as selectMoNodes but works from IDs, and can scroll each found path into view.
     * replaceAndExpandChild requests scrolling only when the caller asked for a specific
     * selection.
     */
    public void selectMoNodesByID(List<String> lstNodeID,boolean scroll){
    	jTree.setSelectionPath(null);
    	if(ToolUtilities.isObjectEmpty(lstNodeID)) return;
    	TreeSet<String> lstRDN = new TreeSet<String>();
    	List<TreePath> paths = new ArrayList<TreePath>();
    	
    	for(String nodeID:lstNodeID){
    		if(nodeID==null) continue;
    		MoNode existNode = findNodeByMoId(null, nodeID);
    		if(existNode == null)  continue;
    		paths.add(new TreePath(existNode.getPath()));
    	}
    	
    	
    	
    	if(!ToolUtilities.isObjectEmpty(paths)){
    		jTree.setSelectionPaths((TreePath[])ToolUtilities.list2Array(paths,TreePath.class));
    		if(scroll){
    			for(TreePath p:paths){
    				jTree.scrollPathToVisible(p);
    			}
    		}
    	}
    }
    
    
    /**
     * Posts selectMoNode by name so the server lookups and selection run later on the event
     * thread.
     */
    public void selectMoNodeLater(String sMoID){
    	GuiUtil.invokeLater(this, "selectMoNode", new Object[]{sMoID});
    }
    
    /**
     * Finds the node locally, or else by asking the server and expanding its ancestors. Returns
     * early when nothing is found or the node is already selected.
     */
    public void selectMoNode(String sMoID) {
        MoNode moNode = findNodeFromServer(null,sMoID);
        if (moNode == null) {
            return;
        }
        if(getSelectedNode()==moNode) return ;
        
        fireSelectMoNode(moNode);
    }
    
    /**
     * Searches under parentNode (or the whole tree when null) and sets the selection at once,
     * without scrolling or deferral.
     */
    public void selectMoNodeImmediat(MoNode parentNode,String sMoID) {
	  MoNode moNode = findNodeFromServer(parentNode,sMoID);
	  if (moNode == null) {
		  return;
	  }
	  if(getSelectedNode()==moNode) return ;
	  
	  TreePath path = new TreePath(moNode.getPath());
	  getTree().setSelectionPath(path);
    }
    
    public Box _mainBox;
    
    /**
     * Menu button on the left, then glue that pushes the paging bar to the right edge. Subclasses
     * may return null to omit the toolbar.
     */
    public JToolBar createToolBar(){
    	return MBox.createToolBar(22, new Component[]{jBtn_Menu,MBox.HGlue(), jMultiPage});
    }
    
    /**
     * Builds the menu, listeners, renderer and layout. It must run before any data is loaded,
     * because the listeners drive lazy loading and selection.
     */
    public void jbInit(){
    	_mainBox = MBox.createVerticalBox();
    	jTool_Top = createToolBar();
    	if(jTool_Top!=null){
    		_mainBox.add(jTool_Top);
    	}
    	
    	// Hidden until showMultiPage finds a paged node.
    	jMultiPage.setVisible(false);
    	
    	jPop_Menu.add(jMItem_Refresh);
        jPop_Menu.addSeparator() ;
    	jPop_Menu.add(jMItem_Create);
    	jPop_Menu.add(jMItem_Delete);
    	jPop_Menu.add(jMItem_Modify);
    	jMItem_Move.setEnabled(false);
    	
    	
    	jPop_Menu.addSeparator();
    	jPop_Menu.add(jMItem_SingleClickExpand);
    	jPop_Menu.addSeparator();
    	jBtn_Menu.addActionListener(new ActionListener(){

			public void actionPerformed(ActionEvent e) {
				OnBtnMenu();
				
			}
    	});
    	jMItem_Refresh.addActionListener(this);
    	jMItem_Create.addActionListener(this);
    	jMItem_Delete.addActionListener(this);
    	jMItem_Modify.addActionListener(this);
    	jMItem_Move.addActionListener(this);
    	jMItem_SingleClickExpand.addActionListener(this);
    	
        // The VMO root is not real data, so only its children are shown.
        jTree.setRootVisible(false);
    	JScrollPane jScr_Tree = new JScrollPane(jTree);
    	_mainBox.add(jScr_Tree);
    	
    	
    	jTree.setRowHeight(22);
    	
    	GuiUtil.setTreeExpandOnDoubleClick(jTree,false );
    	// Expansion events start the lazy load of placeholder children in treeExpanded.
    	jTree.addTreeExpansionListener(this);
    	jTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener(){
			public void valueChanged(TreeSelectionEvent e) {
				OnTreeSelChange();
			}
    	});
    	
    	// Installs the renderer that picks placeholder and per-type icons.
    	jTree.setCellRenderer(new MyTreeRenderer());
    	
    	jTree.getMouseListeners();
    	 
    	// Handles clicks on empty space, single-click expansion, the right-click menu and
    	// double-click.
    	jTree.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e) {
               
                // 当鼠标没有点到节点上面的时候，清除选中
                int selRow = jTree.getRowForLocation(e.getPoint().x, e.getPoint().y);
                // A negative row means the click hit empty space, which clears the selection.
                if(selRow < 0) {
                    jTree.getSelectionModel().clearSelection();
                }
                // 如果是单击, 则展开
                if ( (!e.isAltDown()) && (!e.isShiftDown())&&(!e.isControlDown()) &&
                    (e.getButton() == MouseEvent.BUTTON1) && (e.getClickCount() == 1) && jMItem_SingleClickExpand.isSelected() && selRow >= 0) {
                    // Expansion is deferred so it runs after the tree has updated its selection
                    // for this click. It expands the selected path rather than the clicked row.
                    SwingUtilities.invokeLater(new Runnable(){
                        public void run() {
                        	jTree.expandPath(jTree.getSelectionPath());
                        }
                    });
                }

                if (e.getButton() == MouseEvent.BUTTON3) {
                    if (selRow >= 0) {
                    	// Keeps an existing multi-selection when the right click lands inside it.
                    	// A right click on any other row selects that row alone before the menu
                    	// appears.
                    	boolean blClickOnSelectedRows = false;
                    	int[] selRows =jTree.getSelectionRows();
                    	if(selRows != null && selRows.length >0){
                    		for(int i=0;i<selRows.length;i++){
                    			if(selRows[i] == selRow){
                    				blClickOnSelectedRows = true;
                    				break;
                    			}
                    		}
                    	}
                    	
                    	if(!blClickOnSelectedRows)
                    		jTree.getSelectionModel().setSelectionPath(jTree.getPathForRow(selRow));
                    }
                    try {
                    	PhysicalTreeViewEx.this.OnRightClickTreeNode(selRow ,e);
                    }catch(Exception exp){
                    	DetailErrorMsg.showError((Component)e.getSource(),exp);
                    }

                }
            }
            
	        // Double-clicks are handled on press and consumed, so other listeners on the same
	        // event see it as handled.
	        public void mousePressed(MouseEvent e) {
	            if (e.getClickCount() >= 2  && e.getButton() == MouseEvent.BUTTON1) {
	            	PhysicalTreeViewEx.this.OnDoubleClickTreeNode();
	            	e.consume();
	            }
            }


        });//end mouseAdapte
    	
    	this.setLayout(new GridLayout(1,1));
    	this.add(_mainBox);
    }
    
    public JTree getTree(){
    	return jTree;
    }
    
    /**
     * Opens the popup just below the menu button.
     */
    public void OnBtnMenu(){
        jPop_Menu.show(jBtn_Menu, 0, jBtn_Menu.getHeight());
    }
    
    /**
     * Reloads the whole tree from the hidden root.
     */
    public void OnRefreshAll() throws Exception {
        reloadData(null);
    }
    
    
    /**
     * Reloads only the selected subtree when there is a selection. Afterwards it reselects that
     * object by RDN and refreshes the selection paths, because the nodes were rebuilt.
     */
    public void OnRefresh() throws Exception{
        MoNode selNode = getSelectedNode();
        if(selNode == null){
            OnRefreshAll();
            return ;
        }
        
        reloadData(selNode);
        selectMoNode(selNode.mo.getRDN());
        updateSelectNodes();
    }
    
    /**
     * The model root is always set as an MoNode by this class, so the cast holds.
     */
    public MoNode getRootNode(){
        return (MoNode)jTree.getModel().getRoot();
    }
    
    public void setRootNode(MoNode rootNode){
    	GuiUtil.setTreeRootNode( jTree, rootNode);
    }
    
    public ManagedData getDefaultRoot() throws Exception{
        return new PhysicalRoot();
    }
    
    /**
     * Hook for subclasses to order the creatable types shown in the chooser. Here the order is
     * unchanged.
     */
    protected Collection<MDBase> sortModelList(Collection<MDBase> lstModel) {
        return lstModel;
    }
    
    /**
     * Creates a child of the selected object, or of a new PhysicalRoot when nothing is selected.
     * The server reports which models may be created under the parent's class. One choice is taken
     * directly; several are offered in a combo box. The created object is inserted and then
     * selected.
     */
    public void OnBtnCreate() throws RemoteException, McException, Exception {
       
        
        ManagedData pMo = null;
        MoNode selNode = getSelectedNode();
        if(selNode != null && selNode.mo != null){
            pMo = selNode.mo;
            
        }
        MDBase newMo = null;
        // 如果父节点没有选择，就默认选择跟节点
        if(pMo == null){
            pMo =getDefaultRoot() ;
        }
        
        Model pModel = dfcutil.getDfcIntf().getModelByClassName(pMo.getCLASS());

        Collection<MDBase>  lstAllChilds = dfcutil.getDfcIntf().getTargetModel(pModel.getRDN());
        
        // The parent type allows no children, so there is nothing to create.
        if( lstAllChilds == null || lstAllChilds.isEmpty()){
            return ;
        }
        
        
        if( lstAllChilds.size()  > 1){

            lstAllChilds =  sortModelList(lstAllChilds);           
            JComboBox jCmb = new JComboBox();
            Iterator<MDBase> itMd = lstAllChilds.iterator();
            while(itMd.hasNext()){
                MDBase md = itMd.next();
                jCmb.addItem( new KeyValuePair(md, dfcutil.getString(md.getClass().getSimpleName())));
            }
            GuiUtil.JSimpleDialog smpDlg = GuiUtil.createSimpleDialog(jCmb,this,dfcutil.getInstance(),true);
            smpDlg.pack() ;
            // Places the chooser at the mouse position inside the view's window, then moves it
            // back on screen if it would overflow.
            smpDlg.setLocation(GuiUtil.getWindowForComponent(jTree).getMousePosition());
            GuiUtil.adjustWindowInsideScreen(smpDlg);
            smpDlg.setModal(true);
            smpDlg.setVisible(true);
            if(!smpDlg.isOK()){
                return ;
            }
            newMo = (MDBase)GuiUtil.getComboValue(jCmb);
        }else{
            newMo = lstAllChilds.iterator().next();
        }
        
        
        // The new object is tied to its parent through the parent's RDN before the server creates
        // it.
        newMo.setPDN(pMo.getRDN());
        
        newMo = createNewMO(newMo);
        if(newMo == null) return;
        // With no selection, selNode is null and insertNode falls back to the hidden root.
        insertNode(selNode,newMo);
        selectMoNode(newMo.getRDN());
    }
    
    /**
     * Collects the new object's data from the type's editor, or just a name when there is no
     * editor. Then asks the server to create it. Returns null if the user cancels or enters an
     * empty name. The name path requires a PhysicalBase.
     */
    public MDBase createNewMO(MDBase newMo) throws RemoteException, McException, Exception {
        String sDesc = dfcutil.getString(newMo.getClass().getSimpleName());
        
        JComponent editor=getEditor( newMo);
        if(editor == null){
            
            String sNewName = JOptionPane.showInputDialog(this, dfcutil.getString("Input new name"),sDesc,JOptionPane.INFORMATION_MESSAGE);
            if(ToolUtilities.isStringEmpty(sNewName)){
                return null;
            }
            ((PhysicalBase)newMo).setName(sNewName);
        }else{
            
            GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor,this,dfcutil.getInstance(),true);
            
            if(!dlg.showModel()){
                return null;
            }
            // The editor's form data, not the template passed in, becomes the object sent to the
            // server.
            ManagedData newMo2 = ((MoEditorIntf)editor).getDataFromGui();
            newMo = (PhysicalBase)newMo2.clone();
            
            
        }
        
        newMo = (PhysicalBase)dfcutil.getDfcIntf().createPhyMO( (PhysicalBase)newMo);
        
        return newMo;
    }
    
    /**
     * Edits the selected object and, on success, stores the server's returned copy in the node and
     * repaints it. Does nothing for an empty selection or a cancelled edit.
     */
    public void OnBtnModify() throws Exception{
      
        
        MoNode selNode = getSelectedNode();
        if(selNode == null || selNode.mo == null){
            return ;
        }
        
        ManagedData newMo =  modifyMO(selNode) ;

        
        if(newMo == null) return ;
        
        selNode.mo = newMo;
        GuiUtil.updateTreeNode(jTree,selNode);

    }
    
    /**
     * Returns null for non-PhysicalBase objects, for a cancelled dialog, and for a name that is
     * empty or unchanged. Otherwise it returns the object the server reports after the update.
     */
    public ManagedData modifyMO(MoNode selNode) throws RemoteException, McException, Exception{
        if( !(selNode.mo instanceof PhysicalBase)){
            return null;
        }
        PhysicalBase mo = (PhysicalBase)selNode.mo;
        String sDesc = dfcutil.getString(mo.getClass().getSimpleName());
        
        
        PhysicalBase newMo = null;
        
        JComponent editor = getEditor( mo);
        if(editor == null){
            String sNewName = JOptionPane.showInputDialog(this,dfcutil.getString("Modify") + 
                    " : " + sDesc+ "\n" +dfcutil.getString("Input new name"),mo.getName());
            if(ToolUtilities.isStringEmpty(sNewName) || ToolUtilities.compareString( sNewName, mo.getName()) ==0){
                return null;
            }
            newMo = (PhysicalBase)mo.clone();
            newMo.setName(sNewName);
        }else{
            
            GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(editor,this,dfcutil.getInstance(),true);
            
            if(!dlg.showModel()){
                return null;
            }
            ManagedData newMo2 = ((MoEditorIntf)editor).getDataFromGui();
            newMo =  (PhysicalBase)newMo2.clone();

            
        }
        
        newMo = (PhysicalBase)dfcutil.getDfcIntf().updateMo( newMo);
        
        return newMo;
    }
    
    /** 
     * 可以实现各自的编辑器
     */
    public JComponent  getEditor(ManagedData mo){
        // Any component returned here must implement MoEditorIntf, because createNewMO and
        // modifyMO cast it to read the edited data. A null result makes both methods fall back to
        // a plain name prompt.
        if(mo != null){
            if( mo instanceof AgentMO){
                AgentEditorPanel editor = new AgentEditorPanel();
                editor.showData((AgentMO)mo );
                return editor;
            }
        }
        return null;
    }
    
    /**
     * Called by name through JWaitDialog. Each node is deleted on the server and removed from the
     * tree only after that succeeds. A failure is collected and the loop goes on, so one bad node
     * does not stop the rest. All failures are shown together at the end.
     */
    public void _doDeleteSelected(List<MoNode> selNodes){
        
        MultipleException multiException = null;

        
        
        for(int i=0;i<selNodes.size();i++){
            MoNode node = selNodes.get(i);
            try {
                dfcutil.getDfcIntf().deleteMo(node.mo.getRDN());
                
                GuiUtil.removeTreeNode(jTree,node);
            } catch (Throwable exp) {
                if(multiException == null){
                    multiException = new MultipleException();
                }
                multiException.addException(exp);
                
            }
        }
        
        if(multiException != null){
            DetailErrorMsg.showError(multiException);
        }
    }
    
    public void OnBtnDelete() throws Exception {
        List<MoNode>  selNodes = getSelectedNodes();
        
        if(selNodes == null || selNodes.isEmpty()){
            return ;
        }
        
        
        // A result of 0 is JOptionPane.YES_OPTION.
        if(0== JOptionPane.showConfirmDialog(this,dfcutil.getString( "Are you sure want to delete all these MOs and their children?"),dfcutil.getString("Warning"),JOptionPane.YES_NO_OPTION)){

             JWaitDialog.showWaitDialog("", this, this,"_doDeleteSelected",new Object[]{selNodes});
            
        }
        
        
    }

    /**
     * Hook that lets subclasses keep a double-click from toggling expansion of a given node.
     */
    public boolean isExpandWhenDBClick(MoNode node){
         return true;
    }

    /**
     * Double-click both toggles expansion and opens the modify dialog for the selected node.
     */
    public void OnDoubleClickTreeNode() {
        MoNode node = getSelectedNode();
        if(node != null && isExpandWhenDBClick(node) ){
            GuiUtil.toggleExpand(jTree, node);
        }
        
        
        try {
            OnBtnModify();
            
        } catch (Exception exp) {
            exp.printStackTrace();
            DetailErrorMsg.showError(exp);
        }
    }

    /**
     * The menu appears slightly offset from the click point. iSelRow is not used here, but it is
     * available to overriding classes.
     */
    public void OnRightClickTreeNode(int iSelRow,MouseEvent e) throws Exception {
        jPop_Menu.show(jTree, e.getPoint().x + 5, e.getPoint().y + 5);

    }
    
   
    
    /**
     * Reloads the node and its children.
     */
    public void reloadData(MoNode rootNode) throws Exception{
        reloadData( rootNode,true);
    }
    
    
    /**
     * Returns null when nothing is selected or the last path element is not an MoNode.
     */
    public MoNode getSelectedNode(){
        try{
            return jTree.getSelectionPath() == null ? null : (MoNode)jTree.getSelectionPath().getLastPathComponent();
        }catch(Throwable exp){
            return null;
        }
    }
    
    /**
     * getSelectionPaths returns null when nothing is selected. The loop then throws, and the
     * method returns null instead of an empty list, so callers check for both.
     */
    public List<MoNode> getSelectedNodes(){
        try{
            List lstReturn = new ArrayList();
            TreePath[] paths = jTree.getSelectionPaths();
            for(int i=0;i<paths.length;i++){
                lstReturn.add((MoNode)paths[i].getLastPathComponent());
            }
            return lstReturn;
        }catch(Throwable exp){
            return null;
        }
    }
    
    
    /**
     * Same as getSelectedNodes but returns each node's MoID. It returns null when nothing is
     * selected.
     */
    public List<String> getSelectedNodeIDs(){
        try{
            List lstReturn = new ArrayList();
            TreePath[] paths = jTree.getSelectionPaths();
            for(int i=0;i<paths.length;i++){
                lstReturn.add(((MoNode)paths[i].getLastPathComponent()).getMoID());
            }
            return lstReturn;
        }catch(Throwable exp){
            return null;
        }
    }
    
    /**
     * Selection paths are rebuilt from each node's current path. Nodes that have moved within the
     * tree therefore stay selected at their new location.
     */
    public void updateSelectNodes(){
        List<MoNode>  lstSelNodes = getSelectedNodes();
        jTree.setSelectionPath(null);
        if(lstSelNodes == null || lstSelNodes.isEmpty()){
            return ;
        }
        jTree.setSelectionPath(null);
        TreePath[] paths = new TreePath[lstSelNodes.size()];
        for(int i=0;i<lstSelNodes.size();i++){
            TreePath path =  new TreePath(lstSelNodes.get(i).getPath());
            paths[i] = path;
        } 
        jTree.setSelectionPaths(paths);
    }
    
    /**
     * Posts reloadData by name to run later on the event thread.
     */
    public void reloadDataLater(MoNode rootNode,boolean blReloadChild) throws Exception{
    	GuiUtil.invokeLater(this, "reloadData", new Object[]{rootNode,blReloadChild});
    }
    
    /**
     * Refreshes the node's own data and, when asked, rebuilds its direct children. The finally
     * block always notifies the tree and restores expansion and selection, even after an early
     * return when there is no connection.
     */
    public void reloadData(MoNode rootNode,boolean blReloadChild) throws Exception{
        if(rootNode == null) rootNode = getRootNode();
        // Expansion state and selection are captured before the children are removed; after the
        // removal these nodes would no longer be in the tree.
        List<String> expandedNode = getExpandedNodes(rootNode);
        List<MoNode> lstSel = getSelectedNodes();
        
        try{
            if( !dfcutil.isInitConnectInfo() ){
                return ;
            }
            
            if(rootNode.mo !=null){  
                ManagedData newMo = regetMo(rootNode);
                if(newMo != null){
                    rootNode.mo = newMo;
                    GuiUtil.updateTreeNode(jTree,rootNode);
                }

            }
            
            if( !blReloadChild)
                return ;
            
            
            
            // Children are removed directly on the node; the tree model is notified in the finally
            // block through GuiUtil.updateTreeNode.
            rootNode.removeAllChildren();
            if(isNodeLeaf(rootNode)) return ;
            
            ManagedData pMo = null;
            if(rootNode.mo !=null){
                pMo = rootNode.mo;
            }
            
            if( !dfcutil.isInitConnectInfo() ){
                return ;
            }
            
            {
                List lstMos = getChildList(rootNode);
    
                if(lstMos!=null){
                    
                    for(Object obj:lstMos){
                        ManagedData mo = (ManagedData)obj;
                        insertNode(rootNode, mo);
                    }
                    
                    
                }
            }
        }finally{
            // Restoring expansion here is not quiet, so each previously expanded node with
            // placeholder children fires treeExpanded and starts its own background load.
            GuiUtil.updateTreeNode(jTree,rootNode);
            expandTreeNodes(rootNode,expandedNode,false);
            
            selectMoNodes(lstSel);
            
        }

    }
    
    /**
     * Fetches a fresh copy of the node's object by RDN. The callers keep the old object when this
     * returns null.
     */
    public ManagedData regetMo(MoNode node) throws Exception{
       return dfcutil.getDfcIntf().getMo(node.mo.getRDN());
    }
    
    /**
     * Collects, in pre-order, the MoIDs of every expanded node in the subtree, including the start
     * node. A null start means the hidden root.
     */
    public List<String> getExpandedNodes(MoNode rootNode){
       
        List<String> lst = new ArrayList();
        if(rootNode == null) rootNode=this.getRootNode();
        if (jTree.isExpanded(new TreePath(rootNode.getPath()))) {
            lst.add(rootNode.getMoID());
        }
        
        int iCnt = rootNode.getChildCount();
        
        for(int i=0;i<iCnt;i++){
            lst.addAll(getExpandedNodes((MoNode)rootNode.getChildAt(i)));
        }
        return lst;
    }
    
    /**
     * Re-expands nodes by MoID. The root's ID is matched directly; other IDs are searched under
     * rootNode. Nodes already expanded are skipped. quiet=true suppresses the lazy load in
     * treeExpanded; quiet=false lets it run.
     */
    public void expandTreeNodes(MoNode rootNode,List<String> lstNodes,boolean quiet){
    	if(ToolUtilities.isObjectEmpty(lstNodes)) return;
        for(String id : lstNodes){
        	MoNode expNode = null;
        	if(ToolUtilities.isStringEqual(id	,getRootNode().getMoID())  ){
        		expNode = getRootNode();
        	}else{
        		expNode = findNodeByMoId(rootNode,id);
        	}
            if (expNode != null&& !GuiUtil.isExpanded(jTree, expNode)) {  
            	if(quiet){
                	expandQuietly(expNode);
            	}else{
                    GuiUtil.expandTree(jTree,expNode,0);
            	}
            }
        }
    }
    
    
    /**
     * Fetches the node's children off the event thread through a by-name call to
     * _loadAndInsertChild.
     */
    public void loadAndInsertChild(MoNode pNode,boolean expand){
    	ToolUtilities.asynCallFunction(this,"_loadAndInsertChild", new Object[]{pNode,expand});
    }
    
    
    /**
     * Runs on a background thread. Only the server fetch happens here; inserting, expanding and
     * error display are all posted back to the event thread by name.
     */
    public void _loadAndInsertChild(MoNode  pNode,boolean expand){
        try{
            List<ManagedData> lstChild = getChildList(pNode);
            
            GuiUtil.invokeLater(this, "insertChildNode", new Object[]{pNode,lstChild});
            if(expand){
            	GuiUtil.invokeLater(this, "expandQuietly", new Object[]{pNode});            	
            }
        }catch(Exception exp){
            GuiUtil.invokeLater(this, "showLoadError", new Object[]{exp});
        }
    }
    
    public void showLoadError(Throwable err){
    	DetailErrorMsg.showError( err);
    }
    
    /**
     * Inserts each child through insertNode, so children already present are kept rather than
     * duplicated.
     */
    public void insertChildNode(MoNode root,List<ManagedData> lstChild){
    	
    	
        if(lstChild != null){
            Iterator<ManagedData> it = lstChild.iterator();
            while(it.hasNext()){
                ManagedData child = it.next();
                insertNode(root,child);
            }
        }	
	}

    /**
     * The hidden root and nodes without data fetch top-level objects, which the server is asked
     * for with a null parent RDN. Other nodes fetch children of their own RDN. A paged node then
     * gets only its current page.
     */
    public List getChildList(MoNode pNode) throws Exception{
        if( pNode ==null ||  pNode.mo == null || isRootNode(pNode)){
           return getChildPage(pNode, getChildList((ManagedData)null));
        }else{
           return getChildPage(pNode, getChildList(pNode.mo));
        }
    }
    
    /** A paged node gets only its page: MAX_COUNT_PAGE children from its start offset. */
    public List getChildPage(MoNode pNode, List lstChild){
        if( pNode == null || !pNode.isMultiPage() || lstChild == null ) return lstChild;
        // The start offset is clamped to the list size. With 45 children at offset 40, the slice
        // is 40..45, which is 5 items; an offset past the end yields an empty list.
        int iFrom = Math.min(pNode.getCurrentPos(), lstChild.size());
        return new ArrayList(lstChild.subList(iFrom, Math.min(lstChild.size(), iFrom + MultiPagePanel.MAX_COUNT_PAGE)));
    }
    
    /**
     * Matches by MoID against the current model root.
     */
    public boolean isRootNode(MoNode pNode){
        return pNode != null && pNode.mo != null && 
                ToolUtilities.isStringEqual(pNode.getMoID(), getRootNode().getMoID() );
    }
    
    /**
     * A null parent asks the server for top-level physical nodes.
     */
    public List getChildList(ManagedData pMo) throws Exception{
        return dfcutil.getDfcIntf().getPhysicalNode(pMo == null ? null : pMo.getRDN());
    }
    
    
    


    /**
     * Placeholder child with no data. Its presence as first child is what tells treeExpanded that
     * the real children still have to be loaded.
     */
    public static class VirtualNode extends MoNode{
        public VirtualNode(PhysicalBase mo) {
            super(mo);
        }
        
    }
    
    /** 插入一个Mo数据
     */
    public MoNode insertMO(ManagedData mo) throws Exception{
    	return insertMO( mo,true);
    }

    /**
     * Places an object under its parent, found from the RDN part of its PDN. An empty PDN means
     * the hidden root. When the parent is missing and autoInsertPNode is true, the parent is
     * fetched and inserted recursively first.
     */
    public MoNode insertMO(ManagedData mo,boolean autoInsertPNode) throws Exception{
        MoNode pNode = null;
        if(ToolUtilities.isStringEmpty(mo.getPDN())){
            pNode = getRootNode();
        }else{
            pNode =  findNodeByMoId( null,DNParser.getRDN(mo.getPDN()));
        }
        
        if(pNode==null && autoInsertPNode){
            ManagedData pMo = (ManagedData)dfcutil.getDfcIntf().getMo(mo.getPDN());
            
            pNode = insertMO( pMo);
            // This expansion is not quiet. When the inserted parent still has its placeholder,
            // treeExpanded queues a background load of its children.
            jTree.expandPath(new TreePath(pNode.getPath()));
        }
            
        if(pNode == null ){
            return null;
        }
        return insertNode(pNode,mo);
    }

    
    /**
     * Returns the existing node if the object's RDN is already somewhere under root, or anywhere
     * in the tree when root is null. Otherwise adds a new node, plus a placeholder child unless
     * isNodeLeaf says it is a leaf.
     */
    public MoNode insertNode(MoNode root,ManagedData mo){
        MoNode existNode =  findNodeByMoId(root,mo.getRDN());
        if(existNode != null) return existNode;
        if(root == null) root = getRootNode();
        MoNode treeNode = newMoNode(mo);
        GuiUtil.insertTreeNode(jTree, root, treeNode);
        if(!isNodeLeaf(treeNode)){
            VirtualNode vNode= new VirtualNode(null);
            GuiUtil.insertTreeNode(jTree, treeNode, vNode);
        }
        return treeNode;
    }
    
    /**
     * Hook for subclasses. Returning true gives a node no placeholder and stops reloads from
     * fetching its children. Here every node is treated as expandable.
     */
    public boolean isNodeLeaf(MoNode node){
        return false;
    }

    /**
     * Factory hook so that subclasses can insert their own MoNode types.
     */
    public MoNode newMoNode(ManagedData mo) {
        return new MoNode(mo);
    }
    
    /**
     * Hook called on every selection change; it does nothing here.
     */
    public void OnTreeSelChange(){

    }
    
    /**
     * Shows the paging bar only for a paged node and fills it with that node's page label.
     * Otherwise the bar is hidden.
     */
    public void showMultiPage(MoNode node){
    	jMultiPage.setVisible(false);
    	if(node == null || !node.isMultiPage() )
    		return ;
    	
    	jMultiPage.setVisible(true);
    	jMultiPage.showMoNode(node);
    	

    	
    }
    

    
    /**
     * Depth-first, pre-order search that returns the first node whose object's RDN equals sMoID.
     * Only MoNode children are searched. Placeholders have no object, so they never match.
     */
    public MoNode findNodeByMoId(TreeNode root,String sMoID){
    	if(root==null) root= getRootNode();
    	if(root instanceof MoNode && ((MoNode)root).mo != null && ToolUtilities.compareString( ((MoNode)root).mo.getRDN(),sMoID)==0 ){
    		return (MoNode)root;
    	}
    	
    	int iSize = root.getChildCount();
    	for(int i=0;i<iSize;i++){
    		TreeNode node = root.getChildAt(i);
    		if(node != null && node instanceof MoNode){
    			MoNode moNode = findNodeByMoId(node,sMoID);
    			if(moNode != null)
    				return moNode;
    		}
    	}
    	
    	return null;
    	
    	
    }
    
    /**
     * Same walk as findNodeByMoId, but matches on the object's name, which need not be unique. The
     * first match in pre-order wins.
     */
    public MoNode findNodeByName(TreeNode root,String sName){
    	if(root==null) root= getRootNode();
    	if(root instanceof MoNode && ((MoNode)root).mo != null && ToolUtilities.compareString( ((MoNode)root).mo.getName(),sName)==0 ){
    		return (MoNode)root;
    	}
    	
    	int iSize = root.getChildCount();
    	for(int i=0;i<iSize;i++){
    		TreeNode node = root.getChildAt(i);
    		if(node != null && node instanceof MoNode){
    			MoNode moNode = findNodeByName(node,sName);
    			if(moNode != null)
    				return moNode;
    		}
    	}
    	
    	return null;
    	
    	
    }
    
    /**
     * Predicate for findNode; subclasses supply any matching rule.
     */
    public interface NodeFinder{
    	public boolean isMatched(TreeNode node);
    }
    
    /**
     * Pre-order search with a custom predicate. Unlike the others, the start node itself is also
     * tested with the finder.
     */
    public TreeNode findNode(TreeNode root,NodeFinder finder){
    	if(root==null) root= getRootNode();
    	if(finder.isMatched(root) ){
    		return root;
    	}
    	
    	int iSize = root.getChildCount();
    	for(int i=0;i<iSize;i++){
    		TreeNode node = root.getChildAt(i);
    		if(node != null && node instanceof MoNode){
    			TreeNode moNode = findNode(node,finder);
    			if(moNode != null)
    				return moNode;
    		}
    	}
    	
    	return null;
    	
    	
    }
    
    
    
    /**
     * Finds a node locally, or else loads its ancestors. The object is fetched and its parent is
     * found recursively in the same way, then expanded. Searching under that parent succeeds only
     * if the child is already in the parent's subtree. Returns null on errors, for unknown IDs and
     * for top-level objects that are not in the tree.
     */
    public MoNode findNodeFromServer(TreeNode root,String sMoID){

    	MoNode existNode =   findNodeByMoId(root,sMoID);
        if(existNode !=null) return existNode;
        try{
        
        
            ManagedData mo = dfcutil.getDfcIntf().getMo(sMoID);
            
            if(mo == null){
                return existNode;
            }
            
    
            if( !ToolUtilities.isStringEmpty(mo.getPDN()) ){    
                String pdn = DNParser.getRDN(mo.getPDN());
                // The parent is the search root itself, and the child was not found under it, so
                // searching further would only repeat this call.
                if(root != null && root instanceof MoNode && ((MoNode)root).mo != null && ToolUtilities.isStringEqual(((MoNode)root).mo.getRDN(),pdn)){
                    return null;
                }
                
                
                // 打开父节点，然后找到
                MoNode pNode = findNodeFromServer(root, pdn);
                if(pNode != null){
                    GuiUtil.expandTree(jTree,pNode,0);
                    return findNodeFromServer(pNode, sMoID);
                }
            }
            if(ToolUtilities.isStringEmpty(mo.getPDN())){
                // 没有父节点则是 根节点，则找不到，不用插了
                return null;
            }
            
            
            // Reached when the parent could not be located. insertMO is told not to fetch missing
            // parents, so it returns null unless the parent is found in the tree.
            MoNode newNode =  insertMO(mo,false);
            
            return newNode  ;
            
        }catch(Exception exp){
            exp.printStackTrace();
            return null;
        }
    	
    }

	/**
	 * Dispatches popup menu actions with a wait cursor, and shows any error. The single-click
	 * checkbox needs no branch here, because the tree's mouse listener reads its state on each
	 * click.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
        setCursor(new Cursor(Cursor.WAIT_CURSOR));
        try{
			if(e.getSource() == jMItem_Refresh){
				this.OnRefresh();
			}else if(e.getSource() == jMItem_Create){
				this.OnBtnCreate();
			}else if(e.getSource() == jMItem_Delete){
				this.OnBtnDelete();
			}else if(e.getSource() == jMItem_Modify){
				this.OnBtnModify();
			}
        }catch(Throwable exp){
        	DetailErrorMsg.showError(exp);
        }finally{
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
		
	}
	
	/**
	 * Expands a node while treeExpanded ignores events. The finally block clears the flag even if
	 * the expansion throws.
	 */
	public void expandQuietly(MoNode node){
		blIgnorExpandEvent = true;
		try{
			GuiUtil.expandTree(jTree,node ,0);
		}finally{
			blIgnorExpandEvent = false;
		}
	}
	
	
	/**
	 * Set only during expandQuietly. While it is true, treeExpanded ignores expansion events and
	 * starts no lazy load.
	 */
	private boolean blIgnorExpandEvent = false;
	
	// 异步加载子节点
	public void treeExpanded(TreeExpansionEvent event) {
		if(blIgnorExpandEvent)
			return ;
    	TreePath path = event.getPath();
    	if(path==null) return;
    	Object obj = path.getLastPathComponent();
    	if(obj==null) return;
    	if(obj instanceof MoNode){
    		MoNode node = (MoNode)obj;
    		ManagedData mo = node.mo;
    		// Only a node whose first child is a placeholder needs loading. Nodes that already
    		// have real children expand without a reload.
    		if(node.getChildCount()>=1 &&  node.getChildAt(0) instanceof VirtualNode){
				
		        setCursor(new Cursor(Cursor.WAIT_CURSOR));
		        try{
		        	fireAsyncReloadChildAndExpand(node,true);
		            
		        }catch(Exception exp){
		        	exp.printStackTrace();
		        }finally{
		            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		        }
    		}
    	}
    	
    	
	}
	
	
	

	@Override
	public void treeCollapsed(TreeExpansionEvent event) {
		
	}
	
	/**
	 * Pool that runs ExpRunnable jobs. fireAsyncReloadChild reads its task count to skip requests
	 * that are not urgent.
	 */
	CmnThreadPool  _threadExpand = new CmnThreadPool("Expand Debug Tree",0,1);
	        
	/**
	 * Pool job that rebuilds one node's subtree through syncReloadChildOffline. Errors are printed
	 * rather than thrown to the pool.
	 */
	public class ExpRunnable extends CmnRunnable{
		MoNode node;
		List<String> addExpandNode;
		List<String> addSelect;
		public ExpRunnable(MoNode node,List<String> addExpandNode,List<String> addSelect){
			super(node.getMoID());
			this.node = node;
			this.addExpandNode = addExpandNode;
			this.addSelect = addSelect;
		}
		
		public void run(){
			try{
				syncReloadChildOffline(node,addExpandNode,addSelect);
			}catch(Throwable exp){
				exp.printStackTrace();
			}
		}
	} 
	
    /**
     * Adds the node's own ID to the expand list, so the replacement subtree is shown expanded
     * after the swap.
     */
    public void fireAsyncReloadChildAndExpand(MoNode rootNode,boolean immediate)  {
    	List<String> addExpandNode = new ArrayList<String>();
    	addExpandNode.add(rootNode.getMoID());
    	fireAsyncReloadChild(rootNode ,immediate,addExpandNode,null);
    }
    public void fireAsyncReloadChild(MoNode rootNode,boolean immediate,List<String> addExpandNode,List<String> setSelect)  {
    	// A request that is not immediate is dropped while the pool still has tasks. Immediate
    	// requests are always queued, with priority set to 100.
    	if(!immediate && _threadExpand.getTotalCount() >0 ){
    		return;
    	}
    	ExpRunnable runn = new ExpRunnable(rootNode,addExpandNode,setSelect);
    	if(immediate){
    		runn.setPriority(100);
    	}
    	_threadExpand.run(runn);
    }  
    
    
    
    
    /**
     * Variant of the offline reload for callers off the pool. It reads expansion state directly
     * and runs the build-and-replace step through a by-name asynchronous call, returning its
     * handle.
     */
    public ToolUtilities.AnsyncCallThread asyncReloadChildOffline(MoNode rootNode,List<String> addExpandNode,List<String> setSelect) throws Exception{
       if(rootNode == null ) rootNode = getRootNode();
       List<String> orgExpandedNode = getExpandedNodes(rootNode);
       MoNode newRoot = (MoNode)rootNode.clone();
 
       if(rootNode.mo !=null){  
            ManagedData newMo = regetMo(rootNode);
            if(newMo != null){
            	newRoot.mo = newMo;
            }
       }
       return   ToolUtilities.asynCallFunction( this,"_loadChildAndReplace",new Object[]{rootNode,newRoot,orgExpandedNode,addExpandNode,setSelect});
    }  
    

  
    /**
     * Runs on the pool thread. It reads the expanded IDs on the event thread, clones the node, and
     * refreshes the clone's object from the server. Then it builds the clone's children and swaps
     * the clone into the tree.
     */
    public void syncReloadChildOffline(MoNode rootNode,List<String> addExpandNode,List<String> setSelect) throws Exception{
       if(rootNode == null ) rootNode = getRootNode();
       List<String> orgExpandedNode;
       // getExpandedNodes reads live JTree state, so it is run on the event thread and waited for.
       orgExpandedNode = (List<String>)GuiUtil.invokeAndWait( this,"getExpandedNodes", new Object[]{rootNode});
       MoNode newRoot = (MoNode)rootNode.clone();
 
       if(rootNode.mo !=null){  
            ManagedData newMo = regetMo(rootNode);
            if(newMo != null){
            	newRoot.mo = newMo;
            }
       }
       _loadChildAndReplace(rootNode,newRoot,orgExpandedNode,addExpandNode,setSelect);
    } 
    

	  /**
	   * Builds pNode's children off the event thread while pNode is not in the tree, so no tree
	   * events fire during the server calls. Nodes that were expanded before, or that were
	   * requested, are loaded in depth. If the build fails, orgNode's children are removed from
	   * the tree and the error is rethrown.
	   */
	  public void _loadChildAndReplace(MoNode orgNode,MoNode pNode,List<String> orgExpandedNode,List<String> addExpandNode,List<String> setSelect) throws Exception{
          
          List<ManagedData> lstChild = null;
          try{
        	  lstChild = getChildList(orgNode);
              
              // The clone's children are cleared before loading, so the new subtree holds only
              // freshly fetched nodes.
              pNode.removeAllChildren();
              
              if(lstChild != null){
            	  List<String> allExpand = ToolBasic.combine2List(true,false,new Object[]{orgExpandedNode,addExpandNode}); 
                  loadChildQuiet(pNode,lstChild,allExpand);
              }
          }catch(Throwable exp){
        	  GuiUtil.removeTreeNodeChildren(jTree, orgNode);
        	  ToolUtilities.throwException(exp);
          }
          try{
        	  // The swap runs on the event thread, and this thread waits for it to finish.
        	  GuiUtil.invokeAndWait(this,"replaceAndExpandChild",new Object[]{orgNode,pNode,addExpandNode,setSelect});
          }catch(Throwable exp2){
        	  ToolUtilities.throwException(exp2);
          }
	}
	  
	  /**
	   * Swaps the rebuilt node in at orgNode's old position, or makes it the tree root when
	   * orgNode has no parent. It then restores expansion quietly and reapplies the selection.
	   */
	  public synchronized void replaceAndExpandChild(MoNode orgNode,MoNode pNode,List<String> addExpandNode,List<String> setSelect) throws Exception{
		  if(pNode==null) pNode=this.getRootNode();
		  
		  // An explicit selection request replaces whatever is currently selected; when none was
		  // given, the current selection is kept by ID.
		  List<String> lstSelected=  ToolUtilities.isObjectEmpty(setSelect) ? getSelectedNodeIDs() : setSelect;
		  List<String> newExpand = ToolUtilities.combine2List(true,false,new Object[]{getRootNode().getMoID(),getExpandedNodes(orgNode),addExpandNode});
		  
		  MoNode ppNode = (MoNode)orgNode.getParent();
		  if(ppNode==null){
			  GuiUtil.setTreeRootNode(jTree,pNode);
			  GuiUtil.updateTreeNode(jTree,pNode);
		  }else{
	          // The index is read before removal so the new node takes exactly the old slot. For
	          // example, a parent with children A, B, C where B is rebuilt still lists A, B, C.
	          int orgPos = ppNode.getIndex(orgNode);
	          
	          GuiUtil.removeTreeNode(jTree,orgNode);
	          GuiUtil.insertTreeNode(jTree,ppNode,pNode,orgPos);
		  }
          
          // Quiet expansion here means the restored nodes start no new background loads. Their
          // children were already built by loadChildQuiet.
          expandQuietly(getRootNode());
          expandTreeNodes(ppNode,newExpand,true);
          
          selectMoNodesByID(lstSelected,!ToolUtilities.isObjectEmpty(setSelect));
	  }
	
	
    /**
     * Adds child nodes directly to a node that is not yet in the tree. Children whose IDs appear
     * in expandedNode are filled recursively, one server fetch each; all others get a placeholder.
     * With a null list, the node's own object is refetched first, and a vanished object leaves the
     * node childless.
     */
    public void loadChildQuiet(MoNode pNode,List<ManagedData> lstChild,List<String> expandedNode) throws Exception { 
       
        if(lstChild == null){
        	ManagedData newMo = regetMo(pNode);
            if(newMo == null){
            	System.err.println("Mo disapeared : "+pNode);
            	return;
            }
            pNode.mo = newMo;
        	lstChild = getChildList(pNode);
        }
       
        for (ManagedData mo : lstChild) {
            MoNode childNode = newMoNode(mo);
            pNode.add(childNode);
            if (isNodeLeaf(childNode))
                continue;

            // Only previously expanded or requested nodes are loaded in depth, so the cost of a
            // reload follows what the user had open, not the full tree size.
            if (expandedNode != null && expandedNode.contains(childNode.getMoID())) {
                loadChildQuiet(childNode,null,expandedNode);
            } else {
                VirtualNode vNode = new VirtualNode(null);
                childNode.add(vNode);
            }
        }
    }
    
}
