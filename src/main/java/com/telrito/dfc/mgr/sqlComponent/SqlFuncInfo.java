/*
 * Holds a SQL function's name, optional parameter list, description and documentation text. It
 * renders these as a signature or as a documentation string prefixed with a localized Function
 * label.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class SqlFuncInfo implements Serializable {

	private static final long serialVersionUID = 8264245612964342876L;

	String name;

	/**
	 * Null until the first addParam or setParams; hasParams and toString treat null and an empty
	 * list the same way.
	 */
	List<UdfParam> params;
	
	String desc;
	
	String doc;

	public SqlFuncInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public List<UdfParam> getParams() {
		return params;
	}

	public void setParams(List<UdfParam> params) {
		this.params = params;
	}

	/**
	 * Creates the list lazily, so a function with no parameters keeps params null.
	 */
	public void addParam(UdfParam p) {
		if (params == null) {
			params = new ArrayList<UdfParam>();
		}
		params.add(p);
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public boolean hasParams() {
		return !ToolUtilities.isObjectEmpty(getParams());
	}

	/**
	 * 函数名加参数名列表，如 name(p1,p2)
	 */
	@Override
	public String toString() {
		if (ToolUtilities.isObjectEmpty(getParams())) {
			return name + "()";
		}
		String s = name + "(";
		for (UdfParam p : getParams()) {
			s += p.getName() + ",";
		}
		// Drops the trailing comma the loop leaves: parameters a and b give f(a,b, and then f(a,b
		// before the closing parenthesis.
		s = s.substring(0, s.length() - 1);
		return s + ")";
	}

	public void setDoc(String doc) {
		this.doc = doc;
	}

	public String getDoc() {
		return doc;
	}
	
	public String getDocument() {
		String s = SrvRes.getString("Function") + " : ";
		// Without a description the result is the label and signature only; otherwise a dashed
		// separator line and the description follow on new lines.
		if(ToolUtilities.isStringEmpty(getDesc())) {
			return s+toString(); 
		}else {
			return s+toString() + "\n--------------------------------------------------------\n"+getDesc();
		}
	}

}
