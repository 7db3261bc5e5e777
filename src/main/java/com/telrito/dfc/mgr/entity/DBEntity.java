/*
 * Holds the description of one database table or view: schema, table name, data source name,
 * entity class name, a multiset flag, a partition clause and the column list. Plain getters and
 * setters share these fields. getPrimaryKey derives the key from the columns, clone makes a copy
 * with cloned columns, and toString gives the qualified name.
 */
package com.telrito.dfc.mgr.entity;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;

//代表一个实体模型对象，可以是表和视图等
public class DBEntity extends MdaEntity {
	private static final long serialVersionUID = 4415793185662769752L;
	public DBEntity() {
	}

	String _schema = null;
	String _table = null;

	String _ds = null;
	/**
	 * Defaults to the simple class name of BasicDBEntity, so an entity built without
	 * setEntityClass still names that class.
	 */
	String _entityClass = BasicDBEntity.class.getSimpleName();
	boolean _isTDMultiSet = false;
	String _partition = null;

	List<ManagedData> _lstColums = null;

	public String getSchema() {
		return _schema;
	}

	public void setSchema(String schema) {
		_schema = schema;
	}

	public String getTable() {
		return _table;
	}

	public void setTable(String table) {
		_table = table;
	}

	public String getDs() {
		return _ds;
	}

	public void setDs(String ds) {
		_ds = ds;
	}

	public String getEntityClass() {
		return _entityClass;
	}

	public void setEntityClass(String entityClass) {
		_entityClass = entityClass;
	}


	public boolean isTDMultiSet() {
		return _isTDMultiSet;
	}

	public void setTDMultiSet(boolean isMultiSet) {
		_isTDMultiSet = isMultiSet;
	}

	public String getPartition() {
		return _partition;
	}

	public void setPartition(String partition) {
		_partition = partition;
	}

	public List<ManagedData> getColumns() {
		return _lstColums;
	}

	public Set<String> getPrimaryKey() {
		// A TreeSet returns the key names sorted alphabetically and without duplicates, not in
		// column order. An empty or null column list yields an empty set.
		Set<String> setKey = new TreeSet<String>();
		List<ManagedData> lstCols = getColumns();
		if (ToolUtilities.isCollectionEmpty(lstCols)) {
			return setKey;
		}

		for (ManagedData col : lstCols) {
			if (BasicDBEntity.isPrimaryKey(col)) {
				setKey.add(BasicDBEntity.getColName(col));
			}
		}
		return setKey;
	}

	public void setColumns(List<ManagedData> lstColumns) {
		_lstColums = lstColumns;
	}

	public Object clone() {
		DBEntity o = new DBEntity();
		o._ds = this._ds;
		o._entityClass = this._entityClass;
		o._isTDMultiSet = this._isTDMultiSet;
		// The column list is rebuilt with each column cloned, so editing the copy's columns leaves
		// this entity's columns unchanged.
		o._lstColums = new ArrayList<ManagedData>();
		for (ManagedData col : this._lstColums) {
			o._lstColums.add((ManagedData) col.clone());
		}
		o._partition = this._partition;
		o._schema = this._schema;
		o._table = this._table;
		return o;
	}

	public String toString() {
		// Schema "DW" and table "ORDERS" give "DW.ORDERS"; an empty schema gives "ORDERS".
		return (ToolUtilities.isStringEmpty(getSchema()) ? "" : (getSchema() + "."))
				+ (getTable() == null ? "" : getTable());
	}


}
