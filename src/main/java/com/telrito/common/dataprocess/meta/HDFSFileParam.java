package com.telrito.common.dataprocess.meta;

/**
 * A data set kept as a file of JSON lines (one object per row) on HDFS.
 */
public class HDFSFileParam extends IOParam {
	private static final long serialVersionUID = -3945309651284573905L;

	private final String ip;
	private final int port;
	/** Folder of the data set files. */
	private final String path;
	private String fileName = null;

	protected HDFSFileParam(String ip, int port, String path) {
		this.ip = ip;
		this.port = port;
		this.path = path;
	}

	public static HDFSFileParam generateHDFSFileParam(String ip, int port, String path) {
		return new HDFSFileParam(ip, port, path);
	}

	public String getFsUri() {
		return "hdfs://" + ip + ":" + port;
	}

	public String getPath() {
		return path;
	}

	/** Full path of the data set file. */
	public String getFilePath() {
		String p = path == null ? "" : path;
		return (p.endsWith("/") ? p : p + "/") + fileName;
	}

	public String getDataSetName() {
		return fileName;
	}

	public void setDataSetName(String name) {
		fileName = name;
	}

	@Override
	public String toString() {
		return "HDFSFileParam[" + getFsUri() + ", " + getFilePath() + "]";
	}
}
