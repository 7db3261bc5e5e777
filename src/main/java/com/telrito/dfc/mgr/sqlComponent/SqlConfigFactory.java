/*
 * Chooses an SQL dialect template, either from a database type or from a JDBC driver class name,
 * and wraps it in a Configuration. The static entry points create the factory through
 * SysPluginMgr.newInstance and call its instance methods, so the instance that the manager returns
 * decides the template. Database types and driver names that are not listed fall back to the
 * standard templates.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.util.DBType;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.dsl.sql.Configuration;
import com.telrito.dsl.sql.DB2Templates;
import com.telrito.dsl.sql.DerbyTemplates;
import com.telrito.dsl.sql.H2Templates;
import com.telrito.dsl.sql.HiveSQLTemplates;
import com.telrito.dsl.sql.MaxCompute2;
import com.telrito.dsl.sql.MySQLTemplates;
import com.telrito.dsl.sql.OracleTemplates;
import com.telrito.dsl.sql.PostgreSQLTemplates;
import com.telrito.dsl.sql.SQLServerTemplates;
import com.telrito.dsl.sql.SQLTemplates;
import com.telrito.dsl.sql.TeradataTemplates;
import com.telrito.ms.tool.CmnUtil;

public class SqlConfigFactory {

    public static Configuration getSqlConfig(String dbType) throws Exception {
        return getSqlConfig(DBType.getTypeByName(dbType));
    }

    public static Configuration getSqlConfig(com.telrito.common.util.DBType dbType) throws Exception {
        SqlConfigFactory factory = SysPluginMgr.newInstance(SqlConfigFactory.class);
        return factory.getConfig(dbType);
    }

    public Configuration getConfig(com.telrito.common.util.DBType dbType) throws Exception {
        // Configuration.Default() is used when the lookup yields null. The lookup here returns a
        // template for every non-null type.
        SQLTemplates temp = getSqlTemplate(dbType);
        if (temp == null) {
            return (Configuration.Default());
        } else {
            return new Configuration(temp);
        }

    }


    /**
     * 需要注意部分数据库对部分标识符敏感
     *
     * @param driverClass
     * @param withQuote 是否给标识符加引号
     */
    public static Configuration getSqlConfigByDriver(String driverClass, boolean withQuote) throws Exception {
        // Like getSqlConfig, this goes through a new factory instance from SysPluginMgr, not
        // through this class directly.
        SqlConfigFactory factory = SysPluginMgr.newInstance(SqlConfigFactory.class);
        return factory.getConfigByDriver(driverClass, withQuote);
    }

    public Configuration getConfigByDriver(String driverClass, boolean withQuote) throws Exception {
        SQLTemplates temp = getSqlTemplatesByDriver(driverClass, withQuote);
        if (temp == null) {
            return (Configuration.Default());
        } else {
            return new Configuration(temp);
        }

    }

    /**
     * @param dbType
     */
    public SQLTemplates getSqlTemplate(com.telrito.common.util.DBType dbType) throws Exception {
        // This path uses the no-argument constructors, unlike the driver path, which passes
        // withQuote. A type that is not listed gets SQLTemplates.DEFAULT. A null dbType throws
        // NullPointerException from the switch.
        switch (dbType) {
        case DB2:
            return new DB2Templates();
        case MySQL:
            return new MySQLTemplates();
        case Oracle:
            return new OracleTemplates();
        case PostgreSQL:
            return new PostgreSQLTemplates();
        case TeraData:
            return new TeradataTemplates();
        case H2:
            return new H2Templates();
        case Derby:
            return new DerbyTemplates();
        case Hive:
            return new HiveSQLTemplates();
        case MaxCompute2:
            return new MaxCompute2();
        case SQLServer:
            return new SQLServerTemplates();
        default:
            return SQLTemplates.DEFAULT;
        }
    }

    /**
     * @param driverClass
     */
    public SQLTemplates getSqlTemplatesByDriver(String driverClass, boolean withQuote) throws Exception {
        // Each branch compares the whole driver class name with CmnUtil.isStringEqual. For
        // example, org.postgresql.Driver with withQuote true gives PostgreSQLTemplates(true). An
        // empty driver name gives DEFAULT even when withQuote is true.
        if (CmnUtil.isStringEmpty(driverClass)) {
            return SQLTemplates.DEFAULT;
        } else if (CmnUtil.isStringEqual(driverClass, "com.ibm.as400.access.AS400JDBCDriver") || CmnUtil.isStringEqual(driverClass, "com.ibm.db2.jcc.DB2Driver")) {
            return  new DB2Templates(withQuote);
        } else if (CmnUtil.isStringEqual(driverClass, "com.mysql.jdbc.Driver")) {
            return  new MySQLTemplates(withQuote);
        } else if (CmnUtil.isStringEqual(driverClass, "oracle.jdbc.driver.OracleDriver")) {
            return  new OracleTemplates(withQuote);
        } else if (CmnUtil.isStringEqual(driverClass, "org.postgresql.Driver")|| CmnUtil.isStringEqual(driverClass, "com.pivotal.jdbc.GreenplumDriver")) {
            return  new PostgreSQLTemplates(withQuote);
        } else if (CmnUtil.isStringEqual(driverClass, "com.ncr.teradata.TeraDriver")) {
            // The Teradata template is built without the withQuote flag, so quoting is not
            // requested for this driver.
            return  new TeradataTemplates();
        } else if (CmnUtil.isStringEqual(driverClass, "org.h2.Driver")) {
            return  new H2Templates(withQuote);
        } else if (CmnUtil.isStringEqual(driverClass, "org.apache.derby.jdbc.EmbeddedDriver")) {
            return  new DerbyTemplates(withQuote);
        } else if (CmnUtil.isStringEqual(driverClass, "org.apache.hive.jdbc.HiveDriver")) {
            return  new HiveSQLTemplates(withQuote);
        } else if (CmnUtil.isStringEqual(driverClass, "com.aliyun.odps.jdbc.OdpsDriver")) {
            return  new MaxCompute2(withQuote);
        }else if(CmnUtil.isStringEqual(driverClass, "net.sourceforge.jtds.jdbc.Driver")||
                 CmnUtil.isStringEqual(driverClass, "com.microsoft.sqlserver.jdbc.SQLServerDriver")) {
            return  new SQLServerTemplates(withQuote);
        }else if(CmnUtil.isStringEqual(driverClass, "com.sybase.jdbc3.jdbc.SybDriver")||
                    CmnUtil.isStringEqual(driverClass, "com.vertica.jdbc.Driver")) {
            // 暂无专门的template，先用标准的
             if (withQuote) {
                 return  SQLTemplates.DEFAULT_WITH_QUOTE;
             }else {
                 return SQLTemplates.DEFAULT;
             }
          }else {
             if (withQuote) {
                 return  SQLTemplates.DEFAULT_WITH_QUOTE;
             }else {
                 return SQLTemplates.DEFAULT;
             }
        }

    }
}
