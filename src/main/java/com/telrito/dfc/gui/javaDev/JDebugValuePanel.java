/*
 * Shows a debugger value as a tree that loads lazily, with a filter field, a static-fields
 * checkbox and a text area for the selected value's full text. showValue stores the debug and
 * value keys, fetches the root value from JavaGuiDebugger and passes it to showData, which
 * rebuilds the tree. Any node that can be expanded gets a VirtualNode placeholder child; expanding
 * that node replaces the placeholder with children fetched by loadChildNode. Editing the filter or
 * toggling the checkbox calls refresh, which repeats showValue with the stored keys, so showValue
 * must run first.
 */
package com.telrito.dfc.gui.javaDev;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.project.gui.Javac.JavaEditor;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.util.List;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.DocumentEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

public class JDebugValuePanel extends JPanel implements TreeExpansionListener, ActionListener {
	 
	/**
	 * Tree node wrapping one DebugValueInfo; the hidden root holds null info and renders as empty
	 * text.
	 */
	public class MyNode extends DefaultMutableTreeNode {
		DebugValueInfo _info = null;

		public MyNode(DebugValueInfo info) {
			this._info = info;
		}

		public String toString() {
			return _info == null ? "" : _info.toString();
		}
	}

	/**
	 * Placeholder child meaning "children not fetched yet"; treeExpanded looks for it at child
	 * index 0 to decide whether to load.
	 */
	public class VirtualNode extends MyNode {
		public VirtualNode(DebugValueInfo info) {
			super(info);
		}
	}

	/**
	 * Hidden root (root visibility is turned off below); its single child is the displayed value.
	 */
	MyNode _root = new MyNode(null);
	JTree jTree = new JTree(_root);
	JTextField jTxt_Search = new JTextField();
	JTextArea jTxt_Value = new JTextArea();
	/**
	 * Its state is passed to getChildValueInfo, so children are fetched again with or without
	 * static fields after refresh.
	 */
	JCheckBox jChk_Stastic=new JCheckBox("");

	final static Color _background = new Color(255, 255, 225);
	final static Color _selectBackground = new Color(214, 225, 242);

	class MyRenderer extends DefaultTreeCellRenderer {
		public MyRenderer() {
			setBackground(_background);
			setOpaque(true);
		}

		/**
		 * Builds an HTML label: the name, "= value" for primitives and nulls, "[i]= value" for
		 * array elements, then the declared class and id in gray.
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
			super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
			if (sel)
				setBackground(_selectBackground); // 已选
			else
				setBackground(_background);
			if (value == null)
				return this;
			if (value instanceof VirtualNode) {
				this.setIcon(null);
				this.setText("... ...");
				return this;
			}

			if (value instanceof MyNode && ((MyNode) value)._info != null) {
				DebugValueInfo info = ((MyNode) value)._info;
				String label = info.getName();
				String valueTxt = info.getValueText();
				// The short value is trimmed, shown as " ... " for instanceof values and cut at 50
				// chars; a 60-char text becomes its first 50 chars plus " ... ...". Line breaks
				// are shown as escapes and angle brackets are escaped so they do not break the
				// HTML label.
				if (valueTxt != null) {
					valueTxt = valueTxt.trim();
					if (info.isValueInstanceof())
						valueTxt = " ... ";
					if (valueTxt.length() > 50)
						valueTxt = valueTxt.substring(0, 50) + " ... ...";
					valueTxt = ToolBasic.replaceAll(valueTxt, "\n", "\\n");
					valueTxt = ToolBasic.replaceAll(valueTxt, "\r", "\\r");
					valueTxt = ToolBasic.replaceAll(valueTxt, "<", "&lt;");
					valueTxt = ToolBasic.replaceAll(valueTxt, ">", "&gt;");
				}
				if (info.isArrayElemen()) {
					String simpName = info.getNameOfPath();
					// The element index is the right part of the pair computed from the
					// path-derived name.
					int idx = (Integer) DebugValuePage.getPageElementIndex(simpName).right;
					label = "[" + idx + "]= " + valueTxt;
				} else if (info.isPrimitive() || info.isNull()) {
					label += "= " + valueTxt;
				}
				String id = "";
				// The id suffix appears only for positive ids.
				if (info.getUniqID() > 0) {
					id = " (id=" + info.getUniqID() + ")";
				}
				String clssName = ToolUtilities.isStringEmpty(info.getDeclareClass()) ? "" : (" - " + info.getDeclareClass());
				if (info instanceof DebugValuePage)
					clssName = "";
				this.setText("<html>" + label + "<font size=3 color=gray>" + clssName + id + "</font></html>");

				// 显示图标
				if (info instanceof DebugValuePage) { // 特殊节点
					this.setIcon(GuiResource.getIcon("com/ide/array.png"));
				} else if (DebugValuePage.isPageElement(info)) {
					this.setIcon(GuiResource.getIcon("com/ide/value.png"));
				} else {
					// Type 1 gets the class icon and type 2 gets an icon by modifier, with static
					// checked before visibility; 10000 clears the icon, and other types keep the
					// icon set by the superclass call.
					switch (info.getType()) {
					case 1:
						this.setIcon(GuiResource.getIcon("com/ide/class_normal.png"));
						break;
					case 2:
						if (info.isStatic()) {
							this.setIcon(GuiResource.getIcon("com/ide/field_static.png"));
						} else if (info.isPublic()) {
							this.setIcon(GuiResource.getIcon("com/ide/value_public.png"));
						} else if (info.isProtected()) {
							this.setIcon(GuiResource.getIcon("com/ide/value_protected.png"));
						} else if (info.isPrivate()) {
							this.setIcon(GuiResource.getIcon("com/ide/value_private.png"));
						} else {
							this.setIcon(GuiResource.getIcon("com/ide/value.png"));
						}
						break;
					case 10000:
						this.setIcon(null);
						break;
					default:
					}
				}
			}
			return this;
		}
	}

	public JDebugValuePanel() {
		Box mainBox = Box.createVerticalBox();

		// 查找
		jTxt_Search.setBorder(null);
		// The height cap of 22 stops the vertical Box from stretching the field.
		jTxt_Search.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
		// Each edit re-fetches the root value and reapplies the filter through refresh.
		jTxt_Search.getDocument().addDocumentListener(new GuiUtil.MyDocumentListener() {
			public void fireDocumentChanged(DocumentEvent e) {
				refresh();
			}
		});
		jTxt_Search.setBackground(_background);
		jChk_Stastic.setHorizontalAlignment(SwingConstants.RIGHT);
		jChk_Stastic.setToolTipText(dfcutil.getString("Show Static Fields"));
		jChk_Stastic.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		JToolBar toolBar = MBox.createToolBar(22, new Component[] { jTxt_Search ,jChk_Stastic});

		// 树
		jTree.setRootVisible(false);
		jTree.setBackground(_background);
		jTree.setBorder(null);
		jTree.setCellRenderer(new MyRenderer());
		jTree.setRowHeight(22);

		JScrollPane jScrTree = new JScrollPane(jTree);
		jTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
			public void valueChanged(TreeSelectionEvent e) {
				OnSelTree();
			}
		});

		// splitPane
		jTxt_Value.setBackground(_background);
		jTxt_Value.setBorder(null);
		JSplitPane jSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		jSplit.setLeftComponent(jScrTree);
		jSplit.setRightComponent(new JScrollPane(jTxt_Value));
		// With the preferred height of 600, a divider at 460 gives most of the space to the tree.
		jSplit.setDividerLocation(460);
		jSplit.setDividerSize(2);
		jSplit.validate();

		mainBox.add(toolBar);
		mainBox.add(MBox.createHBar(jSplit));

		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
		this.setPreferredSize(new Dimension(500, 600));

		// The panel itself handles expansion so it can fetch children on demand.
		jTree.addTreeExpansionListener(this);

		jTxt_Search.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Codes 38 and 40 are the up and down arrow keys; they move the tree selection
				// while focus stays in the filter field.
				if (e.getKeyCode() == 38)
					OnKeyUp();
				else if (e.getKeyCode() == 40)
					OnKeyDown();
			}
		});

	}

	DebugValueInfo _rootData = null;

	/**
	 * Replaces the whole tree with rootData, or leaves it empty when rootData is null. It then
	 * expands one level, selects the first leaf row and applies the filter.
	 */
	protected void showData(DebugValueInfo rootData) {
		this._root.removeAllChildren();
		_rootData = rootData;
		if (_rootData != null)
			insertNode(_root, rootData);
		GuiUtil.updateTreeNode(jTree, _root);
		GuiUtil.expandTree(jTree, _root, 1);// 预展开一层
		//选择第一个叶子节点(防止出现"... ..."这样的节点)
		for (int i = 0; i < jTree.getRowCount(); i++) {
			MyNode node=(MyNode)jTree.getPathForRow(i).getLastPathComponent();
			if(node.isLeaf()){
				jTree.setSelectionRow(i);
				break;
			}
		}
		
		// An empty or "*" filter leaves the tree unchanged.
		this.filterTreeNode();
		
		//内容有更新，展开树
		GuiUtil.expandTree(jTree, _root, 1);// 预展开一层
	}

	/**
	 * Set by showValue and reused by refresh, loadChildNode and OnSelTree for every later debugger
	 * request.
	 */
	String debugKey = null;
	String valueKey = null;
	String exp = null;
	
	public void showValue(String debugKey, String valueKey,String exp,boolean clearFilter) throws Exception {
		this.debugKey = debugKey;
		this.valueKey = valueKey;
		this.exp=exp;
		
		if(clearFilter)
			jTxt_Search.setText("");
		
		// A null path asks for the root value itself.
		DebugValueInfo vInfo = JavaGuiDebugger.getInstance().getDebugValue(debugKey, valueKey, null, false);
		if (vInfo != null){
			// The root node is labelled with the expression text rather than the name the debugger
			// returned.
			vInfo.setName(exp);
			this.showData(vInfo);
		}else
			showData(null);
		
		// This replaces the leaf selected by showData. Row 0 is selected only for values that are
		// neither instanceof nor arrays, so selecting it does not trigger OnSelTree's full-text
		// fetch for those.
		jTree.clearSelection();
		if(vInfo != null && !vInfo.isValueInstanceof() && !vInfo.isArray())
			jTree.addSelectionRow(0);
	}

	public void refresh() {
		try {
			// Passing false keeps the current filter text, so the filter is reapplied to the fresh
			// tree.
			showValue(debugKey, valueKey,this.exp,false);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Adds a node under pNode; a node that is not a leaf also gets a VirtualNode child so the tree
	 * shows an expand handle for it.
	 */
	public MyNode insertNode(MyNode pNode, DebugValueInfo info) {
		MyNode node = new MyNode(info);
		GuiUtil.insertTreeNode(jTree, pNode, node);
		if (!isNodeLeaf(node)) { // 不是最终元素
			VirtualNode vNode = new VirtualNode(null);
			GuiUtil.insertTreeNode(jTree, node, vNode);
		}
		return node;
	}

	/** 检查当前node是否无需再加载内容的终极元素(详细信息,请查看 getValueText()) */
	public boolean isNodeLeaf(MyNode node) {
		// Only primitive and null values count as leaves; a node with null info does not.
		if (node._info == null) {
		} else if (node._info.isPrimitive() || node._info.isNull())
			return true;
		return false;
	}

	// ---过滤
	public void filterTreeNode() {
		String sFilter = jTxt_Search.getText();
		if (ToolUtilities.isStringEmpty(sFilter) || sFilter.equals("*")) {
		} else {
			// Names are lowercased before matching, since the converted pattern is lowercase.
			String reg = ToolUtilities.convertString2Regular(sFilter, true, true);// 返回内容是小写

			filterTreeNode(_root, reg);
			GuiUtil.updateTreeNode(jTree, _root);
		}
	}

	protected void filterTreeNode(MyNode rootNode, String reg) {
		// 取当前节点
		if (rootNode._info != null && rootNode.getParent() != _root) { // 根节点不变
			String name = rootNode._info.getName().toLowerCase();
			if (!name.matches(reg) && !name.startsWith(reg)) { // 名字不匹配
				GuiUtil.removeTreeNode(jTree, rootNode);
			}
		}
		// 遍历子节点
		if (!rootNode.isLeaf()) {
			int iCnt = rootNode.getChildCount();
			// The loop walks backwards so that removing child i does not shift the indices still
			// to be visited.
			for (int i = iCnt - 1; i >= 0; i--) {
				MyNode node = (MyNode) rootNode.getChildAt(i);
				filterTreeNode(node, reg);
			}
		}
	}

	// ---上下选择字段
	public void OnKeyUp() {
		// Uses only the first selected row and does nothing without a selection or at row 0.
		int[] selRows = jTree.getSelectionRows();
		if (selRows == null)
			return;
		int selRow = selRows[0];
		if (selRow <= 0)
			return;
		selRow--;
		jTree.setSelectionRow(selRow);
		jTree.scrollRowToVisible(selRow);
	}
	public void OnKeyDown() {
		int[] selRows = jTree.getSelectionRows();
		if (selRows == null)
			return;
		int selRow = selRows[0];
		// Stops at the last visible row.
		if (selRow >= jTree.getRowCount() - 1)
			return;
		selRow++;
		jTree.setSelectionRow(selRow);
		jTree.scrollRowToVisible(selRow);
	}

	// ---对话框形式显示内容
	static class MyPopup extends JPopupMenu {
		JLabel labStatus = new JLabel();
		/**
		 * Static, so every later popup reopens at the size last dragged.
		 */
		protected static Dimension lastSize = null;
		public void showMyPopup(Component parent, int iX, int iY) {
			JLabel label = new JLabel(GuiResource.getIcon("com/ide/resize_16.png"));
			label.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
			label.addMouseMotionListener(new MouseMotionAdapter() {
				public void mouseDragged(MouseEvent e) {
					MyPopup.this.setSize(20, 20);//内容开始变大,需要重置大小
					
					Point ptlabel = label.getLocationOnScreen();
					ptlabel.x += e.getPoint().x;
					ptlabel.y += e.getPoint().y;
					Point ptMenu = (MyPopup.this).getLocationOnScreen();
					// The new size runs from the popup's screen origin to the drag point plus half
					// the grip. Example: popup at (100,100), 16x16 grip at (380,480), drag offset
					// (5,5) gives (385+8-100, 485+8-100) = (293, 393).
					lastSize = new Dimension(ptlabel.x + label.getWidth() / 2 - ptMenu.x, ptlabel.y + label.getHeight() / 2 - ptMenu.y);
					setPopupSize(lastSize);
					e.consume();
				}
			});
			labStatus.setForeground(Color.blue);
			this.add(MBox.createHBar(22, new Component[] { labStatus, MBox.HGlue(), label }));
			if (lastSize != null)
				this.setPopupSize(lastSize);
			this.pack();
			this.show(parent, iX, iY);
			GuiUtil.adjustWindowInsideScreen(this);
		}
	}

	/** 对话框形式显示内容 */
	public void showPopup(final JavaEditor javaEditor) {
		MyPopup popup = new MyPopup();
		popup.add(this);
		popup.pack();
		popup.validate();
		// Centres the popup horizontally over the editor, at its top edge.
		popup.showMyPopup(javaEditor, (int) ((javaEditor.getWidth() - popup.getPreferredSize().getWidth()) / 2), 0);
		jTxt_Search.grabFocus();
	}

	/**
	 * A null argument means the hidden root. Existing children are cleared, then the debugger is
	 * asked for the node's children; page nodes also ask it to invoke toString.
	 */
	public void loadChildNode(MyNode root) throws Exception {
		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

		try {
			if (root == null)
				root = _root;
			// 删除子节点
			while (root.getChildCount() > 0) {
				GuiUtil.removeTreeNode(jTree, root, 0);
			}

			boolean invokeTostring=false;
			if(root._info!=null && root._info instanceof DebugValuePage)
				invokeTostring=true;
			
			List<DebugValueInfo> lstChild = JavaGuiDebugger.getInstance().getChildValueInfo(debugKey, valueKey, root._info.getPath(),jChk_Stastic.isSelected(),invokeTostring);
			if (!ToolUtilities.isObjectEmpty(lstChild)) {
				for (DebugValueInfo child : lstChild) {
					insertNode(root, child);
				}
				// Expands quietly so the new children do not re-enter treeExpanded and load again.
				expandQuietly(root);
			}
		} finally {
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**安静展开树节点(不触发展开事件)*/
	protected void expandQuietly(MyNode node){
		// While true, treeExpanded ignores events; the finally block clears it even if the
		// expansion throws.
		blIgnorExpandEvent=true;
		try{
			GuiUtil.expandTree(jTree, node, 0);
		}finally{
			blIgnorExpandEvent=false;
		}
	}
	private boolean blIgnorExpandEvent=false;
	
	public void treeCollapsed(TreeExpansionEvent event) {
	}

	/** 树的节点展开 */
	public void treeExpanded(TreeExpansionEvent event) {
		if (blIgnorExpandEvent)
			return;

		TreePath path = event.getPath();
		if (path == null)
			return;
		Object obj = path.getLastPathComponent();
		if (obj == null || !(obj instanceof MyNode)) {
			return;
		}
		MyNode node = (MyNode) obj;
		// Only a node whose first child is the placeholder is loaded; nodes already loaded just
		// expand normally.
		if (node.getChildCount() < 1 || !(node.getChildAt(0) instanceof VirtualNode)) {
			return;
		}

		this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try {

			VirtualNode vNode = (VirtualNode) node.getChildAt(0);
			// Failures are only printed, so the node stays expanded with whatever children
			// loadChildNode managed to insert.
			GuiUtil.removeTreeNode(jTree, vNode);
			try {
				loadChildNode(node);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			expandQuietly(node);

		} finally {
			this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	// 选择树
	public void OnSelTree() {
		// For instanceof values, fetches the full text on selection and stores it on the node's
		// info. Page nodes request only their range, with startPos as the start and endPos -
		// startPos as the count.
		jTxt_Value.setText("");
		MyNode node = (MyNode) GuiUtil.getTreeSelectedNode(jTree);
		if (node == null)
			return;

		// 加载
		try {
			if (node._info.isValueInstanceof()) {
				GuiUtil.setWaitCursor(this);
				
				
				DebugValueInfo info=null;
				if (node._info instanceof DebugValuePage){//数组显示更多详细信息
					DebugValuePage vPage=(DebugValuePage)node._info;
					info=JavaGuiDebugger.getInstance().getDebugValue(debugKey, valueKey, node._info.getPath(),vPage.getStartPos(),vPage.getEndPos()-vPage.getStartPos(), true);
				}else{
					info=JavaGuiDebugger.getInstance().getDebugValue(debugKey, valueKey, node._info.getPath(), true);	
				}
				node._info.setValueText(info.getValueText());
				
				
				GuiUtil.setDefaultCursor(this);
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		jTxt_Value.setText(node._info.getValueText());
		// Puts the caret back at the start after setText.
		jTxt_Value.select(0, 0);
	}

	public void actionPerformed(ActionEvent e) {
	}

}
