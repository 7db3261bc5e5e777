package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.spark.CommitFilesInfo;
import com.telrito.common.spark.result.DriverJobParamters;

import java.io.Serializable;

/**
 * What a Spark job step hands to the submission: the Spark master, the driver parameters, the
 * source files to commit and the name of the main source file. Kept in the run context as
 * "$SPARK_CALLER$".
 */
public class SparkCallInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	String sparkHost;
	int sparkPort;
	DriverJobParamters jobParams;
	CommitFilesInfo commitFileInfo;
	String fileName;
	boolean debug = false;

	public String getSparkHost() {
		return sparkHost;
	}

	public void setSparkHost(String sparkHost) {
		this.sparkHost = sparkHost;
	}

	public int getSparkPort() {
		return sparkPort;
	}

	public void setSparkPort(int sparkPort) {
		this.sparkPort = sparkPort;
	}

	public DriverJobParamters getJobParams() {
		return jobParams;
	}

	public void setJobParams(DriverJobParamters jobParams) {
		this.jobParams = jobParams;
	}

	public CommitFilesInfo getCommitFileInfo() {
		return commitFileInfo;
	}

	public void setCommitFileInfo(CommitFilesInfo commitFileInfo) {
		this.commitFileInfo = commitFileInfo;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public boolean isDebug() {
		return debug;
	}

	public void setDebug(boolean debug) {
		this.debug = debug;
	}
}
