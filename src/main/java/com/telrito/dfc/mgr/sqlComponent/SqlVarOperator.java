/*
 * Lists the value kinds a SQL variable can be limited to, split into plain kinds and enumerated
 * kinds, and renders each with localized text for display. toString appends a localized type word
 * to the constant name. getDoc puts a localized help text below a dashed separator. getByName
 * resolves a constant from a name in any letter case.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;

public enum SqlVarOperator {
	STRING,

	INTEGER,

	NUMBER,

	BOOLEAN,

	
	ENUM_INT,
	
	ENUM_EN,
	
	ENUM_CH;

	/**
	 * The two groups together cover all seven constants, each exactly once.
	 */
	public static SqlVarOperator[] NormalOP = new SqlVarOperator[] {
		STRING, INTEGER, NUMBER, BOOLEAN
	};
	
	public static SqlVarOperator[] EnumOP = new SqlVarOperator[] {
		ENUM_INT, ENUM_EN, ENUM_CH
	};
	
	@Override
	public String toString() {
		switch (this) {
		case STRING:
			// Example: STRING gives "STRING(" plus the resource text for "StringV" plus ")".
			// ENUM_INT reuses the same "IntegerV" word as INTEGER.
			return name() + "(" + SrvRes.getString("StringV") + ")";
		case INTEGER:
			return name() + "(" + SrvRes.getString("IntegerV") + ")";
		case NUMBER:
			return name() + "(" + SrvRes.getString("NumberV") + ")";
		case BOOLEAN:
			return name() + "(" + SrvRes.getString("BooleanV") + ")";
		
		case ENUM_INT:
			return name() + "(" + SrvRes.getString("IntegerV") + ")";
		case ENUM_EN:
			return name() + "(" + SrvRes.getString("Label EN") + ")";
		case ENUM_CH:
			return name() + "(" + SrvRes.getString("Label CH") + ")";
		default:
			break;
		}
		return name();
	}
	
	public String getDoc(){
		// getDoc starts from toString, so its header always matches the display name.
		final String SEP="\n-----------------------\n";
		switch (this) {
		case STRING:
			return toString()+SEP+SrvRes.getString("Doc_StringV");
		case INTEGER:
			return toString()+SEP+SrvRes.getString("Doc_IntegerV");
		case NUMBER:
			return toString()+SEP+SrvRes.getString("Doc_NumberV");
		case BOOLEAN:
			return toString()+SEP+SrvRes.getString("Doc_BooleanV");
			
		case ENUM_INT:
			return toString()+SEP+SrvRes.getString("EDoc_IntegerV");
		case ENUM_EN:
			return toString()+SEP+SrvRes.getString("EDoc_LabelEn");
		case ENUM_CH:
			return toString()+SEP+SrvRes.getString("EDoc_LabelCh");
		default:
			break;
		}
		return toString();
	}
	

	/**
	 * 根据常量值(VAL)字符串,从枚举类型中查找到对应的SqlVarOperator 
	 * @param opName 枚举的VAL 会自动忽略大小写
	 * @return
	 */
	public static SqlVarOperator getByName(String opName) {
		// A null name returns null.
		if(opName==null)return null;
		SqlVarOperator op = null;
		try { 
			// valueOf needs an exact match and throws on any other name; the exception is
			// swallowed so the case-insensitive loop below still runs.
			op = valueOf(opName); 
			if(op == null){
				op = valueOf(opName.toUpperCase());
			}
		} catch (IllegalArgumentException e) {
		}
		if(op != null) return op;
		// Example: "enum_en" matches ENUM_EN here, and a name that matches nothing returns null.
		for(SqlVarOperator opp : values()){
			if(ToolUtilities.isStringEqual(opp.name() ,opName , true)){
				return opp;
			}
		}
		return null;
	}
}
