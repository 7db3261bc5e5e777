package com.telrito.common.util.ServerRPC;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Turns a {@link RunLog} into text; a plugin may install a subclass through
 * {@link RunLog#setFormater}.
 */
public class RunLogFormater {

	protected String time2String(long time) {
		return time <= 0 ? "-" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(time));
	}

	/** The whole log: environment, then per executable its name, times, state and trace. */
	public String format(RunLog log) {
		if (log == null)
			return "";
		StringBuilder sb = new StringBuilder();
		if (log.getEnvInfo() != null)
			sb.append(log.getEnvInfo()).append('\n');
		if (log.getPrepareTime() > 0)
			sb.append("Prepare Time : ").append(log.getPrepareTime()).append(" ms\n");
		for (RunningExeIntf exe : log.getListRunnExe()) {
			sb.append("[").append(exe.getExeNameText()).append("] ").append(time2String(exe.getStartTime())).append(" ~ ")
					.append(time2String(exe.getEndTime())).append(exe.isRunning() ? " (Running)" : "").append('\n');
			String trace = exe.getTrace(true);
			if (trace != null && !trace.isEmpty())
				sb.append(trace).append('\n');
			if (exe.isError())
				sb.append("Error : ").append(exe.getError()).append('\n');
		}
		if (!log.getExtendInfo().isEmpty())
			sb.append(log.getExtendInfo()).append('\n');
		return sb.toString();
	}

	/** A short memo: the errors of the executables, empty when there are none. */
	public String formatMemo(RunLog log) {
		if (log == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (RunningExeIntf exe : log.getListRunnExe())
			if (exe.isError())
				sb.append(exe.getExeNameText()).append(" : ").append(exe.getError()).append('\n');
		return sb.toString().trim();
	}

	/** Only the trace lines of the executables, with or without their times. */
	public String formatPureTrace(RunLog log, boolean withTime) {
		if (log == null)
			return "";
		StringBuilder sb = new StringBuilder();
		for (RunningExeIntf exe : log.getListRunnExe()) {
			String trace = exe.getTrace(withTime);
			if (trace != null && !trace.isEmpty())
				sb.append(trace).append('\n');
		}
		return sb.toString();
	}
}
