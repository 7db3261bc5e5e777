/*
 * Checked exception for a failed SQL statement; the statement and the cause's message fill the
 * template, and the statement is also kept for getSQL.
 */
package com.telrito.dfc.mgr.etl.Exception;

import com.telrito.common.Exception.ExtException;

/**
 * Sql执行失败
 */
public class SqlException extends ExtException {

    String sSQL = "";

    public SqlException(String sSQL, Exception exp) {
        super("SQL Error : @\nError : @", exp, new Object[] { sSQL, exp.getMessage() });
        this.sSQL = sSQL;
    }

    public String getSQL() {
        return sSQL;
    }
}
