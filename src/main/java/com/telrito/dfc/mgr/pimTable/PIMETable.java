/*
 * Holds a table as a header list plus a list of rows, where each row is a list of cells tagged
 * with a column id. Name-based lookups first find the header with that name, then use its id to
 * pick the cell out of a row, so the headers must be set before any lookup. Rows can also be
 * copied into another header set by matching names, searched by a cell's string value, or turned
 * into a name-keyed map and back.
 */
package com.telrito.dfc.mgr.pimTable;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class PIMETable implements Serializable {

	public PIMETable() {
	}

	public PIMETable(List<PIMETableHeader> _header, List<PIMETableRow> _rows) {
		this._headers = _header;
		this._rows = _rows;
	}

	public List<PIMETableHeader> getHeaders() {
		return _headers;
	}

	public void setHeaders(List<PIMETableHeader> _header) {
		this._headers = _header;
	}

	public List<PIMETableRow> getRows() {
		return _rows;
	}

		public void setRows(List<PIMETableRow> _rows) {
		this._rows = _rows;
	}
	
	/**
	 * Scans by header id, not by list position; the first header with that id wins, and null means
	 * no match.
	 */
	public PIMETableHeader getHeader(int id) {
		for(PIMETableHeader header : _headers) {
			if(header.getId() == id) {
				return header;
			}
		}
		return null;
	}

	public PIMETableHeader getHeader(String name) {
		for(PIMETableHeader header : _headers) {
			if(ToolUtilities.isStringEqual(header.getName(), name)) {
				return header;
			}
		}
		return null;
	}
	
	/**
	 * Returns -1 for an unknown name, so getValue then asks the row for column id -1, which
	 * matches only a cell whose id is still the default -1.
	 */
	public int getHeaderID(String name) {
		for(PIMETableHeader header : _headers) {
			if(ToolUtilities.isStringEqual(header.getName(), name)) {
				return header.getId();
			}
		}
		return -1;
	}
	
	public Object getValue(PIMETableRow row, String colName) {
		int id = getHeaderID(colName);
		return row.get(id);
	}
	/**
	 * 根据列名，获取该列在每一行的单元格
	 * @param colName
	 * @return
	 */
	public List getColumnDatas(String colName) {
		// Yields one entry per row, in row order, with null where a row has no cell for the
		// column; a null row list gives an empty list.
		List lstRet = new ArrayList();
		int id = getHeaderID(colName);
		if(getRows() != null) { 
			for(PIMETableRow row : getRows()) {
				lstRet.add(row.get(id));
			}
		}
		return lstRet;
	}
	
	/**
	 * 按表头名称，把本表的一行复制为使用目标表头ID的新行
	 * @param thisRow
	 * @param dstHeaders
	 * @return
	 */
	public PIMETableRow cloneRow(PIMETableRow thisRow, List<PIMETableHeader> dstHeaders) {
		// Cells are matched by header name, not id: a cell whose id has no header here is dropped,
		// and a name found twice in dstHeaders yields a cell for each. For example, cell (3,
		// "9.5") under header 3 "price" becomes cell (7, "9.5") when the target has header 7
		// "price".
		PIMETableRow newRow = new PIMETableRow();
		for(PIMETableCell srcCell : thisRow) {
			PIMETableHeader srcHeader = this.getHeader(srcCell.getColumnId());
			if(srcHeader == null) {
				continue;
			}
			for(PIMETableHeader dstHeader : dstHeaders) {
				if(ToolUtilities.isStringEqual(srcHeader.getName(), dstHeader.getName())) {
					// 表头名称相同
					PIMETableCell newCell = new PIMETableCell(dstHeader.getId(), srcCell.getValue());
					newRow.add(newCell);
				}
			}
		}
		return newRow;
	}
	
	/**
	 * 根据表头名称，表格的某个值，查找匹配的一行
	 * @param headerName
	 * @param value
	 * @return
	 */
	public PIMETableRow findRow(String headerName, String value) {
		return findRow(headerName, value, false);
	}
	/**
	 * Returns the first matching row, or null when the name has no header or no row matches; a row
	 * lacking that cell is compared as null.
	 */
	public PIMETableRow findRow(String headerName, String value, boolean ignoreCase) {
		PIMETableHeader header = getHeader(headerName);
		if(header == null) {
			return null;
		}
		List<PIMETableRow> rows = getRows();
		for(PIMETableRow row : rows) {
			String v = row.getString(header.getId(), null);
			if(ToolUtilities.isStringEqual(v, value, ignoreCase)) {
				return row;
			}
		}
		return null;
	}
	

	/**
	 * 根据表头名称，表格的某个值，查找匹配的所有行
	 * @param headerName
	 * @param value
	 * @return
	 */
	public List<PIMETableRow> findRows(String headerName, String value) {
		return findRows(headerName, value, false);
	}
	public List<PIMETableRow> findRows(String headerName, String value, boolean ignoreCase) {
		List<PIMETableRow> lstRet = new ArrayList<PIMETableRow>();
		PIMETableHeader header = getHeader(headerName);
		if(header == null) {
			return lstRet;
		}
		List<PIMETableRow> rows = getRows();
		for(PIMETableRow row : rows) {
			String v = row.getString(header.getId(), null);
			if(ToolUtilities.isStringEqual(v, value, ignoreCase)) {
				lstRet.add(row);
			}
		}
		return lstRet;
	}
	
	public Map<String, String> convertRowMap(PIMETableRow row) {
		if(row == null) {
			return null;
		}
		// The TreeMap keeps keys sorted by header name; cells with an unknown column id are
		// skipped, and when two cells share an id the later value stays.
		Map<String, String> map = new TreeMap<>();
		for(PIMETableCell cell : row) {
			PIMETableHeader header = getHeader(cell.getColumnId());
			if(header == null) {
				continue;
			}
			map.put(header.getName(), cell.getValue());
		}
		return map;
	}
	
	public PIMETableRow convertMap2Row(Map<String, String> rowMap) {
		if(rowMap == null) {
			return null;
		}
		// Map keys that match no header name are skipped, so the row may hold fewer cells than the
		// map has entries.
		PIMETableRow row = new PIMETableRow();
		for(Map.Entry<String, String> ent : rowMap.entrySet()) {
			PIMETableHeader header = getHeader(ent.getKey());
			if(header == null) {
				continue;
			}
			PIMETableCell cell = new PIMETableCell(header.getId(), ent.getValue());
			row.add(cell);
		}
		return row;
	}
	
	protected List<PIMETableHeader> _headers;
	protected List<PIMETableRow> _rows;
}
