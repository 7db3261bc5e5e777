/*
 * Poller handed to remote clients: it forwards their terminate, final-context and destroy requests
 * to the job's RPC handle once RmtJobLaunchHost has set it with setRPC. Before that, the
 * forwarding calls are skipped and the two getters return null.
 */
package com.telrito.dfc.mgr.javaDev;

import com.telrito.common.util.ServerRPC.ServerRPCIntf;

import java.rmi.RemoteException;
import java.util.Set;

import org.mvel2.rmtLaunch.RmtLaunchPollerImpl;
import org.mvel2.rmtLaunch.RpcRmtLaunchPollerIntf;

public class RpcLaunchPollerImpl extends RmtLaunchPollerImpl 
implements RpcRmtLaunchPollerIntf { 

	public RpcLaunchPollerImpl() throws RemoteException {
		super();
	}
	
	
	/**
	 * Volatile because the launch thread sets it while client calls read it.
	 */
	volatile ServerRPCIntf _rpc;
	public ServerRPCIntf getRPC() {
		return _rpc;
	}
	public void setRPC(ServerRPCIntf rpc) {
		_rpc = rpc;
	}
	
	@Override
	public void gui_tryTerminate( )throws RemoteException{
		// The flag is set even when no RPC is attached yet.
		_isGuiWantTerminate = true;
		if( _rpc != null) _rpc.terminate();
	}
	
	@Override
	public void gui_tryForceTerminate()throws RemoteException{
		// Unlike gui_tryTerminate, this sets no flag and only forwards the terminate call.
		if( _rpc != null) _rpc.terminate();
	}
	
	@Override
	public Object gui_getFinalRC(String key) throws RemoteException {
		if( _rpc != null) return _rpc.gui_getFinalRC(key);
		return null;
	}
	
	public Set<String> gui_getFinalRcKeys() throws RemoteException {
		if( _rpc != null ) return _rpc.gui_getFinalRcKeys();
		return null;
	}
	
	@Override
	public void gui_destroyRpc(boolean force) throws RemoteException {
		if ( _rpc != null ) _rpc.destroyThis(force);
	}
}
