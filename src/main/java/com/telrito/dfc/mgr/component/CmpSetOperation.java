/*
 * Holds a set operation type and the ordered view names it combines. The pair is stored as JSON
 * with the keys "op" and "lstV", and toJson and fromJson round-trip both.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.sf.json.JSONArray;
import net.sf.json.JSONObject;

public class CmpSetOperation implements Serializable {
	private static final long serialVersionUID = -7477393429611303007L;

	public enum OpType {
		union, union_all, except, intercect,
		minus;

		/**
		 * minus is left out of the visible items, yet valueOf still accepts it when reading JSON.
		 */
		public static OpType[] getVisibleItems() {
			return new OpType[] { union, union_all, except, intercect };
		}
	};

	OpType opType;
	List<String> lstView;

	public CmpSetOperation() {
		super();
	}

	public CmpSetOperation(OpType opType) {
		super();
		this.setOpType(opType);
	}

	public OpType getOpType() {
		return opType;
	}

	public void setOpType(OpType opType) {
		this.opType = opType;
	}

	public List<String> getLstView() {
		return lstView;
	}

	public void setLstView(List<String> lstView) {
		this.lstView = lstView;
	}

	/**
	 * Creates the list on first add, so a fresh object keeps lstView null until a view is added.
	 */
	public void addView(String viewName) {
		if (this.lstView == null) {
			this.lstView = new ArrayList<>();
		}
		this.lstView.add(viewName);
	}

	/**
	 * opType must be set before calling, because its name is read without a null check. When
	 * lstView is null, "lstV" is omitted.
	 */
	public JSONObject toJson() {
		JSONObject jsonO = new JSONObject();
		jsonO.put("op", this.getOpType().name());
		if (this.getLstView() != null) {
			JSONArray jsonV = new JSONArray();
			for (String v : this.getLstView()) {
				jsonV.add(v);
			}
			jsonO.put("lstV", jsonV);
		}

		return jsonO;
	}

	public static CmpSetOperation fromJson(String jsonTxt) {
		// Empty or null text gives null instead of an empty operation.
		return (ToolUtilities.isStringEmpty(jsonTxt) ? null : fromJson(JSONObject.fromObject(jsonTxt)));
	}

	public static CmpSetOperation fromJson(JSONObject jObj) {
		CmpSetOperation op = new CmpSetOperation();
		String sOp = ToolUtilities.getJsonString(jObj, "op", null);
		if (!ToolUtilities.isStringEmpty(sOp)) {
			// valueOf is case-sensitive and throws for names outside the enum. A missing "op"
			// leaves the type null.
			op.setOpType(OpType.valueOf(sOp));
		}
		JSONArray jsonV = ToolUtilities.getJsonArray(jObj, "lstV", null);
		if (jsonV != null) {
			for (int i = 0; i < jsonV.size(); i++) {
				String v = jsonV.getString(i);
				op.addView(v);
			}
		}
		return op;
	}

	// Test
	public static void main(String[] args) {
		CmpSetOperation op = new CmpSetOperation();
		op.setOpType(OpType.union_all);

		op.addView("v1");
		op.addView("o1");

		String sJ = op.toJson().toString();
		System.out.println(sJ);
		CmpSetOperation op2 = CmpSetOperation.fromJson(sJ);
		System.out.println(op2.toJson().toString());
	}

}
