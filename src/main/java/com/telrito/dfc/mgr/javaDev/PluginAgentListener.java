package com.telrito.dfc.mgr.javaDev;

/**
 * Told each time a new plugin version has been loaded.
 */
public interface PluginAgentListener {

	void afterPluginLoaded(long newTagID);
}
