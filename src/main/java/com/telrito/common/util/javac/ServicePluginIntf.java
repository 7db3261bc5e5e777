package com.telrito.common.util.javac;

/** Marks a service plugin that {@link ClassFactory#getServicePlugin} hands out, one per class. */
public interface ServicePluginIntf {

	void startService();

	/** Releases what the plugin holds; called when the plugins are reloaded. */
	void destroyService();
}
