/*
 * Loads MppContext settings from a config file and reads them through its typed getters.
 * MppContext is static, so the After method reloads conf/base.conf. Without that, a test's
 * temporary file would change the settings that other tests read.
 */
package com.telrito.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

public class MppContextTest {

	/** Other tests of the run see the shipped settings again. */
	@After
	public void restore() throws Exception {
		MppContext.init(ToolUtilities.getAbsolutPath("conf/base.conf"));
	}

	/** The shipped settings: this machine, RMI port 10000, the H2 file database under data/. */
	@Test
	public void readsShippedBaseConf() throws Exception {
		MppContext.init(ToolUtilities.getAbsolutPath("conf/base.conf"));
		assertEquals(10000, MppContext.getRmiPort());
		assertEquals("org.h2.Driver", MppContext.getDBDriver());
		assertTrue(MppContext.getDBUrl().startsWith("jdbc:h2:./data/"));
		assertEquals("127.0.0.1", MppContext.getString("com.telrito.server.ip.list"));
		assertEquals(10000, MppContext.getInt("com.telrito.server.rmi.port", -1));
		// the database it names opens
		IConnectDB db = new IConnectDB(MppContext.getDBDriver(), "jdbc:h2:mem:conf", MppContext.getDBUserName(), MppContext.getDBPwd());
		assertEquals(1, db.queryLong("select 1", 0));
		db.release();
	}

	@Test
	public void typedGettersFallBackToDefaults() throws Exception {
		File f = File.createTempFile("base", ".conf");
		f.deleteOnExit();
		// a.num is not a number, so getInt falls back to 7. "yes" reads as true, and type light
		// makes isRmiLight true. The port is given only as base.rmi.port, and getRmiPort returns
		// it.
		Files.write(f.toPath(), "base.rmi.port=12000\na.num=x12\na.flag=yes\nbase.rmi.type=light\n".getBytes());
		MppContext.init(f.getPath());
		assertEquals(12000, MppContext.getRmiPort());
		assertEquals(7, MppContext.getInt("a.num", 7));
		assertEquals(5L, MppContext.getLong("missing", 5L));
		assertTrue(MppContext.getBoolean("a.flag", false));
		assertTrue(MppContext.isRmiLight());
		assertEquals("d", MppContext.getString("missing", "d"));
	}
}
