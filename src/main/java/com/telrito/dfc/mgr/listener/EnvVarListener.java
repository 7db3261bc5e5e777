/*
 * When an environment variable is deleted, looks up its parent through the event's connection and
 * sends ENV_VAR_DELETED with the variable's RDN, parent DN and name, then the parent's name.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

public class EnvVarListener extends DefaultChangeListener {
	static EnvVarListener _instance = null;

	public static synchronized EnvVarListener getInstance() {
		if (_instance == null)
			_instance = new EnvVarListener();
		return _instance;
	}

	@Override
	public boolean notifyDelete(MDDataEvent event) {
		ManagedData mo = event.getSourceMO();
		if (mo == null)
			return true;
		ManagedData pMo = null;
		// A failed parent lookup is only printed, so the notification still goes out with a null
		// parent name.
		try {
			pMo = event.getMoMgrConnection().getMO(mo.getPDN());
		} catch (McException exp) {
			exp.printStackTrace();
		}
		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.ENV_VAR_DELETED, new Object[] { mo.getRDN(), mo.getPDN(), mo.getName(), pMo == null ? null : pMo.getName() });
		return true;
	}
}
