/*
 * Starts the DAO service in master or slave mode, chosen by the cluster-slave flag of the config
 * that CDaoCenterService loads. In master mode it builds a connection pool from the MppContext
 * database settings, attaches the pool to the config, starts the center service, and then
 * initializes the client's center service. In slave mode it points the client at the configured
 * master URI, initializes the agent service, and registers the client's local service with
 * CRpcServer as CDaoCenterIntf.
 */
package com.telrito.dfc.mgr.starter;

import com.cdao.mgr.CDaoCenter;
import com.cdao.mgr.CDaoCenterIntf;
import com.cdao.mgr.CDaoCenterService;
import com.cdao.mgr.CDaoClient;
import com.cdao.mgr.CDaoConfig;
import com.telrito.common.util.MppContext;
import com.telrito.ms.tool.CmnUtil;
import com.telrito.nio.crpc.CRpcServer;
import com.telrito.starter.CStarter;
import com.project.gui.common.DBDatasource;

public class CDaoStarter implements CStarter {
	public static final String MODULE_NAME = "dao";
	@Override
	public void before(CStarter other) throws Exception {
		System.out.println("CDao run hook before start : " + other);
	}

	@Override
	public void start() throws Exception {
		CDaoConfig conf = CDaoCenterService.loadDaoConfig();
		if(!conf.isClusterSlave())
			startCenter(conf);
		else
			startSlave(conf);
	}
	
	public void startCenter(CDaoConfig conf) throws Exception {
		System.out.println("Start DAO in master mode : " + MppContext.getDBUrl());
		DBDatasource ds = new DBDatasource();
		ds.setDriverClass(MppContext.getDBDriver());
		ds.setUrl(MppContext.getDBUrl());
		ds.setUserName(MppContext.getDBUserName());
		ds.setPassword(MppContext.getDBPwd());
		// Pool bounds fall back to 2 minimum and 5 maximum connections when the config has no
		// value for these keys.
		ds.setMinConns(conf.getInt("cdao.dbpool.conn.min", 2));
		ds.setMaxConns(conf.getInt("cdao.dbpool.conn.max", 5));
		// CDaoCenter.startService receives this same config, so the pool is attached to it first.
		conf.setDs(ds);
		CDaoCenter.startService(conf);
		CDaoClient.getMe().initCenterService().init();
	}

	public void startSlave(CDaoConfig conf) throws Exception {
		String masterUri = conf.getString("cdao.cluster.master.uri");
		System.out.println("Start DAO in slave mode, follow : " + masterUri);
		// The master URI goes through CmnUtil.buildWsUri and is set on the client before the agent
		// service is initialized.
		CDaoClient.getMe().setUri(CmnUtil.buildWsUri(masterUri));
		CDaoClient.getMe().initAgentService().init();
		CRpcServer.registService(CDaoCenterIntf.class, CDaoClient.getMe().getLocalService());
	}
}
