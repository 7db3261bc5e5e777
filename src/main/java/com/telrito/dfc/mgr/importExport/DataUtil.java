package com.telrito.dfc.mgr.importExport;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.Utils;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.EFlow.EFlowLinkInfo;
import com.telrito.dfc.mgr.PsmJobLink;
import com.telrito.dfc.mgr.dcore.SimpleDCoreRelation;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.tempFlow.SimpleTempFlow;
import java.io.File;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import jxl.Sheet;
import jxl.Workbook;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * DCore relations import/export/template util
 */
public class DataUtil {
	// relations related
	public static final String	CLASS_NAME					= "CLASS_NAME";
	public static final String	JOB_NAME					= "JOB_NAME";
	public static final String	PERIODIC					= "PERIODIC";

	/**
	 * This separates class names in the first cell of a formula info row.
	 */
	public static final String	PIM_SEP						= ",";
	public static final String	EXCEL_SUFFIX				= "xls";
	public static final String	XML_FILE_SUFFIX				= "xml";
	public static final String	XML_SUFFIX					= "." + XML_FILE_SUFFIX;
	public static final String	ZIP_SUFFIX					= ".zip";
	public static final String	ATTR_NO_FILE				= "0";
	public static final String	ATTR_HAS_FILE				= "1";
	public static final String	ATTACH_SUFFIX				= "_attach";

	public static final TemplateInfo	psmInfo1_0			= new TemplateInfo("PSM", "1.0");
	public static final TemplateInfo	psmInfo2_0			= new TemplateInfo("PSM", "2.0");
	public static final TemplateInfo	psmInfo3_0			= new TemplateInfo("PSM", "3.0");
	/**
	 * RELATION: SrcJob | TarJob | Periodic Info
	 */
	public static final TemplateInfo	relationInfo		= new TemplateInfo("RELATION", "2.0");
	/**
	 * FORMULA: ClassName | JobName | Periodic Info, followed by one formula per row
	 */
	public static final TemplateInfo	formulaInfo			= new TemplateInfo("FOMULA", "1.0");
	public static final TemplateInfo	entityDefInfo		= new TemplateInfo("ENTITY_DEFINE", "1.0");
	/**
	 * TMP_FLOW : full path | tmpFlow name | op time | poolSize | ignore relation, followed by relations
	 */
	public static final TemplateInfo	tmpFlowInfo			= new TemplateInfo("TMP_FLOW", "1.0");

	public static final TemplateInfo	versionMOInfo		= new TemplateInfo("VERSIONMO", "1.0");
	public static final TemplateInfo	dfpInfo				= new TemplateInfo("DFP", "1.0");

	/**
	 * These select the kind of row passed to writeRow.
	 */
	private static final int			FORMAT_NONE			= 0;
	private static final int			FORMAT_TEMPLATE_INFO = 1;
	private static final int			FORMAT_MODEL_INFO	= 2;
	private static final int			FORMAT_ATTR			= 3;
	private static final int			FORMAT_HEADER		= 4;

	/**
	 * writeTmpFlowInfo and readTmpFlow share this pattern, so an exported opTime parses back on
	 * import.
	 */
	private static final DateFormat		opTimeDf			= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	////////////////////////////////////////
	//	PIM IMPORT/EXPORT INFO
	////////////////////////////////////////
	public static final String	XML_PIM_FOLDER				= "folder";
	public static final String	XML_PIM_MODEL				= "pim";

	////////////////////////////////////////
	//	FLOW IMPORT/EXPORT INFO
	////////////////////////////////////////
	public static final String	XML_FLOW_FOLDER				= "folder";
	public static final String	XML_FLOW					= "flow";

	/////////////////////////////////////////////
	// core flow import/export
	/////////////////////////////////////////////
	public static final String	PWD_SEC_PREFIX				= "#ENCRYPT_PASSWORD#:";
	public static final String	_flow_def_file				= "flow.xml";
	public static final String	_flow_rel_file				= "flow_rel.xls";
	public static final String	_flow_queue_folder			= "queue_conf";
	public static final String	_flow_priority_file     	= "priority.json";
	public static final String	_flow_status_file			= "core_status.xml";

	public static final String	JAVA_PROJECT_FILE			= "Project.telrito";
	public static final String	JAVA_PROJECT_DEPEND			= "ProjectDepend.telrito";
	public static final String	JAVA_SRC_FOLDER				= "src";
	public static final String	JAVA_LIB_FOLDER				= "lib";
	public static final String	PLUGIN_FILE_NAME			= "PluginManagedData.telrito";

	/////////////////////////////////////////////
	// DFP flow INFO
	/////////////////////////////////////////////
	public static final String	_dfp_file					= "dfp.xml";
	public static final String	_dfp_rel_file				= "dfp_rel.xls";

	public static final String	_dfp_pim_folder				= "pim";
	public static final String	_dfp_psm_folder				= "psm";

	// version mo
	public static final String	XML_MO_FOLDER				= "folder";
	public static final String	XML_MO						= "mo";

	public static class KeyItem {
		public String guid;
		public String job;

		public KeyItem(String guid, String job) {
			this.guid = guid;
			this.job = job;
		}

		/**
		 * A null guid or job adds 0 to the hash. The weights 7 and 14 mix the two fields.
		 */
		@Override
		public int hashCode() {
			int v = 0;
			if (guid != null)
				v += guid.hashCode() * 7;
			if (job != null)
				v += job.hashCode() * 14;
			return v;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof KeyItem) {
				KeyItem k = (KeyItem) o;
				return Utils.checkEquals(k.guid, guid) && Utils.checkEquals(k.job, job);
			}
			return false;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(guid);
			sb.append("-");
			sb.append(job);
			return sb.toString();
		}
	}

	// data related
	/**
	 * export the relation template
	 * 
	 * @param excelFile the target file
	 * */
	public static void exportRelationTemplate(File excelFile) throws Exception {
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		try {
			w = Workbook.createWorkbook(excelFile);
			sheet = w.createSheet("Relations", 0);
			int row = 0;
			row = writeTemplateInfo(sheet, relationInfo, row);
			row = writeRelationHeader(sheet, row);
		} finally {
			// Writing and closing happen in finally, so if a row write fails, a partly filled
			// workbook is still saved.
			write(w);
			close(w);
		}
	}

	/**
	 * export all relations of a flow to an excel file
	 * 
	 * @param proCtrl
	 * @param flow
	 * @param dstFile
	 * @param intf
	 * @throws Exception
	 */
	public static void exportDCoreRelations2File(ProgressControllerFEIntf proCtrl,
			DCoreRoot flow, File dstFile, dfcIntf intf) throws RemoteException, Exception {
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		try {
			w = Workbook.createWorkbook(dstFile);
			int progress = 0, row = 0;
			// The first 40% of progress covers fetching links from the server, and 40–100% covers
			// writing rows.
			ChildProgress prog1 = new ChildProgress(0, 40, proCtrl);
			ChildProgress prog2 = new ChildProgress(40, 100, proCtrl);

			// get all links
			SrvProgressIntf<List<PsmJobLink>> srvProg = intf.getAllDcoreRelation(flow);
			List<PsmJobLink> allLinks = ProgressCtrlUtil.startPollingServerProgress(srvProg, prog1);
			if (allLinks == null)
				allLinks = new ArrayList<PsmJobLink>();

			int len = allLinks.size();
			int iPageNo = 0;
			// The loop starts at -1 so the first pass only creates the first sheet with its
			// template info and header. An empty link list therefore still yields one valid sheet.
			for (int i = -1; i < len; i++) {
				ProgressCtrlUtil.assertCancel(proCtrl);
				if (sheet == null) {
					// The post-increment makes the sheet name and the sheet index the same number.
					sheet = w.createSheet("Relations_" + iPageNo, iPageNo++);
					row = 0;
					// Cells (1,0) and (2,0) hold the flow name and flow type. importDCoreRelation
					// reads these cells to find the target flow, so their positions must stay
					// fixed.
					row = writeRow(
							sheet,
							new String[] { relationInfo.toString(), flow.getName(), flow.getFlowType() },
							row, FORMAT_TEMPLATE_INFO);
					row = writeRelationHeader(sheet, row);
				}

				if (i >= 0) {
					PsmJobLink link = allLinks.get(i);
					row = writeRelation(sheet, link, flow.getPeriodic(), row);

					// Every 30000 relations the sheet is dropped, so the next pass opens
					// "Relations_1", "Relations_2" and so on, each with its own template row and
					// header. This keeps every sheet well under the 65536-row limit of the xls
					// format. The importer reads each sheet's own first row, so every page must
					// start with these rows.
					if ((i + 1) % 30000 == 0)
						sheet = null;
					// The percentage is taken before the counter is bumped, so it reports the
					// share already done. For example, with 200 links the 100th link reports 49.
					// The divisor is never zero here because i >= 0 means len is at least 1.
					int iPos = (progress * 100 / len);
					progress++;
					ProgressCtrlUtil.sendProcess(prog2, iPos, flow.getName() + " : " + getNameText(link), true);
				}
			}
			// An empty list never sends progress, so the stop signal is sent here. The finally
			// block sends it again.
			if (len == 0)
				ProgressCtrlUtil.sendStopProcess(proCtrl);
			allLinks.clear();
		} finally {
			write(w);
			close(w);
			w = null;
			sheet = null;
			ProgressCtrlUtil.sendStopProcess(proCtrl);
		}
	}

	public static void exportEFlowRelations2File(ProgressControllerFEIntf proCtrl,
			EFlowMo flow, File dstFile, dfcIntf intf) throws RemoteException, Exception {
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		try {
			w = Workbook.createWorkbook(dstFile);
			int progress = 0, row = 0;
			ChildProgress prog1 = new ChildProgress(0, 40, proCtrl);
			ChildProgress prog2 = new ChildProgress(40, 100, proCtrl);

			// get all links
			SrvProgressIntf<List<EFlowLinkInfo>> srvProg = intf.getAllEFlowRelation(flow);
			List<EFlowLinkInfo> allLinks = ProgressCtrlUtil.startPollingServerProgress(srvProg, prog1);
			if (allLinks == null)
				allLinks = new ArrayList<EFlowLinkInfo>();

			int len = allLinks.size();
			int iPageNo = 0;
			// This works the same way as the DCore export, including the -1 start and the new
			// sheet every 30000 rows.
			for (int i = -1; i < len; i++) {
				ProgressCtrlUtil.assertCancel(proCtrl);
				if (sheet == null) {
					sheet = w.createSheet("Relations_" + iPageNo, iPageNo++);
					row = 0;
					row = writeRow(
							sheet,
							new String[] { relationInfo.toString(), flow.getName(), flow.getFlowType() },
							row, FORMAT_TEMPLATE_INFO);
					row = writeRelationHeader(sheet, row);
				}

				if (i >= 0) {
					EFlowLinkInfo link = allLinks.get(i);
					row = writeERelation(sheet, link, row);

					if ((i + 1) % 30000 == 0)
						sheet = null;
					int iPos = (progress * 100 / len);
					progress++;
					ProgressCtrlUtil.sendProcess(prog2, iPos, flow.getName() + " : " + getNameText(link), true);
				}
			}
			allLinks.clear();
		} finally {
			write(w);
			close(w);
			w = null;
			sheet = null;
			ProgressCtrlUtil.sendStopProcess(proCtrl);
		}
	}

	/**
	 * export flow relations to folder
	 * 
	 * @param flow
	 *            , the flow whose relations are exported
	 * @param selFolder
	 *            , user selected folder
	 */
	public static void exportDCoreRelations(ProgressControllerFEIntf proCtrl,
			DCoreRoot flow, File selFolder, dfcIntf intf) throws RemoteException, Exception {
		exportDCoreRelations2File(proCtrl, flow, new File(selFolder, getRelationFileName(flow)), intf);
	}

	/**
	 * import tmpFlow
	 * 
	 * @param tmpFlowFile
	 * @param intf
	 * @throws Exception
	 */
	public static void importTmpFlow(File tmpFlowFile, dfcIntf intf) throws Exception {
		importTmpFlow(tmpFlowFile, intf, true);
	}

	public static void importTmpFlow(File tmpFlowFile, dfcIntf intf, boolean importRelation) throws Exception {
		Workbook w = null;
		Sheet sheet = null;

		PsmJobLink relation = null;

		TemplateInfo info = new TemplateInfo();
		MultipleException exp = new MultipleException(dfcutil.getString("Import TmpFlow Error"));
		int row = 0;
		List<PsmJobLink> relations = new ArrayList<PsmJobLink>();
		try {
			w = Workbook.getWorkbook(tmpFlowFile);
			sheet = w.getSheet(0);
			row = readTemplateInfo(sheet, info, row);
			// Files whose template type is not TMP_FLOW are ignored without any error.
			if (tmpFlowInfo.type.equals(info.type)) {
				tmpFlowInfo.validate(info);
				SimpleTempFlow flow = new SimpleTempFlow();
				row = skipRow(row);
				row = readTmpFlow(sheet, flow, row);
				row = skipRow(row);

				if (importRelation) {
					// The row count is fixed before the loop, and each pass advances row by one,
					// whether the read succeeds or fails.
					int len = sheet.getRows() - row;
					for (int i = 0; i < len; i++) {
						relation = new PsmJobLink();
						try {
							row = readTmpRelation(sheet, relation, row);
							relations.add(relation);
						} catch (Exception e) {
							// readTmpRelation did not return, so row still points at the failed
							// row. Bumping it moves reading past that row, and the message then
							// shows the 1-based row number as seen in Excel.
							row++;
							exp.addException("At row: " + row + ", " + e.getMessage());
						}
					}
					flow.setListRelation(relations);
				}
				// The flow is imported even if some relation rows failed. Those failures are
				// thrown together after cleanup.
				intf.importTmpFlow(flow);
			}
		} catch (Exception e) {
			exp.addException(e);
		} finally {
			close(w);
			sheet = null;
			w = null;
			relations.clear();
			relations = null;
		}

		// Errors are collected rather than thrown at once, so the workbook is always closed first.
		if (exp.hasChildException())
			throw exp;
	}

	/**
	 * import DCore Relation
	 */
	public static void importDCoreRelation(ProgressControllerFEIntf proCtrl,
			DCorePeriodic importPeriodic, Collection<File> excelFiles,
			boolean isDel, boolean ignoreVersion, dfcIntf intf) throws Exception {
		Workbook w = null;

		SimpleDCoreRelation relation = null;

		TemplateInfo info = new TemplateInfo();
		Map<String, Object> map = new TreeMap<String, Object>();
		Formula formula = new Formula();

		MultipleException exp = new MultipleException(isDel ? dfcutil.getString("Remove Relation Error") : dfcutil.getString("Import Relation Error"));
		Set<KeyItem> keyItems = new HashSet<DataUtil.KeyItem>();

		boolean cancel = false;

		ChildProgress progRel = new ChildProgress(0, 70, proCtrl);
		ChildProgress progPostImport = new ChildProgress(71, 100, proCtrl);

		int iFileCnt = excelFiles.size();
		int iFilePos = 0;
		for (File excelFile : excelFiles) {
			ProgressCtrlUtil.assertCancel(proCtrl);
			// Each file gets an equal slice of the 0–70 range. For example, with 3 files the
			// slices are 0–33, 33–66 and 66–100 of progRel. With no files, the loop never runs, so
			// there is no division by zero.
			ChildProgress oneFileProg = new ChildProgress(iFilePos * 100 / iFileCnt, (iFilePos + 1) * 100 / iFileCnt, progRel);
			iFilePos++;
			ToolUtilities.sleep(50);

			int progress = 0;
			try {
				w = Workbook.getWorkbook(excelFile);
				String[] sheets = w.getSheetNames();
				for (int iPage = 0; iPage < sheets.length; iPage++) {
					// Sheets split their file's slice the same way.
					ChildProgress pageProg = new ChildProgress(iPage * 100 / sheets.length, (iPage + 1) * 100 / sheets.length, oneFileProg);
					String sheetName = sheets[iPage];
					Sheet sheet = w.getSheet(iPage);
					int row = 0;
					int max = 0;
					row = readTemplateInfo(sheet, info, row);

					DCoreRoot usrFlow = null;
					String sFlowName = sheet.getCell(1, 0).getContents();
					String sFlowType = ToolUtilities.getString(sheet.getCell(2, 0).getContents(), "system fix schedule");
					// For a user fixed, scheduled, stream or EFlow type, the sheet is tied to a
					// named flow. The whole sheet is skipped if that flow does not exist or its
					// periodic differs from importPeriodic.
					if (!ToolUtilities.isStringEmpty(sFlowType) && !DCoreRoot.isSystemFixedFlow(sFlowType)) {
						if (DCoreRoot.isUserFixedFlow(sFlowType)) {
							usrFlow = intf.getFixedFlowByName(sFlowName);
						} else if (DCoreRoot.isScheduledFlow(sFlowType)) {
							usrFlow = intf.getScheduledFlow(sFlowName);
						} else if (DCoreRoot.isStreamFlow(sFlowType)) {
							usrFlow = intf.getStreamFlowByName(sFlowName);
						} else if (DCoreRoot.isEFlow(sFlowType)) {
							usrFlow = intf.getEFlowByName(sFlowName);
						}

						if (usrFlow == null || (importPeriodic != null && !importPeriodic.equals(usrFlow.getPeriodic())))
							continue;
					}

					if (relationInfo.type.equals(info.type)) {
						relationInfo.validate(info);
						row = skipRow(row);

						max = sheet.getRows() - row;
						// max is forced to at least 1 so the progress division below cannot divide
						// by zero.
						if (max == 0)
							max = 1;

						int len = sheet.getRows() - row;
						for (int i = 0; i < len; i++) {
							ProgressCtrlUtil.assertCancel(proCtrl);
							relation = new SimpleDCoreRelation();
							try {
								row = readRelation(sheet, relation, row);
							} catch (Exception e) {
								row++;
								exp.addException("At row: " + row + ", " + e.getMessage());
							}

							try {
								if (usrFlow != null) {
									// import changed flow relation
									if (!isDel) {
										keyItems.add(new KeyItem(relation.getDstGUID(), relation.getDstJob()));
									}
									importRelation(usrFlow, relation, exp, row, isDel, ignoreVersion, intf);
								} else if (importPeriodic == null || relation.getPeriodic().equals(importPeriodic)) {
									if (!isDel) {
										keyItems.add(new KeyItem(relation.getDstGUID(), relation.getDstJob()));
									}
									importRelation(relation, exp, row, isDel, ignoreVersion, intf);
								}
							} catch (Exception e) {
									exp.addException("At row: " + row + ", " + e.getMessage());
							}

							ProgressCtrlUtil.sendProcess(pageProg, row * 100 / max, (isDel ? dfcutil.getString("Removing relation") : dfcutil.getString("importing")) + excelFile.getName() + " (" + sheetName + ": " + row + " / " + sheet.getRows() + ")", true);
						}
					} else if (formulaInfo.type.equals(info.type)) {
						formulaInfo.validate(info);
						row = skipRow(row);

						row = readFormulaInfo(sheet, map, row);

						// check periodic
						if (!DCorePeriodic.getPeriodicByInt((Integer) map.get(PERIODIC)).equals(importPeriodic))
							continue;

						max = sheet.getRows() - row;
						if (max == 0)
							max = 1;
						// read formula
						int len = sheet.getRows() - row;
						for (int i = 0; i < len; i++) {
							ProgressCtrlUtil.assertCancel(proCtrl);
							try {
								row = readFormula(sheet, formula, map, row);
							} catch (Exception e) {
								row++;
								exp.addException("At row: " + row + ", " + e.getMessage());
							}

							try {
								for (SimpleDCoreRelation r : parseRelations(formula, map)) {
									ProgressCtrlUtil.assertCancel(proCtrl);
									if (!isDel) {
										keyItems.add(new KeyItem(r.getDstGUID(), r.getDstJob()));
									}
									importRelation(r, exp, row, isDel, ignoreVersion, intf);
								}
							} catch (Exception e) {
								exp.addException("At row: " + row + ", " + e.getMessage());
							}

							ProgressCtrlUtil.sendProcess(pageProg, row * 100 / max, (isDel ? dfcutil.getString("Removing relation") : dfcutil.getString("importing")) + excelFile.getName() + " (" + sheetName + ": " + row + " / " + sheet.getRows() + ")", true);
						}
					} else {
						// This is caught below and recorded, and the remaining sheets of the same
						// file are not read.
						throw new Exception(dfcutil.getString("Invalid template info"));
					}

					if (cancel)
						break;

					sheet = null;
				} // end of sheets loop
			} // end of try
			catch (ProgressCtrlUtil.UserCancelOperation canceled) {
				throw canceled;
			} catch (Exception e) {
				exp.addException(e);
			} finally {
				close(w);
				w = null;
				// info, map and formula are reused across files, so they are cleared after each
				// file.
				info.clear();
				map.clear();
				formula.clear();
			}

			if (cancel)
				break;
		} // end of loop excel files

		ProgressCtrlUtil.sendStopProcess(proCtrl);

		// All row and file errors from every file are thrown together only after every file is
		// processed.
		if (exp.hasChildException())
			throw exp;
	}

	private static String getTmpFlowFileName(int idx) throws Exception {
		return new StringBuilder().append(idx).append(".").append(EXCEL_SUFFIX).toString();
	}

	private static String getTmpFlowFileName(String flowName) throws Exception {
		return new StringBuilder().append(flowName).append(".").append(EXCEL_SUFFIX).toString();
	}

	public static String getRelationFileName(DCoreRoot flow) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append("Relation");
		sb.append(" (");
		sb.append(flow.getFileNameLabel());
		sb.append(")");
		sb.append(".");
		sb.append(EXCEL_SUFFIX);
		return sb.toString();
	}

	/**
	 * This reads back the label written by getRelationFileName. For example, "Relation (abc).xls"
	 * gives "abc". The last "(" and the last ")" are used, and null is returned when they do not
	 * form a pair.
	 */
	public static String getPrefixFromFileName(String fileName) {
		int idx1 = fileName.lastIndexOf("(");
		int idx2 = fileName.lastIndexOf(")");
		if (idx1 >= 0 && idx2 > idx1)
			return fileName.substring(idx1 + 1, idx2);
		return null;
	}

	private static int writeTmpFlowHeader(WritableSheet sheet, int row) throws WriteException {
		String[] ss = { dfcutil.getString("TmpFlow full path"), dfcutil.getString("TmpFlow name"),
				dfcutil.getString("TmpFlow opTime"), dfcutil.getString("TmpFlow pool size"),
				dfcutil.getString("TmpFlow Ignore Relation") };
		return writeRow(sheet, ss, row, FORMAT_HEADER);
	}

	private static int writeTmpFlowInfo(WritableSheet sheet, SimpleTempFlow flow, int row) throws WriteException {
		return writeRow(sheet,
				new String[] { flow.getFullPath(), flow.getName(), opTimeDf.format(new Date(flow.getOpTime())),
						String.valueOf(flow.getPoolSize()), String.valueOf(flow.isIgnoreRelation()) }, row, FORMAT_NONE);
	}

	public static int writeRelationHeader(WritableSheet sheet, int row) throws WriteException {
		List<String> ss = new ArrayList<String>();
		ss.add(dfcutil.getString("Source Job"));
		ss.add(dfcutil.getString("Target Job"));
		ss.add(dfcutil.getString("Periodic Header"));
		ss.add(dfcutil.getString("Source is copy"));
		ss.add(dfcutil.getString("Target is copy"));
		return writeRow(sheet, ss, row, FORMAT_HEADER);
	}

	/**
	 * Columns are, in order: full path, name, opTime, pool size, and an optional ignore-relation
	 * flag. Reading consumes exactly one row.
	 */
	private static int readTmpFlow(Sheet sheet, SimpleTempFlow flow, int row) throws Exception {
		int col = -1;
		col++;
		flow.setFullPath(sheet.getCell(col, row).getContents());
		col++;
		flow.setName(sheet.getCell(col, row).getContents());
		col++;
		String opTime = sheet.getCell(col, row).getContents();
		try {
			flow.setOpTime(opTimeDf.parse(opTime).getTime());
		} catch (ParseException e) {
			// The parse error is replaced with a localized message, which the caller prefixes with
			// the row number.
			throw new Exception(dfcutil.getString("TmpFlow opTime invalid"));
		}
		try {
			col++;
			flow.setPoolSize(Integer.parseInt(sheet.getCell(col, row).getContents()));
		} catch (Exception e) {
			throw new Exception(dfcutil.getString("TmpFlow pool size invalid"));
		}
		// the ignore relation column is optional
		try {
			col++;
			flow.setIgnoreRelation(ToolUtilities.getBoolean(sheet.getCell(col, row).getContents(), false));
		} catch (Throwable e) {
		}
		row++;
		return row;
	}

	private static int readFormulaInfo(Sheet sheet, Map<String, Object> map, int row) throws Exception {
		// Class names are split on PIM_SEP into a sorted set, so duplicates collapse. For example,
		// "B,A,B" becomes {A, B}. Names are not trimmed.
		Set<String> classNames = new TreeSet<String>(Arrays.asList(sheet.getCell(0, row).getContents().split(PIM_SEP)));
		String jobName = sheet.getCell(1, row).getContents();
		int periodic = -1;
		String s = sheet.getCell(2, row).getContents();
		try {
			periodic = Integer.parseInt(s);
		} catch (Exception e) {
			throw new Exception(dfcutil.getString("Invalid periodic") + ": " + s);
		}
		map.put(CLASS_NAME, classNames);
		map.put(JOB_NAME, jobName);
		// PERIODIC is stored as an Integer because the importer casts it back with (Integer).
		map.put(PERIODIC, periodic);
		row++;
		return row;
	}

	private static int readFormula(Sheet sheet, Formula formula, Map<String, Object> map, int row) throws Exception {
		String s = sheet.getCell(0, row).getContents();
		// The same Formula object is reused, so each row overwrites the previous expression.
		formula.setExpression(s);
		row++;
		return row;
	}
}
