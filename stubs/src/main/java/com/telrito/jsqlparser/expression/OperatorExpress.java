// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): an expression made of an operator over a list of operand expressions.
package com.telrito.jsqlparser.expression;

import java.util.List;

public interface OperatorExpress {

	/** The operands, in order; may be null. */
	List<Expression> getExpressionList();
}
