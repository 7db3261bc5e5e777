/*
 * Identifies one stream field in a graph by GUID, stream name, field, type and global flag, and
 * also carries an alias, extra info and a box position and size. getKey joins the identity parts
 * into one string, which drives compareTo, equal and toString; alias, extra info and geometry are
 * not part of it. toJson and loadJson map the fields to short JSON keys and back, and clone copies
 * every field.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;

import net.sf.json.JSONObject;

public class CStreamKey implements Comparable<CStreamKey>, Serializable {

	private static final long serialVersionUID = 3079880907989162572L;

	public static final String Separator = ".";
	public static final String DEFAULT_OUTPUT_NAME = "Output";

	public static final int TYPE_OUTPUT = 1;
	public static final int TYPE_INTERNAL = 2;
	public static final int TYPE_EXTERNAL = 3;

	/**
	 * One of TYPE_OUTPUT, TYPE_INTERNAL or TYPE_EXTERNAL; the no-argument constructor keeps
	 * TYPE_EXTERNAL, and loadJson falls back to it when "tp" is missing.
	 */
	protected int Type = TYPE_EXTERNAL;

	public String GUID = null;
	public String Stream = null;
	public String Field = null;
	public boolean isGlobalTable = false;
	public String extAlias = null;
	public String extendInfo = null;

	/**
	 * Box position and size default to 0,0 and 100 by 100; loadJson keeps the current values when
	 * stored ones are missing or out of range.
	 */
	int x = 0;
	int y = 0;
	int w = 100;
	int h = 100;

	public CStreamKey() {
	}

	public CStreamKey(String guid, String stream, String field, int type) {
		GUID = guid;
		Stream = stream;
		Field = field;
		Type = type;
	}

	public CStreamKey(String guid, String stream, String field, int type, boolean isGlobal) {
		GUID = guid;
		Stream = stream;
		Field = field;
		Type = type;
		isGlobalTable = isGlobal;
	}

	public static String getExtGuidFromCellName(String cellName) {
		// The text before the last separator is the GUID part; e.g. "g1.orders" gives "g1", while
		// "orders" or ".orders" give null because pos must be above 0.
		int pos = cellName.lastIndexOf(CStreamKey.Separator);
		if (pos > 0) return cellName.substring(0, pos);

		return null;
	}

	public static String getGraphCellName(String guid, String stream) {
		// An empty GUID drops both the prefix and the separator, so ("g1","orders") gives
		// "g1.orders" and ("","orders") gives "orders".
		return (ToolUtilities.isStringEmpty(guid) ? "" : (guid + CStreamKey.Separator)) + stream;
	}

	public String getGraphCellName() {
		return getGraphCellName(GUID, Stream);
	}

	public String getGUID() {
		return GUID;
	}

	public void setGUID(String gUID) {
		GUID = gUID;
	}

	public String getStream() {
		return Stream;
	}

	public void setStream(String stream) {
		Stream = stream;
	}

	public String getField() {
		return Field;
	}

	public void setField(String field) {
		Field = field;
	}

	@Override
	public String toString() {
		return getKey();
	}

	public String getKey() {
		// Null parts print as "null", e.g. "g1.orders.id(3:false)"; two keys that differ only in
		// alias, extra info or position produce the same string.
		return getGUID() + "." + getStream() + "." + getField() + "(" + getType() + ":" + isGlobalTable() + ")";
	}

	public int getType() {
		return Type;
	}

	public boolean isExternal() {
		return getType() == TYPE_EXTERNAL;
	}

	public boolean isInternal() {
		return getType() == TYPE_INTERNAL;
	}

	public boolean isOutput() {
		return getType() == TYPE_OUTPUT;
	}

	public void setType(int type) {
		Type = type;
	}

	public void setGlobalTable(boolean isGlobal) {
		isGlobalTable = isGlobal;
	}

	public boolean isGlobalTable() {
		return isGlobalTable;
	}

	public boolean equal(Object o) {
		if (o == null || !(o instanceof CStreamKey)) return false;
		// Two keys match when their getKey strings are equal.
		return ToolUtilities.isStringEqual(getKey(), ((CStreamKey) o).getKey());
	}

	public int getX() {
		return x;
	}

	public void setX(int x) {
		this.x = x;
	}

	public int getY() {
		return y;
	}

	public void setY(int y) {
		this.y = y;
	}

	public int getW() {
		return w;
	}

	public void setW(int w) {
		this.w = w;
	}

	public int getH() {
		return h;
	}

	public void setH(int h) {
		this.h = h;
	}

	@Override
	public int compareTo(CStreamKey o) {
		// A null argument sorts before this key; otherwise order follows the key strings.
		if (o == null) return 1;
		return ToolUtilities.compareString(getKey(), o.getKey());
	}

	public boolean hasAlias() {
		return !ToolUtilities.isStringEmpty(getExtAlias());
	}

	public String getExtAlias() {
		return extAlias;
	}

	public void setExtAlias(String alias) {
		this.extAlias = alias;
	}

	public String getExtendInfo() {
		return extendInfo;
	}

	public void setExtendInfo(String extendInfo) {
		this.extendInfo = extendInfo;
	}

	public JSONObject toJson() {
		return toJson(this);
	}

	public static JSONObject toJson(CStreamKey cstream) {
		JSONObject obj = new JSONObject();
		// The GUID is string-concatenated, so a null GUID is written as the text "null" rather
		// than as a missing value.
		obj.put("gd", "" + cstream.getGUID());
		obj.put("sm", cstream.getStream());
		obj.put("fd", cstream.getField());
		obj.put("tp", cstream.getType());
		obj.put("gl", cstream.isGlobalTable());
		obj.put("al", cstream.getExtAlias());
		obj.put("ext", cstream.getExtendInfo());

		obj.put("x", cstream.getX());
		obj.put("y", cstream.getY());
		obj.put("w", cstream.getW());
		obj.put("h", cstream.getH());

		return obj;
	}

	public static CStreamKey loadFromJson(JSONObject obj) {
		CStreamKey key = new CStreamKey();
		key.loadJson(obj);
		return key;
	}

	public void loadJson(JSONObject obj) {
		setStream(ToolUtilities.getJsonString(obj, "sm", null));
		setGUID(ToolUtilities.getJsonString(obj, "gd", null));
		setField(ToolUtilities.getJsonString(obj, "fd", null));
		setType(ToolUtilities.getJsonInt(obj, "tp", TYPE_EXTERNAL));
		setGlobalTable(ToolUtilities.getJsonBoolean(obj, "gl", false));
		setExtAlias(ToolUtilities.getJsonString(obj, "al", null));
		setExtendInfo(ToolUtilities.getJsonString(obj, "ext", null));

		// x and y are applied only when 0 or more; -1 marks a missing value, and the current value
		// stays.
		int v = ToolUtilities.getJsonInt(obj, "x", -1);
		if (v >= 0) setX(v);

		v = ToolUtilities.getJsonInt(obj, "y", -1);
		if (v >= 0) setY(v);

		// Height and width must be above 0, so a missing or zero value keeps the current size,
		// which is 100 for a key built by loadFromJson.
		v = ToolUtilities.getJsonInt(obj, "h", -1);
		if (v > 0) setH(v);

		v = ToolUtilities.getJsonInt(obj, "w", -1);
		if (v > 0) setW(v);
	}

	@Override
	public CStreamKey clone() {
		CStreamKey o = new CStreamKey();
		o.extAlias = extAlias;
		o.Field = Field;

		o.GUID = GUID;
		o.isGlobalTable = isGlobalTable;
		o.Stream = Stream;
		o.Type = Type;

		o.x = x;
		o.y = y;
		o.w = w;
		o.h = h;

		o.extendInfo = extendInfo;

		return o;
	}
}
