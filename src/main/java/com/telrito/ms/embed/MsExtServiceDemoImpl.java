/*
 * Demo service whose hello method prints the current time and its argument to standard output,
 * then returns the argument unchanged.
 */
package com.telrito.ms.embed;

import com.telrito.common.util.ToolUtilities;
import com.telrito.ms.ext.intf.MsExtServiceDemoIntf;

public class MsExtServiceDemoImpl implements MsExtServiceDemoIntf {

	public MsExtServiceDemoImpl() {
		super();
	}

	@Override
	public Object hello(Object o) {
		System.out.println( ToolUtilities.getCurrentTime(true)+" - Call Service : " + o);
		return o;
	}

}
