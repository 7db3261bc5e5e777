package com.telrito.common.util;

/** Messages of the model server connection. */
public class MOMsgUtil {

	public static String getMessage(String key) {
		return SrvRes.getString(key);
	}
}
