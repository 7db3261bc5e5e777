/*
 * Mirrors one kind of managed data as XML files in a local SVN working folder, one file per
 * object, with the file named after the object's RDN. Subclasses supply the folder, the parsing of
 * a file, the lookup of the live object, and the dump of an object. adjustSvnRDN walks the folder:
 * it deletes files whose object no longer exists and moves files whose RDN has changed. The OnMo*
 * hooks keep the files in step as objects are created, deleted or updated.
 */
package com.telrito.dfc.mgr.svn;

import com.common.svn.tools.SVNClient;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDMgrConn;

import java.io.File;
import java.util.List;

public abstract class BasicSvnProc {
	
	public void adjustDeleteFile(SVNClient svn, String sFile, Object xmlObject) throws Exception {
		svn.delete(new File(sFile));
	}
	
	/**
	 * The new name joins the old RDN and the current RDN with the combine separator and is then
	 * encoded. For example, old a=1 and new a=2 give a___1______a___2.xml in the same folder.
	 */
	public void adjustMoveFile2Tmp(SVNClient svn, String sFile, Object xmlObject, ManagedData existObject) throws Exception {
		File pFile = new File(sFile).getParentFile();
		String orgRDN = getRDNFromFilePath(sFile);
		String newFileName = rdn2file(combineRdn(orgRDN, existObject.getRDN())) + ".xml";
		File newFile = new File(pFile, newFileName);
		svn.move(new File(sFile), newFile);
	}
	
	
	/**
	 * An empty folder returns at once. A file whose parse yields null is skipped. A file with no
	 * live object is deleted, and a file whose name no longer matches the live RDN is moved.
	 */
	public void adjustSvnRDN(SVNClient svn, MDMgrConn conn) throws Exception {
		List<String> lstFiles = ToolUtilities.getAllFiles(getFolder(), "xml", false);
		if(ToolUtilities.isObjectEmpty(lstFiles))
			return;
		
		for(String sFile : lstFiles) {
			Object xmlObject = restoreDataFromFile(sFile);
			if(xmlObject == null)
				continue;
			
			ManagedData existObject = getExistData(xmlObject);
			if(existObject == null) {
				adjustDeleteFile(svn, sFile, xmlObject);
				continue;
			}
			
			if(isFilePathChanged(sFile, xmlObject, existObject))
				adjustMoveFile2Tmp(svn, sFile, xmlObject, existObject);
		}
	}

	public boolean isFilePathChanged(String sSvnFile, Object xmlObject, ManagedData existObject) { 
		// Compares the RDN decoded from the file name with the live object's RDN.
		String orgRDN = getRDNFromFilePath(sSvnFile);
		return !ToolUtilities.isStringEqual(orgRDN, existObject.getRDN());
	}
	
	public static String getRDNFromFilePath(String sPath) {
		return file2rdn(ToolUtilities.getFileNameWithoutExt(new File(sPath).getName()));
	}
	
	public static String combineRdn(String orgRDN, String newRDN) {
		return orgRDN + SvnConst.RDN_COMBINE_SEPERATOR + newRDN;
	}
	
	public static String getNewRdnFromCombine(String combineRDN) {
		// Using > 0 means a separator at index 0 does not count as a split, so the whole string
		// comes back. For example, x______y yields y.
		if(combineRDN.indexOf(SvnConst.RDN_COMBINE_SEPERATOR) > 0)
			return combineRDN.substring(combineRDN.indexOf(SvnConst.RDN_COMBINE_SEPERATOR) + SvnConst.RDN_COMBINE_SEPERATOR.length());
		else
			return combineRDN;
	}
	
	public static String getOrgRdnFromCombine(String combineRDN) {
		// This is the mirror of getNewRdnFromCombine. For example, x______y yields x, and a string
		// with no separator is returned unchanged.
		if(combineRDN.indexOf(SvnConst.RDN_COMBINE_SEPERATOR) > 0)
			return combineRDN.substring(0, combineRDN.indexOf(SvnConst.RDN_COMBINE_SEPERATOR));
		else
			return combineRDN;
	}
	
	protected abstract String getFolder();
	
	protected abstract Object restoreDataFromFile(String sFile) throws Exception;
	
	protected abstract ManagedData getExistData(Object xmlObject) throws Exception;
	
	protected abstract String getRelPath(Object object);
	
	protected abstract String getFullPath(Object object);

	protected abstract List<String> exportAllFiles(ProgressControllerFEIntf prog) throws Exception;

	protected abstract String dumpOneObject(MDMgrConn conn, Object ent) throws Exception;
	
	/**
	 * Encodes an RDN for use as a file name by replacing each = with three underscores. For
	 * example, name=a becomes name___a.
	 */
	public static String rdn2file(String rdn) { 
		return ToolUtilities.replaceAll(rdn, "=", "___");
	}

	public static String file2rdn(String file) { 
		return ToolUtilities.replaceAll(file, "___", "=");
	}
	
	public void OnMoCreated(MDMgrConn conn, SVNClient svn, ManagedData mo) throws Exception {
		// The object is re-read by its RDN before the dump. The parent folder is updated through
		// SVN before the file is written, and the file is added to SVN only after it has been
		// written.
		mo = conn.getMO(mo.getRDN());
		File file = new File(getFullPath(mo));
		svn.updateFileIncludeParent_WithoutError(file.getParentFile());
		dumpOneObject(conn, mo);
		svn.addFile(file);
	}

	public void OnMoDeleted(MDMgrConn conn, SVNClient svn, ManagedData mo) throws Exception {
		// A missing file means there is nothing to delete, so the method returns without touching
		// SVN.
		File file = new File(getFullPath(mo));
		if(!file.exists())
			return;
		
		if(file.exists())
			svn.delete(file);
	}

	public void OnMoUpdated(MDMgrConn conn, SVNClient svn, ManagedData mo, ManagedData orgMo) throws Exception {
		String sNewFile = getFullPath(mo);
		File file = new File(sNewFile);
		// An update rewrites the file at the path derived from the new object.
		dumpOneObject(conn, mo);
	}
}
