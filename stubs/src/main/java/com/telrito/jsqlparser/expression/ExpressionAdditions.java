// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): the body of getExpressionList() that the sqlfork build step
// (stubs/sqlfork/AddMembers.java) adds, with OperatorExpress, to the operator expressions.
package com.telrito.jsqlparser.expression;

import com.telrito.jsqlparser.expression.operators.relational.Between;
import com.telrito.jsqlparser.expression.operators.relational.ExistsExpression;
import com.telrito.jsqlparser.expression.operators.relational.InExpression;
import com.telrito.jsqlparser.expression.operators.relational.IsNullExpression;
import com.telrito.jsqlparser.expression.operators.relational.ItemsList;
import com.telrito.jsqlparser.expression.operators.relational.MultiExpressionList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ExpressionAdditions {

	private ExpressionAdditions() {
	}

	/**
	 * The operands of an operator expression, in written order. CASE and analytic expressions give
	 * none: their parts are walked one by one by the callers.
	 */
	public static List<Expression> operands(Object e) {
		List<Expression> lst = new ArrayList<>();
		if (e instanceof InExpression) {
			InExpression in = (InExpression) e;
			lst.add(in.getLeftExpression());
			addItems(lst, in.getLeftItemsList());
			addItems(lst, in.getRightItemsList());
		} else if (e instanceof Between) {
			Collections.addAll(lst, ((Between) e).getLeftExpression(), ((Between) e).getBetweenExpressionStart(),
					((Between) e).getBetweenExpressionEnd());
		} else if (e instanceof IsNullExpression) {
			lst.add(((IsNullExpression) e).getLeftExpression());
		} else if (e instanceof ExistsExpression) {
			lst.add(((ExistsExpression) e).getRightExpression());
		} else if (e instanceof WhenClause) {
			Collections.addAll(lst, ((WhenClause) e).getWhenExpression(), ((WhenClause) e).getThenExpression());
		} else if (e instanceof CastExpression) {
			lst.add(((CastExpression) e).getLeftExpression());
		} else if (e instanceof NotExpression) {
			lst.add(((NotExpression) e).getExpression());
		} else if (e instanceof SignedExpression) {
			lst.add(((SignedExpression) e).getExpression());
		} else if (e instanceof ExtractExpression) {
			lst.add(((ExtractExpression) e).getExpression());
		} else if (e instanceof AllComparisonExpression) {
			lst.add(((AllComparisonExpression) e).getSubSelect());
		} else if (e instanceof AnyComparisonExpression) {
			lst.add(((AnyComparisonExpression) e).getSubSelect());
		} else if (e instanceof JsonExpression) {
			lst.add(((JsonExpression) e).getColumn());
		} else if (e instanceof OracleHierarchicalExpression) {
			lst.add(((OracleHierarchicalExpression) e).getStartExpression());
			lst.add(((OracleHierarchicalExpression) e).getConnectExpression());
		}
		lst.removeIf(x -> x == null);
		return lst;
	}

	private static void addItems(List<Expression> lst, ItemsList items) {
		if (items instanceof MultiExpressionList) {
			lst.addAll(((MultiExpressionList) items).getExprList());
		} else if (items instanceof Expression) {
			lst.add((Expression) items);
		}
	}
}
