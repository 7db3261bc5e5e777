/*
 * Process-wide static facade over one consumer, whose role is either center or member. setAsCenter
 * or setAsMember must run before executeService. Until then getConsumer returns null and
 * executeService fails its assertion. Each request is given the configured default route if it has
 * none, then handed to the consumer. Registration calls are sent as class requests to
 * MsCenterService.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.microService.track.MsTrackUtil;
import com.telrito.ms.tool.CmnUtil;
import com.telrito.nio.crpc.CRpcServer;

public class MsHelper {

	/**
	 * Volatile so a consumer installed on one thread is visible to callers on others.
	 */
	protected static volatile MsConsumerIntf _consumer;

	protected static volatile boolean _isCenter = false;

	/**
	 * Set only by the two role setters and never reset.
	 */
	protected static volatile boolean _started = false;

	public static MsConsumerIntf getConsumer() {
		return _consumer;
	}

	public static MsCenterInfo queryCenterInfo() throws Exception {
		return getConsumer().queryCenterInfo();
	}

	/**
	 * A null tracking utility or a failed lookup is rethrown as a runtime exception.
	 */
	public static MsTrackUtil getTrackUtil() {
		try {
			return (MsTrackUtil) CmnUtil.assertNotNull(//
					getConsumer().getTrackUtil(), //
					"Track Util is invalid");
		} catch (Throwable err) {
			ToolUtilities.throwRuntimeException(err);
			return null;
		}
	}

	public static boolean isCenter() {
		return _isCenter;
	}

	public static boolean isMember() {
		return !isCenter();
	}

	/**
	 * Role, consumer and started flag are three separate volatile writes, so a concurrent reader
	 * may briefly see them mixed.
	 */
	public static void setAsCenter(MsConsumerIntf consumer) {
		_isCenter = true;
		_consumer = consumer;
		_started = true;
	}

	public static void setAsMember(MsConsumerIntf consumer) {
		_isCenter = false;
		_consumer = consumer;
		_started = true;
	}

	public static boolean isStarted() {
		return _started;
	}

	/**
	 * 判断中心是否启用
	 */
	public static boolean isCenterEnable() {
		return MsCenterConf.isEnableMsCenter();
	}

	/**
	 * 判断成员节点是否启用
	 */
	public static boolean isMemberEnable() {
		return MsMemberConf.isEnableMicroService();
	}

	/**
	 * Reads "com.ms.default.route.id" from MppContext, defaulting to null when unset.
	 */
	public static String getDefaultRouteID() {
		return MppContext.getString("com.ms.default.route.id", null);
	}

	/**
	 * Chooses the machine ID source by role: the center master ID for a center, the embedded
	 * member ID otherwise.
	 */
	public static String getMyMachineID() {
		return MsHelper.isCenter() ? MsUtil.getMachineID_CenterMaster() : MsUtil.getMachineID_EmbMember();
	}

	public static String getRegistAddress() {
		if (isCenter()) {
			return MsUtil.getCenterRegistAddress();
		}
		return MsUtil.getEmbRegistAddress();
	}

	public int getNioPort() {
		return CRpcServer.getNioPort();
	}

	/**
	 * Mutates the passed request in place; a request that already has a route keeps it.
	 */
	protected static MicroServiceRequest wrapReq(MicroServiceRequest req) {
		if (!req.hasRoute()) {
			req.setRouteID(getDefaultRouteID());
		}
		return req;
	}

	/**
	 * 注册或者更新一条注册项，非特权操作，凡是可以通信到Center都可以执行
	 *
	 * @param regEntry
	 * @param deleteEntry
	 * @param rebuildRoute
	 * @throws Exception
	 */
	public static void registService(MsRegEntryInfo regEntry, boolean deleteEntry, boolean rebuildRoute) throws Exception {
		// Forwards the entry and both flags as parameters of MsCenterService.registService through
		// the consumer.
		executeService(MsCenterService.class, "registService", regEntry, deleteEntry, rebuildRoute);
	}

	public static void unregistAgent(String serviceKey, String agentKey) throws Exception {
		executeService(MsCenterService.class, "unregistAgent", serviceKey, agentKey);
	}

	/**
	 * Asserts a consumer exists before wrapping, so no route is filled in when none is configured.
	 */
	public static Object executeService(MicroServiceRequest req) throws Exception {
		ToolBasic.assertNotNull(getConsumer(), //
				"There isn't valid micro service. Please check configuration.");
		return getConsumer().executeService(wrapReq(req));
	}

	/**
	 * Builds a class request from class, method name and arguments; the wrapReq here is repeated
	 * inside the single-argument overload.
	 */
	public static Object executeService(Class cls, String func, Object... params) throws Exception {
		MsClassRequest req = new MsClassRequest(cls, func, params);
		return executeService(wrapReq(req));
	}

	public static Object executeService(String serviceClassName, String func, Object... params) throws Exception {
		MsClassRequest req = new MsClassRequest(serviceClassName, func, params);
		return executeService(wrapReq(req));
	}
}
