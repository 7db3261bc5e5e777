package com.common.svn.tools;

import java.util.Date;
import java.util.Map;

import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * A log entry of one path, with the server's commit message decoded.
 */
public class SVNLogEntryExt extends SVNLogEntry {
	private static final long serialVersionUID = -2946434640346036346L;

	private String path = null;

	public SVNLogEntryExt(Map changedPaths, long revision, String author, Date date, String message) {
		super(changedPaths, revision, author, date, message);
	}

	/**
	 * @param isNeedChangePaths keep the changed paths of the entry
	 */
	public SVNLogEntryExt(SVNLogEntry entry, boolean isNeedChangePaths) {
		super(isNeedChangePaths ? entry.getChangedPaths() : null, entry.getRevision(), entry.getAuthor(), entry.getDate(), entry.getMessage());
		if (entry instanceof SVNLogEntryExt)
			path = ((SVNLogEntryExt) entry).path;
	}

	/** The queried path, relative to the URL of the client. */
	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public SvnMessage getSvnMessage() {
		return SvnMessage.fromJsonString(getMessage());
	}

	@Override
	public String toString() {
		return "r" + getRevision() + " " + getAuthor() + " " + getPath();
	}
}
