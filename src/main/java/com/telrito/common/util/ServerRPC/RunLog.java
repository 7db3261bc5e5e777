/*
 * Holds a job's executables, environment, extra key/value lines and preparation time, and hands
 * every text rendering to one formatter shared by the whole JVM. The formatter is static and
 * volatile, so setFormater swaps it for all logs at once, including format and toString of
 * existing instances; a null formatter is ignored.
 */
package com.telrito.common.util.ServerRPC;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** The run log of a job: its executables, environment and extra lines; formatted by the {@link RunLogFormater} in use. */
public class RunLog implements Serializable {
	private static final long serialVersionUID = 1L;

	private static volatile RunLogFormater _formater = new RunLogFormater();

	private final List<RunningExeIntf> _lstExe;
	private final RpcEnvInfo _envInfo;
	private final Map<String, String> _extInfo;
	private final long _prepareTime;

	public RunLog(List<RunningExeIntf> lstExe, RpcEnvInfo envInfo, Map<String, String> extInfo, long prepareTime) {
		// The executable list is kept as given, not copied, so the caller's later changes show in
		// the log; the extra info is copied into a TreeMap, which sorts it by key for printing.
		_lstExe = lstExe == null ? new ArrayList<>() : lstExe;
		_envInfo = envInfo;
		_extInfo = extInfo == null ? new TreeMap<>() : new TreeMap<>(extInfo);
		_prepareTime = prepareTime;
	}

	public static void setFormater(RunLogFormater formater) {
		if (formater != null)
			_formater = formater;
	}

	public List<RunningExeIntf> getListRunnExe() {
		return _lstExe;
	}

	public RpcEnvInfo getEnvInfo() {
		return _envInfo;
	}

	public Map<String, String> getExtendInfo() {
		return _extInfo;
	}

	/** Time spent preparing the run, ms. */
	public long getPrepareTime() {
		return _prepareTime;
	}

	public String format() {
		return format(this);
	}

	public static String format(RunLog log) {
		return _formater.format(log);
	}

	public static String formatMemo(RunLog log) {
		return _formater.formatMemo(log);
	}

	public static String formatPureTrace(RunLog log) {
		return formatPureTrace(log, true);
	}

	public static String formatPureTrace(RunLog log, boolean withTime) {
		return _formater.formatPureTrace(log, withTime);
	}

	public String toString() {
		return format();
	}
}
