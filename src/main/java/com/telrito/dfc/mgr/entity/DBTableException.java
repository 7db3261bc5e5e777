/*
 * Checked exception for column-conversion failures; the two-argument form keeps the underlying
 * parse error.
 */
package com.telrito.dfc.mgr.entity;

public class DBTableException extends Exception {

    public DBTableException() {
        super();
    }

    public DBTableException(String message) {
        super(message);
    }

    public DBTableException(String message, Throwable cause) {
        super(message, cause);
    }
}
