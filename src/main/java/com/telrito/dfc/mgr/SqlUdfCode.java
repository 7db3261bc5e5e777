package com.telrito.dfc.mgr;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One implementation of a SQL user function: the code and the database types (DBType names) it
 * serves. Stored in a UdfMo as a JSON array.
 */
public class SqlUdfCode implements Serializable {
	private static final long serialVersionUID = 1L;

	List<String> dbTypes = new ArrayList<String>();
	String code;

	public List<String> getDbTypes() {
		return dbTypes;
	}

	public void setDbTypes(List<String> dbTypes) {
		this.dbTypes = dbTypes;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}
}
