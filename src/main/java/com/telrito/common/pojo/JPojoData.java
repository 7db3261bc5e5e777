package com.telrito.common.pojo;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The field values of an object of a class that only a plugin's class loader knows; turned into
 * that object where the loader is at hand.
 */
public class JPojoData implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _className;
	private final Map<String, Serializable> _fields = new LinkedHashMap<String, Serializable>();

	public JPojoData(String className) {
		_className = className;
	}

	public String getClassName() {
		return _className;
	}

	public Map<String, Serializable> getFields() {
		return _fields;
	}

	/** Replaces in the map every JPojoData value with the object it describes, made by the loader. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void convertToFakePojo(Map map, ClassLoader loader) {
		if (map == null)
			return;
		for (Object o : map.entrySet()) {
			Map.Entry e = (Map.Entry) o;
			if (e.getValue() instanceof JPojoData)
				e.setValue(((JPojoData) e.getValue()).toObject(loader));
		}
	}

	/** The object of the class with the field values. */
	public Object toObject(ClassLoader loader) {
		try {
			Class<?> c = Class.forName(_className, true, loader);
			Object obj = c.getDeclaredConstructor().newInstance();
			for (Map.Entry<String, Serializable> e : _fields.entrySet()) {
				for (Class<?> k = c; k != null; k = k.getSuperclass()) {
					try {
						Field f = k.getDeclaredField(e.getKey());
						f.setAccessible(true);
						f.set(obj, e.getValue());
						break;
					} catch (NoSuchFieldException ex) {
						// super class
					}
				}
			}
			return obj;
		} catch (ReflectiveOperationException ex) {
			throw new RuntimeException("Failed to make " + _className + " : " + ex, ex);
		}
	}
}
