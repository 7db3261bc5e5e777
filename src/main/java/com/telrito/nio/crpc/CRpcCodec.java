/*
 * Turns values into bytes with Java object serialization and back again. Decoding resolves classes
 * through the given loader, or else the thread's context loader, and falls back to
 * ObjectInputStream's own resolution when that loader lacks the class. Every failure is wrapped in
 * CRpcEncodeException or CRpcDecodeException, with the original as cause.
 */
package com.telrito.nio.crpc;

import com.telrito.nio.crpc.exception.CRpcDecodeException;
import com.telrito.nio.crpc.exception.CRpcEncodeException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/**
 * Java serialization of the values the RPC carries.
 */
public class CRpcCodec {

	public byte[] convertToBytes(Object obj) throws CRpcEncodeException {
		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			// Closing the stream flushes it before toByteArray, so the returned bytes are
			// complete.
			try (ObjectOutputStream oo = new ObjectOutputStream(bo)) {
				oo.writeObject(obj);
			}
			return bo.toByteArray();
		} catch (IOException exp) {
			throw new CRpcEncodeException("Failed to encode : " + exp, exp);
		}
	}

	/**
	 * @param loader class loader for the classes of the value; null: the thread's context loader
	 */
	public Object convertToObject(ClassLoader loader, byte[] bt) throws CRpcDecodeException {
		return convertToObject(loader, bt, 0, bt.length);
	}

	/**
	 * offset and len let callers skip the 8-byte request ID in front without copying the array.
	 */
	Object convertToObject(ClassLoader loader, byte[] bt, int offset, int len) throws CRpcDecodeException {
		// The context loader may itself be null; the stream then uses only the default resolution.
		final ClassLoader ld = loader != null ? loader : Thread.currentThread().getContextClassLoader();
		try (ObjectInputStream in = new LoaderObjectInputStream(new ByteArrayInputStream(bt, offset, len), ld)) {
			return in.readObject();
		} catch (Exception exp) {
			// Covers IOException from corrupt or truncated bytes and ClassNotFoundException from
			// classes unknown here.
			throw new CRpcDecodeException("Failed to decode : " + exp, exp);
		}
	}

	static class LoaderObjectInputStream extends ObjectInputStream {
		final ClassLoader _loader;

		LoaderObjectInputStream(InputStream in, ClassLoader loader) throws IOException {
			super(in);
			_loader = loader;
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			if (_loader != null) {
				try {
					// false: the class is loaded without running its static initializers.
					return Class.forName(desc.getName(), false, _loader);
				} catch (ClassNotFoundException exp) {
					// primitives and classes of the default loader below
				}
			}
			// The default resolution also knows the primitive type names, which Class.forName
			// cannot find.
			return super.resolveClass(desc);
		}
	}
}
