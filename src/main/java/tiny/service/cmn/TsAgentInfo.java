/*
 * Mutable status record for one agent: identity, port, process and thread data, CPU and memory
 * figures, plugin and registry tags, and the age of its last report. Most setters take boxed
 * values, hand CmnUtil a fallback and return this for chaining. A few setters return void and end
 * a chain. getStatus turns lastUpdateDuration into one of the four TsConst status codes.
 */
package tiny.service.cmn;

import com.telrito.ms.cmn.DtoIntf;
import com.telrito.ms.tool.CmnUtil;

/**
 * 运行状态
 *
 */
public class TsAgentInfo implements DtoIntf{
	private static final long serialVersionUID = 4553291266896860792L;

	public String agentCode;
	public String name;

	public int nioPort;
	public String message;

	public int loading;
	public String processID;
	public long procStartTime;
	public long deployTime;
	public int threadCount;
	public double procCpu;
	public double sysCpu;
	public long freeSysMem;
	public long totalSysMem;
	
	//jvm已用内存
	public long jvmMemUsed;
	//jvm最大内存
	public long jvmMemMax;
	
	//本地插件标记
	public long localPluginTag;
	//本地注册表标记
	public long regTableTag;

	//最后一次报告时间和本地时间
	public long lastUpdateDuration = -1;
	
	public String getAgentCode() {
		return agentCode;
	}

	/**
	 * Returns void, unlike setName and most other setters, so it cannot sit inside a fluent chain.
	 */
	public void setAgentCode(String agentCode) {
		this.agentCode = agentCode;
	}

	public String getName() {
		return name;
	}

	public TsAgentInfo setName(String name) {
		this.name = name;
		return this;
	}

	public int getNioPort() {
		return nioPort;
	}

	public TsAgentInfo setNioPort(Integer nioPort) {
		// A port gets -1 as its fallback, while the counters and sizes below get 0.
		this.nioPort = CmnUtil.getInteger(nioPort, -1);
		return this;
	}

	public String getProcessID() {
		return processID;
	}

	public TsAgentInfo setProcessID(String processID) {
		this.processID = processID;
		return this;
	}

	public int getLoading() {
		return loading;
	}

	public void setLoading(int loading) {
		this.loading = loading;
	}

	public double getProcCpu() {
		return procCpu;
	}

	public TsAgentInfo setProcCpu(Double procCpu) {
		this.procCpu = CmnUtil.getDouble(procCpu, 0);
		return this;
	}

	public double getSysCpu() {
		return sysCpu;
	}

	public TsAgentInfo setSysCpu(Double sysCpu) {
		this.sysCpu = CmnUtil.getDouble(sysCpu, 0);
		return this;
	}

	public long getFreeSysMem() {
		return freeSysMem;
	}

	public TsAgentInfo setFreeSysMem(Long freeSysMem) {
		this.freeSysMem = CmnUtil.getLong(freeSysMem, 0);
		return this;
	}

	public long getTotalSysMem() {
		return totalSysMem;
	}

	public TsAgentInfo setTotalSysMem(Long totalSysMem) {
		this.totalSysMem = CmnUtil.getLong(totalSysMem, 0);
		return this;
	}

	public long getProcStartTime() {
		return procStartTime;
	}

	public TsAgentInfo setProcStartTime(Long procStartTime) {
		this.procStartTime = CmnUtil.getLong(procStartTime, 0);
		return this;
	}
	
	public long getLocalPluginTag() {
		return localPluginTag;
	}

	public TsAgentInfo setLocalPluginTag(Long localPluginTag) {
		this.localPluginTag = CmnUtil.getLong(localPluginTag, 0);
		return this;
	}

	public int getThreadCount() {
		return threadCount;
	}
	public TsAgentInfo setThreadCount(Integer threadCount) {
		this.threadCount = CmnUtil.getInteger(threadCount, 0);
		return this;
	}
	
	/**
	 * The agent code is the DtoIntf key, so two infos with the same code share one key.
	 */
	@Override
	public String getKey() {
		return this.getAgentCode();
	}
	public String getMessage() {
		return message;
	}
	public TsAgentInfo setMessage(String message) {
		this.message = message;
		return this;
	}
	public long getDeployTime() {
		return deployTime;
	}
	public void setDeployTime(Long deployTime) {
		this.deployTime = CmnUtil.getLong(deployTime, 0);
	}
	public long getJvmMemUsed() {
		return jvmMemUsed;
	}
	public void setJvmMemUsed(Long jvmMemUsed) {
		this.jvmMemUsed = CmnUtil.getLong(jvmMemUsed, 0);
	}
	public long getJvmMemMax() {
		return jvmMemMax;
	}
	public void setJvmMemMax(Long jvmMemMax) {
		this.jvmMemMax = CmnUtil.getLong(jvmMemMax, 0);
	}
	public long getLastUpdateDuration() {
		return lastUpdateDuration;
	}
	public void setLastUpdateDuration(long lastUpdateDuration) {
		this.lastUpdateDuration = lastUpdateDuration;
	}
	public long getRegTableTag() {
		return regTableTag;
	}
	public void setRegTableTag(Long regTableTag) {
		// Gets -1 as its fallback, unlike localPluginTag, which gets 0.
		this.regTableTag = CmnUtil.getLong(regTableTag, -1);
	}

	/**
	 * 检查状态是否正常。
	 * @return
	 */
	public int getStatus(){
		// Starts as LOST, but the four branches together cover every long value, so this initial
		// value is only a default. The field's initial -1 is at most THRESHOLD_OK, so an info that
		// was never updated reports STATUS_OK.
		int status = TsConst.STATUS_LOST;
		long dur = this.getLastUpdateDuration();
		if(dur <= TsConst.THRESHOLD_OK){
			status = TsConst.STATUS_OK;
		}else if(dur>TsConst.THRESHOLD_OK && dur <= TsConst.THRESHOLD_WARN){
			status = TsConst.STATUS_WARN;
		}else if(dur>TsConst.THRESHOLD_WARN && dur <= TsConst.getAgentAliveTimeThreshold()){
			status = TsConst.STATUS_DANGER;
		}else if(dur>TsConst.getAgentAliveTimeThreshold()){
			status = TsConst.STATUS_LOST;
		}
		return status;
	}
	
	@Override
	public String toString() {
		// Produces, for example, "A1(PID:123)=12.5" from agentCode, processID and procCpu.
		return this.getAgentCode() + "(PID:"+this.getProcessID() + ")=" + this.getProcCpu();
	}
}
