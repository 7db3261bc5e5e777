/*
 * Filled by Gson from a master's JSON answer, matching keys to field names. The state tests
 * compare driverState with fixed strings, so a null state makes all four of them false.
 */
package com.telrito.common.spark.result;

import java.io.Serializable;

/** A Spark master's REST answer to a submission, status query or kill. */
public class DriverJobResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	private String action;
	private String message;
	private String serverSparkVersion;
	private String submissionId;
	/**
	 * Boxed so that a missing success key stays null; isSuccess counts null as false.
	 */
	private Boolean success;
	private String driverState;
	private String workerHostPort;
	private String workerId;

	public String getMessage() {
		return message;
	}

	public String getSubmissionId() {
		return submissionId;
	}

	public boolean isSuccess() {
		return success != null && success;
	}

	/** SUBMITTED, RUNNING, FINISHED, RELAUNCHING, UNKNOWN, KILLED, FAILED, ERROR or NOT_FOUND. */
	public String getDriverState() {
		return driverState;
	}

	public String getWorkerHostPort() {
		return workerHostPort;
	}

	public String getWorkerId() {
		return workerId;
	}

	/** Submitted, running or relaunching. */
	public boolean isRunning() {
		// SUBMITTED and RELAUNCHING count as running, so a driver not yet placed on a worker, or
		// one being restarted, is still in progress.
		return "RUNNING".equals(driverState) || "SUBMITTED".equals(driverState) || "RELAUNCHING".equals(driverState);
	}

	public boolean isFinished() {
		return "FINISHED".equals(driverState);
	}

	public boolean isKilled() {
		return "KILLED".equals(driverState);
	}

	/**
	 * UNKNOWN matches none of the four state tests.
	 */
	public boolean isError() {
		return "ERROR".equals(driverState) || "FAILED".equals(driverState);
	}

	public String toString() {
		return action + " : id=" + submissionId + ", success=" + success + ", state=" + driverState + ", worker=" + workerHostPort
				+ (message == null ? "" : ", " + message);
	}
}
