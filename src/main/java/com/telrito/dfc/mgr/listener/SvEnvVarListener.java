/*
 * When an SV environment variable is deleted, sends SV_ENV_VAR_DELETED with the variable's RDN and
 * then its parent DN. An event with no source object is accepted without notifying, and other
 * event kinds are left to the base listener.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

public class SvEnvVarListener extends DefaultChangeListener {

	static SvEnvVarListener _instance = null;

	public static synchronized SvEnvVarListener getInstance() {
		if (_instance == null)
			_instance = new SvEnvVarListener();
		return _instance;
	}

	@Override
	public boolean notifyDelete(MDDataEvent event) {
		ManagedData mo = event.getSourceMO();
		if (mo == null)
			return true;

		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_ENV_VAR_DELETED, new Object[] { mo.getRDN(), mo.getPDN() });
		return true;
	}

}
