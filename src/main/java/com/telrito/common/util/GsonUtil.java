/*
 * Serializes and parses JSON through one shared Gson that leaves HTML characters such as < and &
 * unescaped.
 */
package com.telrito.common.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/** The project's Gson. */
public class GsonUtil {
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	public static Gson getSimpleGson() {
		return GSON;
	}

	public static String toJson(Object o) {
		return GSON.toJson(o);
	}

	public static <T> T fromJson(String s, Class<T> clz) {
		return GSON.fromJson(s, clz);
	}
}
