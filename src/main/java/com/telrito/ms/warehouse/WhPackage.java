/*
 * Serializable bean naming one warehouse package by name, version and description; each field
 * starts null and changes only through its setter, which checks nothing.
 */
package com.telrito.ms.warehouse;

import java.io.Serializable;

/**
 * A package of the service warehouse: its name, version and description.
 */
public class WhPackage implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;

	private String version;

	private String desc;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}
}
