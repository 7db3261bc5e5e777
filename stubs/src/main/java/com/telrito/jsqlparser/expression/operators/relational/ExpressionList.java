// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): the expression list, typed, also usable as an expression, with size()
// (see ExpressionListBase).
package com.telrito.jsqlparser.expression.operators.relational;

import com.telrito.jsqlparser.expression.Expression;
import com.telrito.jsqlparser.expression.ExpressionVisitor;
import com.telrito.jsqlparser.statement.select.PlainSelect;

import java.util.Arrays;
import java.util.List;

/**
 * A list of expressions, e.g. function arguments, GROUP BY items or IN values. The list itself is
 * kept by the untyped base, so a raw ExpressionList still gives List&lt;Expression&gt;.
 */
public class ExpressionList<T> extends ExpressionListBase implements ItemsList, Expression<T> {

	public ExpressionList() {
	}

	public ExpressionList(List<Expression> expressions) {
		setExpressions(expressions);
	}

	public ExpressionList(Expression... expressions) {
		setExpressions(Arrays.asList(expressions));
	}

	@Override
	public void accept(ItemsListVisitor itemsListVisitor) {
		itemsListVisitor.visit(this);
	}

	/** Visits each expression in turn. */
	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		if (getExpressions() != null) {
			for (Expression e : getExpressions()) {
				e.accept(expressionVisitor);
			}
		}
	}

	@Override
	public String toString() {
		return PlainSelect.getStringList(getExpressions(), true, true);
	}
}
