/*
 * Turns parsed SQL parts back into SQL text. The parts can be a whole statement, an expression,
 * ORDER BY elements, or a FROM item with its joins. Each deParse call builds fresh deparser or
 * serializer objects, so between calls an instance keeps only the configuration and the
 * variable-to-value mapper it was given. All calls read the configuration through getConfig, which
 * substitutes Configuration.Default() while none is set, and all pass along the mapper, which may
 * be null.
 */
package com.telrito.dfc.mgr.sqlComponent;

import com.google.common.collect.ImmutableList;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dsl.core.types.OrderSpecifier;
import com.telrito.dsl.sql.Configuration;
import com.telrito.dsl.sql.SQLQuery;
import com.telrito.dsl.sql.SQLSerializer;
import com.telrito.jsqlparser.SqlVisitException;
import com.telrito.jsqlparser.expression.Expression;
import com.telrito.jsqlparser.statement.Statement;
import com.telrito.jsqlparser.statement.select.FromItem;
import com.telrito.jsqlparser.statement.select.Join;
import com.telrito.jsqlparser.statement.select.OrderByElement;
import com.telrito.jsqlparser.util.SelectUtils;
import com.telrito.jsqlparser.util.deparser.ExpressionDeParser;
import com.telrito.jsqlparser.util.deparser.OrderByDeparser;
import com.telrito.jsqlparser.util.deparser.SelectDeParser;
import com.telrito.jsqlparser.util.deparser.StatementDeParser;
import com.telrito.jsqlparser.util.deparser.Variable2Value;

import java.util.List;

public class SqlDeparser {

	/**
	 * Null until set; callers reading through getConfig get the default configuration instead.
	 */
	Configuration _conf = null;
	/**
	 * Passed unchanged to every deparser this class creates; the no-argument and one-argument
	 * constructors leave it null.
	 */
	Variable2Value _v2v = null;

	public SqlDeparser() {
		this(null, null);
	}

	public SqlDeparser(Configuration conf) {
		this(conf, null);
	}
	
	public SqlDeparser(Configuration conf, Variable2Value v2v) {
		_conf = conf;
		_v2v = v2v;
	}
	
	public Configuration getConfig() {
		// Evaluated on every call, so a later setConfig takes effect for the next deParse without
		// a new instance.
		return _conf == null ? Configuration.Default() : _conf;
	}

	public void setConfig(Configuration conf) {
		_conf = conf;
	}

	public String deParse(Statement sts) throws SqlVisitException {
		// The statement visits this deparser, which collects the text that getSQL reads back; the
		// first constructor argument is passed as null.
		StatementDeParser parser = new StatementDeParser(null, getConfig(), _v2v);
		sts.accept(parser);
		return parser.getSQL();
	}

	@SuppressWarnings("rawtypes")
	public String deParse(Expression<?> exp) throws SqlVisitException {
		try {
			// ExpressionDeParser first converts the expression, and SelectUtils then renders the
			// result as a string.
			return SelectUtils.toString(new ExpressionDeParser(getConfig(), _v2v).converExpression(exp));
		} catch (Throwable err) {
			err.printStackTrace();
			ToolUtilities.throwRuntimeException(err);
		}
		return null;
	}

	public String deParse(OrderByElement... orderByElements) throws SqlVisitException {
		OrderByDeparser deparser = new OrderByDeparser(getConfig(), _v2v);
		SQLSerializer serializer = new SQLSerializer(getConfig());
		// Literal mode is switched on before serializing.
		serializer.setUseLiterals(true);
		ImmutableList.Builder<OrderSpecifier<?>> build = ImmutableList.builder();
		// Elements keep their argument order in the immutable list, so ORDER BY a DESC, b yields
		// the specifiers for a and then b.
		for (OrderByElement o : orderByElements) {
			build.add(deparser.converOrderSpecifier(o));
		}
		serializer.handleOrderBy(build.build());
		return serializer.toString();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public String deParse(FromItem fromItem, List<Join> joins) throws SqlVisitException {
		SelectDeParser<?> depaser = new SelectDeParser(getConfig(), _v2v);
		// The deparser's cause object is used as the query that collects the FROM item and joins;
		// the cast through Object lets the raw value be treated as SQLQuery.
		SQLQuery<?> query = (SQLQuery) (Object) depaser.getCause();
		// The FROM item is added first, and every join below is then visited with that same item
		// passed in.
		query.from(SelectUtils.convertFromItemToExpression(depaser, fromItem));
		// A null join list yields text for the FROM item alone.
		if (joins != null) {
			for (Join join : joins) {
				depaser.visitJoinImpl(join, fromItem);
			}
		}
		SQLSerializer serializer = new SQLSerializer(getConfig());
		serializer.setUseLiterals(true);
		// The text comes from the join list in the query metadata, which the steps above filled.
		serializer.serializeFromItem(query.getMetadata().getJoins());
		return serializer.toString();
	}

}
