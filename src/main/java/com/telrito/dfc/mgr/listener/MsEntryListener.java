/*
 * Forwards creation, deletion and update of microservice registry entries to the MsCenterMgr
 * singleton in the after phases of the change. Each handler first asks the base listener and
 * returns false if it refuses, and then null or non-MsRegEntry sources are accepted without
 * action. Exceptions from the manager are not caught, so they leave the handler, which declares
 * throws Exception.
 */
package com.telrito.dfc.mgr.listener;

import com.telrito.dfc.microService.MsCenterMgr;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.MDUpdateEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

import modeldef.com.telrito.ms.MsRegEntry;

public class MsEntryListener extends DefaultChangeListener {

	public static final String LOG = "MsEntryListener";

	static MsEntryListener _instance = null;

	/**
	 * Creates the shared instance lazily on the first call, under the class lock.
	 */
	public static synchronized MsEntryListener getInstance() {
		if (_instance == null)
			_instance = new MsEntryListener();
		return _instance;
	}

	protected MsEntryListener() {
	};

	@Override
	public boolean afterCreate(MDDataEvent evt) throws Exception {
		if (!super.afterCreate(evt))
			return false;
		if (evt.getSourceMO() == null || !(evt.getSourceMO() instanceof MsRegEntry))
			return true;

		MsRegEntry entry = (MsRegEntry) evt.getSourceMO();
		MsCenterMgr.getInstance().OnEvtEntryCreated(entry);
		return true;
	}

	@Override
	public boolean afterDelete(MDDataEvent evt) throws Exception {
		if (!super.afterDelete(evt))
			return false;
		if (evt.getSourceMO() == null || !(evt.getSourceMO() instanceof MsRegEntry))
			return true;

		MsRegEntry entry = (MsRegEntry) evt.getSourceMO();
		MsCenterMgr.getInstance().OnEvtEntryDeleted(entry);
		return true;
	}

	@Override
	public boolean afterUpdate(MDUpdateEvent evt) throws Exception {
		if (!super.afterUpdate(evt))
			return false;
		if (evt.getSourceMO() == null || !(evt.getSourceMO() instanceof MsRegEntry))
			return true;

		// OnEvtEntryModified takes the new entry first and the pre-update copy from getOriginalMO
		// second.
		MsRegEntry org = (MsRegEntry) evt.getOriginalMO();
		MsRegEntry entry = (MsRegEntry) evt.getSourceMO();
		MsCenterMgr.getInstance().OnEvtEntryModified(entry, org);
		return true;
	}

}
