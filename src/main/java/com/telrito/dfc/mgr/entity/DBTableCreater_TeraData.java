/*
 * Produces Teradata DDL pieces: the CREATE prefix, which becomes create multiset table when the
 * entity's isTDMultiSet flag is set, and each column definition. convertDataType rejects an empty
 * type and checks numeric defaults. It then maps the type, keeping Teradata's own type names and
 * sizes, and appends DEFAULT, NOT NULL and the column's compression text, in that order.
 */
package com.telrito.dfc.mgr.entity;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;

public class DBTableCreater_TeraData extends DBTableCreater {

    public DBTableCreater_TeraData(DBEntity entity) {
        super(entity);
    }

    /**
     * 创建语句部分
     */
    @Override
    public  String createSqlPart(){
        // Multiset tables allow duplicate rows in Teradata. Both prefixes end with a space, so
        // text appended after them stays separated.
        if(_entity.isTDMultiSet()){
            return "create multiset table ";
        }
        return "create table ";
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

        if (ToolUtilities.isStringEmpty(orgDataType)) { //没有数据类型
            throw new  DBTableException(SrvRes.getString("Data type is empty") + sColumnText);
        } else {//检查默认值是否有效

            if (sDefaultValue != null && sDefaultValue.length()>0) {
                boolean defValueError = false;
                // The default checks compare exact upper-case names with equals, while the mapping
                // below ignores case. Each parse tests format and range only: SMALLINT with
                // default 40000 fails Short.parseShort and raises the invalid-default error.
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
        // CHAR size must be in 1..4000: size 10 gives CHAR(10), and size 0 or 4001 throws.
        if (orgDataType.equalsIgnoreCase("CHAR")) {//字符
            if (orgSize <= 0) {
                throw new  DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            if (orgSize > 4000) {
                throw new  DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }

            sColSql = "CHAR(" + orgSize + ")";
        } else if (orgDataType.equalsIgnoreCase("CLOB")) {//字符
            sColSql = "CLOB";
        } else if (orgDataType.equalsIgnoreCase("BLOB")) {//字符
            sColSql = "BLOB";
        } else if (orgDataType.equalsIgnoreCase("VARCHAR")) {//字符
            // VARCHAR takes orgSize as given, without the range check that CHAR applies, so size
            // 50 gives VARCHAR(50).
            sColSql = "VARCHAR(" + orgSize + ")";
        } else if (orgDataType.equalsIgnoreCase("DECIMAL")) {//数值
            if (orgSize <= 0) {
                throw new  DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            // Size is the digit count and orgPrecision the scale, which is 0 when absent: size 18
            // with precision 2 gives DECIMAL(18, 2).
            sColSql = "DECIMAL(" + orgSize + ", " + orgPrecision + ")";
        } else if (orgDataType.equalsIgnoreCase("DATE")) {//日期
            sColSql = "DATE";
        } else if (orgDataType.equalsIgnoreCase("FLOAT")) {//数值
            sColSql = "FLOAT";
        } else if (orgDataType.equalsIgnoreCase("INTEGER")) {//数值
            sColSql = "INTEGER";
        } else if (orgDataType.equalsIgnoreCase("BYTEINT")) {//数值
            sColSql = "BYTEINT";
        } else if (orgDataType.equalsIgnoreCase("SMALLINT")) {//数值
            sColSql = "SMALLINT";
        } else if (orgDataType.equalsIgnoreCase("BIGINT")) {//数值
            sColSql = "BIGINT";
        } else if (orgDataType.equalsIgnoreCase("TIMESTAMP")) {//日期时间
            sColSql = "TIMESTAMP";
        } else {
            sColSql = orgDataType;
        }
        // The default goes in verbatim with a trailing space, so a text default must include its
        // own quotes. Default 0 on a non-null INTEGER gives INTEGER DEFAULT 0  NOT NULL.
        if (!ToolUtilities.isStringEmpty(sDefaultValue)) {
            sColSql = sColSql + " DEFAULT " + sDefaultValue + " ";
        }
        if (!BasicDBEntity.getCanBeNull(col)) {
            sColSql = sColSql + " NOT NULL";
        }

        //增加td压缩
        String compress= BasicDBEntity.getTDCompress(col);
        // The compression text is appended last, after NOT NULL, separated by one space. A null
        // value adds nothing, but an empty string still adds a trailing space.
        if(compress!=null) {
            sColSql = sColSql + " " + compress;
        }
        return sColSql;
    }

}
