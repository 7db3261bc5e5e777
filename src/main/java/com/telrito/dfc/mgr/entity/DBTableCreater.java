/*
 * Builds a CREATE TABLE statement from a DBEntity, using Oracle-style column types.
 * generateTableSQL drives the work: it checks the schema and resolves the qualified and plain
 * table names. It then asks generateColumnSqls for one line per column, each typed by
 * convertDataType, adds a primary key constraint from generatePKeySql and appends any partition
 * clause. Subclasses for other databases change the result by overriding createSqlPart,
 * convertDataType or the name methods, while reusing this sequence.
 */
package com.telrito.dfc.mgr.entity;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import java.util.List;
import java.util.Map;
import java.util.Set;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.env.EnvMO;

public class DBTableCreater {
    public static final String Oracle_Partion_Prefix = "PARTITION BY";

    protected static final String INDENT = "      ";
    protected DBEntity _entity = null;

    public DBTableCreater(DBEntity entity) {
        assert (entity != null);
        _entity = entity;
    }

    public String createSqlPart() {
        return "create table ";
    }

    public String generateTableSQL(Map<String, String> vars, EnvMO envMo, EntityClassIntf entIntf) throws Exception {
        // The schema must be non-empty even when a subclass leaves it out of the table name.
        if (ToolUtilities.isStringEmpty(_entity.getSchema())) {
            throw new DBTableException(SrvRes.getString("Schema name is empty"));
        }

        String sTableName = generateTableNameWithSchema(vars, envMo, entIntf);
        // The plain name, without schema, is used only to name the primary key constraint.
        String sPureTableName = generateTableName(vars, envMo, entIntf);
        String sSQL = createSqlPart() + sTableName + "( ";
        sSQL += "\n" + generateColumnSqls();

        String sPKey = generatePKeySql(sPureTableName); //获取主键语句

        if (!ToolUtilities.isStringEmpty(sPKey)) {
            sSQL += ",\n" + sPKey;
        }

        // For table DW.ORDERS with one non-nullable INTEGER key column ID, the text so far is
        // "create table DW.ORDERS( ". It is followed by the line ID NUMBER(10) NOT NULL, a comma,
        // then CONSTRAINT ORDERS_PK PRIMARY KEY ( with ID and a closing parenthesis on their own
        // lines. This line closes the column list.
        sSQL += "\n)";

        if (!ToolUtilities.isStringEmpty(_entity.getPartition())) { //如果分区存在 拼接分区SQL语句
            // The partition text is added verbatim after trimming, so it must already be valid SQL
            // for the target database.
            String sPar = _entity.getPartition().trim();
            sSQL += "\n" + sPar;
        }

        return sSQL;
    }

    public String generateTableNameWithSchema(Map<String, String> vars, EnvMO envMo, EntityClassIntf entIntf) throws Exception {
        // Environment variables in the schema are replaced through entIntf before the schema is
        // joined to the table name with a dot.
        String schema = entIntf.replaceEnvVar(envMo, _entity.getSchema());
        return schema + "." + generateTableName(vars, envMo, entIntf);
    }

    public String generateTableName(Map<String, String> vars, EnvMO envMo, EntityClassIntf entIntf) throws Exception {
        if (ToolUtilities.isStringEmpty(_entity.getTable())) {
            throw new DBTableException(SrvRes.getString("Table name is empty"));
        }
        // The real name comes from DBEntityUtil.calcRealEntityName, which receives the variable
        // map and environment. The raw table name is only checked for emptiness here.
        return DBEntityUtil.calcRealEntityName(_entity, envMo, vars, entIntf);
    }


    public String generateColumnSqls() throws DBTableException {
        List<ManagedData> cols = _entity.getColumns();
        if (ToolUtilities.isCollectionEmpty(cols)) {
            throw new DBTableException(SrvRes.getString("Columns is empty"));
        }

        String sSQL = "";
        for (int i = 0; i < cols.size(); i++) {
            // Columns after the first are preceded by a comma and newline, so two columns give two
            // indented lines with no trailing comma.
            sSQL += (i > 0 ? ",\n" : "") + INDENT;
            ManagedData col = cols.get(i);
            String sColName = BasicDBEntity.getColName(col);
            if (ToolUtilities.isStringEmpty(sColName)) {
                // Row numbers in the message count from 1, matching the column's position in the
                // list.
                throw new DBTableException(SrvRes.getString("Column name is empty") + "(Row:" + (i + 1) + ")");
            }
            sSQL += BasicDBEntity.getColName(col) + " " + convertDataType(col);
        }
        return sSQL;
    }

    public String generatePKeySql(String sTableName) {
        Set<String> pKey = _entity.getPrimaryKey();
        if (ToolUtilities.isCollectionEmpty(pKey)) {
            return "";
        }

        // Limiting the name to 27 characters keeps it at most 30 once _PK is added. A 32-character
        // table name keeps its first 27 characters, giving a 30-character constraint name.
        String pkName = sTableName.length() >= 27 ? sTableName.substring(0, 27) : sTableName; //max length is 27
        pkName += "_PK";

        String sPKey = INDENT + "CONSTRAINT " + pkName + " PRIMARY KEY (";

        boolean isFirst = true;
        // Key names come from a TreeSet, so the constraint lists them alphabetically rather than
        // in column order.
        for (String key : pKey) {
            sPKey += (isFirst ? "\n" : ",\n");
            sPKey += INDENT + INDENT + key;
            isFirst = false;
        }
        sPKey += "\n" + INDENT + ")";

        return sPKey;
    }


    public String convertDataType(ManagedData col) throws DBTableException {
        String orgDataType = BasicDBEntity.getDataType(col);
        long orgSize = BasicDBEntity.getSize(col);
        long orgPrecision = ToolUtilities.getLong(BasicDBEntity.getPrecision(col), 0);
        String sColName = BasicDBEntity.getColName(col);

        String sColumnText = " (" + SrvRes.getString("Column Name") + ":" + sColName + ")";

        if (ToolUtilities.isStringEmpty(orgDataType)) {
            throw new DBTableException(SrvRes.getString("Data type is empty") + sColumnText);
        }

        String sColSql = "";
        if (orgDataType.equalsIgnoreCase("CHAR")) {
            if (orgSize <= 0) {
                throw new DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            if (orgSize > 4000) {
                throw new DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            // CHAR and VARCHAR sizes must lie between 1 and 4000. CHAR keeps the spelling it was
            // given, so char of size 10 becomes char(10).
            sColSql = orgDataType + "(" + orgSize + ")";
        } else if (orgDataType.equalsIgnoreCase("VARCHAR")) { // 转换为Oracle的VARCHA2，以支持4000字符
            if (orgSize <= 0) {
                throw new DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            if (orgSize > 4000) {
                throw new DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            sColSql = "VARCHAR2(" + orgSize + ")";
        } else if (orgDataType.equalsIgnoreCase("DECIMAL")) {
            // A DECIMAL of size 12 and precision 2 becomes NUMBER(12, 2). Size must be positive;
            // precision is read with 0 as the default and is not range-checked.
            if (orgSize <= 0) {
                throw new DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            // Oracle没有DECIMAL类型，转换为NUMBER
            sColSql = "NUMBER(" + orgSize + ", " + orgPrecision + ")";
        } else if (orgDataType.equalsIgnoreCase("INTEGER")) {
            // Oracle没有INTEGER类型，转换为NUMBER
            sColSql = "NUMBER(10)";
        } else if (orgDataType.equalsIgnoreCase("BYTEINT")) {
            // Oracle没有BYTEINT，转换为NUMBER
            sColSql = "NUMBER(3)";
        } else if (orgDataType.equalsIgnoreCase("SMALLINT")) {
            sColSql = "NUMBER(5)";
        } else if (orgDataType.equalsIgnoreCase("BIGINT")) {
            // Oracle没有BIGINT，转换为NUMBER
            sColSql = "NUMBER(38)";
        } else if (orgDataType.equalsIgnoreCase("TIMESTAMP")) {
            sColSql = "TIMESTAMP";
        } else {
            // Types not listed above, such as DATE or CLOB, are passed through exactly as written.
            sColSql = orgDataType;
        }

        String sDefaultValue = BasicDBEntity.getDefaultValue(col);
        if (!ToolUtilities.isStringEmpty(sDefaultValue)) {
            if (orgDataType.equalsIgnoreCase("DECIMAL") || orgDataType.equalsIgnoreCase("INTEGER") || orgDataType.equalsIgnoreCase("BYTEINT")
                    || orgDataType.equalsIgnoreCase("SMALLINT") || orgDataType.equalsIgnoreCase("BIGINT")) {
                try {
                    // For numeric types the default must parse as a number. The parsed value is
                    // discarded, and the original text is what goes into the SQL.
                    ToolUtilities.getDouble(sDefaultValue);
                } catch (Throwable err) {
                    throw new DBTableException(SrvRes.getString("Default value is invalid") + sColumnText, err);
                }
            }
            // The default is inserted unquoted, so text defaults must carry their own quotes. The
            // trailing space leaves two spaces before NOT NULL.
            sColSql += " DEFAULT " + sDefaultValue + " ";
        }

        if (!BasicDBEntity.getCanBeNull(col)) {
            sColSql += " NOT NULL";
        }

        return sColSql;
    }

}
