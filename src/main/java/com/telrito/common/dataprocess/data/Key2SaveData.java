package com.telrito.common.dataprocess.data;

import com.telrito.common.dataprocess.meta.IOParam;

import java.io.Serializable;

/**
 * An access-IO name: the data set (IOParam) that five keys (flow RDN, GUID, stream name, op time,
 * pool RDN) lead to.
 */
public class Key2SaveData implements Serializable {
	private static final long serialVersionUID = -7330911573416434286L;

	private final String[] keys;
	private final IOParam ioParam;
	private final long createTime;

	public Key2SaveData(String key1, String key2, String key3, String key4, String key5, IOParam ioParam, long createTime) {
		this.keys = new String[] { key1, key2, key3, key4, key5 };
		this.ioParam = ioParam;
		this.createTime = createTime;
	}

	/** Key 1..5. */
	public String getKey(int i) {
		return keys[i - 1];
	}

	public IOParam getIOParam() {
		return ioParam;
	}

	public long getCreateTime() {
		return createTime;
	}

	@Override
	public String toString() {
		return "Key2SaveData[" + String.join(", ", keys) + " -> " + ioParam + "]";
	}
}
