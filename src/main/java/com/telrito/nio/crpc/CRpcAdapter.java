package com.telrito.nio.crpc;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtNewMethod;
import javassist.LoaderClassPath;

/**
 * Gives a client proxies of remote services. A proxy is an instance of a class made at run time
 * that implements the interface; its fields {@code _local_rpc_proxy} (the CRpcProxyCaller) and
 * {@code _local_rpc_adapter} (this adapter) receive every call through remoteExecute.
 */
public class CRpcAdapter {

	public static final String FIELD_PROXY = "_local_rpc_proxy";

	public static final String FIELD_ADAPTER = "_local_rpc_adapter";

	private static CRpcAdapter _inst = null;

	private static final ConcurrentHashMap<Class<?>, Class<?>> _proxyClasses = new ConcurrentHashMap<Class<?>, Class<?>>();

	private static final AtomicInteger _seq = new AtomicInteger();

	private volatile CRpcClient _client;

	public CRpcAdapter() {
	}

	public static synchronized CRpcAdapter getInstance() {
		if (_inst == null)
			_inst = new CRpcAdapter();
		return _inst;
	}

	/**
	 * Every call of a proxy of this adapter lands here.
	 */
	public Object remoteExecute(CRpcProxyCaller caller, String interfaceClass, String func, Object... params)
			throws Exception {
		return caller.invoke(new CRpcRequest(interfaceClass, func, params));
	}

	public Object openService(CRpcClient client, String intfName) throws Exception {
		return openService(client, loadClass(intfName));
	}

	/**
	 * A proxy of intf whose calls run on the server of client.
	 */
	public Object openService(CRpcClient client, Class<?> intf) throws Exception {
		_client = client;
		Object proxy = proxyClassOf(intf).getDeclaredConstructor().newInstance();
		setField(proxy, FIELD_PROXY, new CRpcProxyCaller(client, intf));
		setField(proxy, FIELD_ADAPTER, this);
		return proxy;
	}

	/**
	 * Connects host:port (waiting up to timeout ms) and opens intf there; calls time out after
	 * timeout ms too.
	 */
	public Object openService(String host, int port, Class<?> intf, long timeout) throws Exception {
		CRpcClient client = CRpcClientFactory.getInstance().connectClient(host, port, timeout);
		Object proxy = openService(client, intf);
		setRpcTimeout(proxy, timeout);
		return proxy;
	}

	/**
	 * Closes the connection this adapter opened its last service on.
	 */
	public void closeRemoteClient() {
		CRpcClient client = _client;
		_client = null;
		if (client != null)
			client.close();
	}

	/**
	 * The proxy class of the interface of this name, made on first use.
	 */
	@SuppressWarnings("unchecked")
	public <T> Class<T> getCachedProxy(String intfName) throws Exception {
		return (Class<T>) proxyClassOf(loadClass(intfName));
	}

	static Class<?> proxyClassOf(Class<?> intf) throws Exception {
		Class<?> cls = _proxyClasses.get(intf);
		if (cls == null) {
			synchronized (_proxyClasses) {
				cls = _proxyClasses.get(intf);
				if (cls == null) {
					cls = makeProxyClass(intf);
					_proxyClasses.put(intf, cls);
				}
			}
		}
		return cls;
	}

	/**
	 * Forgets the proxy classes (e.g. after the plugins were loaded again).
	 */
	public void clearCachedProxy() {
		_proxyClasses.clear();
	}

	public static CRpcProxyCaller getProxyCaller(Object proxy) {
		try {
			return (CRpcProxyCaller) proxy.getClass().getField(FIELD_PROXY).get(proxy);
		} catch (Exception exp) {
			throw new IllegalArgumentException("Not an RPC proxy : " + proxy, exp);
		}
	}

	public static void setErrorHandler(Object proxy, CRpcErrorHandler handler) {
		getProxyCaller(proxy).setErrorHandler(handler);
	}

	public static long getRpcTimeout(Object proxy) {
		return getProxyCaller(proxy).getRpcTimeout();
	}

	public static void setRpcTimeout(Object proxy, long timeout) {
		getProxyCaller(proxy).setRpcTimeout(timeout);
	}

	static Class<?> loadClass(String name) throws ClassNotFoundException {
		ClassLoader ctx = Thread.currentThread().getContextClassLoader();
		if (ctx != null) {
			try {
				return Class.forName(name, false, ctx);
			} catch (ClassNotFoundException exp) {
				// below
			}
		}
		return Class.forName(name, false, CRpcAdapter.class.getClassLoader());
	}

	static void setField(Object obj, String name, Object value) throws Exception {
		obj.getClass().getField(name).set(obj, value);
	}

	static Class<?> makeProxyClass(Class<?> intf) throws Exception {
		if (!intf.isInterface())
			throw new IllegalArgumentException("Not an interface : " + intf.getName());
		ClassLoader parent = intf.getClassLoader() != null ? intf.getClassLoader() : CRpcAdapter.class.getClassLoader();
		ClassPool pool = new ClassPool(true);
		pool.appendClassPath(new ClassClassPath(CRpcAdapter.class));
		pool.appendClassPath(new LoaderClassPath(parent));
		CtClass cc = pool.makeClass(intf.getName() + "$CRpcProxy" + _seq.incrementAndGet());
		cc.addInterface(pool.get(intf.getName()));
		cc.addField(CtField.make("public " + CRpcProxyCaller.class.getName() + " " + FIELD_PROXY + ";", cc));
		cc.addField(CtField.make("public " + CRpcAdapter.class.getName() + " " + FIELD_ADAPTER + ";", cc));
		Set<String> done = new HashSet<String>();
		for (Method m : intf.getMethods()) {
			if (Modifier.isStatic(m.getModifiers()) || isObjectMethod(m))
				continue;
			Class<?>[] types = m.getParameterTypes();
			CtClass[] params = new CtClass[types.length];
			StringBuilder key = new StringBuilder(m.getName()).append('(');
			for (int i = 0; i < types.length; i++) {
				params[i] = pool.get(ctName(types[i]));
				key.append(types[i].getName()).append(',');
			}
			key.append(')').append(m.getReturnType().getName());
			if (!done.add(key.toString()))
				continue;
			String call = FIELD_ADAPTER + ".remoteExecute(" + FIELD_PROXY + ", \"" + intf.getName() + "\", \""
					+ m.getName() + "\", $args)";
			String body = m.getReturnType() == void.class ? "{ " + call + "; }" : "{ return ($r) " + call + "; }";
			cc.addMethod(CtNewMethod.make(pool.get(ctName(m.getReturnType())), m.getName(), params, new CtClass[0], body, cc));
		}
		byte[] code = cc.toBytecode();
		cc.detach();
		return new ProxyLoader(parent).define(cc.getName(), code);
	}

	/** toString, hashCode and equals stay local even where an interface declares them. */
	static boolean isObjectMethod(Method m) {
		try {
			Object.class.getMethod(m.getName(), m.getParameterTypes());
			return true;
		} catch (NoSuchMethodException exp) {
			return false;
		}
	}

	static String ctName(Class<?> cls) {
		return cls.isArray() ? ctName(cls.getComponentType()) + "[]" : cls.getName();
	}

	static class ProxyLoader extends ClassLoader {
		ProxyLoader(ClassLoader parent) {
			super(parent);
		}

		Class<?> define(String name, byte[] code) {
			return defineClass(name, code, 0, code.length);
		}
	}
}
