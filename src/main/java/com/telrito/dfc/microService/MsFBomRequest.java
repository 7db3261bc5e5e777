/*
 * Request that names a function on an FBOM service: the service key is derived from the FBOM name,
 * and the function name serves as the service interface. Parameters are carried as an object
 * array.
 */
package com.telrito.dfc.microService;

public class MsFBomRequest extends MicroServiceRequest {

	private static final long serialVersionUID = 2961617720960953226L;

	String fbomName;

	String funcName;

	Object[] params;

	public MsFBomRequest() {
		super();
	}

	/**
	 * Varargs let callers pass parameters inline; with none given, params is an empty array.
	 */
	public MsFBomRequest(String name, String func, Object... params) {
		setFbomName(name);
		setFuncName(func);
		setParams(params);
	}

	@Override
	public String getServiceKey() {
		return MsType.getFBomServiceName(getFbomName());
	}

	@Override
	public String getServiceInterface() {
		return getFuncName();
	}

	public String getFbomName() {
		return fbomName;
	}

	public void setFbomName(String fbomName) {
		this.fbomName = fbomName;
	}

	public String getFuncName() {
		return funcName;
	}

	public void setFuncName(String funcName) {
		this.funcName = funcName;
	}

	public Object[] getParams() {
		return params;
	}

	public void setParams(Object[] params) {
		this.params = params;
	}

	@Override
	public String toString() {
		return getServiceKey() + "." + getServiceInterface() + "( ... )";
	}

	@Override
	public Object clone() {
		MsFBomRequest o = (MsFBomRequest) super.clone();
		o.fbomName = this.fbomName;
		o.funcName = this.funcName;
		o.params = this.params;
		return o;
	}

	@Override
	public String getServiceType() {
		return "[FBOM]";
	}
}
