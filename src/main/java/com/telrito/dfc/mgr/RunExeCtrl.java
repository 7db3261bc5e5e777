/*
 * Holds the RpcContainer of a running execution so that the execution can be reached to stop it.
 */
package com.telrito.dfc.mgr;

import com.telrito.dfc.mgr.etl.RpcContainer;

/**
 * ExecuteCtrl 运行时的执行对象动态控制器,用于主动停止控制
 */
public class RunExeCtrl {

	public RpcContainer _rpc;

	public RunExeCtrl(RpcContainer rpc) {
		_rpc = rpc;
	}

	public RpcContainer getRpc() {
		return _rpc;
	}

}
