package com.telrito.common.util;

import java.util.Iterator;
import java.util.LinkedHashMap;

import net.sf.json.JSONObject;

/** Text settings kept as a JSON object text ({"key":"value",...}). */
public class JsonMap extends LinkedHashMap<String, String> {
	private static final long serialVersionUID = 1L;

	/** The map of a JSON object text; empty for an empty text. */
	public static JsonMap loadMap(String json) {
		JsonMap m = new JsonMap();
		m.load(json);
		return m;
	}

	/** Adds the entries of the JSON object text. */
	public void load(String json) {
		if (ToolBasic.isStringEmpty(json))
			return;
		JSONObject j = JSONObject.fromObject(json);
		for (Iterator<?> it = j.keys(); it.hasNext();) {
			String k = String.valueOf(it.next());
			Object v = j.get(k);
			put(k, v == null || v instanceof net.sf.json.JSONNull ? null : v.toString());
		}
	}

	/** The JSON object text. */
	public String saveText() {
		JSONObject j = new JSONObject();
		for (java.util.Map.Entry<String, String> e : entrySet())
			j.element(e.getKey(), e.getValue() == null ? "" : e.getValue());
		return j.toString();
	}

	public String getString(String key, String sDefault) {
		String v = get(key);
		return v == null ? sDefault : v;
	}

	public int getInt(String key, int iDefault) {
		return ToolBasic.getInteger(get(key), iDefault);
	}

	public boolean getBoolean(String key, boolean blDefault) {
		return ToolBasic.getBoolean(get(key), blDefault);
	}
}
