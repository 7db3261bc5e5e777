// Stand-in addition written for this project over the served Querydsl 4.4 SQL module (relocated to
// com.telrito.dsl): SQL templates for MaxCompute 2.0 (Hive-like).
package com.telrito.dsl.sql;

public class MaxCompute2 extends HiveSQLTemplates {

	public MaxCompute2() {
		this(false);
	}

	public MaxCompute2(boolean quote) {
		super(quote);
	}
}
