package com.telrito.dfc.mgr;

import com.telrito.common.util.Pair;
import com.telrito.common.util.StringUtils;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.Utils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import jxl.Cell;
import jxl.CellType;
import jxl.Range;
import jxl.Sheet;
import jxl.Workbook;
import jxl.read.biff.BiffException;
import jxl.write.Label;
import jxl.write.WritableCell;
import jxl.write.WritableSheet;
import jxl.write.WritableWorkbook;
import jxl.write.WriteException;

/**
 * <h1>Excel csv报表</h1> 1. 利用超市模板导出excel ,用$wrap$的形式指定模板导出的内容，详情请查看 {@link ExcelCsvUtil#createCompoundReport(String, List, String)}
 * 用#wrap#的形式指定模板导出的动态参数
 * 
 * <br>
 * <br>
 * 2. 利用Excel模板导出csv, {@link ExcelCsvUtil#createCSV(String, Map, String, String, String)}
 * 
 * 
 * <Br>
 * <br>
 * 3. 导出简单excel , {@link ExcelCsvUtil#createReport(String, Map, String)}
 * 
 * <Br>
 * <br>
 * 4. 导出联合表格，一个excel多个sheet, {@link ExcelCsvUtil#createCompoundReport(String, List, String)}
 * 
 * 
 */
public class ExcelCsvUtil
{
	/**
	 * Default row and column separators, used when a caller passes null for rowSep or colSep.
	 */
	public static final String CSV_ROW_SEP = "\n";
	public static final String CSV_COL_SEP = ",";

	private final static String KEY_SYMBOL = "$";
	private final static String PARAM_SYMBOL = "#";

	/**
	 * 从模板中获取变量信息,默认变量格式是：$key$
	 * 
	 * @param templatePath
	 *            模板路径
	 * 
	 * @return
	 * @throws BiffException
	 * @throws IOException
	 */
	public static List<String> getSymbols(String templatePath) throws BiffException, IOException
	{
		Workbook wb = null;
		try
		{
			wb = getTemplate(templatePath);
			return getSymbols(wb);
		}
		finally
		{
			close(wb);
		}
	}

	/**
	 * 从模板中获取变量信息,默认变量格式是：$key$
	 * 
	 * @param template
	 *            模板内容
	 * @return
	 * @throws BiffException
	 * @throws IOException
	 */
	public static List<String> getSymbols(byte[] template) throws BiffException, IOException
	{
		Workbook wb = null;
		try
		{
			wb = getTemplate(template);
			return getSymbols(wb);
		}
		finally
		{
			close(wb);
		}
	}

	/**
	 * Only the first sheet is scanned. The TreeSet removes duplicate keys and returns them sorted,
	 * so the list order does not follow cell position.
	 */
	private static List<String> getSymbols(Workbook wb)
	{
		Sheet sheet = wb.getSheet(0);
		Range[] ranges = sheet.getMergedCells();
		Set<String> rs = new TreeSet<String>();
		int len = sheet.getRows();
		for (int i = 0; i < len; i++)
		{
			int jlen = sheet.getColumns();
			for (int j = 0; j < jlen; j++)
			{
				// Every cell inside a merged area reports the top-left text, so one merged $key$
				// is seen many times; the set keeps it once.
				String key = parseKey(getCellContent(sheet, ranges, j, i));
				if (key != null)
				{
					rs.add(key);
				}
			}
		}
		return new ArrayList<>(rs);
	}

	/**
	 * 分析行内容
	 * 
	 * @param content
	 * @return
	 */
	private static String parseKey(String content)
	{
		// The whole content must start and end with $, so text around a key such as "a $k$" is not
		// a key. A cell reading "$$" yields an empty key.
		if (content != null && content.startsWith(KEY_SYMBOL) && content.endsWith(KEY_SYMBOL))
		{
			return content.substring(1, content.length() - 1);
		}
		return null;
	}

	/**
	 * 从模板中获取变量信息
	 * 
	 * @param content
	 * @param rowSep
	 * @param colSep
	 * @return
	 */
	public static List<String> getCSVSymbols(String content, String rowSep, String colSep)
	{
		// Unlike getCSVContent, null separators are not replaced with the defaults here.
		Set<String> rs = new TreeSet<String>();
		String[] rows = StringUtils.split(content, rowSep);
		if (rows != null)
		{
			for (String row : rows)
			{
				String[] cols = StringUtils.split(row, colSep);
				if (cols != null)
				{
					for (String col : cols)
					{
						String key = parseKey(col);
						if (key != null)
						{
							rs.add(key);
						}
					}
				}
			}
		}
		return new ArrayList<String>(rs);
	}

	/**
	 * 获取csv中的模板数据
	 * 
	 * @param content
	 *            csv数据
	 * @param rowSep
	 *            行分隔符，默认：\n
	 * @param colSep
	 *            列分隔符，默认：，
	 * @return
	 */
	public static List<RowData<Object>> getCSVContent(String content, String rowSep, String colSep)
	{
		if (rowSep == null)
		{
			rowSep = CSV_ROW_SEP;
		}
		if (colSep == null)
		{
			colSep = CSV_COL_SEP;
		}
		List<RowData<Object>> rs = new ArrayList<RowData<Object>>();
		String[] rows = StringUtils.split(content, rowSep);
		if (rows != null)
		{
			int idx = 0;
			for (String row : rows)
			{
				String[] cols = StringUtils.split(row, colSep);
				// Rows that split to null are dropped, and idx only advances for rows that are
				// kept. Row numbers are therefore consecutive and can differ from the source line
				// positions.
				if (cols != null)
				{
					RowData<Object> r = new RowData<Object>();
					r.setRowNum(idx);
					for (String col : cols)
					{
						r.add(col);
					}
					rs.add(r);
					idx++;
				}
			}
		}
		return rs;
	}

	/**
	 * 创建excel报表
	 * 
	 * @param templatePath
	 *            模板路径
	 * @param dataMap
	 *            数据
	 * @param destPath
	 *            目标文件路径
	 * @throws IOException
	 * @throws BiffException
	 * @throws WriteException
	 */
	public static void createReport(String templatePath, Map<String, Object> dataMap, String destPath) throws BiffException, IOException, WriteException
	{
		Workbook wb = null;
		try
		{
			wb = getTemplate(templatePath);
			createReport(wb, dataMap, destPath);
		}
		finally
		{
			close(wb);
		}
	}

	/**
	 * 创建excel报表
	 * 
	 * @param template
	 *            模板内容
	 * @param dataMap
	 *            数据
	 * @param destPath
	 *            目标文件路径
	 * @throws IOException
	 * @throws BiffException
	 * @throws WriteException
	 */
	public static void createReport(byte[] template, Map<String, Object> dataMap, String destPath) throws BiffException, IOException, WriteException
	{
		Workbook wb = null;
		try
		{
			wb = getTemplate(template);
			createReport(wb, dataMap, destPath);
		}
		finally
		{
			close(wb);
		}
	}

	/**
	 * A single-sheet report is a compound report with one entry named after the template's first
	 * sheet.
	 */
	private static void createReport(Workbook templateWb, Map<String, Object> dataMap, String destPath) throws IOException, WriteException
	{
		String sheetName = templateWb.getSheet(0).getName();
		List<Pair<String, Map<String, Object>>> ps = new ArrayList<>();
		ps.add(new Pair<String, Map<String, Object>>(sheetName, dataMap));
		createCompoundReport(templateWb, ps, destPath);
	}

	/**
	 * 替换内容
	 * 
	 * @param content
	 *            待替换的内容
	 * @param dataMap
	 * @return
	 */
	private static String replaceContent(String content, Map<String, Object> dataMap)
	{
		// #param# placeholders are replaced before $key$ ones. A value inserted for a #param# that
		// itself contains $k$ is replaced in the second pass.
		String s = replaceContent(content, dataMap, PARAM_SYMBOL);
		return replaceContent(s, dataMap, KEY_SYMBOL);
	}

	/**
	 * 替换内容
	 * 
	 * @param content
	 *            待替换的内容
	 * @param dataMap
	 * @param symbol
	 * @return
	 */
	private static String replaceContent(String content, Map<String, Object> dataMap, String symbol)
	{
		// Null content stays null; createCSV turns it into an empty cell.
		if (content != null)
		{
			int start = 0;
			int end = 0;
			int len = symbol.length();
			StringBuffer sb = new StringBuffer();
			while (true)
			{
				start = content.indexOf(symbol);
				if (start > -1)
				{
					// The key is the text between a pair of symbols. "Total: #sum#" with sum=5
					// gives "Total: 5". A symbol with no closing partner leaves the rest of the
					// text unchanged.
					end = content.indexOf(symbol, start + 1);
					if (end > -1)
					{
						sb.append(content.substring(0, start));
						String key = content.substring(start + len, end);
						Object value = dataMap.get(key);
						// A key missing from dataMap, or mapped to null, is replaced with an empty
						// string.
						if (value == null)
						{
							value = "";
						}
						sb.append(value);
						content = content.substring(end + 1);
					}
					else
					{
						sb.append(content);
						break;
					}
				}
				else
				{
					sb.append(content);
					break;
				}
			}
			return sb.toString();
		}
		return null;
	}

	/**
	 * 获取关键字
	 * 
	 * @param s
	 * @return
	 */
	public static String getKeyword(String s)
	{
		// Requires at least one character between the $ signs, so "$$" returns null here, while
		// parseKey accepts it.
		if (s != null && s.length() > 2 && s.startsWith(KEY_SYMBOL) && s.endsWith(KEY_SYMBOL))
		{
			return s.substring(1, s.length() - 1);
		}
		return null;
	}

	/**
	 * <pre>
	 * 创建联合报表。
	 * 模版使用说明：
	 * 1.可能需要导出的数据Excel模版设置合并后居中选择跨列居中，
	 * 2.需要替换单元格内容时，所有需要替换的内容的单元格内容都写成$key$的形式，单元格内容要是仅仅只有$key$，然后就可以关联到对应的dataMap数据。这里注意要顶格写。
	 * 3.需要导出的动态参数的Excel模版设置，所有需要替换的内容的单元格内容都写成#param#的形式，然后就可以关联到对应的map数据，当然也支持一部分内容，比如“模版导出参数：#param#”，但是注意不要有多个#，否则会错乱，尤其是不能只有一个#
	 * </pre>
	 * 
	 * @param templatePath
	 *            模板路径
	 * @param dataMaps
	 *            多个sheet的页签名称和对应的参数Map <sheet名称,sheet内对应的动态参数>
	 * @param destPath
	 *            导出目标路径
	 * @throws BiffException
	 * @throws IOException
	 * @throws WriteException
	 */
	public static void createCompoundReport(String templatePath, List<Pair<String, Map<String, Object>>> dataMaps, String destPath) throws BiffException, IOException,
			WriteException
	{
		Workbook wb = null;
		try
		{
			wb = getTemplate(templatePath);
			createCompoundReport(wb, dataMaps, destPath);
		}
		finally
		{
			close(wb);
		}
	}

	/**
	 * <pre>
	 * 创建联合报表。
	 * 模版使用说明：
	 * 1.可能需要导出的数据Excel模版设置合并后居中选择跨列居中，
	 * 2.需要替换单元格内容时，所有需要替换的内容的单元格内容都写成$key$的形式，单元格内容要是仅仅只有$key$，然后就可以关联到对应的dataMap数据。这里注意要顶格写。
	 * 3.需要导出的动态参数的Excel模版设置，所有需要替换的内容的单元格内容都写成#param#的形式，然后就可以关联到对应的map数据，当然也支持一部分内容，比如“模版导出参数：#param#”，但是注意不要有多个#，否则会错乱，尤其是不能只有一个#
	 * </pre>
	 * 
	 * @param template
	 *            模板内容
	 * @param dataMaps
	 *            多个sheet的页签名称和对应的参数Map <sheet名称,sheet内对应的动态参数>
	 * @param destPath
	 *            导出目标路径
	 * @throws BiffException
	 * @throws IOException
	 * @throws WriteException
	 */
	public static void createCompoundReport(byte[] template, List<Pair<String, Map<String, Object>>> dataMaps, String destPath) throws BiffException, IOException,
			WriteException
	{
		Workbook wb = null;
		try
		{
			wb = getTemplate(template);
			createCompoundReport(wb, dataMaps, destPath);
		}
		finally
		{
			close(wb);
		}
	}

	/**
	 * Builds the output from a copy of the template: one sheet per pair, each a copy of the
	 * template's first sheet, named by pair.left and filled from pair.right.
	 */
	private static void createCompoundReport(Workbook templateWb, List<Pair<String, Map<String, Object>>> dataMaps, String destPath) throws IOException, WriteException
	{
		WritableWorkbook destWb = null;
		try
		{
			File file = new File(destPath);
			ToolUtilities.createFolder(file.getParent());
			destWb = Workbook.createWorkbook(file, templateWb);
			// Goes backwards so that removing a sheet never shifts the index of a sheet still to
			// be removed. Only sheet 0 survives.
			for (int i = destWb.getNumberOfSheets() - 1; i > 0; i--)
			{
				destWb.removeSheet(i);
			}
			int len = dataMaps.size();
			// All copies are made before any replacement, so each copy starts with the untouched
			// placeholders of sheet 0.
			for (int i = 1; i < len; i++)
			{
				destWb.copySheet(0, dataMaps.get(i).left, i);
			}
			int idx = 0;
			for (Pair<String, Map<String, Object>> p : dataMaps)
			{
				WritableSheet sheet = destWb.getSheet(idx);
				// Sheet 0 is also renamed, to the first pair's name. With an empty list, sheet 0
				// keeps its template name and content.
				sheet.setName(p.left);
				Range[] ranges = sheet.getMergedCells();
				int len1 = sheet.getRows();
				for (int i = 0; i < len1; i++)
				{
					int jlen = sheet.getColumns();
					for (int j = 0; j < jlen; j++)
					{
						WritableCell cell = sheet.getWritableCell(j, i);
						// Only text cells are rewritten; numbers, dates and formulas stay as in
						// the template.
						if (cell.getType() == CellType.LABEL)
						{
							((Label) cell).setString(replaceContent(getCellContent(sheet, ranges, j, i), p.right));
						}
					}
				}
				idx++;
			}
			destWb.write();
		}
		finally
		{
			// The workbooks are closed even when filling or writing throws.
			close(destWb);
			close(templateWb);
		}
	}

	/**
	 * 创建报表
	 * 
	 * @param data
	 *            数据 <sheet名称,<行,<列,列值>>>
	 * @param destPath
	 *            路径
	 * @throws BiffException
	 * @throws IOException
	 * @throws WriteException
	 */
	public static void createReport(Pair<String, List<? extends List<Object>>> data, String destPath) throws BiffException, IOException, WriteException
	{
		List<Pair<String, List<? extends List<Object>>>> datas = new ArrayList<>();
		datas.add(data);
		createCompoundReport(datas, destPath);
	}

	/**
	 * 创建联合报表
	 * 
	 * @param dataMaps
	 *            数据 <sheet名称,<行,<列,列值>>>
	 * @param destPath
	 *            路径
	 * @throws BiffException
	 * @throws IOException
	 * @throws WriteException
	 */
	public static void createCompoundReport(List<Pair<String, List<? extends List<Object>>>> dataMaps, String destPath) throws BiffException, IOException, WriteException
	{
		WritableWorkbook w2 = null;
		try
		{
			w2 = Workbook.createWorkbook(new File(destPath));
			WritableSheet sheet = null;
			// Starts at -1 so that the first created sheet gets index 0.
			int idx = -1;
			int row = 0;
			int col = 0;
			for (Pair<String, List<? extends List<Object>>> p : dataMaps)
			{
				sheet = w2.createSheet(p.left, ++idx);
				row = 0;
				for (List<Object> values : p.right)
				{
					col = 0;
					for (Object v : values)
					{
						// Null values become empty cells.
						if (v == null)
						{
							v = "";
						}
						// Every value is written as a text label via String.valueOf, so numbers
						// are stored as text.
						sheet.addCell(new Label(col, row, String.valueOf(v)));
						col++;
					}
					row++;
				}
			}
			w2.write();
		}
		finally
		{
			close(w2);
		}
	}

	/**
	 * 获取报表内容
	 * 
	 * @param destPath
	 *            文件路径
	 * @return
	 * @throws BiffException
	 * @throws IOException
	 */
	public static List<Pair<String, List<RowData<Object>>>> getReportContent(String destPath) throws BiffException, IOException
	{
		return getReportContent(new File(destPath));
	}

	/**
	 * 获取报表内容
	 * 
	 * @param destFile
	 *            文件
	 * @return
	 * @throws BiffException
	 * @throws IOException
	 */
	public static List<Pair<String, List<RowData<Object>>>> getReportContent(File destFile) throws BiffException, IOException
	{
		Workbook w = null;
		try
		{
			w = Workbook.getWorkbook(destFile);
			List<Pair<String, List<RowData<Object>>>> rs = new ArrayList<Pair<String, List<RowData<Object>>>>();
			for (Sheet sheet : w.getSheets())
			{
				Range[] ranges = sheet.getMergedCells();
				List<RowData<Object>> rows = new ArrayList<RowData<Object>>();
				// Every row is returned, empty ones included. Each row has as many entries as the
				// sheet has columns.
				int len = sheet.getRows();
				for (int i = 0; i < len; i++)
				{
					RowData<Object> row = new RowData<Object>();
					row.setRowNum(i);
					int jlen = sheet.getColumns();
					for (int j = 0; j < jlen; j++)
					{
						row.add(getCellContent(sheet, ranges, j, i));
					}
					rows.add(row);
				}
				rs.add(new Pair<>(sheet.getName(), rows));
			}
			return rs;
		}
		finally
		{
			close(w);
		}
	}

	/**
	 * 获取报表内容
	 * 
	 * @param destFile
	 *            文件
	 * @param sheetIdx
	 *            sheet
	 * @param start
	 *            起始条数
	 * @param count
	 *            拿取数量
	 * @return <总条数,结果数据>Pair
	 * @throws BiffException
	 * @throws IOException
	 */
	public static Pair<Integer, List<RowData<Object>>> getReportContent(File destFile, int sheetIdx, int start, int count) throws BiffException, IOException
	{
		Workbook w = null;
		try
		{
			w = Workbook.getWorkbook(destFile);
			return getReportContent(w, sheetIdx, start, count);
		}
		finally
		{
			close(w);
		}
	}

	/**
	 * 获取报表内容
	 * 
	 * @param bs
	 *            数据
	 * @param sheetIdx
	 *            sheet
	 * @param start
	 *            起始条数
	 * @param count
	 *            拿取数量
	 * @return <总条数,结果数据>Pair
	 * @throws BiffException
	 * @throws IOException
	 */
	public static Pair<Integer, List<RowData<Object>>> getReportContent(byte[] bs, int sheetIdx, int start, int count) throws BiffException, IOException
	{
		Workbook w = null;
		try
		{
			w = getTemplate(bs);
			return getReportContent(w, sheetIdx, start, count);
		}
		finally
		{
			close(w);
		}
	}

	/**
	 * 获取报表内容
	 * 
	 * @param w
	 *            workbook
	 * @param sheetIdx
	 *            sheet
	 * @param start
	 *            起始条数
	 * @param count
	 *            拿取数量
	 * @return <总条数,结果数据>Pair
	 */
	public static Pair<Integer, List<RowData<Object>>> getReportContent(Workbook w, int sheetIdx, int start, int count)
	{
		// Single-range form of the paging call. The caller owns w and must close it.
		return getReportContent(w, sheetIdx, new int[][]
		{
			{
					start, count
			}
		});
	}

	/**
	 * 获取报表内容
	 * 
	 * @param destFile
	 *            文件
	 * @param sheetIdx
	 *            sheet
	 * @param ranges
	 *            范围结构 [[起始1,数量1],[起始2,数量2]]
	 * @return <总条数,结果数据>Pair
	 * @throws BiffException
	 * @throws IOException
	 */
	public static Pair<Integer, List<RowData<Object>>> getReportContent(File destFile, int sheetIdx, int[][] ranges) throws BiffException, IOException
	{
		Workbook w = null;
		try
		{
			w = Workbook.getWorkbook(destFile);
			return getReportContent(w, sheetIdx, ranges);
		}
		finally
		{
			close(w);
		}
	}

	/**
	 * 获取报表内容
	 * 
	 * @param bs
	 *            数据
	 * @param sheetIdx
	 *            sheet
	 * @param ranges
	 *            范围结构 [[起始1,数量1],[起始2,数量2]]
	 * @return <总条数,结果数据>Pair
	 * @throws BiffException
	 * @throws IOException
	 */
	public static Pair<Integer, List<RowData<Object>>> getReportContent(byte[] bs, int sheetIdx, int[][] ranges) throws BiffException, IOException
	{
		Workbook w = null;
		try
		{
			w = getTemplate(bs);
			return getReportContent(w, sheetIdx, ranges);
		}
		finally
		{
			close(w);
		}
	}

	/**
	 * 获取报表内容
	 * 
	 * @param w
	 *            workbook
	 * @param sheetIdx
	 *            sheet
	 * @param ranges
	 *            范围结构 [[起始1,数量1],[起始2,数量2]]
	 * @return <总条数,结果数据>Pair
	 */
	private static Pair<Integer, List<RowData<Object>>> getReportContent(Workbook w, int sheetIdx, int[][] ranges)
	{
		// Rows from each [start, count] pair are appended in the order given. Overlapping pairs
		// return the same rows twice.
		Sheet sheet = w.getSheet(sheetIdx);
		int totalCount = sheet.getRows();
		List<RowData<Object>> rows = new ArrayList<RowData<Object>>();
		Range[] cellRanges = sheet.getMergedCells();
		int m, len, jlen;
		for (int[] range : ranges)
		{
			int start = range[0];
			int count = range[1];
			// Stops start + count from overflowing. With start=10 and count=Integer.MAX_VALUE, the
			// sum wraps negative, so the end is capped at Integer.MAX_VALUE instead.
			if (Integer.MAX_VALUE - count >= start)
			{
				m = count + start;
			}
			else
			{
				// 溢出
				m = Integer.MAX_VALUE;
			}
			// The end is clamped to the sheet's row count. start=5, count=10 on a 12-row sheet
			// returns rows 5 to 11, seven rows.
			len = Math.min(m, totalCount);
			for (int i = start; i < len; i++)
			{
				RowData<Object> row = new RowData<Object>();
				row.setRowNum(i);
				jlen = sheet.getColumns();
				for (int j = 0; j < jlen; j++)
				{
					row.add(getCellContent(sheet, cellRanges, j, i));
				}
				rows.add(row);
			}
		}
		// totalCount is the row count of the whole sheet, independent of the ranges requested.
		return new Pair<>(totalCount, rows);
	}

	/**
	 * 创建csv文件
	 * 
	 * @param templatePath
	 *            excel模板路径
	 * @param dataMap
	 *            数据map
	 * @param destPath
	 *            csv目标文件
	 * @param rowSep
	 *            行分隔符，默认：\n
	 * @param colSep
	 *            列分隔符，默认：，
	 * @throws IOException
	 * @throws BiffException
	 */
	public static void createCSV(String templatePath, Map<String, Object> dataMap, String destPath, String rowSep, String colSep) throws BiffException, IOException
	{
		Workbook wb = null;
		try
		{
			wb = getTemplate(templatePath);
			createCSV(wb, dataMap, destPath, rowSep, colSep);
		}
		finally
		{
			close(wb);
		}
	}

	/**
	 * 创建csv文件
	 * 
	 * @param template
	 *            excel模板内容
	 * @param dataMap
	 *            数据map
	 * @param destPath
	 *            csv目标文件
	 * @param rowSep
	 *            行分隔符，默认：\n
	 * @param colSep
	 *            列分隔符，默认：，
	 * @throws IOException
	 * @throws BiffException
	 */
	public static void createCSV(byte[] template, Map<String, Object> dataMap, String destPath, String rowSep, String colSep) throws BiffException, IOException
	{
		Workbook wb = null;
		try
		{
			wb = getTemplate(template);
			createCSV(wb, dataMap, destPath, rowSep, colSep);
		}
		finally
		{
			close(wb);
		}
	}

	private static void createCSV(Workbook templateWb, Map<String, Object> dataMap, String destPath, String rowSep, String colSep) throws IOException
	{
		if (rowSep == null)
		{
			rowSep = CSV_ROW_SEP;
		}
		if (colSep == null)
		{
			colSep = CSV_COL_SEP;
		}
		// Only the first sheet becomes CSV, with placeholders replaced as in the Excel reports.
		StringBuffer sb = new StringBuffer();
		Sheet sheet = templateWb.getSheet(0);
		Range[] ranges = sheet.getMergedCells();
		int len = sheet.getRows();
		for (int i = 0; i < len; i++)
		{
			int jlen = sheet.getColumns();
			for (int j = 0; j < jlen; j++)
			{
				// The separator goes before every column but the first. Two rows of a, b, c and d,
				// e, f give "a,b,c\nd,e,f\n".
				if (j > 0)
				{
					sb.append(colSep);
				}
				String content = replaceContent(getCellContent(sheet, ranges, j, i), dataMap);
				if (content == null)
				{
					content = "";
				}
				sb.append(content);
			}
			// The row separator follows every row, the last one included.
			sb.append(rowSep);
		}
		ToolUtilities.createFile(destPath, sb.toString());
	}

	/**
	 * 获取excel模板
	 * 
	 * @param templatePath
	 *            模板路径
	 * @return
	 * @throws BiffException
	 * @throws IOException
	 */
	public static Workbook getTemplate(String templatePath) throws BiffException, IOException
	{
		// The caller owns the returned workbook and must close it.
		return Workbook.getWorkbook(new File(templatePath));
	}

	/**
	 * 获取excel模板
	 * 
	 * @param template
	 *            模板内容
	 * @return
	 * @throws BiffException
	 * @throws IOException
	 */
	public static Workbook getTemplate(byte[] template) throws BiffException, IOException
	{
		ByteArrayInputStream in = null;
		try
		{
			in = new ByteArrayInputStream(template);
			// The stream is closed as soon as the workbook has been built from it.
			return Workbook.getWorkbook(in);
		}
		finally
		{
			Utils.close(in);
		}
	}

	/**
	 * 写数据
	 * 
	 * @param wb
	 */
	public static void write(WritableWorkbook wb)
	{
		// All exceptions are swallowed, so a failed write is silent. Calling this in a finally
		// block never replaces an exception already thrown.
		if (wb != null)
		{
			try
			{
				wb.write();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * 关闭工作簿
	 * 
	 * @param wb
	 */
	public static void close(WritableWorkbook wb)
	{
		if (wb != null)
		{
			try
			{
				wb.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * 关闭工作簿
	 * 
	 * @param wb
	 */
	public static void close(Workbook wb)
	{
		if (wb != null)
		{
			try
			{
				wb.close();
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * 获取单元格对应的内容
	 * 
	 * @param sheet
	 * @param ranges
	 *            合并单元格
	 * @param col
	 *            列
	 * @param row
	 *            行
	 * @return
	 */
	private static String getCellContent(Sheet sheet, Range[] ranges, int col, int row)
	{
		// A cell inside a merged area returns the text of that area's top-left cell. The first
		// matching range wins.
		if (ranges != null && ranges.length > 0)
		{
			for (Range range : ranges)
			{
				Cell cell = range.getTopLeft();
				int tr = cell.getRow();
				int tc = cell.getColumn();
				cell = range.getBottomRight();
				int br = cell.getRow();
				int bc = cell.getColumn();
				// Bounds are inclusive. For a merge of B2:D3 (columns 1 to 3, rows 1 to 2), the
				// cell at column 2, row 2 returns the text of column 1, row 1.
				if (row >= tr && row <= br && col >= tc && col <= bc)
				{
					return sheet.getCell(tc, tr).getContents();
				}
			}
		}
		return sheet.getCell(col, row).getContents();
	}

}
