/*
 * Holds one data set column. Its name and SysDefColumnType are fixed at construction, while the
 * SQL default text and whether empty values are allowed can change afterwards. toString joins name
 * and type with a colon, for example "AGE:INTEGER" for an INTEGER column named AGE.
 */
package com.telrito.common.dataprocess.meta;

import java.io.Serializable;

/**
 * One column of a data set.
 */
public class MetaColumn implements Serializable {
	private static final long serialVersionUID = -1503329436604377816L;

	private final SysDefColumnType type;
	private final String columnName;
	private String defaultValue = null;
	/**
	 * A new column allows empty values until setCanBeEmpty(false) is called.
	 */
	private boolean canBeEmpty = true;

	public MetaColumn(SysDefColumnType type, String columnName) {
		this.type = type;
		this.columnName = columnName;
	}

	public SysDefColumnType getType() {
		return type;
	}

	public String getColumnName() {
		return columnName;
	}

	/** SQL text of the column default, null for none. */
	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isCanBeEmpty() {
		return canBeEmpty;
	}

	public void setCanBeEmpty(boolean canBeEmpty) {
		this.canBeEmpty = canBeEmpty;
	}

	@Override
	public String toString() {
		return columnName + ":" + type;
	}
}
