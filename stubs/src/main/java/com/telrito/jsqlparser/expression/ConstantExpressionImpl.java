// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): base of constant (literal) expressions.
package com.telrito.jsqlparser.expression;

import com.telrito.jsqlparser.parser.ASTNodeAccessImpl;

/** A literal value. */
public abstract class ConstantExpressionImpl extends ASTNodeAccessImpl implements Expression<Object> {

	/** The value in Java form. */
	public abstract Object getValue();
}
