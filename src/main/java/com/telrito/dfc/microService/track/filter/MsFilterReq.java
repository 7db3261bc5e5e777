/*
 * Serializable request naming a service id and its parameters. It is built fluently through newReq
 * and setters that return the same instance.
 */
package com.telrito.dfc.microService.track.filter;

import java.io.Serializable;

public class MsFilterReq implements Serializable{
	public String serviceId;
	public Object[] param;
	
	public static MsFilterReq newReq(String serviceId) {
		return new MsFilterReq().setServiceId(serviceId);
	}
	public String getServiceId() {
		return serviceId;
	}
	public MsFilterReq setServiceId(String serviceId) {
		this.serviceId = serviceId;
		return this;
	}
	public Object[] getParam() {
		return param;
	}
	/**
	 * Varargs: calling this with no arguments stores an empty array, not null.
	 */
	public MsFilterReq setParam(Object... param) {
		this.param = param;
		return this;
	}
	
	
	
}
