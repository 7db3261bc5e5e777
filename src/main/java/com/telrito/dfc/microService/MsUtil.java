/*
 * Derives the registry addresses and machine IDs this process uses. Embedded-member and
 * center-master IDs take the external-server form from ZkAgentInfo, built from a configured host
 * and this process's NIO port; for example, host h with port 9000 gives "[EXTERNAL]h=9000".
 */
package com.telrito.dfc.microService;

import com.telrito.nio.crpc.CRpcServer;
import com.telrito.sshAgent.SshAgentMgr;

public class MsUtil {

	public static String getEmbRegistAddress(){
		return MsMemberConf.getString("com.telrito.ms.emb.provider.addr");
	}
	
	public static String getMachineID_EmbMember(){
		String thisAddr=MsMemberConf.getString("com.telrito.ms.emb.provider.addr");
		return ZkAgentInfo.getExtServerID(thisAddr,getNioPort());
	}
	
	public static String getExtMachineID(String host,int nioPort){
		return ZkAgentInfo.getExtServerID(host,nioPort);
	}
	
	public static String getMachineID_NormalAgent(){
		return SshAgentMgr.getAgentID();
	}
	
	public static String getCenterRegistAddress(){
		return MsCenterConf.getCenterHost();
	}

	public static int getNioPort(){
		return CRpcServer.getNioPort();
	}
	
	public static String getMachineID_CenterMaster(){
		String thisAddr=MsCenterConf.getCenterHost();
		return ZkAgentInfo.getExtServerID(thisAddr,getNioPort());
	}
}
