package com.telrito.starter;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.lc.LicenseException;

/**
 * The server's start modules, run in the order of conf/starter.conf as GlobalReflect.main runs
 * them, on an in-memory database and free ports: with no licence file the start stops at the
 * licence check.
 */
public class ServerStartTest {

	@After
	public void reloadSettings() throws Exception {
		MppContext.init("conf/base.conf");
	}

	@Test
	public void startStopsAtTheLicenceCheck() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:server_start;DB_CLOSE_DELAY=-1");
		MppContext.setString("base.rmi.port", String.valueOf(freePort()));
		MppContext.setString("com.telrito.nio.port", String.valueOf(freePort()));
		StarterConf conf = StarterConf.load(new File(StarterConf.DEFAULT_FILE));
		try {
			GlobalReflect.startModules(conf, conf.getModules());
			fail("the server started without a licence");
		} catch (LicenseException exp) {
			assertTrue(exp.getMessage(), exp.getMessage().contains("license"));
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket sock = new ServerSocket(0)) {
			return sock.getLocalPort();
		}
	}
}
