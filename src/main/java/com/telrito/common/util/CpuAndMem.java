package com.telrito.common.util;

import java.io.Serializable;

/** CPU load (0..1) of the machine and the process, and the machine's memory in bytes. */
public class CpuAndMem implements Serializable {
	private static final long serialVersionUID = 1L;

	public double sysCpu;
	public double procCpu;
	public long totalSysMem;
	public long freeSysMem;

	public String toString() {
		return "cpu=" + sysCpu + ", procCpu=" + procCpu + ", mem=" + freeSysMem + "/" + totalSysMem;
	}
}
