/*
 * CmpFieldCell is one cell: a column id plus a string value. Columns 1–3 are normalized when set.
 * The cell encodes to JSON as "c"/"v". Literal "null" and "NULL" strings are wrapped in quotes so
 * fromJson can restore them, and cells with empty values decode to null. Numeric getters parse the
 * string and pass parse failures to ToolUtilities.throwRuntimeException.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.List;

import net.sf.json.JSONObject;

/**
 * 单元格，由列号和值内容组成
 */
public class CmpFieldCell implements Serializable {

	private static final long serialVersionUID = -5110247910177295158L;

	/**
	 * Stays -1 until set. Normalization in setValue depends on it.
	 */
	protected int _col_id = -1; //this column ID
	protected String _value = null; //this value content

	public CmpFieldCell() {
	}

	public CmpFieldCell(int colID, String value) {
		// The id is set first so setValue can apply the normalization for that column.
		setColumnId(colID);
		setValue(value);
	}

	/**
	 * 列号
	 * 
	 * @return
	 */
	public int getColumnId() {
		return this._col_id;
	}

	public void setColumnId(int col_id) {
		_col_id = col_id;
	}

	/**
	 * 单元格值的内容
	 * 
	 * @return
	 */
	public String getValue() {
		return _value;
	}

	/**
	 * 单元格值内容赋值，对列1、2、3进行特殊处理：
	 * 1、列1：去除所有空格，换行，回车，前后空格
	 * 2、列2、列3：去除换行，回车，前后空格
	 * 其它列，按原文填充
	 * 
	 * @param value
	 */
	public void setValue(String value) {
		// For example, " a b\n" becomes "ab" in column 1 but "a b" in columns 2 and 3. All other
		// columns keep their text as is.
		if (value != null && (getColumnId() == 2 || getColumnId() == 1 || getColumnId() == 3)) {
			value = ToolUtilities.replaceAll(value, "\n", "");
			value = ToolUtilities.replaceAll(value, "\r", "");
			if (getColumnId() == 1) {
				value = ToolUtilities.replaceAll(value, " ", "");
			}
			value = value.trim();
		}
		_value = value;
	}

	/**
	 * 获得本对象的JSON描述
	 * 
	 * @return
	 */
	public JSONObject toJson() {
		return toJson(this);
	}

	public String toString() {
		return getValue();
	}

	public int toInt() {
		try {
			// A parse failure is handed to throwRuntimeException, so these getters declare no
			// checked exceptions.
			return ToolUtilities.getInteger(getValue());
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);//返回运行时异常
			return -1;
		}
	}

	public long toLong() {
		try {
			return ToolUtilities.getLong(getValue());
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);//返回运行时异常
			return -1;
		}
	}

	public double toDouble() {
		try {
			return ToolUtilities.getDouble(getValue());
		} catch (Exception exp) {
			ToolUtilities.throwRuntimeException(exp);//返回运行时异常
			return -1;
		}
	}

	public static JSONObject toJson(CmpFieldCell cell) {
		if (cell == null)
			return null;
		JSONObject obj = new JSONObject();
		obj.put("c", cell.getColumnId());
		String sValue = cell.getValue();
		// A value of "null" is stored as "\"null\"", and fromJson unwraps it again. Other values
		// are stored as they are.
		if(sValue!=null&&(sValue.equals("null")||sValue.equals("NULL"))){
			sValue = "\""+sValue+"\"";
		}
		obj.put("v", sValue);
		return obj;
	}

	public static CmpFieldCell fromJson(JSONObject obj) {
		String sV = ToolUtilities.getJsonString(obj, "v", null);
		// A missing or empty value gives no cell at all, so empty cells vanish on reading.
		if (ToolUtilities.isStringEmpty(sV))
			return null;
		if (sV.equals("\"null\"")) {
			sV = "null";
		} else if (sV.equals("\"NULL\"")) {
			sV = "NULL";
		}
		CmpFieldCell cell = new CmpFieldCell();
		// The column is set before the value, so normalization for columns 1–3 applies on decode.
		cell.setColumnId(obj.getInt("c"));
		cell.setValue(sV);
		return cell;
	}
	
	public static CmpFieldCell getCellByID(List<CmpFieldCell> row,int columnID) {
		// A null or empty list gives null. Otherwise the first cell with the id is returned, as in
		// CmpField.get.
		if(ToolUtilities.isObjectEmpty(row)) return null;
		for (CmpFieldCell cell : row) {
			if(cell==null) continue;
			if(cell.getColumnId()==columnID) return cell;
		}
		return null;
	}

	public CmpFieldCell clone(){
		// Going through the constructor reapplies normalization, which leaves an already
		// normalized value unchanged.
		CmpFieldCell o = new CmpFieldCell(getColumnId(),getValue());
		return o;
	}	
}
