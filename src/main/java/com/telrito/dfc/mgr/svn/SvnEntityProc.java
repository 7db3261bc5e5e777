/*
 * Mirrors entity classes, held as Model objects, as XML files under the entity subfolder. A file
 * is parsed from its Meta element. Live entities are looked up by name through SvnMgr, and basic
 * DB entities are treated as absent. exportAllFiles dumps every entity while reporting progress,
 * and it returns the paths of only those files that did not exist before the dump.
 */
package com.telrito.dfc.mgr.svn;

import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;

import java.io.File;
import java.util.List;
import java.util.Set;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;

import org.dom4j.Element;

public class SvnEntityProc extends BasicSvnProc {
	
	@Override
	protected String getFolder() {
		return SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath() + File.separator + SvnConst.FOLDER_ENTITY;
	}
	
	@Override
	protected Object restoreDataFromFile(String file) throws Exception {
		// The file bytes are decoded as UTF-8 before parsing, and the model is then read from the
		// root's Meta child.
		Element root = ToolUtilities.xmlString2Dom4j(new String(ToolUtilities.readFile(file),SvnConst.FILE_CONTENT_ENCODING)); 
		root = root.element("Meta");
		return BackupUtil.ModelextFromElement(root, SvnConst.FILE_CONTENT_ENCODING, "");
	}

	@Override
	protected ManagedData getExistData(Object xmlObject) throws Exception {
		Model entity = SvnMgr.getIntf().getEntityClass(((ManagedData)xmlObject).getName());
		// A basic entity is reported as missing, so adjustSvnRDN deletes any file it finds for
		// one.
		if(entity == null || BasicDBEntity.isBasicEntity(entity.getName()))
			return null;
		
		return entity;
	}
	
	@Override
	protected String getFullPath(Object object) {
		Model entity = (Model) object;
		return SvnConst.FILE_LOCAL_FOLDER.getAbsolutePath() + File.separator + SvnConst.FOLDER_ENTITY + File.separator + rdn2file(entity.getRDN()) + ".xml";
	}

	@Override
	protected String getRelPath(Object object) {
		Model entity = (Model) object;
		return SvnConst.LOCAL_SUB_FOLDER + File.separator + SvnConst.FOLDER_ENTITY + File.separator + rdn2file(entity.getRDN()) + ".xml";
	}
	@Override
	protected List<String> exportAllFiles(ProgressControllerFEIntf prog) throws Exception {
		List<String> lstNew = new NullList<>();
		MDMgrConn conn = new MDMgrConn();
		try {
			Set<Model> lstEntity = SvnMgr.getIntf().getAllEntityClass(false);
			if(ToolUtilities.isObjectEmpty(lstEntity))
				return lstNew;
			int iPos = 0;
			int iCnt = lstEntity.size();
			for(Model entity : lstEntity) {
				ProgressCtrlUtil.assertCancel(prog);
				// Progress is computed as iPos*100/iCnt with integer division. For example, three
				// entities report 0, 33 and 66.
				ProgressCtrlUtil.sendProcess(prog, iPos * 100 / iCnt, SrvRes.getString("Export Entity") + " : " + entity.getName(), true);
				ChildProgress child = new ChildProgress( iPos * 100 / iCnt, (iPos + 1) * 100 / iCnt, prog);
				iPos++;
				// NullList drops the null that dumpOneObject returns for a file that already
				// existed, so only newly created paths are collected.
				lstNew.add(dumpOneObject(conn, entity));
			}
		}finally {
			// Runs even when the loop ends by an exception, so the progress display is stopped and
			// the connection is closed in every case.
			ProgressCtrlUtil.sendStopProcess(prog);
			conn.close();
		}
		return lstNew;
	}

	@Override
	public String dumpOneObject(MDMgrConn conn, Object obj) throws Exception {
		String sFile = getFullPath(obj);
		ToolUtilities.createFolder(ToolUtilities.getDirectory(sFile));
		// Existence is tested before the dump writes the file, which is how a new file is told
		// apart from an overwrite.
		boolean isCreate = !new File(sFile).exists();
		BackupUtil.dumpModeToString(conn, sFile, (Model) obj, "UTF-8", true, false);
		return isCreate ? sFile : null;
	}
	
	
}
