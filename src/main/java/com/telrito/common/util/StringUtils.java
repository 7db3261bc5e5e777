package com.telrito.common.util;

/** Text helpers. */
public class StringUtils {

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	/** Splits on the plain text separator (empty parts kept). */
	public static String[] split(String s, String sep) {
		if (s == null)
			return new String[0];
		return ToolUtilities.getSplitedString(s, sep, false).toArray(new String[0]);
	}
}
