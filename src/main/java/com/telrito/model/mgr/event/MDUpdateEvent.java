package com.telrito.model.mgr.event;

import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDMgrConn;

/**
 * A model object was (or is about to be) updated; carries the stored state before the update.
 */
public class MDUpdateEvent extends MDDataEvent {
	private static final long serialVersionUID = 1L;

	private final ManagedData originalMO;

	public MDUpdateEvent(ManagedData newMO, ManagedData originalMO, MDMgrConn conn) {
		super(newMO, conn);
		this.originalMO = originalMO;
	}

	public ManagedData getOriginalMO() {
		return originalMO;
	}
}
