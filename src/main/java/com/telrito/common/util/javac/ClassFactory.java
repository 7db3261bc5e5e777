package com.telrito.common.util.javac;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.telrito.dfc.mgr.javaDev.PluginAgentListener;

/**
 * Static facade over the {@link ClassFactoryIntf} set with {@link #setMe}: makes objects of
 * plugin classes, hands out one instance per service plugin class (made again after the plugins
 * reload) and tells the plugin listeners when new plugins are loaded. Without a factory the
 * application's own class loader is used.
 */
public class ClassFactory {
	private static volatile ClassFactoryIntf _factory;
	private static final Map<Class<?>, Object> _plugins = new ConcurrentHashMap<>();
	private static final CopyOnWriteArrayList<PluginAgentListener> _listeners = new CopyOnWriteArrayList<>();

	/** Installs the factory (the plugin agent is the factory's own). */
	public static void setMe(ClassFactoryIntf factory, PluginAgentIntf agent) {
		_factory = factory;
		_plugins.clear();
	}

	public static ClassFactoryIntf getFactory() {
		return _factory;
	}

	private static ClassLoader loader() {
		ClassFactoryIntf f = _factory;
		ClassLoader cl = f == null ? null : f.getValidClassLoader();
		return cl != null ? cl : ClassFactory.class.getClassLoader();
	}

	public static Class<?> loadClass(String clsName) throws ClassNotFoundException {
		return Class.forName(clsName, true, loader());
	}

	public static Object newInstance(String clsName) throws Exception {
		ClassFactoryIntf f = _factory;
		return f != null ? f.newInstance(clsName) : loadClass(clsName).getDeclaredConstructor().newInstance();
	}

	/** An object of the class (as the plugin loader has it), made with the constructor that takes the params. */
	public static Object newInstance(Class<?> cls, Object[] params) throws Exception {
		ClassFactoryIntf f = _factory;
		if (f != null)
			return f.newInstance(cls, params);
		Object[] p = params == null ? new Object[0] : params;
		for (Constructor<?> c : cls.getConstructors()) {
			if (c.getParameterCount() != p.length)
				continue;
			try {
				return c.newInstance(p);
			} catch (IllegalArgumentException err) {
				// other constructor
			}
		}
		throw new NoSuchMethodException(cls.getName() + ".<init>(" + p.length + " args)");
	}

	/** The one instance of the plugin class, made on first use and after each plugin reload. */
	public static Object getServicePlugin(Class<?> cls) {
		return _plugins.computeIfAbsent(cls, c -> {
			try {
				ClassFactoryIntf f = _factory;
				return f != null ? f.newInstance(c) : c.getDeclaredConstructor().newInstance();
			} catch (Exception err) {
				throw new RuntimeException("Failed to create plugin " + c.getName(), err);
			}
		});
	}

	/** The plugins were replaced: service plugins are made again on next use. */
	public static void CallBack_ReloadClass(ClassFactoryIntf factory) {
		for (Object p : _plugins.values())
			if (p instanceof ServicePluginIntf)
				((ServicePluginIntf) p).destroyService();
		_plugins.clear();
	}

	public static long getCurrentPluginTag() {
		ClassFactoryIntf f = _factory;
		return f == null ? -1 : f.getClassLoaderTag();
	}

	public static void addPluginListner(PluginAgentListener lsnr) {
		_listeners.addIfAbsent(lsnr);
	}

	public static void removePluginListner(PluginAgentListener lsnr) {
		_listeners.remove(lsnr);
	}

	/** Tells every plugin listener that the plugins of tag {@code tagID} are loaded. */
	public static void dispatchAfterLoaded(long tagID) {
		for (PluginAgentListener l : _listeners)
			l.afterPluginLoaded(tagID);
	}

	/** Reads a serialized object, resolving its classes through the plugin loader. */
	public static Object unserialize(byte[] bin) throws IOException, ClassNotFoundException {
		ClassLoader cl = loader();
		try (InputStream bytes = new ByteArrayInputStream(bin); ObjectInputStream in = new ObjectInputStream(bytes) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				try {
					return Class.forName(desc.getName(), false, cl);
				} catch (ClassNotFoundException err) {
					return super.resolveClass(desc);
				}
			}
		}) {
			return in.readObject();
		}
	}
}
