/*
 * Serializable value holder passed between the guardian, the master and the workers. Each field
 * starts at a default that marks it as not yet set: -1 for the port and the times, empty strings
 * for text, 0 for counts, memory and loads, null for versions, and false for the leader flag. It
 * has no logic apart from toString.
 */
package com.telrito.gardian;

import java.io.Serializable;

/**
 * Process and system figures of an agent, guardian or worker process.
 */
public class AgentSysInfo implements Serializable {
	/**
	 * Fixed value; changing it makes instances sent by processes that still use the old value fail
	 * to deserialize.
	 */
	private static final long serialVersionUID = 4155029771405146201L;

	private String procID = "";
	private String hostname = "";
	/**
	 * -1 until set; AgentInfoGetter fills it from its argument.
	 */
	private int rmiPort = -1;
	private String workPath = "";
	/**
	 * JVM start time in ms since the epoch, taken from RuntimeMXBean; -1 when not filled.
	 */
	private long procStartTime = -1;
	private int threadCount = 0;
	/**
	 * Bytes in use and the heap limit, both from Runtime.
	 */
	private long memoryUsed = 0;
	private long memoryMax = 0;
	private double procCpu = 0;
	private double sysCpu = 0;
	private String version = null;
	private String pluginVersion = null;
	private long loading = 0;
	private long msSysLoading = 0;
	private boolean isTrackLeader = false;
	private long centerDbLoading = 0;
	private long centerHisLoading = 0;
	private long centerExeCount = 0;
	/**
	 * -1 until set.
	 */
	private long deployTime = -1;

	public String getProcID() { return procID; }
	public void setProcID(String procID) { this.procID = procID; }
	public String getHostname() { return hostname; }
	public void setHostname(String hostname) { this.hostname = hostname; }
	public int getRmiPort() { return rmiPort; }
	public void setRmiPort(int rmiPort) { this.rmiPort = rmiPort; }
	public String getWorkPath() { return workPath; }
	public void setWorkPath(String workPath) { this.workPath = workPath; }
	public long getProcStartTime() { return procStartTime; }
	public void setProcStartTime(long procStartTime) { this.procStartTime = procStartTime; }
	public int getThreadCount() { return threadCount; }
	public void setThreadCount(int threadCount) { this.threadCount = threadCount; }
	public long getMemoryUsed() { return memoryUsed; }
	public void setMemoryUsed(long memoryUsed) { this.memoryUsed = memoryUsed; }
	public long getMemoryMax() { return memoryMax; }
	public void setMemoryMax(long memoryMax) { this.memoryMax = memoryMax; }
	/** CPU load of the process, 0..1. */
	public double getProcCpu() { return procCpu; }
	public void setProcCpu(double procCpu) { this.procCpu = procCpu; }
	/** CPU load of the whole machine, 0..1. */
	public double getSysCpu() { return sysCpu; }
	public void setSysCpu(double sysCpu) { this.sysCpu = sysCpu; }
	public String getVersion() { return version; }
	public void setVersion(String version) { this.version = version; }
	public String getPluginVersion() { return pluginVersion; }
	public void setPluginVersion(String pluginVersion) { this.pluginVersion = pluginVersion; }
	public long getLoading() { return loading; }
	public void setLoading(long loading) { this.loading = loading; }
	public long getMsSysLoading() { return msSysLoading; }
	public void setMsSysLoading(long msSysLoading) { this.msSysLoading = msSysLoading; }
	public boolean isTrackLeader() { return isTrackLeader; }
	public void setIsTrackLeader(boolean isTrackLeader) { this.isTrackLeader = isTrackLeader; }
	public long getCenterDbLoading() { return centerDbLoading; }
	public void setCenterDbLoading(long centerDbLoading) { this.centerDbLoading = centerDbLoading; }
	public long getCenterHisLoading() { return centerHisLoading; }
	public void setCenterHisLoading(long centerHisLoading) { this.centerHisLoading = centerHisLoading; }
	public long getCenterExeCount() { return centerExeCount; }
	public void setCenterExeCount(long centerExeCount) { this.centerExeCount = centerExeCount; }
	public long getDeployTime() { return deployTime; }
	public void setDeployTime(long deployTime) { this.deployTime = deployTime; }

	@Override
	public String toString() {
		// Short form for logs; it leaves out versions, CPU and loading figures.
		return hostname + ":" + rmiPort + ", PID=" + procID + ", threads=" + threadCount + ", memory=" + memoryUsed + "/" + memoryMax;
	}
}
