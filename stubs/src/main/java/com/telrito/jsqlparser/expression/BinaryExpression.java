// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): the binary expression base with getExpressionList().
package com.telrito.jsqlparser.expression;

import com.telrito.jsqlparser.parser.ASTNodeAccessImpl;

import java.util.ArrayList;
import java.util.List;

/** Left and right operand joined by an operator (getStringExpression), optionally negated. */
public abstract class BinaryExpression extends ASTNodeAccessImpl implements Expression<Object> {

	private Expression leftExpression;
	private Expression rightExpression;
	private boolean not = false;

	public Expression getLeftExpression() {
		return leftExpression;
	}

	public Expression getRightExpression() {
		return rightExpression;
	}

	public void setLeftExpression(Expression expression) {
		leftExpression = expression;
	}

	public void setRightExpression(Expression expression) {
		rightExpression = expression;
	}

	/** The operands that are set, left first. */
	public List<Expression> getExpressionList() {
		List<Expression> lst = new ArrayList<>(2);
		if (leftExpression != null) {
			lst.add(leftExpression);
		}
		if (rightExpression != null) {
			lst.add(rightExpression);
		}
		return lst;
	}

	public void setNot() {
		not = true;
	}

	public void removeNot() {
		not = false;
	}

	public boolean isNot() {
		return not;
	}

	@Override
	public String toString() {
		return (not ? "NOT " : "") + getLeftExpression() + " " + getStringExpression() + " " + getRightExpression();
	}

	public abstract String getStringExpression();
}
