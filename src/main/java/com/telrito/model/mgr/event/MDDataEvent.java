package com.telrito.model.mgr.event;

import java.io.Serializable;

import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDMgrConn;

/**
 * A model object was (or is about to be) created or deleted through a connection.
 */
public class MDDataEvent implements Serializable {
	private static final long serialVersionUID = 1L;

	private final ManagedData sourceMO;
	private final transient MDMgrConn conn;

	public MDDataEvent(ManagedData sourceMO, MDMgrConn conn) {
		this.sourceMO = sourceMO;
		this.conn = conn;
	}

	/** The object concerned (for an update: its new state). */
	public ManagedData getSourceMO() {
		return sourceMO;
	}

	/** The connection that made the change. */
	public MDMgrConn getMoMgrConnection() {
		return conn;
	}
}
