/*
 * Does the same UUID-to-name rewrite, but its deparser also receives the context's variable value
 * map.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.dsl.sql.Configuration;

public class SqlVisitor_Uuid2SQL extends SqlVisitor_Uuid2Name {
	@Override
	public SqlDeparser createDeparser(SqlScanner scnn, Configuration conf) {
		return new SqlDeparser(conf,scnn.getContext().getVariableValueMap());
	}
}
