package com.telrito.model.versionTrans;

import com.telrito.model.mgr.MDMgrConn;

/**
 * Hooks around the commit of received versions; every hook does nothing by default.
 */
public abstract class VersionActionNotify {

	/** Before the versions are loaded. */
	public void notifyPrepareCommitData(VersionActionInfo info) throws Exception {
	}

	/** After the versions are loaded, before the commit. */
	public void notifyBeforeCommitData(MDMgrConn conn, VersionActionInfo info) throws Exception {
	}

	/** After the commit. */
	public void notifyAfterCommitData(MDMgrConn conn, VersionActionInfo info) throws Exception {
	}

	/** The load or the commit failed. */
	public void notifyFailCommit(MDMgrConn conn, Exception err, VersionActionInfo info) throws Exception {
	}
}
