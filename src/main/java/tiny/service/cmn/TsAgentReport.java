/*
 * Serializable status report that an agent sends through TsClusterIntf.reportAgentStatus. Most
 * fields are boxed, so any value the sender never set stays null. reportTime is stamped with
 * System.currentTimeMillis() when the object is built. Several names differ from the TsAgentInfo
 * fields, for example jvmUseMem against jvmMemUsed and myPluginTag against localPluginTag.
 */
package tiny.service.cmn;

import com.telrito.common.util.CpuAndMem;

import java.io.Serializable;

/**
 * Agent状态上报
 * 
 *
 */
public class TsAgentReport implements Serializable{
	private static final long serialVersionUID = 6201507861534303822L;

	String agentCode;
	Integer loading;
	CpuAndMem cpuAndMem;

	String pid;
	Long startTime;
	Integer threadCount;
	
	//jvm已用内存
	Long jvmUseMem;
	//jvm最大内存
	Long jvmMaxMem;
	//上报时间
	long reportTime = System.currentTimeMillis();
	
	//本地插件标记
	Long myPluginTag;
	//本地注册表标记
	Long regTableTag;
	
	public String getAgentCode() {
		return agentCode;
	}
	public void setAgentCode(String agentCode) {
		this.agentCode = agentCode;
	}
	public Integer getLoading() {
		return loading;
	}
	/**
	 * Takes a primitive int, while the getter returns Integer, so loading is null only until this
	 * setter is first called.
	 */
	public void setLoading(int loading) {
		this.loading = loading;
	}
	public CpuAndMem getCpuAndMem() {
		return cpuAndMem;
	}
	public void setCpuAndMem(CpuAndMem cpuAndMem) {
		this.cpuAndMem = cpuAndMem;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public Long getStartTime() {
		return startTime;
	}
	public void setStartTime(Long startTime) {
		this.startTime = startTime;
	}
	public Integer getThreadCount() {
		return threadCount;
	}
	public void setThreadCount(Integer threadCount) {
		this.threadCount = threadCount;
	}
	public Long getJvmUseMem() {
		return jvmUseMem;
	}
	public void setJvmUseMem(Long jvmUseMem) {
		this.jvmUseMem = jvmUseMem;
	}
	public Long getJvmMaxMem() {
		return jvmMaxMem;
	}
	public void setJvmMaxMem(Long jvmMaxMem) {
		this.jvmMaxMem = jvmMaxMem;
	}
	public long getReportTime() {
		return reportTime;
	}
	/**
	 * Overrides the construction-time stamp, for example when the report is rebuilt from stored
	 * data.
	 */
	public void setReportTime(long reportTime) {
		this.reportTime = reportTime;
	}
	public Long getMyPluginTag() {
		return myPluginTag;
	}
	public void setMyPluginTag(Long myPluginTag) {
		this.myPluginTag = myPluginTag;
	}
	public Long getRegTableTag() {
		return regTableTag;
	}
	public void setRegTableTag(Long regTableTag) {
		this.regTableTag = regTableTag;
	}
	
	@Override
	public String toString() {
		// Gives "A1=5" without CPU and memory data, or "A1=5[...]" when cpuAndMem is present. An
		// unset loading prints as "null".
		String s = this.getAgentCode() + "=" + this.getLoading();
		if(this.getCpuAndMem() != null){
			s+= "["+this.getCpuAndMem()+"]";
		}
		return s;
	}
	
}
