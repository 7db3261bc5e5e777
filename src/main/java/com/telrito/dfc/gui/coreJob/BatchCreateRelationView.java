/*
 * Lets the user build a list of core relations for one data flow, either from the fragment-flow
 * diagram or from source and destination tables, and then create or delete them all in one batch.
 * Both buttons go through actionPerformed to getAllRelations, which picks the builder for the tab
 * that is showing. The result is handed to a progress dialog that calls _doImportRelation by name,
 * with a flag that tells create from delete. The view also listens for flow deletion and closes
 * its own tab when its flow is removed.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.PsmJobBean;
import com.telrito.dfc.mgr.dcore.SimpleDCoreRelation;
import com.project.gui.common.BasicDockView;
import com.project.gui.common.GuiResource;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTabbedPane;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class BatchCreateRelationView extends BasicDockView implements ActionListener {
    /**
     * The flow every relation belongs to; its periodic value is copied into each built relation
     * and it is passed to the server on each import.
     */
    DCoreRoot _flowRoot = null;

    JButton jBtn_Create = new JButton(dfcutil.getString("Batch create new core relations"), GuiResource.getIcon("save_16.png"));

    JButton jBtn_Delete = new JButton(dfcutil.getString("Batch delete relations and nodes"), GuiResource.getIcon("remove_all.png"));

    PoolTablePanel jSrcTable = new PoolTablePanel();

    PoolTablePanel jDstTable = new PoolTablePanel();

    JTabbedPane jTab_Main = new JTabbedPane();

    FragmentFlowPanel jFlowPanel = new FragmentFlowPanel();

    public BatchCreateRelationView(DCoreRoot flow) {
        _flowRoot = flow;
        // The key includes the flow RDN, so each flow gets its own view, and OnFlowDeleted can
        // close this view by the same key.
        this.getDockKey().setKey("New Relation-" + flow.getRDN());
        this.getDockKey().setName(dfcutil.getString("Batch Relation Operator") + " : " + flow.getName());
        this.getDockKey().setIcon(GuiResource.getIcon("batchAdd.png"));

        jbInit();
    }

    @Override
    public void initGuiEventLsnr() {
        // The handler is registered by its method name as a string, so renaming OnFlowDeleted
        // would stop this view from closing.
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_DELETED, this, "OnFlowDeleted");
    }

    public void OnFlowDeleted(GuiEvent evt) {
        DCoreRoot flowRoot = (DCoreRoot) evt.getParam(0);
        // Only a deletion of this view's own flow, matched by RDN, closes the tab; events for
        // other flows are ignored.
        if (ToolUtilities.isStringEqual(_flowRoot.getRDN(), flowRoot.getRDN()))
            SvGuiUtil.closeMainTabView(this.getDockKey().getKey());
    }

    public void jbInit() {
        Box mainBox = Box.createVerticalBox();

        mainBox.add(MBox.VStrut(3));
        mainBox.add(MBox.createHBar(22, new Component[] {MBox.HStrut(2), jBtn_Create, MBox.HStrut(5), jBtn_Delete, MBox.HGlue()}));
        mainBox.add(MBox.VStrut(6));
        mainBox.add(jTab_Main);

        jTab_Main.addTab(dfcutil.getString("Fragment Flow"), GuiResource.getIcon("dfc/flow_depend_related.png"), jFlowPanel);
        jTab_Main.addTab(dfcutil.getString("Relation Table"), GuiResource.getIcon("dfc/table_16.png"), MBox.createHBar(new Component[] {jSrcTable, jDstTable}));
        jSrcTable.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Source Core Node")));
        jDstTable.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Destination Core Node")));

        this.setLayout(new GridLayout(1, 1));
        this.add(mainBox);

        jBtn_Create.addActionListener(this);
        jBtn_Delete.addActionListener(this);

        jFlowPanel.setFlowRoot(_flowRoot);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == jBtn_Create)
                OnBtnCreate();
            else if (e.getSource() == jBtn_Delete)
                OnBtnDelete();
        } catch (Throwable err) {
            // Errors are reported here, including the "select source nodes" exception from
            // getDataFromTable and any failure from starting the progress dialog.
            DetailErrorMsg.showError(this, err);
        }
    }


    public List<SimpleDCoreRelation> getAllRelations() throws Exception {
        // Tab 0 is the fragment-flow panel and tab 1 is the relation table, in the order jbInit
        // adds them.
        if (jTab_Main.getSelectedIndex() == 0)
            return getDataFromFlow();
        else if (jTab_Main.getSelectedIndex() == 1)
            return getDataFromTable();
        else
            return null;
    }

    public List<SimpleDCoreRelation> getDataFromFlow() throws Exception {
        List<SimpleDCoreRelation> lstRel = new ArrayList<>();

        Map<String, DCoreCacheNode> allNodes = new TreeMap<>();
        List<KeyValuePair> allPipes = new ArrayList<>();
        // Fills allNodes, keyed by node id, and allPipes, with one key/value pair of source and
        // destination key per drawn link.
        jFlowPanel.getDataFromUI(allNodes, allPipes);

        // With no nodes there is nothing to build, so an empty list comes back and the batch does
        // nothing.
        if (ToolUtilities.isObjectEmpty(allNodes))
            return lstRel;

        // Collects every key that takes part in a pipe, so the second loop can tell which nodes
        // are still isolated.
        Set<String> hasRel = new TreeSet<>();
        for (KeyValuePair rel : allPipes) {
            String src = (String) rel.getKey();
            String dst = (String) rel.getValue();
            DCoreCacheNode srcNode = allNodes.get(src);
            DCoreCacheNode dstNode = allNodes.get(dst);
            hasRel.add(src);
            hasRel.add(dst);
            SimpleDCoreRelation sRel = new SimpleDCoreRelation();
            sRel.setPeriodic(_flowRoot.getPeriodic());
            sRel.setSrcGUID(srcNode.getGuid());
            sRel.setSrcJob(srcNode.getDependJob());
            sRel.setDstGUID(dstNode.getGuid());
            sRel.setDstJob(dstNode.getDependJob());
            lstRel.add(sRel);
        }

        // A node with no pipe becomes a relation with only a source; for example, with nodes A, B
        // and C and one pipe A to B, the list holds A to B plus a source-only entry for C.
        for (DCoreCacheNode node : allNodes.values()) {
            if (hasRel.contains(node.getRDN()))
                continue;
            SimpleDCoreRelation sRel = new SimpleDCoreRelation();
            sRel.setPeriodic(_flowRoot.getPeriodic());
            sRel.setSrcGUID(node.getGuid());
            sRel.setSrcJob(node.getDependJob());
            lstRel.add(sRel);
        }

        return lstRel;
    }

    public List<SimpleDCoreRelation> getDataFromTable() throws Exception {
        List<PsmJobBean> allSrc = jSrcTable.getAllRows();
        if (ToolUtilities.isObjectEmpty(allSrc))
            throw new Exception(dfcutil.getString("Please select source nodes"));

        List<PsmJobBean> allDst = jDstTable.getAllRows();

        List<SimpleDCoreRelation> lstRels = new ArrayList<>();
        // With no destinations, each source gets a relation that has only source fields set.
        if (ToolUtilities.isObjectEmpty(allDst)) {
            // 没有目标表格，则生成仅含源节点的关系的列表
            for (PsmJobBean src : allSrc) {
                SimpleDCoreRelation newRel = new SimpleDCoreRelation();
                newRel.setSrcGUID(src.getGUID());
                newRel.setSrcJob(src.getJobName());
                newRel.setPeriodic(this._flowRoot.getPeriodic());
                newRel.setPeriodic(this._flowRoot.getPeriodic());
                lstRels.add(newRel);
            }
        } else {
            // Builds the cross product, so 2 sources and 3 destinations give 6 relations.
            for (PsmJobBean src : allSrc) {
                for (PsmJobBean dst : allDst) {
                    SimpleDCoreRelation newRel = new SimpleDCoreRelation();
                    newRel.setSrcGUID(src.getGUID());
                    newRel.setSrcJob(src.getJobName());
                    newRel.setPeriodic(this._flowRoot.getPeriodic());
                    newRel.setDstGUID(dst.getGUID());
                    newRel.setDstJob(dst.getJobName());
                    newRel.setPeriodic(this._flowRoot.getPeriodic());
                    lstRels.add(newRel);
                }
            }
        }
        return lstRels;
    }

    public void OnBtnCreate() throws Exception {
        List<SimpleDCoreRelation> lstRels = getAllRelations();
        // Passes false as the delete flag; the method name is given as a string, so it must match
        // _doImportRelation.
        ProgressCtrlUtil.startProgressDialog(this, dfcutil.getString("Batch create new core relations"), this, "_doImportRelation", new Object[] {lstRels, false});
    }

    public void OnBtnDelete() throws Exception {
        List<SimpleDCoreRelation> lstRels = getAllRelations();
        // Uses the same worker as create, with the flag set to true to delete.
        ProgressCtrlUtil.startProgressDialog(this, dfcutil.getString("Batch delete relations and nodes"), this, "_doImportRelation", new Object[] {lstRels, true});
    }

    public void _doImportRelation(ProgressControllerFEImpl prog, List<SimpleDCoreRelation> lstRel, boolean isDelete) throws Exception {
        for (int i = 0; i < lstRel.size(); i++) {
            SimpleDCoreRelation rel = lstRel.get(i);
            // Checked before each relation, so cancelling stops the batch between server calls;
            // relations already handled stay done.
            ProgressCtrlUtil.assertCancel(prog);
            // The percentage is taken before the current item, so 4 relations report 0, 25, 50 and
            // 75; an empty list never enters the loop and never divides by zero.
            ProgressCtrlUtil.sendProcess(prog, i * 100 / lstRel.size(), dfcutil.getString("Handle") + " : " + rel.toString(), true);
            dfcutil.getDfcIntf().importDCoreRelation(this._flowRoot, rel, isDelete, false);
        }
    }
}
