package com.telrito.client.util.CmnEvent;

import java.io.Serializable;

/** A snapshot of a pool as a task in it sees it. */
public class CmnThreadPoolInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String _name;
	private final int _max;
	private final int _running;
	private final int _waiting;
	private final int _waitPos;

	public CmnThreadPoolInfo(String name, int max, int running, int waiting, int waitPos) {
		_name = name;
		_max = max;
		_running = running;
		_waiting = waiting;
		_waitPos = waitPos;
	}

	/** e.g. "Pool : Q1, Running : 2 / 5, Waiting : 3, Position : 1" (position only while waiting, 1 based). */
	public String printInfo() {
		String s = "Pool : " + _name + ", Running : " + _running + " / " + _max + ", Waiting : " + _waiting;
		if (_waitPos >= 0)
			s += ", Position : " + (_waitPos + 1);
		return s;
	}

	public String toString() {
		return printInfo();
	}
}
