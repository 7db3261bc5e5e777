/*
 * Holds one verification message with a severity, a message, a detail text and a creation time.
 * Lower type numbers are more severe. Single results and lists convert to and from JSON with the
 * short keys t, m, d and tm. getTopResult picks the most severe result from a list, and toString
 * formats a result for display.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CmpVerifyResult implements Serializable {
	private static final long serialVersionUID = 733187230881599863L;
	/**
	 * Error is 1 and info is 3, so a smaller number means a more severe result. getTopResult
	 * relies on this order.
	 */
	public static final int TYPE_INFO = 3;
	public static final int TYPE_WARN = 2;
	public static final int TYPE_ERROR = 1;

	public int type = TYPE_ERROR;
	public String msg = "";
	public String detail = "";
	public long time = -1;

	/**
	 * The default is an error with an empty message and detail, stamped with the construction
	 * time.
	 */
	public CmpVerifyResult() {
		this(TYPE_ERROR, "", "");
	}

	public CmpVerifyResult(int type, String msg, String detail) {
		this.setType(type);
		this.setMsg(msg);
		this.setDetail(detail);
		this.setTime(System.currentTimeMillis());
	}

	/**
	 * The one-argument factories pass a null detail.
	 */
	public static CmpVerifyResult newError(String msg) {
		return newError(msg, null);
	}

	public static CmpVerifyResult newError(String msg, String detail) {
		return new CmpVerifyResult(TYPE_ERROR, msg, detail);
	}

	public static CmpVerifyResult newWarn(String msg) {
		return newWarn(msg, null);
	}

	public static CmpVerifyResult newWarn(String msg, String detail) {
		return new CmpVerifyResult(TYPE_WARN, msg, detail);
	}

	public static CmpVerifyResult newInfo(String msg) {
		return newInfo(msg, null);
	}

	public static CmpVerifyResult newInfo(String msg, String detail) {
		return new CmpVerifyResult(TYPE_INFO, msg, detail);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isError() {
		return getType() == TYPE_ERROR;
	}

	public boolean isWarn() {
		return getType() == TYPE_WARN;
	}

	public boolean isInfo() {
		return getType() == TYPE_INFO;
	}

	public String getMsg() {
		return msg;
	}

	public void setMsg(String msg) {
		this.msg = msg;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	public String toJson() {
		return toJson(this);
	}

	static public String toJson(CmpVerifyResult rs) {
		JSONObject obj = new JSONObject();
		obj.put("t", rs.getType());
		obj.put("m", rs.getMsg());
		obj.put("d", rs.getDetail());
		obj.put("tm", rs.getTime());
		return obj.toString();
	}

	/**
	 * Missing keys fall back to the error type, a null message and detail, and time -1.
	 */
	public void loadJson(JSONObject o) {
		this.setType(ToolUtilities.getInteger(o.get("t"), TYPE_ERROR));
		this.setMsg(ToolUtilities.getString(o.get("m"), null));
		this.setDetail(ToolUtilities.getString(o.get("d"), null));
		this.setTime(ToolUtilities.getLong(o.get("tm"), -1L));
	}

	/**
	 * Returns null for a null or empty list, not "[]".
	 */
	public static String toJson(List<CmpVerifyResult> lstRs) {
		if (ToolUtilities.isObjectEmpty(lstRs)) {
			return null;
		}
		JSONArray jArr = new JSONArray();
		for (CmpVerifyResult rs : lstRs) {
			jArr.add(rs.toJson());
		}
		return jArr.toString();
	}

	/**
	 * Empty text gives an empty list. Array elements that are not JSON objects are skipped.
	 */
	public static List<CmpVerifyResult> loadJsonList(String jsonText) {
		List<CmpVerifyResult> lstRet = new ArrayList<>();
		if (ToolUtilities.isStringEmpty(jsonText)) {
			return lstRet;
		}

		JSONArray arr = JSONArray.fromObject(jsonText);
		if (arr != null) {
			for (Object rowObj : arr) {
				if (rowObj instanceof JSONObject) {
					CmpVerifyResult rs = new CmpVerifyResult();
					rs.loadJson((JSONObject) rowObj);
					lstRet.add(rs);
				}
			}
		}
		return lstRet;
	}

	/**
	 * Keeps the lowest type, and because of <= a tie goes to the later entry. For [warn A, error
	 * B, error C] the result is C. A null or empty list gives null.
	 */
	public static CmpVerifyResult getTopResult(List<CmpVerifyResult> lstRs) {
		CmpVerifyResult top = null;
		if (lstRs != null) {
			for (CmpVerifyResult rs : lstRs) {
				if (top == null) {
					top = rs;
					continue;
				}
				if (rs.getType() <= top.getType()) {
					top = rs;
				}
			}
		}
		return top;
	}

	@Override
	public String toString() {
		// Only errors get the "Error : " prefix. A detail is appended after "; Detail : " and a
		// newline.
		String msg = this.isError() ? SrvRes.getString("Error") + " : " : "";
		msg = msg + this.getMsg();
		if (!ToolUtilities.isStringEmpty(this.getDetail())) {
			msg = msg + "; " + SrvRes.getString("Detail") + " : \n" + this.getDetail();
		}
		return msg;
	}
}
