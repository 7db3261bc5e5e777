package com.telrito.dfc.mgr.javaDev;

import com.telrito.common.util.ToolUtilities;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The listeners of the plugin agent, called in the order they were added. A failing listener is
 * logged and does not stop the others. Events are told on one own thread, in the order they
 * came: the listeners call {@code JPluginAgentMgr.getInstance()}, and the first event comes while
 * that instance is still being built, so they must wait for it rather than run inside it.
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

	final ExecutorService _dispatcher = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "Plugin agent listeners");
		t.setDaemon(true);
		return t;
	});

	public void dispatchAfterLoaded(long newTagID) {
		_dispatcher.execute(() -> tellAll(newTagID));
	}

	void tellAll(long newTagID) {
		for (PluginAgentListener lsnr : getListnersCopy()) {
			try {
				lsnr.afterPluginLoaded(newTagID);
			} catch (Throwable err) {
				ToolUtilities.error(JPluginAgentMgr.LOG, err);
			}
		}
	}
}
