/*
 * Base type of reported errors; SysErrMgr.reportError routes errors by the type string held here.
 */
package com.telrito.dfc.mgr.SysError;

//系统运行时异常错误
public class SystemError 
{
	public static String _type = null;
		
	public static String getType() {
		return _type;
	}

	public static void setType(String _type) {
		SystemError._type = _type;
	}
	
}
