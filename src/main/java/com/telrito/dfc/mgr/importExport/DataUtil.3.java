package com.telrito.dfc.mgr.importExport;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.Utils;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.BriefAttachObject;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.ModelExt;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.inf.usertype.ByteArray;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import jxl.Cell;
import jxl.Sheet;
import jxl.Workbook;
import jxl.format.Colour;
import jxl.format.UnderlineStyle;
import jxl.write.WritableCell;
import jxl.write.WritableCellFormat;
import jxl.write.WritableFont;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;
import jxl.write.biff.RowsExceededException;

/**
 * Exports PSM data into one .xls workbook per model, laid out as a template info row, a class name
 * row, a header row and then one row per object. Attachments go into a sibling folder as one file
 * per attribute and row. The read helpers follow the same layout.
 */
public class DataUtil {

	/**
	 * 按模型导出全部PSM数据, 每个模型一个Excel文件
	 */
	@SuppressWarnings("unchecked")
	public static void exportPSM2Excel(ProgressControllerFEIntf proCtrl, Collection<Model> pimModels, File exportFolder, dfcIntf intf, NameValuePair nv)
			throws Exception {
		WritableWorkbook w = null;
		WritableSheet sheet = null;
		MultiPageResult<ManagedData> res = null;
		List<Attribute> attrs = null;
		File attachDir = null;
		Collection<Attribute> attachAttrs = new HashSet<>();
		// 只输出最终异常
		MultipleException exp = new MultipleException(dfcutil.getString("Export PSM Error"));
		// Pages are read in ID order so that advancing start by the page size walks a stable
		// sequence.
		OrderByPair orderBy = new OrderByPair("ID", 0);
		boolean cancel = false;

		int iPimPos = 0;
		int iPimCnts = pimModels.size();
		for (Model pimModel : pimModels) {
			ProgressCtrlUtil.assertCancel(proCtrl);
			// Overall progress per model; with 4 models the third one (iPimPos 2) reports 50%.
			ProgressCtrlUtil.sendProcess(proCtrl, iPimPos * 100 / iPimCnts, dfcutil.getString("Loading data of PIM") + " : " + pimModel.getName(), true);

			// Maps this model's own 0-100 onto its share of the bar, e.g. 50 to 75 for the third
			// of 4 models.
			ChildProgress childProg = new ChildProgress(iPimPos * 100 / iPimCnts, (iPimPos + 1) * 100 / iPimCnts, proCtrl);
			iPimPos++;

			int row = 0;
			int start = 0;
			// Page size; start moves by 100 until it passes the total count reported by the last
			// page.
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
					// If the folder cannot be created, the error is recorded and attachDir is
					// nulled, so data rows are still written but attachments are skipped.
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
				do {
					res = intf.getMoDataByModel(pimModel, nv, orderBy, start, count);
					// The total over all pages, so iPsmPos keeps counting across pages and the
					// percentage covers the whole model.
					int iPsmCnt = res.getTotalCount();
					List dataList = res.getListData();
					if (dataList != null) {
						for (MDBase o : (List<MDBase>) dataList) {
							ProgressCtrlUtil.assertCancel(proCtrl);
							ProgressCtrlUtil.sendProcess(childProg, iPsmPos * 100 / iPsmCnt, dfcutil.getString("exporting") + getNameText(o), true);
							iPsmPos++;

							row = writeData(getPsmTmpInfo(), sheet, o, row, attrs, intf);
							// Attachment file names are built from the row value returned by
							// writeData, and import must pass the same row to find the file again.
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
				exp.addException(e);
			} finally {
				// Runs even after a failure so a partly filled workbook is still written and
				// closed before the next model starts.
				write(w);
				close(w);
				w = null;
				sheet = null;
				res = null;
				attrs = null;
				// The set is shared by all models and must be emptied, or the next model would
				// scan this model's attachment attributes.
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

				// The progress maximum is the number of GUIDs; an empty list uses 1 and sends 1 at
				// the end so the bar still completes.
				max = entry.getValue().size();
				boolean zero = false;
				if (max == 0) {
					// 没有数据时, 进度以1为最大值并直接结束
					zero = true;
					max = 1;
				}
				proCtrl.setMaximum(max);
				for (String guid : entry.getValue()) {
					// Cancellation is checked between objects; cancel also stops the outer loop
					// once this workbook has been closed in finally.
					if (proCtrl.isCanceled() || proCtrl.isTerminated()) {
						cancel = true;
						break;
					}
					try {
						ManagedData o = intf.getPSMByGUID(guid);
						if (o == null) {
							// A missing object is turned into an exception, so it is reported by
							// the same "not found" message as any other failure on this object.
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
						// Failed objects still advance the count, keeping later progress values in
						// line with the list position.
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
	 * 导出指定模型下给定的PSM数据
	 */
	public static void exportPSM2Excel(ProgressControllerFEIntf proCtrl, ModelExt pimModel, List<MDBase> lstPsm, File exportFolder, dfcIntf intf)
			throws Exception {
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
			// The export folder is created before the workbook file is opened inside it.
			ToolUtilities.createFolder(exportFolder.getAbsolutePath());
			w = Workbook.createWorkbook(new File(exportFolder, getPSMFileName(pimModel)));
			sheet = w.createSheet("PSM", 0);

			row = writeTemplateInfo(sheet, getPsmTmpInfo(), row);
			String className = pimModel.getCurrentClassName();
			// The class name comes straight from the ModelExt instead of a server lookup.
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
			// With a null or empty list the loop body never runs, so the percentage division is
			// not reached.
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

	private static String getAttachDirName(Model pimModel) {
		return getPSMSuffix(pimModel) + "_attach";
	}

	/**
	 * @param map
	 *            Model RDN => PSM RDN list
	 */
	public static void exportPSM2Excel_RDN(ProgressControllerFEIntf proCtrl, Map<String, Collection<String>> map, File exportFolder, dfcIntf intf) throws Exception {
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

						// Post-increment, so four objects report 0, 25, 50 and 75 percent of this
						// model's share.
						ProgressCtrlUtil.sendProcess(progPim, progress++ * 100 / max, dfcutil.getString("exporting") + getNameText(o), true);
					} catch (Exception e) {
						exp.addException(dfcutil.getStringWithParam("Object not found by className and RDN", entry.getKey(), psmRdn));
						progress++;
					}
				}

				// An empty list finishes the child range at once so the overall bar still moves
				// on.
				if (zero) {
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
	 * Only AttachObject and file-saved attributes are read back. The first failure stops the
	 * remaining attributes of this row and is reported with the row and attribute name.
	 */
	private static void readAttachments(TemplateInfo tmpInfo, File attachDir, ManagedData o, int row, Collection<Attribute> attachAttrs, MultipleException exp) {
		String attrName = null;
		try {
			for (Attribute attr : attachAttrs) {
				attrName = attr.getName();
				if (!"AttachObject".equals(attr.getType()) && !isFileSavedAttr(tmpInfo, attr)) {
					continue;
				}

				o.setAttribute(attrName, readAttach(tmpInfo, o, attachDir, attr, row));
			}
		} catch (Exception e) {
			e.printStackTrace();
			exp.addException(dfcutil.getStringWithParam("Read attach fail at row", row, attrName) + ": " + e.getMessage());
		}
	}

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
						// The value may hold only a reference without content, so the content is
						// fetched by object RDN and attribute name.
						ao = intf.getMoAttachObject(o.getRDN(), attrName);
					}
					if (ao != null) {
						bo.setAttachObject(ao);
						ByteArray ba = bo.getAttach();
						// An attachment with no file name counts as empty and no file is written.
						if (ToolUtilities.isStringEmpty(bo.getFileName())) {
							// 无文件名, 说明为空
							bs = null;
						} else {
							// v becomes the BriefAttachObject because getWriteAttachName casts it
							// to that type to read the file name.
							v = bo;
							if (ba == null) {
								// A named attachment without content is still written as an empty
								// file so the import finds it.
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
						// File-saved attributes are stored as UTF-8 text; a null value writes no
						// file.
						bs = v.toString().getBytes("utf-8");
					}
				}

				if (bs != null) {
					attachName = getWriteAttachName(tmpInfo, attr, v, row);
					writeFile(new File(attachDir, attachName), bs); // 将附件保存到本地目录
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			exp.addException(dfcutil.getStringWithParam("Write attach fail at row", row, attrName) + ": " + e.getMessage());
		}
	}

	private static byte[] readFile(File f) throws Exception {
		ByteArrayOutputStream os = null;
		BufferedInputStream in = null;
		// Reads in 100 KB chunks until end of stream.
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

		// Closing a ByteArrayOutputStream has no effect, so its bytes are still available after
		// finally.
		return os.toByteArray();
	}

	private static void writeFile(File f, byte[] bs) throws Exception {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(f);
			out.write(bs);
		} finally {
			Utils.close(out);
		}
	}

	public static String getPSMSuffix(Model pimModel) {
		return getPSMSuffix(pimModel.getName());
	}

	public static String getPSMSuffix(String pimName) {
		// For pimName "Order" this gives "PSM (Order)", the file "PSM (Order).xls" and the folder
		// "PSM (Order)_attach".
		return "PSM (" + pimName + ")";
	}

	public static String getPSMFileName(Model pimModel) {
		return getPSMSuffix(pimModel) + "." + "xls";
	}

	public static String getPSMFileName(String pimName) {
		return getPSMSuffix(pimName) + "." + "xls";
	}

	private static Object readAttach(TemplateInfo tmpInfo, ManagedData o, File attachDir, Attribute attr, int row) throws Exception {
		// 获取附件名称
		String key = attr.getName();
		// The import leaves each row's cell text in a user property. It is cleared here so it is
		// not kept on the object.
		String value = (String) o.getUserProperty(key);
		o.setUserProperty(key, null); // 去掉临时属性
		String type = attr.getType();
		File file;
		if ("AttachObject".equals(type) && value != null) {
			String fileName = value;
			String suffix = getFileSuffix(fileName);
			// Attribute "Doc", row 7, original name "a.pdf" gives "Doc7.pdf"; the original name is
			// kept in the BriefAttachObject.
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
	 * Keeps the dot: "a.tar.gz" gives ".gz" and a name without a dot gives "". s must not be null.
	 */
	private static String getFileSuffix(String s) {
		String suffix = "";
		int pos = s.lastIndexOf(".");
		if (pos > -1) {
			suffix = s.substring(pos);
		}
		return suffix;
	}

	private static int readTemplateInfo(Sheet sheet, TemplateInfo info, int row) throws Exception {
		// Template info is the single text in column 0, the counterpart of writeTemplateInfo.
		Cell cell = sheet.getCell(0, row);
		info.parse(cell.getContents());
		row++;
		return row;
	}

	public static int writeTemplateInfo(WritableSheet sheet, TemplateInfo info, int row) throws RowsExceededException, WriteException {
		return writeRow(sheet, info.toString(), row, 1);
	}

	private static int readModelInfo(Sheet sheet, Map<String, Object> modelInfo, int row) throws Exception {
		Cell cell = sheet.getCell(0, row);
		String className = cell.getContents();
		// A blank class name means the sheet does not follow the export layout, so reading stops
		// here.
		if (className == null || className.trim().length() == 0) {
			throw new Exception("Invalid class name!");
		}
		modelInfo.put("CLASS_NAME", className);
		row++;
		return row;
	}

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
		// Takes every column the sheet reports, so empty trailing cells become empty header names.
		int len = sheet.getColumns();
		for (int i = 0; i < len; i++) {
			headers.add(sheet.getCell(i, row).getContents());
		}
		// Skips the header row and one blank row, so the returned row is the first data row.
		return row + 2; // 中间空一行
	}

}
