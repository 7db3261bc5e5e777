/*
 * Wraps one flow's in-memory status table. Each instance captures the flow's RDN, and for a branch
 * flow its main flow's RDN, when it is constructed. It then forwards queries, counts, updates and
 * deletes to the static EFlowMemDbUtil methods, passing that RDN as the first argument. Callers
 * can hold one EFlowMemDB per flow and never pass the RDN themselves, except for updateQueue,
 * which takes the flow RDN as a parameter. The two status-writing paths add failure handling: the
 * error is logged as fatal, reported to EFlowPlugin, and handed to ToolUtilities.throwException.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.TriplePair;
import com.telrito.model.inf.sort.OrderByPair;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import modeldef.com.telrito.dfc.EFlow.EFlowBranchMo;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;

/**
 * <pre>
 * MemDB
 * Every eflow have a transient table in memory
 * </pre>
 *
 */
public class EFlowMemDB {
    /**
     * Fixed at construction; this is the flow key that the delegating methods below pass to
     * EFlowMemDbUtil.
     */
    String _flowRdn;
    boolean _isBranch;
    /**
     * Set only when the flow is an EFlowBranchMo, and null for ordinary flows.
     */
    String _branchMainFlow;
    
    public static final String LOG = "EFlow Mem DB";
    
    /**
     * Reads the RDN and branch data once, so a later setRDN on the EFlowMo does not change the key
     * this instance uses.
     */
    public EFlowMemDB(EFlowMo flow) {
        _flowRdn = flow.getRDN();
        _isBranch = flow instanceof EFlowBranchMo;
        if(_isBranch) {
            _branchMainFlow = ((EFlowBranchMo) flow).getMainFlow();
        }
    }
    
    public String getFlowRdn() {
        return _flowRdn;
    }

    public boolean isBranch() {
        return _isBranch;
    }

    public String getBranchMainFlow() {
        return _branchMainFlow;
    }


    public void dropMemTable() throws Exception {
    	EFlowMemDbUtil.dropMemTable(getFlowRdn());
    }

    public Set<String> queryOnTimePendingNode(long stdTime) throws SQLException {
    	return EFlowMemDbUtil.queryOnTimePendingNode(getFlowRdn(), stdTime);
    }

    public Set<String> tryAllocateFreeResource(Map<String, Integer> freeRes) throws SQLException {
    	return EFlowMemDbUtil.tryAllocateFreeResource(getFlowRdn(), freeRes);
    }

    public List<TriplePair<String, String, Integer>> queryNodesWithQueuePriority(int... cmbStatus)
            throws SQLException {
    	return EFlowMemDbUtil.queryNodesWithQueuePriority(getFlowRdn(), cmbStatus);
    }

    public Set<String> queryNodes(Collection<String> nodeFilter, int... cmbStatus) throws SQLException {
    	return EFlowMemDbUtil.queryNodes(getFlowRdn(), nodeFilter, cmbStatus);
    }

    public Set<String> queryNodes(int... cmbStatus) throws SQLException {
    	return EFlowMemDbUtil.queryNodes(getFlowRdn(), cmbStatus);
    }

    public int queryStatus(String nodeRdn) throws Exception {
    	return EFlowMemDbUtil.queryStatus(getFlowRdn(), nodeRdn);
    }

    public StatusRow queryStatusRow(String nodeRdn) throws Exception {
    	return EFlowMemDbUtil.queryStatusRow(getFlowRdn(), nodeRdn);
    }

    public Map<String, StatusRow> queryStatusRows(Collection<String> nodeRdns) throws Exception {
    	return EFlowMemDbUtil.queryStatusRows(getFlowRdn(), nodeRdns);
    }

    public EFlowStastic queryStastic(long total) throws SQLException {
    	return EFlowMemDbUtil.queryStastic(getFlowRdn(), total);
    }

    public EFlowStastic queryStastic(String queueRdn, long total) throws SQLException {
    	return EFlowMemDbUtil.queryStastic(getFlowRdn(), queueRdn, total);
    }

    public long queryCount(int... cmbStatus) {
    	return EFlowMemDbUtil.queryCount(getFlowRdn(), cmbStatus);
    }

    public long queryCount(String queueRdn, int... cmbStatus) {
    	return EFlowMemDbUtil.queryCount(getFlowRdn(), queueRdn, cmbStatus);
    }

    /**
     * save status row without its queue
     */
    public void saveNodeStatus(StatusRow newRow) throws Exception {
        saveNodeStatus(newRow, false);
    }

    /**
     * save status row, optionally with its queue
     */
    public void saveNodeStatus(StatusRow newRow, boolean saveQueue) throws Exception {
        // A branch flow passes its main flow RDN as the second argument, and an ordinary flow
        // passes null, so the util receives a main flow only for branches.
        try {
            if(isBranch()) {
            	EFlowMemDbUtil.saveNodeStatus(getFlowRdn(), getBranchMainFlow(), newRow, saveQueue);
            } else {
            	EFlowMemDbUtil.saveNodeStatus(getFlowRdn(), null, newRow, saveQueue);
            }
        } catch(Throwable err) {
            ToolUtilities.fatal(LOG, "Failed to save status, Flow=" + getFlowRdn() + ", Row=" + newRow, err);
            EFlowPlugin.getPlugin().failedSaveNodeStatus2Mem(getFlowRdn(), newRow, saveQueue, err);
            ToolUtilities.throwException(err);
        }
    }

    /**
     * import StatusRow
     */
    public void importNodeStatus(StatusRow newRow, boolean saveHistory) throws Exception {
        try {
        	// Imports always target this flow's own RDN with no main-flow argument, even for
        	// branch flows. They pass false as the third argument and forward saveHistory
        	// unchanged.
        	EFlowMemDbUtil.importNodeStatus(getFlowRdn(), newRow, false, saveHistory);
        } catch(Throwable err) {
            ToolUtilities.fatal(LOG, "Failed to import status, Flow=" + getFlowRdn() + ", Row=" + newRow, err);
            // Reported with saveQueue set to false, matching the false passed to importNodeStatus
            // above.
            EFlowPlugin.getPlugin().failedSaveNodeStatus2Mem(getFlowRdn(), newRow, false, err);
            ToolUtilities.throwException(err);
        }
    }
    
    public List<Long> queryIDs(OrderByPair order, int... cmbStatus) throws SQLException {
        return EFlowMemDbUtil.queryIDs(getFlowRdn(), order, cmbStatus);
    }

    public List<Long> queryIDs_NotIn(OrderByPair order, int... cmbStatus) throws SQLException {
        return EFlowMemDbUtil.queryIDs_NotIn(getFlowRdn(), order, cmbStatus);
    }
    
    /**
     * Unlike the other delegates, this uses the flowRdn argument instead of this instance's RDN,
     * so the caller chooses which flow's rows are updated.
     */
    public void updateQueue(String flowRdn, String newQueue, Collection<String> nodeRdn) throws SQLException {
    	EFlowMemDbUtil.updateQueue(flowRdn, newQueue, nodeRdn);
    }

    public void updatePriority(int priority, Collection<String> nodeRdn) throws SQLException {
    	EFlowMemDbUtil.updatePriority(getFlowRdn(), priority, nodeRdn);
    }


    /**
     * Protected, so only subclasses and classes in this package get the util's String-to-Integer
     * status map for this flow.
     */
    protected Map<String, Integer> queryAllStatus() throws SQLException {
    	return EFlowMemDbUtil.queryAllStatus(getFlowRdn());
    }

    public void deleteRows(Collection<String> nodes) throws SQLException {
    	EFlowMemDbUtil.deleteRows(getFlowRdn(), nodes);
    }
}
