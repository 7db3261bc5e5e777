/*
 * Checks that output printed on the server reaches the client as EVT_TRACE events for three kinds
 * of run started through dfcImpl: a script run in the local process, a stored Java class started
 * for debugging, and a one-step job flow. Each run hands back a poller, and traces drains it until
 * the run ends or 30 seconds pass. setUp must run first: it sets the RMI host, loads the
 * configuration, points the database at in-memory H2 and registers the dfcImpl with dfcutil.
 */
package com.telrito.dfc.mgr.javaDev;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.mvel2.rmtLaunch.DebugEnvFactory;
import org.mvel2.rmtLaunch.RmtLaunchPackage;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;

import com.telrito.client.util.CmnEvent.CmnEvent;
import com.telrito.common.util.MppContext;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.model.main.DBInitializer;

import modeldef.com.telrito.dfc.javaDev.JavaFolderMo;
import modeldef.com.telrito.dfc.javaDev.JavaProjectMo;

/**
 * What a run prints reaches the client's poller as trace, on the three ways a client runs code on
 * the server: a script editor's Run (executeRemoteLauncher), the JAVA Tool (startDebugJava) and
 * the FBom editor's Execute of a job (remoteExecuteJobOnAgent).
 */
public class RunOutputTest {

	/**
	 * Set once in setUp and used for all three runs.
	 */
	static dfcImpl dfc;

	@BeforeClass
	public static void setUp() throws Exception {
		// Set before anything is exported over RMI, so that stubs name the loopback address.
		System.setProperty("java.rmi.server.hostname", "127.0.0.1");
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:run_output;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		dfc = dfcImpl.getInstance();
		dfcutil.initDfcIntf(dfc);
	}

	/** The trace texts the client polls until the run ends. */
	static List<String> traces(RmtLaunchPollerIntf poller) throws Exception {
		List<String> seen = new ArrayList<String>();
		// Deadline of 30 seconds per run; the loop stops at whichever comes first, the run ending
		// or the deadline.
		long end = System.currentTimeMillis() + 30000;
		boolean alive;
		do {
			// Liveness is read before the events are popped, so events posted just before the run
			// ended are still collected in the last pass.
			alive = poller.gui_isAlive();
			for (CmnEvent evt : poller.gui_popAllEvents())
				if ("EVT_TRACE".equals(evt.getKey()))
					seen.add(evt.getString(0));
			Thread.sleep(50);
		} while (alive && System.currentTimeMillis() < end);
		return seen;
	}

	/**
	 * The limit covers three traces calls of up to 30 seconds each, plus setup time.
	 */
	@Test(timeout = 120000)
	public void printsReachTheClient() throws Exception {
		RmtLaunchPackage pkg = new RmtLaunchPackage("printing", "System.out.println('hello ' + 1);\n2", new DebugEnvFactory());
		pkg.setLaunchAgent(RmtLaunchPackage.LAUNCH_IN_LOCAL_PROCESS);
		List<String> seen = traces(dfc.executeRemoteLauncher(pkg));
		assertTrue(seen.toString(), seen.contains("hello 1"));

		JavaProjectMo pj = new JavaProjectMo();
		pj.setName("printing");
		pj = dfc.createJavaProject(pj);
		JavaFolderMo src = dfc.createJavaFolder(pj.getRDN(), "src");
		JavaCode code = new JavaCode();
		code.setPackage("demo.out");
		code.setMainClass("Hello");
		code.setCode("package demo.out;\npublic class Hello {\n public static void main() { System.out.println(\"hello java\"); }\n}\n".toCharArray());
		code.setPDN(pj.getDN());
		code.setFolder(src.getRDN());
		// Debugging starts from the stored code that createJavaCode returns.
		seen = traces(dfc.startDebugJava(dfc.createJavaCode(code), null, false));
		assertTrue(seen.toString(), seen.contains("hello java"));

		T_LJavaScript step = new T_LJavaScript();
		step.setName("say");
		// The default imports are put ahead of the script, which prints and then returns 0.
		step.setScript(T_LJavaScript.m_sDefaultImport + "\nSystem.out.println('hello job');\nreturn 0;", false);
		TJob_Flow job = TJob_Flow.createEmpty_JobFlow("job");
		job.addDpiAfter("", step);
		seen = traces(dfc.remoteExecuteJobOnAgent(RmtLaunchPackage.LAUNCH_IN_LOCAL_PROCESS, job, new TRuntimeContext(), false));
		assertTrue(seen.toString(), seen.contains("hello job"));
	}
}
