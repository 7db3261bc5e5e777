package com.telrito.nio.crpc;

import com.telrito.common.util.MppContext;
import com.telrito.nio.crpc.exception.CRpcEncodeException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Server side of the RPC: the published services by name, and the running of the calls that
 * arrive through NioService.
 */
public class CRpcServer {

	public static final String CONF_NIO_PORT = "com.telrito.nio.port";

	private static final ConcurrentHashMap<String, Object> _services = new ConcurrentHashMap<String, Object>();

	private static final AtomicInteger _running = new AtomicInteger();

	private static final ThreadLocal<SocketAddress> _remoteAddr = new ThreadLocal<SocketAddress>();

	private static final ThreadLocal<CRpcRequest> _currentReq = new ThreadLocal<CRpcRequest>();

	/**
	 * Publishes impl under the name the clients ask for (the interface class name).
	 */
	public static void registService(String name, Object impl) {
		_services.put(name, impl);
	}

	public static void registService(Class<?> intf, Object impl) {
		registService(intf.getName(), impl);
	}

	/**
	 * The port the RPC listens on; before it starts, the configured one (-1 when unset).
	 */
	public static int getNioPort() {
		int port = NioService.getInstance().getPort();
		if (port > 0)
			return port;
		return MppContext.getInt(CONF_NIO_PORT, -1);
	}

	/** Number of remote calls running now. */
	public static int getRunning() {
		return _running.get();
	}

	/** Address of the caller of the remote call running in this thread, else null. */
	public static SocketAddress getCurrentRemoteAddress() {
		return _remoteAddr.get();
	}

	/** The remote call running in this thread, else null. */
	public static CRpcRequest getCurrentRequest() {
		return _currentReq.get();
	}

	/**
	 * Runs one received call and returns the encoded answer (8 bytes of request ID, then the
	 * serialized CRpcResponse).
	 */
	static byte[] handle(byte[] data, SocketAddress remote) {
		CRpcCodec codec = NioService.getInstance().getCodec();
		long reqID = ByteBuffer.wrap(data).getLong();
		CRpcResponse resp;
		_running.incrementAndGet();
		try {
			CRpcRequest req = (CRpcRequest) codec.convertToObject(null, data, Long.BYTES, data.length - Long.BYTES);
			_remoteAddr.set(remote);
			_currentReq.set(req);
			resp = new CRpcResponse(reqID, execute(req), null);
		} catch (Throwable err) {
			resp = new CRpcResponse(reqID, null, err);
		} finally {
			_remoteAddr.remove();
			_currentReq.remove();
			_running.decrementAndGet();
		}
		try {
			return frame(reqID, codec.convertToBytes(resp));
		} catch (CRpcEncodeException exp) {
			CRpcEncodeException err = new CRpcEncodeException("Failed to encode answer of remote call : " + exp.getMessage(), null);
			try {
				return frame(reqID, codec.convertToBytes(new CRpcResponse(reqID, null, err)));
			} catch (CRpcEncodeException never) {
				throw new IllegalStateException(never);
			}
		}
	}

	static byte[] frame(long reqID, byte[] body) {
		return ByteBuffer.allocate(Long.BYTES + body.length).putLong(reqID).put(body).array();
	}

	static Object execute(CRpcRequest req) throws Throwable {
		Object impl = _services.get(req.getClassName());
		if (impl == null)
			throw new Exception("No such remote service : " + req.getClassName());
		Method mth = findMethod(impl, req);
		try {
			return mth.invoke(impl, req.getParams());
		} catch (InvocationTargetException exp) {
			throw exp.getTargetException();
		}
	}

	/**
	 * The public method of the name whose parameters take the arguments; among several, the one
	 * whose parameter types equal the argument classes most often.
	 */
	static Method findMethod(Object impl, CRpcRequest req) throws NoSuchMethodException {
		Object[] args = req.getParams();
		Method best = null;
		int bestScore = -1;
		for (Method m : impl.getClass().getMethods()) {
			if (!m.getName().equals(req.getFunction()) || Modifier.isStatic(m.getModifiers()))
				continue;
			Class<?>[] types = m.getParameterTypes();
			if (types.length != args.length)
				continue;
			int score = 0;
			boolean fit = true;
			for (int i = 0; i < types.length && fit; i++) {
				Class<?> t = wrap(types[i]);
				if (args[i] == null) {
					fit = !types[i].isPrimitive();
				} else if (t.isInstance(args[i])) {
					if (t == args[i].getClass())
						score++;
				} else {
					fit = false;
				}
			}
			if (fit && score > bestScore) {
				best = m;
				bestScore = score;
			}
		}
		if (best == null)
			throw new NoSuchMethodException("No remote method " + req.getFunction() + " with " + args.length
					+ " fitting arguments in service : " + req.getClassName());
		best.setAccessible(true);
		return best;
	}

	static Class<?> wrap(Class<?> t) {
		if (!t.isPrimitive())
			return t;
		if (t == int.class)
			return Integer.class;
		if (t == long.class)
			return Long.class;
		if (t == boolean.class)
			return Boolean.class;
		if (t == double.class)
			return Double.class;
		if (t == float.class)
			return Float.class;
		if (t == short.class)
			return Short.class;
		if (t == byte.class)
			return Byte.class;
		if (t == char.class)
			return Character.class;
		return Void.class;
	}

}
