package com.telrito.model.versionTrans;

import java.io.Serializable;

/**
 * Extra information sent with a version commit (tag line, tag, user, comments); subclasses carry
 * what their receiver needs.
 */
public class VersionActionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String tagLineName;
	private String tagName;
	private String userName;
	private String comments;

	public String getTagLineName() {
		return tagLineName;
	}

	public void setTagLineName(String tagLineName) {
		this.tagLineName = tagLineName;
	}

	public String getTagName() {
		return tagName;
	}

	public void setTagName(String tagName) {
		this.tagName = tagName;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getComments() {
		return comments;
	}

	public void setComments(String comments) {
		this.comments = comments;
	}
}
