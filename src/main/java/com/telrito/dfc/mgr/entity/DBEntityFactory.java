/*
 * Entry point for building and inspecting database entities. It picks the SQL generator that
 * matches a data source's database type, and passes every other request straight on to
 * DBEntityUtil or dbutil without changing arguments or results. The factory and the generators it
 * returns are both obtained from SysPluginMgr rather than by direct constructor calls, and each
 * generator receives the entity as its argument.
 */
package com.telrito.dfc.mgr.entity;

import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.dbutil;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.DBDataSourceIntf;

import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.dfc.physical.DBDatasource;
import modeldef.com.telrito.env.EnvMO;

import org.dom4j.Element;

public class DBEntityFactory {


    /**
     * Each call asks SysPluginMgr for an instance. The factory declares no fields, so separate
     * instances behave the same.
     */
    public static DBEntityFactory getFactory() {
        return SysPluginMgr.newInstance(DBEntityFactory.class);
    }

    public DBTableCreater getTableCreater(DBEntity entity, DBDataSourceIntf ds) throws Exception {
        // A null data source is reported using the entity's own data source name. If that name is
        // null too, string concatenation makes it appear as "null" in the message.
        if (ds == null) {
            throw new Exception(entity.getDs() + " is not a valid data source");
        }
        String sDBType = ds.getDBType();
        DBTableCreater creater = null;
        // Each branch compares the data source type with one known type constant, passing true as
        // the third argument. TeraData, DB2, PG, Hive and H2 each get their own generator, and any
        // other type falls through to the base generator at the end.
        if (ToolUtilities.isStringEqual(sDBType, DBDataSourceIntf.s_TYPE_TeraData, true)) {
            creater = SysPluginMgr.newInstance(DBTableCreater_TeraData.class, entity);
        } else if (ToolUtilities.isStringEqual(sDBType, DBDataSourceIntf.s_TYPE_DB2, true)) {
            creater = SysPluginMgr.newInstance(DBTableCreater_DB2.class, entity);
        } else if (ToolUtilities.isStringEqual(sDBType, DBDataSourceIntf.s_TYPE_PG, true)) {
            creater = SysPluginMgr.newInstance(DBTableCreater_PG.class, entity);
        } else if (ToolUtilities.isStringEqual(sDBType, DBDataSourceIntf.s_TYPE_Hive, true)) {
            creater = SysPluginMgr.newInstance(DBTableCreater_Hive.class, entity);
        } else if (ToolUtilities.isStringEqual(sDBType, DBDataSourceIntf.s_TYPE_H2, true)) {
            creater = SysPluginMgr.newInstance(DBTableCreater_H2.class, entity);
        } else {
            // The base DBTableCreater emits Oracle-style types such as VARCHAR2 and NUMBER for any
            // type not matched above.
            creater = SysPluginMgr.newInstance(DBTableCreater.class, entity);
        }
        return creater;
    }

    public Pair<List<String>, List<List<String>>> queryDBEntityInstance(DBDataSourceIntf ds, String schema, String sTableFormat) throws Exception {
        return DBEntityUtil.queryDBEntityInstance(ds, schema, sTableFormat);
    }

    public String getTableSql(String sDBType, String sSchema, String tableNameFilter) {
        return dbutil.getTableSql(sDBType, sSchema, tableNameFilter);
    }

    /**
     * Delegates to DBEntityUtil, like each remaining method here, so any exception it throws
     * reaches the caller unchanged.
     */
    public String testCreateAndDropEntity(DBEntity entity, EnvMO envMo, DBDataSourceIntf ds) throws Exception {
        return DBEntityUtil.testCreateAndDropEntity(entity, envMo, ds);
    }

    public DBEntity parseXml(EntityClassIntf entityMgrIntf, String sXml) throws Exception {
        return DBEntityUtil.parseXml(entityMgrIntf, sXml);
    }

    public List<ManagedData> parseColumnXml(EntityClassIntf entityMgrIntf, String entityClass, List<Element> lstColEles) throws Exception {
        return DBEntityUtil.parseColumnXml(entityMgrIntf, entityClass, lstColEles);
    }

    public String createDBEntity(DBEntity entity, EnvMO env, Map<String, String> vars, EntityClassIntf entIntf) throws Exception {
        return DBEntityUtil.createDBEntity(entity, env, vars, entIntf);
    }


    public List<String> queryTablesFromDB(DBDatasource db, String schemaPattern) throws Exception {
        return DBEntityUtil.queryTablesFromDB(db, schemaPattern);
    }

    public List<BasicDBEntity> queryColumnsFromDB(DBDatasource db, String schemaPattern, String sTable) throws Exception {
        return DBEntityUtil.queryColumnsFromDB(db, schemaPattern, sTable);
    }

}
