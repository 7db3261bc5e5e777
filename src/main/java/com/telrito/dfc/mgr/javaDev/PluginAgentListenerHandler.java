package com.telrito.dfc.mgr.javaDev;

import com.telrito.common.util.ToolUtilities;

import java.util.Vector;

/**
 * The listeners of the plugin agent, called in the order they were added. A failing listener is
 * logged and does not stop the others.
 */
public class PluginAgentListenerHandler {

	final Vector<PluginAgentListener> _listners = new Vector<PluginAgentListener>();

	public void addListner(PluginAgentListener lsnr) {
		if (lsnr != null && !_listners.contains(lsnr))
			_listners.add(lsnr);
	}

	public void removeListner(PluginAgentListener lsnr) {
		_listners.remove(lsnr);
	}

	public Vector<PluginAgentListener> getListners() {
		return _listners;
	}

	public Vector<PluginAgentListener> getListnersCopy() {
		return new Vector<PluginAgentListener>(_listners);
	}

	public void dispatchAfterLoaded(long newTagID) {
		for (PluginAgentListener lsnr : getListnersCopy()) {
			try {
				lsnr.afterPluginLoaded(newTagID);
			} catch (Throwable err) {
				ToolUtilities.error(JPluginAgentMgr.LOG, err);
			}
		}
	}
}
