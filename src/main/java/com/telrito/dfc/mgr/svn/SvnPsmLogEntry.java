package com.telrito.dfc.mgr.svn;

import com.common.svn.tools.SVNLogEntryExt;

import java.util.Date;
import java.util.Map;

import org.tmatesoft.svn.core.SVNLogEntry;

/**
 * A log entry that can carry the log entry of the related PIM.
 */
public class SvnPsmLogEntry extends SVNLogEntryExt
{
	SVNLogEntryExt _pimEntry = null;

	/**
	 * @param changedPaths
	 *            a list of paths of changed items
	 * @param revision
	 *            a revision number
	 * @param author
	 *            author of this revision
	 * @param date
	 *            date of revision
	 * @param message
	 *            commit log message
	 */
	public SvnPsmLogEntry( Map changedPaths, long revision, String author, Date date, String message )
	{
		super( changedPaths, revision, author, date, message );
	}

	/**
	 * Copies the given entry, keeping its PIM entry if it has one.
	 */
	public SvnPsmLogEntry( SVNLogEntry entry, boolean isNeedChangePaths )
	{
		super( entry, isNeedChangePaths );
		// Only a SvnPsmLogEntry source has a PIM entry to carry over. The same reference is kept,
		// not a copy.
		if ( entry instanceof SvnPsmLogEntry ) {
			this.setPimEntry( ( (SvnPsmLogEntry) entry ).getPimEntry() );
		}
	}

	public SVNLogEntryExt getPimEntry()
	{
		return _pimEntry;
	}

	public void setPimEntry( SVNLogEntryExt pimEntry )
	{
		_pimEntry = pimEntry;
	}
}
