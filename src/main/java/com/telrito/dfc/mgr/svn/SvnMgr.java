/*
 * Mirrors the application's model data into a Subversion working copy and reads it back. The
 * configured repository URL, user and password build SVNClient instances. Bulk operations check
 * out a local folder, have the per-type processors dump or adjust files, add and delete entries,
 * then commit. Other operations replay recorded change lists, or fetch history at a given
 * revision. Most write operations borrow a fresh client under the shared _opLock and must hand it
 * back through returnSVN. A ProgressEventHandler turns SVN events into progress and cancellation
 * checks. History export checks out one revision into a temporary folder, converts it into PIM,
 * PSM, ENV, ENUM and ENTITY_CLASS folders and returns it zipped.
 */
package com.telrito.dfc.mgr.svn;

import com.common.svn.tools.SVNClient;
import com.common.svn.tools.SVNLogEntryExt;
import com.common.svn.tools.SvnMessage;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.OpLock;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.ZipUtils;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.ModelExt;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.usertype.convertor.MOConvertor;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

import org.dom4j.DocumentException;
import org.dom4j.Element;
import org.tmatesoft.svn.core.SVNCancelException;
import org.tmatesoft.svn.core.SVNDepth;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.wc.ISVNEventHandler;
import org.tmatesoft.svn.core.wc.ISVNStatusHandler;
import org.tmatesoft.svn.core.wc.SVNEvent;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.core.wc.SVNStatus;
import org.tmatesoft.svn.core.wc.SVNStatusType;

/**
 * Singleton manager; instances come from getInstance(), since the constructor is protected.
 */
public class SvnMgr extends BaseMgr {
	public static final String LOG = "SvnMgr";

	public static final String CONF_FILE = "conf/svn.conf";

	public static final String CONF_ITEM_ENABLE = "svn.support";
	public static final String CONF_ITEM_URL = "svn.url";
	public static final String CONF_ITEM_USER = "svn.user";
	public static final String CONF_ITEM_PWD = "svn.password";

	static SvnMgr _instance = null;

	/**
	 * Lazily creates the single instance; the method is synchronized, so concurrent first calls
	 * still build only one SvnMgr.
	 */
	public static synchronized SvnMgr getInstance() {
		if (_instance == null) {
			_instance = new SvnMgr();
		}
		return _instance;
	}

	protected SvnMgr() {
	}

	public boolean isSvnEnable() {
		return MppContext.getBoolean(CONF_ITEM_ENABLE, false);
	}

	/**
	 * Reads svn.url and normalises it through SVNClient.formatUrl; a formatting SVNException is
	 * rethrown unchecked via ToolUtilities. An empty configured value stays empty, and hasUrl()
	 * then reports false.
	 */
	public String getUrl() {
		String confUrl = MppContext.getString(CONF_ITEM_URL, "");
		try {
			confUrl = SVNClient.formatUrl(confUrl);
		} catch (SVNException exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
		// A trailing "/" is appended to a configured URL, so callers can concatenate sub-paths
		// such as "DRS_SVN_FILE".
		if (!ToolUtilities.isStringEmpty(confUrl) && !confUrl.endsWith("/")) {
			confUrl = confUrl + "/";
		}
		return confUrl;
	}

	public String getUser() {
		return MppContext.getString(CONF_ITEM_USER, "");
	}

	public String getPassword() {
		return MppContext.getString(CONF_ITEM_PWD, "");
	}

	/**
	 * Guard used before checkout or commit work: true only when the normalised URL is non-empty.
	 */
	public boolean hasUrl() {
		return !ToolUtilities.isStringEmpty(getUrl());
	}

	/**
	 * Serialises the borrow/return cycle of write operations; held from borrowSVN until returnSVN.
	 */
	OpLock _opLock = new OpLock() {
	};
	/**
	 * Wait limit passed to _opLock.lock when a second operation tries to borrow a client while one
	 * is running.
	 */
	static final int LOCK_TIMEOUT = 2000;
	/**
	 * Lazily built shared client handed out by getSvnClient; separate from the per-operation
	 * clients made by borrowSVN.
	 */
	SVNClient _svn = null;
	ReentrantLock _lockSvn = new ReentrantLock();

	/**
	 * Creates the shared client on first call under _lockSvn, so concurrent callers all receive
	 * the same instance; later calls just return it.
	 */
	public SVNClient getSvnClient() throws TimeoutException, SVNException {
		_lockSvn.lock();
		try {
			if (_svn == null) {
				_svn = newSVN();
			}
			return _svn;
		} finally {
			_lockSvn.unlock();
		}
	}

	/**
	 * Builds an unlocked client with the current credentials and URL; each call yields a new
	 * client, so config changes take effect on the next call.
	 */
	public SVNClient newSVN() throws SVNException {
		SVNClient svn = new SVNClient(getUser(), getPassword());
		svn.setUrl(getUrl());
		return svn;
	}

	/**
	 * Takes the operation lock, failing with TimeoutException after LOCK_TIMEOUT, and then creates
	 * a new client. If client creation throws, the lock is released before rethrowing so it is not
	 * left held; on success the caller owns the lock and must call returnSVN, normally in a
	 * finally block.
	 */
	public SVNClient borrowSVN(String sMsg) throws TimeoutException, SVNException {
		_opLock.lock(sMsg, LOCK_TIMEOUT);
		try {
			SVNClient svn = newSVN();
			return svn;
		} catch (Throwable err) {
			_opLock.unlock();
			throw err;
		}
	}

	/**
	 * Releases the client's SVN lock and disposes its manager; any error there is only logged, so
	 * _opLock.unlock always runs and the next borrowSVN can proceed.
	 */
	public void returnSVN(SVNClient svn) {
		try {
			svn.tryUnlock();
			svn.getMgr().dispose();
		} catch (Throwable err) {
			ToolUtilities.error(LOG, err);
		}
		_opLock.unlock();
	}

	/**
	 * Rebuilds the repository contents from the current data in several steps. It wipes the local
	 * root, checks out, deletes everything in the repository and commits that, then dumps all
	 * data, adds the dump folder and commits with OP_TYPE_REBUILD. It uses its own client rather
	 * than borrowSVN, so it does not take _opLock. The local copy is deleted and the client
	 * disposed whether or not it succeeds.
	 */
	public void rebuildSvnBase(ProgressControllerFEIntf prog, String user) throws Exception {
		if (!hasUrl()) {
			return;
		}
		ToolUtilities.deleteFileFolder(SvnConst.FILE_LOCAL_ROOT_FOLDER);
		ToolUtilities.createFolder(SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath());
		SVNClient svn = new SVNClient(getUser(), getPassword());
		ProgressEventHandler handler = new ProgressEventHandler(prog);
		svn.setDefaultEventHandler(handler);
		try {
			ProgressCtrlUtil.sendProcess(prog, 1, "Checkout SVN Base", true);
			svn.checkout(getUrl(), SvnConst.FILE_LOCAL_ROOT_FOLDER, true);
			// A failure while emptying the repository is swallowed, so the rebuild still dumps and
			// commits fresh data on top of whatever remained.
			try {
				ProgressCtrlUtil.sendProcess(prog, 2, "Clean All SVN Base", true);
				deleteAll(svn);
			} catch (Throwable e) {
			}
			ProgressCtrlUtil.sendProcess(prog, 9, "Begin dump data", true);
			dumpAllFiles(new ChildProgress(10, 50, prog));
			ProgressCtrlUtil.sendProcess(prog, 50, "Add to svn ... ", true);
			svn.addFile(new File[] { SvnConst.FILE_LOCAL_FOLDER });

			ProgressCtrlUtil.sendProcess(prog, 96, "Commit ... ", true);
			forceCommit(svn, new SvnMessage(user, "Rebuild all svn base", "OP_TYPE_REBUILD"));
		} finally {
			ToolUtilities.deleteFileFolder(SvnConst.FILE_LOCAL_ROOT_FOLDER);
			ProgressCtrlUtil.sendFinishProcess(prog);
			svn.getMgr().dispose();
		}
	}

	/**
	 * Bridges SVNKit callbacks to the progress controller. Cancelling the progress aborts the
	 * running SVN operation, and each file event becomes a message or a percentage.
	 */
	public class ProgressEventHandler implements ISVNEventHandler {
		ProgressControllerFEIntf _prog = null;
		/**
		 * Prefix stripped from event file paths when building readable messages; defaults to the
		 * local data folder.
		 */
		String _rootFolderPath = SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath();
		/**
		 * Expected number of file events; the default -1 means unknown, so handleEvent only
		 * updates the message text.
		 */
		int _fileCount = -1;
		int _filePos = 0;

		public ProgressEventHandler(ProgressControllerFEIntf prog) {
			this._prog = prog;
		}

		public ProgressEventHandler(ProgressControllerFEIntf prog, String rootFolderPath, int fileCount) {
			_prog = prog;
			_rootFolderPath = rootFolderPath;
			_fileCount = fileCount;
		}

		@Override
		public void checkCancelled() throws SVNCancelException {
			if (ProgressCtrlUtil.isCancel(_prog)) {
				throw new SVNCancelException();
			}
		}

		@Override
		public void handleEvent(SVNEvent event, double progress) throws SVNException {
			if (_prog != null) {
				String sMsg = "";
				if (event.getFile() != null) {
					sMsg = SrvRes.getString("svn_" + event.getAction()) + " : " + SvnMgr.convertFilePath2Readable(event.getFile().getAbsolutePath(), _rootFolderPath);
				}
				if (event.getFile() != null && _fileCount > 0) {
					ProgressCtrlUtil.sendProcess(_prog, _filePos++ * 100 / _fileCount, sMsg, true);
				} else {
					ProgressCtrlUtil.setMessage(_prog, sMsg, true);
				}
			}
		}

	}

	/**
	 * Shortens a path for display by replacing the local data folder prefix with a separator.
	 */
	public static String convertFilePath2Readable(String sFullName) {
		String rootFolderName = SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath();
		return convertFilePath2Readable(sFullName, rootFolderName);
	}

	/**
	 * Only paths starting with rootFolderName are changed; any error returns the input unchanged,
	 * so message building never throws from here.
	 */
	public static String convertFilePath2Readable(String sFullName, String rootFolderName) {
		try {
			if (sFullName.startsWith(rootFolderName)) {
				sFullName = ToolUtilities.replaceAll(sFullName, rootFolderName, File.separator);
			}
			return sFullName;
		} catch (Throwable err) {
			return sFullName;
		}
	}

	/**
	 * Full two-way synchronisation under the operation lock. It first recreates a clean checkout,
	 * failing when the local root cannot be deleted, and updates it with file-count progress. It
	 * then removes leftover rename files, applies RDN renames, dumps current data and adds only
	 * newly created files. Finally it deletes empty folders, commits with OP_TYPE_SYNCHRONIZE and
	 * clears all cached SVN version data. Errors are logged and rethrown; the client is always
	 * returned and the progress finished.
	 */
	public void syncSvnBase(ProgressControllerFEIntf prog, String comments, String user) throws Exception {
		SVNClient svn = borrowSVN("Synchronize with SVN base");
		try {
			// The URL check runs after borrowing, so an unconfigured repository still passes
			// through the finally block that returns the client.
			if (!hasUrl()) {
				return;
			}
			ProgressCtrlUtil.sendProcess(prog, 0, SrvRes.getString("Clean local workspace"), true);
			ToolUtilities.deleteFileFolder(SvnConst.FILE_LOCAL_ROOT_FOLDER);
			// If deletion left the folder in place, something still holds files in it; continuing
			// would mix stale content into the commit.
			if (SvnConst.FILE_LOCAL_ROOT_FOLDER.exists()) {
				throw new Exception(SrvRes.getString("Local folder was locked by svn or other applications") + " : " + SvnConst.FILE_LOCAL_ROOT_FOLDER);
			}
			ToolUtilities.createFolder(SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath());
			ProgressEventHandler handler = new ProgressEventHandler(prog);
			svn.setDefaultEventHandler(handler);
			ProgressCtrlUtil.sendProcess(prog, 1, SrvRes.getString("Checkout SVN Base"), true);
			svn.checkout(getUrl(), SvnConst.FILE_LOCAL_ROOT_FOLDER, true);
			ProgressCtrlUtil.sendProcess(prog, 2, SrvRes.getString("Analyse total file count"), true);
			// The HEAD file count lets the update handler report real percentages inside the 3–30
			// range of the overall progress.
			int iAllFiles = svn.countFiles(SVNClient.newURL(getUrl()), SVNRevision.HEAD.getNumber());
			ProgressEventHandler updateHandler = new ProgressEventHandler(new ChildProgress(3, 30, prog), SvnConst.FILE_LOCAL_ROOT_FOLDER.getAbsolutePath(), iAllFiles);
			svn.setDefaultEventHandler(updateHandler);
			ProgressCtrlUtil.sendProcess(prog, 3, SrvRes.getString("Update all files"), true);
			svn.update(new File[] { SvnConst.FILE_LOCAL_FOLDER });
			// Restores the message-only handler after the update, so later operations do not keep
			// advancing the update's file counter.
			svn.setDefaultEventHandler(handler);
			ProgressCtrlUtil.sendProcess(prog, 30, SrvRes.getString("Clean dirty renaming files"), true);
			deleteAllRenamingTempFile(svn);
			ProgressCtrlUtil.sendProcess(prog, 40, SrvRes.getString("Update all files"), true);
			adjustAllRDN(svn);
			// dumpAllFiles returns only files that did not exist before, and only those are
			// scheduled for addition; changed existing files are picked up by the commit itself.
			List<String> lstNew = dumpAllFiles(new ChildProgress(50, 70, prog));
			if (!ToolUtilities.isObjectEmpty(lstNew)) {
				File[] newFiles = new File[lstNew.size()];
				for (int i = 0; i < newFiles.length; i++)
					newFiles[i] = new File(lstNew.get(i));
				svn.addFile(newFiles);
			}
			ProgressCtrlUtil.sendProcess(prog, 75, SrvRes.getString("Delete empty folders"), true);
			deleteEmptyFolder(svn);

			ProgressCtrlUtil.sendProcess(prog, 80, SrvRes.getString("Strat Commit") + " ... ", true);
			forceCommit(svn, new SvnMessage(user, comments, "OP_TYPE_SYNCHRONIZE"));

			ProgressCtrlUtil.sendProcess(prog, 95, "Clean version cache ... ", true);
			getIntf().clearAllSvnVersionData();
		} catch (Throwable err) {
			ToolUtilities.error(LOG, err);
			ToolUtilities.throwException(err);
		} finally {
			returnSVN(svn);
			ProgressCtrlUtil.sendFinishProcess(prog);
		}
	}

	/**
	 * Empties the working copy contents, schedules the data folder for deletion and commits that,
	 * leaving the repository without the data folder before a rebuild re-adds it.
	 */
	public void deleteAll(SVNClient svn) throws SVNException {
		svn.updateEmpty(new File[] { SvnConst.FILE_LOCAL_FOLDER });
		svn.delete(SvnConst.FILE_LOCAL_FOLDER);
		svn.commit("Clean before rebuild", new File[] { SvnConst.FILE_LOCAL_ROOT_FOLDER });
	}

	/**
	 * Runs each processor's export in sequence and collects the paths of files it newly wrote.
	 * Each export gets its own slice of the progress, e.g. PSM data takes 20–80 since it is the
	 * largest share.
	 */
	public List<String> dumpAllFiles(ProgressControllerFEIntf prog) throws Exception {
		List<String> lstNew = new ArrayList<>();
		lstNew.addAll(new SvnEntityProc().exportAllFiles(new ChildProgress(0, 4, prog)));
		lstNew.addAll(new SvnEnumProc().exportAllFiles(new ChildProgress(4, 5, prog)));
		lstNew.addAll(new SvnPimProc().exportAllFiles(new ChildProgress(5, 20, prog)));
		lstNew.addAll(new SvnPsmProc().exportAllFiles(new ChildProgress(20, 80, prog)));
		lstNew.addAll(new SvnEnvProc().exportAllFiles(new ChildProgress(80, 82, prog)));
		lstNew.addAll(new SvnVarProc().exportAllFiles(new ChildProgress(82, 90, prog)));
		return lstNew;
	}

	public static String envFileName2Name(String fileName) {
		return fileName2ReadableName(fileName);
	}

	/**
	 * PSM file path is a two-level hashed folder from psmGuid2FileFolder followed by the
	 * hex-encoded name.
	 */
	public static String psmName2FileName(String name) {
		return psmGuid2FileFolder(name) + File.separator + encodeName(name);
	}

	/**
	 * Turns a name into a hex code of its GBK bytes, giving a file-system-safe name; decodeName
	 * reverses it.
	 */
	public static String encodeName(String name) {
		return ToolUtilities.string2HexCode(name, "GBK");
	}

	public static String decodeName(String fileName) {
		return ToolUtilities.hexCode2String(fileName, "GBK");
	}

	/**
	 * Converts an RDN to a file name by replacing every "=" with "___", e.g. "Name=abc" becomes
	 * "Name___abc"; file2rdn applies the reverse replacement.
	 */
	public static String rdn2file(String rdn) {
		return ToolUtilities.replaceAll(rdn, "=", "___");
	}

	public static String file2rdn(String file) {
		return ToolUtilities.replaceAll(file, "___", "=");
	}

	/**
	 * Derives two folder levels from the string's hashCode. The first is bits 16–31 as four
	 * uppercase hex digits; the second is the lowest 8 bits padded to four digits. For a hash of
	 * 0x12345678 the result is "1234" + separator + "0078".
	 */
	public static String psmGuid2FileFolder(String guid) {
		int code = guid.hashCode();
		Integer.toHexString(code);
		String sH = String.format("%04X", (code >> 16) & 0xFFFF);
		String sL = String.format("%04X", code & 0xFF);
		return sH + File.separator + sL;
	}

	/**
	 * Strips extension and folder from a path and hex-decodes the rest. If decoding throws, for
	 * example on a name that is not hex, the stripped name itself is returned.
	 */
	public static String fileName2ReadableName(String fileName) {
		fileName = ToolUtilities.getFileNameWithoutExt(fileName);
		fileName = ToolUtilities.getPureFileName(fileName);
		try {
			return decodeName(fileName);
		} catch (Throwable err) {
			return fileName;
		}
	}

	public static void main(String[] args) {
		SvnMgr.psmName2FileName("Finish import relation (Time=8:01:42)");

	}

	/**
	 * Removes every folder under the data folder that has no entries, using svn.delete so the
	 * removal is committed. A single failure is logged and the rest still proceed; a folder
	 * emptied by removing its child is only caught if it is listed after that child.
	 */
	public void deleteEmptyFolder(SVNClient svn) throws IOException {
		List<String> lstFolders = ToolUtilities.getAllChildFolders(SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath());
		if (!ToolUtilities.isObjectEmpty(lstFolders)) {
			for (String sFolder : lstFolders) {

				File fl = new File(sFolder);
				if (ToolUtilities.isArrayEmpty(fl.list())) {
					try {
						svn.delete(fl);
					} catch (SVNException exp) {
						ToolUtilities.error(LOG, "Failed to clean empty folder : " + fl, exp);
					}
				}
			}
		}

	}

	/**
	 * Adds files that exist locally but are not under version control. It lists every local file,
	 * then removes from that list every path whose status is neither NONE nor UNVERSIONED.
	 * Whatever remains gets added. Progress is the status callback index over the local file
	 * count.
	 */
	public void scanNewFile(final SVNClient svn, final ProgressControllerFEIntf prog) throws Exception {
		final List<String> lstFiles = ToolUtilities.getAllFiles(SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath(), null, true);
		final int iCnt = lstFiles.size();
		svn.getMgr().getStatusClient().doStatus(SvnConst.FILE_LOCAL_FOLDER, SVNRevision.HEAD, SVNDepth.INFINITY, false, true, false, true, new ISVNStatusHandler() {
			int iPos = 0;

			@Override
			public void handleStatus(SVNStatus svnStatus) throws SVNException {
				SVNStatusType status = svnStatus.getContentsStatus();
				ProgressCtrlUtil.sendProcess(prog, ((iPos++) * 100) / iCnt, "Scan new file : " + status + " : " + SvnMgr.convertFilePath2Readable(svnStatus.getFile().getAbsolutePath()),
						true);
				if (!status.equals(SVNStatusType.STATUS_NONE) && !status.equals(SVNStatusType.STATUS_UNVERSIONED))
					lstFiles.remove(svnStatus.getFile().getAbsolutePath());
			}
		}, null);
		for (String sFile : lstFiles) {
			File file = new File(sFile);
			svn.addFile(new File[] { file });
		}

	}

	/**
	 * Same scan as scanNewFile, but the files still left unversioned are deleted from disk instead
	 * of being added.
	 */
	public void deleteGarbageFile(final SVNClient svn, final ProgressControllerFEIntf prog) throws Exception {
		final List<String> lstFiles = ToolUtilities.getAllFiles(SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath(), null, true);
		final int iCnt = lstFiles.size();
		svn.getMgr().getStatusClient().doStatus(SvnConst.FILE_LOCAL_FOLDER, SVNRevision.HEAD, SVNDepth.INFINITY, false, true, false, true, new ISVNStatusHandler() {
			int iPos = 0;

			@Override
			public void handleStatus(SVNStatus svnStatus) throws SVNException {
				SVNStatusType status = svnStatus.getContentsStatus();
				ProgressCtrlUtil.sendProcess(prog, ((iPos++) * 100) / iCnt, "Scan new file : " + status + " : " + svnStatus.getFile(), true);
				if (!status.equals(SVNStatusType.STATUS_NONE) && !status.equals(SVNStatusType.STATUS_UNVERSIONED))
					lstFiles.remove(svnStatus.getFile().getAbsolutePath());
			}
		}, null);
		for (String sFile : lstFiles) {
			ToolUtilities.deleteFileFolder(sFile);
		}

	}

	public static dfcIntf getIntf() {
		return dfcImpl.getInstance();
	}

	/**
	 * Recovers a broken workspace under the operation lock: update, cleanup, checkout, revert all
	 * local changes, then update again. Each step runs in order, and a failure in any step stops
	 * the rest; the client is still returned.
	 */
	public void cleanAndRevert(ProgressControllerFEIntf prog) throws TimeoutException, SVNException {
		SVNClient svn = borrowSVN("Clean and revert workspace");
		try {

			ProgressCtrlUtil.sendProcess(prog, 1, SrvRes.getString("Update full SVN Base"), true);
			svn.update(new File[] { SvnConst.FILE_LOCAL_ROOT_FOLDER });

			ProgressCtrlUtil.sendProcess(prog, 10, SrvRes.getString("Cleanup workspace"), true);
			svn.cleanup(SvnConst.FILE_LOCAL_ROOT_FOLDER);

			ProgressCtrlUtil.sendProcess(prog, 20, SrvRes.getString("Checkout SVN Base"), true);
			svn.checkout(getUrl(), SvnConst.FILE_LOCAL_ROOT_FOLDER, false);
			ProgressCtrlUtil.sendProcess(prog, 30, SrvRes.getString("Revert dirty operation"), true);
			svn.revert(new File[] { SvnConst.FILE_LOCAL_ROOT_FOLDER });
			ProgressCtrlUtil.sendProcess(prog, 70, SrvRes.getString("Update full SVN Base"), true);
			svn.update(new File[] { SvnConst.FILE_LOCAL_ROOT_FOLDER });
		} finally {
			returnSVN(svn);
		}
	}

	/**
	 * Commits only recorded changes for the given items under the operation lock. It prepares the
	 * working copy, then replays changes per class in a fixed order: Enum, Model, PIMBase, EnvMO,
	 * EnvVariable. It removes empty folders, commits with OP_TYPE_COMMIT and clears the version
	 * records of the given items. The autoClean parameter is not read here.
	 */
	public void commitDiff2SVN(ProgressControllerFEIntf prog, List<String> items, String comments, String userName, boolean autoClean) throws Exception {
		SVNClient svn = borrowSVN("Commit difference to SVN");
		try {
			ProgressEventHandler handler = new ProgressEventHandler(prog);
			svn.setDefaultEventHandler(handler);

			if (!SvnConst.FILE_LOCAL_FOLDER.exists()) {
				ToolUtilities.createFolder(SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath());
			}

			ProgressCtrlUtil.sendProcess(prog, 1, SrvRes.getString("Checkout SVN Base"), true);
			svn.checkout(getUrl(), SvnConst.FILE_LOCAL_ROOT_FOLDER, false);

			ProgressCtrlUtil.sendProcess(prog, 3, SrvRes.getString("Update full SVN Base"), true);
			svn.update(new File[] { SvnConst.FILE_LOCAL_FOLDER });

			// Cleanup failure is only logged, so a workspace that needs no cleanup does not block
			// the commit.
			try {
				ProgressCtrlUtil.sendProcess(prog, 4, SrvRes.getString("Cleanup workspace"), true);
				svn.cleanup(SvnConst.FILE_LOCAL_FOLDER);
			} catch (Throwable err) {
				ToolUtilities.warning(LOG, ToolUtilities.getExceptionStatck(err, true));
			}

			// Unversioned leftovers are removed before replay so they are not mistaken for new
			// data; a failure here is only logged.
			try {
				ProgressCtrlUtil.sendProcess(prog, 5, SrvRes.getString("Clear garbage files"), true);
				deleteGarbageFile(svn, new ChildProgress(5, 6, prog));
			} catch (Throwable err) {
				ToolUtilities.warning(LOG, ToolUtilities.getExceptionStatck(err, true));
			}

			ProgressCtrlUtil.sendProcess(prog, 7, SrvRes.getString("Clean dirty renaming files"), true);
			deleteAllRenamingTempFile(svn);

			ProgressCtrlUtil.sendProcess(prog, 10, "Process changed Enum", true);
			prepareCommitMos(svn, items, new ChildProgress(10, 20, prog), "Enum");
			ProgressCtrlUtil.sendProcess(prog, 20, "Process changed PIM", true);
			prepareCommitMos(svn, items, new ChildProgress(20, 30, prog), "Model");
			ProgressCtrlUtil.sendProcess(prog, 30, "Process changed PSM", true);
			prepareCommitMos(svn, items, new ChildProgress(30, 60, prog), MDUtil.getClassNameForMo(PIMBase.class));
			ProgressCtrlUtil.sendProcess(prog, 60, "Process changed ENV", true);
			prepareCommitMos(svn, items, new ChildProgress(60, 65, prog), MDUtil.getClassNameForMo(EnvMO.class));
			ProgressCtrlUtil.sendProcess(prog, 65, "Process changed ENV variable", true);
			prepareCommitMos(svn, items, new ChildProgress(65, 80, prog), MDUtil.getClassNameForMo(EnvVariable.class));

			deleteEmptyFolder(svn);// 清理空文件夹

			ProgressCtrlUtil.sendProcess(prog, 80, "Commit to SVN ... ", true);

			forceCommit(svn, new SvnMessage(userName, comments, "OP_TYPE_COMMIT"));

			ProgressCtrlUtil.sendProcess(prog, 95, "Clean version cache ... ", true);
			getIntf().clearSvnVersionDB(items);
		} finally {
			returnSVN(svn);
			ProgressCtrlUtil.sendFinishProcess(prog);
		}

	}

	/**
	 * Replays stored changes of the given classes in pages of 100, ordered by UpdateTime, through
	 * a single connection that is always closed. startPos advances by each page's real size, and
	 * the loop ends on a null or empty page. Progress is the item index times 100 over the
	 * reported total, e.g. item 150 of 300 gives 50. Cancellation is checked before every item.
	 */
	public void prepareCommitMos(SVNClient svn, List<String> items, ProgressControllerFEIntf prog, String... moClass) throws Exception {
		MDMgrConn conn = new MDMgrConn();
		try {
			int TotalCnt = 0;
			int startPos = 0;
			int iPos = 0;
			MultiPageResult<VersionDataMO> res = null;
			OrderByPair order = new OrderByPair("UpdateTime", 0);
			do {
				res = getIntf().querySvnChangeList(items, ToolUtilities.newArrayList(moClass), null, order, startPos, 100);
				if (res == null || !res.hasData()) {
					break;
				}

				TotalCnt = res.getTotalCount();
				startPos += res.getListData().size();
				for (VersionDataMO vMo : res.getListData()) {
					ProgressCtrlUtil.assertCancel(prog);
					ProgressCtrlUtil.sendProcess(prog, ((iPos++) * 100) / TotalCnt, SrvRes.getString("Prepare commit item") + " : " + vMo.getDistigualishText(), true);
					prepareCommitOneMo(conn, svn, vMo);
				}
			} while (res != null && res.hasData());

		} finally {
			conn.close();
		}
	}

	/**
	 * Dispatches one change record to its processor. For a create, the final XML only supplies the
	 * RDN; the object is then reloaded from the connection so the processor sees stored state. For
	 * an update, the processor receives the reloaded current object and the original parsed from
	 * XML. For a delete, the original XML is the only source, and the table name is restored so
	 * the processor can locate the file.
	 */
	public void prepareCommitOneMo(MDMgrConn conn, SVNClient svn, VersionDataMO vMo) throws Exception {
		try {

			// modify types: 1 = created, 2 = updated, 3 = deleted
			if (vMo.getModifyType() == 1) {
				ManagedData mo = convertMoXML(conn, vMo.getFinalMOXML());
				mo.setID(vMo.getRDNID());
				mo = conn.getMO(mo.getRDN());
				BasicSvnProc proc = getProc(vMo);
				if (proc != null) {
					proc.OnMoCreated(conn, svn, mo);
				}
			} else if (vMo.getModifyType() == 2) {
				ManagedData orgMo = convertMoXML(conn, vMo.getOrginalMOXML());
				ManagedData nowMo = convertMoXML(conn, vMo.getFinalMOXML());
				nowMo.setID(vMo.getRDNID());
				nowMo = (ManagedData) conn.getMO(nowMo.getRDN());
				BasicSvnProc proc = getProc(vMo);
				if (proc != null) {
					proc.OnMoUpdated(conn, svn, nowMo, orgMo);
				}
			} else if (vMo.getModifyType() == 3) {
				ManagedData mo = convertMoXML(conn, vMo.getOrginalMOXML());
				if (mo != null) {
					mo.setID(vMo.getRDNID());
					if (mo instanceof MDBase) {
						((MDBase) mo).setDBAccessTable(vMo.getTableName());
					}
					BasicSvnProc proc = getProc(vMo);
					if (proc != null) {
						proc.OnMoDeleted(conn, svn, mo);
					}
				} else if (ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(PIMBase.class), vMo.getBaseClass()) && !ToolUtilities.isStringEmpty(vMo.getDistigualishText())) {
					String guid = PIMBase.getNameFromDistingualishID(vMo.getOrignalDistingualishName());
					if (!ToolUtilities.isStringEmpty(guid)) {
					}
				}
			}
		} catch (Throwable err) {
			ToolUtilities.error(LOG, "Failed to prepare commit svn", err);
			String sData = ToolUtilities.xmlDom4j2String(BackupUtil.ManagedDataToElment(conn, vMo, "UTF-8"));
			ToolUtilities.error(LOG, "Failed to prepare commit svn - data : \n" + sData);
			ToolUtilities.throwException(new Exception("Failed to process : " + vMo.getDistigualishText() + " (" + vMo.getModifyType() + ")", err));
		}
	}

	/**
	 * Chooses a processor from the record's base class. A PIMBase record goes to the PIM processor
	 * when its table is "Model", otherwise to PSM. Unknown classes yield null, and
	 * prepareCommitOneMo then skips the record.
	 */
	public static BasicSvnProc getProc(VersionDataMO verMo) {
		if (ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(BasicDBEntity.class), verMo.getBaseClass())) {
			return new SvnEntityProc();
		} else if (ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(PIMBase.class), verMo.getBaseClass())) {
			if (ToolUtilities.isStringEqual(verMo.getTableName(), "Model")) {
				return new SvnPimProc();
			} else {
				return new SvnPsmProc();
			}
		} else if (ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(EnvMO.class), verMo.getBaseClass())) {
			return new SvnEnvProc();
		} else if (ToolUtilities.isStringEqual(MDUtil.getClassNameForMo(EnvVariable.class), verMo.getBaseClass())) {
			return new SvnVarProc();
		} else if (ToolUtilities.isStringEqual("Enum", verMo.getBaseClass())) {
			return new SvnEnumProc();
		}
		return null;
	}


	/**
	 * Chooses a processor from the object's runtime type. A Model counts as an entity when the
	 * interface says it is an entity class, otherwise as PIM. Any type not matched falls through
	 * to the PSM processor.
	 */
	public static BasicSvnProc getProcByMo(ManagedData mo) {
		if (mo instanceof BasicDBEntity) {
			return new SvnEntityProc();
		} else if (mo instanceof Model) {
			try {
				if (SvnMgr.getIntf().isEntityClass((Model) mo)) {
					return new SvnEntityProc();
				} else {
					return new SvnPimProc();
				}
			} catch (Exception exp) {
				ToolUtilities.throwRuntimeException(exp);
			}
		} else if (mo instanceof MDEnum) {
			return new SvnEnumProc();
		} else if (mo instanceof EnvMO) {
			return new SvnEnvProc();
		} else if (mo instanceof EnvVariable) {
			return new SvnVarProc();
		} else {
			return new SvnPsmProc();
		}
		return null;
	}

	/**
	 * Parses stored object XML; a parse McException yields null rather than an exception.
	 */
	public ManagedData convertMoXML(MDMgrConn conn, String sXml) {
		try {
			return MOConvertor.parseXML(conn, sXml);
		} catch (McException exp) {
			return null;
		}
	}

	/**
	 * Commits the whole local root with the message serialised as JSON. On an SVNException it
	 * logs, runs cleanup and retries once; a second failure propagates to the caller.
	 */
	public void forceCommit(SVNClient svn, SvnMessage msg) throws SVNException {
		try {
			svn.commit(msg.toJsonString(), new File[] { SvnConst.FILE_LOCAL_ROOT_FOLDER });
		} catch (SVNException exp) {
			ToolUtilities.error(LOG, exp);
			svn.cleanup(SvnConst.FILE_LOCAL_ROOT_FOLDER);
			svn.commit(msg.toJsonString(), new File[] { SvnConst.FILE_LOCAL_ROOT_FOLDER });
		}
	}

	/**
	 * Returns the log of the repository root using a fresh, unlocked client.
	 */
	public List<SVNLogEntryExt> queryRootHistory() throws SVNException {
		SVNClient svn = newSVN();
		List<SVNLogEntryExt> lstReturn = svn.getHistoryList(getUrl(), "/");
		return lstReturn;
	}

	/**
	 * Returns the log of the file behind an object. For PSM data it fetches the PSM and PIM logs
	 * together and wraps each PSM entry. Each wrapper is paired with the first PIM entry, in list
	 * order, whose revision is not above the PSM revision. E.g. PSM revision 10 with PIM entries
	 * 12, 8, 5 pairs with 8, so the matching PIM definition can be restored with the PSM.
	 */
	public List<SVNLogEntryExt> queryHistoryList(ManagedData mo) throws Exception {
		BasicSvnProc proc = getProcByMo(mo);
		String path = proc.getRelPath(mo);
		SVNClient svn = newSVN();
		if (proc instanceof SvnPsmProc) {
			String pimPath = ((SvnPsmProc) proc).getPimRelPath(mo);
			Map<String, List<SVNLogEntryExt>> mapRet = svn.getHistoryList(getUrl(), new String[] { path, pimPath });
			String absPath = svn.getAbsPath(path);
			List<SVNLogEntryExt> lstPsm1 = mapRet.get(absPath);
			List<SvnPsmLogEntry> lstPsm = new ArrayList<>();
			if (lstPsm1 != null) {
				for (SVNLogEntryExt entr : lstPsm1) {
					lstPsm.add(new SvnPsmLogEntry(entr, true));
				}
			}
			List<SVNLogEntryExt> lstPim = mapRet.get(svn.getAbsPath(pimPath));
			if (lstPsm != null && lstPim != null) {
				for (SvnPsmLogEntry psmEntr : lstPsm) {
					for (SVNLogEntryExt pimEntr : lstPim) {
						if (pimEntr.getRevision() <= psmEntr.getRevision()) {
							psmEntr.setPimEntry(pimEntr);
							break;
						}
					}
				}
			}
			return (List) lstPsm;
		} else {
			List<SVNLogEntryExt> lstReturn = svn.getHistoryList(getUrl(), path);
			return lstReturn;
		}
	}

	/**
	 * Deletes through SVN every folder and file whose name contains the "______" marker after its
	 * first character. Folders are put first in the list, and the exists check skips files already
	 * removed along with their folder.
	 */
	public void deleteAllRenamingTempFile(SVNClient svn) throws IOException, SVNException {
		List<String> allFolders = ToolUtilities.getAllChildFolders(SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath());
		List<String> allFiles = ToolUtilities.getAllFiles(SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath(), null, false);
		allFiles.addAll(0, allFolders);
		for (String file : allFiles) {
			File orgFile = new File(file);
			if (orgFile.getName().indexOf("______") > 0) {
				if (orgFile.exists())
					svn.delete(orgFile);
			}
		}
	}

	/**
	 * Lets each processor adjust its files to current RDNs through one connection that is always
	 * released. Files whose names still carry the "______" marker are then renamed to the name
	 * from BasicSvnProc.getNewRdnFromCombine. If that name already exists, the marked file is
	 * deleted instead; a failed move is logged and rethrown.
	 */
	public void adjustAllRDN(SVNClient svn) throws Exception {
		MDMgrConn conn = getMoMgr();
		try {
			new SvnEnumProc().adjustSvnRDN(svn, conn);
			new SvnEntityProc().adjustSvnRDN(svn, conn);
			new SvnPimProc().adjustSvnRDN(svn, conn);
			new SvnPsmProc().adjustSvnRDN(svn, conn);
			new SvnEnvProc().adjustSvnRDN(svn, conn);
			new SvnVarProc().adjustSvnRDN(svn, conn);
		} finally {
			releaseMoMgr(conn);
		}

		List<String> files = ToolUtilities.getAllFiles(SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath(), null, true);
		for (String file : files) {
			File orgFile = new File(file);
			if (orgFile.getName().indexOf("______") > 0) {
				File pFolder = orgFile.getParentFile();
				String sNewName = BasicSvnProc.getNewRdnFromCombine(orgFile.getName());
				try {
					File newFile = new File(pFolder, sNewName);
					if (newFile.exists()) {
						ToolUtilities.error(LOG, "File is already exist : " + orgFile + " to " + new File(pFolder, sNewName));
						svn.delete(orgFile);
					} else {
						svn.move(orgFile, newFile);
					}
				} catch (Throwable err) {
					ToolUtilities.error(LOG, "Failed to move : " + orgFile + " to " + new File(pFolder, sNewName), err);
					ToolUtilities.throwException(err);
				}
			}
		}
	}

	/**
	 * Restores one object as it was at a log entry. It checks out that revision into a unique
	 * temporary folder and updates only the object file, plus the paired PIM file for PSM data,
	 * with their parent folders. The content is parsed by type: a PSM uses the restored PIM model,
	 * stored on the result as user property SVN_MODEL_EXT_USER_PROP. A Model yields a ModelExt,
	 * and anything else yields the first restored record or null. The temporary folder is deleted
	 * on every path.
	 */
	public ManagedData getHistoryVersion(ManagedData mo, SVNLogEntryExt logEntry) throws Exception {
		File tmpFileFolder = new File(SvnConst.SVN_QUERY_HIS_FOLDER + File.separator + ToolUtilities.allockUUIDWithUnderline());
		SVNClient svn = newSVN();
		try {
			if (!hasUrl()) {
				return null;
			}
			String rePath = logEntry.getPath();
			File pimFile = null;
			BasicSvnProc proc = getProcByMo(mo);
			if (proc instanceof SvnPsmProc) {
				if (logEntry instanceof SvnPsmLogEntry && ((SvnPsmLogEntry) logEntry).getPimEntry() != null) {
					pimFile = new File(tmpFileFolder, ((SvnPsmLogEntry) logEntry).getPimEntry().getPath());
				}
			}

			// The folder name has a fresh UUID, so an existing folder after deletion means files
			// are held open, and the method stops.
			ToolUtilities.deleteFileFolder(tmpFileFolder);
			if (tmpFileFolder.exists()) {
				throw new Exception(SrvRes.getString("Local folder was locked by svn or other applications") + " : " + tmpFileFolder);
			}
			ToolUtilities.createFolder(tmpFileFolder.getAbsolutePath());

			svn.checkout(getUrl(), tmpFileFolder, true, logEntry.getRevision());

			File moFile = new File(tmpFileFolder, rePath);
			File[] files = null;
			if (pimFile != null) {
				files = new File[] { pimFile, moFile };
			} else {
				files = new File[] { moFile };
			}

			svn.updateFilesIncludeParent(files, logEntry.getRevision());
			if (proc instanceof SvnPsmProc && pimFile != null) {
				String pimContext = ToolUtilities.readFile(pimFile.getAbsolutePath(), "UTF-8");
				ModelExt pimExt = restoreModelExt(pimContext);
				ManagedData psm = new SvnPsmProc().restoreDataFromFile(moFile.getAbsolutePath(), pimExt);
				psm.setUserProperty("SVN_MODEL_EXT_USER_PROP", pimExt);
				return psm;
			} else if (mo instanceof Model) {
				String fileContent = ToolUtilities.readFile(moFile.getAbsolutePath(), "UTF-8");
				return restoreModelExt(fileContent);
			} else {
				String fileContent = ToolUtilities.readFile(moFile.getAbsolutePath(), "UTF-8");
				List lst = BackupUtil.restoreDatasFromString(mo.getClassName(), fileContent.getBytes("UTF-8"), false);
				if (ToolUtilities.isObjectEmpty(lst)) {
					return null;
				} else {
					return (ManagedData) lst.get(0);
				}
			}

		} finally {
			ToolUtilities.deleteFileFolder(tmpFileFolder);
		}
	}

	/**
	 * Picks the first history entry whose revision is not above the requested one and restores it;
	 * null when no entry qualifies. E.g. entries 30, 20, 10 and revision 25 select entry 20.
	 */
	public ManagedData getHistoryVersion(ManagedData mo, long revision) throws Exception {
		SVNLogEntryExt verEntry = null;
		List<SVNLogEntryExt> lstVersion = queryHistoryList(mo);
		for (SVNLogEntryExt entry : lstVersion) {
			if (entry.getRevision() <= revision) {
				verEntry = entry;
				break;
			}
		}
		if (verEntry == null) {
			return null;
		}
		return getHistoryVersion(mo, verEntry);
	}

	/**
	 * Reads the "Meta" element of a PIM file into a ModelExt. Each restored attribute then gets
	 * its list index as ID, so the first attribute has ID 0.
	 */
	public ModelExt restoreModelExt(String xmlContent) throws DocumentException, IOException, McException {
		Element root = ToolUtilities.xmlString2Dom4j(xmlContent);
		root = root.element("Meta");
		ModelExt pimExt = BackupUtil.ModelextFromElement(root, "UTF-8", "");
		if (pimExt.getLstAttr() != null) {
			for (int i = 0; i < pimExt.getLstAttr().size(); i++) {
				Attribute attr = (Attribute) pimExt.getLstAttr().get(i);
				// assign sequential IDs to the restored attributes
				attr.setID(i);
			}
		}
		return pimExt;
	}

	/**
	 * Builds a zip of the data folder as of one revision. It checks out DRS_SVN_FILE at that
	 * revision with per-file progress in 2–55, then updates it. Environment and PIM/PSM files are
	 * converted to export layout, and the enum and entity folders are renamed. The folder is
	 * zipped and the bytes returned. The temporary folder carries the revision and a UUID and is
	 * deleted in every case.
	 */
	public byte[] exportHistoryPackage(ProgressControllerFEIntf prog, long revision) throws Exception {
		SVNClient svn = newSVN();
		File tmpFileFolder = new File(SvnConst.SVN_UPDATE_COPY_FOLDER + File.separator + revision + "_" + ToolUtilities.allockUUIDWithUnderline());

		try {
			if (!hasUrl()) {
				return null;
			}
			ProgressCtrlUtil.sendProcess(prog, 0, SrvRes.getString("Clean local workspace"), true);
			ToolUtilities.deleteFileFolder(tmpFileFolder);
			if (tmpFileFolder.exists()) {
				throw new Exception(SrvRes.getString("Local temporary folder was locked by svn or other applications") + " : " + tmpFileFolder.getAbsolutePath());
			}
			ToolUtilities.createFolder(tmpFileFolder.getAbsolutePath());
			ProgressCtrlUtil.sendProcess(prog, 1, SrvRes.getString("Analyse total file count"), true);
			int iAllFiles = svn.countFiles(SVNClient.newURL(getUrl()), revision);

			ProgressEventHandler checkoutHandler = new ProgressEventHandler(new ChildProgress(2, 55, prog), tmpFileFolder.getAbsolutePath(), iAllFiles);
			svn.setDefaultEventHandler(checkoutHandler);

			ProgressCtrlUtil.sendProcess(prog, 2, SrvRes.getString("Checkout SVN Base"), true);
			svn.checkout(getUrl() + "DRS_SVN_FILE", tmpFileFolder, false, revision);

			ProgressEventHandler handler = new ProgressEventHandler(prog, tmpFileFolder.getAbsolutePath(), -1);
			svn.setDefaultEventHandler(handler);
			ProgressCtrlUtil.sendProcess(prog, 57, SrvRes.getString("Update all files"), true);
			svn.update(revision, new File[] { tmpFileFolder });

			ProgressCtrlUtil.sendProcess(prog, 58, SrvRes.getString("Convert environment data"), true);
			convertEnvFiles(tmpFileFolder);

			ProgressCtrlUtil.sendProcess(prog, 60, SrvRes.getString("Convert PIM and PSM data"), true);
			convertPimPsmFiles(new ChildProgress(60, 80, prog), tmpFileFolder);

			ProgressCtrlUtil.sendProcess(prog, 82, SrvRes.getString("Convert enum and entity data"), true);
			File enumFolder = new File(tmpFileFolder.getAbsolutePath() + File.separator + "SVN_SUBFODLER_ENUM");
			enumFolder.renameTo(new File(tmpFileFolder.getAbsolutePath() + File.separator + "/ENUM/"));

			File entityFolder = new File(tmpFileFolder.getAbsolutePath() + File.separator + "SVN_SUBFODLER_EntityClass");
			entityFolder.renameTo(new File(tmpFileFolder.getAbsolutePath() + File.separator + "/ENTITY_CLASS/"));

			ProgressCtrlUtil.sendProcess(prog, 90, SrvRes.getString("Zipping file to export"), true);
			File tmpZipFile = new File(tmpFileFolder, "tmpZipFile.zip");
			ZipUtils.zip(tmpFileFolder.getAbsolutePath(), tmpZipFile.getAbsolutePath(), null);
			return ToolUtilities.readFile(tmpZipFile.getAbsolutePath());
		} finally {
			ProgressCtrlUtil.sendProcess(prog, 95, SrvRes.getString("Clear temporary space"), true);
			ToolUtilities.deleteFileFolder(tmpFileFolder);
			ProgressCtrlUtil.sendFinishProcess(prog);
		}
	}

	/**
	 * Regroups variables per environment. Each subfolder of SVN_SUBFODLER_ENV_VAR holds one
	 * environment's variable files. The environment name comes from the first variable whose
	 * ENV_NAME_PROPERTY is set and becomes the PDN of each variable. All of them are then written
	 * to ENV/<name>.xml. Missing or empty source folders return early, before the source folders
	 * are deleted.
	 */
	public void convertEnvFiles(File rootFolder) throws Exception {
		File varFolder = new File(rootFolder, "SVN_SUBFODLER_ENV_VAR");
		if (!varFolder.exists()) {
			return;
		}
		File[] envFolders = varFolder.listFiles();
		if (ToolUtilities.isObjectEmpty(envFolders)) {
			return;
		}
		MDMgrConn moMgr = getMoMgr();
		try {
			for (File oneEnv : envFolders) {
				List<String> lstVars = ToolUtilities.getAllChildFile(oneEnv);
				if (!ToolUtilities.isObjectEmpty(lstVars)) {
					String envName = null;
					List lstVar = new ArrayList<>();
					for (String varFile : lstVars) {
						EnvVariable var = (EnvVariable) new SvnVarProc().restoreDataFromFile(varFile);
						lstVar.add(var);
						if (ToolUtilities.isStringEmpty(envName)) {
							envName = (String) var.getUserProperty("ENV_NAME_PROPERTY");
						}
						var.setPDN(envName);
					}
					if (!ToolUtilities.isObjectEmpty(lstVar)) {
						File dstFolder = new File(rootFolder, "/ENV/");
						ToolUtilities.createFolder(dstFolder.getAbsolutePath());
						BackupUtil.dumpDatasToFile(null, dstFolder.getAbsolutePath() + File.separator + envName + ".xml", lstVar, "UTF-8", true);
					}

				}
			}
		} finally {
			releaseMoMgr(moMgr);
		}

		ToolUtilities.deleteFileFolder(new File(rootFolder, "SVN_SUBFODLER_ENV_VAR"));
		ToolUtilities.deleteFileFolder(new File(rootFolder, "SVN_SUBFODLER_ENV"));
	}

	/**
	 * Converts each PIM file into PIM/"PIM (<name>).xml". Its PSM files, found in the PSM
	 * subfolder named after the PIM file without extension, are exported to Excel. The export runs
	 * in batches of 1000 into folders ending in the running count. E.g. 2500 PSM files give
	 * batches at 1000, 2000 and 2500. Each PIM gets an equal progress slice; with 4 PIMs the
	 * second spans 25–50. If either source folder is missing, nothing is converted.
	 */
	public void convertPimPsmFiles(ProgressControllerFEIntf prog, File rootFolder) throws Exception {
		File psmFolder = new File(rootFolder, "SVN_SUBFODLER_PSM");
		if (!psmFolder.exists()) {
			return;
		}

		File pimFolder = new File(rootFolder, "SVN_SUBFODLER_PIM");
		if (!pimFolder.exists()) {
			return;
		}
		File[] pimFiles = pimFolder.listFiles();
		if (ToolUtilities.isObjectEmpty(pimFiles)) {
			return;
		}

		try {
			for (int idx = 0; idx < pimFiles.length; idx++) {
				File pimFile = pimFiles[idx];
				ProgressCtrlUtil.assertCancel(prog);
				ChildProgress progPim = new ChildProgress((idx * 100) / pimFiles.length, ((idx + 1) * 100) / pimFiles.length, prog);
				String orgPimFile = ToolUtilities.getFileNameWithoutExt(pimFile.getName());
				ModelExt pimModel = (ModelExt) new SvnPimProc().restoreDataFromFile(pimFile.getAbsolutePath());
				String sFileName = "PIM (" + pimModel.getName() + ").xml";
				ToolUtilities.createFolder(rootFolder.getAbsolutePath() + File.separator + "/PIM/");
				pimFile.renameTo(new File(rootFolder.getAbsolutePath() + File.separator + "/PIM/" + File.separator + sFileName));

				ProgressCtrlUtil.sendProcess(prog, (idx * 100) / pimFiles.length, SrvRes.getString("Exporting Model Data") + " : " + pimModel.getName(), true);

				File psmSubFolder = new File(psmFolder, orgPimFile);
				if (!psmSubFolder.exists()) {
					continue;
				}

				List<String> lstPsmFiles = ToolUtilities.getAllFiles(psmSubFolder.getAbsolutePath(), "xml", false);
				if (ToolUtilities.isObjectEmpty(lstPsmFiles)) {
					continue;
				}
				List lstPsms = new ArrayList<>();
				int iPage = 1000;
				for (int i = 1; i <= lstPsmFiles.size(); i++) {
					ProgressCtrlUtil.assertCancel(prog);
					String psmFile = lstPsmFiles.get(i - 1);
					ManagedData psm = new SvnPsmProc().restoreDataFromFile(psmFile, pimModel);
					lstPsms.add(psm);
					// A batch is flushed every 1000 files and at the last file, then cleared, so
					// memory holds at most 1000 restored PSM objects.
					if (i % 1000 == 0 || i >= lstPsmFiles.size()) {
						ChildProgress proPage = new ChildProgress((i * 100) / lstPsmFiles.size(), ((i + iPage) * 100) / lstPsmFiles.size(), progPim);
						String subFolder = "/PSM/" + File.separator + DataUtil.getPSMSuffix(pimModel) + "_" + i;
						File dstFolder = new File(rootFolder, subFolder);
						DataUtil.exportPSM2Excel(proPage, pimModel, lstPsms, dstFolder, dfcImpl.getInstance());
						lstPsms.clear();
					}
				}
			}
			// Source PIM and PSM folders are removed only after every PIM converts; an exception
			// leaves them in place.
			ToolUtilities.deleteFileFolder(pimFolder);
			ToolUtilities.deleteFileFolder(psmFolder);
		} finally {
			ProgressCtrlUtil.sendFinishProcess(prog);
		}

	}

}
