/*
 * Builds a new SysResStatus snapshot on each call from the JVM's operating-system, runtime and
 * thread management beans, turning memory byte counts into kilobytes.
 */
package com.telrito.dfc.mgr.resource;

import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

/**
 * Reads the state of this machine and process from the JVM's management beans.
 */
public class MonitorService {

	public static SysResStatus getCurrentSystemInfo() {
		SysResStatus st = new SysResStatus();
		// The cast to the extended bean is needed for memory sizes and throws ClassCastException
		// on a JVM whose bean lacks it.
		com.sun.management.OperatingSystemMXBean os = (com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
		// Integer division from bytes to kilobytes, e.g. 8589934592 bytes becomes 8388608.
		st.setTotalMemorySize(os.getTotalMemorySize() / 1024);
		st.setFreePhysicalMemorySize(os.getFreeMemorySize() / 1024);
		st.setOsName(os.getName() + " " + os.getVersion() + " (" + os.getArch() + ")");
		RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
		st.setProcessID(String.valueOf(ProcessHandle.current().pid()));
		st.setProcStartTime(rt.getStartTime());
		st.setTotalThread(ManagementFactory.getThreadMXBean().getThreadCount());
		return st;
	}
}
