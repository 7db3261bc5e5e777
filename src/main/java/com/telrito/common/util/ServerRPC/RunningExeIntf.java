package com.telrito.common.util.ServerRPC;

import java.io.Serializable;

/** One executable of a running job as its run log records it. */
public interface RunningExeIntf extends Serializable {

	String getExeName();

	String getExeNameText();

	String getExeDescription();

	boolean isSystem();

	long getStartTime();

	long getEndTime();

	boolean isRunning();

	void setRunning(boolean running);

	boolean isError();

	void setError(String errMsg);

	String getError();

	String getTrace();

	String getTrace(boolean withTime);

	void destroySelf();
}
