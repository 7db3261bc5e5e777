// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): the user variable (@name) with getVaribleName().
package com.telrito.jsqlparser.expression;

import com.telrito.jsqlparser.parser.ASTNodeAccessImpl;

/** A variable written @name or @@name; the name may end in .OPERATOR. */
public class UserVariable extends ASTNodeAccessImpl implements Expression<Object> {

	private String name;
	private boolean doubleAdd;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The variable as it is looked up: its @ prefix and its name before any ".operator". */
	public String getVaribleName() {
		int dot = name == null ? -1 : name.indexOf('.');
		return (doubleAdd ? "@@" : "@") + (dot < 0 ? name : name.substring(0, dot));
	}

	/** The operator after the first dot of the name, or null. */
	public String getOperatorName() {
		int dot = name == null ? -1 : name.indexOf('.');
		return dot < 0 ? null : name.substring(dot + 1);
	}

	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expressionVisitor.visit(this);
	}

	public boolean isDoubleAdd() {
		return doubleAdd;
	}

	public void setDoubleAdd(boolean doubleAdd) {
		this.doubleAdd = doubleAdd;
	}

	@Override
	public String toString() {
		return (doubleAdd ? "@@" : "@") + name;
	}
}
