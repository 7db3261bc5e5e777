/*
 * Returned by a WebSocket log-on, holding the session id the client later hands to logout, the
 * user alias and a lifetime in seconds; all fields are plain and mutable, defaulting to null or
 * zero.
 */
package cell.nio.ws;

import java.io.Serializable;

/**
 * The session a WebSocket client got at log-on.
 */
public class WsSession implements Serializable {

	private static final long serialVersionUID = 1L;

	private String sessionId;

	private String userAlias;

	private int expirtSecond;

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUserAlias() {
		return userAlias;
	}

	public void setUserAlias(String userAlias) {
		this.userAlias = userAlias;
	}

	public int getExpirtSecond() {
		return expirtSecond;
	}

	public void setExpirtSecond(int expirtSecond) {
		this.expirtSecond = expirtSecond;
	}
}
