package com.telrito.common.util.cjson;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.telrito.common.util.GsonUtil;

/** JSON that keeps the class of the object: {"c":"class name","v":value}. */
public class CJson {

	public static String toJson(Object o) {
		JsonObject j = new JsonObject();
		if (o != null) {
			j.addProperty("c", o.getClass().getName());
			j.add("v", GsonUtil.getSimpleGson().toJsonTree(o));
		}
		return j.toString();
	}

	/** The object of the text, of the class the text names; null for an empty text. */
	public static Object fromJson(String s) {
		if (s == null || s.trim().isEmpty())
			return null;
		JsonObject j = JsonParser.parseString(s).getAsJsonObject();
		if (!j.has("c"))
			return null;
		try {
			Class<?> c = Class.forName(j.get("c").getAsString(), true, Thread.currentThread().getContextClassLoader());
			return GsonUtil.getSimpleGson().fromJson(j.get("v"), c);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("Unknown class in JSON : " + j.get("c"), e);
		}
	}
}
