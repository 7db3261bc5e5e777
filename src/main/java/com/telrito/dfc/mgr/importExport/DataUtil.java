/*
 * Moves flow-platform configuration and data between the server, reached through dfcIntf, and
 * exchange files. It uses jxl spreadsheets for job relations, formulas, temp flows, entity
 * definitions, PSM instances and DFP links; dom4j XML for folder trees, queues and UDFs; JSON for
 * priorities and resources; and zip bundles that combine several of these. Each spreadsheet opens
 * with a TYPE-REVISION template cell, which is parsed into TemplateInfo and validated before any
 * data row is read. The read and write helpers take the current row index and return the next one,
 * so callers thread a single cursor down the sheet. Most imports keep going past a bad row, gather
 * messages in a MultipleException and throw it once all input is processed, while
 * ProgressCtrlUtil.assertCancel lets the user abort between items and ChildProgress slices split
 * the caller's progress bar per file, sheet, flow or phase.
 */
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
import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.common.util.SrvRes;
import com.telrito.dfc.mgr.DFlowPattern.DfpLinkExt;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.dfc.mda.PIMBase;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.dfc.mgr.BriefAttachObject;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.ModelExt;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.inf.usertype.ByteArray;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import jxl.Cell;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.biff.RowsExceededException;
import com.telrito.dfc.mgr.env.Env;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MOFMOAttribute;
import jxl.write.Label;
import modeldef.com.telrito.env.EnvMO;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.mvel2.ast.AssignmentNode;
import org.mvel2.ast.BinaryOperation;
import org.mvel2.ast.BooleanNode;
import com.telrito.model.exception.McException;
import com.telrito.model.mgr.BackupUtil;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import java.io.IOException;
import java.text.DecimalFormat;
import modeldef.com.telrito.dfc.NamedMO;
import modeldef.com.telrito.dfc.datacore.DCQueueGroup;
import modeldef.com.telrito.dfc.datacore.DCoreQueue;
import modeldef.com.telrito.dfc.mda.UdfLibrary;
import modeldef.com.telrito.dfc.mda.UdfMo;
import modeldef.com.telrito.env.EnvVariable;
import modeldef.com.telrito.env.SysEnvVariable;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import com.telrito.dfc.mgr.DCoreAdvFilter;
import com.telrito.dfc.mgr.DCoreCacheNode;
import modeldef.com.telrito.dfc.EFlow.EFlowFolder;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.datacore.FlowFolder;
import modeldef.com.telrito.dfc.datacore.StreamFlowFolder;
import modeldef.com.telrito.dfc.mda.PIMFolder;
import com.telrito.common.util.EncryptUtil;
import com.telrito.common.util.ZipUtils;
import com.project.gui.common.DBDataSourceIntf;
import modeldef.com.telrito.dfc.System.IconMo;
import modeldef.com.telrito.dfc.datacore.FixFlowFolder;
import modeldef.com.telrito.dfc.physical.SshAgentMO;
import net.sf.json.JSONArray;
import net.sf.json.JSONObject;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.javaDev.JavaCode;
import com.telrito.dfc.mgr.javaDev.JavaProjectMgr;
import java.io.UnsupportedEncodingException;
import modeldef.com.telrito.dfc.javaDev.JPluginMo;
import modeldef.com.telrito.dfc.javaDev.JarFileMo;
import modeldef.com.telrito.dfc.javaDev.JavaFolderMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;
import modeldef.com.telrito.dfc.javaDev.ResourceFileMo;
import com.telrito.common.util.DNParser;
import com.telrito.dfc.mgr.DFlowPattern.DFPCache;
import com.telrito.dfc.mgr.DFlowPattern.DfpKey;
import com.telrito.dfc.mgr.DFlowPattern.DfpLink;
import com.telrito.dfc.mgr.DFlowPattern.MOKey;
import com.telrito.dfc.mgr.DFlowPattern.PSMKey;
import com.telrito.dfc.mgr.DFlowPattern.PsmRefKey;
import modeldef.com.telrito.dfc.datacore.ScheduleTaskMo;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PSMRef;
import com.telrito.dfc.mgr.EFlow.EFlowMgr;
import modeldef.com.telrito.dfc.DFlowPattern.DfpFolder;
import modeldef.com.telrito.dfc.EFlow.EFlowNodeMo;
import modeldef.com.telrito.dfc.EFlow.EFlowQueue;
import modeldef.com.telrito.dfc.FolderMo;
import modeldef.com.telrito.dfc.component.CmpFolder;
import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.FBomFolder;
import modeldef.com.telrito.dfc.mda.ResourceMo;
/**
 * DCore relations import/export/template util
 */
public class DataUtil {
	// relations related
	public static final String	CLASS_NAME					= "CLASS_NAME";
	/**
	 * CLASS_NAME, JOB_NAME and PERIODIC are the keys under which readFormulaInfo stores a formula
	 * sheet's class-name set, job name and periodic number. parseRelations reads the last two back
	 * as a String and an Integer.
	 */
	public static final String	JOB_NAME					= "JOB_NAME";
	public static final String	PERIODIC					= "PERIODIC";

	/**
	 * Separator for the class-name cell of a formula sheet. readFormulaInfo splits on it, so "B,A"
	 * becomes the sorted set {A, B}.
	 */
	public static final String	PIM_SEP						= ",";
	public static final String	EXCEL_SUFFIX				= "xls";
	public static final String	XML_FILE_SUFFIX				= "xml";
	/**
	 * Built from XML_FILE_SUFFIX, so it always reads ".xml".
	 */
	public static final String	XML_SUFFIX					= "." + XML_FILE_SUFFIX;
	public static final String	ZIP_SUFFIX					= ".zip";
	/**
	 * The same "0" and "1" strings that writeData writes for file-saved attributes and readAttach
	 * compares against; "1" means a side file named attribute+row+".xml" exists.
	 */
	public static final String	ATTR_NO_FILE				= "0";
	public static final String	ATTR_HAS_FILE				= "1";
	/**
	 * Matches the "_attach" ending that getAttachDirName appends to the PSM suffix, e.g. "PSM
	 * (Order)_attach".
	 */
	public static final String	ATTACH_SUFFIX				= "_attach";

	/**
	 * The three PSM revisions validatePsmTmpInfo accepts on import. Export always writes 3.0
	 * through getPsmTmpInfo, and the revision found in a file decides which attributes
	 * isFileSavedAttr moves into side files.
	 */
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
	/**
	 * Expected first cell of an entity-definition sheet; importEntityDefine rejects any other type
	 * or revision.
	 */
	public static final TemplateInfo	entityDefInfo		= new TemplateInfo("ENTITY_DEFINE", "1.0");
	/**
	 * TMP_FLOW : full path | tmpFlow name | op time | poolSize | ignore relation, followed by relations
	 */
	public static final TemplateInfo	tmpFlowInfo			= new TemplateInfo("TMP_FLOW", "1.0");

	public static final TemplateInfo	versionMOInfo		= new TemplateInfo("VERSIONMO", "1.0");
	/**
	 * First cell of every DFP relation sheet, written by exportSingleDFP and checked by
	 * importDfpRelation.
	 */
	public static final TemplateInfo	dfpInfo				= new TemplateInfo("DFP", "1.0");

	/**
	 * Format codes for writeRow: 1 is blue bold, 2 red bold, 3 bold italic on yellow, 4 green
	 * bold, and anything else plain. Several callers pass the literal numbers, so these values
	 * must not change.
	 */
	private static final int			FORMAT_NONE			= 0;
	private static final int			FORMAT_TEMPLATE_INFO = 1;
	private static final int			FORMAT_MODEL_INFO	= 2;
	private static final int			FORMAT_ATTR			= 3;
	private static final int			FORMAT_HEADER		= 4;

	/**
	 * A single shared formatter both writes and parses temp-flow op times as year-month-day
	 * hour:minute:second. A file produced by exportTmpFlow therefore reads back through
	 * readTmpFlow with second precision.
	 */
	private static final DateFormat		opTimeDf			= new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	////////////////////////////////////////
	//	PIM IMPORT/EXPORT INFO
	////////////////////////////////////////
	public static final String	XML_PIM_FOLDER				= "folder";
	/**
	 * XML element names for PIM folder trees; exportOnePIMFolder and importOnePIMFolder use the
	 * same "folder" and "pim" literals directly.
	 */
	public static final String	XML_PIM_MODEL				= "pim";

	////////////////////////////////////////
	//	FLOW IMPORT/EXPORT INFO
	////////////////////////////////////////
	public static final String	XML_FLOW_FOLDER				= "folder";
	/**
	 * Element names of the flow folder files; the folder exporters and importers write and test
	 * the same "folder" and "flow" literals.
	 */
	public static final String	XML_FLOW					= "flow";

	/////////////////////////////////////////////
	// core flow import/export
	/////////////////////////////////////////////
	public static final String	PWD_SEC_PREFIX				= "#ENCRYPT_PASSWORD#:";
	/**
	 * PWD_SEC_PREFIX marks an encoded password: encryptPasswordText skips values that already
	 * carry it and decipherPasswordText decodes only those that do, which makes both calls
	 * repeatable. The _flow_* names are the fixed entries of a whole-flow zip, and exportWholeFlow
	 * and importWholeFlow spell out the same literals, so both sides must change together.
	 */
	public static final String	_flow_def_file				= "flow.xml";
	public static final String	_flow_rel_file				= "flow_rel.xls";
	public static final String	_flow_queue_folder			= "queue_conf";
	public static final String	_flow_priority_file     	= "priority.json";
	public static final String	_flow_status_file			= "core_status.xml";

	/**
	 * File and folder names of an exported Java project: the project dump, the dependency list,
	 * the source tree and the jar folder, all read back by importOneJavaProject.
	 */
	public static final String	JAVA_PROJECT_FILE			= "Project.telrito";
	public static final String	JAVA_PROJECT_DEPEND			= "ProjectDepend.telrito";
	public static final String	JAVA_SRC_FOLDER				= "src";
	public static final String	JAVA_LIB_FOLDER				= "lib";
	/**
	 * Name of the plugin dump that exportAllPlugin writes into each plugin folder; importPlugin
	 * skips that file and treats the rest as jar candidates.
	 */
	public static final String	PLUGIN_FILE_NAME			= "PluginManagedData.telrito";

	/////////////////////////////////////////////
	// DFP flow INFO
	/////////////////////////////////////////////
	public static final String	_dfp_file					= "dfp.xml";
	/**
	 * Contents of each DFP export folder: the DFP dump, its relation workbook, and the pim and psm
	 * folders filled when node data is exported.
	 */
	public static final String	_dfp_rel_file				= "dfp_rel.xls";

	public static final String	_dfp_pim_folder				= "pim";
	public static final String	_dfp_psm_folder				= "psm";

	// version mo
	public static final String	XML_MO_FOLDER				= "folder";
	/**
	 * The "folder" and "mo" element names written by exportOneMoFolder and tested by the
	 * component, DFP and FBom folder importers.
	 */
	public static final String	XML_MO						= "mo";

	/**
	 * Value pair of GUID and job name with equality on both fields, so a HashSet of KeyItem drops
	 * repeated relation targets.
	 */
	public static class KeyItem {
		public String guid;
		public String job;

		public KeyItem(String guid, String job) {
			this.guid = guid;
			this.job = job;
		}

		@Override
		public int hashCode() {
			// Either field may be null and then adds nothing, so a key with both fields null
			// hashes to 0; the weights 7 and 14 only mix the two hashes.
			int v = 0;
			if (guid != null)
				v += guid.hashCode() * 7;
			if (job != null)
				v += job.hashCode() * 14;
			return v;
		}

		@Override
		public boolean equals(Object o) {
			// Utils.checkEquals compares each field in turn, which keeps equals consistent with
			// hashCode for keys read from different rows.
			if (o instanceof KeyItem) {
				KeyItem k = (KeyItem) o;
				return Utils.checkEquals(k.guid, guid) && Utils.checkEquals(k.job, job);
			}
			return false;
		}

		@Override
		public String toString() {
			// Renders as guid-job, e.g. "g1-load".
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
		// Writes an empty relation sheet: row 0 holds "RELATION-2.0" and row 1 the five column
		// headings readRelation expects, so users fill data from row 2 on.
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		try {
			w = Workbook.createWorkbook(excelFile);
			sheet = w.createSheet("Relations", 0);
			int row = 0;
			row = writeTemplateInfo(sheet, relationInfo, row);
			row = writeRelationHeader(sheet, row);
		} finally {
			// The workbook is written and closed even when a step above throws, so a failed call
			// can still leave a partial file behind.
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
			// Fetches every relation of the flow from the server, then writes them into sheets
			// named Relations_0, Relations_1 and so on, each opening with the flow header and the
			// column headings.
			w = Workbook.createWorkbook(dstFile);
			int progress = 0, row = 0;
			// The server fetch reports into the first 40 percent of the bar and the row writing
			// into the remaining 60.
			ChildProgress prog1 = new ChildProgress(0, 40, proCtrl);
			ChildProgress prog2 = new ChildProgress(40, 100, proCtrl);

			// get all links
			SrvProgressIntf<List<PsmJobLink>> srvProg = intf.getAllDcoreRelation(flow);
			// Blocks while polling the server task. A null result is treated as an empty list, so
			// a header-only sheet is still produced.
			List<PsmJobLink> allLinks = ProgressCtrlUtil.startPollingServerProgress(srvProg, prog1);
			if (allLinks == null)
				allLinks = new ArrayList<PsmJobLink>();

			int len = allLinks.size();
			int iPageNo = 0;
			// Starting at -1 gives one extra pass that creates the first sheet and its headers
			// before any link, so even a flow without relations yields a readable file.
			for (int i = -1; i < len; i++) {
				ProgressCtrlUtil.assertCancel(proCtrl);
				if (sheet == null) {
					sheet = w.createSheet("Relations_" + iPageNo, iPageNo++);
					row = 0;
					// Row 0 carries template info, flow name and flow type; importDCoreRelation
					// reads cells B1 and C1 to find the flow again.
					row = writeRow(
							sheet,
							new String[] { relationInfo.toString(), flow.getName(), flow.getFlowType() },
							row, FORMAT_TEMPLATE_INFO);
					row = writeRelationHeader(sheet, row);
				}

				if (i >= 0) {
					PsmJobLink link = allLinks.get(i);
					row = writeRelation(sheet, link, flow.getPeriodic(), row);

					// Every 30000 links the sheet is dropped so the next pass opens a new one.
					// Links 1 to 30000 land in Relations_0, and link 30001 starts Relations_1
					// under fresh headers.
					if ((i + 1) % 30000 == 0)
						sheet = null;
					// The percentage uses the count before this link, so four links report 0, 25,
					// 50 and 75.
					int iPos = (progress * 100 / len);
					progress++;
					ProgressCtrlUtil.sendProcess(prog2, iPos, flow.getName() + " : " + getNameText(link), true);
				}
			}
			// With no links there is no row progress, so the bar is stopped here; the finally
			// block stops it again in every case.
			if (len == 0)
				ProgressCtrlUtil.sendStopProcess(proCtrl);
			allLinks.clear();
		} finally {
			// jxl only puts the cells into the file on write(), so write must come before close.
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
			// Same layout as the DCore export, but links come from the EFlow relation query and
			// rows are written by writeERelation.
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
					// writeERelation fills the periodic column with a constant instead of a flow
					// periodic.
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
		// The file goes into the chosen folder as "Relation (<label>).xls", where the label comes
		// from the flow's getFileNameLabel.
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
		// Imports the temp flow together with its relation rows.
		importTmpFlow(tmpFlowFile, intf, true);
	}

	/**
	 * Reads sheet 0 in this order: template info, temp-flow heading row, one temp-flow row,
	 * relation heading row, then relation rows until the sheet ends. A sheet whose type is not
	 * TMP_FLOW is skipped without any error.
	 */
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
			if (tmpFlowInfo.type.equals(info.type)) {
				// Once the type matches, the revision must be exactly 1.0 or the whole file fails.
				tmpFlowInfo.validate(info);
				SimpleTempFlow flow = new SimpleTempFlow();
				// The two skipRow calls step over the heading rows written by writeTmpFlowHeader
				// and writeRelationHeader.
				row = skipRow(row);
				row = readTmpFlow(sheet, flow, row);
				row = skipRow(row);

				if (importRelation) {
					// Computed once, because each loop pass consumes exactly one row whether it
					// parsed or failed.
					int len = sheet.getRows() - row;
					for (int i = 0; i < len; i++) {
						relation = new PsmJobLink();
						try {
							row = readTmpRelation(sheet, relation, row);
							relations.add(relation);
						} catch (Exception e) {
							row++;
							exp.addException("At row: " + row + ", " + e.getMessage());
						}
					}
					flow.setListRelation(relations);
				}
				// The flow is sent even if some relation rows failed; those errors are still
				// thrown after the workbook is closed.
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

		// Every collected problem, including an exception from the server import, surfaces here as
		// one MultipleException.
		if (exp.hasChildException())
			throw exp;
	}

	/**
	 * import DCore Relation
	 */
	public static void importDCoreRelation(ProgressControllerFEIntf proCtrl,
			DCorePeriodic importPeriodic, Collection<File> excelFiles,
			boolean isDel, boolean ignoreVersion, dfcIntf intf) throws Exception {
		// Each file and each sheet is handled on its own. The name in B1 and the type in C1 of row
		// 0 pick the target flow, the template type picks row-per-relation or formula parsing, and
		// isDel turns every import into a removal. Bad rows and failed server calls are collected
		// rather than thrown until all files are done.
		Workbook w = null;

		SimpleDCoreRelation relation = null;

		TemplateInfo info = new TemplateInfo();
		// Shared formula header map; readFormulaInfo refills it for each formula sheet and it is
		// cleared after each file.
		Map<String, Object> map = new TreeMap<String, Object>();
		Formula formula = new Formula();

		MultipleException exp = new MultipleException(isDel ? dfcutil.getString("Remove Relation Error") : dfcutil.getString("Import Relation Error"));
		// Each relation's destination guid and job are added here, and KeyItem equality collapses
		// repeats across sheets and files.
		Set<KeyItem> keyItems = new HashSet<DataUtil.KeyItem>();

		boolean cancel = false;

		// Relation processing reports into the 0-70 part of the caller's bar.
		ChildProgress progRel = new ChildProgress(0, 70, proCtrl);
		ChildProgress progPostImport = new ChildProgress(71, 100, proCtrl);

		int iFileCnt = excelFiles.size();
		int iFilePos = 0;
		for (File excelFile : excelFiles) {
			ProgressCtrlUtil.assertCancel(proCtrl);
			// Each file gets an equal share of that range; with 3 files the shares are 0-33, 33-66
			// and 66-100 of progRel.
			ChildProgress oneFileProg = new ChildProgress(iFilePos * 100 / iFileCnt, (iFilePos + 1) * 100 / iFileCnt, progRel);
			iFilePos++;
			ToolUtilities.sleep(50);

			int progress = 0;
			try {
				w = Workbook.getWorkbook(excelFile);
				String[] sheets = w.getSheetNames();
				for (int iPage = 0; iPage < sheets.length; iPage++) {
					// The same equal split is applied again to each sheet within the file's share.
					ChildProgress pageProg = new ChildProgress(iPage * 100 / sheets.length, (iPage + 1) * 100 / sheets.length, oneFileProg);
					String sheetName = sheets[iPage];
					Sheet sheet = w.getSheet(iPage);
					int row = 0;
					int max = 0;
					row = readTemplateInfo(sheet, info, row);

					DCoreRoot usrFlow = null;
					String sFlowName = sheet.getCell(1, 0).getContents();
					// A blank type cell falls back to "system fix schedule", which the next test
					// treats like a system fixed flow.
					String sFlowType = ToolUtilities.getString(sheet.getCell(2, 0).getContents(), "system fix schedule");
					// For user fixed, scheduled, stream and EFlow types, the named flow must exist
					// and, when a periodic filter is given, share that periodic; otherwise the
					// sheet is skipped silently. An unrecognised type also leaves usrFlow null and
					// skips the sheet.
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
						// Skips the heading row; relation rows follow.
						row = skipRow(row);

						// Kept at least 1 so the percentage below never divides by zero on a sheet
						// with no data rows.
						max = sheet.getRows() - row;
						if (max == 0)
							max = 1;

						int len = sheet.getRows() - row;
						for (int i = 0; i < len; i++) {
							ProgressCtrlUtil.assertCancel(proCtrl);
							relation = new SimpleDCoreRelation();
							try {
								// A row that does not parse is recorded and skipped. The manual
								// row++ keeps the cursor in step, so the next pass reads the
								// following row.
								row = readRelation(sheet, relation, row);
							} catch (Exception e) {
								row++;
								exp.addException("At row: " + row + ", " + e.getMessage());
								continue;
							}

							try {
								// With a resolved user flow, relations go straight to that flow.
								// Otherwise they go to the system flow and are kept only when
								// their periodic matches the filter, or when there is no filter.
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

						// Reads the info row. The whole sheet is then skipped when its periodic
						// number maps to a different periodic than the filter.
						row = readFormulaInfo(sheet, map, row);

						// check periodic
						if (importPeriodic != null && !DCorePeriodic.getPeriodicByInt((Integer) map.get(PERIODIC)).equals(importPeriodic))
							continue;

						// Kept at least 1 for the same zero-divisor reason as on relation sheets.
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
								// Each expression expands to one relation per right-hand name for
								// every left-hand name, all on the info row's job and periodic.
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
						// An unknown template type stops this file; the catch below records it and
						// moves on to the next file.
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
				// Clearing the reused holders keeps values from one file out of the next.
				info.clear();
				map.clear();
				formula.clear();
			}

			if (cancel)
				break;
		} // end of loop excel files

		ProgressCtrlUtil.sendStopProcess(proCtrl);

		// All row and file errors from every workbook are thrown together only after the stop
		// signal.
		if (exp.hasChildException())
			throw exp;
	}

	/**
	 * Index-based name, e.g. 3 gives "3.xls"; used when flow names are not wanted as file names.
	 */
	private static String getTmpFlowFileName(int idx) throws Exception {
		return new StringBuilder().append(idx).append(".").append(EXCEL_SUFFIX).toString();
	}

	/**
	 * Flow-based name, e.g. "daily" gives "daily.xls".
	 */
	private static String getTmpFlowFileName(String flowName) throws Exception {
		return new StringBuilder().append(flowName).append(".").append(EXCEL_SUFFIX).toString();
	}

	/**
	 * e.g. label "Daily" gives "Relation (Daily).xls"; getPrefixFromFileName recovers the label.
	 */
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
	 * Returns the text between the last "(" and the last ")", so "Relation (Daily).xls" gives
	 * "Daily". Without both brackets, or with ")" before "(", it returns null; fileName must not
	 * be null.
	 */
	public static String getPrefixFromFileName(String fileName) {
		int idx1 = fileName.lastIndexOf("(");
		int idx2 = fileName.lastIndexOf(")");
		if (idx1 >= 0 && idx2 > idx1)
			return fileName.substring(idx1 + 1, idx2);
		return null;
	}

	/**
	 * Five headings in the order writeTmpFlowInfo writes and readTmpFlow reads: path, name, op
	 * time, pool size, ignore-relation.
	 */
	private static int writeTmpFlowHeader(WritableSheet sheet, int row) throws WriteException {
		String[] ss = { dfcutil.getString("TmpFlow full path"), dfcutil.getString("TmpFlow name"),
				dfcutil.getString("TmpFlow opTime"), dfcutil.getString("TmpFlow pool size"),
				dfcutil.getString("TmpFlow Ignore Relation") };
		return writeRow(sheet, ss, row, FORMAT_HEADER);
	}

	private static int writeTmpFlowInfo(WritableSheet sheet, SimpleTempFlow flow, int row) throws WriteException {
		// The op time goes through opTimeDf so readTmpFlow can parse it back; booleans are written
		// as "true" or "false".
		return writeRow(sheet,
				new String[] { flow.getFullPath(), flow.getName(), opTimeDf.format(new Date(flow.getOpTime())),
						String.valueOf(flow.getPoolSize()), String.valueOf(flow.isIgnoreRelation()) }, row, FORMAT_NONE);
	}

	/**
	 * Five headings in readRelation's column order: source, target, periodic, source-is-copy,
	 * target-is-copy.
	 */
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
	 * Reads one row by moving a column cursor from left to right. A bad op time or pool size fails
	 * the whole import with a specific message, while a missing ignore-relation cell leaves the
	 * flow's default.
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
			// The text must match the opTimeDf pattern in full; a value without the seconds part,
			// for instance, raises ParseException.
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
		// the ignore relation column is optional
		try {
			col++;
			flow.setIgnoreRelation(ToolUtilities.getBoolean(sheet.getCell(col, row).getContents(), false));
		} catch (Throwable e) {
		}
		row++;
		return row;
	}

	/**
	 * Column A holds comma-separated class names, B the job name and C the periodic number; a
	 * non-numeric C stops the sheet.
	 */
	private static int readFormulaInfo(Sheet sheet, Map<String, Object> map, int row) throws Exception {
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
	 * Only column A is read; setExpression clears the previous formula and parses the new one.
	 */
	private static int readFormula(Sheet sheet, Formula formula, Map<String, Object> map, int row) throws Exception {
		String s = sheet.getCell(0, row).getContents();
		formula.setExpression(s);
		row++;
		return row;
	}

    /**
     * Job cells hold "guid.job", and a blank cell leaves that side unset. Column C (periodic) is
     * stepped over, and the two copy-flag columns may be missing without failing the row.
     */
    private static int readTmpRelation(Sheet sheet,PsmJobLink relation,int row) throws Exception{
        int col = -1;
        col++;
        String s = sheet.getCell(col,row).getContents();
        String[] ts = null;
        if(s != null && s.trim().length() > 0){
            ts = parseJob(s,row);
            relation.srcGuid = ts[0];
            relation.srcJobName = ts[1];
        }
        col++;
        s = sheet.getCell(col,row).getContents();
        if(s != null && s.trim().length() > 0){
            ts = parseJob(s,row);
            relation.dstGuid = ts[0];
            relation.dstJobName = ts[1];
        }
        //periodic column is not used for temp flow relations
        col++;
        try{
            col++;
            s = sheet.getCell(col,row).getContents();
            if(s != null && s.trim().length() > 0){
                relation.setSrcIsCopy(ToolUtilities.getBoolean(s,false));
            }
            col++;
            s = sheet.getCell(col,row).getContents();
            if(s != null && s.trim().length() > 0){
                relation.setDstIsCopy(ToolUtilities.getBoolean(s,false));
            }
        }catch (Exception e){}
        row++;
        return row;
    }

    /**
     * Same layout as readTmpRelation, but the periodic column is read. A blank cell becomes -1
     * before getPeriodicByInt, and a non-number fails the row.
     */
    private static int readRelation(Sheet sheet,SimpleDCoreRelation relation,int row) throws Exception{
        int col = -1;
        col++;
        String s = sheet.getCell(col,row).getContents();
        String[] ts = null;
        if(s != null && s.trim().length() > 0){
            ts = parseJob(s,row);
            relation.setSrcGUID(ts[0]);
            relation.setSrcJob(ts[1]);
        }
        col++;
        s = sheet.getCell(col,row).getContents();
        if(s != null && s.trim().length() > 0){
            ts = parseJob(s,row);
            relation.setDstGUID(ts[0]);
            relation.setDstJob(ts[1]);
        }
        int p = -1;
        col++;
        s = sheet.getCell(col,row).getContents();
        if(!ToolUtilities.isStringEmpty(s)){
            try{
                p = Integer.parseInt(s);
            }catch (Exception e){
                throw new Exception(dfcutil.getString("Invalid periodic")+": "+s);
            }
        }
        relation.setPeriodic(DCorePeriodic.getPeriodicByInt(p));
        // Missing copy-flag cells are tolerated by swallowing the error, which leaves the
        // relation's defaults.
        try{
            col++;
            s = sheet.getCell(col,row).getContents();
            if(s != null && s.trim().length() > 0){
                relation.setSrcIsCopy(ToolUtilities.getBoolean(s,false));
            }
            col++;
            s = sheet.getCell(col,row).getContents();
            if(s != null && s.trim().length() > 0){
                relation.setDstIsCopy(ToolUtilities.getBoolean(s,false));
            }
        }catch (Exception e){}
        row++;
        return row;
    }

    /**
     * Five columns: source name, source-is-ref, target name, target-is-ref, virtual. The ref cells
     * become false when blank, while virtual is set only when its cell has text.
     */
    private static int readDfpRelation(Sheet sheet,DfpLinkExt link,int row) throws Exception{
        int col = -1;
        col++;
        String s = sheet.getCell(col,row).getContents();
        String[] ts = null;
        if(s != null && s.trim().length() > 0){
            link.setSrc(s);
        }
        col++;
        s = sheet.getCell(col,row).getContents();
        link.setSrcRef(ToolUtilities.getBoolean(s,false));
        col++;
        s = sheet.getCell(col,row).getContents();
        if(s != null && s.trim().length() > 0){
            link.setDst(s);
        }
        col++;
        s = sheet.getCell(col,row).getContents();
        link.setDstRef(ToolUtilities.getBoolean(s,false));
        col++;
        s = sheet.getCell(col,row).getContents();
        if(s != null && s.trim().length() > 0){
            link.setVirtual(ToolUtilities.getBoolean(s,false));
        }
        row++;
        return row;
    }

    /**
     * Steps over one row; used for heading rows.
     */
    private static int skipRow(int row){
        row++;
        return row;
    }

    /**
     * Row 0 carries template info and row 1 is stepped over. Row 2 gives the column keys, after
     * which readHeader skips row 3, and every later row becomes a map from key to cell text. Any
     * failure is wrapped in a MultipleException and nothing is returned.
     */
    public static List<Map<String,String>> importEntityDefine(File excelFile) throws Exception{
        Workbook w = null;
        Sheet sheet = null;
        List<String> headers = new ArrayList<String>();
        TemplateInfo info = new TemplateInfo();
        MultipleException exp = new MultipleException(dfcutil.getString("Import Entity Define Error"));
        int row = 0;
        List<Map<String,String>> rs = new ArrayList<Map<String,String>>();
        try{
            w = Workbook.getWorkbook(excelFile);
            sheet = w.getSheet(0);
            row = readTemplateInfo(sheet,info,row);
            entityDefInfo.validate(info);
            row++;
            row = readHeader(sheet,headers,row);
            int len = sheet.getRows();
            for(int i=row; i < len; i++){
                Map<String,String> map = new TreeMap<String,String>();
                // Uses the sheet's full width, the same count readHeader used, so headers.get(j)
                // always exists.
                int jlen = sheet.getColumns();
                for(int j=0; j < jlen; j++){
                    String key = headers.get(j);
                    String value = sheet.getCell(j,i).getContents();
                    map.put(key,value);
                }
                //a default value that does not parse as the declared data type is cleared
                String dataType = map.get("DataType");
                String value = map.get("DefaultValue");
                // Example: DataType INTEGER with DefaultValue "12a" fails Integer.parseInt and is
                // cleared, and BYTEINT with "300" fails as out of byte range. Types outside the
                // supported set keep their value as typed.
                if(BasicDBEntity.isSupportDataType(dataType)){
                    if("BYTEINT".equals(dataType)){
                        try{
                            Byte.parseByte(value);
                        }catch (Exception e){
                            value = null;
                        }
                    }else if("SMALLINT".equals(dataType)){
                        try{
                            Short.parseShort(value);
                        }catch (Exception e){
                            value = null;
                        }
                    }else if("INTEGER".equals(dataType)){
                        try{
                            Integer.parseInt(value);
                        }catch (Exception e){
                            value = null;
                        }
                    }else if("BIGINT".equals(dataType)){
                        try{
                            Long.parseLong(value);
                        }catch (Exception e){
                            value = null;
                        }
                    }else if("FLOAT".equals(dataType)){
                        try{
                            Float.parseFloat(value);
                        }catch (Exception e){
                            value = null;
                        }
                    }else if("DECIMAL".equals(dataType)){
                        try{
                            Double.parseDouble(value);
                        }catch (Exception e){
                            value = null;
                        }
                    }
                }
                // A cleared value is stored as an empty string rather than removed.
                if(value == null){
                    map.put("DefaultValue","");
                }
                rs.add(map);
            }
        }catch (Exception e){
            exp.addException(e);
        }finally {
            close(w);
            w = null;
            sheet = null;
        }
        if(exp.hasChildException()){
            throw exp;
        }
        return rs;
    }

    /**
     * Imports without restricting the model class.
     */
    public static Set<String> importPSMFrmExcel(ProgressControllerFEIntf proCtrl,List<File> excelFiles,boolean ignoreVersion,dfcIntf intf) throws Exception{
        return importPSMFrmExcel(proCtrl,excelFiles,ignoreVersion,null,intf);
    }

    /**
     * For each file it reads the template and class-name rows, a header, then one instance per
     * data row. Instances whose template is already on the server are imported concurrently in a
     * per-file thread pool. Those pointing at a template not yet present are held back and retried
     * once the pool finishes. Returns the RDNs of all imported PSMs.
     */
    public static Set<String> importPSMFrmExcel(ProgressControllerFEIntf proCtrl,List<File> excelFiles,boolean ignoreVersion,String limitClassName,dfcIntf intf) throws Exception{
        Workbook w = null;
        Sheet sheet = null;
        String className = null;
        TemplateInfo info = new TemplateInfo();
        Map<String,Object> modelInfo = new TreeMap<String,Object>();
        List<String> headers = new ArrayList<String>();
        MDBase data = null;
        MultipleException exp = new MultipleException(dfcutil.getString("Import PSM Error"));
        List<Attribute> attrs = null;
        Collection<Attribute> attachAttrs = new HashSet<Attribute>();
        File attachDir = null;
        boolean cancel = false;
        // A concurrent set, because pool tasks add RDNs from several threads.
        Set<String> setPsmRDN = ConcurrentHashMap.newKeySet();
        int iFileCnt = excelFiles.size();
        int iFilePos = 0;
        for(File excelFile : excelFiles){
            // Missing or unreadable files are skipped without an error entry.
            if(!excelFile.exists() || !excelFile.canRead()){
                continue;
            }
            ProgressCtrlUtil.assertCancel(proCtrl);
            ProgressCtrlUtil.sendProcess(proCtrl, iFilePos*100/iFileCnt, dfcutil.getString("loading file")+" : "+excelFile.getName(), true);
            // This file's share of the bar is split again: 0-10 while rows are read and submitted,
            // and 10-100 while waiting for the pool.
            ChildProgress childProgTotal = new ChildProgress(iFilePos, iFilePos+1, iFileCnt, proCtrl);
            ChildProgress childProg = new ChildProgress(0, 10, 100, childProgTotal);
            ChildProgress childProgWait = new ChildProgress(10, 100, 100, childProgTotal);
            CmnThreadPool pool = new CmnThreadPool("Import PSM : "+excelFile.getName(),0,10);
            iFilePos++;
            int row = 0;
            int progress = 0;
            int max = 0;
            try{
                w = Workbook.getWorkbook(excelFile);
                sheet = w.getSheet(0);
                row = readTemplateInfo(sheet,info,row);
                validatePsmTmpInfo(info);
                row = readModelInfo(sheet,modelInfo,row);
                className = (String)modelInfo.get("CLASS_NAME");
                // When a class is enforced, a file for another model fails as a whole.
                if(limitClassName != null && !ToolUtilities.isStringEqual(className,limitClassName)){
                    throw new Exception("Import destination model is unmatched with : "+limitClassName);
                }
                // readHeader takes the attribute-name row and steps over the display-name row
                // below it.
                row = readHeader(sheet,headers,row);
                max = sheet.getRows()-row;
                if(max == 0){
                    max = 1;
                }
                ProgressCtrlUtil.setMaximum(childProg,max);
                Model pimModel = intf.getModelByClassName(className);
                if(pimModel == null){
                    throw new Exception(dfcutil.getString("Model not exists")+": "+className);
                }
                attrs = intf.getModelAttrList(pimModel.getRDN());
                collectAttachAttrs(info,attrs,attachAttrs);
                // Side files are looked for in "PSM (<model>)_attach" beside the workbook; without
                // that folder, attachment cells are left unread.
                if(!attachAttrs.isEmpty()){
                    attachDir = new File(excelFile.getParentFile(),getAttachDirName(pimModel));
                    if(!attachDir.exists()){
                        attachDir = null;
                    }
                }
                //instances whose template is not imported yet, keyed by GUID
                Map<String,ManagedData> mapIns = new TreeMap<String,ManagedData>();
                int len = sheet.getRows()-row;
                for(int i=0; i < len; i++){
                    ProgressCtrlUtil.assertCancel(proCtrl);
                    data = intf.newMoByClassName(className);
                    try{
                        // On a parse error the cursor is moved past the row by hand and the row is
                        // skipped.
                        row = readData(info,sheet,data,row,headers);
                    }catch (Exception e){
                        row++;
                        exp.addException("At row ("+excelFile.getName()+"): "+row+", "+e.getMessage());
                        continue;
                    }
                    try{
                        if(attachDir != null){
                            // row has already advanced past this data row, which matches export:
                            // writeAttachments is also called with the row writeData returned. An
                            // instance on sheet row index 5 therefore uses side files numbered 6.
                            readAttachments(info,attachDir,data,row,attachAttrs,exp);
                        }
                        // readData parked the template reference as a GUID in a user property. It
                        // is replaced by the template's RDN when that PSM exists; otherwise the
                        // instance waits in mapIns.
                        String sTmpGUID = (String)data.getUserProperty("tmpltID");
                        if(!ToolUtilities.isStringEmpty(sTmpGUID)){
                            ManagedData tmpMo = intf.getPSMByGUID(sTmpGUID);
                            if(tmpMo == null){
                                mapIns.put(PIMBase.getGUID(data),data);
                                continue;
                            }
                            PIMBase.setTmpltID(data,tmpMo.getRDN());
                        }
                        _doImportPsmInPool(pool,setPsmRDN,excelFile.getName(),data,intf,exp,ignoreVersion);
                    }catch (Throwable e){
                        // A failure on one row is recorded with file name and row, and the loop
                        // continues with the next row.
                        exp.addException(new Exception("At row ("+excelFile.getName()+"): "+row+", "+e.getMessage(),e));
                    }
                    progress++;
                    ProgressCtrlUtil.sendProcess(childProg, progress, dfcutil.getString("importing")+" : "+getNameText(data)+" ("+progress+"/"+max+")", true);
                }
                try{
                    // total is the pool count taken after all submissions, and progress is total
                    // minus what the pool still reports. For example, total 200 with 50 still
                    // counted shows 150/200, which is 75 percent.
                    int total = pool.getTotalCount();
                    while(pool.isAlive()){
                        ProgressCtrlUtil.assertCancel(proCtrl);
                        int currCnt = pool.getTotalCount();
                        int finish = total-currCnt;
                        ProgressCtrlUtil.sendProcess(childProgWait, finish*100/total, dfcutil.getString("importing")+" : "+excelFile.getName()+" - "+finish+"/"+total, true);
                        ToolUtilities.sleep(1000L);
                    }
                }finally {
                    pool.shutdown();
                }
                //retry deferred instances until no more of them can be resolved
                int orgSize = mapIns.size();
                // Each pass imports, on this thread, every deferred instance whose template now
                // exists, including one imported by an earlier pass. If a pass imports none, the
                // remaining GUID->template pairs are listed in an error and the file stops.
                // Example: with A referring to B and B to an existing template, in GUID order pass
                // 1 skips A and imports B, and pass 2 imports A.
                while(!mapIns.isEmpty()){
                    Iterator<String> it = mapIns.keySet().iterator();
                    while(it.hasNext()){
                        String key = it.next();
                        ManagedData mo = mapIns.get(key);
                        String sTmpGUID = (String)mo.getUserProperty("tmpltID");
                        if(!ToolUtilities.isStringEmpty(sTmpGUID)){
                            ManagedData tmpMo = intf.getPSMByGUID(sTmpGUID);
                            if(tmpMo == null){
                                continue;
                            }
                            PIMBase.setTmpltID(mo,tmpMo.getRDN());
                        }
                        // Deferred instances are imported directly rather than through the pool,
                        // so their errors leave this loop and end the file.
                        ManagedData psm = intf.importPSMFrmOutside(mo,ignoreVersion);
                        setPsmRDN.add(psm.getRDN());
                        it.remove();
                    }
                    if(mapIns.size() == orgSize){
                        String sRef = "";
                        for(Map.Entry<String,ManagedData> ent : mapIns.entrySet()){
                            sRef = sRef+ent.getKey()+"->"+ent.getValue().getUserProperty("tmpltID")+",";
                        }
                        throw new Exception(SrvRes.getString("Failed to import instance, can not find referenced data")+" : "+sRef);
                    }
                    orgSize = mapIns.size();
                }
            }catch (Throwable e){
                // Any failure in this file, including the unresolved-reference error, is recorded
                // with the file name, and the next file is processed.
                exp.addException("At file ("+excelFile.getName()+"), "+e.getMessage());
            }finally {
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
                // Shut down here as well, so a failure before the wait loop does not leave the
                // pool running.
                pool.shutdown();
            }
            if(cancel){
                break;
            }
        }
        ProgressCtrlUtil.sendStopProcess(proCtrl);
        if(exp.hasChildException()){
            throw exp;
        }
        return setPsmRDN;
    }

    /**
     * Blocks, checking every half second, while 50000 or more tasks are counted in the pool, then
     * queues one import. A failing task adds its error, with file name and GUID, to the shared
     * collector instead of stopping the file.
     */
    protected static void _doImportPsmInPool(CmnThreadPool pool,final Set<String> setPsmRDN,final String fileName,final ManagedData moExcel,final dfcIntf intf,final MultipleException exp,final boolean ignoreVersion) throws Exception{
        //wait while too many tasks are queued
        while(pool.getTotalCount() >= 50000){
            ToolUtilities.sleep(500L);
        }
        pool.run(new CmnRunnable(ToolUtilities.allockUUID()){
            public void run(){
                try{
                    ManagedData psm = intf.importPSMFrmOutside(moExcel,ignoreVersion);
                    setPsmRDN.add(psm.getRDN());
                }catch (Exception err){
                    exp.addException(new Exception("At file ("+fileName+"), "+PIMBase.getGUID(moExcel)+", "+err.getMessage(),err));
                }
            }
        });
    }

    /**
     * Row 0 holds template info in column A and the list of supported data types in column C, and
     * row 1 stays empty. Each inner list becomes a plain row from row 2 on, which is where
     * importEntityDefine looks for its key row.
     */
    public static void exportEntityDefine(List<List<String>> rs,File exportFile) throws Exception{
        WritableWorkbook w = null;
        WritableSheet sheet = null;
        MultipleException exp = new MultipleException(dfcutil.getString("Export Entity Define Error"));
        int row = 0;
        try{
            w = Workbook.createWorkbook(exportFile);
            sheet = w.createSheet("Entity Define",0);
            StringBuffer sb = new StringBuffer();
            sb.append(dfcutil.getString("Entity data type"));
            sb.append(": ");
            int sIdx = 0;
            for(String s : BasicDBEntity.DT_AllType){
                if(sIdx > 0){
                    sb.append(", ");
                }
                sb.append(s);
                sIdx++;
            }
            // Written before the template info so both share row 0; writeTemplateInfo then returns
            // 1.
            writeDescription(sheet,sb.toString(),row,2);
            row = writeTemplateInfo(sheet,entityDefInfo,row);
            row++;
            for(List<String> values : rs){
                row = writeRow(sheet,values,row,0);
            }
        }catch (Exception e){
            exp.addException(e);
        }finally {
            write(w);
            close(w);
            sheet = null;
            w = null;
        }
        if(exp.hasChildException()){
            throw exp;
        }
    }
    
    /**
     * One workbook per temp flow, named after the flow or its list index, in the layout
     * importTmpFlow reads back.
     */
    public static void exportTmpFlow(List<SimpleTempFlow> lstTmpFlow,ProgressControllerFEIntf proCtrl,File selFolder,boolean blUseFlowName) throws RemoteException,Exception{
        WritableWorkbook w = null;
        WritableSheet sheet = null;
        List<PsmJobLink> relations = null;
        if(ToolUtilities.isObjectEmpty(lstTmpFlow)){
            return;
        }
        int iFlowCnt = lstTmpFlow.size();
        int len = lstTmpFlow.size();
        for(int i=0; lstTmpFlow!=null && i < len; i++){
            SimpleTempFlow flow = lstTmpFlow.get(i);
            ProgressCtrlUtil.assertCancel(proCtrl);
            ProgressCtrlUtil.sendProcess(proCtrl, i*100/iFlowCnt, dfcutil.getString("Export Temp Flow")+" : "+flow.getName(), true);
            ChildProgress childProg = new ChildProgress(i*100/iFlowCnt, (i+1)*100/iFlowCnt,proCtrl);
            int row = 0;
            try{
                String sName = blUseFlowName?getTmpFlowFileName(flow.getName()):getTmpFlowFileName(i);
                w = Workbook.createWorkbook(new File(selFolder,sName));
                sheet = w.createSheet("TempFlow",0);
                row = writeTemplateInfo(sheet,tmpFlowInfo,row);
                row = writeTmpFlowHeader(sheet,row);
                row = writeTmpFlowInfo(sheet,flow,row);
                row = writeRelationHeader(sheet,row);
                relations = flow.getListRelation();
                if(relations != null){
                    int iRowPos = 0;
                    int iRowCnt = relations.size();
                    for(PsmJobLink relation : relations){
                        ProgressCtrlUtil.assertCancel(proCtrl);
                        // No periodic is passed, so the periodic column is left blank.
                        row = writeRelation(sheet,relation,null,row);
                        // The percentage uses the index before the increment while the label uses
                        // it after, so the first of 4 relations shows 0 percent and "(1/4)".
                        ProgressCtrlUtil.sendProcess(childProg, iRowPos++*100/iRowCnt, dfcutil.getString("Export Temp Flow")+" : "+flow.getName()+" ("+iRowPos+"/"+iRowCnt+")", true);
                    }
                }
            }finally {
                write(w);
                close(w);
                sheet = null;
                w = null;
                relations = null;
            }
        }
        ProgressCtrlUtil.sendStopProcess(proCtrl);
    }

    /**
     * Exports all instances without a filter.
     */
    public static void exportPSM2Excel(ProgressControllerFEIntf proCtrl,Collection<Model> pimModels,File exportFolder,dfcIntf intf) throws Exception{
        exportPSM2Excel(proCtrl,pimModels,exportFolder,intf,null);
    }

    /**
     * Exports always write the newest revision, 3.0.
     */
    public static TemplateInfo getPsmTmpInfo(){
        return psmInfo3_0;
    }


	/**
	 * 按模型导出全部PSM数据, 每个模型一个Excel文件
	 */
	@SuppressWarnings("unchecked")
	public static void exportPSM2Excel(ProgressControllerFEIntf proCtrl, Collection<Model> pimModels, File exportFolder, dfcIntf intf, NameValuePair nv)
			throws Exception {
		// One workbook per model, named "PSM (<model>).xls", with template, class name,
		// attribute-name and display-name rows. Then comes one row per instance, fetched 100 at a
		// time in ID order, and attachments go into a side folder.
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		MultiPageResult<ManagedData> res = null;
		List<Attribute> attrs = null;
		File attachDir = null;
		Collection<Attribute> attachAttrs = new HashSet<>();
		// 只输出最终异常
		MultipleException exp = new MultipleException(dfcutil.getString("Export PSM Error"));
		OrderByPair orderBy = new OrderByPair("ID", 0);
		boolean cancel = false;

		int iPimPos = 0;
		int iPimCnts = pimModels.size();
		for (Model pimModel : pimModels) {
			ProgressCtrlUtil.assertCancel(proCtrl);
			ProgressCtrlUtil.sendProcess(proCtrl, iPimPos * 100 / iPimCnts, dfcutil.getString("Loading data of PIM") + " : " + pimModel.getName(), true);

			ChildProgress childProg = new ChildProgress(iPimPos * 100 / iPimCnts, (iPimPos + 1) * 100 / iPimCnts, proCtrl);
			iPimPos++;

			int row = 0;
			int start = 0;
			int count = 100;
			int max = 0;
			try {
				w = Workbook.createWorkbook(new File(exportFolder, getPSMFileName(pimModel)));
				sheet = w.createSheet("PSM", 0);

				row = writeTemplateInfo(sheet, getPsmTmpInfo(), row);
				row = writeModelInfo(sheet, pimModel, row, intf);

				attrs = intf.getModelAttrList(pimModel.getRDN());// 按顺序获取属性列表
				collectAttachAttrs(getPsmTmpInfo(), attrs, attachAttrs);
				if (!attachAttrs.isEmpty()) {
					attachDir = new File(exportFolder, getAttachDirName(pimModel)); // 单独新建文件夹存放
					// If the side folder cannot be made, the error is noted and attachments are
					// skipped, but the sheet is still written.
					if (!attachDir.exists() && !attachDir.mkdirs()) {
						exp.addException(dfcutil.getStringWithParam("Create attach folder fail", pimModel.getName() + "_attach"));
						attachDir = null;
					}
				}

				row = writeHeader(sheet, attrs, row);

				max = intf.countMO(pimModel, null);
				if (max == 0) {
					max = 1;
				}

				// 分页查询要导出的模型数据
				int iPsmPos = 0;
				res = null;
				// Pages start at 0, 100, 200 and so on, so a total of 250 takes three queries; the
				// loop condition uses the total from the latest page.
				do {
					res = intf.getMoDataByModel(pimModel, nv, orderBy, start, count);
					int iPsmCnt = res.getTotalCount();
					List dataList = res.getListData();
					if (dataList != null) {
						for (MDBase o : (List<MDBase>) dataList) {
							ProgressCtrlUtil.assertCancel(proCtrl);
							// The percentage is taken against the total the query reports.
							ProgressCtrlUtil.sendProcess(childProg, iPsmPos * 100 / iPsmCnt, dfcutil.getString("exporting") + getNameText(o), true);
							iPsmPos++;

							// writeData returns the next row, and writeAttachments uses that
							// number in file names, the same number readAttachments later uses.
							row = writeData(getPsmTmpInfo(), sheet, o, row, attrs, intf);
							if (attachDir != null) {
								writeAttachments(getPsmTmpInfo(), attachDir, o, row, attachAttrs, exp, intf);
							}
						}
					}
					if (cancel) {
						break;
					}
					start += count;
				} while (start < res.getTotalCount());

			} catch (Exception e) {
				// A failing model is recorded, and the next model still gets its own workbook.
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

		ProgressCtrlUtil.sendStopProcess(proCtrl);

		if (exp.hasChildException()) {
			throw exp;
		}
	}

	/**
	 * @param pimPsmMap
	 *            模型类名 => PSM GUID 列表
	 */
	public static void exportPSM2Excel(ProgressControllerFEIntf proCtrl, Map<String, Collection<String>> pimPsmMap, File exportFolder, dfcIntf intf)
			throws Exception {
		// Keyed by model class name, with lists of PSM GUIDs; each model gets one workbook.
		// Progress goes straight to the controller with the GUID count as maximum, and a cancel
		// stops after the current workbook is written.
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		List<Attribute> attrs = null;
		File attachDir = null;
		Collection<Attribute> attachAttrs = new HashSet<>();
		// 只输出最终异常
		MultipleException exp = new MultipleException(dfcutil.getString("Export PSM Error"));
		boolean cancel = false;

		for (Map.Entry<String, Collection<String>> entry : pimPsmMap.entrySet()) {
			int row = 0;
			int progress = 0;
			int max = 0;
			try {
				Model pimModel = intf.getModelByClassName(entry.getKey());
				w = Workbook.createWorkbook(new File(exportFolder, getPSMFileName(pimModel)));
				sheet = w.createSheet("PSM", 0);

				row = writeTemplateInfo(sheet, getPsmTmpInfo(), row);
				row = writeModelInfo(sheet, pimModel, row, intf);

				attrs = intf.getModelAttrList(pimModel.getRDN());// 按顺序获取属性列表
				collectAttachAttrs(getPsmTmpInfo(), attrs, attachAttrs);
				if (!attachAttrs.isEmpty()) {
					attachDir = new File(exportFolder, getAttachDirName(pimModel)); // 单独新建文件夹存放
					if (!attachDir.exists() && !attachDir.mkdirs()) {
						exp.addException(dfcutil.getStringWithParam("Create attach folder fail", pimModel.getName() + "_attach"));
						attachDir = null;
					}
				}

				row = writeHeader(sheet, attrs, row);

				max = entry.getValue().size();
				boolean zero = false;
				if (max == 0) {
					// 没有数据时, 进度以1为最大值并直接结束
					zero = true;
					max = 1;
				}
				proCtrl.setMaximum(max);
				for (String guid : entry.getValue()) {
					// Checked per instance; the rows written so far are still saved by the finally
					// block.
					if (proCtrl.isCanceled() || proCtrl.isTerminated()) {
						cancel = true;
						break;
					}
					try {
						ManagedData o = intf.getPSMByGUID(guid);
						if (o == null) {
							// A missing GUID is turned into an exception so the catch records the
							// not-found message and counts it. A write failure for that instance
							// is reported with the same message.
							throw new Exception();
						}

						row = writeData(getPsmTmpInfo(), sheet, o, row, attrs, intf);
						if (attachDir != null) {
							writeAttachments(getPsmTmpInfo(), attachDir, o, row, attachAttrs, exp, intf);
						}

						progress++;
						proCtrl.sendProcess(progress, dfcutil.getString("exporting") + getNameText(o), true);
					} catch (Exception e) {
						exp.addException(dfcutil.getStringWithParam("Object not found by className and GUID", entry.getKey(), guid));
						progress++;
					}
				}

				// With no GUIDs the bar is pushed to its maximum of 1, so it ends complete.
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
	 * 导出指定模型下给定的PSM数据
	 */
	public static void exportPSM2Excel(ProgressControllerFEIntf proCtrl, ModelExt pimModel, List<MDBase> lstPsm, File exportFolder, dfcIntf intf)
			throws Exception {
		// Writes the given instances of one model. The class name and attributes come from the
		// ModelExt itself rather than from the server, and the export folder is created if needed.
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		List<Attribute> attrs = null;
		File attachDir = null;
		Collection<Attribute> attachAttrs = new HashSet<>();
		// 只输出最终异常
		MultipleException exp = new MultipleException(dfcutil.getString("Export PSM Error"));
		OrderByPair orderBy = new OrderByPair("ID", 0);
		boolean cancel = false;

		ProgressCtrlUtil.assertCancel(proCtrl);

		int row = 0;
		int start = 0;
		int count = 100;
		int max = 0;
		try {
			ToolUtilities.createFolder(exportFolder.getAbsolutePath());
			w = Workbook.createWorkbook(new File(exportFolder, getPSMFileName(pimModel)));
			sheet = w.createSheet("PSM", 0);

			row = writeTemplateInfo(sheet, getPsmTmpInfo(), row);
			String className = pimModel.getCurrentClassName();
			// Class-name row in red, the same slot writeModelInfo fills in the other exports.
			row = writeRow(sheet, className, row, 2);

			attrs = pimModel.getLstAttr();
			collectAttachAttrs(getPsmTmpInfo(), attrs, attachAttrs);
			if (!attachAttrs.isEmpty()) {
				attachDir = new File(exportFolder, getAttachDirName(pimModel)); // 单独新建文件夹存放
				if (!attachDir.exists() && !attachDir.mkdirs()) {
					exp.addException(dfcutil.getStringWithParam("Create attach folder fail", pimModel.getName() + "_attach"));
					attachDir = null;
				}
			}

			row = writeHeader(sheet, attrs, row);

			int iPsmPos = 0;
			// A null list exports only the heading rows. Otherwise the percentage divides by the
			// list size, which is positive whenever the loop body runs.
			int iPsmCnt = lstPsm == null ? 0 : lstPsm.size();
			if (lstPsm != null) {
				for (MDBase o : lstPsm) {
					ProgressCtrlUtil.assertCancel(proCtrl);
					ProgressCtrlUtil.sendProcess(proCtrl, iPsmPos * 100 / iPsmCnt, dfcutil.getString("exporting") + getNameText(o), true);
					iPsmPos++;

					row = writeData(getPsmTmpInfo(), sheet, o, row, attrs, intf);
					if (attachDir != null) {
						writeAttachments(getPsmTmpInfo(), attachDir, o, row, attachAttrs, exp, intf);
					}
				}
			}
			start += count;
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

		ProgressCtrlUtil.sendStopProcess(proCtrl);

		if (exp.hasChildException()) {
			throw exp;
		}
	}

	/**
	 * e.g. model "Order" gives "PSM (Order)_attach".
	 */
	private static String getAttachDirName(Model pimModel) {
		return getPSMSuffix(pimModel) + "_attach";
	}

	/**
	 * @param map
	 *            Model RDN => PSM RDN list
	 */
	public static void exportPSM2Excel_RDN(ProgressControllerFEIntf proCtrl, Map<String, Collection<String>> map, File exportFolder, dfcIntf intf) throws Exception {
		// Same as the GUID variant, but keys are model RDNs and values PSM RDNs, so objects are
		// fetched with getMo. Each model reports into its own equal slice of the bar.
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		List<Attribute> attrs = null;
		File attachDir = null;
		Collection<Attribute> attachAttrs = new HashSet<>();
		// 只输出最终异常
		MultipleException exp = new MultipleException(dfcutil.getString("Export PSM Error"));
		boolean cancel = false;

		ToolUtilities.createFolder(exportFolder.getAbsolutePath());

		int pimPos = 0;
		int pimCnt = map.size();
		for (Map.Entry<String, Collection<String>> entry : map.entrySet()) {
			ProgressCtrlUtil.assertCancel(proCtrl);

			ChildProgress progPim = new ChildProgress(pimPos * 100 / pimCnt, (pimPos + 1) * 100 / pimCnt, proCtrl);
			pimPos++;

			int row = 0;
			int progress = 0;
			int max = 0;
			try {
				Model pimModel = (Model) intf.getMo(entry.getKey());
				w = Workbook.createWorkbook(new File(exportFolder, getPSMFileName(pimModel)));
				sheet = w.createSheet("PSM", 0);

				row = writeTemplateInfo(sheet, getPsmTmpInfo(), row);
				row = writeModelInfo(sheet, pimModel, row, intf);

				attrs = intf.getModelAttrList(pimModel.getRDN());// 按顺序获取属性列表
				collectAttachAttrs(getPsmTmpInfo(), attrs, attachAttrs);
				if (!attachAttrs.isEmpty()) {
					attachDir = new File(exportFolder, getAttachDirName(pimModel)); // 单独新建文件夹存放
					if (!attachDir.exists() && !attachDir.mkdirs()) {
						exp.addException(dfcutil.getStringWithParam("Create attach folder fail", pimModel.getName() + "_attach"));
						attachDir = null;
					}
				}


				row = writeHeader(sheet, attrs, row);

				// 对要导出的模型数据进行查询
				max = entry.getValue().size();
				boolean zero = false;
				if (max == 0) {
					// 没有数据时, 以1为最大值并直接结束进度
					zero = true;
					max = 1;
				}
				for (String psmRdn : entry.getValue()) {
					if (proCtrl.isCanceled() || proCtrl.isTerminated()) {
						cancel = true;
						break;
					}
					try {
						ManagedData o = intf.getMo(psmRdn);
						if (o == null) {
							throw new Exception();
						}

						row = writeData(getPsmTmpInfo(), sheet, o, row, attrs, intf);
						if (attachDir != null) {
							writeAttachments(getPsmTmpInfo(), attachDir, o, row, attachAttrs, exp, intf);
						}

						// Post-increment, so the first instance reports 0 percent.
						ProgressCtrlUtil.sendProcess(progPim, progress++ * 100 / max, dfcutil.getString("exporting") + getNameText(o), true);
					} catch (Exception e) {
						exp.addException(dfcutil.getStringWithParam("Object not found by className and RDN", entry.getKey(), psmRdn));
						progress++;
					}
				}

				if (zero) {
					// With no RDNs the model's slice is marked finished at once.
					ProgressCtrlUtil.sendFinishProcess(progPim);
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
			}// end of 异常捕获

			if (cancel) {
				break;
			}
		}

		ProgressCtrlUtil.sendFinishProcess(proCtrl);

		if (exp.hasChildException()) {
			throw exp;
		}

	}

	/**
	 * For each attachment attribute, replaces the file name or flag that readData stored as a user
	 * property with the loaded content. The try surrounds the whole loop, so the first failing
	 * attribute stops the rest of that row and is recorded with its row and attribute name.
	 */
	private static void readAttachments(TemplateInfo tmpInfo, File attachDir, ManagedData o, int row, Collection<Attribute> attachAttrs, MultipleException exp) {
		String attrName = null;
		try {
			for (Attribute attr : attachAttrs) {
				attrName = attr.getName();
				if (!"AttachObject".equals(attr.getType()) && !isFileSavedAttr(tmpInfo, attr)) {
					continue;
				}

				// readAttach returns null when no side file applies, which clears the attribute.
				o.setAttribute(attrName, readAttach(tmpInfo, o, attachDir, attr, row));
			}
		} catch (Exception e) {
			e.printStackTrace();
			exp.addException(dfcutil.getStringWithParam("Read attach fail at row", row, attrName) + ": " + e.getMessage());
		}
	}

	/**
	 * Writes each attachment attribute as a side file in attachDir. An AttachObject uses its
	 * stored content or fetches it from the server; one without a file name writes nothing, and
	 * one without bytes writes an empty file. ByteArray values use their bytes, and file-saved
	 * attributes their text in UTF-8.
	 */
	private static void writeAttachments(TemplateInfo tmpInfo, File attachDir, ManagedData o, int row, Collection<Attribute> attachAttrs, MultipleException exp,
			dfcIntf intf) {
		String attrName = null;
		try {
			BriefAttachObject bo = new BriefAttachObject();
			for (Attribute attr : attachAttrs) {
				byte[] bs = null;
				String attachName = null;
				attrName = attr.getName();
				Object v = o.getAttribute(attrName).getValue();
				if (v instanceof AttachObject) {
					AttachObject attach = (AttachObject) v;
					AttachObject ao;
					if (attach.hasRealAttach()) {
						ao = attach;
					} else {
						// The value may carry only a reference, so the content is fetched by RDN
						// and attribute name.
						ao = intf.getMoAttachObject(o.getRDN(), attrName);
					}
					if (ao != null) {
						bo.setAttachObject(ao);
						ByteArray ba = bo.getAttach();
						if (ToolUtilities.isStringEmpty(bo.getFileName())) {
							// 无文件名, 说明为空
							bs = null;
						} else {
							// v becomes the BriefAttachObject so getWriteAttachName can take the
							// file suffix from it.
							v = bo;
							if (ba == null) {
								bs = new byte[0];
							} else {
								bs = ba.getBytes();
							}
						}
					}
				} else if (v instanceof ByteArray) {
					bs = ((ByteArray) v).getBytes();
				} else if (isFileSavedAttr(tmpInfo, attr)) {
					if (v != null) {
						bs = v.toString().getBytes("utf-8");
					}
				}

				if (bs != null) {
					// Attribute "doc" holding "spec.pdf" at row 6 becomes "doc6.pdf", and a
					// file-saved "viewMap" at row 6 becomes "viewMap6.xml".
					attachName = getWriteAttachName(tmpInfo, attr, v, row);
					writeFile(new File(attachDir, attachName), bs); // 将附件保存到本地目录
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			exp.addException(dfcutil.getStringWithParam("Write attach fail at row", row, attrName) + ": " + e.getMessage());
		}
	}

	/**
	 * Copies the file through a 100 KB buffer until read returns -1; both streams are closed in
	 * finally before toByteArray is called.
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
	 * Creates or overwrites the file with exactly these bytes.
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
	 * e.g. "Order" gives "PSM (Order)", the base of both the workbook name and the side-folder
	 * name.
	 */
	public static String getPSMSuffix(Model pimModel) {
		return getPSMSuffix(pimModel.getName());
	}

	public static String getPSMSuffix(String pimName) {
		return "PSM (" + pimName + ")";
	}

	/**
	 * e.g. "Order" gives "PSM (Order).xls".
	 */
	public static String getPSMFileName(Model pimModel) {
		return getPSMSuffix(pimModel) + "." + "xls";
	}

	public static String getPSMFileName(String pimName) {
		return getPSMSuffix(pimName) + "." + "xls";
	}

	/**
	 * Reads back what writeAttachments produced for one attribute, first clearing the temporary
	 * user property so it is not saved with the instance. For an AttachObject the file is
	 * attribute+row+suffix of the recorded name, so "doc" at row 6 with "spec.pdf" reads
	 * "doc6.pdf". For a file-saved attribute flagged "1", attribute+row+".xml" is read as UTF-8
	 * text, and a listed but missing file is an error.
	 */
	private static Object readAttach(TemplateInfo tmpInfo, ManagedData o, File attachDir, Attribute attr, int row) throws Exception {
		// 获取附件名称
		String key = attr.getName();
		String value = (String) o.getUserProperty(key);
		o.setUserProperty(key, null); // 去掉临时属性
		String type = attr.getType();
		File file;
		if ("AttachObject".equals(type) && value != null) {
			String fileName = value;
			String suffix = getFileSuffix(fileName);
			file = new File(attachDir, key + row + suffix);
			if (!file.exists()) {
				throw new Exception(dfcutil.getStringWithParam("NO_ATTACHMENT_AT_ROW", row, key));
			}
			return new BriefAttachObject(fileName, new ByteArray(readFile(file)));
		} else if (isFileSavedAttr(tmpInfo, attr) && "1".equals(value)) {
			file = new File(attachDir, getAttrFileName(key, row));
			if (!file.exists()) {
				throw new Exception(dfcutil.getStringWithParam("NO_EXTEND_FILE_AT_ROW", row, key));
			}
			return new String(readFile(file), "utf-8");
		}
		return null;
	}

	/**
	 * Must mirror readAttach's naming; any other attribute type has no side-file name and fails.
	 */
	private static String getWriteAttachName(TemplateInfo tmpInfo, Attribute attr, Object value, int row) throws Exception {
		if ("AttachObject".equals(attr.getType())) {
			BriefAttachObject o = (BriefAttachObject) value;
			return attr.getName() + row + getFileSuffix(o.getFileName());
		} else if (isFileSavedAttr(tmpInfo, attr)) {
			return getAttrFileName(attr.getName(), row);
		} else {
			throw new Exception("Invalid type: " + attr.getType());
		}
	}

	private static String getAttrFileName(String attrName, int row) {
		return attrName + row + ".xml";
	}

	/**
	 * Returns the text from the last dot on, so "spec.tar.gz" gives ".gz" and "README" gives "".
	 */
	private static String getFileSuffix(String s) {
		String suffix = "";
		int pos = s.lastIndexOf(".");
		if (pos > -1) {
			suffix = s.substring(pos);
		}
		return suffix;
	}

	/**
	 * Parses column A of the row, e.g. "PSM-3.0", and returns the next row.
	 */
	private static int readTemplateInfo(Sheet sheet, TemplateInfo info, int row) throws Exception {
		Cell cell = sheet.getCell(0, row);
		info.parse(cell.getContents());
		row++;
		return row;
	}

	public static int writeTemplateInfo(WritableSheet sheet, TemplateInfo info, int row) throws RowsExceededException, WriteException {
		return writeRow(sheet, info.toString(), row, 1);
	}

	/**
	 * Column A must name the model class; a blank cell stops the file.
	 */
	private static int readModelInfo(Sheet sheet, Map<String, Object> modelInfo, int row) throws Exception {
		Cell cell = sheet.getCell(0, row);
		String className = cell.getContents();
		if (className == null || className.trim().length() == 0) {
			throw new Exception("Invalid class name!");
		}
		modelInfo.put("CLASS_NAME", className);
		row++;
		return row;
	}

	/**
	 * The full class name is asked from the server and written in red, in the row readModelInfo
	 * expects.
	 */
	private static int writeModelInfo(WritableSheet sheet, Model model, int row, dfcIntf intf) throws RemoteException, Exception {
		String className = intf.getFullClassNameByModel(model);
		return writeRow(sheet, className, row, 2);
	}

	private static void formatTemplateInfo(WritableCell cell) {
		WritableFont bold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.BLUE);
		WritableCellFormat cf = new WritableCellFormat(bold);
		cell.setCellFormat(cf);
	}

	private static void formatModelInfo(WritableCell cell) {
		WritableFont bold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.RED);
		WritableCellFormat cf = new WritableCellFormat(bold);
		cell.setCellFormat(cf);
	}

	/**
	 * @param sheet
	 * @param headers
	 * @param row
	 *            当前模型信息所在行
	 * @return 下一组数据的首行
	 */
	private static int readHeader(Sheet sheet, List<String> headers, int row) {
		int len = sheet.getColumns();
		for (int i = 0; i < len; i++) {
			headers.add(sheet.getCell(i, row).getContents());
		}
		return row + 2; // 中间空一行
	}

	/**
	 * Two rows in attribute order: names in yellow, which readHeader uses as keys, then display
	 * names in green.
	 */
	private static int writeHeader(WritableSheet sheet, List<Attribute> attrs, int row) throws RemoteException, Exception {
		List<String> ss1 = new ArrayList<String>();
		List<String> ss2 = new ArrayList<String>();
		for (Attribute attr : attrs) {
			ss1.add(attr.getName());
			ss2.add(attr.getNameText());
		}
		row = writeRow(sheet, ss1, row, 3);
		return writeRow(sheet, ss2, row, 4);
	}

	private static void formatAttr(WritableCell cell) throws WriteException {
		WritableFont bold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, true);
		WritableCellFormat cf = new WritableCellFormat(bold);
		cf.setBackground(Colour.YELLOW);
		cell.setCellFormat(cf);
	}

	private static void formatHeader(WritableCell cell) throws WriteException {
		WritableFont bold = new WritableFont(WritableFont.ARIAL, 10, WritableFont.BOLD, false, UnderlineStyle.NO_UNDERLINE, Colour.GREEN);
		WritableCellFormat cf = new WritableCellFormat(bold);
		cell.setCellFormat(cf);
	}

	/**
	 * Template tag in the form TYPE-REVISION, e.g. "PSM-3.0". Equality compares the rendered text,
	 * so type and revision must both match.
	 */
	private static class TemplateInfo {
		static final String TYPE_PSM = "PSM";
		static final String TYPE_RELATION = "RELATION";
		static final String TYPE_FOMULA = "FOMULA";
		static final String TYPE_ENTITY_DEFINE = "ENTITY_DEFINE";
		static final String TYPE_TMP_FLOW = "TMP_FLOW";
		static final String TYPE_VERSIONMO = "VERSIONMO";
		static final String TYPE_DFP = "DFP";
		private static final String SEP = "-";

		public String type;
		public String revision;

		public TemplateInfo() {
		}

		public TemplateInfo(String type, String revision) {
			this.type = type;
			this.revision = revision;
		}

		/**
		 * Needs exactly one "-": "PSM-3.0" gives type PSM and revision 3.0, while "PSM" or "A-B-C"
		 * is rejected.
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

		public void clear() {
			this.type = null;
			this.revision = null;
		}

		/**
		 * Fails when the file's tag differs from this expected one; the message names the expected
		 * tag.
		 */
		public void validate(TemplateInfo info) throws Exception {
			if (!equals(info))
				throw new Exception(dfcutil.getString("Template revision not match") + ": " + this);
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof TemplateInfo) {
				TemplateInfo t = (TemplateInfo) o;
				return toString().equals(t.toString());
			}
			return false;
		}

		@Override
		public String toString() {
			return this.type + SEP + this.revision;
		}
	}

	/**
	 * Which attributes live in side files depends on the template revision. 3.0 adds database
	 * entities, action/verify, and the names viewMap, inputMap, outputMap, internal and output to
	 * tables and extended tables; 2.0 adds only database entities; any other revision keeps tables
	 * and extended tables. readData uses this form because it only has the AttributeType.
	 */
	private static boolean isFileSavedAttr(String attName, TemplateInfo tmpInfo, AttributeType attrType) {
		if (tmpInfo.equals(psmInfo3_0)) {
			return PIMBase.isTable(attrType.getCustomerExtension()) || PIMBase.isETable(attrType.getCustomerExtension())
					|| PIMBase.isDBEntity(attrType.getCustomerExtension())|| PIMBase.isActionOrVeirfy(attrType.getCustomerExtension())
					|| "viewMap".equals(attName)|| "inputMap".equals(attName)
					|| "outputMap".equals(attName) || "internal".equals(attName) || "output".equals(attName);
		} else if (tmpInfo.equals(psmInfo2_0)) {
			return PIMBase.isTable(attrType.getCustomerExtension()) || PIMBase.isETable(attrType.getCustomerExtension())
					|| PIMBase.isDBEntity(attrType.getCustomerExtension());
		} else {
			return PIMBase.isTable(attrType.getCustomerExtension()) || PIMBase.isETable(attrType.getCustomerExtension());
		}
	}

	/**
	 * Same rules as the AttributeType overload but taken from an Attribute; both must stay in step
	 * for import and export to agree.
	 */
	private static boolean isFileSavedAttr(TemplateInfo tmpInfo, Attribute attr) {
		String attName = attr.getName();
		if (tmpInfo.equals(psmInfo3_0)) {
			return PIMBase.isTable(attr.getCustomerExtension()) || PIMBase.isETable(attr.getCustomerExtension())
					|| PIMBase.isDBEntity(attr.getCustomerExtension()) || PIMBase.isActionOrVeirfy(attr.getCustomerExtension())
					|| "viewMap".equals(attName)|| "inputMap".equals(attName)
					|| "outputMap".equals(attName) || "internal".equals(attName) || "output".equals(attName);
		} else if (tmpInfo.equals(psmInfo2_0)) {
			return PIMBase.isTable(attr.getCustomerExtension()) || PIMBase.isETable(attr.getCustomerExtension())
					|| PIMBase.isDBEntity(attr.getCustomerExtension());
		} else {
			return PIMBase.isTable(attr.getCustomerExtension()) || PIMBase.isETable(attr.getCustomerExtension());
		}

	}

	/**
	 * Walks the headers from left to right and ignores headers that are not attributes of the
	 * instance. Template references, attachment file names and file-saved flags are parked as user
	 * properties for later steps, and every other value is set from the cell text. Returns the
	 * next row.
	 */
	private static int readData(TemplateInfo tmpInfo, Sheet sheet, ManagedData data, int row, List<String> headers) throws McValidationException {
		Cell cell = null;
		int len = headers.size();
		for (int i = 0; i < len; i++) {
			String key = headers.get(i);
			cell = sheet.getCell(i, row);
			AttributeType attrType = data.getAttributeType(key);
			if (attrType != null) {
				if (ToolUtilities.isStringEqual("tmpltID", key)) {
					data.setUserProperty(key, cell.getContents());
				} else if (attrType.getClassType().equals("AttachObject")) {
					String fileName = cell.getContents();
					// Blank attachment cells set nothing, so readAttach later sees null and clears
					// the attribute.
					if (!Utils.isBlank(fileName)) {
						data.setUserProperty(key, fileName);
					}
				}
				else if (isFileSavedAttr(key, tmpInfo, attrType)) {
					data.setUserProperty(key, cell.getContents());
				}
				else {
					data.setProperty(key, cell.getContents());
				}
			}
		}
		return ++row;
	}

	/**
	 * Writes "guid.job" for each side (or blank), the periodic number (or blank), and "true" or
	 * blank for each copy flag. parseJob splits at the last dot, so the guid may contain dots but
	 * the job name must not.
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
		} else {
			ss.add("");
		}
		if (link.isSrcCopy()) {
			ss.add("true");
		} else {
			ss.add("");
		}
		if (link.isDstCopy()) {
			ss.add("true");
		} else {
			ss.add("");
		}

		return writeRow(sheet, ss, row, 0);
	}

	private static int writeERelation(WritableSheet sheet, EFlowLinkInfo link, int row) throws Exception {
		List<String> ss = new ArrayList<>();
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
		// A constant 100 fills the periodic column for EFlow links.
		ss.add(String.valueOf(100));

		if (link.isSrcCopy()) {
			ss.add("true");
		} else {
			ss.add("");
		}

		if (link.isDstCopy()) {
			ss.add("true");
		} else {
			ss.add("");
		}

		return writeRow(sheet, ss, row, 0);
	}

	/**
	 * Builds one cell per attribute in attrs order, matching writeHeader. The five reference
	 * attributes and depend-PSM values are written as the GUID of what they point to, and FBom
	 * values as its name, each falling back to the raw RDN. Attachments are written as their file
	 * name and file-saved attributes as 1 or 0.
	 */
	private static int writeData(TemplateInfo tmpInfo, WritableSheet sheet, ManagedData data, int row, List<Attribute> attrs, dfcIntf intf) throws Exception {
		List<String> ss = new ArrayList<String>();
		for (Attribute attr : attrs) {
			MOFMOAttribute attrValue = data.getAttribute(attr.getName());
			String type = attr.getType();

			if (!ToolUtilities.isStringEqual("tmpltID", attr.getName()) && !ToolUtilities.isStringEqual("parentDFP", attr.getName())
					&& !ToolUtilities.isStringEqual("copyFromPSM", attr.getName())
					&& !ToolUtilities.isStringEqual("copyInFlow", attr.getName())
					&& !ToolUtilities.isStringEqual("mirrorSource", attr.getName())) {
				if (PIMBase.isFBom(attr.getCustomerExtension())) {

					String sValue = "";
					// An invalid value leaves the cell empty.
					if (attrValue.isValid()) {
						String rdn = attrValue.toString();
						sValue = intf.getMoName(rdn);
						if (sValue == null) {
							sValue = rdn;
						}
					}
					ss.add(sValue);
				} else if (PIMBase.isDependPsm(attr.getCustomerExtension())) {
					// exported as the GUID of the referenced PSM, falling back to the raw rdn
					String sValue = "";
					if (attrValue.isValid()) {
						String rdn = attrValue.toString();
						sValue = intf.getGUID(rdn);
						if (sValue == null) {
							sValue = rdn;
						}
					}
					ss.add(sValue);
				} else if (type.equals("AttachObject")) {
					BriefAttachObject o = null;

					Object value = attrValue.getValue();
					if (value == null) {
						ss.add("");
					} else {
						if (value instanceof AttachObject) {
							o = new BriefAttachObject((AttachObject) value);
						} else {
							o = (BriefAttachObject) value;
						}
						// An AttachObject is wrapped first so its file name can be read.
						ss.add(o.getFileName());
					}
				}
				// file-saved attributes are written only as a 1/0 flag telling whether a value exists
				else if (isFileSavedAttr(tmpInfo, attr)) {
					if (attrValue.getValue() != null) {
						ss.add("1");
					} else {
						ss.add("0");
					}
				} else {
					ss.add(attrValue.toString());
				}
			} else {
				String sValue = "";
				if (attrValue.isValid()) {
					String rdn = attrValue.toString();
					sValue = intf.getGUID(rdn);
					if (sValue == null) {
						sValue = rdn;
					}
				}
				ss.add(sValue);
			}
		}

		return writeRow(sheet, ss, row, 0);
	}

	/**
	 * Progress label "source ==> target"; the target part is left out when the link has none.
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

	private static String getNameText(EFlowLinkInfo link) {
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
	 * Instances are labelled by their GUID.
	 */
	private static String getNameText(ManagedData data) {
		return PIMBase.getGUID(data);
	}

	private static int writeRow(WritableSheet sheet, String s, int row, int formatType) throws WriteException {
		return writeRow(sheet, new String[] { s }, row, formatType);
	}

	private static int writeRow(WritableSheet sheet, String[] ss, int row, int formatType) throws WriteException {
		return writeRow(sheet, Arrays.asList(ss), row, formatType);
	}

	/**
	 * Writes each string in its own column starting at A and returns the next row. A blank value
	 * is first written as a single space and, after the cell is added, set back to the original
	 * string.
	 */
	private static int writeRow(WritableSheet sheet, List<String> ss, int row, int formatType) throws WriteException {
		int col = -1;
		for (String s : ss) {
			Label cell = null;
			if (Utils.isBlank(s)) {
				cell = new Label(++col, row, " ");
			} else {
				cell = new Label(++col, row, s);
			}
			switch (formatType) {
			case 1:
				formatTemplateInfo(cell);
				break;
			case 2:
				formatModelInfo(cell);
				break;
			case 3:
				formatAttr(cell);
				break;
			case 4:
				formatHeader(cell);
				break;
			}
			sheet.addCell(cell);
			if (Utils.isBlank(s)) {
				cell.setString(s);
			}
		}
		return ++row;
	}

	private static void writeDescription(WritableSheet sheet, String content, int row, int col) throws RowsExceededException, WriteException {
		sheet.addCell(new Label(col, row, content));
	}

	/**
	 * Errors from write and close are swallowed, so callers see no failure from the final flush.
	 */
	private static void write(WritableWorkbook w) {
		if (w != null) {
			try {
				w.write();
			} catch (Exception e) {
			}
		}
	}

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
	 * Adds every AttachObject attribute and every attribute that isFileSavedAttr picks for this
	 * revision.
	 */
	private static void collectAttachAttrs(TemplateInfo tmpInfo, List<Attribute> attrs, Collection<Attribute> attachAttrs) {
		for (Attribute attr : attrs) {
			String type = attr.getType();

			if (type.equals("AttachObject") || isFileSavedAttr(tmpInfo, attr)) {
				attachAttrs.add(attr);
			}
		}
	}

	/**
	 * Splits at the last dot, so "2.job1" gives ["2","job1"] and "a.b.job" gives ["a.b","job"]. A
	 * missing dot, a leading dot as in ".sdf", or a trailing dot fails, and the message gives the
	 * 1-based row.
	 */
	private static String[] parseJob(String s, int row) throws Exception {
		int iPos = s.lastIndexOf(".");
		if (iPos <= 0 || iPos == s.length() - 1) {
			throw new Exception(dfcutil.getString("Invalid guid and job") + ": " + s + ", at row " + (row + 1));
		}
		return new String[] { s.substring(0, iPos), s.substring(iPos + 1) };
	}

	/**
	 * Server failures are recorded with the row rather than thrown, so one bad relation does not
	 * stop the sheet.
	 */
	private static void importRelation(SimpleDCoreRelation r, MultipleException exp, int row, boolean isDel, boolean ignoreVersion, dfcIntf intf) {
		try {
			intf.importSysFlowRelation(r, isDel, ignoreVersion);
		} catch (Exception e) {
			exp.addException("At row: " + row + ", " + e.getMessage());
		}
	}

	/**
	 * Same as the system-flow variant, but imports into the given flow.
	 */
	private static void importRelation(DCoreRoot dstFlow, SimpleDCoreRelation r, MultipleException exp, int row, boolean isDel, boolean ignoreVersion, dfcIntf intf) {
		try {
			intf.importDCoreRelation(dstFlow, r, isDel, ignoreVersion);
		} catch (Exception e) {
			exp.addException("At row: " + row + ", " + e.getMessage());
		}
	}

	/**
	 * Parsed formula: the expression is normalized for MVEL, lefts are the target names it assigns
	 * or compares, and rights are the other names it reads.
	 */
	public static class Formula {
		private Set<String> lefts = new TreeSet<String>();
		private Set<String> rights = new TreeSet<String>();
		private String expression;

		public Formula() {
		}

		public Formula(String s) {
			setExpression(s);
		}

		/**
		 * Returns copies, so callers cannot change the parsed sets.
		 */
		public Collection<String> getLefts() {
			return new TreeSet<String>(this.lefts);
		}

		public Collection<String> getRights() {
			return new TreeSet<String>(this.rights);
		}

		public void setExpression(String s) {
			clear();
			// placeholders shield the two-character operators while a single '=' is turned into '=='
			String sRc = "!@#$%^&*()";
			String sLowEqual = "&*()*(*";
			String sGreatEqual = "$^%%#%^";
			String sNoneEqual = ")(*#$%^(*&";
			s = ToolUtilities.replaceAll(s, "==", sRc);
			s = ToolUtilities.replaceAll(s, "<=", sLowEqual);
			s = ToolUtilities.replaceAll(s, ">=", sGreatEqual);
			s = ToolUtilities.replaceAll(s, "!=", sNoneEqual);
			// With the comparison operators shielded, every remaining "=" becomes "==":
			// "CB1020=CB1021+CB1022" turns into "CB1020==CB1021+CB1022", while "<=" comes back
			// unchanged.
			s = ToolUtilities.replaceAll(s, "=", "==");
			s = ToolUtilities.replaceAll(s, sRc, "==");
			s = ToolUtilities.replaceAll(s, sLowEqual, "<=");
			s = ToolUtilities.replaceAll(s, sGreatEqual, ">=");
			s = ToolUtilities.replaceAll(s, sNoneEqual, "!=");
			this.expression = s;
			parse();
		}

		public String getExpression() {
			return this.expression;
		}

		/**
		 * Compiles with MVEL and inspects the last node. For a binary operation the left operand
		 * is compiled on its own and its inputs become lefts; another boolean node gives its left
		 * name; an assignment gives the assigned name. All remaining inputs of the full expression
		 * become rights.
		 */
		private void parse() {
			this.lefts.clear();

			ParserContext parser = new ParserContext();
			Object exp = org.mvel2.LJava.getLastToken(MVEL.compileExpression(this.expression, parser));
			if (exp instanceof BooleanNode) {
				if (exp instanceof BinaryOperation) {
					String sLeftExp = ((BinaryOperation) exp).getLeft().toString();
					ParserContext parserLeft = new ParserContext();
					MVEL.compileExpression(sLeftExp, parserLeft);
					this.lefts.addAll(parserLeft.getInputs().keySet());
				} else {
					this.lefts.add(((BooleanNode) exp).getLeft().getName());
				}
			} else if (exp instanceof AssignmentNode) {
				this.lefts.add(((AssignmentNode) exp).getName());
			}

			// Example: "CB1020==CB1021+CB1022+CB1023" gives lefts {CB1020} and rights {CB1021,
			// CB1022, CB1023}.
			Collection<String> inputs = parser.getInputs().keySet();
			inputs.removeAll(this.lefts);
			this.rights.clear();
			this.rights.addAll(inputs);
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

		public String toLogString() {
			return getExpression() + " | Left=" + ToolUtilities.listToLog(this.lefts, false) + " | Right=" + ToolUtilities.listToLog(this.rights, false);
		}
	}

	/**
	 * Produces one relation per pair of right and left names, with the right as source and the
	 * left as target, both on the info row's job and periodic; 3 rights and 1 left give 3
	 * relations.
	 */
	private static Collection<SimpleDCoreRelation> parseRelations(Formula formula, Map<String, Object> map) throws Exception {
		Collection<SimpleDCoreRelation> relations = new ArrayList<SimpleDCoreRelation>();
		String jobName = (String) map.get("JOB_NAME");
		int p = (Integer) map.get("PERIODIC");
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
	 * Accepts revision 1.0, 2.0 or 3.0 of the PSM type; when none fits, the 3.0 mismatch message
	 * is the one thrown.
	 */
	public static void validatePsmTmpInfo(TemplateInfo tmpInfo) throws Exception {
		try {
			psmInfo1_0.validate(tmpInfo);
		} catch (Exception exp) {
			try {
				psmInfo2_0.validate(tmpInfo);
			} catch (Exception exp2) {
				try {
					psmInfo3_0.validate(tmpInfo);
				} catch (Exception exp3) {
					throw exp3;
				}
			}
		}
	}

	/**
	 * The environment is named after the file without its extension and is created when it does
	 * not exist yet.
	 */
	public static void doImportEnv(ProgressControllerFEIntf prog, File envFile, boolean ignoreVersion, dfcIntf intf) throws RemoteException, Exception {
		String sEnvName = ToolUtilities.getFileNameWithoutExt(envFile.getName());
		Env env = intf.getEnv(sEnvName);
		if (env == null) {
			intf.createEnv(sEnvName, "", ignoreVersion);
			env = intf.getEnv(sEnvName);
		}
		ProgressCtrlUtil.assertCancel(prog);
		if (env == null) {
			throw new Exception("Failed to import env when create : " + sEnvName);
		}
		doImportEnv(prog, envFile, env.getEnvMo(), ignoreVersion, intf);
	}

	public static void doImportEnv(ProgressControllerFEIntf prog, File envFile, EnvMO envMo, boolean ignoreVersion, dfcIntf intf) throws RemoteException, Exception {
		if (envMo == null) {
			throw new Exception("Failed to import env when create env");
		}
		byte[] file = ToolUtilities.readFile(envFile.getAbsolutePath());
		doImportEnv(prog, file, envMo, ignoreVersion, intf);
	}

    /**
     * Restores every variable from the file. Ordinary variables are moved under this environment,
     * their passwords decoded, and saved one by one. System-variable entries are held by variable
     * name and saved afterwards against the saved variable of that name, decoded with that
     * variable's type; entries without such a variable are dropped. The environment cache is
     * reloaded at the end.
     */
    public static void doImportEnv(ProgressControllerFEIntf prog, byte[] file, EnvMO envMo, boolean ignoreVersion, dfcIntf intf) throws RemoteException, Exception {
        if (envMo == null) {
            throw new Exception("Failed to import env when create env");
        }
        List<ManagedData> lstMOs = intf.restoreDatasFromString(MDUtil.getClassNameForMo(EnvVariable.class), file, false);
        ProgressCtrlUtil.setMaximum(prog, lstMOs.size());
        Map<String, EnvVariable> varNameMap = new TreeMap<String, EnvVariable>();
        Map<String, SysEnvVariable> sysVarMap = new TreeMap<String, SysEnvVariable>();
        for (int i = 0; i < lstMOs.size(); i++) {
            ProgressCtrlUtil.assertCancel(prog);
            ManagedData mo = lstMOs.get(i);
            if (mo instanceof EnvVariable) {
                // Both kinds restore as EnvVariable, so the exported class name tells a system
                // variable apart; its variable name comes from the parent DN.
                if (MDUtil.getClassNameForMo(SysEnvVariable.class).equals(BackupUtil.getExportClassName(mo))) {
                    String varName = SysEnvVariable.getNameFromDistingualishID(mo.getPDN());
                    SysEnvVariable sysVar = new SysEnvVariable();
                    sysVar.setValue(((EnvVariable) mo).getValue());
                    sysVarMap.put(varName, sysVar);
                } else {
                    mo.setPDN(envMo.getRDN());
                    EnvVariable newVar = (EnvVariable) mo;
                    decipherVarPassword(newVar);
                    ProgressCtrlUtil.sendProcess(prog, i, dfcutil.getString("Import env") + " : " + envMo.getName() + " (" + (i + 1) + "/" + lstMOs.size() + ")", true);
                    newVar = intf.saveEnvVar(envMo.getName(), newVar, ignoreVersion);
                    varNameMap.put(newVar.getName(), newVar);
                }
            }
        }
        if (!sysVarMap.isEmpty()) {
            for (Map.Entry<String, SysEnvVariable> entry : sysVarMap.entrySet()) {
                EnvVariable var = varNameMap.get(entry.getKey());
                SysEnvVariable sysVar = entry.getValue();
                if (var == null) {
                    continue;
                }
                decipherSysVarPassword(sysVar, var.getType());
                intf.saveSysEnvVar(var.getRDN(), sysVar);
            }
        }
        intf.forceReloadEnvCache(envMo.getName());
    }

    /**
     * Reads the file and hands its bytes to the byte-array form.
     */
    public static void doImportUdf(ProgressControllerFEIntf prog, File udfFile, UdfLibrary udfLib, boolean ignoreVersion, dfcIntf intf) throws RemoteException, Exception {
        if (udfLib == null) {
            throw new Exception("Failed to import to null UDF library");
        }
        byte[] file = ToolUtilities.readFile(udfFile.getAbsolutePath());
        doImportUdf(prog, file, udfLib, ignoreVersion, intf);
    }

    /**
     * Each restored UDF is put under the library and saved by library name; other restored objects
     * are skipped.
     */
    public static void doImportUdf(ProgressControllerFEIntf prog, byte[] file, UdfLibrary udfLib, boolean ignoreVersion, dfcIntf intf) throws RemoteException, Exception {
        if (udfLib == null) {
            throw new Exception("Failed to import to null UDF library");
        }
        List<ManagedData> lstMOs = intf.restoreDatasFromString(MDUtil.getClassNameForMo(UdfMo.class), file, false);
        ProgressCtrlUtil.setMaximum(prog, lstMOs.size());
        for (int i = 0; i < lstMOs.size(); i++) {
            ProgressCtrlUtil.assertCancel(prog);
            ManagedData mo = lstMOs.get(i);
            if (mo instanceof UdfMo) {
                mo.setPDN(udfLib.getRDN());
                UdfMo newUdf = (UdfMo) mo;
                ProgressCtrlUtil.sendProcess(prog, i, dfcutil.getString("Import UDF") + " : " + newUdf.getName() + " (" + (i + 1) + "/" + lstMOs.size() + ")", true);
                newUdf = intf.saveUdf(udfLib.getName(), newUdf, ignoreVersion);
            }
        }
    }

    /**
     * Writes a tree of named objects to disk. When folderClass equals or extends the object's
     * class, the object becomes a sub-directory named by the hex form of its name, and its named
     * children are written inside. Otherwise it becomes a file named by the hex form of its RDN
     * plus ".xml".
     */
    public static void doExportNamedMoWithFolder(NamedMO mo, String sPath, Class<?> folderClass, dfcIntf intf) throws RemoteException, Exception {
        if (mo == null) {
            return;
        }
        if (mo.getClass().isAssignableFrom(folderClass)) {
            String subFolder = mo.getName();
            subFolder = ToolUtilities.string2HexCode(subFolder);
            String sNewPath = sPath + "/" + subFolder;
            ToolUtilities.createFolder(sNewPath);
            // A folder without children still gets its directory, created just above.
            List<ManagedData> childMos = intf.getChildMos(mo.getRDN());
            if (ToolUtilities.isCollectionEmpty(childMos)) {
                return;
            }
            for (ManagedData childMo : childMos) {
                if (childMo instanceof NamedMO) {
                    doExportNamedMoWithFolder((NamedMO) childMo, sNewPath, folderClass, intf);
                }
            }
        } else {
            String sFileName = sPath + "/" + ToolUtilities.string2HexCode(mo.getRDN()) + ".xml";
            doExportSimpleMo(mo, sFileName);
        }
    }

    /**
     * First sets the object's parent DN to null on the caller's instance, so the file does not
     * carry its parent, then writes it as UTF-8 XML with a declaration line.
     */
    public static void doExportSimpleMo(ManagedData mo, String sFilePath) throws McException, Exception {
        mo.setPDN(null);
        String sEncod = "UTF-8";
        Element ele = BackupUtil.ManagedDataToElment(null, mo, sEncod);
        String sXml = "<?xml version=\"1.0\" encoding=\"" + sEncod + "\"?>";
        sXml += "\n" + ToolUtilities.xmlDom4j2String(ele, sEncod);
        ToolUtilities.createFile(sFilePath, sXml, sEncod);
    }

    /**
     * Fills the given empty instance from the XML file and leaves its parent DN for the caller to
     * set.
     */
    public static ManagedData doImportSimpleMo(MDBase emptyMo, String sFile) throws Exception {
        String sEncod = "UTF-8";
        String file = ToolUtilities.readFile(sFile, sEncod, true).toString();
        Element ele = ToolUtilities.xmlString2Dom4j(file);
        return BackupUtil.ManagedDataFromElmentWithoutPDN(emptyMo, ele, sEncod);
    }

    /**
     * Reverse of doExportNamedMoWithFolder. Each directory becomes a folder object of folderClass,
     * named by decoding the hex directory name and saved under sPDN, and its entries are imported
     * under the new folder's RDN. Each file becomes a leafClass object saved under sPDN.
     */
    public static void doImportNamedMoWithFolder(File file, String sPDN, Class<?> folderClass, Class<?> leafClass, boolean ignoreVersion, dfcIntf intf) throws Exception {
        if (file.isDirectory()) {
            String folderName = file.getName();
            folderName = ToolUtilities.hexCode2String(folderName);
            NamedMO mo = (NamedMO) folderClass.newInstance();
            mo.setPDN(sPDN);
            mo.setName(folderName);
            mo = intf.saveNamedMo(mo, ignoreVersion);
            File[] childFiles = file.listFiles();
            if (ToolUtilities.isObjectEmpty(childFiles)) {
                return;
            }
            for (File childFile : childFiles) {
                doImportNamedMoWithFolder(childFile, mo.getRDN(), folderClass, leafClass, ignoreVersion, intf);
            }
        } else if (file.isFile()) {
            MDBase emptyMo = intf.newMoByClassName(MDUtil.getClassNameForMo(leafClass));
            ManagedData pjMo = doImportSimpleMo(emptyMo, file.getAbsolutePath());
            pjMo.setPDN(sPDN);
            intf.saveNamedMo((NamedMO) pjMo, ignoreVersion);
        }
    }
    
    /**
     * Pads to ten digits, e.g. 7 gives "0000000007", so generated names sort in numeric order.
     */
    public static String getFormatString4Num(int num) {
        DecimalFormat format = new DecimalFormat("0000000000");
        return format.format(num);
    }
    
    /**
     * Dumps the given RDNs into the file through its own manager connection, which is closed in
     * finally.
     */
    public static void exportVersionXML(File exportFile,List<String> rdns,dfcIntf intf) throws Exception {
        
        MDMgrConn moMgr = null;
        try {
            String folder = exportFile.getName();
            moMgr = new MDMgrConn();
                BackupUtil.dumpRDNDatasToFile(moMgr, exportFile.getPath(), rdns, "UTF-8", true);
                
            
        }finally {
            if(moMgr!=null) {
                moMgr.close();
            }
        }
        
    }
    
    public static List<String> importVersionXML(File versionFile,dfcIntf intf) throws Exception {
        return intf.restoreRDNDatasFromFile("VersionDataMO", versionFile.getAbsolutePath(), false);
    }

    /**
     * Writes all version objects in pages of 256 RDNs, one file per page named "D" plus a padded
     * page number. max is the page count rounded up, so 600 objects give 3 pages, D0000000001 to
     * D0000000003.
     */
    public static void exportVersion2XML(ProgressControllerFEIntf proCtrl,File exportFolder, dfcIntf intf) throws Exception {
        MultipleException exp=new MultipleException(dfcutil.getString("Export VersionMO Error"));
        OrderByPair orderBy = new OrderByPair("ID",0);
        boolean cancel = false;
        int progress = 0; 
        int start = 0; 
        int count = 1024 / 4; 
        int max=0;
        int totalNum = 0;
        int fileNum=0;
        try {
            MultiPageResult<String> res = null;
            totalNum = intf.countMO("VersionDataMO", null);
            boolean zero=false;
            max = totalNum/count;
            if(totalNum%count != 0) {
                max ++;
            }
            if(max == 0) {
                zero=true;
                max=1;
            }
            proCtrl.setMaximum(max);
           
            // one file per page of version RDNs
            do {
                // The file number advances even for an empty page, but no file is written for it.
                fileNum++;
                String file = "D"+getFormatString4Num(fileNum);
                String sNewPath = exportFolder + File.separator + file;
                File fileNewPath = new File(sNewPath);
                res = intf.getMoRDNsByClass("VersionDataMO", null, orderBy, start, count);
                List<String> dataList = res.getListData();
                if(dataList != null && !dataList.isEmpty()) {
                    if(proCtrl.isCanceled() || proCtrl.isTerminated()) {
                        cancel = true;
                        break;
                    }
                    exportVersionXML(fileNewPath, dataList, intf);
                    progress++;
                    proCtrl.sendProcess(progress, dfcutil.getString("exporting")+file,true);
                }
                if(cancel) {
                    break;
                }
                start = start + count;
            }while(start < res.getTotalCount());
            if(zero) {
                proCtrl.sendProcess(max, "",true);
            }
        }catch(Exception e) {
            exp.addException(e);
        }
        proCtrl.sendStopProcess();
        if(exp.hasChildException()) {
            throw exp;
        }
    }
    /**
     * Imports each file on its own, recording a failing file and continuing with the rest; a
     * cancel ends the loop after the current file.
     */
    public static void importVersionFrmXML(ProgressControllerFEIntf proCtrl,Collection<File> dirFiles,dfcIntf intf) throws Exception {
        MultipleException exp=new MultipleException(dfcutil.getString("Import VersionMO Error"));
        int max = dirFiles.size();
        int progress = 0;
        for(File dir : dirFiles) {
            ProgressCtrlUtil.assertCancel(proCtrl);
            boolean zero=false;
            try {
                try {
                    
                    importVersionXML(dir, intf);
                } catch (Exception e) {
                    exp.addException(e);
                }
                ProgressCtrlUtil.setMaximum(proCtrl, max);
                if(proCtrl.isCanceled() || proCtrl.isTerminated()) {
                    break;
                }
                progress++;
                proCtrl.sendProcess(progress, dfcutil.getString("importing")+dir.getName(), true);
                if(zero) {
                    proCtrl.sendProcess(max, "",true);
                }
            }catch (Exception e) {
                System.err.println(dir.getAbsolutePath()+" import error");
                exp.addException(e);
            }
        }
        
        ProgressCtrlUtil.sendStopProcess(proCtrl);
        
        if(exp.hasChildException()) {
            throw exp;
        }
    }

    /**
     * e.g. label "Daily" gives "Queue_Daily", used for the XML file and for its sibling folder of
     * queue lists.
     */
    public static String getQueueFileName(DCoreRoot flowRoot) {
        return "Queue_" + flowRoot.getFileNameLabel();
    }

    /**
     * Only .xml files are imported; other files still take their share of the progress range.
     */
    public static void importDCoreQueues(ProgressControllerFEIntf proCtrl, List<File> xmlFiles, boolean ignoreVersion, dfcIntf intf) throws Exception {
        int iCnt = xmlFiles.size();
        for (int i = 0; i < iCnt; i++) {
            ProgressCtrlUtil.assertCancel(proCtrl);//判断当前是否点击停止导入按钮
            File file = xmlFiles.get(i);
            if (ToolUtilities.isStringEqual("xml", ToolUtilities.getExtOfFile(file.getName()), true)) {
                ProgressCtrlUtil.sendProcess(proCtrl, i * 100 / iCnt, dfcutil.getString("Import queue from file") + " : " + file.getName(), true);
                importOneQueue(new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, proCtrl), file, ignoreVersion, intf);
            }
        }
    }

    /**
     * The root element names the flow by type and name. User-fixed, scheduled, stream and EFlow
     * flows that cannot be found end the import quietly, and any other type is resolved as the
     * system fixed flow of the root's periodic. Queue list files are looked for in a folder beside
     * the XML with the same base name.
     */
    public static void importOneQueue(ProgressControllerFEIntf proCtrl, File file, boolean ignoreVersion, dfcIntf intf) throws Exception {
        String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
        Element eleRoot = ToolUtilities.xmlString2Element(sXml);
        int iPreriod = ToolUtilities.getInteger(eleRoot.attributeValue("periodic"), -1);
        String sFlowName = ToolUtilities.getString(eleRoot.attributeValue("name"), "");
        String sFlowType = ToolUtilities.getString(eleRoot.attributeValue("type"), "system fix schedule");
        DCoreRoot flowRoot = null;
        if (DCoreRoot.isUserFixedFlow(sFlowType)) {
            flowRoot = intf.getFixedFlowByName(sFlowName);
            if (flowRoot == null) {
                return;
            }
        } else if (DCoreRoot.isScheduledFlow(sFlowType)) {
            flowRoot = intf.getScheduledFlow(sFlowName);
            if (flowRoot == null) {
                return;
            }
        } else if (DCoreRoot.isStreamFlow(sFlowType)) {
            flowRoot = intf.getStreamFlowByName(sFlowName);
            if (flowRoot == null) {
                return;
            }
        } else if (DCoreRoot.isEFlow(sFlowType)) {
            flowRoot = intf.getEFlowByName(sFlowName);
            if (flowRoot == null) {
                return;
            }
        } else {
            flowRoot = intf.getSystemFixedFlow(DCorePeriodic.getPeriodicByInt(iPreriod));
        }
        List<Element> lstChild = eleRoot.elements();
        if (ToolUtilities.isObjectEmpty(lstChild)) {
            return;
        }
        File queueListFolder = new File(file.getParentFile().getAbsolutePath() + "/" + ToolUtilities.getFileNameWithoutExt(file.getName()) + "/");
        int iCnt = lstChild.size();
        for (int i = 0; i < lstChild.size(); i++) {
            ProgressCtrlUtil.assertCancel(proCtrl);
            Element eleChild = lstChild.get(i);
            ChildProgress cProg = new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, proCtrl);
            // EFlows use their own queue and queue-list import.
            if (flowRoot instanceof EFlowMo) {
                importOneEQueueOrGroup(cProg, (EFlowMo) flowRoot, flowRoot.getRDN(), eleChild, queueListFolder, ignoreVersion, intf);
            } else {
                importOneQueueOrGroup(cProg, flowRoot, flowRoot.getRDN(), eleChild, queueListFolder, ignoreVersion, intf);
            }
        }
    }

    public static void exportDCoreQueues(ProgressControllerFEIntf progCtrl, DCoreRoot flowRoot, File selFolder, dfcIntf intf) throws RemoteException, Exception {
        exportDCoreQueues(progCtrl, flowRoot, selFolder, null, intf);
    }

    /**
     * Writes the flow's queue tree as XML, then one node-list file per queue into a folder named
     * like the XML file without its extension.
     */
    public static void exportDCoreQueues(ProgressControllerFEIntf progCtrl, DCoreRoot flowRoot, File selFolder, String dstName, dfcIntf intf) throws RemoteException, Exception {
        String sEncode = "UTF-8";
        DocumentFactory doc = DocumentFactory.getInstance();
        Element rootEle = doc.createElement("root");
        rootEle.addAttribute("periodic", flowRoot.getPeriodic().getPeriodic() + "");
        rootEle.addAttribute("name", flowRoot.getName());
        rootEle.addAttribute("type", flowRoot.getFlowType());
        ProgressCtrlUtil.assertCancel(progCtrl);
        exportDCoreQueues(flowRoot, rootEle, intf);
        String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
        sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
        if (dstName == null) {
            dstName = getQueueFileName(flowRoot) + ".xml";
        }
        ToolUtilities.createFile(selFolder.getAbsolutePath() + "/" + dstName, sXml, sEncode);
        List<DCoreQueue> lstQueues = intf.getAllChildQueue(flowRoot.getRDN());
        if (ToolUtilities.isObjectEmpty(lstQueues)) {
            return;
        }
        int iCnt = lstQueues.size();
        for (int i = 0; i < lstQueues.size(); i++) {
            ProgressCtrlUtil.assertCancel(progCtrl);
            DCoreQueue queue = lstQueues.get(i);
            ProgressCtrlUtil.sendProcess(progCtrl, i * 100 / iCnt, dfcutil.getString("Export queue list") + " : " + queue.getName(), true);
            ChildProgress childProg = new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, progCtrl);
            // dstName is always set by this point, so the folder is dstName without its extension,
            // the same folder importOneQueue derives from the XML name.
            String queueFolder = getQueueFileName(flowRoot);
            if (dstName != null) {
                queueFolder = ToolUtilities.getFileNameWithoutExt(dstName);
            }
            exportQueueList(childProg, queue, new File(selFolder.getAbsolutePath() + "/" + queueFolder + "/"), intf);
        }
    }

    /**
     * Adds child groups first, then queues. Each queue records size, status and its ID as
     * unique_id, which names its .queue file; groups carry their name as text and nest their own
     * children.
     */
    protected static void exportDCoreQueues(ManagedData pMo, Element rootEle, dfcIntf intf) throws Exception {
        List lst = new ArrayList();
        List lstChildGroup = intf.getChildQGroup(pMo.getRDN());
        if (!ToolUtilities.isObjectEmpty(lstChildGroup)) {
            lst.addAll(lstChildGroup);
        }
        List lstChildQueue = intf.getChildQueueOfParent(pMo);
        if (!ToolUtilities.isObjectEmpty(lstChildQueue)) {
            lst.addAll(lstChildQueue);
        }
        DocumentFactory doc = DocumentFactory.getInstance();
        for (Object obj : lst) {
            if (obj instanceof DCoreQueue) {
                DCoreQueue queue = (DCoreQueue) obj;
                Element ele = doc.createElement("queue");
                ele.addAttribute("max_size", queue.getMaxRunSize() + "");
                ele.addAttribute("status", queue.getStatus() + "");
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
                exportDCoreQueues(group, ele, intf);
            }
        }
    }

    /**
     * A queue element creates the queue and then loads its node list from "<unique_id>.queue". A
     * group element creates the group and recurses with the group's RDN as parent, and other
     * element names are ignored.
     */
    protected static void importOneQueueOrGroup(ProgressControllerFEIntf proCtrl, DCoreRoot flowRoot, String pdn, Element eleQueueOrGroup, File queueListFolder, boolean ignoreVersion, dfcIntf intf) throws Exception {
        if (eleQueueOrGroup.getName().equals("queue")) {
            DCoreQueue newQueue = new DCoreQueue();
            Element eleName = eleQueueOrGroup.element("queue_name");
            String sName = eleName.getText();
            newQueue.setQueueName(eleName.getText());
            newQueue.setStatus(ToolUtilities.getInteger(eleQueueOrGroup.attributeValue("status"), 0));
            newQueue.setMaxRunSize(ToolUtilities.getInteger(eleQueueOrGroup.attributeValue("max_size"), 0));
            newQueue = intf.importQueue(flowRoot, pdn, newQueue, ignoreVersion);
            String sFileID = eleQueueOrGroup.attributeValue("unique_id");
            importOneQueueList(proCtrl, flowRoot, newQueue, fileInFolder(queueListFolder, sFileID + ".queue"), ignoreVersion, intf);
        } else if (eleQueueOrGroup.getName().equals("queue_group")) {
            DCQueueGroup group = new DCQueueGroup();
            group.setName(eleQueueOrGroup.getText().trim());
            group = intf.importQueueGroup(pdn, group, ignoreVersion);
            List<Element> lstChild = eleQueueOrGroup.elements();
            if (ToolUtilities.isObjectEmpty(lstChild)) {
                return;
            }
            int iCnt = lstChild.size();
            for (int i = 0; i < iCnt; i++) {
                Element eleChild = lstChild.get(i);
                ChildProgress childProgress = new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, proCtrl);
                importOneQueueOrGroup(childProgress, flowRoot, group.getRDN(), eleChild, queueListFolder, ignoreVersion, intf);
            }
        }
    }

    /**
     * Resolves both paths canonically and rejects a name that lands on the folder itself or
     * outside it; "../x.queue", for example, throws IOException.
     */
    private static File fileInFolder(File folder, String fileName) throws IOException {
        File base = folder.getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        if (target.equals(base) || !target.toPath().startsWith(base.toPath())) {
            throw new IOException("Invalid queue file name: " + fileName);
        }
        return new File(folder.getAbsolutePath() + "/" + fileName);
    }

	/**
	 * Imports one trimmed node name per line into the queue. A missing or empty file imports
	 * nothing, and the finish signal is sent on every path.
	 */
	public static void importOneQueueList(ProgressControllerFEIntf proCtrl, DCoreRoot flowRoot, DCoreQueue queue, File file, boolean ignoreVersion, dfcIntf intf) throws Exception
	{
		try
		{
			if (!file.exists()) { return; }
			ProgressCtrlUtil.sendProcess(proCtrl, 1, "Begin import file : " + file.getAbsolutePath(), true);
			List<String> allLines = ToolUtilities.readFileLines(file.getAbsolutePath(), "UTF-8");
			if (ToolUtilities.isObjectEmpty(allLines)) { return; }
			int iCnt = allLines.size();
			ProgressCtrlUtil.setMaximum(proCtrl, iCnt);
			for (int i = 0; i < iCnt; i++)
			{
				ProgressCtrlUtil.assertCancel(proCtrl);
				int iPer = i * 100 / iCnt;
				String sLine = allLines.get(i);
				ProgressCtrlUtil.sendProcess(proCtrl, i, dfcutil.getString("Import nodes to queue") + " : " + (queue == null ? "" : queue.getQueueName()) + " ( " + i + " / " + iCnt + ")", true);
				intf.importQueueList(flowRoot.getRDN(), queue == null ? null : queue.getRDN(), sLine.trim(), ignoreVersion);
			}

		} finally
		{
			ProgressCtrlUtil.sendFinishProcess(proCtrl);
		}
	}

	/**
	 * Pages through the flow's system view 50 nodes at a time, filtered to this queue, and
	 * collects node names one per line; nothing is written when none are found. The file is
	 * "<queue ID>.queue", the name importOneQueueOrGroup looks for, and progress runs up to 90
	 * during the query.
	 */
	public static void exportQueueList(ProgressControllerFEIntf progCtrl, DCoreQueue queue, File selFolder, dfcIntf intf) throws Exception
	{
		DCoreRoot flowRoot = intf.getFlowByQueueOrGroup(queue.getRDN());
		DCoreAdvFilter filter = new DCoreAdvFilter(false, queue.getRDN());
		int iStartPos = 0;
		int iCount = 0;
		int iPageSize = 50;
		MultiPageResult rs = null;
		String sBuffer = "";
		for (;;)
		{
			ProgressCtrlUtil.assertCancel(progCtrl);
			rs = intf.queryViewCoreData(intf.getSystemView(), flowRoot, flowRoot.getOpTimeMill(), 1, null, filter, null, iStartPos, iPageSize);
			iCount = rs.getTotalCount();
			if (rs == null || !rs.hasData()) { break; }
			ProgressCtrlUtil.sendProcess(progCtrl, iStartPos * 90 / iCount, dfcutil.getString("Export queue list") + " : " + queue.getName() + "(" + iStartPos + " / " + iCount + ")", true);
			for (Object obj : rs.getListData())
			{
				ProgressCtrlUtil.assertCancel(progCtrl);
				if (!(obj instanceof DCoreCacheNode)) { continue; }
				DCoreCacheNode coreNode = (DCoreCacheNode) obj;
				sBuffer = sBuffer + coreNode.getName() + "\n";
			}
			iStartPos += iPageSize;
		}
		if (ToolUtilities.isStringEmpty(sBuffer)) { return; }
		File fil = new File(selFolder.getAbsolutePath() + "/" + queue.getID() + ".queue");
		ProgressCtrlUtil.sendProcess(progCtrl, 90, "Begin write to file  : " + fil.getAbsolutePath(), true);
		ToolUtilities.createFile(fil.getAbsolutePath(), sBuffer, "UTF-8");
		ProgressCtrlUtil.sendProcess(progCtrl, 100, "End write to file  : " + fil.getAbsolutePath(), true);
	}

	/**
	 * Like importPSMFrmExcel, but every instance is created from the given model, placed under the
	 * subject, and imported through the subject import with the user name. A row that fails to
	 * read ends that file, while a failed import is logged and recorded and the next row
	 * continues.
	 */
	public static void importSvPSMFrmExcel(ProgressControllerFEIntf proCtrl, SVSubject subject, Model pimModel, Collection<File> excelFiles, String sUser, dfcIntf intf) throws Exception
	{
		Workbook w = null;
		Sheet sheet = null;
		TemplateInfo info = new TemplateInfo();
		Map<String, Object> modelInfo = new TreeMap<String, Object>();
		List<String> headers = new ArrayList<String>();
		MDBase data = null;
		MultipleException exp = new MultipleException(dfcutil.getString("Import PSM Error"));
		//Attachment
		List<Attribute> attrs = null;
		Collection<Attribute> attachAttrs = new HashSet<Attribute>();
		File attachDir = null;
		boolean cancel = false;
		for (File excelFile : excelFiles)
		{
			int row = 0;
			int progress = 0;
			int max = 0;
			try
			{
				w = Workbook.getWorkbook(excelFile);
				sheet = w.getSheet(0);
				//read template info
				row = readTemplateInfo(sheet, info, row);
				//validate template info
				validatePsmTmpInfo(info);
				//read model info
				row = readModelInfo(sheet, modelInfo, row);
				//read header
				row = readHeader(sheet, headers, row);
				//read data
				max = sheet.getRows() - row;
				boolean zero = false;
				if (max == 0)
				{
					zero = true;
					max = 1;
				}
				ProgressCtrlUtil.setMaximum(proCtrl, max);
				//Attachments
				attrs = intf.getModelAttrList(pimModel.getRDN());
				collectAttachAttrs(info, attrs, attachAttrs);
				if (!attachAttrs.isEmpty())
				{
					attachDir = new File(excelFile.getParentFile(), getAttachDirName(pimModel));
					if (!attachDir.exists())
					{
						attachDir = null;
					}
				}
				int len = sheet.getRows() - row;
				for (int i = 0; i < len; i++)
				{
					if (ProgressCtrlUtil.isCancel(proCtrl) || ProgressCtrlUtil.isTerminated(proCtrl))
					{
						cancel = true;
						break;
					}
					data = intf.newMoByModel(pimModel);
					data.setPDN(subject.getRDN());
					row = readData(info, sheet, data, row, headers);
					//Attachments
					if (attachDir != null)
					{
						readAttachments(info, attachDir, data, row, attachAttrs, exp);
					}
					try
					{
						intf.importSvPSMFrmOutside(data, sUser);
					} catch (Exception e)
					{
						dfcutil.printlnConsoleError(ToolUtilities.getExceptionMessage(e, true));
						exp.addException(e);
					}
					progress++;
					ProgressCtrlUtil.sendProcess(proCtrl, progress, dfcutil.getString("importing") + getNameText(data), true);
				}
				if (zero)
				{
					ProgressCtrlUtil.sendProcess(proCtrl, max, "", true);
				}
			} catch (Exception e)
			{
				dfcutil.printlnConsoleError(ToolUtilities.getExceptionMessage(e, true));
				exp.addException(e);
			} finally
			{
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
			if (cancel)
			{
				break;
			}
		}
		ProgressCtrlUtil.sendStopProcess(proCtrl);
		if (exp.hasChildException()) { throw exp; }
	}

	/**
	 * Prints parseJob results for three sample inputs, the third failing, then parses a sample
	 * formula and prints its lefts and rights.
	 */
	public static void main(String[] args)
	{
		try
		{
			System.out.println(ToolUtilities.logString(parseJob("2.job1", 1), false));
			System.out.println(ToolUtilities.logString(parseJob("sdf.1", 1), false));
			System.out.println(ToolUtilities.logString(parseJob(".sdf", 1), false));
		} catch (Exception exp)
		{
			exp.printStackTrace();
		}
		Formula formula = new Formula("CB1020=CB1021+CB1022+CB1023");
		System.out.println(formula.getLefts());
		System.out.println(formula.getRights());
	}

	/**
	 * Writes the whole PIM folder tree, starting from the null parent, to
	 * "Export_PIM_Folder.folder".
	 */
	public static void exportPIMFolders(File selFolder, dfcIntf intf) throws RemoteException, Exception
	{
		String sEncode = "UTF-8";
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEle = doc.createElement("root");
		exportOnePIMFolder(intf, rootEle, null);
		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		ToolUtilities.createFile(selFolder.getAbsolutePath() + "/Export_PIM_Folder." + "folder", sXml, sEncode);
	}

	//Export the names of the given PIMs to a file, each placed after its basic model when already listed
	public static void exportPIMSequence(File dstFile, dfcIntf intf, Collection<Model> lstModels) throws Exception
	{
		List<Model> lstRet = new ArrayList<Model>();
		for (Model m : lstModels)
		{
			// A model whose basic model is already listed goes right after it; any other model
			// goes to the front. With A having no basic model, [B based on A, A] gives [B] and
			// then [A, B], and [A, B] gives [A] and then [A, B].
			String basic = intf.getBasicModel(m.getRDN());
			boolean inserted = false;
			if (!ToolUtilities.isStringEmpty(basic))
			{
				for (int i = 0; i < lstRet.size(); i++)
				{
					Model exist = lstRet.get(i);
					if (exist.getRDN().equals(basic))
					{
						lstRet.add(i + 1, m);
						inserted = true;
						break;
					}
				}
			}
			if (!inserted)
			{
				lstRet.add(0, m);
			}
		}
		// The mirror model is always appended last.
		lstRet.add(intf.getPsmMirrorModel());
		String sList = "";
		for (Model m : lstRet)
		{
			sList += m.getName() + "\r\n";
		}
		ToolUtilities.saveFile(dstFile.getAbsolutePath(), sList, "UTF-8", false);
	}

	/**
	 * Recurses through the PIM tree: folders become "folder" elements with their children nested,
	 * models become "pim" elements, and other children are left out.
	 */
	public static void exportOnePIMFolder(dfcIntf intf, Element eleParent, String sPDN) throws Exception
	{
		List<ManagedData> lstChild = intf.getPIMTreeChild(sPDN);
		if (ToolUtilities.isObjectEmpty(lstChild)) { return; }
		DocumentFactory doc = DocumentFactory.getInstance();
		for (ManagedData child : lstChild)
		{
			if (child instanceof PIMFolder)
			{
				Element ele = doc.createElement("folder");
				ele.addAttribute("name", ((PIMFolder) child).getName());
				eleParent.add(ele);
				exportOnePIMFolder(intf, ele, child.getRDN());
			} else if (child instanceof Model)
			{
				Element ele = doc.createElement("pim");
				ele.addAttribute("name", ((Model) child).getName());
				eleParent.add(ele);
			}
		}
	}

	public static void importPIMFolders(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception
	{
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		List<Element> lstEles = eleRoot.elements();
		for (Element ele : lstEles)
		{
			importOnePIMFolder(dfcintf, ele, null, ignoreVersion);
		}
	}

	/**
	 * Top-level folders are created with a null parent. A "pim" element moves the existing model
	 * of that name into the enclosing folder, and nothing happens when no such model exists.
	 */
	public static void importOnePIMFolder(dfcIntf dfcintf, Element element, PIMFolder parentFolder, boolean ignoreVersion) throws Exception
	{
		String sParentFolder = parentFolder == null ? null : parentFolder.getRDN();
		if (ToolUtilities.isStringEqual(element.getName(), "folder"))
		{
			String folderName = element.attributeValue("name");
			PIMFolder newFolder = dfcintf.savePIMFolder(folderName, sParentFolder, ignoreVersion);
			List<Element> lstChild = element.elements();
			if (ToolUtilities.isObjectEmpty(lstChild)) { return; }
			for (Element eleChild : lstChild)
			{
				importOnePIMFolder(dfcintf, eleChild, newFolder, ignoreVersion);
			}
		} else if (ToolUtilities.isStringEqual(element.getName(), "pim"))
		{
			String sPIMName = element.attributeValue("name");
			Model pimModel = dfcintf.getModelByPimName(sPIMName);
			if (pimModel != null)
			{
				dfcintf.movePIM2Folder(pimModel.getRDN(), sParentFolder, ignoreVersion);
			}
		}
	}

	public static void exportScheduledFlowFolders(File selFolder, dfcIntf intf) throws RemoteException, Exception
	{
		String sEncode = "UTF-8";
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEle = doc.createElement("root");
		exportSchFlowFolder(intf, rootEle, intf.getScheduledFlowRoot());
		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		ToolUtilities.createFile(selFolder.getAbsolutePath() + "/Scheduled_Flow_Folder." + "folder", sXml, sEncode);
	}

	public static void exportStreamFlowFolders(File selFolder, dfcIntf intf) throws RemoteException, Exception
	{
		String sEncode = "UTF-8";
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEle = doc.createElement("root");
		exportStreamFlowFolder(intf, rootEle, intf.getStreamFlowRootRoot());
		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		ToolUtilities.createFile(selFolder.getAbsolutePath() + "/Stream_Flow_Folder." + "stream_folder", sXml, sEncode);
	}

	/**
	 * Same shape as exportOnePIMFolder for stream flows: folders nest, and flows become "flow"
	 * elements by name.
	 */
	public static void exportStreamFlowFolder(dfcIntf intf, Element eleParent, ManagedData pMo) throws Exception
	{
		List<ManagedData> lstChild = intf.getChildStreamFlowOrFolder(pMo);
		if (ToolUtilities.isObjectEmpty(lstChild)) { return; }
		DocumentFactory doc = DocumentFactory.getInstance();
		for (ManagedData child : lstChild)
		{
			if (child instanceof StreamFlowFolder)
			{
				Element ele = doc.createElement("folder");
				ele.addAttribute("name", ((StreamFlowFolder) child).getName());
				eleParent.add(ele);
				exportStreamFlowFolder(intf, ele, child);
			} else if (child instanceof DCoreRoot)
			{
				Element ele = doc.createElement("flow");
				ele.addAttribute("name", ((DCoreRoot) child).getName());
				eleParent.add(ele);
			}
		}
	}

	public static void exportEFlowFolder(File selFolder, dfcIntf intf) throws RemoteException, Exception
	{
		String sEncode = "UTF-8";
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEle = doc.createElement("root");
		exportEFlowFolder(intf, rootEle, intf.getEFlowRoot());
		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		ToolUtilities.createFile(selFolder.getAbsolutePath() + "/EFlow_Folder." + "eflow_folder", sXml, sEncode);
	}

	public static void exportEFlowFolder(dfcIntf intf, Element eleParent, ManagedData pMo) throws Exception
	{
		List<ManagedData> lstChild = intf.getChildEFlowOrFolder(pMo);
		if (ToolUtilities.isObjectEmpty(lstChild)) { return; }
		DocumentFactory doc = DocumentFactory.getInstance();
		for (ManagedData child : lstChild)
		{
			if (child instanceof EFlowFolder)
			{
				Element ele = doc.createElement("folder");
				ele.addAttribute("name", ((EFlowFolder) child).getName());
				eleParent.add(ele);
				exportEFlowFolder(intf, ele, child);
			} else if (child instanceof DCoreRoot)
			{
				Element ele = doc.createElement("flow");
				ele.addAttribute("name", ((DCoreRoot) child).getName());
				eleParent.add(ele);
			}
		}
	}

	/**
	 * Same shape for scheduled flows, starting from the scheduled-flow root.
	 */
	public static void exportSchFlowFolder(dfcIntf intf, Element eleParent, ManagedData pMo) throws Exception
	{
		List<ManagedData> lstChild = intf.getChildFlowOrFolder(pMo);
		if (ToolUtilities.isObjectEmpty(lstChild)) { return; }
		DocumentFactory doc = DocumentFactory.getInstance();
		for (ManagedData child : lstChild)
		{
			if (child instanceof FlowFolder)
			{
				Element ele = doc.createElement("folder");
				ele.addAttribute("name", ((FlowFolder) child).getName());
				eleParent.add(ele);
				exportSchFlowFolder(intf, ele, child);
			} else if (child instanceof DCoreRoot)
			{
				Element ele = doc.createElement("flow");
				ele.addAttribute("name", ((DCoreRoot) child).getName());
				eleParent.add(ele);
			}
		}
	}

	public static void importScheduledFlowFolders(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception
	{
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		List<Element> lstEles = eleRoot.elements();
		for (Element ele : lstEles)
		{
			importOneScheduledFlowFolder(dfcintf, ele, null, ignoreVersion);
		}
	}

	/**
	 * Top-level folders go under the scheduled-flow root. "flow" elements move an existing
	 * scheduled flow of that name, and the folder object itself, null at top level, is passed to
	 * the move call.
	 */
	public static void importOneScheduledFlowFolder(dfcIntf dfcintf, Element element, FlowFolder parentFolder, boolean ignoreVersion) throws Exception
	{
		String sParentFolder = parentFolder == null ? dfcintf.getScheduledFlowRoot().getRDN() : parentFolder.getRDN();
		if (ToolUtilities.isStringEqual(element.getName(), "folder"))
		{
			String folderName = element.attributeValue("name");
			FlowFolder newFolder = dfcintf.saveFlowFolder(folderName, sParentFolder, ignoreVersion);
			List<Element> lstChild = element.elements();
			if (ToolUtilities.isObjectEmpty(lstChild)) { return; }
			for (Element eleChild : lstChild)
			{
				importOneScheduledFlowFolder(dfcintf, eleChild, newFolder, ignoreVersion);
			}
		} else if (ToolUtilities.isStringEqual(element.getName(), "flow"))
		{
			String sFlowName = element.attributeValue("name");
			DCoreRoot flow = dfcintf.getScheduledFlow(sFlowName);
			if (flow != null)
			{
				dfcintf.moveFlow2Folder(flow.getRDN(), parentFolder, ignoreVersion);
			}
		}
	}

	public static void importStreamFlowFolders(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception
	{
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		List<Element> lstEles = eleRoot.elements();
		for (Element ele : lstEles)
		{
			importOneStreamFlowFolder(dfcintf, ele, null, ignoreVersion);
		}
	}

	/**
	 * Top-level folders go under the stream-flow root; flows are moved by folder RDN, which is
	 * null at top level.
	 */
	public static void importOneStreamFlowFolder(dfcIntf dfcintf, Element element, StreamFlowFolder parentFolder, boolean ignoreVersion) throws Exception
	{
		String sParentFolder = parentFolder == null ? dfcintf.getStreamFlowRootRoot().getRDN() : parentFolder.getRDN();
		if (ToolUtilities.isStringEqual(element.getName(), "folder"))
		{
			String folderName = element.attributeValue("name");
			StreamFlowFolder newFolder = dfcintf.saveStreamFlowFolder(folderName, sParentFolder, ignoreVersion);
			List<Element> lstChild = element.elements();
			if (ToolUtilities.isObjectEmpty(lstChild)) { return; }
			for (Element eleChild : lstChild)
			{
				importOneStreamFlowFolder(dfcintf, eleChild, newFolder, ignoreVersion);
			}
		} else if (ToolUtilities.isStringEqual(element.getName(), "flow"))
		{
			String sFlowName = element.attributeValue("name");
			DCoreRoot flow = dfcintf.getStreamFlowByName(sFlowName);
			if (flow != null)
			{
				dfcintf.moveFlow2Folder(flow.getRDN(), parentFolder == null ? null : parentFolder.getRDN(), ignoreVersion);
			}
		}
	}

	public static void importEFlowFolders(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception
	{
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		List<Element> lstEles = eleRoot.elements();
		for (Element ele : lstEles)
		{
			importOneEFlowFolder(dfcintf, ele, null, ignoreVersion);
		}
	}

	/**
	 * Top-level folders go under the EFlow root; flows at top level are not moved, since
	 * parentFolder is null there.
	 */
	public static void importOneEFlowFolder(dfcIntf dfcintf, Element element, EFlowFolder parentFolder, boolean ignoreVersion) throws Exception
	{
		String sParentFolder = parentFolder == null ? dfcintf.getEFlowRoot().getRDN() : parentFolder.getRDN();
		if (ToolUtilities.isStringEqual(element.getName(), "folder"))
		{
			String folderName = element.attributeValue("name");
			EFlowFolder newFolder = dfcintf.saveEFlowFolder(folderName, sParentFolder, ignoreVersion);
			List<Element> lstChild = element.elements();
			if (ToolUtilities.isObjectEmpty(lstChild)) { return; }
			for (Element eleChild : lstChild)
			{
				importOneEFlowFolder(dfcintf, eleChild, newFolder, ignoreVersion);
			}
		} else if (ToolUtilities.isStringEqual(element.getName(), "flow"))
		{
			String sFlowName = element.attributeValue("name");
			EFlowMo flow = dfcintf.getEFlowByName(sFlowName);
			if (flow != null && parentFolder != null)
			{
				dfcintf.moveMo2Folder(flow.getRDN(), parentFolder.getRDN(), ignoreVersion);
			}
		}
	}

    /**
     * 对输入列表中的mo对象进行加密
     * 
     * @param lstVars
     * @return
     * @throws Exception
     */
    public static List encryptVarPassword(List lstVars) throws Exception
    {
        // Clones each ordinary environment variable before encoding its password, so the caller's
        // objects stay unchanged; system variables and other objects are added as they are.
        List lst = new ArrayList();
        if(ToolUtilities.isObjectEmpty(lstVars))
        {
            return lst;
        }
        for (Object mo : lstVars) // 逐个判断各个变量
        {
            if(mo instanceof EnvVariable && !(mo instanceof SysEnvVariable))
            {
                EnvVariable newMo = (EnvVariable)((EnvVariable)mo).clone();
                encryptVarPassword(newMo);
                lst.add(newMo);
            }
            else
            {
                lst.add(mo);
            }
        }
        return lst;
    }

    /**
     * 对输入变量中的密码进行加密
     * 
     * @param envVar
     * @throws Exception
     */
    public static void encryptVarPassword(EnvVariable envVar) throws Exception
    {
        // System variables need the type of their owning variable, so they go through
        // encryptSysVarPassword instead.
        if(envVar == null) return;

        if(envVar instanceof SysEnvVariable) // 系统变量不在此处理
            return;

        envVar.setValue(encryptPasswordText(envVar.getValue() , envVar.getType()));
    }

    public static void encryptSysVarPassword(SysEnvVariable envVar , String type) throws Exception
    {
        envVar.setValue(encryptPasswordText(envVar.getValue() , type));
    }

    /**
     * For password variables, the value is prefixed and encoded unless it already carries the
     * prefix. For data-source variables, only the password inside the parsed data source is
     * encoded and the string rebuilt. Empty values and other types come back unchanged.
     */
    public static String encryptPasswordText(String sValue , String type) throws Exception
    {
        if(ToolUtilities.isStringEmpty(sValue)) return sValue;

        if("TYPE_PASSWD".equals(type)) // 密码变量
        {
            if(sValue.startsWith("#ENCRYPT_PASSWORD#:"))
                return sValue;

            return "#ENCRYPT_PASSWORD#:" + EncryptUtil.encode(sValue);
        }

        if("TYPE_DS".equals(type)) // 数据源
        {
            DBDataSourceIntf ds = EnvVariable.getDBDatasource(sValue);
            if(!ToolUtilities.isStringEmpty(ds.getPassword()) && !ds.getPassword().startsWith("#ENCRYPT_PASSWORD#:"))
            {
                ds.setPassword("#ENCRYPT_PASSWORD#:" + EncryptUtil.encode(ds.getPassword()));
                return EnvVariable.dbSource2String(ds);
            }
            return sValue;
        }

        return sValue;
    }

    /**
     * 对输入变量中的密码进行解密
     * 
     * @param envVar
     * @throws Exception
     */
    public static void decipherVarPassword(EnvVariable envVar) throws Exception
    {
        if(envVar == null) return;

        if(envVar instanceof SysEnvVariable) // 系统变量不在此处理
            return;

        envVar.setValue(decipherPasswordText(envVar.getValue() , envVar.getType()));
    }

    public static void decipherSysVarPassword(SysEnvVariable envVar , String type) throws Exception
    {
        envVar.setValue(decipherPasswordText(envVar.getValue() , type));
    }

    /**
     * Inverse of encryptPasswordText: only values carrying the prefix are decoded, after
     * replaceAll removes the prefix; other values come back as given.
     */
    public static String decipherPasswordText(String sValue , String type) throws Exception
    {
        if(ToolUtilities.isStringEmpty(sValue)) return sValue;

        if("TYPE_PASSWD".equals(type)) // 密码变量
        {
            if(!sValue.startsWith("#ENCRYPT_PASSWORD#:"))
                return sValue;

            sValue = ToolUtilities.replaceAll(sValue , "#ENCRYPT_PASSWORD#:" , "");
            return EncryptUtil.decode(sValue);
        }

        if("TYPE_DS".equals(type)) // 数据源
        {
            DBDataSourceIntf ds = EnvVariable.getDBDatasource(sValue);
            if(!ToolUtilities.isStringEmpty(ds.getPassword()) && ds.getPassword().startsWith("#ENCRYPT_PASSWORD#:"))
            {
                String sPwd = ToolUtilities.replaceAll(ds.getPassword() , "#ENCRYPT_PASSWORD#:" , "");
                ds.setPassword(EncryptUtil.decode(sPwd));
                return EnvVariable.dbSource2String(ds);
            }
            return sValue;
        }

        return sValue;
    }

    /*
     * 导出固定流程的所有文件夹
     * 
     * @param selFolder
     * 
     * @throws RemoteException
     * 
     * @throws Exception
     */
    public static void exportFixFlowFolders(File selFolder , dfcIntf intf) throws RemoteException, Exception {
        String sEncode = "UTF-8";
        DocumentFactory doc = DocumentFactory.getInstance();
        Element rootEle = doc.createElement("root");
        exportOneFixFlowFolder(intf, rootEle, intf.getFixedFlowRoot());
        String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
        sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
        ToolUtilities.createFile(selFolder.getAbsolutePath() + "/Fixed_Flow_Folder." + "fix_folder", sXml, sEncode);
    }

    /*
     * 导出某个节点下的所有文件夹和流程
     * 
     * @param eleParent
     * 
     * @param pMo 父节点
     * 
     * @throws Exception
     */
    public static void exportOneFixFlowFolder(dfcIntf intf, Element eleParent, ManagedData pMo) throws Exception {
        List<ManagedData> lstChild = intf.getChildFixFlowOrFolder(pMo);
        if (ToolUtilities.isObjectEmpty(lstChild))
            return;
        DocumentFactory doc = DocumentFactory.getInstance();
        for (ManagedData child : lstChild) {
            if (child instanceof FixFlowFolder) {
                Element ele = doc.createElement("folder"); // folder节点
                ele.addAttribute("name", ((FixFlowFolder) child).getName());
                eleParent.add(ele);
                exportOneFixFlowFolder(intf, ele, child);
            } else if (child instanceof DCoreRoot) {
                Element ele = doc.createElement("flow"); // flow节点
                ele.addAttribute("name", ((DCoreRoot) child).getName());
                eleParent.add(ele);
            }
        }
    }

    /**
     * 导入固定流程文件夹
     * 
     * @param file
     * 
     * @throws Exception
     */
    public static void importFixFlowFolders(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception {
        String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
        Element eleRoot = ToolUtilities.xmlString2Element(sXml);
        List<Element> lstEles = eleRoot.elements();
        for (Element ele : lstEles) {
            importOneFixFlowFolder(dfcintf, ele, null, ignoreVersion);
        }
    }

    /*
     * 导入固定流程文件夹
     * 
     * @param element
     * 
     * @param parentFolder 上一个文件夹节点
     * 
     * @throws Exception
     */
    public static void importOneFixFlowFolder(dfcIntf dfcintf, Element element, FixFlowFolder parentFolder, boolean ignoreVersion) throws Exception {
        if (ToolUtilities.isStringEqual(element.getName(), "folder")) {
            String sParentFolder = (parentFolder == null ? dfcintf.getFixedFlowRoot().getRDN() : parentFolder.getRDN());
            String folderName = element.attributeValue("name");
            FixFlowFolder newFolder = dfcintf.saveFixFlowFolder(folderName, sParentFolder, ignoreVersion);
            List<Element> lstChild = element.elements();
            if (ToolUtilities.isObjectEmpty(lstChild))
                return;
            for (Element eleChild : lstChild) {
                importOneFixFlowFolder(dfcintf, eleChild, newFolder, ignoreVersion);
            }
        } else if (ToolUtilities.isStringEqual(element.getName(), "flow")) {
            String sFlowName = element.attributeValue("name");
            DCoreRoot flow = dfcintf.getFixedFlowByName(sFlowName);
            if (flow != null) {
                dfcintf.moveFlow2Folder(flow.getRDN(), parentFolder == null ? null : parentFolder.getRDN(), ignoreVersion);
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    /**
     * 导出数据抽取表
     * 
     * @param file 目标文件
     * @param rows 二维数据表（每组元素是一行数据）
     * @throws RemoteException
     * @throws Exception
     */
    public static void exportPIMTable(File file, List<List<String>> rows) throws RemoteException, Exception {

        // Each inner list becomes row i from column A, and blank cells go through writeRow's blank
        // handling.
        WritableWorkbook w = null;
        WritableSheet sheet = null;
        try {
            w = Workbook.createWorkbook(file);
            sheet = w.createSheet("Table", 0);
            for (int i = 0; i < rows.size(); i++) {
                List<String> oneRow = rows.get(i);
                String[] rowArray = (String[]) ToolUtilities.list2Array(oneRow, String.class);
                writeRow(sheet, rowArray, i, 0);
            }
        } finally {
            write(w);
            close(w);
            w = null;
            sheet = null;
        }
    }

    /**
     * 导入数据抽取表
     * 
     * @param file 源文件
     * @throws Exception
     */
    public static List<List<String>> importPIMTable(File file) throws Exception {
        // Returns each row's cells as text in order, so rows may differ in length; null contents
        // become "".
        List<List<String>> rows = new ArrayList<>();
        Workbook w = null;
        Sheet sheet = null;
        try {
            w = Workbook.getWorkbook(file);
            sheet = w.getSheet(0);
            int iRows = sheet.getRows();
            for (int i = 0; i < iRows; i++) {
                List<String> oneRow = new ArrayList<>();
                Cell[] cells = sheet.getRow(i);
                for (int j = 0; j < cells.length; j++) {
                    oneRow.add(ToolUtilities.getString(cells[j].getContents(), ""));
                }
                rows.add(oneRow);
            }
            return rows;
        } finally {
            close(w);
            w = null;
            sheet = null;
        }
    }

    ///////////////////////////////////////////////////////////////
    // 导入用户自建图标
    public static void importUserIcon(ProgressControllerFEIntf prog, File file, dfcIntf intf) throws RemoteException, Exception {
        byte[] bytes = ToolUtilities.readFile(file.getAbsolutePath());
        List<ManagedData> lstXmlMOs = intf.restoreDatasFromString(MDUtil.getClassNameForMo(IconMo.class), bytes, false);
        ProgressCtrlUtil.setMaximum(prog, lstXmlMOs.size());
        for (int i = 0; i < lstXmlMOs.size(); i++) {// 循环恢复
            ProgressCtrlUtil.assertCancel(prog);
            ManagedData xmlMo = lstXmlMOs.get(i);
            IconMo existMo = null; // 判断同名图标存不存在，不存在新建，存在只改图标值
            List lstMos = intf.getMOList(MDUtil.getClassNameForMo(IconMo.class), new NameValuePair("name", xmlMo.getName()), null, 0, Integer.MAX_VALUE);
            if (!ToolUtilities.isObjectEmpty(lstMos)) {
                existMo = (IconMo) lstMos.get(0);
            }
            if (existMo == null) {
                intf.createMo(xmlMo);
            } else {
                existMo = (IconMo) existMo.clone();
                existMo.setIcon(((IconMo) xmlMo).getIcon());
                intf.updateMo(existMo);
            }

        }
    }

    // 预览图标
    public static List<String> previewImportUserIcon(ProgressControllerFEIntf prog, File file, dfcIntf intf) throws RemoteException, Exception {
        // Reads the same file but only lists icon names, changing nothing on the server.
        byte[] bytes = ToolUtilities.readFile(file.getAbsolutePath());
        List<ManagedData> lstXmlMOs = intf.restoreDatasFromString(MDUtil.getClassNameForMo(IconMo.class), bytes, false);
        ProgressCtrlUtil.setMaximum(prog, lstXmlMOs.size());
        List<String> iconNames = new ArrayList<String>();
        for (int i = 0; i < lstXmlMOs.size(); i++) {// 循环恢复
            ProgressCtrlUtil.assertCancel(prog);
            ManagedData xmlMo = lstXmlMOs.get(i);
            iconNames.add(xmlMo.getName());
        }
        return iconNames;
    }

    ///////////////////////////////////////////////////////////////
    // ssh agent 导入
    @SuppressWarnings("rawtypes")
    public static void importAgent(ProgressControllerFEIntf prog, File file, dfcIntf intf) throws RemoteException, Exception {
        // Agents are matched by name: an existing one takes the file's settings under its old ID
        // and is rebuilt, and a new one is created disabled. Failures are collected and thrown
        // after all agents are processed.
        byte[] bytes = ToolUtilities.readFile(file.getAbsolutePath());
        List<ManagedData> lstXmlMOs = intf.restoreDatasFromString(MDUtil.getClassNameForMo(SshAgentMO.class), bytes, false);
        ProgressCtrlUtil.setMaximum(prog, lstXmlMOs.size());
        MultipleException exp = new MultipleException(dfcutil.getString("Failed to import agents"));
        int iCnt = lstXmlMOs.size();
        for (int i = 0; i < iCnt; i++) {
            SshAgentMO xmlMo = (SshAgentMO) lstXmlMOs.get(i);
            ProgressCtrlUtil.assertCancel(prog);
            ProgressCtrlUtil.sendProcess(prog, i * 100 / iCnt, SrvRes.getString("Import agent setting") + " : " + xmlMo.getName(), true);

            try {
                SshAgentMO existMo = intf.getSshAgentByName(xmlMo.getName()); // 判断同名agent存不存在，不存在新建，存在则按导入的设置重建
                if (existMo != null) {
                    xmlMo.setID(existMo.getID());
                    intf.rebuildSshAgentMOLater(xmlMo, SrvRes.getString("Import agent setting") + " : " + xmlMo.getName());
                } else {
                    // 新建的agent置为禁用
                    xmlMo.setDisabled(true);
                    intf.createSshAgentMO(xmlMo);
                }
            } catch (Throwable err) {
                exp.addException(err);
            }
        }

        if (exp.hasChildException()) {
            throw exp;
        }
    }

    ///////////////////////////////////////////////////////////////
    // 导出流程priority
    public static void exportFlowPriority(ProgressControllerFEIntf progCtrl, DCoreRoot flow, File dstFile, dfcIntf intf) throws Exception {
        ArrayList<DCoreRoot> flows = new ArrayList<DCoreRoot>();
        flows.add(flow);
        exportFlowPriority(progCtrl, flows, dstFile, intf);
    }

    @SuppressWarnings("unchecked")
    public static void exportFlowPriority(ProgressControllerFEIntf progCtrl, List<DCoreRoot> flows, File dstFile, dfcIntf intf) throws Exception {
        // Writes a JSON array with one entry per flow holding name, type and data, where data
        // lists node name "n" and priority "p". Flows without priorities are left out.
        try {
            JSONArray allFlows = new JSONArray();
            int iCnt = flows.size();
            for (int i = 0; i < iCnt; i++) {
                DCoreRoot flow = flows.get(i);
                ProgressCtrlUtil.assertCancel(progCtrl);
                ProgressCtrlUtil.sendProcess(progCtrl, i * 100 / iCnt, SrvRes.getString("Export priority setting of flow") + " : " + flow.getName(), true);
                ChildProgress prog = new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, progCtrl);

                JSONArray prtList = new JSONArray();
                Map<String, Integer> priority = null;
                if (flow instanceof EFlowMo) {
                    priority = intf.queryEFlowAllPriority(flow.getRDN());
                } else {
                    priority = intf.getAllPriority(flow);
                }
                if (ToolUtilities.isObjectEmpty(priority))
                    continue;

                int cc = priority.size();
                int ipos = 0;
                for (Map.Entry<String, Integer> entry : priority.entrySet()) {
                    ProgressCtrlUtil.assertCancel(progCtrl);
                    JSONObject obj = new JSONObject();
                    obj.put("n", entry.getKey());
                    obj.put("p", entry.getValue());
                    prtList.add(obj);
                    ProgressCtrlUtil.sendProcess(prog, ipos++ * 100 / cc, entry.getKey(), true);
                }

                JSONObject oneFlow = new JSONObject();
                oneFlow.put("name", flow.getName());
                oneFlow.put("type", flow.getFlowType());
                oneFlow.put("data", prtList);
                allFlows.add(oneFlow);
            }

            ToolUtilities.saveFile(dstFile.getAbsolutePath(), allFlows.toString(), "UTF-8", false);

        } finally {
            ProgressCtrlUtil.sendStopProcess(progCtrl);
        }
    }

    ///////////////////////////////////////////////////////////////
    // 导入流程priority
    @SuppressWarnings("unchecked")
    public static void importFlowPriority(ProgressControllerFEIntf progCtrl, File file, List<String> limitFlowType, dfcIntf intf) throws Exception {
        // Reads the JSON written by exportFlowPriority. Entries outside limitFlowType (when
        // given), of an unknown type, naming a missing flow, or without data are skipped, and
        // nodes not found by name are skipped too.
        try {
            ProgressCtrlUtil.sendProcess(progCtrl, 0, "Loading file : " + file.getName(), false);
            String s = new String(ToolUtilities.readFile(file.getAbsolutePath()), "UTF-8");
            JSONArray jsonData = JSONArray.fromObject(s);

            int posFlow = 0;
            int flowCnt = jsonData.size();
            Iterator it = jsonData.iterator();
            while (it.hasNext()) {
                ProgressCtrlUtil.assertCancel(progCtrl);
                ChildProgress cProg = new ChildProgress(posFlow * 100 / flowCnt, (posFlow + 1) * 100 / flowCnt, progCtrl);
                posFlow++;

                JSONObject oneFlow = (JSONObject) it.next();
                String flowName = oneFlow.getString("name");
                String flowType = oneFlow.getString("type");
                if ((limitFlowType == null) || limitFlowType.contains(flowType)) {
                    ;
                } else {
                    continue;
                }

                DCoreRoot flow = null;
                // Both fixed types are looked up among fixed flows by name.
                if (ToolUtilities.isStringEqual(flowType, "system fix schedule") || ToolUtilities.isStringEqual(flowType, "user fix schedule")) {
                    flow = intf.getFixedFlowByName(flowName);
                } else if (ToolUtilities.isStringEqual(flowType, "scheduled flow")) {
                    flow = intf.getScheduledFlow(flowName);
                } else if (DCoreRoot.isEFlow(flowType)) {
                    flow = intf.getEFlowByName(flowName);
                } else {
                    continue;// 忽略无法识别的流程类型
                }

                if (flow == null)
                    continue;

                JSONArray oneFlowPrd = oneFlow.getJSONArray("data");
                if (oneFlowPrd == null)
                    continue;

                int posRow = 0;
                int rowCnt = oneFlowPrd.size();
                Iterator it2 = oneFlowPrd.iterator();
                while (it2.hasNext()) {
                    ProgressCtrlUtil.assertCancel(progCtrl);

                    JSONObject oneRow = (JSONObject) it2.next();
                    String name = oneRow.getString("n");
                    int priority = oneRow.getInt("p");

                    ProgressCtrlUtil.sendProcess(cProg, posRow * 100 / rowCnt, SrvRes.getString("Import priority") + " :  \"" + flowName + "\" : " + name, true);
                    posRow++;

                    if (flow instanceof EFlowMo) {
                        String poolRdn = intf.findENodeRdnByName(flow.getRDN(), name);
                        if (!ToolUtilities.isStringEmpty(poolRdn)) {
                            intf.updateEFlowNode_Priority(poolRdn, priority);
                        }
                    } else {
                        String poolRdn = intf.findDCoreNodeByName(flow.getRDN(), name);
                        if (!ToolUtilities.isStringEmpty(poolRdn)) {
                            intf.changePoolPriority(poolRdn, priority);
                        }
                    }
                }
            }
        } finally {
            ProgressCtrlUtil.sendStopProcess(progCtrl);
        }
    }

    ///////////////////////////////////////////////////////////////
    // 导出完整流程

    public static void exportWholeFlow(ProgressControllerFEIntf prog, File dstZipFile, DCoreRoot flow , dfcIntf intf, boolean isExportStatus) throws Exception {

        // Builds a temporary folder holding the flow dump, relation workbook, queue XML and lists,
        // priority JSON and, on request, the run status. It zips the folder into dstZipFile and
        // always deletes it afterwards.
        File tmpFolder = new File("tmpExportFlow_" + ToolUtilities.allockUUID() + "/");
        ToolUtilities.createFolder(tmpFolder.getAbsolutePath());
        String rootPath = tmpFolder.getAbsolutePath() + "/";
        try {
            ProgressCtrlUtil.sendProcess(prog, 1, SrvRes.getString("Export flow"), true);
            List lst = new ArrayList();
            lst.add(flow);
            String xml = intf.dumpDatasToString(lst, "UTF-8", false);
            ToolUtilities.saveFile(rootPath + "flow.xml", xml, "UTF-8", false);

            exportDCoreRelations2File(new ChildProgress(2, 50, prog), flow, new File(rootPath + "flow_rel.xls"), intf);
            // Passing queue_conf as the folder puts Queue_<label>.xml and its list folder inside
            // it, where importWholeFlow looks for them.
            exportDCoreQueues(new ChildProgress(50, 60, prog), flow, new File(rootPath + "queue_conf"), intf);
            exportFlowPriority(new ChildProgress(60, 70, prog), flow, new File(rootPath + "priority.json"), intf);
            
            if (isExportStatus) {
                // The status is fetched through dfcutil's interface rather than the intf argument.
                SrvProgressIntf<byte[]> svrProg = dfcutil.getDfcIntf().exportOneFlowStatus(flow.getRDN());
                byte[] fileContent = (byte[]) ProgressCtrlUtil.startPollingServerProgress(svrProg, new ChildProgress(70, 90, prog));
                ToolUtilities.saveFile(rootPath + "core_status.xml", fileContent, false);
            }

            ProgressCtrlUtil.sendProcess(prog, 95, SrvRes.getString("Zip file") + " ... ...", true);
            ZipUtils.zip(tmpFolder.getAbsolutePath(), dstZipFile.getAbsolutePath(), null);
        } finally {
          ToolUtilities.deleteFileFolder(tmpFolder);
          ProgressCtrlUtil.sendStopProcess(prog);
        }
    }



    /**
     * Unzips into a temporary folder and imports the flow definition first, since relations,
     * queues and priorities look the flow up; each of those later parts is optional. The temporary
     * folder is always deleted.
     */
    public static void importWholeFlow(ProgressControllerFEIntf prog, File dstZipFile,dfcIntf intf,List<String> limitFlowType,boolean isImportStatus) throws Exception {
        final File tmpFolder = new File("tmpImportFlow_" + ToolUtilities.allockUUID() + "/");
        ToolUtilities.createFolder(tmpFolder.getAbsolutePath());
        final String rootPath = tmpFolder.getAbsolutePath() + "/";
        try {
            ProgressCtrlUtil.sendProcess(prog, 1, SrvRes.getString("Unzip file") + " ... ...", true);
            ZipUtils.unzip(dstZipFile.getAbsolutePath(), tmpFolder.getAbsolutePath());
            ProgressCtrlUtil.sendProcess(prog, 5, SrvRes.getString("Import flow definition") + " ... ...", true);
            final List<ManagedData> mos = intf.restoreDatasFromString(MDUtil.getClassNameForMo(DCoreRoot.class),ToolUtilities.readFile(rootPath + "flow.xml"), false);
            // An empty definition ends the import without error.
            if (mos == null || mos.size() < 1) return;
            DCoreRoot flow = (DCoreRoot) mos.get(0);
            // 检查是否是受限制的流程类型
            if(limitFlowType !=null && !limitFlowType.contains(flow.getFlowType())) {
            	throw new Exception(SrvRes.getString("Type of flow is unmatched"));
            }
            flow = intf.importFlow(flow);
            if (ToolUtilities.isFileExist(rootPath + "flow_rel.xls")) {
                final List<File> lstFiles = new ArrayList<File>();
                lstFiles.add(new File(rootPath + "flow_rel.xls"));
                // Relations are filtered to the imported flow's periodic and always imported,
                // never removed.
                importDCoreRelation(new ChildProgress(10, 50, prog), flow.getPeriodic(), lstFiles, false, false, intf);
            }
            if (ToolUtilities.isFolderExist(rootPath + "queue_conf")) {
                final File folder = new File(rootPath + "queue_conf");
                final File[] childFiles = folder.listFiles();
                final List<File> xmlFiles = new ArrayList<File>();
                if (childFiles != null)
                    for (final File cf : childFiles)
                        if (ToolUtilities.isStringEqual("xml", ToolUtilities.getExtOfFile(cf.getAbsolutePath()), true))
                            xmlFiles.add(cf);
                if (!ToolUtilities.isObjectEmpty(xmlFiles))
                    importDCoreQueues(new ChildProgress(50, 60, prog), xmlFiles, false, intf);
            }
            if (ToolUtilities.isFileExist(rootPath + "priority.json")) {
                importFlowPriority(new ChildProgress(60, 70, prog), new File(rootPath + "priority.json"), null, intf);
            }
            if (isImportStatus &&ToolUtilities.isFileExist(rootPath + "core_status.xml")) {
            	final SrvProgressIntf srvProg=intf.importOneFlowStatus(null, ToolUtilities.readFile(rootPath + "core_status.xml"));
            	ProgressCtrlUtil.startPollingServerProgress(srvProg, new ChildProgress(70, 99, prog));
            }
        } finally {
            ToolUtilities.deleteFileFolder(tmpFolder);
            ProgressCtrlUtil.sendStopProcess(prog);
        }
    }


    /**
     * Exports each project that is not read-only into a folder named after it.
     */
    public static void exportJavaProjects(ProgressControllerFEIntf prog, File selFolder) throws RemoteException, Exception {
        final String sEncode = "UTF-8";
        final List<JavaProjectMo> lstProj = dfcImpl.getInstance().getAllJavaProjects();
        if (ToolUtilities.isObjectEmpty(lstProj)) return;
        final MDMgrConn moMgr = new MDMgrConn();
        try {
            final int iCnt = lstProj.size();
            for (int i = 0; i < iCnt; i++) {
                final JavaProjectMo pj = lstProj.get(i);
                if (!pj.isReadOnly()) {
                    ProgressCtrlUtil.assertCancel(prog);
                    final ChildProgress childProg = new ChildProgress((i * 100 / iCnt), (((i + 1) * 100) / iCnt), prog);
                    exportOneJavaProject(childProg, pj, new File(selFolder, pj.getName()));
                }
            }
        } finally {
            moMgr.close();
        }
    }

    /**
     * Writes the project dump, a dependency list of project names one per line when there are any,
     * the source and resource files under src/<folder>/, and the jar files under lib/. Code takes
     * 0-80 of progress and jars 80-100.
     */
    public static void exportOneJavaProject(ProgressControllerFEIntf prog, JavaProjectMo pj, File dstFolder) throws Exception {
        final MDMgrConn moMgr = new MDMgrConn();
        try {
            ProgressCtrlUtil.sendProcess(prog, 0, "Export Project : " + pj.getName(), true);
            File dstPjFile = new File(dstFolder, "Project.telrito");
            // The project file is created empty before the dump writes into it.
            ToolUtilities.saveFile(dstPjFile.getAbsolutePath(), "", "UTF-8", false);
            BackupUtil.dumpDatasToFile(moMgr, dstPjFile.getAbsolutePath(), ToolUtilities.newArrayList(pj), "UTF-8", true);
            final List<String> lstDep = JavaProjectMgr.getInstance().getDependProjects(pj);
            String sDepFileCxt = "";
            for (final String depRdn : lstDep) {
                final String depName = moMgr.getMO(depRdn).getName();
                sDepFileCxt += depName + "\n";
            }
            if (!ToolUtilities.isStringEmpty(sDepFileCxt)) {
                File dstDepFile = new File(dstFolder, "ProjectDepend.telrito");
                ToolUtilities.saveFile(dstDepFile.getAbsolutePath(), sDepFileCxt, "UTF-8", false);
            }
            // 写入所有的Java源文件和资源文件
            final Map<String, JavaFolderMo> srcFolders = JavaProjectMgr.getInstance().getAllFoldersMap(pj.getRDN());
            final List lstCodeRes = JavaProjectMgr.getInstance().getAllCode(pj.getRDN());
            lstCodeRes.addAll(JavaProjectMgr.getInstance().getAllResFiles(pj.getRDN()));
            for (int i = 0; i < lstCodeRes.size(); i++) {
                ProgressCtrlUtil.assertCancel(prog);
                final Object obj = lstCodeRes.get(i);
                if (obj instanceof JavaCode) {
                    final JavaCode code = (JavaCode) obj;
                    ProgressCtrlUtil.sendProcess(prog, (80 * i / lstCodeRes.size()), "Export Java Code : " + code.getFilePath(), true);
                    final JavaFolderMo folder = srcFolders.get(code.getFolder());
                    // Folder "core" and path "com/a/Util" give src/core/com/a/Util.java, and code
                    // without a known folder goes directly under src. Bytes use the code's own
                    // encoding.
                    final String dstPath = dstFolder.getAbsolutePath() + "/" + "src" + "/" + (folder == null ? "" : folder.getName() + "/") + code.getFilePath() + ".java";
                    ToolUtilities.saveFile(dstPath, code.getCodeS().getBytes(code.getEncoding()), false);
                }else if (obj instanceof ResourceFileMo) {
                    final ResourceFileMo resFile = (ResourceFileMo) obj;
                    ProgressCtrlUtil.sendProcess(prog, (80 * i / lstCodeRes.size()), "Export Resource File : " + resFile.getFilePath(), true);
                    final JavaFolderMo folder = srcFolders.get(resFile.getFolder());
                    final String dstPath = dstFolder.getAbsolutePath() + "/" + "src" + "/" + (folder == null ? "" : folder.getName() + "/") + resFile.getFilePath();
                    ByteArray b = resFile.getFile(moMgr);
                    if(b!=null) ToolUtilities.saveFile(dstPath, b.getBytes(), false);
                } 
            }
            // 写入所有的Jar包
            final List<JarFileMo> lstJars = JavaProjectMgr.getInstance().getJarFiles(pj.getRDN());
            for (int i = 0; i < lstJars.size(); i++) {
                final JarFileMo jarMo = lstJars.get(i);
                ProgressCtrlUtil.assertCancel(prog);
                ProgressCtrlUtil.sendProcess(prog, (80 + 20 * i / lstJars.size()), "Export Jar File : " + jarMo.getName(), true);
                final String dstPath = dstFolder.getAbsolutePath() + "/" + "lib" + "/" + jarMo.getName();
                ByteArray b = jarMo.getJarFile(moMgr);
                if(b!=null) ToolUtilities.saveFile(dstPath, b.getBytes(), false);
            }
        } finally {
            moMgr.close();
        }
    }

    /**
     * Creates the project, or updates the one of the same name keeping its ID and parent, then
     * links dependencies by name. Every file under each top-level src folder is imported into a
     * Java folder of the same name, and jars found under lib replace those of the same name. Any
     * file failure stops the import.
     */
    @SuppressWarnings("deprecation")
    public static JavaProjectMo importOneJavaProject(ProgressControllerFEIntf prog, File projectFile, dfcIntf dfcIntf) throws Exception {
        String sEncode = "UTF-8";
        final List<ManagedData> lstMos = dfcIntf.restoreDatasFromString(MDUtil.getClassNameForMo(JavaProjectMo.class), ToolUtilities.readFile(projectFile.getAbsolutePath()), false);
        if (ToolUtilities.isObjectEmpty(lstMos)) throw new Exception("There is no valid project info in file");
        ProgressCtrlUtil.sendProcess(prog, 0, "Create Project", true);
        final JavaProjectMo xmlMo = (JavaProjectMo) lstMos.get(0);
        JavaProjectMo pjMo = dfcIntf.getJavaProjectByName(xmlMo.getName());
        if (pjMo == null) {
            pjMo = dfcIntf.createJavaProject(xmlMo);
        } else {
            xmlMo.setID(pjMo.getID());
            xmlMo.setPDN(pjMo.getPDN());
            pjMo = dfcIntf.updateJavaProject(xmlMo);
        }
        // 获取所有的依赖工程名称
        final File fileDep = new File(projectFile.getParentFile().getAbsolutePath(), "ProjectDepend.telrito");
        if (fileDep.exists() && fileDep.canRead()) {
            final String fileCxt = ToolUtilities.readFile(fileDep.getAbsolutePath(), sEncode);
            final List<String> lstDepName = ToolUtilities.getSplitedString(fileCxt, "\n", true);
            if (!ToolUtilities.isObjectEmpty(lstDepName)) dfcIntf.importDepend_ByName(pjMo, lstDepName);
        }
        // 获取所有的Java代码
        final ChildProgress progCode = new ChildProgress(1, 80, prog);
        final File srcRootFolder = new File(projectFile.getParentFile(), "src/");
        if (srcRootFolder.exists()) {
            final File[] srcFolders = srcRootFolder.listFiles();
            if (srcFolders != null)
                for (int i = 0; i < srcFolders.length; i++) {
                    final File srcFolder = srcFolders[i];
                    ProgressCtrlUtil.assertCancel(prog);
                    final ChildProgress folderProg = new ChildProgress(i * 100 / srcFolders.length, (i + 1) * 100 / srcFolders.length, progCode);
                    if (srcFolder.isDirectory()) {
                        JavaFolderMo folder = dfcIntf.getJavaFolder(pjMo.getRDN(), srcFolder.getName());
                        if (folder == null) folder = dfcIntf.createJavaFolder(pjMo.getRDN(), srcFolder.getName());
                        final List<String> lstAllFiles = ToolUtilities.getAllChildFile(srcFolder);
                        if (lstAllFiles != null)
                            // 导入所有的源文件
                            for (int j = 0; j < lstAllFiles.size(); j++) {
                                ProgressCtrlUtil.assertCancel(prog);
                                final File fl = new File(lstAllFiles.get(j));
                                if (fl.isFile()) {
                                    ProgressCtrlUtil.sendProcess(folderProg, (j * 100 / lstAllFiles.size()), "Import file : " + fl.getName(), true);
                                    try {
                                        // package-info files are not imported.
                                        if (!ToolUtilities.isPackageInfoFile(fl.getName())) importJavaSrcFile(fl, srcFolder, folder);
                                    } catch (final Throwable err) {
                                        throw new Exception("Failed to import file : " + fl.getAbsolutePath(), err);
                                    }
                                }
                            }
                    }
                }
        }
        // 获取所有的Jar包
        final ChildProgress progJar = new ChildProgress(81, 100, prog);
        final File libRootFolder = new File(projectFile.getParentFile(), "lib/");
        final List<String> lstLibs = ToolUtilities.getAllChildFile(libRootFolder);
        if (lstLibs != null)
            for (int i = 0; i < lstLibs.size(); i++) {
                final File fl = new File(lstLibs.get(i));
                ProgressCtrlUtil.assertCancel(prog);
                ProgressCtrlUtil.sendProcess(progJar, (i * 100 / lstLibs.size()), "Import jar : " + fl.getName(), true);
                if (fl.isFile() && fl.canRead()) {
                    try {
                        final String sExt = ToolUtilities.getExtOfFile(fl.getName());
                        if (ToolUtilities.isStringEqual(sExt, "jar", true) || ToolUtilities.isStringEqual(sExt, "zip", true)) {
                            final byte[] bts = ToolUtilities.readFile(fl.getAbsolutePath());
                            final JarFileMo jarMo = new JarFileMo();
                            jarMo.setJarFile(fl.getName(), bts);
                            jarMo.setPDN(pjMo.getRDN());
                            final JarFileMo existFile = dfcutil.getDfcIntf().getJarFile(pjMo.getRDN(), fl.getName());
                            // A jar with the same name is removed before the new one is added.
                            if (existFile != null) dfcutil.getDfcIntf().removeJarFile(existFile.getRDN());
                            dfcutil.getDfcIntf().addJarFile(jarMo);
                        }
                    } catch (final Throwable err) {
                        throw new Exception("Failed to import file : " + fl.getAbsolutePath(), err);
                    }
                }
            }
        return pjMo;
    }

    /**
     * Only reads the project name from the file; nothing is created.
     */
    public static String previewImportOneJavaProject(ProgressControllerFEIntf prog, File projectFile, dfcIntf dfcIntf) throws Exception {
        final List<ManagedData> lstMos = dfcIntf.restoreDatasFromString(MDUtil.getClassNameForMo(JavaProjectMo.class), ToolUtilities.readFile(projectFile.getAbsolutePath()), false);
        if (ToolUtilities.isObjectEmpty(lstMos)) throw new Exception("There is no valid project info in file");
        ProgressCtrlUtil.sendProcess(prog, 0, "Create Project", true);
        final JavaProjectMo xmlMo = (JavaProjectMo) lstMos.get(0);
        return xmlMo.getName();
    }

    /**
     * @param impClasses 导入的类名称
     */
    public static void importJavaSrcFolder(File folder, File rootFolder, JavaFolderMo srcFolderMo, Set<String> impClasses) throws Exception {
        // Imports a folder tree of sources, taking the package from the path below rootFolder:
        // root /p/src/core and folder /p/src/core/com/a give "com.a". .java files become code
        // objects whose main class is the file name, and other files become resources. Subfolders
        // recurse, and imported class names are added to impClasses when it is given.
        String s = folder.getAbsolutePath();
        final String sroot = rootFolder.getAbsolutePath();
        if (!s.startsWith(sroot)) return;
        s = ToolUtilities.replaceAll(s, sroot, "");
        String sPkg = s.replace('/', '.').replace('\\', '.');
        if (sPkg.startsWith(".")) sPkg = sPkg.substring(1);
        final File[] files = folder.listFiles();
        if (files == null) return;
        for (final File childFile : files) if (childFile.isFile()) {
            final String ext = ToolUtilities.getExtOfFile(childFile.getName());
            if (ToolUtilities.isStringEqual("java", ext, true)) {
                final JavaCode code = JavaCode.newInstance();
                code.setPDN(srcFolderMo.getPDN());
                code.setFolder(srcFolderMo.getRDN());
                code.setPackage(sPkg);
                code.setCode(new String(ToolUtilities.readFile(childFile.getAbsolutePath()), "UTF-8").toCharArray());
                code.setMainClass(ToolUtilities.getFileNameWithoutExt(childFile.getName()));
                dfcutil.getDfcIntf().importJavaCode(code);
                if (impClasses != null) impClasses.add(code.getFullClassName());
            } else {
                final ResourceFileMo resFile = new ResourceFileMo();
                resFile.setPDN(srcFolderMo.getPDN());
                resFile.setFolder(srcFolderMo.getRDN());
                resFile.setPackage(sPkg);
                resFile.setFile(childFile.getName(), ToolUtilities.readFile(childFile.getAbsolutePath()));
                dfcutil.getDfcIntf().importResFile(resFile);
            }
        } else if (childFile.isDirectory()) importJavaSrcFolder(childFile, rootFolder, srcFolderMo, impClasses);
    }

    /**
     * Single-file form of importJavaSrcFolder, taking the package from the file's parent directory
     * below rootFolder. Returns the imported code or resource, or null when srcFile is not a file
     * or lies outside rootFolder.
     */
    public static Object importJavaSrcFile(File srcFile, File rootFolder, JavaFolderMo srcFolderMo) throws Exception {
        if (!srcFile.isFile()) return null;
        String s = srcFile.getParentFile().getAbsolutePath();
        final String sroot = rootFolder.getAbsolutePath();
        if (!s.startsWith(sroot)) return null;
        s = ToolUtilities.replaceAll(s, sroot, "");
        String sPkg = s.replace('/', '.').replace('\\', '.');
        if (sPkg.startsWith(".")) sPkg = sPkg.substring(1);
        final String ext = ToolUtilities.getExtOfFile(srcFile.getName());
        if (ToolUtilities.isStringEqual("java", ext, true)) {
            final JavaCode code = JavaCode.newInstance();
            code.setPDN(srcFolderMo.getPDN());
            code.setFolder(srcFolderMo.getRDN());
            code.setPackage(sPkg);
            code.setCode(new String(ToolUtilities.readFile(srcFile.getAbsolutePath()), "UTF-8").toCharArray());
            code.setMainClass(ToolUtilities.getFileNameWithoutExt(srcFile.getName()));
            dfcutil.getDfcIntf().importJavaCode(code);
            return code;
        } else {
            final ResourceFileMo resFile = new ResourceFileMo();
            resFile.setPDN(srcFolderMo.getPDN());
            resFile.setFolder(srcFolderMo.getRDN());
            resFile.setPackage(sPkg);
            resFile.setFile(srcFile.getName(), ToolUtilities.readFile(srcFile.getAbsolutePath()));
            dfcutil.getDfcIntf().importResFile(resFile);
            return resFile;
        }
    }

    /**
     * Each plugin goes into a folder named after it, or after its RDN with '=' replaced by '_'
     * when the name is not a valid file name. The folder holds the plugin dump and every jar that
     * has stored content.
     */
    public static void exportAllPlugin(File dstFolder,dfcIntf intf) throws Exception {
        final List<JPluginMo> lstPlugs = intf.getAllPlugin();
        if (ToolUtilities.isObjectEmpty(lstPlugs)) return;
        final String encoding = "UTF-8";
        for (final JPluginMo plug : lstPlugs) {
            String sFolder = plug.getName();
            if (!ToolUtilities.isValidFileName(sFolder)) sFolder = plug.getRDN().replace('=', '_');
            final String sXml = intf.dumpDatasToString(ToolUtilities.newArrayList(plug), "UTF-8", true);
            ToolUtilities.saveFile(dstFolder.getAbsolutePath() + "/" + sFolder + "/" + "PluginManagedData.telrito", sXml, "UTF-8", false);
            final List<JarFileMo> lstJars = intf.getPluginJarFiles(plug.getRDN());
            for (final JarFileMo jar : lstJars) {
                AttachObject att = intf.getMoAttachObject(jar.getRDN(), "jarFile");
                if (att != null && att.hasRealAttach()) ToolUtilities.saveFile(dstFolder.getAbsolutePath() + "/" + sFolder + "/" + jar.getName(), att.getAttach().getBytes(), false);
            }
        }
    }

    /**
     * Creates the plugin from the dump when none of that name exists; an existing plugin is kept
     * as it is. Every other file in the dump's folder tree is offered to importJar2Plugin.
     */
    public static void importPlugin(File pluginFile,dfcIntf intf) throws Exception, UnsupportedEncodingException, McException, IOException {
        final List lstData = intf.restoreDatasFromString(MDUtil.getClassNameForMo(JPluginMo.class), ToolUtilities.readFile(pluginFile.getAbsolutePath()),false);
        if (ToolUtilities.isObjectEmpty(lstData)) return;
        final JPluginMo xmlPlugin = (JPluginMo) lstData.get(0);
        JPluginMo plugMo = intf.getPluginByName(xmlPlugin.getName());
        if(plugMo==null) {
        	plugMo = xmlPlugin;
        	plugMo.setPDN(intf.getPluginRoot().getRDN());
        	plugMo = intf.createPlugin(plugMo);
        }
        final List<String> lstAllFiles = ToolUtilities.getAllChildFile(pluginFile.getParentFile());
        for (String sfile : lstAllFiles) {
            final File file = new File(sfile);
            if (file.equals(pluginFile)) continue;
            importJar2Plugin(plugMo, file);
        }
    }

    /**
     * Only readable .jar or .zip files are added, and a jar of the same name under the plugin is
     * deleted first.
     */
    public static void importJar2Plugin(JPluginMo plugin, File file) throws Exception {
        if (file.isFile() && file.canRead()) {
            final String sExt = ToolUtilities.getExtOfFile(file.getName());
            if (ToolUtilities.isStringEqual(sExt, "jar", true) || ToolUtilities.isStringEqual(sExt, "zip", true)) {
                final byte[] bts = ToolUtilities.readFile(file.getAbsolutePath());
                final JarFileMo jarMo = new JarFileMo();
                jarMo.setJarFile(file.getName(), bts);
                jarMo.setPDN(plugin.getRDN());
                JarFileMo existJar = (JarFileMo) dfcutil.getDfcIntf().getMoByName(MDUtil.getClassNameForMo(JarFileMo.class), plugin.getRDN(), file.getName());
                if (existJar != null) dfcutil.getDfcIntf().deleteMo(existJar.getRDN());
                dfcutil.getDfcIntf().addPluginJarFile(jarMo);
            }
        }
    }


	/**
	 * Exports the DFP and its children into a temporary folder under tmp/, zips it, and always
	 * deletes the folder.
	 */
	public static void exportDFP(ProgressControllerFEIntf prog, File dstZipFile, DFP dfp, dfcIntf intf, boolean isExportPimPsm, boolean isExportCopy) throws Exception {
		File tmpFolder = new File("tmp/tmpExportDFP_" + ToolUtilities.allockUUID() + "/");
		ToolUtilities.createFolder(tmpFolder.getAbsolutePath());
		try {
			ProgressCtrlUtil.sendProcess(prog, 1, SrvRes.getString("Export DFP"), true);
			exportDfpAndChild(new ChildProgress(1, 94, prog), dfp, tmpFolder, isExportPimPsm, isExportCopy, intf);
			ProgressCtrlUtil.sendProcess(prog, 95, SrvRes.getString("Zip file") + " ... ...", true);
			ZipUtils.zip(tmpFolder.getAbsolutePath(), dstZipFile.getAbsolutePath(), null);
		} finally {
			ToolUtilities.deleteFileFolder(tmpFolder);
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Writes dfp.xml and dfp_rel.xls into dstFolder and, when asked, the PIM XML and PSM workbooks
	 * of every node.
	 */
	public static void exportSingleDFP(ProgressControllerFEIntf proCtrl, DFP dfp, File dstFolder, boolean isExportPimPsm, dfcIntf intf) throws RemoteException, Exception {
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		try {
			List lstMo = new ArrayList();

			// A copy is cloned and its template reference replaced by the template's name;
			// importSingleDfpMo looks that name up again to restore the RDN.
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

			// Without PSM export the relations use the whole bar; with it they use 0-30 and the
			// PSM workbooks 51-100.
			ChildProgress progDfp = new ChildProgress(0, isExportPimPsm ? 30 : 100, proCtrl);

			// write dfp relations to sheet
			int row = 0;
			int iPageNo = 0; // 分表输出，每个Sheet3000行数据。
			int iCnt = lstLinkNodes.size();
			for (int i = -1; i < iCnt; i++) { // -1 is for head
				ProgressCtrlUtil.assertCancel(proCtrl);

				if (sheet == null) {
					sheet = w.createSheet("Relations_" + iPageNo, iPageNo++);
					row = 0; // reset row number
					// Row 0 holds the DFP tag and name, and row 1 the five headings;
					// importDfpRelation reads B1 and starts reading links at row 2.
					row = writeRow(sheet, new String[] { dfpInfo.toString(), dfp.getName() }, row, 0); // templateInfo and dfpName
					row = writeRow(sheet, new String[] { dfcutil.getString("source"), dfcutil.getString("is ref"), dfcutil.getString("target"), dfcutil.getString("is ref"), dfcutil.getString("is virtual"), }, row, 4); // Head
				}

				if (i >= 0) {
					Object obj = lstLinkNodes.get(i);
					ProgressCtrlUtil.sendProcess(progDfp, i * 100 / iCnt, dfcutil.getString("Export") + " : " + obj, true);

					if (obj instanceof DfpLink) {
						DfpLink link = (DfpLink) obj;
						MOKey src = dfpCache.getNode(link.getSrc());
						String srcIsRef = (src instanceof PsmRefKey) ? "true" : "";
						MOKey dst = dfpCache.getNode(link.getDst());
						String dstIsRef = (dst instanceof PsmRefKey) ? "true" : "";
						// Link rows hold the source, "true" when the source is a PSM reference,
						// the target, the same flag for it, and the virtual flag as true or false.
						row = writeRow(sheet, new String[] { src.getName(), srcIsRef, dst.getName(), dstIsRef, link.isVirtual() + "" }, row, 0);

					} else if (obj instanceof MOKey) {
						// alone node
						MOKey moKey = (MOKey) obj;
						String isRef = (moKey instanceof PsmRefKey) ? "true" : "";
						// Alone nodes take two cells: the name and the reference flag.
						row = writeRow(sheet, new String[] { moKey.getName(), isRef }, row, 0);
					}

					if ((i + 1) % 3000 == 0) {
						sheet = null; // 每个Sheet中3000行
					}
				}
			}

			if (isExportPimPsm) {
				ChildProgress progPsm = new ChildProgress(51, 100, proCtrl);
				Map<String, Collection<String>> map = new TreeMap<String, Collection<String>>();
				// get All MO in this DFP
				for (MOKey moKey : dfpCache.getAllNodes()) {
					ProgressCtrlUtil.assertCancel(proCtrl);
					String psmRDN = null;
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
					// Each model is written as "PIM (<name>).xml" into pim/, and its PSMs as
					// workbooks into psm/ just below.
					byte[] fileContent = intf.dumpModelToByte(pim, "UTF-8", true, false); // 导出PSM对应的PIM。
					ToolUtilities.saveFile(pimFolder + "/PIM (" + pim.getName() + ").xml", fileContent, false);
				}
				exportPSM2Excel_RDN(progPsm, map, new File(psmFolder), intf);
				// Writes an empty "<dfp name>.debug" file beside the other files.
				ToolUtilities.saveFile(dstFolder.getAbsolutePath() + File.separator + dfp.getName() + ".debug", "", "UTF-8", false);
			}
		} finally {
			write(w); // All sheet write
			close(w);
			ToolUtilities.clear(new Object[] { w, sheet });
			ProgressCtrlUtil.sendStopProcess(proCtrl);
		}
	}

	/**
	 * Writes this DFP into dstFolder and each child into ChildDFP_1, ChildDFP_2 and so on inside
	 * it, recursing so grandchildren nest further. isExportCopy goes to the child query, and
	 * progress is split evenly between the DFP and its children.
	 */
	public static void exportDfpAndChild(ProgressControllerFEIntf proCtrl, DFP dfp, File dstFolder, boolean isExportPimPsm, boolean isExportCopy, dfcIntf intf) throws RemoteException, Exception {
		List<DFP> lstChild = intf.getChildDFP(dfp.getRDN(), isExportCopy);
		int iAllCnt = lstChild.size() + 1;

		ChildProgress progThis = new ChildProgress(0, 1, iAllCnt, proCtrl);
		exportSingleDFP(progThis, dfp, dstFolder, isExportPimPsm, intf);

		for (int i = 0; i < lstChild.size(); i++) {
			ChildProgress childProg = new ChildProgress(i + 1, i + 2, iAllCnt, proCtrl);
			exportDfpAndChild(childProg, lstChild.get(i), new File(dstFolder, "ChildDFP_" + (i + 1)), isExportPimPsm, isExportCopy, intf); // start index 1
		}
	}

	/* ------------------------------------------------- IMPORT */

	public static void importOneDFP(ProgressControllerFEIntf prog, File dstZipFile, dfcIntf intf, boolean importCopyDfp, boolean isImportPSM, boolean isImportRelation) throws Exception {
		// Three passes over the unzipped tree: DFP objects with their children, then PIM and PSM
		// data, then relations. Without relations the node pass takes progress up to 99. The DFP
		// cache is cleared afterwards, and the temporary folder is always deleted.
		File tmpFolder = new File("tmpImportDFP_" + ToolUtilities.allockUUID() + "/");
		ToolUtilities.createFolder(tmpFolder.getAbsolutePath());
		try {
			ProgressCtrlUtil.sendProcess(prog, 1, SrvRes.getString("Unzip file") + " ... ...", true);
			ZipUtils.unzip(dstZipFile.getAbsolutePath(), tmpFolder.getAbsolutePath());

			ProgressCtrlUtil.sendProcess(prog, 5, SrvRes.getString("Import dfp definition") + " ... ...", true);
			DFP dfp = importTopDfpMo(tmpFolder, importCopyDfp, intf); // 导入DFP对象（包括子DFP）
			if (dfp == null)
				return;
			if (isImportPSM) {
				ChildProgress progNodes = new ChildProgress(5, 80, prog);
				if (!isImportRelation)
					progNodes = new ChildProgress(5, 99, prog); // 没有关系
				importDfpNodes(progNodes, tmpFolder, intf, importCopyDfp, isImportPSM);
			}
			if (isImportRelation) {
				ChildProgress progRels = new ChildProgress(80, 99, prog);
				importDfpLinks(progRels, tmpFolder, intf, importCopyDfp); // 导入链接关系（包括子DFP）
			}

			intf.clearDfpCache(dfp.getRDN(), true);
		} finally {

			ToolUtilities.deleteFileFolder(tmpFolder);
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Restores the DFP in dfp.xml and imports it under parentDFP. A copy is skipped when copies
	 * are not wanted, which also drops its children; otherwise its template name and flow name are
	 * resolved back to RDNs. Returns null when the folder holds no DFP.
	 */
	public static DFP importSingleDfpMo(DFP parentDFP, File folder, boolean importCopy, dfcIntf intf) throws Exception {
		File dfpFile = new File(folder, "dfp.xml");
		if (!dfpFile.exists())
			return null;

		byte[] btFile = ToolUtilities.readFile(dfpFile.getAbsolutePath());
		List lstMo = intf.restoreDatasFromString(MDUtil.getClassNameForMo(DFP.class), btFile, false);
		if (ToolUtilities.isObjectEmpty(lstMo))
			return null;

		DFP dfp = (DFP) lstMo.get(0);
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
			dfp.setCopyFromDFP_Root(null);
			dfp.setCopyInFlow(null);
		}

		try {
			dfp = intf.importDfpMo(dfp);

			// The server may return an existing DFP under another parent; the import then fails
			// with a message naming both parents.
			if (!(ToolUtilities.isStringEmpty(targetPDN) || ToolUtilities.isStringEqual(DNParser.getRDN(dfp.getPDN()), targetPDN))) {// 已经存在这个节点了。
				ManagedData existP = intf.getMo(dfp.getPDN());
				ManagedData newP = intf.getMo(targetPDN);
				String msg = SrvRes.getString("DFP already belongs to exist parent") + " : " + existP.getName();
				msg += "\n" + SrvRes.getString("So can not import to a new parent") + " : " + newP.getName();
				throw new Exception(msg);
			}
			return dfp;
		} catch (Exception err) {
			// The DFP name is added so the failing one can be identified.
			throw new Exception(SrvRes.getString("Failed to import DFP") + " : " + dfp.getName(), err); // 导出名字，防止其他异常导致无法定位失败的位置。
		}
	}

	/**
	 * Imports every DFP at this level before going deeper, then recurses into each imported DFP's
	 * sub-folders with that DFP as parent. Folders whose DFP was skipped or missing are not
	 * descended into.
	 */
	public static Map<File, DFP> importChildDfpMo(DFP parentDFP, List<File> folders, boolean importCopy, dfcIntf intf) throws Exception {
		Map<File, DFP> mapDfp = new TreeMap<File, DFP>();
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

	/**
	 * Treats the folder itself as the only entry and returns its DFP, or null when nothing was
	 * imported.
	 */
	public static DFP importTopDfpMo(File folder, boolean importCopy, dfcIntf intf) throws Exception {
		Map<File, DFP> map = importChildDfpMo(null, Arrays.asList(folder), importCopy, intf);
		if (ToolUtilities.isObjectEmpty(map))
			return null;

		return (DFP) map.values().toArray()[0]; // 获取导入的第一个DFP
	}

	/**
	 * Looks up the already imported DFP by the name in dfp.xml, restores the PIM XML files and
	 * imports the PSM workbooks. It then rebuilds the DFP cache and recurses into child folders.
	 * Any failure is wrapped with the DFP name and, for a MultipleException, its child messages.
	 */
	public static void importDfpNodes(ProgressControllerFEIntf prog, File folder, dfcIntf intf, boolean importCopyDfp, boolean importPSM) throws Exception {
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

		int totalFolderCnt = 1 + childFolders.size();
		// The DFP takes the first of 1+children equal shares; with 2 children that is 0-33.
		ChildProgress progSelf = new ChildProgress(0 / totalFolderCnt, 100 / totalFolderCnt, prog);
		ProgressCtrlUtil.assertCancel(prog);

		String dfpName = dfp.getName();
		try {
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

			// Rebuilt after the PSM import so the cache reflects the new nodes before child
			// folders are processed.
			intf.rebuildDfpCache(dfp.getRDN()); // 导入完以后就应该把缓存刷新
			for (int i = 0; i < childFolders.size(); i++) {
				ProgressCtrlUtil.assertCancel(prog);
				File childFd = childFolders.get(i);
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

	/**
	 * Same walk as importDfpNodes, importing the dfp_rel.xls of each DFP; progress is split evenly
	 * between the DFP and its child folders.
	 */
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

	/**
	 * Reads all link rows of sheet 0 from row 2 on and sends them to the server in one call; the
	 * first row that fails stops the import.
	 */
	public static void importDfpRelation(File relFile, dfcIntf intf) throws Exception {
		Workbook w = null;
		Sheet sheet = null;
		TemplateInfo info = new TemplateInfo();
		List<DfpLinkExt> lstLinks = new ArrayList<DfpLinkExt>();
		try {
			w = Workbook.getWorkbook(relFile);
			sheet = w.getSheet(0);

			// B1 holds the DFP name, as written by exportSingleDFP.
			String dfpName = sheet.getCell(1, 0).getContents();
			readTemplateInfo(sheet, info, 0);
			dfpInfo.validate(info);

			DFP dfp = intf.getDfpByName(dfpName);
			if (dfp == null)
				throw new Exception(SrvRes.getString("DFP does not exist") + " : " + dfpName);

			int iRow = 2;
			while (iRow < sheet.getRows()) {
				try {
					DfpLinkExt link = new DfpLinkExt();
					readDfpRelation(sheet, link, iRow);

					lstLinks.add(link); // 缓存此关系
					iRow++;
				} catch (Exception e) {
					throw new Exception("At row: " + iRow + ", " + e.getMessage());
				}
			}

			try {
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
		// Tasks are matched by name: an existing task is overwritten under its ID, and a new one
		// is created.
		List<ManagedData> lstMOs = intf.restoreDatasFromString(MDUtil.getClassNameForMo(ScheduleTaskMo.class), file, false);

		for (int i = 0; i < lstMOs.size(); i++) {
			ProgressCtrlUtil.assertCancel(prog);
			ScheduleTaskMo task = (ScheduleTaskMo) lstMOs.get(i);
			ProgressCtrlUtil.sendProcess(prog, i * 100 / lstMOs.size(), "Import task : " + task.getName(), true);
			ScheduleTaskMo existTask = (ScheduleTaskMo) intf.getMoByName(MDUtil.getClassNameForMo(ScheduleTaskMo.class), null, task.getName());

			if (existTask == null) {// not exist, just add
				intf.createMo(task);
			} else { // already exists, overwrite it
				task.setID(existTask.getID());
				intf.updateMo(task);
			}
		}
	}

	/**
	 * Writes all tasks as one UTF-8 dump; the finish signal is sent even on failure.
	 */
	public static void exportScheduleTask(ProgressControllerFEIntf prog, List<ScheduleTaskMo> lstTasks, File dstFile, dfcIntf intf) throws Exception {
		try {
			String sXml = intf.dumpDatasToString((List) lstTasks, "utf-8", true);
			ToolUtilities.createFile(dstFile.getAbsolutePath(), sXml, "utf-8");
		} finally {
			ProgressCtrlUtil.sendFinishProcess(prog);
		}
	}


	/**
	 * 导出构件文件夹
	 * @param selFolder
	 * @param intf
	 * @throws RemoteException
	 * @throws Exception
	 */
	public static void exportCmpFolders(File selFolder, dfcIntf intf) throws RemoteException, Exception {
		// Writes the component folder tree, starting from the component root, to
		// "ComponentCatalog.cmpFolder".
		String sEncode = "UTF-8";
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEle = doc.createElement("root");
		exportOneMoFolder(intf, rootEle, intf.getCmpRoot()); // 创建文件夹的树结构
		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		ToolUtilities.createFile(selFolder.getAbsolutePath() + "/" + "ComponentCatalog.cmpFolder", sXml, sEncode); // 将树结构写入到构件文件夹（*.cmpFolder）
	}

	/**
	 * 导出固定用量 BOM 文件夹
	 * @param dstFolder		导出目录
	 * @param intf			dfcIntf
	 * @throws RemoteException
	 * @throws Exception
	 */
	public static void exportFbomFolders(File dstFolder, dfcIntf intf) throws RemoteException, Exception {
		String sEncode = "UTF-8";
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEle = doc.createElement("root");
		exportOneMoFolder(intf, rootEle, intf.getFBomRoot());// 创建文件夹的树结构
		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		ToolUtilities.createFile(dstFolder.getAbsolutePath() + "/" + "FBomCatalog.fbomFolder", sXml, sEncode); // 将树结构写入到固定用量BOM文件夹（*.fbomFolder）
	}

	/**
	 * 导出 数据流模式 文件夹
	 * @param dstFolder		导出目录
	 * @param intf			dfcIntf
	 * @throws RemoteException
	 * @throws Exception
	 */
	public static void exportDfpFolders(File dstFolder, dfcIntf intf) throws RemoteException, Exception {
		String sEncode = "UTF-8";
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEle = doc.createElement("root");
		exportOneMoFolder(intf, rootEle, intf.getDFPRoot());// 创建文件夹的树结构
		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		ToolUtilities.createFile(dstFolder.getAbsolutePath() + "/" + "DataFlowPatternCatalog.dfpFolder", sXml, sEncode); // 将树结构写入到数据流模板文件夹（*.dfpFolder）
	}

	/**
	 * 递归地导出 树形结构 folder 节点
	 * @param intf
	 * @param eleParent
	 * @param pMo
	 * @throws Exception
	 */
	public static void exportOneMoFolder(dfcIntf intf, Element eleParent, ManagedData pMo) throws Exception {
		// Folders become nested "folder" elements. Any other child becomes a "mo" element named by
		// its GUID, or by its name when the GUID is empty, which is the key the folder importers
		// look up.
		List<ManagedData> lstChild = intf.getFolderChild(pMo.getRDN());
		if (ToolUtilities.isObjectEmpty(lstChild))
			return;
		DocumentFactory doc = DocumentFactory.getInstance();
		for (ManagedData child : lstChild) {
			if (child instanceof FolderMo) {
				Element ele = doc.createElement("folder");
				ele.addAttribute("name", ((FolderMo) child).getName());
				eleParent.add(ele);
				exportOneMoFolder(intf, ele, child);
			} else {
				if (child != null) {
					Element ele = doc.createElement("mo");
					String name = PIMBase.getGUID(child); // 模型的唯一标识，为空时使用模型名称
					if (ToolUtilities.isStringEmpty(name))
						name = child.getName();
					ele.addAttribute("name", name);
					eleParent.add(ele);
				}

			}
		}
	}

	/**
	 * 导入构件文件夹
	 * @param dfcintf
	 * @param file
	 * @throws Exception
	 */
	public static void importCmpFolders(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception {
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		List<Element> lstEles = eleRoot.elements();
		for (Element ele : lstEles) {
			importOneCmpFolder(dfcintf, ele, null, ignoreVersion);
		}
	}


	/**
	 * 导入一个构件文件夹
	 * @param dfcintf
	 * @param element
	 * @param parentFolder
	 * @throws Exception
	 */
	public static void importOneCmpFolder(dfcIntf dfcintf, Element element, CmpFolder parentFolder, boolean ignoreVersion) throws Exception {
		// Folders are created under the given parent or the component root. "mo" elements move the
		// PSM with that GUID into the enclosing folder; folder creation passes false for
		// ignoreVersion while the move uses the argument.
		String sParentFolder = parentFolder == null ? dfcintf.getCmpRoot().getRDN() : parentFolder.getRDN(); // 设置导入位置，为文件夹参数或是根节点
		if (ToolUtilities.isStringEqual(element.getName(), "folder")) { // 文件夹
			String folderName = element.attributeValue("name");
			CmpFolder newFolder = dfcintf.saveCmpFolder(folderName, sParentFolder, false); // 创建构件文件夹
			// 递归地创建子目录
			List<Element> lstChild = element.elements();
			if (ToolUtilities.isObjectEmpty(lstChild))
				return;
			for (Element eleChild : lstChild) { // 循环创建子文件夹
				importOneCmpFolder(dfcintf, eleChild, newFolder, ignoreVersion);
			}
		} else if (ToolUtilities.isStringEqual(element.getName(), "mo")) { // 模型

			String sPsmName = element.attributeValue("name");
			ManagedData psm = dfcintf.getPSMByGUID(sPsmName);
			if (psm != null)
				dfcintf.moveMo2Folder(psm.getRDN(), sParentFolder, ignoreVersion);
		}
	}

	/**
	 * 导入数据流文件夹
	 * @param dfcintf
	 * @param file
	 * @throws Exception
	 */
	public static void importDfpFolders(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception {
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		List<Element> lstEles = eleRoot.elements();
		for (Element ele : lstEles) {
			importOneDfpFolder(dfcintf, ele, null, ignoreVersion);
		}
	}

	/**
	 * 参照 importOneCmpFolder
	 * 导入一个数据流模板文件夹
	 * @param dfcintf
	 * @param element		导入的文件源
	 * @param parentFolder	导入文件的父文件夹
	 * @throws Exception
	 */
	public static void importOneDfpFolder(dfcIntf dfcintf, Element element, DfpFolder parentFolder, boolean ignoreVersion) throws Exception {
		// Same as importOneCmpFolder for DFP folders, but "mo" names are looked up as DFP names.
		String sParentFolder = parentFolder == null ? dfcintf.getDFPRoot().getRDN() : parentFolder.getRDN(); // 设置导入位置，为文件夹参数或是根节点
		if (ToolUtilities.isStringEqual(element.getName(), "folder")) { // 文件夹 - 创建文件，添加和创建它的子节点
			String folderName = element.attributeValue("name");
			DfpFolder newFolder = dfcintf.saveDfpFolder(folderName, sParentFolder, false); // 创建数据流模板文件夹
			// 递归地创建子目录
			List<Element> lstChild = element.elements();
			if (ToolUtilities.isObjectEmpty(lstChild))
				return;
			for (Element eleChild : lstChild) { // 循环创建子文件夹和子模型
				importOneDfpFolder(dfcintf, eleChild, newFolder, ignoreVersion);
			}
		} else if (ToolUtilities.isStringEqual(element.getName(), "mo")) { // 模型
			String sDfpName = element.attributeValue("name");
			DFP dfp = dfcintf.getDfpByName(sDfpName);
			if (dfp != null)
				dfcintf.moveMo2Folder(dfp.getRDN(), sParentFolder, ignoreVersion);
		}
	}

	/**
	 * 导入固定用量 BOM 文件夹
	 * @param dfcintf		dfcIntf
	 * @param file			导入文件名
	 * @param ignoreVersion
	 * @throws Exception
	 */
	public static void importFBomFolders(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception {
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		List<Element> lstEles = eleRoot.elements();
		for (Element ele : lstEles) {
			importOneFBomFolder(dfcintf, ele, null, ignoreVersion);
		}
	}

	/**
	 * 参照 importOneCmpFolder
	 * 导入一个固定用量 BOM 文件夹
	 * @param dfcintf		dfcIntf
	 * @param element		导入的文件源
	 * @param parentFolder	导入文件的父文件夹
	 * @throws Exception
	 */
	public static void importOneFBomFolder(dfcIntf dfcintf, Element element, FBomFolder parentFolder, boolean ignoreVersion) throws Exception {
		// Same again for FBom folders, with "mo" names looked up as FBom names.
		String sParentFolder = parentFolder == null ? dfcintf.getFBomRoot().getRDN() : parentFolder.getRDN(); // 设置导入位置，为文件夹参数或是根节点
		if (ToolUtilities.isStringEqual(element.getName(), "folder")) { // 文件夹 - 创建文件，添加和创建它的子节点
			String folderName = element.attributeValue("name");
			FBomFolder newFolder = dfcintf.saveFBomFolder(folderName, sParentFolder, false); // 创建固定用量BOM文件夹
			// 递归地创建子目录
			List<Element> lstChild = element.elements();
			if (ToolUtilities.isObjectEmpty(lstChild))
				return;
			for (Element eleChild : lstChild) { // 循环创建子文件夹和子模型
				importOneFBomFolder(dfcintf, eleChild, newFolder, ignoreVersion);
			}
		} else if (ToolUtilities.isStringEqual(element.getName(), "mo")) { // 模型
			String sFBomName = element.attributeValue("name");
			FBom fbom = dfcintf.getFBomByName(sFBomName);
			if (fbom != null)
				dfcintf.moveMo2Folder(fbom.getRDN(), sParentFolder, ignoreVersion);
		}
	}

	/**
	 * 导入单个FBOM
	 * @param fbomFile
	 * @param intf
	 * @throws Exception
	 */
	public static FBom importFBom(File fbomFile, dfcIntf intf) throws Exception {
		// Only .xml files are read. An FBom whose name already exists is updated under that ID and
		// parent; otherwise it is created under the FBom root. Returns the saved object, or null.
		if (!ToolUtilities.isStringEqual(ToolUtilities.getExtOfFile(fbomFile.getName()), "xml", true))
			return null; // 仅处理 xml 文件
		List<ManagedData> lstMos = BackupUtil.restoreDatasFromString(MDUtil.getClassNameForMo(FBom.class), fbomFile.getAbsolutePath(), false);
		if (ToolUtilities.isObjectEmpty(lstMos))
			return null;
		ManagedData mo = lstMos.get(0);
		if (mo != null && mo instanceof FBom) {
			FBom xmlBom = (FBom) mo;
			FBom existBom = intf.getFBomByName(xmlBom.getName());
			if (existBom == null) { // 新增BOM
				xmlBom.setPDN(intf.getFBomRoot().getRDN());
				return (FBom) intf.createMo(xmlBom);
			} else {
				xmlBom.setID(existBom.getID()); // 沿用已有BOM的ID，按修改处理
				xmlBom.setPDN(existBom.getPDN());
				return (FBom) intf.updateMo(xmlBom);
			}
		}
		return null;
	}

	/**
	 * 从文件导入一个队列中的节点列表
	 * @param proCtrl
	 * @param flowRoot
	 * @param queue
	 * @param file
	 * @param intf
	 * @throws Exception
	 */
	public static void importOneEQueueList(ProgressControllerFEIntf proCtrl, EFlowMo flowRoot, EFlowQueue queue, File file, boolean ignoreVersion, dfcIntf intf) throws Exception {
		// EFlow version of importOneQueueList: one trimmed node name per line, with the finish
		// signal sent on every path.
		try {
			if (!file.exists())
				return; // 文件不存在，忽略导入步骤

			ProgressCtrlUtil.sendProcess(proCtrl, 1, "Begin import file : " + file.getAbsolutePath(), true);

			List<String> allLines = ToolUtilities.readFileLines(file.getAbsolutePath(), "UTF-8");
			if (ToolUtilities.isObjectEmpty(allLines))
				return; // 没有数据

			int iCnt = allLines.size();
			ProgressCtrlUtil.setMaximum(proCtrl, iCnt);
			for (int i = 0; i < iCnt; i++) {
				ProgressCtrlUtil.assertCancel(proCtrl); // 判断是否已用户取消
				int iPer = i * 100 / iCnt;
				String sLine = allLines.get(i);
				ProgressCtrlUtil.sendProcess(proCtrl, i, dfcutil.getString("Import nodes to queue") + " : " + (queue == null ? "" : queue.getQueueName()) + " ( " + i + " / " + iCnt + ")", true);
				intf.importEQueueList(flowRoot.getRDN(), queue == null ? null : queue.getRDN(), sLine.trim(), ignoreVersion);
			}
		} finally {
			ProgressCtrlUtil.sendFinishProcess(proCtrl); // 完成任务
		}
	}

	/**
	 * 单个队列或队列组的导入
	 * @param proCtrl				进度控制对象
	 * @param flowRoot				流根
	 * @param pdn					父级队列组rdn
	 * @param eleQueueOrGroup		队列或队列组的xml节点
	 * @param queueListFolder		队列文件夹
	 * @param intf
	 * @throws Exception
	 */
	public static void importOneEQueueOrGroup(ProgressControllerFEIntf proCtrl, EFlowMo flowRoot, String pdn, Element eleQueueOrGroup, File queueListFolder, boolean ignoreVersion, dfcIntf intf) throws Exception {
		// EFlow version of importOneQueueOrGroup. The list file is "<unique_id>.queue" in
		// queueListFolder, and groups are created as DCQueueGroup under pdn.
		if (eleQueueOrGroup.getName().equals("queue")) { // 队列导入，导入后再导入ID列表文件
			EFlowQueue newQueue = new EFlowQueue();
			Element eleName = eleQueueOrGroup.element("queue_name");
			eleName.getText();
			newQueue.setQueueName(eleName.getText());
			newQueue.setStatus(ToolUtilities.getInteger(eleQueueOrGroup.attributeValue("status"), 0));
			newQueue.setMaxRunSize(ToolUtilities.getInteger(eleQueueOrGroup.attributeValue("max_size"), 0));
			newQueue = intf.importEQueue(flowRoot, pdn, newQueue, ignoreVersion);
			// 再导入队列列表的ID数据
			String sFileID = eleQueueOrGroup.attributeValue("unique_id"); // 队列唯一标识id，用于设置导出的ID文件 的名称
			importOneEQueueList(proCtrl, flowRoot, newQueue, new File(queueListFolder.getAbsolutePath() + "/" + sFileID + ".queue"), ignoreVersion, intf);
		} else if (eleQueueOrGroup.getName().equals("queue_group")) { // 队列组导入，再递归导入其子节点
			DCQueueGroup group = new DCQueueGroup();
			group.setName(eleQueueOrGroup.getText().trim());
			group = intf.importQueueGroup(pdn, group, ignoreVersion);
			List<Element> lstChild = eleQueueOrGroup.elements();
			if (ToolUtilities.isObjectEmpty(lstChild))
				return;
			int iCnt = lstChild.size();
			for (int i = 0; i < iCnt; i++) {
				Element eleChild = lstChild.get(i);
				importOneEQueueOrGroup(new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, proCtrl), flowRoot, group.getRDN(), eleChild, queueListFolder, ignoreVersion, intf);
			}
		}
	}

	/**
	 * 导出UDF库
	 * @param dstFile
	 * @param intf
	 * @param pMo
	 */
	public static void exportUdfLibrary(String dstFile, dfcIntf intf, ManagedData pMo) throws Exception {
		// Writes the UDF tree below pMo, or below the UDF root when pMo is null, to dstFile as
		// XML.
		String sEncode = "UTF-8";
		DocumentFactory doc = DocumentFactory.getInstance();
		Element rootEle = doc.createElement("root");
		exportUdfLibrary(intf, rootEle, pMo);
		String sXml = ToolUtilities.xmlElement2String(rootEle, sEncode);
		sXml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + sXml;
		ToolUtilities.createFile(dstFile, sXml, sEncode);
	}

	/**
	 * Libraries become nested "folder" elements, and each UDF is dumped with its XML embedded
	 * inside a "mo" element.
	 */
	public static void exportUdfLibrary(dfcIntf intf, Element eleParent, ManagedData pMo) throws Exception {
		if (pMo == null)
			pMo = intf.getUdfRoot();
		List<ManagedData> lstUdfLib = intf.getChildMos(pMo.getRDN());
		if (ToolUtilities.isObjectEmpty(lstUdfLib))
			return;

		DocumentFactory doc = DocumentFactory.getInstance();
		for (ManagedData child : lstUdfLib) {
			if (child instanceof UdfLibrary) {
				Element ele = doc.createElement("folder");
				ele.addAttribute("name", ((UdfLibrary) child).getName());
				eleParent.add(ele);
				exportUdfLibrary(intf, ele, child);
			} else if (child instanceof UdfMo) {
				String s = intf.dumpDatasToString(ToolUtilities.newArrayList(child), "UTF-8", false);
				Element ele = doc.createElement("mo");
				ele.add(ToolUtilities.xmlString2Element(s));
				eleParent.add(ele);
			}
		}
	}

	/**
	 * 导入UDF文件夹
	 * @param dfcintf
	 * @param file
	 * @throws Exception
	 */
	public static void importUdfLib(dfcIntf dfcintf, File file, boolean ignoreVersion) throws Exception {
		String sXml = ToolUtilities.readFile(file.getAbsolutePath(), "UTF-8", true).toString();
		Element eleRoot = ToolUtilities.xmlString2Element(sXml);
		List<Element> lstEles = eleRoot.elements();
		for (Element ele : lstEles) {
			importOneUdfLib(dfcintf, ele, null, ignoreVersion);
		}
	}

	/**
	 * 导入一个UDF库
	 * @param dfcintf
	 * @param element
	 * @param parentFolder
	 * @throws Exception
	 */
	public static void importOneUdfLib(dfcIntf dfcintf, Element element, UdfLibrary parentFolder, boolean ignoreVersion) throws Exception {
		// A null parent means the UDF root. Folders create libraries under the parent; each
		// element inside a "mo" is re-serialized, restored as a UDF, and saved into the enclosing
		// library by name.
		parentFolder = parentFolder == null ? dfcintf.getUdfRoot() : parentFolder;
		if (ToolUtilities.isStringEqual(element.getName(), "folder")) { // 文件夹
			String folderName = element.attributeValue("name");
			UdfLibrary newFolder = (UdfLibrary) dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(UdfLibrary.class));
			newFolder.setName(folderName);
			newFolder.setPDN(parentFolder.getRDN());
			newFolder = (UdfLibrary) dfcintf.saveNamedMo(newFolder, false);
			// 递归地创建子目录
			List<Element> lstChild = element.elements();
			if (ToolUtilities.isObjectEmpty(lstChild))
				return;
			for (Element eleChild : lstChild) {
				importOneUdfLib(dfcintf, eleChild, newFolder, ignoreVersion);
			}
		} else if (ToolUtilities.isStringEqual(element.getName(), "mo")) { // UDF对象
			for (Object subEle : element.elements()) {
				String eleTxt = ToolUtilities.xmlElement2String((Element) subEle, "UTF-8");
				List lstMo = dfcintf.restoreDatasFromString(MDUtil.getClassNameForMo(UdfMo.class), eleTxt.getBytes("UTF-8"), false);
				if (!ToolUtilities.isObjectEmpty(lstMo))
					dfcintf.saveUdf(parentFolder.getName(), (UdfMo) lstMo.get(0), ignoreVersion);
			}
		}
	}

	/**
	 * 导出资源模型数据
	 * @param dstFile
	 * @param intf
	 * @throws Exception
	 */
	public static void exportResourceMos(File dstFile, dfcIntf intf) throws Exception {
		// Dumps all resource objects into one UTF-8 file.
		String sXml = intf.dumpDatasToString((List) intf.getAllResourceMos(), "UTF-8", true);
		ToolUtilities.createFile(dstFile.getAbsolutePath(), sXml, "UTF-8");
	}

	/**
	 * 导入资源模型数据
	 * @param srcFile
	 * @param intf
	 * @throws Exception
	 */
	public static void importResourceMos(File srcFile, dfcIntf intf) throws Exception {
		// Each restored object is passed to the server import in file order.
		List<ManagedData> lstMos = intf.restoreDatasFromString(MDUtil.getClassNameForMo(ResourceMo.class), ToolUtilities.readFile(srcFile.getAbsolutePath()), false);
		for (ManagedData mo : lstMos) {
			intf.importResourceMo((ResourceMo) mo);
		}
	}

	/**
	 * 导出工艺资源设定到一个JSON文件
	 * @param progCtrl
	 * @param flows
	 * @param dstFile
	 * @param intf
	 * @throws Exception
	 */
	public static void exportEFlowResource(ProgressControllerFEIntf progCtrl, List<DCoreRoot> flows, File dstFile, dfcIntf intf) throws Exception {
		// Writes JSON with one entry per EFlow that has resource settings: name, type, and data
		// entries of node name "n", resources "r" and interval "i". Other flow types are skipped.
		try {
			JSONArray allFlows = new JSONArray();
			int iCnt = flows.size();
			for (int i = 0; i < iCnt; i++) {
				DCoreRoot flow = flows.get(i);
				ProgressCtrlUtil.assertCancel(progCtrl);
				ProgressCtrlUtil.sendProcess(progCtrl, i * 100 / iCnt, SrvRes.getString("Export resource setting of flow") + " : " + flow.getName(), true);
				ChildProgress prog = new ChildProgress(i * 100 / iCnt, (i + 1) * 100 / iCnt, progCtrl);

				JSONArray prtList = new JSONArray();
				if (flow instanceof EFlowMo) {
					List<EFlowMgr.NodeResource> lstRes = intf.exportEFlowResource(flow.getRDN());
					if (!ToolUtilities.isObjectEmpty(lstRes)) {
						int cc = lstRes.size();
						int ipos = 0;
						for (EFlowMgr.NodeResource node : lstRes) {
							ProgressCtrlUtil.assertCancel(progCtrl);
							JSONObject obj = new JSONObject();
							obj.put("n", node.nodeName);
							obj.put("r", node.res);
							obj.put("i", node.resInterval);
							prtList.add(obj);

							ProgressCtrlUtil.sendProcess(prog, ipos++ * 100 / cc, node.nodeName, true);
						}

						JSONObject oneFlow = new JSONObject();
						oneFlow.put("name", flow.getName());
						oneFlow.put("type", flow.getFlowType());
						oneFlow.put("data", prtList);
						allFlows.add(oneFlow);
					}
				}
			}

			ToolUtilities.saveFile(dstFile.getAbsolutePath(), allFlows.toString(), "UTF-8", false);
		} finally {
			ProgressCtrlUtil.sendStopProcess(progCtrl);
		}
	}

	/**
	 * 从一个JSON文件导入工艺资源数据
	 * @param progCtrl
	 * @param file
	 * @param intf
	 * @throws Exception
	 */
	public static void importEFlowResource(ProgressControllerFEIntf progCtrl, File file, dfcIntf intf) throws Exception {
		// Reads the JSON from exportEFlowResource, skipping missing flows, entries without data,
		// and nodes not found by name. Resource names are turned into IDs and then RDNs before the
		// update, and a missing interval becomes -1.
		try {
			ProgressCtrlUtil.sendProcess(progCtrl, 0, "Loading file : " + file.getName(), false);
			String s = new String(ToolUtilities.readFile(file.getAbsolutePath()), "UTF-8");
			JSONArray jsonData = JSONArray.fromObject(s);
			int posFlow = 0;
			int flowCnt = jsonData.size();
			for (Iterator it = jsonData.iterator(); it.hasNext();) {
				ProgressCtrlUtil.assertCancel(progCtrl);
				ChildProgress cProg = new ChildProgress(posFlow * 100 / flowCnt, (posFlow + 1) * 100 / flowCnt, progCtrl);
				posFlow++;
				JSONObject oneFlow = (JSONObject) it.next();
				String flowName = oneFlow.getString("name");
				oneFlow.getString("type");
				DCoreRoot flow = intf.getEFlowByName(flowName);
				if (flow == null)
					continue;
				JSONArray oneFlowPrd = oneFlow.getJSONArray("data");
				if (oneFlowPrd == null)
					continue;

				int posRow = 0;
				int rowCnt = oneFlowPrd.size();
				for (Iterator it2 = oneFlowPrd.iterator(); it2.hasNext();) {
					ProgressCtrlUtil.assertCancel(progCtrl);
					JSONObject oneRow = (JSONObject) it2.next();
					String name = ToolUtilities.getJsonString(oneRow, "n", null);
					String resNames = ToolUtilities.getJsonString(oneRow, "r", null);
					Map<String, Integer> mapNames = EFlowNodeMo.getResourceIDs(resNames);
					Map<String, Integer> mapRes = intf.convertResRdnMap(mapNames);
					int interval = ToolUtilities.getJsonInt(oneRow, "i", -1);

					ProgressCtrlUtil.sendProcess(cProg, posRow * 100 / rowCnt, SrvRes.getString("Import resource setting") + " :  \"" + flowName + "\" : " + name, true);
					posRow++;

					// 调用接口导入资源数据
					String poolRdn = intf.findENodeRdnByName(flow.getRDN(), name);
					if (!ToolUtilities.isStringEmpty(poolRdn))
						intf.updateEFlowResource(flow.getRDN(), poolRdn, mapRes, interval);
				}

			}
		} finally {
			ProgressCtrlUtil.sendStopProcess(progCtrl);
		}
	}
}
