/*
 * Keeps the stored SystemHookMo records in line with the AllHook list and serves them from an
 * in-memory cache keyed by name. On construction it removes unsupported records and creates
 * missing ones from the defaults parsed by SysHookParser. It then fills the cache with clones of
 * what the database holds. Changes go through updateSysHook or importSystemHook, which refresh the
 * cache, and fireReloadCache queues a refresh through a LazyPool.
 */
package com.telrito.dfc.mgr.SystemHook;

import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.model.mgr.MDUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.System.SystemHookMo;

public class SysHookMgr extends BaseMgr
{
	public static final String LOG="SystemHookMgr";
		
	Map<String,SystemHookMo> _mapHooks = new TreeMap<String,SystemHookMo>( );//hook

	//用于初始化钩子
	private SysHookParser _defaultParser = new SysHookParser();
	
	private static SysHookMgr _instance=null;

	/**
	 * If construction throws, the stack trace is printed and the exception is rethrown as a
	 * runtime exception. _instance stays null, so the next call tries again.
	 */
	public static synchronized SysHookMgr getInstance()	{
	  if(_instance==null) {
		 try {
				_instance = new SysHookMgr();
		  } catch (Exception exp) {
			exp.printStackTrace();
			ToolUtilities.throwRuntimeException(exp);
		  }
	  }
	  
	  return _instance;
	}
	
	/**
	 * 系统钩子管理器，创建时初始化默认钩子
	 * @throws Exception 
	 */
	protected SysHookMgr() throws Exception	{  
		initDefaultHooks(false);
	}	
	
	/**
	 * With isForceDeleteAll, every stored hook is deleted and then recreated from the defaults,
	 * which discards edited code. Otherwise only records whose names are outside AllHook are
	 * removed.
	 */
	public synchronized void initDefaultHooks(boolean isForceDeleteAll) throws Exception {
		List<SystemHookMo> existHooks = getAllHookMoFromDB(); 
		
		//删除不支持或者多余的 hook mo
		if( isForceDeleteAll ) {
			for( SystemHookMo old : existHooks ) {
				deleteMo( old.getRDN() );
			}
		}
		
		else {
			for( SystemHookMo mo : existHooks ) {
				if(!AllHook.hasHook( mo.getName() )) {
					ToolUtilities.error("Found unsupported Hook in base, willl delete it : " + mo.getName());
					deleteMo( mo.getRDN() );
				}
			}
		}
		
		//更新
		existHooks = getAllHookMoFromDB();
		
		//主要用于新的Hook 可寻
		Set<String> allHookName  = AllHook.getAllHooks();
		// The list is reread after the deletions, so deleted records are not counted as existing.
		// Each supported name with no stored record is created from its default, while a name with
		// no default is logged and stays missing.
		for( String hook : allHookName ) {
			SystemHookMo existMo = null;
			for( SystemHookMo mo : existHooks ) {
				if( ToolUtilities.isStringEqual( mo.getName(),hook ) ) {
					existMo = mo;
					break;
				}
			}
			
			if( existMo!=null ) {
				continue;
			}
			
			
			SysHook dftHook = _defaultParser.getHook( hook ); 
			if( dftHook!=null ) {
				SystemHookMo newMo = newMoByClass( SystemHookMo.class );
				newMo.setName( hook );
				newMo.setLabel( dftHook.getLabel() );
				newMo.setDesc( dftHook.getDesc() );
				newMo.setSimulator( dftHook.getSimulator() );
				newMo.setCode( dftHook.getCode() );
				
				createMo( newMo );
				continue;
			}

			ToolUtilities.error(LOG, "Can not found default hook config for " + hook);
		}
		
		// The cache is refilled only after all records are created, so getHook sees the new
		// records.
		reloadCache();
	}
	
	public void importSystemHook( List<SystemHookMo> xmlMos ) throws Exception {

		for( SystemHookMo xmlMo : xmlMos ) {
			// Matching uses the cache, so names not already present are skipped silently. Only the
			// code is taken from the imported record.
			SystemHookMo existMo = getHook( xmlMo.getName() );
			if( existMo==null )
				continue;
			
			// Cloning leaves the cached instance unchanged while the update is applied.
			existMo = (SystemHookMo)existMo.clone();
			existMo.setCode( xmlMo.getCode() );
						
			updateSysHook( existMo );
		}
	}
		
	public List<SystemHookMo> getAllHookMoFromDB()	{  
		return (List<SystemHookMo>)(List)getMOList( MDUtil.getClassNameForMo(SystemHookMo.class), null, null, 0,   Integer.MAX_VALUE); 
	} 
	
	protected void reloadCache() {
		List<SystemHookMo> allHooks = getAllHookMoFromDB();
		
		// The database is read outside the lock and the new map is built and swapped in under it.
		// Synchronized readers therefore see either the old map or the complete new one.
		synchronized (this) {
			_mapHooks = new TreeMap<String,SystemHookMo>( );
			
			if(ToolUtilities.isObjectEmpty( allHooks )) {
				return;
			}
			
			for( SystemHookMo mo : allHooks	) {
				_mapHooks.put(mo.getName(),(SystemHookMo)mo.clone() );
			}	
			
		}
	}
	
	/**
	 * Each queued item is only a trigger: its value is ignored, and handle reloads the whole
	 * cache.
	 */
	LazyPool _lazyPool = new LazyPool( 1*1000 ) {
		public void handle(List objects) {
			reloadCache();		
		}
	};
	
	public void fireReloadCache()	{
		_lazyPool.add( "" );
	}
	
	public synchronized SystemHookMo getHook(String sName) {
		return _mapHooks.get( sName );
	}
	
	public synchronized boolean hasHook(String sName) {
		return _mapHooks.containsKey( sName );
	}
	
	//因为MO的克隆比较消耗资源，需要临时用可以使用
	protected synchronized Map<String,SystemHookMo> getAllHooks(){
		// Only the map is copied; the values are the same cached SystemHookMo instances, so
		// changes to them affect the cache.
		return new TreeMap<String,SystemHookMo>( _mapHooks );
	}
	
	public SystemHookMo updateSysHook(SystemHookMo hook) throws Exception {
		// The cache is reloaded from the database right after the update, so getHook returns the
		// new code.
		SystemHookMo newMo = (SystemHookMo)updateMo( hook );
		
		reloadCache();
		
		return newMo;
	}
	
	public SysHook getDefaultHookConf( String hook )
	{
		return _defaultParser.getHook( hook );
	}
}
