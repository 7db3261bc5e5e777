package com.telrito.common.util.javac;

/** Creates objects of plugin and application classes through the current plugin class loader. */
public interface ClassFactoryIntf {

	LvClassLoader getBasicClassLoader();

	LvClassLoader getValidClassLoader();

	/** A fresh loader over the current plugin loader. */
	LvClassLoader newValidClassLoader();

	long getClassLoaderTag();

	Object newInstance(String clsName) throws Exception;

	<T> T newInstance(Class<T> clazz) throws Exception;

	<T> T newInstance(Class<T> clazz, Object... params) throws Exception;

	Object newInstance(String className, Object... params) throws Exception;

	void replaceBasicLoader(LvClassLoader loader) throws Exception;

	void replaceModelLoader(LvClassLoader daoLoader);

	CodeUtil.BasiceClassInfoLoader getClassInfoLoader();

	/** Starts the factory's own work, if it has any. */
	default void startService() {
	}
}
