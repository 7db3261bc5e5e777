/*
 * Generates DB2 column definitions for the shared CREATE TABLE sequence of DBTableCreater,
 * overriding only createSqlPart and convertDataType. Unlike the base class, it checks default
 * values before mapping the type, using Java's parsers with each type's exact range. It also
 * appends a column's TDCompress text when present.
 */
package com.telrito.dfc.mgr.entity;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;

public class DBTableCreater_DB2 extends DBTableCreater {

    public DBTableCreater_DB2(DBEntity entity) {
        super(entity);
    }

    /**
     * Returns the same prefix as the base class.
     */
    public String createSqlPart() {
        return "create table ";
    }

    public String convertDataType(ManagedData col)
            throws DBTableException {
        String orgDataType = BasicDBEntity.getDataType(col);
        long orgSize = BasicDBEntity.getSize(col);
        long orgPrecision = ToolUtilities.getLong(BasicDBEntity.getPrecision(col), 0);
        String sColName = BasicDBEntity.getColName(col);
        String sDefaultValue = BasicDBEntity.getDefaultValue(col);

        String sColumnText = " (" + SrvRes.getString("Column Name") + ":" + sColName + ")";

        if (ToolUtilities.isStringEmpty(orgDataType)) {
            throw new DBTableException(SrvRes.getString("Data type is empty") + sColumnText);
        }

        // The type checks below compare with exact upper-case names. A type written as integer
        // therefore skips the default-value check, while still mapping to INTEGER later.
        if (sDefaultValue != null && sDefaultValue.length() > 0) {
            boolean defValueError = false;
            if ("BYTEINT".equals(orgDataType)) {
                try {
                    // Byte.parseByte limits BYTEINT defaults to -128..127, so 200 is rejected even
                    // though the column becomes SMALLINT.
                    Byte.parseByte(sDefaultValue);
                } catch (Exception e) {
                    defValueError = true;
                }
            } else if ("SMALLINT".equals(orgDataType)) {
                try {
                    Short.parseShort(sDefaultValue);
                } catch (Exception e) {
                    defValueError = true;
                }
            } else if ("INTEGER".equals(orgDataType)) {
                try {
                    Integer.parseInt(sDefaultValue);
                } catch (Exception e) {
                    defValueError = true;
                }
            } else if ("BIGINT".equals(orgDataType)) {
                try {
                    Long.parseLong(sDefaultValue);
                } catch (Exception e) {
                    defValueError = true;
                }
            } else if ("FLOAT".equals(orgDataType)) {
                try {
                    // FLOAT and DECIMAL defaults only need to parse as floating-point numbers;
                    // their size and precision are not compared.
                    Float.parseFloat(sDefaultValue);
                } catch (Exception e) {
                    defValueError = true;
                }
            } else if ("DECIMAL".equals(orgDataType)) {
                try {
                    Double.parseDouble(sDefaultValue);
                } catch (Exception e) {
                    defValueError = true;
                }
            }

            // The parse exception is not attached here, unlike the base class's default check.
            if (defValueError) {
                throw new DBTableException(SrvRes.getString("Default value is invalid") + sColumnText);
            }
        }


        String sColSql = "";
        if (orgDataType.equalsIgnoreCase("CHAR")) {
            if (orgSize <= 0) {
                throw new DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            if (orgSize > 4000) {
                throw new DBTableException(SrvRes.getString("Column size is invalid") + sColumnText); //size check
            }
            // CHAR size must be 1..4000, and the type is always written as upper-case CHAR here,
            // unlike the base class.
            sColSql = "CHAR(" + orgSize + ")";
        } else if (orgDataType.equalsIgnoreCase("CLOB")) {
            sColSql = "CLOB";
        } else if (orgDataType.equalsIgnoreCase("BLOB")) {
            sColSql = "BLOB";
        } else if (orgDataType.equalsIgnoreCase("VARCHAR")) {
            // VARCHAR takes the size as given, with no range check, so size 50 becomes
            // VARCHAR(50).
            sColSql = "VARCHAR(" + orgSize + ")";
        } else if (orgDataType.equalsIgnoreCase("DECIMAL")) {
            if (orgSize <= 0) {
                throw new DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            // A DECIMAL of size 12 and precision 2 becomes DECIMAL(12, 2).
            sColSql = "DECIMAL(" + orgSize + ", " + orgPrecision + ")";
        } else if (orgDataType.equalsIgnoreCase("DATE")) {
            sColSql = "DATE";
        } else if (orgDataType.equalsIgnoreCase("FLOAT")) {
            sColSql = "FLOAT";
        } else if (orgDataType.equalsIgnoreCase("INTEGER")) {
            sColSql = "INTEGER";
        } else if (orgDataType.equalsIgnoreCase("BYTEINT")) { //SMALLINT is the closest one in DB2
            // 没有BYTEINT，转换为SMALLINT
            sColSql = "SMALLINT";
        } else if (orgDataType.equalsIgnoreCase("SMALLINT")) {
            sColSql = "SMALLINT";
        } else if (orgDataType.equalsIgnoreCase("BIGINT")) {
            sColSql = "BIGINT";
        } else if (orgDataType.equalsIgnoreCase("TIMESTAMP")) {
            sColSql = "TIMESTAMP";
        } else {
            // Types not listed above are copied as written.
            sColSql = orgDataType;
        }

        if (!ToolUtilities.isStringEmpty(sDefaultValue)) {
            // Defaults go in unquoted, as in the base class.
            sColSql += " DEFAULT " + sDefaultValue + " ";
        }

        if (!BasicDBEntity.getCanBeNull(col)) {
            sColSql += " NOT NULL";
        }

        String compress = BasicDBEntity.getTDCompress(col);
        // Any non-null TDCompress text is appended after NOT NULL, so a compressed non-null column
        // ends with NOT NULL followed by that text.
        if (compress != null) {
            sColSql += " " + compress;
        }

        return sColSql;
    }


}
