/*
 * Moves configuration and model data between the server behind dfcutil.getDfcIntf() and local
 * files. Excel sheets (through jxl) carry PSM objects, entity definitions, job relations, relation
 * formulas and template flows; XML files carry environment variables, named-object folder trees,
 * version data and queue trees. Every Excel layout starts with a "TYPE-REVISION" template-info
 * cell that the importers parse and check against the matching static TemplateInfo, and the row
 * helpers return the next row index so callers thread one row counter through info, header and
 * data rows. Batch jobs report to a progress controller, stop on cancel or termination, collect
 * errors in a MultipleException and throw it only after the batch ends and a stop signal is sent.
 * Environment and version transfers go through FTP to a server folder that is deleted afterwards,
 * and the static encodeObj, when set, encodes generated file names.
 */
package com.telrito.dfc.gui.model;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.DataStructure.FTPConfig;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.EncodeObject;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.Utils;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.BriefAttachObject;
import com.telrito.dfc.mgr.DCoreAdvFilter;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.PsmJobLink;
import com.telrito.dfc.mgr.dcore.SimpleDCoreRelation;
import com.telrito.dfc.mgr.env.Env;
import com.telrito.dfc.mgr.tempFlow.SimpleTempFlow;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.inf.usertype.ByteArray;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.rmi.RemoteException;
import java.text.DateFormat;
import java.text.DecimalFormat;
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

import jftpclient.JFtpClient;
import jftpclient.JFtpNetworkInterface;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.env.EnvVariable;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.mvel2.ast.AssignmentNode;
import org.mvel2.ast.BinaryOperation;
import org.mvel2.ast.BooleanNode;

public class DataUtil_old {
	/**
	 * Keys of the Map<String,Object> filled by readFormulaInfo and readModelInfo: CLASS_NAME holds
	 * a set of class names for formula sheets but a single String for PSM sheets, while JOB_NAME
	 * and PERIODIC hold the formula sheet's job name and Integer periodic code, which
	 * parseRelations reads.
	 */
	private static final String CLASS_NAME = "CLASS_NAME";

	private static final String JOB_NAME = "JOB_NAME";

	private static final String PERIODIC = "PERIODIC";

	/**
	 * Separates the class names in the first cell of a formula sheet's info row.
	 */
	private static final String PIM_SEP = ",";

	/**
	 * Extension given to every Excel file name built here.
	 */
	private static final String EXCEL_SUFFIX = "xls";

	/**
	 * Appended to "PSM (model)" to name the folder that holds a model's attachment files beside
	 * its sheet.
	 */
	private static final String ATTACH_SUFFIX = "_attach";

	/**
	 * Joins "attrName+row" to the stored file name of an AttachObject attachment, so readAttach
	 * can cut the file name off after this prefix.
	 */
	private static final String ATTACH_SEP = "_";

	/**
	 * Expected template-info values: each importer parses row 0 into a TemplateInfo and calls
	 * validate on the matching constant, so a sheet is accepted only when type and revision both
	 * match, e.g. "RELATION-2.0" for relation sheets. Exporters write the same constant's toString
	 * into row 0.
	 */
	public static final TemplateInfo psmInfo = new TemplateInfo(TemplateInfo.TYPE_PSM, "1.0");

	public static final TemplateInfo relationInfo = new TemplateInfo(TemplateInfo.TYPE_RELATION, "2.0");

	public static final TemplateInfo formulaInfo = new TemplateInfo(TemplateInfo.TYPE_FOMULA, "1.0");

	public static final TemplateInfo entityDefInfo = new TemplateInfo(TemplateInfo.TYPE_ENTITY_DEFINE, "1.0");

	public static final TemplateInfo tmpFlowInfo = new TemplateInfo(TemplateInfo.TYPE_TMP_FLOW, "1.0");

	public static final TemplateInfo versionMOInfo = new TemplateInfo(TemplateInfo.TYPE_VERSIONMO, "1.0");

	/**
	 * Style selectors for writeRow: FORMAT_NONE keeps the default cell format, the others pick
	 * formatTemplateInfo, formatModelInfo, formatAttr or formatHeader.
	 */
	private static final int FORMAT_NONE = 0;

	private static final int FORMAT_TEMPLATE_INFO = 1;

	private static final int FORMAT_MODEL_INFO = 2;

	private static final int FORMAT_ATTR = 3;

	private static final int FORMAT_HEADER = 4;

	/**
	 * Pattern for a template flow's opTime column; writeTmpFlowInfo formats with it and
	 * readTmpFlow parses with it, so both sides must keep the same pattern. One instance is shared
	 * by all callers.
	 */
	private static final DateFormat opTimeDf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * Optional name encoder set through setEncodeObject; while null, file names are used as built.
	 * It is static, so one setting applies to every later export from this class.
	 */
	private static EncodeObject encodeObj = null;

	public static void setEncodeObject(EncodeObject v) {
		encodeObj = v;
	}

	public static EncodeObject getEncodeObject() {
		return encodeObj;
	}

	/**
	 * Writes a relation workbook holding only the template-info row and the three-column header,
	 * the layout importDCoreRelation expects, with no data rows. The finally block saves and
	 * closes the file even when a header write fails, though that failure still propagates.
	 */
	public static void exportRelationTemplate(File excelFile) throws Exception {
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		try {
			w = Workbook.createWorkbook(excelFile);
			sheet = w.createSheet("Relations", 0);
			int row = 0;
			row = writeTemplateInfo(sheet, relationInfo, row);
			row = writeRelationHeader(sheet, row, true);// periodic Header

		} finally {
			write(w);
			close(w);
		}
	}

	/**
	 * Exports all job links of one periodic into a workbook named by getRelationFileName. The
	 * server returns a progress handle that startPollingServerProgress drives with proCtrl and
	 * turns into the link list; writing then reports positions from 100 up to below the maximum of
	 * 200. Errors are collected, and the stop signal is sent before the collected exception is
	 * thrown.
	 */
	public static void exportDCoreRelations(ProgressControllerFEIntf proCtrl, DCorePeriodic periodic, File selFolder) throws java.rmi.RemoteException, Exception {
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		MultipleException exp = new MultipleException(dfcutil.getString("Export Relation Error"));
		try {
			w = Workbook.createWorkbook(new File(selFolder, getRelationFileName(periodic)));
			sheet = w.createSheet("Relations", 0);
			int progress = 0;
			int row = 0;
			// Layout read back by importDCoreRelation: template info at row 0, header at row 1,
			// then one link per row with source, target and periodic code columns.
			row = writeTemplateInfo(sheet, relationInfo, row);
			row = writeRelationHeader(sheet, row, true);// periodic Header

			// 此处获取的是该周期下所有的节点之间的关系
			int max = 200;
			int iPos;
			proCtrl.setMaximum(max);
			SrvProgressIntf<List<PsmJobLink>> srvProg = dfcutil.getDfcIntf().getSysFlowRelation(periodic);
			List<PsmJobLink> allLinks = ProgressCtrlUtil.startPollingServerProgress(srvProg, proCtrl);
			// A null result counts as no links, so the len == 0 branch below still completes the
			// bar.
			if (allLinks == null) {
				allLinks = new ArrayList<>();
			}
			int len = allLinks.size();
			PsmJobLink link;
			for (int i = 0; i < len && !proCtrl.isCanceled() && !proCtrl.isTerminated(); i++) {
				link = allLinks.get(i);
				row = writeRelation(sheet, link, periodic, row);
				// Writing uses the upper half of the 200 range: with 4 links, iPos is 100, 125,
				// 150 and 175, computed before progress is incremented.
				iPos = 100 + progress * 100 / len;
				progress++;

				proCtrl.sendProcess(iPos, getNameText(link), true);
			}
			// With no links the loop never reports, so the bar is pushed straight to the maximum.
			if (len == 0) {
				proCtrl.sendProcess(max, "", true);
			}
		} catch (Exception e) {
			exp.addException(e);
		} finally {
			// write must run before close for the cells to reach the file; both helpers swallow
			// their own exceptions, so failures here are not added to exp.
			write(w);
			close(w);
			w = null;
			sheet = null;

		}
		proCtrl.sendStopProcess();
		if (exp.hasChildException()) {
			throw exp;
		}
	}

	/**
	 * Imports one template-flow workbook made by exportTmpFlow and sends it to the server as a
	 * single SimpleTempFlow with its relations. A workbook whose type is not TMP_FLOW is read no
	 * further and nothing is sent, with no error. Rows whose relation cells fail to parse are
	 * reported and left out; the flow is still imported with the rows that parsed.
	 */
	public static void importTmpFlow(File tmpFlowFile) throws Exception {
		Workbook w = null;
		Sheet sheet = null;
		PsmJobLink relation = null;
		TemplateInfo info = new TemplateInfo();
		MultipleException exp = new MultipleException(dfcutil.getString("Import TmpFlow Error"));
		int row = 0;
		List<PsmJobLink> relations = new ArrayList<>();
		try {
			w = Workbook.getWorkbook(tmpFlowFile);
			sheet = w.getSheet(0);
			row = readTemplateInfo(sheet, info, row);
			if (TemplateInfo.TYPE_TMP_FLOW.equals(info.type)) {
				tmpFlowInfo.validate(info);
				SimpleTempFlow flow = new SimpleTempFlow();
				// Row layout: 0 template info, 1 flow header (skipped), 2 flow values, 3 relation
				// header (skipped), relations from row 4.
				row = skipRow(row);
				row = readTmpFlow(sheet, flow, row);
				row = skipRow(row);
				// Every remaining row is read as one relation; len is fixed before the loop, and
				// each pass advances row by one, either inside readRelation or in the catch.
				int len = sheet.getRows() - row;
				for (int i = 0; i < len; i++) {
					relation = new PsmJobLink();
					try {
						row = readRelation(sheet, relation, row);
						relations.add(relation);
					} catch (Exception e) {
						// readRelation throws before it advances row, so the catch steps past the
						// bad row; the reported number is then that row's 1-based index.
						row++;
						exp.addException("At row: " + row + ", " + e.getMessage());
					}
				}
				flow.setListRelation(relations);
				dfcutil.getDfcIntf().importTmpFlow(flow);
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
		if (exp.hasChildException()) {
			throw exp;
		}
	}

	/**
	 * 导入任务流程
	 *
	 * @param proCtrl
	 * @param importPeriodic
	 * @param excelFiles
	 * @param isDel
	 * @param ignoreVersion
	 * @throws Exception
	 */
	public static void importDCoreRelation(ProgressControllerFEIntf proCtrl, DCorePeriodic importPeriodic, Collection<File> excelFiles, boolean isDel,
			boolean ignoreVersion) throws Exception {
		// Imports or, with isDel, removes job relations for importPeriodic from several workbooks.
		// Each workbook is either a RELATION sheet (one link per row, periodic per row) or a
		// FOMULA sheet (one formula per row, one periodic for the whole sheet). Every server call
		// goes through importRelation, which records failures without stopping. When importing,
		// each target job touched is remembered and later passed to
		// deleteSysFlowUnnecessaryDependence once per distinct guid and job pair. A cancel ends
		// the file loop after the current file's cleanup.
		Workbook w = null;
		Sheet sheet = null;
		SimpleDCoreRelation relation = null;
		TemplateInfo info = new TemplateInfo();
		// info, map and formula are reused for every file and cleared in the finally of each pass,
		// so values from one workbook never carry into the next.
		Map<String, Object> map = new TreeMap<String, Object>();
		Formula formula = new Formula();
		MultipleException exp = new MultipleException(isDel ? dfcutil.getString("Remove Relation Error") : dfcutil.getString("Import Relation Error"));
		// Relies on KeyItem.equals and hashCode, so a target reached from many sources is checked
		// only once.
		Set<KeyItem> keyItems = new HashSet<KeyItem>();
		boolean cancel = false;
		for (File excelFile : excelFiles) {
			ToolUtilities.sleep(50);
			int row = 0;
			int progress = 0;
			int max = 0;
			try {
				w = Workbook.getWorkbook(excelFile);
				sheet = w.getSheet(0);
				row = readTemplateInfo(sheet, info, row);
				if (TemplateInfo.TYPE_RELATION.equals(info.type)) {
					relationInfo.validate(info);
					// Relation sheet rows: 0 template info, 1 header (skipped), links from row 2;
					// max counts those data rows.
					row = skipRow(row);
					max = sheet.getRows() - row;
					boolean zero = false;
					// An empty sheet would give a maximum of zero; 1 is used instead, and the zero
					// flag fills the bar once after the loop.
					if (max == 0) {
						zero = true;
						max = 1;
					}
					proCtrl.setMaximum(max);
					int len = sheet.getRows() - row;
					for (int i = 0; i < len; i++) {
						if (proCtrl.isCanceled() || proCtrl.isTerminated()) {
							cancel = true;
							break;
						}
						relation = new SimpleDCoreRelation();
						try {
							row = readRelation(sheet, relation, row);
						} catch (Exception e) {
							// Reading failed before row advanced, so this steps past the bad row;
							// the relation is still checked below with whatever fields were set
							// before the failure.
							row++;
							exp.addException("At row: " + row + ", " + e.getMessage());
						}
						try {
							// Rows for another periodic are skipped silently but still count
							// toward progress.
							if (relation.getPeriodic().equals(importPeriodic)) {// 只导入当前修改周期内的流程
								if (!isDel) {
									// Only imports record the target job; removals never lead to
									// the dependency cleanup.
									keyItems.add(new KeyItem(relation.getDstGUID(), relation.getDstJob()));
								}
								importRelation( relation, exp, row, isDel, ignoreVersion);
							}
						} catch (Exception e) {
							exp.addException("At row: " + row + ", " + e.getMessage());
						}

						progress++;
						proCtrl.sendProcess(progress, (isDel ? dfcutil.getString("Removing relation") : dfcutil.getString("importing"))
								+ getNameText(relation), true);
					}
					if (zero) {
						proCtrl.sendProcess(max, "", true);
					}
				} else {
					// Any type other than RELATION must be FOMULA; other types end this file with
					// an error, but the next file is still processed.
					if (!TemplateInfo.TYPE_FOMULA.equals(info.type)) {
						throw new Exception(dfcutil.getString("Invalid template info"));
					}
					formulaInfo.validate(info);
					// Formula sheet rows: 0 template info, 1 skipped, 2 formula info (class names,
					// job name, periodic code), formulas from row 3.
					row = skipRow(row);
					row = readFormulaInfo(sheet, map, row);
					// The periodic applies to the whole sheet: when it differs from
					// importPeriodic, no formula in the file is read and no error is raised.
					if (DCorePeriodic.getPeriodicByInt((Integer) map.get(PERIODIC)).equals(importPeriodic)) {// 周期判断
						max = sheet.getRows() - row;
						boolean zero = false;
						if (max == 0) {
							zero = true;
							max = 1;
						}
						proCtrl.setMaximum(max);
						int len = sheet.getRows() - row;
						for (int i = 0; i < len; i++) {
							if (proCtrl.isCanceled() || proCtrl.isTerminated()) {
								cancel = true;
								break;
							}
							try {
								// If the expression fails to parse, setExpression has already
								// cleared lefts and rights, so parseRelations below yields no
								// relations for this row.
								row = readFormula(sheet, formula, map, row);
							} catch (Exception e) {
								row++;
								exp.addException("At row: " + row + ", " + e.getMessage());
							}
							try {
								// Each formula expands to one relation per left and right name
								// pair; see parseRelations.
								for (SimpleDCoreRelation r : parseRelations(formula, map)) {
									if (!isDel) {
										keyItems.add(new KeyItem(r.getDstGUID(), r.getDstJob()));
									}
									importRelation( r, exp, row, isDel, ignoreVersion);
								}
							} catch (Exception e) {
								exp.addException("At row: " + row + ", " + e.getMessage());
							}

							progress++;
							// formula is appended through its toString, which gives the rewritten
							// expression.
							proCtrl.sendProcess(progress, (isDel ? dfcutil.getString("Removing relation") : dfcutil.getString("importing")) + formula, true);
						}
						if (zero) {
							proCtrl.sendProcess(max, "", true);
						}
					}
				}
			} catch (Exception e) {
				exp.addException(e);
			} finally {
				close(w);
				w = null;
				sheet = null;
				info.clear();
				map.clear();
				formula.clear();
			}
			if (cancel) {
				break;
			}
		}
		// Runs after all files, also after a cancel, over the targets gathered so far; each
		// failure is collected and the remaining keys are still processed.
		if (keyItems.size() > 0) {// 删除关键路径上不必要的依赖
			proCtrl.setMaximum(keyItems.size());
			int progress = 0;
			for (KeyItem k : keyItems) {
				try {
					dfcutil.getDfcIntf().deleteSysFlowUnnecessaryDependence(importPeriodic, k.guid, k.job, ignoreVersion);
				} catch (Exception e) {
					exp.addException(e);
				}

				progress++;
				proCtrl.sendProcess(progress, dfcutil.getString("check key path") + k, true);
			}
			keyItems.clear();
		}
		proCtrl.sendStopProcess();
		if (exp.hasChildException()) {
			throw exp;
		}
	}
	
	/**
	 * File name for a template-flow export: the flow name, encoded when encodeObj is set, followed
	 * by ".xls".
	 */
	private static String getTmpFlowFileName(SimpleTempFlow tmpFlow) throws Exception {
		String s = tmpFlow.getName();
		if (encodeObj != null) {
			s = encodeObj.encode(s);
		}
		return s + "." + EXCEL_SUFFIX;
	}

	/**
	 * Builds "Core Relation (<period label>).xls" from localized strings; codes 1 to 7 pick the
	 * year, quarter, month, Xun, week, day and hour labels, and any other code throws. With
	 * encodeObj set, everything before the extension is encoded, e.g. code 3 gives the encoded
	 * form of the localized "Core Relation (Per Month)" followed by ".xls".
	 */
	private static String getRelationFileName(DCorePeriodic periodic) throws Exception {
		StringBuffer sb = new StringBuffer();
		sb.append(dfcutil.getString("Core Relation"));
		sb.append(" (");
		switch (periodic.getPeriodic()) {
		case 1:
			sb.append(dfcutil.getString("Per Year"));
			break;
		case 2:
			sb.append(dfcutil.getString("Per Quarter"));
			break;
		case 3:
			sb.append(dfcutil.getString("Per Month"));
			break;
		case 4:
			sb.append(dfcutil.getString("Per Xun"));
			break;
		case 5:
			sb.append(dfcutil.getString("Per Week"));
			break;
		case 6:
			sb.append(dfcutil.getString("Per Day"));
			break;
		case 7:
			sb.append(dfcutil.getString("Per Hour"));
			break;
		default:
			throw new Exception("Invalid periodic: " + periodic.getDesc());
		}
		sb.append(")");
		if (encodeObj != null) {
			return encodeObj.encode(sb.toString()) + "." + EXCEL_SUFFIX;
		} else {
			sb.append(".");
			sb.append(EXCEL_SUFFIX);
		}

		return sb.toString();
	}

	/**
	 * Four header labels matching the four columns that writeTmpFlowInfo writes and readTmpFlow
	 * reads.
	 */
	private static int writeTmpFlowHeader(WritableSheet sheet, int row) throws WriteException {
		String[] ss = new String[] { dfcutil.getString("TmpFlow full path"), dfcutil.getString("TmpFlow name"), dfcutil.getString("TmpFlow opTime"),
				dfcutil.getString("TmpFlow pool size"), };
		return writeRow(sheet, ss, row, FORMAT_HEADER);
	}

	/**
	 * Columns: full path, name, opTime as "yyyy-MM-dd HH:mm:ss", pool size. readTmpFlow also looks
	 * for a fifth ignore-relation column, which this row does not write.
	 */
	private static int writeTmpFlowInfo(WritableSheet sheet, SimpleTempFlow flow, int row) throws WriteException {
		return writeRow(sheet, new String[] { flow.getFullPath(), flow.getName(), opTimeDf.format(new Date(flow.getOpTime())), String.valueOf(flow.getPoolSize()), }, row, FORMAT_NONE);
	}

	/**
	 * Two columns (source, target) for template flows; withPeriodic adds the periodic-code column
	 * that writeRelation fills when given a periodic.
	 */
	public static int writeRelationHeader(WritableSheet sheet, int row, boolean withPeriodic) throws WriteException {
		List<String> ss = new ArrayList<String>();
		ss.add(dfcutil.getString("Source Job"));
		ss.add(dfcutil.getString("Target Job"));
		if (withPeriodic) {
			ss.add(dfcutil.getString("Periodic Header"));
		}
		return writeRow(sheet, ss, row, FORMAT_HEADER);
	}

	/**
	 * Reads the flow row written by writeTmpFlowInfo. An unparsable opTime or pool size throws a
	 * localized error, while the optional fifth column is read with false as the default, and any
	 * failure there, including a missing cell, is ignored.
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
			throw new Exception(dfcutil.getString("TmpFlow opTime invalid"));
		}
		try {
			col++;
			flow.setPoolSize(Integer.parseInt(sheet.getCell(col, row).getContents()));
		} catch (Exception e) {
			throw new Exception(dfcutil.getString("TmpFlow pool size invalid"));
		}
		try {
			col++;
			flow.setIgnoreRelation(ToolUtilities.getBoolean(sheet.getCell(col, row).getContents(), false));
		} catch (Throwable e) {
		}
		row++;
		return row;
	}

	/**
	 * 读取创建的公式
	 *
	 * @param sheet
	 * @param map
	 * @param row
	 * @return
	 * @throws Exception
	 */
	private static int readFormulaInfo(Sheet sheet, Map<String, Object> map, int row) throws Exception {
		// Info row of a formula sheet: column 0 is a comma-separated class list (kept as a sorted
		// set), column 1 the job name shared by every formula in the sheet, column 2 the integer
		// periodic code. A non-integer code throws with the cell text.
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
		map.put(PERIODIC, periodic);
		row++;
		return row;
	}

	/**
	 * 读取一行公式
	 *
	 * @param sheet
	 * @param formula
	 * @param map
	 * @param row
	 * @return
	 * @throws Exception
	 */
	private static int readFormula(Sheet sheet, Formula formula, Map<String, Object> map, int row) throws Exception {
		// Only column 0 is read; setExpression rewrites and parses it at once, so a parse failure
		// surfaces here.
		String s = sheet.getCell(0, row).getContents();
		formula.setExpression(s);// 公式
		row++;
		return row;
	}

	/**
	 * Cells hold "guid.job"; a blank cell leaves that side of the link unset, and text that does
	 * not split into exactly two parts on "." throws through parseJob. Used for template flows,
	 * whose relation rows have no periodic column.
	 */
	private static int readRelation(Sheet sheet, PsmJobLink relation, int row) throws Exception {
		int col = -1;
		col++;
		String s = sheet.getCell(col, row).getContents();
		String[] ts = null;
		if (s != null && s.trim().length() > 0) {
			ts = parseJob(s, row);
			relation.srcGuid=ts[0];
			relation.srcJobName=ts[1];
		}
		col++;
		s = sheet.getCell(col, row).getContents();
		if (s != null && s.trim().length() > 0) {
			ts = parseJob(s, row);
			relation.dstGuid=ts[0];
			relation.dstJobName= ts[1];
		}
		row++;
		return row;
	}

	/**
	 * Same two "guid.job" columns as the PsmJobLink variant plus a third column with the integer
	 * periodic code, e.g. "G1.Load", "G2.Report", "3". A non-integer third cell throws after
	 * source and target have already been set on relation.
	 */
	private static int readRelation(Sheet sheet, SimpleDCoreRelation relation, int row) throws Exception {
		int col = -1;
		col++;
		String s = sheet.getCell(col, row).getContents();
		String[] ts = null;
		if (s != null && s.trim().length() > 0) {
			ts = parseJob(s, row);
			relation.setSrcGUID(ts[0]);
			relation.setSrcJob(ts[1]);
		}
		col++;
		s = sheet.getCell(col, row).getContents();
		if (s != null && s.trim().length() > 0) {
			ts = parseJob(s, row);
			relation.setDstGUID(ts[0]);
			relation.setDstJob(ts[1]);
		}
		int p = -1;
		col++;
		s = sheet.getCell(col, row).getContents();
		try {
			p = Integer.parseInt(s);
		} catch (Exception e) {
			throw new Exception(dfcutil.getString("Invalid periodic") + ": " + s);
		}
		relation.setPeriodic(DCorePeriodic.getPeriodicByInt(p));

		row++;
		return row;
	}

	/**
	 * Returns the next row index; used to pass over header rows that the importers do not read.
	 */
	private static int skipRow(int row) {
		row++;
		return row;
	}

	/**
	 * 导入实体
	 *
	 * @param excelFile
	 * @return
	 * @throws Exception
	 */
	public static List<Map<String, String>> importEntityDefine(File excelFile) throws Exception {
		// Reads an entity-definition sheet into one map per data row, keyed by header name, and
		// cleans up DataType and DefaultValue. Row 0 holds the template info, row 1 is skipped,
		// header names come from row 2, and because readHeader skips two rows the data starts at
		// row 4. Any error ends the read and is rethrown; no partial list is returned.
		Workbook w = null;
		Sheet sheet = null;
		List<String> headers = new ArrayList<String>();
		TemplateInfo info = new TemplateInfo();
		MultipleException exp = new MultipleException(dfcutil.getString("Import Entity Define Error"));
		int row = 0;
		List<Map<String, String>> rs = new ArrayList<Map<String, String>>();
		try {
			w = Workbook.getWorkbook(excelFile);
			sheet = w.getSheet(0);
			row = readTemplateInfo(sheet, info, row);
			entityDefInfo.validate(info);
			row++;
			row = readHeader(sheet, headers, row);
			int len = sheet.getRows();
			for (int i = row; i < len; i++) {
				Map<String, String> map = new TreeMap<String, String>();
				// One entry per sheet column, so headers from readHeader and the cells line up by
				// index.
				int jlen = sheet.getColumns();
				for (int j = 0; j < jlen; j++) {
					String key = headers.get(j);
					String value = sheet.getCell(j, i).getContents();
					// An unsupported DataType is blanked at once, which also makes DefaultValue be
					// cleared below.
					if ("DataType".equals(key) && !BasicDBEntity.isSupportDataType(value)) {
						value = "";
					}
					map.put(key, value);
				}

				String dataType = map.get("DataType");
				String value;
				// DefaultValue must parse as the column's numeric type or it is replaced by an
				// empty string; e.g. DataType SMALLINT with DefaultValue "70000" fails
				// Short.parseShort and becomes "". Supported types not named here keep their
				// default text unchanged.
				if (!BasicDBEntity.isSupportDataType(dataType)) {
					value = null;
				} else {
					value = map.get("DefaultValue");
					if ("BYTEINT".equals(dataType)) {
						try {
							Byte.parseByte(value);
						} catch (Exception e) {
							value = null;
						}
					} else if ("SMALLINT".equals(dataType)) {
						try {
							Short.parseShort(value);
						} catch (Exception e) {
							value = null;
						}
					} else if ("INTEGER".equals(dataType)) {
						try {
							Integer.parseInt(value);
						} catch (Exception e) {
							value = null;
						}
					} else if ("BIGINT".equals(dataType)) {
						try {
							Long.parseLong(value);
						} catch (Exception e) {
							value = null;
						}
					} else if ("FLOAT".equals(dataType)) {
						try {
							Float.parseFloat(value);
						} catch (Exception e) {
							value = null;
						}
					} else if ("DECIMAL".equals(dataType)) {
						try {
							Double.parseDouble(value);
						} catch (Exception e) {
							value = null;
						}
					}
				}

				if (value == null) {
					map.put("DefaultValue", "");
				}
				rs.add(map);
			}
		} catch (Exception e) {
			exp.addException(e);
		} finally {
			close(w);
			w = null;
			sheet = null;
		}
		if (exp.hasChildException()) {
			throw exp;
		}
		return rs;

	}

	/**
	 * Imports PSM objects from workbooks written by exportPSM2Excel. Each sheet is checked against
	 * psmInfo, its class name is read from row 1 and the attribute-name header from row 2 (row 3,
	 * the display names, is skipped), and each later row becomes a new object of that class sent
	 * with importPSMFrmOutside. Attachment attributes are filled from the "PSM (model)_attach"
	 * folder next to the workbook when that folder exists. Row errors name the file and row and do
	 * not stop the file; a cancel stops after the current file's cleanup.
	 */
	public static void importPSMFrmExcel(ProgressControllerFEIntf proCtrl, Collection<File> excelFiles, boolean ignoreVersion) throws Exception {
		Workbook w = null;
		Sheet sheet = null;
		String className = null;
		TemplateInfo info = new TemplateInfo();
		Map<String, Object> modelInfo = new TreeMap<String, Object>();
		List<String> headers = new ArrayList<String>();
		MDBase data = null;
		MultipleException exp = new MultipleException(dfcutil.getString("Import PSM Error"));
		List<Attribute> attrs = null;
		Collection<Attribute> attachAttrs = new HashSet<Attribute>();
		File attachDir = null;
		boolean cancel = false;
		for (File excelFile : excelFiles) {
			int row = 0;
			int progress = 0;
			int max = 0;
			try {
				w = Workbook.getWorkbook(excelFile);
				sheet = w.getSheet(0);
				row = readTemplateInfo(sheet, info, row);
				psmInfo.validate(info);
				row = readModelInfo(sheet, modelInfo, row);
				className = (String) modelInfo.get(CLASS_NAME);
				row = readHeader(sheet, headers, row);
				max = sheet.getRows() - row;
				boolean zero = false;
				if (max == 0) {
					zero = true;
					max = 1;
				}
				ProgressCtrlUtil.setMaximum(proCtrl, max);

				Model pimModel = dfcutil.getDfcIntf().getModelByClassName(className);
				if (pimModel == null) {
					throw new Exception(dfcutil.getString("Model not exists") + ": " + className);
				}

				attrs = dfcutil.getDfcIntf().getModelAttrList(pimModel.getRDN());
				// Only the attachAttrs side effect is used; the returned list is not needed
				// because readData is driven by the header names.
				filterAttrs(attrs, attachAttrs);// 获取其内部的附件属性值
				if (!attachAttrs.isEmpty()) {
					attachDir = new File(excelFile.getParentFile(), getAttachDirName(pimModel));
					if (!attachDir.exists()) {
						// Without the folder, no attachment files are read for this sheet.
						attachDir = null;
					}
				}

				int len = sheet.getRows() - row;
				for (int i = 0; i < len; i++) {
					if (proCtrl.isCanceled() || proCtrl.isTerminated()) {
						cancel = true;
						break;
					}
					data = dfcutil.getDfcIntf().newMoByClassName(className);
					try {
						// readData advances row only on success and the catch advances it
						// otherwise, so row always ends up just past the current data row.
						row = readData(sheet, data, row, headers);
					} catch (Exception e) {
						row++;
						exp.addException("At row (" + excelFile.getName() + "): " + row + ", " + e.getMessage());
					}
					try {
						if (attachDir != null) {
							// row here is already the index after the data row, the same value
							// writeAttachments received at export, so attachment files named
							// attrName+row line up.
							readAttachments(attachDir, data, row, attachAttrs, exp);
						}
						// The object is still sent when readData failed partway, carrying the
						// properties set before the failure.
						dfcutil.getDfcIntf().importPSMFrmOutside(data,ignoreVersion);
					} catch (Exception e) {
						exp.addException(new Exception("At row (" + excelFile.getName() + "): " + row + ", " + e.getMessage(), e));
					}

					progress++;
					proCtrl.sendProcess(progress, dfcutil.getString("importing") + getNameText(data), true);
				}
				if (zero) {
					proCtrl.sendProcess(max, "", true);
				}
			} catch (Exception e) {
				exp.addException(e);
			} finally {
				close(w);
				w = null;
				sheet = null;
				data = null;
				headers.clear();
				modelInfo.clear();
				info.clear();
				attachAttrs.clear();
				attrs = null;
				attachDir = null;
			}
			if (cancel) {
				break;
			}
		}
		ProgressCtrlUtil.sendStopProcess(proCtrl);
		if (exp.hasChildException()) {
			throw exp;
		}

	}

	/**
	 * Writes entity-definition rows as plain text. Row 0 gets the template info in column 0 and,
	 * in column 2, the list of every supported data type; row 1 stays empty, and each list in rs
	 * fills one row from row 2, so rs must begin with the header row that importEntityDefine reads
	 * (which also skips the row after it).
	 */
	public static void exportEntityDefine(List<List<String>> rs, File exportFile) throws Exception {
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		MultipleException exp = new MultipleException(dfcutil.getString("Export Entity Define Error"));
		int row = 0;
		try {
			w = Workbook.createWorkbook(exportFile);
			sheet = w.createSheet("Entity Define", 0);
			StringBuffer sb = new StringBuffer();
			sb.append(dfcutil.getString("Entity data type"));
			sb.append(": ");
			int sIdx = 0;
			for (String s : BasicDBEntity.DT_AllType) {
				if (sIdx > 0) {
					sb.append(", ");
				}
				sb.append(s);
				sIdx++;
			}
			// Uses row 0 without advancing it; the template info written next shares that row in
			// column 0.
			writeDescription(sheet, sb.toString(), row, 2);
			row = writeTemplateInfo(sheet, entityDefInfo, row);
			row++;
			for (List<String> values : rs) {
				row = writeRow(sheet, values, row, FORMAT_NONE);
			}

		} catch (Exception e) {
			exp.addException(e);
		} finally {
			write(w);
			close(w);
			sheet = null;
			w = null;
		}
		if (exp.hasChildException()) {
			throw exp;
		}
	}

	/**
	 * 导出任务流程
	 *
	 * @param lstTmpFlow
	 *            需要导出的所有子项，不带前端的数柄
	 * @param proCtrl
	 * @param selFolder
	 * @throws java.rmi.RemoteException
	 * @throws Exception
	 */
	public static void exportTmpFlow(List<SimpleTempFlow> lstTmpFlow, ProgressControllerFEIntf proCtrl, File selFolder) throws java.rmi.RemoteException, Exception {
		// Writes one workbook per template flow into selFolder, named from the flow name, each
		// holding template info, flow header, flow values, a two-column relation header and the
		// flow's relations. Progress is a percentage of that flow's relations, e.g. the 3rd of 4
		// reports 75. A failure in one flow is collected and the next flow is still written; a
		// cancel stops after the current workbook is saved.
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		MultipleException exp = new MultipleException(dfcutil.getString("Export TmpFlow Error"));
		boolean cancel = false;
		List<PsmJobLink> relations = null;
		if (!ToolUtilities.isObjectEmpty(lstTmpFlow)) {
			int len = lstTmpFlow.size();
			for (int i = 0; lstTmpFlow != null && i < len; i++) {
				if (proCtrl.isCanceled() || proCtrl.isTerminated()) {
					cancel = true;
					break;
				}
				int row = 0;
				int progress = 0;
				try {

					SimpleTempFlow flow = lstTmpFlow.get(i);
					w = Workbook.createWorkbook(new File(selFolder, getTmpFlowFileName(flow)));
					sheet = w.createSheet("TempFlow", 0);
					row = writeTemplateInfo(sheet, tmpFlowInfo, row);
					row = writeTmpFlowHeader(sheet, row);
					row = writeTmpFlowInfo(sheet, flow, row);
					row = writeRelationHeader(sheet, row, false);

					relations = flow.getListRelation();
					if (relations != null) {
						for (PsmJobLink relation : relations) {
							if (proCtrl.isCanceled() || proCtrl.isTerminated()) {
								cancel = true;
								break;
							}
							// A null periodic leaves out the third column, matching the two-column
							// header above.
							row = writeRelation(sheet, relation, null, row);
							progress++;
							ProgressCtrlUtil.sendProcess(proCtrl, progress * 100 / relations.size(), getNameText(relation), true);
						}
					}
				} catch (Exception e) {
					exp.addException(e);
				} finally {
					write(w);
					close(w);
					sheet = null;
					w = null;
					relations = null;
				}
				if (cancel) {
					break;
				}

			}
		}
		proCtrl.sendStopProcess();
		if (exp.hasChildException()) {
			throw exp;
		}
	}

	/**
	 * Exports every object of each model into "PSM (model).xls" in exportFolder, with attachment
	 * attributes written as separate files into "PSM (model)_attach". Sheet rows: 0 template info,
	 * 1 full class name, 2 attribute names, 3 display names, data from row 4. Objects are fetched
	 * in ID order in pages of 1000 until start reaches the server's total, e.g. a total of 2500
	 * fetches pages starting at 0, 1000 and 2000.
	 */
	public static void exportPSM2Excel(ProgressControllerFEIntf proCtrl, Collection<Model> pimModels, File exportFolder) throws Exception {
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		MultiPageResult res = null;
		List<Attribute> attrs = null;
		File attachDir = null;
		Collection<Attribute> attachAttrs = new HashSet<Attribute>();
		MultipleException exp = new MultipleException(dfcutil.getString("Export PSM Error"));
		OrderByPair orderBy = new OrderByPair("ID", 0);
		boolean cancel = false;
		for (Model pimModel : pimModels) {
			int row = 0;
			int progress = 0;
			int start = 0;
			int count = 1000;
			int max = 0;
			try {
				w = Workbook.createWorkbook(new File(exportFolder, getPSMFileName(pimModel)));
				sheet = w.createSheet("PSM", 0);
				row = writeTemplateInfo(sheet, psmInfo, row);
				row = writeModelInfo(sheet, pimModel, row);
				attrs = dfcutil.getDfcIntf().getModelAttrList(pimModel.getRDN());
				// Attachment attributes are left out of the columns and the header and collected
				// in attachAttrs for writeAttachments.
				attrs = filterAttrs(attrs, attachAttrs);// 剔除附件属性，类型为：ByteArray、AttachObject
				if (!attachAttrs.isEmpty()) {// 如果附件属性不为空，则创建导出子文件夹
					attachDir = new File(exportFolder, getAttachDirName(pimModel));
					if (!attachDir.exists()) {
						// If the folder cannot be created, the error is recorded and attachments
						// are skipped for this model, but its sheet is still written.
						if (!attachDir.mkdirs()) {
							exp.addException(dfcutil.getStringWithParam("Create attach folder fail", pimModel.getName() + ATTACH_SUFFIX));
							attachDir = null;
						}
					}
				}
				row = writeHeader(sheet, attrs, row);
				// The count only sets the progress maximum; paging stops on res.getTotalCount().
				max = dfcutil.getDfcIntf().countMO(pimModel, null);
				boolean zero = false;
				if (max == 0) {
					zero = true;
					max = 1;
				}
				proCtrl.setMaximum(max);
				res = null;
				do {
					res = dfcutil.getDfcIntf().getMoDataByModel(pimModel, null, orderBy, start, count);
					List dataList = res.getListData();
					if (dataList != null) {
						for (MDBase o : (List<MDBase>) dataList) {
							if (proCtrl.isCanceled() || proCtrl.isTerminated()) {
								cancel = true;
								break;
							}
							row = writeData(sheet, o, row, attrs);
							// Passes the row after the data row, which readAttachments rebuilds
							// the same way on import.
							if (attachDir != null) {
								writeAttachments(attachDir, o, row, attachAttrs, exp);
							}
							progress++;
							proCtrl.sendProcess(progress, dfcutil.getString("exporting") + getNameText(o), true);
						}
					}
					if (cancel) {
						break;
					}
					start += count;
				} while (start < res.getTotalCount());
				if (zero) {
					proCtrl.sendProcess(max, "", true);
				}
			} catch (Exception e) {
				exp.addException(e);
			} finally {
				write(w);
				close(w);
				w = null;
				sheet = null;
				res = null;
				attrs = null;
				attachAttrs.clear();
				attachDir = null;
			}
			if (cancel) {
				break;
			}
		}
		proCtrl.sendStopProcess();
		if (exp.hasChildException()) {
			throw exp;
		}
	}

	/**
	 * Same workbook layout as the model-based overload, but exports only listed objects: each map
	 * key is a class name, and its value holds the GUIDs fetched one by one with getPSMByGUID.
	 */
	public static void exportPSM2Excel(ProgressControllerFEIntf proCtrl, Map<String, Collection<String>> pimPsmMap, File exportFolder) throws Exception {
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		List<Attribute> attrs = null;
		File attachDir = null;
		Collection<Attribute> attachAttrs = new HashSet<Attribute>();
		MultipleException exp = new MultipleException(dfcutil.getString("Export PSM Error"));
		boolean cancel = false;
		for (Map.Entry<String, Collection<String>> entry : pimPsmMap.entrySet()) {
			int row = 0;
			int progress = 0;
			int max = 0;
			try {
				Model pimModel = dfcutil.getDfcIntf().getModelByClassName(entry.getKey());
				w = Workbook.createWorkbook(new File(exportFolder, getPSMFileName(pimModel)));
				sheet = w.createSheet("PSM", 0);
				row = writeTemplateInfo(sheet, psmInfo, row);
				row = writeModelInfo(sheet, pimModel, row);
				attrs = dfcutil.getDfcIntf().getModelAttrList(pimModel.getRDN());
				attrs = filterAttrs(attrs, attachAttrs);// 剔除附件属性，类型为：ByteArray、AttachObject
				if (!attachAttrs.isEmpty()) {// 如果附件属性不为空，则创建导出子文件夹
					attachDir = new File(exportFolder, getAttachDirName(pimModel));
					if (!attachDir.exists()) {
						if (!attachDir.mkdirs()) {
							exp.addException(dfcutil.getStringWithParam("Create attach folder fail", pimModel.getName() + ATTACH_SUFFIX));
							attachDir = null;
						}
					}
				}
				row = writeHeader(sheet, attrs, row);
				max = entry.getValue().size();
				boolean zero = false;
				if (max == 0) {
					zero = true;
					max = 1;
				}
				proCtrl.setMaximum(max);
				ManagedData o;
				for (String guid : entry.getValue()) {
					if (proCtrl.isCanceled() || proCtrl.isTerminated()) {
						cancel = true;
						break;
					}
					try {
						o = dfcutil.getDfcIntf().getPSMByGUID(guid);
						// A missing object is turned into an exception so the catch reports it;
						// any failure inside this block is reported with the not-found message,
						// and progress still advances.
						if (o == null) {
							throw new Exception();
						}
						row = writeData(sheet, o, row, attrs);
						if (attachDir != null) {
							writeAttachments(attachDir, o, row, attachAttrs, exp);
						}
						progress++;
						proCtrl.sendProcess(progress, dfcutil.getString("exporting") + getNameText(o), true);
					} catch (Exception e) {
						exp.addException(dfcutil.getStringWithParam("Object not found by className and GUID", entry.getKey(), guid));
						progress++;
					}
				}
				if (zero) {
					proCtrl.sendProcess(max, "", true);
				}
			} catch (Exception e) {
				exp.addException(e);
			} finally {
				write(w);
				close(w);
				w = null;
				sheet = null;
				attrs = null;
				attachAttrs.clear();
				attachDir = null;
			}
			if (cancel) {
				break;
			}
		}
		proCtrl.sendStopProcess();
		if (exp.hasChildException()) {
			throw exp;
		}
	}

	/**
	 * Reads one object's attachment files and sets them as attribute values. A failure on one
	 * attribute is recorded with the row and attribute name, and the object's remaining attributes
	 * are not read.
	 */
	private static void readAttachments(File attachDir, ManagedData o, int row, Collection<Attribute> attachAttrs, MultipleException exp) {
		String attrName = null;
		try {
			for (Attribute attr : attachAttrs) {
				attrName = attr.getName();
				String type = attr.getType();
				if (!AttachObject.class.getSimpleName().equals(type) && !ByteArray.class.getSimpleName().equals(type)) {
					continue;
				}
				o.setAttribute(attrName, readAttach(attachDir, attr, row));
			}
		} catch (Exception e) {
			exp.addException(dfcutil.getStringWithParam("Read attach fail at row", row, attrName) + ": " + e.getMessage());
		}
	}

	/**
	 * For each attachment attribute with data, writes one file into attachDir. AttachObject values
	 * are fetched from the server by the object's RDN and attribute name and wrapped in bo, so the
	 * file name includes the stored file name; ByteArray values are written as raw bytes.
	 * Attributes with no bytes produce no file, and as in readAttachments the first failure stops
	 * the rest for this object.
	 */
	private static void writeAttachments(File attachDir, ManagedData o, int row, Collection<Attribute> attachAttrs, MultipleException exp) {
		String attrName = null;
		try {
			BriefAttachObject bo = new BriefAttachObject();
			for (Attribute attr : attachAttrs) {
				byte[] bs = null;
				String attachName = null;
				attrName = attr.getName();
				Object v = o.getAttribute(attrName).getValue();
				if (v instanceof AttachObject) {
					AttachObject ao = dfcutil.getDfcIntf().getMoAttachObject(o.getRDN(), attrName);
					if (ao != null) {
						bo.setAttachObject(ao);
						ByteArray ba = bo.getAttach();
						if (ba != null) {
							bs = ba.getBytes();
							// Replacing v makes getWriteAttachName see a BriefAttachObject and
							// append its file name.
							v = bo;
						}
					}
				} else if (v instanceof ByteArray) {
					bs = ((ByteArray) v).getBytes();
				}
				if (bs != null) {
					attachName = getWriteAttachName(attr, v, row);
					writeFile(new File(attachDir, attachName), bs);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			exp.addException(dfcutil.getStringWithParam("Write attach fail at row", row, attrName) + ": " + e.getMessage());
		}
	}

	/**
	 * Reads the whole file into memory through a 100 KB buffer; the streams close in finally, and
	 * toByteArray still works afterwards because closing a ByteArrayOutputStream has no effect.
	 */
	private static byte[] readFile(File f) throws Exception {
		ByteArrayOutputStream os = null;
		BufferedInputStream in = null;
		byte[] bs = new byte[1024 * 100];
		try {
			os = new ByteArrayOutputStream();
			in = new BufferedInputStream(new FileInputStream(f));
			int offset = 0;
			while ((offset = in.read(bs)) > -1) {
				os.write(bs, 0, offset);
			}
		} finally {
			Utils.close(in);
			Utils.close(os);
		}
		return os.toByteArray();
	}

	/**
	 * Creates or overwrites f with bs.
	 */
	private static void writeFile(File f, byte[] bs) throws Exception {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			out.write(bs);
		} finally {
			Utils.close(out);
		}
	}

	/**
	 * For a model named "Order" this gives "PSM (Order)", so the sheet is "PSM (Order).xls" and
	 * its attachment folder "PSM (Order)_attach" in the same directory; the importers rely on this
	 * pairing.
	 */
	private static String getPSMSuffix(Model pimModel) {
		return "PSM (" + pimModel.getName() + ")";
	}

	private static String getPSMFileName(Model pimModel) {
		return getPSMSuffix(pimModel) + "." + EXCEL_SUFFIX;
	}

	private static String getAttachDirName(Model pimModel) {
		return getPSMSuffix(pimModel) + ATTACH_SUFFIX;
	}

	/**
	 * Rebuilds one attachment value from the names getWriteAttachName produced. For AttachObject,
	 * the first file in the folder starting with attrName+row+"_" is used and the rest of its name
	 * becomes the file name, e.g. attribute "doc" at row 5 matches "doc5_report.pdf" and yields
	 * "report.pdf". For ByteArray, the file is exactly attrName+row. Returns null when nothing
	 * applies.
	 */
	private static Object readAttach(File attachDir, Attribute attr, int row) throws Exception {
		String type = attr.getType();
		if (AttachObject.class.getSimpleName().equals(type)) {
			String prefix = attr.getName() + row + ATTACH_SEP;
			File[] fs = attachDir.listFiles();
			if (fs != null) {
				for (File f : fs) {
					if (f.getName().startsWith(prefix)) {
						String fileName = f.getName().substring(prefix.length());
						return new BriefAttachObject(fileName, new ByteArray(readFile(f)));
					}
				}
			}
		} else if (ByteArray.class.getSimpleName().equals(type)) {
			File file = new File(attachDir, attr.getName() + row);
			// A missing file for an attribute that cannot be empty makes readFile throw, and
			// readAttachments reports it for the row.
			if (file.exists() || !attr.getCanBeEmpty()) {// 如果文件存在或者当前属性不允许为空，读取为ByteArray
				return new ByteArray(readFile(file));
			}
		}
		return null;
	}

	/**
	 * Attachment file name: attribute name plus row and, for AttachObject values, "_" and the
	 * stored file name, encoded when encodeObj is set; e.g. "doc" at row 5 with "report.pdf" gives
	 * "doc5_report.pdf" when there is no encoder.
	 */
	private static String getWriteAttachName(Attribute attr, Object value, int row) throws Exception {
		String s = attr.getName() + row;
		if (value instanceof BriefAttachObject) {
			String fileName = ((BriefAttachObject) value).getFileName();
			if (encodeObj != null) {
				fileName = encodeObj.encode(fileName);
			}
			return s + ATTACH_SEP + fileName;
		}
		return s;
	}

	/**
	 * Parses column 0 of row into info as "TYPE-REVISION"; text that does not split into exactly
	 * two parts throws.
	 */
	private static int readTemplateInfo(Sheet sheet, TemplateInfo info, int row) throws Exception {
		Cell cell = sheet.getCell(0, row);
		info.parse(cell.getContents());
		row++;
		return row;
	}

	public static int writeTemplateInfo(WritableSheet sheet, TemplateInfo info, int row) throws RowsExceededException, WriteException {
		return writeRow(sheet, info.toString(), row, FORMAT_TEMPLATE_INFO);
	}

	/**
	 * Reads the class name that writeModelInfo wrote in column 0.
	 */
	private static int readModelInfo(Sheet sheet, Map<String, Object> modelInfo, int row) throws Exception {
		Cell cell = sheet.getCell(0, row);
		String className = cell.getContents();// 类名,若为empty则抛出异常
		if (className != null && className.trim().length() != 0) {
			modelInfo.put(CLASS_NAME, className);
		} else {
			throw new Exception("Invalid class name!");
		}
		row++;
		return row;
	}

	/**
	 * Writes the server's full class name for model in bold red; the PSM importer reads it back to
	 * find the model and create objects.
	 */
	private static int writeModelInfo(WritableSheet sheet, Model model, int row) throws RemoteException, Exception {
		String className = dfcutil.getDfcIntf().getFullClassNameByModel(model);
		return writeRow(sheet, className, row, FORMAT_MODEL_INFO);
	}

	/**
	 * Bold blue Arial 10 for the template-info cell.
	 */
	private static void formatTemplateInfo(WritableCell cell) {
		WritableFont bold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.BLUE);
		WritableCellFormat cf = new WritableCellFormat(bold);
		cell.setCellFormat(cf);
	}

	/**
	 * Bold red Arial 10 for the class-name cell.
	 */
	private static void formatModelInfo(WritableCell cell) {
		WritableFont bold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.RED);
		WritableCellFormat cf = new WritableCellFormat(bold);
		cell.setCellFormat(cf);
	}

	/**
	 * Header names are taken from every sheet column of the attribute-name row; the display-name
	 * row that writeHeader adds below it is never read.
	 */
	private static int readHeader(Sheet sheet, List<String> headers, int row) {
		int len = sheet.getColumns();
		for (int i = 0; i < len; i++) {
			headers.add(sheet.getCell(i, row).getContents());
		}
		return row + 2;// 一换两 因为列头也需要占一行 具体查看wirteHeader 两次writeRow
	}

	/**
	 * Two header rows: attribute names (FORMAT_ATTR), which the importers use as property keys,
	 * then display names (FORMAT_HEADER). Column order follows attrs, the same order writeData
	 * uses.
	 */
	private static int writeHeader(WritableSheet sheet, List<Attribute> attrs, int row) throws java.rmi.RemoteException, Exception {
		List<String> ss1 = new ArrayList<String>();
		List<String> ss2 = new ArrayList<String>();
		for (Attribute attr : attrs) {
			ss1.add(attr.getName());
			ss2.add(attr.getNameText());
		}
		row = writeRow(sheet, ss1, row, FORMAT_ATTR);
		return writeRow(sheet, ss2, row, FORMAT_HEADER);
	}

	/**
	 * Bold italic Arial 10 on a yellow background for the attribute-name row.
	 */
	private static void formatAttr(WritableCell cell) throws WriteException {
		WritableFont bold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, true);
		WritableCellFormat cf = new WritableCellFormat(bold);
		cf.setBackground(Colour.YELLOW);
		cell.setCellFormat(cf);
	}

	/**
	 * Bold green Arial 10 for header rows.
	 */
	private static void formatHeader(WritableCell cell) throws WriteException {
		WritableFont bold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.GREEN);
		WritableCellFormat cf = new WritableCellFormat(bold);
		cell.setCellFormat(cf);
	}

	/**
	 * Sets one property per header, taking column i for header i, so header names must be
	 * attribute names of data; cell text is passed unchanged, and validation failures propagate.
	 */
	private static int readData(Sheet sheet, ManagedData data, int row, List<String> headers) throws McValidationException {
		Cell cell = null;
		int len = headers.size();
		for (int i = 0; i < len; i++) {
			String key = headers.get(i);
			cell = sheet.getCell(i, row);
			data.setProperty(key, cell.getContents());
		}
		row++;
		return row;
	}

	/**
	 * Writes "srcGuid.srcJob" and "dstGuid.dstJob", or an empty cell when a GUID is null, plus the
	 * periodic-code column only when periodic is given; readRelation splits these cells on "."
	 * again.
	 */
	private static int writeRelation(WritableSheet sheet, PsmJobLink link, DCorePeriodic periodic, int row) throws Exception {
		List<String> ss = new ArrayList<String>();
		if (link.getSrcGuid() != null) {
			ss.add(link.getSrcGuid() + "." + link.getSrcJobName());
		} else {
			ss.add("");
		}
		if (link.getDstGuid() != null) {
			ss.add(link.getDstGuid() + "." + link.getDstJobName());
		} else {
			ss.add("");
		}
		if (periodic != null) {
			ss.add(String.valueOf(periodic.getPeriodic()));
		}
		return writeRow(sheet, ss, row, FORMAT_NONE);
	}

	/**
	 * One column per attribute in attrs order, using each attribute object's toString as the cell
	 * text.
	 */
	private static int writeData(WritableSheet sheet, ManagedData data, int row, List<Attribute> attrs) throws Exception {
		List<String> ss = new ArrayList<String>();
		for (Attribute attr : attrs) {
			ss.add(data.getAttribute(attr.getName()).toString());
		}
		return writeRow(sheet, ss, row, FORMAT_NONE);
	}

	/**
	 * Progress text for a link: the localized prefix, then "src ==> dst", with the target part
	 * left out when it has no GUID.
	 */
	private static String getNameText(PsmJobLink link) {
		StringBuffer sb = new StringBuffer();
		sb.append(dfcutil.getString("Exporting relationship"));
		sb.append(": ");
		sb.append(link.getSrcGuid());
		sb.append(".");
		sb.append(link.getSrcJobName());
		if (link.getDstGuid() != null) {
			sb.append(" ==> ");
			sb.append(link.getDstGuid());
			sb.append(".");
			sb.append(link.getDstJobName());
		}
		return sb.toString();
	}

	/**
	 * Gives "srcGUID.srcJob -> dstGUID.dstJob", with the arrow part left out when the relation has
	 * no target GUID.
	 */
	private static String getNameText(SimpleDCoreRelation relation) {
		StringBuffer sb = new StringBuffer();
		sb.append(relation.getSrcGUID());
		sb.append(".");
		sb.append(relation.getSrcJob());
		if (relation.getDstGUID() != null) {
			sb.append(" -> ");
			sb.append(relation.getDstGUID());
			sb.append(".");
			sb.append(relation.getDstJob());
		}
		return sb.toString();
	}

	/**
	 * A managed object's progress text is its GUID as given by PIMBase.getGUID.
	 */
	private static String getNameText(ManagedData data) {
		return PIMBase.getGUID(data);
	}

	/**
	 * The single-cell and array overloads wrap their input and delegate to the List version.
	 */
	private static int writeRow(WritableSheet sheet, String s, int row, int formatType) throws WriteException {
		return writeRow(sheet, new String[] { s }, row, formatType);
	}

	private static int writeRow(WritableSheet sheet, String[] ss, int row, int formatType) throws WriteException {
		return writeRow(sheet, Arrays.asList(ss), row, formatType);
	}

	/**
	 * Writes ss into consecutive columns from 0 on row, applying the style chosen by formatType,
	 * and returns row + 1 even for an empty list so callers can chain row indexes.
	 */
	private static int writeRow(WritableSheet sheet, List<String> ss, int row, int formatType) throws WriteException {
		int col = -1;
		Label cell;
		for (String s : ss) {
			if (Utils.isBlank(s)) {// 空值先以空格创建单元格
				cell = new Label(++col, row, " ");
			} else {
				cell = new Label(++col, row, s);
			}

			switch (formatType) {
			case FORMAT_ATTR:
				formatAttr(cell);
				break;
			case FORMAT_HEADER:
				formatHeader(cell);
				break;
			case FORMAT_MODEL_INFO:
				formatModelInfo(cell);
				break;
			case FORMAT_TEMPLATE_INFO:
				formatTemplateInfo(cell);
				break;
			case FORMAT_NONE:
			default:
				break;
			}

			sheet.addCell(cell);
			if (Utils.isBlank(s)) {
				cell.setString(s);// 添加后写回原值
			}
		}
		row++;
		return row;
	}

	/**
	 * Places content at (col, row) without advancing any row counter, so a later write can share
	 * that row.
	 */
	private static void writeDescription(WritableSheet sheet, String content, int row, int col) throws RowsExceededException, WriteException {
		sheet.addCell(new Label(col, row, content));// 详细描述内容
	}

	/**
	 * Ignores errors; write must come before close for cells to reach the file.
	 */
	private static void write(WritableWorkbook w) {
		if (w != null) {
			try {
				w.write();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Closes w if present and ignores any error, so an exception already thrown from the caller's
	 * try block is not replaced.
	 */
	private static void close(WritableWorkbook w) {
		if (w != null) {
			try {
				w.close();
			} catch (Exception e) {
			}
		}
	}

	private static void close(Workbook w) {
		if (w != null) {
			try {
				w.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Splits attrs by type name: ByteArray and AttachObject attributes are added to attachAttrs,
	 * which is not cleared here, and the rest are returned in their original order.
	 */
	private static List<Attribute> filterAttrs(List<Attribute> attrs, Collection<Attribute> attachAttrs) {
		List<Attribute> rs = new ArrayList<Attribute>();
		for (Attribute attr : attrs) {
			String type = attr.getType();
			if (type.equals(ByteArray.class.getSimpleName()) || type.equals(AttachObject.class.getSimpleName())) {
				attachAttrs.add(attr);
			} else {
				rs.add(attr);
			}
		}
		return rs;
	}

	/**
	 * Splits "guid.job" on dots and requires exactly two parts: "G1.Load" gives {"G1", "Load"},
	 * while "G1.Load.X", "G1." or "G1" throws with the 1-based row number (row + 1).
	 */
	private static String[] parseJob(String s, int row) throws Exception {
		String[] ts = s.split("\\.");
		if (ts.length != 2) {
			throw new Exception(dfcutil.getString("Invalid guid and job") + ": " + s + ", at row " + (row + 1));
		}
		return ts;
	}

	/**
	 * Sends one relation to the server and records any failure with the row instead of throwing,
	 * so the caller's loop continues.
	 */
	private static void importRelation(SimpleDCoreRelation r, MultipleException exp, int row, boolean isDel, boolean ignoreVersion) {
		try {

			dfcutil.getDfcIntf().importSysFlowRelation(r, isDel, ignoreVersion);
		} catch (Exception e) {
			exp.addException("At row: " + row + ", " + e.getMessage());
		}
	}

	/**
	 * Turns one formula into relations for the sheet's job: each right-hand name becomes a source
	 * GUID and each left-hand name a target GUID, one relation per pair, all with the same job
	 * name and periodic. For example, lefts {A} and rights {B, C} give B.job to A.job and C.job to
	 * A.job.
	 */
	private static Collection<SimpleDCoreRelation> parseRelations(Formula formula, Map<String, Object> map) throws Exception {
		Collection<SimpleDCoreRelation> relations = new ArrayList<SimpleDCoreRelation>();
		String jobName = (String) map.get(JOB_NAME);
		int p = (Integer) map.get(PERIODIC);
		for (String left : formula.getLefts()) {
			for (String right : formula.getRights()) {
				SimpleDCoreRelation r = new SimpleDCoreRelation();
				r.setSrcGUID(right);
				r.setSrcJob(jobName);
				r.setDstGUID(left);
				r.setDstJob(jobName);
				r.setPeriodic(DCorePeriodic.getPeriodicByInt(p));
				relations.add(r);
			}
		}
		return relations;
	}

	/**
	 * Hash-set key for the dependency cleanup in importDCoreRelation: a target GUID and job name,
	 * compared by value, with nulls allowed.
	 */
	private static class KeyItem {
		public String guid;

		public String job;

		public KeyItem(String guid, String job) {
			this.guid = guid;
			this.job = job;
		}

		@Override
		public int hashCode() {
			// Sum of weighted field hashes, where a null field adds 0; equal KeyItems always get
			// the same value because equals compares the same two fields.
			int v = 0;
			if (guid != null) {
				v += guid.hashCode() * 7;
			}
			if (job != null) {
				v += job.hashCode() * 14;
			}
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
			// Gives "guid-job", used in the progress text.
			StringBuffer sb = new StringBuffer();
			sb.append(guid);
			sb.append("-");
			sb.append(job);
			return sb.toString();
		}

	}

	/**
	 * Splits an expression into assigned (left) and referenced (right) variable names using the
	 * MVEL compiler. lefts and rights are recomputed on each setExpression.
	 */
	private static class Formula {
		private Set<String> lefts = new TreeSet<String>();

		private Set<String> rights = new TreeSet<String>();

		private String expression;

		public Formula() {
		}

		public Formula(String s) {
			setExpression(s);
		}

		/**
		 * Both getters return copies, so callers cannot change the formula's sets.
		 */
		public Collection<String> getLefts() {
			return new TreeSet<String>(lefts);
		}

		public Collection<String> getRights() {
			return new TreeSet<String>(rights);
		}

		/**
		 * Turns a single "=" into "==" while keeping existing "==", "<=", ">=" and "!=": these
		 * four are first swapped for marker strings (none of which contains "="), every remaining
		 * "=" is doubled, then the markers are turned back. For example "a=b+c" becomes "a==b+c"
		 * and "a<=b" stays "a<=b". parse then runs on the result at once.
		 */
		public void setExpression(String s) {
			clear();
			String sRc = "!@#$%^&*()";
			String sLowEqual = "&*()*(*";
			String sGreatEqual = "$^%%#%^";
			String sNoneEqual = ")(*#$%^(*&";
			s = ToolUtilities.replaceAll(s, "==", sRc);
			s = ToolUtilities.replaceAll(s, "<=", sLowEqual);// 小于等于
			s = ToolUtilities.replaceAll(s, ">=", sGreatEqual);// 大于等于
			s = ToolUtilities.replaceAll(s, "!=", sNoneEqual);// 不等于
			s = ToolUtilities.replaceAll(s, "=", "==");
			s = ToolUtilities.replaceAll(s, sRc, "==");
			s = ToolUtilities.replaceAll(s, sLowEqual, "<=");
			s = ToolUtilities.replaceAll(s, sGreatEqual, ">=");
			s = ToolUtilities.replaceAll(s, sNoneEqual, "!=");
			this.expression = s;
			parse();
		}

		public String getExpression() {
			return expression;
		}

		/**
		 * Compiles the expression with a ParserContext that records input names, then inspects the
		 * last compiled token from LJava.getLastToken. For a binary operation, the inputs of its
		 * left side (compiled again on its own) become lefts; for another boolean node, the left
		 * node's name; for an assignment, the assigned name. rights are all inputs of the whole
		 * expression minus lefts, e.g. if "CB1020==CB1021+CB1022" yields a comparison whose left
		 * is CB1020, lefts is {CB1020} and rights {CB1021, CB1022}.
		 */
		private void parse() {
			lefts.clear();
			ParserContext parser = new ParserContext();
			Object exp = org.mvel2.LJava.getLastToken(MVEL.compileExpression(expression, parser));
			if (exp instanceof BooleanNode) {
				if (exp instanceof BinaryOperation) {
					String sLeftExp = ((BinaryOperation) exp).getLeft().toString();
					ParserContext parserLeft = new ParserContext();
					MVEL.compileExpression(sLeftExp, parserLeft);
					lefts.addAll(parserLeft.getInputs().keySet());
				} else {
					lefts.add(((BooleanNode) exp).getLeft().getName());
				}
			} else if (exp instanceof AssignmentNode) {
				lefts.add(((AssignmentNode) exp).getName());
			}
			// inputs is the key set of the parser's own map, so removeAll edits that map; the
			// parser is local and dropped afterwards.
			Collection<String> inputs = parser.getInputs().keySet();// 所有输入的变量
			inputs.removeAll(lefts);
			rights.clear();
			rights.addAll(inputs);// 所有输入的变量中排除被赋值的变量
		}

		public void clear() {
			this.expression = null;
			this.lefts.clear();
			this.rights.clear();
		}

		@Override
		public String toString() {
			return getExpression();
		}

		/**
		 * Debug form showing the expression and both name sets.
		 */
		public String toLogString() {
			return getExpression() + " | Left=" + ToolUtilities.listToLog(lefts, false) + " | Right=" + ToolUtilities.listToLog(rights, false);
		}

	}

	/**
	 * 模板每列固定信息
	 */
	private static class TemplateInfo {
		static final String TYPE_PSM = "PSM";

		static final String TYPE_RELATION = "RELATION";

		static final String TYPE_FOMULA = "FOMULA";

		static final String TYPE_ENTITY_DEFINE = "ENTITY_DEFINE";

		static final String TYPE_TMP_FLOW = "TMP_FLOW";

		static final String TYPE_VERSIONMO = "VERSIONMO";

		/**
		 * toString joins type and revision with this separator and parse splits on it, so a type
		 * or revision containing "-" cannot be read back; two instances are equal when these
		 * joined strings match, with a null field compared as the text "null".
		 */
		private static final String SEP = "-";

		public String type;// 模板类型

		public String revision;// 模板版本信息

		public TemplateInfo() {
		}

		public TemplateInfo(String type, String revision) {
			this.type = type;
			this.revision = revision;
		}

		/**
		 * "PSM-1.0" sets type PSM and revision 1.0; "PSM" or "A-B-C" throws.
		 */
		public void parse(String s) throws Exception {
			String[] ts = s.split(SEP);
			if (ts.length == 2) {
				this.type = ts[0];
				this.revision = ts[1];
			} else {
				throw new Exception(dfcutil.getString("Invalid template info") + ": " + s);
			}
		}

		/**
		 * Lets importers reuse one instance per file; after clear, toString gives "null-null".
		 */
		public void clear() {
			this.type = null;
			this.revision = null;
		}

		/**
		 * Throws unless info has exactly this type and revision; the message shows the expected
		 * value.
		 */
		public void validate(TemplateInfo info) throws Exception {
			if (!equals(info)) {
				throw new Exception(dfcutil.getString("Template revision not match") + ": " + this);
			}
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof TemplateInfo) {
				TemplateInfo t = (TemplateInfo) o;
				return this.toString().equals(t.toString());
			}
			return false;
		}

		@Override
		public String toString() {
			return type + SEP + revision;
		}
	}

	/**
	 * 导入环境变量
	 *
	 * @param envFile
	 *            环境变量的xml文件
	 */
	public static void doImportEnv(File envFile, boolean ignoreVersion) throws java.rmi.RemoteException, Exception {
		// 首先创建服务端环境
		String sEnvName = ToolUtilities.getFileNameWithoutExt(envFile.getName());
		// Imports environment variables from envFile into the environment named after the file
		// without its extension, creating that environment first when the server has none. The
		// file is uploaded by FTP to a folder prepared on the server, the server restores
		// EnvVariable objects from it, and each one is re-parented to the environment's MO and
		// saved. The remote folder is deleted in finally whether or not the import succeeded.
		Env env = dfcutil.getDfcIntf().getEnv(sEnvName);
		if (env == null) {
			dfcutil.getDfcIntf().createEnv(sEnvName, "", ignoreVersion);
			env = dfcutil.getDfcIntf().getEnv(sEnvName);
		}
		if (env == null) {
			throw new Exception("Failed to import env when create : " + sEnvName);
		}

		// 执行业务逻辑
		File localFolder = new File(ToolUtilities.getDirectory(envFile.getAbsolutePath()));
		FTPConfig ftpConf = dfcutil.getDfcIntf().getFtpConf();
		if (!ftpConf.isFTPEnable()) {
			throw new Exception(dfcutil.getString("This function need enable FTP service"));
		}

		String sFtpPath = "data/import_model";
		String sFullRmtPath = dfcutil.getDfcIntf().prepareFtpUploadFolder(sFtpPath);
		JFtpClient jftp = new JFtpClient(new JFtpNetworkInterface(CNClientUtil.getBEHost(), ftpConf.getPort()));
		try {
			if (!jftp.login(ftpConf.getUserName(), ftpConf.getPassword())) {
				jftp.close();
				throw new Exception(dfcutil.getString("Failed to login FTP server.User name or password is incorrect") + "!");
			}
			// FTP type "I" selects binary transfer, so the file bytes are sent unchanged.
			jftp.setType("I");
			jftp.setLocalPath(localFolder.getAbsolutePath());
			// Backslashes in the server path are turned into forward slashes for the FTP directory
			// change.
			jftp.changeDir(ToolUtilities.replaceAll(sFullRmtPath, "\\", "/"));
			// putFile takes the file from the local path set above, which is envFile's own
			// directory.
			if (jftp.putFile(envFile.getName())) {// 上传Ftp成功
				String sRmtFile = sFullRmtPath + "/" + envFile.getName();
				List<ManagedData> lstMOs = dfcutil.getDfcIntf().restoreDatasFromFile(MDUtil.getClassNameForMo(EnvVariable.class), sRmtFile, false);
				for (ManagedData mo : lstMOs) {
					// Restored objects are placed under this environment before they are saved.
					mo.setPDN(env.getEnvMo().getRDN());
					dfcutil.getDfcIntf().saveEnvVar(env.getName(), (EnvVariable) mo, ignoreVersion);
				}
			} else {
				throw new Exception(dfcutil.getString("Failed to upload file to server") + " : " + envFile.getName());
			}
		} finally {
			jftp.close();
			try {
				dfcutil.getDfcIntf().deleteServerFile(sFullRmtPath);
			} catch (java.lang.Throwable err) {
				err.printStackTrace();
			}
		}
	}

	/**
	 * 导出一个包里
	 *
	 * @param mo
	 *            一个NamedMO的MO，可能是文件夹类型也可能是子项类型的
	 * @param sPath
	 *            导出的路径
	 * @param folderClass
	 *            可以包含子项的文件夹类定义
	 */
	public static void doExportNamedMoWithFolder(NamedMO mo, String sPath, Class<?> folderClass) throws java.rmi.RemoteException, Exception {
		// Writes mo and, for folders, its subtree under sPath. A folder becomes a directory named
		// by the hex form of its name, and each NamedMO child is exported into it recursively; a
		// leaf becomes an XML file named by the hex form of its RDN. Children that are not NamedMO
		// are skipped.
		if (mo == null) {
			return;
		}
		// True when folderClass is mo's own class or a subclass of it.
		if (mo.getClass().isAssignableFrom(folderClass)) {// folder
			String subFolder = mo.getName();
			subFolder = ToolUtilities.string2HexCode(subFolder);// 防止文件夹名字中出现特殊字符
			String sNewPath = sPath + "/" + subFolder;

			ToolUtilities.createFolder(sNewPath);
			List<ManagedData> childMos = dfcutil.getDfcIntf().getChildMos(mo.getRDN());
			if (ToolUtilities.isCollectionEmpty(childMos)) {// 递归结束条件
				return;
			}
			for (ManagedData childMo : childMos) {
				if (childMo instanceof NamedMO) {
					doExportNamedMoWithFolder((NamedMO) childMo, sNewPath, folderClass);
				}
			}
		} else {// single file
			String sFileName = sPath + "/" + ToolUtilities.string2HexCode(mo.getRDN()) + ".xml";
			doExportSimpleMo(mo, sFileName);

		}
	}

	/**
	 * 导出mo数据到文件
	 *
	 * @param mo
	 * @param sFilePath
	 * @throws McException
	 * @throws Exception
	 *             尤其重要的是，我们将pdn设置为null
	 */
	public static void doExportSimpleMo(ManagedData mo, String sFilePath) throws McException, Exception {
		// Clears the PDN on the object passed in, so the caller's object loses its parent link;
		// the file carries no parent, and the importer sets one.
		mo.setPDN(null);
		String sEncod = "UTF-8";
		Element ele = BackupUtil.ManagedDataToElment(null, mo, sEncod);
		String sXml = "<?xml version=\"1.0\" encoding=\"" + sEncod + "\"?>";
		sXml += "\n" + ToolUtilities.xmlDom4j2String(ele, sEncod);
		ToolUtilities.createFile(sFilePath, sXml, sEncod);
	}

	/**
	 * 导入xml到数据库,xml文件必须是BackupUtil.ManagedDataToElment()导出的。
	 *
	 * @param emptyMo
	 *            已初始化好，但是一般内容为空
	 * @param sFile
	 * @return
	 * @throws Exception
	 */
	public static ManagedData doImportSimpleMo(MDBase emptyMo, String sFile) throws Exception {
		// Reads a UTF-8 XML file and fills emptyMo from its root element, leaving PDN unset for
		// the caller to assign.
		String sEncod = "UTF-8";
		String file = ToolUtilities.readFile(sFile, sEncod, false).toString();
		Element ele = ToolUtilities.xmlString2Dom4j(file);
		return BackupUtil.ManagedDataFromElmentWithoutPDN(emptyMo, ele, sEncod);
	}

	/**
	 * 导入一个包含FolderMo类型的路径及文件
	 *
	 * @param file
	 *            需要导入的路径或文件
	 * @param sPDN
	 *            上层父节点
	 * @param folderClass
	 *            可以包含子项的文件夹类定义
	 * @param leafClass
	 *            子项类定义
	 * @param ignoreVersion
	 *            忽略版本控制
	 * @throws Exception
	 */
	public static void doImportNamedMoWithFolder(File file, String sPDN, Class<?> folderClass, Class<?> leafClass, boolean ignoreVersion) throws Exception {
		// Mirror of doExportNamedMoWithFolder. A directory becomes a saved folderClass object
		// named by hex-decoding the directory name, and its entries are imported under the saved
		// object's RDN; a file becomes a leafClass object filled by doImportSimpleMo and saved
		// under sPDN. folderClass needs an accessible no-argument constructor for newInstance.
		if (file.isDirectory()) {
			String folderName = file.getName();
			folderName = ToolUtilities.hexCode2String(folderName);
			NamedMO mo = (NamedMO) folderClass.newInstance();
			mo.setPDN(sPDN);
			mo.setName(folderName);
			// The saved object is kept because its RDN becomes the parent of the children.
			mo = dfcutil.getDfcIntf().saveNamedMo(mo, ignoreVersion);
			File[] childFiles = file.listFiles();
			if (ToolUtilities.isObjectEmpty(childFiles)) {// 递归结束条件
				return;
			}
			for (File childFile : childFiles) {
				doImportNamedMoWithFolder(childFile, mo.getRDN(), folderClass, leafClass, ignoreVersion);
			}
		} else if (file.isFile()) {// simple data
			MDBase emptyMo = dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(leafClass));
			ManagedData pjMo = doImportSimpleMo(emptyMo, file.getAbsolutePath());
			pjMo.setPDN(sPDN);
			dfcutil.getDfcIntf().saveNamedMo((NamedMO) pjMo, ignoreVersion);
		}
	}

	/**
	 * Prints the left and right variable sets of a sample formula.
	 */
	public static void main(String[] args) {
		Formula f = new Formula("CB1020=CB1021+CB1022+CB1023");
		System.out.println(f.getLefts());
		System.out.println(f.getRights());
	}

	/**
	 * Zero-pads to at least ten digits, e.g. 12 gives "0000000012"; exportVersion2XML uses it to
	 * name page files such as "D0000000001".
	 */
	public static String getFormatString4Num(int num) {
		DecimalFormat format = new DecimalFormat("0000000000");
		return format.format(num);
	}
		

	/**
	 * 导出版本控制XML
	 *
	 * @param exportFile
	 * @param rdns
	 * @throws Exception
	 */
	public static void exportVersionXML(File exportFile, List<String> rdns) throws Exception {
		// 执行业务逻辑

		FTPConfig ftpConf = dfcutil.getDfcIntf().getFtpConf();
		// Asks the server to dump the given RDNs into a file in its FTP cache, downloads that file
		// by FTP into exportFile's directory, then deletes the server copy in the inner finally
		// whether or not the download worked. The connection is closed in the outer finally.
		// Throws when FTP is disabled, the login fails or the download reports failure.
		if (!ftpConf.isFTPEnable()) {
			throw new Exception(dfcutil.getString("This function need enable FTP service"));
		}

		JFtpClient jftp = new JFtpClient(new JFtpNetworkInterface(CNClientUtil.getBEHost(), ftpConf.getPort()));

		try {
			String fileNameMO = exportFile.getName();
			String sFtpPath = dfcutil.getDfcIntf().dumpRDNsToFtpCach(fileNameMO, rdns, null, true);
			if (!jftp.login(ftpConf.getUserName(), ftpConf.getPassword())) {
				jftp.close();
				throw new Exception(dfcutil.getString("Failed to login FTP server.User name or password is incorrect") + "!");
			}
			jftp.setType("I");
			jftp.setLocalPath(ToolUtilities.getDirectory(exportFile.getAbsolutePath()));
			try {
				// The download lands in exportFile's directory under the file name taken from the
				// server path.
				String sDir = ToolUtilities.getDirectory(sFtpPath);
				String sFile = ToolUtilities.getPureFileName(sFtpPath);

				jftp.changeDir(ToolUtilities.replaceAll(sDir, "\\", "/"));
				boolean blOK = jftp.getFile(sFile);
				if (!blOK) {
					throw new Exception(dfcutil.getString("Failed to export") + " : " + exportFile.getAbsolutePath());
				} else {
					String msg = "Export file " + sFtpPath + " " + (blOK ? "OK" : "Failed");
					System.out.println(msg);
				}
			} finally {
				try {
					dfcutil.getDfcIntf().deleteServerFile(sFtpPath);
				} catch (Exception err) {
				}
			}
		} finally {
			jftp.close();
		}
	}

	/**
	 * 导入版本控制XML
	 *
	 * @param versionFile
	 * @throws Exception
	 */
	public static List<String> importVersionXML(File versionFile) throws Exception {

		// 执行业务逻辑
		File localFolder = new File(ToolUtilities.getDirectory(versionFile.getAbsolutePath()));
		// Uploads versionFile by FTP to a prepared server folder and returns the RDN list the
		// server restores from it as "VersionDataMO" data; the remote folder is removed
		// afterwards, and errors from that removal are ignored.
		FTPConfig ftpConf = dfcutil.getDfcIntf().getFtpConf();
		if (!ftpConf.isFTPEnable()) {
			throw new Exception(dfcutil.getString("This function need enable FTP service"));
		}

		String sFtpPath = "data/import_model";
		String sFullRmtPath = dfcutil.getDfcIntf().prepareFtpUploadFolder(sFtpPath);
		JFtpClient jftp = new JFtpClient(new JFtpNetworkInterface(CNClientUtil.getBEHost(), ftpConf.getPort()));
		try {
			if (!jftp.login(ftpConf.getUserName(), ftpConf.getPassword())) {
				jftp.close();
				throw new Exception(dfcutil.getString("Failed to login FTP server.User name or password is incorrect") + "!");
			}
			jftp.setType("I");
			jftp.setLocalPath(localFolder.getAbsolutePath());
			jftp.changeDir(ToolUtilities.replaceAll(sFullRmtPath, "\\", "/"));
			if (jftp.putFile(versionFile.getName())) {// 上传Ftp成功
				String sRmtFile = sFullRmtPath + "/" + versionFile.getName();
				return dfcutil.getDfcIntf().restoreRDNDatasFromFile("VersionDataMO", sRmtFile, false);
			} else {
				throw new Exception(dfcutil.getString("Failed to upload file to server") + " : " + versionFile.getName());
			}
		} finally {
			jftp.close();
			try {
				dfcutil.getDfcIntf().deleteServerFile(sFullRmtPath);
			} catch (java.lang.Throwable err) {
			}
		}
	}

	/**
	 * 导出版本控制
	 *
	 * @param proCtrl
	 * @param exportFolder
	 * @throws Exception
	 */
	public static void exportVersion2XML(ProgressControllerFEIntf proCtrl, File exportFolder) throws Exception {
		// Exports all VersionDataMO RDNs in ID order, 256 per page, one file per page in
		// exportFolder named "D" plus a ten-digit sequence number. The progress maximum is the
		// page count rounded up: 600 RDNs give 600/256 = 2 with remainder 88, so 3 steps. A
		// failure on any page stops the whole export and is rethrown after the stop signal.
		MultipleException exp = new MultipleException(dfcutil.getString("Export VersionMO Error"));
		OrderByPair orderBy = new OrderByPair("ID", 0);
		boolean cancel = false;
		int progress = 0;
		int start = 0;
		int count = 256;
		int max = 0;
		int totalNum = 0;
		int fileNum = 0;
		try {
			MultiPageResult<String> res = null;
			totalNum = dfcutil.getDfcIntf().countMO("VersionDataMO", null);
			boolean zero = false;
			max = totalNum / count;
			if((totalNum % count) != 0) {
				max+=1;
			}
			if (max == 0) {
				zero = true;
				max = 1;
			}
			proCtrl.setMaximum(max);
			res = null;
			do {
				// fileNum counts pages, so an empty page still uses up a number.
				fileNum += 1;
				String file = "D" + getFormatString4Num(fileNum);
				String sNewPath = exportFolder + File.separator + file;
				File fileNewPath = new File(sNewPath);
				res = dfcutil.getDfcIntf().getMoRDNsByClass("VersionDataMO", null, orderBy, start, count);
				List<String> dataList = res.getListData();
				if(dataList != null && !dataList.isEmpty()) {
					// Cancel is checked only on pages that have data.
					if (proCtrl.isCanceled() || proCtrl.isTerminated()) {
						cancel = true;
						break;
					}
					exportVersionXML(fileNewPath, dataList);
					progress++;
					proCtrl.sendProcess(progress, dfcutil.getString("exporting") + file, true);
				}
				if (cancel) {
					break;
				}
				start += count;
			} while (start < res.getTotalCount());
			if (zero) {
				proCtrl.sendProcess(max, "", true);
			}
		} catch (Exception e) {
			exp.addException(e);
		}
		proCtrl.sendStopProcess();
		if (exp.hasChildException()) {
			throw exp;
		}
	}

	/**
	 * 导入版本XML
	 *
	 * @param proCtrl
	 * @param dirFiles
	 * @throws Exception
	 */
	public static void importVersionFrmXML(ProgressControllerFEIntf proCtrl, Collection<File> dirFiles) throws Exception {
		// Imports each file with importVersionXML; a failing file is recorded and the loop goes
		// on. Cancel is checked after each file's import, so the file in progress is always
		// finished first.
		MultipleException exp = new MultipleException(dfcutil.getString("Import VersionMO Error"));
		int max = dirFiles.size();
		int progress = 0;
		boolean zero = false;
		for (File dir : dirFiles) {
			try {
				try {
					importVersionXML(dir);
				} catch(Exception e) {
					exp.addException(e);
				}
				ProgressCtrlUtil.setMaximum(proCtrl, max);
				if (proCtrl.isCanceled() || proCtrl.isTerminated()) {
					break;
				}
				progress++;
				proCtrl.sendProcess(progress, dfcutil.getString("importing") + dir.getName(), true);
				if (zero) {
					proCtrl.sendProcess(max, "", true);
				}
			} catch(Exception e) {
				System.err.println(dir.getAbsolutePath() + " import error");
				exp.addException(e);
			}
		}
		ProgressCtrlUtil.sendStopProcess(proCtrl);
		if (exp.hasChildException()) {
			throw exp;
		}
	}

	/**
	 * Works like importPSMFrmExcel, but for a fixed pimModel under a subject: each row becomes a
	 * new object of pimModel whose parent is the subject, and is sent with importSvPSMFrmOutside
	 * for sUser. The class name in row 1 must be non-blank, but the model used is pimModel. A
	 * readData failure is not caught per row, so it ends the current file through the outer catch.
	 * A finish signal is sent after each file.
	 */
	public static void importSvPSMFrmExcel(ProgressControllerFEIntf proCtrl, SVSubject subject, Model pimModel, Collection<File> excelFiles, String sUser) throws Exception {
		Workbook w = null;
		Sheet sheet = null;
		TemplateInfo info = new TemplateInfo();
		Map<String, Object> modelInfo = new TreeMap<String, Object>();
		List<String> headers = new ArrayList<String>();
		MDBase data = null;
		MultipleException exp = new MultipleException(dfcutil.getString("Import PSM Error"));
		List<Attribute> attrs = null;
		Collection<Attribute> attachAttrs = new HashSet<Attribute>();
		File attachDir = null;
		boolean cancel = false;
		for (File excelFile : excelFiles) {
			int row = 0;
			int progress = 0;
			int max = 0;
			try {
				w = Workbook.getWorkbook(excelFile);
				sheet = w.getSheet(0);
				row = readTemplateInfo(sheet, info, row);
				psmInfo.validate(info);
				row = readModelInfo(sheet, modelInfo, row);
				row = readHeader(sheet, headers, row);
				max = sheet.getRows() - row;
				boolean zero = false;
				if (max == 0) {
					zero = true;
					max = 1;
				}
				ProgressCtrlUtil.setMaximum(proCtrl, max);

				attrs = dfcutil.getDfcIntf().getModelAttrList(pimModel.getRDN());
				filterAttrs(attrs, attachAttrs);// 获取其内部的附件属性值
				if (!attachAttrs.isEmpty()) {
					attachDir = new File(excelFile.getParentFile(), getAttachDirName(pimModel));
					if (!attachDir.exists()) {
						attachDir = null;
					}
				}

				int len = sheet.getRows() - row;
				for (int i = 0; i < len; i++) {
					if (ProgressCtrlUtil.isCancel(proCtrl) || ProgressCtrlUtil.isTerminated(proCtrl)) {
						cancel = true;
						break;
					}
					data = dfcutil.getDfcIntf().newMoByModel(pimModel);
					data.setPDN(subject.getRDN());
					row = readData(sheet, data, row, headers);
					if (attachDir != null) {
						readAttachments(attachDir, data, row, attachAttrs, exp);
					}
					try {
						dfcutil.getDfcIntf().importSvPSMFrmOutside(data, sUser);
					} catch (Exception e) {
						dfcutil.printlnConsoleError(ToolUtilities.getExceptionMessage(e, true));
						exp.addException(e);
					}
					progress++;
					ProgressCtrlUtil.sendProcess(proCtrl, progress, dfcutil.getString("importing") + getNameText(data), true);
				}
				if (zero) {
					ProgressCtrlUtil.sendProcess(proCtrl, max, "", true);
				}
			} catch (Exception e) {
				
				dfcutil.printlnConsoleError(ToolUtilities.getExceptionMessage(e, true));
				exp.addException(e);
			} finally {
				close(w);
				w = null;
				sheet = null;
				data = null;
				headers.clear();
				modelInfo.clear();
				info.clear();
				attachAttrs.clear();
				attrs = null;
				attachDir = null;
				ProgressCtrlUtil.sendFinishProcess(proCtrl);
			}
			if (cancel) {
				break;
			}
		}
		ProgressCtrlUtil.sendStopProcess(proCtrl);
		if (exp.hasChildException()) {
			throw exp;
		}
	}

	/**
	 * Base name shared by a periodic's queue XML file ("Queue_<desc>.xml") and the folder that
	 * holds its ".queue" list files.
	 */
	public static String getQueueFileName(DCoreRoot flowRoot) {
		return "Queue_" + flowRoot.getPeriodicDesc();
	}

	/**
	 * Imports each queue XML file in order, giving file i the progress slice i*100/n to
	 * (i+1)*100/n; with 3 files the slices are 0-33, 33-66 and 66-100. A cancel returns before the
	 * next file, and an error from one file propagates and stops the rest.
	 */
	public static void importDCoreQueues(ProgressControllerFEIntf proCtrl, List<File> xmlFiles, boolean ignoreVersion) throws Exception {
		int iCnt = xmlFiles.size();
		for (int i = 0; i < iCnt; i++) {
			if (ProgressCtrlUtil.isCancel(proCtrl)) {
				return;
			}
			File file = xmlFiles.get(i);
			ProgressCtrlUtil.sendProcess(proCtrl, i * 100 / iCnt, dfcutil.getString("Import queue from file") + " : " + file.getName(), true);
			importOneQueue(new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, proCtrl), file, ignoreVersion);
		}
	}

	public static void importOneQueue(ProgressControllerFEIntf proCtrl, File file, boolean ignoreVersion) throws Exception {
		// Reads a queue XML written by exportDCoreQueues: the root's periodic attribute (with -1
		// as the fallback) selects the system flow, and each child element is imported as a queue
		// or group directly under that flow. List files are looked up in the folder named after
		// this file without its extension, e.g. "Queue_X.xml" uses "Queue_X/".
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);

		int iPreriod = ToolUtilities.getInteger(eleRoot.attributeValue("periodic"), -1);
		DCoreRoot flowRoot = dfcutil.getDfcIntf().getSystemFixedFlow(DCorePeriodic.getPeriodicByInt(iPreriod));

		List<Element> lstChild = eleRoot.elements();
		if (ToolUtilities.isObjectEmpty(lstChild)) {
			return;
		}
		File queueListFolder = new File(file.getParentFile().getAbsolutePath() + "/" + ToolUtilities.getFileNameWithoutExt(file.getName()) + "/");

		int iCnt = lstChild.size();
		for (int i = 0; i < lstChild.size(); i++) {
			Element eleChild = lstChild.get(i);
			importOneQueueOrGroup(new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, proCtrl), flowRoot, flowRoot.getRDN(), eleChild, queueListFolder, ignoreVersion);
		}
	}

	/**
	 * Writes the periodic's queue and group tree to "<getQueueFileName>.xml" in selFolder, then
	 * one list file per queue into the "<getQueueFileName>" subfolder, each with its share of the
	 * progress range. When the flow has no queues, only the XML file is written.
	 */
	public static void exportDCoreQueues(ProgressControllerFEIntf progCtrl, DCorePeriodic periodic, File selFolder) throws java.rmi.RemoteException, Exception {
		String sEncode = "UTF-8";
		DCoreRoot flowRoot = dfcutil.getDfcIntf().getSystemFixedFlow(periodic);
		Element rootEle = DocumentFactory.getInstance().createElement("root");
		rootEle.addAttribute("periodic", periodic.getPeriodic() + "");
		rootEle.addAttribute("name", flowRoot.getName());
		exportDCoreQueues(flowRoot, rootEle);

		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		ToolUtilities.createFile(selFolder.getAbsolutePath() + "/" + getQueueFileName(flowRoot) + ".xml", sXml, sEncode);

		List<DCoreQueue> lstQueues = dfcutil.getDfcIntf().getAllChildQueue(flowRoot.getRDN());
		if (ToolUtilities.isObjectEmpty(lstQueues)) {
			return;
		}

		int iCnt = lstQueues.size();
		for (int i = 0; i < lstQueues.size(); i++) {
			DCoreQueue queue = lstQueues.get(i);
			ProgressCtrlUtil.sendProcess(progCtrl, i * 100 / iCnt, dfcutil.getString("Export queue list") + " : " + queue.getName(), true);
			ChildProgress childProg = new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, progCtrl);
			exportQueueList(childProg, queue, new File(selFolder.getAbsolutePath() + "/" + getQueueFileName(flowRoot) + "/"));
		}
	}

	/**
	 * Adds pMo's child groups, then its child queues, to rootEle and recurses into each group, so
	 * the XML nests like the tree and groups come before queues at each level. A queue element
	 * carries max_size, status, unique_id (its ID, which also names its list file) and a
	 * queue_name child; a group element carries unique_id and its name as text.
	 */
	protected static void exportDCoreQueues(ManagedData pMo, Element rootEle) throws Exception {
		List<Object> lst = new ArrayList<Object>();
		List<DCQueueGroup> lstChildGroup = dfcutil.getDfcIntf().getChildQGroup(pMo.getRDN());
		if (!ToolUtilities.isObjectEmpty(lstChildGroup)) {
			lst.addAll(lstChildGroup);
		}
		List<DCoreQueue> lstChildQueue = dfcutil.getDfcIntf().getChildQueueOfParent(pMo);
		if (!ToolUtilities.isObjectEmpty(lstChildQueue)) {
			lst.addAll(lstChildQueue);
		}

		DocumentFactory doc = DocumentFactory.getInstance();
		for (Object obj : lst) {
			if (obj instanceof DCoreQueue) {
				DCoreQueue queue = (DCoreQueue) obj;
				Element ele = doc.createElement("queue");
				ele.addAttribute("max_size", "" + queue.getMaxRunSize());
				ele.addAttribute("status", "" + queue.getStatus());
				ele.addAttribute("unique_id", queue.getID() + "");

				Element eleName = doc.createElement("queue_name");
				eleName.setText(queue.getQueueName());
				ele.add(eleName);

				rootEle.add(ele);
			} else if (obj instanceof DCQueueGroup) {
				DCQueueGroup group = (DCQueueGroup) obj;
				Element ele = doc.createElement("queue_group");
				ele.addAttribute("unique_id", group.getID() + "");
				ele.setText(group.getName());
				rootEle.add(ele);

				exportDCoreQueues(group, ele);
			}
		}
	}

	/**
	 * Recreates one queue or group from its XML element under pdn. A queue is built from its name,
	 * status and max_size (each with 0 as the fallback), saved with importQueue, then filled from
	 * "<unique_id>.queue" in queueListFolder, the name exportQueueList gave it. A group is saved
	 * under its trimmed text, then its child elements are imported under the saved group's RDN,
	 * each with an equal share of the progress. Elements with other names are ignored.
	 */
	protected static void importOneQueueOrGroup(ProgressControllerFEIntf proCtrl, DCoreRoot flowRoot, String pdn, Element eleQueueOrGroup, File queueListFolder, boolean ignoreVersion)
			throws Exception {
		if (eleQueueOrGroup.getName().equals("queue")) {
			DCoreQueue newQueue = new DCoreQueue();
			Element eleName = eleQueueOrGroup.element("queue_name");
			eleName.getText();
			newQueue.setQueueName(eleName.getText());
			newQueue.setStatus(ToolUtilities.getInteger(eleQueueOrGroup.attributeValue("status"), 0));
			newQueue.setMaxRunSize(ToolUtilities.getInteger(eleQueueOrGroup.attributeValue("max_size"), 0));
			newQueue = dfcutil.getDfcIntf().importQueue(flowRoot, pdn, newQueue, ignoreVersion);

			String sFileID = eleQueueOrGroup.attributeValue("unique_id");
			importOneQueueList(proCtrl, flowRoot, newQueue, new File(queueListFolder.getAbsolutePath() + "/" + sFileID + ".queue"), ignoreVersion);
		} else if (eleQueueOrGroup.getName().equals("queue_group")) {
			DCQueueGroup group = new DCQueueGroup();
			group.setName(eleQueueOrGroup.getText().trim());
			group = dfcutil.getDfcIntf().importQueueGroup(pdn, group, ignoreVersion);

			List<Element> lstChild = eleQueueOrGroup.elements();
			if (ToolUtilities.isObjectEmpty(lstChild)) {
				return;
			}

			int iCnt = lstChild.size();
			for (int i = 0; i < iCnt; i++) {
				Element eleChild = lstChild.get(i);
				importOneQueueOrGroup(new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, proCtrl), flowRoot, group.getRDN(), eleChild, queueListFolder, ignoreVersion);
			}
		}
	}

	/**
	 * Adds each trimmed line of a UTF-8 list file as a node of queue in flowRoot; a missing or
	 * empty file adds nothing. The progress maximum is the line count, and a finish signal is sent
	 * in finally in every case, early returns included.
	 */
	public static void importOneQueueList(ProgressControllerFEIntf proCtrl, DCoreRoot flowRoot, DCoreQueue queue, File file, boolean ignoreVersion) throws Exception {
		try {
			if (!file.exists()) {
				return;
			}
			ProgressCtrlUtil.sendProcess(proCtrl, 1, "Begin import file : " + file.getAbsolutePath(), true);
			List<String> allLines = ToolUtilities.readFileLines(file.getAbsolutePath(), "UTF-8");
			if (ToolUtilities.isObjectEmpty(allLines)) {
				return;
			}
			int iCnt = allLines.size();
			ProgressCtrlUtil.setMaximum(proCtrl, iCnt);
			for (int i = 0; i < iCnt; i++) {
				int iPer = i * 100 / iCnt;
				String sLine = allLines.get(i);

				ProgressCtrlUtil.sendProcess(proCtrl, i, dfcutil.getString("Import nodes to queue") + " : " + queue.getQueueName() + " ( " + i + " / " + iCnt + ")", true);
				dfcutil.getDfcIntf().importQueueList(flowRoot.getRDN(), queue == null ? null : queue.getRDN(), sLine.trim(), ignoreVersion);
			}
		} finally {
			ProgressCtrlUtil.sendFinishProcess(proCtrl);
		}
	}

	/**
	 * Collects the names of all nodes in queue by paging the system view 50 at a time, filtered to
	 * the queue's RDN, until a page has no data, and joins the names one per line. Progress covers
	 * 0 to 90 while paging, e.g. at start 100 of 200 nodes it reports 45, then 90 and 100 around
	 * the write. An empty result writes no file; otherwise the file is "<queue ID>.queue" in
	 * selFolder, the name importOneQueueOrGroup looks for.
	 */
	public static void exportQueueList(ProgressControllerFEIntf progCtrl, DCoreQueue queue, File selFolder) throws Exception {
		DCoreRoot flowRoot = dfcutil.getDfcIntf().getFlowByQueueOrGroup(queue.getRDN());
		DCoreAdvFilter filter = new DCoreAdvFilter(false, queue.getRDN());
		int iStartPos = 0;
		int iCount = 0;
		int iPageSize = 50;
		MultiPageResult rs = null;
		String sBuffer = "";

		while (true) {
			rs = dfcutil.getDfcIntf().queryViewCoreData(dfcutil.getDfcIntf().getSystemView(), flowRoot, flowRoot.getOpTimeMill(), 1, null, filter, null,
					iStartPos, iPageSize);
			iCount = rs.getTotalCount();
			if (rs == null || !rs.hasData()) {
				break;
			}
			ProgressCtrlUtil.sendProcess(progCtrl, iStartPos * 90 / iCount, dfcutil.getString("Export queue list") + " : " + queue.getName() + "(" + iStartPos + " / " + iCount + ")", true);
			for (Object obj : rs.getListData()) {
				if (!(obj instanceof DCoreCacheNode)) {
					continue;
				}
				DCoreCacheNode coreNode = (DCoreCacheNode) obj;
				sBuffer += coreNode.getName() + "\n";
			}
			iStartPos += iPageSize;
		}
		if (ToolUtilities.isStringEmpty(sBuffer)) {
			return;
		}
		File fil = new File(selFolder.getAbsolutePath() + "/" + queue.getID() + ".queue");
		ProgressCtrlUtil.sendProcess(progCtrl, 90, "Begin write to file  : " + fil.getAbsolutePath(), true);
		ToolUtilities.createFile(fil.getAbsolutePath(), sBuffer, "UTF-8");
		ProgressCtrlUtil.sendProcess(progCtrl, 100, "End write to file  : " + fil.getAbsolutePath(), true);
	}

}
