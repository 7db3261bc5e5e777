/*
 * Callback that receives a query result; BasicSqlCmpExecutor.queryView calls it while the
 * connection is still open.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.util.IResultset;

public interface ResultSetHandler {

    void handleResultSet(IResultset rs) throws Exception;
}
