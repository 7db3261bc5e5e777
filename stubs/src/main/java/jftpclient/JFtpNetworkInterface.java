/*
 * A stand-in for the JFtpNetworkInterface class of the jftpclient library (not served): the
 * address of an FTP server, used by JFtpClient.
 */
package jftpclient;

public class JFtpNetworkInterface {
	private final String host;
	private final int port;

	public JFtpNetworkInterface(String host, int port) {
		this.host = host;
		this.port = port;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}
}
