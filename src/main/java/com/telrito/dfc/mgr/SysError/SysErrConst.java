/*
 * Shared constants for the system-error package: the script parameter name for the error list, the
 * only error type that is routed, and the handler config path.
 */
package com.telrito.dfc.mgr.SysError;

public class SysErrConst {
	public static final String PARAM_ERROR_LIST 	= "$ErrorList$";		//I.	参数名 - 当前处理的错误清单
	public static final String TYPE_CORE_NODE_ERROR = "TYPE_CORE_NODE_ERROR";	//		系统核心对象错误报警
	public static final String CONF_FILE    ="conf/RuntimeTool/SystemErrorHandler.xml";		//系统配置文件
}
