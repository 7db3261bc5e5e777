/*
 * Reacts to each create, update or delete of icon objects, once the base listener agrees, by
 * queuing a marker in a LazyPool. The pool's handler fires USER_ICON_CUD_RELOAD_GUI_CACHE with an
 * empty payload.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

import java.util.List;

public class IconMoListener extends DefaultChangeListener {

	public static final String LOG = "SystemHookMoListener";

	static IconMoListener _instance = null;

	public static synchronized IconMoListener getInstance() {
		if (_instance == null)
			_instance = new IconMoListener();
		return _instance;
	}

	@Override
	public boolean notifyCreate(MDDataEvent evt) {
		// Returns false without queuing anything when the base listener rejects the event.
		if (!super.notifyCreate(evt))
			return false;
		fireIconMoChagned();
		return true;

	}

	@Override
	public boolean notifyDelete(MDDataEvent evt) {
		if (!super.notifyDelete(evt))
			return false;
		fireIconMoChagned();
		return true;
	}

	@Override
	public boolean notifyUpdate(MDUpdateEvent evt) {
		if (!super.notifyUpdate(evt))
			return false;
		fireIconMoChagned();
		return true;
	}

	// Collapses bursts of icon changes into a single reload notification
	LazyPool _lazy = new LazyPool("Icon Mo Listener", 500L) {
		// The queued objects are ignored, because what matters is only that something was queued.
		public void handle(List objects) {
			EvtNotifySender.getInstance().fireNotification(AllSrvEvents.USER_ICON_CUD_RELOAD_GUI_CACHE, new Object[] {});
		}
	};

	public void fireIconMoChagned() {
		// The value is a placeholder, and any object would do, since handle never reads it.
		_lazy.add(Integer.valueOf(1));
	}

}
