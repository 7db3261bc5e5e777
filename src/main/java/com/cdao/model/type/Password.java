package com.cdao.model.type;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * A password field: stored in its encoded text form (toString), read back through the String
 * constructor, never shown in plain text.
 */
public class Password implements Serializable {
	private static final long serialVersionUID = 7131651950406446498L;
	private static final String PREFIX = "#PWD#:";

	private final String password;

	/** @param text the password, or its encoded form */
	public Password(String text) {
		if (text != null && text.startsWith(PREFIX))
			text = new String(Base64.getDecoder().decode(text.substring(PREFIX.length())), StandardCharsets.UTF_8);
		this.password = text;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		return password == null ? "" : PREFIX + Base64.getEncoder().encodeToString(password.getBytes(StandardCharsets.UTF_8));
	}
}
