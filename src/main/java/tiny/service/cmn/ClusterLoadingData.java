/*
 * Serializable holder for a list of TsAgentDo records, the payload type that
 * TsClusterIntf.getClusterLoading returns to callers.
 */
package tiny.service.cmn;

import com.telrito.common.util.ToolBasic;
import com.telrito.ms.tool.CmnUtil;

import java.io.Serializable;
import java.util.List;

import tiny.service.md.TsAgentDo;

public class ClusterLoadingData implements Serializable{
	private static final long serialVersionUID = 2100791690287577978L;

	/**
	 * Stays null when the no-argument constructor is used, and both the constructor and the setter
	 * keep the caller's list by reference.
	 */
	List<TsAgentDo> lstLoading = null;
	
	public ClusterLoadingData(){}
	public ClusterLoadingData(List<TsAgentDo> lst){
		this.lstLoading = lst;
	}
	
	public List<TsAgentDo> getLstLoading() {
		return lstLoading;
	}

	public void setLstLoading(List<TsAgentDo> lstLoading) {
		this.lstLoading = lstLoading;
	}
	
	@Override
	public String toString() {
		return "Size=" + CmnUtil.getObjectSize(this.lstLoading) + " : " + ToolBasic.logString(this.lstLoading, 20, false);
	}

	
}
