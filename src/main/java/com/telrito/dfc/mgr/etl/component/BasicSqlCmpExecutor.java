/*
 * SQL component executor whose default execute loads each output of the model into its global
 * table. It generates an insert SQL from the model and runs it on the output's own connection.
 * Beforehand, the table is either removed for rebuild or cleared of dirty data, depending on its
 * auto-rebuild flag. Internal views can be queried, with the rows passed to a ResultSetHandler,
 * and all lookups use the model bound by the JavaExecutor base.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.dataprocess.impl.DBOutputDataSet;
import com.telrito.common.dataprocess.intf.DPOutputDataSet;
import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.IResultset;
import com.telrito.common.util.SrvRes;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CmpOutputS;
import com.telrito.dfc.mgr.sqlComponent.BasicSqlRcTool;
import com.telrito.dfc.mgr.sqlComponent.SCmpUtil;
import com.telrito.dfc.mgr.sqlComponent.SqlCmpPlugin;
import com.telrito.dfc.mgr.sqlComponent.SqlConfigFactory;
import com.telrito.dsl.sql.Configuration;
import com.project.gui.common.DBDataSourceIntf;

import java.util.List;

import modeldef.com.telrito.dfc.mda.SCmpBase;

/**
 * 基本的SQL组件脚本执行器
 */

public class BasicSqlCmpExecutor extends JavaExecutor {

    /**
     * True only for a non-null output backed by a global table with auto-rebuild set; e.g. a
     * global table without auto-rebuild gives false, so the callers clear it instead of rebuilding
     * it.
     */
    public boolean needRebuildTable(CStreamData outputS) {
        if (outputS != null && outputS.isGlobalTable() &&
                outputS.getGlobalTable().isAutoRebuild()) {
            return true;
        }
        return false;
    }

    /**
     * Delegates to the SqlCmpPlugin singleton, passing along the model and the runtime context.
     */
    public void tryClearDirtyData(CStreamData outputS, DBDataSourceIntf ds, Configuration sqlConf) throws Exception {
        SqlCmpPlugin.getPlugin().tryClearDirtyData(getPsm(), getRC(), outputS, ds, sqlConf);
    }

    public void loadIntoOutput(String outputName, boolean autoRebuildOrClear) throws Exception {
        loadIntoOutput(getOutput(outputName), autoRebuildOrClear);
    }

    /**
     * Requires a global-table output; the output stream comes from the context global keyed by the
     * output name, so the component must have registered it beforehand.
     */
    public void loadIntoOutput(CStreamData outputS, boolean autoRebuildOrClear) throws Exception {
        if (!outputS.isGlobalTable()) {
            throw new Exception(SrvRes.getString("Output is not global table") + " : " + outputS.getName());
        }
        CmpOutputS os = (CmpOutputS) getRC().getGlobalParam(SCmpBase.getOutputStreamParam(outputS.getName()));

        DBDataSourceIntf ds = SCmpUtil.getEnvDs(outputS.getGlobalTable().getEnv(), outputS.getGlobalTable().getDs());
        if (ds == null) {
            throw new Exception(SrvRes.getString("Invalid DS") + " : " + outputS.getGlobalTable().getEnv() + "." + outputS.getGlobalTable().getDs());
        }
        // The SQL dialect configuration follows the data source's DB type and is used both for
        // clearing and for generating the insert.
        Configuration sqlConf = SqlConfigFactory.getSqlConfig(ds.getDBType());

        DPOutputDataSet rs = null;
        try {
            if (autoRebuildOrClear) {
                // Rebuild removes the table before openRS, whereas clearing runs only after openRS
                // has opened the output.
                if (needRebuildTable(outputS)) {
                    os.removeGlobalTable();
                    rs = os.openRS();
                } else {
                    rs = os.openRS();
                    tryClearDirtyData(outputS, ds, sqlConf);
                }
            } else {
                rs = os.openRS();
            }
            String sql = SCmpUtil.convertPsmToInsertIntoSql(getPsm(), getPsm(), outputS.getName(), sqlConf, getRC());
            trace("\n===== SQL : " + outputS.getName() + " =====\n");
            trace(sql);
            trace("\n=========\n");
            // The insert runs on the same DB connection as the opened output data set, so openRS
            // must return a DBOutputDataSet or the cast throws.
            IConnectDB conn = new IConnectDB(((DBOutputDataSet) rs).getDBConnection());
            conn.executeSQL(sql, true);
        } finally {
            // The output stream is closed even when SQL generation or execution throws.
            os.close();
        }
    }

    public void rebuildOrClear(String outputName) throws Exception {
        rebuildOrClear(getOutput(outputName));
    }

    /**
     * Makes the same rebuild-or-clear choice as loadIntoOutput, but opens nothing and inserts no
     * data.
     */
    public void rebuildOrClear(CStreamData outputS) throws Exception {
        CmpOutputS os = (CmpOutputS) getRC().getGlobalParam(SCmpBase.getOutputStreamParam(outputS.getName()));
        try {
            if (needRebuildTable(outputS)) {
                os.removeGlobalTable();
            } else {
                DBDataSourceIntf ds = SCmpUtil.getEnvDs(outputS.getGlobalTable().getEnv(), outputS.getGlobalTable().getDs());
                if (ds == null) {
                    throw new Exception(SrvRes.getString("Invalid DS") + " : " + outputS.getGlobalTable().getEnv() + "." + outputS.getGlobalTable().getDs());
                }
                Configuration sqlConf = SqlConfigFactory.getSqlConfig(ds.getDBType());
                tryClearDirtyData(outputS, ds, sqlConf);
            }
        } finally {
            os.close();
        }
    }

    /**
     * Never returns null: a missing output raises an exception that names it.
     */
    public CStreamData getOutput(String outName) throws Exception {
        CStreamData cs = SCmpBase.getOutput(getPsm(), outName);
        if (cs == null) {
            throw new Exception(SrvRes.getString("There isn't output") + " : " + outName);
        }
        return cs;
    }

    /**
     * Same contract as getOutput, applied to internal views.
     */
    public CStreamData getInternalView(String viewName) throws Exception {
        CStreamData cs = SCmpBase.getInternal(getPsm(), viewName);
        if (cs == null) {
            throw new Exception(SrvRes.getString("There isn't internal view") + " : " + viewName);
        }
        return cs;
    }

    /**
     * The connection is released as soon as the handler returns, so the handler must consume the
     * result set inside handleResultSet and not keep it.
     */
    public void queryView(String viewName, ResultSetHandler rsHandler) throws Exception {
        // fails early when the internal view does not exist
        getInternalView(viewName);
        // The data source is resolved from the model by view name.
        DBDataSourceIntf ds = SCmpUtil.getSourceDs(getPsm(), viewName);
        if (ds == null) {
            throw new Exception(SrvRes.getString("Can not find valid DB source"));
        }
        Configuration dbConf = SqlConfigFactory.getSqlConfig(ds.getDBType());
        String sql = SCmpUtil.convertViewToSql(getPsm(), getPsm(), viewName, dbConf, getRC());
        trace("Prepare execute query : " + sql);
        IConnectDB conn = IConnectDB.connectDB(ds);
        try {
            IResultset rs = conn.query(sql);
            rsHandler.handleResultSet(rs);
        } finally {
            conn.release();
        }
    }

    /**
     * Stores the value in the runtime context under varKey through BasicSqlRcTool.
     */
    public void setDynamicValue(String varKey, Object value) {
        BasicSqlRcTool.setDynamicValue(getRC(), varKey, value);
    }

    /**
     * Loads every output in list order with rebuild-or-clear enabled; the first failure is wrapped
     * with the output name and stops the loop, so later outputs are not loaded.
     */
    @Override
    public Object execute() throws Exception {
        List<CStreamData> lstOuts = SCmpBase.getOutput($PSM$);
        for (CStreamData out : lstOuts) {
            try {
                loadIntoOutput(out, true);
            } catch (Throwable err) {
                throw new Exception(SrvRes.getString("Failed to load data into output") + " : " + out.getName(), err);
            }
        }
        return null;
    }
}
