/*
 * Serializable snapshot of one machine and process, filled through plain setters by
 * MonitorService.getCurrentSystemInfo and read through getters; no setter checks or derives a
 * value.
 */
package com.telrito.dfc.mgr.resource;

import java.io.Serializable;

/**
 * The machine and process state of a server or agent. Memory sizes are in kilobytes.
 */
public class SysResStatus implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Total and free physical memory in kilobytes, set after MonitorService divides byte counts by
	 * 1024.
	 */
	long totalMemorySize;
	long freePhysicalMemorySize;
	String osName;
	/**
	 * Decimal text of the process ID, e.g. PID 4312 is stored as "4312".
	 */
	String processID;
	/**
	 * JVM start time in milliseconds since the epoch, from RuntimeMXBean.getStartTime.
	 */
	long procStartTime;
	/**
	 * Live thread count when the snapshot was taken.
	 */
	int totalThread;

	public long getTotalMemorySize() {
		return totalMemorySize;
	}

	public void setTotalMemorySize(long totalMemorySize) {
		this.totalMemorySize = totalMemorySize;
	}

	public long getFreePhysicalMemorySize() {
		return freePhysicalMemorySize;
	}

	public void setFreePhysicalMemorySize(long freePhysicalMemorySize) {
		this.freePhysicalMemorySize = freePhysicalMemorySize;
	}

	public String getOsName() {
		return osName;
	}

	public void setOsName(String osName) {
		this.osName = osName;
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

	public int getTotalThread() {
		return totalThread;
	}

	public void setTotalThread(int totalThread) {
		this.totalThread = totalThread;
	}
}
