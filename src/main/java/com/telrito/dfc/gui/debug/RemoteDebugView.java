/*
 * A dockable Swing panel that shows the global breakpoints held by ClientDebugMgr as a tree and
 * drives a remote debug session: connect or disconnect, resume, step over and remove breakpoints.
 * OnBtnRefresh rebuilds the tree from the manager's breakpoint map, then calls simulateDebugEvent
 * to replay any current break so the paused file node is marked again. Server notifications
 * registered in initGuiEventLsnr either update one file node's status or trigger a full rebuild. A
 * background thread re-evaluates button enablement every two seconds while the view is visible.
 * Double-clicking a line node opens that source's script in a non-modal code dialog.
 */
package com.telrito.dfc.gui.debug;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.EventQ.GuiEventQ;
import com.telrito.client.util.MBox;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyObject;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.etlEditor.JCodePanel_LJava;
import com.telrito.dfc.mgr.SourceKeyUtil;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.project.gui.MvelEditor.RemoteDebugConfigPanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;

import org.mvel2.RemoteDebug.DebugEvent;
import org.mvel2.debug.ClientDebugMgr;
import org.mvel2.debug.Frame;

public class RemoteDebugView extends DFCBaseDockView implements ActionListener, GuiEventIniter {

    //*********************************************************** Struct About
    BPNode _rootNode = new BPNode("");
    JTree jTree = new JTree(_rootNode);

    JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"));
    JButton jBtn_Delete = GuiUtil.createToolButton("remove.png", dfcutil.getString("Remove Breakpoint"));
    JButton jBtn_DeleteAll = GuiUtil.createToolButton("remove_all.png", dfcutil.getString("Remove All Breakpoint"));
    JButton jBtn_Connect = GuiUtil.createToolButton("dfc/remote_debug.png", dfcutil.getString("Connect Debug Server"));
    JButton jBtn_Resume = GuiUtil.createToolButton("etl/resume.gif", dfcutil.getString("Resume"));
    JButton jBtn_StepOver = GuiUtil.createToolButton("dfc/step_over.png", dfcutil.getString("Step Over"));

    /**
     * Chooses the icon and text per node type; other nodes keep whatever the superclass call set.
     */
    class MyNodeRender extends DefaultTreeCellRenderer {
        @Override
        public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

            if (value != null) {
                if (value instanceof BPLineNode) {
                    BPLineNode node = (BPLineNode) value;
                    setIcon(GuiResource.getIcon("dfc/breakpoint.png"));
                    String sDpi = SourceKeyUtil.getSubDpiName(node._sourceFile);
                    // Falls back to the attribute name when the source key has no sub-DPI name, then to the key.
                    if (ToolUtilities.isStringEmpty(sDpi)) {
                        sDpi = ToolUtilities.getString(SourceKeyUtil.getAttrName(node._sourceFile), SourceKeyUtil.getRealKey(node._sourceFile));
                    }
                    setText(sDpi + " (Line:" + node._iLine + ")");
                } else if (value instanceof BPFileNode) {
                    // File nodes keep the text set by the superclass call, which comes from
                    // BPFileNode.toString and so includes the paused line when there is one.
                    BPFileNode fileNode = (BPFileNode) value;
                    // Status 3 is set by updateBreakPoint when a break event arrives and shows the
                    // pause icon; status 0, set on resume, falls to the default script icon.
                    switch (fileNode.getDebugStatus()) {
                        case 1:
                            setIcon(GuiResource.getIcon("dfc/step_over.png"));
                            break;
                        case 3:
                            setIcon(GuiResource.getIcon("dfc/pause_warning_16.png"));
                            break;
                        default:
                            setIcon(GuiResource.getIcon("RT/LJavaScript_16.png"));
                            break;
                    }
                }
            }

            return this;
        }

    }
    //*********************************************************** End Struct About

    public RemoteDebugView() {
        getDockKey().setKey("Break Point Debug View");
        getDockKey().setName(dfcutil.getString("Break Point Debug View"));
        jbInit();
    }

    protected void jbInit() {
        Box mainBox = Box.createVerticalBox();
        JScrollPane jScrTree = new JScrollPane(jTree);
        // With the root hidden, the file nodes appear as the top level of the tree.
        jTree.setRootVisible(false);
        jTree.setCellRenderer(new MyNodeRender());
        jTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() >= 2) {
                    OnDBClickTree();
                }
            }
        });

        // The glue pushes Step Over and Resume to the right end of the toolbar, away from the
        // breakpoint buttons.
        mainBox.add(MBox.createHBar(22, new Component[]{jBtn_Connect, jBtn_Refresh, jBtn_Delete, jBtn_DeleteAll, MBox.HGlue(), jBtn_StepOver, jBtn_Resume}));
        mainBox.add(jScrTree);
        setLayout(new GridLayout(1, 1));
        add(mainBox);

        jBtn_Refresh.addActionListener(this);
        jBtn_Connect.addActionListener(this);
        jBtn_Resume.addActionListener(this);
        jBtn_StepOver.addActionListener(this);
        jBtn_Delete.addActionListener(this);
        jBtn_DeleteAll.addActionListener(this);

        // Each constructed view starts its own polling thread, whose loop has no exit.
        initRefreshThread();
    }

    public void OnBtnRefresh() {
        // The tree is cleared before the manager is queried, so if the query throws, the view
        // shows an empty tree rather than stale entries.
        _rootNode.removeAllChildren();
        GuiUtil.updateTreeNode(jTree, _rootNode);

        try {
            // The map goes from source key to the set of breakpoint line numbers in that source.
            Map<String, Set<Integer>> mapBP = ClientDebugMgr.getInstance().getGlobalBreakpoints();
            if (mapBP != null && !mapBP.isEmpty()) {
                // source key -> breakpoint line numbers
                for (Map.Entry<String, Set<Integer>> bp : mapBP.entrySet()) {
                    String sSourceKey = bp.getKey();
                    // Fresh file nodes start with status 0 and no paused line, so any earlier
                    // break marking is lost until simulateDebugEvent replays it below.
                    BPNode srcNode = new BPFileNode(sSourceKey);
                    GuiUtil.insertTreeNode(jTree, _rootNode, srcNode);
                    for (Integer lineNum : bp.getValue()) {
                        BPNode bpNode = new BPLineNode(sSourceKey, lineNum);
                        GuiUtil.insertTreeNode(jTree, srcNode, bpNode);
                    }
                }
                GuiUtil.expandTree(jTree, _rootNode, 2);
            }

            simulateDebugEvent();
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        // Runs whether or not the rebuild succeeded, so the buttons always reflect the latest
        // connection state.
        updateButtonStatus();
    }

    /**
     * 根据当前状态属修改
     */
    public void simulateDebugEvent() {
        // If the manager reports a global break, fires the same DEBUG_CODE_GLOBAL_ON_BREAK event
        // the server sends, carrying the frame's source name and line. Because it is fired
        // synchronously, the on-break listener has marked the file node before this method
        // returns.
        try {
            if (ClientDebugMgr.getInstance().isGlobalBreaking()) {
                Frame debugFrm = ClientDebugMgr.getInstance().getRemoteDebugHost().getGlobalBreakFrame();
                if (debugFrm != null) {
                    ClientDebugMgr.getInstance().getNotifyRcver().getEventQ()
                            .fireSyncEvent(new GuiEvent(DebugEvent.DEBUG_CODE_GLOBAL_ON_BREAK, new Object[]{debugFrm.getSourceName(), debugFrm.getLineNumber()}));
                }
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Tree node whose key is the string form of its user object; a null user object yields the key
     * "null".
     */
    public static class BPNode extends DefaultMutableTreeNode implements KeyObject {
        public BPNode(String sKey) {
            setUserObject(sKey);
        }

        @Override
        public String getKey() {
            return "" + getUserObject();
        }


    }

    public static class BPFileNode extends BPNode {
        /**
         * Status 0 means not paused; _currLine stays -1 unless the status is 3.
         */
        protected int _debugStatus = 0;
        protected int _currLine = -1;

        public BPFileNode(String sourceKey) {
            super(sourceKey);
        }

        public String getSourceKey() {
            return (String) getUserObject();
        }

        public int getDebugStatus() {
            return _debugStatus;
        }

        public int getCurrLine() {
            return _currLine;
        }

        /**
         * The line is kept only for status 3. Example: updateStatus(3, 42) stores 42, so the node
         * text gains "(Line:42)"; updateStatus(0, 42) resets it to -1 and the suffix disappears.
         */
        public void updateStatus(int debugStats, int iLine) {
            if (debugStats == 3) {
                _currLine = iLine;
            } else {
                _currLine = -1;
            }
            _debugStatus = debugStats;
        }

        @Override
        public String toString() {
            // Only lines above 0 are appended, so both -1 and 0 leave the bare key description.
            return SourceKeyUtil.getKeyDesc(getSourceKey()) + (_currLine > 0 ? "(Line:" + _currLine + ")" : "");
        }
    }

    public static class BPLineNode extends BPNode {
        public String _sourceFile = null;
        public int _iLine = -1;

        public BPLineNode(String sourceKey, int iLine) {
            super(getKey(sourceKey, iLine));
            this._sourceFile = sourceKey;
            this._iLine = iLine;
        }

        public static String getKey(String sourceKey, int iLine) {
            return sourceKey + "(" + iLine + ")";
        }

    }

    /**
     * Toggles the session: a connected client is terminated; otherwise the user is asked for the
     * host and port, and the client connects.
     */
    public void OnBtnConnectHost() {
        try {
            if (ClientDebugMgr.getInstance().isConnected()) {
                ClientDebugMgr.getInstance().terminateDebugGlobal();
            } else {
                RemoteDebugConfigPanel confPanel = new RemoteDebugConfigPanel(dfcutil.getInstance());
                GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(confPanel, RemoteDebugView.this, dfcutil.getInstance(), true);
                dlg.setTitle(dfcutil.getString("Input Debug Server IP Port"));
                // Nothing is changed if the dialog is cancelled.
                if (dlg.showModel()) {
                    ClientDebugMgr.getInstance().setRmtDebugHost(confPanel.getIP());
                    ClientDebugMgr.getInstance().setRmtDebugPort(confPanel.getPort());
                    // The connection is reset after the new host and port are stored, so the next
                    // start uses them.
                    ClientDebugMgr.getInstance().resetRmiConnection();
                    try {
                        ClientDebugMgr.getInstance().startRemoteGlobalDebug();
                    } catch (Throwable exp) {
                        DetailErrorMsg.showError(RemoteDebugView.this, exp);
                    }
                }
            }
        } finally {
            // In the finally block, so the tree and buttons are refreshed after a disconnect, a
            // cancel, or a failed connect.
            OnBtnRefresh();
        }
    }

    public void OnBtnResume() {
        try {
            // Differs from OnBtnStepOver only in the mode argument. Failures are only printed, and
            // the tree is updated later by the resume notification rather than here.
            ClientDebugMgr.getInstance().resumeGlobal(0);
        } catch (RemoteException exp) {
            exp.printStackTrace();
        } catch (MalformedURLException exp) {
            exp.printStackTrace();
        } catch (NotBoundException exp) {
            exp.printStackTrace();
        }
    }

    public void OnBtnStepOver() {
        try {
            ClientDebugMgr.getInstance().resumeGlobal(1);
        } catch (RemoteException exp) {
            exp.printStackTrace();
        } catch (MalformedURLException exp) {
            exp.printStackTrace();
        } catch (NotBoundException exp) {
            exp.printStackTrace();
        }
    }

    public void OnDBClickTree() {
        BPNode selNode = (BPNode) GuiUtil.getTreeSelectedNode(jTree);
        // Only line nodes open a dialog; double-clicking a file node does nothing.
        if (selNode != null && selNode instanceof BPLineNode) {
            BPLineNode lineNode = (BPLineNode) selNode;
            try {
                T_LJavaScript script = dfcutil.getDfcIntf().getT_LJavaBySourceKey(lineNode._sourceFile);
                // A source key with no matching script is reported through the error dialog in the
                // catch block below.
                if (script == null) throw new Exception("Failed to locate code");

                // The anonymous subclass gives null for the ETL, environment and runtime-context
                // hooks and passes the default input classes through unchanged.
                JCodePanel_LJava codePanel = new JCodePanel_LJava(dfcutil.getInstance(), true) {
                    @Override
                    public T_LJavaScript callback_getETLFromGui() throws Exception {
                        return null;
                    }

                    @Override
                    public String getEnv() {
                        return null;
                    }

                    @Override
                    public Map<String, Class> getOtherInputExtendClass(Map<String, Class> defaultInputClass) {
                        return defaultInputClass;
                    }

                    @Override
                    public TRuntimeContext getExtendRC(boolean blReload) {
                        return null;
                    }
                };
                codePanel.setSourceKey(lineNode._sourceFile);
                codePanel.setCode(lineNode._sourceFile, script.getScript());

                GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(codePanel, RemoteDebugView.this, dfcutil.getInstance(), false);
                // Non-modal, so the user can keep stepping or resuming while the code is shown.
                dlg.setModal(false);
                // The raw key description is shown as the title only when ToolUtilities reports
                // debug mode; otherwise a generic localized title is used.
                if (ToolUtilities.isDebug()) {
                    dlg.setTitle(SourceKeyUtil.getKeyDesc(lineNode._sourceFile));
                } else {
                    dlg.setTitle(dfcutil.getString("Remote Debug"));
                }
                dlg.pack();
                dlg.setVisible(true);
                GuiUtil.adjustWindowInsideScreen(dlg);

                // Replays the current break, if any, once the dialog is visible.
                simulateDebugEvent();
            } catch (Exception exp) {
                DetailErrorMsg.showError(RemoteDebugView.this, exp);
            }
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // The first two checks are separate ifs and the rest are one else-if chain; each event
        // comes from a single button, so only one handler runs.
        if (e.getSource() == jBtn_Refresh) {
            OnBtnRefresh();
        }
        if (e.getSource() == jBtn_Connect) {
            OnBtnConnectHost();
        }
        if (e.getSource() == jBtn_Resume) {
            OnBtnResume();
        } else if (e.getSource() == jBtn_StepOver) {
            OnBtnStepOver();
        } else if (e.getSource() == jBtn_Delete) {
            OnBtnDelete();
        } else if (e.getSource() == jBtn_DeleteAll) {
            OnBtnDeleteAll();
        }
    }

    public void OnBtnDelete() {
        List<TreeNode> selNodes = GuiUtil.getTreeSelectedNodes(jTree);
        if (selNodes == null || selNodes.isEmpty()) return;

        List<BPLineNode> allLines = new ArrayList<>();
        for (TreeNode node : selNodes) {
            // A selected file node contributes all of its line children. A line that is selected
            // together with its file node is listed twice, so its removal is requested twice.
            if (node instanceof BPFileNode) {
                for (int i = 0; i < node.getChildCount(); i++) {
                    allLines.add((BPLineNode) node.getChildAt(i));
                }
            } else if (node instanceof BPLineNode) {
                allLines.add((BPLineNode) node);
            }
        }

        // Failures are collected per line and the remaining removals continue; a single error
        // dialog at the end lists each failed source and line.
        MultipleException mulExp = new MultipleException("Some error in remove breakpoint");
        for (BPLineNode lineNode : allLines) {
            try {
                ClientDebugMgr.getInstance().removeGlobalBreakpoint(lineNode._sourceFile, lineNode._iLine);
            } catch (Exception exp) {
                mulExp.addException(lineNode._sourceFile + "(Line:" + lineNode._iLine + ")");
            }
        }
        if (mulExp.hasChildException()) {
            DetailErrorMsg.showError(RemoteDebugView.this, mulExp);
        }

        // The tree is rebuilt from the manager afterwards instead of removing nodes locally.
        OnBtnRefresh();
    }

    public void OnBtnDeleteAll() {
        try {
            // Errors are shown, and the finally block refreshes the tree in either case.
            ClientDebugMgr.getInstance().clearAllGlobalBreakpoints();
        } catch (Exception exp) {
            DetailErrorMsg.showError(RemoteDebugView.this, exp);
        } finally {
            OnBtnRefresh();
        }
    }


    /**
     * Scans only the direct children of rootNode and compares their keys; returns the first match,
     * or null if there is none.
     */
    public BPNode findNode(BPNode rootNode, String sKey) {
        int iCnt = rootNode.getChildCount();
        for (int i = 0; i < iCnt; i++) {
            BPNode node = (BPNode) rootNode.getChildAt(i);
            if (ToolUtilities.compareString(sKey, "" + node.getKey()) == 0) {
                return node;
            }
        }
        return null;
    }

    public BPFileNode findSourceNode(String skey) {
        return (BPFileNode) findNode(_rootNode, skey);
    }

    public BPLineNode findLineNode(String sourceKey, int iLine) {
        BPFileNode fileNode = findSourceNode(sourceKey);
        if (fileNode != null) {
            return (BPLineNode) findNode(fileNode, BPLineNode.getKey(sourceKey, iLine));
        } else {
            return null;
        }
    }

    /**
     * Events for a source key that has no file node, meaning no breakpoint is listed for it, are
     * ignored.
     */
    public void updateBreakPoint(int debugStatus, String skey, int iLine) {
        BPFileNode fileNode = findSourceNode(skey);
        if (fileNode == null) return;

        fileNode.updateStatus(debugStatus, iLine);
        // Redraws just this node, so its new icon and line text appear.
        GuiUtil.updateTreeNode(jTree, fileNode);
    }

    public void updateButtonStatus() {
        // Every flag starts false, so when the client is disconnected or the state query throws,
        // all buttons except Connect are disabled.
        boolean blRefresh = false;
        boolean blStepOver = false;
        boolean blResume = false;
        boolean blRemove = false;
        try {
            if (ClientDebugMgr.getInstance().isConnected()) {
                // While connected, the Connect button switches to a disconnect icon and tooltip,
                // matching the toggle in OnBtnConnectHost.
                jBtn_Connect.setIcon(GuiResource.getIcon("dfc/disconnect_16.png"));
                jBtn_Connect.setToolTipText(dfcutil.getString("Disconnect Debug Server"));
                blRefresh = true;
                // Step Over and Resume are enabled only while the session is paused at a global
                // break.
                if (ClientDebugMgr.getInstance().isGlobalBreaking()) {
                    blStepOver = true;
                    blResume = true;
                }
                blRemove = true;
            } else {
                jBtn_Connect.setIcon(GuiResource.getIcon("dfc/remote_debug.png"));
                jBtn_Connect.setToolTipText(dfcutil.getString("Connect Debug Server"));
            }
        } catch (Exception exp) {
            exp.printStackTrace();
        }

        // Each button is changed only when its state differs, so the two-second poll leaves
        // unchanged buttons untouched.
        if (jBtn_Refresh.isEnabled() != blRefresh) jBtn_Refresh.setEnabled(blRefresh);
        if (jBtn_StepOver.isEnabled() != blStepOver) jBtn_StepOver.setEnabled(blStepOver);
        if (jBtn_Resume.isEnabled() != blResume) jBtn_Resume.setEnabled(blResume);
        if (jBtn_Delete.isEnabled() != blRemove) jBtn_Delete.setEnabled(blRemove);
        if (jBtn_DeleteAll.isEnabled() != blRemove) jBtn_DeleteAll.setEnabled(blRemove);
    }

    public void initRefreshThread() {
        new Thread("Timer to refresh debug button status") {
            public void run() {
                while (true) {
                    // Polls only while the view is visible. The update is queued with invokeLater
                    // so that the Swing components are touched on the event dispatch thread and
                    // not on this background thread.
                    if (GuiEventQ.isComponentVisible(RemoteDebugView.this)) {
                        SwingUtilities.invokeLater(new Runnable() {
                            public void run() {
                                RemoteDebugView.this.updateButtonStatus();
                            }
                        });

                    }
                    ToolUtilities.sleep(2000L);
                }
            }
        }.start();
    }

    @Override
    public void initGuiEventLsnr() {
        // On a break, marks the source's file node with status 3 and the paused line, then
        // re-evaluates the buttons.
        ClientDebugMgr.getInstance().getNotifyRcver().addServerNotifyListener(DebugEvent.DEBUG_CODE_GLOBAL_ON_BREAK, new GuiEventListener() {
            @Override
            public Component getBindComponent() {
                return RemoteDebugView.this;
            }

            @Override
            public boolean handleEvent(GuiEvent evt) {
                String srcKey = evt.getString(0);
                int iLine = evt.getInt(1);
                updateBreakPoint(3, srcKey, iLine);

                updateButtonStatus();
                return false;
            }
        });

        // On resume, status 0 clears the paused line from the file node.
        ClientDebugMgr.getInstance().getNotifyRcver().addServerNotifyListener(DebugEvent.DEBUG_CODE_GLOBAL_ON_RESUME, new GuiEventListener() {
            @Override
            public Component getBindComponent() {
                return RemoteDebugView.this;
            }

            @Override
            public boolean handleEvent(GuiEvent evt) {
                String srcKey = evt.getString(0);
                int iLine = evt.getInt(1);
                updateBreakPoint(0, srcKey, iLine);
                updateButtonStatus();
                return false;
            }
        });

        // A single listener is shared by the add, remove and clear-all breakpoint events, because
        // each of them needs the same full rebuild of the tree.
        GuiEventListener breakPointAddRemoveLsnr = new GuiEventListener() {
            @Override
            public Component getBindComponent() {
                return RemoteDebugView.this;
            }

            @Override
            public boolean handleEvent(GuiEvent evt) {
                OnBtnRefresh();
                return false;
            }
        };
        ClientDebugMgr.getInstance().getNotifyRcver().addServerNotifyListener(DebugEvent.DEBUG_CODE_ADD_GLOBAL_BREAKPOINT, breakPointAddRemoveLsnr);
        ClientDebugMgr.getInstance().getNotifyRcver().addServerNotifyListener(DebugEvent.DEBUG_CODE_REMOVE_GLOBAL_BREAKPOINT, breakPointAddRemoveLsnr);
        ClientDebugMgr.getInstance().getNotifyRcver().addServerNotifyListener(DebugEvent.DEBUG_CODE_CLEARALL_GLOBAL_BREAKPOINT, breakPointAddRemoveLsnr);
    }

}
