/*
 * Static helpers for SQL components of a data-flow model. They rewrite SQL expressions between
 * UUID, name and label forms by running a SqlScanner with a chosen visitor. They rebuild each
 * view's field metadata from a SqlContext of table infos, and rebuild the field-level view map
 * that links source fields to destination fields. Most entry points first build that SqlContext
 * through getSqlContext, which gathers table infos from the component's external, internal and
 * output streams and lets a compiled SqlRcTool prepare it. The last group turns an output node
 * into SELECT INTO, INSERT or DELETE text through SCmpSqlMaker, taking the target table from the
 * output's global table settings.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.dataprocess.meta.DBParam;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvClassLoader;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CStreamKey;
import com.telrito.dfc.mgr.component.CStreamMap;
import com.telrito.dfc.mgr.component.CmpField;
import com.telrito.dfc.mgr.component.CmpMeta;
import com.telrito.dfc.mgr.component.CmpSetOperation;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.component.SqlDocument;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.dsl.sql.Configuration;
import com.telrito.jsqlparser.expression.Expression;
import com.telrito.jsqlparser.schema.Column;
import com.telrito.jsqlparser.schema.Table;
import com.telrito.jsqlparser.statement.delete.Delete;
import com.telrito.jsqlparser.statement.insert.Insert;
import com.telrito.jsqlparser.statement.select.PlainSelect;
import com.telrito.jsqlparser.statement.select.Select;
import com.telrito.jsqlparser.statement.select.SelectExpressionItem;
import com.telrito.jsqlparser.statement.select.SelectItem;
import com.telrito.jsqlparser.statement.select.SubSelect;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.project.gui.common.DBDataSourceIntf;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.SCmpBase;

import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;

/**
 * Adds SQL-specific static helpers on top of CmpUtil; it holds no instance state, so each method
 * works only on its arguments.
 */
public class SCmpUtil extends CmpUtil {

	/**
	 * 根据数据流的字段构建SELECT字段列表
	 * @param cstrData 源数据流
	 * @return 返回的select语句
	 * @throws McValidationException
	 */
	public static PlainSelect selectView(CStreamData cstrData) throws McValidationException {
		// One SELECT item is built per meta row, each a bare column named by the row's value at
		// the name header; no FROM clause is set here, so the caller must supply it.
		PlainSelect psel = new PlainSelect();
		int nameID = cstrData.getNameHeaderID();
		List<CmpField> lstRows = cstrData.getMetaRows();
		for (CmpField row : lstRows) {
			// A row with no value at the name header yields a null column name rather than being
			// skipped.
			String colName = row.getString(nameID, null);
			SelectExpressionItem item = new SelectExpressionItem();
			item.setExpression(new Column(colName));
			psel.addSelectItems(item);
		}
		return psel;
	}

	/**
	 * Convert an UUID SQL expression to a illimical SQL expression
	 * @param exp UUID SQL expression
	 * @param ctx Context Information 
	 * @return SQL
	 * @throws Exception
	 */
	public static String convertSqlExp(String exp, SqlContext ctx) throws Exception {
		// Empty or null input comes back unchanged, so callers can pass optional expressions
		// without a scanner being built.
		if (ToolUtilities.isStringEmpty(exp)) {
			return exp;
		}
		// This scanner keeps whatever visitor its constructor installs; the Uuid2Name variant
		// below differs only by swapping that visitor before scanning.
		SqlScanner cvt = new SqlScanner(ctx);
		return cvt.handleExpression(exp);
	}

	/**
	 * Convert an UUID SQL expression to a illimical SQL expression
	 * @param exp UUID SQL expression
	 * @param ctx Context Information 
	 * @return SQL
	 * @throws Exception
	 */
	public static String convertSqlExp_Uuid2Name(String exp, SqlContext ctx) throws Exception {
		if (ToolUtilities.isStringEmpty(exp)) {
			return exp;
		}
		SqlScanner cvt = new SqlScanner(ctx);
		// The visitor must be set before handleExpression runs, because the scan emits text
		// through the current visitor.
		SqlVisitor_Uuid2Name visitor = new SqlVisitor_Uuid2Name();
		cvt.setVisitor(visitor);
		return cvt.handleExpression(exp);
	}

	/**
	 * Convert an LABEL SQL expression to a UUID SQL expression
	 * @param exp LABEL SQL expression
	 * @param ctx Context Information 
	 * @return SQL
	 * @throws Exception
	 */
	public static String convertSqlExp_Label2Uuid(String exp, SqlContext ctx) throws Exception {
		// Delegates with ignoreError true, so errors the scanner collects are not thrown and the
		// converted text is returned as far as it got.
		return convertSqlExp_Label2Uuid(exp, ctx, true);
	}

	/**
	 * Convert an LABEL SQL expression to a UUID SQL expression
	 * @param exp LABEL SQL expression
	 * @param ctx Context Information 
	 * @param ignoreError If you wanna ignore all exception which during the convert
	 * @return SQL
	 * @throws Exception
	 */
	public static String convertSqlExp_Label2Uuid(String exp, SqlContext ctx, boolean ignoreError) throws Exception {
		if (ToolUtilities.isStringEmpty(exp)) {
			return exp;
		}
		SqlScanner cvt = SqlScanner.newScanner_Label2Uuid();
		cvt.setContext(ctx);
		String result = cvt.handleExpression(exp);
		// The scanner records errors instead of throwing them. Only when ignoreError is false is
		// the first recorded error raised, and only after the whole expression has been processed.
		if (!ignoreError && cvt.hasError()) {
			ToolUtilities.throwException(cvt.getFirstError());
		}
		return result;
	}

	/**
	 * Convert an NAME SQL expression to a UUID SQL expression
	 * @param exp NAME SQL expression
	 * @param ctx Context Information 
	 * @return SQL
	 * @throws Exception
	 */
	public static String convertSqlExp_Name2Uuid(String exp, SqlContext ctx) throws Exception {
		// Same defaulting as the label variant: errors collected during the scan are ignored.
		return convertSqlExp_Name2Uuid(exp, ctx, true);
	}

	/**
	 * Convert an NAME SQL expression to a UUID SQL expression
	 * @param exp NAME SQL expression
	 * @param ctx Context Information 
	 * @param ignoreError If you wanna ignore all exception which during the convert
	 * @return SQL
	 * @throws Exception
	 */
	public static String convertSqlExp_Name2Uuid(String exp, SqlContext ctx, boolean ignoreError) throws Exception {
		if (ToolUtilities.isStringEmpty(exp)) {
			return exp;
		}
		SqlScanner cvt = SqlScanner.newScanner_Name2Uuid();
		cvt.setContext(ctx);
		String result = cvt.handleExpression(exp);
		if (!ignoreError && cvt.hasError()) {
			ToolUtilities.throwException(cvt.getFirstError());
		}
		return result;
	}

	/**
	 * 搜索UUID标记的SQL中所有相关的数据表信息，支持子查询和变量
	 * @param sql UUID标记的SQL表达式
	 * @param ctx 上下文信息
	 * @return 所有搜索到的表信息
	 * @throws Exception
	 */
	public static List<SqlTableInfo> searchRelatedFieldInSQL(String sql, SqlContext ctx) throws Exception {
		// Empty SQL gives null, not an empty list; rebuildViewMap checks for that null before
		// iterating.
		if (ToolUtilities.isStringEmpty(sql)) {
			return null;
		}
		SqlScanner cvt = SqlScanner.newScanner_Search(ctx);
		try {
			cvt.handleExpression(sql);
		} catch (Throwable err) {
			throw new Exception("Failed to searchRelatedField : " + sql);
		}
		// The table infos were accumulated by the visitor during handleExpression; the cast
		// expects newScanner_Search to have installed a SqlVisitor_Search.
		return ((SqlVisitor_Search) cvt.getVisitor()).getVisitRecord();
	}

	/**
	 * Search visitor that also records every Table node it visits, in visit order, while leaving
	 * the parent's handling intact.
	 */
	private static class SearchTableVisitor extends SqlVisitor_Search {
		List<Table> lstTbls = new ArrayList<>();

		@Override
		public SqlTableInfo handleTable(SqlScanner scanner, Table tbl) throws SqlConvertException {
			// No de-duplication is done: a table referenced twice in the SQL appears twice in the
			// list.
			lstTbls.add(tbl);
			return super.handleTable(scanner, tbl);
		}
	}

	/**
	 * 搜索所有相关的数据表信息，支持子查询和变量
	 * @param sql UUID标记的SQL表达式
	 * @return 所有搜索到的表信息
	 * @throws Exception
	 */
	public static List<Table> searchRelatedTableInSQL(String sql) throws Exception {
		// An empty SqlContext is used, so tables are collected from the SQL syntax alone without
		// being resolved against any component stream.
		SqlContext ctx = new SqlContext();
		SearchTableVisitor vst = new SearchTableVisitor();
		SqlScanner cvt = new SqlScanner(ctx, vst);
		// The scanner type has to be set before handleExpression, since the scan runs once and the
		// type cannot change its result afterwards.
		cvt.setType(7);
		cvt.handleExpression(sql);
		return vst.lstTbls;
	}

	/**
	 * 根据视图内所有罗列的字段信息重新生成相关Meta,同时补回Name和Label的关联
	 * @param psm
	 * @throws Exception
	 */
	public static void rebuildCmpMeta(ManagedData psm, SqlContext ctx) throws Exception {
		// Internal views are rebuilt first, then outputs, and each list is replaced by a new list
		// of the results. The per-view rebuild mutates and returns the same object, so the new
		// lists hold the same instances.
		List<CStreamData> newList = new ArrayList<>();
		List<CStreamData> lstCs = SCmpBase.getInternal(psm);
		for (CStreamData cs : lstCs) {
			newList.add(rebuildCmpMeta(cs, ctx));
		}
		SCmpBase.setInternal(psm, newList);

		newList = new ArrayList<>();
		lstCs = SCmpBase.getOutput(psm);
		for (CStreamData cs : lstCs) {
			newList.add(rebuildCmpMeta(cs, ctx));
		}
		SCmpBase.setOutput(psm, newList);
	}

	/**
	 * 根据视图内所有罗列的字段信息重新生成相关Meta,同时补回Name和Label的关联
	 * @param view
	 * @return
	 * @throws Exception
	 */
	public static CStreamData rebuildCmpMeta(CStreamData view, SqlContext ctx) throws Exception {
		// Free-SQL views are returned untouched here because rebuildBlackSqlMeta handles them.
		// When both flags are set, refer-output wins over set-operation, and a view with neither
		// flag is returned as is.
		if (!view.isBlackSql()) {
			if (view.isReferOutput()) {
				return rebuildReferOutputMeta(view, ctx);
			} else if (view.isSetOperation()) {
				return rebuildSetOpMeta(view, ctx);
			}
		}
		return view;
	}

	/**
	 * 根据视图内所有罗列的字段信息重新生成相关Meta,同时补回Name和Label的关联
	 * @param view
	 * @return
	 * @throws Exception
	 */
	public static CStreamData rebuildReferOutputMeta(CStreamData view, SqlContext ctx) throws McValidationException {
		if (!view.isReferOutput()) {
			return view;
		}
		CmpMeta orgMeta = view.getMeta();
		// The new meta reuses the original header layout but starts with no rows, so the rebuilt
		// rows replace the old ones completely.
		CmpMeta newMeta = new CmpMeta(orgMeta.getHeaders(), null);
		String referOutput = view.getReferOutput();
		// If the referenced output is not in the context, or has no fields, the view is left with
		// an empty row list.
		SqlTableInfo tbl = ctx.findTable(referOutput);
		if (tbl != null) {
			List<SqlColumnInfo> srcF = tbl.getFields();
			if (srcF != null) {
				for (SqlColumnInfo info : srcF) {
					CmpField f = new CmpField();
					// Values are written through orgMeta only to place them at the right header
					// positions; newMeta shares those headers, so the field fits it too.
					orgMeta.setName(f, info.getFieldName());
					orgMeta.setLabel(f, info.getFieldLabel());
					orgMeta.setDType(f, info.getDtype());
					// Matching by field name carries over the existing UUID, so map links that
					// point at this field survive the rebuild; a field whose name is new keeps the
					// UUID of a fresh CmpField.
					CmpField existF = orgMeta.findRow("name", info.getFieldName());
					if (existF != null) {
						f.setUuid(existF.getUuid());
					}
					newMeta.addField(f);
				}
			}
		}
		view.setMetaRows(newMeta.getRows());
		return view;
	}

	/**
	 * 根据视图内所有罗列的字段信息重新生成相关Meta,同时补回Name和Label的关联
	 * @param view
	 * @return
	 * @throws Exception
	 */
	public static CStreamData rebuildSetOpMeta(CStreamData view, SqlContext ctx) throws McValidationException {
		if (!view.isSetOperation()) {
			return view;
		}
		CmpMeta orgMeta = view.getMeta();
		CmpMeta newMeta = new CmpMeta(orgMeta.getHeaders(), null);
		CmpSetOperation op = view.getSetOperation();
		// Only the first view of the set operation defines the columns. In a union of views A and
		// B, names, labels and types come from A alone; a missing or empty view list leaves no
		// rows.
		if (op != null && !ToolUtilities.isObjectEmpty(op.getLstView())) {
			String firstV = op.getLstView().get(0);
			SqlTableInfo tbl = ctx.findTable(firstV);
			if (tbl != null) {
				List<SqlColumnInfo> srcF = tbl.getFields();
				if (srcF != null) {
					for (SqlColumnInfo info : srcF) {
						CmpField f = new CmpField();
						orgMeta.setName(f, info.getFieldName());
						orgMeta.setLabel(f, info.getFieldLabel());
						orgMeta.setDType(f, info.getDtype());
						CmpField existF = orgMeta.findRow("name", info.getFieldName());
						if (existF != null) {
							f.setUuid(existF.getUuid());
						}
						newMeta.addField(f);
					}
				}
			}
		}
		view.setMetaRows(newMeta.getRows());
		return view;
	}

	/**
	 * 优化系统自动生成的最原始的BLACK SQL,找到相关字段。
	 * 只建立了BLACKSQL和原始表相关字段的联系，并没有找出BLACKSQL的输入和输出关系。
	 * @param view
	 * @return
	 * @throws Exception
	 */
	public static CStreamData rebuildBlackSqlMeta(CStreamData view, SqlContext ctx) throws Exception {
		if (!view.isBlackSql()) {
			return view;
		}
		CmpMeta orgMeta = view.getMeta();
		// The free SQL text is parsed again from scratch, and the resulting rows replace the
		// view's current rows.
		CmpMeta newMeta = rebuildBlackSqlMeta(view.getBlackSql().getSql(), orgMeta, ctx);
		view.setMetaRows(newMeta.getRows());
		return view;
	}

	/**
	 * 根据视图内所有罗列的字段信息重新生成相关Meta,同时补回Name和Label的关联
	 * @param sql SELECT语句
	 * @param orgMeta 原始META的集合
	 * @return 重新生成的META
	 */
	public static CmpMeta rebuildBlackSqlMeta(String sql, CmpMeta orgMeta, SqlContext ctx) throws Exception {
		CmpMeta newMeta = new CmpMeta(orgMeta.getHeaders(), null);
		SqlScanner scn = SqlScanner.newScanner_BlackSql(ctx);
		// If the text does not parse as a SELECT, the method returns a meta with headers but no
		// rows.
		Select syxObj = SqlScanner.parseSelectClause(sql);
		if (syxObj != null) {
			// The stack records the nested selects met while parsing the columns. It is then
			// handed to parseRelatedColumnExpression so each column can be traced back through its
			// subqueries.
			SqlStack stack = new SqlStack();
			List<SqlColumnInfo> lstCols = scn.parseSelectColumns(syxObj, stack);
			if (lstCols != null) {
				for (SqlColumnInfo info : lstCols) {
					CmpField f = new CmpField();
					newMeta.setName(f, info.getFieldName());
					String sLabel = info.getFieldLabel();
					newMeta.setDType(f, info.getDtype());
					CmpField existF = orgMeta.findRow("name", info.getFieldName());
					if (existF != null) {
						f.setUuid(existF.getUuid());
						// A stored label that differs from the field name counts as user-defined
						// and is kept. One equal to the name counts as a default and gives way to
						// the parsed label. For field amt, a stored label "amt" is replaced, while
						// "Amount" is kept.
						String existLabel = orgMeta.getLabel(existF, info.getFieldLabel());
						if (existLabel != null) {
							//原来标签是用户定义过的，不是自己初始化的标签，就保留原来的标签
							if (!ToolUtilities.isStringEqual(existLabel, info.getFieldName())) {
								sLabel = existLabel;
							}
						}
					}
					// With neither a parsed nor a kept label, the field name becomes the label, so
					// no field is left unlabeled.
					if (ToolUtilities.isStringEmpty(sLabel)) {
						sLabel = info.getFieldName();
					}
					orgMeta.setLabel(f, sLabel);

					// The stored expression lists the underlying table columns this output column
					// derives from, in the form built by parseRelatedColumnExpression.
					String exp = parseRelatedColumnExpression(info, stack, ctx);
					orgMeta.setExpression(f, exp);
					newMeta.addField(f);
				}
			}
		}
		return newMeta;
	}

	public static String parseRelatedColumnExpression(SqlColumnInfo info, SqlStack stack, SqlContext ctx) throws Exception {
		// The traced columns are joined with "+", each written as table.uuid, or as the bare uuid
		// when no table name is known. Two source columns give "T1.u1+T2.u2". When nothing is
		// traced, the raw expression's string form is used, which is "null" for a null expression.
		List<SqlColumnInfo> lstCol = parseRelatedColumn(info, stack, ctx);
		if (ToolUtilities.isObjectEmpty(lstCol)) {
			return info.getExpression() + "";
		}
		StringBuffer sb = new StringBuffer();
		for (SqlColumnInfo col : lstCol) {
			// The separator is added only before the second and later entries, so the text never
			// starts with "+".
			sb.append(sb.length() <= 0 ? "" : "+");
			String tbl = col.getTableName();
			if (ToolUtilities.isStringEmpty(tbl)) {
				sb.append(col.getUuid());
			} else {
				sb.append(tbl).append(".").append(col.getUuid());
			}
		}
		return sb.toString();
	}

	public static List<SqlColumnInfo> parseRelatedColumn(SqlColumnInfo info, SqlStack stack, SqlContext ctx) throws Exception {
		// An absolute column is its own source and ends the recursion. A column with no expression
		// cannot be traced, so the result is null.
		if (info.isAbsoluteColumn()) {
			return ToolUtilities.newArrayList(info);
		}
		if (info.getExpression() == null) {
			return null;
		}
		// The context is cloned so this nested scan of one column expression does not alter the
		// shared context.
		SqlScanner scnF = SqlScanner.newScanner_BlackSql(ctx.clone());
		scnF.handleSyntax(info.getExpression());
		List<Column> lstRelCol = ((SqlVisitor_BlackSql) scnF.getVisitor()).getAllDbColumns();
		// Columns are resolved starting from the stack entry found for SubSelect or Select;
		// without such an entry nothing can be traced and null is returned.
		SqlStack topSelect = stack.getFirstStack(SubSelect.class, Select.class);
		if (topSelect == null) {
			return null;
		}
		List<SqlColumnInfo> lstRet = new ArrayList<>();
		for (Column relCol : lstRelCol) {
			String viewName = SqlScanner.getTableAliasOrName(relCol.getTable());
			String colName = relCol.getColumnName();
			// This lookup uses the name as written in the expression. The fallback below, which
			// replaces an empty name with the alias of the child select body, affects only the
			// child search.
			SqlColumnInfo topCol = topSelect.getColumnInBody(viewName, colName);
			if (ToolUtilities.isStringEmpty(viewName)) {
				SqlStack selBodyStack = topSelect.getChildFirstStack(SubSelect.class, Select.class);
				viewName = selBodyStack == null ? null : selBodyStack.getAlias();
			}
			// An absolute column found directly is taken as is. Otherwise the search descends into
			// the child stack that holds the column and recurses with that stack, so a column
			// passed through several subquery layers resolves to its base columns. Columns that
			// cannot be resolved are skipped silently.
			if (topCol != null && topCol.isAbsoluteColumn()) {
				lstRet.add(topCol);
				continue;
			}
			SqlStack childStack = topSelect.findChildStackByColumnName(viewName, colName);
			if (childStack == null) {
				continue;
			}
			SqlColumnInfo childCol = childStack.getColumnInBody(viewName, colName);
			if (childCol == null) {
				continue;
			}
			List<SqlColumnInfo> childOfCol = parseRelatedColumn(childCol, childStack, ctx);
			if (childOfCol != null) {
				lstRet.addAll(childOfCol);
			}
		}
		return lstRet;
	}

	/**
	 * 根据已有的字段的信息，重新梳理所有视图之间的联系
	 * @param dfpPsm
	 * @param sqlCmp
	 * @param ignoreError 是否忽略集合操作的SQL间不匹配的问题
	 * @return
	 * @throws Exception
	 */
	public static CStreamMap rebuildViewMap(ManagedData dfpPsm, ManagedData sqlCmp, SqlContext sqlCtx, boolean ignoreError) throws Exception {
		// Links are rebuilt only from current metadata: each non-external cell in the original map
		// is a destination, and its field links are derived again from set-operation positions or
		// from field expressions.
		CStreamMap orgViewMap = SCmpBase.getViewMap(sqlCmp);
		Map<String, CStreamKey> orgMapKey = orgViewMap.getNameMap();
		CStreamMap newViewMap = new CStreamMap();
		Map<String, CStreamData> mapViews = getAllCStreamData(dfpPsm, sqlCmp, true);
		for (Entry<String, CStreamData> ent : mapViews.entrySet()) {
			String cellName = ent.getKey();
			CStreamKey dstKey = orgMapKey.get(cellName);
			// Cells missing from the original name map, or marked external, are never
			// destinations, though they can still appear as sources of other cells.
			if (dstKey != null && !dstKey.isExternal()) {
				CStreamData view = ent.getValue();
				CmpMeta meta = view.getMeta();
				if (view.isSetOperation()) {
					CmpSetOperation op = view.getSetOperation();
					if (op != null && !ToolUtilities.isObjectEmpty(op.getLstView())) {
						// Each member view of a set operation is linked by position: its field i
						// goes to this view's row i. A member with 3 columns and a view with 3
						// rows yield 3 links; a 2 versus 3 mismatch is skipped or throws,
						// depending on ignoreError.
						for (String srcV : op.getLstView()) {
							SqlTableInfo dstView = sqlCtx.findTable(srcV);
							if (dstView == null) {
								continue;
							}
							List<SqlColumnInfo> lstSrcField = dstView.getFields();
							int otherSize = ToolUtilities.getObjectSize(lstSrcField);
							int thisSize = ToolUtilities.getObjectSize(meta.getRows());
							if (otherSize != thisSize) {
								if (ignoreError) {
									continue;
								} else {
									throw new Exception(SrvRes.getString("There must be same size of columns of Set Operation in") + " : " + view.getName()
											+ " (" + thisSize + " != " + otherSize + ")");
								}
							}
							if (lstSrcField != null) {
								for (int i = 0; i < lstSrcField.size(); i++) {
									SqlColumnInfo srcF = lstSrcField.get(i);
									CStreamKey srcKey = orgMapKey.get(dstView.getCellName());
									// Keys are cloned before their field is set, so the cell keys
									// held in the original map are never changed.
									srcKey = srcKey.clone();
									srcKey.setField(srcF.getUuid());
									CmpField dstF = meta.getRows().get(i);
									CStreamKey dstKeyF = dstKey.clone();
									dstKeyF.setField(dstF.getUuid());
									newViewMap.add(srcKey, dstKeyF);
								}
							}
						}
					}
				} else {
					if (meta.getRows() == null) {
						continue;
					}
					for (CmpField dstField : meta.getRows()) {
						// For other views, the table and field references found in each field's
						// stored expression each become one link into that field, and a field with
						// no expression contributes none.
						String exp = meta.getExpression(dstField, null);
						List<SqlTableInfo> lstTblInfo = searchRelatedFieldInSQL(exp, sqlCtx);
						if (lstTblInfo != null) {
							for (SqlTableInfo srcTbl : lstTblInfo) {
								if (srcTbl.getFields() != null) {
									for (SqlColumnInfo srcCol : srcTbl.getFields()) {
										CStreamKey srcKey = orgMapKey.get(srcTbl.getCellName());
										srcKey = srcKey.clone();
										srcKey.setField(srcCol.getUuid());
										CStreamKey dstKeyF = dstKey.clone();
										dstKeyF.setField(dstField.getUuid());
										newViewMap.add(srcKey, dstKeyF);
									}
								}
							}
						}
					}
				}
			}
		}
		///最后把原始的独立节点也导入进来
		Map<String, CStreamKey> newMapKey = newViewMap.getNameMap();
		for (String orgCellName : orgMapKey.keySet()) {
			// A cell already present in the new map is not added again. The others are added with
			// a null target, so unlinked cells are kept rather than dropped.
			if (!newMapKey.containsKey(orgCellName)) {
				CStreamKey aloneKey = orgMapKey.get(orgCellName);
				newViewMap.add(aloneKey, null);
			}
		}
		return newViewMap;
	}

	/**
	 * 根据已有的字段的信息，重新梳理所有视图之间的联系
	 * @param dfpPsm
	 * @param sqlCmp
	 * @param rc 运行时上下文环境信息，以此获取参考输出的信息
	 * @param ignoreError 是否忽略集合操作的SQL间不匹配的问题
	 * @return
	 * @throws Exception
	 */
	public static CStreamMap rebuildViewMap(ManagedData dfpPsm, ManagedData sqlCmp, TRuntimeContext rc, boolean ignoreError) throws Exception {
		// No cell is excluded and outputs are included, so outputs can also act as sources when
		// links are rebuilt.
		SqlContext sqlCtx = getSqlContext(dfpPsm, sqlCmp, null, true, rc);
		return rebuildViewMap(dfpPsm, sqlCmp, sqlCtx, ignoreError);
	}

	public static BasicSqlRcTool getRcTool(ManagedData psm) throws Exception {
		// The model's Java units are compiled with the plugin class loader as parent, and a class
		// named SqlRcTool is loaded from the result. If no such class exists, a plain
		// BasicSqlRcTool is returned; other reflection failures propagate. Compilation runs again
		// on every call.
		Map<String, CompilationUnit> lstUnits = PIMBase.getJavaUnits(psm);
		LvJavac c = new LvJavac();
		c.setClassLoader(JPluginAgentMgr.getInstance().getValidClassLoader());
		c.compile(new ArrayList(lstUnits.values()));
		LvClassLoader newLoader = c.createClassLoader(psm.getRDN(), true);
		BasicSqlRcTool tool = new BasicSqlRcTool();
		Class clsTool;
		try {
			clsTool = newLoader.loadClass("SqlRcTool");
			// The cast requires the compiled SqlRcTool to extend BasicSqlRcTool.
			tool = (BasicSqlRcTool) clsTool.newInstance();
		} catch (ClassNotFoundException e) {
		}
		return tool;
	}

	public static List<SqlTableInfo> getTableContext(ManagedData dfpPsm, ManagedData sqlCmp, String excludeCell) throws Exception {
		// Outputs are left out of the context by default.
		return getTableContext(dfpPsm, sqlCmp, excludeCell, false);
	}

	/**
	 * 获取视图内所有的图形单元
	 * @param dfpPsm       画名
	 * @param sqlCmp       Graph Inside Meta
	 * @param includeOutput 是否包含OUTPUT也做为上下文信息输出
	 * @return
	 * @throws Exception
	 */
	public static Map<String, CStreamData> getAllCStreamData(ManagedData dfpPsm, ManagedData sqlCmp, boolean includeOutput) throws Exception {
		// External streams are added first, then internal ones, then outputs. A later put replaces
		// an earlier entry with the same cell name, so an internal or output stream shadows an
		// external one of equal name.
		Map<String, CStreamData> mapViews = getExternalStreamEx(dfpPsm, sqlCmp);
		List<CStreamData> lstInternal = SCmpBase.getInternal(sqlCmp);
		if (lstInternal != null) {
			for (CStreamData cs : lstInternal) {
				mapViews.put(CStreamKey.getGraphCellName(null, cs.getName()), cs);
			}
		}
		if (includeOutput) {
			List<CStreamData> lstOutput = SCmpBase.getOutput(sqlCmp);
			if (lstOutput != null) {
				for (CStreamData cs : lstOutput) {
					mapViews.put(CStreamKey.getGraphCellName(null, cs.getName()), cs);
				}
			}
		}
		return mapViews;
	}

	/**
	 * 获取视图内所有的上下文表信息，UUID编号的信息
	 * @param dfpPsm       画名
	 * @param sqlCmp       Graph Inside Meta
	 * @param excludeCell  需要排除的下流数据流
	 * @param includeOutput 是否包含OUTPUT也做为上下文信息输出
	 * @return
	 * @throws Exception
	 */
	public static List<SqlTableInfo> getTableContext(ManagedData dfpPsm, ManagedData sqlCmp, String excludeCell, boolean includeOutput) throws Exception {
		List<SqlTableInfo> lstTbls = new ArrayList<>();
		CStreamMap viewMap = SCmpBase.getViewMap(sqlCmp);
		Map<String, CStreamData> mapViews = getAllCStreamData(dfpPsm, sqlCmp, includeOutput);
		Set<String> setEx = null;
		// The excluded cell and every stream downstream of it are left out, so a stream's context
		// omits itself and every stream it feeds.
		if (excludeCell != null) {
			CStreamKey exCell = viewMap.getNameMap().get(excludeCell);
			if (exCell != null) {
				setEx = new TreeSet<>();
				setEx.add(exCell.getGraphCellName());
				Set<CStreamKey> setAllTarget = viewMap.getAllTargetStream(null, excludeCell);
				if (setAllTarget != null) {
					for (CStreamKey key : setAllTarget) {
						setEx.add(key.getGraphCellName());
					}
				}
			}
		}
		// The loop walks the view map, not mapViews, so only cells listed in the map become
		// tables, and a listed cell with no matching stream is skipped.
		for (Entry<String, CStreamKey> ent : viewMap.getNameMap().entrySet()) {
			String cellName = ent.getKey();
			CStreamKey csKey = ent.getValue();
			if (setEx != null && setEx.contains(cellName)) {
				continue;
			}
			CStreamData cs = mapViews.get(cellName);
			if (cs == null) {
				continue;
			}
			// Each table info carries the key's GUID and external alias, and the cell name ties it
			// back to the map for later key lookups.
			SqlTableInfo info = SqlTableInfo.loadFromMo(cs, csKey.getGUID(), csKey.getExtAlias());
			info.setCellName(cellName);
			info.setExtAlias(csKey.getExtAlias());
			lstTbls.add(info);
		}
		return lstTbls;
	}

	/**
	 * 获取视图内所有的上下文表信息，UUID编号的信息
	 * @param dfpPsm       画名
	 * @param sqlCmp       Graph Inside Meta
	 * @param excludeCell  需要排除的下流数据流
	 * @param includeOutput 是否包含OUTPUT也做为上下文信息输出
	 * @return
	 * @throws Exception
	 */
	public static SqlContext getSqlContext(ManagedData dfpPsm, ManagedData sqlCmp, String excludeCell, boolean includeOutput, TRuntimeContext rc) throws Exception {
		List<SqlTableInfo> lstTbls = getTableContext(dfpPsm, sqlCmp, excludeCell, includeOutput);
		// The tool prepares the context with the runtime information first, and only then are the
		// dynamic variables from the runtime context defined on it.
		SqlContext ctx = new SqlContext(lstTbls);
		BasicSqlRcTool rcTool = getRcTool(dfpPsm);
		rcTool._prepareRC(dfpPsm, sqlCmp, ctx, rc);
		//加入外部变量定义
		SqlVarMap varMap = BasicSqlRcTool.getDynamicVarMap(rc);
		if (varMap != null) {
			for (SqlVar var : varMap.values()) {
				rcTool.defineVariable(var.getName(), var.getValue(), var.getLabel());
			}
		}
		return ctx;
	}

	public static void main(String[] args) {
		try {
			// Manual entry point: converts a sample expression with a null context and prints any
			// exception.
			convertSqlExp("T1.\"234234\"", null);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * 通过输出的视图节点，找到原始的表格节点，从而获取数据源信息
	 * @param sqlPsm
	 * @param viewName 输出的视图节点
	 * @return
	 * @throws Exception
	 */
	public static DBDataSourceIntf getSourceDs(ManagedData sqlPsm, String viewName) throws Exception {
		CStreamMap csMap = SCmpBase.getViewMap(sqlPsm);
		// The direct path looks for a global-table source of the view. Failing that, the code
		// follows a refer-output stream to the output it names, whose global table supplies the
		// environment and data source.
		CStreamKey gtableKey = csMap.getSourceGTable(viewName);
		if (gtableKey == null) {
			// The same model is passed as both arguments, so external, internal and output streams
			// all come from that one model.
			Map<String, CStreamData> allCsData = SCmpUtil.getAllCStreamData(sqlPsm, sqlPsm, true);
			CStreamKey referOutputKey = csMap.getSourceReferOutput(allCsData, viewName);
			if (referOutputKey == null) {
				throw new Exception(SrvRes.getString("Can not find source table"));
			}
			CStreamData referOuput = allCsData.get(referOutputKey.getStream());
			CStreamData output = allCsData.get(referOuput.getReferOutput());
			if (output == null) {
				throw new Exception(SrvRes.getString("Can not find source table"));
			}
			return CmpUtil.getEnvDs(output.getGlobalTable().getEnv(), output.getGlobalTable().getDs());
		}
		// The source table's output stream is loaded by GUID and stream name from its owning
		// model, and its global table supplies the environment and data source.
		CStreamData gtable = CmpUtil.getCmpOutput(gtableKey.getGUID(), gtableKey.getStream());
		if (gtable == null) {
			throw new Exception(SrvRes.getString("Can not find source table") + " : " + gtableKey.getGraphCellName());
		}
		return CmpUtil.getEnvDs(gtable.getGlobalTable().getEnv(), gtable.getGlobalTable().getDs());
	}

	/**
	 * 通过输出的视图节点，找到原始的表格节点
	 * @param sqlPsm
	 * @param viewName 输出的视图节点
	 * @return
	 * @throws Exception
	 */
	public static CStreamData getSourceGTable(ManagedData sqlPsm, String viewName) throws Exception {
		CStreamMap csMap = SCmpBase.getViewMap(sqlPsm);
		CStreamKey gtableKey = csMap.getSourceGTable(viewName);
		if (gtableKey == null) {
			throw new Exception(SrvRes.getString("Can not find source table"));
		}
		CStreamData gtable = CmpUtil.getCmpOutput(gtableKey.getGUID(), gtableKey.getStream());
		if (gtable == null) {
			throw new Exception(SrvRes.getString("Can not find source table") + " : " + gtableKey.getGraphCellName());
		}
		return gtable;
	}

	/**
	 * 通过输出的视图节点，找到所有相关的原始的数据源
	 * @param sqlPsm
	 * @param viewName 输出的视图节点
	 * @return
	 * @throws Exception
	 */
	public static List<DBDataSourceIntf> getAllSourceDs(ManagedData sqlPsm, String viewName) throws Exception {
		List<DBDataSourceIntf> lstRet = new ArrayList<>();
		CStreamMap csMap = SCmpBase.getViewMap(sqlPsm);
		// An empty set yields an empty list. Otherwise every source must resolve to a data source,
		// and the first failure throws, so a partial list is never returned.
		Set<CStreamKey> allGtKey = csMap.getAllSourceGTable(viewName);
		if (ToolUtilities.isObjectEmpty(allGtKey)) {
			return lstRet;
		}
		for (CStreamKey cs : allGtKey) {
			CStreamData gtable = CmpUtil.getCmpOutput(cs.getGUID(), cs.getStream());
			if (gtable == null) {
				throw new Exception(SrvRes.getString("Can not find source table") + " : " + cs.getGraphCellName());
			}
			DBDataSourceIntf ds = CmpUtil.getEnvDs(gtable.getGlobalTable().getEnv(), gtable.getGlobalTable().getDs());
			if (ds == null) {
				throw new Exception(SrvRes.getString("Can not find valid data source config in") + " : " + cs.getGraphCellName());
			}
			lstRet.add(ds);
		}
		return lstRet;
	}

	/**
	 * 把视图转变为SQL语句
	 * @param dfpPsm
	 * @param sqlCmp
	 * @param viewName
	 * @param dbConf
	 * @param rc
	 * @return
	 * @throws Exception
	 */
	public static String convertViewToSql(ManagedData dfpPsm, ManagedData sqlCmp, String viewName, Configuration dbConf, TRuntimeContext rc) throws Exception {
		// The internal view must exist, and a null result from the maker is reported the same way
		// as a missing view.
		CStreamData cs = SCmpBase.getInternal(sqlCmp, viewName);
		if (cs == null) {
			throw new Exception(SrvRes.getString("There isn't internal view") + " : " + viewName);
		}
		getSqlContext(dfpPsm, sqlCmp, null, true, rc);

		SCmpSqlMaker sqlMaker = new SCmpSqlMaker();
		String sql = sqlMaker.convertPsmToSql(dfpPsm, sqlCmp, viewName, false, dbConf, rc);
		if (sql == null) {
			throw new Exception(SrvRes.getString("There isn't internal view") + " : " + viewName);
		}
		return sql;
	}

	/**
	 * 将名称为outputName的输出节点转换成一个SQL
	 * @param dfpPsm
	 * @param sqlCmp
	 * @param outputName
	 * @param dbConf
	 * @param rc
	 * @return
	 * @throws Exception
	 */
	public static String convertPsmToSelectIntoSql(ManagedData dfpPsm, ManagedData sqlCmp, String outputName, Configuration dbConf, TRuntimeContext rc) throws Exception {
		SCmpSqlMaker sqlMaker = new SCmpSqlMaker();
		// The statement tree is built first and then deparsed, with the same maker instance used
		// for both steps.
		Select sel = convertPsmToSelectInto(sqlMaker, dfpPsm, sqlCmp, outputName, dbConf, rc);
		if (sel == null) {
			return null;
		}
		return sqlMaker.deParseSql(dfpPsm, sqlCmp, sel, dbConf, rc);
	}

	/**
	 * 将名称为outputName的输出节点转换成一个SQL
	 * @param dfpPsm
	 * @param sqlCmp
	 * @param outputName
	 * @param dbConf
	 * @param rc
	 * @return
	 * @throws Exception
	 */
	public static String convertPsmToInsertIntoSql(ManagedData dfpPsm, ManagedData sqlCmp, String outputName, Configuration dbConf, TRuntimeContext rc) throws Exception {
		SCmpSqlMaker sqlMaker = new SCmpSqlMaker();
		Insert ins = convertPsmToInsertInto(sqlMaker, dfpPsm, sqlCmp, outputName, dbConf, rc);
		if (ins == null) {
			return null;
		}
		return sqlMaker.deParseSql(dfpPsm, sqlCmp, ins, dbConf, rc);
	}

	/**
	 * 将名称为outputName的输出节点转换成一个SQL Select Into Language
	 * @param dfpPsm
	 * @param sqlCmp
	 * @param outputName
	 * @param dbConf
	 * @param rc
	 * @return
	 * @throws Exception
	 */
	public static Select convertPsmToSelectInto(SCmpSqlMaker sqlMaker, ManagedData dfpPsm, ManagedData sqlCmp, String outputName, Configuration dbConf, TRuntimeContext rc)
			throws Exception {
		CStreamData dstOut = null;
		List<CStreamData> lstOut = SCmpBase.getOutput(sqlCmp);
		// The loop does not stop at the first match, so if two outputs share a name, the last one
		// wins.
		for (CStreamData out : lstOut) {
			if (ToolUtilities.isStringEqual(out.getName(), outputName)) {
				dstOut = out;
			}
		}
		if (dstOut == null) {
			throw new Exception(SrvRes.getString("There isn't valid output named") + " : " + outputName);
		}
		// The checks run in order: the output exists, it is a global table, and it names a target
		// table.
		if (!dstOut.isGlobalTable()) {
			throw new Exception(SrvRes.getString("Output is not a global table"));
		}
		if (ToolUtilities.isStringEmpty(dstOut.getGlobalTable().getTable())) {
			throw new Exception(SrvRes.getString("Target table is null"));
		}
		Select sel = sqlMaker.convertPsmToSelect(dfpPsm, sqlCmp, outputName, dbConf, rc, false);
		if (sel == null) {
			throw new Exception(SrvRes.getString("Failed to convert output to SQL"));
		}
		// The INTO target is attached to the select body, which is cast to PlainSelect.
		PlainSelect selBody = (PlainSelect) sel.getSelectBody();
		// Table and schema names are resolved from the global table settings with the model GUID
		// and runtime context, rather than copied straight from getTable.
		DBParam dbParam = createGlobalTableParam(PIMBase.getGUID(dfpPsm), dstOut.getGlobalTable(), rc);
		Table dstTable = new Table(dbParam.getTableName());
		dstTable.setSchemaName(dbParam.getSchemal());
		selBody.setIntoTables(dstTable);
		return sel;
	}

	/**
	 * 将名称为outputName的输出节点转换成一个SQL INSERT Language
	 * @param dfpPsm
	 * @param sqlCmp
	 * @param outputName
	 * @param dbConf
	 * @param rc
	 * @return
	 * @throws Exception
	 */
	public static Insert convertPsmToInsertInto(SCmpSqlMaker sqlMaker, ManagedData dfpPsm, ManagedData sqlCmp, String outputName, Configuration dbConf, TRuntimeContext rc)
			throws Exception {
		CStreamData dstOut = null;
		List<CStreamData> lstOut = SCmpBase.getOutput(sqlCmp);
		for (CStreamData out : lstOut) {
			if (ToolUtilities.isStringEqual(out.getName(), outputName)) {
				dstOut = out;
			}
		}
		if (dstOut == null) {
			throw new Exception(SrvRes.getString("There isn't valid output named") + " : " + outputName);
		}
		if (!dstOut.isGlobalTable()) {
			throw new Exception(SrvRes.getString("Output is not a global table"));
		}
		if (ToolUtilities.isStringEmpty(dstOut.getGlobalTable().getTable())) {
			throw new Exception(SrvRes.getString("Target table is null"));
		}
		Select sel = sqlMaker.convertPsmToSelect(dfpPsm, sqlCmp, outputName, dbConf, rc, false);
		if (sel == null) {
			throw new Exception(SrvRes.getString("Failed to convert output to SQL"));
		}
		DBParam dbParam = createGlobalTableParam(PIMBase.getGUID(dfpPsm), dstOut.getGlobalTable(), rc);
		Table dstTable = new Table(dbParam.getTableName());
		dstTable.setSchemaName(dbParam.getSchemal());
		Insert ins = new Insert();
		ins.setTable(dstTable);
		ins.setSelect(sel);
		// The insert column list is derived from the output stream's definition.
		ins.setColumns(SCmpSqlMaker.prepareInsertColumns(dstOut));
		return ins;
	}

	/**
	 * 将输出的DELETE定义转换成一个SQL
	 * @param dfpPsm
	 * @param sqlCmp
	 * @param dstOut
	 * @param dbConf
	 * @param rc
	 * @return
	 * @throws Exception
	 */
	public static String convertPsmToDeleteSQL(ManagedData dfpPsm, ManagedData sqlCmp, CStreamData dstOut, Configuration dbConf, TRuntimeContext rc) throws Exception {
		if (dstOut == null) {
			throw new Exception(SrvRes.getString("There isn't valid output named"));
		}
		if (!dstOut.isGlobalTable()) {
			throw new Exception(SrvRes.getString("Output is not a global table"));
		}
		if (ToolUtilities.isStringEmpty(dstOut.getGlobalTable().getTable())) {
			throw new Exception(SrvRes.getString("Target table is null"));
		}
		SqlDocument sqlDoc = dstOut.getGlobalTable().getSqlOfClear();
		// A DELETE is produced only when the clear SQL has a WHERE clause; otherwise null is
		// returned and no statement is made.
		if (sqlDoc != null && !ToolUtilities.isStringEmpty(sqlDoc.getWhere())) {
			SqlContext ctx = getSqlContext(dfpPsm, sqlCmp, null, true, rc);
			SqlTableInfo tblInfo = dstOut.toSqlTableInfo();
			// The context is narrowed to the output's own table: its table is made the main table
			// and the other tables are cleared, so the WHERE clause resolves only against the
			// target's fields.
			ctx.setMainTable(tblInfo);
			ctx.setTables(null);
			SqlDocument clearSql = dstOut.getGlobalTable().getSqlOfClear();
			SqlScanner scn = SqlScanner.newScanner_Uuid2SQL(ctx);
			// The stored WHERE clause is in UUID form and is converted to SQL through the Uuid2SQL
			// scanner before it is put into the DELETE.
			Expression expWhere = SCmpSqlMaker.convertWhere(clearSql.getWhere(), scn);
			DBParam dbParam = createGlobalTableParam(PIMBase.getGUID(dfpPsm), dstOut.getGlobalTable(), rc);
			Table dstTable = new Table(dbParam.getTableName());
			dstTable.setSchemaName(dbParam.getSchemal());
			Delete del = new Delete();
			del.setTable(dstTable);
			del.setWhere(expWhere);
			return scn.deParse(del, dbConf);
		}
		return null;
	}
}
