/*
 * Extractor DPI contract; FlowHandlerForT sets its datasource from the context's main one.
 */
package com.telrito.dfc.mgr.etl;

import modeldef.com.telrito.dfc.physical.DBDatasource;

/**
 * extractor interface。
 * 
 */
public interface ExtractorIntf extends TEtl {

	public void setDatasource(DBDatasource datasource);

	public DBDatasource getDatasource();
}
