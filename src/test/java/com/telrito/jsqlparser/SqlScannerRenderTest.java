/*
 * Checks the SQL component's scanners over one context of three tables, aliased T1 to T3, whose
 * fields each carry a name, a label and a uuid. The first test parses a SELECT written with field
 * UUIDs, renders it with the H2 configuration from SqlConfigFactory and runs the result on
 * in-memory H2 tables named after the aliases. The second renders a FROM clause from UUIDs to
 * names, turns an expression from labels to UUIDs and back, and counts the results gathered for
 * names the context does not know.
 */
package com.telrito.jsqlparser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.telrito.dfc.mgr.sqlComponent.SCmpSqlMaker;
import com.telrito.dfc.mgr.sqlComponent.SqlColumnInfo;
import com.telrito.dfc.mgr.sqlComponent.SqlConfigFactory;
import com.telrito.dfc.mgr.sqlComponent.SqlContext;
import com.telrito.dfc.mgr.sqlComponent.SqlScanner;
import com.telrito.dfc.mgr.sqlComponent.SqlTableInfo;
import com.telrito.dsl.sql.Configuration;
import com.telrito.jsqlparser.statement.select.Select;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The SQL component (SCmpSqlMaker, SqlScanner, SqlConfigFactory) over the SQL parser
 * and template forks: field UUIDs in, H2 SQL out.
 */
public class SqlScannerRenderTest {

	/**
	 * Each call builds a fresh context; as the tests use them, a SqlColumnInfo takes the column
	 * name, the label and the uuid in that order, so T1.uuid_amt renders as T1.amt and T1.Amount
	 * maps to T1.uuid_amt.
	 */
	static SqlContext context() {
		SqlTableInfo t1 = new SqlTableInfo("orders");
		t1.setExtAlias("T1");
		t1.addField(new SqlColumnInfo("no", "No", "uuid_no", 4));
		t1.addField(new SqlColumnInfo("cid", "Customer", "uuid_cid", 4));
		t1.addField(new SqlColumnInfo("amt", "Amount", "uuid_amt", 4));
		SqlTableInfo t2 = new SqlTableInfo("cust");
		t2.setExtAlias("T2");
		t2.addField(new SqlColumnInfo("id", "Id", "uuid_id", 4));
		t2.addField(new SqlColumnInfo("nm", "Name", "uuid_nm", 12));
		SqlTableInfo t3 = new SqlTableInfo("pay");
		t3.setExtAlias("T3");
		t3.addField(new SqlColumnInfo("oid", "Order", "uuid_oid", 4));
		t3.addField(new SqlColumnInfo("paid", "Paid", "uuid_paid", 4));
		return new SqlContext(new ArrayList<>(Arrays.asList(t1, t2, t3)));
	}

	static Configuration h2() throws Exception {
		return new SqlConfigFactory().getConfigByDriver("org.h2.Driver", false);
	}

	@Test
	public void selectWithJoinsAliasesOrderByRendersRunnableH2Sql() throws Exception {
		// the SQL component's own scanner: field UUIDs become field names
		SqlScanner scn = new SCmpSqlMaker().newScanner(context());
		// With TYPE_SELECT the parse result is a Select, which deParse takes.
		scn.setType(SqlScanner.TYPE_SELECT);
		Select sel = (Select) scn.parseExpression("select T1.uuid_no as no, T2.uuid_nm cname, T1.uuid_amt * 2 as dbl, T3.uuid_paid paid "
				+ "from T1 join T2 on T1.uuid_cid = T2.uuid_id left join T3 on T3.uuid_oid = T1.uuid_no "
				+ "where T1.uuid_amt > 10 and T2.uuid_nm like 'B%' order by cname desc, no limit 2");
		// Any scan error fails the test here, with the gathered results as the message.
		assertFalse(String.valueOf(scn.getResults()), scn.hasError());
		String sql = scn.deParse(sel, h2());
		// Each uuid becomes its field name, aliases written without as get it, every clause starts
		// a new line, and the bare order item no gets an explicit asc.
		assertEquals("select T1.no as no, T2.nm as cname, T1.amt * 2 as dbl, T3.paid as paid\nfrom T1\njoin T2\non T1.cid = T2.id\n"
				+ "left join T3\non T3.oid = T1.no\nwhere T1.amt > 10 and T2.nm like 'B%'\norder by cname desc, no asc\nlimit 2", sql);

		// The tables are named T1 to T3, like the aliases, so the rendered text runs as it is.
		try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:sqlscanner1"); Statement st = conn.createStatement()) {
			st.execute("create table T1(no int, cid int, amt int)");
			st.execute("create table T2(id int, nm varchar(20))");
			// Trace: amt > 10 keeps orders 1, 2 and 4; order 4 joins customer 3, Al, whom like
			// 'B%' drops; order 1 joins Bob and order 2 joins Bea.
			st.execute("insert into T1 values (1, 1, 50), (2, 2, 20), (3, 2, 5), (4, 3, 30)");
			st.execute("insert into T2 values (1, 'Bob'), (2, 'Bea'), (3, 'Al')");
			st.execute("create table T3(oid int, paid int)");
			// Only order 2 has a payment, so the left join gives paid 7 for it and null for order
			// 1.
			st.execute("insert into T3 values (2, 7)");
			List<String> rows = new ArrayList<>();
			try (ResultSet rs = st.executeQuery(sql)) {
				while (rs.next()) {
					rows.add(rs.getInt("no") + ":" + rs.getString("cname") + ":" + rs.getInt("dbl") + ":" + rs.getObject("paid"));
				}
			}
			// cname desc puts Bob before Bea, limit 2 keeps both, and dbl is amt * 2, so 100 and
			// 40.
			assertEquals(Arrays.asList("1:Bob:100:null", "2:Bea:40:7"), rows);
		}
	}

	@Test
	public void fromClauseAndLabelsConvertBothWays() throws Exception {
		// With TYPE_FROM_JOIN the uuid-to-SQL scanner handles a FROM list: the join condition gets
		// field names and the comma-joined T3 stays after the join.
		SqlScanner frm = SqlScanner.newScanner_Uuid2SQL(context());
		frm.setType(SqlScanner.TYPE_FROM_JOIN);
		assertEquals("T1\nleft join T2\non T1.cid = T2.id, T3", frm.handleExpression("T1 left join T2 on T1.uuid_cid = T2.uuid_id, T3"));

		SqlScanner toUuid = SqlScanner.newScanner_Label2Uuid(context());
		toUuid.setType(SqlScanner.TYPE_EXPRESSION);
		// Labels become uuids, Amount to uuid_amt and Name to uuid_nm, while literals and
		// operators stay as written.
		String uuids = toUuid.handleExpression("T1.Amount + 1 > 2 and T2.Name in ('a', 'b')");
		assertEquals("T1.uuid_amt + 1 > 2 and T2.uuid_nm in ('a', 'b')", uuids);
		SqlScanner toLabel = SqlScanner.newScanner_Uuid2Label(context());
		toLabel.setType(SqlScanner.TYPE_EXPRESSION);
		// The uuid-to-label scanner gives back exactly the text first passed in.
		assertEquals("T1.Amount + 1 > 2 and T2.Name in ('a', 'b')", toLabel.handleExpression(uuids));

		SqlScanner bad = SqlScanner.newScanner_Label2Uuid(context());
		bad.setType(SqlScanner.TYPE_EXPRESSION);
		// Nothing is no label of T1 and T9 is no table of the context, so two results are recorded
		// and no exception is thrown.
		bad.handleExpression("T1.Nothing = 1 and T9.No = 2");
		assertEquals(2, bad.getResults().size());
	}
}
