/*
 * Exercises IConnectDB against an in-memory H2 database: SQL updates, commit, rollback on release,
 * single-value queries and result sets. It also checks that DBPool limits and reuses connections.
 * Every IConnectDB in the first test opens the same named database. DB_CLOSE_DELAY=-1 keeps its
 * rows after a connection closes, so one instance sees what another committed.
 */
package com.telrito.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import org.junit.Test;

public class IConnectDBTest {

	/** Update, commit and query through IConnectDB on an in-memory H2. */
	@Test
	public void queryAndUpdate() throws Exception {
		IConnectDB db = new IConnectDB("org.h2.Driver", "jdbc:h2:mem:icdb;DB_CLOSE_DELAY=-1", "sa", "");
		db.executeSQL("create table t1(id int, name varchar(20))");
		PreparedStatement ps = db.getValidConn().prepareStatement("insert into t1 values(?,?)");
		ps.setInt(1, 1);
		ps.setString(2, "a");
		ps.executeUpdate();
		ps.setInt(1, 2);
		ps.setString(2, "b");
		ps.executeUpdate();
		ToolUtilities.close(ps);
		db.commit();
		// queryLong returns the first column of the first row, or the given default -1 when the
		// query returns no row, as the next check shows.
		assertEquals(2, db.queryLong("select count(*) from t1", -1));
		assertEquals(-1, db.queryLong("select id from t1 where id=9", -1));
		ResultSet rs = db.query("select id, name from t1 order by id");
		assertTrue(rs instanceof IResultset);
		assertTrue(rs.next());
		assertEquals("a", rs.getString("name"));
		assertEquals(1, rs.getInt(1));
		dbutil.release(rs, null);
		assertTrue(rs.isClosed());
		db.release();

		IConnectDB db2 = new IConnectDB("org.h2.Driver", "jdbc:h2:mem:icdb;DB_CLOSE_DELAY=-1", "sa", "");
		// Auto-commit is off, so the delete below stays uncommitted when release discards it;
		// db3's count of 2 proves this.
		db2.getValidConn().setAutoCommit(false);
		db2.executeSQL("delete from t1");
		db2.release(); // not committed: rolled back
		IConnectDB db3 = new IConnectDB("org.h2.Driver", "jdbc:h2:mem:icdb;DB_CLOSE_DELAY=-1", "sa", "");
		assertEquals(2, db3.queryLong("select count(*) from t1", -1));
		db3.executeSQL("delete from t1 where id=1"); // auto-commit
		db3.releaseAndDestroy();
		// db3's delete was auto-committed, leaving 1 row, and db still answers after its release
		// above.
		assertEquals(1, db.queryLong("select count(*) from t1", -1)); // opened again on use
	}

	/** The pool hands out at most its maximum and times out waiting for more. */
	@Test
	public void poolLimitsAndReuses() throws Exception {
		// At most two connections can be out at once, so the third acquire below times out.
		DBPool pool = new DBPool(1, 2);
		pool.inspectDB("org.h2.Driver", "jdbc:h2:mem:pool", "sa", "");
		Connection c1 = pool.acquire();
		Connection c2 = pool.checkout();
		// Shortens the wait for a free connection so the time-out comes after 100 ms.
		java.lang.reflect.Field f = DBPool.class.getDeclaredField("_waitMs");
		f.setAccessible(true);
		f.setLong(pool, 100);
		try {
			pool.acquire();
			fail();
		} catch (TimeoutException e) {
			// all out
		}
		pool.release(c1);
		// The released connection is handed out again rather than a new one.
		assertTrue(pool.acquire() == c1);
		pool.checkin(c2);
		pool.shutdown();
	}
}
