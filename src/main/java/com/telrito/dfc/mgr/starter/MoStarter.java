/*
 * Initializes the database, passing the standby flag from MppContext, and starts the RMI service
 * only when RMI is enabled. It then initializes the MetaMgrImpl singleton and logs and prints how
 * long the whole sequence took.
 */
package com.telrito.dfc.mgr.starter;

import com.telrito.common.dataprocess.impl.MetaMgrImpl;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.Utils;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.main.Startup;
import com.telrito.starter.CStarter;

public class MoStarter implements CStarter{

	@Override
	public void before(CStarter other) throws Exception {
	}

	@Override
	public void start() throws Exception {
		long startTime= System.currentTimeMillis();
		DBInitializer.initDB(MppContext.isStandyBy());
		if(MppContext.getRmiEnabled()==true){
			Startup.startRMIService_Q();	
		}
		MetaMgrImpl.getInstance().init();
		long currentTime = System.currentTimeMillis();
		// The elapsed time is split into whole seconds and leftover milliseconds. For example,
		// 2345 ms gives second 2 and millionSecond 345.
		long second = ((currentTime - startTime)/1000);
		long millionSecond = (currentTime - startTime)%1000;
		
		String sUpTime = Utils.format("MDMgr Module Service {}. {}.{}s ", MppContext.isStandyBy() ? "hot startup" : "Startup",  second, millionSecond);
		ToolUtilities.info(sUpTime);
		System.out.println("||----- " + sUpTime +" -----||");
	}
}
