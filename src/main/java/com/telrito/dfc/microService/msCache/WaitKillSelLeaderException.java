/*
 * Checked exception with a fixed message: this host is marked leader but is dead, so callers must
 * wait for a new election.
 */
package com.telrito.dfc.microService.msCache;

/**
 * 当前主机是Leader的状态，但是Leader已失效。<br>
 * 需要等待新的Leader被选举
 */
public class WaitKillSelLeaderException extends Exception {

	public WaitKillSelLeaderException() {
		super("Current leader is myself but it was dead. Please wait a moment until new leader assume office ... ...");
	}
}
