package com.telrito.common.util.ssh;

import java.io.ByteArrayOutputStream;
import java.io.File;

import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

/**
 * Runs commands and copies files over SSH (JSch), logging on with a password or with a key file
 * (the password is then the key's pass phrase). Host keys are not checked. Timeouts are in ms.
 */
public class SshUtil {

	static Session open(String host, int port, String user, String pwd, File keyFile, int timeout) throws JSchException {
		JSch jsch = new JSch();
		if (keyFile != null)
			jsch.addIdentity(keyFile.getAbsolutePath(), pwd == null || pwd.isEmpty() ? null : pwd.getBytes());
		Session s = jsch.getSession(user, host, port);
		if (keyFile == null)
			s.setPassword(pwd);
		s.setConfig("StrictHostKeyChecking", "no");
		s.connect(timeout);
		return s;
	}

	/**
	 * Runs the command, collecting its output and error text; waits for its end at most
	 * {@code wait} ms (negative: until it ends). Returns its exit status, -1 when still running.
	 */
	static int exec(Session s, String cmd, StringBuffer out, StringBuffer err, long wait) throws Exception {
		ChannelExec ch = (ChannelExec) s.openChannel("exec");
		ch.setCommand(cmd);
		ByteArrayOutputStream bOut = new ByteArrayOutputStream();
		ByteArrayOutputStream bErr = new ByteArrayOutputStream();
		ch.setOutputStream(bOut);
		ch.setErrStream(bErr);
		ch.connect();
		long end = wait < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + wait;
		try {
			while (!ch.isClosed() && System.currentTimeMillis() < end)
				Thread.sleep(50L);
			return ch.isClosed() ? ch.getExitStatus() : -1;
		} finally {
			ch.disconnect();
			if (out != null)
				out.append(bOut.toString("UTF-8"));
			if (err != null)
				err.append(bErr.toString("UTF-8"));
		}
	}

	public static int runSSH(String host, int port, String user, String pwd, String cmd, StringBuffer out, StringBuffer err, int timeout)
			throws Exception {
		return runSSH(host, port, user, null, pwd, cmd, out, err, timeout);
	}

	public static int runSSH(String host, int port, String user, File keyFile, String pwd, String cmd, StringBuffer out, StringBuffer err,
			int timeout) throws Exception {
		Session s = open(host, port, user, pwd, keyFile, timeout);
		try {
			return exec(s, cmd, out, err, -1);
		} finally {
			s.disconnect();
		}
	}

	/** Runs the command and waits for it at most {@code waitTimeOut} ms; -1 when it still runs. */
	public static int runSSHAndWait(String host, int port, String user, String pwd, File keyFile, String cmd, StringBuffer out,
			StringBuffer err, long waitTimeOut, int timeout) throws Exception {
		Session s = open(host, port, user, pwd, keyFile, timeout);
		try {
			return exec(s, cmd, out, err, waitTimeOut);
		} finally {
			s.disconnect();
		}
	}

	/** As runSSHAndWait with a password: a command that goes on (e.g. a started service) is left running. */
	public static int runSSH_NoBlock(String host, int port, String user, String pwd, String cmd, StringBuffer out, StringBuffer err,
			long waitTimeOut, int timeout) throws Exception {
		return runSSHAndWait(host, port, user, pwd, null, cmd, out, err, waitTimeOut, timeout);
	}

	public static long scpPut(String host, int port, String user, String pwd, File localFile, String remoteFile, int timeout) throws Exception {
		return scpPut(host, port, user, null, pwd, localFile, remoteFile, timeout);
	}

	/** Copies the local file to the remote path, creating its folder; returns its size. */
	public static long scpPut(String host, int port, String user, File keyFile, String pwd, File localFile, String remoteFile, int timeout)
			throws Exception {
		Session s = open(host, port, user, pwd, keyFile, timeout);
		try {
			ChannelSftp sftp = (ChannelSftp) s.openChannel("sftp");
			sftp.connect(timeout);
			try {
				int i = remoteFile.lastIndexOf('/');
				if (i > 0)
					mkdirs(sftp, remoteFile.substring(0, i));
				sftp.put(localFile.getAbsolutePath(), remoteFile);
			} finally {
				sftp.disconnect();
			}
			return localFile.length();
		} finally {
			s.disconnect();
		}
	}

	/** Creates the remote folder and its missing parents. */
	static void mkdirs(ChannelSftp sftp, String dir) throws SftpException {
		try {
			sftp.stat(dir);
		} catch (SftpException notThere) {
			int i = dir.lastIndexOf('/');
			if (i > 0)
				mkdirs(sftp, dir.substring(0, i));
			sftp.mkdir(dir);
		}
	}

	public static long scpGet(String host, int port, String user, String pwd, String remoteFile, File localFile, int timeout) throws Exception {
		return scpGet(host, port, user, null, pwd, remoteFile, localFile, timeout);
	}

	/** Copies the remote file to the local one; returns its size. */
	public static long scpGet(String host, int port, String user, File keyFile, String pwd, String remoteFile, File localFile, int timeout)
			throws Exception {
		Session s = open(host, port, user, pwd, keyFile, timeout);
		try {
			ChannelSftp sftp = (ChannelSftp) s.openChannel("sftp");
			sftp.connect(timeout);
			try {
				if (localFile.getParentFile() != null)
					localFile.getParentFile().mkdirs();
				sftp.get(remoteFile, localFile.getAbsolutePath());
			} finally {
				sftp.disconnect();
			}
			return localFile.length();
		} finally {
			s.disconnect();
		}
	}
}
