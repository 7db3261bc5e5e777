package com.telrito.sshAgent;

import com.telrito.common.util.StringCounter;

public class SshAgentLock {

	/**
	 * 判断是否正在关机到
	 */
	StringCounter	_tryShutdown	= new StringCounter();

	/**
	 * 判断是否正在运行
	 */
	StringCounter	_isRunning		= new StringCounter();

	/**
	 * 尝试关机
	 * @param agentRDN
	 * @throws Exception
	 */
	protected void tryShutdownAgent(String agentRDN) throws Exception {
		_tryShutdown.addLock(agentRDN);
	}

	/**
	 * 结束 关机检测
	 * @param agentRDN
	 */
	protected void finishShutdownAgent(String agentRDN) {
		_tryShutdown.subLock(agentRDN);
	}

	/**
	 * 是否正在关机中
	 * @param agentRDN
	 * @return
	 */
	public boolean isShutdowning(String agentRDN) {
		return _tryShutdown.isLock(agentRDN);
	}

	/**
	 * 运行程序开始
	 * @param agentRDN
	 * @throws Exception
	 */
	public void startRunning(String agentRDN) throws Exception {
		if (isShutdowning(agentRDN))
			throw new Exception("Agent is deleting");
		_isRunning.addLock(agentRDN);
	}

	/**
	 * 运行程序完成
	 * @param agentRDN
	 */
	public void endRunning(String agentRDN) {
		_isRunning.subLock(agentRDN);
	}

	/**
	 * 程序是否处于运行中
	 * @param agentRDN
	 * @return
	 */
	public boolean isRunning(String agentRDN) {
		return _isRunning.isLock(agentRDN);
	}

}
