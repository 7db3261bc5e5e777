/*
 * A checked exception that carries only a message and has a fixed serialization version.
 */
package com.telrito.sshAgent;

public class AgentDisconnectException extends  Exception{
	private static final long serialVersionUID = 5273405678347799911L;
	public AgentDisconnectException(String msg) {
		super(msg);
	}
}
