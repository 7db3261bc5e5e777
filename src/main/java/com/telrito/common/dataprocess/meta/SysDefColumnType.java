package com.telrito.common.dataprocess.meta;

import java.sql.Types;

/**
 * Column types of the data sets, with their codes (the "dataType" of component streams) and the
 * SQL type they are created with.
 */
public enum SysDefColumnType {
	STRING(1, Types.VARCHAR, "VARCHAR(4000)"),
	NUMBER(2, Types.NUMERIC, "NUMERIC(38,10)"),
	INTEGER(3, Types.INTEGER, "INTEGER"),
	LONG(4, Types.BIGINT, "NUMERIC(19)"),
	DATE(5, Types.DATE, "DATE"),
	TIMESTAMP(6, Types.TIMESTAMP, "TIMESTAMP"),
	RAW(7, Types.BLOB, "BLOB");

	private final int defType;
	private final int sqlType;
	private final String sqlDefine;

	SysDefColumnType(int defType, int sqlType, String sqlDefine) {
		this.defType = defType;
		this.sqlType = sqlType;
		this.sqlDefine = sqlDefine;
	}

	public int getDefType() {
		return defType;
	}

	public int getSqlType() {
		return sqlType;
	}

	/** Column type used in CREATE TABLE. */
	public String getSqlDefine() {
		return sqlDefine;
	}

	/** The type of a code; an unknown code throws IllegalArgumentException. */
	public static SysDefColumnType valueof(int defType) {
		for (SysDefColumnType t : values()) {
			if (t.defType == defType)
				return t;
		}
		throw new IllegalArgumentException("Unknown column type : " + defType);
	}
}
