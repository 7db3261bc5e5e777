// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): builds a SQL query of the served Querydsl (relocated to com.telrito.dsl)
// from a parsed SELECT, so it is written for the database the Configuration names.
package com.telrito.jsqlparser.util.deparser;

import com.telrito.dsl.core.JoinType;
import com.telrito.dsl.core.QueryFlag;
import com.telrito.dsl.core.types.OrderSpecifier;
import com.telrito.dsl.core.types.Path;
import com.telrito.dsl.core.types.SubQueryExpression;
import com.telrito.dsl.core.types.dsl.Expressions;
import com.telrito.dsl.sql.Configuration;
import com.telrito.dsl.sql.SQLCommonQuery;
import com.telrito.dsl.sql.SQLQuery;
import com.telrito.dsl.sql.SQLSerializer;
import com.telrito.jsqlparser.SqlVisitException;
import com.telrito.jsqlparser.expression.LongValue;
import com.telrito.jsqlparser.schema.Table;
import com.telrito.jsqlparser.util.SelectUtils;
import com.telrito.jsqlparser.statement.select.*;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts SELECT bodies. getCause() is the query this deparser fills: FROM items and joins given
 * to visitJoinImpl go into it.
 */
public class SelectDeParser<T> extends ExpressionDeParser {

	/**
	 * The state here is a Querydsl query with literals turned on, in place of the StringBuilder
	 * buffer and expression visitor that JSqlParser's SelectDeParser writes to.
	 */
	private final SQLQuery<T> cause;

	public SelectDeParser(Configuration conf, Variable2Value v2v) {
		super(conf, v2v);
		cause = newQuery();
	}

	/** The query this deparser fills. */
	public SQLCommonQuery<?> getCause() {
		return cause;
	}

	protected <Q> SQLQuery<Q> newQuery() {
		SQLQuery<Q> q = new SQLQuery<>(conf);
		q.setUseLiterals(true);
		return q;
	}

	/** A FROM item: [schema.]table [alias], (sub-select) alias, ... */
	public com.telrito.dsl.core.types.Expression<?> convertFromItem(FromItem item) throws SqlVisitException {
		com.telrito.dsl.core.types.Expression<?> e;
		if (item instanceof Table) {
			e = tableName((Table) item);
		} else if (item instanceof SubSelect) {
			e = convertSubSelect((SubSelect) item);
		} else if (item instanceof LateralSubSelect) {
			e = tpl("lateral {0}", convertSubSelect(((LateralSubSelect) item).getSubSelect()));
		} else if (item instanceof ParenthesisFromItem) {
			e = tpl("({0})", convertFromItem(((ParenthesisFromItem) item).getFromItem()));
		} else if (item instanceof TableFunction) {
			e = convert(((TableFunction) item).getFunction());
		} else if (item instanceof SubJoin) {
			SubJoin sj = (SubJoin) item;
			SelectDeParser<Object> sub = new SelectDeParser<>(conf, v2v);
			sub.cause.from(sub.convertFromItem(sj.getLeft()));
			if (sj.getJoinList() != null) {
				for (Join j : sj.getJoinList()) {
					sub.visitJoinImpl(j, sj.getLeft());
				}
			}
			SQLSerializer ser = new SQLSerializer(conf);
			ser.setUseLiterals(true);
			ser.serializeFromItem(sub.cause.getMetadata().getJoins());
			return text("(" + ser + ")" + (item.getAlias() == null ? "" : " " + item.getAlias().getName()));
		} else {
			return text(String.valueOf(item));
		}
		if (item.getAlias() != null) {
			e = tpl("{0}" + conf.getTemplates().getTableAlias() + "{1}", e, alias(item.getAlias()));
		}
		return e;
	}

	/** Adds the join (its right item and ON condition) to getCause(). */
	public void visitJoinImpl(Join join, FromItem fromItem) throws SqlVisitException {
		JoinType type = join.isSimple() || join.isCross() ? JoinType.DEFAULT
				: join.isLeft() ? JoinType.LEFTJOIN
						: join.isRight() ? JoinType.RIGHTJOIN : join.isFull() ? JoinType.FULLJOIN : join.isInner() ? JoinType.INNERJOIN : JoinType.JOIN;
		// NATURAL, SEMI and USING joins throw here, while JSqlParser's SelectDeParser writes those
		// keywords and the USING column list into its buffer.
		if (join.isNatural() || join.isSemi() || join.getUsingColumns() != null) {
			throw new SqlVisitException("Join not supported : " + join);
		}
		cause.getMetadata().addJoin(type, convertFromItem(join.getRightItem()));
		if (join.getOnExpression() != null) {
			cause.getMetadata().addJoinCondition(predicate(convert(join.getOnExpression())));
		}
	}

	/** (select ...) as an expression. */
	public com.telrito.dsl.core.types.Expression<?> convertSubSelect(SubSelect sub) throws SqlVisitException {
		com.telrito.dsl.core.types.Expression<?> e = convertSelectBody(sub.getSelectBody(), sub.getWithItemsList());
		return e instanceof SubQueryExpression ? e : tpl("({0})", e);
	}

	/** A query for a plain select, or the text of a set operation. */
	public com.telrito.dsl.core.types.Expression<?> convertSelectBody(SelectBody body, List<WithItem> withs) throws SqlVisitException {
		if (body instanceof PlainSelect) {
			return convertPlainSelect((PlainSelect) body, withs);
		}
		StringBuilder with = new StringBuilder();
		for (WithItem w : withs == null ? new ArrayList<WithItem>() : withs) {
			with.append(with.length() == 0 ? "with " + (w.isRecursive() ? "recursive " : "") : ", ")
					.append(SelectUtils.toString(new SelectUtils.Configured(identifier(null, w.getName()), conf)))
					.append(w.getWithItemList() == null ? "" : " " + PlainSelect.getStringList(w.getWithItemList(), true, true))
					.append(" as (").append(toSQL(w.getSelectBody())).append(")\n");
		}
		return text(with + toSQL(body));
	}

	/** The SQL of a select body (plain select or set operation). */
	public String toSQL(SelectBody body) throws SqlVisitException {
		if (body instanceof PlainSelect) {
			return convertPlainSelect((PlainSelect) body, null).getSQL().getSQL();
		} else if (body instanceof WithItem) {
			return toSQL(((WithItem) body).getSelectBody());
		} else if (body instanceof SetOperationList) {
			SetOperationList so = (SetOperationList) body;
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < so.getSelects().size(); i++) {
				if (i > 0) {
					sb.append('\n').append(so.getOperations().get(i - 1).toString().toLowerCase()).append('\n');
				}
				boolean br = so.getBrackets() != null && so.getBrackets().size() > i && so.getBrackets().get(i);
				String s = toSQL(so.getSelects().get(i));
				sb.append(br ? "(" + s + ")" : s);
			}
			if (so.getOrderByElements() != null && !so.getOrderByElements().isEmpty()) {
				SQLSerializer ser = new SQLSerializer(conf);
				ser.setUseLiterals(true);
				ser.handleOrderBy(orderBy(so.getOrderByElements()));
				sb.append("\norder by ").append(ser);
			}
			if (so.getLimit() != null) {
				sb.append(so.getLimit());
			}
			return sb.toString();
		}
		throw new SqlVisitException("Unsupported select : " + body);
	}

	protected List<OrderSpecifier<?>> orderBy(List<OrderByElement> orders) throws SqlVisitException {
		List<OrderSpecifier<?>> lst = new ArrayList<>();
		for (OrderByElement o : orders) {
			lst.add(converOrderSpecifier(o));
		}
		return lst;
	}

	protected void addWiths(SQLQuery<?> q, List<WithItem> withs) throws SqlVisitException {
		for (WithItem w : withs) {
			com.telrito.dsl.core.types.Expression<?> body = convertSelectBody(w.getSelectBody(), null);
			Path<?> name = Expressions.path(Object.class, w.getName());
			if (w.getWithItemList() != null) {
				List<Path<?>> cols = new ArrayList<>();
				for (SelectItem<?> c : w.getWithItemList()) {
					cols.add(Expressions.path(Object.class, c.toString()));
				}
				(w.isRecursive() ? q.withRecursive(name, cols.toArray(new Path<?>[0])) : q.with(name, cols.toArray(new Path<?>[0]))).as(body);
			} else if (w.isRecursive()) {
				q.withRecursive(name, body);
			} else {
				q.with(name, body);
			}
		}
	}

	/** The query of a plain select with the given WITH items. */
	public SQLQuery<?> convertPlainSelect(PlainSelect ps, List<WithItem> withs) throws SqlVisitException {
		SelectDeParser<Object> sub = new SelectDeParser<>(conf, v2v);
		SQLQuery<Object> q = sub.cause;
		if (withs != null) {
			addWiths(q, withs);
		}
		List<com.telrito.dsl.core.types.Expression<?>> items = new ArrayList<>();
		for (Object item : ps.getSelectItems()) {
			if (item instanceof SelectExpressionItem && ((SelectExpressionItem) item).getAlias() != null) {
				SelectExpressionItem si = (SelectExpressionItem) item;
				items.add(tpl("{0} as {1}", convert(si.getExpression()), alias(si.getAlias())));
			} else {
				items.add(item instanceof AllColumns ? text("*")
						: item instanceof AllTableColumns ? tpl("{0}.*", tableName(((AllTableColumns) item).getTable()))
								: convert((SelectExpressionItem) item));
			}
		}
		q.select(items.toArray(new com.telrito.dsl.core.types.Expression<?>[0]));
		if (ps.getDistinct() != null) {
			q.distinct();
		}
		if (ps.getIntoTables() != null && !ps.getIntoTables().isEmpty()) {
			List<Object> into = new ArrayList<>();
			for (Table t : ps.getIntoTables()) {
				into.add(tableName(t));
			}
			q.addFlag(QueryFlag.Position.AFTER_PROJECTION, tpl("\ninto {0}", list(into)));
		}
		if (ps.getFromItem() != null) {
			q.from(sub.convertFromItem(ps.getFromItem()));
			if (ps.getJoins() != null) {
				for (Join j : ps.getJoins()) {
					sub.visitJoinImpl(j, ps.getFromItem());
				}
			}
		}
		if (ps.getWhere() != null) {
			q.where(predicate(convert(ps.getWhere())));
		}
		if (ps.getGroupByColumnReferences() != null) {
			q.groupBy(convertAll(ps.getGroupByColumnReferences()).toArray(new com.telrito.dsl.core.types.Expression<?>[0]));
		}
		if (ps.getHaving() != null) {
			q.having(predicate(convert(ps.getHaving())));
		}
		if (ps.getOrderByElements() != null) {
			q.orderBy(orderBy(ps.getOrderByElements()).toArray(new OrderSpecifier<?>[0]));
		}
		Limit lm = ps.getLimit();
		// LIMIT ALL and LIMIT NULL add nothing to the query here, whereas JSqlParser keeps them in
		// the SQL it writes.
		if (lm != null && !lm.isLimitAll() && !lm.isLimitNull()) {
			if ((lm.getRowCount() == null || lm.getRowCount() instanceof LongValue) && (lm.getOffset() == null || lm.getOffset() instanceof LongValue)) {
				if (lm.getRowCount() != null) {
					q.limit(((LongValue) lm.getRowCount()).getValue());
				}
				if (lm.getOffset() != null) {
					q.offset(((LongValue) lm.getOffset()).getValue());
				}
			} else {
				q.addFlag(QueryFlag.Position.END, tpl("\nlimit {0}" + (lm.getOffset() == null ? "" : " offset {1}"), convert(lm.getRowCount()),
						lm.getOffset() == null ? text("") : convert(lm.getOffset())));
			}
		}
		// A TOP whose expression is not a number literal is left out here, as are OFFSET or FETCH
		// given as JDBC parameters; JSqlParser writes all of them.
		if (ps.getTop() != null && ps.getTop().getExpression() instanceof LongValue) {
			q.limit(((LongValue) ps.getTop().getExpression()).getValue());
		}
		if (ps.getOffset() != null && ps.getOffset().getOffsetJdbcParameter() == null) {
			q.offset(ps.getOffset().getOffset());
		}
		if (ps.getFetch() != null && ps.getFetch().getFetchJdbcParameter() == null) {
			q.limit(ps.getFetch().getRowCount());
		}
		if (ps.isForUpdate()) {
			q.forUpdate();
		}
		return q;
	}
}
