package com.telrito.common.util;

/** The database kinds the SQL component knows. */
public enum DBType {
	DB2, Derby, H2, Hive, MaxCompute2, MySQL, Oracle, PostgreSQL, SQLServer, TeraData;

	public String getTypeName() {
		return name();
	}

	/** The type of the name (case ignored), null if unknown. */
	public static DBType getTypeByName(String name) {
		for (DBType t : values())
			if (t.name().equalsIgnoreCase(name == null ? "" : name.trim()))
				return t;
		return null;
	}
}
