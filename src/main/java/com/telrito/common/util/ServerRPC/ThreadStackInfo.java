package com.telrito.common.util.ServerRPC;

import java.io.Serializable;

/** A thread of a running job with the stack it had when this was made (the runtime object is not kept). */
public class ThreadStackInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final long _threadId;
	private final String _threadName;
	private final String _state;
	private final StackTraceElement[] _stack;

	public ThreadStackInfo(Thread thread, Object runtimeObject) {
		_threadId = thread.getId();
		_threadName = thread.getName();
		_state = String.valueOf(thread.getState());
		_stack = thread.getStackTrace();
	}

	public long getThreadId() {
		return _threadId;
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append('"').append(_threadName).append("\" id=").append(_threadId).append(' ').append(_state).append('\n');
		for (StackTraceElement e : _stack)
			sb.append("\tat ").append(e).append('\n');
		return sb.toString();
	}
}
