/*
 * Builds the PostgreSQL column definition for one column and qualifies table names with a public
 * schema. convertDataType rejects an empty type, checks sizes, maps the type, then appends a
 * DEFAULT clause and NOT NULL when the column cannot be null. generateTableNameWithSchema resolves
 * environment variables in the entity's schema through EntityClassIntf and puts the result in
 * front of the name from generateTableName.
 */
package com.telrito.dfc.mgr.entity;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import java.util.Map;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.env.EnvMO;

public class DBTableCreater_PG extends DBTableCreater {

    public DBTableCreater_PG(DBEntity entity) {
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

        //列名描述文本
        String sColumnText = " (" + SrvRes.getString("Column Name") + ":" + sColName + ")";

        if (ToolUtilities.isStringEmpty(orgDataType)) { //没有数据类型
            throw new  DBTableException(SrvRes.getString("Data type is empty") + sColumnText);
        }

        String sColSql = "";
        // CHAR keeps the type name as written, so char with size 10 gives char(10); the size must
        // be in 1..4000, as for VARCHAR.
        if (orgDataType.equalsIgnoreCase("CHAR")) {//字符
            if (orgSize <= 0) {
                throw new  DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            if (orgSize > 4000) {
                throw new  DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }

            sColSql = orgDataType + "(" + orgSize + ")";
        } else if (orgDataType.equalsIgnoreCase("VARCHAR")) {//字符
            if (orgSize <= 0) {
                throw new  DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            if (orgSize > 4000) {
                throw new  DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            sColSql = "VARCHAR(" + orgSize + ")";
        } else if (orgDataType.equalsIgnoreCase("DECIMAL")) {//数值
            if (orgSize <= 0) {
                throw new  DBTableException(SrvRes.getString("Column size is invalid") + sColumnText);
            }
            // Size is the total digit count and orgPrecision the scale, which is 0 when absent:
            // size 10 with precision 2 gives NUMERIC(10, 2).
            sColSql = "NUMERIC(" + orgSize + ", " + orgPrecision + ")";
        } else if (orgDataType.equalsIgnoreCase("INTEGER")) {//数值
            sColSql = "INTEGER";
        } else if (orgDataType.equalsIgnoreCase("BYTEINT")) {//数值
            // PostgreSQL has no one-byte integer type, so BYTEINT widens to SMALLINT.
            sColSql = "SMALLINT";
        } else if (orgDataType.equalsIgnoreCase("SMALLINT")) {//数值
            sColSql = "SMALLINT";
        } else if (orgDataType.equalsIgnoreCase("BIGINT")) {//数值
            sColSql = "BIGINT";
        } else if (orgDataType.equalsIgnoreCase("TIMESTAMP")) {//日期时间
            sColSql = "TIMESTAMP";
        } else if (orgDataType.equalsIgnoreCase("CLOB")) {//字符
            sColSql = "TEXT";
        } else if (orgDataType.equalsIgnoreCase("BLOB")) {//字符
            sColSql = "BYTEA";
        }else if (orgDataType.equalsIgnoreCase("FLOAT")) {//数值
            sColSql = "FLOAT";
        } else {
            sColSql = orgDataType;
        }
        //默认值
        String sDefaultValue = BasicDBEntity.getDefaultValue(col);
        // The default is checked after mapping because it is appended to the mapped text. Integer
        // types are only tested as parseable doubles, so 1.5 passes for INTEGER, and the parse
        // error is kept as the cause.
        if (!ToolUtilities.isStringEmpty(sDefaultValue)) {
            if (orgDataType.equalsIgnoreCase("DECIMAL")
                    || orgDataType.equalsIgnoreCase("INTEGER")
                    || orgDataType.equalsIgnoreCase("BYTEINT")
                    || orgDataType.equalsIgnoreCase("SMALLINT")
                    || orgDataType.equalsIgnoreCase("BIGINT")) {
                try {
                    ToolUtilities.getDouble(sDefaultValue);
                } catch (Throwable err) {
                    throw new  DBTableException(SrvRes.getString("Default value is invalid") + sColumnText, err);
                }
            }
            // The default is inserted verbatim, so a character default must carry its own quotes.
            // Default 0 on a non-null DECIMAL of size 10, precision 2 yields NUMERIC(10, 2)
            // DEFAULT 0  NOT NULL, with two spaces.
            sColSql = sColSql + " DEFAULT " + sDefaultValue + " ";
        }
        if (!BasicDBEntity.getCanBeNull(col)) {
            sColSql = sColSql + " NOT NULL";
        }
        return sColSql;
    }

    @Override
    public  String generateTableNameWithSchema(Map<String, String> vars, EnvMO envMo,EntityClassIntf entIntf) throws Exception {
        String schema = entIntf.replaceEnvVar(envMo, _entity.getSchema());
        // The suffix is added only when missing, so it never doubles: schema mydb gives
        // mydb.public.t, and mydb.public stays as it is.
        if(!schema.endsWith(".public")){
            schema+=".public";
        }
        return schema + "." + generateTableName(vars, envMo, entIntf);
    }

}
