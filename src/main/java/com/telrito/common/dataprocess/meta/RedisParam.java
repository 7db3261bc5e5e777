/*
 * Locates a data set held under a Redis key. Host and port are fixed by the factory methods, while
 * the key starts null and is filled by either setKey or setDataSetName, since both write the same
 * field.
 */
package com.telrito.common.dataprocess.meta;

/**
 * A data set kept as a Redis list (one JSON object per row) under a key.
 */
public class RedisParam extends IOParam {
	private static final long serialVersionUID = 8617530771357593637L;
	/**
	 * Port taken by the single-argument factory; it is Redis's standard port.
	 */
	public static final int DEFAULT_PORT = 6379;

	private final String ip;
	private final int port;
	private String key = null;

	protected RedisParam(String ip, int port) {
		this.ip = ip;
		this.port = port;
	}

	public static RedisParam generateRedisParam(String ip, int port) {
		return new RedisParam(ip, port);
	}

	public static RedisParam generateRedisParam(String ip) {
		return new RedisParam(ip, DEFAULT_PORT);
	}

	/**
	 * Sets only the inherited temporary flag; a Redis data set has no database-temporary option.
	 */
	public void setTmpTable(boolean tmpTable) {
		this.tmpTable = tmpTable;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getDataSetName() {
		return key;
	}

	public void setDataSetName(String name) {
		key = name;
	}

	@Override
	public String toString() {
		return "RedisParam[" + ip + ":" + port + ", key=" + key + "]";
	}
}
