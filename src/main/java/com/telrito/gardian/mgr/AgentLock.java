/*
 * Coordinates worker deletion with running work through two StringCounter sets, one for keys being
 * shut down and one for keys currently running. Worker keys are "agent-port", so W_L_S("a1", 8001)
 * gives "a1-8001". Agent-level shutdown uses the bare agent name in the same shutdown counter.
 */
package com.telrito.gardian.mgr;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringCounter;

public class AgentLock {
	StringCounter _tryShutdown = new StringCounter();
	StringCounter _isRunning = new StringCounter();

	public static String W_L_S(String agent, int workerPort) {
		return agent + "-" + workerPort;
	}

	/**
	 * Marks the worker first so that startRunning refuses new work, then waits for running work to
	 * end; on success the mark stays until finishShutdownWorker, and on timeout it is removed
	 * before throwing.
	 */
	protected void tryShutdownWorker(String agent, int workerPort)
			throws Exception {
		// 等待Worker结束运行后才能删除
		synchronized (this) {
			_tryShutdown.addLock(W_L_S(agent, workerPort));
		}
		long lStart = System.currentTimeMillis();
		while (this.isRunning(agent, workerPort)) {
			if ((System.currentTimeMillis() - lStart) > 30000) {
				_tryShutdown.subLock(W_L_S(agent, workerPort));
				throw new Exception(
						SrvRes.getString("Worker is too busy, can not be deleted"));// 如果超过30s,依然没有正常退出，停止操作。
			}
		}
	}

	protected void tryShutdownAgent(String agent) throws Exception {
		_tryShutdown.addLock(agent);
	}

	protected void finishShutdownWorker(String agent, int workerPort) {
		_tryShutdown.subLock(W_L_S(agent, workerPort));
	}

	protected void finishShutdownAgent(String agent) {
		_tryShutdown.subLock(agent);
	}

	/**
	 * Checks only the worker key, not an agent-level mark.
	 */
	public boolean isShutdowning(String agent, int workerPort) {
		return _tryShutdown.isLock(W_L_S(agent, workerPort));
	}

	public boolean isShutdowning(String agent) {
		return _tryShutdown.isLock(agent);
	}

	/**
	 * Synchronized on the same monitor as the marking in tryShutdownWorker, so this check and a
	 * new shutdown mark cannot interleave; each successful call must be paired with endRunning.
	 */
	public synchronized void startRunning(String agent, int workerPort) throws Exception {
		if (this.isShutdowning(agent, workerPort)) {
			throw new Exception("Worker is deleting");
		}
		_isRunning.addLock(W_L_S(agent, workerPort));
	}

	public void endRunning(String agent, int workerPort) {
		_isRunning.subLock(W_L_S(agent, workerPort));
	}

	public boolean isRunning(String agent, int workerPort) {
		return _isRunning.isLock(W_L_S(agent, workerPort));
	}

}
