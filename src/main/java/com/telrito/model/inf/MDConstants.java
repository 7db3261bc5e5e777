package com.telrito.model.inf;

/**
 * Constants of the model database.
 */
public class MDConstants {
	/** Prefix of every attribute column of a model table. */
	public static String columnPrefix = "c_";

	public static String getColumnPrefix() {
		return columnPrefix;
	}

	public static void setColumnPrefix(String prefix) {
		if (prefix != null) {
			columnPrefix = prefix;
		}
	}
}
