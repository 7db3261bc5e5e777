/*
 * Carries the server's FTP settings, which are set only through the constructor and have no
 * setters; being Serializable, it can be sent to the clients.
 */
package com.telrito.common.DataStructure;

import java.io.Serializable;

/** The server's FTP settings as the clients get them. */
public class FTPConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	private boolean _enable;
	private int _port;
	private String _userName;
	private String _password;
	private String _homePath;

	public FTPConfig(boolean enable, int port, String userName, String password, String homePath) {
		_enable = enable;
		_port = port;
		_userName = userName;
		_password = password;
		_homePath = homePath;
	}

	public boolean isFTPEnable() {
		return _enable;
	}

	/**
	 * The port is returned exactly as given to the constructor; no range check is made on it.
	 */
	public int getPort() {
		return _port;
	}

	public String getUserName() {
		return _userName;
	}

	public String getPassword() {
		return _password;
	}

	public String getHomePath() {
		return _homePath;
	}
}
