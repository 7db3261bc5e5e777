// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): the function call with getFuncName() and getExpressionList().
package com.telrito.jsqlparser.expression;

import com.telrito.jsqlparser.expression.operators.relational.ExpressionList;
import com.telrito.jsqlparser.parser.ASTNodeAccessImpl;

import java.util.List;

/** A function call: name(args), name(*), name(distinct args), optionally {fn ...} escaped. */
public class Function extends ASTNodeAccessImpl implements Expression<Object> {

	private String name;
	private ExpressionList parameters;
	private boolean allColumns;
	private boolean distinct;
	private boolean isEscaped;
	private String attribute;
	private KeepExpression keep;

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public String getName() {
		return name;
	}

	/** Same as getName(). */
	public String getFuncName() {
		return name;
	}

	public void setName(String string) {
		name = string;
	}

	public boolean isAllColumns() {
		return allColumns;
	}

	public void setAllColumns(boolean b) {
		allColumns = b;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean b) {
		distinct = b;
	}

	public ExpressionList getParameters() {
		return parameters;
	}

	public void setParameters(ExpressionList list) {
		parameters = list;
	}

	/** The arguments, or null when there are none. */
	public List<Expression> getExpressionList() {
		return parameters == null ? null : parameters.getExpressions();
	}

	public boolean isEscaped() {
		return isEscaped;
	}

	public void setEscaped(boolean isEscaped) {
		this.isEscaped = isEscaped;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public KeepExpression getKeep() {
		return keep;
	}

	public void setKeep(KeepExpression keep) {
		this.keep = keep;
	}

	@Override
	public String toString() {
		// When allColumns is set, this stub writes "(*)" and drops any parameters and DISTINCT.
		// JSqlParser instead writes the parameter list with ALL (or DISTINCT) after its opening
		// bracket, and uses "(*)" only when there are no parameters.
		String params = allColumns ? "(*)" : parameters == null ? "()" : "(" + (distinct ? "DISTINCT " : "") + parameters + ")";
		String s = name + params;
		if (attribute != null) {
			s += "." + attribute;
		}
		if (keep != null) {
			s += " " + keep;
		}
		return isEscaped ? "{fn " + s + "}" : s;
	}
}
