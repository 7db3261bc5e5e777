/*
 * Supplies node policy values (default tracking flag, machine and process rights, CPU and memory
 * cost ratios) and turns current CPU and memory readings into one integer load score, where lower
 * means more idle. getPlugin casts whatever ClassFactory.getServicePlugin returns for this class.
 * The curve bounds and exponents are static volatile fields shared by every instance. The static
 * setters change them, and getSysLoading reads them on each call.
 */
package tiny.service.plugin;

import com.telrito.common.util.CpuAndMem;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.javac.ClassFactory;

import tiny.service.cmn.TsConst;

public class TsPlugin {
	
	
	/** 获取服务插件，扩展插件可以覆盖默认实现 */
	public static TsPlugin getPlugin(){
		return (TsPlugin) ClassFactory.getServicePlugin(TsPlugin.class);
	}
	
	
	/** 调用追踪使能 */
	public boolean isDefaultTrackEnable() {
		return TsConst.isDefaultTrackEnable();
	}
	
	
	/** 本机权限 */
	public int getLocalMachineRight() {
		return 200;
	}
	
	/** 本进程权限 */
	public int getLocalProcessRight() {
		return 50;
	}
	
	
	/** 本机CPU负载比例成本 */
	public int getCpuRatio(){
		return 100;
	}
	
	/** 本机内存负载比例成本 */
	public int getMemRatio(){
		return 100;
	}
	
	/**
	 * Curve parameters passed to ToolBasic.calExpPercent. Being static, a setter call affects
	 * every plugin instance at once.
	 */
	protected static volatile int cpuLoadMin = 0;		// CPU负载的最低点
	protected static volatile int cpuLoadMax = 200;		// CPU负载的最高点
	protected static volatile double cpuLoadExp = 5;	// CPU负载的增长指数
	protected static volatile int memLoadMin = 90;		// MEM负载的起始点
	protected static volatile int memLoadMax = 3000;	// MEM负载的最高点
	protected static volatile double memLoadExp = 12; 	// MEM负载的增长指数
	
	
	/** 获取当前系统的负载情况，负载越低，系统越空闲*/
	public int getSysLoading() {
		CpuAndMem cpuMem = ToolBasic.getCpuAndMem();
		double procCpu = cpuMem.procCpu;				// 本进程CPU消耗
		double cpuRat = cpuMem.sysCpu /* 系统CPU占用比 */;	// 总的CPU消耗，可能包括操作系统+所有进程
		
		double freeMem = cpuMem.freeSysMem;
		double totalMem = cpuMem.totalSysMem;
		// Used-memory fraction. For example, 16 total and 4 free gives 0.75, which the default
		// memory ratio of 100 scales to 75 before the curve.
		double memRat = ((totalMem - freeMem) / totalMem );	// 内存消耗比
		
		// Process CPU is added linearly, while system CPU goes through the exponential curve. Both
		// are scaled by getCpuRatio first, so an override changes both terms.
		double cpuLoad = (procCpu * getCpuRatio()) + ToolBasic.calExpPercent(cpuRat * getCpuRatio(), cpuLoadMin, cpuLoadMax, cpuLoadExp); 
		double memLoad = ToolBasic.calExpPercent(memRat * getMemRatio(), memLoadMin, memLoadMax, memLoadExp);
		
		// Each part is truncated separately before summing, so 12.9 and 30.9 give 42, not 43.
		return (int)cpuLoad + (int)memLoad;
	}
	
	/** 是否启用空路由表 */
	public boolean enableEmptyRouteTable() {
		return false;
	}
	
	
	
	
	/** 测试负载公式和计算权重值*/
	public static void main(String[] args) {
		
		// Samples the CPU curve from 0 to 100 in steps of 2. The memory loop below starts at 90,
		// matching the default memLoadMin.
		for(int i=0;i<=100;i+=2) {
			System.out.println(i + "       ---- CPU ----          " + 
					ToolBasic.calExpPercent(i, cpuLoadMin, cpuLoadMax, cpuLoadExp) );
		}

		for(int i=90;i<=100;i++) {
			System.out.println(i + "       ---- MEM ----          " + 
					ToolBasic.calExpPercent(i, memLoadMin, memLoadMax, memLoadExp) );
		}
		
	}


	public static int getCpuLoadMin() {
		return cpuLoadMin; 
	}


	public static void setCpuLoadMin(int cpuLoadMin) {
		TsPlugin.cpuLoadMin = cpuLoadMin;
	}


	public static int getCpuLoadMax() {
		return cpuLoadMax;
	}


	public static void setCpuLoadMax(int cpuLoadMax) {
		TsPlugin.cpuLoadMax = cpuLoadMax;
	}


	public static double getCpuLoadExp() {
		return cpuLoadExp;
	}


	public static void setCpuLoadExp(double cpuLoadExp) {
		TsPlugin.cpuLoadExp = cpuLoadExp;
	}


	public static int getMemLoadMin() {
		return memLoadMin;
	}


	public static void setMemLoadMin(int memLoadMin) {
		TsPlugin.memLoadMin = memLoadMin;
	}


	public static int getMemLoadMax() {
		return memLoadMax;
	}


	public static void setMemLoadMax(int memLoadMax) {
		TsPlugin.memLoadMax = memLoadMax;
	}


	public static double getMemLoadExp() {
		return memLoadExp;
	}


	public static void setMemLoadExp(double memLoadExp) {
		TsPlugin.memLoadExp = memLoadExp;
	}

}
