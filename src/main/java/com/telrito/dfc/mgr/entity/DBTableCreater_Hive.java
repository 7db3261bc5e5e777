/*
 * Maps one column's generic type description to a Hive column type, overriding convertDataType of
 * DBTableCreater. It reads the column's type, size, name and default through BasicDBEntity,
 * rejects an empty type, checks that a given default parses for its numeric type, then picks the
 * Hive type. Character, large-object and VARCHAR types all become STRING, DECIMAL becomes DOUBLE
 * and DATE becomes TIMESTAMP. Only the type name is returned, with no DEFAULT or NOT NULL clause
 * added.
 */
package com.telrito.dfc.mgr.entity;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;

public class DBTableCreater_Hive extends DBTableCreater {

    public DBTableCreater_Hive(DBEntity entity) {
        super(entity);
    }

    @Override
    public String convertDataType(ManagedData col) throws DBTableException {

        //数据类型
        String orgDataType = BasicDBEntity.getDataType(col);
        //数据大小
        long orgSize = BasicDBEntity.getSize(col);
        //精度
        long orgPrecision = ToolUtilities.getLong(BasicDBEntity.getPrecision(col), 0L);
        //列名
        String sColName = BasicDBEntity.getColName(col);
        //默认值
        String sDefaultValue = BasicDBEntity.getDefaultValue(col);

        //列名描述文本
        String sColumnText = " (" + SrvRes.getString("Column Name") + ":" + sColName + ")";

        // Every error message ends with sColumnText so the failing column is named. An empty type
        // fails here before any mapping, which also keeps orgDataType non-null for the
        // equalsIgnoreCase calls below.
        if (ToolUtilities.isStringEmpty(orgDataType)) { //没有数据类型
            throw new  DBTableException(SrvRes.getString("Data type is empty") + sColumnText);
        } else {//检查默认值是否有效

            // The default is only checked here and never added to the result; a null or empty
            // default skips the check.
            if (sDefaultValue != null && sDefaultValue.length()>0) {
                boolean defValueError = false;
                // These checks compare exact upper-case names with equals, unlike the
                // case-insensitive mapping below, so a type given as integer is mapped but its
                // default is not checked. Each parse tests format and range only: BYTEINT with
                // default 200 fails Byte.parseByte (range -128..127) and raises the
                // invalid-default error.
                if ("BYTEINT".equals(orgDataType)) {
                    try {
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
                        Float.parseFloat(sDefaultValue);
                    } catch (Exception e) {
                        defValueError = true;
                    }
                } else if ("DECIMAL".equals(orgDataType)) {
                    // DECIMAL defaults are tested as double, so 12.5 and 1e3 both pass.
                    try {
                        Double.parseDouble(sDefaultValue);
                    } catch (Exception e) {
                        defValueError = true;
                    }
                }
                if (defValueError) {
                    throw new  DBTableException(SrvRes.getString("Default value is invalid") + sColumnText);
                }
            }
        }

        String sColSql = "";
        // Names not listed below fall through to the final else branch.
        if (orgDataType.equalsIgnoreCase("CHAR")) {//字符
            sColSql = "STRING";
        } else if (orgDataType.equalsIgnoreCase("CLOB")) {//字符
            sColSql = "STRING";
        } else if (orgDataType.equalsIgnoreCase("BLOB")) {//字符
            sColSql = "STRING";
        } else if (orgDataType.equalsIgnoreCase("VARCHAR")) {//字符
            // VARCHAR size must lie in 1..4000 even though STRING carries no length: size 5000 or
            // 0 throws, size 100 yields STRING.
            if (orgSize <= 0) {
                throw new  DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            if (orgSize > 4000) {
                throw new  DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }

            sColSql = "STRING";
        } else if (orgDataType.equalsIgnoreCase("DECIMAL")) {//数值
            // DECIMAL needs a positive size, yet size and precision are dropped because the result
            // is plain DOUBLE.
            if (orgSize <= 0) {
                throw new  DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            sColSql = "DOUBLE";
        } else if (orgDataType.equalsIgnoreCase("DATE")) {//日期
            sColSql = "TIMESTAMP";
        } else if (orgDataType.equalsIgnoreCase("FLOAT")) {//数值
            sColSql = "FLOAT";
        } else if (orgDataType.equalsIgnoreCase("INTEGER")) {//数值
            sColSql = "INT";
        } else if (orgDataType.equalsIgnoreCase("BYTEINT")) {//数值
            sColSql = "TINYINT";
        } else if (orgDataType.equalsIgnoreCase("SMALLINT")) {//数值
            sColSql = "SMALLINT";
        } else if (orgDataType.equalsIgnoreCase("BIGINT")) {//数值
            sColSql = "BIGINT";
        } else if (orgDataType.equalsIgnoreCase("TIMESTAMP")) {//日期时间
            sColSql = "TIMESTAMP";
        } else {
            // Any other name is returned exactly as given, in its original case.
            sColSql = orgDataType;
        }
        return sColSql;
    }

}
