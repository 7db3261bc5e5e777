/*
 * Describes one agent process as stored in ZooKeeper: its identity, reachable addresses, RMI and
 * NIO ports, and process and machine load figures, round-tripped as JSON through CJson. The
 * constructors capture local IP addresses, process ID and start time, either on their own or
 * merged with an SshAgentMO. The setters then update load figures as they change. Servers outside
 * the agent model use IDs of the form "[EXTERNAL]host=port", which the static helpers build and
 * parse.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.CpuAndMem;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.cjson.CJson;

import java.util.ArrayList;
import java.util.List;

import modeldef.com.telrito.dfc.physical.SshAgentMO;

public class ZkAgentInfo {
	public  String agentID;
	public  String name;
	public  String registAddr;
	public List<String> addrList;
	public  int rmiPort;
	public  int nioPort;
	public  boolean isServerProcess;
	
	/**
	 * Runtime and load figures are volatile, so a reader thread sees the latest value another
	 * thread wrote without locking. Each field is still read and written on its own, so a group of
	 * them is not updated atomically.
	 */
	public volatile String processID;
	public volatile long procStartTime;
	
	public volatile long deployTime;
	public volatile int threadCount;
	public volatile double procCpu;
	public volatile double sysCpu;
	
	public volatile long jvmMemUsed;
	public volatile long jvmMemMax;
	
	public volatile long freeSysMem;
	public volatile long totalSysMem;
	
	
	
	
	
	
	public static final String EXT_SERVER_PREFIX="[EXTERNAL]";
	public static final String EXT_SERVER_SPLIT="=";
	
	/**
	 * Fills only the local IP list, process ID and start time, leaving ID, name and ports unset.
	 */
	public ZkAgentInfo(){
			List<String> lstAddr=ToolUtilities.array2List(ToolUtilities.getCurrentIPList(true));
			setAddrList(lstAddr);
			setProcessID(ToolBasic.getProcessID());
			setProcStartTime(ToolBasic.getProcessStartTime());
	}
	
	public ZkAgentInfo(SshAgentMO agtMo){
		setAgentID(agtMo.getRDN());
		setName(agtMo.getName());
		setRegistAddr(agtMo.getIPAddr());
		setServerProcess(agtMo.isServerProcess());
		List<String> lstAddr=ToolUtilities.array2List(ToolUtilities.getCurrentIPList(true));
		if(!ToolUtilities.isLocalHost(agtMo.getIPAddr())){
			lstAddr.remove(agtMo.getIPAddr());
			lstAddr.add(0,agtMo.getIPAddr());
		}
		setAddrList(lstAddr);
		setRmiPort(agtMo.getRmiPort());
		setNioPort(agtMo.getNioPort());
		setProcessID(ToolBasic.getProcessID());
		setProcStartTime(ToolBasic.getProcessStartTime());
	}
	
	public String getProcessID() {
		return processID;
	}

	public void setProcessID(String processID) {
		this.processID = processID;
	}

	public long getProcStartTime() {
		return procStartTime;
	}

	public void setProcStartTime(long procStartTime) {
		this.procStartTime = procStartTime;
	}

	public String getAgentID() {
		return agentID;
	}
	public void setAgentID(String agentID) {
		this.agentID = agentID;
	}
	
	public boolean isServerProcess() {
		return isServerProcess;
	}

	public void setServerProcess(boolean isServerProcess) {
		this.isServerProcess = isServerProcess;
	}

	public int getThreadCount() {
		return threadCount;
	}

	public void setThreadCount(int threadCount) {
		this.threadCount = threadCount;
	}
	
	
	/**
	 * Keeps name and ID consistent with host and port: ("h", 9000) sets name "h=9000" and ID
	 * "[EXTERNAL]h=9000".
	 */
	public void setExtServer(String host, int port){
		setRegistAddr(host);
		setNioPort(port);
		setName(getExtServerName(host, port));
		setAgentID(getExtServerID(host, port));
	}

	public double getProcCpu() {
		return procCpu;
	}

	public void setProcCpu(double procCpu) {
		this.procCpu = procCpu;
	}

	public double getSysCpu() {
		return sysCpu;
	}

	/**
	 * Copies only CPU and system memory figures; JVM memory, thread count and deploy time have
	 * their own setters.
	 */
	public void setCpuAndMem(CpuAndMem sysInfo){
		setSysCpu(sysInfo.sysCpu);
		setProcCpu(sysInfo.procCpu);
		setFreeSysMem(sysInfo.freeSysMem);
		setTotalSysMem(sysInfo.totalSysMem);
	}
	
	public void setSysCpu(double sysCpu) {
		this.sysCpu = sysCpu;
	}

	public long getFreeSysMem() {
		return freeSysMem;
	}

	public void setFreeSysMem(long freeSysMem) {
		this.freeSysMem = freeSysMem;
	}

	public long getTotalSysMem() {
		return totalSysMem;
	}

	public void setTotalSysMem(long totalSysMem) {
		this.totalSysMem = totalSysMem;
	}
	

	public static String getExtServerName(String host,int nioPort){
		return host+EXT_SERVER_SPLIT+nioPort;
	}
	
	public static String getExtServerID(String host,int nioPort){
		return EXT_SERVER_PREFIX+host+EXT_SERVER_SPLIT+nioPort;
	}
	
	public static String getExtHost(String extAgentID){
		if(!isExtServer(extAgentID))
			throw new RuntimeException("This is not a external agent ID : "+extAgentID);
		String s=extAgentID.substring(EXT_SERVER_PREFIX.length());
		List<String> lst=com.telrito.common.util.ToolUtilities.getSplitedString(s, EXT_SERVER_SPLIT);
		return lst.get(0);
	}

	public static int getExtPort(String extAgentID){
		if(!isExtServer(extAgentID))
			throw new RuntimeException("This is not a external agent ID : "+extAgentID);
		String s=extAgentID.substring(EXT_SERVER_PREFIX.length());
		List<String> lst=com.telrito.common.util.ToolUtilities.getSplitedString(s, EXT_SERVER_SPLIT);
		// A parse failure or a missing port part is rethrown as a RuntimeException naming the ID.
		try {
			return ToolUtilities.getInteger(lst.get(1));
		} catch (Exception e) {
			throw new RuntimeException("This is an invalid external agent ID : "+extAgentID);
		}
	}
	
	/**
	 * Unlike the static overload, this requires agentID to be set; a null ID throws
	 * NullPointerException.
	 */
	public boolean isExtServer(){
		return getAgentID().startsWith(EXT_SERVER_PREFIX);
	}
	
	public static boolean isExtServer(String agentID){
		return agentID!=null&&agentID.startsWith(EXT_SERVER_PREFIX);
	}	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public int getRmiPort() {
		return rmiPort;
	}
	public void setRmiPort(int port) {
		this.rmiPort = port;
	}
	public int getNioPort() {
		return nioPort;
	}
	public void setNioPort(int nioPort) {
		this.nioPort = nioPort;
	}
	
	/**
	 * Zero or a negative port means NIO is off.
	 */
	public boolean isNioEnable(){
		return getNioPort()>0;
	}

	public String getRegistAddr() {
		return registAddr;
	}

	public void setRegistAddr(String registAddr) {
		this.registAddr = registAddr;
	}
	
	
	public List<String> getAddrList() {
		return addrList;
	}

	public void setAddrList(List<String> addrList) {
		this.addrList = addrList;
	}

	/**
	 * Returns a fresh list with registAddr first and its first earlier occurrence removed, so [a,
	 * b] with registAddr b gives [b, a]. The stored list is left unchanged.
	 */
	public List<String> getAllAddress(){
		List<String> lstAddr=new ArrayList<String>();
		if(getAddrList()!=null){
			lstAddr.addAll(getAddrList());
		}
		lstAddr.remove(getRegistAddr());
		lstAddr.add(0, getRegistAddr());
		return lstAddr;
	}

	@Override
	public String toString() {
		return getName()+"("+ToolUtilities.logString(getAddrList(),false)+":"+getRmiPort()+":nio:"+getNioPort()+")";
	}
	
	public String toJson(){
		return CJson.toJson(this);
	}
	
	/**
	 * The decoded object must be a ZkAgentInfo; otherwise the cast throws ClassCastException.
	 */
	public static ZkAgentInfo fromJson(String json)throws Exception{
		return (ZkAgentInfo) CJson.fromJson(json);
	}

	public long getDeployTime() {
		return deployTime;
	}

	public void setDeployTime(long deployTime) {
		this.deployTime = deployTime;
	}

	public long getJvmMemUsed() {
		return jvmMemUsed;
	}

	public void setJvmMemUsed(long jvmMemUsed) {
		this.jvmMemUsed = jvmMemUsed;
	}

	public long getJvmMemMax() {
		return jvmMemMax;
	}

	public void setJvmMemMax(long jvmMemMax) {
		this.jvmMemMax = jvmMemMax;
	}
	
}
