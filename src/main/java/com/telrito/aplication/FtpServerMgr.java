package com.telrito.aplication;

import com.telrito.common.DataStructure.FTPConfig;
import com.telrito.common.util.MppContext;

/**
 * The FTP settings of the server (com.project.FTPServer.* in base.conf); FTP is enabled when a
 * port is set.
 */
public class FtpServerMgr {
	private static final FtpServerMgr INSTANCE = new FtpServerMgr();

	public static FtpServerMgr getInstance() {
		return INSTANCE;
	}

	public FTPConfig getFtpConfig() {
		int port = MppContext.getInt("com.project.FTPServer.port", -1);
		return new FTPConfig(port > 0, port, MppContext.getString("com.project.FTPServer.user", ""),
				MppContext.getString("com.project.FTPServer.password", ""), MppContext.getString("com.project.FTPServer.path", "ftp"));
	}
}
