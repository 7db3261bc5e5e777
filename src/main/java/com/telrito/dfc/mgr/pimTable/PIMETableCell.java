/*
 * Holds one table cell as a column id plus a string value, with the JSON form {"c": id, "v":
 * value} and numeric reads of the value.
 */
package com.telrito.dfc.mgr.pimTable;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.List;

import net.sf.json.JSONObject;

public class PIMETableCell implements Serializable{

	private static final long serialVersionUID = -5110247910177295158L;

	
	public PIMETableCell() {
	}
	
	public PIMETableCell(int colID, String value) {
		setColumnId(colID);
		setValue(value);
	}
	public int getColumnId() {
		return _col_id;
	}

	public void setColumnId(int col_id) {
		this._col_id = col_id;
	}
	public String getValue() {
		return _value;
	}
	public void setValue(String _value) {
		this._value = _value;
	}

	/**
	 * Returns null rather than a cell when "v" is absent or empty, so empty values are not
	 * rebuilt; "c" is read with getInt.
	 */
	public static PIMETableCell fromJson(JSONObject obj) {
		String sV = ToolUtilities.getJsonString(obj, "v", null);
		if(ToolUtilities.isStringEmpty(sV)) {
			return null;
		}
		PIMETableCell cell = new PIMETableCell();
		cell.setColumnId(obj.getInt("c"));
		cell.setValue(sV);
		return cell;
	}
	
	public JSONObject toJson() {
		return toJson(this);
	}
	
	/**
	 * 取得表格值的String值
	 */
	@Override
	public String toString() {
		return getValue();
	}
	
	/**
	 * 单元格的值转换为int
	 */
	public int toInt() {
		try {
			return ToolUtilities.getInteger(getValue());
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
		return -1;
	}
	public long toLong() {
		try {
			return ToolUtilities.getLong(getValue());
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
		return -1;
	}
	public double toDouble() {
		try {
			return ToolUtilities.getDouble(getValue());
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
		return -1;
	}
	
	public static JSONObject toJson(PIMETableCell cell) {
		if(cell == null) {
			return null;
		}
		JSONObject obj = new JSONObject();
		obj.put("c", cell.getColumnId());
		obj.put("v", cell.getValue());
		return obj;
	}
	
	/**
	 * Null entries in the list are skipped and the first cell with the column id is returned; an
	 * empty row gives null.
	 */
	public static PIMETableCell getCellByID(List<PIMETableCell> row, int columnID) {
		if(ToolUtilities.isObjectEmpty(row)) {
			return null;
		}
		for(PIMETableCell cell : row) {
			if(cell == null) {
				continue;
			}
			if(cell.getColumnId() == columnID) {
				return cell;
			}
		}
		return null;
	}
	
	/**
	 * Stays -1 until setColumnId or the two-argument constructor sets it.
	 */
	protected int _col_id = -1;
	protected String _value = null;
}
