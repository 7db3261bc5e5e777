package com.telrito.common.dataprocess.intf;

import com.telrito.common.dataprocess.DataProcessException;
import com.telrito.common.dataprocess.meta.MetaColumn;

import java.util.List;

/**
 * A typed row stream written into a data set: set the cells of a row (positions from 1), add
 * it to the batch, execute the batch, commit.
 */
public interface DPOutputDataSet {
	List<MetaColumn> getMetaData();

	void setObject(int columnNo, Object value) throws DataProcessException;

	void setBytes(int columnNo, byte[] value) throws DataProcessException;

	void addBatch() throws DataProcessException;

	void executeBatch() throws DataProcessException;

	void commit() throws DataProcessException;

	void close() throws DataProcessException;
}
