/*
 * Mirrors MDEnum objects as XML files, one per enum, under the enum subfolder. A file is restored
 * as an Enum list, and its first element is used. Live enums are found by name through SvnMgr.
 * exportAllFiles dumps every enum while reporting progress, and it returns only the paths of files
 * it newly created.
 */
package com.telrito.dfc.mgr.svn;

import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;

import java.io.File;
import java.util.List;

public class SvnEnumProc extends BasicSvnProc {
	@Override
	protected Object restoreDataFromFile(String sFile) throws Exception {
		List lstData = BackupUtil.restoreDatasFromString("Enum", sFile, false);
		// Only the first restored element is used, and an empty list makes get(0) throw
		// IndexOutOfBoundsException.
		MDEnum mo = (MDEnum) lstData.get(0);
		return mo;
	}
	
	@Override
	protected ManagedData getExistData(Object xmlObject) throws Exception {
		SvnMgr.getInstance();
		return SvnMgr.getIntf().getEnumByName(((MDEnum)xmlObject).getName());
	}

	@Override
	protected String getFolder() {
		return SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath() + File.separator + SvnConst.FOLDER_ENUM;
	}
	
	@Override
	protected String getFullPath(Object object) {
		MDEnum mdEnum = (MDEnum) object;
		return SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath() + File.separator + SvnConst.FOLDER_ENUM + File.separator + rdn2file(mdEnum.getRDN()) + ".xml";
	}

	@Override
	protected String getRelPath(Object object) {
		MDEnum mdEnum = (MDEnum) object;
		return SvnConst.LOCAL_SUB_FOLDER + File.separator + SvnConst.FOLDER_ENUM + File.separator + rdn2file(mdEnum.getRDN()) + ".xml";
	}
	
	@Override
	protected List<String> exportAllFiles(ProgressControllerFEIntf prog)  throws Exception {
		List<String> lstNew = new NullList<>();
		MDMgrConn conn = new MDMgrConn();
		try {
			SvnMgr.getInstance();
			List<MDEnum> lstEnum = SvnMgr.getIntf().getAllEnum();
			if(ToolUtilities.isObjectEmpty(lstEnum))
				return lstNew;
			int iPos = 0;
			int iCnt = lstEnum.size();
			for(MDEnum mdEnum : lstEnum) {
				ProgressCtrlUtil.assertCancel(prog);
				// Progress uses integer percentages. For example, four enums report 0, 25, 50 and
				// 75, and each ChildProgress spans one quarter, such as 25 to 50.
				ProgressCtrlUtil.sendProcess(prog, iPos * 100 / iCnt, SrvRes.getString("Export Enum") + " : " + mdEnum.getName(), true);
				ChildProgress child = new ChildProgress( iPos * 100 / iCnt, (iPos + 1) * 100 / iCnt, prog);
				iPos++;
				// Nulls returned for files that already existed are dropped by NullList, so only
				// new paths are collected.
				lstNew.add(dumpOneObject(conn, mdEnum));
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
		MDEnum mdEnum = (MDEnum) obj;
		String dstFile = getFullPath(mdEnum);
		// Existence must be tested before the dump writes the file, otherwise every file would
		// look pre-existing.
		boolean isCreate = !new File(dstFile).exists();
		ToolUtilities.createFolder(ToolUtilities.getDirectory(dstFile));
		// The enum is wrapped in a one-element list, which matches the first-element read in
		// restoreDataFromFile.
		BackupUtil.dumpDatasToFile(conn, dstFile,  ToolUtilities.newArrayList(mdEnum), SvnConst.FILE_CONTENT_ENCODING, true);
		return isCreate ? dstFile : null;
	}
}
