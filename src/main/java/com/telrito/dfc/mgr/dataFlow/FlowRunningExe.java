/*
 * Tracks one named execution: its running flag, start and end timestamps, an optional error
 * message, and a bounded trace log with timestamps that is fed through the TraceListener callback.
 * The constructor calls setRunning(true), which records the start time, and a later
 * setRunning(false) records the end time. toString reports either the start time or the start–end
 * span with its duration. trace appends lines and drops the oldest once the configured limit is
 * passed, and getTrace joins the lines for display.
 */
package com.telrito.dfc.mgr.dataFlow;

import com.telrito.common.util.MppContext;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ServerRPC.RunningExeIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import org.mvel2.TraceListener;

public class FlowRunningExe implements RunningExeIntf, TraceListener {
	String m_sExeName = null;
	/**
	 * Stays -1 until setRunning records a start; the end time stays -1 until the run is marked
	 * finished.
	 */
	long m_lStartTime = -1;
	long m_lEndTime = -1;
	boolean m_blRunning = false; // 是否正在执行.
	boolean m_blError = false; // 是否出错.
	String m_sError = null; // 错误信息.
	/**
	 * Created on the first non-null trace call; the oldest entry is always at index 0.
	 */
	List<Pair<Long, String>> m_lstTrace = null;
	boolean m_blSystem = false;

	public FlowRunningExe(String sName) {
		this(sName, false);
	}

	public FlowRunningExe(String sName, boolean isSystem) {
		m_blSystem = isSystem;
		m_sExeName = sName;
		// m_blRunning starts false, so this call gets past the guard in setRunning and records the
		// start time.
		setRunning(true);
	}

	@Override
	public long getStartTime() {
		return m_lStartTime;
	}

	protected synchronized void setStartTime(long startTime) {
		m_lStartTime = startTime;
	}

	@Override
	public long getEndTime() {
		return m_lEndTime;
	}

	protected synchronized void setEndTime(long endTime) {
		m_lEndTime = endTime;
	}

	public boolean isError() {
		return m_blError;
	}

	/**
	 * A null or empty message clears both the flag and the text; any other message sets both.
	 */
	public void setError(String errMsg) {
		if (ToolUtilities.isStringEmpty(errMsg)) {
			m_blError = false;
			m_sError = null;
		} else {
			m_blError = true;
			m_sError = errMsg;
		}
	}

	public String getError() {
		return m_sError;
	}

	@Override
	public boolean isRunning() {
		return m_blRunning;
	}

	@Override
	public void setRunning(boolean running) {
		// A repeated call with the same value returns early, so a second setRunning(true) keeps
		// the first start time.
		if (m_blRunning == running)
			return;
		m_blRunning = running;
		if (running)
			setStartTime(System.currentTimeMillis());
		else
			setEndTime(System.currentTimeMillis());
	}

	@Override
	public String toString() {
		if (isRunning()) {
			return "\"" + m_sExeName + "\" " + SrvRes.getString("Is Running") + "(" + SrvRes.getString("Run Time")
					+ " : " + ToolUtilities.time2String(getStartTime(), false) + ")";
		} else {
			// The duration is end minus start in milliseconds; for example, start 1000 and end
			// 1250 give "250ms".
			return "\"" + m_sExeName + "\" " + SrvRes.getString("Finished") + "("
					+ ToolUtilities.time2String(getStartTime(), false) + "  --  "
					+ ToolUtilities.time2String(getEndTime(), false) + ",  " + (getEndTime() - getStartTime()) + "ms)";
		}
	}

	public String getExeDescription() {
		return m_sExeName;
	}

	@Override
	public String getExeName() {
		return m_sExeName;
	}

	/**
	 * Prefers getExeDescription and falls back to getExeName when it is empty; in this class both
	 * return m_sExeName.
	 */
	public String getExeNameText() {
		if (!ToolUtilities.isStringEmpty(getExeDescription())) {
			return getExeDescription();
		}
		return getExeName();
	}

	public boolean isSystem() {
		return m_blSystem;
	}

	@Override
	public void destroySelf() {
	}

	@Override
	public void trace(String msg) throws RemoteException {
		if (msg == null)
			return;

		if (m_lstTrace == null)
			m_lstTrace = new ArrayList<Pair<Long, String>>();
		// Each entry stores its capture time and the trimmed text with exactly one trailing
		// newline.
		m_lstTrace.add(new Pair<Long, String>(System.currentTimeMillis(), msg.trim() + "\n"));

		// Removes entries from the front until the size is within MppContext.getTraceMaxLine();
		// with a limit of 3 and 4 entries, index 0 goes.
		while (m_lstTrace.size() > MppContext.getTraceMaxLine()) {
			m_lstTrace.remove(0);
		}
	}

	public String getTrace() {
		return getTrace(true);
	}

	public String getTrace(boolean withTime) {
		// Returns null, not an empty string, when nothing has been traced.
		if (ToolUtilities.isObjectEmpty(m_lstTrace))
			return null;

		String s = "";
		for (Pair<Long, String> one : m_lstTrace) {
			// The separator comes on top of each entry's own trailing newline, so the joined lines
			// show a blank line between them.
			if (!s.equals(""))
				s += "\n";
			if (withTime) {
				s += "[" + ToolUtilities.time2String(one.left, true) + "] ";
			}
			s += one.right;
		}
		return s;
	}
}
