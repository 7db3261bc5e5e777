/*
 * A stand-in for the JFtpClient class of the jftpclient library (not served), with the members
 * the project calls, over the FTP client of commons-net.
 */
package jftpclient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;

public class JFtpClient {
	private final JFtpNetworkInterface server;
	private final FTPClient ftp = new FTPClient();
	private String localPath = ".";

	public JFtpClient(JFtpNetworkInterface server) {
		this.server = server;
	}

	/** Connects and logs on (passive mode); false when the server refuses the user. */
	public boolean login(String user, String password) throws IOException {
		ftp.connect(server.getHost(), server.getPort());
		ftp.enterLocalPassiveMode();
		return ftp.login(user, password);
	}

	/** "I" binary, "A" ASCII. */
	public boolean setType(String type) throws IOException {
		return ftp.setFileType("I".equalsIgnoreCase(type) ? FTP.BINARY_FILE_TYPE : FTP.ASCII_FILE_TYPE);
	}

	/** Folder the transferred files are read from and written to. */
	public void setLocalPath(String path) {
		localPath = path;
	}

	public boolean changeDir(String dir) throws IOException {
		return ftp.changeWorkingDirectory(dir);
	}

	/** Uploads the local file of that name into the current remote folder. */
	public boolean putFile(String name) throws IOException {
		try (InputStream in = new FileInputStream(new File(localPath, name))) {
			return ftp.storeFile(name, in);
		}
	}

	/** Downloads the remote file of that name into the local folder. */
	public boolean getFile(String name) throws IOException {
		try (OutputStream out = new FileOutputStream(new File(localPath, name))) {
			return ftp.retrieveFile(name, out);
		}
	}

	public void close() {
		try {
			if (ftp.isConnected()) {
				ftp.logout();
				ftp.disconnect();
			}
		} catch (IOException exp) {
			// the connection is gone anyway
		}
	}
}
