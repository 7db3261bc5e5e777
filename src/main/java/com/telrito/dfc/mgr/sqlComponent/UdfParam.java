/*
 * Describes one parameter of a user-defined function: its name, the full class name of its data
 * type, and an optional description. toString shows the name with the type's simple name. toJson
 * packs the three fields under short keys.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.util.javac.LvJavac;

import java.io.Serializable;

import net.sf.json.JSONObject;

/**
 * 函数参数定义
 */
public class UdfParam implements Serializable {
	/**
	 * 序列号
	 */
	private static final long serialVersionUID = 3436410937824116044L;

	public UdfParam(String name, String type) {
		// The description is left null.
		this(name, type, null);
	}

	public UdfParam(String name, String type, String desc) {
		this.name = name;
		this.dType = type;
		this.desc = desc;
	}

	/**
	 * 参数名称
	 */
	public String name;
	/**
	 * 参数数据类型的完整类名 <br>
	 * 如 java.lang.String /java.lang.Integer / java.util.Date
	 */
	public String dType;
	/**
	 * 描述
	 */
	public String desc;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDType() {
		return dType;
	}

	public void setDType(String fullClass) {
		this.dType = fullClass;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	@Override
	public String toString() {
		// Example: a "date" parameter of type java.util.Date shows as "date - " followed by the
		// simple name that LvJavac gives for that class.
		return getName() + " - " + LvJavac.getSimpleName(getDType());
	}

	@SuppressWarnings("unchecked")
	public JSONObject toJson() {
		JSONObject jO = new JSONObject();
		// Name, type class and description go under the keys "nm", "dt" and "dc"; anything that
		// reads this JSON must use the same keys.
		jO.put("nm", getName());
		jO.put("dt", getDType());
		jO.put("dc", getDesc());
		return jO;
	}
}
