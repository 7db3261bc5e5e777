/*
 * Tests SparkSubmissionImpl in two ways. The first test answers the Spark master's REST paths with
 * a JDK HttpServer that records every request, then checks submit, status and kill. The second
 * starts a real standalone master and worker as child JVMs built from the test's own jars and runs
 * a TSparkJob flow with a Spark Java step. That step sums the "nums" parameter into an H2 file
 * database; the test checks the stored sum and then a failing run. The finally blocks stop the
 * HTTP server and kill the child processes.
 */
package com.telrito.common.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;
import com.telrito.common.spark.result.DriverJobParamters;
import com.telrito.common.spark.result.DriverJobResponse;
import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.Pair;
import com.telrito.dfc.gui.LogonDriver;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DfcServerWrapper;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_SparkJava;
import com.telrito.dfc.spark.TSparkJob;

import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class SparkSubmissionImplTest {

	/** Submit, query and kill go to the master's REST paths; the job's files reach spark.jars. */
	@Test
	public void submitsQueriesAndKills() throws Exception {
		List<String> bodies = new CopyOnWriteArrayList<>();
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// One context covers every path below /v1/submissions/, and the answer is picked by path.
		// "create" returns driver-1; the status of driver-1 is RUNNING with a worker; any other
		// status is NOT_FOUND with success false; anything else, here the kill, gets a kill
		// response.
		srv.createContext("/v1/submissions/", ex -> {
			String path = ex.getRequestURI().getPath();
			// Records method, path and body so the assertions can check what the client sent.
			bodies.add(ex.getRequestMethod() + " " + path + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String ans;
			if (path.endsWith("/create"))
				ans = "{\"action\":\"CreateSubmissionResponse\",\"submissionId\":\"driver-1\",\"success\":true,\"message\":\"ok\"}";
			else if (path.endsWith("/status/driver-1"))
				ans = "{\"action\":\"SubmissionStatusResponse\",\"submissionId\":\"driver-1\",\"success\":true,\"driverState\":\"RUNNING\",\"workerHostPort\":\"127.0.0.1:7078\"}";
			else if (path.contains("/status/"))
				ans = "{\"action\":\"SubmissionStatusResponse\",\"success\":false,\"driverState\":\"NOT_FOUND\"}";
			else
				ans = "{\"action\":\"KillSubmissionResponse\",\"submissionId\":\"driver-1\",\"success\":true}";
			byte[] b = ans.getBytes(StandardCharsets.UTF_8);
			// The declared length is the exact UTF-8 byte count of the answer.
			ex.sendResponseHeaders(200, b.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(b);
			}
		});
		srv.start();
		int port = srv.getAddress().getPort();
		try {
			SparkSubmissionImpl spark = SparkSubmissionImpl.getInstance();
			DriverJobParamters p = spark.constructDefaultDriverJobParamters();
			p.setMainClass("a.Main");
			CommitFilesInfo files = new CommitFilesInfo();
			files.getDepencdeFiles().put("param.zip", new byte[] { 1, 2 });
			// The pair holds the master's response and, on the right, the local folder where the
			// dependency files were written.
			Pair<DriverJobResponse, String> rs = spark.commitJob("127.0.0.1", port, p, files);
			assertTrue(rs.left.isSuccess());
			assertEquals("driver-1", rs.left.getSubmissionId());
			assertTrue(new File(rs.right, "param.zip").isFile());
			assertTrue(bodies.get(0), bodies.get(0).startsWith("POST /v1/submissions/create ") && bodies.get(0).contains("\"mainClass\":\"a.Main\"")
					&& bodies.get(0).contains("param.zip"));

			DriverJobResponse st = spark.statusJob("127.0.0.1", port, "driver-1");
			assertTrue(st.isRunning());
			assertEquals("127.0.0.1:7078", st.getWorkerHostPort());
			// A status that reports success false comes back as null.
			assertNull(spark.statusJob("127.0.0.1", port, "driver-x"));
			assertTrue(spark.killJob("127.0.0.1", port, "driver-1").isSuccess());
			assertTrue(bodies.get(bodies.size() - 1).startsWith("POST /v1/submissions/kill/driver-1"));
			new File(rs.right, "param.zip").delete();
			// File.delete fails on a non-empty directory and the parent becomes null at the root;
			// either one ends the loop.
			for (File f = new File(rs.right); f != null && f.delete(); f = f.getParentFile())
				; // drops the commit folder and the parents it emptied
		} finally {
			srv.stop(0);
		}
	}

	/**
	 * Step source compiled from the step itself. It sums the comma-separated "nums" global
	 * parameter ("1,2,3,4" gives 10), creates table R in the "resultDb" database and inserts the
	 * sum. With "1,x", parseInt throws before any table work.
	 */
	static final String STEP_CODE = "public class SparkSum extends com.telrito.dfc.mgr.etl.component.JavaSparkExecutor {\n"
			+ "  public Object execute() throws Exception {\n"
			+ "    java.util.Map g = com.telrito.dfc.spark.SparkDriverContext.getJobParam().getGlobalParams();\n"
			+ "    int s = 0;\n"
			+ "    for (String n : g.get(\"nums\").toString().split(\",\")) s += Integer.parseInt(n.trim());\n"
			+ "    try (java.sql.Connection c = java.sql.DriverManager.getConnection((String) g.get(\"resultDb\"), \"sa\", \"\")) {\n"
			+ "      c.createStatement().execute(\"create table R(V int)\");\n"
			+ "      java.sql.PreparedStatement ps = c.prepareStatement(\"insert into R values (?)\");\n"
			+ "      ps.setInt(1, s);\n"
			+ "      ps.executeUpdate();\n"
			+ "    }\n"
			+ "    return s;\n"
			+ "  }\n"
			+ "}";

	/** A JVM of the served Spark jars (SPARK_HOME/jars), as the README starts the local master and worker. */
	static Process spark(File home, File log, String... args) throws Exception {
		// Runs this JVM's own java binary, with --add-opens for the JDK packages that Spark
		// reaches by reflection, followed by the caller's arguments.
		List<String> cmd = new ArrayList<>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.nio=ALL-UNNAMED",
				"--add-opens", "java.base/sun.nio.ch=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
				"--add-opens", "java.base/java.lang.invoke=ALL-UNNAMED", "--add-opens", "java.base/sun.util.calendar=ALL-UNNAMED"));
		cmd.addAll(Arrays.asList(args));
		// Output and errors go together into one log file per process.
		ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log);
		pb.environment().put("SPARK_HOME", home.getPath());
		pb.environment().put("SPARK_SCALA_VERSION", "2.12");
		return pb.start();
	}

	/**
	 * A flow job (TSparkJob) with a Spark Java step, run as the server runs a pool's job, is
	 * submitted over REST to a local standalone master and worker; the driver SparkJobMain runs the
	 * step's own code, compiled from the step (no step class on any class path), which stores its
	 * result; the job ends when the driver has finished and drops its Spark task record. A step that
	 * fails fails its job.
	 */
	@Test(timeout = 240000)
	public void flowWithSparkJavaStepRunsOnStandaloneSpark() throws Exception {
		// Used directly rather than as a rule, so create and delete are explicit and the delete
		// sits in finally.
		TemporaryFolder tmp = new TemporaryFolder();
		tmp.create();
		List<Process> procs = new ArrayList<>();
		try {
			int rmi = LogonDriver.startServer("sparkflow");
			CNClientUtil.setBEHost("127.0.0.1");
			CNClientUtil.setRMIPort(rmi);
			dfcutil.initDfcIntf(dfcImpl.getInstance());

			File home = tmp.newFolder("spark");
			File jars = new File(home, "jars");
			jars.mkdirs();
			// Prefers the Surefire test class path when it is set, else java.class.path; each jar
			// is linked into SPARK_HOME/jars once, and a later jar with the same file name is
			// skipped because creating the link again would throw.
			for (String e : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator))
				if (e.endsWith(".jar") && !new File(jars, new File(e).getName()).exists())
					Files.createSymbolicLink(new File(jars, new File(e).getName()).toPath(), new File(e).getAbsoluteFile().toPath());
			// The launcher expands the "*" entry to every jar in the folder.
			String cp = jars.getPath() + File.separator + "*";
			// Separate free ports for the master's RPC, its REST submission endpoint and its web
			// UI.
			int master = LogonDriver.freePort(), rest = LogonDriver.freePort(), ui = LogonDriver.freePort();
			// REST must be enabled because the job submits to the rest port, not the RPC port.
			procs.add(spark(home, new File(home, "master.log"), "-Dspark.master.rest.enabled=true", "-Dspark.master.rest.port=" + rest, "-cp", cp,
					"org.apache.spark.deploy.master.Master", "--host", "127.0.0.1", "--port", "" + master, "--webui-port", "" + ui));
			// One core and 1g let the worker host the driver; its work directory is where the
			// driver folders and stderr logs read below appear.
			procs.add(spark(home, new File(home, "worker.log"), "-cp", cp, "org.apache.spark.deploy.worker.Worker", "--host", "127.0.0.1",
					"--port", "" + LogonDriver.freePort(), "--webui-port", "" + LogonDriver.freePort(), "--cores", "1", "--memory", "1g",
					"--work-dir", new File(home, "work").getPath(), "spark://127.0.0.1:" + master));
			String state = "";
			// Polls the master UI's JSON until it reports one alive worker; spaces are stripped so
			// JSON formatting does not matter, and IOException while the UI is not yet up is
			// ignored. Only the test timeout bounds this loop.
			while (!state.replace(" ", "").contains("\"aliveworkers\":1")) {
				Thread.sleep(500);
				try (InputStream in = new URL("http://127.0.0.1:" + ui + "/json/").openStream()) {
					state = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				} catch (IOException notYet) {
				}
			}

			TSparkJob job = TSparkJob.createEmpty_JobFlow("", "sparkJob");
			job.setSparkHost("127.0.0.1");
			job.setSparkPort(rest);
			job.setAppName("sparkFlow");
			job.setMaxCores(1);
			job.setDriverMem("512m");
			job.setExeMem("512m");
			T_SparkJava step = new T_SparkJava();
			step.setName("sum");
			step.setCode(STEP_CODE, true);
			step.setSaved2JobXML(true); // as the job editor's palette makes its steps
			job.addDpiAfter("", step);
			DFP psm = new DFP();
			psm.setGUID("spark_flow");
			// The job is put into a model with GUID spark_flow and fetched back from it by name to
			// run.
			PIMBase.combinJobIntoPSM(psm, Arrays.asList(job));

			TRuntimeContext rc = new TRuntimeContext();
			rc.putGlobalParam("$dfc$", new DfcServerWrapper(dfcImpl.getInstance()));
			rc.putGlobalParam("$PSM$", psm);
			// The pool DN given here is the one later used to check that the Spark task record is
			// gone.
			rc.putGlobalParam("$POOL_NAME$", "p1<sparkJob>");
			rc.putGlobalParam("$POOL_DN$", "DCorePool=1");
			rc.putGlobalParam("nums", "1,2,3,4");
			// A file database rather than an in-memory one, because the driver runs in another JVM
			// and must reach the same data.
			String resultDb = "jdbc:h2:" + new File(tmp.getRoot(), "result").getAbsolutePath();
			rc.putGlobalParam("resultDb", resultDb);
			((TSparkJob) PIMBase.getJobFlow(psm, "sparkJob")).excute(rc);

			// Each driver folder's stderr is gathered so a missing table reports the driver logs
			// as the assertion message.
			StringBuilder driverLog = new StringBuilder();
			for (File d : new File(home, "work").listFiles())
				driverLog.append(new String(Files.readAllBytes(new File(d, "stderr").toPath()), StandardCharsets.UTF_8));
			try (Connection c = DriverManager.getConnection(resultDb, "sa", "");
					ResultSet rs = c.createStatement().executeQuery("select count(*) from INFORMATION_SCHEMA.TABLES where TABLE_NAME='R'")) {
				assertTrue(rs.next());
				assertEquals(driverLog.toString(), 1, rs.getInt(1));
				ResultSet r = c.createStatement().executeQuery("select V from R");
				assertTrue(r.next());
				// 1+2+3+4 = 10.
				assertEquals(10, r.getInt(1));
			}
			// null means the finished job dropped its Spark task record for this pool.
			assertTrue(dfcImpl.getInstance().querySparkTaskByPool("DCorePool=1", "sparkJob") == null);

			rc.putGlobalParam("nums", "1,x"); // the step fails, and so does its job
			try {
				((TSparkJob) PIMBase.getJobFlow(psm, "sparkJob")).excute(rc);
				fail("a failed driver ended the job as finished");
			} catch (Exception expected) {
				assertTrue(expected.toString(), expected.getMessage().startsWith("Task is error"));
			}
		} finally {
			for (Process p : procs) {
				// Descendants are killed first, so JVMs started by the worker do not outlive the
				// test, and each process is awaited before the folder is deleted.
				p.descendants().forEach(ProcessHandle::destroyForcibly);
				p.destroyForcibly().waitFor();
			}
			tmp.delete();
		}
	}
}
