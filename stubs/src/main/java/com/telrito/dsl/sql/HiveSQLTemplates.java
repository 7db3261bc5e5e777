// Stand-in addition written for this project over the served Querydsl 4.4 SQL module (relocated to
// com.telrito.dsl): SQL templates for Hive.
package com.telrito.dsl.sql;

import com.telrito.dsl.core.types.Ops;

/** Hive: identifiers quoted with back quotes, strings joined with concat(). */
public class HiveSQLTemplates extends SQLTemplates {

	public HiveSQLTemplates() {
		this(false);
	}

	public HiveSQLTemplates(boolean quote) {
		super("`", '\\', quote);
		add(Ops.CONCAT, "concat({0}, {1})");
	}
}
