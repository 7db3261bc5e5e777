package com.telrito.common.util;

/** Encodes names (of backup files) with a prefix and a key, so that they read as hex text. */
public class EncodeObject {
	private final String _prefix;
	private final String _key;

	public EncodeObject(String prefix, String key) {
		_prefix = prefix == null ? "" : prefix;
		_key = key == null ? "" : key;
	}

	public String encode(String s) {
		return _prefix + ToolUtilities.string2HexCode(_key.isEmpty() ? s : EncryptUtil.encode(_key + s));
	}
}
