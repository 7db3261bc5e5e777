// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): GROUP_CONCAT([DISTINCT] args [ORDER BY ...] [SEPARATOR 's']).
package com.telrito.jsqlparser.expression;

import com.telrito.jsqlparser.expression.operators.relational.ExpressionList;
import com.telrito.jsqlparser.statement.select.OrderByElement;
import com.telrito.jsqlparser.statement.select.PlainSelect;

import java.util.List;

public class SQLGroupConcat extends BinaryExpression {

	private ExpressionList expressionList;
	private boolean distinct;
	private List<OrderByElement> orderByElements;
	private String separator;

	public ExpressionList getParameters() {
		return expressionList;
	}

	public void setParameters(ExpressionList expressionList) {
		this.expressionList = expressionList;
	}

	/** The concatenated arguments. */
	@Override
	public List<Expression> getExpressionList() {
		return expressionList == null ? null : expressionList.getExpressions();
	}

	public boolean isDistinct() {
		return distinct;
	}

	public void setDistinct(boolean distinct) {
		this.distinct = distinct;
	}

	public List<OrderByElement> getOrderByElements() {
		return orderByElements;
	}

	public void setOrderByElements(List<OrderByElement> orderByElements) {
		this.orderByElements = orderByElements;
	}

	public String getSeparator() {
		return separator;
	}

	public void setSeparator(String separator) {
		this.separator = separator;
	}

	@Override
	public String getStringExpression() {
		return "GROUP_CONCAT";
	}

	/** Visits the arguments. */
	@Override
	public void accept(ExpressionVisitor expressionVisitor) {
		if (expressionList != null) {
			expressionList.accept(expressionVisitor);
		}
	}

	@Override
	public String toString() {
		return "GROUP_CONCAT(" + (distinct ? "DISTINCT " : "") + PlainSelect.getStringList(getExpressionList())
				+ PlainSelect.orderByToString(orderByElements) + (separator == null ? "" : " SEPARATOR " + separator) + ")";
	}
}
