package com.telrito.common.util.javac;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The class loader of compiled and plugin code: classes given as bytes ({@link #addClassByte}),
 * jars and class folders ({@link #addFilePath}, {@link #addFolder}). It asks its basic loader
 * first; the basic loader can be replaced ({@link #replaceBasic}). It also keeps the runtime
 * context (RC) map of each thread, which compiled code reads.
 */
public class LvClassLoader extends URLClassLoader {
	private static final ThreadLocal<Map<String, Object>> _threadRC = new ThreadLocal<>();

	private volatile ClassLoader _basic;
	private final Map<String, byte[]> _classBytes = new ConcurrentHashMap<>();
	private volatile long _tag = -1;

	public LvClassLoader() {
		this(LvClassLoader.class.getClassLoader());
	}

	public LvClassLoader(ClassLoader basic) {
		super(new URL[0], null);
		_basic = basic != null ? basic : ClassLoader.getSystemClassLoader();
	}

	// ---------------------------------------------------------------- thread runtime context

	/** The runtime context of the current thread (made empty on first use). */
	public static Map<String, Object> getRC() {
		Map<String, Object> rc = _threadRC.get();
		if (rc == null) {
			rc = new HashMap<>();
			_threadRC.set(rc);
		}
		return rc;
	}

	public static void setCurrentThreadRC(Map<String, Object> rc) {
		_threadRC.set(rc);
	}

	public static void clearThreadRC() {
		_threadRC.remove();
	}

	public static Object getRcParam(String key) {
		return getRC().get(key);
	}

	public static void setRcParam(String key, Object value) {
		getRC().put(key, value);
	}

	public static void deleteRcParam(String key) {
		getRC().remove(key);
	}

	// ---------------------------------------------------------------- content

	public void addClassByte(String className, byte[] bytes) {
		_classBytes.put(className, bytes);
	}

	/** A jar, or a class folder. */
	public void addFilePath(String path) {
		try {
			addURL(new File(path).toURI().toURL());
		} catch (MalformedURLException err) {
			throw new IllegalArgumentException(path, err);
		}
	}

	/** Every jar in the folder. */
	public void addFolder(String folder) {
		File[] files = new File(folder).listFiles();
		if (files != null)
			for (File f : files)
				if (f.isFile() && f.getName().toLowerCase().endsWith(".jar"))
					addFilePath(f.getAbsolutePath());
	}

	public long getTag() {
		return _tag;
	}

	public LvClassLoader setTag(long tag) {
		_tag = tag;
		return this;
	}

	/** Asks {@code basic} first from now on; returns this loader. */
	public LvClassLoader replaceBasic(LvClassLoader basic) {
		_basic = basic;
		return this;
	}

	/** Drops the classes given as bytes and closes the jars. */
	public void destroy() {
		_classBytes.clear();
		try {
			close();
		} catch (IOException err) {
			// already closed
		}
	}

	public static void destroyClassLoader(LvClassLoader loader) {
		if (loader != null)
			loader.destroy();
	}

	// ---------------------------------------------------------------- loading

	@Override
	protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
		synchronized (getClassLoadingLock(name)) {
			Class<?> c = findLoadedClass(name);
			if (c == null && _basic != null) {
				try {
					c = _basic.loadClass(name);
				} catch (ClassNotFoundException err) {
					// not there: this loader's own
				}
			}
			if (c == null)
				c = findClass(name);
			if (resolve)
				resolveClass(c);
			return c;
		}
	}

	@Override
	protected Class<?> findClass(String name) throws ClassNotFoundException {
		byte[] b = _classBytes.get(name);
		if (b != null)
			return defineClass(name, b, 0, b.length);
		return super.findClass(name);
	}

	@Override
	public URL getResource(String name) {
		URL u = _basic.getResource(name);
		return u != null ? u : findResource(name);
	}

	@Override
	public Enumeration<URL> getResources(String name) throws IOException {
		List<URL> lst = new ArrayList<>(Collections.list(_basic.getResources(name)));
		lst.addAll(Collections.list(findResources(name)));
		return Collections.enumeration(lst);
	}

	/** The bytes of a class this loader can load, null when unknown. */
	public byte[] getClassBytes(String className) {
		byte[] b = _classBytes.get(className);
		if (b != null)
			return b;
		if (_basic instanceof LvClassLoader) {
			b = ((LvClassLoader) _basic).getClassBytes(className);
			if (b != null)
				return b;
		}
		String res = className.replace('.', '/') + ".class";
		URL u = getResource(res);
		if (u == null)
			return null;
		try (InputStream in = u.openStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			in.transferTo(out);
			return out.toByteArray();
		} catch (IOException err) {
			return null;
		}
	}
}
