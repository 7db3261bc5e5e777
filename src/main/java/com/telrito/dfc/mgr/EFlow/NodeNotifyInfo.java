/*
 * Serializable notice about one node of a flow: its status text, flow and node rdn, command UUID
 * and RPC result. Setting the RPC result also derives the isOK flag, which toString reports.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.common.util.ServerRPC.RpcResult;

import java.io.Serializable;

public class NodeNotifyInfo implements Serializable {
	private static final long serialVersionUID = -1800025826081470180L;
	
	String status;
	String flowRdn;
	String nodeRdn;
	String cmdUUID;
	RpcResult rpcResult;
	
	/**
	 * Routes every field through its setter so that setRpcResult computes isOK; the isOK field
	 * initializer runs before this body, so the value set here is the one kept.
	 */
	public NodeNotifyInfo(String status, String flowRdn, String nodeRdn, String sCmdUUID, RpcResult rpcResult) {
		setStatus(status);
		setFlowRdn(flowRdn);
		setNodeRdn(nodeRdn);
		setCmdUUID(sCmdUUID);
		setRpcResult(rpcResult);
	}
	
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public String getFlowRdn() {
		return flowRdn;
	}
	public void setFlowRdn(String flowRdn) {
		this.flowRdn = flowRdn;
	}
	public String getNodeRdn() {
		return nodeRdn;
	}
	public void setNodeRdn(String nodeRdn) {
		this.nodeRdn = nodeRdn;
	}
	public String getCmdUUID() {
		return cmdUUID;
	}
	public void setCmdUUID(String cmdUUID) {
		this.cmdUUID = cmdUUID;
	}
	public RpcResult getRpcResult() {
		return rpcResult;
	}
	/**
	 * isOK becomes false only when the result object is a Throwable; a null rpcResult, a null
	 * result or any other value gives true.
	 */
	public void setRpcResult(RpcResult rpcResult) {
		this.rpcResult = rpcResult;
		if (rpcResult != null && rpcResult.getResult() != null &&
				rpcResult.getResult() instanceof Throwable) {
			isOK = false;
		} else {
			isOK = true;
		}
	}
	
	private boolean isOK = false;
	public boolean isOK() {
		return isOK;
	}
	
	@Override
	public String toString() {
		return "Flow=" + flowRdn +  ", NodeRdn=" + nodeRdn + ", IsOK=" + isOK() + ", UUID=" + getCmdUUID();
	}
}
