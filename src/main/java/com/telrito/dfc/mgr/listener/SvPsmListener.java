/*
 * Turns every create, delete or update event it receives into an SV PSM notification. Each
 * notification carries the object's RDN, its parent DN and its model RDN, in that order. A null
 * source object is skipped silently. There is no singleton accessor, so each registration needs
 * its own instance.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

/**
 * This listener gives 'SV_PSM_DELETED', 'SV_PSM_ADDED' and 'SV_PSM_MODIFIED'
 * notifies on delete, create and update
 */
public class SvPsmListener extends DefaultChangeListener {

	@Override
	public boolean notifyDelete(MDDataEvent event) {
		ManagedData mo = event.getSourceMO();
		if (mo == null) {
			return true;
		}
		// The payload order (RDN, parent DN, model RDN) is what receivers index into. The cast
		// means the source must be an MDBase, or a ClassCastException is thrown.
		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_PSM_DELETED,
				new Object[] { mo.getRDN(), mo.getPDN(), ((MDBase) mo).getModelRDN() });
		return true;
	}

	@Override
	public boolean notifyCreate(MDDataEvent event) {
		ManagedData mo = event.getSourceMO();
		if (mo == null) {
			return true;
		}
		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_PSM_ADDED,
				new Object[] { mo.getRDN(), mo.getPDN(), ((MDBase) mo).getModelRDN() });
		return true;
	}

	@Override
	public boolean notifyUpdate(MDUpdateEvent event) {
		ManagedData mo = event.getSourceMO();
		if (mo == null) {
			return true;
		}
		// Updates send the same payload as create and delete, built from the new object only; the
		// original object is not included.
		EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_PSM_MODIFIED,
				new Object[] { mo.getRDN(), mo.getPDN(), ((MDBase) mo).getModelRDN() });
		return true;
	}

}
