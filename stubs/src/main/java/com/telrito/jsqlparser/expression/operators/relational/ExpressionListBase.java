// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): the untyped holder of ExpressionList's expressions.
package com.telrito.jsqlparser.expression.operators.relational;

import com.telrito.jsqlparser.expression.Expression;
import com.telrito.jsqlparser.parser.ASTNodeAccessImpl;

import java.util.List;

public abstract class ExpressionListBase extends ASTNodeAccessImpl {

	private List<Expression> expressions;

	public List<Expression> getExpressions() {
		return expressions;
	}

	public void setExpressions(List<Expression> list) {
		expressions = list;
	}

	/** Number of expressions, 0 when none are set. */
	public int size() {
		return expressions == null ? 0 : expressions.size();
	}
}
