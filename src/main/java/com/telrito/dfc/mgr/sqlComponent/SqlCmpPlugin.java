/*
 * Turns SQL component variables into values that SQL expression evaluation can use, and fills a
 * SqlContext from a model object. convertValue picks a result by the variable's value type and an
 * operator name: enum wrappers give an integer or a quoted label, collections are converted
 * element by element, and attribute holders are unwrapped before scalar coercion. handlePsm adds
 * one "@pdc_" variable for each visible attribute and sets the user function list, which
 * SqlContext later reads when it resolves variables through getPlugin().convertValue.
 * tryClearDirtyData runs a generated delete for an output stream. The last three methods return
 * fixed defaults and ignore their arguments.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.dataprocess.meta.DBParam;
import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.LvUtil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.dfc.mgr.mda.EnumWrapper;
import com.telrito.dfc.mgr.mda.MultiEnumWrapper;
import com.telrito.dfc.mgr.mda.SingleEnumWrapper;
import com.telrito.dsl.sql.Configuration;
import com.telrito.dsl.sql.SQLTemplates;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.usertype.EnumValue;
import com.telrito.model.inf.validation.EnumValidation;
import com.project.gui.common.DBDataSourceIntf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.SCmpBase;
import modeldef.com.telrito.dfc.mda.UdfMo;

public class SqlCmpPlugin {
    /**
     * Callers get the instance from SysPluginMgr rather than constructing one, so SqlContext's
     * variable callback uses whatever instance the manager returns.
     */
    public static SqlCmpPlugin getPlugin() {
        return SysPluginMgr.getInstance().getSqlCmpPlugin();
    }

    public Object convertValue(SqlVar var, String opName) throws Exception {
        if (var == null) {
            return null;
        }
        // An unknown or null operator name leaves op null, and each branch below then returns the
        // raw value, or toInt() for a single enum.
        SqlVarOperator op = SqlVarOperator.getByName(opName);
        Object v = var.getValue();
        if (v == null) {
            return null;
        }
        //因为根据类型去区别标签和值，所以枚举独特处理
        if (v instanceof SingleEnumWrapper) {
            // ENUM_CH and ENUM_EN return the label as a quoted literal; for example, the label A'B
            // becomes 'A''B'. Every other operator, INTEGER included, returns the integer value.
            SingleEnumWrapper sEnum = (SingleEnumWrapper) v;
            //默认为取值
            if (op == null)
                return sEnum.toInt();
            switch (op) {
            case ENUM_CH:
                return toSqlStringLiteral(String.valueOf(sEnum.getChLabel()));
            case ENUM_EN:
                return toSqlStringLiteral(String.valueOf(sEnum.getEnLabel()));
            default :
                return sEnum.toInt();
            }
        } else if (v instanceof Collection) {
            // With no operator the same collection object comes back. The four typed operators
            // build a new list of the same size. The STRING case does not quote its elements,
            // unlike the scalar string path below.
            if (op == null) {
                return v;
            }
            if (op.equals(SqlVarOperator.STRING)) {
                List<String> lstRet = new ArrayList<String>();
                for (Object o : (Collection<?>) v) {
                    lstRet.add(ToolUtilities.getString(o, ""));
                }
                return lstRet;
            } else if (op.equals(SqlVarOperator.INTEGER)) {
                List<Integer> lstRet = new ArrayList<Integer>();
                for (Object o : (Collection<?>) v) {
                    lstRet.add(ToolUtilities.getInteger(o));
                }
                return lstRet;
            } else if (op.equals(SqlVarOperator.NUMBER)) {
                List<Double> lstRet = new ArrayList<Double>();
                for (Object o : (Collection<?>) v) {
                    lstRet.add(ToolUtilities.getDouble(o));
                }
                return lstRet;
            } else if (op.equals(SqlVarOperator.BOOLEAN)) {
                List<Boolean> lstRet = new ArrayList<Boolean>();
                for (Object o : (Collection<?>) v) {
                    lstRet.add(ToolUtilities.getBoolean(o));
                }
                return lstRet;
            } else {
                // The enum label operators and any other operator leave the collection unchanged.
                return v;
            }
        }

        // An invalid attribute does not return early. It continues as null into the operator
        // switch, so the STRING case still produces a quoted literal built from the "" fallback
        // passed to getString.
        if (v instanceof MOFMOAttribute) {
            if (((MOFMOAttribute) v).isValid())
                v = ((MOFMOAttribute) v).getValue();
            else
                v = null;
        }
        if (op == null)
            return v;
        // Any Throwable raised by a coercion is wrapped in a RuntimeException that names the
        // variable and the value.
        try {
            switch (op) {
            case INTEGER:
                return ToolUtilities.getInteger(v);
            case NUMBER:
                return ToolUtilities.getDouble(v);
            case BOOLEAN:
                return ToolUtilities.getBoolean(v);
            default :
                // The default branch covers STRING and both enum label operators when the value is
                // not an enum wrapper.
                return toSqlStringLiteral(ToolUtilities.getString(v, ""));
            }
        } catch (Throwable exp) {
            throw new RuntimeException(SrvRes.getString("Failed to convert variable") + " : " + var.getName() + "=" + v, exp);
        }

    }

    /**
     * Doubles each single quote and wraps the result in quotes; for example, it's becomes 'it''s'.
     */
    private static String toSqlStringLiteral(String s) {
        return "'" + s.replace("'", "''") + "'";
    }

    public String formatSelectSQL(String sql, SqlContext ctx) throws Exception {
        SqlScanner sc = SqlScanner.newScanner_Search(ctx);
        // 扫描类型：格式化SQL
        sc.setType(7);
        try {
            // If formatting fails, the error is logged and the unformatted input is returned, so
            // the caller always gets a string.
            sql = sc.formatSql(sql);
        } catch (Exception e) {
            e.printStackTrace();
            ToolUtilities.warning(SqlCmpPlugin.class.getSimpleName(), "format Sql Error", e);
        }
        return sql;
    }

    /**
     * A blank delete statement means there is nothing to clear, and no connection is opened. A
     * failure while building the statement is reported with the stream name. The connection is
     * released in the finally block on every path after it opens.
     */
    public void tryClearDirtyData(ManagedData psm, TRuntimeContext RC, CStreamData outputS, DBDataSourceIntf ds, Configuration sqlConf)
            throws Exception {
        String clearSql = null;
        try {
            clearSql = SCmpUtil.convertPsmToDeleteSQL(psm, psm, outputS, sqlConf, RC);
            if (ToolUtilities.isStringEmpty(clearSql)) {
                return;
            }
        } catch (Throwable err) {
            throw new Exception(SrvRes.getString("Failed to prepare SQL for clearing old data") + " : " + outputS.getName(), err);
        }
        IConnectDB db = IConnectDB.connectDB(ds);
        try {
            LvUtil.trace("Clear dirty data : " + clearSql);
            db.executeSQL(clearSql);
            db.commit();
        } catch (Throwable err) {
            // When the delete fails, a count query against the stream's global table serves as a
            // probe. If the probe also fails, the original error is dropped and the method returns
            // normally. If the probe succeeds, the delete error is rethrown.
            DBParam dbParam = SCmpUtil.createGlobalTableParam(PIMBase.getGUID(psm), outputS.getGlobalTable(), RC);
            String testTable = "select count(1) from " + dbParam.getTableNameWithSchemal();
            try {
                db.queryValue(testTable);
            } catch (Exception err2) {
                return;
            }
            throw new Exception(SrvRes.getString("Failed to clear old data") + " : " + outputS.getName(), err);
        } finally {
            db.release();
        }
    }

    public boolean isAttrVisible(String attName, AttributeType attType) {
        // A customer extension attribute is visible only when it is an ETable or GTable. The name
        // list below is never consulted for these attributes.
        if (attType.isCustomerExtension()) {
            if (PIMBase.isETable(attType.getCustomerExtension()) || PIMBase.isGTable(attType.getCustomerExtension())) {
                return true;
            } else {
                return false;
            }
        }

        // For other attributes, visibility is decided by name alone: any name in this fixed set is
        // hidden, and every other name is shown.
        if (ToolUtilities.isStringEqual(attName, "CmpSQL")
                || ToolUtilities.isStringEqual(attName, "CmpAttribute")
                || ToolUtilities.isStringEqual(attName, "Executor")
                || ToolUtilities.isStringEqual(attName, "internal")
                || ToolUtilities.isStringEqual(attName, "output")
                || ToolUtilities.isStringEqual(attName, "SqlRcTool")
                || ToolUtilities.isStringEqual(attName, "VerifyResult")
                || ToolUtilities.isStringEqual(attName, "VerifySqlMetaTool")
                || ToolUtilities.isStringEqual(attName, "viewMap")
                || ToolUtilities.isStringEqual(attName, "AllPeriodicFlowDef")
                || ToolUtilities.isStringEqual(attName, "copyCount") || ToolUtilities.isStringEqual(attName, "copyFromPSM")
                || ToolUtilities.isStringEqual(attName, "copyIndex") || ToolUtilities.isStringEqual(attName, "fbomParaMap")
                || ToolUtilities.isStringEqual(attName, "parentDFP") || ToolUtilities.isStringEqual(attName, "StartCondition")
                || ToolUtilities.isStringEqual(attName, "tmpltID") || ToolUtilities.isStringEqual(attName, "copyInFlow")
                || ToolUtilities.isStringEqual(attName, "pimType") || ToolUtilities.isStringEqual(attName, "userIcon")
                || ToolUtilities.isStringEqual(attName, "CLASS") || ToolUtilities.isStringEqual(attName, "PDN")
                || ToolUtilities.isStringEqual(attName, "SMDomainID") || ToolUtilities.isStringEqual(attName, "SMUserID")) {
            return false;
        }
        return true;
    }

    public dfcIntf getIntf() throws Exception {
        return dfcutil.getDfcIntf();
    }

    public String getPsmVarName(String attrName) {
        // Prefixes the attribute name; for example, Owner becomes @pdc_Owner.
        return "@pdc_" + attrName;
    }

    public void handlePsm(ManagedData psm, ManagedData sqlCmp, SqlContext sqlCtx) throws Exception {
        // 构造psm属性列表
        for (String sAttr : psm.getAttributeNameTypes().keySet()) {
            // Attributes that isAttrVisible rejects get no variable.
            AttributeType attType = psm.getAttributeType(sAttr);
            if (!isAttrVisible(sAttr, attType)) {
                continue;
            }
            String sExtType = attType.getCustomerExtension();

            MOFMOAttribute attr = psm.getAttribute(sAttr);
            Object attrValue = null;
            try {
                // An enum attribute becomes a single or multi value wrapper, chosen by the enum
                // definition's isMultiValues flag. convertValue later gives the single wrapper its
                // special handling.
                if (attType.isEnum()) {
                    String sEnumID = null;
                    if (attType.getValidation() instanceof EnumValidation) {
                        sEnumID = ((EnumValidation) attType.getValidation()).getEnumID();
                    }
                    MDEnum enumDef = getIntf().getEnumByRDN(sEnumID);

                    EnumWrapper enumValue = null;
                    if (!enumDef.isMultiValues()) {
                        enumValue = new SingleEnumWrapper(enumDef);
                    } else {
                        enumValue = new MultiEnumWrapper(enumDef);
                    }
                    enumValue.setValue(enumDef, (EnumValue) attr.getValue());
                    attrValue = enumValue;
                } else if (PIMBase.isETable(sExtType) || PIMBase.isGTable(sExtType)) {
                    // 动态表属性不取值
                } else if (attr.isValid()) {
                    attrValue = attr.getValue();
                }
            } catch (Throwable err) {
                // The caught error itself becomes the variable's value, so one failing attribute
                // does not stop the loop and the variable is still added.
                attrValue = err;
            }
            SqlVar var = new SqlVar(getPsmVarName(sAttr), attrValue, SqlVar.SQL_VAR_TYPE.PSM);
            var.setLabel(attType.getLable());
            var.setDoc(SrvRes.getString("Type") + " : " + attType.getClassType());
            sqlCtx.addVar(var);
        }
        // 将用户函数赋值
        Set<String> udfLib = SCmpBase.getUdfLibrary(sqlCmp);
        if (ToolUtilities.isObjectEmpty(udfLib)) {
            udfLib = SCmpBase.getUdfLibrary(psm);
        }
        if (!ToolUtilities.isObjectEmpty(udfLib)) {
            sqlCtx.setUserFunctions(getIntf().getUdfInfoList(udfLib));
        }
    }

    /**
     * 进行特殊处理获得需要处理的函数
     */
    public java.util.List<UdfMo> getTranslateUdfs() throws Exception {
        return new ArrayList<UdfMo>();
    }

    /**
     * 进行特殊的表达式的平台处理进行处理后替换原表达式
     *
     * @param expression
     */
    public String translateExpression(String expression, List<UdfMo> translateUdfs, SqlScanner scanner, Configuration dbConf)
            throws Exception {
        return expression;
    }

    /**
     * 获取自定义的查询SQL，默认返回null
     *
     * @param userName
     *            用户名
     * @param guid
     * @param tableName
     *            表名
     * @param columns
     * @param template
     */
    public String getCustomSelectSql(String userName, String guid, String tableName, List<String> columns, SQLTemplates template)
            throws Exception {
        return null;
    }
}
