/*
 * Holds a component's column metadata as a list of headers (numeric id plus name) and a list of
 * rows, where each row is a CmpField of cells keyed by header id. Name-based calls first turn a
 * name into a header id through getHeader or getHeaderID and then read or write that cell in a
 * row, so headers must be set before any of them is used. Rows can be re-keyed onto another header
 * list by matching names, turned into name-to-value maps and back, and exported as SqlColumnInfo
 * entries. Some attributes are read by fixed column ids instead of by header name.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.sqlComponent.SqlColumnInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class CmpMeta implements Serializable {
	protected List<CmpHeader>	_headers;
	protected List<CmpField>	_rows;

	public CmpMeta() {
	}

	public CmpMeta(List<CmpHeader> headers, List<CmpField> rows) {
		_headers = headers;
		_rows = rows;
	}

	public List<CmpHeader> getHeaders() {
		return _headers;
	}

	public void setHeaders(List<CmpHeader> _header) {
		this._headers = _header;
	}

	public List<CmpField> getRows() {
		return getFields();
	}

	public List<CmpField> getFields() {
		return _rows;
	}

	public void setFields(List<CmpField> fields) {
		this._rows = fields;
	}

	public void setRows(List<CmpField> rows) {
		this.setFields(rows);
	}

	/**
	 * Creates the row list on first use, so a meta built with the no-arg constructor can be filled
	 * one field at a time.
	 */
	public void addField(CmpField field) {
		if (_rows == null) {
			_rows = new ArrayList<>();
		}
		_rows.add(field);
	}

	/**
	 * Linear scan that returns the first header with this id, or null; if ids repeat, the earliest
	 * header wins.
	 */
	public CmpHeader getHeader(int id) {
		for (CmpHeader header : _headers) {
			if (header.getId() == id) {
				return header;
			}
		}
		return null;
	}

	public CmpHeader getHeader(String name) {
		for (CmpHeader header : _headers) {
			if (ToolUtilities.isStringEqual(header.getName(), name)) {
				return header;
			}
		}
		return null;
	}

	/**
	 * Returns -1 when no header has the name, and the name-based accessors below pass that -1
	 * straight to the row as a column id.
	 */
	public int getHeaderID(String name) {
		for (CmpHeader header : _headers) {
			if (ToolUtilities.isStringEqual(header.getName(), name)) {
				return header.getId();
			}
		}
		return -1;
	}

	public CmpField cloneRow(CmpField thisRow, List<CmpHeader> dstHeaders) {
		return cloneField(thisRow, dstHeaders);
	}

	/**
	 * Re-keys a row onto dstHeaders by header name: if header 1 is "name" here and "name" has id 3
	 * in dstHeaders, cell (1,"x") is copied as (3,"x"). Cells whose header name is absent from
	 * dstHeaders are dropped, and the uuid is not copied.
	 */
	public CmpField cloneNewField(CmpField thisRow, List<CmpHeader> dstHeaders) {
		CmpField newRow = new CmpField();
		for (CmpFieldCell srcCell : thisRow) {
			if (srcCell == null) {
				continue;
			}
			CmpHeader srcHeader = getHeader(srcCell.getColumnId());
			for (CmpHeader dstHeader : dstHeaders) {
				if (ToolUtilities.isStringEqual(srcHeader.getName(), dstHeader.getName())) {
					CmpFieldCell newCell = new CmpFieldCell(dstHeader.getId(), srcCell.getValue());
					newRow.add(newCell);
					break;
				}
			}
		}
		return newRow;
	}

	/**
	 * Same re-keying as cloneNewField, but the copy also takes the source row's uuid, so it still
	 * identifies the same field.
	 */
	public CmpField cloneField(CmpField thisRow, List<CmpHeader> dstHeaders) {
		CmpField newRow = cloneNewField(thisRow, dstHeaders);
		newRow.setUuid(thisRow.getUuid());
		return newRow;
	}

	public CmpField findRow(String headerName, String value) {
		return findRow(headerName, value, false);
	}

	/**
	 * Returns the first row whose cell under the named header equals value; null when the header
	 * is unknown, there are no rows, or nothing matches.
	 */
	public CmpField findRow(String headerName, String value, boolean ignoreCase) {
		CmpHeader header = getHeader(headerName);
		if (header == null) {
			return null;
		}
		List<CmpField> rows = getFields();
		if (rows != null) {
			for (CmpField row : rows) {
				String v = row.getString(header.getId(), null);
				if (ToolUtilities.isStringEqual(v, value, ignoreCase)) {
					return row;
				}
			}
		}
		return null;
	}

	public List<CmpField> findRows(String headerName, String value) {
		return findRows(headerName, value, false);
	}

	/**
	 * Unlike findRow this never returns null: an unknown header or an absent row list gives an
	 * empty list.
	 */
	public List<CmpField> findRows(String headerName, String value, boolean ignoreCase) {
		List<CmpField> lstRet = new ArrayList<>();
		CmpHeader header = getHeader(headerName);
		if (header == null) {
			return lstRet;
		}
		List<CmpField> rows = getFields();
		if (rows == null) {
			return lstRet;
		}
		for (CmpField row : rows) {
			String v = row.getString(header.getId(), null);
			if (ToolUtilities.isStringEqual(v, value, ignoreCase)) {
				lstRet.add(row);
			}
		}
		return lstRet;
	}

	/**
	 * The TreeMap sorts the result by header name; cells whose column id has no header are
	 * skipped, and if two headers share a name the later cell wins.
	 */
	public Map<String, String> convertRowMap(CmpField row) {
		if (row == null) {
			return null;
		}
		Map<String, String> map = new TreeMap<>();
		for (CmpFieldCell cell : row) {
			if (cell == null) {
				continue;
			}
			CmpHeader header = getHeader(cell.getColumnId());
			if (header == null) {
				continue;
			}
			map.put(header.getName(), cell.getValue());
		}
		return map;
	}

	/**
	 * Inverse of convertRowMap: entries whose key names no header are dropped, and cell order
	 * follows the map's iteration order.
	 */
	public CmpField convertMap2Row(Map<String, String> rowMap) {
		if (rowMap == null) {
			return null;
		}
		CmpField row = new CmpField();
		for (Map.Entry<String, String> ent : rowMap.entrySet()) {
			CmpHeader header = getHeader(ent.getKey());
			if (header == null) {
				continue;
			}
			CmpFieldCell cell = new CmpFieldCell(header.getId(), ent.getValue());
			row.add(cell);
		}
		return row;
	}

	public CmpHeader getNameHeader() {
		return getHeader("name");
	}

	public int getNameHeaderID() {
		return getHeaderID("name");
	}

	public CmpHeader getLabelHeader() {
		return getHeader("label");
	}

	public int getLabelHeaderID() {
		return getHeaderID("label");
	}

	public CmpHeader getDTypeHeader() {
		return getHeader("dataType");
	}

	public int getDTypeHeaderID() {
		return getHeaderID("dataType");
	}

	public CmpHeader getExpHeader() {
		return getHeader("expression");
	}

	public int getExpHeaderID() {
		return getHeaderID("expression");
	}

	/**
	 * The primary-key column is addressed by a fixed id rather than looked up by header name, and
	 * so are the columns read by the four getters after isPrimaryKey.
	 */
	public int getPKeyHeaderID() {
		return 5;
	}

	public boolean isPrimaryKey(CmpField f, boolean dftValue) {
		if (f == null) {
			return dftValue;
		}
		return f.getBoolean(getPKeyHeaderID(), dftValue);
	}

	public boolean canBeNull(CmpField f, boolean dftValue) {
		if (f == null) {
			return dftValue;
		}
		return f.getBoolean(6, dftValue);
	}

	public String getUserType(CmpField f, String dftValue) {
		if (f == null) {
			return dftValue;
		}
		return f.getString(7, dftValue);
	}

	public String getExtendClause(CmpField f, String dftValue) {
		if (f == null) {
			return dftValue;
		}
		return f.getString(9, dftValue);
	}

	public String getDefaultClause(CmpField f, String dftValue) {
		if (f == null) {
			return dftValue;
		}
		return f.getString(8, dftValue);
	}

	public String getName(CmpField f, String dftValue) {
		if (f == null) {
			return dftValue;
		}
		return f.getString(getNameHeaderID(), dftValue);
	}

	public void setName(CmpField f, String name) {
		f.setValue(getNameHeaderID(), name);
	}

	public String getLabel(CmpField f, String dftValue) {
		if (f == null) {
			return dftValue;
		}
		return f.getString(getLabelHeaderID(), dftValue);
	}

	public void setLabel(CmpField f, String name) {
		f.setValue(getLabelHeaderID(), name);
	}

	/**
	 * Prefers the name and appends a non-empty label that differs from it in parentheses, e.g.
	 * name "age" with label "Age" gives "age(Age)", while a label equal to the name adds nothing.
	 * With no name the label is used alone, and dftValue only when both are null.
	 */
	public String getNameAndLabel(CmpField f, String dftValue) {
		String nameTxt = getName(f, null);
		if (nameTxt == null) {
			nameTxt = getLabel(f, null);
		} else {
			// add label postfix
			String lab = getLabel(f, null);
			if (!ToolUtilities.isStringEmpty(lab) && !ToolUtilities.isStringEqual(nameTxt, lab)) {
				nameTxt += "(" + lab + ")";
			}
		}
		if (nameTxt == null) {
			return dftValue;
		}
		return nameTxt;
	}

	/**
	 * Reverse priority of getNameAndLabel: label first, name as fallback, never combined.
	 */
	public String getLabelText(CmpField f, String dftValue) {
		String labelText = getLabel(f, null);
		if (labelText == null) {
			labelText = getName(f, null);
		}
		if (labelText == null) {
			return dftValue;
		}
		return labelText;
	}

	public int getDType(CmpField f, int dftValue) {
		if (f == null) {
			return dftValue;
		}
		return f.getInteger(getDTypeHeaderID(), dftValue);
	}

	/**
	 * Stores the type as decimal text, e.g. 12 becomes "12"; getDType reads it back through
	 * getInteger.
	 */
	public void setDType(CmpField f, int dtype) {
		f.setValue(getDTypeHeaderID(), dtype + "");
	}

	public String getExpression(CmpField f, String dftValue) {
		if (f == null) {
			return dftValue;
		}
		return f.getString(getExpHeaderID(), dftValue);
	}

	public void setExpression(CmpField f, String exp) {
		f.setValue(getExpHeaderID(), exp);
	}

	public List<SqlColumnInfo> toSqlColumnInfo() {
		return toSqlColumnInfo(this);
	}

	/**
	 * Builds one SqlColumnInfo per row, in row order, from its name, label, uuid and data type,
	 * using -1 when the type is missing; an absent row list gives an empty result.
	 */
	public static List<SqlColumnInfo> toSqlColumnInfo(CmpMeta meta) {
		List<SqlColumnInfo> lstRet = new ArrayList<SqlColumnInfo>();
		if (meta.getRows() == null) {
			return lstRet;
		}
		for (CmpField f : meta.getRows()) {
			SqlColumnInfo colInfo = new SqlColumnInfo(meta.getName(f, null), meta.getLabel(f, null), f.getUuid(),
					meta.getDType(f, -1));
			lstRet.add(colInfo);
		}
		return lstRet;
	}
}
