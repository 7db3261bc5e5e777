/*
 * Decides whether a registered provider can serve a request by comparing route IDs for the
 * requesting agent. It falls back to matching the request's route regex against the provider's
 * route. The plugin instance is obtained through ClassFactory rather than constructed directly.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassFactory;
import com.telrito.ms.tool.CmnUtil;

import java.util.regex.Pattern;

public class MsConsumerPlugin {

	public static MsConsumerPlugin getPlugin() {
		return (MsConsumerPlugin) ClassFactory.getServicePlugin(MsConsumerPlugin.class);
	}

	/**
	 * Returns true when the provider declares no routes. Otherwise it returns true on the first
	 * entry for the same agent whose trimmed route equals the request's trimmed route, or whose
	 * route fully matches the request's regex. Null routes count as empty strings, so " r1 "
	 * matches "r1". Entries for other agents are ignored, and false is returned when nothing
	 * matches.
	 */
	public boolean isProviderMatchRoute(String agentID, MsRegEntryInfo registry, MicroServiceRequest req) {
		if (ToolUtilities.isObjectEmpty(registry.getRouteTable())) {
			return true; // 提供者未声明路由，直接转发，也许服务能够满足请求
		}

		for (MsRegAgentPath p : registry.getRouteTable()) {
			if (ToolUtilities.isStringEqual(p.getAgent(), agentID)) {// 是同一个代理

				String regRt = CmnUtil.getString(p.getRouteID(), "").trim();// 提供者的路由
				String reqRt = CmnUtil.getString(req.getRouteID(), "").trim();// 请求者的路由
				// Pattern.matches needs the whole provider route to match, so regex
				// "get(.*)C(.*)N(.*)(3|5){1}" accepts "getCoreName5" but not "getCoreName5x".
				if (ToolUtilities.isStringEqual(regRt, reqRt))// 是同一个路由
				{
					return true;
				}
				// 正则匹配，提供者的routeid满足请求者的语法要求，则请求者可以利用
				else if (!ToolUtilities.isStringEmpty(req.getRouteRegex())
						&& Pattern.matches(req.getRouteRegex(), ToolUtilities.getString(regRt, ""))) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Prints one sample regex match, then times a million Pattern.matches calls and prints the
	 * elapsed milliseconds.
	 */
	public static void main(String arg[]) {
		System.out.println(Pattern.matches( //
				"get(.*)C(.*)N(.*)(3|5){1}", //
				"getCoreName5")); // pattern
		long time = System.currentTimeMillis();
		for (int i = 0; i < 1000000; i++) {
			Pattern.matches("get(.*)C(.*)N(.*)(3*)", "getCoreName");
		}
		System.out.println(System.currentTimeMillis() - time + "ms");

	}
}
