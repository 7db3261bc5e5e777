/*
 * Console check that uses the jxl library to read one sheet of a fixed local workbook. It finds
 * the header cell of a validation table, checks that the sheet is wide enough, and prints each
 * non-blank data row from the header's column onward. The workbook is closed in finally whatever
 * happens.
 */
package com.telrito.dfc.gui.model;

import com.telrito.common.util.Pair;
import com.telrito.common.util.Utils;
import com.telrito.dfc.mgr.ExcelCsvUtil;
import com.telrito.dfc.mgr.RowData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import jxl.Sheet;
import jxl.Workbook;

public class ExcelTest {
	private static String baseDir = "C:/Documents and Settings/Administrator/桌面/";

	public static void main(String[] args) throws Exception {
		Workbook wb = null;
		try {
			File destFile = new File(
					baseDir + "附件四：示例客户一级经营分析系统省级接口-数据检错标准(V1.8.0).xls");
			// jxl sheet indexes start at zero, so this is the seventh sheet.
			int sheetIdx = 6;
			wb = Workbook.getWorkbook(destFile);
			Sheet sheet = wb.getSheet(sheetIdx);
			int pos[] = findStartCell(sheet);
			if (pos == null) {
				throw new Exception("Invalid format!");
			}
			List<String> attrs = getAttrs();
			int methodCount = 7;
			// This is the header column plus nine attribute columns plus seven method columns,
			// less one; for a header in column 2 it gives 2 + 9 - 1 + 7 = 17.
			int maxIndex = pos[0] + attrs.size() - 1 + methodCount;
			if (sheet.getColumns() < maxIndex) {
				throw new Exception("Invalid format: column size invalid");
			}

			// Data starts on the row after the header row, and Integer.MAX_VALUE reads to the end
			// of the sheet.
			Pair<Integer, List<RowData<Object>>> rs = ExcelCsvUtil.getReportContent(destFile, sheetIdx, pos[1] + 1,
					Integer.MAX_VALUE);
			Utils.filterBlank(rs.right);

			for (RowData<Object> o : rs.right) {
				// Columns to the left of the header column are skipped.
				int i = pos[0], len = o.size();
				for (; i < len; ++i) {
					System.out.print(o.get(i) + "\t");
				}
				System.out.println();
			}

		} finally {
			ExcelCsvUtil.close(wb);
		}
	}

	/**
	 * Scans row by row, left to right, and returns {column, row} of the first cell whose trimmed
	 * text equals either header label, or null if no cell does. jxl's getCell takes the column
	 * first.
	 */
	private static int[] findStartCell(Sheet sheet) throws Exception {
		int len = sheet.getRows();
		for (int i = 0; i < len; i++) {
			int jlen = sheet.getColumns();
			for (int j = 0; j < jlen; j++) {
				String value = sheet.getCell(j, i).getContents();
				if (value != null) {
					value = value.trim();
					if (value.equals("实体编码") || value.equals("接口单元编码")) {
						return new int[] { j, i };
					}

				}
			}

		}
		return null;
	}

	private static List<String> getAttrs() {
		List<String> rs = new ArrayList<>();
		rs.add("ENTITY_CODE");
		rs.add("INTF_MODEL");
		rs.add("ENTITY_DESC");
		rs.add("ATTR_CODE");
		rs.add("ATTR");
		rs.add("ATTR_DESC");
		rs.add("ERROR_CODE");
		rs.add("QUALITY_DESC");
		rs.add("CHECK_METHOD");
		return rs;
	}

	/**
	 * 英文属性名和Excel里面的中文名的映射关系
	 */
	private static Map<String, String> getAttrNameMap() {
		Map<String, String> rs = new TreeMap<>();
		rs.put("ENTITY_CODE", "实体编码");
		rs.put("INTF_MODEL", "接口单元模型");
		rs.put("ENTITY_DESC", "实体说明");
		rs.put("ATTR_CODE", "属性编码");
		rs.put("ATTR", "属性");
		rs.put("ATTR_DESC", "属性说明");
		rs.put("ERROR_CODE", "错误类型代码");
		rs.put("QUALITY_DESC", "数据质量检查描述");
		rs.put("CHECK_METHOD", "检查方法");
		return rs;
	}

}
