/*
 * Works out a load score for this machine from process CPU, system CPU and memory use, plus the
 * provider's own loading. The score is 0 when microservice mode or service providing is off. The
 * static min, max and exponent settings are volatile, so changes made through the setters are seen
 * by all threads on their next call.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.CpuAndMem;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.javac.ClassFactory;

public class MicroServicePlugin {
	
	/**
	 * The CPU min, max and exponent are passed to ToolBasic.calExpPercent with the system CPU
	 * percentage.
	 */
	protected static volatile int    cpuLoadMin = 0;
	protected static volatile int    cpuLoadMax = 200;
    protected static volatile double cpuLoadExp = 5;
	
	/**
	 * The memory settings go to calExpPercent with the used-memory percentage (0 to 100).
	 */
	protected static volatile int    memLoadMin = 90;
	protected static volatile int    memLoadMax = 3000;
    protected static volatile double memLoadExp = 12;
	
    public static MicroServicePlugin getPlugin() {
    	return (MicroServicePlugin)ClassFactory.getServicePlugin(MicroServicePlugin.class);
    }
    
	public int getLocalMachineRight() {
		return 200;
	}

	public int getLocalProcessRight() {
		return 50;
	}
	
	/**
	 * 获取机器负载: 进程CPU * 100 + 系统CPU的指数函数 + 内存的指数函数 + 服务提供者负载.
	 * 未启用微服务或未提供服务时返回0
	 */
	public long getSysLoading() {
		if(false==MsMemberConf.isEnableMicroService() || false==MsMemberConf.isProvideService()) {
			return 0;
		}
		
		CpuAndMem cpuMem = ToolBasic.getCpuAndMem();
		double procCpu = cpuMem.procCpu;			//当前进程cpu      (0.0 - 1.0)
		double cpuRat = cpuMem.sysCpu;				//系统cpu          (0.0 - 1.0)
		double freeMem = cpuMem.freeSysMem;			//系统内存          (字节数)
		double totalMem = cpuMem.totalSysMem;		//系统总内存        (字节数)
		// Used fraction of memory; for example 16 GB total with 4 GB free gives (16-4)/16 = 0.75,
		// passed on as 75.
		double memRat = ((totalMem-freeMem)/totalMem); // (0.0 - 1.0)
		
		// Process CPU becomes 0 to 100 directly, so 0.3 adds 30, and the system CPU percentage
		// goes through the exponent curve on top of that.
		double cpuLoad = procCpu*100 + ToolBasic.calExpPercent(cpuRat*100, cpuLoadMin, cpuLoadMax, cpuLoadExp);
		double memLoad = ToolBasic.calExpPercent(memRat*100, memLoadMin, memLoadMax, memLoadExp);
		
		// Each part is cast to int on its own, dropping its fraction before the sum, so 30.9 and
		// 10.9 add up to 40, not 41.
		return MsProviderPlugin.getLoading() + (int)cpuLoad + (int)memLoad;
	}
	
	/**
	 * 
	 * 是否开启空路由表功能( 不管有没有人注册本服务, 用本地dll执行)   
	 * 为true时:  当当前agent中携带了服务的dll, 且查找到一条注册信息中是/是当前agent的id  (如果没注册, 也没dll, 那么依然用本地dll执行)
	 * 例子:
	 *     1. 如 上海单位有专门的服务节点,且通过注册, 让上海的服务能首先调用上海的;
	 *     2. 比如software1, software2两个软件,想实现软件之间隔离, dll放在主机上, 并给各自特定路由
	 */
	public boolean enableEmptyRouteTable() {
		return false;
	}
	
	
	/**
	 * Prints calExpPercent for CPU at every second percent from 0 to 100 and for memory from 90 to
	 * 100, showing the curves the current settings produce.
	 */
	public static void main(String[] args) {
		for (int i=0; i<= 100; i+=2) {
			System.out.println(i+"       ---- CPU ----          "+ToolBasic.calExpPercent(i, cpuLoadMin, cpuLoadMax, cpuLoadExp));
		}
		for (int i=90; i<= 100; i++) {
			System.out.println(i+"       ---- MEM ----          "+ToolBasic.calExpPercent(i, memLoadMin, memLoadMax, memLoadExp));
		}
	}

	
	public static int getCpuLoadMin() {
		return cpuLoadMin;
	}

	public static void setCpuLoadMin(int cpuLoadMin) {
		MicroServicePlugin.cpuLoadMin = cpuLoadMin;
	}

	public static int getCpuLoadMax() {
		return cpuLoadMax;
	}

	public static void setCpuLoadMax(int cpuLoadMax) {
		MicroServicePlugin.cpuLoadMax = cpuLoadMax;
	}

	public static double getCpuLoadExp() {
		return cpuLoadExp;
	}

	public static void setCpuLoadExp(double cpuLoadExp) {
		MicroServicePlugin.cpuLoadExp = cpuLoadExp;
	}

	public static int getMemLoadMin() {
		return memLoadMin;
	}

	public static void setMemLoadMin(int memLoadMin) {
		MicroServicePlugin.memLoadMin = memLoadMin;
	}

	public static int getMemLoadMax() {
		return memLoadMax;
	}

	public static void setMemLoadMax(int memLoadMax) {
		MicroServicePlugin.memLoadMax = memLoadMax;
	}

	public static double getMemLoadExp() {
		return memLoadExp;
	}

	public static void setMemLoadExp(double memLoadExp) {
		MicroServicePlugin.memLoadExp = memLoadExp;
	}	
}
