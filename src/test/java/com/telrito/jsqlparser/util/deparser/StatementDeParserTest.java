/*
 * Parses SQL with CCJSqlParserManager and writes it back through StatementDeParser, whose output
 * depends on the Configuration's templates and on an optional Variable2Value. Most tests go
 * through render: parse, let the deparser visit the statement, then read getSQL. They check H2
 * output that runs as written, MySQL quoting, concat and variable values, INSERT, DELETE and UNION
 * output, ORDER BY items converted on their own, and the message for a join the deparser refuses.
 */
package com.telrito.jsqlparser.util.deparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.telrito.dsl.sql.Configuration;
import com.telrito.dsl.sql.H2Templates;
import com.telrito.dsl.sql.MySQLTemplates;
import com.telrito.dsl.sql.SQLSerializer;
import com.telrito.jsqlparser.SqlVisitException;
import com.telrito.jsqlparser.parser.CCJSqlParser;
import com.telrito.jsqlparser.parser.CCJSqlParserManager;
import com.telrito.jsqlparser.parser.StringProvider;
import com.telrito.jsqlparser.statement.select.OrderByElement;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Parsed SQL written back through the SQL templates, as the SQL component renders it. */
public class StatementDeParserTest {

	/**
	 * conf and v2v may each be null, as several tests pass them; the first constructor argument is
	 * null in every call here.
	 */
	static String render(String sql, Configuration conf, Variable2Value v2v) throws Exception {
		StatementDeParser d = new StatementDeParser(null, conf, v2v);
		new CCJSqlParserManager().parse(sql).accept(d);
		return d.getSQL();
	}

	@Test
	public void selectWithJoinsAliasesOrderByRendersRunnableH2Sql() throws Exception {
		// The doubled quote in 'it''s' and the <> inside the subquery check that literals survive
		// and that inequality is written back as !=.
		String sql = render("select o.no as no, c.nm cname, o.amt * 2 as dbl, 'it''s' as q from orders o "
				+ "inner join cust c on o.cid = c.id left join (select id from cust where nm <> 'x') x on x.id = o.cid "
				+ "where o.amt > 10 and c.nm like 'B%' order by cname desc, no limit 2", new Configuration(new H2Templates()), null);
		assertEquals("select o.no as no, c.nm as cname, o.amt * 2 as dbl, 'it''s' as q\nfrom orders o\ninner join cust c\non o.cid = c.id\n"
				+ "left join (select id\nfrom cust\nwhere nm != 'x') x\non x.id = o.cid\nwhere o.amt > 10 and c.nm like 'B%'\n"
				+ "order by cname desc, no asc\nlimit 2", sql);
		// The rendered text runs on in-memory H2 tables named orders and cust, so the aliases o, c
		// and x must resolve.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:sqlfork1"); Statement st = conn.createStatement()) {
			st.execute("create table orders(no int, cid int, amt int)");
			st.execute("create table cust(id int, nm varchar(20))");
			// Trace: amt > 10 keeps orders 1, 2 and 4; order 4 joins Al, dropped by like 'B%'; no
			// name is 'x', so the subquery lists ids 1 to 3 and the left join keeps every row.
			st.execute("insert into orders values (1, 1, 50), (2, 2, 20), (3, 2, 5), (4, 3, 30)");
			st.execute("insert into cust values (1, 'Bob'), (2, 'Bea'), (3, 'Al')");
			List<String> rows = new ArrayList<>();
			try (ResultSet rs = st.executeQuery(sql)) {
				while (rs.next()) {
					rows.add(rs.getInt("no") + ":" + rs.getString("cname") + ":" + rs.getInt("dbl") + ":" + rs.getString("q"));
				}
			}
			// cname desc puts Bob before Bea, dbl is 100 and 40, and the literal comes back with
			// one quote.
			assertEquals(Arrays.asList("1:Bob:100:it's", "2:Bea:40:it's"), rows);
		}
	}

	@Test
	public void templatesDecideQuotingConcatAndVariables() throws Exception {
		Variable2Value v2v = new Variable2Value();
		// The callback answers @ids with the list 1, 2, rendered as an IN list, and any other
		// variable with its name, a slash and its second argument, which is how @p.STRING becomes
		// @p/STRING.
		v2v.setCallBack((name, op) -> "@ids".equals(name) ? Arrays.asList(1, 2) : name + "/" + op);
		String sql = "with w as (select a from t) select w.a || 'x', @p.STRING from w where w.a in (@ids)";
		// MySQLTemplates(true) puts the identifiers in backticks and writes || as concat(...).
		assertEquals("with `w` as (select `a`\nfrom `t`)\nselect concat(`w`.`a`, 'x'), @p/STRING\nfrom `w`\nwhere `w`.`a` in (1, 2)",
				render(sql, new Configuration(new MySQLTemplates(true)), v2v));
		// without values the variables stay as written
		assertEquals("with w as (select a\nfrom t)\nselect w.a || 'x', @p.STRING\nfrom w\nwhere w.a in (@ids)",
				render(sql, new Configuration(new H2Templates()), null));
		// A null configuration still renders, here for an INSERT ... SELECT and a DELETE, keeping
		// s.t as written.
		assertEquals("insert into s.t (a, b)\nselect x, y\nfrom u\nwhere x between 1 and 3",
				render("insert into s.t (a, b) select x, y from u where x between 1 and 3", null, null));
		assertEquals("delete from s.t\nwhere a is null", render("delete from s.t where a is null", null, null));
	}

	@Test
	public void orderByItemsWithoutKeywordAndUnsupportedJoin() throws Exception {
		// SimpleOrderByElements parses only an order list; the item without a keyword comes out as
		// asc once converOrderSpecifier and handleOrderBy have run.
		List<OrderByElement> lst = new CCJSqlParser(new StringProvider("t2.dd DESC, t1.mm")).SimpleOrderByElements();
		OrderByDeparser d = new OrderByDeparser(Configuration.Default(), null);
		SQLSerializer ser = new SQLSerializer(Configuration.Default());
		ser.handleOrderBy(Arrays.asList(d.converOrderSpecifier(lst.get(0)), d.converOrderSpecifier(lst.get(1))));
		assertEquals("t2.dd desc, t1.mm asc", ser.toString());
		// After a UNION ALL the order by is written after both selects, and its bare item gets
		// asc.
		assertEquals("select a\nfrom t\nunion all\nselect b\nfrom u\norder by 1 asc", render("select a from t union all select b from u order by 1", null, null));
		try {
			// A NATURAL JOIN makes the deparser throw SqlVisitException naming the join; fail() is
			// reached only if render returns.
			render("select * from a natural join b", null, null);
			fail();
		} catch (SqlVisitException expected) {
			assertEquals("Join not supported : NATURAL JOIN b", expected.getMessage());
		}
	}
}
