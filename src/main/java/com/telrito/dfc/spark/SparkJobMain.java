package com.telrito.dfc.spark;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.javac.CodeUtil;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.model.inf.ManagedData;

import java.net.InetAddress;
import java.net.UnknownHostException;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class SparkJobMain {
	
	
	public static final String SPARK_EXT_LIB_CONF_FILE = "conf/sparkExtLib.conf";
	public static final String PARAM_SPARK_CALLER = "$SPARK_CALLER$";
	public static final String TEMP_PARAM_QUIT_SELF_QUIETLY = "$$TEMP_PARAM_QUIT_SELF_QUIETLY$$";

	/**
	 * Every failure prints a stack trace and ends the driver with status 1; a host that does not
	 * resolve is skipped.
	 */
	public static void main(String[] args) {
		try {

			JPluginAgentMgr.setEnable(false);
			CodeUtil.setEnable(false);

			System.out.println("Current DIR : " + ToolBasic.getCurrentDirectory());

			SparkJobParam param = SparkJobParam.loadFromResource();
			
			// Published before the host probing, so the job can read its parameters through
			// SparkDriverContext.getJobParam.
			SparkDriverContext.initJobParam(param);
			
			System.out.println("Main Server Host : " + param.getServerHosts() + " : " + param.getRmiPort());
			// Picks the first listed host that is not local and answers within 3000 ms; if none
			// does, setBEHost is never called.
			for(String ip : param.getServerHosts()){
				System.out.println("Detect server IP : " + ip);
				InetAddress address;
				try {
					address = InetAddress.getByName(ip);
				} catch (UnknownHostException e) {
					e.printStackTrace();
					continue;
				}
				if (!ToolBasic.isLocalHost(address)&&address.isReachable(3000)) {
					CNClientUtil.setBEHost(ip);
					System.out.println("Server IP is defined as : " + ip);
					break;
				}
			}
			CNClientUtil.setRMIPort(param.getRmiPort());

			// 3.取得PSM对象
			ManagedData psm = (ManagedData)param.getGlobalParams().get("$PSM$");
			String sPoolName = (String)param.getGlobalParams().get("$POOL_NAME$");
			
			String jobName = PIMBase.getJobNameByPoolName(sPoolName);
			TRuntimeContext rc = new TRuntimeContext();
			
			TSparkJob job = (TSparkJob) PIMBase.getJobFlow(psm, jobName);
			
			job.executeInDPP(rc);

		} catch (Throwable exp) {
			exp.printStackTrace();
			System.exit(1); // a non-zero status makes Spark report the driver as failed
		}
		System.exit(0); // the driver ends here: the plugin manager's ping thread would keep its JVM alive
	}

}
