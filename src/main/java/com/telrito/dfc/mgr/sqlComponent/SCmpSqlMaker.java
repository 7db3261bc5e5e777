/*
 * Converts SQL-component view definitions into jsqlparser select trees and then into SQL text.
 * convertViewToSql builds one PlainSelect clause by clause, parsing each stored text fragment with
 * a SqlScanner whose parse mode is reset before each clause. convertPsmToSelect and
 * convertPsmToWithSelect turn each relevant cell into a SelectBody keyed by name and record
 * table-to-cell dependencies in a RelationMap. makeSelect and makeWithSelect then walk the
 * dependency path of the chosen cell to emit WITH items. The chainable setters for user, preview
 * mode, quoting and temp schema must be called before conversion, since the conversion methods
 * read those fields.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.common.dataprocess.meta.DBParam;
import com.telrito.common.util.NodePath;
import com.telrito.common.util.RelationMap;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CStreamMap;
import com.telrito.dfc.mgr.component.CmpField;
import com.telrito.dfc.mgr.component.CmpMeta;
import com.telrito.dfc.mgr.component.CmpSetOperation;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.component.SqlDocument;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dsl.sql.Configuration;
import com.telrito.dsl.sql.SQLTemplates;
import com.telrito.jsqlparser.expression.Alias;
import com.telrito.jsqlparser.expression.Expression;
import com.telrito.jsqlparser.expression.operators.relational.ExpressionList;
import com.telrito.jsqlparser.parser.ParseException;
import com.telrito.jsqlparser.schema.Column;
import com.telrito.jsqlparser.schema.Table;
import com.telrito.jsqlparser.statement.select.Distinct;
import com.telrito.jsqlparser.statement.select.ExceptOp;
import com.telrito.jsqlparser.statement.select.IntersectOp;
import com.telrito.jsqlparser.statement.select.Join;
import com.telrito.jsqlparser.statement.select.Limit;
import com.telrito.jsqlparser.statement.select.MinusOp;
import com.telrito.jsqlparser.statement.select.PlainSelect;
import com.telrito.jsqlparser.statement.select.Select;
import com.telrito.jsqlparser.statement.select.SelectBody;
import com.telrito.jsqlparser.statement.select.SelectExpressionItem;
import com.telrito.jsqlparser.statement.select.SelectItem;
import com.telrito.jsqlparser.statement.select.SetOperation;
import com.telrito.jsqlparser.statement.select.SetOperationList;
import com.telrito.jsqlparser.statement.select.UnionOp;
import com.telrito.jsqlparser.statement.select.WithItem;
import com.telrito.model.inf.ManagedData;
import com.telrito.ms.tool.CmnUtil;
import com.project.gui.common.DBDataSourceIntf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.component.CmpGlobalTable;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.SCmpBase;
import modeldef.com.telrito.dfc.mda.UdfMo;

/**
 * 
 * 将View定义转换成SQL
 * 
 */
public class SCmpSqlMaker {
	
	/**
	 * Shared by every scanner this maker creates through newScanner, so all conversions from one
	 * maker use the same visitor instance.
	 */
	SqlVisitor_Uuid2SQL visitor = new SqlVisitor_Uuid2SQL();
	//当前用户名字
	private String user;

	/**
	 * The user is passed to getCustomSelectSql when preview SQL for an external global table is
	 * built.
	 */
	public SCmpSqlMaker setUser(String user) {
		this.user = user;
		return this;
	}

	/**
	 * When true, an internal cell that has a previous table, and is not the selected cell, is read
	 * from that table instead of being rebuilt from its definition.
	 */
	protected boolean _isPreviewMode = false;

	public SCmpSqlMaker setPreviewMode(boolean enable) {
		_isPreviewMode = enable;
		return this;
	}

	public boolean isPreviewMode() {
		return _isPreviewMode;
	}

	/**
	 * Consulted only when an external table's DBParam has no database type and the template must
	 * be derived from the data source's driver class.
	 */
	protected boolean _withQuote = false;

	public SCmpSqlMaker setWithQuote(boolean withQuote) {
		_withQuote = withQuote;
		return this;
	}

	public boolean isWithQuote() {
		return _withQuote;
	}

	/**
	 * Schema prefix for previous-table and batch reads; when empty, the table name is used without
	 * a prefix.
	 */
	protected String _tempTableSchema = "";

	public SCmpSqlMaker setTempTableSchema(String schema) {
		_tempTableSchema = schema;
		return this;
	}

	public String getTempTableSchema() {
		return _tempTableSchema;
	}

	/**
	 * Each call returns a new scanner bound to the given context, so related-table and error state
	 * do not leak between conversions.
	 */
	public SqlScanner newScanner(SqlContext ctx) throws Exception {
		SqlScanner scanner = new SqlScanner(ctx);
		scanner.setVisitor(visitor);
		return scanner;
	}

	/**
	 * Never returns: it always throws a RuntimeException, which aborts the whole conversion at the
	 * first bad fragment. The message has the form text [location] : msg, o, and err is kept as
	 * the cause.
	 */
	public void reportError(String location, Object o, String msg, Throwable err) {
		throw new RuntimeException(
				SrvRes.getString("Failed to convert expression") + " [" + location + "] : " + msg + ", " + o,
				err);
	}


	/**
	 * 返回某个view定义的缺省From text内容
	 */
	@SuppressWarnings("rawtypes")
	public String getDefaultFromText(CStreamData view, SqlContext ctx)
			throws Exception {
		// Runs a full conversion only to collect the tables the scanner reports. FROM and ORDER BY
		// are excluded, and the resulting tree is discarded.
		SqlScanner scn = newScanner(ctx);
		this.convertViewToSql(view, scn, Configuration.Default(), false, true, true, false, true);// 只是为了分析sql语句中的表列表
		FromJoinPair frm = this.getDefaultFrom(scn.getRelatedTables());
		// With no related tables there is no default FROM, so null is returned instead of text.
		if (frm == null)
			return null;
		return scn.deParse(frm);
	}

	public SelectBody convertViewToSql(CStreamData view, SqlContext ctx, Configuration dbConf)
			throws Exception {
		return convertViewToSql(view, newScanner(ctx), dbConf);
	}

	/**
	 * Parses the cell's stored raw SQL as a whole statement and returns its body, or null when
	 * parsing yields no statement.
	 */
	public SelectBody convertBlackSql(CStreamData view, SqlScanner scanner) throws ParseException {
		Select sel=SqlScanner.parseSelectClause(view.getBlackSql().getSql());
		return sel == null ? null : sel.getSelectBody();
	}

	/*
	 * 集合操作
	 */
	public SetOperationList convertSetOpToSql(CStreamData view, SqlScanner scanner) throws Exception {
		CmpSetOperation cmpSetOp = view.getSetOperation();
		SetOperation op = null;
		Object setOp;
		// Only union_all sets the ALL flag. Any type not listed, including a plain union, falls to
		// the default distinct UnionOp.
		switch (cmpSetOp.getOpType()) {
		case union_all:
			setOp = new UnionOp();
			((UnionOp) setOp).setAll(true);
			break;
		case except:
			setOp = new ExceptOp();
			break;
		case intercect:
			setOp = new IntersectOp();
			break;
		case minus:
			setOp = new MinusOp();
			break;
		default:
			//默认使用 UnionOp
			setOp = new UnionOp();
			break;
		}
		// Example with views v1, v2, v3: three bodies from select * from each view, three operator
		// entries trimmed to two, and three false bracket flags. The same operator object fills
		// every position.
		SetOperationList lstRet = new SetOperationList();
		// 构建集合数据
		List<SelectBody> lstSel = new ArrayList<>();
		// 构建集合操作符,根据lstSel自然顺序，从第二个SelectBody开始使用
		List<SetOperation> lstOps = new ArrayList<>();
		List<Boolean> lstBrackets = new ArrayList<>();// 用于构建带括号的SelectBody
		for (String v : cmpSetOp.getLstView()) {
			String sql = "select * from " + v;
			// The parse mode is set before each parse so that parseExpression returns a SelectBody
			// for the generated text.
			scanner.setType(6);
			SelectBody selBody = (SelectBody) scanner.parseExpression(sql);
			lstOps.add((SetOperation) setOp);
			lstBrackets.add(false);
			lstSel.add(selBody);
		}
		// Operators sit between selects, so N selects need N-1 operators. An empty view list makes
		// remove(0) throw IndexOutOfBoundsException.
		lstOps.remove(0);// 去除第一个集合操作符,因为第一个SelectBody不需要构建集合操作符
		lstRet.setBracketsOpsAndSelects(lstBrackets, lstSel, lstOps);
		return lstRet;
	}

	/**
	 * 转换View成SQL语句
	 * 
	 * @param view
	 *            View定义
	 * @param scanner
	 *            SQL分析器
	 * @return select语句
	 */
	public SelectBody convertViewToSql(CStreamData view, SqlScanner scanner, Configuration dbConf)
			throws Exception {
		// Convenience form that emits every clause.
		return convertViewToSql(view, scanner, dbConf, true, true, true, true, true);
	}

	/**
	 * The flags control FROM, WHERE, GROUP BY with HAVING, ORDER BY and LIMIT. Select items and
	 * DISTINCT are always emitted, and a set-operation cell ignores the flags entirely.
	 */
	public SelectBody convertViewToSql(CStreamData view, SqlScanner scanner, Configuration dbConf,
			boolean includeFrom,
			boolean includeWhere, boolean includeGroupby, boolean includeOrder, boolean includeLimit)
			throws Exception {

		// Black-SQL cells hold a complete statement and must go through convertBlackSql instead.
		if (view.isBlackSql()) {
			throw new RuntimeException("Please use convertBlackSql() to convert balck sql : " + view.getName());
		}

		if (view.isSetOperation()) {
			return convertSetOpToSql(view, scanner);
		}

		PlainSelect select = new PlainSelect();
		CmpMeta meta = view.getMeta();
		List<SelectItem<?>> lstSelItems = new ArrayList<SelectItem<?>>();
		// Fetched once and reused so every fragment gets the same UDF translation before parsing.
		List<UdfMo> translateUdfs = SqlCmpPlugin.getPlugin().getTranslateUdfs();
		// 转换选择表达式
		if (meta.getRows() != null)
			for (CmpField col : meta.getRows()) {
				// Used only to label error messages: the view name, a dot, then the column's
				// name-and-label text.
				String location = view.getName() + "." + meta.getNameAndLabel(col, "UNKNOWN");
				String name = meta.getName(col, null);
				if (ToolUtilities.isStringEmpty(name)) {
					reportError(location, col, SrvRes.getString("Column name is empty"), null);
				}
				@SuppressWarnings("unused")
				String label = meta.getLabel(col, null);// .label not used in view
				String exp = meta.getExpression(col, null);

				if (ToolUtilities.isStringEmpty(exp)) {
					reportError(location, col, SrvRes.getString("Column expression is empty"), null);
				}
				Object obj = null;
				try {
					// Results are cleared before each parse so that hasError reflects only this
					// column's expression.
					scanner.clearResult();
					// UDF calls are rewritten before parsing, so the parser sees the translated
					// expression text.
					exp = SqlCmpPlugin.getPlugin().translateExpression(exp, translateUdfs, scanner, dbConf);
					obj = scanner.parseExpression(exp);
				} catch (Exception err) {
					this.reportError(location, col, SrvRes.getString("Failed to convert select item"), err);
				}
				if (scanner.hasError()) {
					this.reportError(location, scanner.getResults(), "", null);
					continue;
				}

				if (obj == null) {
					this.reportError(location, obj, SrvRes.getString("Failed to parse expression") + " : " + exp,
							null);
					continue;
				}
				if (obj != null && obj instanceof SelectExpressionItem) {
					SelectExpressionItem selItem = (SelectExpressionItem) obj;
					// Each item is aliased by the column name, so downstream cells can refer to it
					// by that name.
					selItem.setAlias(new Alias(name, true));// 为每个表达式起别名
					select.addSelectItems(selItem);
				} else {
					reportError(location, obj, SrvRes.getString("Failed to parse expression") + " : " + exp, null);
				}
			}
		SqlDocument doc = view.getSql();

		if (doc.isDistinct()) {
			Distinct d = new Distinct();
			d.setOnSelectItems(lstSelItems);
			select.setDistinct(d);
		}

		// WHERE is parsed before FROM, so the tables it references are available when the default
		// FROM is built from the scanner.
		if (includeWhere) {
			String sWhere = doc.getWhere();
			sWhere = SqlCmpPlugin.getPlugin().translateExpression(sWhere, translateUdfs, scanner, dbConf);
			if (!ToolUtilities.isStringEmpty(sWhere)) {
				String location = view.getName() + ".WHERE";
				Object obj = null;
				try {
					// Mode 3 is also used for HAVING and in convertWhere, and the result is
					// expected to be an Expression.
					scanner.setType(3);
					scanner.clearResult();
					obj = scanner.parseExpression(sWhere);

					if (scanner.hasError()) {
						this.reportError(location, scanner.getResults(), "", null);
					}
				} catch (Exception err) {
					reportError(location, null, SrvRes.getString("WHERE condition has some problem"), err);
				}
				// A parse that yields nothing or a non-Expression value is reported, which throws
				// before the cast below.
				if (obj == null || !(obj instanceof Expression))
					reportError(location, null, SrvRes.getString("WHERE condition is incorrect") + " : " + sWhere,
							null);
				select.setWhere((Expression) obj);
			}
		}

		// An empty FROM text yields a default comma-joined FROM of the scanner's related tables.
		// Otherwise the FROM text is parsed into a FROM item plus joins.
		if (includeFrom) {
			if (ToolUtilities.isStringEmpty(doc.getFrom())) {
				FromJoinPair dftFromJoin = getDefaultFrom(scanner.getRelatedTables());
				if (dftFromJoin != null) {
					select.setFromItem(dftFromJoin.getFrom());
					select.setJoins(dftFromJoin.getJoins());
				}
			} else {
				String location = view.getName() + ".FROM";
				try {
					scanner.setType(2);
					scanner.clearResult();
					// In this mode the scanner returns a FromJoinPair holding the first item and
					// the list of joins.
					FromJoinPair frmJoin = (FromJoinPair) scanner.parseExpression(doc.getFrom());
					if (scanner.hasError()) {
						this.reportError(location, scanner.getResults(), "", null);
					}

					select.setFromItem(frmJoin.getFrom());
					select.setJoins(frmJoin.getJoins());
				} catch (Exception err) {
					reportError(location, null, SrvRes.getString("FROM condition has some problem"), err);
				}
			}
		}

		// HAVING is also gated by includeGroupby, so excluding GROUP BY drops HAVING as well.
		if (includeGroupby) {
			if (!ToolUtilities.isStringEmpty(doc.getGroupBy())) {
				String location = view.getName() + ".GROUP BY";
				try {
					scanner.setType(4);
					scanner.clearResult();
					String sGroupBy = doc.getGroupBy();
					// 转化udf
					sGroupBy = SqlCmpPlugin.getPlugin().translateExpression(sGroupBy, translateUdfs, scanner, dbConf);
					Object objExp = scanner.parseExpression(sGroupBy);
					ExpressionList lstExp = (ExpressionList) objExp;

					if (scanner.hasError()) {
						reportError(location, scanner.getResults(), "", null);
					}
					select.setGroupByColumnReferences(lstExp == null ? null : lstExp.getExpressions());
				} catch (Exception err) {
					reportError(location, null, SrvRes.getString("GROUP BY item has some problem"), err);
				}
			}

			// HAVING is parsed as written, without the UDF translation applied to WHERE and GROUP
			// BY.
			String sHaving = doc.getHaving();
			if (!ToolUtilities.isStringEmpty(sHaving)) {
				String location = view.getName() + ".HAVING";
				Object obj = null;
				try {
					scanner.setType(3);
					scanner.clearResult();
					obj = scanner.parseExpression(sHaving);

					if (scanner.hasError()) {
						this.reportError(location, scanner.getResults(), "", null);
					}
				} catch (Exception err) {
					reportError(location, null, SrvRes.getString("HAVING condition has some problem"), err);
				}
				if (obj == null || !(obj instanceof Expression))
					reportError(location, null, SrvRes.getString("HAVING condition is incorrect") + " : " + sHaving,
							null);
				select.setHaving((Expression) obj);
			}
		}

		// 转换orderby
		if (includeOrder && !ToolUtilities.isStringEmpty(doc.getOrderBy())) {
			String location = view.getName() + ".ORDER BY";

			try {
				scanner.setType(5);
				scanner.clearResult();
				// The parser's list of order-by elements is passed on unchanged.
				List lstExp = (List) scanner.parseExpression(doc.getOrderBy());
				select.setOrderByElements(lstExp);
			} catch (Exception err) {
				reportError(location, null, SrvRes.getString("ORDER BY item has some problem"), err);
			}
		}
		/**
		 * 分页 limit
		 */
		if (includeLimit && !ToolUtilities.isStringEmpty(doc.getLimit())) {
			String location = view.getName() + ".LIMIT";
			try {
				scanner.setType(50);
				scanner.clearResult();
				Object objExp = scanner.parseExpression(doc.getLimit());
				if (scanner.hasError()) {
					this.reportError(location, scanner.getResults(), "", null);
				}
				if (objExp != null && objExp instanceof ExpressionList) {
					ExpressionList lstExp = (ExpressionList) objExp;
					if (lstExp.size() == 1) {
						Limit lm = new Limit();
						lm.setRowCount((Expression) lstExp.getExpressions().get(0));
						select.setLimit(lm);
					}
					if (lstExp.size() >= 2) {
						Limit lm = new Limit();
						// 第一部分放在offset
						lm.setOffset((Expression) lstExp.getExpressions().get(0));
						// 第二部分放在Row_count
						lm.setRowCount((Expression) lstExp.getExpressions().get(1));
						select.setLimit(lm);
					}
				}
			} catch (Exception err) {
				reportError(location, null, SrvRes.getString("GROUP BY item has some problem"), err);
			}
		}

		return select;
	}

	/**
	 * Static helper that returns null for empty text. Unlike reportError, it signals parse errors
	 * with a checked Exception.
	 */
	public static Expression convertWhere(String expWhere, SqlScanner scanner) throws Exception {
		if (ToolUtilities.isStringEmpty(expWhere))
			return null;
		scanner.setType(3);
		scanner.clearResult();
		Expression obj = (Expression) scanner.parseExpression(expWhere);
		if (scanner.hasError()) {
			throw new Exception(SrvRes.getString("Failed to parse where condition") + " : " + scanner.getResults());
		}
		return obj;
	}

	@SuppressWarnings("deprecation")
	public FromJoinPair getDefaultFrom(List<SqlTableInfo> relatedTables) {

		// Null and empty lists both return null.
		int iSize = ToolUtilities.getObjectSize(relatedTables);
		if (iSize <= 0)
			return null;
		FromJoinPair pair = new FromJoinPair();
		if (iSize >= 1) {
			// Each table is referenced by its alias when present, otherwise by its name, matching
			// how the parsed expressions refer to it.
			pair.setFrom(new Table(relatedTables.get(0).getAliasOrName()));
		}
		if (iSize > 1) {
			pair.right = new ArrayList<Join>();
			for (int i = 1; i < relatedTables.size(); i++) {
				SqlTableInfo tblInfo = relatedTables.get(i);
				Join join = new Join();
				join.setSimple(true);
				join.setRightItem(new Table(relatedTables.get(i).getAliasOrName()));
				pair.right.add(join);
			}
		}
		return pair;
	}

	public String convertPsmToSql(ManagedData dfpPsm, ManagedData sqlCmp, String selectCellName, boolean format,
			Configuration dbConf, TRuntimeContext rc) throws Exception {
		// Preview defaults to true, so external global tables may be read through custom preview
		// SQL.
		return convertPsmToSql(dfpPsm, sqlCmp, selectCellName, format, dbConf, rc, true);
	}

	/**
	 * 将DFP模型转换成指定输出单元的SQL语句
	 * 
	 * @param dfpPsm
	 *            目标DFP模型
	 * @param selectCellName
	 *            输出单元名称
	 * @throws Exception
	 */
	public String convertPsmToSql(ManagedData dfpPsm, ManagedData sqlCmp, String selectCellName, boolean format,
			Configuration dbConf, TRuntimeContext rc, boolean preview) throws Exception {

		// A selected internal cell that holds batch SQL is returned as that raw statement, without
		// conversion or formatting.
		List<CStreamData> lstIn = SCmpBase.getInternal(sqlCmp);

		for (CStreamData in : lstIn) {
			boolean isSelectThis = ToolUtilities.isStringEqual(in.getName(), selectCellName);

			if (isSelectThis && in.isBatchSql()) {
				return in.getBatchSql().getSql();// 假如不是输出单元的上端是批量数据则返回创建批量数据的语句
			}
		}

		Select sel = convertPsmToSelect(dfpPsm, sqlCmp, selectCellName, dbConf, rc, preview);
		if (sel == null) {
			return null;
		}
		// A fresh context and scanner are used for deparsing, separate from those used to build
		// the tree.
		SqlContext ctx = SCmpUtil.getSqlContext(dfpPsm, sqlCmp, null, true, rc);
		SqlScanner scanner = this.newScanner(ctx);
		String sql = scanner.deParse(sel, dbConf);
		if (format)
			return SqlCmpPlugin.getPlugin().formatSelectSQL(sql, ctx);
		else
			return sql;
	}

	/**
	 * Builds the statement for the selected cell in three passes: internal cells, the matching
	 * output cell, then external global tables on the dependency path. Every body is stored in
	 * mapSqlBody by cell name or alias for makeSelect. Returns null when no internal, output or
	 * external cell matches selectCellName.
	 */
	public Select convertPsmToSelect(ManagedData dfpPsm, ManagedData sqlCmp, String selectCellName, Configuration dbConf,
			TRuntimeContext rc, boolean preview) throws Exception {

		CStreamMap viewMap = SCmpBase.getViewMap(sqlCmp);
		Map<String, CStreamData> mapExt = SCmpUtil.getExternalStreamEx(dfpPsm, sqlCmp);
		List<CStreamData> lstOut = SCmpBase.getOutput(sqlCmp);
		List<CStreamData> lstIn = SCmpBase.getInternal(sqlCmp);
		SqlContext ctx = SCmpUtil.getSqlContext(dfpPsm, sqlCmp, null, true, rc);
		// 得到要执行的单元
		CStreamData selectCell = null;

		Map<String, String> mapExtAlias = viewMap.getAliasMap();

		// 构建SQL语句主干
		Map<String, SelectBody> mapSqlBody = new HashMap<>();

		RelationMap dependMap = new RelationMap();

		// Before each internal cell is converted, the context's main table is switched to the
		// table entry carrying that cell's name.
		for (CStreamData in : lstIn) {
			// 设置mainTable
			for (SqlTableInfo tbInfo : ctx.getTables()) {
				if (CmnUtil.isStringEqual(tbInfo.getCellName(), in.getName())) {
					ctx.setMainTable(tbInfo);
					break;
				}
			}

			boolean isSelectThis = ToolUtilities.isStringEqual(in.getName(), selectCellName);
			if (isSelectThis)
				selectCell = in;
			// Example: with schema tmp and previous table T1 the body is select * from tmp.T1, and
			// with an empty schema it is select * from T1.
			if (in.isPrevTable() && isPreviewMode() && !isSelectThis) {
				String sql = "select * from " + this.getTempTableSchema() + "." + in.getPrevTable();
				if (ToolUtilities.isStringEmpty(this.getTempTableSchema())) {
					sql = "select * from " + in.getPrevTable();
				}

				SelectBody selBody = (SelectBody) SqlScanner.parseExpression(sql, 6);
				mapSqlBody.put(in.getName(), selBody);
			} else {
				// Batch cells are always read from their previous table, whether or not preview
				// mode is on.
				if (in.isBatchSql()) {
					String sql = "select * from " + this.getTempTableSchema() + "." + in.getPrevTable();
					if (ToolUtilities.isStringEmpty(this.getTempTableSchema())) {
						sql = "select * from " + in.getPrevTable();
					}

					SelectBody selBody = (SelectBody) SqlScanner.parseExpression(sql, 6);
					mapSqlBody.put(in.getName(), selBody);
				} else if (in.isReferOutput()) {
					String referOutput = in.getReferOutput();
					CStreamData referOut = null;
					for (CStreamData out : lstOut) {
						if (ToolUtilities.isStringEqual(out.getName(), referOutput)) {
							referOut = out;
							break;
						}
					}
					if (referOut == null)
						continue;
					CmpGlobalTable gTable = referOut.getGlobalTable();
					DBParam dbParam = CmpUtil.createGlobalTableParam(referOutput, gTable, rc);
					String sql = "select * from " + dbParam.getTableNameWithSchemal();
					// Every @ is stripped from the qualified name before parsing.
					if (sql.contains("@")) {
						sql = sql.replaceAll("@", "");
					}
					SelectBody selBody = (SelectBody) SqlScanner.parseExpression(sql,
							6);
					mapSqlBody.put(in.getName(), selBody);
				} else {
					// Only cells converted here, and the selected output, add table-to-cell
					// relations to dependMap. Previous-table, batch and refer-output cells add
					// none.
					SelectBody selBody = convertView2SelectBody(in, dbConf, ctx, dependMap);
					mapSqlBody.put(in.getName(), selBody);
				}
			}
		}

		// Only the output whose name matches is converted, and it overrides any internal cell of
		// the same name as the selected cell.
		for (CStreamData out : lstOut) {
			if (ToolUtilities.isStringEqual(out.getName(), selectCellName)) {
				// 设置mainTable
				for (SqlTableInfo tbInfo : ctx.getTables()) {
					if (CmnUtil.isStringEqual(tbInfo.getCellName(), out.getName())) {
						ctx.setMainTable(tbInfo);
						break;
					}
				}
				selectCell = out;
				SelectBody selBody = convertView2SelectBody(out, dbConf, ctx, dependMap);
				mapSqlBody.put(out.getName(), selBody);
			}
		}

		// 先分析依赖关系再执行表名替换
		NodePath<String> nodePath = dependMap.getSourcePath(selectCellName);

		// 在所有输出外联单元中查找所需要的单元
		// 做表名替换，即将外联单元替换为真实的表名

		for (Map.Entry<String, CStreamData> ent : mapExt.entrySet()) {
			String cellName = ent.getKey();
			CStreamData extView = ent.getValue();
			// Only global-table external cells are turned into bodies. Other external cells are
			// left for the dependency walk to skip.
			if (!extView.isGlobalTable()) {
				continue;
			}
			if (ToolUtilities.isStringEqual(cellName, selectCellName))
				selectCell = extView;
			// The alias is looked up by the full external cell name. The body is stored under the
			// alias because dependency relations use alias-or-name.
			String alias = mapExtAlias.get(cellName);
			if (ToolUtilities.isStringEmpty(alias))
				throw new Exception("Need alias for external table : " + cellName);

			// External tables that are not on the selected cell's source path are not
			// materialized.
			if (!nodePath.contains(alias)) {
				continue;
			}

			CmpGlobalTable gTable = extView.getGlobalTable();
			DBParam dbParam = CmpUtil.createGlobalTableParam(cellName, gTable, rc);
			SQLTemplates sqlTemplate = null;
			// 下面获取分页sql语句
			if (dbParam.getDbType() == null) {
				DBDataSourceIntf ds = CmpUtil.getEnvDs(gTable.getEnv(), gTable.getDs());
				if (ds != null) {
					sqlTemplate = SqlConfigFactory.getSqlConfigByDriver(ds.getDriverClass(), isWithQuote())
							.getTemplates();
				} else {
					sqlTemplate = SQLTemplates.DEFAULT;
				}
			} else {
				sqlTemplate = dbParam.getSQLTemplates();
			}
			String sql = null;
			if (preview) {
				// Example: cell name g1.tbl gives g1. A name without a dot makes lastIndexOf
				// return -1 and substring throw.
				String extGuid = cellName.substring(0, cellName.lastIndexOf("."));
				final List<CmpField> fields = gTable.getMeta();
				final List<String> columns = new ArrayList<String>();
				for (CmpField field : fields) {
					// Each field's string at index 1, with an empty default, is added to the
					// column list passed to the custom select.
					columns.add(field.getString(1, ""));
				}
				String guid = PIMBase.getGUID(dfpPsm);
				sql = SqlCmpPlugin.getPlugin().getCustomSelectSql(user, guid, extGuid, columns, sqlTemplate);
			}
			// When not previewing, or when the plugin returns null, the table is read whole.
			if (sql == null)
				sql = "select * from " + dbParam.getTableNameWithSchemal();
			if (sql.contains("@")) {
				sql = sql.replaceAll("@", "");
			}
			SelectBody selBody = (SelectBody) SqlScanner.parseExpression(sql,
					6);
			mapSqlBody.put(alias, selBody);
		}

		if (selectCell == null)
			return null;
		return makeSelect(selectCell, mapSqlBody, dependMap);
	}

	/**
	 * 将单元转换成SelectBody，并把其引用的表加入依赖关系
	 */
	public SelectBody convertView2SelectBody(CStreamData in, Configuration dbConf, SqlContext ctx,
			RelationMap dependMap) throws Exception {
		SelectBody selectReturn = null;
		if (in.isBlackSql()) {
			SqlScanner scn = SqlScanner.newScanner_BlackSql(ctx);
			SCmpSqlMaker maker = new SCmpSqlMaker();
			SelectBody selBody = maker.convertBlackSql(in, scn);
			selectReturn = selBody;
			// handleSyntax walks the parsed black SQL so that the scanner records the tables it
			// references.
			scn.handleSyntax(selBody);
			List<SqlTableInfo> relTables = scn.getRelatedTables();
			// 有些表没有输入输出连线,也没有前缀，但是需要加到依赖中
			if (relTables != null) {
				for (SqlTableInfo tbl : relTables) {
					dependMap.addRelation(tbl.getAliasOrName(), in.getName());
				}
			}
		} else {
			SqlScanner scanner = this.newScanner(ctx);
			SCmpSqlMaker maker = new SCmpSqlMaker();
			selectReturn = maker.convertViewToSql(in, scanner, dbConf);
			// 构建依赖关系
			List<SqlTableInfo> relTables = scanner.getRelatedTables();
			// 有些表没有输入输出连线,也没有前缀，但是需要加到依赖中
			if (relTables != null) {
				for (SqlTableInfo tbl : relTables) {
					dependMap.addRelation(tbl.getAliasOrName(), in.getName());
				}
			}
		}
		return selectReturn;
	}

	/**
	 * 查找 out 所依赖的单元，构建 with 子句
	 */
	public static Select makeSelect(CStreamData out, Map<String, SelectBody> mapSqlBody, RelationMap dependMap)
			throws Exception {
		Select mainSelect = new Select();
		SelectBody mainOutSelect = mapSqlBody.get(out.getName());
		if (mainOutSelect == null)
			throw new Exception("Can not find view definition : " + out.getName());
		mainSelect.setSelectBody(mainOutSelect);
		NodePath<String> depPath = dependMap.getSourcePath(out.getName());

		List<WithItem> lstWiths = new ArrayList<WithItem>();
		// 遍历依赖层级
		for (String v : depPath) {
			// Iteration stops at the output itself, so path entries after it are never added.
			if (ToolUtilities.isStringEqual(v, out.getName())) {
				// 顶层，主输出
				break;
			} else {
				SelectBody selBody = mapSqlBody.get(v);
				if (selBody == null) {
					// 这种情况出现在with语句不在dfp模型的输入中,即约束外的自定义表（无输入连线，但存在自定义输入as）
					// indb.GROUP.TEST_TABLE_2_TITLE as j
					continue;
				}
				WithItem withItem = new WithItem();
				withItem.setSelectBody(selBody);
				withItem.setName(v);
				lstWiths.add(withItem);
			}
		}

		mainSelect.setWithItemsList(lstWiths);
		return mainSelect;
	}

	public String convertPsmToWithSql(ManagedData dfpPsm, ManagedData sqlCmp, String selectCellName, boolean format,
			Configuration dbConf, TRuntimeContext rc) throws Exception {
		return convertPsmToWithSql(dfpPsm, sqlCmp, selectCellName, format, dbConf, rc, true);
	}

	/**
	 * Only square brackets are escaped. Example: [lv_table] becomes \[lv_table\] so that it
	 * matches literally in a regex.
	 */
	public String escapeString2Regex(String str) {
		//这些字符串中有可能包含中括号，需要考虑将其转换为正则表达式中可识别的字符串
		if (str.contains("[")) {
			str = str.replaceAll("\\[", "\\\\[");
		}
		if (str.contains("]")) {
			str = str.replaceAll("\\]", "\\\\]");
		}
		return str;
	}

	public String convertPsmToWithSql(ManagedData dfpPsm, ManagedData sqlCmp, String selectCellName, boolean format,
			Configuration dbConf, TRuntimeContext rc, boolean preview) throws Exception {
		// The placeholder is quoted by the dialect's templates, so the regex below must match the
		// same quote characters.
		String lv_table = dbConf.getTemplates().quoteIdentifier("lv_table");
		String sampleSql = "select * from " + lv_table;
		// The (?im) flags make the match case-insensitive and multiline, because the deparsed text
		// may differ in case or line layout from sampleSql.
		String sampleSqlRegex = "(?im)select\\s+\\*\\s+from\\s+" + escapeString2Regex(lv_table);
		Select sel = convertPsmToWithSelect(dfpPsm, sqlCmp, selectCellName, sampleSql, dbConf, rc, preview);
		if (sel == null) {
			return null;
		}
		SqlContext ctx = SCmpUtil.getSqlContext(dfpPsm, sqlCmp, null, true, rc);
		SqlScanner scanner = this.newScanner(ctx);
		String sql = scanner.deParse(sel, dbConf);
		// Removing the placeholder main query leaves only the WITH part. Example: WITH a AS (...)
		// SELECT * FROM lv_table becomes WITH a AS (...) followed by a trailing space.
		sql = sql.replaceAll(sampleSqlRegex, "");
		if (format)
			return SqlCmpPlugin.getPlugin().formatSelectSQL(sql, ctx);
		else
			return sql;
	}

	/**
	 * Same passes as convertPsmToSelect, except that the context's main table is not switched per
	 * cell and the result comes from makeWithSelect.
	 */
	public Select convertPsmToWithSelect(ManagedData dfpPsm, ManagedData sqlCmp, String selectCellName, String sampleSql,
			Configuration dbConf, TRuntimeContext rc, boolean preview) throws Exception {

		CStreamMap viewMap = SCmpBase.getViewMap(sqlCmp);
		Map<String, CStreamData> mapExt = SCmpUtil.getExternalStreamEx(dfpPsm, sqlCmp);
		List<CStreamData> lstOut = SCmpBase.getOutput(sqlCmp);
		List<CStreamData> lstIn = SCmpBase.getInternal(sqlCmp);
		SqlContext ctx = SCmpUtil.getSqlContext(dfpPsm, sqlCmp, null, true, rc);
		// 得到要执行的单元
		CStreamData selectCell = null;

		Map<String, String> mapExtAlias = viewMap.getAliasMap();

		// 构建SQL语句主干
		Map<String, SelectBody> mapSqlBody = new HashMap<String, SelectBody>();

		RelationMap dependMap = new RelationMap();

		for (CStreamData in : lstIn) {

			boolean isSelectThis = ToolUtilities.isStringEqual(in.getName(), selectCellName);
			if (isSelectThis)
				selectCell = in;
			if (in.isPrevTable() && isPreviewMode() && !isSelectThis) {
				String sql = "select * from " + this.getTempTableSchema() + "." + in.getPrevTable();
				if (ToolUtilities.isStringEmpty(this.getTempTableSchema())) {
					sql = "select * from " + in.getPrevTable();
				}

				SelectBody selBody = (SelectBody) SqlScanner.parseExpression(sql, 6);
				mapSqlBody.put(in.getName(), selBody);
			} else if (in.isBatchSql()) {
				String sql = "select * from " + this.getTempTableSchema() + "." + in.getPrevTable();
				if (ToolUtilities.isStringEmpty(this.getTempTableSchema())) {
					sql = "select * from " + in.getPrevTable();
				}

				SelectBody selBody = (SelectBody) SqlScanner.parseExpression(sql, 6);
				mapSqlBody.put(in.getName(), selBody);
			} else if (in.isReferOutput()) {

				String referOutput = in.getReferOutput();
				CStreamData referOut = null;
				for (CStreamData out : lstOut) {
					if (ToolUtilities.isStringEqual(out.getName(), referOutput)) {
						referOut = out;
						break;
					}
				}
				if (referOut == null)
					continue;
				CmpGlobalTable gTable = referOut.getGlobalTable();
				DBParam dbParam = CmpUtil.createGlobalTableParam(referOutput, gTable, rc);
				String sql = "select * from " + dbParam.getTableNameWithSchemal();
				if (sql.contains("@")) {
					sql = sql.replaceAll("@", "");
				}
				SelectBody selBody = (SelectBody) SqlScanner.parseExpression(sql, 6);
				mapSqlBody.put(in.getName(), selBody);
			} else {
				SelectBody selBody = convertView2SelectBody(in, dbConf, ctx, dependMap);
				mapSqlBody.put(in.getName(), selBody);
			}
		}

		// As in convertPsmToSelect, only the matching output is converted.
		for (CStreamData out : lstOut) {

			if (ToolUtilities.isStringEqual(out.getName(), selectCellName)) {
				selectCell = out;
				SelectBody selBody = convertView2SelectBody(out, dbConf, ctx, dependMap);
				mapSqlBody.put(out.getName(), selBody);
			}
		}

		// 先分析依赖关系再执行表名替换
		NodePath<String> nodePath = dependMap.getSourcePath(selectCellName);

		// 在所有输出外联单元中查找所需要的单元
		// 做表名替换，即将外联单元替换为真实的表名

		for (Map.Entry<String, CStreamData> ent : mapExt.entrySet()) {
			String cellName = ent.getKey();
			CStreamData extView = ent.getValue();
			if (!extView.isGlobalTable()) {
				continue;
			}
			if (ToolUtilities.isStringEqual(cellName, selectCellName))
				selectCell = extView;
			String alias = mapExtAlias.get(cellName);
			if (ToolUtilities.isStringEmpty(alias))
				throw new Exception("Need alias for external table : " + cellName);

			if (!nodePath.contains(alias)) {
				continue;
			}
			CmpGlobalTable gTable = extView.getGlobalTable();
			DBParam dbParam = CmpUtil.createGlobalTableParam(cellName, gTable, rc);
			SQLTemplates sqlTemplate = null;
			// 下面获取分页sql语句
			if (dbParam.getDbType() == null) {
				DBDataSourceIntf ds = CmpUtil.getEnvDs(gTable.getEnv(), gTable.getDs());
				if (ds != null) {
					sqlTemplate = SqlConfigFactory.getSqlConfigByDriver(ds.getDriverClass(), isWithQuote())
							.getTemplates();
				} else {
					sqlTemplate = SQLTemplates.DEFAULT;
				}
			} else {
				sqlTemplate = dbParam.getSQLTemplates();
			}
			String sql = null;
			if (preview) {
				String extGuid = cellName.substring(0, cellName.lastIndexOf("."));
				final List<CmpField> fields = gTable.getMeta();
				final List<String> columns = new ArrayList<String>();
				for (CmpField field : fields) {
					columns.add(field.getString(1, ""));
				}
				String guid = PIMBase.getGUID(dfpPsm);
				sql = SqlCmpPlugin.getPlugin().getCustomSelectSql(user, guid, extGuid, columns, sqlTemplate);
			}
			if (sql == null)
				sql = "select * from " + dbParam.getTableNameWithSchemal();
			if (sql.contains("@")) {
				sql = sql.replaceAll("@", "");
			}
			// Stored under the alias so that the dependency path names match the map keys in
			// makeWithSelect.
			SelectBody selBody = (SelectBody) SqlScanner.parseExpression(sql,
					6);
			mapSqlBody.put(alias, selBody);
		}

		if (selectCell == null)
			return null;
		return makeWithSelect(sampleSql, selectCell, mapSqlBody, dependMap);
	}

	/**
	 * 类似 makeSelect，但主查询使用 sampleSql，且所有依赖单元都作为 with 项
	 */
	public static Select makeWithSelect(String sampleSql, CStreamData out, Map<String, SelectBody> mapSqlBody,
			RelationMap dependMap) throws Exception {
		Select mainSelect = new Select();
		SelectBody mainOutSelect = (SelectBody) SqlScanner.parseExpression(sampleSql, 6);
		mainSelect.setSelectBody(mainOutSelect);
		NodePath<String> depPath = dependMap.getSourcePath(out.getName());

		List<WithItem> lstWiths = new ArrayList<WithItem>();
		// 遍历依赖层级
		for (String v : depPath) {
			SelectBody selBody = mapSqlBody.get(v);
			if (selBody == null) {
				// 这种情况出现在with语句不在dfp模型的输入中,即约束外的自定义表（无输入连线，但存在自定义输入as）
				// indb.GROUP.TEST_TABLE_2_TITLE as j
				continue;
			}
			WithItem withItem = new WithItem();
			withItem.setSelectBody(selBody);
			withItem.setName(v);
			lstWiths.add(withItem);
		}

		mainSelect.setWithItemsList(lstWiths);
		return mainSelect;
	}

	/**
	 * 将SQL分析结构转换成SQL语句
	 * 
	 * @param sqlStatement
	 *            select语句
	 * @return SQL全文
	 */
	public String deParseSql(ManagedData dfpPsm, ManagedData sqlCmp, Object sqlStatement,
			Configuration sqlConf, TRuntimeContext rc) throws Exception {
		SqlContext ctx = SCmpUtil.getSqlContext(dfpPsm, sqlCmp, null, true, rc);
		SqlScanner scanner = this.newScanner(ctx);
		String sql = scanner.deParse(sqlStatement, sqlConf);
		return SqlCmpPlugin.getPlugin().formatSelectSQL(sql, ctx);
	}

	/**
	 * Produces one Column per metadata row in row order, for use as an insert column list. An
	 * empty name throws a checked Exception that names the field.
	 */
	public static List<Column> prepareInsertColumns(CStreamData dstTable) throws Exception {
		List<Column> lstCols = new ArrayList<Column>();
		CmpMeta meta = dstTable.getMeta();
		for (CmpField f : meta.getRows()) {
			String fName = meta.getName(f, null);
			if (ToolUtilities.isStringEmpty(fName)) {
				throw new Exception(
						SrvRes.getString("Column name should not be empty") + " : "
								+ meta.getNameAndLabel(f, null));
			}
			lstCols.add(new Column(fName));
		}
		return lstCols;
	}

}
