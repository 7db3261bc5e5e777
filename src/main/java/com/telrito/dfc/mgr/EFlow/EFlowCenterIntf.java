/*
 * Declares the RMI interface (java.rmi.Remote) of a central service that runs flows and tracks
 * their nodes. Its groups of calls cover enabling the service and rebuilding its memory database,
 * starting, terminating and switching flows or nodes, querying node status rows and statistics,
 * and changing queues and priorities. Model changes are pushed in through the Notify_ methods, and
 * run history is handled by importHistory and dropHistoryTable. Apart from the service-wide calls
 * and the queue notifications, every call names its target by a flow RDN or a flow model object.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.common.util.TimeoutException;
import com.telrito.model.inf.sort.OrderByPair;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.EFlow.EFlowQueue;
import modeldef.com.telrito.dfc.physical.DBDatasource;

public interface EFlowCenterIntf extends Remote {

	public void setEnable(boolean blEnable) throws RemoteException;

	public boolean isEnable() throws RemoteException;

	public void rebuildMemDB(String pwd) throws Exception;

	public DBDatasource getDs() throws RemoteException;

	/**
	 * Two overloads exist; the second also takes a flag that controls whether stored database
	 * state is overwritten when the flow starts.
	 */
	public void tryStartFlow(EFlowMo eFlow) throws Exception;

	public void tryStartFlow(EFlowMo eFlow, boolean overwriteDB) throws Exception;

	public void fireStartFlow(EFlowMo flow) throws RemoteException;

	public void tryStartRunNode(String flowRdn, Collection<String> nodeRdns) throws Exception;

	/**
	 * extTimeOut bounds how long termination may take; terminateNodes takes the same bound for a
	 * subset of nodes.
	 */
	public void terminateFlow(EFlowMo flowMo, long extTimeOut) throws Exception;

	public void terminateNodes(String flowRdn, Collection<String> nodeRdns, long extTimeOut) throws Exception;

	public void switchFlow(String flowRdn, EFlowSwitchInfo switchInfo) throws Exception;

	public void resetFlowStatus(String flowRdn) throws Exception;

	/**
	 * The caller supplies the expected task count, which the service compares against its own
	 * records.
	 */
	public boolean isFlowFinished(String flowRdn, int totalTask) throws Exception;

	public boolean isFlowSwitching(String flowRdn) throws RemoteException;

	public boolean isFlowTerminating(String flowRdn) throws RemoteException;

	public String getTrace(String flowRdn, String nodeRdn) throws Exception;

	public ServerRPCIntf getRpc(String serverApplicationName) throws RemoteException;


	public boolean isRunInEngine(String flowRdn, String nodeRdn) throws RemoteException;

	public boolean isNodeRunning(String flowRdn, String nodeRdn, String sQueue) throws Exception;

	public long getFlowOptime(String flowRdn) throws RemoteException;

	public long getFlowAppOptime(String flowRdn) throws RemoteException;

	/**
	 * The overload with pathName narrows the statistics; both take a timeout.
	 */
	public EFlowStastic queryStastic(String flowRdn, int timeout) throws Exception;

	public EFlowStastic queryStastic(String flowRdn, String pathName, int timeout) throws Exception;

	/**
	 * The targetTypes varargs list status codes; the _NotIn variant returns nodes whose status is
	 * outside that list, and both sort by orderby.
	 */
	public List<Long> queryNodeByStatus(String flowRdn, OrderByPair orderby, int... targetTypes) throws Exception;

	public List<Long> queryNodeByStatus_NotIn(String flowRdn, OrderByPair orderby, int... targetTypes) throws Exception;

	/**
	 * Result maps are keyed by node RDN.
	 */
	public Map<String, StatusRow> queryStatusRows(String flowRdn, Collection<String> nodeRdns) throws Exception;

	public StatusRow queryStatusRow(String flowRdn, String nodeRdn) throws Exception;

	public Map<String, Integer> queryStatus(String flowRdn, Collection<String> nodeRdns) throws Exception;

	public Map<String, Integer> queryAllStatus(String flowRdn) throws Exception;

	public void updateQueue(String flowRdn, String queueName, Collection<String> nodeRdns) throws Exception;

	public void updatePriority(String flowRdn, int priority, Collection<String> nodeRdns) throws Exception;

	public void resetAllNodes(String flowRdn, String queueName, boolean clearLog) throws Exception;

	public void resetNode(String flowRdn, Collection<String> nodeRdns, String queueName) throws Exception;

	public void suspendNodes(String flowRdn, Collection<String> nodeRdns, String queueName) throws Exception;

	public void ignoreNode(String flowRdn, String nodeRdn, String queueName) throws Exception;

	/**
	 * The force flag lets an imported row be applied even when the stored status would otherwise
	 * take precedence.
	 */
	public void importNodeStatus(String flowRdn, StatusRow row, boolean force) throws Exception;

	public void Notify_EFlowCreated(EFlowMo eflowMo) throws RemoteException;

	/**
	 * dropHistoryRecord selects whether the removed flow's history is deleted as well.
	 */
	public void Notify_EFlowRemoved(EFlowMo eflow, boolean dropHistoryRecord) throws RemoteException;

	public void Notify_EFlowChanged(EFlowMo eflow) throws RemoteException;

	public void Notify_QueueChanged(EFlowQueue queue) throws RemoteException;

	public void Notify_QueueCreated(EFlowQueue queue) throws RemoteException;

	public void Notify_QueueRemoved(EFlowQueue queue) throws RemoteException;
	

	/**
	 * Nodes are identified here by PSM job GUIDs rather than node RDNs.
	 */
	public void Notify_NodeDeleted(String flowRdn, List<String> strPsmJobGuids) throws Exception;


	/**
	 * Besides RemoteException it can fail with TimeoutException, which suggests it waits for a
	 * lock or resource.
	 */
	public void importHistory(String flowRdn, HistoryRow historyRow) throws RemoteException, TimeoutException;

	public void dropHistoryTable(String flowRdn) throws Exception;

}
