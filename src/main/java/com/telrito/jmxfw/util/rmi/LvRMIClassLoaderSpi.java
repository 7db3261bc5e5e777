/*
 * Sends all RMI class loading to the JDK's default provider. When that throws
 * ClassNotFoundException for a class or a proxy, it retries with the extra loader from
 * setExtClassLoader; with no extra loader the original exception is rethrown. RMI picks this
 * provider from the system property set by initSystemProperty.
 */
package com.telrito.jmxfw.util.rmi;

import java.net.MalformedURLException;
import java.rmi.server.RMIClassLoader;
import java.rmi.server.RMIClassLoaderSpi;

/**
 * RMI class loading that also finds the classes of the loaded plugins (the extra class loader).
 */
public class LvRMIClassLoaderSpi extends RMIClassLoaderSpi {

	/**
	 * Null means no fallback; volatile so a loader set on one thread is seen by RMI threads.
	 */
	private static volatile ClassLoader _extLoader = null;

	private final RMIClassLoaderSpi _default = RMIClassLoader.getDefaultProviderInstance();

	/**
	 * Makes RMI use this class; must run before the first RMI call.
	 */
	public static void initSystemProperty() {
		System.setProperty("java.rmi.server.RMIClassLoaderSpi", LvRMIClassLoaderSpi.class.getName());
	}

	public static void setExtClassLoader(ClassLoader loader) {
		_extLoader = loader;
	}

	@Override
	public Class<?> loadClass(String codebase, String name, ClassLoader defaultLoader)
			throws MalformedURLException, ClassNotFoundException {
		try {
			return _default.loadClass(codebase, name, defaultLoader);
		} catch (ClassNotFoundException exp) {
			// Copied once so a concurrent setExtClassLoader(null) cannot slip between the check
			// and the use.
			ClassLoader ext = _extLoader;
			if (ext == null)
				throw exp;
			// False: the class is loaded without running its static initializers.
			return Class.forName(name, false, ext);
		}
	}

	@Override
	public Class<?> loadProxyClass(String codebase, String[] interfaces, ClassLoader defaultLoader)
			throws MalformedURLException, ClassNotFoundException {
		try {
			return _default.loadProxyClass(codebase, interfaces, defaultLoader);
		} catch (ClassNotFoundException exp) {
			ClassLoader ext = _extLoader;
			if (ext == null)
				throw exp;
			return _default.loadProxyClass(codebase, interfaces, ext);
		}
	}

	@Override
	public ClassLoader getClassLoader(String codebase) throws MalformedURLException {
		return _default.getClassLoader(codebase);
	}

	@Override
	public String getClassAnnotation(Class<?> cl) {
		return _default.getClassAnnotation(cl);
	}
}
