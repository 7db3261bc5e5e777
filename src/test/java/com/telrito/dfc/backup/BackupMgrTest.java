/*
 * Tests the backup manager without a GUI, against an in-memory H2 database with the cache centre
 * set up here and dfcutil reaching dfcImpl directly. One test saves a backup task, reads it back
 * and runs it by hand, expecting one dump zip in the year/month folder of the target directory
 * that holds the saved environment variable. The others check that a disabled task writes nothing
 * and how doClearBackup prunes month folders. The tests save backup settings, so the bytes of the
 * file at BackupMgr.backupConfigPath are kept before them and written back after them.
 */
package com.telrito.dfc.backup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.zip.ZipFile;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.disCache.DCacheUtil;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.env.EnvVariable;

public class BackupMgrTest {

	static File conf = new File(BackupMgr.backupConfigPath);
	/**
	 * Null means the file did not exist at start, so restoreConf deletes whatever the tests wrote.
	 */
	static byte[] confBefore;

	@BeforeClass
	public static void setUp() throws Exception {
		MppContext.init("conf/base.conf");
		// DB_CLOSE_DELAY=-1 keeps the in-memory H2 database alive while no connection is open, so
		// data survives between calls.
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:backup;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		// as dfcApp.initClientUtil on the server: the cache centre is here, dfcutil reaches dfcImpl directly
		DCacheUtil.setAsCenter();
		dfcutil.initDfcIntf(dfcImpl.getInstance());
		confBefore = conf.exists() ? Files.readAllBytes(conf.toPath()) : null;
	}

	@AfterClass
	public static void restoreConf() throws Exception {
		if (confBefore == null) {
			conf.delete();
		} else {
			Files.write(conf.toPath(), confBefore);
		}
	}

	@Test
	public void savedTaskRunsToZip() throws Throwable {
		File dir = Files.createTempDirectory("backup").toFile();
		dfcImpl.getInstance().createEnv("dev", "the dev env");
		EnvVariable var = new EnvVariable();
		var.setName("host");
		var.setValue("127.0.0.1");
		dfcImpl.getInstance().saveEnvVar("dev", var);
		EnvMgr.getInstance().rebuildCache(); // what the later rebuild does, done now
		BackupTask task = new BackupTask();
		task.setEnable(true);
		task.setKeepMonth(2);
		// Read back below as the same "23:30" string, with the keep time of 2 months and the
		// target path.
		task.setScheduleTimeByString("23:30");
		task.setBackupFilePath(dir.getAbsolutePath());
		BackupStatusTask status = new BackupStatusTask();
		status.setEnable(false);
		status.setIntervalMin(30);
		dfcImpl.getInstance().saveBackupTask(task, status);

		BackupTask saved = dfcImpl.getInstance().getBackupTask();
		assertEquals("23:30", saved.getScheduleTimeString());
		assertEquals(2, saved.getKeepMonth());
		assertEquals(dir.getAbsolutePath(), saved.getBackupFilePath());
		assertEquals(30, dfcImpl.getInstance().getStatusBackupTask().getIntervalMin());
		assertFalse(dfcImpl.getInstance().getStatusBackupTask().isEnable());

		// Runs the saved task now, not at its scheduled time.
		dfcImpl.getInstance().executeBackupByManul(saved);
		Calendar now = Calendar.getInstance();
		// The folder is year/month of now, with Calendar.MONTH zero-based, so a run in March 2026
		// writes into dir/2026/03.
		File month = new File(dir, String.format("%04d/%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1));
		File[] zips = month.listFiles();
		assertEquals(1, zips.length);
		assertTrue(zips[0].getName().startsWith("DFC_Dump_"));
		try (ZipFile zip = new ZipFile(zips[0])) {
			// The dev environment's entry in the zip must contain the variable's value.
			String env = new String(zip.getInputStream(zip.getEntry("ENV/dev.xml")).readAllBytes(), "UTF-8");
			assertTrue(env, env.contains("127.0.0.1"));
		}
	}

	/** A disabled task writes nothing; expired year and month folders go, the kept months stay. */
	@Test
	public void disabledTaskAndExpiredFolders() throws Throwable {
		File dir = Files.createTempDirectory("backup").toFile();
		BackupTask off = new BackupTask();
		off.setEnable(false);
		off.setBackupFilePath(dir.getAbsolutePath());
		// A disabled task run by hand leaves the target directory empty.
		BackupMgr.getInstance().executeByManul(off);
		assertEquals(0, dir.list().length);

		for (String m : new String[] { "2024/12", "2025/10", "2025/11", "2025/12", "2026/01" }) {
			new File(dir, m).mkdirs();
		}
		Calendar feb = Calendar.getInstance();
		feb.set(2026, Calendar.FEBRUARY, 15);
		// With 15 February 2026 as now and 3 months kept, 2025/11, 2025/12 and 2026/01 stay,
		// 2025/10 goes, and 2024, holding only an expired month, goes as a whole.
		BackupMgr.getInstance().doClearBackup(dir.getAbsolutePath(), feb.getTimeInMillis(), 3);
		assertFalse(new File(dir, "2024").exists());
		assertFalse(new File(dir, "2025/10").exists());
		assertTrue(new File(dir, "2025/11").exists());
		assertTrue(new File(dir, "2025/12").exists());
		assertTrue(new File(dir, "2026/01").exists());
	}

	/** Status zips and temp folders share the backup folder; the cleanup leaves them alone. */
	@Test
	public void clearKeepsStatusFiles() throws Throwable {
		File dir = Files.createTempDirectory("backup").toFile();
		// Neither the status zip, named with STATUS_FILE_PREFIX and a timestamp, nor the temp_1
		// folder looks like a year folder.
		File status = new File(dir, BackupMgr.STATUS_FILE_PREFIX + "2026_02_15_10_00_00.zip");
		assertTrue(status.createNewFile());
		File temp = new File(dir, "temp_1");
		assertTrue(temp.mkdirs());
		Calendar feb = Calendar.getInstance();
		feb.set(2026, Calendar.FEBRUARY, 15);
		BackupMgr.getInstance().doClearBackup(dir.getAbsolutePath(), feb.getTimeInMillis(), 3);
		assertTrue(status.exists());
		assertTrue(temp.exists());
	}
}
