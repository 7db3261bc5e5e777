/*
 * Common fields of a call-trace record: the call's own id, its service and interface, and an
 * optional parent service and interface. The underscore-prefixed constants hold the field names as
 * strings. Subclasses supply getTime. The key helpers build interface keys through
 * MsType.getInterfaceKey from either the own or the parent service and interface pair.
 */
package tiny.service.track.bean;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.microService.MsType;

import java.io.Serializable;

/**
 * 调用链信息抽象数据定义
 */
public abstract class AbsTsTrackBean implements Serializable{
	private static final long serialVersionUID = 3237255632059590444L;
	
	String	 myID;					// 本次调用的唯一标识
	public final static String _myID = "myID";
	
	String	 serviceName;					// 服务名称+接口名=服务Key
	public final static String _serviceName = "serviceName";
	
	String	 serviceInterface;
	public final static String _serviceInterface = "serviceInterface";

	public String pService;					// 上级服务对象，可能为空
	public String pInterface;				// 上级别接口，可能为空
	
	public String getMyID() {
		// myID is already a String, so this returns the same value, or null.
		return myID == null ? null : myID.toString();
	}

	public void setMyID(String myID) {
		this.myID = myID;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	public String getServiceInterface() {
		return serviceInterface;
	}

	public void setServiceInterface(String serviceInterface) {
		this.serviceInterface = serviceInterface;
	}

	public String getPService() {
		return pService;
	}

	public void setPService(String pService) {
		this.pService = pService;
	}

	public String getPInterface() {
		return pInterface;
	}

	public void setPInterface(String pInterface) {
		this.pInterface = pInterface;
	}

	/**
	 * 返回该调用的时间点
	 * 开始(请求)调用=调用开始时
	 * 结束或错误调用=调用结束时
	 * */
	public abstract long getTime();
	
	/** 获取父服务进入路由 */
	public String getPInterfaceKey() {
		return MsType.getInterfaceKey(getPService(), getPInterface());
	}
	
	/** 获取本次服务进入路由 */
	public String getMyInterfaceKey() {
		return MsType.getInterfaceKey(getServiceName(), getServiceInterface());
	}

	/** 是否有父级调用 */
	public boolean hasParent(){
		// A parent counts only when both service and interface are non-empty. A parent service
		// with no interface is treated as no parent.
		return !ToolUtilities.isStringEmpty(getPService()) && !ToolUtilities.isStringEmpty(getPInterface());
	}

}
