// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): the body of CCJSqlParser.SimpleOrderByElements(),
// which the sqlfork build step (stubs/sqlfork/AddMembers.java) adds to the parser and points here.
package com.telrito.jsqlparser.parser;

import com.telrito.jsqlparser.statement.select.OrderByElement;

import java.util.ArrayList;
import java.util.List;

public final class ParserAdditions {

	private ParserAdditions() {
	}

	/** Comma separated ORDER BY items without the ORDER BY keyword, e.g. "a DESC, b". */
	public static List<OrderByElement> simpleOrderByElements(CCJSqlParser parser) throws ParseException {
		List<OrderByElement> lst = new ArrayList<>();
		lst.add(parser.OrderByElement());
		while (",".equals(parser.getToken(1).image)) {
			parser.getNextToken();
			lst.add(parser.OrderByElement());
		}
		return lst;
	}
}
