/*
 * Parses a SQL fragment with CCJSqlParser, using the grammar entry point picked by the scanner's
 * type, then walks the tree through handleSyntax. That walk records every node in lstAllNode and
 * passes tables, columns and variables to a swappable SqlVisitor, while problems are gathered as
 * SqlParseResult entries. Once sorted by source range, the recorded nodes answer position queries
 * for completion (searchField, searchTableFunc) and hover lookups (getSyntaxObjectAtPos).
 * Deparsing goes through a deparser the visitor builds, and the visitor also finishes the SQL
 * text; the static factories pair a scanner with a visitor subclass. Call parseExpression or
 * handleExpression before any position query, and call clearAll before reusing a scanner on new
 * text.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.telrito.client.util.sortMap.SortMap;
import com.telrito.client.util.sortMap.SortPair;
import com.telrito.common.util.IntRange;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.mda.SingleEnumWrapper;
import com.telrito.dsl.sql.Configuration;
import com.telrito.jsqlparser.SqlVisitException;
import com.telrito.jsqlparser.expression.Alias;
import com.telrito.jsqlparser.expression.AnalyticExpression;
import com.telrito.jsqlparser.expression.BinaryExpression;
import com.telrito.jsqlparser.expression.CaseExpression;
import com.telrito.jsqlparser.expression.ConstantExpressionImpl;
import com.telrito.jsqlparser.expression.Expression;
import com.telrito.jsqlparser.expression.Function;
import com.telrito.jsqlparser.expression.JsonExpression;
import com.telrito.jsqlparser.expression.KeepExpression;
import com.telrito.jsqlparser.expression.OperatorExpress;
import com.telrito.jsqlparser.expression.Parenthesis;
import com.telrito.jsqlparser.expression.RowConstructor;
import com.telrito.jsqlparser.expression.SQLGroupConcat;
import com.telrito.jsqlparser.expression.UserVariable;
import com.telrito.jsqlparser.expression.ValueListExpression;
import com.telrito.jsqlparser.expression.operators.relational.ExpressionList;
import com.telrito.jsqlparser.expression.operators.relational.MultiExpressionList;
import com.telrito.jsqlparser.parser.ASTNodeAccess;
import com.telrito.jsqlparser.parser.CCJSqlParser;
import com.telrito.jsqlparser.parser.ParseException;
import com.telrito.jsqlparser.parser.SimpleNode;
import com.telrito.jsqlparser.parser.StringProvider;
import com.telrito.jsqlparser.parser.Token;
import com.telrito.jsqlparser.parser.TokenMgrException;
import com.telrito.jsqlparser.schema.Column;
import com.telrito.jsqlparser.schema.Table;
import com.telrito.jsqlparser.statement.Statement;
import com.telrito.jsqlparser.statement.select.AllColumns;
import com.telrito.jsqlparser.statement.select.AllTableColumns;
import com.telrito.jsqlparser.statement.select.FromItem;
import com.telrito.jsqlparser.statement.select.Join;
import com.telrito.jsqlparser.statement.select.LateralSubSelect;
import com.telrito.jsqlparser.statement.select.Limit;
import com.telrito.jsqlparser.statement.select.OrderByElement;
import com.telrito.jsqlparser.statement.select.ParenthesisFromItem;
import com.telrito.jsqlparser.statement.select.PlainSelect;
import com.telrito.jsqlparser.statement.select.Select;
import com.telrito.jsqlparser.statement.select.SelectBody;
import com.telrito.jsqlparser.statement.select.SelectExpressionItem;
import com.telrito.jsqlparser.statement.select.SelectItem;
import com.telrito.jsqlparser.statement.select.SetOperationList;
import com.telrito.jsqlparser.statement.select.SubJoin;
import com.telrito.jsqlparser.statement.select.SubSelect;
import com.telrito.jsqlparser.statement.select.TableFunction;
import com.telrito.jsqlparser.statement.select.ValuesList;
import com.telrito.jsqlparser.statement.select.WithItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.text.BadLocationException;

public class SqlScanner {
	/**
	 * These constants pick the parser entry point in the static parseExpression(CCJSqlParser,
	 * int). TYPE_EXPRESSION_LIST and TYPE_GROUP_BY both map to SimpleExpressionList.
	 */
	public static final int TYPE_STATEMENT = 0;
	public static final int TYPE_SELECT_EXP = 1;
	public static final int TYPE_FROM_JOIN = 2;
	public static final int TYPE_EXPRESSION = 3;
	public static final int TYPE_GROUP_BY = 4;
	public static final int TYPE_ORDER_BY = 5;
	public static final int TYPE_SELECT_BODY = 6;
	public static final int TYPE_SELECT = 7;
	public static final int TYPE_LIMIT = 8;
	public static final int TYPE_EXPRESSION_LIST = 50;

	public static final String REV_KEY_WORD = "\"";

	/**
	 * Holds the tables, functions and variables. It stays null with the no-argument constructor
	 * until setContext is called, and searchTableFunc and the Function case of
	 * getSyntaxObjectAtPos dereference it without a null check.
	 */
	SqlContext context;

	/**
	 * Grammar used by the instance parseExpression; it defaults to a single select-list item.
	 */
	int type = TYPE_SELECT_EXP;

	/**
	 * Results pile up across successive parses and are only emptied by clearResult or clearAll.
	 */
	List<SqlParseResult> lstResult = new ArrayList<>();

	/**
	 * Keyed by alias-or-name, so a second table with the same alias replaces the first entry.
	 */
	Map<String, SqlTableInfo> mapRelateTable = new HashMap<>();

	/**
	 * The default is the base SqlVisitor; the factory methods below swap in a subclass.
	 */
	SqlVisitor visitor = new SqlVisitor();

	public SqlScanner() {
		super();
	}

	/**
	 * Keeps the default base visitor.
	 */
	public SqlScanner(SqlContext ctx) {
		setContext(ctx);
	}

	public SqlScanner(SqlContext ctx, SqlVisitor visitor) {
		setContext(ctx);
		setVisitor(visitor);
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public List<SqlParseResult> getResults() {
		return lstResult;
	}

	/**
	 * Returns true as soon as any recorded result is flagged as an error.
	 */
	public boolean hasError() {
		if (lstResult == null) {
			return false;
		}
		for (SqlParseResult rs : lstResult) {
			if (rs.isError()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Wraps only the message of the first error in a new Exception, so its stack trace points here
	 * and not at the parse.
	 */
	public Throwable getFirstError() {
		if (lstResult == null) {
			return null;
		}
		for (SqlParseResult rs : lstResult) {
			if (rs.isError()) {
				return new Exception(rs.getMsg());
			}
		}
		return null;
	}

	/**
	 * Does nothing when no error result has been recorded.
	 */
	public void tryThrowError() throws Exception {
		if (hasError()) {
			ToolUtilities.throwException(getFirstError());
		}
	}

	/**
	 * Also empties the node list and related tables, which position lookups and searchSyntaxByPos
	 * depend on, so stale nodes from an earlier text can't match new offsets.
	 */
	public void clearAll() {
		clearResult();
		lstAllNode.clear();
		mapRelateTable.clear();
	}

	/**
	 * Keeps the recorded nodes and related tables, so position lookups still work on the last
	 * parse.
	 */
	public void clearResult() {
		lstResult.clear();
	}

	/**
	 * The copy shares the same context and visitor objects and the same type, but starts with
	 * empty results, nodes and related tables.
	 */
	@Override
	public SqlScanner clone() {
		SqlScanner o = new SqlScanner(getContext(), getVisitor());
		o.setType(getType());
		return o;
	}

	public void addResult(SqlParseResult rs) {
		lstResult.add(rs);
	}

	public void addRelatedTables(SqlTableInfo tblInfo) {
		mapRelateTable.put(tblInfo.getAliasOrName(), tblInfo);
	}

	public List<SqlTableInfo> getRelatedTables() {
		return new ArrayList<>(mapRelateTable.values());
	}

	/**
	 * Records error code 3 covering the text from the first unconsumed token to endPos.
	 * parseExpression passes the full text length, so the whole unparsed tail is marked. A null
	 * token, which means nothing was left over, records nothing.
	 */
	public void addResult_UncompletedParse(Token nextToken, int endPos) {
		if (nextToken == null) {
			return;
		}
		SqlParseResult rs = SqlParseResult.newError(3);
		rs.setMsg(SrvRes.getString("Parse uncompleted") + " : " + convertString(nextToken));
		rs.setToken(nextToken);
		rs.setStartPos(nextToken.absoluteBegin);
		rs.setEndPos(endPos);
		lstResult.add(rs);
	}

	/**
	 * Error code 2. After setToken, the start is recomputed as the result's end position minus the
	 * column-name length, which narrows the span to the trailing name. For example, an end of 10
	 * and the name abc give a start of 7.
	 */
	public void addResult_UnknownColumn(Column col) {
		if (col == null) {
			return;
		}
		SqlParseResult rs = SqlParseResult.newError(2);
		rs.setMsg(SrvRes.getString("Unrecognized column name") + " : " + convertString(col));
		rs.setToken(col);
		if (!ToolUtilities.isStringEmpty(col.getColumnName())) {
			rs.setStartPos(rs.getEndPos() - col.getColumnName().length());
		}
		lstResult.add(rs);
	}

	/**
	 * Error code 4. It narrows the span the same way as an unknown column, but the message carries
	 * the operator text instead of the column.
	 */
	public void addResult_UnknownVarOperator(Column col, String opText) {
		if (col == null) {
			return;
		}
		SqlParseResult rs = SqlParseResult.newError(4);
		rs.setMsg(SrvRes.getString("Illegal variable operator") + " : " + opText);
		rs.setToken(col);
		if (!ToolUtilities.isStringEmpty(col.getColumnName())) {
			rs.setStartPos(rs.getEndPos() - col.getColumnName().length());
		}
		lstResult.add(rs);
	}

	/**
	 * String concatenation turns null into "null", and any exception from toString gives an empty
	 * string, so building an error message can't throw.
	 */
	public String convertString(Object o) {
		try {
			return o + "";
		} catch (Throwable err) {
			return "";
		}
	}

	/**
	 * Error code 1. The end is recomputed as the start plus the table-name length, so only the
	 * qualifier is marked. For example, a start of 0 with table t1 gives an end of 2.
	 */
	public void addResult_UnknownTable(Column col) {
		if (col == null) {
			return;
		}
		SqlParseResult rs = SqlParseResult.newError(1);
		rs.setMsg(SrvRes.getString("Unrecognized table name") + " : " + convertString(col));
		rs.setToken(col);
		if (col.getTable() != null && !ToolUtilities.isStringEmpty(col.getTable().getName())) {
			rs.setEndPos(rs.getStartPos() + col.getTable().getName().length());
		}
		lstResult.add(rs);
	}

	/**
	 * Same narrowing as the Column overload, using the table's own name.
	 */
	public void addResult_UnknownTable(Table tbl) {
		if (tbl == null) {
			return;
		}
		SqlParseResult rs = SqlParseResult.newError(1);
		rs.setMsg(SrvRes.getString("Unrecognized table name") + " : " + convertString(tbl));
		rs.setToken(tbl);
		if (tbl != null && !ToolUtilities.isStringEmpty(tbl.getName())) {
			rs.setEndPos(rs.getStartPos() + tbl.getName().length());
		}
		lstResult.add(rs);
	}

	public SqlContext getContext() {
		return context;
	}

	public void setContext(SqlContext ctx) {
		this.context = ctx;
	}

	public SqlVisitor getVisitor() {
		return visitor;
	}

	public void setVisitor(SqlVisitor visitor) {
		this.visitor = visitor;
	}

	/**
	 * Passes this scanner to the visitor; handleSyntax ignores the returned table info.
	 */
	public SqlTableInfo handleTable(Table tbl) throws SqlConvertException {
		return getVisitor().handleTable(this, tbl);
	}

	public void handleColumn(Column col) throws SqlConvertException {
		getVisitor().handleColumn(this, col);
	}

	/**
	 * Unlike tables and columns, the visitor receives only the variable and not this scanner.
	 */
	public void handleVar(UserVariable var) throws SqlConvertException {
		getVisitor().handleVar(var);
	}

	/**
	 * Recurses into every operand of the operator expression.
	 */
	public void handleOpExpression(OperatorExpress bExp) throws SqlConvertException {
		List<Expression> lstExp = bExp.getExpressionList();
		if (lstExp != null) {
			for (Expression subExp : lstExp) {
				handleSyntax(subExp);
			}
		}
	}

	/**
	 * Empty input and unparseable input are both returned unchanged. When the parse result is a
	 * Collection, each element is deparsed separately and the pieces are joined with commas and no
	 * spaces.
	 */
	public String handleExpression(String expr) throws Exception {
		if (ToolUtilities.isStringEmpty(expr)) {
			return expr;
		}
		Object expObj = parseExpression(expr);
		if (expObj == null) {
			return expr;
		}
		String sql = "";
		if (expObj instanceof Collection) {
			for (Object o : (Collection) expObj) {
				String split = ",";
				if (!sql.equals("")) {
					sql += split;
				}
				sql += deParse(o);
			}
		} else {
			sql = deParse(expObj);
		}
		return sql;
	}

	/**
	 * Last object parsed successfully; while it is null, searchTableFunc returns only the
	 * context-level suggestions.
	 */
	Object result = null;

	/**
	 * Parses with the instance type, walks the tree and sorts the nodes. Leftover input is
	 * recorded as an uncompleted parse, but the partial object is still walked, kept and returned.
	 * A ParseException records an error and returns null, and any other failure is wrapped in a
	 * SqlConvertException.
	 */
	public Object parseExpression(String expr) throws TokenMgrException, ParseException, SqlConvertException {
		if (ToolUtilities.isStringEmpty(expr)) {
			return null;
		}
		CCJSqlParser parser = new CCJSqlParser(expr);
		try {
			Object expObj = parseExpression(parser, getType());
			Token nextTk = parser.getNextToken();
			// Kind 0 is the end-of-input token in JavaCC-generated parsers, so any other kind
			// means text remains after the parsed fragment.
			if (nextTk.kind != 0) {
				addResult_UncompletedParse(nextTk, expr.length());
			}
			// Walking must come before sortAllNode because the walk is what fills lstAllNode.
			handleSyntax(expObj);
			result = expObj;
			sortAllNode();
			return expObj;
		} catch (ParseException parseErr) {
			// currentToken is the last token consumed, so its next token is the one the parser
			// could not accept.
			if (parseErr.currentToken != null) {
				Token nextT = parseErr.currentToken.next;
				addResult_UncompletedParse(nextT, expr.length());
			}
		} catch (Exception ex) {
			throw new SqlConvertException("Failed to parse expression", ex);
		}
		return null;
	}

	public void sortAllNode() {
		// enclosed nodes sort before the nodes that contain them
		Collections.sort(lstAllNode, new Comparator<ASTNodeAccess>() {
			@Override
			public int compare(ASTNodeAccess o1, ASTNodeAccess o2) {
				// Nulls at each level (the wrapper, its AST node, or its range) fall back to
				// ToolUtilities.compareObject, so incomplete nodes still get an order.
				if (o1 == null || o2 == null) {
					return ToolUtilities.compareObject(o1, o2);
				}
				if (o1.getASTNode() == null || o2.getASTNode() == null) {
					return ToolUtilities.compareObject(o1.getASTNode(), o2.getASTNode());
				}
				SimpleNode node1 = o1.getASTNode();
				SimpleNode node2 = o2.getASTNode();
				IntRange int1 = getNodeRange(node1);
				IntRange int2 = getNodeRange(node2);
				if (int1 == null || int2 == null) {
					return ToolUtilities.compareObject(int1, int2);
				}
				// With this order, a node spanning 0..20 sorts after a node spanning 5..8 inside
				// it, so a forward scan finds the innermost match first.
				if (int1.equals(int2)) {
					return 0;
				}
				if (int1.include(int2)) {
					return 1;
				}
				if (int2.include(int1)) {
					return -1;
				}
				// Disjoint or partly overlapping ranges are ordered by start offset; for example,
				// 3..5 comes before 7..9.
				return ToolUtilities.compareInt(int1.getStart(), int2.getStart());
			}
		});
	}

	public List<ASTNodeAccess> getAllNodes() {
		return lstAllNode;
	}

	/**
	 * Spans from the first token's begin to the last token's end. With no last token, getTokenList
	 * follows next links to the end of the token chain, so the range reaches the furthest token
	 * after the node's start. Returns null when the node or its first token is missing.
	 */
	public static IntRange getNodeRange(SimpleNode node) {
		if (node == null) {
			return null;
		}
		if (node.jjtGetFirstToken() == null) {
			return null;
		}
		if (node.jjtGetLastToken() != null) {
			return new IntRange(node.jjtGetFirstToken().absoluteBegin, node.jjtGetLastToken().absoluteEnd);
		}
		int lastPos = 0;
		List<Token> lstTks = getTokenList(node);
		for (Token tk : lstTks) {
			lastPos = Math.max(lastPos, tk.absoluteEnd);
		}
		return new IntRange(node.jjtGetFirstToken().absoluteBegin, lastPos);
	}

	/**
	 * Drops the final token, which is the column name, and spans the remaining tokens. For t1.abc
	 * with tokens t1, '.' and abc, the range covers t1 and the dot, so getSyntaxObjectAtPos can
	 * tell hovering the qualifier from hovering the name.
	 */
	public IntRange getTableRange(Column col) {
		if (col == null || col.getTable() == null || col.getASTNode() == null) {
			return null;
		}
		if (ToolUtilities.isStringEmpty(col.getTable().getName())) {
			return null;
		}
		List<Token> lstTks = getTokenList(col.getASTNode());
		if (ToolUtilities.isObjectEmpty(lstTks)) {
			return null;
		}
		lstTks.remove(lstTks.size() - 1);

		if (lstTks.isEmpty()) {
			return null;
		}
		IntRange iR = new IntRange(lstTks.get(0).absoluteBegin, lstTks.get(0).absoluteEnd);
		for (Token tk : lstTks) {
			iR.setEnd(Math.max(iR.getEnd(), tk.absoluteEnd));
		}
		return iR;
	}

	/**
	 * Always adds the first token, then follows next links until it has added the last token or
	 * the chain ends. A null last token therefore collects every remaining token.
	 */
	public static List<Token> getTokenList(SimpleNode node) {
		List<Token> lst = new ArrayList<>();
		if (node == null) {
			return lst;
		}
		Token lTk = node.jjtGetLastToken();
		Token tk = node.jjtGetFirstToken();
		while (true) {
			lst.add(tk);
			if (tk == lTk) {
				break;
			}
			tk = tk.next;
			if (tk == null) {
				break;
			}
		}
		return lst;
	}

	/**
	 * Gives the span of the first token of the column's node only. It returns null when the column
	 * has no Table, and the column's AST node must not be null.
	 */
	public IntRange getColumnRange(Column col) {
		if (col == null || col.getTable() == null) {
			return null;
		}
		Token tk = col.getASTNode().jjtGetFirstToken();
		if (tk == null) {
			return null;
		}
		return new IntRange(tk.absoluteBegin, tk.absoluteEnd);
	}

	/**
	 * Only the parameter expressions are walked; the function name is resolved elsewhere, for
	 * example in getSyntaxObjectAtPos.
	 */
	public void handleFunction(Function func) throws SqlConvertException {
		ExpressionList params = func.getParameters();
		if (params != null) {
			for (Expression exp : params.getExpressions()) {
				handleSyntax(exp);
			}
		}
	}

	/**
	 * Filled in visit order by handleSyntax, then reordered by sortAllNode; formatSql and
	 * searchSyntaxByPos read it in that sorted order.
	 */
	List<ASTNodeAccess> lstAllNode = new ArrayList<>();

	/**
	 * Every ASTNodeAccess is recorded before dispatch, even if no branch below matches it.
	 * Subtypes are tested before their broader types, so JsonExpression, SQLGroupConcat,
	 * CaseExpression and AnalyticExpression get their extra parts walked after their common
	 * operands. Null input and unmatched types stop the recursion.
	 */
	public void handleSyntax(Object exp) throws SqlConvertException {
		if (exp == null) {
			return;
		}
		if (exp instanceof ASTNodeAccess) {
			lstAllNode.add((ASTNodeAccess) exp);
		}

		if (exp instanceof UserVariable) {
			handleVar((UserVariable) exp);
		} else if (exp instanceof Table) {
			handleTable((Table) exp);
		} else if (exp instanceof Column) {
			handleColumn((Column) exp);
		} else if (exp instanceof Function) {
			handleFunction((Function) exp);
		} else if (exp instanceof KeepExpression) {
			// A KEEP clause contributes only its ORDER BY elements.
			handleSyntax(((KeepExpression) exp).getOrderByElements());
		} else if (exp instanceof OrderByElement) {
			handleSyntax(((OrderByElement) exp).getExpression());
		} else if (exp instanceof BinaryExpression) {
			// The expression list holds the binary operands; JSON and GROUP_CONCAT expressions
			// then add their column or ORDER BY parts.
			handleSyntax(((BinaryExpression) exp).getExpressionList());
			if (exp instanceof JsonExpression) {
				handleSyntax(((JsonExpression) exp).getColumn());
			} else if (exp instanceof SQLGroupConcat) {
				handleSyntax(((SQLGroupConcat) exp).getOrderByElements());
			}
		} else if (exp instanceof OperatorExpress) {
			handleOpExpression((OperatorExpress) exp);
			// CASE adds its switch, ELSE and WHEN parts, and the analytic branch adds partition,
			// ordering, offset, default, window and KEEP parts, so columns in these are checked as
			// well.
			if (exp instanceof CaseExpression) {
				handleSyntax(((CaseExpression) exp).getSwitchExpression());
				handleSyntax(((CaseExpression) exp).getElseExpression());
				handleSyntax(((CaseExpression) exp).getWhenClauses());
			} else if (exp instanceof AnalyticExpression) {
				handleSyntax(((AnalyticExpression) exp).getPartitionExpressionList());
				handleSyntax(((AnalyticExpression) exp).getOrderByElements());
				handleSyntax(((AnalyticExpression) exp).getExpression());
				handleSyntax(((AnalyticExpression) exp).getOffset());
				handleSyntax(((AnalyticExpression) exp).getDefaultValue());
				handleSyntax(((AnalyticExpression) exp).getWindowElement());
				handleSyntax(((AnalyticExpression) exp).getKeep());
			}
		} else if (exp instanceof Collection) {
			for (Object subExp : (Collection<?>) exp) {
				handleSyntax(subExp);
			}
		} else if (exp instanceof MultiExpressionList) {
			handleSyntax(((MultiExpressionList) exp).getExprList());
		} else if (exp instanceof Parenthesis) {
			handleSyntax(((Parenthesis) exp).getExpression());
		} else if (exp instanceof RowConstructor) {
			handleSyntax(((RowConstructor) exp).getExprList());
		} else if (exp instanceof FromJoinPair) {
			FromJoinPair fromJoin = (FromJoinPair) exp;
			handleSyntax(fromJoin.getFrom());
			if (fromJoin.hasJoins()) {
				handleSyntax(fromJoin.getJoins());
			}
		} else if (exp instanceof SelectExpressionItem) {
			handleSyntax(((SelectExpressionItem) exp).getExpression());
		} else if (exp instanceof Join) {
			handleSyntax(((Join) exp).getUsingColumns());
			handleSyntax(((Join) exp).getRightItem());
			handleSyntax(((Join) exp).getOnExpression());
		} else if (exp instanceof Limit) {
			handleSyntax(((Limit) exp).getOffset());
			handleSyntax(((Limit) exp).getRowCount());
		} else if (exp instanceof ExpressionList) {
			handleSyntax(((ExpressionList<?>) exp).getExpressions());
		} else if (exp instanceof AllTableColumns) {
			handleSyntax(((AllTableColumns) exp).getTable());
		} else if (exp instanceof ValueListExpression) {
			handleSyntax(((ValueListExpression) exp).getExpressionList());
		} else if (exp instanceof SubSelect) {
			SubSelect subSel = (SubSelect) exp;
			handleSyntax(subSel.getWithItemsList());
			handleSyntax(subSel.getSelectBody());
		} else if (exp instanceof PlainSelect) {
			// Only the select items, FROM item, joins, WHERE, GROUP BY and INTO tables of a plain
			// select are walked here.
			PlainSelect pSel = (PlainSelect) exp;
			handleSyntax(pSel.getSelectItems());
			handleSyntax(pSel.getFromItem());
			handleSyntax(pSel.getJoins());
			handleSyntax(pSel.getWhere());
			handleSyntax(pSel.getGroupByColumnReferences());
			handleSyntax(pSel.getIntoTables());

		} else if (exp instanceof Select) {
			// WITH items are walked before the body, so their nodes are recorded first.
			Select sel = (Select) exp;
			if (sel.getWithItemsList() != null) {
				for (WithItem wi : sel.getWithItemsList()) {
					handleSyntax(wi);
				}
			}
			handleSyntax(sel.getSelectBody());
		} else if (exp instanceof SetOperationList) {
			handleSyntax(((SetOperationList) exp).getSelects());
		} else if (exp instanceof WithItem) {
			WithItem wi = (WithItem) exp;
			handleSyntax(wi.getSelectBody());
			handleSyntax(wi.getWithItemList());
		} else if (exp instanceof List) {
			for (Object sub : (List<?>) exp) {
				handleSyntax(sub);
			}
		} else if (exp.getClass().isArray()) {
			for (Object sub : (Object[]) exp) {
				handleSyntax(sub);
			}
		}
	}

	/**
	 * Each factory pairs a new scanner with one visitor kind; the overloads that take a context
	 * only set it afterwards.
	 */
	public static SqlScanner newScanner_Uuid2Name(SqlContext ctx) {
		SqlScanner cvt = newScanner_Uuid2Name();
		cvt.setContext(ctx);
		return cvt;
	}

	public static SqlScanner newScanner_Uuid2Name() {
		SqlScanner cvt = new SqlScanner();
		SqlVisitor_Uuid2Name visitor = new SqlVisitor_Uuid2Name();
		cvt.setVisitor(visitor);
		return cvt;
	}

	public static SqlScanner newScanner_Uuid2SQL(SqlContext ctx) {
		SqlScanner cvt = new SqlScanner(ctx);
		// The variable's type shows that SqlVisitor_Uuid2SQL extends SqlVisitor_Uuid2Name.
		SqlVisitor_Uuid2Name visitor = new SqlVisitor_Uuid2SQL();
		cvt.setVisitor(visitor);
		return cvt;
	}

	/**
	 * Keeps the default base visitor, unlike the other factories.
	 */
	public static SqlScanner newScanner_Uuid2Label() {
		SqlScanner cvt = new SqlScanner();
		return cvt;
	}

	public static SqlScanner newScanner_Uuid2Label(SqlContext ctx) {
		SqlScanner cvt = newScanner_Uuid2Label();
		cvt.setContext(ctx);
		return cvt;
	}

	public static SqlScanner newScanner_Label2Uuid(SqlContext ctx) {
		SqlScanner cvt = newScanner_Label2Uuid();
		cvt.setContext(ctx);
		return cvt;
	}

	public static SqlScanner newScanner_Label2Uuid() {
		SqlScanner cvt = new SqlScanner();
		SqlVisitor_Label2Uuid visitor = new SqlVisitor_Label2Uuid();
		cvt.setVisitor(visitor);
		return cvt;
	}

	public static SqlScanner newScanner_Name2Uuid(SqlContext ctx) {
		SqlScanner cvt = newScanner_Name2Uuid();
		cvt.setContext(ctx);
		return cvt;
	}

	public static SqlScanner newScanner_Name2Uuid() {
		SqlScanner cvt = new SqlScanner();
		SqlVisitor_Name2Uuid visitor = new SqlVisitor_Name2Uuid();
		cvt.setVisitor(visitor);
		return cvt;
	}

	public static SqlScanner newScanner_Search(SqlContext ctx) {
		SqlScanner cvt = new SqlScanner(ctx);
		SqlVisitor_Search visitor = new SqlVisitor_Search();
		cvt.setVisitor(visitor);
		return cvt;
	}

	public static SqlScanner newScanner_BlackSql(SqlContext ctx) {
		SqlScanner cvt = new SqlScanner(ctx);
		SqlVisitor_BlackSql visitor = new SqlVisitor_BlackSql();
		cvt.setVisitor(visitor);
		return cvt;
	}

	/**
	 * Suggests fields. It first tries the typed prefix as a table name, then the whole preceding
	 * word, and returns every column label of a match. Otherwise it looks up the node two
	 * characters before the caret: a variable gives operator names (enum operators when its value
	 * is a SingleEnumWrapper), and a column or a column select item gives the fields of its table.
	 * The TreeMap sorts the keys, and a duplicate label keeps the last value.
	 */
	public Map<String, Object> searchField(int iLineStartPos, int iCurrentPos, String sPreFix,
			final String sTotalPreword) throws BadLocationException, IOException, SqlConvertException {
		Map<String, Object> keySet = new TreeMap<String, Object>();
		SqlTableInfo matchTable = null;
		if (matchTable == null) {
			matchTable = getVisitor().findTableInfo(this, new Table(sPreFix));
		}
		if (matchTable == null && !ToolUtilities.isStringEqual(sPreFix, sTotalPreword)) {
			matchTable = getVisitor().findTableInfo(this, new Table(sTotalPreword));
		}
		if (matchTable != null) {
			for (SqlColumnInfo colInfo : matchTable.getFields()) {
				keySet.put(colInfo.getFieldLabel(), colInfo);
			}
		} else {
			ASTNodeAccess syntaxO = searchSyntaxByPos(iCurrentPos - 2);
			if (syntaxO instanceof UserVariable) {
				SqlVar var = getVisitor().findVar(this, (UserVariable) syntaxO);
				if (var != null) {
					if (var.getValue() instanceof SingleEnumWrapper) {
						for (SqlVarOperator type : SqlVarOperator.EnumOP) {
							keySet.put(type.name(), type);
						}
					} else {
						for (SqlVarOperator type : SqlVarOperator.NormalOP) {
							keySet.put(type.name(), type);
						}
					}
				}
			} else if (syntaxO instanceof Column) {
				Column col = (Column) syntaxO;
				matchTable = getVisitor().findTableInfo(this, col.getTable());
				if (matchTable != null) {
					for (SqlColumnInfo colInfo : matchTable.getFields()) {
						keySet.put(colInfo.getFieldLabel(), colInfo);
					}
				}
			} else if (syntaxO instanceof SelectExpressionItem) {
				SelectExpressionItem exp = (SelectExpressionItem) syntaxO;
				if (exp.getExpression() instanceof Column) {
					Column col = (Column) exp.getExpression();
					matchTable = getVisitor().findTableInfo(this, col.getTable());
					if (matchTable != null) {
						for (SqlColumnInfo colInfo : matchTable.getFields()) {
							keySet.put(colInfo.getFieldLabel(), colInfo);
						}
					}
				}
			}
		}
		return keySet;
	}

	/**
	 * Gathers tables, keywords, functions and variables into one sorted map, in that order, so a
	 * later name overwrites an earlier one with the same key. For example, a function named like a
	 * keyword replaces the keyword entry. The context must not be null.
	 */
	public Map<String, Object> searchTableFunc(int iLineStartPos, int iCurrentPos, String sPreFix,
			final String sTotalPreword) throws BadLocationException, IOException, SqlConvertException {
		Map<String, Object> keySet = new TreeMap<String, Object>();
		if (getContext().getTables() != null) {
			for (SqlTableInfo tbl : getContext().getTables()) {
				keySet.put(tbl.getAliasOrName(), tbl);
			}
		}
		for (String keyW : SqlKeywords.getKeywords()) {
			keySet.put(keyW, keyW);
		}
		if (getContext().getAllFunctions() != null) {
			for (SqlFuncInfo func : getContext().getAllFunctions()) {
				keySet.put(func.getName(), func);
			}
		}
		if (getContext().getVars() != null) {
			keySet.putAll(getContext().getVars());
		}
		if (result == null) {
			return keySet;
		}
		boolean matched = false;
		SqlTableInfo matchTable = null;

		ASTNodeAccess syntaxO = searchSyntaxByPos(iCurrentPos - 1);
		if (syntaxO instanceof Column) {
			Column col = (Column) syntaxO;
			matchTable = getVisitor().findTableInfo(this, col.getTable());
		}
		return keySet;
	}

	/**
	 * Returns the first recorded node whose range includes pos. After sortAllNode, enclosed nodes
	 * come first, so this is the innermost match.
	 */
	public ASTNodeAccess searchSyntaxByPos(int pos) {
		for (ASTNodeAccess node : lstAllNode) {
			IntRange int1 = getNodeRange(node.getASTNode());
			if (int1 == null) {
				continue;
			}
			if (int1.include(pos)) {
				return node;
			}
		}
		return null;
	}

	/**
	 * Resolves what sits at pos for display. For a column it returns the table info when pos falls
	 * inside the qualifier, otherwise the column info, or the table info if the column is not
	 * found. A function gives its info or an "Unknown Function" message, and a constant gives a
	 * label. A select item wrapping a column is treated like the column. A variable that isn't
	 * found, and any other node, give null.
	 */
	public Object getSyntaxObjectAtPos(int pos) throws SqlConvertException {
		ASTNodeAccess node = searchSyntaxByPos(pos);
		if (node == null || node.getASTNode() == null) {
			return null;
		}
		if (node instanceof UserVariable) {
			UserVariable userVar = (UserVariable) node;
			SqlVar var = getVisitor().findVar(this, userVar);
			if (var != null) {
				return var;
			}
		} else if (node instanceof Column) {
			Column col = (Column) node;
			SqlTableInfo tblInfo = getVisitor().findTableInfo(this, col.getTable());
			if (tblInfo != null) {
				IntRange tblRange = getTableRange(col);
				if (tblRange != null && tblRange.include(pos)) {
					return tblInfo;
				}
				SqlColumnInfo colInfo = getVisitor().findColumn(tblInfo, col);
				if (colInfo != null) {
					return colInfo;
				}
			}
			return tblInfo;
		} else if (node instanceof Table) {
			Table table = (Table) node;
			SqlTableInfo tblInfo = getVisitor().findTableInfo(this, table);
			return tblInfo;
		} else if (node instanceof Function) {
			SqlFuncInfo funInfo = getContext().getFunctionByName(((Function) node).getFuncName());
			if (funInfo != null) {
				return funInfo;
			}
			return SrvRes.getString("Unknown Function") + " : " + ((Function) node).getFuncName();
		} else if (node instanceof ConstantExpressionImpl) {
			return SrvRes.getString("Constant");
		} else if (node instanceof SelectExpressionItem) {
			if (((SelectExpressionItem) node).getExpression() instanceof Column) {
				Column col = (Column) ((SelectExpressionItem) node).getExpression();
				SqlTableInfo tblInfo = getVisitor().findTableInfo(this, col.getTable());
				if (tblInfo != null) {
					IntRange tblRange = getTableRange(col);
					if (tblRange != null && tblRange.include(pos)) {
						return tblInfo;
					}
					SqlColumnInfo colInfo = getVisitor().findColumn(tblInfo, col);
					if (colInfo != null) {
						return colInfo;
					}
				}
				return tblInfo;
			}
		}
		return null;
	}

	/**
	 * Walks the whole token chain from the node's first token, without stopping at its last token.
	 * Both ends are inclusive, so a pos on the boundary between tokens 0..2 and 2..3 returns the
	 * earlier token.
	 */
	public static Token getTokenByPos(ASTNodeAccess node, int pos) {
		for (Token tk = node.getASTNode().jjtGetFirstToken(); tk != null; tk = tk.next) {
			if (tk.absoluteBegin <= pos && tk.absoluteEnd >= pos) {
				return tk;
			}
		}
		return null;
	}

	/**
	 * Static parse only: it records no nodes or errors and runs no visitor.
	 */
	public static Select parseSelectClause(String exp) throws ParseException {
		return (Select) parseExpression(exp, TYPE_SELECT);
	}

	public static Object parseExpression(String exp, int type) throws ParseException {
		CCJSqlParser parser = new CCJSqlParser(exp);
		return parseExpression(parser, type);
	}

	/**
	 * An unrecognised type returns null without reading any input.
	 */
	public static Object parseExpression(CCJSqlParser parser, int type) throws ParseException {
		if (type == TYPE_SELECT_EXP) {
			return parser.SelectExpressionItem();
		}
		if (type == TYPE_FROM_JOIN) {
			FromJoinPair fromJoin = new FromJoinPair();
			fromJoin.setFrom(parser.FromItem());
			fromJoin.setJoins(parser.JoinsList());
			return fromJoin;
		}
		if (type == TYPE_EXPRESSION) {
			return parser.Expression();
		}
		if (type == TYPE_EXPRESSION_LIST) {
			return parser.SimpleExpressionList();
		}
		if (type == TYPE_GROUP_BY) {
			return parser.SimpleExpressionList();
		}
		if (type == TYPE_ORDER_BY) {
			return parser.SimpleOrderByElements();
		}
		if (type == TYPE_LIMIT) {
			return parser.LimitWithOffset();
		}
		if (type == TYPE_SELECT_BODY) {
			return parser.SelectBody();
		}
		if (type == TYPE_SELECT) {
			return parser.Select();
		}
		if (type == TYPE_STATEMENT) {
			return parser.Statement();
		}
		return null;
	}

	/**
	 * Returns the last join, or the FROM item when the join list is null; formatSql breaks the
	 * line after it.
	 */
	public Object getLastFromJoinItem(PlainSelect selBody) {
		selBody.getFromItem();
		List lstJoin = selBody.getJoins();
		if (lstJoin == null) {
			return selBody.getFromItem();
		}
		return lstJoin.get(lstJoin.size() - 1);
	}

	/**
	 * Starts a fresh stack, so the columns seen in this call don't mix with any outer scope.
	 */
	public List<SqlColumnInfo> parseSelectColumns(Object obj) throws SqlConvertException {
		SqlStack stack = new SqlStack();
		return parseSelectColumns(obj, stack);
	}

	/**
	 * A Join is unwrapped to its right item. Each call opens one stack level and closes it in
	 * finally, even on an early return. A WITH item sets the stack alias to its name, and a
	 * subselect to its table alias. A Table or any other FromItem yields null after opening and
	 * closing a level.
	 */
	public List<SqlColumnInfo> parseSelectColumns(Object obj, SqlStack stack) throws SqlConvertException {
		SelectBody selBody = null;
		List<WithItem> lstWiths = null;
		if (obj instanceof Join) {
			obj = ((Join) obj).getRightItem();
		}
		stack.openStack(obj);
		try {
			if (obj instanceof WithItem) {
				WithItem wItem = (WithItem) obj;
				selBody = wItem.getSelectBody();
				stack.setStackAlias(wItem.getName());
			} else if (obj instanceof Select) {
				selBody = ((Select) obj).getSelectBody();
				lstWiths = ((Select) obj).getWithItemsList();
			} else if (obj instanceof SetOperationList) {
				List<SelectBody> lstSel = ((SetOperationList) obj).getSelects();
				if (ToolUtilities.isObjectEmpty(lstSel)) {
					return null;
				}
				selBody = lstSel.get(0);
			} else if (obj instanceof SubSelect) {
				selBody = ((SubSelect) obj).getSelectBody();
				lstWiths = ((SubSelect) obj).getWithItemsList();
				stack.setStackAlias(((SubSelect) obj).getTableAlias());
			} else if (obj instanceof PlainSelect) {
				selBody = (SelectBody) obj;
			}
			if (selBody == null) {
				return null;
			}
			if (selBody instanceof PlainSelect) {
				return parsePlainSelectColumns((PlainSelect) selBody, lstWiths, stack);
			} else if (selBody instanceof SetOperationList) {
				// Every branch of the set operation is parsed so its columns reach the stack, but
				// the first branch's columns are returned, matching SQL, where a set operation
				// takes its column names from its first member.
				SetOperationList setOp = (SetOperationList) selBody;
				List<SqlColumnInfo> lstFirst = null;
				if (setOp.getSelects() != null) {
					for (SelectBody subBody : setOp.getSelects()) {
						List<SqlColumnInfo> lstCols = parseSelectColumns(subBody, stack);
						if (lstFirst == null) {
							lstFirst = lstCols;
						}
					}
				}
				return lstFirst;
			}
			return null;
		} finally {
			stack.closeStack();
		}
	}

	/**
	 * WITH items, the FROM item and the joins are parsed first only for their effect on the stack,
	 * and their returned lists are discarded. Then each select item adds columns: * expands over
	 * every source, t.* over the source named t, and an expression becomes one column info with
	 * the FROM table as its default qualifier. The result is finally stored on the current stack
	 * level.
	 */
	public List<SqlColumnInfo> parsePlainSelectColumns(PlainSelect selectSyntax, List<WithItem> lstWiths,
			SqlStack stack) throws SqlConvertException {
		List<SqlColumnInfo> lstRet = new ArrayList<>();
		if (lstWiths != null) {
			for (WithItem withSel : lstWiths) {
				parseSelectColumns(withSel, stack);
			}
		}
		FromItem frm = selectSyntax.getFromItem();
		if (frm != null) {
			parseSelectColumns(frm, stack);
		}
		List<Join> lstJoins = selectSyntax.getJoins();
		if (lstJoins != null) {
			for (Join join : lstJoins) {
				parseSelectColumns(join, stack);
			}
		}
		Table mainTable = (selectSyntax.getFromItem() != null && (selectSyntax.getFromItem() instanceof Table))
				? (Table) selectSyntax.getFromItem()
				: null;
		List<SelectItem> lstItems = selectSyntax.getSelectItems();
		if (lstItems != null) {
			for (SelectItem item : lstItems) {
				if (item instanceof AllColumns) {
					ToolBasic.combineList(lstRet, getAllColumns(selectSyntax, null, lstWiths));
				} else if (item instanceof AllTableColumns) {
					ToolBasic.combineList(lstRet,
							getAllColumns(selectSyntax, ((AllTableColumns) item).getTable().getName(), lstWiths));
				} else if (item instanceof SelectExpressionItem) {
					// The double cast compiles because SelectExpressionItem is an Expression in
					// this parser library; convertExpression2ColumnInfo then takes its select-item
					// branch.
					lstRet.add(convertExpression2ColumnInfo((Expression) (SelectExpressionItem) item, mainTable));
				}
			}
		}
		stack.setStackColumns(lstRet);
		return lstRet;
	}

	/**
	 * A source's key is its alias, or its table name when a plain table has no alias. A null
	 * filter takes every source. For example, with FROM a JOIN b x, the filter x picks only the
	 * join.
	 */
	public List<SqlColumnInfo> getAllColumns(PlainSelect selBody, String tableNameFilter, List<WithItem> lstWithItems)
			throws SqlConvertException {
		List<SqlColumnInfo> lstRet = new ArrayList<>();
		FromItem frm = selBody.getFromItem();
		if (frm != null) {
			String tableAlias = frm.getTableAlias();
			if (tableAlias == null && frm instanceof Table) {
				tableAlias = ((Table) frm).getName();
			}
			if (tableNameFilter == null || ToolUtilities.isStringEqual(tableAlias, tableNameFilter, true)) {
				ToolUtilities.combineList(lstRet, getAllColumns(frm, lstWithItems));
			}
		}
		List<Join> lstJoin = selBody.getJoins();
		if (lstJoin != null) {
			for (Join j : lstJoin) {
				frm = j.getRightItem();
				if (frm == null) {
					continue;
				}
				String tableAlias = frm.getTableAlias();
				if (tableAlias == null && frm instanceof Table) {
					tableAlias = ((Table) frm).getName();
				}
				if (tableNameFilter != null && !ToolUtilities.isStringEqual(tableAlias, tableNameFilter, true)) {
					continue;
				}
				ToolUtilities.combineList(lstRet, getAllColumns(frm, lstWithItems));
			}
		}
		return lstRet;
	}

	/**
	 * Tables resolve through the context or the WITH items. Subjoins combine their left side and
	 * every join. Subselects, including lateral ones, are parsed with their own fresh stack, and
	 * parentheses are unwrapped. A table function makes one column per argument, qualified by a
	 * Table named after the function's alias. VALUES lists and unknown kinds give null.
	 */
	public List<SqlColumnInfo> getAllColumns(FromItem frm, List<WithItem> lstWiths) throws SqlConvertException {
		if (frm instanceof Table) {
			return getTableAllColumns((Table) frm, lstWiths);
		} else if (frm instanceof SubJoin) {
			SubJoin subJoin = (SubJoin) frm;
			List<SqlColumnInfo> lstRet = new ArrayList<>();
			ToolBasic.combineList(lstRet, getAllColumns(subJoin.getLeft(), lstWiths));
			List<Join> lstJoin = subJoin.getJoinList();
			if (lstJoin != null) {
				for (Join j : lstJoin) {
					ToolBasic.combineList(lstRet, getAllColumns(j.getRightItem(), lstWiths));
				}
			}
			return lstRet;
		} else if (frm instanceof SubSelect) {
			SubSelect subSel = (SubSelect) frm;
			return parseSelectColumns(subSel);
		} else if (frm instanceof LateralSubSelect) {
			return parseSelectColumns(((LateralSubSelect) frm).getSubSelect());
		} else if (frm instanceof ParenthesisFromItem) {
			return getAllColumns(((ParenthesisFromItem) frm).getFromItem(), lstWiths);
		} else if (frm instanceof TableFunction) {
			List<SqlColumnInfo> lstRet = new ArrayList<>();
			List<Expression> lstExps = ((TableFunction) frm).getFunction().getExpressionList();
			if (lstExps != null) {
				for (Expression exp : lstExps) {
					lstRet.add(convertExpression2ColumnInfo(exp, new Table(((TableFunction) frm).getTableAlias())));
				}
			}
			return lstRet;
		} else if (frm instanceof ValuesList) {
			return null;
		}
		return null;
	}

	public static boolean isNullTable(Table table) {
		return table == null || ToolUtilities.isStringEmpty(table.getName());
	}

	/**
	 * The field name comes first from a reflective alias lookup. A select item then replaces it
	 * with its alias, or with the column name when the alias is empty. An unqualified column has
	 * mainTable written into the parsed Column itself, which also changes later deparsing. When
	 * the table and column resolve, type, label and uuid are copied. For example, select abc from
	 * t1 gives field abc with t1's column data.
	 */
	public SqlColumnInfo convertExpression2ColumnInfo(Expression exp, Table mainTable) throws SqlConvertException {
		SqlColumnInfo colInfo = new SqlColumnInfo(null, null, null, -1);
		colInfo.setExpression(exp, mainTable);
		colInfo.setFieldName(getAlias(exp));

		if (exp instanceof SelectExpressionItem) {
			SelectExpressionItem selExp = (SelectExpressionItem) exp;
			colInfo.setFieldName(selExp.getAliasName());
			Expression realExp = selExp.getExpression();
			colInfo.setExpression(realExp, mainTable);
			if (realExp instanceof Column) {
				Column col = (Column) realExp;
				if (ToolUtilities.isStringEmpty(selExp.getAliasName())) {
					colInfo.setFieldName(col.getColumnName());
				}
				if (isNullTable(col.getTable()) && mainTable != null) {
					col.setTable(mainTable);
				}
				SqlTableInfo tblInfo = getVisitor().findTableInfo(this, col.getTable());
				if (tblInfo != null) {
					colInfo.setTableInfo(tblInfo);
					SqlColumnInfo colInfo2 = getVisitor().findColumn(tblInfo, col);
					if (colInfo2 != null) {
						colInfo.setDtype(colInfo2.getDtype());
						colInfo.setFieldLabel(colInfo2.getFieldLabel());
						colInfo.setUuid(colInfo2.getUuid());
					}
				}
			}
		}
		return colInfo;
	}

	/**
	 * Reads a field named alias by reflection. An Alias value gives its name, and any other value
	 * gives its string form, or null.
	 */
	public static String getAlias(Object o) {
		if (o == null) {
			return null;
		}
		Object oa = ToolUtilities.getFieldValue(o, "alias");
		if (oa != null && (oa instanceof Alias)) {
			return ((Alias) oa).getName();
		}
		return ToolUtilities.getString(oa, null);
	}

	/**
	 * An empty or null alias falls back to the table name.
	 */
	public static String getTableAliasOrName(Table tbl) {
		String alias = tbl.getTableAlias();
		if (ToolUtilities.isStringEmpty(alias)) {
			return tbl.getName();
		}
		return alias;
	}

	/**
	 * Context tables take priority. The returned list is a new list, but it holds the table's own
	 * SqlColumnInfo objects, whose table info is set here. When the context does not know the
	 * table, a WITH item of the same name is parsed with a fresh stack. The method returns null
	 * when neither matches.
	 */
	public List<SqlColumnInfo> getTableAllColumns(Table tbl, List<WithItem> lstWiths) throws SqlConvertException {
		SqlTableInfo tblInfo = getVisitor().findTableInfo(this, tbl);
		if (tblInfo != null) {
			List<SqlColumnInfo> lstRet = tblInfo.getFields();
			if (lstRet != null) {
				lstRet = new ArrayList<>(lstRet);
				for (SqlColumnInfo col : lstRet) {
					col.setTableInfo(tblInfo);
				}
			}
			return lstRet;
		}
		if (lstWiths != null) {
			for (WithItem withI : lstWiths) {
				if (ToolUtilities.isStringEqual(withI.getName(), tbl.getName(), true)) {
					return parseSelectColumns(withI);
				}
			}
		}
		return null;
	}

	/**
	 * Parses with the current type, which records nodes and may add error results. Each newline is
	 * replaced by one space, so the text keeps its length and the node offsets still line up with
	 * it.
	 */
	public String formatSql(String sql) throws Exception {
		String indent = "        ";
		handleExpression(sql);
		String newSql = sql;

		newSql = ToolUtilities.replaceAll(newSql, "\n", " ");

		PlainSelect lastSelect = null;
		List<ASTNodeAccess> lstNodes = getAllNodes();
		SortMap<Integer, String> insertPos = new SortMap<>();
		// Walks the sorted nodes from the end and handles only the first PlainSelect met there;
		// every WITH item found gets a newline and an indent before it.
		for (int i = lstNodes.size() - 1; i >= 0; i--) {
			ASTNodeAccess node = lstNodes.get(i);

			if (lastSelect == null && node instanceof PlainSelect) {
				lastSelect = (PlainSelect) node;
				Object lastFrm = getLastFromJoinItem(lastSelect);
				if (lastFrm != null) {
					if (lastFrm instanceof ASTNodeAccess) {
						IntRange posItem = getNodeRange(((ASTNodeAccess) lastFrm).getASTNode());
						if (posItem != null) {
							insertPos.put(posItem.getEnd(), "\n");
						}
					}
				}
				List<SelectItem<?>> lstSelItems = lastSelect.getSelectItems();
				if (lstSelItems != null) {
					// With items a and b, a newline goes before a, a newline plus indent after a,
					// and a bare newline after b ahead of FROM, because the last item gets no
					// indent.
					for (int j = lstSelItems.size() - 1; j >= 0; j--) {
						SelectItem item = lstSelItems.get(j);
						IntRange posItem = getNodeRange(item.getASTNode());
						if (posItem != null) {
							String sIndent = indent;
							if (j == lstSelItems.size() - 1) {
								sIndent = "";
							}
							insertPos.put(posItem.getEnd(), "\n" + sIndent);
							if (j == 0) {
								// Start minus one puts the break on the character just before the
								// first item instead of splitting its first token.
								insertPos.put(posItem.getStart() - 1, "\n" + sIndent);
							}
						}
					}
				}

				IntRange pos = getNodeRange(lastSelect.getASTNode());
				if (pos != null) {
					insertPos.put(pos.getStart() - 1, "\n");
				}
			} else if (node instanceof WithItem) {
				IntRange pos = getNodeRange(((WithItem) node).getASTNode());
				if (pos != null) {
					insertPos.put(pos.getStart() - 1, "\n" + indent);
				}
			}
		}

		// insert from the end so earlier positions stay valid
		insertPos.sort(new Comparator<SortPair<Integer, String>>() {
			@Override
			public int compare(SortPair<Integer, String> o1, SortPair<Integer, String> o2) {
				if (o1 == null || o2 == null) {
					return -1 * ToolUtilities.compareObject(o1, o2);
				}
				return -1 * o1.getKey().compareTo(o2.getKey());
			}
		});

		for (SortPair<Integer, String> insPos : insertPos.getAll()) {
			// Offset 0 is skipped so no break is added at the very start; trim also removes any
			// leading or trailing breaks.
			if (insPos.getKey().equals(0)) {
				continue;
			}
			newSql = ToolUtilities.insertString(newSql, insPos.getKey(), insPos.getValue());
		}
		return newSql.trim();
	}

	public String deParse(Object o) throws SqlVisitException {
		return deParse(o, null);
	}

	/**
	 * The visitor's buildFinalSQL post-processes the deparsed text; without a visitor the raw text
	 * is returned.
	 */
	public String deParse(Object o, Configuration conf) throws SqlVisitException {
		String sql = deParseElement(o, conf);
		if (getVisitor() != null) {
			return getVisitor().buildFinalSQL(sql);
		}
		return sql;
	}

	/**
	 * A new deparser is created for each call. Collection elements each go through deParse, so
	 * buildFinalSQL runs on every element and then again on the comma-joined result through the
	 * outer deParse.
	 */
	public String deParseElement(Object o, Configuration conf) throws SqlVisitException {
		if (o == null) {
			return "";
		}
		SqlDeparser deParser = getVisitor().createDeparser(this, conf);
		if (o instanceof Statement) {
			return deParser.deParse((Statement) o);
		} else if (o instanceof Expression) {
			return deParser.deParse((Expression) o);
		} else if (o instanceof ExpressionList) {
			// ExpressionList is treated as an Expression by this library's deparser, hence the
			// cast.
			return deParser.deParse((Expression) (ExpressionList) o);
		} else if (o instanceof OrderByElement) {
			return deParser.deParse((OrderByElement) o);
		} else if (o instanceof FromJoinPair) {
			FromJoinPair p = (FromJoinPair) o;
			return deParser.deParse(p.getFrom(), p.getJoins());
		} else if (o instanceof Collection<?>) {
			String so = "";
			for (Object sub : (Collection<?>) o) {
				if (!so.equals("")) {
					so += ",";
				}
				so += deParse(sub, conf);
			}
			return so;
		}
		// Types without a branch are logged to standard output and returned in their string form.
		System.out.println("unknown class : " + o.getClass());
		return o + "";
	}

	/**
	 * Demonstrates converting a query with a Uuid2SQL scanner, formatting with a search scanner,
	 * printing raw parser results, and checking expressions against a context holding tables t1
	 * and t2.
	 */
	public static void main(String[] args) throws Exception {
		SqlContext ctx = new SqlContext();
		ctx.addVar("strs", "%AAAAAAAAA%BBBBBBBBB");
		String sql = "with  T2 as (select * from public.gtable_single1 gtable_single1),  T1 as (select * from public.global_student_base_table global_student_base_table) select         T1.no as no,         T1.name as name,         T1.sex as sex,         T1.age as age,         T1.height as height,         T2.index as index,         (T2.name || ' (GUID = ' || '''测试自动删除同周期的数据''' || ') PPPPP:') as name2,         T2.time as time,         (T2.text || '==' || '''A0001_172_16_2_2''') as text,         1539830929854 as optime,         '2018-10-18 10:48:49' as optimetext from T1, T2 where t1.no = t2.index and t1.name like @strs escape '' order by sex asc";

		SqlScanner scn2 = newScanner_Uuid2SQL(ctx);
		Object obj = parseSelectClause(sql);
		sql = scn2.deParse(obj);
		System.out.println("==== After Convert Var =====");
		System.out.println(sql);

		SqlScanner scn = newScanner_Search(ctx);
		scn.setType(SqlScanner.TYPE_SELECT);
		String format = scn.formatSql(
				"with  T2 as (select * from public.gtable_single1 gtable_single1),  T1 as (select * from public.global_student_base_table global_student_base_table) select         T1.no as no,         T1.name as name,         T1.sex as sex,         T1.age as age,         T1.height as height,         T2.index as index,         (T2.name || ' (GUID = ' || '''测试自动删除同周期的数据''' || ') PPPPP:') as name2,         T2.time as time,         (T2.text || '==' || '''A0001_172_16_2_2''') as text,         1539830929854 as optime,         '2018-10-18 10:48:49' as optimetext from T1, T2 where t1.no = t2.index and t1.name like '@strs' escape '' order by sex asc");
		System.out.println("============AFTER FORMAT==============");
		System.out.println(format);

		String sfunc = "CREATE  FUNCTION MySTR(@strs VARCHAR(50))\n";
		sfunc += "RETURNS VARCHAR(50)\n";
		sfunc += "AS\n";
		sfunc += "BEGIN\n";
		sfunc += " DECLARE @str2 VARCHAR(30)\n";
		sfunc += " SET @str2=@strs\n";
		sfunc += " RETURN @str2\n";
		sfunc += "END";

		SqlTableInfo t1 = new SqlTableInfo("t1");
		t1.addField(new SqlColumnInfo("a", "A", "uuid_1", 4));
		t1.addField(new SqlColumnInfo("b", "B", "uuid_2", 4));
		t1.addField(new SqlColumnInfo("c", "C", "uuid_3", 4));
		t1.addField(new SqlColumnInfo("d", "D", "uuid_4", 4));
		SqlTableInfo t2 = new SqlTableInfo("t2");
		List<SqlTableInfo> lstTbls = new ArrayList<>();
		lstTbls.add(t1);
		lstTbls.add(t2);

		String ss2 = "max(t1.sdf) as MM, test.tt, asdf | 'sdf'";
		CCJSqlParser parser = new CCJSqlParser(new StringProvider(ss2));
		System.out.println(parser.SelectItemsList());

		ss2 = "t1.sdf, t2.dd";
		parser = new CCJSqlParser(new StringProvider(ss2));
		System.out.println(parser.SimpleExpressionList());

		ss2 = "t2.dd DESC, t2.mm ASC, t1.mm";
		parser = new CCJSqlParser(new StringProvider(ss2));
		System.out.println(parser.SimpleOrderByElements());

		String ss3 = "t as TT, b as BB";
		parser = new CCJSqlParser(new StringProvider(ss3));
		System.out.println(parser.FromItem());
		System.out.println(parser.JoinsList());

		String ss = "aaa.test='2' and bb.aa<>234";
		parser = new CCJSqlParser(new StringProvider(ss));
		System.out.println(parser.Expression());
		ss = "b FULL OUTER JOIN A on b.name=A.name ";
		parser = new CCJSqlParser(new StringProvider(ss));
		System.out.println(parser.Expression());

		ss = "with a as (select * from aaa) select * from a";
		parser = new CCJSqlParser(new StringProvider(ss));
		System.out.println(parser.Select());
		String sssss = "with T1 as (select X1 , X2 , X3.... from T1) select T1.index as index, T1.? + T2.X As time .... from (select index ,... from  T1) as IV1, (select index ,... from  T1) as IV2, (select index ,... from  T1) as IV3,";

		SqlScanner cvt = new SqlScanner(new SqlContext(lstTbls));
		String testErr = "UnknowField:aaaaa";
		// The first scanner is reused for four calls without clearResult, so each RESULT printout
		// also contains the errors from the earlier calls.
		System.out.println(cvt.handleExpression("t1.uuid_1 + t1.uuid_2") + ", RESULT="
				+ ToolUtilities.logString(cvt.getResults(), false));
		System.out.println(cvt.handleExpression("uuid_1+t3.uuid_2") + ", RESULT="
				+ ToolUtilities.logString(cvt.getResults(), false));
		System.out.println(cvt.handleExpression("min(uuid_1+uuid_2, t2.uuid_3)") + ", RESULT="
				+ ToolUtilities.logString(cvt.getResults(), false));
		System.out.println(cvt.handleExpression("min(uuid_1+uuid_ss2, uuid_4)") + ", RESULT="
				+ ToolUtilities.logString(cvt.getResults(), false));
		cvt = new SqlScanner(new SqlContext(lstTbls));
		String sqlWhere = "t1.uuid_1 > t2.uuid_1 and t1.uuid_1='s'";
		// A fresh scanner makes the results start empty, and TYPE_EXPRESSION lets the whole WHERE
		// condition parse as one expression.
		cvt = new SqlScanner(new SqlContext(lstTbls));
		cvt.setType(SqlScanner.TYPE_EXPRESSION);
		System.out.println(cvt.handleExpression(sqlWhere) + ", RESULT="
				+ ToolUtilities.logString(cvt.getResults(), false));

	}

}
