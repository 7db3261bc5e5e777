package com.telrito.common.util;

import java.io.Closeable;
import java.io.IOException;

/** Small text helpers. */
public class Utils {

	/** The pattern with each "{}" replaced by the next argument. */
	public static String format(String pattern, Object... args) {
		StringBuilder sb = new StringBuilder();
		int a = 0, i = 0;
		while (i < pattern.length()) {
			if (pattern.startsWith("{}", i) && args != null && a < args.length) {
				sb.append(args[a++]);
				i += 2;
			} else {
				sb.append(pattern.charAt(i++));
			}
		}
		return sb.toString();
	}

	public static boolean isBlank(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** Both null, or equal. */
	public static boolean checkEquals(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isIn(String s, String[] arr) {
		if (arr != null)
			for (String e : arr)
				if (checkEquals(s, e))
					return true;
		return false;
	}

	/** Removes the rows whose cells are all null or blank. */
	public static void filterBlank(java.util.List<? extends java.util.Collection<?>> rows) {
		if (rows != null)
			rows.removeIf(r -> r == null || r.stream().allMatch(c -> c == null || c.toString().trim().isEmpty()));
	}

	public static void close(Closeable c) {
		if (c != null)
			try {
				c.close();
			} catch (IOException e) {
				// ignore
			}
	}
}
