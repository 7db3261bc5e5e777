package com.telrito.common.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Hides stored passwords from plain reading (XOR with a fixed key, then Base64). It is not
 * a protection against someone who has this code.
 */
public class EncryptUtil {
	private static final byte[] KEY = "DspPwdKey".getBytes(StandardCharsets.UTF_8);

	public static String encode(String s) {
		if (s == null)
			return null;
		return Base64.getEncoder().encodeToString(xor(s.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decode(String s) {
		if (s == null)
			return null;
		return new String(xor(Base64.getDecoder().decode(s)), StandardCharsets.UTF_8);
	}

	private static byte[] xor(byte[] b) {
		byte[] r = new byte[b.length];
		for (int i = 0; i < b.length; i++)
			r[i] = (byte) (b[i] ^ KEY[i % KEY.length]);
		return r;
	}
}
