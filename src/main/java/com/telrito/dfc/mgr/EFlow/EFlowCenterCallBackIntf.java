/*
 * Declares an RMI callback (java.rmi.Remote) for querying a flow's node graph. Most queries take a
 * flow RDN plus node RDNs, and the results are plain sets, maps or a DCoreRelationCache that can
 * travel back to the caller. ping declares only RemoteException, as does fireTriggerMirrorNodes,
 * which works on node RDNs alone.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.dfc.mgr.DCoreRelationCache;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface EFlowCenterCallBackIntf extends Remote {
	/**
	 * Declares only RemoteException, so callers can use it as a cheap reachability check.
	 */
	public void ping() throws RemoteException;
	public Set<ENodeRunInfo> unsafe_getEFlowNodeRunInfo(String flowRdn, Collection<String> nodeRdns) throws Exception;
	public Set<ENodeRunInfo> unsafe_queryEFlowNextRunnableNodes(String flowRdn, Set<String> srcNodeRdns) throws Exception;
	/**
	 * Returns a relation cache built from the given source nodes, unlike the sibling queries that
	 * return flat RDN sets.
	 */
	public DCoreRelationCache unsafe_queryEFlowNextLayer(String flowRdn, Collection<String> srcNodeRdn) throws Exception;
	public Set<String> unsafe_queryEFlowLastLayer(String flowRdn, String nodeRdn) throws Exception;
	public Set<String> unsafe_getAllNodes(String flowRdn) throws Exception;
	public Map<String, String> unsafe_getAllNodeQueues(String flowRdn) throws Exception;
	public int unsafe_getTotalCount(String flowRdn) throws Exception;
	public boolean unsafe_isNodeExist(String flowRdn,String nodeRdn) throws Exception;

	public void fireTriggerMirrorNodes(Set<String> nodeRdns) throws RemoteException;
	
	public Map<String, String> unsafe_queryBranchNodeMap(String flowRdn, String psmGuid, Set<String> branchRdns) throws Exception;
}
