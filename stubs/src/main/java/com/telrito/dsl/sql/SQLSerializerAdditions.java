// Stand-in addition written for this project over the served Querydsl 4.4 SQL module (relocated to
// com.telrito.dsl): the body of SQLSerializer.serializeFromItem(List), which the sqlfork build step
// (stubs/sqlfork/AddMembers.java) adds to the serializer and points here.
package com.telrito.dsl.sql;

import com.telrito.dsl.core.JoinExpression;

import java.util.List;

public final class SQLSerializerAdditions {

	private SQLSerializerAdditions() {
	}

	/** The FROM sources and joins with their ON conditions, without the FROM keyword. */
	public static void serializeFromItem(SQLSerializer ser, List<JoinExpression> joins) {
		for (int i = 0; i < joins.size(); i++) {
			JoinExpression je = joins.get(i);
			if (i > 0) {
				ser.append(ser.templates.getJoinSymbol(je.getType()));
			}
			ser.handleJoinTarget(je);
			if (je.getCondition() != null) {
				ser.append(ser.templates.getOn()).handle(je.getCondition());
			}
		}
	}
}
