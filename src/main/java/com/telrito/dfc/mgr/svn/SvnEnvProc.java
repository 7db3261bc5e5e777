/*
 * Mirrors environment objects (EnvMO) as XML files under the env subfolder. Each environment may
 * also have a variables folder under the env-variable subfolder, named with the same encoded RDN.
 * The delete, move and OnMoDeleted overrides extend the base behaviour so that the variables
 * folder follows its environment file. When the direct lookup by name throws, the code falls back
 * to scanning the full environment list. Export dumps every environment while reporting progress
 * and returns only newly created paths.
 */
package com.telrito.dfc.mgr.svn;

import com.common.svn.tools.SVNClient;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.io.File;
import java.util.List;
import java.util.Objects;

import modeldef.com.telrito.env.EnvMO;

public class SvnEnvProc extends BasicSvnProc{

	@Override
	public void adjustDeleteFile(SVNClient svn, String sFile, Object xmlObject) throws Exception {
		super.adjustDeleteFile(svn, sFile, xmlObject);
		// Decodes the environment RDN from the file name, as getRDNFromFilePath does, so the
		// matching variables folder can be found.
		String orgEnvRDN = file2rdn(ToolUtilities.getFileNameWithoutExt(new File(sFile).getName()));
		File varFolder = new File(getVarsPath(orgEnvRDN));
		if(varFolder.exists())
			svn.delete(varFolder);
	}

	@Override
	public void adjustMoveFile2Tmp(SVNClient svn, String sFile, Object xmlObject, ManagedData existObject) throws Exception {
		// The base move renames the XML file first. The variables folder is then moved to the same
		// combined RDN so the file and the folder stay paired. For example, env=a renamed to env=b
		// gives the folder env___a______env___b.
		super.adjustMoveFile2Tmp(svn, sFile, xmlObject, existObject);
		String orgEnvRDN = getRDNFromFilePath(sFile);
		File orgVarFolder = new File(getVarsPath(orgEnvRDN));
		if(!orgVarFolder.exists())
			return;
		
		String sCmbRDN = combineRdn(orgEnvRDN, existObject.getRDN());
		File newVarFolder = new File(getVarsPath(sCmbRDN));
		svn.move(orgVarFolder, newVarFolder);
	}

	@Override
	protected Object restoreDataFromFile(String sFile) throws Exception {
		List lstData = BackupUtil.restoreDatasFromString(MDUtil.getClassNameForMo(EnvMO.class), sFile, false);
		EnvMO mo = (EnvMO) lstData.get(0);
		return mo;
	}

	@Override
	protected ManagedData getExistData(Object xmlObject) throws Exception {
		try {
			// A lookup failure counts as missing only when the full env list confirms it, since
			// missing makes adjustSvnRDN delete both the file and its variables folder.
			return SvnMgr.getIntf().getEnvMo(((EnvMO)xmlObject).getName(), null);
		}catch(Throwable err) {
			// The fallback compares names with Objects.equals and returns the first match.
			List<EnvMO> lstEnv = SvnMgr.getIntf().getAllEnvMos();
			if(lstEnv != null) {
				for(EnvMO env : lstEnv) {
					if(Objects.equals(env.getName(), ((EnvMO)xmlObject).getName()))
						return (ManagedData) env;
				}
			}
			// A null list or no match gives null.
			return null;
		}
	}

	@Override
	protected String getFolder() {
		return SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath() + File.separator + SvnConst.FOLDER_ENV;
	}
	
	@Override
	protected String getFullPath(Object object) {
		ManagedData mo = (ManagedData) object;
		return SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath()+ File.separator + SvnConst.FOLDER_ENV + File.separator + rdn2file(mo.getRDN()) + ".xml";
	}
	
	@Override
	protected String getRelPath(Object object) {
		ManagedData mo = (ManagedData) object;
		return SvnConst.LOCAL_SUB_FOLDER + File.separator + SvnConst.FOLDER_ENV + File.separator + rdn2file(mo.getRDN()) + ".xml";
	}

	/**
	 * For example, RDN env=a maps to the folder env___a inside the SVN_SUBFODLER_ENV_VAR subfolder
	 * of the local export folder.
	 */
	public static String getVarsPath(String envRDN) {
		return SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath()+ File.separator + SvnConst.FOLDER_ENV_VAR + File.separator + rdn2file(envRDN);
	}
	
	@Override
	protected List<String> exportAllFiles(ProgressControllerFEIntf prog) throws Exception {
		List<String> lstNew = new NullList<>();
		MDMgrConn conn = new MDMgrConn();
		try {
			
			List<EnvMO> lstEnv = SvnMgr.getIntf().getAllEnvMos();
			if(ToolUtilities.isObjectEmpty(lstEnv))
				return lstNew;
			
			int iPos = 0;
			int iCnt = lstEnv.size();
			for(EnvMO env : lstEnv) {
				ProgressCtrlUtil.assertCancel(prog);
				// Progress uses integer percentages. For example, five environments report 0, 20,
				// 40, 60 and 80.
				ProgressCtrlUtil.sendProcess(prog, iPos * 100 / iCnt, SrvRes.getString("Export ENV") + " : " + env.getName(), true);
				ChildProgress child = new ChildProgress( iPos * 100 / iCnt, (iPos + 1) * 100 / iCnt, prog);
				iPos++;
				// Nulls for files that already existed are dropped by NullList, so only new paths
				// are returned.
				lstNew.add(dumpOneObject(conn, env));
			}
		}
		finally {
			// Runs even when the loop ends by an exception, so the progress display is stopped and
			// the connection is closed in every case.
			ProgressCtrlUtil.sendStopProcess(prog);
			conn.close();
		}
		
		return lstNew;
	}

	@Override
	public String dumpOneObject(MDMgrConn conn, Object obj) throws Exception {
		ManagedData mo = (ManagedData) obj;
		String dstFile = getFullPath(mo);
		// Existence must be tested before the dump writes the file, otherwise every file would
		// look pre-existing.
		boolean isCreate = !new File(dstFile).exists();
		ToolUtilities.createFolder(ToolUtilities.getDirectory(dstFile));
		BackupUtil.dumpDatasToFile(conn, dstFile, ToolUtilities.newArrayList(mo), SvnConst.FILE_CONTENT_ENCODING, true);
		return isCreate ? dstFile : null;
	}
	
	@Override
	public void OnMoDeleted(MDMgrConn conn, SVNClient svn, ManagedData mo) throws Exception {
		// The base hook deletes the environment's XML file first. The variables folder is then
		// updated through SVN before its existence is checked, so the check sees the folder as it
		// stands after that update.
		super.OnMoDeleted(conn, svn, mo);
		File varFolder = new File(SvnEnvProc.getVarsPath(mo.getRDN()));
		svn.updateFileIncludeParent_WithoutError(varFolder);
		if(varFolder.exists())
			svn.delete(varFolder);
	}
}
