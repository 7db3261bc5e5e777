package com.cdao.mgr;

import com.project.gui.common.DBDatasource;
import com.telrito.nio.crpc.CRpcServer;

import org.nutz.dao.impl.NutDao;
import org.nutz.dao.impl.SimpleDataSource;

/**
 * The CDao centre of this process (master mode), on the server's database; the GUI and the
 * agents reach it over CRpc as CDaoCenterIntf.
 */
public class CDaoCenter {
	private static CDaoCenterService _service = null;
	private static SimpleDataSource _ds = null;

	public static synchronized void startService(CDaoConfig conf) throws Exception {
		if (_service != null)
			return;
		DBDatasource ds = conf.getDs();
		if (ds == null)
			throw new Exception("CDao centre has no database");
		SimpleDataSource sds = new SimpleDataSource();
		sds.setDriverClassName(ds.getDriverClass());
		sds.setJdbcUrl(ds.getUrl());
		sds.setUsername(ds.getUserName());
		sds.setPassword(ds.getPassword());
		_ds = sds;
		_service = new CDaoCenterService(new NutDao(sds));
		CRpcServer.registService(CDaoCenterIntf.class, _service);
	}

	/** The centre, null when it is not started in this process. */
	public static synchronized CDaoCenterService getService() {
		return _service;
	}

	public static synchronized void stopService() {
		if (_ds != null)
			_ds.close();
		_ds = null;
		_service = null;
	}
}
