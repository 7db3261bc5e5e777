// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): converts ORDER BY items for the SQL templates (served Querydsl).
package com.telrito.jsqlparser.util.deparser;

import com.telrito.dsl.sql.Configuration;

/** converOrderSpecifier(OrderByElement) gives the item's OrderSpecifier. */
public class OrderByDeparser extends ExpressionDeParser {

	public OrderByDeparser(Configuration conf, Variable2Value v2v) {
		super(conf, v2v);
	}
}
