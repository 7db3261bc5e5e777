/*
 * Concurrent map of SQL variables keyed by lower-cased prefixed name, so "@OrgId" and "@orgid"
 * share one entry.
 */
package com.telrito.dfc.mgr.sqlComponent;

import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("serial")
public class SqlVarMap extends ConcurrentHashMap<String, SqlVar> {

	public SqlVarMap() {
		super();
	}

	public SqlVarMap(SqlVarMap o) {
		super(o);
	}

	public void addVar(SqlVar var) {
		put(var.getName().toLowerCase(), var);
	}
}
