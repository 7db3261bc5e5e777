package bap.cells;

import cell.ServiceCellIntf;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cell container: the implementation of each cell interface. An interface whose methods all
 * have default bodies needs none: it is served by those bodies.
 */
public class Cells {

	private static final ConcurrentHashMap<Class<?>, Object> _cells = new ConcurrentHashMap<Class<?>, Object>();

	public static <T> void register(Class<T> intf, T impl) {
		_cells.put(intf, impl);
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Class<T> intf) {
		return (T) _cells.computeIfAbsent(intf, Cells::defaultCell);
	}

	/**
	 * True when the key names a cell: a registered cell interface or a class of a service cell.
	 */
	public static boolean isValidCell(String key) {
		Class<?> cls = findClass(key);
		return cls != null && (_cells.containsKey(cls) || ServiceCellIntf.class.isAssignableFrom(cls));
	}

	/**
	 * The cell named key: the one of a cell interface, or a new instance of a cell class built with
	 * args.
	 */
	public static Object get(String key, Object[] args) throws Exception {
		Class<?> cls = findClass(key);
		if (cls == null)
			throw new ClassNotFoundException("No cell : " + key);
		if (cls.isInterface() || _cells.containsKey(cls))
			return get(cls);
		for (Constructor<?> c : cls.getConstructors()) {
			if (c.getParameterCount() == (args == null ? 0 : args.length))
				return c.newInstance(args == null ? new Object[0] : args);
		}
		throw new NoSuchMethodException("No constructor of cell " + key + " takes " + (args == null ? 0 : args.length)
				+ " arguments");
	}

	static Class<?> findClass(String key) {
		if (key == null)
			return null;
		try {
			return Class.forName(key, false, Thread.currentThread().getContextClassLoader());
		} catch (ClassNotFoundException | LinkageError exp) {
			return null;
		}
	}

	static Object defaultCell(Class<?> intf) {
		if (!intf.isInterface())
			throw new IllegalArgumentException("No cell registered for : " + intf.getName());
		InvocationHandler handler = (proxy, method, args) -> {
			if (method.isDefault())
				return InvocationHandler.invokeDefault(proxy, method, args);
			if (method.getDeclaringClass() == Object.class) {
				switch (method.getName()) {
				case "equals":
					return proxy == args[0];
				case "hashCode":
					return System.identityHashCode(proxy);
				default:
					return "Cell(" + intf.getName() + ")";
				}
			}
			throw new UnsupportedOperationException("No cell implements " + intf.getName() + "." + method.getName());
		};
		return Proxy.newProxyInstance(intf.getClassLoader(), new Class<?>[] { intf }, handler);
	}
}
