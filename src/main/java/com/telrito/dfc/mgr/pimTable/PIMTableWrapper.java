/*
 * Wraps a header list and rows stored as plain lists of strings, where a column's index is its
 * header's position in the list. Values are read by row and column index, or by column name
 * through getHeaderIndex.
 */
package com.telrito.dfc.mgr.pimTable;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.List;

/**
 * 表格操作的封装类
 *
 */
public class PIMTableWrapper implements Serializable{

	private static final long serialVersionUID = 2693455214940646171L;

	public PIMTableWrapper(List<PIMTableHeader> header) {
		this._header = header;
	}

	public List<List<String>> getData() {
		return _data;
	}

	public void setData(List<List<String>> _data) {
		this._data = _data;
	}

	/**
	 * @param row 从0开始计数
	 * @param column 从0开始计数
	 * 若单元格为空，返回null
	 */
	public String getValue(int row, int column) {
		// Null covers a column past the header count, empty data, a row past the end, a null row
		// or a row shorter than the column; e.g. with three headers and a row ["a", "b"], column 2
		// gives null.
		if(column >= ToolUtilities.getObjectSize(_header)){
			return null;
		}
		if (ToolUtilities.isObjectEmpty(_data) || row >= _data.size()) {
			return null;
		} else {
			List<String> oneRow = _data.get(row);
			if(oneRow == null || column >= oneRow.size()) {
				return null;
			}else {
				return oneRow.get(column);
			}
		}
	}

	public String getValue(int row, String columnName) {
		int iColumn = getHeaderIndex(columnName);
		if(iColumn < 0) {
			return null;
		}else {
			return getValue(row, iColumn);
		}
	}

	public int getRowCount() {
		return ToolUtilities.getObjectSize(_data);
	}

	public int getColumnCount() {
		return ToolUtilities.getObjectSize(_header);
	}

	public PIMTableHeader getHeader(int column) {
		if(column >= getColumnCount()){
			return null;
		}
		return _header.get(column);
	}
	
	public PIMTableHeader getHeader(String name) {
		if(ToolUtilities.isObjectEmpty(_header)) {
			return null;
		}
		for(int i = 0; i < _header.size(); i++) {
			PIMTableHeader header = _header.get(i);
			if(ToolUtilities.isStringEqual(header.getName(), name)) {
				return header;
			}
		}
		return null;
	}

	/**
	 * Returns the position of the first header with that name, or -1 when there is none or the
	 * list is empty.
	 */
	public int getHeaderIndex(String name) {
		if(ToolUtilities.isObjectEmpty(_header)) {
			return -1;
		}
		for(int i = 0; i < _header.size(); i++) {
			PIMTableHeader header = _header.get(i);
			if(ToolUtilities.isStringEqual(header.getName(), name)) {
				return i;
			}
		}
		return -1;
	}

	List<PIMTableHeader> _header;
	List<List<String>> _data;
}
