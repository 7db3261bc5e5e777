/*
 * Computes a load figure for this member. It sums the number of running requests from MsProvider,
 * a CPU term and a memory term. System CPU and memory percentages are shaped by
 * ToolBasic.calExpPercent, using min, max and exponent parameters held in static volatile fields.
 * Because the fields are volatile, a setter's change is seen by other threads without locking. The
 * instance is obtained through ClassFactory.getServicePlugin. When an external server URL is
 * configured, reporting is delegated to MsExtServerPlugin.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.CpuAndMem;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassFactory;

public class MsProviderPlugin {

    /**
     * CPU负载控制参数: 当CPU负载低于cpuLoadMin时，权重为0，忽略
     */
    protected static volatile int cpuLoadMin = 0;

    /**
     * CPU负载控制参数: 当CPU负载大于cpuLoadMax时，设置权重为一个最大值
     */
    protected static volatile int cpuLoadMax = 300;

    /**
     * CPU负载控制参数：开根号的指数, 如5, 则x^(1/5)
     */
    protected static volatile double cpuLoadExp = 5.0;

    /**
     * MEM负载控制参数：当MEM负载低于memLoadMin时，权重为0
     */
    protected static volatile int memLoadMin = 80;

    /**
     * MEM负载控制参数：当MEM负载大于memLoadMax时，权重为一个最大值
     */
    protected static volatile int memLoadMax = 2000;

    /**
     * MEM负载控制参数：开根号的指数, 如5, 则x^(1/5)
     */
    protected static volatile double memLoadExp = 12.0;

    public static MsProviderPlugin getPlugin() {
        return (MsProviderPlugin) ClassFactory.getServicePlugin(MsProviderPlugin.class);
    }

    public static int getLoading() {
        MsProviderPlugin plg = getPlugin();
        return plg.getProviderLoading();
    }

    /**
     * 获取Provider负载
     */
    public int getProviderLoading() {
        return MsProvider.getInstance().getMsLoading();
    }

    /**
     * 获取系统负载 负载: 业务负载 + CPU负载 + 内存负载.
     */
    public long getSysLoading() {
        // A member that does not provide microservices reports zero load.
        if (!MsMemberConf.isEnableMicroService() || !MsMemberConf.isProvideService()) {
            return 0;
        }
        if (!ToolUtilities.isStringEmpty(MsProvider.getExternalServerUrl())) {
            return MsExtServerPlugin.getPlugin().getSysLoading();
        }
        CpuAndMem cpuMem = ToolBasic.getCpuAndMem();
        double procCpu = cpuMem.procCpu;
        double cpuRat = cpuMem.sysCpu;
        double freeMem = cpuMem.freeSysMem;
        double totalMem = cpuMem.totalSysMem;
        // Fraction of memory in use. For example, total 16 and free 4 give 0.75, which is passed
        // on as 75 percent.
        double memRat = (totalMem - freeMem) / totalMem;
        // Process CPU is added linearly, so a procCpu of 0.2 contributes 20. System CPU goes
        // through the curve with the CPU parameters.
        double cpuLoad = procCpu * 100 + ToolBasic.calExpPercent(cpuRat * 100, cpuLoadMin, cpuLoadMax, cpuLoadExp);
        double memLoad = ToolBasic.calExpPercent(memRat * 100, memLoadMin, memLoadMax, memLoadExp);
        // Each term is truncated to int separately before the sum. For example, a cpuLoad of 20.9
        // contributes 20.
        return MsProviderPlugin.getLoading() + (int) cpuLoad + (int) memLoad;
    }

    /**
     * Prints the curve for CPU percentages 0 to 100 in steps of 2 and memory percentages 80 to
     * 100, so the effect of the current parameters can be inspected.
     */
    public static void main(String[] args) {
        for (int v = 0; v <= 100; v += 2) {
            System.out.println(v + "       ---- CPU ----          " + ToolBasic.calExpPercent(v, cpuLoadMin, cpuLoadMax, cpuLoadExp));
        }
        for (int v = 80; v <= 100; v++) {
            System.out.println(v + "       ---- MEM ----          " + ToolBasic.calExpPercent(v, memLoadMin, memLoadMax, memLoadExp));
        }

    }

    public static int getCpuLoadMin() {
        return cpuLoadMin;
    }

    public static void setCpuLoadMin(int cpuLoadMin) {
        MsProviderPlugin.cpuLoadMin = cpuLoadMin;
    }

    public static int getCpuLoadMax() {
        return cpuLoadMax;
    }

    public static void setCpuLoadMax(int cpuLoadMax) {
        MsProviderPlugin.cpuLoadMax = cpuLoadMax;
    }

    public static double getCpuLoadExp() {
        return cpuLoadExp;
    }

    public static void setCpuLoadExp(double cpuLoadExp) {
        MsProviderPlugin.cpuLoadExp = cpuLoadExp;
    }

    public static int getMemLoadMin() {
        return memLoadMin;
    }

    public static void setMemLoadMin(int memLoadMin) {
        MsProviderPlugin.memLoadMin = memLoadMin;
    }

    public static int getMemLoadMax() {
        return memLoadMax;
    }

    public static void setMemLoadMax(int memLoadMax) {
        MsProviderPlugin.memLoadMax = memLoadMax;
    }

    public static double getMemLoadExp() {
        return memLoadExp;
    }

    public static void setMemLoadExp(double memLoadExp) {
        MsProviderPlugin.memLoadExp = memLoadExp;
    }
}
