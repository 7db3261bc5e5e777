/*
 * Holds the overridable policy for request tracking: whether a request is tracked, how severe a
 * failure is, and which failures count as success, plus empty event hooks. getPlugin fetches the
 * active instance from ClassFactory. MsTrackUtil calls these methods when it builds track and
 * alarm records.
 */
package com.telrito.dfc.microService.track;

import com.telrito.common.nio.CNioConnectionException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassFactory;
import com.telrito.dfc.microService.MicroServiceRequest;
import com.telrito.dfc.microService.MsZkConst;
import com.telrito.dfc.microService.bean.MsAlarmBean;
import com.telrito.dfc.microService.bean.MsTrackBean;
import com.telrito.dfc.microService.exception.MsAllocAgentException;
import com.telrito.dfc.microService.exception.MsServiceExecuteException;
import com.telrito.dfc.microService.exception.MsWaitEndTimeoutException;
import com.telrito.nio.crpc.CRpcTimeoutException;
import com.telrito.nio.crpc.exception.CRpcDecodeException;
import com.telrito.nio.crpc.exception.CRpcEncodeException;
import com.telrito.sshAgent.AgentDisconnectException;

import java.io.IOException;

/**
 * 微服务调用监控相关的插件
 * 
 */
public class MsTrackPlugin {

	public static MsTrackPlugin getPlugin() {
		MsTrackPlugin ret = (MsTrackPlugin) ClassFactory.getServicePlugin(MsTrackPlugin.class);
		return ret;
	}

	/**
	 * 是否启用监控
	 * 
	 * @param req
	 * @return
	 */
	public boolean isEnableTrack(MicroServiceRequest req) {
		// By default this just follows the request's own flag.
		return req.isEnableTrack();
	}

	public static boolean isPluginEnableTrack(MicroServiceRequest req) {
		// Static shortcut through the current plugin, so a subclass's override of isEnableTrack
		// applies wherever tracking is checked.
		return getPlugin().isEnableTrack(req);
	}

	/**
	 * 以微服务角度定义的告警级别
	 * 
	 * @see Integer 0：无影响
	 * @see Integer 1：基本无影响，底层框架自动处理，业务无需处理
	 * @see Integer 2：极低影响，业务采取备用方案可能能摆脱这个问题，微服务框架自动切换
	 * @see Integer 11：其它错误，需业务处理
	 */
	public int calcExecuteAlarmLevel(MicroServiceRequest req, Throwable err) {
		// Checks run in order and the first match wins. An error whose cause chain holds both an
		// invalid-ZK cause and a CRpcTimeoutException is therefore level 0, not 2. A null error,
		// or one matching no group, falls through to 11.
		if (err != null) {
			if (MsZkConst.isCauseByInvalidZK(err) || ToolUtilities.isCausedBy(err, CNioConnectionException.class)) {
				// 服务暂时不可分配，微服务框架自动处理
				return 0;
			}
			if (ToolUtilities.isCausedBy(err, CRpcEncodeException.class)
					|| ToolUtilities.isCausedBy(err, CRpcDecodeException.class)
					|| ToolUtilities.isCausedBy(err, IOException.class)
					|| ToolUtilities.isCausedBy(err, MsWaitEndTimeoutException.class)
					|| ToolUtilities.isCausedBy(err, AgentDisconnectException.class)) {
				// 偶然的序列化数据偏移等问题，框架自动竭尽全力处理
				return 1;
			}
			if (ToolUtilities.isCausedBy(err, CRpcTimeoutException.class)) {
				// 超时时间框架自动切换数据，
				return 2;
			}
		}
		return 11;// 业务处理可能对策有效
	}

	/**
	 * 是否可忽略的微服务执行状况
	 * 
	 * @param req
	 * @param err
	 * @param dstAgent 该微服务调用的目标服务器上的信息
	 * @return
	 */
	public boolean isIgnoreException(MicroServiceRequest req, Throwable err, String dstAgent) {
		// Only these two cause types are ignored, and a null error is never ignored. MsTrackUtil
		// records an ignored failure as a normal end.
		if (err != null) {
			if (ToolUtilities.isCausedBy(err, MsServiceExecuteException.class))
				return true;
			if (ToolUtilities.isCausedBy(err, MsAllocAgentException.class))
				return true;
		}
		return false;
	}

	/********************** 插件事件 **********/
	/**
	 * 调用追踪启动通知
	 * 
	 * @param track
	 */
	public void OnTrackBegin(MsTrackBean track) {
	}

	/**
	 * 监控告警通知，微服务执行错误等告警通知.此时是否可忽略还未知，等待最终执行结果
	 * 
	 * @param alarm
	 */
	public void OnRaiseAlarm(MsAlarmBean alarm) {

	}

	/**
	 * 调用完成通知，可能是抛出异常或者正常返回。
	 * 
	 * @param track
	 */
	public void OnTrackFinished(MsTrackBean track) {
	}

}
