/*
 * Reloads the system hook cache whenever a watched object is created, deleted or updated, after
 * first letting the base listener decide. If the base handler returns false, false is passed on
 * and no reload happens.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.dfc.mgr.SystemHook.SysHookMgr;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

public class SystemHookMoListener extends DefaultChangeListener {
	public static final String LOG = "SystemHookMoListener";

	static SystemHookMoListener _instance = null;

	public static synchronized SystemHookMoListener getInstance() {
		if (_instance == null) {
			_instance = new SystemHookMoListener();
		}
		return _instance;
	}

	@Override
	public boolean notifyCreate(MDDataEvent evt) {
		// The base result gates the reload, so a rejection by DefaultChangeListener also
		// suppresses the cache refresh.
		if (!super.notifyCreate(evt)) {
			return false;
		}
		// The reload is requested on every accepted change, regardless of which object changed.
		SysHookMgr.getInstance().fireReloadCache();// Reload cache
		return true;
	}

	@Override
	public boolean notifyDelete(MDDataEvent evt) {
		if (!super.notifyDelete(evt)) {
			return false;
		}
		SysHookMgr.getInstance().fireReloadCache();// Reload cache
		return true;
	}

	@Override
	public boolean notifyUpdate(MDUpdateEvent evt) {
		if (!super.notifyUpdate(evt)) {
			return false;
		}
		SysHookMgr.getInstance().fireReloadCache();// Reload cache
		return true;
	}

}
