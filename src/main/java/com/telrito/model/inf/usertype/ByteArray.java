/*
 * Wraps a byte array as a value compared by content through Arrays.equals and Arrays.hashCode, so
 * two wrappers of equal bytes are equal; clone copies the array.
 */
package com.telrito.model.inf.usertype;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Binary attribute value.
 */
public class ByteArray implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	private byte[] bytes;

	public ByteArray(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public void setBytes(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * A null array reports length 0.
	 */
	public int length() {
		return bytes == null ? 0 : bytes.length;
	}

	@Override
	public ByteArray clone() {
		return new ByteArray(bytes == null ? null : bytes.clone());
	}

	@Override
	public boolean equals(Object o) {
		// Two wrappers of null arrays are equal under Arrays.equals.
		return o instanceof ByteArray && Arrays.equals(bytes, ((ByteArray) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}
}
