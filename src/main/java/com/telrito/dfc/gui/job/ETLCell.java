/*
 * A vertex in a job-flow diagram that can tie together a flow-control node (start, end, branch,
 * join type, handlers), an ETL processor component and the job it belongs to. Its key comes from
 * the processor name, then the flow-node name, then the hash code, and equality uses that key.
 * Setting the processor refreshes the label, the tooltip and the style, and the style sizes the
 * vertex to the icon that getImagePath picks. A double-click either opens the referenced job or
 * edits a clone in a dialog and swaps it into the graph. A join overlay toggles between all and
 * any.
 */
package com.telrito.dfc.gui.job;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DataCoreLayer.ImageCell;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.etlEditor.ETLEditorIntf;
import com.telrito.dfc.gui.userIcon.GuiIconMgr;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfItem;
import com.telrito.dfc.mgr.dataFlow.FlowBranchNode;
import com.telrito.dfc.mgr.dataFlow.FlowCtrlNode;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.FlowHandlerForT;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.component.T_BranchScript;
import com.telrito.dfc.mgr.etl.component.T_FBom;
import com.telrito.dfc.mgr.etl.component.T_JaclScript;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.dfc.mgr.etl.component.T_OSProcess;
import com.mxgraph.swing.mxGraphComponent;
import com.mxgraph.swing.util.mxCellOverlay;
import com.mxgraph.view.BaseGraph;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;

import lombok.SneakyThrows;

/**
 *
 * 对应图中的一个工作单元Cell, 可能对应一个ETL组件, 或者对应一个JOB, 或者是一个控制单元(开始,结束, 判断单元格, 放弃单元格)
 */
public class ETLCell extends ImageCell{
    
    /** 如果本节点对应一个JOB类型, 此处就是对应那个job */
    private TJob job=null;
    
    /** 每个ETLCell在 job_flow中对应一个 {@link FlowCtrlNode} ,用于每个节点的流程控制类型, handler信息等*/
    private FlowCtrlNode flowNode=null;
    
    /** 关联的ETL组件 */
    private DataProcessorIntf dpi=null;
    
    /**
     * Bare resource paths: the static icons below pass them to GuiResource.getIcon as they are,
     * while getImagePath prefixes them with "images/".
     */
    public static final String ss_Icon_Branch        = "etl/branch_45.png";
    public static final String ss_Icon_Job_Small     = "etl/t_job_16.png";
    public static final String ss_Icon_Sequence_Small= "etl/sequence_16.png";
    public static final String ss_Icon_Sequence      = "etl/sequence_45.png";
    
    public static final String ss_Icon_E  = "etl/e_db_45.png";
    public static final String ss_Icon_T  = "etl/t_transformer_45.png";
    public static final String ss_Icon_Pipe = "etl/t_pipe_45.png";
    public static final String ss_Icon_L     = "etl/loader_45.png";
    public static final String ss_Icon_L_CSV = "etl/load_csv_45.png";
    
    public static final String ss_Icon_Job        = "etl/t_job_45.png";
    public static final String ss_Icon_Script     = "etl/t_script_mvel_45.png";
    public static final String ss_Icon_File       = "etl/t_script_45.png";
    public static final String ss_Icon_Running    = "com/etl/running.png"; // 运行期间显示的图标
    public static final String ss_Icon_Start      = "etl/start_45.png";
    public static final String ss_Icon_End        = "etl/stop_45.png";
    public static final String ss_Icon_RunJava    = "com/etl/runjava.png";
    public static final String ss_Icon_FlowControl= "com/etl/flowControl.png";
    public static final String ss_Icon_QuestionBox= "etl/question_box_45.png";
    public static final String ss_Icon_ErrorBox   = "etl/error_box_45.png";
    public static final String ss_Icon_OSProcess  = "etl/command_line2_45.png";
    public static final String ss_Icon_TCLScript  = "etl/tcl_script_45.png";
    public static final String ss_Icon_FBom       = "etl/fbom_45.png";
    
    
    
    /**
     * Loaded once, at class initialization.
     */
    public static final ImageIcon s_Icon_Job_Small = GuiResource.getIcon(ss_Icon_Job_Small);
    public static final ImageIcon s_Icon_Sequence_Small = GuiResource.getIcon(ss_Icon_Sequence_Small);
    
    public static final ImageIcon s_Icon_Branch = GuiResource.getIcon(ss_Icon_Branch);
    
    public static final ImageIcon s_Icon_E = GuiResource.getIcon(ss_Icon_E);
    public static final ImageIcon s_Icon_T = GuiResource.getIcon(ss_Icon_T);
    public static final ImageIcon s_Icon_Pipe = GuiResource.getIcon(ss_Icon_Pipe);
    public static final ImageIcon s_Icon_L = GuiResource.getIcon(ss_Icon_L);
    public static final ImageIcon s_Icon_L_CSV = GuiResource.getIcon(ss_Icon_L_CSV);
    
    public static final ImageIcon s_Icon_Job = GuiResource.getIcon(ss_Icon_Job);
    public static final ImageIcon s_Icon_Script = GuiResource.getIcon(ss_Icon_Script);
    public static final ImageIcon s_Icon_File = GuiResource.getIcon(ss_Icon_File);

    public static final ImageIcon s_Icon_Running   = GuiResource.getIcon(ss_Icon_Running);
    public static final ImageIcon s_Icon_Start     = GuiResource.getIcon(ss_Icon_Start);
    public static final ImageIcon s_Icon_End       = GuiResource.getIcon(ss_Icon_End);
    public static final ImageIcon s_Icon_RunJava   = GuiResource.getIcon(ss_Icon_RunJava);
    public static final ImageIcon s_Icon_FlowControl = GuiResource.getIcon(ss_Icon_FlowControl);
    
    
    
    /**
     * Deep-copies the processor, flow node and job when they are present, so the edited copy made
     * in OnMouseClicked never changes the cell still in the graph. SneakyThrows lets a clone
     * failure escape unchecked.
     */
    @Override
    @SneakyThrows
    public Object clone(){
        ETLCell obj = (ETLCell) super.clone();
        if(this.getDpi()!=null)
            obj.setDpi((DataProcessorIntf)getDpi().clone());
        if (this.flowNode != null)
            obj.setFlowNode((FlowCtrlNode) this.getFlowNode().clone());
        if (this.job != null)
            obj.setJob((TJob) this.getJob().clone());
        return obj;
    }
    
    public TJob getJob() {
        return job;
    }

    public void setJob(TJob job) {
        this.job = job;
    }

    public FlowCtrlNode getFlowNode() {
        return flowNode;
    }

    public void setFlowNode(FlowCtrlNode flowNode) {
        this.flowNode = flowNode;
    }

    public DataProcessorIntf getDpi() {
        return dpi;
    }

    /**
     * True only when the processor is itself a TJob, that is, a reference to another job; the job
     * field plays no part. A null processor fails the instanceof test.
     */
    public boolean isJobNode(){
        return this.getDpi()!=null && getDpi() instanceof TJob ;
    }
    public boolean isStartNode() {
        return this.getFlowNode() != null && getFlowNode().isStart();
    }

    /**
     * The identity check skips a redundant restyle. A null processor keeps the old value and
     * tooltip but still restyles, so the icon falls back to the flow-node choices.
     */
    public void setDpi(DataProcessorIntf dpi) {
        if(this.dpi==dpi) return;
        this.dpi = dpi;
        if(dpi!=null){
            this.setValue(dpi.getName());
            this.setToolTip(dpi.getDescription());
        }
        initCellStyle();
        
    }

    /**
     * The label starts as the flow-node name, and setDpi replaces it with the processor name when
     * a processor is given. flowNode is assigned before setDpi so that the styling inside it can
     * see the node.
     */
    public ETLCell(FlowCtrlNode createDefaultFlowNode, DataProcessorIntf dpi) {
        super(createDefaultFlowNode.getName());
        this.setVertex(true);
        this.flowNode = createDefaultFlowNode;
        this.setDpi(dpi);
    }

    /**
     * 创建一个新的 ETL节点单元<br>
     * 例如从UserObj 转换成该对象时调用的构造函数
     * @param flowNode
     * @param jobFlow
     */
    public ETLCell(FlowCtrlNode flowNode, TJob_Flow jobFlow) {
        // Resolves the processor by the name stored in the first handler. If the handler carries
        // no name, the cell keeps no processor. If getDpiByName returns null, setDpi(null) returns
        // at its identity check, so no restyle happens here.
        super(flowNode.getName());
        this.setVertex(true);
        this.flowNode = flowNode;
        this.job = jobFlow;
        String sTName = FlowHandlerForT.getTNameFromHandler(flowNode.getFirstHandler());
        if(sTName!=null){
            DataProcessorIntf etl = jobFlow.getDpiByName(sTName);
            this.setDpi(etl);
        }
    }
    /**
     * 创建 ETL节点
     * @param etl 关联的ETL组件
     * @param job 节点
     */
    public ETLCell(DataProcessorIntf etl, TJob job) {
        // No flow node is set, so the key, label and icon depend only on the processor.
        super(etl.getName());
        this.setVertex(true);
        this.job = job;
        this.setDpi(etl);
    }
    
    /**
     * Keeps four names in step: the cell value, the flow-node name, the handler's target name and
     * the processor's name and description. The handler name matters because the flow-node
     * constructor finds the processor by it.
     */
    public void changeKey(String sNewKey) {
        this.setValue(sNewKey);
        if (this.getFlowNode() != null) {
            this.getFlowNode().setName(sNewKey);
            FlowHandlerForT.setTNameToHandler(this.getFlowNode().getFirstHandler(), sNewKey);
        }

        if (this.getDpi() != null) {
            this.getDpi().setName(sNewKey);
            this.getDpi().setDesc(sNewKey);
        }
    }


    /**
     *  覆盖父类方法, 返回节点的键值
     */
    @Override
    public String getKey() {
        // The processor name wins over the flow-node name. A processor "load1" on node "n1" gives
        // "load1". With neither present, the decimal hash code is used.
        if (this.getDpi() != null)
            return this.getDpi().getName();
        if (this.getFlowNode() != null)
            return this.getFlowNode().getName();
        return hashCode()+"";
    }

    /**
     * Unlike getKey, this prefers the processor description over its name.
     */
    @Override
    public String getCellLabelOrg() {
        if (this.getDpi() != null)
            return getDpi().getDescription();
        if (this.getFlowNode() != null)
            return getFlowNode().getName();
        return super.getCellLabel();
    }

    /**
     * Format is key(description): key "load1" with description "Load orders" gives "load1(Load
     * orders)". Without a processor, the localized unknown-resource text is returned. toString
     * reuses this.
     */
    @Override
    public String getToolTip() {
        if (this.getDpi() != null)
            return this.getKey() + "(" + getDpi().getDescription() + ")";
        return  dfcutil.getString("Unknown resource or has been deleted");
    }
    @Override
    public String toString() {
        return getToolTip();
    }
    
    /**
     * Two cells with the same key are equal even when they are different objects with different
     * processors or nodes.
     */
    @Override
    public boolean equals(Object obj) {
        if(obj==null || ! (obj instanceof ETLCell)) return false;
        return ToolUtilities.compareString(this.getKey(), ((ETLCell)obj).getKey())==0;
    }
    
    /**
     * 针对当前的ETL对象, 得到一个可控制和编辑的GUI 组件
     * @param editor 添加的组件中, 如果需要使用jad3打开窗口等, 需要设置其父组件(Owner)
     * @return 对应此类ETL的编辑器
     * @throws Exception
     */
    public ETLEditorIntf createEtlEditor(JobEditor editor) throws Exception{
        return ETLEditorFactory.createEditorPanel(editor, this);
    }

    /**
     * 双击时, 如果是CELL节点, 就弹出一个修改窗口
     * @param editor
     * @param e
     */
    public void OnMouseClicked(JobEditor editor,MouseEvent e){
        // Only double-clicks act here. A job reference is opened through a synchronous GUI event
        // carrying the job name instead of being edited.
        if(e.getClickCount()>=2) try{
            // 如果是对另一个JOB的引用, 则打开
            if(isJobNode()){
                dfcutil.fireSyncGuiEvent(new GuiEvent(AllGuiEvents.OPEN_ONE_JOB_SEQUENCE_BY_OBJECT,new Object[]{getDpi().getName()}));
                return;
            }
            final ETLEditorIntf cellEditor = createEtlEditor(editor);
            // The dialog is created non-modal and made modal before show, so show blocks until the
            // user closes it.
            final GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(cellEditor.getETLComponent(), editor,dfcutil.getInstance(), false);
            dlg.pack();
            dlg.setModal(true);
            GuiUtil.centerWindow(dlg);
            /* 循环, 直到成功添加了一条, 或者取消 */
            while(true){
                dlg.show();
                if(!dlg.isOK()) return;
                try{
                    // 到此, 表示正常关闭, 且有输入值, 尝试获取
                    final ETLCell newCell =  (ETLCell) this.clone();
                    final String sOldKey = newCell.getKey();
                    final DataProcessorIntf newEtl = cellEditor.getETLFromGui();
                    newCell.setDpi(newEtl);
                    // sOldKey was taken before setDpi. When the edited name differs, changeKey
                    // carries the rename into the flow node and its handler.
                    if(ToolUtilities.compareString(sOldKey+"", newEtl.getName())!=0){
                        newCell.changeKey(newEtl.getName());
                    }
                    editor.replaceCell(this, newCell);
                    return;
                }catch(Throwable ex){
                    // Reports the failure and loops back to the dialog.
                    DetailErrorMsg.showError(editor, ex);
                }
            }
        }catch(Throwable ex){
            // Catches failures before the dialog opens, such as the factory's unsupported-type
            // exception.
            DetailErrorMsg.showError(editor, ex);
        }
    }
    /**
     * 根据图标的大小设置单元格尺寸, 并设置图标
     * @param blVertical
     */ 
    @Override
    public void initCellStyle(boolean blVertical) {
        // Looks the icon up in GuiIconMgr first and falls back to loading it by full path. The
        // vertex width and height are then set to the icon's size. The blVertical argument is not
        // used; the path is always taken with false.
        this.setVertex(true);
        String imgPath = getImagePath(false);
        ImageIcon icon = GuiIconMgr.getInstance().getIcon(imgPath);
        if(icon==null)
            icon = GuiResource.getIconWithFullPath(imgPath);
        getGeometry().setWidth(icon.getIconWidth());
        getGeometry().setHeight(icon.getIconHeight());
        this.setIcon(getImagePath(false),false);
    }
    
    @Override
    public String getImagePath(boolean blVertical){
        return getImagePath(this, blVertical);
    }
    /**
     * 根据不同的节点类型选择不同的图标, 同时设置提示信息
     * @return 图标路径
     */
    public static String getImagePath(ETLCell cell, boolean blVertical){
        // Also sets the tooltip as a side effect. The running icon remains only when a processor
        // is neither matched by runtime config, nor TEtl with E, T or L set, nor TJob.
        String sIconRes=ss_Icon_Running ;
        
        cell.setToolTip(cell.getDpi() != null ? cell.getDpi().getDescription() : null);

        // With no processor, the question box is the default. A flow node picks start, end or
        // branch; any other node shows the question box if it has a handler and the error box if
        // it has none. For example, a plain node without a handler gives
        // "images/etl/error_box_45.png".
        if (cell.getDpi() == null) {
            sIconRes = ss_Icon_QuestionBox;
            if (cell.flowNode != null) {
                if (cell.flowNode.isStart())
                    sIconRes = ss_Icon_Start;
                else if (cell.flowNode.isEnd())
                    sIconRes = ss_Icon_End;
                else if (cell.flowNode instanceof FlowBranchNode)
                    sIconRes = ss_Icon_Branch;
                else ///其它节点只有当有 错误时才需要显示
                if (cell.flowNode.getFirstHandler()!=null) sIconRes = ss_Icon_QuestionBox;
                else sIconRes=ss_Icon_ErrorBox;
            }
            
        } else {
            // Runtime configuration matched by processor class name takes precedence. Its icon
            // path is returned as-is, without the "images/" prefix. This early return also skips
            // the description(name) tooltip below.
            final RTConfItem runtimeTool= dfcutil.getRTConfig().findConfByEtlClass(cell.getDpi().getClass().getName());
            if(runtimeTool!=null){
                return  runtimeTool.get_icon_45();
            }else if (cell.getDpi() instanceof TEtl) {
                TEtl etl = (TEtl) cell.getDpi();
                // E is tested before T and T before L. Inside T, subclasses are checked in the
                // order shown, and any other T gets the generic transformer icon.
                if (etl.isE()) {
                    sIconRes = ss_Icon_E;
                } else if (etl.isT()) {
                    if(etl instanceof T_BranchScript)
                        sIconRes=ss_Icon_Branch;
                    else if (etl instanceof T_JaclScript) {
                        sIconRes = ss_Icon_TCLScript;
                    }else if(etl instanceof T_LJavaScript){
                        sIconRes = ss_Icon_Script;
                    }else if(etl instanceof T_OSProcess){
                        sIconRes=ss_Icon_OSProcess;
                    }else if(etl instanceof T_FBom) {
                        sIconRes=ss_Icon_FBom;
                    }else sIconRes =   ss_Icon_T;
                } else if (etl.isL()) {
                    sIconRes = ss_Icon_L;
                }
            } else if (cell.getDpi() instanceof TJob) {
                sIconRes = ss_Icon_Job;
            }
            // For example, description "Load orders" with name "load1" gives "Load orders(load1)".
            cell.setToolTip(cell.getDpi().getDescription()+"(" + cell.getDpi().getName() + ")");
        }
        // A TEtl with isL true yields "images/etl/loader_45.png".
        return "images/"+ sIconRes;
    }
    
    /**
     * 参考 {@link mxCellOverlay}<br>
     * 并添加对应鼠标事件处理, 双击可以修改节点的汇合类型
     * @param graphCmp
     */
    @Override
    public void initOverlay(final mxGraphComponent graphCmp,boolean isLayoutVertical){
        // Precondition: the cell must have a flow node. Old overlays are removed first so that
        // repeated calls, such as after a toggle, do not stack.
        graphCmp.removeCellOverlays(this);
        // Creates a new overlay with an image and a tooltip
        String icon="etl/joinAll.png";
        String msg=    dfcutil.getString("Join All");
        String detail= dfcutil.getString("Only run when every branch arrived(Double Click)");
        // Join all is the default look. The any icon and texts are used only when the node's join
        // type is any.
        if(this.getFlowNode().isJoinTypeAny()){
            icon="etl/joinAny.png";
            msg =  dfcutil.getString("Join Any");
            detail=dfcutil.getString("Run when any one branch arrived(Double Click)");
        }
        final mxCellOverlay demoOverlay = new mxCellOverlay(GuiResource.getIcon(icon), msg);
        demoOverlay.setToolTipText(detail);
        demoOverlay.setAlign("left");
        demoOverlay.setVerticalAlign("bottom");
        // Adds the overlay to the graph
        graphCmp.addCellOverlay(this, demoOverlay);
        // 双击图标时切换汇合类型
        demoOverlay.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if(GuiUtil.isDoubleClickLeft(e)){
                    // Toggles a clone rather than mutating the node in place. Only all and any
                    // swap; any other join type is kept. The overlay is then rebuilt so its icon
                    // and tooltip match the new type.
                    final FlowCtrlNode newNode = (FlowCtrlNode) ETLCell.this.getFlowNode().clone();
                    if(newNode.isJoinTypeAll()){
                        newNode.setJoinType("any");
                    }else if(newNode.isJoinTypeAny()){
                        newNode.setJoinType("all");
                    }
                    ETLCell.this.setFlowNode(newNode);
                    ((BaseGraph) graphCmp.getGraph()).touchCell(ETLCell.this);
                    initOverlay(graphCmp);
                }
            };
        });
    }
    
}
