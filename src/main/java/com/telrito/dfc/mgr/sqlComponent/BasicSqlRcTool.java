/*
 * Holds what one SQL component needs at run time (PSM, component config, SqlContext and
 * TRuntimeContext) and fills the SqlContext with variables. _prepareRC stores the four objects and
 * then runs prepareRC. That adds PSM variables through SqlCmpPlugin, ENV variables renamed with an
 * @env_ prefix, and @op_time and @op_time_text. The static helpers keep a SqlVarMap of dynamic
 * variables in the runtime context's global parameters under PARAM_DYNAMIC_SQL_VAR_MAP.
 * defineVariable uses a variable already in that map in place of the given value. The instance
 * methods dereference getSqlCtx(), so the context must be set before they are called.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.component.BasicCmpMetaTool;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;

import java.rmi.RemoteException;
import java.util.List;

import modeldef.com.telrito.dfc.mda.PIMBase;

import org.mvel2.OpTime;

/**
 * Sql执行时用到的运行时上下文信息，包括：PSM、SQL组件配置、SqlContext 等
 *
 */
public class BasicSqlRcTool extends BasicCmpMetaTool{

	//执行上下文时，携带的用于动态获取SQL中需要的变量的上下文信息
	public final static String PARAM_DYNAMIC_SQL_VAR_MAP		= "$PARAM_DYNAMIC_SQL_VAR_MAP$"; 


	//SQL执行器的全部（静态）数据信息
	ManagedData         _psm;         //PSM
	/**
	 * These fields are assigned only in _prepareRC, except the component config, which setSqlCmp
	 * can also replace.
	 */
	ManagedData         _sqlCmp;      //配置信息
	SqlContext          _sqlCtx;      //SqlContext
	TRuntimeContext     _rc;
	

	public dfcIntf getIntf() throws Exception{
		return dfcutil.getDfcIntf();
	}

	public ManagedData getPsm() { return _psm; }

	public ManagedData getSqlCmp() { return _sqlCmp; }
	public void setSqlCmp(ManagedData sqlCmp) { _sqlCmp = sqlCmp; }
	
	public SqlContext getSqlCtx() { return _sqlCtx; }

	public TRuntimeContext getRC() { return _rc; }

	public BasicSqlRcTool() { }

	/**
	 * Stores the context first because prepareRC reads every value back through the getters.
	 */
	public void _prepareRC(ManagedData psm, ManagedData sqlCmp, SqlContext sqlCtx, TRuntimeContext rc) throws Exception {
		_psm = psm;
		_sqlCmp = sqlCmp;
		_rc = rc;
		_sqlCtx = sqlCtx;
		prepareRC();
	}


	/**
	 * 准备运行时变量：PSM变量、ENV变量以及op_time变量
	 */
	public void prepareRC() throws Exception{
		handlePsm(getPsm(), getSqlCmp(), getSqlCtx());
		handleEnv(getPsm(), getSqlCmp(), getSqlCtx());

		//获取Optime
		OpTime opTime = (OpTime) (getRC() == null ? null : getRC().getGlobalParam("$op_time$"));
		if (opTime == null) {
			opTime = new OpTime(System.currentTimeMillis());
		}
		// defineVariable returns a dynamic @op_time from the context if one exists, so this
		// computed value is used only when none does; the label is set in either case.
		SqlVar var = defineVariable("@op_time", Long.valueOf(opTime.getOpTime()), SrvRes.getString("App Optime"));
		var.setDoc(SrvRes.getString("Type")+" : Long Value");

		var = defineVariable("@op_time_text", ToolUtilities.time2String(opTime.getOpTime(), false), SrvRes.getString("App Optime Text"));
		var.setDoc(SrvRes.getString("Type")+" : String Value");
		
	}

	/**
	 * 添加静态变量，非动态变量
	 *
	 * @param varKey 变量key 必须是一个标准的PSM变量名，或其他具有特殊含义的变量（例如@op_time）
	 * @param value 变量值
	 * @param label 变量名
	 * @return
	 */
	public SqlVar defineStaticVar(String varKey, Object value, String label){
		// Always creates a new PSM-typed variable and never consults the runtime context, unlike
		// defineVariable.
		SqlVar var = new SqlVar(varKey, value, SqlVar.SQL_VAR_TYPE.PSM);
		var.setLabel(label);
		this.getSqlCtx().addVar(var);
		return var;
	}
	
	/**
	 * 优先检查到RC中获取变量信息，如果没有则创建一个。
	 * 创建的变量直接放到sqlCtx里面去，并不会自动放到RC里面
	 *
	 * @param varKey
	 * @param value
	 * @return
	 */
	public SqlVar defineVariable(String varKey, Object value) {
		return defineVariable(varKey, value, null);
	}
	

	/**
	 * 优先检查到RC中获取变量信息，如果没有则创建一个。
	 * 创建的变量直接放到sqlCtx里面去，并不会自动放到RC里面
	 *
	 * @param varKey
	 * @param value
	 * @param label 如果为null，则不设置
	 * @return
	 */
	public SqlVar defineVariable(String varKey, Object value, String label){
		// When the context already holds this key, the given value is ignored and that same SqlVar
		// object is added to the SqlContext. Later changes made through setDynamicValue therefore
		// show in both places.
		SqlVar existVar = getDynamicVar(getRC(), varKey);
		if(existVar == null){
			existVar = new SqlVar(varKey, value);
		}
		
		if(label != null)
			existVar.setLabel(label);
		getSqlCtx().addVar(existVar);
		return existVar;
	}

	/**
	 * 向runtimecontext中全局参数里面添加一个变量，如果中间没有变量表，也会自动创建
	 *
	 * @param rc
	 * @param var
	 */
	public static void addDynamicVar(TRuntimeContext rc, SqlVar var){
		// Null arguments make this a no-op.
		if(rc == null || var == null)return;

		SqlVarMap varMap = getDynamicVarMap(rc);
		if(varMap == null) {
			varMap = new SqlVarMap();
			// The variable map is created on first use and stored in the context, so later lookups
			// find it.
			rc.putGlobalParam(PARAM_DYNAMIC_SQL_VAR_MAP, varMap);
		}
		varMap.addVar(var);
	}


	public static SqlVarMap getDynamicVarMap(TRuntimeContext rc) {
		return rc == null ? null : (SqlVarMap) rc.getGlobalParam(PARAM_DYNAMIC_SQL_VAR_MAP);
	}
	

	public static SqlVar getDynamicVar(TRuntimeContext rc, String varKey, SqlVar defaultVar){
		SqlVar realVar = getDynamicVar(rc, varKey);
		if(realVar == null)
			return defaultVar;
		return realVar;
	}

	public static SqlVar getDynamicVar(TRuntimeContext rc, String varKey){
		// An empty key always yields null.
		if(ToolUtilities.isStringEmpty(varKey))return null;
		SqlVarMap varMap = getDynamicVarMap(rc);
		// The key is lowercased before lookup, so "@OP_TIME" is looked up as "@op_time".
		return varMap == null ? null : varMap.get(varKey.toLowerCase());
	}

	/**
	 * 向RC中设置动态变量。如果存在原来的变量，值直接覆盖
	 *
	 * @param rc
	 * @param varKey
	 * @param v
	 */
	public static void setDynamicValue(TRuntimeContext rc, String varKey, Object v){
		// Without a context nothing is stored.
		if(rc == null)return;

		SqlVar var = getDynamicVar(rc, varKey);
		if(var == null) {
			var = new SqlVar(varKey, v);
			BasicSqlRcTool.addDynamicVar(rc, var);
		} else {
			// Changes the existing object in place, which also updates any SqlContext that already
			// holds it through defineVariable.
			var.setValue(v);
		}
	}


	public boolean isAttrVisible(String attName, AttributeType attType){
		return SqlCmpPlugin.getPlugin().isAttrVisible(attName, attType);
	}

	public void handlePsm(ManagedData psm, ManagedData sqlCmp, SqlContext sqlCtx) throws Exception{
		SqlCmpPlugin.getPlugin().handlePsm(psm, sqlCmp, sqlCtx);
	}

	/**
	 * 组合出psm变量的名称
	 *
	 * @param attrName
	 * @return
	 */
	public String getPsmVarName(String attrName){
		return SqlCmpPlugin.getPlugin().getPsmVarName(attrName);
	} 
	/**
	 * 组合出env变量的名称
	 *
	 * @param varName
	 * @return
	 */
	public String getEnvVarName(String varName){
		// Combines "@env_" with whatever SqlVar.getNameNoPrefix returns for the given name.
		return "@env_"+ SqlVar.getNameNoPrefix(varName);
	} 



	/**
	 * 处理@env变量
	 *
	 * @param psm
	 * @param sqlCmp
	 * @param sqlCtx
	 * @throws Exception
	 */
	public void handleEnv(ManagedData psm, ManagedData sqlCmp, SqlContext sqlCtx) throws RemoteException, Exception {
		// The component's own env takes precedence; the PSM's env is used only when the component
		// has none.
		String env = PIMBase.getEnv(sqlCmp);
		if(ToolUtilities.isStringEmpty(env))
			env = PIMBase.getEnv(psm);
		//如果SQL组件和PSM都没有配置ENV，则不处理
		if(ToolUtilities.isStringEmpty(env)) return;

		List<SqlVar> vars = getIntf().prepareEnvVariableForSQL(env);

		for(SqlVar orgVar : vars){
			//修改ENV变量的名称添加前缀，避免与PSM或其他变量冲突。
			SqlVar rcVar = orgVar.clone();
			rcVar.setName(getEnvVarName(orgVar.getName()));
			sqlCtx.addVar(rcVar);
		}
	}

}
