/*
 * Builds a JavaMail Session from MailSenderInfo.getProperties for each send, then fills a
 * MimeMessage with the sender, receivers, UTF-8 subject and text, and the current date.
 * Transport.send delivers it, so nothing is kept between calls.
 */
package com.telrito.common.util.mail;

import java.util.Date;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

/** Sends plain-text mail over SMTP. */
public class SimpleMailSender {

	/** Sends the mail; any failure (server, log-on, address) is thrown. */
	public static void sendTextMail_WithException(MailSenderInfo info) throws Exception {
		// With a null authenticator the session offers no credentials.
		Authenticator auth = null;
		if (info.isValidate()) {
			// The credentials are copied into final locals for the anonymous Authenticator, so it
			// uses the values read at this moment.
			final String user = info.getUserName(), pwd = info.getPassword();
			auth = new Authenticator() {
				protected PasswordAuthentication getPasswordAuthentication() {
					return new PasswordAuthentication(user, pwd);
				}
			};
		}
		Session session = Session.getInstance(info.getProperties(), auth);
		MimeMessage msg = new MimeMessage(session);
		msg.setFrom(new InternetAddress(info.getFromAddress()));
		// ';' is turned into ',' so that InternetAddress.parse accepts both separators. Two
		// addresses joined by ';' become two TO receivers. A null toAddress throws here.
		msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(info.getToAddress().replace(';', ',')));
		msg.setSubject(info.getSubject(), "UTF-8");
		msg.setSentDate(new Date());
		// A null text is sent as an empty body.
		msg.setText(info.getContent() == null ? "" : info.getContent(), "UTF-8");
		Transport.send(msg);
	}
}
