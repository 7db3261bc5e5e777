/*
 * Stores, exports, imports and lists VersionDataMO records through an MDMgrConn. versions() reads
 * the records of the given requirement items, oldest update first. saveVersionFile writes those
 * records as BackupUtil XML into one zip entry, and loadVersionBytes reads that entry back and
 * replays each record with apply(). apply calls the notify given to setNotify before each create,
 * update or delete. The query methods open their own connection and close it in finally, while the
 * others work on the caller's connection and leave it open.
 */
package com.telrito.model.versionTrans;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.InOPNameValue;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.usertype.convertor.MOConvertor;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

/**
 * Versions kept in the model database as VersionDataMO records. A version file is a zip holding
 * {@value #ENTRY}: the records as BackupUtil XML, oldest first.
 */
public class VersionControlImpl implements VersionIntf {
	/**
	 * The only entry saveVersionFile writes and loadVersionBytes looks for; any other entry in a
	 * loaded file is skipped.
	 */
	public static final String ENTRY = "versions.xml";

	private static VersionControlImpl instance = null;
	/**
	 * Null means loads run with no hooks; apply reads it once for each replayed record.
	 */
	private VersionLoadNotify notify = null;

	private VersionControlImpl() {
	}

	/**
	 * Created lazily under the class lock, so concurrent first calls still share one instance.
	 */
	public static synchronized VersionControlImpl getInstance() {
		if (instance == null) {
			instance = new VersionControlImpl();
		}
		return instance;
	}

	/** Sets the notify of loads; returns the one it replaces. */
	public synchronized VersionLoadNotify setNotify(VersionLoadNotify n) {
		VersionLoadNotify old = notify;
		notify = n;
		return old;
	}

	/**
	 * Null items gives no filter, so every record is read; otherwise an IN condition on the
	 * requirement attribute.
	 */
	private NameValuePair<?> itemFilter(Collection<String> items) {
		return items == null ? null : new InOPNameValue<String>(VersionDataMO.s_Requirement, items);
	}

	/** The version records (or, with isSVN, the SVN records) of the items. */
	private List<VersionDataMO> versions(MDMgrConn conn, Collection<String> items, boolean isSVN) throws McException {
		List<VersionDataMO> l = new ArrayList<VersionDataMO>();
		// Rows 0 to Integer.MAX_VALUE sorted by update time ascending, so saved files hold changes
		// in the order they were made.
		for (ManagedData mo : conn.getMOList(recordClass(isSVN), itemFilter(items),
				new OrderByPair(VersionDataMO.s_UpdateTime, OrderByPair.ASC), false, 0, Integer.MAX_VALUE, null,
				null)) {
			l.add((VersionDataMO) mo);
		}
		return l;
	}

	private static String recordClass(boolean isSVN) {
		return isSVN ? MDUtil.SVN_CLASS_NAME : MDUtil.VERSION_CLASS_NAME;
	}

	/**
	 * A RemoteException from the watcher is swallowed so a lost progress front end cannot abort a
	 * save, clear or load; a null controller reports nothing.
	 */
	private static void progress(ProgressControllerFEIntf p, int pos, String msg) {
		if (p != null) {
			try {
				p.sendProcess(pos, msg, true);
			} catch (RemoteException e) {
				// the watcher is gone; the work goes on
			}
		}
	}

	@Override
	public String saveVersionFile(ProgressControllerFEIntf progress, MDMgrConn conn, Collection<String> items,
			File dir) throws Exception {
		List<VersionDataMO> l = versions(conn, items, false);
		Element root = DocumentHelper.createElement(BackupUtil.E_LIST);
		for (VersionDataMO v : l) {
			root.add(BackupUtil.ManagedDataToElment(conn, v, "UTF-8"));
		}
		// createTempFile picks a fresh version_*.zip name in dir, so repeated saves never
		// overwrite each other.
		dir.mkdirs();
		File f = File.createTempFile("version_", ".zip", dir);
		// The resources close before the path is returned, so the zip is complete when the caller
		// reads it.
		try (OutputStream os = new FileOutputStream(f); ZipOutputStream zip = new ZipOutputStream(os)) {
			zip.putNextEntry(new ZipEntry(ENTRY));
			zip.write(DocumentHelper.createDocument(root).asXML().getBytes("UTF-8"));
			zip.closeEntry();
		}
		progress(progress, 100, "Saved " + l.size() + " versions");
		return f.getAbsolutePath();
	}

	@Override
	public void clearVersionDB(ProgressControllerFEIntf progress, MDMgrConn conn, Collection<String> items)
			throws Exception {
		clearVersionDB(progress, conn, items, false);
	}

	@Override
	public void clearVersionDB(ProgressControllerFEIntf progress, MDMgrConn conn, Collection<String> items,
			boolean isSVN) throws Exception {
		// Each record is deleted by its RDN; with no records nothing is deleted and progress still
		// reports 100.
		List<VersionDataMO> l = versions(conn, items, isSVN);
		for (VersionDataMO v : l) {
			conn.deleteMO(v.getRDN());
		}
		progress(progress, 100, "Cleared " + l.size() + " versions");
	}

	@Override
	public void loadVersionBytes(ProgressControllerFEIntf progress, MDMgrConn conn, byte[] content, File workDir,
			VersionActionInfo info) throws Exception {
		byte[] xml = null;
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(content))) {
			// Each read stops at the end of the current entry; if the entry name occurs twice, the
			// later one wins.
			for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
				if (ENTRY.equals(e.getName())) {
					xml = readAll(zip);
				}
			}
		}
		// Fails before any change when the entry is missing, so a wrong file leaves the database
		// untouched.
		if (xml == null) {
			throw new McException("No " + ENTRY + " in the version file");
		}
		List<ManagedData> l = BackupUtil.restoreDatasFromString(conn, MDUtil.VERSION_CLASS_NAME, xml, false);
		int n = 0;
		// Records are replayed in file order, oldest first, so a later change to the same object
		// overrides an earlier one.
		for (ManagedData mo : l) {
			apply(conn, (VersionDataMO) mo, info == null ? null : info.getUserName());
			// With 3 records progress runs 1*100/3=33, 66, then 100; Math.max keeps the divisor at
			// least 1.
			progress(progress, ++n * 100 / Math.max(l.size(), 1), null);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[8192];
		// read returns -1 only at end of stream or entry; a read of 0 bytes just loops again.
		for (int r = in.read(b); r >= 0; r = in.read(b)) {
			out.write(b, 0, r);
		}
		return out.toByteArray();
	}

	/** Applies one kept change: the object's final state is stored, or the object deleted. */
	private void apply(MDMgrConn conn, VersionDataMO v, String user) throws Exception {
		// The object to delete is found by its ensure name; when nothing matches, the record is
		// skipped and no hook is called.
		if (v.getModifyType() == MDMgrConn.ACT_DELETE) {
			String dn = conn.queryDNForDistingualishString(v.getEnsureDistingualishName());
			if (dn != null) {
				ManagedData mo = conn.getMO(dn);
				if (notify != null) {
					notify.notifyBeforeDeletedData(conn, mo, v.getOrignalDistingualishName(), user);
				}
				conn.deleteMO(mo.getRDN());
			}
			return;
		}
		// Any other modify type carries the object's final state as XML; a record that parses to
		// null is skipped.
		ManagedData mo = MOConvertor.parseXML(conn, v.getFinalMOXML());
		if (mo == null) {
			return;
		}
		// Existence by RDN picks update over create, so loading the same file twice updates
		// objects rather than creating them again.
		if (conn.isExistsMO(mo.getRDN())) {
			if (notify != null) {
				notify.notifyBeforeUpdatedData(conn, mo, v.getDistingualishName(), v.getOrignalDistingualishName(),
						user);
			}
			conn.updateMO(mo);
		} else {
			if (notify != null) {
				notify.notifyBeforeCreatedData(conn, mo, v.getDistingualishName(), user);
			}
			conn.createMO(mo);
		}
	}

	@Override
	public Collection<String> queryRequirementItemFromVersionMO() throws McException {
		MDMgrConn conn = new MDMgrConn();
		try {
			// TreeSet sorts the items and drops duplicates; records without an item are left out.
			Set<String> s = new TreeSet<String>();
			for (VersionDataMO v : versions(conn, null, false)) {
				if (v.getRequirementItem() != null) {
					s.add(v.getRequirementItem());
				}
			}
			return s;
		} finally {
			conn.close();
		}
	}

	@Override
	public MultiPageResult<VersionDataMO> queryChangeList(List<String> reqItems, List<String> classNames,
			NameValuePair<?> nv, OrderByPair order, int start, int count) throws McException {
		return queryChangeList(reqItems, classNames, nv, order, start, count, false);
	}

	@Override
	public MultiPageResult<VersionDataMO> queryChangeList(List<String> reqItems, List<String> classNames,
			NameValuePair<?> nv, OrderByPair order, int start, int count, boolean isSVN) throws McException {
		MDMgrConn conn = new MDMgrConn();
		try {
			// The requirement-item filter, the class-name IN filter and nv are joined into one AND
			// condition.
			NameValuePair<?> f = MDUtil.newAndNv(itemFilter(reqItems),
					classNames == null ? null : new InOPNameValue<String>(VersionDataMO.s_ClassName, classNames), nv);
			MultiPageResult<VersionDataMO> r = new MultiPageResult<VersionDataMO>();
			// The count uses the same filter without paging, so callers can number pages; the page
			// itself defaults to update time ascending.
			r.setTotalCount(conn.getMOListCount(recordClass(isSVN), f, false));
			r.setStartPos(start);
			List<VersionDataMO> l = new ArrayList<VersionDataMO>();
			for (ManagedData mo : conn.getMOList(recordClass(isSVN), f,
					order == null ? new OrderByPair(VersionDataMO.s_UpdateTime, OrderByPair.ASC) : order, false,
					start, count, null, null)) {
				l.add((VersionDataMO) mo);
			}
			r.setListData(l);
			return r;
		} finally {
			conn.close();
		}
	}
}
