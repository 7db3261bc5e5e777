package com.common.svn.tools;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.Serializable;

/**
 * The commit message the server writes: who, what, which operation; stored as JSON text.
 */
public class SvnMessage implements Serializable {
	private static final long serialVersionUID = 3566004402924398474L;
	private static final Gson GSON = new Gson();

	private String user;
	private String msg;
	private String opType;

	public SvnMessage(String user, String msg, String opType) {
		this.user = user;
		this.msg = msg;
		this.opType = opType;
	}

	public String getUser() {
		return user;
	}

	public String getMsg() {
		return msg;
	}

	public String getOpType() {
		return opType;
	}

	public String toJsonString() {
		return GSON.toJson(this);
	}

	/** The message of a commit log text, null when the text is not such a message. */
	public static SvnMessage fromJsonString(String text) {
		if (text == null || !text.trim().startsWith("{"))
			return null;
		try {
			SvnMessage m = GSON.fromJson(text, SvnMessage.class);
			return m == null || m.opType == null ? null : m;
		} catch (JsonSyntaxException exp) {
			return null;
		}
	}
}
