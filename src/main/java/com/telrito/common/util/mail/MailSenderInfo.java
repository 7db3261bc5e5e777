/*
 * Holds mutable settings that are filled through the setters and read by
 * SimpleMailSender.sendTextMail_WithException. The SMTP session uses only host, port and the
 * log-on flag, through getProperties. The user name and password are used only when validate is
 * set, and the sender, receivers, subject and text go into the message.
 */
package com.telrito.common.util.mail;

import java.util.Properties;

/** What a plain-text mail needs: SMTP server, log-on, sender, receivers, subject and text. */
public class MailSenderInfo {
	private String mailServerHost;
	/**
	 * The port is kept as text, and 25 is the default until a setter changes it.
	 */
	private String mailServerPort = "25";
	private String userName;
	private String password;
	/**
	 * While this is false, no log-on is made and userName and password are ignored.
	 */
	private boolean validate = false;
	private String fromAddress;
	private String toAddress;
	private String subject;
	private String content;

	/** The SMTP session settings. */
	public Properties getProperties() {
		// A new Properties is built on each call, so later setter changes show up in the next
		// session.
		Properties p = new Properties();
		// Properties rejects null values, so the host must be set before this is called, or put
		// throws NullPointerException.
		p.put("mail.smtp.host", mailServerHost);
		// A null or blank port falls back to "25", and any other port is trimmed, so " 587 "
		// becomes "587".
		p.put("mail.smtp.port", mailServerPort == null || mailServerPort.trim().isEmpty() ? "25" : mailServerPort.trim());
		// The log-on flag is passed as the text "true" or "false", which is the form the
		// mail.smtp.auth property takes.
		p.put("mail.smtp.auth", validate ? "true" : "false");
		return p;
	}

	public String getMailServerHost() {
		return mailServerHost;
	}

	public void setMailServerHost(String mailServerHost) {
		this.mailServerHost = mailServerHost;
	}

	public String getMailServerPort() {
		return mailServerPort;
	}

	public void setMailServerPort(String mailServerPort) {
		this.mailServerPort = mailServerPort;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** Whether the server wants a log-on. */
	public boolean isValidate() {
		return validate;
	}

	public void setValidate(boolean validate) {
		this.validate = validate;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	public void setFromAddress(String fromAddress) {
		this.fromAddress = fromAddress;
	}

	/** One or more addresses, separated by ',' or ';'. */
	public String getToAddress() {
		return toAddress;
	}

	public void setToAddress(String toAddress) {
		this.toAddress = toAddress;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}
}
