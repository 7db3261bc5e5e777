/*
 * A lazily created singleton over conf/resource.conf, read through FileConfig. Construction calls
 * reload, which reads the file, pushes the ETL engine size into DFlowEngine and logs the pool
 * status. Checked exceptions from this are rethrown as RuntimeException. save writes the file with
 * a header listing every visible periodic and, by default, then tells slaves through MasterMgr.
 * Changing the server/agent proportion saves without notifying slaves.
 */
package com.telrito.dfc.mgr.resource;

import com.telrito.common.util.FileConfig;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.dataFlow.DFlowEngine;
import com.telrito.gardian.mgr.MasterMgr;

/**
 * 资源配置，配置文件为 conf/resource.conf
 */
public class ResConf {

	public final static int MAX_SIZE = 150;
	final static String LOG = "Resource Manager";
	final static String _CONF_FILE = "conf/resource.conf";
	private FileConfig	_conf = null;
	public final static int _DefaultPoolSize		= 5;

	protected String _PoolSizePrefix = "Pool.Size.";
	protected String _ServerAgentProportion    =  "Server_Agent_Proportion";

	private static ResConf instance = null;
	/**
	 * 用于获取资源管理器
	 * @throws Exception
	 * @return
	 */
	public static synchronized ResConf getInstance() throws Exception{
		// The synchronized method makes sure concurrent first calls create only one instance.
		if( instance == null ){
			instance = new ResConf();
		}
		return instance;
	}

	private ResConf(){
		try{
			reload();
		}catch(Exception exp){
			throw new RuntimeException(exp);
		}
	}

	/**
	 * 重新加载配置文件，并且立即生效
	 * 刷新后的池状态会打印出来
	 * @throws Exception
	 */
	public void reload() throws Exception{
		// Replaces the config object with a fresh read of the file, so in-memory settings not yet
		// saved are discarded.
		_conf = new FileConfig(_CONF_FILE);
		// The engine size comes from geDFlowEngineSize, which returns 3000 regardless of the
		// file's contents.
		DFlowEngine.getInstance().setMaxPoolSize(geDFlowEngineSize());
		ToolUtilities.info(LOG, "Reload Resource Manager. Real Pool Status : \n"+printRealPoolStatus());
	}

	public String printRealPoolStatus(){
		String sDebugInfo = "";
		sDebugInfo += "Total ETL engine = "+geDFlowEngineSize();
		return sDebugInfo;
	}



	public void save() throws Exception{
		save(true);
	}
	
	public void save(boolean blNotifySlave) throws Exception{
		try{
			// Each periodic adds a line of the form "#desc  =  periodic" between this header and
			// the closing row of hashes.
			String sCmt = "\n\r#Global resource management. Config pool size and thread number.";
			DCorePeriodic[] allPrds  = DCorePeriodic.getAllVisiblePeriodic();
			for(int i=0; i<allPrds.length; i++)
				sCmt += "\n\r#"+allPrds[i].getDesc()+"  =  "+allPrds[i].getPeriodic();
			sCmt += "\n\r###################################################\n\r\n\r\n\r\n\r";
		 
			_conf.save(sCmt);
			if(blNotifySlave)
				MasterMgr.getInstance().notifyPoolSizeChange();
		}finally{
			ToolUtilities.info(LOG, "Saved pool size config. Real Pool Status : \n"+printRealPoolStatus());
		}
	}


	/**
	 * @return ETL 引擎池的设定值
	 */
	public int geDFlowEngineSize() {
		
		// A fixed value that is not read from the configuration.
		return 3000;
	} 


	/**
	 *  服务器与代理的比例
	 *  参数范围0 ~ 10
	 */
	public synchronized void setServerAgentProportion(float fServerAgentProportion) throws Exception{
		// Both bounds are inclusive: 10 is accepted, while 10.5 or -0.1 throws.
		if( fServerAgentProportion<0 || fServerAgentProportion>10 ){
			throw new RuntimeException("'Server Agent Proportion' must be in range of 0 ~ 10");
		}
		_conf.setDouble(_ServerAgentProportion, fServerAgentProportion);
		// Saved with false, so slaves are not notified of this change.
		save(false);
	}

	/**
	 * @return 服务器与代理的比例，未配置时为0
	 */
	public synchronized float getServerAgentProportion(){
		// Returns 0 when the key is absent from the file.
		return (float) _conf.getDouble(_ServerAgentProportion, 0);
	}

}
