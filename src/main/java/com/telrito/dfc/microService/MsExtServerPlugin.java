package com.telrito.dfc.microService;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassFactory;
import com.telrito.common.util.javac.ServicePluginIntf;
import com.telrito.ms.intf.MsExternalServerIntf;
import com.telrito.nio.crpc.CRpcAdapter;

import java.util.concurrent.locks.ReentrantLock;

public class MsExtServerPlugin implements ServicePluginIntf {

	public static final String LOG = "MsExtServerPlugin";

	/**
	 * Cached proxy; while non-null, getIntf returns it without reconnecting.
	 */
	MsExternalServerIntf _intf;
	/**
	 * Adapter that owns the current connection; it is kept after destroyService so the next
	 * connect can close it.
	 */
	CRpcAdapter _adp;

	ReentrantLock _lockIntf = new ReentrantLock();

	public MsExternalServerIntf getIntf() throws Exception {
		_lockIntf.lock();
		try {
			if (_intf != null) {
				return _intf;
			}

			// Reached only after the proxy was cleared, so the previous client is closed before a
			// new adapter replaces it.
			if (_adp != null) {
				_adp.closeRemoteClient();
			}

			_adp = new CRpcAdapter();
			_intf = (MsExternalServerIntf) _adp.openService("127.0.0.1", 5080, MsExternalServerIntf.class, 60000L);

			return _intf;
		} finally {
			_lockIntf.unlock();
		}
	}

	@Override
	public void destroyService() {
		_lockIntf.lock();
		try {
			_intf = null;
		} finally {
			_lockIntf.unlock();
		}
	}

	@Override
	public void startService() {
		try {
			getIntf();
		} catch (Throwable exp) {
			ToolUtilities.error(LOG, "Failed to start external server agent", exp);
		}
	}

	public static MsExtServerPlugin getPlugin() {
		return (MsExtServerPlugin) ClassFactory.getServicePlugin(MsExtServerPlugin.class);
	}

	/**
	 * Any failure, including connection errors, is logged and reported as a load of 0.
	 */
	public long getSysLoading() {
		try {
			return getIntf().getSysLoading();
		} catch (Throwable exp) {
			ToolUtilities.error(LOG, "Failed to get loading from external server", exp);
			return 0;
		}
	}
}
