/*
 * Acts as the tree-node handler for one data flow in the home tree view. It supplies the node's
 * children (queue groups, then queues, then branches), draws its icon and two-line label, and
 * builds a right-click menu whose entries depend on the user's privileges and on whether several
 * nodes are selected. The menu items are fields whose listener is this object, and actionPerformed
 * sends each click to an On* handler by its source. Handlers either call the remote dfc interface
 * directly and then ask the tree to reload the node, or run a public method by name on a
 * background thread through asynCallFunction, JWaitDialog or ProgressCtrlUtil. Several handlers
 * act on every selected flow node in the tree, not only on this node, and static helpers react to
 * GUI events and fetch a flow with its center name filled in.
 */
package com.telrito.dfc.SubjectView.gui.homeView;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.JsonMap;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.FolderSelectTree;
import com.telrito.dfc.SubjectView.gui.MainEditor.DFlowStasticTableOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.EFlowOpener;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.SubjectView.gui.SvHomeTreeView;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.coreJob.EFlowBranchPanel;
import com.telrito.dfc.gui.coreJob.EFlowEditPanel;
import com.telrito.dfc.gui.coreJob.FlowContextPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.eflow.EFQueuePanel;
import com.telrito.dfc.gui.eflow.EFlowStasticPanel;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.EFlow.EFlowGuiPlugin;
import com.telrito.dfc.mgr.EFlow.EFlowStastic;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.ManagedData;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.GuiUtil.JUserMenuItem;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.ImageIcon;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultTreeCellRenderer;

import modeldef.com.telrito.dfc.EFlow.EFlowBranchMo;
import modeldef.com.telrito.dfc.EFlow.EFlowFolder;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowQueue;
import modeldef.com.telrito.dfc.component.CmpIOConf;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.physical.SshAgentMO;

import org.mvel2.OpTime;

/** 数据流的处理类 */
public class EFlowProc extends BaseNodeProc implements ActionListener {

    /**
     * prepareRightMenu puts this icon on the suspend item when the flow is active, so the item
     * reads as an action that switches the flow off.
     */
    protected ImageIcon    _icon_powerOff     = GuiResource.getIcon("dfc/power_off_16.png");

    /**
     * prepareRightMenu shows this icon when the flow is suspended, with the item relabelled as
     * activating the flow.
     */
    protected ImageIcon    _icon_powerOn      = GuiResource.getIcon("dfc/power_on_16.png");

    /**
     * The stop, start and pool-size items are plain JMenuItems with no listener attached here, so
     * the constructor registers this object on each of them; without that, clicking them would do
     * nothing.
     */
    protected JMenuItem    jMItem_StopFlow    = new JMenuItem(dfcutil.getString("Terminate Data Flow"),
            GuiResource.getIcon("stop_16.png"));
    protected JMenuItem    jMItem_StartFlow   = new JMenuItem(dfcutil.getString("Startup Data Flow"),
            GuiResource.getIcon("start_16.png"));
    protected JMenuItem    jMItem_ConfigPoolSize = new JMenuItem(dfcutil.getString("Set Total Pool Size"),
            GuiResource.getIcon("dfc/config.gif"));
    /**
     * Its text and icon are rewritten on every menu build to match the flow's state. The
     * initializer reads _icon_powerOff, which is already set because fields initialize in
     * declaration order and that field is declared above.
     */
    protected JMenuItem    jMItem_Suspend     = GuiUtil.createMenuItem(dfcutil.getString("Suspend Flow"), _icon_powerOff, this);
    protected JMenuItem    jMItem_Delete      = GuiUtil.createMenuItem("remove.png", dfcutil.getString("Delete"), this);
    protected JMenuItem    jMItem_Modify      = GuiUtil.createMenuItem("modify.png", dfcutil.getString("Modify"), this);
    protected JMenuItem    jMItem_MoveFlow2Folder = GuiUtil.createMenuItem("dfc/move_to_folder.png",
            dfcutil.getString("Move to Folder"), this);
    protected JMenuItem    jMItem_FlowContext = GuiUtil.createMenuItem("dfc/property_16.png",
            dfcutil.getString("Flow Context"), this);
    protected JMenuItem    jMItem_CreateQueue = GuiUtil.createMenuItem("dfc/queue_16.png",
            dfcutil.getString("Create Queue"), this);
    protected JMenuItem    jMItem_CreateQueueGroup = GuiUtil.createMenuItem("dfc/queue_folder16.png",
            dfcutil.getString("Create Queue Group"), this);
    protected JMenuItem    jMItem_ExportFlows = GuiUtil.createMenuItem(dfcutil.getString("Export Flows"),
            GuiResource.getIcon("dfc/export_flow.png"), this);
    protected JMenuItem    jMItem_ExportRelation = GuiUtil.createMenuItem(dfcutil.getString("Export Core Relation"),
            GuiResource.getIcon("dfc/exportExcel.png"), this);
    protected JMenuItem    jMItem_ExportStatus = GuiUtil.createMenuItem(dfcutil.getString("Export Flow Status"),
            GuiResource.getIcon("dfc/export_status.png"), this);
    protected JMenuItem    jMItem_ExportHistory = GuiUtil.createMenuItem(dfcutil.getString("Export Node History"),
            GuiResource.getIcon("dfc/history_16.png"), this);
    protected JMenuItem    jMItem_ImportStatus = GuiUtil.createMenuItem("dfc/import_status.png",
            dfcutil.getString("Import Core Status"), this);
    protected JMenuItem    jMItem_ImportHistory = GuiUtil.createMenuItem("dfc/history_16.png",
            dfcutil.getString("Import Node History"), this);
    protected JMenuItem    jMItem_BuildBranch = GuiUtil.createMenuItem(dfcutil.getString("Build History Branch"),
            GuiResource.getIcon("dfc/history_16.png"), this);
    /**
     * actionPerformed sends this item to OnMenuResetAllErrorNodes(false), which resets only nodes
     * in an error state and asks for no confirmation.
     */
    protected JMenuItem    jMItem_ClearAllErrorRunStatus = GuiUtil.createMenuItem("dfc/clear_16.png",
            dfcutil.getString("Reset All Error Run Status"), this);

    /**
     * actionPerformed sends this item to OnMenuResetAllErrorNodes(true), which also resets
     * finished nodes and first asks the user to confirm.
     */
    protected JMenuItem    jMItem_ClearAllRunStatus = GuiUtil.createMenuItem("dfc/warning_16.png",
            dfcutil.getString("Reset All Run Status(Include Succeed)"), this);
    protected JMenuItem    jMItem_BatchRelation = GuiUtil.createMenuItem("batchAdd.png",
            dfcutil.getString("Batch create delete Core Relation"), this);
    protected JMenuItem    jMItem_ForceReload = GuiUtil.createMenuItem("exit_16.png",
            dfcutil.getString("Force Reload Flow"), this);
    protected JMenuItem    jMItem_ExportQueue = GuiUtil.createMenuItem(dfcutil.getString("Export Core Queues"),
            GuiResource.getIcon("dfc/exportQueue.png"), this);
    protected JMenuItem    jMItem_ExportPriority = GuiUtil.createMenuItem(dfcutil.getString("Export Priority Setting"),
            GuiResource.getIcon("dfc/export_priority_16.png"), this);

    /**
     * Creates the handler for one tree node. It finishes wiring the three menu items that were
     * built without a listener.
     */
    public EFlowProc(SvHomeTreeView parentTree, MoNode node) {
        super(parentTree, node);
        jMItem_StopFlow.addActionListener(this);
        jMItem_StartFlow.addActionListener(this);
        jMItem_ConfigPoolSize.addActionListener(this);
    }

    /**
     * Fetches the flow again from the server by this node's RDN, with the dependent center name
     * added as a user property, rather than returning the cached object.
     */
    @Override
    public ManagedData regetMo() throws Exception {
        return getEFlowWithInfo(getRDN());
    }

    /** 返回带解析信息的流程信息 */
    public static EFlowMo getEFlowWithInfo(String rdn) throws Exception {
        // The server object for the RDN is cast to EFlowMo, so this helper expects the RDN to name
        // a data flow.
        EFlowMo flowMo = (EFlowMo) dfcutil.getDfcIntf().getMo(rdn);
        return getEFlowExtInfo(flowMo);
    }
    /** 返回带名称补充的流程信息 */
    public static EFlowMo getEFlowExtInfo(EFlowMo flowMo) throws Exception {
        // A user property is written only when the flow names a center RDN. If the server has no
        // name for that RDN, a localized "already unavailable" message is stored so the label
        // tells the user to reallocate. With no center RDN the property is left as it is, and
        // renderNode then falls back to "Main Server".
        String centRdn = flowMo.getDependFlowCenter();
        if (!ToolUtilities.isStringEmpty(centRdn)) {
            String centerName = dfcutil.getDfcIntf().getMoName(centRdn);
            if (ToolUtilities.isStringEmpty(centerName)) {
                flowMo.setUserProperty("DEPEND_CENTER_NAME", dfcutil.getString("Is already unavailable, Please reallocate"));
            } else {
                flowMo.setUserProperty("DEPEND_CENTER_NAME", centerName);
            }
        }
        return flowMo;
    }

    @Override
    public List getChildList() throws Exception {
        // The children are collected as an untyped list in a fixed order: queue groups, then
        // queues, then branches. Each query that returns an empty result is skipped, so a flow
        // with no groups or branches still lists its queues.
        List lst = new ArrayList<>();
        List lstChildGroup = dfcutil.getDfcIntf().getChildQGroup(_node.mo.getRDN());
        if (!ToolUtilities.isObjectEmpty(lstChildGroup)) {
            lst.addAll(lstChildGroup);
        }
        List lstChildQueue = dfcutil.getDfcIntf().getChildQueueOfParent(_node.mo);
        if (!ToolUtilities.isObjectEmpty(lstChildQueue)) {
            lst.addAll(lstChildQueue);
        }
        List lstBranchs = dfcutil.getDfcIntf().getEFlowBranchs(getRDN());
        if (!ToolUtilities.isObjectEmpty(lstBranchs)) {
            lst.addAll(lstBranchs);
        }
        return lst;
    }

    @Override
    public Dockable getDetailPanel() throws Exception {
        // A flow has no detail page, so callers get null here.
        return null;//没有页面详情
    }

    @Override
    public void OnDoubleClick() throws Exception {
        OnOpen();
    }

    /**
     * The node count chooses the view. If a flow has no more nodes than the plugin's graph limit
     * (for example 800 nodes against a limit of 1000), the graph editor opens. If the flow is
     * larger, an async event asks the main frame to show the node table with status instead.
     */
    public void OnOpen() throws Exception {
        int total = dfcutil.getDfcIntf().getEFlowTotalNodes(getRDN());
        if (total <= EFlowGuiPlugin.getPlugin().getMaxNodesInGraph()) {
            EFlowOpener.openEditor((EFlowMo) getMo(), null);
        } else {
            dfcutil.fireAsyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW_WITH_COMMAND, "ACT_CMD_VIEW_EFLOW_NODE_TABLE",
                    AllGuiEvents.SHOW_EFLOW_NODE_TABLE_WITH_STATUS, getMo(), 1);
        }
    }

    public void OnShowStastic() {
        // The opener is queued through an async GUI event, so the statistics tab opens later on
        // the event path, not inside this call.
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new DFlowStasticTableOpener(getFlow()));
    }

    @Override
    public Component getAdtionalPanel() {//在信息右侧显示一个统计信息面板
        // The panel is returned at once, and its data is loaded by a background call that runs
        // _doupdateStastic by name. The height is capped at 44 while the width stays unbounded.
        // Any failure is logged, and null is returned so that no side panel is shown.
        try {
            EFlowStasticPanel panel = GuiPluginMgr.newInstance(EFlowStasticPanel.class);
            ToolUtilities.asynCallFunction(this, "_doupdateStastic", new Object[] { panel });
            panel.setMaximumSize(new Dimension(Integer.MAX_VALUE, 44));//不让长度绘制过长
            panel.setAutoRefresh(true);
            return panel;
        } catch (Exception exp) {
            dfcutil.printlnConsoleError(exp);
        }
        return null;
    }

    /**
     * Invoked by name from getAdtionalPanel on a background thread, so it must stay public with
     * this signature. It queries the flow's statistics from the server and pushes them into the
     * panel.
     */
    public void _doupdateStastic(EFlowStasticPanel panel) throws Exception {
        EFlowStastic stastic = dfcutil.getDfcIntf().queryEFlowStastic(getRDN());
        panel.updateData(stastic);
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    public boolean isExpandDBClick() {
        return false;
    }

    public EFlowMo getFlow() {
        // Casts the node's cached object without a check, so callers depend on this handler only
        // being attached to data-flow nodes.
        return (EFlowMo) _node.mo;
    }

    @Override
    public void prepareRightMenu(JPopupMenu pop, List<MoNode> selNode) {
        // When several nodes are selected, only the items that loop over the whole selection are
        // offered (suspend, pool size, move, delete, flow center, export flows). Items that act on
        // this one flow only appear for a single selection.
        boolean isMulti = selNode.size() > 1;
        if (smGuiUtil.hasPrivilege("FLOW_CONTROL")) {
            pop.addSeparator();
            // The label and icon follow this node's own active state, even when other selected
            // flows are in a different state.
            if (getFlow().isActive()) {
                jMItem_Suspend.setText(dfcutil.getString("Suspend Flow"));
                jMItem_Suspend.setIcon(_icon_powerOff);
            } else {
                jMItem_Suspend.setText(dfcutil.getString("Activate Flow"));
                jMItem_Suspend.setIcon(_icon_powerOn);
            }
            pop.add(jMItem_Suspend);
        }
        if (smGuiUtil.hasPrivilege("FLOW_SET_POOL_SIZE")) {
            pop.add(jMItem_ConfigPoolSize);
        }
        pop.add(jMItem_MoveFlow2Folder);
        if (!isMulti) {
            if (smGuiUtil.hasPrivilege("FLOW_CONTROL")) {
                pop.add(jMItem_StopFlow);
                pop.add(jMItem_StartFlow);
            }
            if (smGuiUtil.hasPrivilege("FLOW_RESET_ERROR")) {
                pop.add(jMItem_ClearAllErrorRunStatus);
            }
            if (smGuiUtil.hasPrivilege("FLOW_RESET_ALL")) {
                pop.add(jMItem_ClearAllRunStatus);
            }
            if (smGuiUtil.canCreateDeleteFlowNodeRelation()) {
                pop.add(jMItem_BatchRelation);
            }
            if (smGuiUtil.hasPrivilege("FLOW_CREATE_UPDATE")) {
                pop.addSeparator();
                pop.add(jMItem_Modify);
                pop.add(jMItem_FlowContext);
            }
        }
        // Deletion is offered only for flows whose isEFlow() is true and only with the FLOW_DELETE
        // privilege.
        if (smGuiUtil.hasPrivilege("FLOW_DELETE")
            && getFlow().isEFlow())
            pop.add(jMItem_Delete);
        {
            // The flow-center submenu depends only on FLOW_CREATE_UPDATE. It is built anew on each
            // menu opening, so it shows the server's current list of agents.
            if (smGuiUtil.hasPrivilege("FLOW_CREATE_UPDATE"))

                pop.add(createRMenu_ChangeFlowCenter());
        }
        if (!isMulti) {
            if (smGuiUtil.hasPrivilege("QUEUE_CREATE_UPDATE")) {
                pop.addSeparator();
                pop.add(jMItem_CreateQueue);
            }
            if (smGuiUtil.hasPrivilege("QUEUE_GROUP_CREATE_UPDATE")) {
                pop.add(jMItem_CreateQueueGroup);
            }
            if (smGuiUtil.hasPrivilege("FLOW_CREATE_UPDATE")) {
                pop.addSeparator();
                pop.add(jMItem_BuildBranch);
            }
        }
        pop.addSeparator();
        // With a multiple selection this submenu holds only flow export, since the other exports
        // and imports use getFlow() for a single flow.
        JMenu jSubPop = new JMenu(dfcutil.getString("Data Export"));
        {
            jSubPop.add(jMItem_ExportFlows);
            if (!isMulti) {
                jSubPop.add(jMItem_ExportFlows);
                jSubPop.add(jMItem_ExportRelation);
                jSubPop.add(jMItem_ExportStatus);
                jSubPop.add(jMItem_ExportPriority);
                jSubPop.add(jMItem_ExportQueue);
                jSubPop.add(jMItem_ExportHistory);
                jSubPop.addSeparator();
                jSubPop.add(jMItem_ImportStatus);
                jSubPop.add(jMItem_ImportHistory);
            }
        }
        pop.add(jSubPop);
        // Forcing a reload of the flow cache is offered only in debug mode.
        if (ToolUtilities.isDebug()) {
            pop.add(jMItem_ForceReload);
        }
    }

    @Override
    public void renderNode(DefaultTreeCellRenderer renderer) {
        // The icon is picked by SvGuiUtil from the flow object itself, so its state can change the
        // icon.
        String sIcon = SvGuiUtil.getFlowIcon((DCoreRoot) getMo());
        renderer.setIcon(GuiResource.getIcon(sIcon));
        OpTime opTime = getFlow().getOpTime();
        String sOpTime =
                String.format("%04d-%02d-%02d", opTime.getYear(), opTime.getMonth(), opTime.getDay());
        sOpTime += String.format(" %02d:%02d", opTime.getHour(), opTime.getMinute());
        // The label is HTML so it can span two lines with grey secondary text. In debug mode the
        // RDN is appended to the name.
        String sLabel = "<html>" + getFlow().getNameText()
                        + (ToolUtilities.isDebug() ? "_" + getRDN() : "");
        // For a flow named Daily with pool size 8, the first line reads "Daily(Concurrency:8)",
        // with the word Concurrency localized.
        sLabel += "<font size=3 color=gray>(" + dfcutil.getString("Concurrency") + ":"
                  + getFlow().getMaxPoolSize() + ")</font>";

        // The center name is read from the user property that getEFlowExtInfo writes. If it is
        // missing or empty, the localized "Main Server" text is shown.
        String centName = (String) getFlow().getUserProperty("DEPEND_CENTER_NAME");
        String flowCenter = dfcutil.getString("Main Server");
        if (!ToolUtilities.isStringEmpty(centName)) {
            flowCenter = centName;
        }

        sLabel += "<br><font size=3 color=gray>" + dfcutil.getString("Flow Center") + " : " + flowCenter
                  + "</font>";
        sLabel += "</html>";
        renderer.setText(sLabel);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            // Each source is matched by reference against the item fields, and the first match
            // wins. Items from the agent and flow-center submenus have their own listeners and
            // never reach this method.
            if (e.getSource() == jMItem_StartFlow)
                OnStart();
            else if (e.getSource() == jMItem_StopFlow)
                OnStop();
            else if (e.getSource() == jMItem_Delete)
                OnBtnDelete();
            else if (e.getSource() == jMItem_Suspend)
                OnSuspend();
            else if (e.getSource() == jMItem_ConfigPoolSize)
                OnBtnSetPoolSize();
            else if (e.getSource() == jMItem_Modify)
                OnModify();
            else if (e.getSource() == jMItem_FlowContext)
                OnFlowContext();
            else if (e.getSource() == jMItem_BuildBranch)
                OnBuildBranch();
            else if (e.getSource() == jMItem_ClearAllErrorRunStatus)
                OnMenuResetAllErrorNodes(false);
            else if (e.getSource() == jMItem_ClearAllRunStatus)
                OnMenuResetAllErrorNodes(true);
            else if (e.getSource() == jMItem_BatchRelation)
                OnMenuBatchRelation();
            else if (e.getSource() == jMItem_CreateQueue)
                OnMenuCreateQueue();
            else if (e.getSource() == jMItem_CreateQueueGroup)
                OnMenuCreateQueueGroup();
            else if (e.getSource() == jMItem_ForceReload)
                OnForceReload();
            else if (e.getSource() == jMItem_ExportFlows)
                OnExportFlows();
            else if (e.getSource() == jMItem_ExportRelation)
                OnExportCoreRelation();
            else if (e.getSource() == jMItem_ExportStatus)
                OnExportStatus();
            else if (jMItem_MoveFlow2Folder.equals(e.getSource()))
                OnBtnMove2Folder();
            else if (e.getSource() == jMItem_ImportStatus)
                OnImportStatus();
            else if (e.getSource() == jMItem_ImportHistory)
                OnImportHistory();
            else if (e.getSource() == jMItem_ExportQueue)
                OnExportQueue();
            else if (e.getSource() == jMItem_ExportPriority)
                OnExportPriority();
            else if (e.getSource() == jMItem_ExportHistory)
                OnExportHistory();
        }
        catch (Exception exp) {
            // Any exception thrown by a handler ends up here and is shown to the user in a detail
            // error dialog, so handlers report bad input by throwing.
            DetailErrorMsg.showError(_parentTreeView, exp);//处理按钮事件异常
        }

    }

    /**
     * Static handler for a flow-changed GUI event. Parameter 0 must be a DCoreRoot, and its RDN is
     * used to find the node in the given tree. If no node is found nothing happens; otherwise the
     * node is reloaded later, and exceptions are only printed.
     */
    public static void OnFlowChangedEvent(SvHomeTreeView treeView, GuiEvent evt) {
        try {
            final DCoreRoot flow = (DCoreRoot) evt.getParam(0);
            MoNode node = treeView.findNodeByMoId(null, flow.getRDN());
            if (node != null) {
                treeView.reloadDataLater(node, false);
            }

        }
        catch (Exception exp) {

            exp.printStackTrace();
        }

    }

    public void OnStop() throws Exception {//终结流程
        // terminateEFlow is called by name on a background thread with the flow RDN and true. Once
        // it finishes, the callback reloads this node so that its state and icon refresh. The call
        // applies only to this node's flow.
        ToolUtilities.asynCallFunction(dfcutil.getDfcIntf(), new ToolUtilities.AsynCallbackHandler() {

            public void afterFinished(ToolUtilities.AnsyncCallThread thread) {
                try {
                    getTree().reloadDataLater(getNode(), true);
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        }, "terminateEFlow", new Object[] { getFlow().getRDN(), true });
    }

    public void OnStart() throws Exception {//启动流程
        //调整当前的日期

        JOpTimePanel opTimePanel = new JOpTimePanel(true);
        // The date picker starts with the operating time the server currently holds for this flow.
        opTimePanel.setOpTime(dfcutil.getDfcIntf().getEFlowOptime(getRDN()));
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(opTimePanel, _parentTreeView,
                dfcutil.getInstance(), true);
        dlg.setModal(true);
        dlg.pack();
        Point pt = GuiUtil.getMousePointOnScreen();
        // The dialog is placed 150 px left of and 70 px above the mouse, clamped at 0. For
        // example, a mouse at (100, 300) gives (0, 230).
        pt = new Point(Math.max(0, pt.x - 150), Math.max(0, pt.y - 70));
        dlg.setLocation(pt);
        dlg.show();
        if (dlg.isOK()) {
            // A new OpTime is built from the panel's value before it is sent to startEFlow.
            OpTime opTime = new OpTime(opTimePanel.getOpTime());
            // The wait dialog runs startEFlow by name and blocks until it returns. The node is
            // then reloaded right away, which is why the reload comes after this call.
            JWaitDialog.showWaitDialog(dfcutil.getString("Startup Data Flow"), _parentTreeView, dfcutil.getDfcIntf(), "startEFlow",
                    new Object[] { getFlow().getRDN(), opTime });
            getTree().reloadData(getNode());
        }
    }

    public void OnBtnSetPoolSize() throws Exception {
        // The prompt is prefilled with this flow's current pool size. A cancel or an empty answer
        // ends the method with no change.
        String s = JOptionPane.showInputDialog(_parentTreeView,
                dfcutil.getString("Input total pool size") + " : ",
                Integer.valueOf(getFlow().getMaxPoolSize()));
        if (ToolUtilities.isStringEmpty(s))
            return;
        // A non-numeric answer becomes -1, which fails the range check below.
        int poolSize = ToolUtilities.getInteger(s, -1);
        // The upper bound comes from this node's flow but is applied to every selected flow. With
        // a bound of 20, "0" to "20" are accepted, while "25" or "abc" throw an error reading "… :
        // 0 - 20" that actionPerformed displays.
        int iSize = smGuiUtil.getMaxPoolSize(getFlow());
        if (poolSize >= 0 && poolSize <= iSize) {
            List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
            for (MoNode selNode : selNodes) {
                if (selNode != null && selNode.mo != null && selNode.mo instanceof EFlowMo) {
                    dfcutil.getDfcIntf().setFlowPoolSize(selNode.getMoID(), poolSize);
                    _parentTreeView.reloadDataLater(selNode, true);
                }
            }
            return;
        }
        throw new Exception(dfcutil.getString("Please input an integer between")
                            + " : 0 - " + iSize);
    }

    public void OnModify() throws Exception {
        // The edit dialog returns an edited copy, or null on cancel. If the server update fails,
        // the error is shown and the loop reopens the dialog with the user's edits, because
        // newRoot still holds the dialog result.
        EFlowMo newRoot = getFlow();
        while (true) {
            newRoot = EFlowEditPanel.showEditDialog(newRoot);
            if (newRoot == null) {
                return;
            }
            try {
                newRoot = dfcutil.getDfcIntf().updateEFlow(newRoot);
                _parentTreeView.reloadDataLater(_node, true);
                return;
            } catch (Throwable err) {
                DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
            }
        }
    }

    public void OnFlowContext() throws Exception {
        // The context is edited on a fresh copy from the server rather than the cached node
        // object.
        DCoreRoot flow = (DCoreRoot) dfcutil.getDfcIntf().getMo(getRDN());
        while (true) {
            Pair<JsonMap, CmpIOConf> pair = FlowContextPanel.showEditDialog(flow);
            if (pair == null) {
                return;
            }
            try {
                // The dialog returns the flow context as the left value and the IO configuration
                // as the right value, and both are saved together.
                JsonMap fc = (JsonMap) pair.left;
                CmpIOConf ioConf = (CmpIOConf) pair.right;
                flow = dfcutil.getDfcIntf().saveEFlowContext(getRDN(), fc, ioConf);
                // The flow returned by the server replaces the node's cached object, and only that
                // tree node is repainted; no child reload happens.
                _node.mo = flow;
                GuiUtil.updateTreeNode(_parentTreeView.getTree(), _node);
                return;
            } catch (Throwable err) {
                DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), err);
            }
        }
    }

    /**
     * Static directory picker that opens in the last folder used. A null name leaves nothing
     * preselected. Any result other than 0 (the approve option) returns null. A chosen folder that
     * does not exist is created before it is remembered and returned.
     */
    public static File showFolderSelect(String sFolderName) throws IOException {
        JFileChooser flChsr = new JFileChooser();
        if (GuiUtil.getLastFolder() != null)
            flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (sFolderName != null) {
            flChsr.setSelectedFile(new File(sFolderName + File.separator));
        }
        if (0 != flChsr.showSaveDialog(CNClientUtil.getTopoWindow()))
            return null;
        File _exportFolder = flChsr.getSelectedFile();
        if (!_exportFolder.exists()) {
            ToolUtilities.createFolder(_exportFolder.getPath());
        }
        GuiUtil.setLastFolder(_exportFolder);
        return _exportFolder;
    }

    /**
     * Save dialog for one file, preselected with the suggested name. Callers treat a null result
     * as a cancel.
     */
    public File showSaveFileSelect(String sInitFileName) throws IOException {
        JFileChooser flChsr = new JFileChooser();
        if (GuiUtil.getLastFolder() != null)
            flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        flChsr.setSelectedFile(new File(sInitFileName));
        if (0 != flChsr.showSaveDialog(_parentTreeView))
            return null;
        File _exportFolder = flChsr.getSelectedFile();
        GuiUtil.setLastFolder(_exportFolder);
        return _exportFolder;
    }

    public void OnBtnDelete() throws Exception {
        // A single confirmation covers every selected node.
        int re = JOptionPane.showConfirmDialog(_parentTreeView,
                dfcutil.getString("Are you sure to delete flow and all child nodes") + "?",
                dfcutil.getString("Warning"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (re != JOptionPane.YES_OPTION) {
            return;
        }
        List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
        for (Iterator<MoNode> it = selNodes.iterator(); it.hasNext();) {
            MoNode node = it.next();
            // Only selected data-flow nodes are deleted, each one under its own blocking wait
            // dialog. The tree node is removed only after the server call returns, so a failure
            // stops the loop and leaves the remaining nodes in the tree.
            if (node != null && node.mo != null && node.mo instanceof EFlowMo) {
                EFlowMo flow = (EFlowMo) node.mo;
                JWaitDialog.showWaitDialog(dfcutil.getString("Deleting flow") + " : " + flow.getName()
                                           + " ... ", CNClientUtil.getTopoWindow(), dfcutil.getDfcIntf(), "deleteEFlow",
                        new Object[] { flow.getRDN() });
                GuiUtil.removeTreeNode(_parentTreeView.getTree(), node);
            }
        }
    }

    public void OnExportFlows() throws Exception {
        // Every selected data-flow node is exported, not only this one.
        List<ManagedData> lstFlowMos = new ArrayList<ManagedData>();
        List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
        for (Iterator<MoNode> it = selNodes.iterator(); it.hasNext();) {
            MoNode node = it.next();
            if (node != null && node.mo != null && node.mo instanceof EFlowMo) {
                lstFlowMos.add(node.mo);
            }
        }
        // Only an empty selection stops the method here. The check is on the selection, not on the
        // collected flows.
        if (ToolUtilities.isObjectEmpty(selNodes))
            return;
        // The file name comes from this node's flow, with a ".etc" marker when more than one flow
        // is collected. For this flow named A plus one other, the suggestion is "Data
        // Flow_A(.etc).xml", with the fixed words localized.
        String sName = dfcutil.getString("Data Flow");
        sName += "_" + getFlow().getName();
        if (lstFlowMos.size() > 1)
            sName += "(" + dfcutil.getString(".etc") + ")";
        sName += ".xml";
        File exportFile = showSaveFileSelect(sName);
        if (exportFile == null) {
            return;
        }
        String sEncode = "UTF-8";
        // The server serializes the collected objects to an XML string in UTF-8, and the client
        // writes that string with the same encoding.
        String xml = dfcutil.getDfcIntf().dumpDatasToString(lstFlowMos, sEncode, false);
        ToolUtilities.saveFile(exportFile.getAbsolutePath(), xml, sEncode, false);
    }

    /**
     * Directory picker that uses an open dialog instead of a save dialog. Like showFolderSelect,
     * it creates a missing folder and stores it as the last folder used.
     */
    public File showFileSelect(File initFile) throws IOException {
        JFileChooser flChsr = new JFileChooser();
        if (GuiUtil.getLastFolder() != null)
            flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        if (initFile != null)
            flChsr.setSelectedFile(initFile);
        flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (0 != flChsr.showOpenDialog(_parentTreeView))
            return null;
        File _exportFolder = flChsr.getSelectedFile();
        if (!_exportFolder.exists()) {
            ToolUtilities.createFolder(_exportFolder.getPath());
        }
        GuiUtil.setLastFolder(_exportFolder);
        return _exportFolder;
    }

    public void OnExportStatus() throws Exception {
        // The suggested name is the localized status label, an underscore, the flow name and
        // ".xml".
        File exportFile = showSaveFileSelect(dfcutil.getString("CORE_STATUS") + "_" + getFlow().getName() + ".xml");
        if (exportFile == null) {
            return;
        }
        // The progress dialog runs _doExportStatus by name, passing its controller first and then
        // the chosen file, so the method name and parameter order must match.
        ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Export Flow Status") + " : "
                                                              + getFlow().getName(),
                this, "_doExportStatus", new Object[] { exportFile });
    }

    /**
     * The server hands back a progress handle. Polling it reports progress to the dialog and
     * blocks until the final bytes arrive, and those bytes are written to the chosen file. The
     * finally block stops the progress dialog whether the export succeeds or fails.
     */
    public void _doExportStatus(ProgressControllerFEImpl prog, File exportFile)
            throws RemoteException, Exception {
        try {
            SrvProgressIntf<byte[]> svrProg = dfcutil.getDfcIntf()
                    .exportEFlowStatus(getFlow().getRDN());
            byte[] fileContent =
                    (byte[]) ProgressCtrlUtil.startPollingServerProgress(svrProg, prog);
            ToolUtilities.saveFile(exportFile.getAbsolutePath(), fileContent, false);
        } finally {
            ProgressCtrlUtil.sendStopProcess(prog);
        }
    }

    public void OnExportHistory() throws Exception {
        // Same flow as the status export, but the history arrives as a zip archive.
        File exportFile = showSaveFileSelect(dfcutil.getString("NODE_HISTORY") + "_" + getFlow().getName() + ".zip");
        if (exportFile == null) {
            return;
        }
        ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Export Node History") + " : "
                                                              + getFlow().getName(),
                this, "_doExportHistory", new Object[] { exportFile });
    }

    /**
     * Polls the server's history export until the zip bytes are ready and saves them. The finally
     * block always stops the progress dialog.
     */
    public void _doExportHistory(ProgressControllerFEImpl prog, File exportFile)
            throws RemoteException, Exception {
        try {
            SrvProgressIntf<byte[]> svrProg = dfcutil.getDfcIntf()
                    .exportEFlowHistory(getFlow().getRDN());
            byte[] fileContent =
                    (byte[]) ProgressCtrlUtil.startPollingServerProgress(svrProg, prog);
            ToolUtilities.saveFile(exportFile.getAbsolutePath(), fileContent, false);
        } finally {
            ProgressCtrlUtil.sendStopProcess(prog);
        }
    }

    /**
     * false resets only nodes in an error state; true also resets nodes that finished
     * successfully.
     */
    public void OnMenuResetAllErrorNodes(boolean blResetSuccessFinished) throws Exception {
        resetAllErrorNodes(getFlow(), blResetSuccessFinished);
    }

    public void OnMenuBatchRelation() {
        // Opens the batch editor for creating and deleting relations, scoped to this flow.
        SvGuiUtil.openNewRelation(getFlow());
    }

    public void OnMenuCreateQueue() throws Exception {
        // The dialog returns a template queue, or null on cancel. The queue is then created on the
        // server under this flow.
        EFlowQueue newQueue = EFQueuePanel.showCreateDialog(_parentTreeView, 1);
        if (newQueue == null) {
            return;
        }
        // A max run size that cannot be parsed as an integer is sent as 0.
        newQueue = dfcutil.getDfcIntf().createEFlowQueue(getFlow().getRDN(), newQueue.getQueueName(),
                ToolUtilities.getInteger(newQueue.getMaxRunSize(), 0), null);
        // The node is reloaded synchronously before the expansion is queued, so the new queue is
        // present when the tree expands.
        _parentTreeView.reloadData(_node, true);
        GuiUtil.expandTreeLater(_parentTreeView.getTree(), _node, -1);
    }

    public void OnMenuCreateQueueGroup() throws Exception {
        // A cancel or an empty name ends the method.
        String sNewName = JOptionPane.showInputDialog(_parentTreeView, dfcutil.getString("Input new name") + " : ");
        if (ToolUtilities.isStringEmpty(sNewName)) {
            return;
        }
        DCQueueGroup group = new DCQueueGroup();
        group.setName(sNewName);
        // The group's parent is set to this flow's RDN, so getChildList finds it when the node is
        // reloaded.
        group.setPDN(_node.mo.getRDN());
        group = (DCQueueGroup) dfcutil.getDfcIntf().createMo(group);
        _parentTreeView.reloadData(_node, true);
        GuiUtil.expandTreeLater(_parentTreeView.getTree(), _node, -1);
    }

    public void OnBuildBranch() throws Exception {
        // The dialog returns the branch it built, or null on cancel. This method sends nothing to
        // the server itself; it only refreshes the tree, expands it and selects the new branch by
        // its RDN.
        EFlowBranchMo newBranch = EFlowBranchPanel.showDialog(this.getFlow());
        if (newBranch == null) {
            return;
        }
        _parentTreeView.reloadData(_node, true);
        GuiUtil.expandTreeLater(_parentTreeView.getTree(), _node, -1);
        _parentTreeView.selectMoNodeLater(newBranch.getRDN());
    }

    /**
     * The reset runs on a new thread. Its arguments travel in the USRunnable parameter array and
     * are read back by index 0 (the flag) and 1 (the flow), so the order in the array must match
     * those reads.
     */
    public void resetAllErrorNodes(final DCoreRoot coreRoot, final boolean blResetSuccessFinished) {
        new Thread(
                new ToolUtilities.USRunnable(new Object[] { blResetSuccessFinished, coreRoot }) {
                    @Override
                    public void run() {
                        boolean blResetSuccessFinished = getBoolean(0);
                        DCoreRoot coreRoot = (DCoreRoot) getParam(1);
                        // Confirmation is asked only when successfully finished nodes are
                        // included; an error-only reset starts straight away.
                        if (blResetSuccessFinished) {
                            int re = JOptionPane.showConfirmDialog(_parentTreeView,
                                    dfcutil.getString("Do you want to reset all run status")
                                                                  + "?\n"
                                                                  + (blResetSuccessFinished
                                                                          ? dfcutil.getString("Even if it is run finished")
                                                                                  + "?"
                                                                          : ""),
                                    dfcutil.getString("Warning"),
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.WARNING_MESSAGE);
                            if (re != JOptionPane.YES_OPTION) {
                                return;
                            }
                        }
                        try {
                            // The reset is recorded with a reason that names the current user. The
                            // last argument is the inverse of the flag, so passing true to the
                            // server means error nodes only.
                            dfcutil.getDfcIntf().resetAllEFlowNodes(coreRoot.getRDN(),
                                    dfcutil.getString("Reset nodes by user") + " : " + dfcutil.getUser(),
                                    !blResetSuccessFinished);
                        } catch (Throwable err) {
                            // Errors are shown from the worker thread. No tree reload follows the
                            // reset.
                            DetailErrorMsg.showError(_parentTreeView, err);
                        }
                    }
                }).start();
    }

    public void OnForceReload() throws Exception {
        // Two separate confirmations are required, and declining either one stops the method
        // before the server is called.
        int re = JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
                dfcutil.getString("Warn_Force_Reload_Flow"), dfcutil.getString("Warning"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (re != JOptionPane.YES_OPTION) {
            return;
        }
        re = JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
                dfcutil.getString("Warn_Force_Reload_Flow_Again"), dfcutil.getString("Warning"),
                JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (re != JOptionPane.YES_OPTION) {
            return;
        }
        // forceReloadEFlowCache is run by name with this flow's RDN under a blocking wait dialog.
        JWaitDialog.showWaitDialog(dfcutil.getString("Force Reload Flow"),
                CNClientUtil.getTopoWindow(), dfcutil.getDfcIntf(), "forceReloadEFlowCache",
                new Object[] { getRDN() });
    }

    public JMenu createRMenu_ChangeAgent() {
        // Returns null when the user lacks the privilege, so a caller must check for null before
        // adding the result to a menu.
        if (!smGuiUtil.hasPrivilege("SET_AGENT_OF_NODE"))
            return null;
        JMenu menuChild = new JMenu(dfcutil.getString("Allocate Agent"));
        List<JUserMenuItem> lstItems = new ArrayList<GuiUtil.JUserMenuItem>();
        // The first entry carries a null user object, which the listener turns into a null agent
        // name meaning that no agent is allocated.
        JUserMenuItem jMenu_NoAgent = new JUserMenuItem(dfcutil.getString("No allocate Agent"));
        jMenu_NoAgent.setUserObject(null);
        lstItems.add(jMenu_NoAgent);
        try {
            // If the agent list cannot be fetched, the error is printed and the menu keeps only
            // the no-agent entry.
            List<SshAgentMO> lstAgts = dfcutil.getDfcIntf().getSelectableSshAgents();
            for (SshAgentMO agt : lstAgts) {
                JUserMenuItem jMenu_Agent = new JUserMenuItem(SshAgentMO.getAgentText(agt.getName()));
                jMenu_Agent.setUserObject(agt);
                lstItems.add(jMenu_Agent);
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
        for (JUserMenuItem item : lstItems) {
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    // The chosen agent is read back from the clicked item's user object, so one
                    // listener class serves every entry.
                    JUserMenuItem uItem = (JUserMenuItem) e.getSource();
                    SshAgentMO agt = (SshAgentMO) uItem.getUserObject();
                    try {
                        OnChangeAgent(agt == null ? null : agt.getName());
                    } catch (Exception exp) {
                        DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
                    }
                }
            });
            menuChild.add(item);
        }
        return menuChild;
    }

    public void OnChangeAgent(String sAgentName) throws Exception {
        // The progress dialog runs _doChangeAgent by name with the agent name, which may be null
        // for no agent.
        ProgressCtrlUtil.startProgressDialog(_parentTreeView,
                dfcutil.getString("Allocate Agent") + " : " + SshAgentMO.getAgentText(sAgentName), this,
                "_doChangeAgent", new Object[] { sAgentName });
    }

    public void _doChangeAgent(ProgressControllerFEImpl prog, String sAgentName) throws Exception {
        // Asks the server to change the agent for all pools of this flow and polls its progress
        // handle until it completes.
        SrvProgressIntf srvProg = dfcutil.getDfcIntf().changeAllPoolAgent(getRDN(), sAgentName);
        ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
    }

    public JMenu createRMenu_ChangeFlowCenter() {
        JMenu menuChild = new JMenu(dfcutil.getString("Allocate Flow Center"));
        List<JUserMenuItem> lstItems = new ArrayList<GuiUtil.JUserMenuItem>();
        // The first entry's null user object is turned into a null center RDN, which stands for
        // processing on the local server.
        JUserMenuItem jMenu_NoAgent = new JUserMenuItem(dfcutil.getString("Local Server Process"));
        jMenu_NoAgent.setUserObject(null);
        lstItems.add(jMenu_NoAgent);
        try {
            List<SshAgentMO> lstAgts = dfcutil.getDfcIntf().getSelectableSshAgents();
            for (SshAgentMO agt : lstAgts) {
                // Only agents that report isAppFlowCenter() are listed as possible flow centers.
                if (!agt.isAppFlowCenter())
                    continue;
                JUserMenuItem jMenu_Agent = new JUserMenuItem(SshAgentMO.getAgentText(agt.getName()));
                jMenu_Agent.setUserObject(agt);
                lstItems.add(jMenu_Agent);
            }
        } catch (Throwable err) {
            err.printStackTrace();
        }
        for (JUserMenuItem item : lstItems) {
            item.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent e) {
                    JUserMenuItem uItem = (JUserMenuItem) e.getSource();
                    SshAgentMO agt = (SshAgentMO) uItem.getUserObject();
                    try {
                        String agtRdn = agt == null ? null : agt.getRDN();
                        // OnChangeFlowCenter is run by name under a wait dialog with the chosen
                        // agent's RDN, or null for the local server.
                        JWaitDialog.showWaitDialog("", getTree(), EFlowProc.this, "OnChangeFlowCenter",
                                new Object[] { agtRdn });
                    } catch (Exception exp) {
                        DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), exp);
                    }
                }
            });
            menuChild.add(item);
        }
        return menuChild;
    }

    public void OnChangeFlowCenter(String newCenterRdn) throws Exception {
        // The warning uses the error message type, and any answer other than yes ends the method.
        int re = JOptionPane.showConfirmDialog(CNClientUtil.getTopoWindow(),
                dfcutil.getString("WARNING_CHANGE_EFLOW_CENTER"),
                dfcutil.getString("Warning"),
                JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE);
        if (re != JOptionPane.YES_OPTION) {
            return;
        }
        List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
        // Every selected data-flow node gets the new center, and each one is reloaded later so its
        // label shows the new center name.
        for (MoNode selNode : selNodes) {
            if (selNode != null && selNode.mo != null && selNode.mo instanceof EFlowMo) {
                EFlowMo flow = (EFlowMo) selNode.mo;
                dfcutil.getDfcIntf().updateEFlow_ChangeCenter(flow.getRDN(), newCenterRdn);
                _parentTreeView.reloadDataLater(selNode, true);
            }
        }
    }

    /**
     * Runs the server-side removal of unneeded dependences for this flow and polls its progress.
     * The finally block stops the progress dialog on success or failure.
     */
    public void _doDeleteUnnecessary(ProgressControllerFEImpl prog) throws Exception {
        try {
            DCoreRoot flow = getFlow();
            SrvProgressIntf srvProg =
                    dfcutil.getDfcIntf().deleteUnnecessaryDependence(flow.getRDN(), false);
            ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
        } finally {
            ProgressCtrlUtil.sendStopProcess(prog);
        }
    }

    public void OnSuspend() throws Exception {
        List<MoNode> selNodes = _parentTreeView.getSelectedNodes();
        // The first data-flow node in the selection sets the target state, and every selected flow
        // is switched to its opposite. For example, if the first flow is active and the second is
        // suspended, both end up suspended.
        Boolean firstActive = null;
        for (MoNode selNode : selNodes) {
            if (selNode != null && selNode.mo != null && selNode.mo instanceof EFlowMo) {
                EFlowMo flow = (EFlowMo) selNode.mo;
                if (firstActive == null)
                    firstActive = flow.isActive();
                dfcutil.getDfcIntf().updateEFlow_SetActiveSuspend(flow.getRDN(), !firstActive);
                _parentTreeView.reloadDataLater(selNode, true);
            }
        }
    }

    public void OnExportCoreRelation() throws Exception {
        // The suggested file name is the localized relation label, an underscore, the flow name
        // and ".xls".
        File dstFile = showSaveFileSelect(dfcutil.getString("Core Relation") + "_" + getFlow().getName()
                                          + "." + "xls");
        if (dstFile == null)
            return;
        // The progress dialog is created and centered, and the export is started on a background
        // thread before the dialog is made visible, so the dialog follows a job that is already
        // running.
        ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(_parentTreeView,
                dfcutil.getString("Export EFlow Relation"), true);
        GuiUtil.centerWindow(progCtrl.getProgressDialog());
        ToolUtilities.asynCallFunction(this, "doExportRelations",
                new Object[] { progCtrl, getFlow(), dstFile });
        progCtrl.getProgressDialog().setVisible(true);
    }

    /**
     * Invoked by name with the controller, the flow and the target file. Errors are shown to the
     * user, and the finally block always sends stop so the progress dialog closes.
     */
    public void doExportRelations(ProgressControllerFEIntf progCtrl, EFlowMo coreroot,
            File dstFile) {
        try {
            DataUtil.exportEFlowRelations2File(progCtrl, coreroot, dstFile, dfcutil.getDfcIntf());
        } catch (Throwable err) {
            DetailErrorMsg.showError(_parentTreeView, err);
        } finally {
            try {
                progCtrl.sendStopProcess();
            } catch (RemoteException exp) {
                exp.printStackTrace();
            }
        }
    }

    public void OnBtnMove2Folder() throws Exception {
        List<MoNode> lstNodes = _parentTreeView.getSelectedNodes();
        // An empty selection ends the method before any work is done.
        if (ToolUtilities.isObjectEmpty(lstNodes))
            return;
        // Non-flow nodes are taken out of the selection list through the iterator, so only
        // data-flow nodes are moved and selected again later.
        for (Iterator<MoNode> it = lstNodes.iterator(); it.hasNext();) {
            MoNode node = it.next();
            if (node.mo != null && node.mo instanceof EFlowMo) {
                continue;
            }
            it.remove();
        }
        if (ToolUtilities.isObjectEmpty(lstNodes))
            return;

        Point mousePt = CNClientUtil.getTopoWindow().getMousePosition();
        // The folder tree opens at the mouse position, starting from the tree view's data-flow
        // root. A null result is treated as a cancel.
        EFlowFolder folder =
                (EFlowFolder) FolderSelectTree.selectFolder(_parentTreeView._mo_EflowRoot, mousePt);
        if (folder == null)
            return;
        for (MoNode node : lstNodes) {
            // Each flow is moved on the server one at a time, with false passed as the last
            // argument.
            dfcutil.getDfcIntf().moveMo2Folder(node.getMoID(), folder.getRDN(), false);
        }
        // A full refresh rebuilds the tree, so the target folder node is looked up again by its
        // RDN before it is expanded and the moved nodes are reselected.
        _parentTreeView.OnRefreshAll();
        MoNode realFolderNode =
                _parentTreeView.findNodeByMoId(null, folder.getRDN());
        GuiUtil.expandTree(_parentTreeView.getTree(), realFolderNode, 1);
        _parentTreeView.selectMoNodes(lstNodes);
    }

    /**
     * Static handler for a flow state event. Parameter 0 is the flow RDN and parameter 1 is its
     * new active flag. The cached object is updated locally without a server fetch, and only that
     * node is repainted. If the flow is not in the tree, nothing happens.
     */
    public static void OnEvtFlowMoChanged(SvHomeTreeView tree, GuiEvent evt) {
        String flowRdn = evt.getString(0);
        boolean isActive = evt.getBoolean(1);
        MoNode flowNode = tree.findNodeByMoId(null, flowRdn);
        if (flowNode == null) {
            return;
        }
        try {
            if (isActive) ((EFlowMo) flowNode.mo).setFlowActive();
            else ((EFlowMo) flowNode.mo).setFlowSuspend();
            GuiUtil.updateTreeNode(tree.getTree(), flowNode);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    public void OnImportStatus() throws Exception {
        //显示一个文件选择框
        JFileChooser flChsr = new JFileChooser();
        if (GuiUtil.getLastFolder() != null)
            flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        flChsr.setMultiSelectionEnabled(false);

        if (0 != flChsr.showOpenDialog(_parentTreeView))
            return;
        File selFile = flChsr.getSelectedFile();
        if (selFile == null)
            return;
        GuiUtil.setLastFolder(selFile.getParentFile());

        // The whole file is read into memory on the client and then handed to the background
        // import as bytes.
        byte[] fileContent = ToolUtilities.readFile(selFile.getAbsolutePath());

        // The progress dialog runs _doImportFlowStatus by name with the file bytes.
        ProgressCtrlUtil.startProgressDialog(_parentTreeView,
                dfcutil.getString("Import Core Status") + " : " + selFile.getName(),
                this, "_doImportFlowStatus", new Object[] { fileContent });
    }

    /**
     * Sends the bytes to the server for this flow and polls the server's progress until the import
     * finishes.
     */
    public void _doImportFlowStatus(ProgressControllerFEImpl prog, byte[] fileContent)
            throws Exception {
        SrvProgressIntf srvProg =
                dfcutil.getDfcIntf().importOneFlowStatus((EFlowMo) getMo(), fileContent);
        ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
    }

    public void OnImportHistory() throws Exception {
        //显示一个文件选择框
        JFileChooser flChsr = new JFileChooser();
        if (GuiUtil.getLastFolder() != null)
            flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        flChsr.setFileFilter(GuiUtil.newFileFilter(new String[] { "zip" }));
        flChsr.setMultiSelectionEnabled(false);

        if (0 != flChsr.showOpenDialog(_parentTreeView))
            return;
        File selFile = flChsr.getSelectedFile();
        if (selFile == null)
            return;
        GuiUtil.setLastFolder(selFile.getParentFile());

        byte[] fileContent = ToolUtilities.readFile(selFile.getAbsolutePath());

        ProgressCtrlUtil.startProgressDialog(_parentTreeView,
                dfcutil.getString("Import Node History") + " : " + selFile.getName(),
                this, "_doImportHistory", new Object[] { fileContent });
    }

    /**
     * Sends the zip bytes to the server under this flow's RDN and polls the import progress until
     * it finishes.
     */
    public void _doImportHistory(ProgressControllerFEImpl prog, byte[] fileContent)
            throws Exception {
        SrvProgressIntf srvProg = dfcutil.getDfcIntf().importEFlowHistoryZip(getMo().getRDN(),
                fileContent);
        ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
    }

    public void OnExportQueue() throws TimeoutException, Exception {
        // Flows whose isEFlow() is false are skipped without any message.
        if (!getFlow().isEFlow())
            return;

        File exportFile = showSaveFileSelect(dfcutil.getString("Queue Config") + "_" + getFlow().getName() + ".xml");
        if (exportFile == null) {
            return;
        }

        // As with the relation export, the job starts on a background thread before the progress
        // dialog is shown.
        ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(_parentTreeView,
                dfcutil.getString("Export Core Relation"), true);
        GuiUtil.centerWindow(progCtrl.getProgressDialog());
        ToolUtilities.asynCallFunction(this, "doExportQueues",
                new Object[] { progCtrl, getFlow(), exportFile });
        progCtrl.getProgressDialog().setVisible(true);
    }

    /**
     * Invoked by name from OnExportQueue. The chosen file is split into its parent folder and its
     * file name for the export helper. Errors are shown, and the finally block always stops the
     * progress dialog.
     */
    public void doExportQueues(ProgressControllerFEIntf progCtrl, DCoreRoot coreroot,
            File dstFile) {
        try {

            DataUtil.exportDCoreQueues(progCtrl, coreroot, dstFile.getParentFile(), dstFile.getName(),
                    dfcutil.getDfcIntf());

        } catch (Throwable err) {
            DetailErrorMsg.showError(_parentTreeView, err);
        } finally {
            try {
                progCtrl.sendStopProcess();
            } catch (RemoteException exp) {
                exp.printStackTrace();
            }
        }
    }

    public void OnExportPriority() throws Exception {
        // The suggested file name is the localized priority label, an underscore, the flow name
        // and ".json".
        File exportFile = showSaveFileSelect(dfcutil.getString("Priority") + "_" + getFlow().getName() + ".json");
        if (exportFile == null) {
            return;
        }
        // The progress dialog runs _doExportPriority by name with the chosen file.
        ProgressCtrlUtil.startProgressDialog(_parentTreeView, dfcutil.getString("Export Flow Priority") + " : "
                                                              + getFlow().getName(),
                this, "_doExportPriority", new Object[] { exportFile });
    }

    public void _doExportPriority(ProgressControllerFEImpl prog, File exportFile) throws Exception {
        // The helper receives the progress controller and writes this flow's priority settings
        // straight to the chosen file.
        DataUtil.exportFlowPriority(prog, getFlow(), exportFile, dfcutil.getDfcIntf());
    }
}
