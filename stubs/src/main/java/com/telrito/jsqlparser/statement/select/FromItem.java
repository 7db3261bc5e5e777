// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): the FROM item interface with getTableAlias().
package com.telrito.jsqlparser.statement.select;

import com.telrito.jsqlparser.expression.Alias;

public interface FromItem {

	void accept(FromItemVisitor fromItemVisitor);

	Alias getAlias();

	void setAlias(Alias alias);

	Pivot getPivot();

	void setPivot(Pivot pivot);

	/** The alias name, or null without an alias. */
	default String getTableAlias() {
		return getAlias() == null ? null : getAlias().getName();
	}
}
