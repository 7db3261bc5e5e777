/*
 * Fills an AgentSysInfo from the JVM's management beans and Runtime: PID, start time, working
 * folder, host name, thread count, heap use and, on JVMs with the com.sun extension, CPU loads.
 * Version, loading and centre figures are left at their defaults for the caller to set.
 */
package com.telrito.gardian;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.net.InetAddress;

/**
 * Reads the figures of the current process into an {@link AgentSysInfo}.
 */
public class AgentInfoGetter {

	public static AgentSysInfo getSysInfo(int rmiPort) {
		// A timeout of 0 reads the CPU loads once, without waiting.
		return getSysInfo(rmiPort, 0L);
	}

	/**
	 * @param timeout longest time (ms) to wait for the CPU loads to become readable; the JVM
	 *                reports them as negative until it has sampled once
	 */
	public static AgentSysInfo getSysInfo(int rmiPort, long timeout) {
		AgentSysInfo info = new AgentSysInfo();
		RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
		info.setProcID("" + ProcessHandle.current().pid());
		info.setProcStartTime(rt.getStartTime());
		info.setRmiPort(rmiPort);
		info.setWorkPath(new File("").getAbsolutePath());
		try {
			info.setHostname(InetAddress.getLocalHost().getHostName());
		} catch (Exception exp) {
			info.setHostname("localhost");
		}
		info.setThreadCount(ManagementFactory.getThreadMXBean().getThreadCount());
		Runtime runtime = Runtime.getRuntime();
		// Heap in use is the allocated heap minus its free part, in bytes.
		info.setMemoryUsed(runtime.totalMemory() - runtime.freeMemory());
		info.setMemoryMax(runtime.maxMemory());
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) os;
			long end = System.currentTimeMillis() + Math.max(0L, timeout);
			double proc = sunOs.getProcessCpuLoad();
			double sys = sunOs.getCpuLoad();
			// Polls every 100 ms until both loads are known or the timeout passes; an interrupt
			// ends the wait early.
			while ((proc < 0 || sys < 0) && System.currentTimeMillis() < end) {
				try {
					Thread.sleep(100L);
				} catch (InterruptedException exp) {
					break;
				}
				proc = sunOs.getProcessCpuLoad();
				sys = sunOs.getCpuLoad();
			}
			// A load that is still unreadable is stored as 0.
			info.setProcCpu(Math.max(0, proc));
			info.setSysCpu(Math.max(0, sys));
		}
		return info;
	}
}
