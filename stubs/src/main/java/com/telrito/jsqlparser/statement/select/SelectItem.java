// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): the select item interface, typed, as the project's code uses it.
package com.telrito.jsqlparser.statement.select;

import com.telrito.jsqlparser.parser.ASTNodeAccess;

public interface SelectItem<T> extends ASTNodeAccess {

	void accept(SelectItemVisitor selectItemVisitor);
}
