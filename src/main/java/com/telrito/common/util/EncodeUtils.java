package com.telrito.common.util;

/** Encodings of texts kept as bytes. */
public class EncodeUtils {
	/** The encoding of texts the system stores as bytes. */
	public static final String SystemEncode = "UTF-8";
}
