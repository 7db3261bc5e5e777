// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): helpers between parsed SQL and the SQL templates (served Querydsl,
// relocated to com.telrito.dsl).
package com.telrito.jsqlparser.util;

import com.telrito.dsl.core.types.Expression;
import com.telrito.dsl.core.types.Visitor;
import com.telrito.dsl.sql.Configuration;
import com.telrito.dsl.sql.SQLSerializer;
import com.telrito.jsqlparser.SqlVisitException;
import com.telrito.jsqlparser.statement.select.FromItem;
import com.telrito.jsqlparser.util.deparser.SelectDeParser;

public final class SelectUtils {

	private SelectUtils() {
	}

	/** A converted expression with the configuration it is to be written with. */
	public static final class Configured implements Expression<Object> {

		private static final long serialVersionUID = 1L;
		private final Expression<?> expr;
		private final Configuration conf;

		public Configured(Expression<?> expr, Configuration conf) {
			this.expr = expr;
			this.conf = conf;
		}

		@Override
		public <R, C> R accept(Visitor<R, C> v, C context) {
			return expr.accept(v, context);
		}

		@Override
		public Class<?> getType() {
			return expr.getType();
		}

		@Override
		public String toString() {
			return SelectUtils.toString(this);
		}
	}

	/** The SQL text of a converted expression, values written as literals. */
	public static String toString(Expression<?> expr) {
		if (expr == null) {
			return "";
		}
		SQLSerializer ser = new SQLSerializer(expr instanceof Configured ? ((Configured) expr).conf : Configuration.Default());
		ser.setUseLiterals(true);
		ser.handle(expr);
		return ser.toString();
	}

	/** A FROM item converted by the deparser, for its query's from(). */
	public static Expression<?> convertFromItemToExpression(SelectDeParser<?> deparser, FromItem fromItem) throws SqlVisitException {
		return deparser.convertFromItem(fromItem);
	}
}
