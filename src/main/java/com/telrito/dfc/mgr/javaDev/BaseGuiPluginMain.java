/*
 * Abstract entry point a GUI plugin implements; registPlugin records a source-to-plugin class
 * mapping in GuiPluginMgr.
 */
package com.telrito.dfc.mgr.javaDev;

/**
 * Java Gui plugin 的入口为com.telrito.gui.plugin.main
 */
public abstract class BaseGuiPluginMain
{
	/**
	 * 入口函数，可以在该函数中初始化gui plugin
	 */
	public abstract void initGuiPlugin();

	public void registPlugin(Class srcClass,Class pluginClass)
	{
		GuiPluginMgr.getInstance().registClassPlugin(srcClass, pluginClass);
	}
}
