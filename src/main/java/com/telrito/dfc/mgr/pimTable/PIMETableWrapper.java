/*
 * Wraps a header list and rows held as maps from column id to cell, giving cell lookups by row
 * index and column name. A name resolves to an id through the headers, and that id is the key into
 * the row's map; getData turns the maps back into plain value lists in header order.
 */
package com.telrito.dfc.mgr.pimTable;

import com.telrito.common.util.ToolBasic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 表格操作的封装类
 * 表头为一个列表List，表头的id字段，就是每行Map<Integer, PIMETableCell>的key。这样就能方便取得表格指定单元格的值了。
 */
public class PIMETableWrapper implements Serializable{

	private static final long serialVersionUID = -2208884675941825909L;

	public PIMETableWrapper(List<PIMETableHeader> header) {
		// A null header list becomes an empty list, so name lookups return -1 or null instead of
		// failing.
		if(header == null) {
			_header = new ArrayList<>();
		}else {
			this._header = header;
		}
	}

	public List<Map<Integer, PIMETableCell>> getDataEx() {
		return _data;
	}

	public void setData(List<Map<Integer, PIMETableCell>> _data) {
		this._data = _data;
	}

	/**
	 * 按表头顺序，取得每一行的值列表
	 * @return
	 */
	public List<List<String>> getData() {
		// Example: headers with ids 5 then 2 and a row map holding only id 2 with "b" give the row
		// [null, "b"].
		List<List<String>> rows = new ArrayList<List<String>>();
		List<Map<Integer, PIMETableCell>> mapDatas = getDataEx();
		for(Map<Integer, PIMETableCell> oneRow : mapDatas) {
			List<String> oneRow2 = new ArrayList<>();
			for(PIMETableHeader header : getHeaders()) {
				PIMETableCell cell = oneRow.get(header.getId());
				if(cell == null) {
					oneRow2.add(null);
				}else {
					oneRow2.add(cell.getValue());
				}
			}
			rows.add(oneRow2);
		}
		return rows;
	}

	/**
	 * @param sColumnName 
	 * @return 存在返回表格列ID, 不存在返回-1
	 */
	public int getColumnIDByName(String sColumnName){
		for(PIMETableHeader header : _header) {
			if(ToolBasic.isStringEqual(header.getName(), sColumnName)) {
				return header.getId();
			}
		}
		return -1;
	}
	
	/**
	 * Returns null when the name has no header, the data is empty, the row index is past the end
	 * or the row map is null.
	 */
	public PIMETableCell getCell(int row, String columnName) {
		int iColumnID = getColumnIDByName(columnName);
		if(iColumnID < 0) {
			return null;
		}
		if (ToolBasic.isObjectEmpty(_data) || row >= _data.size()) {
			return null;
		}
		Map<Integer, PIMETableCell> oneRow = _data.get(row);
		if(oneRow == null) {
			return null;
		}
		return oneRow.get(iColumnID);
	}

	public boolean hasValue(int row, String columnName) {
		return !ToolBasic.isStringEmpty(getValue(row, columnName));
	}
	
	public String getValue(int row, String columnName) {
		PIMETableCell cell = getCell(row, columnName);
		if(cell != null) {
			return cell.getValue();
		} else {
			return null;
		}
	}
	
	/**
	 * The default covers a missing cell here and is also passed to ToolBasic.getInteger with the
	 * cell's text; the double, long and boolean readers follow the same pattern.
	 */
	public int getIntValue(int row, String columnName, int defaultValue) {
		PIMETableCell cell = getCell(row, columnName);
		if(cell != null) {
			return ToolBasic.getInteger(cell.getValue(), defaultValue);
		} else {
			return defaultValue;
		}
	}
	
	public double getDoubleValue(int row, String columnName, double defaultValue) {
		PIMETableCell cell = getCell(row, columnName);
		if(cell != null) {
			return ToolBasic.getDouble(cell.getValue(), defaultValue);
		} else {
			return defaultValue;
		}
	}
	
	public long getLongValue(int row, String columnName, long defaultValue) {
		PIMETableCell cell = getCell(row, columnName);
		if(cell != null) {
			return ToolBasic.getLong(cell.getValue(), defaultValue);
		} else {
			return defaultValue;
		}
	}
	
	public boolean getBooleanValue(int row, String columnName, boolean defaultValue) {
		PIMETableCell cell = getCell(row, columnName);
		if(cell != null) {
			return ToolBasic.getBoolean(cell.getValue(), defaultValue);
		} else {
			return defaultValue;
		}
	}

	public int getRowCount() {
		return ToolBasic.getObjectSize(_data);
	}

	public int getColumnCount() {
		return ToolBasic.getObjectSize(_header);
	}

	public List<PIMETableHeader> getHeaders() {
		return _header;
	}
	/**
	 * Takes a position in the header list, not a header id.
	 */
	public PIMETableHeader getHeader(int column) {
		if(column >= getColumnCount()){
			return null;
		}
		return _header.get(column);
	}
	/**
	 * Returns the first header whose name matches, or null when there are no headers or no match.
	 */
	public PIMETableHeader getHeader(String name) {
		if(ToolBasic.isObjectEmpty(_header)) {
			return null;
		}
		for(int i = 0; i < _header.size(); i++) {
			PIMETableHeader header = _header.get(i);
			if(ToolBasic.isStringEqual(header.getName(), name)) {
				return header;
			}
		}
		return null;
	}

	List<PIMETableHeader> _header;
	List<Map<Integer, PIMETableCell>> _data;
}
