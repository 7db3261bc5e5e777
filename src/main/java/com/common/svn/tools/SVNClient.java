package com.common.svn.tools;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.io.dav.DAVRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.fs.FSRepositoryFactory;
import org.tmatesoft.svn.core.internal.io.svn.SVNRepositoryFactoryImpl;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNWCUtil;

/**
 * Working-copy operations on one repository URL, over SVNKit (http, svn and file URLs).
 */
public class SVNClient {
	static {
		DAVRepositoryFactory.setup();
		SVNRepositoryFactoryImpl.setup();
		FSRepositoryFactory.setup();
	}

	private final SVNClientManager mgr;
	private String url = null;
	private File lastCheckout = null;

	public SVNClient(String user, String password) {
		mgr = SVNClientManager.newInstance(SVNWCUtil.createDefaultOptions(true), user, password);
	}

	/** The URL in SVNKit's canonical form. */
	public static String formatUrl(String url) throws SVNException {
		if (url == null || url.trim().isEmpty())
			return "";
		return newURL(url).toString();
	}

	public static SVNURL newURL(String url) throws SVNException {
		return SVNURL.parseURIEncoded(url.trim());
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public SVNClientManager getMgr() {
		return mgr;
	}

	public void setDefaultEventHandler(ISVNEventHandler handler) {
		mgr.setEventHandler(handler);
	}

	/** Releases the working-copy locks an interrupted operation left in the last checkout folder. */
	public void tryUnlock() {
		File dir = lastCheckout;
		if (dir == null || !new File(dir, ".svn").exists())
			return;
		try {
			mgr.getWCClient().doCleanup(dir);
		} catch (SVNException exp) {
			// nothing to release
		}
	}

	/**
	 * @param empty check out only the folder itself (children are fetched by the updates)
	 */
	public long checkout(String url, File dir, boolean empty) throws SVNException {
		return checkout(url, dir, empty, SVNRevision.HEAD.getNumber());
	}

	/** Local folders already in dir (the callers make the data folder first) are taken into the working copy. */
	public long checkout(String url, File dir, boolean empty, long revision) throws SVNException {
		SVNRevision rev = revision < 0 ? SVNRevision.HEAD : SVNRevision.create(revision);
		lastCheckout = dir;
		return mgr.getUpdateClient().doCheckout(newURL(url), dir, rev, rev, empty ? SVNDepth.EMPTY : SVNDepth.INFINITY, true);
	}

	/** Number of files under the URL at the revision (below 0: head). */
	public int countFiles(SVNURL url, long revision) throws SVNException {
		SVNRepository repo = mgr.createRepository(url, true);
		try {
			return countFiles(repo, "", revision < 0 ? -1 : revision);
		} finally {
			repo.closeSession();
		}
	}

	private int countFiles(SVNRepository repo, String path, long revision) throws SVNException {
		int cnt = 0;
		for (Object o : repo.getDir(path, revision, null, (java.util.Collection) null)) {
			SVNDirEntry e = (SVNDirEntry) o;
			String child = path.isEmpty() ? e.getName() : path + "/" + e.getName();
			cnt += e.getKind() == SVNNodeKind.DIR ? countFiles(repo, child, revision) : 1;
		}
		return cnt;
	}

	public void update(File[] files) throws SVNException {
		update(-1, files);
	}

	public void update(long revision, File[] files) throws SVNException {
		mgr.getUpdateClient().doUpdate(files, revision < 0 ? SVNRevision.HEAD : SVNRevision.create(revision), SVNDepth.INFINITY, true, true);
	}

	/** Brings the folders into the working copy without their children. */
	public void updateEmpty(File[] files) throws SVNException {
		mgr.getUpdateClient().doUpdate(files, SVNRevision.HEAD, SVNDepth.EMPTY, true, true);
	}

	/**
	 * Fetches the files at the revision, with each parent folder down from the working-copy root
	 * that is not in the working copy yet. Those come in without their children; a parent already
	 * in the working copy keeps its depth and children (and its scheduled additions).
	 */
	public void updateFilesIncludeParent(File[] files, long revision) throws SVNException {
		SVNRevision rev = revision < 0 ? SVNRevision.HEAD : SVNRevision.create(revision);
		for (File f : files) {
			List<File> parents = new ArrayList<File>();
			for (File p = f.getAbsoluteFile().getParentFile(); p != null && !isInWorkingCopy(p); p = p.getParentFile())
				parents.add(0, p);
			for (File p : parents)
				mgr.getUpdateClient().doUpdate(new File[] { p }, rev, SVNDepth.EMPTY, true, true);
			mgr.getUpdateClient().doUpdate(new File[] { f }, rev, SVNDepth.INFINITY, true, true);
		}
	}

	/** Versioned in a working copy, or scheduled for addition to it (only a working-copy root has a .svn folder). */
	private boolean isInWorkingCopy(File file) {
		try {
			SVNStatus status = mgr.getStatusClient().doStatus(file, false);
			return status != null && status.isVersioned();
		} catch (SVNException exp) {
			return false; // no working copy holds it
		}
	}

	/** Like updateFilesIncludeParent at head; a path missing in the repository is no error. */
	public void updateFileIncludeParent_WithoutError(File file) {
		try {
			updateFilesIncludeParent(new File[] { file }, -1);
		} catch (SVNException exp) {
			// not in the repository yet: it is added later
		}
	}

	public void addFile(File file) throws SVNException {
		addFile(new File[] { file });
	}

	public void addFile(File[] files) throws SVNException {
		mgr.getWCClient().doAdd(files, true, false, true, SVNDepth.INFINITY, false, false, true);
	}

	public void delete(File file) throws SVNException {
		mgr.getWCClient().doDelete(file, true, true, false);
	}

	public void move(File from, File to) throws SVNException {
		mgr.getMoveClient().doMove(from, to);
	}

	public void revert(File[] files) throws SVNException {
		mgr.getWCClient().doRevert(files, SVNDepth.INFINITY, null);
	}

	public void cleanup(File dir) throws SVNException {
		mgr.getWCClient().doCleanup(dir);
	}

	public long commit(String message, File[] files) throws SVNException {
		return mgr.getCommitClient().doCommit(files, false, message, null, null, false, true, SVNDepth.INFINITY).getNewRevision();
	}

	/** The key getHistoryList(url, paths) gives the entries of a relative path under. */
	public String getAbsPath(String relPath) {
		String base = url == null ? "" : url;
		String rel = relPath == null ? "" : relPath.replace('\\', '/');
		while (rel.startsWith("/"))
			rel = rel.substring(1);
		return (base.endsWith("/") ? base : base + "/") + rel;
	}

	/** History of one path relative to the URL, newest first. */
	public List<SVNLogEntryExt> getHistoryList(String url, String relPath) throws SVNException {
		SVNRepository repo = mgr.createRepository(newURL(url), true);
		try {
			final String rel = relPath.replace('\\', '/').replaceFirst("^/+", "");
			List<SVNLogEntryExt> lst = new ArrayList<SVNLogEntryExt>();
			repo.log(new String[] { rel }, 0, -1, true, false, entry -> {
				SVNLogEntryExt e = new SVNLogEntryExt(entry, true);
				e.setPath(rel);
				lst.add(0, e);
			});
			return lst;
		} finally {
			repo.closeSession();
		}
	}

	/** Histories of several relative paths, by getAbsPath of each. */
	public Map<String, List<SVNLogEntryExt>> getHistoryList(String url, String[] relPaths) throws SVNException {
		Map<String, List<SVNLogEntryExt>> map = new LinkedHashMap<String, List<SVNLogEntryExt>>();
		SVNClient keyer = new SVNClient(null, null);
		keyer.setUrl(url);
		for (String p : relPaths) {
			List<SVNLogEntryExt> lst;
			try {
				lst = getHistoryList(url, p);
			} catch (SVNException exp) {
				lst = new ArrayList<SVNLogEntryExt>();
			}
			map.put(keyer.getAbsPath(p), lst);
		}
		return map;
	}
}
