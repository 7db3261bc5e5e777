/*
 * Static license checks against the limits and dates returned by LcUserUtil.getSystemInfo(), plus
 * a readable summary of that license. Each check returns quietly when the value is within the
 * license and otherwise throws LicenseException, an unchecked exception, with a localized message.
 * The count and version checks hand any ReflectiveOperationException from getSystemInfo to
 * ToolUtilities.throwRuntimeException, while checkExpireTime and getLicenseInfo declare exceptions
 * to the caller instead. The methods keep no state of their own, so they can be called in any
 * order.
 */
package com.telrito.lc;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.utils.LcUserUtil;

import java.util.Date;

/**
 * license 处理,扩展
 */
public class LcMgrEx {

	/**
	 * A count equal to the limit already fails: with a maximum of 10 CDRs, 9 passes and 10 throws,
	 * so only counts below the limit pass.
	 */
	public static void checkCDRCount( int cnt ){
		try {
			if( cnt>=LcUserUtil.getSystemInfo().getMaxCDRs()){
				throw new LicenseException( SrvRes.getString("The maximum count of CDR is over")+ " (" + cnt + " >= " + LcUserUtil.getSystemInfo().getMaxCDRs() + ")");
			}
		} catch (ReflectiveOperationException exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
	}
	
	/**
	 * Same rule as checkCDRCount, applied to the agent limit.
	 */
	public static void checkAgentCount( int cnt ){
		try {
			if( cnt>=LcUserUtil.getSystemInfo().getMaxAgents()){
				throw new LicenseException( SrvRes.getString("The maximum count of agent is over")+ " (" + cnt + " >= " + LcUserUtil.getSystemInfo().getMaxAgents() + ")");
			}
		} catch (ReflectiveOperationException exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
	}
	
	

	/**
	 * 检查是否超过运行时间
	 * @throws Exception
	 */
	public static void checkExpireTime() throws Exception {
			// Expiry is compared in epoch milliseconds; the expiry instant itself still passes,
			// and only later times throw.
			long expTime = LcUserUtil.getSystemInfo().getExpectedDate().getTime();
			if( System.currentTimeMillis()>expTime ){
				throw new LicenseException( SrvRes.getString("The license file is already expired. Please apply a new one.") + " : "+ ToolUtilities.time2DateString( expTime, "-" ) );
			}
	}

	
	public static void checkFlowCount( int cnt ){
		try {
			// Compared with getMaxShedules, the same figure that getLicenseInfo shows as the flow
			// maximum.
			if( cnt>=LcUserUtil.getSystemInfo().getMaxShedules()){
				throw new LicenseException( SrvRes.getString("The maximum count of scheduled flow is over")+ " (" + cnt + " >= " + LcUserUtil.getSystemInfo().getMaxShedules() + ")");
			}
		} catch (ReflectiveOperationException exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
	}


	public static void checkVersion( String ver ) {
		try {
			long expTime = LcUserUtil.getSystemInfo().getServiceDate();
			String serVersion =  LcUserUtil.getSystemInfo().getServiceVersion();
			// Before the service date any version passes; after it, only a ver equal to the
			// licensed service version passes, so once the date is past a different version string
			// throws.
			if( System.currentTimeMillis()>expTime ){
				if( !ToolUtilities.isStringEqual(ver, serVersion) ){
					throw new LicenseException( SrvRes.getString("Can not upgrade the version because it's out of service date.Please apply a new one.") + " : "+ ToolUtilities.time2DateString( expTime, "-" ) );
				}
			}
		} catch (ReflectiveOperationException exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
	}


	/**
	 * 获取License信息的描述
	 * @return
	 * @throws ReflectiveOperationException
	 */
	public static String getLicenseInfo() throws ReflectiveOperationException {
		
		// Builds one "label : value" line per item, with labels localized by dfcutil.getString and
		// dates formatted by time2DateString with "-" as the separator.
		String s = dfcutil.getString("System ID") + " : " + LcUserUtil.getSystemInfo().getHostInfo();
		
		Date expDate = LcUserUtil.getSystemInfo().getExpectedDate();
		s += "\n" + dfcutil.getString("Expired Time") + " : " + ToolUtilities.time2DateString(expDate.getTime(), "-") ;
		
		s += "\n" + dfcutil.getString("Service Date") + " : " + ToolUtilities.time2DateString( LcUserUtil.getSystemInfo().getServiceDate(), "-") ;
		s += "\n" + dfcutil.getString("Service Version") + " : " + LcUserUtil.getSystemInfo().getServiceVersion() ;
		
		s += "\n" + dfcutil.getString("Max CDR") + " : " + LcUserUtil.getSystemInfo().getMaxCDRs() ;
		s += "\n" + dfcutil.getString("Max Flow") + " : " + LcUserUtil.getSystemInfo().getMaxShedules() ;
		s += "\n" + dfcutil.getString("Max Agent") + " : " + LcUserUtil.getSystemInfo().getMaxAgents() ;
		
		s += "\n" + dfcutil.getString("Location") + " : " + LcUserUtil.getSystemInfo().getLocation() ;
		// The comment goes on a new tab-indented line after its label instead of on the label's
		// line.
		s += "\n" + dfcutil.getString("Comment") + " : " + "\n\t" + LcUserUtil.getSystemInfo().getComments() ;
		
		return s;
	}
}
