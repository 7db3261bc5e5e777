package com.telrito.dfc.mgr.javaDev;

/**
 * Java sys plugin 的入口类
 */
public abstract class BaseSysPluginMain
{
	/**
	 * 入口函数，初始化sys plugin
	 */
	public abstract void initSysPlugin();

	/**
	 * Registers with SysPluginMgr, so the mapping applies to sys plugins, not GUI ones.
	 */
	public void registPlugin(Class srcClass,Class pluginClass)
	{
		SysPluginMgr.getInstance().registClassPlugin(srcClass, pluginClass);
	}
}
