package com.telrito.common.dataprocess.intf;

import com.telrito.common.dataprocess.DataProcessException;

/**
 * A row stream read from a data set; cells are read by column name (any case).
 */
public interface DPInputDataSet {
	boolean next() throws DataProcessException;

	Object getObject(String columnName) throws DataProcessException;

	String getString(String columnName) throws DataProcessException;

	void close() throws DataProcessException;
}
