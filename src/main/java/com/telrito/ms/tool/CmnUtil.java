package com.telrito.ms.tool;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Array;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collection;
import java.util.Map;

/**
 * Small self-contained helpers of the micro-service code.
 */
public class CmnUtil {

	public static boolean isStringEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	/** Null or empty; blank counts as empty only when trim is set. */
	public static boolean isStringEmpty(String s, boolean trim) {
		return s == null || (trim ? s.trim() : s).isEmpty();
	}

	/** Null equals null; otherwise equal text. */
	public static boolean isStringEqual(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	/** Null, blank text, or an empty collection, map or array. */
	public static boolean isObjectEmpty(Object o) {
		if (o == null)
			return true;
		if (o instanceof String)
			return isStringEmpty((String) o);
		if (o instanceof Collection)
			return ((Collection<?>) o).isEmpty();
		if (o instanceof Map)
			return ((Map<?, ?>) o).isEmpty();
		if (o.getClass().isArray())
			return Array.getLength(o) == 0;
		return false;
	}

	/** Size of a collection, map, array or text; 0 for null, 1 for anything else. */
	public static int getObjectSize(Object o) {
		if (o == null)
			return 0;
		if (o instanceof Collection)
			return ((Collection<?>) o).size();
		if (o instanceof Map)
			return ((Map<?, ?>) o).size();
		if (o.getClass().isArray())
			return Array.getLength(o);
		if (o instanceof CharSequence)
			return ((CharSequence) o).length();
		return 1;
	}

	public static <T> T assertNotNull(T o, String msg) {
		if (o == null)
			throw new IllegalArgumentException(msg);
		return o;
	}

	public static <T> T assertNotEmpty(T o, String msg) {
		if (isObjectEmpty(o))
			throw new IllegalArgumentException(msg);
		return o;
	}

	public static void assertTrue(boolean b, String msg) {
		if (!b)
			throw new IllegalArgumentException(msg);
	}

	public static void assertFalse(boolean b, String msg) {
		assertTrue(!b, msg);
	}

	/** Text of o, or def when o is null. */
	public static String getString(Object o, String def) {
		return o == null ? def : o.toString();
	}

	public static int getInteger(Object o, int def) {
		if (o instanceof Number)
			return ((Number) o).intValue();
		try {
			return o == null ? def : Integer.parseInt(o.toString().trim());
		} catch (NumberFormatException exp) {
			return def;
		}
	}

	public static long getLong(Object o, long def) {
		if (o instanceof Number)
			return ((Number) o).longValue();
		try {
			return o == null ? def : Long.parseLong(o.toString().trim());
		} catch (NumberFormatException exp) {
			return def;
		}
	}

	public static double getDouble(Object o, double def) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		try {
			return o == null ? def : Double.parseDouble(o.toString().trim());
		} catch (NumberFormatException exp) {
			return def;
		}
	}

	public static boolean getBoolean(Object o) {
		return getBoolean(o, false);
	}

	/** Boolean, or the text "true"/"false" (any case); def otherwise. */
	public static boolean getBoolean(Object o, boolean def) {
		if (o instanceof Boolean)
			return (Boolean) o;
		if (o == null)
			return def;
		String s = o.toString().trim();
		if ("true".equalsIgnoreCase(s))
			return true;
		if ("false".equalsIgnoreCase(s))
			return false;
		return def;
	}

	/**
	 * A ws URI from "host:port", "ws://host:port" or another scheme's address of the same host
	 * and port.
	 */
	public static URI buildWsUri(String uri) throws URISyntaxException {
		if (isStringEmpty(uri))
			throw new URISyntaxException("" + uri, "Empty address");
		String s = uri.trim();
		if (!s.contains("://"))
			s = "ws://" + s;
		URI u = new URI(s);
		if (u.getHost() == null)
			throw new URISyntaxException(uri, "No host in address");
		return new URI("ws", null, u.getHost(), u.getPort(), u.getPath(), null, null);
	}

	public static boolean isFileReadable(String path) {
		File fl = path == null ? null : new File(path);
		return fl != null && fl.isFile() && fl.canRead();
	}

	/** "label(name)", or the one that is not empty. */
	public static String getNameAndLabel(String name, String label) {
		if (isStringEmpty(label))
			return name;
		if (isStringEmpty(name) || name.equals(label))
			return label;
		return label + "(" + name + ")";
	}

	public static boolean isInheritFrom(Class<?> cls, Class<?> parent) {
		return cls != null && parent != null && parent.isAssignableFrom(cls);
	}

	public static boolean isInstanceOf(Object o, Class<?> cls) {
		return o != null && cls != null && cls.isInstance(o);
	}

	public static ClassLoader getSystemLoader() {
		return ClassLoader.getSystemClassLoader();
	}

	/** The stack of err (with its causes) as text. */
	public static String getExceptionStackMessage(Throwable err) {
		StringWriter sw = new StringWriter();
		err.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	/** Nulls first, then the natural order. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static int compareObject(Comparable a, Comparable b) {
		if (a == b)
			return 0;
		if (a == null)
			return -1;
		if (b == null)
			return 1;
		return a.compareTo(b);
	}

	public static void out(String msg) {
		System.out.println(msg);
	}
}
