package com.telrito.dfc.mgr.importExport;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.ZipUtils;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DFlowPattern.DFPCache;
import com.telrito.dfc.mgr.DFlowPattern.DfpKey;
import com.telrito.dfc.mgr.DFlowPattern.DfpLink;
import com.telrito.dfc.mgr.DFlowPattern.DfpLinkExt;
import com.telrito.dfc.mgr.DFlowPattern.MOKey;
import com.telrito.dfc.mgr.DFlowPattern.PSMKey;
import com.telrito.dfc.mgr.DFlowPattern.PsmRefKey;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import modeldef.com.telrito.dfc.datacore.ScheduleTaskMo;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PSMRef;

@SuppressWarnings("rawtypes")
public class DataUtil {

	/* ------------------------------------------------- EXPORT */

	final public static TemplateInfo dfpInfo = new TemplateInfo("DFP", "1.0");

	public static void exportDFP(ProgressControllerFEIntf prog, File dstZipFile, DFP dfp, dfcIntf intf, boolean isExportPimPsm, boolean isExportCopy) throws Exception {
		// The UUID keeps concurrent exports from sharing a folder. The finally block deletes it
		// and stops progress even on failure.
		File tmpFolder = new File("tmp/tmpExportDFP_" + ToolUtilities.allockUUID() + "/");
		ToolUtilities.createFolder(tmpFolder.getAbsolutePath());
		try {
			ProgressCtrlUtil.sendProcess(prog, 1, SrvRes.getString("Export DFP"), true);
			// The DFP tree takes 1..94 and zipping takes 95.
			exportDfpAndChild(new ChildProgress(1, 94, prog), dfp, tmpFolder, isExportPimPsm, isExportCopy, intf);
			ProgressCtrlUtil.sendProcess(prog, 95, SrvRes.getString("Zip file") + " ... ...", true);
			ZipUtils.zip(tmpFolder.getAbsolutePath(), dstZipFile.getAbsolutePath(), null);
		} finally {
			ToolUtilities.deleteFileFolder(tmpFolder);
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	public static void exportSingleDFP(ProgressControllerFEIntf proCtrl, DFP dfp, File dstFolder, boolean isExportPimPsm, dfcIntf intf) throws RemoteException, Exception {
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		try {
			List lstMo = new ArrayList();

			// A copy is cloned before its CopyFromDFP is overwritten, so the caller's object keeps
			// the template RDN. The file gets the template's name instead, and importSingleDfpMo
			// turns it back into an RDN with getDfpByName.
			if (dfp.isDfpCopy()) {
				dfp = (DFP) dfp.clone();
				// 导出的时候，设置一下名字到CopyFromDFP，避免parse问题。
				DFP templDfp = (DFP) intf.getMo(dfp.getCopyFromDFP());
				dfp.setCopyFromDFP(templDfp.getName());
			}

			lstMo.add(dfp);
			String xml = intf.dumpDatasToString(lstMo, "UTF-8", false);
			ToolUtilities.saveFile(dstFolder.getAbsolutePath() + File.separator + "dfp.xml", xml, "UTF-8", false);

			String relFile = dstFolder.getAbsolutePath() + File.separator + "dfp_rel.xls";
			w = Workbook.createWorkbook(new File(relFile));

			String pimFolder = dstFolder.getAbsolutePath() + File.separator + "pim";
			String psmFolder = dstFolder.getAbsolutePath() + File.separator + "psm";

			List lstLinkNodes = new ArrayList();
			DFPCache dfpCache = intf.getDfpCache(dfp.getRDN());
			lstLinkNodes.addAll(dfpCache.getAloneNodes());
			lstLinkNodes.addAll(dfpCache.getLstLinks());

			// Relations take 0..30 when PIM/PSM export follows, otherwise all of it.
			ChildProgress progDfp = new ChildProgress(0, isExportPimPsm ? 30 : 100, proCtrl);

			// write dfp relations to sheet
			int row = 0;
			int iPageNo = 0; // 分表输出，每个Sheet3000行数据。
			int iCnt = lstLinkNodes.size();
			// Starting at -1 writes a sheet with its header even when there are no nodes or links.
			for (int i = -1; i < iCnt; i++) { // -1 is for head
				ProgressCtrlUtil.assertCancel(proCtrl);

				if (sheet == null) {
					sheet = w.createSheet("Relations_" + iPageNo, iPageNo++);
					row = 0; // reset row number
					row = writeRow(sheet, new String[] { dfpInfo.toString(), dfp.getName() }, row, 0); // templateInfo and dfpName
					row = writeRow(sheet, new String[] { dfcutil.getString("source"), dfcutil.getString("is ref"), dfcutil.getString("target"), dfcutil.getString("is ref"), dfcutil.getString("is virtual"), }, row, 4); // Head
				}

				if (i >= 0) {
					Object obj = lstLinkNodes.get(i);
					// i is below iCnt here, so iCnt is never zero in this division.
					ProgressCtrlUtil.sendProcess(progDfp, i * 100 / iCnt, dfcutil.getString("Export") + " : " + obj, true);

					if (obj instanceof DfpLink) {
						DfpLink link = (DfpLink) obj;
						MOKey src = dfpCache.getNode(link.getSrc());
						// Ref columns hold "true" or an empty string.
						String srcIsRef = (src instanceof PsmRefKey) ? "true" : "";
						MOKey dst = dfpCache.getNode(link.getDst());
						String dstIsRef = (dst instanceof PsmRefKey) ? "true" : "";
						row = writeRow(sheet, new String[] { src.getName(), srcIsRef, dst.getName(), dstIsRef, link.isVirtual() + "" }, row, 0);

					} else if (obj instanceof MOKey) {
						// alone node
						MOKey moKey = (MOKey) obj;
						String isRef = (moKey instanceof PsmRefKey) ? "true" : "";
						row = writeRow(sheet, new String[] { moKey.getName(), isRef }, row, 0);
					}

					// Each sheet holds 3000 items. Items 0..2999 go to Relations_0, and item 3000
					// starts Relations_1 with fresh header rows.
					if ((i + 1) % 3000 == 0) {
						sheet = null; // 每个Sheet中3000行
					}
				}
			}

			if (isExportPimPsm) {
				ChildProgress progPsm = new ChildProgress(51, 100, proCtrl);
				// Groups PSM RDNs under the RDN of their PIM. A PSM reached through several refs
				// is added once per ref, because the list keeps duplicates.
				Map<String, Collection<String>> map = new TreeMap<String, Collection<String>>();
				// get All MO in this DFP
				for (MOKey moKey : dfpCache.getAllNodes()) {
					ProgressCtrlUtil.assertCancel(proCtrl);
					String psmRDN = null;
					// Only PSMs and PSM refs lead to a PIM. DFP keys and any other node kinds are
					// skipped.
					if (moKey instanceof DfpKey) {
						continue;
					} else if (moKey instanceof PSMKey) {
						psmRDN = moKey.getRdn();
					} else if (moKey instanceof PsmRefKey) {
						PSMRef psmRef = (PSMRef) intf.getMo(moKey.getRdn());
						psmRDN = psmRef.getRelatePSM();
					} else {
						continue;
					}

					String pimRdn = DNParser.getModelRDN(psmRDN);
					Collection<String> psmList = map.get(pimRdn);
					if (psmList == null) {
						psmList = new ArrayList<String>();
						map.put(pimRdn, psmList);
					}
					psmList.add(psmRDN);
				}

				for (String pimRdn : map.keySet()) {
					Model pim = (Model) intf.getMo(pimRdn);
					byte[] fileContent = intf.dumpModelToByte(pim, "UTF-8", true, false); // 导出PSM对应的PIM。
					ToolUtilities.saveFile(pimFolder + "/PIM (" + pim.getName() + ").xml", fileContent, false);
				}
				exportPSM2Excel_RDN(progPsm, map, new File(psmFolder), intf);
				ToolUtilities.saveFile(dstFolder.getAbsolutePath() + File.separator + dfp.getName() + ".debug", "", "UTF-8", false);
			}
		} finally {
			// The finally block writes whatever sheets exist, so a cancelled or failed export
			// still leaves a partial workbook.
			write(w); // All sheet write
			close(w);
			ToolUtilities.clear(new Object[] { w, sheet });
			ProgressCtrlUtil.sendStopProcess(proCtrl);
		}
	}

	public static void exportDfpAndChild(ProgressControllerFEIntf proCtrl, DFP dfp, File dstFolder, boolean isExportPimPsm, boolean isExportCopy, dfcIntf intf) throws RemoteException, Exception {
		List<DFP> lstChild = intf.getChildDFP(dfp.getRDN(), isExportCopy);
		int iAllCnt = lstChild.size() + 1;

		// This DFP takes slot 0 of iAllCnt equal slots. With 2 children, iAllCnt is 3 and each
		// child gets one slot.
		ChildProgress progThis = new ChildProgress(0, 1, iAllCnt, proCtrl);
		exportSingleDFP(progThis, dfp, dstFolder, isExportPimPsm, intf);

		for (int i = 0; i < lstChild.size(); i++) {
			ChildProgress childProg = new ChildProgress(i + 1, i + 2, iAllCnt, proCtrl);
			// Child folders are numbered from 1.
			exportDfpAndChild(childProg, lstChild.get(i), new File(dstFolder, "ChildDFP_" + (i + 1)), isExportPimPsm, isExportCopy, intf); // start index 1
		}
	}

	/* ------------------------------------------------- IMPORT */

	public static void importOneDFP(ProgressControllerFEIntf prog, File dstZipFile, dfcIntf intf, boolean importCopyDfp, boolean isImportPSM, boolean isImportRelation) throws Exception {
		File tmpFolder = new File("tmpImportDFP_" + ToolUtilities.allockUUID() + "/");
		ToolUtilities.createFolder(tmpFolder.getAbsolutePath());
		try {
			ProgressCtrlUtil.sendProcess(prog, 1, SrvRes.getString("Unzip file") + " ... ...", true);
			ZipUtils.unzip(dstZipFile.getAbsolutePath(), tmpFolder.getAbsolutePath());

			ProgressCtrlUtil.sendProcess(prog, 5, SrvRes.getString("Import dfp definition") + " ... ...", true);
			DFP dfp = importTopDfpMo(tmpFolder, importCopyDfp, intf); // 导入DFP对象（包括子DFP）
			// Null means no dfp.xml, no object in it, or a copy that is not being imported. The
			// finally block still removes the temp folder.
			if (dfp == null)
				return;
			if (isImportPSM) {
				ChildProgress progNodes = new ChildProgress(5, 80, prog);
				// With no relation step, node import takes the range up to 99.
				if (!isImportRelation)
					progNodes = new ChildProgress(5, 99, prog); // 没有关系
				importDfpNodes(progNodes, tmpFolder, intf, importCopyDfp, isImportPSM);
			}
			if (isImportRelation) {
				ChildProgress progRels = new ChildProgress(80, 99, prog);
				importDfpLinks(progRels, tmpFolder, intf, importCopyDfp); // 导入链接关系（包括子DFP）
			}

			// Runs after nodes and links are in place, so the cache is cleared only once.
			intf.clearDfpCache(dfp.getRDN(), true);
		} finally {

			ToolUtilities.deleteFileFolder(tmpFolder);
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	public static DFP importSingleDfpMo(DFP parentDFP, File folder, boolean importCopy, dfcIntf intf) throws Exception {
		File dfpFile = new File(folder, "dfp.xml");
		if (!dfpFile.exists())
			return null;

		byte[] btFile = ToolUtilities.readFile(dfpFile.getAbsolutePath());
		List lstMo = intf.restoreDatasFromString(MDUtil.getClassNameForMo(DFP.class), btFile, false);
		if (ToolUtilities.isObjectEmpty(lstMo))
			return null;

		DFP dfp = (DFP) lstMo.get(0);
		// A top-level DFP gets a null PDN.
		String targetPDN = parentDFP == null ? null : parentDFP.getRDN();
		dfp.setPDN(targetPDN);

		// if tis DFP is Root/Single copy:
		if (dfp.isDfpCopy()) {
			// 如果子DFP为Copy，并且不导入Copy
			// 则不导入这个Copy，也不导入Copy下面的child DFP。
			if (!importCopy)
				return null;

			// 复制DFP，通过DFP名字获取到模版DFP。
			String tmpDfpName = dfp.getCopyFromDFP(); // before import, DFP name were set in this field
			DFP tmpDfp = intf.getDfpByName(tmpDfpName);
			if (tmpDfp == null) {
				tmpDfp = intf.getDfpByName(tmpDfpName);
				throw new Exception("Can not find sample DFP of copy : " + tmpDfpName + ", This=" + dfp.getName());
			}
			// The copy points straight at the template, both as its direct source and as its root.
			dfp.setCopyFromDFP(tmpDfp.getRDN()); // 直接将复制的DFP指向模版DFP
			dfp.setCopyFromDFP_Root(tmpDfp.getRDN());

			// if the copy is placed in a flow, resolve the flow name to its RDN
			if (!ToolUtilities.isStringEmpty(dfp.getCopyInFlow())) {
				String dstFlow = dfp.getCopyInFlow();
				String flowDN = intf.queryDNForDistingualishString(dstFlow);
				flowDN = DNParser.getRDN(flowDN);

				if (ToolUtilities.isStringEmpty(flowDN))
					throw new Exception("Can not find related flow of copied DFP : " + dstFlow + ", DFP=" + dfp.getName());

				dfp.setCopyInFlow(flowDN); // put flow RDN to DFP
			}
		} else {
			// A non-copy has no copy source or flow, so stale values from the file are cleared.
			dfp.setCopyFromDFP_Root(null);
			dfp.setCopyInFlow(null);
		}

		try {
			dfp = intf.importDfpMo(dfp);

			// A top-level import (empty targetPDN) skips this check. Otherwise, if importDfpMo
			// returns a DFP whose PDN is not the requested parent, the DFP already lives under
			// another parent and the import fails.
			if (!(ToolUtilities.isStringEmpty(targetPDN) || ToolUtilities.isStringEqual(DNParser.getRDN(dfp.getPDN()), targetPDN))) {// 已经存在这个节点了。
				ManagedData existP = intf.getMo(dfp.getPDN());
				ManagedData newP = intf.getMo(targetPDN);
				String msg = SrvRes.getString("DFP already belongs to exist parent") + " : " + existP.getName();
				msg += "\n" + SrvRes.getString("So can not import to a new parent") + " : " + newP.getName();
				throw new Exception(msg);
			}
			return dfp;
		} catch (Exception err) {
			// The wrapper adds the DFP name so the failing item can be located.
			throw new Exception(SrvRes.getString("Failed to import DFP") + " : " + dfp.getName(), err); // 导出名字，防止其他异常导致无法定位失败的位置。
		}
	}

	public static Map<File, DFP> importChildDfpMo(DFP parentDFP, List<File> folders, boolean importCopy, dfcIntf intf) throws Exception {
		Map<File, DFP> mapDfp = new TreeMap<File, DFP>();
		// Two passes: every sibling is imported first, then each one recurses. TreeMap keys by
		// File, so siblings are handled in path order.
		for (File fl : folders) { // 第一步，获取所有节点，并导入节点
			DFP subDfp = importSingleDfpMo(parentDFP, fl, importCopy, intf);
			if (subDfp != null) {
				mapDfp.put(fl, subDfp);
			}
		}

		for (Map.Entry<File, DFP> entry : mapDfp.entrySet()) { // 第二步，递归导入自己的子节点
			File fl = entry.getKey();
			DFP subDfp = entry.getValue();
			List<File> childChildFile = new ArrayList<File>();
			// Every subdirectory is tried as a child DFP, including the pim and psm folders. Those
			// have no dfp.xml, so importSingleDfpMo returns null for them.
			File[] ccF = fl.listFiles();
			if (ccF != null) {
				for (File ccFolder : ccF) {
					if (ccFolder.isDirectory())
						childChildFile.add(ccFolder);
				}
			}
			importChildDfpMo(subDfp, childChildFile, importCopy, intf);
		}

		return mapDfp;
	}

	public static DFP importTopDfpMo(File folder, boolean importCopy, dfcIntf intf) throws Exception {
		Map<File, DFP> map = importChildDfpMo(null, Arrays.asList(folder), importCopy, intf);
		if (ToolUtilities.isObjectEmpty(map))
			return null;

		// Only one folder is passed in, so the map holds at most one DFP.
		return (DFP) map.values().toArray()[0]; // 获取导入的第一个DFP
	}

	public static void importDfpNodes(ProgressControllerFEIntf prog, File folder, dfcIntf intf, boolean importCopyDfp, boolean importPSM) throws Exception {
		File dfpFile = new File(folder, "dfp.xml");
		if (!dfpFile.exists())
			return;

		List lstMo = intf.restoreDatasFromString(MDUtil.getClassNameForMo(DFP.class), ToolUtilities.readFile(dfpFile.getAbsolutePath()), false);
		if (ToolUtilities.isObjectEmpty(lstMo))
			return;

		DFP dfp = (DFP) lstMo.get(0);
		// A copy that is not imported is skipped together with its whole subtree, matching
		// importSingleDfpMo.
		if (dfp.isDfpCopy() && !importCopyDfp)
			return; // 这是一个COPY，但是并不需要导入COPY DFP

		List<File> childFolders = new ArrayList<File>();
		File[] childF = folder.listFiles();
		if (childF != null) {
			for (File childFolder : childF) {
				if (childFolder.isDirectory())
					childFolders.add(childFolder);
			}
		}

		int totalFolderCnt = 1 + childFolders.size();
		// The first 100/total percent is for this DFP. With 3 child folders, total is 4 and this
		// DFP uses 0..25.
		ChildProgress progSelf = new ChildProgress(0 / totalFolderCnt, 100 / totalFolderCnt, prog);
		ProgressCtrlUtil.assertCancel(prog);

		String dfpName = dfp.getName();
		try {
			// The DFP parsed from the file is only used for its name. The stored DFP is looked up
			// by that name, so it must already have been imported by importTopDfpMo.
			dfp = intf.getDfpByName(dfpName); // 获取目的节点
			if (dfp == null)
				throw new Exception(SrvRes.getString("DFP does not exist") + " : " + dfpName);

			if (importPSM) {
				ProgressCtrlUtil.sendProcess(progSelf, 1, SrvRes.getString("Import PIM"), true);
				File[] lstPimFiles = new File(folder, "pim").listFiles();
				if (!ToolUtilities.isObjectEmpty(lstPimFiles)) {
					for (File pimFile : lstPimFiles) {
						intf.restoreModeFromString(ToolUtilities.readFile(pimFile.getAbsolutePath()), false, false, false);
					}
				}

				List<File> lstPsmExcl = new ArrayList<File>();
				File[] lstPsmFiles = new File(folder, "psm").listFiles();
				if (!ToolUtilities.isObjectEmpty(lstPsmFiles)) {
					for (File psmFile : lstPsmFiles) {
						if (psmFile.isFile() && ToolUtilities.isStringEqual("xls", ToolUtilities.getExtOfFile(psmFile.getAbsolutePath()), true)) {
							lstPsmExcl.add(psmFile);
						}
					}
				}
				if (!ToolUtilities.isObjectEmpty(lstPsmExcl))
					importPSMFrmExcel(progSelf, lstPsmExcl, false, intf);
			}

			// The cache is rebuilt after this DFP's PIM/PSM import and before its children are
			// processed.
			intf.rebuildDfpCache(dfp.getRDN()); // 导入完以后就应该把缓存刷新
			for (int i = 0; i < childFolders.size(); i++) {
				ProgressCtrlUtil.assertCancel(prog);
				File childFd = childFolders.get(i);
				// Child i gets the next slice. With total 4, child 0 uses 25..50 and child 2 uses
				// 75..100.
				ChildProgress progChild = new ChildProgress((i + 1) * 100 / totalFolderCnt, (i + 2) * 100 / totalFolderCnt, prog);
				importDfpNodes(progChild, childFd, intf, importCopyDfp, importPSM);
			}
		} catch (Throwable err) {
			String childErr = "";
			if (err instanceof MultipleException)
				childErr = "\n\t" + ((MultipleException) err).getChildBriefMessage();
			throw new Exception(SrvRes.getString("Failed to import DFP") + " : " + dfpName + childErr, err);
		}
	}

	public static void importDfpLinks(ProgressControllerFEIntf prog, File folder, dfcIntf intf, boolean importCopyDfp) throws Exception {
		File dfpFile = new File(folder, "dfp.xml");
		if (!dfpFile.exists())
			return;

		List lstMo = intf.restoreDatasFromString(MDUtil.getClassNameForMo(DFP.class), ToolUtilities.readFile(dfpFile.getAbsolutePath()), false);
		if (ToolUtilities.isObjectEmpty(lstMo))
			return;

		DFP dfp = (DFP) lstMo.get(0);
		if (dfp.isDfpCopy() && !importCopyDfp)
			return; // 这是一个COPY，但是并不需要导入COPY DFP

		List<File> childFolders = new ArrayList<File>();
		File[] childF = folder.listFiles();
		if (childF != null) {
			for (File childFolder : childF) {
				if (childFolder.isDirectory())
					childFolders.add(childFolder);
			}
		}

		int iTotalFolderCnt = 1 + childFolders.size();
		ChildProgress progSelf = new ChildProgress(0, 1, iTotalFolderCnt, prog);

		String dfpName = dfp.getName();
		try {
			ProgressCtrlUtil.assertCancel(prog);
			dfp = intf.getDfpByName(dfpName); // 获取目的节点
			if (dfp == null)
				throw new Exception(SrvRes.getString("DFP does not exist") + " : " + dfpName);

			ProgressCtrlUtil.sendProcess(progSelf, 1, SrvRes.getString("Import relation of") + " : " + dfpName, true);
			importDfpRelation(new File(folder, "dfp_rel.xls"), intf);

			for (int i = 0; i < childFolders.size(); i++) {
				File childFF = childFolders.get(i);
				ChildProgress progChild = new ChildProgress(i + 1, i + 2, iTotalFolderCnt, prog);
				importDfpLinks(progChild, childFF, intf, importCopyDfp);
			}
		} catch (Throwable err) {
			throw new Exception(SrvRes.getString("Failed to import DFP") + " : " + dfpName, err);
		}
	}

	public static void importDfpRelation(File relFile, dfcIntf intf) throws Exception {
		Workbook w = null;
		Sheet sheet = null;
		TemplateInfo info = new TemplateInfo();
		List<DfpLinkExt> lstLinks = new ArrayList<DfpLinkExt>();
		try {
			w = Workbook.getWorkbook(relFile);
			sheet = w.getSheet(0);

			// Column 1 of row 0 is the DFP name written next to the template info on export.
			String dfpName = sheet.getCell(1, 0).getContents();
			readTemplateInfo(sheet, info, 0);
			dfpInfo.validate(info);

			DFP dfp = intf.getDfpByName(dfpName);
			if (dfp == null)
				throw new Exception(SrvRes.getString("DFP does not exist") + " : " + dfpName);

			// Row 0 holds the template info and DFP name, and row 1 holds the column header. Data
			// starts at row 2.
			int iRow = 2;
			while (iRow < sheet.getRows()) {
				try {
					DfpLinkExt link = new DfpLinkExt();
					readDfpRelation(sheet, link, iRow);

					lstLinks.add(link); // 缓存此关系
					iRow++;
				} catch (Exception e) {
					// iRow is the zero-based sheet row.
					throw new Exception("At row: " + iRow + ", " + e.getMessage());
				}
			}

			try {
				// Links are sent in one call only after every row has parsed. A bad row stops the
				// import before any link is stored.
				intf.importDfpLink(dfp.getRDN(), lstLinks);
			} catch (Exception e) {
				throw new Exception("At file : " + relFile, e);
			}
		} finally {
			close(w);
			ToolUtilities.clear(new Object[] { sheet, w, lstLinks });
			sheet = null;
			w = null;
		}
	}

	/* ------------------------------------------------- Schedule Task */
	public static void importScheduleTask(ProgressControllerFEIntf prog, byte[] file, boolean ignoreVersion, dfcIntf intf) throws RemoteException, Exception {
		List<ManagedData> lstMOs = intf.restoreDatasFromString(MDUtil.getClassNameForMo(ScheduleTaskMo.class), file, false);

		for (int i = 0; i < lstMOs.size(); i++) {
			ProgressCtrlUtil.assertCancel(prog);
			ScheduleTaskMo task = (ScheduleTaskMo) lstMOs.get(i);
			// The loop body only runs when the list is non-empty, so the division never hits zero.
			ProgressCtrlUtil.sendProcess(prog, i * 100 / lstMOs.size(), "Import task : " + task.getName(), true);
			ScheduleTaskMo existTask = (ScheduleTaskMo) intf.getMoByName(MDUtil.getClassNameForMo(ScheduleTaskMo.class), null, task.getName());

			if (existTask == null) {// not exist, just add
				intf.createMo(task);
			} else { // already exists, overwrite it
				// Tasks are matched by name. Copying the existing ID makes updateMo overwrite that
				// task instead of adding a second one.
				task.setID(existTask.getID());
				intf.updateMo(task);
			}
		}
	}

	public static void exportScheduleTask(ProgressControllerFEIntf prog, List<ScheduleTaskMo> lstTasks, File dstFile, dfcIntf intf) throws Exception {
		try {
			String sXml = intf.dumpDatasToString((List) lstTasks, "utf-8", true);
			ToolUtilities.createFile(dstFile.getAbsolutePath(), sXml, "utf-8");
		} finally {
			ProgressCtrlUtil.sendFinishProcess(prog);
		}
	}
}
