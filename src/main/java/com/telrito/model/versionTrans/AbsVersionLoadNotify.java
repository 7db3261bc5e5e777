/*
 * Base for a chain of VersionLoadNotify hooks. Each before-create, before-update and before-delete
 * hook passes its own arguments to the notify set with setNext. A subclass that overrides a hook
 * must call super to keep the chain going.
 */
package com.telrito.model.versionTrans;

import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDMgrConn;

/**
 * A VersionLoadNotify in a chain: each hook passes the change on to the next notify.
 */
public abstract class AbsVersionLoadNotify implements VersionLoadNotify {
	/**
	 * Null ends the chain, so the hooks of a notify with no next do nothing here.
	 */
	private VersionLoadNotify next = null;

	public void setNext(VersionLoadNotify next) {
		this.next = next;
	}

	public VersionLoadNotify getNext() {
		return next;
	}

	@Override
	public void notifyBeforeCreatedData(MDMgrConn conn, ManagedData mo, String distName, String user)
			throws Exception {
		if (next != null) {
			next.notifyBeforeCreatedData(conn, mo, distName, user);
		}
	}

	@Override
	public void notifyBeforeUpdatedData(MDMgrConn conn, ManagedData mo, String distName, String orginalDistName,
			String user) throws Exception {
		if (next != null) {
			next.notifyBeforeUpdatedData(conn, mo, distName, orginalDistName, user);
		}
	}

	@Override
	public void notifyBeforeDeletedData(MDMgrConn conn, ManagedData mo, String orginalDistName, String user)
			throws Exception {
		if (next != null) {
			next.notifyBeforeDeletedData(conn, mo, orginalDistName, user);
		}
	}
}
