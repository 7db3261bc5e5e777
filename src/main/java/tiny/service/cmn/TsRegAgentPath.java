/*
 * Value object that pairs an agent with an optional routeID. equals compares both strings, and
 * hashCode treats null as "" so that it stays consistent with equals. toString gives "A1" or, with
 * a route, "A1{r2}".
 */
package tiny.service.cmn;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;

/**
 * 为应用提供路径信息
 * 
 *
 */
public class TsRegAgentPath implements Serializable{
	private static final long serialVersionUID = 8756801362853600922L;

	//服务员
	String agent;
	//RouteID或空字符串
	String routeID;

	public TsRegAgentPath(){}
	public TsRegAgentPath(String agent, String routeID){
		setAgent(agent);
		setRouteID(routeID);
	}
	public String getAgent() {
		return agent;
	}
	public void setAgent(String agent) {
		this.agent = agent;
	}
	public String getRouteID() {
		return routeID;
	}
	public void setRouteID(String routeID) {
		this.routeID = routeID;
	}

	public boolean hasRouteID (){
		return ! ToolUtilities.isStringEmpty(getRouteID());
	}

	@Override
	public boolean equals(Object o) {
		if(o != null && o instanceof TsRegAgentPath){
			TsRegAgentPath oo = (TsRegAgentPath) o;
			return ToolUtilities.isStringEqual(getAgent(), oo.getAgent()) && ToolUtilities.isStringEqual(getRouteID(), oo.getRouteID());
		}
		// Any object that is not a TsRegAgentPath falls back to identity equality, and a null
		// argument gives false.
		return super.equals(o);
	}

	@Override
	public int hashCode() {
		String a = getAgent() == null ? "" : getAgent();
		String r = getRouteID() == null ? "" : getRouteID();
		return 31 * a.hashCode() + r.hashCode();
	}

	@Override
	public String toString() {
		return getAgent() + (ToolUtilities.isStringEmpty(getRouteID()) ? "" : "{" + getRouteID() + "}") ;
	}
}
