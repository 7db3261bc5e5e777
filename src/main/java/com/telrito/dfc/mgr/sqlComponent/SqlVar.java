/*
 * Holds one bound SQL variable: its name, its value, where the value comes from (PSM by default,
 * or ENV), an operator for the value's kind, a label and a doc text. Whenever a name is set it
 * passes through addPrefix, so "userId" and "@userId" are stored alike. getNameNoPrefix strips the
 * marker back off. getDocument builds display text from the name, label and doc using the shared
 * resource and utility helpers.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;

/**
 * SQL的参数变量绑定
 */
public class SqlVar implements Serializable {

	private static final long serialVersionUID = 2355925672791902867L;

	/**
	 * 变量取值方式 <br>
	 * <b>PSM</b> - 从外部PSM_VAR中取值 <br>
	 * <b>ENV</b> - 从环境变量中取值（用户id等） <br>
	 */
	public static enum SQL_VAR_TYPE {
		PSM, ENV
	}
	public final static String MO_PREFIX = "@pdc_";
	public final static String ENV_PREFIX = "@env_";
	/**
	 * VAR_PREFIX is the marker that addPrefix, getNameNoPrefix and isFixVar test.
	 */
	public final static String VAR_PREFIX = "@";
	public final static String FIX_VAR_PREFIX = "@";

	/**
	 * 变量取值方式
	 */
	public SQL_VAR_TYPE type = SQL_VAR_TYPE.PSM;
	/**
	 * 变量名
	 */
	private String name;
	/**
	 * 约束方式
	 */
	public SqlVarOperator oprator;
	/**
	 * 变量指定值
	 */
	public Object value;
	/**
	 * 变量注释
	 */
	public String label;
	
	/**
	 * 变量说明
	 */
	public String doc;

	/**
	 * The name stays null here until setName is called.
	 */
	public SqlVar(SQL_VAR_TYPE type) {
		setType(type);
	}

	public SqlVar(String name, Object value) {
		this(name, value, SQL_VAR_TYPE.PSM);
	}

	/**
	 * The name goes through setName so the marker is added, while type is assigned directly.
	 */
	public SqlVar(String name, Object value, SQL_VAR_TYPE type) {
		setName(name);
		this.value = value;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		// Example: setName("org") stores "@org", and setName("@org") stores it unchanged.
		this.name = addPrefix(name);
	}

	/**
	 * 为变量前加标识 {@link #VAR_PREFIX}
	 * 
	 * @param name
	 * @return
	 */
	public static String addPrefix(String name) {
		// The name must not be null, since startsWith on null throws NullPointerException.
		if (!name.startsWith(VAR_PREFIX)) {
			return VAR_PREFIX + name;
		} else {
			return name;
		}
	}
	
	/**
	 * 为变量去除标识 {@link #VAR_PREFIX}
	 * @param name
	 * @return
	 */
	public static String getNameNoPrefix(String name){
		if(name.startsWith(VAR_PREFIX)){
			// Only one leading character is removed, so "@@x" becomes "@x".
			return name.substring(1);
		} else {
			return name;
		}
	}

	/**
	 * 判断{@link #name}是否带有{@link #VAR_PREFIX}标识符
	 * 
	 * @return
	 */
	public boolean isFixVar() {
		return isFixVar(getName());
	}

	/**
	 * 判断变量名是否带有{@link #VAR_PREFIX}标识符
	 * 
	 * @return
	 */
	public static boolean isFixVar(String name) {
		// A null name yields false instead of throwing.
		return name == null ? false : name.startsWith(VAR_PREFIX+"");
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public SqlVarOperator getOprator() {
		return oprator;
	}

	public void setOprator(SqlVarOperator oprator) {
		this.oprator = oprator;
	}

	public SQL_VAR_TYPE getType() {
		return type;
	}

	public void setType(SQL_VAR_TYPE type) {
		this.type = type;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getNameText() {
		return ToolUtilities.getNameAndLabel(getName(), getLabel());
	}

	public String getDoc() {
		return doc;
	}

	public void setDoc(String doc) {
		this.doc = doc;
	}

	public String getDocument() {
		// Example: an ENV variable with an empty doc gives the localized "Env Var" text plus " : "
		// plus the name text; a non-empty doc adds a dashed line and the doc.
		String type = SrvRes.getString("Variable");
		if (isEnv()) {
			type = SrvRes.getString("Env Var");
		}
		type += " : ";
		if (ToolUtilities.isStringEmpty(doc))
			return type + getNameText();
		return type + getNameText() + "\n------------------------------\n" + doc;
	}
	
	
	
	public boolean isEnv() {
		return getType().equals(SQL_VAR_TYPE.ENV);
	}

	@Override
	public SqlVar clone() {
		// The new instance gets the same value reference, not a copy of it.
		SqlVar var = new SqlVar(this.getName(), getValue(), getType());
		var.setOprator(getOprator());
		var.setLabel(getLabel());
		var.setDoc(getDoc());
		return var;
	}

	@Override
	public String toString() {
		// Prints as name and value, e.g. "@org=5".
		return getName() + "=" + getValue();
	}

}
