package com.telrito.dfc.mgr.importExport;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.Utils;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.BriefAttachObject;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.EFlow.EFlowLinkInfo;
import com.telrito.dfc.mgr.PsmJobLink;
import com.telrito.dfc.mgr.dcore.SimpleDCoreRelation;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.env.Env;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.usertype.AttachObject;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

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
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.env.EnvMO;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.mvel2.ast.AssignmentNode;
import org.mvel2.ast.BinaryOperation;
import org.mvel2.ast.BooleanNode;

public class DataUtil {

	/**
	 * Writes two rows: attribute names in the first and their display texts in the second. Returns
	 * the row after both.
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
		// In this constructor the trailing true sets italic.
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
		 * Requires exactly one '-' separator, so "PSM-3.0" gives type PSM and revision 3.0.
		 * Because split drops trailing empty parts, "PSM-" also fails.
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

		public void validate(TemplateInfo info) throws Exception {
			if (!equals(info))
				throw new Exception(dfcutil.getString("Template revision not match") + ": " + this);
		}

		/**
		 * Equality compares the "type-revision" text, so two null fields equal another pair of
		 * nulls.
		 */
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

	public static final TemplateInfo psmInfo1_0 = new TemplateInfo(TemplateInfo.TYPE_PSM, "1.0");
	public static final TemplateInfo psmInfo2_0 = new TemplateInfo(TemplateInfo.TYPE_PSM, "2.0");
	public static final TemplateInfo psmInfo3_0 = new TemplateInfo(TemplateInfo.TYPE_PSM, "3.0");

	/**
	 * Import-side twin of the Attribute overload below. Both must keep the same rules, or exported
	 * columns will not be read back the same way. Any template other than 3.0 or 2.0 falls to the
	 * base table rule.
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
	 * Column i is matched to headers[i]. Headers with no attribute type on the object are skipped.
	 * The tmpltID and file-saved columns are kept as raw user properties, while other columns go
	 * through setProperty and may fail validation. Returns the next row.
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
					// A blank file name leaves the existing attachment property untouched.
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
	 * Column order is source, destination, periodic, source-copy, destination-copy. Any absent
	 * value is written blank.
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
		// The periodic column here always holds 100.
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
	 * Columns follow the attrs order, the same order writeHeader uses, so that headers and values
	 * line up.
	 */
	private static int writeData(TemplateInfo tmpInfo, WritableSheet sheet, ManagedData data, int row, List<Attribute> attrs, dfcIntf intf) throws Exception {
		List<String> ss = new ArrayList<String>();
		for (Attribute attr : attrs) {
			MOFMOAttribute attrValue = data.getAttribute(attr.getName());
			String type = attr.getType();

			// These reference attributes are exported as the GUID of their target, and the raw rdn
			// is used when no GUID is found.
			if (!ToolUtilities.isStringEqual("tmpltID", attr.getName()) && !ToolUtilities.isStringEqual("parentDFP", attr.getName())
					&& !ToolUtilities.isStringEqual("copyFromPSM", attr.getName())
					&& !ToolUtilities.isStringEqual("copyInFlow", attr.getName())
					&& !ToolUtilities.isStringEqual("mirrorSource", attr.getName())) {
				if (PIMBase.isFBom(attr.getCustomerExtension())) {

					String sValue = "";
					// An invalid value exports as an empty cell. An FBom value is exported by MO
					// name, falling back to the rdn.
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
						// A stored value is either a full AttachObject, converted here, or already
						// a BriefAttachObject. Only its file name is exported.
						if (value instanceof AttachObject) {
							o = new BriefAttachObject((AttachObject) value);
						} else {
							o = (BriefAttachObject) value;
						}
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
	 * Progress text shows source and destination. The destination part is omitted when its GUID is
	 * null.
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
	 * Cells start at column 0. Format types 1 to 4 pick a style, and any other value keeps the
	 * default. Returns row + 1.
	 */
	private static int writeRow(WritableSheet sheet, List<String> ss, int row, int formatType) throws WriteException {
		int col = -1;
		for (String s : ss) {
			Label cell = null;
			// A blank value is added with a single space, and its content is set back to the blank
			// value after the cell is added.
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
	 * Write failures are swallowed, so a caller sees no error if the workbook could not be
	 * written.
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
	 * Close failures are swallowed.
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
	 * Selects the same attachment and file-saved attributes that writeData writes as file names or
	 * 1/0 flags.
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
	 * Splits at the last '.', so a GUID may itself contain dots: "a.b.JOB" gives ["a.b", "JOB"]. A
	 * missing dot, a leading dot or a trailing dot is rejected, and the row is reported 1-based.
	 */
	private static String[] parseJob(String s, int row) throws Exception {
		int iPos = s.lastIndexOf(".");
		if (iPos <= 0 || iPos == s.length() - 1) {
			throw new Exception(dfcutil.getString("Invalid guid and job") + ": " + s + ", at row " + (row + 1));
		}
		return new String[] { s.substring(0, iPos), s.substring(iPos + 1) };
	}

	/**
	 * Failures are collected into exp rather than thrown, so the remaining rows are still
	 * imported.
	 */
	private static void importRelation(SimpleDCoreRelation r, MultipleException exp, int row, boolean isDel, boolean ignoreVersion, dfcIntf intf) {
		try {
			intf.importSysFlowRelation(r, isDel, ignoreVersion);
		} catch (Exception e) {
			exp.addException("At row: " + row + ", " + e.getMessage());
		}
	}

	/**
	 * Same collecting behaviour as above, but for relations inside dstFlow.
	 */
	private static void importRelation(DCoreRoot dstFlow, SimpleDCoreRelation r, MultipleException exp, int row, boolean isDel, boolean ignoreVersion, dfcIntf intf) {
		try {
			intf.importDCoreRelation(dstFlow, r, isDel, ignoreVersion);
		} catch (Exception e) {
			exp.addException("At row: " + row + ", " + e.getMessage());
		}
	}

	public static class KeyItem {
		public String guid;
		public String job;

		public KeyItem(String guid, String job) {
			this.guid = guid;
			this.job = job;
		}

		/**
		 * The hash is consistent with equals. A null field contributes 0, and overflow simply
		 * wraps.
		 */
		@Override
		public int hashCode() {
			int v = 0;
			if (this.guid != null) {
				v += this.guid.hashCode() * 7;
			}
			if (this.job != null) {
				v += this.job.hashCode() * 14;
			}
			return v;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof KeyItem) {
				KeyItem k = (KeyItem) o;
				return Utils.checkEquals(k.guid, this.guid) && Utils.checkEquals(k.job, this.job);
			}
			return false;
		}

		@Override
		public String toString() {
			StringBuffer sb = new StringBuffer();
			sb.append(this.guid);
			sb.append("-");
			sb.append(this.job);
			return sb.toString();
		}
	}

	public static class Formula {
		private Set<String> lefts = new TreeSet<String>();
		private Set<String> rights = new TreeSet<String>();
		private String expression;

		public Formula() {
		}

		public Formula(String s) {
			setExpression(s);
		}

		public Collection<String> getLefts() {
			return new TreeSet<String>(this.lefts);
		}

		public Collection<String> getRights() {
			return new TreeSet<String>(this.rights);
		}

		/**
		 * The four two-character operators are swapped for placeholders before any single '=' is
		 * doubled, so "x=y" becomes "x==y" while "x==y" stays "x==y". The placeholder strings must
		 * never occur in the expression itself.
		 */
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
			s = ToolUtilities.replaceAll(s, "=", "==");
			s = ToolUtilities.replaceAll(s, sRc, "==");
			s = ToolUtilities.replaceAll(s, sLowEqual, ">=");
			s = ToolUtilities.replaceAll(s, sGreatEqual, "<=");
			s = ToolUtilities.replaceAll(s, sNoneEqual, "!=");
			this.expression = s;
			parse();
		}

		public String getExpression() {
			return this.expression;
		}

		/**
		 * The last MVEL token decides the left side: for a binary operation, every variable on its
		 * left, for another boolean node, its left name, and for an assignment, the assigned name.
		 * All remaining inputs become the rights.
		 */
		private void parse() {
			this.lefts.clear();

			ParserContext parser = new ParserContext();
			MVEL.compileExpression(this.expression, parser);
			Object exp = parser.getLastToken();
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

			// The key set is a view, so removeAll also drops the left names from this local
			// parser's input map.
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
	 * Builds one relation per (left, right) pair, pointing from the right GUID to the left GUID
	 * with the same job. For example, lefts {A} and rights {B, C} give B->A and C->A. If either
	 * side is empty, the result is empty. The map must hold a String JOB_NAME and an Integer
	 * PERIODIC, because unboxing a missing PERIODIC fails.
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
	 * Accepts only PSM 1.0, 2.0 or 3.0. When none match, the 3.0 mismatch is the exception that
	 * surfaces.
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
	 * The environment name is the file name without its extension. A missing environment is
	 * created and then read again, and if it is still absent the import stops.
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

	/**
	 * Reads the whole file into memory before importing it.
	 */
	public static void doImportEnv(ProgressControllerFEIntf prog, File envFile, EnvMO envMo, boolean ignoreVersion, dfcIntf intf) throws RemoteException, Exception {
		if (envMo == null) {
			throw new Exception("Failed to import env when create env");
		}
		byte[] file = ToolUtilities.readFile(envFile.getAbsolutePath());
		doImportEnv(prog, file, envMo, ignoreVersion, intf);
	}

}
