package com.telrito.common.spark;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * What a Spark job takes along: its Java and Scala sources (file name to code; the Java sources are
 * compiled into a jar at submission) and the files its driver needs on the class path (file name
 * to bytes).
 */
public class CommitFilesInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Map<String, String> javaFiles = new LinkedHashMap<>();
	private final Map<String, String> scalaFiles = new LinkedHashMap<>();
	private final Map<String, byte[]> depencdeFiles = new LinkedHashMap<>();

	public Map<String, String> getJavaFiles() {
		return javaFiles;
	}

	public Map<String, String> getScalaFiles() {
		return scalaFiles;
	}

	public Map<String, byte[]> getDepencdeFiles() {
		return depencdeFiles;
	}
}
