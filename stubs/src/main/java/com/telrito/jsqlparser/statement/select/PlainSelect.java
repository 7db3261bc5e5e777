// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): the plain SELECT body, with typed select items and setIntoTables(Table).
package com.telrito.jsqlparser.statement.select;

import com.telrito.jsqlparser.expression.Expression;
import com.telrito.jsqlparser.expression.OracleHierarchicalExpression;
import com.telrito.jsqlparser.expression.OracleHint;
import com.telrito.jsqlparser.parser.ASTNodeAccessImpl;
import com.telrito.jsqlparser.schema.Table;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** SELECT ... [INTO ...] FROM ... WHERE ... GROUP BY ... HAVING ... ORDER BY ... LIMIT ... */
public class PlainSelect extends ASTNodeAccessImpl implements SelectBody {

	private Distinct distinct;
	private List<SelectItem<?>> selectItems;
	private List<Table> intoTables;
	private FromItem fromItem;
	private List<Join> joins;
	private Expression where;
	private List<Expression> groupByColumnReferences;
	private List<OrderByElement> orderByElements;
	private Expression having;
	private Limit limit;
	private Offset offset;
	private Fetch fetch;
	private Skip skip;
	private First first;
	private Top top;
	private OracleHierarchicalExpression oracleHierarchical;
	private OracleHint oracleHint;
	private boolean oracleSiblings;
	private boolean forUpdate;
	private Table forUpdateTable;
	private boolean useBrackets;
	private Wait wait;
	private boolean mySqlSqlCalcFoundRows;
	private boolean sqlNoCacheFlag;

	public boolean isUseBrackets() {
		return useBrackets;
	}

	public void setUseBrackets(boolean useBrackets) {
		this.useBrackets = useBrackets;
	}

	public FromItem getFromItem() {
		return fromItem;
	}

	public List<Table> getIntoTables() {
		return intoTables;
	}

	/** Untyped, so both List&lt;SelectItem&gt; and List&lt;SelectItem&lt;?&gt;&gt; take it. */
	@SuppressWarnings("rawtypes")
	public List getSelectItems() {
		return selectItems;
	}

	public Expression getWhere() {
		return where;
	}

	public void setFromItem(FromItem item) {
		fromItem = item;
	}

	public void setIntoTables(List<Table> intoTables) {
		this.intoTables = intoTables;
	}

	/** SELECT ... INTO the one table; null clears it. */
	public void setIntoTables(Table intoTable) {
		// JSqlParser's PlainSelect has only the list setter. This overload wraps the one table in
		// a new mutable ArrayList, so later adds through getIntoTables() work.
		this.intoTables = intoTable == null ? null : new ArrayList<>(Collections.singletonList(intoTable));
	}

	@SuppressWarnings("unchecked")
	public void setSelectItems(@SuppressWarnings("rawtypes") List list) {
		selectItems = list;
	}

	public void addSelectItems(SelectItem<?>... items) {
		if (selectItems == null) {
			selectItems = new ArrayList<>();
		}
		Collections.addAll(selectItems, items);
	}

	public void setWhere(Expression where) {
		this.where = where;
	}

	public List<Join> getJoins() {
		return joins;
	}

	public void setJoins(List<Join> list) {
		joins = list;
	}

	public void accept(SelectVisitor selectVisitor) {
		selectVisitor.visit(this);
	}

	public List<OrderByElement> getOrderByElements() {
		return orderByElements;
	}

	public void setOrderByElements(List<OrderByElement> orderByElements) {
		this.orderByElements = orderByElements;
	}

	public Limit getLimit() {
		return limit;
	}

	public void setLimit(Limit limit) {
		this.limit = limit;
	}

	public Offset getOffset() {
		return offset;
	}

	public void setOffset(Offset offset) {
		this.offset = offset;
	}

	public Fetch getFetch() {
		return fetch;
	}

	public void setFetch(Fetch fetch) {
		this.fetch = fetch;
	}

	public Top getTop() {
		return top;
	}

	public void setTop(Top top) {
		this.top = top;
	}

	public Skip getSkip() {
		return skip;
	}

	public void setSkip(Skip skip) {
		this.skip = skip;
	}

	public First getFirst() {
		return first;
	}

	public void setFirst(First first) {
		this.first = first;
	}

	public Distinct getDistinct() {
		return distinct;
	}

	public void setDistinct(Distinct distinct) {
		this.distinct = distinct;
	}

	public Expression getHaving() {
		return having;
	}

	public void setHaving(Expression expression) {
		having = expression;
	}

	public List<Expression> getGroupByColumnReferences() {
		return groupByColumnReferences;
	}

	public void setGroupByColumnReferences(List<Expression> list) {
		groupByColumnReferences = list;
	}

	public void addGroupByColumnReference(Expression expr) {
		if (groupByColumnReferences == null) {
			groupByColumnReferences = new ArrayList<>();
		}
		groupByColumnReferences.add(expr);
	}

	public OracleHierarchicalExpression getOracleHierarchical() {
		return oracleHierarchical;
	}

	public void setOracleHierarchical(OracleHierarchicalExpression oracleHierarchical) {
		this.oracleHierarchical = oracleHierarchical;
	}

	public boolean isOracleSiblings() {
		return oracleSiblings;
	}

	public void setOracleSiblings(boolean oracleSiblings) {
		this.oracleSiblings = oracleSiblings;
	}

	public boolean isForUpdate() {
		return forUpdate;
	}

	public void setForUpdate(boolean forUpdate) {
		this.forUpdate = forUpdate;
	}

	public Table getForUpdateTable() {
		return forUpdateTable;
	}

	public void setForUpdateTable(Table forUpdateTable) {
		this.forUpdateTable = forUpdateTable;
	}

	public OracleHint getOracleHint() {
		return oracleHint;
	}

	public void setOracleHint(OracleHint oracleHint) {
		this.oracleHint = oracleHint;
	}

	public void setWait(Wait wait) {
		this.wait = wait;
	}

	public Wait getWait() {
		return wait;
	}

	public void setMySqlSqlCalcFoundRows(boolean mySqlCalcFoundRows) {
		this.mySqlSqlCalcFoundRows = mySqlCalcFoundRows;
	}

	public void setMySqlSqlNoCache(boolean sqlNoCacheFlagSet) {
		this.sqlNoCacheFlag = sqlNoCacheFlagSet;
	}

	public boolean getMySqlSqlCalcFoundRows() {
		return mySqlSqlCalcFoundRows;
	}

	public boolean getMySqlSqlNoCache() {
		return sqlNoCacheFlag;
	}

	@Override
	public String toString() {
		StringBuilder sql = new StringBuilder(useBrackets ? "(SELECT " : "SELECT ");
		if (oracleHint != null) {
			sql.append(oracleHint).append(" ");
		}
		if (skip != null) {
			sql.append(skip).append(" ");
		}
		if (first != null) {
			sql.append(first).append(" ");
		}
		if (distinct != null) {
			sql.append(distinct).append(" ");
		}
		if (top != null) {
			sql.append(top).append(" ");
		}
		if (sqlNoCacheFlag) {
			sql.append("SQL_NO_CACHE ");
		}
		if (mySqlSqlCalcFoundRows) {
			sql.append("SQL_CALC_FOUND_ROWS ");
		}
		sql.append(getStringList(selectItems));
		if (intoTables != null) {
			sql.append(" INTO ").append(getStringList(intoTables));
		}
		if (fromItem != null) {
			sql.append(" FROM ").append(fromItem);
			if (joins != null) {
				for (Join join : joins) {
					sql.append(join.isSimple() ? ", " : " ").append(join);
				}
			}
			if (where != null) {
				sql.append(" WHERE ").append(where);
			}
			if (oracleHierarchical != null) {
				sql.append(oracleHierarchical);
			}
			sql.append(getFormatedList(groupByColumnReferences, "GROUP BY"));
			if (having != null) {
				sql.append(" HAVING ").append(having);
			}
			sql.append(orderByToString(oracleSiblings, orderByElements));
			if (limit != null) {
				sql.append(limit);
			}
			if (offset != null) {
				sql.append(offset);
			}
			if (fetch != null) {
				sql.append(fetch);
			}
			if (forUpdate) {
				sql.append(" FOR UPDATE");
				if (forUpdateTable != null) {
					sql.append(" OF ").append(forUpdateTable);
				}
				if (wait != null) {
					sql.append(wait);
				}
			}
		} else if (where != null) {
			sql.append(" WHERE ").append(where);
		}
		if (useBrackets) {
			sql.append(")");
		}
		return sql.toString();
	}

	public static String orderByToString(List<OrderByElement> orderByElements) {
		return orderByToString(false, orderByElements);
	}

	public static String orderByToString(boolean oracleSiblings, List<OrderByElement> orderByElements) {
		return getFormatedList(orderByElements, oracleSiblings ? "ORDER SIBLINGS BY" : "ORDER BY");
	}

	public static String getFormatedList(List<?> list, String expression) {
		return getFormatedList(list, expression, true, false);
	}

	/** " EXPRESSION item, item" (or "(item, item)" with brackets); "" for an empty list. */
	public static String getFormatedList(List<?> list, String expression, boolean useComma, boolean useBrackets) {
		String sql = getStringList(list, useComma, useBrackets);
		if (sql.length() > 0 && expression != null && expression.length() > 0) {
			sql = " " + expression + " " + sql;
		} else if (sql.length() > 0) {
			sql = " " + sql;
		}
		return sql;
	}

	public static String getStringList(List<?> list) {
		return getStringList(list, true, false);
	}

	/** The items' text joined by ", " (or " "), optionally in brackets; "" for null. */
	public static String getStringList(List<?> list, boolean useComma, boolean useBrackets) {
		if (list == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(useBrackets ? "(" : "");
		for (int i = 0; i < list.size(); i++) {
			sb.append(i > 0 ? (useComma ? ", " : " ") : "").append(list.get(i));
		}
		return sb.append(useBrackets ? ")" : "").toString();
	}
}
