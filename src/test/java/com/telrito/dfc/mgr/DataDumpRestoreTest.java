/*
 * Saves one environment variable, dumps it to a file under a temporary FTP home, removes it, and
 * restores it from that file. The restored value must be readable at once. A class name that
 * climbs out of the dump folder must be refused. openDB sets both the H2 URL and the FTP path
 * before initDB so both take effect.
 */
package com.telrito.dfc.mgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.model.main.DBInitializer;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.env.EnvVariable;

/**
 * Dump of model objects to the server's dump folder and restore from it, through dfcImpl's
 * dumpRDNsToFtpCach and restoreRDNDatasFromFile, on in-memory H2 and a temp FTP home: a
 * restored environment variable is in the environment cache at once.
 */
public class DataDumpRestoreTest {

	@BeforeClass
	public static void openDB() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:data_dump;DB_CLOSE_DELAY=-1");
		// A fresh temp directory per run keeps dump files from other runs out of the folder.
		MppContext.setString("com.project.FTPServer.path", Files.createTempDirectory("ftp").toString());
		DBInitializer.initDB(false);
	}

	@Test
	public void dumpAndRestoreVariable() throws Exception {
		EnvMgr env = EnvMgr.getInstance();
		env.createEnv("qa", "quality", true);
		EnvVariable v = new EnvVariable();
		v.setName("outDir");
		v.setType(EnvVariable.TYPE_NORMAL);
		v.setValue("/srv/out");
		String rdn = env.saveEnvVar("qa", v, true).getRDN();

		// The same class name is used to dump and to restore, so the file is read back as the same
		// type.
		String cls = MDUtil.getClassNameForMo(EnvVariable.class);
		String file = dfcImpl.getInstance().dumpRDNsToFtpCach(cls, Collections.singletonList(rdn), "UTF-8", true);
		assertTrue(new File(file).isFile());

		env.forceReloadEnvCache("qa");
		env.removeEnvVar("qa", "outDir");
		// Rebuilt after the removal so the null check reads a cache without the variable.
		env.rebuildCache();
		assertNull(env.getEnvVar("qa", "outDir"));

		List<String> back = dfcImpl.getInstance().restoreRDNDatasFromFile(cls, file, false);
		// One RDN comes back for the one variable dumped.
		assertEquals(1, back.size());
		assertEquals("/srv/out", env.getEnvVar("qa", "outDir").getValue());

		try {
			// The class name is passed where the dump's file name is formed; "../outside" must
			// fail with an IOException naming an invalid file name.
			dfcImpl.getInstance().dumpRDNsToFtpCach("../outside", Collections.singletonList(rdn), "UTF-8", true);
			fail("dump written outside the dump folder");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("Invalid file name"));
		}
	}
}
