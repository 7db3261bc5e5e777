package com.telrito.jmxfw.util;

/**
 * Base of a server application: initService prepares the services, startService starts them.
 */
public class STApplication {

	protected final String _name;

	public STApplication(String name) {
		this._name = name;
	}

	public String getName() {
		return _name;
	}

	protected void initService() throws Exception {
		System.out.println("Init application : " + _name);
	}

	protected void startService() throws Exception {
		System.out.println("Start application : " + _name);
	}
}
