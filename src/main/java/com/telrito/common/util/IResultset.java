package com.telrito.common.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.Statement;

/** The rows of a query of {@link IConnectDB}; close() also closes the statement of the query. */
public interface IResultset extends ResultSet {

	/** The rows as an IResultset whose close() closes them and their statement. */
	static IResultset wrap(final ResultSet rs, final Statement st) {
		return (IResultset) Proxy.newProxyInstance(IResultset.class.getClassLoader(), new Class<?>[] { IResultset.class },
				(proxy, m, args) -> {
					try {
						if (m.getName().equals("close") && m.getParameterCount() == 0) {
							try {
								rs.close();
							} finally {
								ToolUtilities.close(st);
							}
							return null;
						}
						if (m.getDeclaringClass() == Object.class) {
							if (m.getName().equals("equals"))
								return proxy == args[0];
							if (m.getName().equals("hashCode"))
								return System.identityHashCode(proxy);
						}
						return m.invoke(rs, args);
					} catch (InvocationTargetException e) {
						throw e.getTargetException();
					}
				});
	}
}
