/*
 * A dockable navigation tree, built on PhysicalTreeView, that lists a fixed set of top-level
 * entries. Some entries are virtual nodes made locally, and some are model roots fetched from
 * dfcutil.getDfcIntf(). For any node that carries a model object, per-node behaviour is delegated
 * to a NodeProcessor from SvHomeNodeFactory: its children, leaf state, rendering, double-click,
 * context menu, re-fetch and drag. Server notifications and client GUI events keep the tree in
 * step by locating nodes through their RDN string, then reloading, removing, expanding or
 * selecting them. Whether each top-level entry is shown is a global boolean option keyed by the
 * entry's class name; the options panel edits it and insertNode enforces it.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.homeView.EFlowProc;
import com.telrito.dfc.SubjectView.gui.homeView.FixFlowNodeProc;
import com.telrito.dfc.SubjectView.gui.homeView.JavaProjectProc;
import com.telrito.dfc.SubjectView.gui.homeView.NodeProcessor;
import com.telrito.dfc.SubjectView.gui.homeView.SvHomeNodeFactory;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DflowPattern.DFPatternPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.physical.PhysicalTreeView;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JCheckBoxTree;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceListener;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import modeldef.com.telrito.dfc.DFlowPattern.DFPatternRoot;
import modeldef.com.telrito.dfc.EFlow.EFlowRoot;
import modeldef.com.telrito.dfc.component.CmpLibRoot;
import modeldef.com.telrito.dfc.datacore.FixedFlowRoot;
import modeldef.com.telrito.dfc.datacore.ScheduledFlowRoot;
import modeldef.com.telrito.dfc.datacore.StreamFlowRoot;
import modeldef.com.telrito.dfc.datacore.TmpFlowRoot;
import modeldef.com.telrito.dfc.javaDev.JPluginRoot;
import modeldef.com.telrito.dfc.mda.FBomRoot;
import modeldef.com.telrito.dfc.mda.UdfRoot;
import modeldef.com.telrito.project.ProjectRoot;

/**
 * Tree view that also acts as its own drag-gesture listener, so drags start from the tree's
 * current selection.
 */
public class SvHomeTreeView extends PhysicalTreeView implements DragGestureListener {
    // 应用级虚拟节点
    public VMO_PIM _vmo_pim;
    /**
     * Plain VMO whose RDN is reloaded, children included, when an ENV_MO_CREATED notification
     * arrives.
     */
    public VMO _vmo_env;
    public VMO_SysHook _vmo_sysHook;

    public VMO_Entity _vmo_entity;
    public VMO_CmpStreamRoot _vmo_cmp_terminal; // 流程集
    public VMO_ENUM _vmo_enum; // 枚举
    public VMO_EntityRule _vmo_entity_rule; // 实体规则
    public VMO_GTableRoot _vmo_gtable_root;

    public VMO_TaglineMgr _vmo_tagline;

    // 物理节点
    public ProjectRoot _mo_JavaDevRoot;
    /**
     * Model roots fetched from the server interface in initVMO; any of them stays null if an
     * earlier step in that method throws.
     */
    public DFPatternRoot _mo_DFPatternRoot;
    public FixedFlowRoot _mo_FixFlowRoot;
    public ScheduledFlowRoot _mo_ScheduleFlowRoot;
    public StreamFlowRoot _mo_StrFlowRoot;
    public TmpFlowRoot _mo_TmpFlowRoot;
    public CmpLibRoot _cmpRoot;
    public FBomRoot _fbomRoot;
    public UdfRoot _udfRoot;
    public EFlowRoot _mo_EflowRoot;

    /**
     * Virtual top-level node, created in initVMO and listed by getRootNodes.
     */
    public VMO_TraditionalFlow _vmo_trdFlowRoot;

    public VMO_ConfigCenter _vmo_configCenter;

    /**
     * initExpand only acts on roots that are already assigned; a null field is skipped without
     * error.
     */
    public SvHomeTreeView() {
        initExpand();
    }

    /**
     * A null parent asks for a lookup from the top of the tree, so only these four root entries
     * are expanded.
     */
    public void initExpand() {
        expandNodeIfExist(null, _vmo_pim);
        expandNodeIfExist(null, _fbomRoot);
        expandNodeIfExist(null, _mo_DFPatternRoot);
        expandNodeIfExist(null, _mo_EflowRoot);
    }

    /**
     * Null-tolerant overload that reduces the model object to its RDN before the lookup.
     */
    public void expandNodeIfExist(MoNode pNode, ManagedData nodeMo) {
        if (nodeMo == null)
            return;
        expandNodeIfExist(pNode, nodeMo.getRDN());
    }

    /**
     * A node missing from the tree is ignored, so this can be called before the tree is loaded.
     */
    public void expandNodeIfExist(MoNode pNode, String moRdn) {
        MoNode node = findNodeByMoId(pNode, moRdn);
        if (node != null)
            GuiUtil.expandTreeLater(getTree(), node, 0);
    }

    /**
     * 应用管理集虚拟节点
     */
    static public class VMO_PIM extends VMO {
        /**
         * Label-display flag, read and written only through the accessors below; it starts as
         * true.
         */
        boolean _showLable = true;

        public VMO_PIM(String name) throws McValidationException {
            super(name);
        }

        public boolean isShowLable() {
            return _showLable;
        }

        public void setShowLable(boolean lable) {
            _showLable = lable;
        }

        public String getFilter() {
            // The filter is kept in the node's user object, so setFilter and getFilter share that
            // slot with anything else that sets it; the text is trimmed on read.
            return ToolUtilities.getString(getUserObject(), "").trim();
        }

        public void setFilter(String sFilter) {
            setUserObject(sFilter);
        }
    }

    static public class VMO_SysHook extends VMO {
        public VMO_SysHook(String name) throws McValidationException {
            super(name);
        }
    }

    /**
     * 系统开发栏虚拟节点
     */
    static public class VMO_JavaDev extends VMO {
        public VMO_JavaDev(String name) throws McValidationException {
            super(name);
        }
    }

    /**
     * 枚举集虚拟节点
     */
    static public class VMO_ENUM extends VMO {
        public VMO_ENUM(String name) throws McValidationException {
            super(name);
        }
    }

    /**
     * 流型虚拟节点
     */
    static public class VMO_FLOW extends VMO {
        public VMO_FLOW(String name) throws McValidationException {
            super(name);
        }
    }

    /**
     * 实体集虚拟节点
     */
    static public class VMO_Entity extends VMO {
        public VMO_Entity(String name) throws McValidationException {
            super(name);
        }
    }

    /**
     * 实体规则集虚拟节点
     */
    static public class VMO_EntityRule extends VMO {
        public VMO_EntityRule(String name) throws McValidationException {
            super(name);
        }
    }

    /**
     * 关联集虚拟节点
     */
    static public class VMO_GTableRoot extends VMO {
        public VMO_GTableRoot(String name) throws McValidationException {
            super(name);
        }
    }

    /**
     * 组件集虚拟Root节点
     */
    static public class VMO_CmpStreamRoot extends VMO {
        public VMO_CmpStreamRoot(String name) throws McValidationException {
            super(name);
        }
    }

    /**
     * 标签
     */
    static public class VMO_TaglineMgr extends VMO {
        public VMO_TaglineMgr(String name) throws McValidationException {
            super(name);
        }
    }

    static public class VMO_TraditionalFlow extends VMO {
        public VMO_TraditionalFlow(String name) throws McValidationException {
            super(name);
        }
    }

    static public class VMO_ConfigCenter extends VMO {
        public VMO_ConfigCenter(String name) throws McValidationException {
            super(name);
        }
    }

    @Override
    public MoNode newMoNode(ManagedData mo) {
        return super.newMoNode(mo);
    }

    @Override
    public void jbInit() {
        super.jbInit();
        jTree.setRowHeight(-1); // -1 means 自动调整高度
        jMItem_Delete.setText(dfcutil.getString("Delete") + "(Debug Mode)");
        jTree.setShowsRootHandles(true);
        jMItem_SingleClickExpand.setSelected(false);
        initDrag();
    }

    // 拖放支持
    public void initDrag() {
        // Registers this view to receive copy or move drag gestures started on the tree.
        DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(getTree(),
                DnDConstants.ACTION_COPY_OR_MOVE, // 此组件支持拖放的动作
                this); // 拖放监听器
    }

    @Override
    public void initData() {
        initVMO();
        getDockKey().setName(dfcutil.getString("SV Home View"));
    }

    @Override
    public JToolBar createToolBar() {
        // Returning null means this view has no toolbar.
        return null;
    }

    public void initVMO() {
        // One try covers every step, and a failure is only printed. The virtual nodes are built
        // first, so a failing server lookup leaves them set but leaves the later model roots null.
        try {
            _vmo_pim = new VMO_PIM("VMO_PIM");

            _vmo_env = new VMO("VMO_ENV");

            _vmo_enum = new VMO_ENUM("VMO_Enum");

            _vmo_entity = new VMO_Entity("VMO_Entity");

            _vmo_entity_rule = new VMO_EntityRule("VMO_Entity_Rule");

            _vmo_gtable_root = new VMO_GTableRoot("VMO_GTable_Root");

            _vmo_cmp_terminal = new VMO_CmpStreamRoot("VMO_CmpTerminal");

            _vmo_sysHook = new VMO_SysHook("VMO_SysHook");

            _vmo_tagline = new VMO_TaglineMgr("VMO_TagLine");

            _vmo_trdFlowRoot = new VMO_TraditionalFlow("VMO_TraditionalFlow");

            _vmo_configCenter = new VMO_ConfigCenter("VMO_ConfigCenter");

            _mo_JavaDevRoot = dfcutil.getDfcIntf().getProjectRoot();
            _mo_DFPatternRoot = dfcutil.getDfcIntf().getDFPRoot();
            _mo_EflowRoot = dfcutil.getDfcIntf().getEFlowRoot();
            _mo_FixFlowRoot = dfcutil.getDfcIntf().getFixedFlowRoot();
            _mo_ScheduleFlowRoot = dfcutil.getDfcIntf().getScheduledFlowRoot();
            _mo_StrFlowRoot = dfcutil.getDfcIntf().getStreamFlowRootRoot();
            _mo_TmpFlowRoot = dfcutil.getDfcIntf().getTmpFlowRootRoot();
            _cmpRoot = dfcutil.getDfcIntf().getCmpRoot();
            _fbomRoot = dfcutil.getDfcIntf().getFBomRoot();
            _udfRoot = dfcutil.getDfcIntf().getUdfRoot();
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * Asks the server interface each time and keeps no field copy.
     */
    public JPluginRoot getPluginRootMo() throws Exception {
        return dfcutil.getDfcIntf().getPluginRoot();
    }

    /**
     * The list order is the top-level display order. The pattern root is listed only when
     * components are supported and the pattern panel is not hidden.
     */
    public List getRootNodes() throws Exception {
        List lst = new java.util.ArrayList();
        boolean supportCmp = dfcutil.isSupportComponent();

        // 应用管理集
        lst.add(_vmo_pim);

        // 功能扩展库
        lst.add(_fbomRoot);

        // 组件绘图集
        if (supportCmp && !DFPatternPanel.isHideSelf())
            lst.add(_mo_DFPatternRoot);

        // E-FLOW
        lst.add(_mo_EflowRoot);

        lst.add(_vmo_trdFlowRoot);

        // 配置中心
        lst.add(_vmo_configCenter);

        return lst;
    }

    /**
     * Flag guarded by the instance lock through the synchronized setter and getter.
     */
    boolean isOK = false;

    public synchronized void setOK(boolean isOK) {
        this.isOK = isOK;
    }

    public synchronized boolean isOK() {
        return isOK;
    }

    @Override
    public List getChildList(MoNode pNode) throws Exception {
        if (pNode == null || pNode.mo == null)
            return getRootNodes();

        ManagedData pMo = pNode.mo;

        NodeProcessor nodeProc = getNodeProcess(pNode);

        if (nodeProc != null)
            return nodeProc.getChildList();

        return null;
    }

    @Override
    public DefaultTreeCellRenderer getTreeCellRendererComponent(DefaultTreeCellRenderer renderer, JTree tree,
            Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        try {

            // Values that are not MoNodes come back untouched and without the border added below.
            if (value == null || !(value instanceof MoNode))
                return renderer;

            ManagedData mo = ((MoNode) value).mo;

            NodeProcessor proc = getNodeProcess((MoNode) value);
            if (proc != null) {
                proc.renderNode(renderer, value, sel, expanded, leaf, row, hasFocus);
            }

        } catch (Throwable err) {
            // A throwing processor is caught here, so one bad node does not stop the whole tree
            // from painting.
            err.printStackTrace();
            // screwup maintoring tree rendering
        }

        // Every MoNode row gets two pixels of padding above and below, whether or not its
        // processor succeeded.
        renderer.setBorder(BorderFactory.createEmptyBorder(2, 0, 2, 0));
        return renderer;
    }

    @Override
    public boolean isNodeLeaf(MoNode node) {
        if (node == null || node.mo == null) {
            return super.isNodeLeaf(node);
        } else {

            NodeProcessor nodeProc = getNodeProcess(node);

            if (nodeProc != null)
                return nodeProc.isLeaf();

            return false;
        }
    }

    @Override
    public void OnBtnModify() throws RemoteException, McException, Exception {

        MoNode node = getSelectedNode();

        NodeProcessor proc = getNodeProcess(node);

        if (node == null || proc == null) {
            dfcutil.fireAsyncGuiEvent(AllGuiEvents.SV_HOME_ON_SELECT_TREE_NODE, this, null);
        } else {
            proc.OnDoubleClick();
        }
    }

    @Override
    public ManagedData regetMo(MoNode node) throws Exception {
        NodeProcessor proc = getNodeProcess(node);

        if (proc == null)
            return super.regetMo(node);
        else
            return proc.regetMo();
    }

    /**
     * Adds an optional full expansion from rootNode after the reload; depth 0 is passed straight
     * to GuiUtil.
     */
    public void reloadData(MoNode rootNode, boolean blReloadChild, boolean isExpand) throws Exception {
        super.reloadData(rootNode, blReloadChild);
        if (isExpand) {
            GuiUtil.expandTree(jTree, rootNode, 0);
        }
    }

    /**
     * Same as the reloadData overload above, but built on the deferred reload and deferred
     * expansion helpers.
     */
    public void reloadDataLater(MoNode rootNode, boolean blReloadChild, boolean isExpand) throws Exception {
        super.reloadDataLater(rootNode, blReloadChild);
        if (isExpand) {
            GuiUtil.expandTreeLater(jTree, rootNode, 0);
        }
    }

    @Override
    public void OnTreeSelChange() {
        MoNode node = this.getSelectedNode();
        // 自动同步导航栏
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.SV_HOME_ON_SELECT_TREE_NODE, this, node);
    }

    @Override
    public boolean isExpandWhenDBClick(MoNode node) {
        if (node == null)
            return super.isExpandWhenDBClick(node);

        NodeProcessor proc = getNodeProcess(node);

        if (proc != null)
            return proc.isExpandDBClick();
        else
            return super.isExpandWhenDBClick(node);
    }

    @Override
    public void OnRightClickTreeNode(int iSelRow, MouseEvent e) throws Exception {

        JPopupMenu pop = new JPopupMenu();
        pop.add(jMItem_Refresh);

        this.setCursor(new Cursor(Cursor.WAIT_CURSOR));

        try {
            List<MoNode> allSels = getSelectedNodes();

            if (ToolUtilities.isObjectEmpty(allSels))
                return;

            // Checks the classes so the first node's processor can speak for every selected node.
            // For example, selecting one FBomRoot node and one EFlowRoot node clears this flag.
            boolean isSameClass = true;

            Class moClazz = null;

            for (MoNode node : allSels) {
                if (node == null || node.mo == null) {
                    isSameClass = false;
                    break;
                }

                if (moClazz == null) {
                    moClazz = node.mo.getClass();
                } else if (!moClazz.equals(node.mo.getClass())) {
                    isSameClass = false;
                    break;
                }

            }

            if (!isSameClass)
                return;

            NodeProcessor proc = getNodeProcess(allSels.get(0));

            if (proc != null) {
                proc.prepareRightMenu(pop, allSels);
            }
        } finally {
            this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            pop.show(jTree, e.getPoint().x + 5, e.getPoint().y + 5);
        }
    }

    @Override
    public void initGuiEventLsnr() {
        // 从服务端接受删除事件的系统事件
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DEV_REQUIRE_DELETED, this,
                "OnEvtDeleteMo");

        // 环境管理
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENV_MO_DELETED, this, "OnEvtDeleteMo");

        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DFP_DELETED, this, "OnEvtDeleteMo");

        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENV_MO_CREATED, new GuiEventListener() {

            @Override
            public Component getBindComponent() {
                return SvHomeTreeView.this;
            }

            @Override
            public boolean handleEvent(GuiEvent data) {
                // A creation reloads the ENV virtual node and its children, so the new entry
                // appears under it.
                SvHomeTreeView.this.OnEvtRefresh(_vmo_env.getRDN(), true);// 创建之后重载加入节点
                return false;
            }

        });

        // 应用管理集
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.PIM_DELETED, this, "OnEvtDeleteMo");

        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.PIM_CREATED, new GuiEventListener() {

            @Override
            public Component getBindComponent() {
                return SvHomeTreeView.this;
            }

            @Override
            public boolean handleEvent(GuiEvent data) {
                // A new PIM item reloads the PIM virtual node and all its children.
                SvHomeTreeView.this.OnEvtRefresh(_vmo_pim.getRDN(), true);// 创建之后重载加入节点
                return false;
            }

        });

        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.PIM_MODIFIED, new GuiEventListener() {

            @Override
            public Component getBindComponent() {
                return SvHomeTreeView.this;
            }

            @Override
            public boolean handleEvent(GuiEvent data) {
                // A modification reloads only the node whose RDN is argument 0, without its
                // children.
                SvHomeTreeView.this.OnEvtRefresh(data.getString(0), false);// 修改之后重载该节点
                return false;
            }

        });

        // 新构建的流程引擎
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_CHANGED,
                new GuiEventListener() {

                    @Override
                    public Component getBindComponent() {
                        return SvHomeTreeView.this;
                    }

                    @Override
                    public boolean handleEvent(GuiEvent data) {
                        // Handling of flow changes lives in FixFlowNodeProc, which receives this
                        // view to update.
                        FixFlowNodeProc.OnFlowChangedEvent(SvHomeTreeView.this, data);
                        return false;
                    }

                });

        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.JAVA_CODE_COMPILE_FINISHED,
                new GuiEventListener() {

                    @Override
                    public Component getBindComponent() {
                        return SvHomeTreeView.this;
                    }

                    @Override
                    public boolean handleEvent(GuiEvent data) {
                        // The outcome of Java compilation is applied to the tree by
                        // JavaProjectProc.
                        JavaProjectProc.OnEvtJavaCodeCompiled(SvHomeTreeView.this, data);
                        return false;
                    }

                });

        // 来自客户端动作的触发事件

        // 刷新所有数据
        dfcutil.addListener(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT, this, "OnEvtRefresh");

        // 选择客户端指定节点
        dfcutil.addListener(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_NODE, this, "OnEvtSelectNode");

        // Argument 0 of the event is the RDN to expand.
        dfcutil.addListener(AllGuiEvents.SV_HOME_EXPAND_NODE, this, "OnEvtExpandNode");

        // Argument 0 is the RDN and argument 1 is the reload-children flag.
        dfcutil.addListener(AllGuiEvents.SV_HOME_RELOAD_NODE, this, "OnEvtReloadNode");

        // 配置中心
        dfcutil.addListener(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_CONFIG_CENTER_NODE, this,
                "OnEvtExpSelectConfigNode");

        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DFP_DELETED, this, "OnEvtDeleteMo");
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.EFLOW_MO_CHANGED,
                new GuiEventListener() {

                    @Override
                    public Component getBindComponent() {
                        return SvHomeTreeView.this;
                    }

                    @Override
                    public boolean handleEvent(GuiEvent data) {
                        // Changes to E-Flow models are applied by EFlowProc against this view.
                        EFlowProc.OnEvtFlowMoChanged(SvHomeTreeView.this, data);
                        return false;
                    }
                });
    }

    /**
     * Ignores the event's arguments and reloads the whole tree, children included; errors go to
     * the console and to the stack trace.
     */
    public void OnEvtRefresh(GuiEvent evt) {
        try {
            reloadData(getRootNode(), true);
        } catch (Exception exp) {
            dfcutil.printlnConsoleError(exp);
            exp.printStackTrace();
        }

    }

    /**
     * 选择节点
     *
     * @param evt
     */
    public void OnEvtSelectNode(GuiEvent evt) {
        // Argument 0 is the RDN to select and argument 1 says whether to expand the selected node
        // afterwards.
        String s = evt.getString(0);// RDN
        boolean isExpand = evt.getBoolean(1);
        MoNode targetNode = this.selectMoNode(s);
        if (isExpand)
            // 对选择的节点进行展开
            GuiUtil.expandTree(jTree, targetNode, 0);
    }

    /**
     * 选择节点
     *
     * @param evt
     */
    public void OnEvtExpSelectConfigNode(GuiEvent evt) {
        // Does nothing until the config-center node exists and is present in the tree.
        if (_vmo_configCenter == null)
            return;

        MoNode cfNode = findNodeByMoId(null, _vmo_configCenter.getRDN());

        if (cfNode == null)
            return;

        // The config-center node is expanded before the target is searched for beneath it.
        GuiUtil.expandTree(jTree, cfNode, 0);

        String s = evt.getString(0);// RDN
        boolean isExpand = evt.getBoolean(1);

        MoNode targetNode = this.selectMoNodeImmediat(cfNode, s);

        if (isExpand)
            // 对选择的节点进行展开
            GuiUtil.expandTree(jTree, targetNode, 0);


        if (targetNode != null) {
            // Scrolls only when the target was found beneath the config center.
            jTree.scrollPathToVisible(new TreePath(targetNode.getPath()));
        }
    }

    /**
     * 展开节点
     *
     * @param evt
     */
    public void OnEvtExpandNode(GuiEvent evt) {
        String s = evt.getString(0);// RDN
        // Resolves the node through findNodeFromServer, where the other handlers use
        // findNodeByMoId; if nothing is found, nothing happens.
        MoNode moNode = this.findNodeFromServer(null, s);
        if (moNode == null)
            return;
        GuiUtil.expandTree(jTree, moNode, 0);
    }

    /**
     * 重载节点
     *
     * @param evt
     */
    public void OnEvtReloadNode(GuiEvent evt) {
        // Argument 0 is the RDN and argument 1 says whether children are reloaded too; a reload
        // failure is only printed.
        String s = evt.getString(0);// RDN
        boolean reloadChild = evt.getBoolean(1);
        MoNode moNode = this.findNodeFromServer(null, s);
        if (moNode == null)
            return;
        try {
            reloadData(moNode, reloadChild);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * 刷新节点 这是一个异步操作， 不确保这个RDN指定的节点一定存在
     *
     * @param nodeRDN
     */
    public void OnEvtRefresh(String nodeRDN, boolean reloadChild) {
        // Only a node already in the tree is reloaded. An unknown RDN is ignored, which fits how
        // these asynchronous notifications arrive.
        try {
            MoNode node = this.findNodeByMoId(null, nodeRDN);
            if (node != null)
                reloadData(node, reloadChild);
        } catch (Exception exp) {
            dfcutil.printlnConsoleError(exp);
            exp.printStackTrace();
        }

    }

    public void OnEvtDeleteMo(GuiEvent evt) {
        // Removes the node locally from the tree model; nothing is reloaded.
        String sMoRDN = evt.getString(0);// RDN
        MoNode node = this.findNodeByMoId(null, sMoRDN);
        if (node != null)
            GuiUtil.removeTreeNode(this.getTree(), node);
    }

    /**
     * Per-flow-kind filter text held by the view. The setters store raw text, and the getters
     * return it trimmed with an empty-string default.
     */
    String _fixFlowFilter = null;

    public String getFixFlowFilter() {
        return ToolUtilities.getString(_fixFlowFilter, "").trim();
    }

    public void setFixFlowFilter(String sFilter) {
        _fixFlowFilter = sFilter;
    }

    String _schFlowFilter = null;

    public String getSchFlowFilter() {
        return ToolUtilities.getString(_schFlowFilter, "").trim();
    }

    public void setSchFlowFilter(String sFilter) {
        _schFlowFilter = sFilter;
    }

    String _strFlowFilter = null;

    public String getStreamFlowFilter() {
        return ToolUtilities.getString(_strFlowFilter, "").trim();
    }

    public void setStreamFlowFilter(String sFilter) {
        _strFlowFilter = sFilter;
    }

    String _tmpFlowFilter = null;

    public String getTmpFlowFilter() {
        return ToolUtilities.getString(_tmpFlowFilter, "").trim();
    }

    public void setTmpFlowFilter(String sFilter) {
        _tmpFlowFilter = sFilter;
    }

    public void OnBtnSelectVisibleItems() {
        // A failure in showData is swallowed, so the dialog still opens, possibly with a partial
        // list.
        JHomeItemOptionPanel panel = new JHomeItemOptionPanel();
        try {
            panel.showData();
        } catch (Exception exp) {
        }

        // Modal dialog of 260 by 500 pixels, placed at the view's screen position.
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, this, dfcutil.getInstance(), true);
        dlg.setPreferredSize(new Dimension(260, 500));
        dlg.pack();
        dlg.setLocation(getLocationOnScreen());
        // On confirm, each class-name option is stored and the global config is saved, then the
        // tree is refreshed. For example, unchecking the function-extension entry stores
        // modeldef.com.telrito.dfc.mda.FBomRoot as false, and insertNode then refuses that root.
        if (dlg.showModel(true)) {
            // 修改
            Map<String, Boolean> map = panel.getOptionValue();
            for (Map.Entry<String, Boolean> entry : map.entrySet()) {
                GuiUtil.putOption(entry.getKey(), entry.getValue());
            }
            GuiUtil.saveGlobalConfig();
            try {
                this.OnRefreshAll();
            } catch (Exception exp) {
                exp.printStackTrace();
            }

        }
    }

    /**
     * Inner, non-static class, because it uses the outer view's getChildList and getNodeProcess.
     */
    public class JHomeItemOptionPanel extends JPanel {
        /**
         * Hidden root whose direct children are the check entries, one for each top-level entry.
         */
        JCheckBoxTree.JCheckNode _OpRoot = new JCheckBoxTree.JCheckNode("root");
        JCheckBoxTree jOpTree = new JCheckBoxTree(_OpRoot, true, true);

        public JHomeItemOptionPanel() {
            jbInit();
        }

        public void jbInit() {
            jOpTree.setRootVisible(false);
            jOpTree.setEditable(true);
            setLayout(new GridLayout(1, 1));

            this.add(new JScrollPane(jOpTree));
        }

        public void showData() throws Exception {
            // A null parent yields getRootNodes, so the panel offers exactly the current top-level
            // entries. A missing option counts as checked.
            List<ManagedData> lstMo = getChildList((MoNode) null);
            for (ManagedData mo : lstMo) {
                boolean select = GuiUtil.getOptionBoolean(mo.getClass().getName(), true);

                // A throwaway renderer is filled by the processor only to borrow its label text
                // for the check entry.
                NodeProcessor proc = getNodeProcess(new MoNode(mo));
                JCheckBoxTree.JCheckNode node = new JCheckBoxTree.JCheckNode(mo, select);
                DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
                proc.renderNode(renderer);
                node.setLabel(renderer.getText());
                GuiUtil.insertTreeNode(jOpTree, _OpRoot, node);
            }

            // Depth 2 is passed to the expand helper for the options tree.
            GuiUtil.expandTree(jOpTree, _OpRoot, 2);
        }

        public Map<String, Boolean> getOptionValue() {
            // The key is the runtime class name, so every root of one class shares a single
            // switch. TreeMap makes the save order alphabetical by class name.
            Map<String, Boolean> map = new TreeMap<String, Boolean>();
            int iCnt = _OpRoot.getChildCount();
            for (int i = 0; i < iCnt; i++) {
                JCheckBoxTree.JCheckNode node = (JCheckBoxTree.JCheckNode) _OpRoot.getChildAt(i);
                ManagedData mo = (ManagedData) node.getUserObject();
                boolean isSelect = node.isChecked();
                map.put(mo.getClass().getName(), isSelect);
            }
            return map;
        }
    }

    @Override
    public MoNode insertNode(MoNode root, ManagedData mo) {
        boolean visible = mo == null ? false
                : GuiUtil.getOptionBoolean(mo.getClass().getName(), true);

        if (!visible)
            return null;

        return super.insertNode(root, mo);
    }

    @Override
    public void dragGestureRecognized(DragGestureEvent e) {
        MoNode node = this.getSelectedNode();
        if (node == null)
            return;
        NodeProcessor proc = getNodeProcess(node);
        if (proc == null)
            return;
        DragSourceListener dsl = proc.startDrag();
        Transferable trans = proc.getDragTransferable();
        if (dsl == null || trans == null)
            return;

        DefaultTreeCellRenderer render = new DefaultTreeCellRenderer();
        proc.renderNode(render);
        if (render.getIcon() == null || !(render.getIcon() instanceof ImageIcon)) {
            return;
        }

        ImageIcon icon = (ImageIcon) render.getIcon();

        // The drag image is offset by half the icon size from the cursor, so a 16 by 16 icon gives
        // an offset of Point(8, 8).
        e.startDrag(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR), icon.getImage(),
                new Point(icon.getIconWidth() / 2, icon.getIconHeight() / 2), trans, dsl);
    }

    /**
     * Every per-node decision in this view goes through this factory lookup. A null result means
     * the node has no processor, and callers then fall back to base behaviour or do nothing.
     */
    public NodeProcessor getNodeProcess(MoNode node) {
        return SvHomeNodeFactory.getNodeProcess(this, node);
    }
}
