package com.telrito.gardian;

/**
 * Timing constants shared by the guardian, its master and the agents (milliseconds).
 */
public class GUDConst {
	/** Interval between two pings of a master to its agents, or of an agent to its master. */
	public static final long PING_INTERVAL = 10 * 1000L;
	/** Pause before a remote call that failed on the network is tried again. */
	public static final long RMI_FAIL_RETRY_INTERVAL = 3 * 1000L;
	/** Longest wait for a started agent process to come up. */
	public static final long START_AGENT_TIMEOUT = 60 * 1000L;
}
