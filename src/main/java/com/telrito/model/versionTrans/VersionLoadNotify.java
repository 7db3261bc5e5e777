package com.telrito.model.versionTrans;

import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDMgrConn;

/**
 * Hears each object change applied while received versions are loaded, before it is stored.
 */
public interface VersionLoadNotify {

	void notifyBeforeCreatedData(MDMgrConn conn, ManagedData mo, String distName, String user) throws Exception;

	void notifyBeforeUpdatedData(MDMgrConn conn, ManagedData mo, String distName, String orginalDistName,
			String user) throws Exception;

	void notifyBeforeDeletedData(MDMgrConn conn, ManagedData mo, String orginalDistName, String user)
			throws Exception;
}
