/*
 * Manages user-defined SQL functions stored as UdfMo objects under UdfLibrary objects below a
 * single cached UdfRoot. Lookups resolve a library by name under the root and then its functions
 * by name or name pattern; saveUdf uses these lookups to decide between update and create inside
 * one MDMgrConn that it commits and releases itself. Default functions can be restored from the
 * standard function file.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.sqlComponent.SqlFuncInfo;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import modeldef.com.telrito.dfc.mda.UdfLibrary;
import modeldef.com.telrito.dfc.mda.UdfMo;
import modeldef.com.telrito.dfc.mda.UdfRoot;

public class UdfMgr extends BaseMgr {
	protected static UdfMgr _instance = null;

	public synchronized static UdfMgr getInstance() {
		if (_instance == null) {
			_instance = new UdfMgr();
		}
		return _instance;
	}

	protected UdfMgr() {

	}

	/**
	 * Cached root, filled by getUdfRoot and passed back to getOrCreateRoot on later calls.
	 */
	UdfRoot _UdfRoot = null;
	public static final String SQL_STD_FUNCTION_FILE="conf/dfc/SQL_STD_FUNCTION.xml";

	public synchronized UdfRoot getUdfRoot() {
		try {
			// Any failure is rethrown as a runtime exception, so callers of getUdfRoot declare no
			// checked exception.
			_UdfRoot = (UdfRoot) getOrCreateRoot(_UdfRoot, UdfRoot.class);
		} catch (Throwable exp) {
			ToolUtilities.throwRuntimeException(exp);
		}
		return _UdfRoot;
	}

	public List<UdfMo> getChildUdf(String udfLibRdn, String nameFilter) throws McException {
		LikeNameValuePair nv = null;
		// A null or empty filter leaves nv null, which lists every function in the library;
		// otherwise the text is wrapped in "%" for a contains-style name match.
		if (!ToolUtilities.isStringEmpty(nameFilter)) {
			nv = new LikeNameValuePair("name",
					ToolUtilities.replaceAll("%" + nameFilter + "%", "*", "%"), true);
		}
		List<UdfMo> ret = (List<UdfMo>) (List) getChildMos(DNParser.getRDN(udfLibRdn), MDUtil.getClassNameForMo(UdfMo.class), (NameValuePair) nv, null,0, Integer.MAX_VALUE);
		return ret;
	}

	/**
	 * Library names go into a set, so duplicate names collapse to one entry.
	 */
	public Set<String> getAllUdfLibrary() {
		List<ManagedData> lstLib = getChildMos(getUdfRoot().getRDN());
		Set<String> lstRet = new HashSet<String>();
		for (ManagedData mo : lstLib) {
			lstRet.add(mo.getName());
		}
		return lstRet;
	}

	public List<SqlFuncInfo> getUdfInfoList(String libName) throws McException {
		ManagedData moLib = getNamedMo(MDUtil.getClassNameForMo(UdfLibrary.class), getUdfRoot().getRDN(), libName);

		// A missing library gives null, while an existing library with no functions gives an empty
		// list.
		if (moLib == null) {
			return null;
		}

		List<SqlFuncInfo> lstRet = new ArrayList<SqlFuncInfo>();

		List<UdfMo> lstMos = getChildUdf(moLib.getRDN(), null);

		if (lstMos != null) {
			for (UdfMo udf : lstMos) {
				lstRet.add(udf.toInfo());
			}
		}

		return lstRet;
	}

	public UdfMo getUdfByName(String libRdn, String udfName) throws McException {
		return (UdfMo) getNamedMo(MDUtil.getClassNameForMo(UdfMo.class), DNParser.getRDN(libRdn), udfName);
	}

	public UdfLibrary getLibByName(String name) throws McException {
		return (UdfLibrary) getNamedMo(MDUtil.getClassNameForMo(UdfLibrary.class), getUdfRoot().getRDN(), name);
	}

	/**
	 * The library must already exist; the function is re-parented to it and matched by name, so
	 * saving a name that exists overwrites that record.
	 */
	public UdfMo saveUdf(String libName, UdfMo udf, boolean ignoreVersion) throws Exception {
		UdfLibrary lib = getLibByName(libName);
		if (lib == null) {
			throw new Exception(SrvRes.getString("UDF library is not exist") + " : " + libName);
		}

		udf.setPDN(lib.getRDN());
		UdfMo orgUdf = getUdfByName(lib.getRDN(), udf.getName());

		MDMgrConn moMgr = null;
		try {
			moMgr = getMoMgr();
			// When ignoreVersion is true, version tracking is switched off on this connection for
			// the update or create.
			moMgr.setVersionEnable(!ignoreVersion);
			if (orgUdf != null) {
				// Reusing the stored ID makes updateMO replace the existing record, and the
				// returned object is a fresh clone read back by RDN.
				udf.setID(orgUdf.getID());
				moMgr.updateMO(udf);
				udf = (UdfMo) moMgr.getMOClone(orgUdf.getRDN());

			} else {
				// An ID of -1 marks the object as new before createMO.
				udf.setID(-1);
				udf = (UdfMo) moMgr.createMO(udf);
			}
			moMgr.commit();
			return udf;
		} finally {
			releaseMoMgr(moMgr);
		}

	}

	public List<UdfMo> loadDefaultUdf() throws McException {
		return BackupUtil.restoreDatasFromString(MDUtil.getClassNameForMo(UdfMo.class), SQL_STD_FUNCTION_FILE, false);
	}
}
