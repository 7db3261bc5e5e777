/*
 * Collects reported runtime errors and passes them in batches to the OnCoreStatusError system
 * hook. reportError filters errors by type and queues the matching ones in a LazyPool. That pool
 * later calls handle with the collected list, which runs the hook's compiled script with the list
 * as its parameter. The singleton's constructor also loads the error-handler configuration through
 * SysErrParser.
 */
package com.telrito.dfc.mgr.SysError;

import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.SystemHook.AllHook;
import com.telrito.dfc.mgr.SystemHook.SysHookMgr;
import com.telrito.dfc.mgr.etl.LvLJava;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.System.SystemHookMo;

/**系统运行时异常的收集，并交由系统钩子批量处理
*/
public class SysErrMgr {
	public static final String LOG="SysErrMgr";
	
	class HandlerPool extends LazyPool<SystemError>
	{
		String _sType = null;
		
		public HandlerPool(String sType)
		{
			super(5000);
			_sType = sType;
		}
		public void handle(List<SystemError> objects) 
		{
			// An empty batch does nothing, so the hook lookup and the script run are skipped.
			if(ToolUtilities.isObjectEmpty(objects))
				return;
			
			try
			{
				// The hook is fetched again for each batch, so hook code reloaded into SysHookMgr
				// applies to the next batch. If the hook is absent, the null dereference below is
				// caught with every other failure.
				SystemHookMo hook = SysHookMgr.getInstance().getHook( AllHook.HOOK_OnCoreStatusError );
				Map<String,Object> params=new TreeMap<String,Object>();
				
				params.put( SysErrConst.PARAM_ERROR_LIST, objects );
				
				LvLJava.executeExpression( hook.getCompiledBin(), params );
			}
			catch( Throwable err )
			{
				// Any failure is logged and the batch is dropped; it is not queued again.
				ToolUtilities.error(LOG, err);
				return;
			}
		}
	}
	
	HandlerPool _pool_CoreError = new HandlerPool( SysErrConst.TYPE_CORE_NODE_ERROR );
	
	private static SysErrMgr _instance=null;

	public static synchronized SysErrMgr getInstance()	{
	  if(_instance==null)
		 _instance = new SysErrMgr();
	  
	  return _instance;
	}	
	
	protected SysErrMgr()	{ SysErrParser.getInstance(); }
	
	//************************************ 错误上报机制 *****************************************/
	//报告系统异常，暂时只接受报告系统核心对象异常
	public void reportError( SystemError sysError )
	{
		if( sysError == null )
			return;
				
		// Errors of any other type, or with no type set, are discarded without logging.
		if( ToolUtilities.isStringEqual( sysError.getType() , SysErrConst.TYPE_CORE_NODE_ERROR ) )
			_pool_CoreError.add( sysError );
			
	}	
}
