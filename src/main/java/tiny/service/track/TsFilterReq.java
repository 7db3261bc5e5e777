/*
 * Holds a service id and an argument array, built through newReq and setters that return this so
 * calls can be chained.
 */
package tiny.service.track;

import java.io.Serializable;

public class TsFilterReq implements Serializable{
	
	public String serviceId;	// 服务id	
	public Object[] param;		// 请求参数
	
	public static TsFilterReq newReq(String serviceId) {
		return new TsFilterReq().setServiceId(serviceId);
	}
	
	public String getServiceId() {
		return serviceId;
	}
	public TsFilterReq setServiceId(String serviceId) {
		this.serviceId = serviceId;
		return this;
	}
	public Object[] getParam() {
		return param;
	}
	/**
	 * Varargs: calling setParam() with no arguments stores an empty array rather than null.
	 */
	public TsFilterReq setParam(Object... param) {
		this.param = param;
		return this;
	}
	
}
