/*
 * Shows a Java method's call hierarchy as a lazily loaded tree in a dockable panel, with a side
 * table of details. showData puts one root declaration under a hidden root node, and every method
 * node gets a VirtualNode placeholder child. Expanding a node whose first child is an unsearched
 * placeholder starts _doSearchNodeCallHierarchy through ToolUtilities.asynCallFunction; that
 * method polls the server search into the placeholder, and showNodeChildren then swaps the
 * placeholder for the results. Selecting a tree node fills the table, double clicks or Enter
 * select source ranges in an editor, and each search-text change rebuilds the tree through refresh
 * and filterTreeNode.
 */
package com.telrito.dfc.gui.javaDev;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.IntRange;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.dfc.SubjectView.gui.MainEditor.JavaCodeRdnOpener;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.project.gui.Javac.JavaEditor;
import com.project.gui.common.BasicDockView;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.DockableState;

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
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.rmi.RemoteException;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.DocumentEvent;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * 用于显示Java方法调用层次结构
 */

public class CallHierarchyTree extends BasicDockView implements ActionListener {

    /**
     * Tree node that carries one CodeDeclareInfo; a null _info marks the hidden root and renders
     * as empty text.
     */
    public static class MyNode extends DefaultMutableTreeNode {
        CodeDeclareInfo _info;

        public MyNode(CodeDeclareInfo info) {
            _info = info;
        }

        public String toString() {
            return _info == null ? "" : _info.toString();
        }
    }

    /**
     * Placeholder child under a method node, also used as the progress front end for its search;
     * _percent drives the renderer's progress bar, and cancel or terminate queries always answer
     * false.
     */
    public static class VirtualNode extends MyNode implements ProgressControllerFEIntf {
        /**
         * Label shown until the first progress message replaces it.
         */
        String _sText = " ... ";
        int _percent = 0;
        /**
         * Set by OnTreeExpanded before the search is dispatched, so expanding the same node again
         * does not start a second search.
         */
        boolean _searching = false;
        JTree jTree = null;

        public VirtualNode(JTree tree, CodeDeclareInfo info) {
            super(info);
            jTree = tree;
        }

        public String toString() {
            return _sText;
        }

        public void setMaximum(int iValue) throws RemoteException {
        }

        public void setMinimum(int iValue) throws RemoteException {
        }

        public int getMinimum() throws RemoteException {
            return 0;
        }

        public int getMaximum() throws RemoteException {
            return 0;
        }

        public void reset() throws RemoteException {
        }

        /**
         * Keeps the current percent, so an empty message at an unchanged percent changes nothing.
         */
        public void setMessage(String sMsg, boolean blNewLine) throws RemoteException {
            sendProcess(_percent, sMsg, blNewLine);
        }

        public void sendProcess(int iProcess, String sMsg, boolean blNewLine) throws RemoteException {
            sendProcess(iProcess, sMsg, blNewLine, null);
        }

        /**
         * A call is dropped only when the percent is unchanged and the message empty: after 40,
         * (40, "") is ignored, but (40, "Scanning") relabels the node to "  Scanning". The repaint
         * is handed to GuiUtil.invokeLater by method name, not run inline.
         */
        public void sendProcess(int iProcess, String sMsg, boolean blNewLine, Object userObject) throws RemoteException {
            if (_percent == iProcess && ToolUtilities.isStringEmpty(sMsg)) {
                return;
            }
            _sText = "  " + sMsg;
            _percent = iProcess;
            GuiUtil.invokeLater(GuiUtil.class, "updateTreeNode", new Object[] { jTree, this });
        }

        public void sendStopProcess() throws RemoteException {
        }

        public boolean isCanceled() throws RemoteException {
            return false;
        }

        public boolean isTerminated() throws RemoteException {
            return false;
        }

        /**
         * Dialogs are parented on the tree so they appear over this panel.
         */
        public void showMessageDialog(String sMsg, String sTitle, int iMessageType) throws RemoteException {
            JOptionPane.showMessageDialog(jTree, sMsg, sTitle, iMessageType);
        }

        public void showMessageDialog(String sMsg, String sTitle) throws Exception {
            JOptionPane.showMessageDialog(jTree, sMsg, sTitle, JOptionPane.INFORMATION_MESSAGE);
        }

        /**
         * Both confirm variants answer 0 whatever options are passed.
         */
        public int showConfirmDialog(String sMsg, String sTitle, int iOperation) throws RemoteException {
            return 0;
        }

        public int showConfirmDialog(String sMsg, String sTitle, int iOptionType, int iMessageType) throws RemoteException {
            return 0;
        }
    }

    /**
     * Hidden root (setRootVisible(false)) whose single child, after showData, is the node for the
     * source declaration.
     */
    MyNode _root = new MyNode(null);
    JTree jTree = new JTree(_root);
    JSplitPane jSpl_Main = new JSplitPane();
    /**
     * Single unnamed column whose cells hold CodeDeclareInfo objects themselves; OnDBClickTable
     * casts them back.
     */
    SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel();
    JTable jTbl_Data = new JTable(_model);

    JTextField jTxt_Search = new JTextField();
    Box jBoxProgress = Box.createHorizontalBox();
    JButton jBtn_Stop = GuiUtil.createToolButton("stop_16.png", "Stop Searching", this);

    static final Color _background = new Color(255, 255, 225);
    static final Color _selectBackground = new Color(214, 225, 242);

    /**
     * Renders declaration nodes as an HTML label with a type icon, and placeholder nodes as a
     * progress bar beside their text.
     */
    class MyRenderer extends DefaultTreeCellRenderer {
        JProgressBar pbar = new JProgressBar();
        Box box = null;

        public MyRenderer() {
            setBackground(_background);
            setOpaque(true);
            pbar.setMaximumSize(new Dimension(24, 16));
            GuiUtil.setFixedSize(pbar, 24, 16);
        }

        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded,
                                                      boolean leaf, int row, boolean hasFocus) {
            // The superclass call sets the default text and icon; the background is then chosen
            // here because setOpaque(true) makes the label paint its own background.
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
            if (sel) {
                setBackground(_selectBackground);
            } else {
                setBackground(_background);
            }
            if (value == null) {
                return this;
            }
            // The one progress bar is reused for every placeholder row, its value reset per call;
            // it is returned inside a new horizontal bar next to this label.
            if (value instanceof VirtualNode) {
                setIcon(null);
                pbar.setVisible(true);
                pbar.setValue(((VirtualNode) value)._percent);
                return MBox.createHBar(16, new Component[] { pbar, this });
            } else {
                pbar.setVisible(false);
                if (value instanceof MyNode && ((MyNode) value)._info != null) {
                    CodeDeclareInfo info = ((MyNode) value)._info;

                    setText("<html>" + info.getCodeText() + "<font size=3 color=gray> - " + info.getDeclareClass()+ "</font></html>");
                    
                    // Codes 1, 2 and 3 choose class, field and method icons, with static variants
                    // for fields and methods; any other code gets the generic icon.
                    switch (info.getType()) {
                        case 1: // class
                            setIcon(GuiResource.getIcon("com/ide/class_normal.png"));
                            break;
                        case 2: // field
                            if (info.isStatic() == true) {
                                setIcon(GuiResource.getIcon("com/ide/field_static.png"));
                            } else {
                                setIcon(GuiResource.getIcon("com/ide/field_public.png"));
                            }
                            break;
                        case 3: // method
                            if (info.isStatic() == true) {
                                setIcon(GuiResource.getIcon("com/ide/method_static.png"));
                            } else {
                                setIcon(GuiResource.getIcon("com/ide/method.png"));
                            }
                            break;
                        default:
                            setIcon(GuiResource.getIcon("com/ide/other.png"));
                            break;
                    }
                }
            }
            return this;
        }
    }

    /**
     * Builds the layout and wires the listeners: text changes in the search field call refresh, Up
     * and Down in that field move the tree selection, tree expansion starts a search, and tree
     * selection refills the table.
     */
    public CallHierarchyTree() {
        Box mainBox = Box.createVerticalBox();
        jTxt_Search.setBorder(null);
        jTxt_Search.setMaximumSize(new Dimension(Integer.MAX_VALUE, 22));
        jTxt_Search.getDocument().addDocumentListener(new GuiUtil.MyDocumentListener() {
            public void fireDocumentChanged(DocumentEvent e) {
                refresh();
            }
        });
        jTxt_Search.setBackground(_background);
        GuiUtil.setFixedSize(jBtn_Stop, 22, 18);
        jBtn_Stop.setBorder(null);
        jBoxProgress.setMaximumSize(new Dimension(Integer.MAX_VALUE, 18));
        jBoxProgress.setVisible(false);
        jBoxProgress.add(jBtn_Stop);

        mainBox.add(jBoxProgress);

        jTree.setBackground(_background);
        // A toggle count of 0 stops double clicks from expanding or collapsing nodes, leaving
        // double clicks to OnDBClick.
        jTree.setToggleClickCount(0);
        jTree.addTreeExpansionListener(new TreeExpansionListener() {
            public void treeExpanded(TreeExpansionEvent event) {
                try {
                    // Exceptions are printed here rather than thrown out of the Swing listener.
                    OnTreeExpanded(event);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }

            public void treeCollapsed(TreeExpansionEvent event) {
            }
        });
        JScrollPane jScrTree = new JScrollPane(jTree);
        jScrTree.setBorder(BorderFactory.createLineBorder(Color.gray));
        jTbl_Data.getTableHeader().setVisible(false);
        _model.addColumn("");
        jSpl_Main.setLeftComponent(jScrTree);
        jSpl_Main.setRightComponent(new JScrollPane(jTbl_Data));
        // Initial divider position in pixels; OnShowThis later moves it to 70% once the split pane
        // has a width.
        jSpl_Main.setDividerLocation(640);
        mainBox.add(MBox.createHBar(jSpl_Main));
        setLayout(new GridLayout(1, 1));
        add(mainBox);
        jTree.setRootVisible(false);
        jTree.setCellRenderer(new MyRenderer());
        jTree.setRowHeight(22);
        setPreferredSize(new Dimension(500, 500));
        jTree.getSelectionModel().addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                OnSelChangeTree();
            }
        });

        jTxt_Search.addKeyListener(new KeyAdapter() {
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_UP) {
                    OnKeyUp();
                } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                    OnKeyDown();
                }
            }
        });
    }

    /**
     * Inputs of the last showData call, kept so refresh can rebuild the tree from them.
     */
    String _projectRDN = null;
    CodeDeclareInfo _sourceData = null;
    /**
     * showData runs on every refresh, so this flag keeps the double-click listeners from being
     * added more than once.
     */
    boolean _mouseListenersAdded = false;

    /**
     * Rebuilds the tree from scratch: clears the hidden root, inserts the root declaration (plus a
     * placeholder if it is a method), applies the search filter, expands the tree and selects the
     * first row with no children.
     */
    public void showData(String projectRDN, CodeDeclareInfo rootData) {

        _projectRDN = projectRDN;
        _root.removeAllChildren();
        _sourceData = rootData;
        insertNode(_root, rootData);
        if (_sourceData != null) {
            // Drops the children list held on the source declaration once its node has been built.
            _sourceData.setChildren(null);
        }
        filterTreeNode();
        GuiUtil.updateTreeNode(jTree, _root);
        GuiUtil.expandTree(jTree, _root, 1);
        // Selects the first row whose node is a leaf; when the root method is expanded, that is
        // its placeholder row.
        for (int i = 0; i < jTree.getRowCount(); i++) {
            MyNode node = (MyNode) jTree.getPathForRow(i).getLastPathComponent();
            if (node.isLeaf()) {
                jTree.setSelectionRow(i);
                break;
            }
        }
        if (!_mouseListenersAdded) {
        _mouseListenersAdded = true;
        jTree.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                // Only left-button double clicks open the source; single clicks just change the
                // selection.
                if (e.getButton() == e.BUTTON1 && e.getClickCount() >= 2) {
                    try {
                        OnDBClick();
                    } catch (Exception exp) {
                        DetailErrorMsg.showError(CallHierarchyTree.this, exp);
                    }
                }
            }
        });
        jTbl_Data.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent e) {
                if (e.getButton() == e.BUTTON1 && e.getClickCount() >= 2) {
                    try {
                        OnDBClickTable();
                    } catch (Exception exp) {
                        DetailErrorMsg.showError(CallHierarchyTree.this, exp);
                    }
                }
            }
        });
        }
    }

    /**
     * Called on every search-text change; because showData clears the root, children loaded by
     * earlier expansions are discarded and must be searched again.
     */
    public void refresh() {
        showData(_projectRDN, _sourceData);
    }

    /**
     * Returns null and inserts nothing for null info; a method node gets a placeholder child so it
     * shows an expand handle and OnTreeExpanded can recognize it as not yet searched.
     */
    public MyNode insertNode(MyNode pNode, CodeDeclareInfo info) {
        if (info == null) {
            return null;
        }
        MyNode node = new MyNode(info);
        GuiUtil.insertTreeNode(jTree, pNode, node);
        if (info.isMethod()) {//准备展开下级调用方法的节点标签
            // The placeholder gets a non-null info because filterTreeNode skips leaves whose _info
            // is null.
            VirtualNode vNode = new VirtualNode(jTree, new CodeDeclareInfo("...", "....", 10000));//虚拟节点,用于显示进度和操作图标
            GuiUtil.insertTreeNode(jTree, node, vNode);
        }
        return node;
    }

    /**
     * An empty filter or "*" keeps every node; otherwise the text is turned into a regular
     * expression by ToolUtilities and the tree is pruned in place.
     */
    public void filterTreeNode() { //过滤显示的节点
        String sFilter = jTxt_Search.getText();
        if (ToolUtilities.isStringEmpty(sFilter) || sFilter.equals("*")) {
            return;
        }
        String reg = ToolUtilities.convertString2Regular(sFilter, true, true);
        filterTreeNode(_root, reg);
        GuiUtil.updateTreeNode(jTree, _root);
    }

    /**
     * Recursive prune. A leaf stays if its lowercased code text matches the pattern or starts with
     * it; other leaves are removed. A branch is pruned child by child, and if it is left with no
     * children it removes itself as well.
     */
    protected void filterTreeNode(MyNode rootNode, String reg) {
        if (rootNode.isLeaf()) {
            if (rootNode._info == null) {
                return;
            }
            // A placeholder is judged by its parent's code text, so an unexpanded method whose
            // name matches keeps its placeholder and therefore survives the prune.
            String name = (rootNode instanceof VirtualNode ? (MyNode) rootNode.getParent() : rootNode)._info.getCodeText().toLowerCase();
            if (name.matches(reg) || name.startsWith(reg)) {
                return;
            }
            rootNode.removeFromParent();
        } else {
            int iCnt = rootNode.getChildCount();
            MyNode node;
            // Walks backwards because removals shift later indices: with three children, removing
            // index 2 and then 1 leaves index 0 untouched.
            for (int i = iCnt - 1; i >= 0; i--) {
                node = (MyNode) rootNode.getChildAt(i);
                filterTreeNode(node, reg);
            }
            if (rootNode.getChildCount() <= 0) {
                rootNode.removeFromParent();//如果没有子节点,则去掉自己.
            }
        }
    }

    /**
     * Moves the selection one row above the first selected row, doing nothing when no row is
     * selected or row 0 is already selected.
     */
    public void OnKeyUp() {
        int[] selRows = jTree.getSelectionRows();
        if (selRows == null) {
            return;
        }
        int selRow = selRows[0];
        if (selRow <= 0) {
            return;
        }
        selRow--;
        jTree.setSelectionRow(selRow);
        jTree.scrollRowToVisible(selRow);
    }

    /**
     * Mirror of OnKeyUp; it stops at the last visible row.
     */
    public void OnKeyDown() {
        int[] selRows = jTree.getSelectionRows();
        if (selRows == null) {
            return;
        }
        int selRow = selRows[0];
        if (selRow >= jTree.getRowCount() - 1) {
            return;
        }
        selRow++;
        jTree.setSelectionRow(selRow);
        jTree.scrollRowToVisible(selRow);
    }

    /**
     * Popup with a blue status label and a drag grip for resizing; lastSize is static, so a size
     * dragged in one popup is reused by every later popup.
     */
    static class MyPopup extends JPopupMenu {
        JLabel labStatus = new JLabel();
        protected static Dimension lastSize = null;

        public void showMyPopup(Component parent, int iX, int iY) {
            final JLabel label = new JLabel(GuiResource.getIcon("com/ide/resize_16.png"));
            label.setCursor(new Cursor(Cursor.SE_RESIZE_CURSOR));
            label.addMouseMotionListener(new MouseMotionAdapter() {
                public void mouseDragged(MouseEvent e) {
                    setSize(20, 20);

                    Point ptlabel = label.getLocationOnScreen();
                    ptlabel.x = ptlabel.x + e.getPoint().x;
                    ptlabel.y = ptlabel.y + e.getPoint().y;

                    Point ptMenu = getLocationOnScreen();
                    // New size is the pointer position plus half the grip minus the popup origin.
                    // Example: popup at (100,100), a 16x16 grip at (380,280), drag offset (4,4):
                    // pointer (384,284) gives a size of (292,192).
                    lastSize = new Dimension(ptlabel.x + label.getWidth() / 2 - ptMenu.x,
                            ptlabel.y + label.getHeight() / 2 - ptMenu.y);
                    setPopupSize(lastSize);
                    e.consume();
                }
            });
            labStatus.setForeground(Color.blue);
            add(MBox.createHBar(22, new Component[] { labStatus, MBox.HGlue(), label }));
            if (lastSize != null) {
                setPopupSize(lastSize);
            }
            pack();
            show(parent, iX, iY);
            GuiUtil.adjustWindowInsideScreen(this);
        }
    }

    /**
     * Shows this panel in a popup centered horizontally over the editor at y 0; with an editor 800
     * wide and a preferred width of 500, x is 150. Enter then selects the chosen node's source in
     * that editor and hides the popup.
     */
    public void showPopup(final JavaEditor javaEditor) {
        final MyPopup popup = new MyPopup();
        popup.add(this);
        popup.pack();
        popup.validate();
        popup.showMyPopup(
                javaEditor, (int) ((javaEditor.getWidth() - popup.getPreferredSize().getWidth()) / 2), 0);

        jTxt_Search.grabFocus();
        GuiUtil.addKeyAdapterToComponent(new java.awt.event.KeyAdapter() {
            public void keyPressed(java.awt.event.KeyEvent e) {
                if (e.getKeyCode() == e.VK_ENTER) {
                    TreePath path = jTree.getSelectionPath();
                    if (path == null) {
                        return;
                    }
                    MyNode node = (MyNode) path.getLastPathComponent();
                    if (node._info == null) {
                        return;
                    }
                    if (node._info.hasValidPosition() == false) {
                        return;
                    }
                    // Example: start 10 and last index 14 give IntRange(10, 15).
                    javaEditor.selectRange(
                            new IntRange(node._info.getSourceStart(), node._info.getSourceEnd() + 1)); //_sourceEnd is the last char index of Code

                    popup.setVisible(false);
                }
            }
        }, popup, true);
    }

    /**
     * Returns null when nothing is selected or the selected node has no info, which is the case
     * for the hidden root.
     */
    public CodeDeclareInfo getSelectItem() {
        TreePath path = jTree.getSelectionPath();
        if (path == null) {
            return null;
        }
        MyNode node = (MyNode) path.getLastPathComponent();
        if (node._info == null) {
            return null;
        }
        return node._info;
    }

    /**
     * Resolves the code RDN of the selected declaration's class within the project, then targets
     * the first child's range if the declaration has children, or else its own range; it opens
     * that editor and fires an async SELECT_JAVA_CODE event with the range.
     */
    public void OnDBClick() throws Exception {
        CodeDeclareInfo dec = getSelectItem();
        if (dec == null || dec.hasValidPosition() == false) {
            return;
        }
        String codeRdn = dfcutil.getDfcIntf().getJavaCodeRdn(_projectRDN, dec.getDeclareClass());
        if (ToolUtilities.isStringEmpty(codeRdn)) {
            return;
        }
        IntRange range = null;
        if (dec.hasChildren()) {
            range = new IntRange(
                    dec.getChildren().get(0).getSourceStart(), dec.getChildren().get(0).getSourceEnd());
        } else {
            if (dec.hasValidPosition() == false) {
                return;
            }
            range = new IntRange(dec.getSourceStart(), dec.getSourceEnd());
        }
        JavaCodeRdnOpener.openEditor(codeRdn);
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.SELECT_JAVA_CODE, codeRdn, range);
    }

    /**
     * The tree selection supplies only the class used to find the code RDN; the highlighted range
     * comes from the selected table row's own declaration.
     */
    public void OnDBClickTable() throws Exception {
        CodeDeclareInfo dec = getSelectItem();
        if (dec == null || dec.hasValidPosition() == false) {
            return;
        }
        String codeRdn = dfcutil.getDfcIntf().getJavaCodeRdn(_projectRDN, dec.getDeclareClass());
        if (ToolUtilities.isStringEmpty(codeRdn)) {
            return;
        }
        int iRow = jTbl_Data.getSelectedRow();
        if (iRow < 0) {
            return;
        }
        CodeDeclareInfo DetailDec = (CodeDeclareInfo) _model.getValueAt(iRow, 0);
        if (DetailDec == null || DetailDec.hasValidPosition() == false) {
            return;
        }
        IntRange range = new IntRange(DetailDec.getSourceStart(), DetailDec.getSourceEnd());
        JavaCodeRdnOpener.openEditor(codeRdn);
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.SELECT_JAVA_CODE, codeRdn, range);
    }

    /**
     * Event parameter 0 is the JavaCode and parameter 1 the caret position; the enclosing method
     * declaration is fetched, and showData is scheduled by name with the project RDN taken from
     * the code's PDN.
     */
    public void OnShowCallHierarchy(GuiEvent evt) {
        try {
            JavaCode code = (JavaCode) evt.getParam(0);
            int currPos = evt.getInt(1);
            CodeDeclareInfo methDec = dfcutil.getDfcIntf().getCurrentMethodDec(code, currPos);
            GuiUtil.invokeLater(this,
                    "showData",
                    new Object[] { DNParser.getRDN(code.getPDN()), methDec });
        } catch (Throwable err) {
            DetailErrorMsg.showError(this, err);
        }
    }

    /**
     * Empty body; both the Stop button and the finally block of every search call it.
     */
    public void stopCurrProgress() {
    }

    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == jBtn_Stop) {
                stopCurrProgress();
            }
        } catch (Throwable err) {
            DetailErrorMsg.showError(this, err);
        }
    }

    /**
     * Empties the table row by row, then lists the selection's children, or the selection itself
     * when it has none.
     */
    public void OnSelChangeTree() {
        while (_model.getRowCount() > 0) {
            _model.removeRow(0);
        }
        CodeDeclareInfo selDec = getSelectItem();
        if (selDec == null) {
            return;
        }
        if (selDec.hasChildren()) {
            for (CodeDeclareInfo dec : selDec.getChildren()) {
                _model.addRow(new Object[] { dec });
            }
        } else {
            _model.addRow(new Object[] { selDec });
        }
    }

    public void OnShowThis(DockableState newState) {
        super.OnShowThis(newState);
        // A proportional divider location needs a laid-out width, so it is applied only once the
        // split pane is wider than 0.
        if (jSpl_Main.getWidth() > 0) {
            jSpl_Main.setDividerLocation(0.7);
        }
    }

    /**
     * Acts only when the first child is a placeholder whose search has not started, so a node
     * whose results are already loaded is not searched again.
     */
    public void OnTreeExpanded(TreeExpansionEvent evt) throws Exception {
        TreePath path = evt.getPath();
        if (path == null) {
            return;
        }
        Object obj = path.getLastPathComponent();
        if (obj == null || (obj instanceof MyNode) == false) {
            return;
        }
        MyNode node = (MyNode) obj;
        if (node.getChildCount() < 1 || (node.getChildAt(0) instanceof VirtualNode) == false
                || ((VirtualNode) node.getChildAt(0))._searching) {
            return;
        }
        ((VirtualNode) node.getChildAt(0))._searching = true;

        // Called reflectively by method name, so renaming _doSearchNodeCallHierarchy,
        // showNodeChildren or showData breaks these calls; each must stay public.
        ToolUtilities.asynCallFunction(this, "_doSearchNodeCallHierarchy", new Object[] { node });
    }

    /**
     * Checks again that the placeholder is still the first child, asks the server to search calls
     * for this declaration and its class, and polls progress into the placeholder. It then reads
     * the result and passes it to showNodeChildren by name. On any failure it shows the error and
     * removes the placeholder, leaving the node with no children.
     */
    public void _doSearchNodeCallHierarchy(MyNode node) throws Exception {
        if (node == null || node.getChildCount() <= 0 ||
            (node.getChildAt(0) instanceof VirtualNode) == false) {
            return;
        }
        VirtualNode vNode = (VirtualNode) node.getChildAt(0);

        try {
            CodeDeclareInfo srcDec = node._info;
            SrvProgressIntf<CodeDeclareInfo> prog = dfcutil.getDfcIntf().searchCallHierarchy(
                    _projectRDN,
                    srcDec.getDeclareClass(),
                    srcDec);
            ProgressCtrlUtil.startPollingServerProgress(prog, vNode);//显示进度条
            CodeDeclareInfo rootDec = prog.getResult();
            GuiUtil.invokeLater(this, "showNodeChildren", new Object[] { node, rootDec });
        } catch (Throwable err) {
            DetailErrorMsg.showError(jTree, err);
            GuiUtil.removeTreeNode(jTree, vNode);
        } finally {
            stopCurrProgress();
        }
    }

    /**
     * Replaces the placeholder with the result's children; a null or childless result leaves the
     * node empty. Each inserted method gets its own placeholder, so the hierarchy can be expanded
     * one level at a time.
     */
    public void showNodeChildren(MyNode node, CodeDeclareInfo rootDec) {
        VirtualNode vNode = (VirtualNode) node.getChildAt(0);
        GuiUtil.removeTreeNode(jTree, vNode);
        if (rootDec == null || rootDec.hasChildren() == false) {
            return;
        }
        for (CodeDeclareInfo dec : rootDec.getChildren()) {
            insertNode(node, dec);
            // The filter is applied after each insertion, so results that do not match the search
            // text are pruned at once.
            filterTreeNode();//过滤显示的节点
        }
        jTree.expandPath(new TreePath(node.getPath()));
    }
}
