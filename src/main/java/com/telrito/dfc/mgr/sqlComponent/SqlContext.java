/*
 * Holds what is needed to resolve an SQL statement: the tables, the user functions, the variables
 * and the main table. SqlCmpPlugin.handlePsm fills the variables and functions.
 * getVariableValueMap links variable references in expressions to SqlCmpPlugin.convertValue
 * through a callback that reads this context's variables at call time. clone copies the containers
 * but shares the tables, functions and main table objects.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.jsqlparser.util.deparser.Variable2Value;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

public class SqlContext {
    List<SqlTableInfo> tables;
    List<SqlFuncInfo> userFuncs;
    SqlVarMap vars;
    SqlTableInfo mainTable;

    public SqlContext() {
    };

    public SqlContext(List<SqlTableInfo> tables) {
        setTables(tables);
    }

    public List<SqlTableInfo> getTables() {
        return tables;
    }

    public void setTables(List<SqlTableInfo> tables) {
        this.tables = tables;
    }

    /**
     * 按别名或者名称查找表
     */
    public SqlTableInfo findTable(String aliasOrName) {
        // Tables are checked in list order and the first match wins: the external alias first,
        // then the full table name, with the flag true passed to each comparison. A null table
        // list returns null.
        if (getTables() != null) {
            for (SqlTableInfo tblInfo : getTables()) {
                if (ToolUtilities.isStringEqual(tblInfo.getExtAlias(), aliasOrName, true)) {
                    return tblInfo;
                }
                if (ToolUtilities.isStringEqual(tblInfo.getTableFullName(), aliasOrName, true)) {
                    return tblInfo;
                }
                if (!ToolUtilities.isStringEmpty(aliasOrName) && ToolUtilities.isStringEqual(aliasOrName, tblInfo.getExtAlias(), true)) {
                    return tblInfo;
                }
            }
        }
        return null;
    }

    public SqlTableInfo getMainTable() {
        return mainTable;
    }

    public void setMainTable(SqlTableInfo mainTable) {
        this.mainTable = mainTable;
    }

    public List<SqlFuncInfo> getUserFunctions() {
        return userFuncs;
    }

    /** 所有函数，目前只包括用户函数 */
    public List<SqlFuncInfo> getAllFunctions() {
        // A new list is built on every call, so callers can change it without touching userFuncs.
        List<SqlFuncInfo> fun = new ArrayList<SqlFuncInfo>();
        if (getUserFunctions() != null) {
            fun.addAll(getUserFunctions());
        }
        return fun;
    }

    public SqlFuncInfo getFunctionByName(String name) {
        // Returns the first function whose name matches, with the flag true passed to
        // isStringEqual, or null if none matches.
        for (SqlFuncInfo func : getAllFunctions()) {
            if (ToolUtilities.isStringEqual(func.getName(), name, true)) {
                return func;
            }
        }
        return null;
    }

    public void setUserFunctions(List<SqlFuncInfo> funcs) {
        this.userFuncs = funcs;
    }

    /** 将sql语句的变量映射到变量值 ，方便得到表达式计算结果*/
    public Variable2Value getVariableValueMap() {
        Variable2Value vMap = new Variable2Value();
        // The callback gets the variable name and the operator name. An unknown variable makes
        // getVar return null, and convertValue then returns null. Any failure is rethrown with the
        // variable, or its raw name when it was not found.
        vMap.setCallBack(new BiFunction<String, String, Object>() {
            @Override
            public Object apply(String t, String u) {
                SqlVar var = getVar(t);
                try {
                    return SqlCmpPlugin.getPlugin().convertValue(var, u);
                } catch (Throwable err) {
                    throw new RuntimeException(SrvRes.getString("Failed to convert variable value") + " : " + (var == null ? t : var), err);
                }
            }
        });
        return vMap;
    }

    public SqlVarMap getVars() {
        return vars;
    }

    public void setVars(SqlVarMap vars) {
        this.vars = vars;
    }

    public SqlVar getVar(String name) {
        if (ToolUtilities.isStringEmpty(name)) {
            return null;
        }
        // The name is lowercased before the lookup, so @PDC_Owner and @pdc_owner use the same key.
        // An empty name returns null without a lookup.
        return vars == null ? null : vars.get(name.toLowerCase());
    }

    public void addVar(SqlVar var) {
        // The variable map is created on the first add, so a context built with the no-argument
        // constructor can take variables.
        if (this.vars == null) {
            this.vars = new SqlVarMap();
        }
        this.vars.addVar(var);
    }

    public SqlVar addVar(String name, Object value) {
        SqlVar v = new SqlVar(name, value);
        addVar(v);
        return v;
    }

    @Override
    public SqlContext clone() {
        // The tables and functions get new lists that hold the same elements, and the variables go
        // through the SqlVarMap copy constructor. Adding a table to the clone leaves the original
        // unchanged, but both contexts share the main table object.
        SqlContext o = new SqlContext();
        if (getTables() != null) {
            o.setTables(new ArrayList<SqlTableInfo>(getTables()));
        }
        if (getVars() != null) {
            o.setVars(new SqlVarMap(getVars()));
        }
        if (getUserFunctions() != null) {
            o.setUserFunctions(new ArrayList<SqlFuncInfo>(getUserFunctions()));
        }
        o.setMainTable(this.getMainTable());
        return o;
    }
}
