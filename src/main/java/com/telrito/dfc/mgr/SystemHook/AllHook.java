/*
 * Fixed registry of supported system-hook names. SysHookMgr deletes stored hooks whose names are
 * not in this set and creates any that are missing.
 */
package com.telrito.dfc.mgr.SystemHook;

import java.util.Set;
import java.util.TreeSet;

public class AllHook
{
	/**
	 * 当核心对象（数据管道、气泡图、工程授权、项目）状态异常时触发
	 */
	
	public static final String HOOK_OnCoreStatusError				= "OnCoreStatusError";
	public static final String HOOK_OnGetCorePoolIcon				= "OnGetCorePoolIcon";
	
	protected static Set<String> _allHook=  null;


	/**
	 * Built lazily under the class lock on the first call; the same sorted set instance is
	 * returned every time.
	 */
	public static final synchronized  Set<String> getAllHooks()
	{
		if( _allHook==null )
		{
			_allHook = new TreeSet<String>();
			_allHook.add( HOOK_OnCoreStatusError );
			_allHook.add( HOOK_OnGetCorePoolIcon );
		}
		return  _allHook;
	}
	
	public static boolean hasHook( String hook )
	{
		return getAllHooks().contains( hook );
	}
}
