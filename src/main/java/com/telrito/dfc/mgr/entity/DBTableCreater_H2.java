/*
 * Adapts the shared CREATE TABLE sequence of DBTableCreater to H2. convertDataType maps types to
 * H2 names, and generateTableNameWithSchema drops the schema so statements name the table alone.
 * Size and default-value rules match the base class; only the type names differ.
 */
package com.telrito.dfc.mgr.entity;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import java.util.Map;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.env.EnvMO;

public class DBTableCreater_H2 extends DBTableCreater {

    public DBTableCreater_H2(DBEntity entity) {
        super(entity);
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
            // CHAR keeps the spelling it was given, so char of size 10 becomes char(10).
            sColSql = orgDataType + "(" + orgSize + ")";
        } else if (orgDataType.equalsIgnoreCase("VARCHAR")) {
            if (orgSize <= 0) {
                throw new DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            if (orgSize > 4000) {
                throw new DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            // VARCHAR keeps its own name here instead of becoming VARCHAR2, with the same 1..4000
            // size range.
            sColSql = "VARCHAR(" + orgSize + ")";
        } else if (orgDataType.equalsIgnoreCase("DECIMAL")) {
            if (orgSize <= 0) {
                throw new DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            // A DECIMAL of size 12 and precision 2 becomes NUMERIC(12, 2).
            sColSql = "NUMERIC(" + orgSize + ", " + orgPrecision + ")";
        } else if (orgDataType.equalsIgnoreCase("INTEGER")) {
            // Integer types keep their own names, and BYTEINT widens to SMALLINT.
            sColSql = "INTEGER";
        } else if (orgDataType.equalsIgnoreCase("BYTEINT")) {
            sColSql = "SMALLINT";
        } else if (orgDataType.equalsIgnoreCase("SMALLINT")) {
            sColSql = "SMALLINT";
        } else if (orgDataType.equalsIgnoreCase("BIGINT")) {
            sColSql = "BIGINT";
        } else if (orgDataType.equalsIgnoreCase("TIMESTAMP")) {
            sColSql = "TIMESTAMP";
        } else if (orgDataType.equalsIgnoreCase("CLOB")) {
            // CLOB becomes VARCHAR with no length, while BLOB and FLOAT keep their names.
            sColSql = "VARCHAR";
        } else if (orgDataType.equalsIgnoreCase("BLOB")) {
            sColSql = "BLOB";
        } else if (orgDataType.equalsIgnoreCase("FLOAT")) {
            sColSql = "FLOAT";
        } else {
            sColSql = orgDataType;
        }

        String sDefaultValue = BasicDBEntity.getDefaultValue(col);
        if (!ToolUtilities.isStringEmpty(sDefaultValue)) {
            if (orgDataType.equalsIgnoreCase("DECIMAL") || orgDataType.equalsIgnoreCase("INTEGER") || orgDataType.equalsIgnoreCase("BYTEINT")
                    || orgDataType.equalsIgnoreCase("SMALLINT") || orgDataType.equalsIgnoreCase("BIGINT")) {
                try {
                    // Only the numeric types are parsed, and only to reject text that is not a
                    // number. The original text is what is appended.
                    ToolUtilities.getDouble(sDefaultValue);
                } catch (Throwable err) {
                    throw new DBTableException(SrvRes.getString("Default value is invalid") + sColumnText, err);
                }
            }
            // An INTEGER column with default 0 that cannot be null yields INTEGER DEFAULT 0  NOT
            // NULL.
            sColSql += " DEFAULT " + sDefaultValue + " ";
        }

        if (!BasicDBEntity.getCanBeNull(col)) {
            sColSql += " NOT NULL";
        }

        return sColSql;
    }

    @Override
    public String generateTableNameWithSchema(Map<String, String> vars, EnvMO envMo, EntityClassIntf entIntf) throws Exception {
        // The schema is left out, so a table DW.ORDERS is created as ORDERS. generateTableSQL
        // still rejects an empty schema before this is called.
        return generateTableName(vars, envMo, entIntf);
    }
}
