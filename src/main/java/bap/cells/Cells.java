package bap.cells;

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
