/*
 * Describes one table visible to SQL: its full name, the cell name it is stored under, an optional
 * alias given from outside, a display label and its columns. Columns are kept in a list plus three
 * lookup maps keyed by uuid, name and label, which setFields and addField keep in step. Lookups by
 * name, label and uuid ignore letter case. loadFromMo builds an instance from a component's
 * metadata. The text methods render the table as a plain name, as a cell name with its alias, or
 * as an alias with the cell name's prefix.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.util.StringUtils;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CStreamKey;
import com.telrito.dfc.mgr.component.CmpField;
import com.telrito.dfc.mgr.component.CmpMeta;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SqlTableInfo {

	String cellName;// 表集合名
	String tableFullName;// 完整表名，当前表名
	String extAlias;// 外部传入别名
	String tableLabel;
	List<SqlColumnInfo> fields;

	/**
	 * These index maps are built from fields; assigning the list field directly bypasses them, so
	 * setFields or addField must be used for changes that lookups need to see.
	 */
	transient Map<String, SqlColumnInfo> uuid2FieldMap = new ConcurrentHashMap<String, SqlColumnInfo>();
	transient Map<String, SqlColumnInfo> name2FieldMap = new ConcurrentHashMap<String, SqlColumnInfo>();
	transient Map<String, SqlColumnInfo> label2FieldMap = new ConcurrentHashMap<String, SqlColumnInfo>();

	public SqlTableInfo() {

	}

	public SqlTableInfo(String tableName) {
		this.tableFullName = tableName;
	}

	public String getTableFullName() {
		return tableFullName;
	}

	public String getAliasOrName() {
		// The external alias wins whenever it passes the two-argument emptiness check; otherwise
		// the full name is returned, even if null.
		if (!ToolUtilities.isStringEmpty(getExtAlias(), true)) {
			return getExtAlias();
		}
		return getTableFullName();
	}

	public void setTableName(String tableName) {
		this.tableFullName = tableName;
	}

	public String getCellName() {
		return cellName;
	}

	public void setCellName(String cellName) {
		this.cellName = cellName;
	}

	public String getTableLabel() {
		return tableLabel;
	}

	public void setTableLabel(String tableLabel) {
		this.tableLabel = tableLabel;
	}

	public String getExtAlias() {
		return extAlias;
	}

	public void setExtAlias(String extAlias) {
		this.extAlias = extAlias;
	}

	public List<SqlColumnInfo> getFields() {
		return fields;
	}

	public void setFields(List<SqlColumnInfo> fields) {
		this.fields = fields;
		// Old index entries are dropped before the new list is indexed, so fields from a replaced
		// list can no longer be found. When two fields share a key, the later one in the list
		// wins.
		clearFieldMap();
		if (fields != null) {
			fields.forEach(this::addField2Map);
		}
	}

	/**
	 * Exact lookup: it finds keys exactly as stored (raw, lowercased, or lowercased in quotes) but
	 * no other casing. A null uuid throws NullPointerException from ConcurrentHashMap.get.
	 */
	public SqlColumnInfo getFieldByUuid(String uuid) {
		return uuid2FieldMap.get(uuid);
	}

	public void addField(SqlColumnInfo field) {
		if (fields == null) {
			fields = new ArrayList<SqlColumnInfo>();
			clearFieldMap();
		}
		fields.add(field);
		addField2Map(field);
	}

	public void clearFieldMap() {
		uuid2FieldMap.clear();
		name2FieldMap.clear();
		label2FieldMap.clear();
	}

	public void addField2Map(SqlColumnInfo field) {
		String uuid = field.getUuid();
		String fieldName = field.getFieldName();
		String fieldLabel = field.getFieldLabel();

		// A uuid is indexed three ways: as given, lowercased, and lowercased inside double quotes.
		// For AbC the keys are AbC, abc and "abc".
		if (!StringUtils.isEmpty(uuid)) {
			uuid2FieldMap.put(uuid, field);
			uuid2FieldMap.put(uuid.toLowerCase(), field);
			String quoteUuid = "\"" + uuid + "\"";
			uuid2FieldMap.put(quoteUuid.toLowerCase(), field);
		}

		if (!StringUtils.isEmpty(fieldName)) {
			// Names and labels are indexed only in lowercase, to match the lowercasing in
			// findFieldByName and findFieldByLabel.
			name2FieldMap.put(fieldName.toLowerCase(), field);
		}

		if (!StringUtils.isEmpty(fieldLabel)) {
			label2FieldMap.put(fieldLabel.toLowerCase(), field);
		}
	}

	public SqlColumnInfo findFieldByUUID(String uuid) {
		if (uuid == null) {
			return null;
		}
		// Tries the lowercased uuid first, then the lowercased quoted form. ABC finds key abc; a
		// quoted "ABC" lowercases straight to the stored "abc".
		SqlColumnInfo f = uuid2FieldMap.get(uuid.toLowerCase());
		if (f == null) {
			String quoteUuid = "\"" + uuid + "\"";
			f = uuid2FieldMap.get(quoteUuid.toLowerCase());
		}
		return f;
	}

	public SqlColumnInfo findFieldByLabel(String label) {
		return label == null ? null : label2FieldMap.get(label.toLowerCase());
	}

	public SqlColumnInfo findFieldByName(String name) {
		return name == null ? null : name2FieldMap.get(name.toLowerCase());
	}

	public static SqlTableInfo loadFromMo(CStreamData mo, String extGuid, String extAlias) {
		SqlTableInfo info = new SqlTableInfo();
		// Table name and cell name are both the value CStreamKey.getGraphCellName returns for the
		// external guid and the component name.
		info.setTableName(CStreamKey.getGraphCellName(extGuid, mo.getName()));
		info.setCellName(CStreamKey.getGraphCellName(extGuid, mo.getName()));
		info.setExtAlias(extAlias);
		info.setTableLabel(mo.getRealMo().getAttribute("desc").toString());
		CmpMeta meta = mo.getMeta();
		// These header ids select which attribute of each field holds its name and which holds its
		// label.
		int nameID = meta.getNameHeaderID();
		int labelID = meta.getLabelHeaderID();
		if (meta.getFields() != null) {
			for (CmpField field : meta.getFields()) {
				SqlColumnInfo f = new SqlColumnInfo();
				String name = field.getString(nameID, null);
				f.setFieldName(name);

				String lab = field.getString(labelID, null);
				// A field without a label takes its name as label, so label lookup can also find
				// it by that name.
				if (ToolUtilities.isStringEmpty(lab)) {
					lab = name;
				}
				f.setFieldLabel(lab);

				f.setUuid(field.getUuid());
				f.setDtype(meta.getDType(field, -1));
				info.addField(f);
			}
		}
		return info;
	}

	@Override
	public SqlTableInfo clone() {
		SqlTableInfo tbl = new SqlTableInfo();
		tbl.setCellName(getCellName());
		tbl.setTableName(getTableFullName());
		tbl.setExtAlias(getExtAlias());
		if (getFields() != null) {
			// The list is copied, but the SqlColumnInfo objects in it are shared with this table;
			// setFields builds fresh maps for the copy.
			tbl.setFields(new ArrayList<SqlColumnInfo>(getFields()));
		}
		return tbl;
	}

	public String toString() {
		// With no alias or no full name, the alias-or-name alone is printed. Otherwise a table
		// with cell c1 and alias t prints as c1 as [t], and the full name is printed when the cell
		// name is null.
		if (ToolUtilities.isStringEmpty(getExtAlias()) || ToolUtilities.isStringEmpty(getTableFullName())) {
			return getAliasOrName();
		}
		return getCellName() == null ? getTableFullName() : (getCellName() + " as [" + getExtAlias() + "]");
	}

	public String getLabelDoc() {
		StringBuffer sb = new StringBuffer();
		String extAlias = getExtAlias();
		String tableFullName = getTableFullName();
		String cellName = getCellName();
		String aliasOrName = getAliasOrName();
		String label = getTableLabel();
		if (!ToolUtilities.isStringEmpty(label)) {
			// A non-empty label is wrapped in parentheses before being appended after the name.
			label = "(" + label + ")";
		}
		if (ToolUtilities.isStringEmpty(extAlias) || ToolUtilities.isStringEmpty(tableFullName)) {
			sb.append(aliasOrName + label);
		} else if (ToolUtilities.isStringEmpty(cellName)) {
			sb.append(tableFullName + label);
		} else {
			// The bracketed part is the cell name up to its last dot, so a.b.c gives a.b; a cell
			// name without a dot makes substring throw StringIndexOutOfBoundsException.
			String extGuid = cellName.substring(0, cellName.lastIndexOf("."));
			sb.append(extAlias + label + " [" + extGuid + "]");
		}
		return sb.toString();
	}

	public String getDoc() {
		StringBuffer sb = new StringBuffer();
		String extAlias = getExtAlias();
		String tableFullName = getTableFullName();
		String cellName = getCellName();
		String aliasOrName = getAliasOrName();
		String label = getTableLabel();
		if (!ToolUtilities.isStringEmpty(label)) {
			label = "(" + label + ")";
		}
		if (ToolUtilities.isStringEmpty(extAlias) || ToolUtilities.isStringEmpty(tableFullName)) {
			sb.append(aliasOrName + label);
		} else if (ToolUtilities.isStringEmpty(cellName)) {
			sb.append(tableFullName + label);
		} else {
			String extGuid = cellName.substring(0, cellName.lastIndexOf("."));
			sb.append(extAlias + label + " [" + extGuid + "]");
		}
		// Each column follows on its own indented line, using its toString.
		if (getFields() != null) {
			for (SqlColumnInfo sf : getFields()) {
				sb.append("\n      " + sf);
			}
		}
		return sb.toString();
	}

	/**
	 * Two tables count as equal when their alias-or-name strings are equal, so two tables with the
	 * same alias match even if their full names differ.
	 */
	public boolean equals(SqlTableInfo o) {
		return ToolUtilities.isStringEqual(getAliasOrName(), o.getAliasOrName());
	}

}
