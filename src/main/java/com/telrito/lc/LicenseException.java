/*
 * Unchecked license failure whose message always begins with the localized "Failed to check
 * license" prefix.
 */
package com.telrito.lc;

import com.telrito.common.util.SrvRes;

public class LicenseException extends  RuntimeException {
	public LicenseException(String msg) {
		super( SrvRes.getString("Failed to check license")+ " : " +  msg);
	}
	
	public LicenseException( String msg, Exception exp) {
		super(  SrvRes.getString("Failed to check license")+ " : "  + msg, exp);
	}

}
