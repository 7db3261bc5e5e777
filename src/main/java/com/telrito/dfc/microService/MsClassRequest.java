/*
 * Describes a call to a named method on a class, with its arguments, as a microservice request.
 * The class name becomes the service key and the method name becomes the interface.
 */
package com.telrito.dfc.microService;

/**
 * 微服务调用普通对像 之request
 */

public class MsClassRequest extends MicroServiceRequest {
	private static final long serialVersionUID = 2961617720960953226L;
	String className;//对应getServiceKey
	String funcName;//对应getServiceInterface
	Object[] params;
	
	/**
	 * Needed by the base clone, which creates copies through newInstance.
	 */
	public MsClassRequest() {		 
	}
	
	public MsClassRequest(Class cls, String func, Object... params) {
		this(cls.getName(), func, params);
	}
	
	public MsClassRequest(String className, String func, Object... params) {
		super();
		this.setClassName(className);
		this.setFuncName(func);
		this.setParams(params);
	}	
	
	public static MsClassRequest newRequest(Class cls, String func, Object... params) {
		return new MsClassRequest(cls, func, params);
	}
	
	public static MsClassRequest newRequest(String className, String func, Object... params) {
		return new MsClassRequest(className, func, params);
	}
	
	public String getServiceKey() {
		// The raw class name goes through MsType.getStandardServiceName, so the key can differ
		// from getClassName.
		return MsType.getStandardServiceName(getClassName());
	}
	public String getServiceInterface() {
		return getFuncName();
	}	

	public String getClassName() {
		return className;
	}
	public MsClassRequest setClassName(String className) {
		this.className = className;
		return this;
	}
	public String getFuncName() {
		return funcName;
	}
	public MsClassRequest setFuncName(String funcName) {
		this.funcName = funcName;
		return this;
	}
	public Object[] getParams() {
		return params;
	}
	public MsClassRequest setParams(Object[] params) {
		this.params = params;
		return this;
	}

	public String toString() {
		return getServiceKey() + "." + getServiceInterface() + "( ... )";
	}
	
	/**
	 * The base clone copies the shared fields first. The params array is then shared, not copied,
	 * so changing it in one request changes it in the other.
	 */
	public Object clone() {		
		MsClassRequest o = (MsClassRequest)super.clone();
		o.className = this.className;
		o.funcName = this.funcName;
		o.params = this.params;
		return o;
	}
	
	public String getServiceType() {		
		return "[STD]";
	}
}
