/*
 * Runs the guardian end to end in one JVM. The class setup writes a base.conf with a free RMI port
 * and an in-memory H2 database, starts the RMI service and publishes a proxy under the DFC service
 * name, so that workers started by GuardianImpl find a server. Two tests take the GuardianImpl
 * singleton, install a worker on a free port and poll isWorkerAlive until it registers; one then
 * calls and uninstalls it, the other kills it and starts it again. The third test starts no
 * process: it writes an output file by hand to check line paging and the answers for a port never
 * installed.
 */
package com.telrito.gardian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.telrito.common.intf.ServiceObjectFactoryImpl;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.jmxfw.Main;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.rmi.server.UnicastRemoteObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mvel2.rmtLaunch.DebugEnvFactory;
import org.mvel2.rmtLaunch.RmtLaunchPackage;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;

/**
 * The guardian starts a worker JVM (StartWorker) that registers back over RMI, and stops it.
 */
public class GuardianWorkerTest {

	/**
	 * TemporaryFolder is used here without a rule, so setUp and tearDown call create and delete by
	 * hand; the worker files checked later lie under its root.
	 */
	static TemporaryFolder tmp = new TemporaryFolder();
	static File home;

	/**
	 * Binding port 0 lets the OS pick a free port; its number is returned after the socket is
	 * closed, so the caller can bind it.
	 */
	static int freePort() throws Exception {
		try (ServerSocket ss = new ServerSocket(0)) {
			return ss.getLocalPort();
		}
	}

	@BeforeClass
	public static void setUp() throws Exception {
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		tmp.create();
		home = tmp.getRoot();
		int port = freePort();
		File conf = new File(home, "conf");
		conf.mkdirs();
		// The RMI port is the free port just found, and DB_CLOSE_DELAY=-1 keeps the in-memory H2
		// database open after its last connection closes, for as long as the JVM runs.
		String settings = "base.rmi.port=" + port + "\nbase.rmi.type=normal\n"
				+ "base.DBPool.driverName=org.h2.Driver\nbase.DBPool.dbName=jdbc:h2:mem:guard;DB_CLOSE_DELAY=-1\n"
				+ "agent.saveRunLog.enable=false\nagent.org.mvel.RemoteDebug.port=-1\n";
		Files.write(new File(conf, "base.conf").toPath(), settings.getBytes(StandardCharsets.UTF_8));
		MppContext.init(new File(conf, "base.conf").getPath());
		Main.startRMIService(port, 0, 0);
		// the worker looks the server up on start: a stand-in server interface answers it
		dfcIntf server = (dfcIntf) Proxy.newProxyInstance(dfcIntf.class.getClassLoader(),
				new Class<?>[] { dfcIntf.class }, (p, m, a) -> null);
		// Every method of the proxy returns null from the lambda, so a call whose return type is
		// primitive would end in a NullPointerException; exporting on port 0 gives the proxy an
		// RMI stub on an anonymous port.
		UnicastRemoteObject.exportObject(server, 0);
		// Registered under dfcutil.SERVICE_DFC_INTF, the name the worker's lookup uses.
		ServiceObjectFactoryImpl.getInstance().putService(dfcutil.SERVICE_DFC_INTF, server);
	}

	@AfterClass
	public static void tearDown() {
		// Removes the temporary home, the worker directories under it included.
		tmp.delete();
	}

	/**
	 * Polls every 200 ms for up to 30 seconds and then returns a last isWorkerAlive answer, so a
	 * worker that comes up at the deadline still counts.
	 */
	static boolean waitAlive(GuardianImpl guard, int port) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!guard.isWorkerAlive(port) && System.currentTimeMillis() < end)
			Thread.sleep(200);
		return guard.isWorkerAlive(port);
	}

	/** Start a worker, see it register and answer, then stop it. */
	@Test(timeout = 60000)
	public void guardianStartsAndStopsWorker() throws Exception {
		GuardianImpl guard = GuardianImpl.getInstance();
		int wport = freePort();
		// The failure message reads up to 30 lines of the worker's output from the end, since a
		// start of -1 means the last lines.
		guard.installNewWorker(wport);
		assertTrue("worker did not register: " + guard.readWorkerLastOutput(wport, -1, 30).getListData(),
				waitAlive(guard, wport));
		// The control stub answering getPort with wport shows it belongs to the worker just
		// installed.
		WorkerCtrlIntf ctrl = guard.prepareCallWorker(wport);
		assertEquals(wport, ctrl.getPort());
		// the master hands a script to the worker by name, as it does its other calls
		DebugEnvFactory env = new DebugEnvFactory();
		// The script x * 7 reads this static x, so the expected result is 6 * 7 = 42.
		env.getStaticVars().put("x", 6);
		RmtLaunchPollerIntf poller = (RmtLaunchPollerIntf) ctrl.remoteCallFunction("executeRemoteLauncher",
				new RmtLaunchPackage("workerTest", "x * 7", env));
		// The poller is checked every 50 ms until gui_isAlive is false, and only then is its
		// result read.
		while (poller.gui_isAlive())
			Thread.sleep(50);
		assertEquals(42, poller.gui_getResult());
		// A worker that is registered and answering reports no error.
		assertNull(guard.getWorkerError(wport));
		// The worker's directory is workers/<port> under home, and its conf folder must hold
		// worker_rmi_port.conf.
		assertTrue(new File(home, "workers/" + wport + "/conf/worker_rmi_port.conf").isFile());
		assertTrue(ctrl.toString().contains("127.0.0.1"));

		// After uninstall the guardian reports the worker dead and keeps an error for it, and a
		// direct connection to its port must be refused.
		guard.uninstallWorker(wport);
		assertFalse(guard.isWorkerAlive(wport));
		assertNotNull(guard.getWorkerError(wport));
		// A connect that succeeds reaches the throw, so only a ConnectException lets the test
		// pass.
		try (Socket s = new Socket("127.0.0.1", wport)) {
			throw new AssertionError("worker still listens on " + wport);
		} catch (java.net.ConnectException expected) {
			// the worker JVM is gone
		}
	}

	/** A worker that dies unannounced is seen as lost, with its error, and started again. */
	@Test
	public void guardianRestartsLostWorker() throws Exception {
		GuardianImpl guard = GuardianImpl.getInstance();
		int wport = freePort();
		guard.installNewWorker(wport);
		assertTrue(waitAlive(guard, wport));
		// the newest live child process is the worker just started
		ProcessHandle worker = ProcessHandle.current().children().filter(ProcessHandle::isAlive)
				.max(java.util.Comparator.comparing(p -> p.info().startInstant().orElse(java.time.Instant.MIN))).get();
		// The newest live child is chosen, with Instant.MIN sorting a child whose start time is
		// not reported first; destroyForcibly kills it without letting it unregister, and
		// onExit().get() waits until it is gone before the guardian is asked.
		worker.destroyForcibly();
		worker.onExit().get();
		// With its process gone, the worker is reported lost and an error is kept for it.
		assertFalse(guard.isWorkerAlive(wport));
		assertNotNull(guard.getWorkerError(wport));

		// The lost worker is started again here, called with 30000; waitAlive then polls for up to
		// 30 seconds more, and once it is back its error is cleared.
		guard.asyncStartAllWorkers(30000);
		assertTrue(waitAlive(guard, wport));
		assertNull(guard.getWorkerError(wport));
		// Uninstalled so the worker process does not outlive the test.
		guard.uninstallWorker(wport);
	}

	/** Output paging: a negative start gives the last lines; a call to a port never installed is refused. */
	@Test
	public void outputPagingAndUnknownWorker() throws Exception {
		GuardianImpl guard = GuardianImpl.getInstance();
		// Port 1 is never installed: only its output file is written, in the directory
		// getWorkerDir(1) gives, so paging runs with no worker process.
		File dir = GuardianImpl.getWorkerDir(1);
		dir.mkdirs();
		Files.write(new File(dir, GuardianImpl.OUTPUT_FILE).toPath(), "l0\nl1\nl2\nl3\nl4\n".getBytes(StandardCharsets.UTF_8));
		// Five lines l0 to l4: start -1 with count 2 gives the last two, l3 and l4; start 1 gives
		// l1 and l2, so start is a 0-based line index; start 9 is past the end and gives an empty
		// list; getTotalCount stays 5 whatever page is read.
		assertEquals(java.util.List.of("l3", "l4"), guard.readWorkerLastOutput(1, -1, 2).getListData());
		assertEquals(java.util.List.of("l1", "l2"), guard.readWorkerLastOutput(1, 1, 2).getListData());
		assertEquals(java.util.List.of(), guard.readWorkerLastOutput(1, 9, 2).getListData());
		assertEquals(5, guard.readWorkerLastOutput(1, -1, 2).getTotalCount());

		// Port 2 has no worker: it is not alive, its error message says it is not installed, and
		// prepareCallWorker throws instead of giving a stub.
		assertFalse(guard.isWorkerAlive(2));
		assertTrue(guard.getWorkerError(2).getMessage().contains("not installed"));
		try {
			guard.prepareCallWorker(2);
			throw new AssertionError("a call to a dead worker was prepared");
		} catch (AssertionError e) {
			throw e;
		} catch (Exception expected) {
			// refused
		}
	}
}
