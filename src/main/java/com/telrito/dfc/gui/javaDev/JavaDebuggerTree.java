/*
 * Shows a Swing tree of Java debug sessions with three levels: one node per debugger from
 * JavaGuiDebugger, that debugger's threads sorted by unique ID, and the stack frames of a
 * suspended thread. getChildList builds each level's node data on demand, and regetMo re-reads a
 * node's data from the live VM by ID. renderMoNode and getNodeIcon decorate nodes from snapshots
 * taken when the data was built. A daemon timer asks for a reload of the whole tree every second
 * while the view is showing. Popup-menu actions pause that timer, resume, suspend or terminate
 * through the node's debugger, reload the affected node and then restart the timer.
 */
package com.telrito.dfc.gui.javaDev;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvJavad;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.physical.PhysicalTreeViewEx;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.GuiUtil.JUserMenuItem;
import com.sun.jdi.Location;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class JavaDebuggerTree extends PhysicalTreeViewEx {

    /**
     * Action commands put on popup items by prepareRightMenu and matched in actionPerformed; these
     * three act on a whole VM.
     */
    static final String ACT_RESUME_VM = "ACT_RESUME_VM";
    static final String ACT_SUSPEND_VM = "ACT_SUSPEND_VM";
    static final String ACT_TERMINATE_VM = "ACT_TERMINATE_VM";

    /**
     * Thread-level action commands; the item's user object is the thread node's MoID.
     */
    static final String ACT_RESUME_THREAD = "ACT_RESUME_THREAD";
    static final String ACT_SUSPEND_THREAD = "ACT_SUSPEND_THREAD";

    /**
     * Common base for all node data in this tree; debugger is the session the node belongs to,
     * read by prepareRightMenu, OnTerminateVM and OnResumeAll.
     */
    class VMO_Base extends VMO {
        JavaLocalDebugger debugger = null;

        public VMO_Base(String name) throws McValidationException {
            super(name);
        }
    }

    /**
     * hasSuspend is a snapshot of the debugger's state when this object is built, so the pause
     * icon only changes after the node is rebuilt by a reload.
     */
    class VMO_VM extends VMO_Base {
        boolean hasSuspend = false;

        public VMO_VM(JavaLocalDebugger pDebugger) throws McValidationException {
            super(pDebugger + "");
            setID(pDebugger.hashCode());
            // The node's ID is the debugger's hashCode, and its table is the fixed name "VM".
            setDBAccessTable("VM");
            setID(pDebugger.hashCode());
            debugger = pDebugger;
            hasSuspend = pDebugger.hasSuspend();
        }
    }

    /**
     * status and suspend are copied at construction and drive only the label and icon; isNodeLeaf
     * and prepareRightMenu ask the live thread instead.
     */
    class VMO_Thread extends VMO_Base {
        ThreadRef thread;
        boolean suspend = false;
        int status = -1;

        public VMO_Thread(JavaLocalDebugger pDebugger, ThreadRef pThread) throws McValidationException {
            super(pThread.name() + " (" + pThread.uniqueID() + ")");
            // Table is the debugger key and ID is the thread's unique ID; OnEvtShowStack builds
            // the same "key=threadID" form to expand to a thread.
            setDBAccessTable(pDebugger.getDebuggerKey());
            setID(pThread.uniqueID());
            status = pThread.status();
            suspend = pThread.isSuspended();
            debugger = pDebugger;
            thread = pThread;
        }
    }

    /**
     * Table is "debuggerKey_threadID" and ID comes from LvJavad.getFrameID, matching the
     * "key_thread=frame" name OnEvtShowStack expands to.
     */
    class VMO_Frame extends VMO_Base {
        ThreadReference thread;
        StackFrame frame;

        public VMO_Frame(JavaLocalDebugger pDebugger, StackFrame stack) throws McValidationException {
            super(stack.location() + "");
            setDBAccessTable(pDebugger.getDebuggerKey() + "_" + stack.thread().uniqueID());
            setID(LvJavad.getFrameID(stack));
            debugger = pDebugger;
            thread = stack.thread();
            frame = stack;
        }
    }

    /**
     * The refresh timer starts as soon as the view is built, and the dock key gets a freshly
     * allocated UUID.
     */
    public JavaDebuggerTree() {
        startTimer();

        this.getDockKey().setKey(ToolUtilities.allockUUID());
    }

    @Override
    public void initGuiEventLsnr() {
        super.initGuiEventLsnr();
        // OnEvtShowStack is registered by method name for SHOW_JAVA_DEBUG_STACK events; F9 is
        // bound to OnResumeAll while this component has the key action.
        dfcutil.addListener(AllGuiEvents.SHOW_JAVA_DEBUG_STACK, this, "OnEvtShowStack");
        GuiUtil.setGlobalKeyAction(this, KeyEvent.VK_F9, 0, new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                OnResumeAll();
            }
        });
    }

    @Override
    public JToolBar createToolBar() {
        return null;
    }

    @Override
    public ManagedData regetMo(MoNode node) throws Exception {
        List lst = new ArrayList();
        if (node != null && node.mo != null) {
            if (node.mo instanceof VMO_VM) {
                if (!((VMO_VM) node.mo).debugger.isAlive())
                    return null;
                return node.mo;
            }
            if (node.mo instanceof VMO_Thread) {
                VMO_Thread orgThrd = (VMO_Thread) node.mo;
                ThreadReference newThrd = LvJavad.getThreadById(orgThrd.debugger.vm, orgThrd.getID());
                if (newThrd == null)
                    return null;
                return new VMO_Thread(orgThrd.debugger, new ThreadRef(newThrd));
            }
            if (node.mo instanceof VMO_Frame) {
                VMO_Frame orgFrame = (VMO_Frame) node.mo;
                // The frame is searched on the thread kept in the old data, using the frame ID
                // stored with setID.
                StackFrame newFrame = LvJavad.getFrameById(orgFrame.thread, (int) orgFrame.getID());
                if (newFrame == null)
                    return null;
                return new VMO_Frame(orgFrame.debugger, newFrame);
            }
        }
        return node.mo;
    }

    @Override
    public List getChildList(ManagedData pMo) throws Exception {
        List lstRet = new ArrayList();
        try {
            if (pMo == null) {
                Collection<JavaLocalDebugger> allDebugger = JavaGuiDebugger.getInstance().getAllDebugger();
                for (JavaLocalDebugger dbg : allDebugger) {
                    lstRet.add(new VMO_VM(dbg));
                }
                return lstRet;
            }

            if (pMo instanceof VMO_VM) {
                List<ThreadRef> lstThreads = new ArrayList(((VMO_VM) pMo).debugger.getAllThread());
                // Sorting by unique ID keeps thread order the same across the one-second reloads;
                // e.g. IDs 12, 3, 7 are listed as 3, 7, 12. Null entries are ordered by
                // ToolUtilities.compareObject.
                Collections.sort(lstThreads, new Comparator<ThreadRef>() {

                    @Override
                    public int compare(ThreadRef o1, ThreadRef o2) {
                        if (o1 == null || o2 == null)
                            return ToolUtilities.compareObject(o1, o2);
                        return Long.compare(o1.uniqueID(), o2.uniqueID());
                    }
                });
                for (ThreadRef thread : lstThreads) {
                    VMO_Thread vmo = new VMO_Thread(((VMO_VM) pMo).debugger, thread);
                    lstRet.add(vmo);
                }
                return lstRet;
            }

            if (pMo instanceof VMO_Thread) {
                // JDI's frames() lists the current frame first; it only works on a suspended
                // thread, which isNodeLeaf ensures by treating running threads as leaves.
                List<StackFrame> lstFrame = ((VMO_Thread) pMo).thread.getRef().frames();
                for (int i = 0; i < lstFrame.size(); i++) {
                    StackFrame frm = lstFrame.get(i);
                    VMO_Frame stack = new VMO_Frame(((VMO_Thread) pMo).debugger, frm);
                    lstRet.add(stack);
                }
                return lstRet;
            }

        } catch (Throwable err) {
            err.printStackTrace();
        }
        return lstRet;
    }

    @Override
    public void renderMoNode(DefaultTreeCellRenderer renderer, MoNode node) {
        super.renderMoNode(renderer, node);
        try {
            if (node.mo instanceof VMO_Thread) {
                VMO_Thread vmo = (VMO_Thread) node.mo;
                renderer.setText(renderer.getText() + " (" + LvJavad.getThreadStatusText(vmo.status) + ")");
            }
        } catch (Throwable e) {
        }
        try {
            ImageIcon icon = getNodeIcon(node);
            if (icon != null)
                renderer.setIcon(icon);
        } catch (Throwable e) {
        }
    }

    /**
     * For a VM the paused icon takes priority over the local or remote icon; for a thread the icon
     * follows the suspend snapshot. Nodes without data or of any other kind get null, and the
     * renderer's icon is left as it is.
     */
    public ImageIcon getNodeIcon(MoNode node) {
        if (node == null || node.mo == null)
            return null;
        if (node.mo instanceof VMO_VM) {
            VMO_VM vmo = (VMO_VM) node.mo;
            if (vmo.hasSuspend)
                return GuiResource.getIcon("com/ide/vm_pause.png");
            else if (vmo.debugger.isLocalProc())
                return GuiResource.getIcon("dev/debug_local.png");
            else
                return GuiResource.getIcon("dev/debug_remote.png");
        } else if (node.mo instanceof VMO_Thread) {
            if (((VMO_Thread) node.mo).suspend)
                return GuiResource.getIcon("com/ide/thread_pause.png");
            else
                return GuiResource.getIcon("com/ide/thread_run.png");
        } else if (node.mo instanceof VMO_Frame) {
            return GuiResource.getIcon("com/ide/stack.png");
        }
        return null;
    }

    @Override
    public void OnRightClickTreeNode(final int iSelRow, MouseEvent e) throws Exception {
        jPop_Menu.removeAll();
        jPop_Menu.add(jMItem_Refresh);
        MoNode selNode = getSelectedNode();
        if (selNode == null || selNode.mo == null) {
            super.OnRightClickTreeNode(iSelRow, e);
            return;
        }

        prepareRightMenu(jPop_Menu, selNode);

        jPop_Menu.show(jTree, e.getPoint().x + 5, e.getPoint().y + 5);
    }

    /**
     * VM nodes always get both Resume and Suspend; a thread gets only the one that fits its live
     * suspended state. Each item carries the node's MoID, and the handlers use it to find the node
     * again, because the tree may have been rebuilt since the menu opened.
     */
    public void prepareRightMenu(JPopupMenu pop, MoNode selNode) {
        if (selNode.mo instanceof VMO_VM) {
            JUserMenuItem mitem = new JUserMenuItem(dfcutil.getString("Resume"), GuiResource.getIcon("start_16.png"));
            mitem.setUserObject(selNode.getMoID());
            mitem.setActionCommand(ACT_RESUME_VM);
            mitem.addActionListener(this);
            pop.add(mitem);

            JUserMenuItem menuPause = new JUserMenuItem(dfcutil.getString("Suspend"),
                    GuiResource.getIcon("dfc/pause_warning_16.png"));
            menuPause.setUserObject(selNode.getMoID());
            menuPause.setActionCommand(ACT_SUSPEND_VM);
            menuPause.addActionListener(this);
            pop.add(menuPause);
        } else if (selNode.mo instanceof VMO_Thread) {
            VMO_Thread trdMo = (VMO_Thread) selNode.mo;
            if (trdMo.thread.isSuspended()) {
                JUserMenuItem mitem = new JUserMenuItem(dfcutil.getString("Resume"),
                        GuiResource.getIcon("start_16.png"));
                mitem.setUserObject(selNode.getMoID());
                mitem.setActionCommand(ACT_RESUME_THREAD);
                mitem.addActionListener(this);
                pop.add(mitem);
            } else {
                JUserMenuItem mitem = new JUserMenuItem(dfcutil.getString("Suspend"),
                        GuiResource.getIcon("dfc/pause_warning_16.png"));
                mitem.setUserObject(selNode.getMoID());
                mitem.setActionCommand(ACT_SUSPEND_THREAD);
                mitem.addActionListener(this);
                pop.add(mitem);
            }
        }

        // After a separator, every node gets the terminate item: "Terminate" for a local process
        // and "Disconnect" otherwise. Both send ACT_TERMINATE_VM.
        boolean isLocal = ((VMO_Base) selNode.mo).debugger.isLocalProc();

        String label = dfcutil.getString(isLocal ? "Terminate" : "Disconnect");
        JUserMenuItem mitem3 = new JUserMenuItem(label, GuiResource.getIcon(isLocal ? "stop_16.png" : "dev/disconnect.png"));
        mitem3.setUserObject(selNode.getMoID());
        mitem3.setActionCommand(ACT_TERMINATE_VM);
        mitem3.addActionListener(this);
        pop.addSeparator();
        pop.add(mitem3);

    }

    @Override
    public boolean isNodeLeaf(MoNode node) {
        if (node.mo != null) {
            if (node.mo instanceof VMO_Thread) {
                //线程没被挂起时作为叶子节点，不装载它的栈帧
                if (!((VMO_Thread) node.mo).thread.isSuspended())
                    return true;
            }
            else if (node.mo instanceof VMO_Frame) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        stopTimer();
        try {
            super.actionPerformed(e);

            if (ToolUtilities.isStringEqual(ACT_RESUME_VM, e.getActionCommand())) {
                OnResumeVM((String) ((JUserMenuItem) e.getSource()).getUserObject());
            } else if (ToolUtilities.isStringEqual(ACT_SUSPEND_VM, e.getActionCommand())) {
                OnSuspendVM((String) ((JUserMenuItem) e.getSource()).getUserObject());
            } else if (ToolUtilities.isStringEqual(ACT_TERMINATE_VM, e.getActionCommand())) {
                OnTerminateVM((String) ((JUserMenuItem) e.getSource()).getUserObject());
            }

            // Thread commands are tested separately; at most one of the five commands can match a
            // given event.
            if (ToolUtilities.isStringEqual(ACT_RESUME_THREAD, e.getActionCommand())) {
                OnResumeThread((String) ((JUserMenuItem) e.getSource()).getUserObject());
            }

            if (ToolUtilities.isStringEqual(ACT_SUSPEND_THREAD, e.getActionCommand())) {
                OnSuspendThread((String) ((JUserMenuItem) e.getSource()).getUserObject());
            }

        } catch (Throwable err) {
            DetailErrorMsg.showError(err);
        } finally {
            startTimer();
        }
    }

    /**
     * Whether the node was expanded is read before reloadData, because the VM node is looked up
     * again by debugger key afterwards and re-expanded only if it had been open.
     */
    public void OnResumeVM(String nodeID) throws Exception {
        MoNode node = findNodeByMoId(null, nodeID);
        if (node == null)
            return;
        boolean expand = getTree().isExpanded(new TreePath(node.getPath()));
        VMO_VM dbger = (VMO_VM) node.mo;
        dbger.debugger.resumeAll();
        reloadData(node, true);
        node = findVMNode(dbger.debugger.getDebuggerKey());// 重新再找一次. !!!

        if (expand)
            expandQuietly(node);
    }

    /**
     * Same order as OnResumeVM: keep the expansion state, suspend every thread, reload, find the
     * VM node again by its key and restore the expansion.
     */
    public void OnSuspendVM(String nodeID) throws Exception {
        MoNode node = findNodeByMoId(null, nodeID);
        if (node == null)
            return;
        boolean expand = getTree().isExpanded(new TreePath(node.getPath()));

        VMO_VM dbger = (VMO_VM) node.mo;
        dbger.debugger.suspendAll();
        reloadData(node, true);
        node = findVMNode(dbger.debugger.getDebuggerKey());

        if (expand)
            expandQuietly(node);
    }

    /**
     * Asks for confirmation first; only the Yes choice (0) continues, and No or closing the dialog
     * does nothing. The debugger is killed by key, and only the node the item was built for is
     * removed from the tree; for a thread item that is the thread node, not its VM.
     */
    public void OnTerminateVM(String nodeID) {
        MoNode node = findNodeByMoId(null, nodeID);
        if (node == null)
            return;
        if (0 != JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
                dfcutil.getString("Are you sure to kill this debug process?"),
                dfcutil.getString("Warning"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE))
            return;

        VMO_Base dbg = (VMO_Base) node.mo;
        JavaGuiDebugger.getInstance().killDebugger(dbg.debugger.getDebuggerKey());
        node.removeFromParent();
    }

    /**
     * After resuming, the thread reloads and expands one level; being no longer suspended,
     * isNodeLeaf treats it as a leaf, so its frames are not loaded.
     */
    public void OnResumeThread(String nodeID) throws Exception {
        MoNode node = findNodeByMoId(null, nodeID);
        if (node == null)
            return;

        VMO_Thread dbger = (VMO_Thread) node.mo;
        dbger.debugger.resumeThread(dbger.thread.getRef());
        reloadData(node, true);
        GuiUtil.expandTree(getTree(), node, 1);
    }

    /**
     * Suspending makes the thread expandable, so it is reloaded and expanded asynchronously to
     * show its frames.
     */
    public void OnSuspendThread(String nodeID) throws Exception {
        MoNode node = findNodeByMoId(null, nodeID);
        if (node == null)
            return;

        VMO_Thread dbger = (VMO_Thread) node.mo;
        dbger.debugger.suspendThread(dbger.thread.getRef());
        fireAsyncReloadChildAndExpand(node, true);
    }

    @Override
    public void OnRefreshAll() throws Exception {
        // A manual refresh reloads from the root with the flag set to true, unlike the timer's
        // reload, which passes false.
        fireAsyncReloadChildAndExpand(getRootNode(), true);
    }

    /**
     * Timer(true) runs on a daemon thread. A cancelled Timer cannot be scheduled again, so
     * startTimer always replaces it with a new one.
     */
    protected Timer timer = new Timer(true);

    protected void stopTimer() {
        timer.cancel();
    }

    @Override
    public void addNotify() {
        super.addNotify();
        startTimer();
    }

    @Override
    public void removeNotify() {
        stopTimer();
        super.removeNotify();
    }

    protected void startTimer() {
        // The old timer is cancelled first, so repeated calls from the constructor, addNotify and
        // actionPerformed leave a single timer running.
        timer.cancel();

        timer = new Timer(true);
        timer.schedule(new TimerTask() {

            @Override
            public void run() {
                // Runs first at once, then every 1000 ms on the timer thread; ticks while the view
                // is not showing are skipped, and the reload itself is requested through the async
                // method.
                if (!GuiUtil.isComponentShowing(JavaDebuggerTree.this))
                    return;
                fireAsyncReloadChildAndExpand(getRootNode(), false);
            }
        }, 0, 1000);
    }

    @Override
    public void OnBtnModify() throws Exception {
        MoNode selNode = getSelectedNode();
        if (selNode == null || selNode.mo == null)
            return;

        if (selNode.mo instanceof VMO_Frame)
            OnDBClickFrame(selNode);
        super.OnBtnModify();
    }

    /**
     * The frame ID is computed again from the live frame. If locateAndShowCode cannot show the
     * source, an error dialog gives the class and line, e.g. "Unknown source code :
     * com.x.Foo(Line:42)".
     */
    public void OnDBClickFrame(MoNode node) throws Exception {
        VMO_Frame stack = (VMO_Frame) node.mo;
        Location loc = stack.frame.location();

        String className = loc.declaringType().name();

        int frameID = LvJavad.getFrameID(stack.frame);
        if (!JavaGuiDebugger.locateAndShowCode(stack.debugger, loc, stack.thread, frameID)) {
            JOptionPane.showMessageDialog(CNClientUtil.getTopoWindow(),
                    dfcutil.getString("Unknown source code") + " : " + className + "(Line:" + loc.lineNumber() + ")",
                    dfcutil.getString("Error"), JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Searches the whole tree (null start) and returns the first VM node whose debugger key equals
     * vmKey, or whatever findNode returns when none matches.
     */
    public MoNode findVMNode(final String vmKey) {
        return (MoNode) this.findNode(null, new NodeFinder() {

            @Override
            public boolean isMatched(TreeNode node) {
                if (node == null)
                    return false;
                if (node instanceof MoNode) {
                    ManagedData mo = ((MoNode) node).mo;
                    if (mo != null && mo instanceof VMO_VM) {
                        if (ToolUtilities.isStringEqual(vmKey, ((VMO_VM) mo).debugger.getDebuggerKey()))
                            return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * Matches by the unique ID of the live thread held in the node data, searching under pNode.
     */
    public MoNode findThreadNode(MoNode pNode, final long threadID) {
        return (MoNode) this.findNode(pNode, new NodeFinder() {

            @Override
            public boolean isMatched(TreeNode node) {
                if (node == null)
                    return false;
                if (node instanceof MoNode) {
                    ManagedData mo = ((MoNode) node).mo;
                    if (mo != null && mo instanceof VMO_Thread) {
                        if (threadID == ((VMO_Thread) mo).thread.uniqueID())
                            return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * The frame ID is computed from the stored frame at search time and compared with frameID.
     */
    public MoNode findFrameNode(MoNode pNode, final int frameID) {
        return (MoNode) this.findNode(pNode, new NodeFinder() {

            @Override
            public boolean isMatched(TreeNode node) {
                if (node == null)
                    return false;
                if (node instanceof MoNode) {
                    ManagedData mo = ((MoNode) node).mo;
                    if (mo != null && mo instanceof VMO_Frame) {
                        if (frameID == LvJavad.getFrameID(((VMO_Frame) mo).frame))
                            return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * 立即展开对应的节点
     */
    public void OnEvtShowStack(GuiEvent evt) throws Exception {
        // Argument 0 is a combined key from which the debugger key and thread ID are parsed;
        // argument 1 is the frame ID. An empty key or an unknown debugger is ignored.
        String debugKey = evt.getString(0);
        int frameID = evt.getInt(1);
        if (ToolUtilities.isStringEmpty(debugKey))
            return;

        String debugger = LvJavad.getKeyOfDebugger(debugKey);

        MoNode vmNode = findVMNode(debugger);
        if (vmNode == null)
            return;
        GuiUtil.expandTree(jTree, vmNode, 1);
        long thrdID = LvJavad.getIdOfThread(debugKey);

        // Builds the path of names down to the frame in the forms set by VMO_Thread and VMO_Frame;
        // e.g. debugger key "k", thread 5 and frame 2 give "k=5" and "k_5=2". The VM node is then
        // reloaded asynchronously with this path and with the thread and frame names.
        List<String> exp = new ArrayList<String>();
        exp.add(vmNode.getMoID());
        String threadRdn = LvJavad.getKeyOfDebugger(debugKey) + "=" + thrdID;
        exp.add(threadRdn);
        String frameRdn = LvJavad.getKeyOfDebugger(debugKey) + "_" + thrdID + "=" + frameID;
        exp.add(frameRdn);

        fireAsyncReloadChild(vmNode, true, exp, ToolBasic.newArrayList(threadRdn, frameRdn));
    }

    /**
     * The F9 handler resumes every thread of the debugger that owns the selected node, whether a
     * VM, thread or frame node is selected; with nothing selected it does nothing.
     */
    public void OnResumeAll() {
        MoNode node = getSelectedNode();
        if (node == null || node.mo == null)
            return;
        JavaLocalDebugger dbg = null;
        if (node.mo instanceof VMO_Frame)
            dbg = ((VMO_Frame) node.mo).debugger;
        else if (node.mo instanceof VMO_Thread)
            dbg = ((VMO_Thread) node.mo).debugger;
        else if (node.mo instanceof VMO_VM)
            dbg = ((VMO_VM) node.mo).debugger;
        if (dbg != null)
            dbg.resumeAll();
    }
}
