// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): the expression interface, typed, as the project's code uses it.
package com.telrito.jsqlparser.expression;

import com.telrito.jsqlparser.parser.ASTNodeAccess;

/** A parsed SQL expression; T is free for callers (the parser creates raw ones). */
public interface Expression<T> extends ASTNodeAccess {

	void accept(ExpressionVisitor expressionVisitor);
}
