package com.telrito.model.versionTrans;

import java.io.File;
import java.util.Collection;
import java.util.List;

import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.versave.VersionDataMO;
import com.telrito.model.mgr.MDMgrConn;

/**
 * The kept versions (VersionDataMO) of the model objects: saved to a file, loaded into another
 * database, cleared, listed.
 */
public interface VersionIntf {

	/** Writes the versions of these requirement items (null: all) to a new file in dir; returns its path. */
	String saveVersionFile(ProgressControllerFEIntf progress, MDMgrConn conn, Collection<String> items, File dir)
			throws Exception;

	/** Deletes the versions of these requirement items (null: all). */
	void clearVersionDB(ProgressControllerFEIntf progress, MDMgrConn conn, Collection<String> items)
			throws Exception;

	void clearVersionDB(ProgressControllerFEIntf progress, MDMgrConn conn, Collection<String> items, boolean isSVN)
			throws Exception;

	/** Applies the changes of a version file (its bytes) to the database of conn. */
	void loadVersionBytes(ProgressControllerFEIntf progress, MDMgrConn conn, byte[] content, File workDir,
			VersionActionInfo info) throws Exception;

	/** The requirement items that have versions. */
	Collection<String> queryRequirementItemFromVersionMO() throws McException;

	MultiPageResult<VersionDataMO> queryChangeList(List<String> reqItems, List<String> classNames,
			NameValuePair<?> nv, OrderByPair order, int start, int count) throws McException;

	MultiPageResult<VersionDataMO> queryChangeList(List<String> reqItems, List<String> classNames,
			NameValuePair<?> nv, OrderByPair order, int start, int count, boolean isSVN) throws McException;
}
