/*
 * Static helpers that turn loosely typed input (text, numbers, collections, arrays, maps) into
 * checked values, so that missing or unparsable input gives the caller's default instead of an
 * exception. Other helpers build daemon thread pools. syncExecuteRunnable hands a task to such a
 * pool and blocks on a private monitor until the task signals that it ended or the time-out
 * passes. Failures are rethrown unchanged through an erased generic cast or wrapped in a
 * RuntimeException, and most wrappers here route their failures through these two methods. No
 * static state changes; the one shared value is the NULL_OBJECT marker, which isNULL recognises by
 * identity.
 */
package com.telrito.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Basic helpers shared by the server, the agents and the clients: empty checks, comparisons,
 * conversions, exceptions, serialization and process information.
 */
public class ToolBasic {

	/** Placeholder put in queues that need a non-null element. */
	public static final Object NULL_OBJECT = new Serializable() {
		private static final long serialVersionUID = 1L;

		// Gives the marker a readable name in log text instead of the anonymous class name.
		public String toString() {
			return "NULL_OBJECT";
		}
	};

	/**
	 * A task run in a pool by {@link #syncExecuteRunnable}; run() hands its outcome back through
	 * setResult/setError.
	 */
	public static abstract class SyncRunnable implements Runnable {
		/**
		 * Written by the task on a pool thread and read by the waiting caller only after it sees
		 * _done under the same monitor, which makes the value visible to that caller.
		 */
		private Object _result;
		private Throwable _error;
		/**
		 * Set true in the finally block of the pool wrapper, under the call's lock object, so the
		 * waiter learns the task ended whether it returned or threw.
		 */
		private volatile boolean _done;

		public void setResult(Object result) {
			_result = result;
		}

		public void setError(Throwable err) {
			_error = err;
		}

		public Object getResult() {
			return _result;
		}

		public Throwable getError() {
			return _error;
		}
	}

	/**
	 * Runs the task in the pool and waits for it at most the given seconds.
	 * @return what the task set as result
	 * @throws TimeoutException when the task did not finish in time; the task's own error otherwise
	 */
	public static Object syncExecuteRunnable(ThreadPoolExecutor pool, final SyncRunnable run, long timeoutSec) throws Exception {
		// A fresh monitor per call, so the notifyAll below wakes only this caller.
		final Object lock = new Object();
		// If the pool rejects the task, execute throws here before any waiting starts. A Throwable
		// escaping run() is stored as the error instead of reaching the pool thread.
		pool.execute(() -> {
			try {
				run.run();
			} catch (Throwable err) {
				run.setError(err);
			} finally {
				// Runs in finally so the flag is set and the waiter woken on both the normal and
				// the failing path.
				synchronized (lock) {
					run._done = true;
					lock.notifyAll();
				}
			}
		});
		// Example: timeoutSec 0 makes end equal to now, so unless the task has already finished,
		// the first pass finds rest <= 0 and throws at once.
		long end = System.currentTimeMillis() + timeoutSec * 1000;
		synchronized (lock) {
			// _done is checked under the lock before every wait, so a task that finished before
			// the caller got here is not missed, and a spurious wake-up just loops.
			while (!run._done) {
				long rest = end - System.currentTimeMillis();
				// Checked before waiting because wait(0) would block without limit. A timed-out
				// task is not cancelled and may still run to its end on the pool thread.
				if (rest <= 0)
					throw new TimeoutException("Time out after " + timeoutSec + " seconds");
				lock.wait(rest);
			}
		}
		// Covers both a Throwable that escaped run() and an error the task stored itself with
		// setError; it is rethrown as it is, checked or not.
		if (run.getError() != null)
			throwException(run.getError());
		return run.getResult();
	}

	// ---------------------------------------------------------------- empty / equal

	public static boolean isStringEmpty(String s) {
		// Blank text such as "  " counts as empty here; the two-argument form with false treats
		// only null and "" as empty.
		return s == null || s.trim().length() == 0;
	}

	/** @param blTrim false: only null and "" are empty */
	public static boolean isStringEmpty(String s, boolean blTrim) {
		if (s == null)
			return true;
		return blTrim ? s.trim().isEmpty() : s.isEmpty();
	}

	/** Empty: null, an empty/blank String, an empty collection, map or array. */
	public static boolean isObjectEmpty(Object o) {
		if (o == null)
			return true;
		// Only String goes through the trimming check; other CharSequences such as a StringBuilder
		// reach the final false.
		if (o instanceof String)
			return isStringEmpty((String) o);
		if (o instanceof Collection)
			return ((Collection<?>) o).isEmpty();
		if (o instanceof Map)
			return ((Map<?, ?>) o).isEmpty();
		// Array.getLength also handles primitive arrays, not just Object[].
		if (o.getClass().isArray())
			return Array.getLength(o) == 0;
		return false;
	}

	public static boolean isNULL(Object o) {
		// NULL_OBJECT is matched by identity, not by equals.
		return o == null || o == NULL_OBJECT;
	}

	public static boolean isStringEqual(String s1, String s2) {
		return isStringEqual(s1, s2, false);
	}

	/** null and "" are equal. */
	public static boolean isStringEqual(String s1, String s2, boolean blIgnoreCase) {
		// Uses the non-trimming check: null equals "", but "  " does not equal "".
		if (isStringEmpty(s1, false) && isStringEmpty(s2, false))
			return true;
		if (s1 == null || s2 == null)
			return false;
		return blIgnoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
	}

	/** Compares with null first. */
	public static int compareString(String s1, String s2) {
		return compareString(s1, s2, false);
	}

	public static int compareString(String s1, String s2, boolean blIgnoreCase) {
		// The identity check also makes two nulls equal, so the null-first rules below see at most
		// one null.
		if (s1 == s2)
			return 0;
		if (s1 == null)
			return -1;
		if (s2 == null)
			return 1;
		return blIgnoreCase ? s1.compareToIgnoreCase(s2) : s1.compareTo(s2);
	}

	// ---------------------------------------------------------------- conversions

	public static String getString(Object o, String sDefault) {
		return o == null ? sDefault : o.toString();
	}

	/** @param blEmptyAsNull true: an empty text also gives the default */
	public static String getString(Object o, String sDefault, boolean blEmptyAsNull) {
		if (o == null)
			return sDefault;
		String s = o.toString();
		return blEmptyAsNull && isStringEmpty(s) ? sDefault : s;
	}

	/**
	 * Overloads are chosen by static type: an argument typed String lands here, where blank text
	 * also gives the default, while an argument typed Object maps only null to the default.
	 */
	public static String getString(String s, String sDefault) {
		return isStringEmpty(s) ? sDefault : s;
	}

	public static boolean getBoolean(String s, boolean blDefault) {
		if (isStringEmpty(s))
			return blDefault;
		s = s.trim();
		// Matched in any case after trimming: true/yes/y/1 and false/no/n/0; any other text, such
		// as "maybe", returns the default.
		if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1") || s.equalsIgnoreCase("y"))
			return true;
		if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equals("0") || s.equalsIgnoreCase("n"))
			return false;
		return blDefault;
	}

	public static int getInteger(String s, int iDefault) {
		if (isStringEmpty(s))
			return iDefault;
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			// Falls back to parsing a double and truncating it, so "3.7" gives 3 and "1e3" gives
			// 1000; the cast saturates, so "1e10" gives Integer.MAX_VALUE.
			try {
				return (int) Double.parseDouble(s.trim());
			} catch (NumberFormatException e2) {
				return iDefault;
			}
		}
	}

	public static long getLong(String s, long lDefault) {
		if (isStringEmpty(s))
			return lDefault;
		try {
			return Long.parseLong(s.trim());
		} catch (NumberFormatException e) {
			try {
				// Same fallback as getInteger: "2.9" gives 2, and doubles out of range saturate at
				// the long limits.
				return (long) Double.parseDouble(s.trim());
			} catch (NumberFormatException e2) {
				return lDefault;
			}
		}
	}

	public static double getDouble(String s, double dDefault) {
		if (isStringEmpty(s))
			return dDefault;
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException e) {
			return dDefault;
		}
	}

	public static int getInteger(String s) {
		return getInteger(s, 0);
	}

	public static int getInteger(Object o) {
		return getInteger(o, 0);
	}

	public static int getInteger(Object o, int iDefault) {
		// Numbers convert by intValue, which drops fractions and keeps only the low 32 bits of a
		// long; anything else is parsed from its toString text.
		if (o instanceof Number)
			return ((Number) o).intValue();
		return o == null ? iDefault : getInteger(o.toString(), iDefault);
	}

	public static long getLong(String s) {
		return getLong(s, 0L);
	}

	public static long getLong(Object o) {
		return getLong(o, 0L);
	}

	public static long getLong(Object o, long lDefault) {
		if (o instanceof Number)
			return ((Number) o).longValue();
		return o == null ? lDefault : getLong(o.toString(), lDefault);
	}

	public static short getShort(String s) {
		// The int is narrowed without a range check: 70000 becomes 4464.
		return (short) getInteger(s, 0);
	}

	public static float getFloat(String s) {
		return (float) getDouble(s, 0);
	}

	public static double getDouble(String s) {
		return getDouble(s, 0);
	}

	public static double getDouble(Object o) {
		return getDouble(o, 0);
	}

	public static double getDouble(Object o, double dDefault) {
		if (o instanceof Number)
			return ((Number) o).doubleValue();
		return o == null ? dDefault : getDouble(o.toString(), dDefault);
	}

	public static boolean getBoolean(String s) {
		return getBoolean(s, false);
	}

	public static boolean getBoolean(Object o) {
		return getBoolean(o, false);
	}

	public static boolean getBoolean(Object o, boolean blDefault) {
		if (o instanceof Boolean)
			return (Boolean) o;
		// A number is true when its int value is non-zero, so 0.5 truncates to 0 and gives false.
		if (o instanceof Number)
			return ((Number) o).intValue() != 0;
		return o == null ? blDefault : getBoolean(o.toString(), blDefault);
	}

	/** Replaces every occurrence of the plain text sFrom (no regular expression). */
	public static String replaceAll(String s, String sFrom, String sTo) {
		// An empty sFrom returns s untouched, because String.replace with an empty target would
		// insert sTo between every character; a null sTo deletes the matches.
		if (s == null || isStringEmpty(sFrom, false))
			return s;
		return s.replace(sFrom, sTo == null ? "" : sTo);
	}

	public static String textWin2Unix(String s) {
		return s == null ? null : s.replace("\r\n", "\n");
	}

	public static String textMac2Unix(String s) {
		// CRLF pairs are collapsed first, so each becomes one newline instead of two.
		return s == null ? null : textWin2Unix(s).replace('\r', '\n');
	}

	/** Number of elements of a collection/map/array, length of a text, 0 for null, else 1. */
	public static int getObjectSize(Object o) {
		if (o == null)
			return 0;
		if (o instanceof Collection)
			return ((Collection<?>) o).size();
		if (o instanceof Map)
			return ((Map<?, ?>) o).size();
		// Text counts its characters; any other single object counts as 1.
		if (o instanceof CharSequence)
			return ((CharSequence) o).length();
		if (o.getClass().isArray())
			return Array.getLength(o);
		return 1;
	}

	/** A new list of the items (typed as the caller needs). */
	@SuppressWarnings("unchecked")
	public static <T> List<T> newArrayList(Object... items) {
		List<T> lst = new ArrayList<T>();
		if (items != null)
			for (Object t : items)
				lst.add((T) t);
		return lst;
	}

	/**
	 * Joins the given items into one list; an item that is a collection or array adds its elements,
	 * a null item (no list) adds nothing.
	 * @param blDistinct drop repeated elements
	 * @param blIgnoreNull drop null elements of the collections and arrays
	 */
	@SuppressWarnings("unchecked")
	public static <T> List<T> combine2List(boolean blDistinct, boolean blIgnoreNull, Object... items) {
		// LinkedHashSet drops repeats but keeps first-seen order. Example: distinct and
		// ignore-null with the items [a, null, b], "a", {c} give [a, b, c].
		Collection<Object> c = blDistinct ? new LinkedHashSet<Object>() : new ArrayList<Object>();
		if (items != null) {
			for (Object o : items) {
				// Only collections and Object arrays are expanded; a primitive array, a Map or any
				// other object is added as one element.
				if (o instanceof Collection) {
					for (Object e : (Collection<?>) o)
						if (e != null || !blIgnoreNull)
							c.add(e);
				} else if (o instanceof Object[]) {
					for (Object e : (Object[]) o)
						if (e != null || !blIgnoreNull)
							c.add(e);
				} else if (o != null) {
					// A top-level null item is skipped whatever blIgnoreNull says; that flag
					// filters only elements inside the collections and arrays.
					c.add(o);
				}
			}
		}
		// Copied into a new ArrayList, so the caller gets a List even when a set was used for
		// distinct.
		return new ArrayList<T>((Collection<T>) c);
	}

	public static String fileSize2String(long size) {
		if (size < 1024)
			return size + "B";
		// Example: 1536 gives "1.5K". String.format uses the default locale, so the decimal mark
		// may be a comma.
		if (size < 1024L * 1024)
			return String.format("%.1fK", size / 1024.0);
		if (size < 1024L * 1024 * 1024)
			return String.format("%.1fM", size / 1024.0 / 1024);
		return String.format("%.2fG", size / 1024.0 / 1024 / 1024);
	}

	public static String getPureFileName(String sPath) {
		if (sPath == null)
			return null;
		// Takes whichever separator comes last, so both kinds of path work: "a/b\c.txt" gives
		// "c.txt".
		int i = Math.max(sPath.lastIndexOf('/'), sPath.lastIndexOf('\\'));
		return i >= 0 ? sPath.substring(i + 1) : sPath;
	}

	/** Adds to dst the elements of src it does not hold yet. */
	public static <T> Collection<T> combineList(Collection<T> dst, Collection<? extends T> src) {
		// dst must not be null. Repeats inside src are skipped as well, because each added element
		// is seen by the next contains check.
		if (src != null)
			for (T t : src)
				if (!dst.contains(t))
					dst.add(t);
		return dst;
	}

	/** A pool of iSize threads whose idle threads end after iKeepAliveSec. */
	public static ThreadPoolExecutor newNormalThreadpool(int iSize, final String sName, int iKeepAliveSec) {
		final AtomicInteger n = new AtomicInteger();
		// Core and maximum size are both iSize and the queue is unbounded, so the pool never runs
		// more than iSize threads and extra tasks wait in the queue; ThreadPoolExecutor rejects an
		// iSize below 1.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(iSize, iSize, iKeepAliveSec, TimeUnit.SECONDS,
				new LinkedBlockingQueue<Runnable>(), new ThreadFactory() {
					public Thread newThread(Runnable r) {
						// Threads are named sName-1, sName-2 and on over the pool's life; being
						// daemons, they do not keep the JVM alive.
						Thread t = new Thread(r, sName + "-" + n.incrementAndGet());
						t.setDaemon(true);
						return t;
					}
				});
		// Lets even core threads end when idle, so an unused pool holds no threads;
		// ThreadPoolExecutor rejects this with a keep-alive of 0.
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}

	/** A pool of iSize threads on the given queue; idle threads end after lKeepAliveSec. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static ThreadPoolExecutor newNormalThreadpool(java.util.concurrent.BlockingQueue<? extends Runnable> queue, int iSize,
			final String sName, long lKeepAliveSec) {
		final AtomicInteger n = new AtomicInteger();
		// The raw cast lets a queue typed for a Runnable subtype serve as the work queue; the pool
		// puts the Runnables given to execute into it.
		ThreadPoolExecutor pool = new ThreadPoolExecutor(iSize, iSize, lKeepAliveSec, TimeUnit.SECONDS, (java.util.concurrent.BlockingQueue) queue,
				r -> {
					Thread t = new Thread(r, sName + "-" + n.incrementAndGet());
					t.setDaemon(true);
					return t;
				});
		pool.allowCoreThreadTimeOut(true);
		return pool;
	}

	// ---------------------------------------------------------------- exceptions

	/** Throws the Throwable as it is (checked ones too) without declaring it. */
	public static <T> T throwException(Throwable err) {
		// E is bound to RuntimeException, so the compiler asks for no throws clause; the cast to E
		// is erased at run time, so the original Throwable propagates, checked or not. The return
		// type lets callers write return throwException(e).
		ToolBasic.<RuntimeException>sneaky(err);
		return null;
	}

	@SuppressWarnings("unchecked")
	private static <E extends Throwable> void sneaky(Throwable err) throws E {
		throw (E) err;
	}

	/** Throws a RuntimeException as it is, wraps any other Throwable in one. */
	public static <T> T throwRuntimeException(Throwable err) {
		if (err instanceof RuntimeException)
			throw (RuntimeException) err;
		if (err instanceof Error)
			throw (Error) err;
		// A null err also ends here, as a RuntimeException with the message "null" and no cause.
		throw new RuntimeException(err == null ? "null" : err.getMessage(), err);
	}

	/** The first exception of the given type in the cause chain, or null. */
	public static Throwable getCauseExcpetion(Throwable err, Class<? extends Throwable> clz) {
		while (err != null) {
			if (clz.isInstance(err))
				return err;
			Throwable c = err.getCause();
			// Stops on an exception whose getCause returns itself, which would otherwise loop
			// forever.
			if (c == err)
				break;
			err = c;
		}
		return null;
	}

	public static boolean isCausedBy(Throwable err, Class<? extends Throwable> clz) {
		return getCauseExcpetion(err, clz) != null;
	}

	public static String getExceptionStatck(Throwable err) {
		return getExceptionStatck(err, true);
	}

	/** @param blWithCause false: only the exception itself, not its causes */
	public static String getExceptionStatck(Throwable err, boolean blWithCause) {
		if (err == null)
			return "";
		StringBuilder sb = new StringBuilder();
		Throwable t = err;
		while (t != null) {
			if (t != err)
				sb.append("Caused by: ");
			sb.append(t).append('\n');
			for (StackTraceElement e : t.getStackTrace())
				sb.append("\tat ").append(e).append('\n');
			// Same self-cause guard as above; with blWithCause false only the first exception and
			// its frames are printed.
			if (!blWithCause || t.getCause() == t)
				break;
			t = t.getCause();
		}
		return sb.toString();
	}

	public static boolean isObjectSerializable(Object o) {
		try {
			// Serializes the whole object graph into memory; any failure, such as a field that is
			// not serializable, gives false.
			serialize(o);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static byte[] serialize(Object o) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		// Closing the stream in try-with-resources flushes its buffered block data before the
		// bytes are taken.
		try (ObjectOutputStream out = new ObjectOutputStream(bo)) {
			out.writeObject(o);
		}
		return bo.toByteArray();
	}

	public static Object unserialize(byte[] bt) throws IOException, ClassNotFoundException {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bt))) {
			return in.readObject();
		}
	}

	public static void assertNotNull(Object o, String sMsg) {
		if (o == null)
			throw new NullPointerException(sMsg);
	}

	public static boolean isValidClassName(String s) {
		if (isStringEmpty(s))
			return false;
		// Splitting with -1 keeps empty trailing parts, so "a." and "a..b" fail the empty-part
		// check.
		for (String part : s.split("\\.", -1)) {
			if (part.isEmpty() || !Character.isJavaIdentifierStart(part.charAt(0)))
				return false;
			for (int i = 1; i < part.length(); i++)
				if (!Character.isJavaIdentifierPart(part.charAt(i)))
					return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- text of objects for logs

	public static String logString(Object o, boolean blEnter) {
		return logString(o, -1, blEnter);
	}

	/** Readable text of collections, maps and arrays; at most iMax elements when iMax &gt; 0. */
	public static String logString(Object o, int iMax, boolean blEnter) {
		if (o == null)
			return "null";
		Iterator<?> it;
		// Maps list their entries; primitive arrays and all other objects go to toString.
		if (o instanceof Map)
			it = ((Map<?, ?>) o).entrySet().iterator();
		else if (o instanceof Collection)
			it = ((Collection<?>) o).iterator();
		else if (o instanceof Object[])
			it = java.util.Arrays.asList((Object[]) o).iterator();
		else
			return o.toString();
		StringBuilder sb = new StringBuilder("[");
		int n = 0;
		while (it.hasNext()) {
			Object e = it.next();
			// The "..." marker appears only when a further element exists past iMax. Example: [a,
			// b, c] with iMax 2 and blEnter false gives "[a, b, ...]".
			if (iMax > 0 && n >= iMax) {
				sb.append(blEnter ? "\n" : ", ").append("...");
				break;
			}
			// With blEnter each element gets its own line and the closing bracket follows on a new
			// line, so [a] gives "[\na\n]"; an empty collection gives "[]".
			if (n > 0)
				sb.append(blEnter ? "\n" : ", ");
			else if (blEnter)
				sb.append('\n');
			sb.append(e);
			n++;
		}
		return sb.append(blEnter && n > 0 ? "\n]" : "]").toString();
	}

	public static String listToLog(Collection<?> c, boolean blEnter) {
		return logString(c, blEnter);
	}

	public static String arrayToLog(Object[] arr) {
		return arrayToLog(arr, false);
	}

	public static String arrayToLog(Object[] arr, boolean blEnter) {
		return logString(arr, blEnter);
	}

	public static String mapToLog(Map<?, ?> map) {
		return logString(map, true);
	}

	public static String mapToLog(Map<?, ?> map, boolean blEnter) {
		return logString(map, blEnter);
	}

	private static Field findField(Class<?> clz, String name) {
		// Walks up the superclasses so inherited private fields are found; setAccessible lifts the
		// access check.
		for (Class<?> c = clz; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// next
			}
		}
		throw new IllegalArgumentException("No field " + name + " in " + clz.getName());
	}

	/** Reads a (private) field; obj may be a Class for a static field. */
	public static Object getFieldValue(Object obj, String name) {
		Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
		try {
			// A Class argument means a static field of that class, read with a null target, so
			// fields of the Class object itself cannot be read this way.
			return findField(c, name).get(obj instanceof Class ? null : obj);
		} catch (IllegalAccessException e) {
			return throwRuntimeException(e);
		}
	}

	public static void setFieldValue(Object obj, String name, Object value) {
		Class<?> c = obj instanceof Class ? (Class<?>) obj : obj.getClass();
		try {
			findField(c, name).set(obj instanceof Class ? null : obj, value);
		} catch (IllegalAccessException e) {
			throwRuntimeException(e);
		}
	}

	// ---------------------------------------------------------------- bytes

	public static byte[] long2Bytes(long v) {
		byte[] b = new byte[8];
		for (int i = 7; i >= 0; i--) {
			// Big-endian, with the lowest byte last. Example: 258 gives 0,0,0,0,0,0,1,2.
			b[i] = (byte) v;
			v >>>= 8;
		}
		return b;
	}

	public static long bytes2Long(byte[] b) {
		long v = 0;
		if (b != null)
			for (byte x : b)
				v = (v << 8) | (x & 0xff);
		return v;
	}

	public static String toBase64(byte[] b) {
		return Base64.getEncoder().encodeToString(b);
	}

	public static byte[] fromBase64_byte(String s) {
		return Base64.getDecoder().decode(s);
	}

	public static String allocUuidHex() {
		// Dropping the dashes leaves 32 hex characters.
		return java.util.UUID.randomUUID().toString().replace("-", "");
	}

	// ---------------------------------------------------------------- runtime

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The InterruptedException arrives as the cause of a RuntimeException.
			throwRuntimeException(e);
		}
	}

	public static boolean tryLock(ReentrantLock lock, long ms) {
		try {
			// An interrupt while waiting is rethrown inside a RuntimeException instead of
			// returning false.
			return lock.tryLock(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			return throwRuntimeException(e);
		}
	}

	public static <T> T newObject(Class<T> clz) {
		try {
			// Needs a no-argument constructor; any reflective failure, including an exception
			// thrown by the constructor, comes back as a RuntimeException.
			return clz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			return throwRuntimeException(e);
		}
	}

	public static ClassLoader getClassLoader() {
		ClassLoader cl = Thread.currentThread().getContextClassLoader();
		// Prefers the thread's context loader and falls back to this class's loader when none is
		// set.
		return cl != null ? cl : ToolBasic.class.getClassLoader();
	}

	public static byte[] readResourceFile(String sPath) {
		// ClassLoader resource names take no leading slash, so one is stripped; a missing resource
		// returns null rather than throwing.
		try (InputStream in = getClassLoader().getResourceAsStream(sPath.startsWith("/") ? sPath.substring(1) : sPath)) {
			if (in == null)
				return null;
			return in.readAllBytes();
		} catch (IOException e) {
			return throwRuntimeException(e);
		}
	}

	public static String getCurrentDirectory() {
		return new File(System.getProperty("user.dir")).getAbsolutePath();
	}

	public static String getJdkHome() {
		return System.getProperty("java.home");
	}

	public static String getProcessID() {
		return String.valueOf(ProcessHandle.current().pid());
	}

	public static long getProcessStartTime() {
		return ManagementFactory.getRuntimeMXBean().getStartTime();
	}

	public static int getThreadCount() {
		return Thread.activeCount();
	}

	public static long getMemoryUsed() {
		Runtime r = Runtime.getRuntime();
		// Heap in use now: the allocated heap minus its free part, not measured against the
		// maximum that getMemoryMax reports.
		return r.totalMemory() - r.freeMemory();
	}

	public static long getMemoryMax() {
		return Runtime.getRuntime().maxMemory();
	}

	/** CPU and memory load of this machine and this process. */
	public static CpuAndMem getCpuAndMem() {
		CpuAndMem cm = new CpuAndMem();
		OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
		// Load figures come only from the com.sun subtype of the bean; otherwise the CpuAndMem is
		// returned with its default values.
		if (os instanceof com.sun.management.OperatingSystemMXBean) {
			com.sun.management.OperatingSystemMXBean sos = (com.sun.management.OperatingSystemMXBean) os;
			// getCpuLoad and getProcessCpuLoad return a negative value when no reading is
			// available; that value is clamped to 0.
			cm.sysCpu = Math.max(0, sos.getCpuLoad());
			cm.procCpu = Math.max(0, sos.getProcessCpuLoad());
			cm.totalSysMem = sos.getTotalMemorySize();
			cm.freeSysMem = sos.getFreeMemorySize();
		}
		return cm;
	}

	/**
	 * Load on an exponential curve over a percentage v (0..100): 0 up to min, then
	 * max * ((v-min)/(100-min))^exp, so 100 percent gives max.
	 */
	public static double calExpPercent(double v, int min, int max, double exp) {
		// Example: v 75, min 50, max 10, exp 2 gives 10 * (25/50)^2 = 2.5. A min of 100 or more
		// would leave no range to divide by, so it returns 0.
		if (v <= min || min >= 100)
			return 0;
		return max * Math.pow((v - min) / (100.0 - min), exp);
	}

	public static boolean isLocalHost(String host) {
		if (isStringEmpty(host))
			return false;
		try {
			// Resolving the name may need a DNS lookup; an unknown host is an IOException and
			// gives false.
			return isLocalHost(InetAddress.getByName(host));
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isLocalHost(InetAddress addr) {
		if (addr == null)
			return false;
		if (addr.isAnyLocalAddress() || addr.isLoopbackAddress())
			return true;
		try {
			// Any other address counts as local only when a network interface of this machine
			// carries it.
			return NetworkInterface.getByInetAddress(addr) != null;
		} catch (IOException e) {
			return false;
		}
	}

	public static boolean isPortAvailable(int port) {
		// Binds the port and closes it at once, so the answer may change right afterwards; port 0
		// asks for any free port.
		try (ServerSocket s = new ServerSocket(port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}
}
