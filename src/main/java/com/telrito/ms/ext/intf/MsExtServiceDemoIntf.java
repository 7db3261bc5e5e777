/*
 * Declares a single operation that takes any object and returns an object.
 */
package com.telrito.ms.ext.intf;

public interface MsExtServiceDemoIntf {
	Object	hello(Object	msg);
}
