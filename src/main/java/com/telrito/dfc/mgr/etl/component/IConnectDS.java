/*
 * IConnectDB subclass that keeps the data source it was built from, so getDS can return it.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.util.IConnectDB;
import com.project.gui.common.DBDataSourceIntf;

public class IConnectDS extends IConnectDB {

    DBDataSourceIntf _ds = null;

    public IConnectDS(DBDataSourceIntf ds) {
        super(ds);
        _ds = ds;
    }

    public DBDataSourceIntf getDS() {
        return _ds;
    }
}
