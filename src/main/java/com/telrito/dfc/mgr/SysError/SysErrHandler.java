/*
 * Wraps one configured error-handling script. The constructor compiles the code text through
 * getCompiledBin. handleError then runs that compiled form with the error batch bound under the
 * error-list parameter name.
 */
package com.telrito.dfc.mgr.SysError;

import com.telrito.dfc.mgr.etl.LvLJava;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.mvel2.ParserContext;

//错误处理器
public class SysErrHandler
{
	String _type 	= "";
	String _code		= "";
	
	Object    _bin 				= null;
	
	public SysErrHandler( String sType,String sCode )
	{
		_type =  sType;
		_code 	=  sCode;
		getCompiledBin();
	}
	
	public String getType()	{	return _type;}
	public String getCode()	{	return _code;	}
	
	/**
	 * Compiles on the first call and caches the result in _bin. Because the method is
	 * synchronized, concurrent first calls compile only once.
	 */
	public synchronized Object getCompiledBin() 
	{
		if(_bin != null )
			return _bin;
		
		_bin =  LvLJava.compileExpression_WithoutOptimize(getCode(), new ParserContext());  
		return _bin;
	}
	
	//执行处理代码
	public void handleError(List<SystemError> lstError)
	{
		// Scripts reach the batch through this one entry, named by SysErrConst.PARAM_ERROR_LIST.
		Map<String,Object> params=new TreeMap<String,Object>();
		
		params.put( SysErrConst.PARAM_ERROR_LIST, lstError );
		
		LvLJava.executeExpression( getCompiledBin(), params );
	}
}
