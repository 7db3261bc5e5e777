/*
 * Describes one column of an SQL statement: its name, label, uuid and type code, and either the
 * table it belongs to or the expression it comes from. Display text is built from the name and
 * label, and the table alias or name is added as a prefix when a table is set.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.jsqlparser.expression.Expression;
import com.telrito.jsqlparser.schema.Column;
import com.telrito.jsqlparser.schema.Table;

/**
 * sql的字段信息<br>
 * 如果是绝对字段则有tableInfo指向具体表<br>
 * 如果是表达式引用则有expression<br>
 * 如果是字符串字段名称则没有上述变量直接表现fieldName
 */
public class SqlColumnInfo {
    String fieldName;
    String fieldLabel;
    String uuid;
    int dtype;
    /**
     * When null, getTableName returns null and toString omits the table prefix.
     */
    SqlTableInfo tableInfo;
    Expression expression;
    /**
     * Set only through setExpression, together with the expression.
     */
    Table expMainTable;// 表达式的主表

    public SqlColumnInfo() {
    };

    public SqlColumnInfo(String name, String label, String uuid, int dtype) {
        this.fieldName = name;
        this.fieldLabel = label;
        this.uuid = uuid;
        this.dtype = dtype;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getFieldLabel() {
        return fieldLabel;
    }

    public void setFieldLabel(String fieldLabel) {
        this.fieldLabel = fieldLabel;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public int getDtype() {
        return dtype;
    }

    public void setDtype(int dtype) {
        this.dtype = dtype;
    }

    public SqlTableInfo getTableInfo() {
        return tableInfo;
    }

    public String getTableName() {
        return tableInfo == null ? null : tableInfo.getAliasOrName();
    }

    public void setTableInfo(SqlTableInfo tableInfo) {
        this.tableInfo = tableInfo;
    }

    public Expression getExpression() {
        return expression;
    }

    public void setExpression(Expression expression, Table mainTable) {
        this.expression = expression;
        this.expMainTable = mainTable;
    }

    public boolean isAbsoluteColumn() {
        // True for a column with a table and either no expression or an expression that is a plain
        // Column. A computed expression makes the column non-absolute even when a table is set.
        return getTableInfo() != null && (getExpression() == null || getExpression() instanceof Column);
    }

    public Table getExpMainTable() {
        return expMainTable;
    }

    public String getNameText() {
        // Examples: name AMT with label Amount gives AMT(Amount); a label alone gives Amount;
        // neither gives an empty string. In debug mode ":" and the uuid are appended, even when
        // the text is empty.
        String s = "";
        if (!ToolUtilities.isStringEmpty(getFieldName())) {
            s = getFieldName();
        }
        if (!ToolUtilities.isStringEmpty(getFieldLabel())) {
            if (s.equals("")) {
                s = getFieldLabel();
            } else {
                s = s + "(" + getFieldLabel() + ")";
            }
        }
        if (ToolUtilities.isDebug()) {
            s = s + ":" + getUuid();
        }
        return s;
    }

    @Override
    public String toString() {
        String tbl = getTableName();
        return (ToolUtilities.isStringEmpty(tbl) ? "" : tbl + ".") + getNameText();
    }

    public String getDoc() {
        return SrvRes.getString("Column") + " : " + getNameText();
    }
}
