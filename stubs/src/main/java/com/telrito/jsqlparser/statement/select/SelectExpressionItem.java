// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): the select expression item, also an expression (its inner one), with getAliasName().
package com.telrito.jsqlparser.statement.select;

import com.telrito.jsqlparser.expression.Alias;
import com.telrito.jsqlparser.expression.Expression;
import com.telrito.jsqlparser.expression.ExpressionVisitor;
import com.telrito.jsqlparser.parser.ASTNodeAccessImpl;

/** An expression in the select list with an optional alias. */
public class SelectExpressionItem extends ASTNodeAccessImpl implements SelectItem<Object>, Expression<Object> {

	private Expression expression;
	private Alias alias;

	public SelectExpressionItem() {
	}

	public SelectExpressionItem(Expression expression) {
		this.expression = expression;
	}

	public Alias getAlias() {
		return alias;
	}

	/** The alias name, or null without an alias. */
	public String getAliasName() {
		return alias == null ? null : alias.getName();
	}

	public Expression getExpression() {
		return expression;
	}

	public void setAlias(Alias alias) {
		this.alias = alias;
	}

	public void setExpression(Expression expression) {
		this.expression = expression;
	}

	@Override
	public void accept(SelectItemVisitor selectItemVisitor) {
		selectItemVisitor.visit(this);
	}

	/** As an expression the item stands for its inner expression. */
	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		expression.accept(expressionVisitor);
	}

	@Override
	public String toString() {
		return expression + (alias == null ? "" : alias.toString());
	}
}
