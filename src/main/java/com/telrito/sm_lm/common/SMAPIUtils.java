package com.telrito.sm_lm.common;

import com.telrito.common.intf.ServiceObjectFactoryImpl;
import com.telrito.common.util.MppContext;
import com.telrito.jmxfw.util.rmi.RmiFactory;
import com.telrito.sm_lm.common.sm.impl.SMStore;
import com.telrito.sm_lm.common.sm.impl.SessionMgrImpl;
import com.telrito.sm_lm.common.sm.inf.SMException;
import com.telrito.sm_lm.common.sm.inf.SessionOperatorMgr;

import java.rmi.RemoteException;

/**
 * Entry to the log-on and session manager of the server, kept in the server's database
 * (MppContext DB settings). Session idle timeout: base.conf "sm.session.expire.minutes" (30).
 */
public class SMAPIUtils {
	/** Name of the session manager in the server's RMI service factory. */
	public static final String SERVICE_NAME = "SERVICE_SM_SESSION";

	private static SessionMgrImpl _mgr = null;

	/** Opens the manager on the given database instead of the configured one. */
	public static synchronized SessionMgrImpl init(String driver, String url, String user, String pwd) throws SMException {
		long expire = MppContext.getInt("sm.session.expire.minutes", 30) * 60L * 1000L;
		_mgr = new SessionMgrImpl(new SMStore(driver, url, user, pwd), expire);
		return _mgr;
	}

	public static synchronized SessionOperatorMgr getSessionOperatorMgr() {
		return getSMMgrAPI();
	}

	public static synchronized SessionMgrImpl getSMMgrAPI() {
		if (_mgr == null) {
			try {
				init(MppContext.getDBDriver(), MppContext.getDBUrl(), MppContext.getDBUserName(), MppContext.getDBPwd());
			} catch (SMException exp) {
				throw new IllegalStateException(exp.getMessage(), exp);
			}
		}
		return _mgr;
	}

	/** Exports the manager and offers it to the clients as SERVICE_NAME. */
	public static synchronized void registRmiService() throws RemoteException {
		SessionMgrImpl mgr = getSMMgrAPI();
		RmiFactory.getInstance().UnicastRemoteObject(mgr);
		ServiceObjectFactoryImpl.getInstance().putService(SERVICE_NAME, mgr);
	}
}
