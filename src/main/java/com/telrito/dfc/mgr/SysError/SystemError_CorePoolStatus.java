/*
 * Describes a core pool node status failure that arises while a flow runs. It captures the node
 * before and after as DCorePool, along with the flow's name, RDN, operation time and the exception
 * that triggered it. Status values are computed on demand from those nodes at the flow's operation
 * time, and toString joins them into one log line.
 */
package com.telrito.dfc.mgr.SysError;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.model.exception.McValidationException;

import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

//Core元模型（ 工程授权 、项目、多气泡图、数据管道 ）组合状态异常
public class SystemError_CorePoolStatus extends SystemError
{
	DCorePool _orgNode;
	DCorePool _node;
	
	String   _flowName;
	String  _flowRDN;
	long    _flowOptime;
	
	Throwable _exception;
	
	public SystemError_CorePoolStatus( DCoreBase orgMo,DCoreBase mo,DCoreRoot flow,Throwable err )
	{
		setType( SysErrConst.TYPE_CORE_NODE_ERROR );
		
		// An argument that is null or not a DCorePool leaves its field null, which later makes the
		// matching status getter return -1.
		if(orgMo!=null && orgMo instanceof DCorePool) 
			_orgNode = (DCorePool)orgMo;
		
		if(mo!=null && mo instanceof DCorePool) 
			_node = (DCorePool)mo;
		
		// flow must be non-null, since both constructors dereference it without a check.
		_flowName    	= flow.getName();
		_flowRDN  		= flow.getRDN();
		_flowOptime		= flow.getOpTimeMill();
		
		_exception = err;
	}
	
	public SystemError_CorePoolStatus( DCoreCacheNode currNode,DCoreRoot flow, Throwable err ) 
	{
		setType( SysErrConst.TYPE_CORE_NODE_ERROR );
		
		try
		{
			// In this constructor the original and the new node are the same object built from the
			// cache node, so both status getters report the same value.
			DCoreBase coMo = currNode.createMo();
			if( coMo!=null && coMo instanceof DCorePool )
			{
				_node 		= (DCorePool)coMo;
				_orgNode 	= (DCorePool)coMo;
			}
			
		}
		catch( McValidationException e )
		{
			// A validation failure is logged and both node fields stay null; the flow fields and
			// the exception are still filled in.
			ToolUtilities.fatal("SystemError_CorePoolStatus", e);
		}
		
		_flowName    	= flow.getName();
		_flowRDN  		= flow.getRDN();
		_flowOptime		= flow.getOpTimeMill();
		_exception = err;
	}

	public DCorePool getOrignalNode() 		{	return _orgNode;	}
	public DCorePool getNode()				{	return _node;	}
	 	
	public String getFlowName() 				{	return _flowName;	}  
	public String getFlowRDN() 				{	return _flowRDN;	} 
	
	public long getFlowOptime() 			{	return _flowOptime; 	}
	
	/**
	 * Returns -1 when no node was captured; otherwise it returns the combined status at the flow's
	 * operation time.
	 */
	public int getNewStatus()			 	
	{
		if( getNode()==null )
			return -1;
		
		return  DCorePeriodic.calculateCombinStatus( getNode(),getFlowOptime() );
	}
	public int getOrignalStatus() 
	{
		if( getOrignalNode()==null )
			return -1;
		
		return  DCorePeriodic.calculateCombinStatus( getOrignalNode(),getFlowOptime() );
	}
	public Throwable getException() 			{	return _exception;	}
	
	/**
	 * Prefers the new node's name, then falls back to the original node's name, then to "Unknown".
	 */
	public String getNodeName()
	{
		if( getNode() != null )
			return getNode().getName();

		if( getOrignalNode() != null )
			return getOrignalNode().getName();
		
		return "Unknown";
	}
	public String toString()
	{
		// With no captured node, the name prints as "Unknown" and both statuses print as -1, each
		// followed by its description in parentheses. A null exception prints an empty Exception=
		// value.
		int iNewStatus = getNewStatus();
		int iOrgStatus = getOrignalStatus();
	
		return 	getNodeName()
				+ ", NewStatus=" +iNewStatus +"("+ DCoreBase.getStatusDesc(iNewStatus ) 	+ ")"
				+ ", OrignalStatus=" +iOrgStatus +"("+ DCoreBase.getStatusDesc(iOrgStatus ) 	+ ")"
				+ ", Flow="+getFlowName()
				+ ", OpTime=" +ToolUtilities.time2String( getFlowOptime() )
				+ ", Exception=" + ( getException() ==null?"":getException().getMessage() )
		;
	}
}
