// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): turns parsed expressions into SQL template expressions (served Querydsl,
// relocated to com.telrito.dsl) so the SQL is written for the database the Configuration names.
package com.telrito.jsqlparser.util.deparser;

import com.telrito.dsl.core.types.ExpressionUtils;
import com.telrito.dsl.core.types.Operator;
import com.telrito.dsl.core.types.Ops;
import com.telrito.dsl.core.types.Order;
import com.telrito.dsl.core.types.OrderSpecifier;
import com.telrito.dsl.core.types.Path;
import com.telrito.dsl.core.types.Predicate;
import com.telrito.dsl.core.types.dsl.Expressions;
import com.telrito.dsl.sql.Configuration;
import com.telrito.jsqlparser.SqlVisitException;
import com.telrito.jsqlparser.expression.*;
import com.telrito.jsqlparser.expression.operators.arithmetic.*;
import com.telrito.jsqlparser.expression.operators.conditional.AndExpression;
import com.telrito.jsqlparser.expression.operators.conditional.OrExpression;
import com.telrito.jsqlparser.expression.operators.relational.*;
import com.telrito.jsqlparser.schema.Column;
import com.telrito.jsqlparser.schema.Table;
import com.telrito.jsqlparser.statement.select.OrderByElement;
import com.telrito.jsqlparser.statement.select.SelectExpressionItem;
import com.telrito.jsqlparser.statement.select.SubSelect;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Converts parsed expressions. Identifiers become paths (quoted as the templates say, names
 * already quoted in the text stay as written), operators become the templates' operations,
 * variables take their value from the Variable2Value callback; what has no conversion is written
 * as its parsed text.
 */
public class ExpressionDeParser {

	/**
	 * JSqlParser writes every binary operator as text between its two sides. Here only the classes
	 * in this map become Querydsl operations; any other BinaryExpression goes through a text
	 * template built from getStringExpression().
	 */
	private static final Map<Class<?>, Operator> OPS = new HashMap<>();
	static {
		OPS.put(Addition.class, Ops.ADD);
		OPS.put(Subtraction.class, Ops.SUB);
		OPS.put(Multiplication.class, Ops.MULT);
		OPS.put(Division.class, Ops.DIV);
		OPS.put(Modulo.class, Ops.MOD);
		OPS.put(Concat.class, Ops.CONCAT);
		OPS.put(AndExpression.class, Ops.AND);
		OPS.put(OrExpression.class, Ops.OR);
		OPS.put(EqualsTo.class, Ops.EQ);
		OPS.put(NotEqualsTo.class, Ops.NE);
		OPS.put(GreaterThan.class, Ops.GT);
		OPS.put(GreaterThanEquals.class, Ops.GOE);
		OPS.put(MinorThan.class, Ops.LT);
		OPS.put(MinorThanEquals.class, Ops.LOE);
	}

	protected final Configuration conf;
	protected final Variable2Value v2v;

	/**
	 * Here the deparser is built from a Configuration (Configuration.Default() when null) and a
	 * Variable2Value callback, and convert returns Querydsl template expressions. JSqlParser's
	 * ExpressionDeParser instead implements ExpressionVisitor and appends SQL text to the
	 * StringBuilder buffer it is given.
	 */
	public ExpressionDeParser(Configuration conf, Variable2Value v2v) {
		this.conf = conf == null ? Configuration.Default() : conf;
		this.v2v = v2v;
	}

	public Configuration getConfiguration() {
		return conf;
	}

	public Variable2Value getVariable2Value() {
		return v2v;
	}

	/** The expression converted, carrying this configuration for SelectUtils.toString. */
	public com.telrito.dsl.core.types.Expression<?> converExpression(Expression<?> exp) throws SqlVisitException {
		return new com.telrito.jsqlparser.util.SelectUtils.Configured(convert(exp), conf);
	}

	/** ORDER BY item: expression, direction and nulls first/last. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public OrderSpecifier<?> converOrderSpecifier(OrderByElement o) throws SqlVisitException {
		OrderSpecifier.NullHandling nulls = o.getNullOrdering() == OrderByElement.NullOrdering.NULLS_FIRST ? OrderSpecifier.NullHandling.NullsFirst
				: o.getNullOrdering() == OrderByElement.NullOrdering.NULLS_LAST ? OrderSpecifier.NullHandling.NullsLast
						: OrderSpecifier.NullHandling.Default;
		return new OrderSpecifier(o.isAsc() ? Order.ASC : Order.DESC, (com.telrito.dsl.core.types.Expression) convert(o.getExpression()), nulls);
	}

	/** A template over the given arguments ({0}, {1}, ...). */
	protected static com.telrito.dsl.core.types.Expression<?> tpl(String template, Object... args) {
		return Expressions.template(Object.class, template, Arrays.asList(args));
	}

	/** Text written as it is. */
	protected static com.telrito.dsl.core.types.Expression<?> text(String sql) {
		return tpl(sql);
	}

	protected static Predicate predicate(com.telrito.dsl.core.types.Expression<?> e) {
		return e instanceof Predicate ? (Predicate) e : Expressions.booleanTemplate("{0}", e);
	}

	protected static boolean isQuoted(String name) {
		return name.length() > 1 && (name.startsWith("\"") && name.endsWith("\"") || name.startsWith("`") && name.endsWith("`")
				|| name.startsWith("[") && name.endsWith("]"));
	}

	/** parent.name (or name without parent) as an identifier. */
	protected static com.telrito.dsl.core.types.Expression<?> identifier(com.telrito.dsl.core.types.Expression<?> parent, String name) {
		if (isQuoted(name)) {
			return parent == null ? text(name) : tpl("{0}." + name, parent);
		}
		if (parent == null) {
			return Expressions.path(Object.class, name);
		}
		if (parent instanceof Path) {
			return Expressions.path(Object.class, (Path<?>) parent, name);
		}
		return tpl("{0}.{1}", parent, Expressions.path(Object.class, name));
	}

	/** [database.][schema.]name of a table, without its alias. */
	protected com.telrito.dsl.core.types.Expression<?> tableName(Table tbl) {
		com.telrito.dsl.core.types.Expression<?> parent = null;
		if (tbl.getDatabase() != null && tbl.getDatabase().getDatabaseName() != null) {
			parent = identifier(null, tbl.getDatabase().getDatabaseName());
		}
		if (tbl.getSchemaName() != null) {
			parent = identifier(parent, tbl.getSchemaName());
		}
		return identifier(parent, tbl.getName());
	}

	/** The alias as an identifier. */
	protected com.telrito.dsl.core.types.Expression<?> alias(Alias alias) {
		return identifier(null, alias.getName());
	}

	protected List<com.telrito.dsl.core.types.Expression<?>> convertAll(Collection<? extends Expression> exps) throws SqlVisitException {
		List<com.telrito.dsl.core.types.Expression<?>> lst = new ArrayList<>();
		if (exps != null) {
			for (Expression e : exps) {
				lst.add(convert(e));
			}
		}
		return lst;
	}

	/** "{0}, {1}, ..." over the list, "" for none. */
	protected static com.telrito.dsl.core.types.Expression<?> list(List<?> args) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < args.size(); i++) {
			sb.append(i == 0 ? "" : ", ").append('{').append(i).append('}');
		}
		return Expressions.template(Object.class, sb.toString(), args);
	}

	/** The value of a variable written as SQL: text as it is, numbers and lists as literals. */
	protected com.telrito.dsl.core.types.Expression<?> value(Object v) {
		if (v == null) {
			return text("null");
		} else if (v instanceof String) {
			return text((String) v);
		} else if (v instanceof Collection) {
			List<Object> lst = new ArrayList<>();
			for (Object o : (Collection<?>) v) {
				lst.add(Expressions.constant(o == null ? "" : o));
			}
			return lst.isEmpty() ? text("null") : list(lst);
		}
		return Expressions.constant(v);
	}

	/** Converts one parsed expression; unsupported pieces are written as their parsed text. */
	public com.telrito.dsl.core.types.Expression<?> convert(Expression<?> e) throws SqlVisitException {
		if (e == null) {
			return null;
		}
		try {
			return convertImpl(e);
		} catch (SqlVisitException | RuntimeException err) {
			throw err instanceof SqlVisitException ? (SqlVisitException) err : new SqlVisitException("Failed to convert " + e, err);
		}
	}

	protected com.telrito.dsl.core.types.Expression<?> convertImpl(Expression<?> e) throws SqlVisitException {
		if (e instanceof Column) {
			Column col = (Column) e;
			Table t = col.getTable();
			return identifier(t == null || t.getName() == null ? null : tableName(t), col.getColumnName());
		} else if (e instanceof UserVariable) {
			UserVariable var = (UserVariable) e;
			// With a callback, the variable is replaced by the value getValue returns for its name
			// and operator, written through value(). JSqlParser writes the variable itself, as
			// this branch also does when v2v is null.
			return v2v == null ? text(var.toString()) : value(v2v.getValue(var.getVaribleName(), var.getOperatorName()));
		} else if (e instanceof SelectExpressionItem) {
			SelectExpressionItem item = (SelectExpressionItem) e;
			com.telrito.dsl.core.types.Expression<?> exp = convert(item.getExpression());
			return item.getAlias() == null ? exp : tpl("{0} as {1}", exp, alias(item.getAlias()));
		} else if (e instanceof StringValue) {
			StringValue s = (StringValue) e;
			// A string without a prefix becomes a constant, with each doubled quote turned into a
			// single one. JSqlParser writes the quoted text as parsed, which this branch keeps
			// only for prefixed strings.
			return s.getPrefix() == null ? Expressions.constant(s.getValue().replace("''", "'")) : text(s.toString());
		} else if (e instanceof LongValue) {
			return text(((LongValue) e).getStringValue());
		} else if (e instanceof DateValue) {
			return Expressions.constant(((DateValue) e).getValue());
		} else if (e instanceof TimeValue) {
			return Expressions.constant(((TimeValue) e).getValue());
		} else if (e instanceof TimestampValue) {
			return Expressions.constant(((TimestampValue) e).getValue());
		} else if (e instanceof Parenthesis) {
			com.telrito.dsl.core.types.Expression<?> in = tpl("({0})", convert(((Parenthesis) e).getExpression()));
			return ((Parenthesis) e).isNot() ? tpl("not {0}", in) : in;
		} else if (e instanceof LikeExpression) {
			LikeExpression like = (LikeExpression) e;
			String t = "{0} " + (like.isNot() ? "not " : "") + (like.isCaseInsensitive() ? "ilike" : "like") + " {1}";
			if (like.getEscape() != null) {
				return tpl(t + " escape {2}", convert(like.getLeftExpression()), convert(like.getRightExpression()),
						Expressions.constant(like.getEscape()));
			}
			return tpl(t, convert(like.getLeftExpression()), convert(like.getRightExpression()));
		} else if (e instanceof SQLGroupConcat) {
			SQLGroupConcat g = (SQLGroupConcat) e;
			return groupConcat(g.isDistinct(), g.getExpressionList(), g.getOrderByElements(), g.getSeparator());
		} else if (e instanceof BinaryExpression) {
			BinaryExpression b = (BinaryExpression) e;
			Operator op = OPS.get(e.getClass());
			com.telrito.dsl.core.types.Expression<?> l = convert(b.getLeftExpression()), r = convert(b.getRightExpression());
			com.telrito.dsl.core.types.Expression<?> res = op != null ? ExpressionUtils.operation(op.getType(), op, l, r)
					: tpl("{0} " + b.getStringExpression() + " {1}", l, r);
			return b.isNot() ? ExpressionUtils.operation(Boolean.class, Ops.NOT, res) : res;
		} else if (e instanceof IsNullExpression) {
			IsNullExpression n = (IsNullExpression) e;
			return ExpressionUtils.operation(Boolean.class, n.isNot() ? Ops.IS_NOT_NULL : Ops.IS_NULL, convert(n.getLeftExpression()));
		} else if (e instanceof Between) {
			Between b = (Between) e;
			return tpl("{0} " + (b.isNot() ? "not " : "") + "between {1} and {2}", convert(b.getLeftExpression()),
					convert(b.getBetweenExpressionStart()), convert(b.getBetweenExpressionEnd()));
		} else if (e instanceof InExpression) {
			InExpression in = (InExpression) e;
			com.telrito.dsl.core.types.Expression<?> left = in.getLeftExpression() != null ? convert(in.getLeftExpression())
					: itemsList(in.getLeftItemsList());
			return tpl("{0} " + (in.isNot() ? "not " : "") + "in {1}", left, itemsList(in.getRightItemsList()));
		} else if (e instanceof ExistsExpression) {
			ExistsExpression ex = (ExistsExpression) e;
			return tpl((ex.isNot() ? "not " : "") + "exists {0}", convert(ex.getRightExpression()));
		} else if (e instanceof NotExpression) {
			return ExpressionUtils.operation(Boolean.class, Ops.NOT, convert(((NotExpression) e).getExpression()));
		} else if (e instanceof SignedExpression) {
			return tpl(((SignedExpression) e).getSign() + "{0}", convert(((SignedExpression) e).getExpression()));
		} else if (e instanceof Function) {
			return function((Function) e);
		} else if (e instanceof MySQLGroupConcat) {
			MySQLGroupConcat g = (MySQLGroupConcat) e;
			return groupConcat(g.isDistinct(), g.getExpressionList() == null ? null : g.getExpressionList().getExpressions(),
					g.getOrderByElements(), g.getSeparator() == null ? null : "'" + g.getSeparator() + "'");
		} else if (e instanceof CaseExpression) {
			CaseExpression c = (CaseExpression) e;
			List<Object> args = new ArrayList<>();
			StringBuilder t = new StringBuilder("case");
			if (c.getSwitchExpression() != null) {
				t.append(" {").append(args.size()).append('}');
				args.add(convert(c.getSwitchExpression()));
			}
			for (Expression w : c.getWhenClauses()) {
				WhenClause wc = (WhenClause) w;
				t.append(" when {").append(args.size()).append("} then {").append(args.size() + 1).append('}');
				args.add(convert(wc.getWhenExpression()));
				args.add(convert(wc.getThenExpression()));
			}
			if (c.getElseExpression() != null) {
				t.append(" else {").append(args.size()).append('}');
				args.add(convert(c.getElseExpression()));
			}
			return Expressions.template(Object.class, t.append(" end").toString(), args);
		} else if (e instanceof CastExpression) {
			CastExpression c = (CastExpression) e;
			return c.isUseCastKeyword() ? tpl("cast({0} as " + c.getType() + ")", convert(c.getLeftExpression()))
					: tpl("{0}::" + c.getType(), convert(c.getLeftExpression()));
		} else if (e instanceof ExpressionList) {
			return list(convertAll(((ExpressionList<?>) e).getExpressions()));
		} else if (e instanceof RowConstructor) {
			RowConstructor rc = (RowConstructor) e;
			return tpl((rc.getName() == null ? "" : rc.getName()) + "({0})", list(convertAll(rc.getExprList().getExpressions())));
		} else if (e instanceof SubSelect) {
			return new SelectDeParser<Object>(conf, v2v).convertSubSelect((SubSelect) e);
		} else if (e instanceof AllComparisonExpression) {
			return tpl("all {0}", convert(((AllComparisonExpression) e).getSubSelect()));
		} else if (e instanceof AnyComparisonExpression) {
			AnyComparisonExpression a = (AnyComparisonExpression) e;
			return tpl(a.getAnyType().name().toLowerCase() + " {0}", convert(a.getSubSelect()));
		}
		// NullValue, DoubleValue, HexValue, parameters, analytic, interval, extract, ...: as parsed
		return text(e.toString());
	}

	/** The right side of IN: (values) or a sub-select. */
	protected com.telrito.dsl.core.types.Expression<?> itemsList(ItemsList items) throws SqlVisitException {
		if (items instanceof SubSelect) {
			return convert((SubSelect) items);
		} else if (items instanceof ExpressionList) {
			return tpl("({0})", list(convertAll(((ExpressionList<?>) items).getExpressions())));
		} else if (items instanceof MultiExpressionList) {
			List<Object> rows = new ArrayList<>();
			for (ExpressionList row : ((MultiExpressionList) items).getExprList()) {
				rows.add(tpl("({0})", list(convertAll(row.getExpressions()))));
			}
			return tpl("({0})", list(rows));
		}
		return text(String.valueOf(items));
	}

	protected com.telrito.dsl.core.types.Expression<?> function(Function f) throws SqlVisitException {
		if (f.getKeep() != null || f.getAttribute() != null) {
			return text(f.toString());
		}
		String t;
		List<com.telrito.dsl.core.types.Expression<?>> args = new ArrayList<>();
		if (f.isAllColumns()) {
			t = f.getName() + "(*)";
		} else {
			args = convertAll(f.getExpressionList());
			t = f.getName() + "(" + (f.isDistinct() ? "distinct " : "") + (args.isEmpty() ? "" : "{0}") + ")";
		}
		if (f.isEscaped()) {
			t = "{fn " + t + "}";
		}
		return args.isEmpty() ? text(t) : tpl(t, list(args));
	}

	protected com.telrito.dsl.core.types.Expression<?> groupConcat(boolean distinct, List<Expression> args, List<OrderByElement> orders,
			String separator) throws SqlVisitException {
		StringBuilder t = new StringBuilder("group_concat(" + (distinct ? "distinct " : "") + "{0}");
		List<Object> parts = new ArrayList<>();
		parts.add(list(convertAll(args)));
		if (orders != null && !orders.isEmpty()) {
			List<Object> specs = new ArrayList<>();
			for (OrderByElement o : orders) {
				specs.add(tpl("{0}" + (o.isAsc() ? "" : " desc"), convert(o.getExpression())));
			}
			t.append(" order by {1}");
			parts.add(list(specs));
		}
		if (separator != null) {
			t.append(" separator ").append(separator);
		}
		return Expressions.template(Object.class, t.append(')').toString(), parts);
	}
}
