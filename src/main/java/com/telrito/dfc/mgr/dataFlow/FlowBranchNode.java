/*
 * A decision node whose single handler picks one outgoing transition at run time. decideNextNodes
 * clears this node's ignore flags in the runtime context. It then calls executeBranchNodes to
 * split the outgoing nodes into the chosen node and the rest, and registers the rest with the
 * context as ignored. The handler's total result is read as a node name, which must exist in the
 * flow and be a transition target of this node; otherwise a FlowConfigException is thrown.
 */
package com.telrito.dfc.mgr.dataFlow;

import com.telrito.common.Exception.ExtRuntimeException;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowNodeResultIntf;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class FlowBranchNode extends FlowCtrlNode {

    public FlowBranchNode() {
    }

    public FlowBranchNode(String sName) {
        super(sName);
    }

    @Override
    public Object clone() {
        FlowBranchNode o = (FlowBranchNode) super.clone();
        return o;
    }

    // --- set Decision REquest handler -----------------------
    public void addHandler(String sHandlerClass) {
        // The check below allows a handler to be added only while the list is empty, so a decision
        // node never holds more than one handler.
        if (m_lstHandler == null)
            m_lstHandler = new ArrayList<FlowHandlerConf>();
        if (m_lstHandler.size() > 0)
            throw new ExtRuntimeException(SrvRes
                    .getString("Decision Node should have at least one and only one handler"));

        FlowHandlerConf flowConf = new FlowHandlerConf(sHandlerClass);
        m_lstHandler.add(flowConf);
    }

    @Override
    public void setListHandler(List handler) {
        // Any size other than exactly one is rejected.
        if (handler.size() != 1) {
            throw new ExtRuntimeException(
                    SrvRes
                            .getString("Decision Node should have at least one and only one handler"));
        }
        m_lstHandler = handler;
    }

    /**
     * Left empty because the handler runs inside executeBranchNodes during decideNextNodes.
     */
    @Override
    public void runAllHandler(FlowRuntimeContext FRC) throws Throwable {
    	
    }

    public void executeBranchNodes(FlowRuntimeContext FRC,
            List<FlowCtrlNode> lstNextNodes,
            List<FlowCtrlNode> lstIgnoreNodes) throws Exception {

        List<FlowCtrlNode> lstAllNextNodes = super.getNextNodes();
        // Every outgoing node starts as ignored, and only the chosen one is moved out afterwards.
        lstIgnoreNodes.addAll(lstAllNextNodes);

        FlowNodeResultIntf flowRes = runOneHandler(this, getFirstHandler(), FRC);

        // A missing result becomes null and fails the emptiness check below.
        String sResult = ToolUtilities.getString(flowRes.getTotalResult(),
                null);

        String runtimeNextNode = sResult;
        if (ToolUtilities.isStringEmpty(runtimeNextNode)) {
            throw new FlowConfigException(SrvRes
                    .getString("Branch node return null : @"), new Object[] { this });
        }

        // check if it valid one
        FlowCtrlNode nextNode = this.getFlow().getNodeByName(runtimeNextNode);
        if (nextNode == null) {
            throw new FlowConfigException(SrvRes
                    .getString("Branch go invalid node : @"),
                    new Object[] { runtimeNextNode });
        }

        FlowTransitionConf nextNodeConf = this
                .getTransition(runtimeNextNode);
        if (nextNodeConf == null) {
            throw new FlowConfigException(SrvRes
                    .getString("Did not assign node of branch to this. @"),
                    new Object[] { runtimeNextNode });
        }

        // move the chosen next node from the ignored list to the next list
        Iterator<FlowCtrlNode> itNext = lstIgnoreNodes.iterator();
        // Every node whose name equals the result is moved. For example, with next nodes B and C
        // and a result of "C", the next list becomes [C] and the ignored list becomes [B].
        while (itNext.hasNext()) {
            FlowCtrlNode nextNode1 = itNext.next();
            if (ToolUtilities.compareString(nextNode1.getName(), sResult) == 0) {
                lstNextNodes.add(nextNode1);
                itNext.remove();
            }
        }

    }

    @Override
    public Set<FlowCtrlNode> decideNextNodes(FlowRuntimeContext FRC)
            throws Exception {

        // Clears earlier ignore marks for this node first, so a repeated visit does not keep stale
        // skips.
        FRC.clearIgnoreFlag(this);

        Set<FlowCtrlNode> lstNext = new HashSet<FlowCtrlNode>();

        List<FlowCtrlNode> lstNextNodes = new ArrayList<FlowCtrlNode>();

        List<FlowCtrlNode> lstIgnoredNextNodes = new ArrayList<FlowCtrlNode>();

        executeBranchNodes(FRC, lstNextNodes, lstIgnoredNextNodes);
        ToolUtilities.combineList(lstNext, lstNextNodes);

        // ----- Add ignore next -----------------
        if (lstIgnoredNextNodes != null)
            for (FlowCtrlNode ignoreNext : lstIgnoredNextNodes) {
                FRC.addIgnoreNode(this, ignoreNext);
            }

        return lstNext;
    }

}
