package com.telrito.dfc.mgr.etl.component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DfcServerWrapper;
import com.telrito.dfc.mgr.ImportedPim;
import com.telrito.dfc.mgr.DFlowPattern.DFPatternMgr;
import com.telrito.dfc.mgr.component.CStreamData;
import com.telrito.dfc.mgr.component.CStreamKey;
import com.telrito.dfc.mgr.component.CStreamMap;
import com.telrito.dfc.mgr.component.CmpField;
import com.telrito.dfc.mgr.component.CmpUtil;
import com.telrito.dfc.mgr.dfcImpl;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.dfc.mgr.dataFlow.FlowBranchNode;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.disCache.DCacheUtil;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.FlowHandlerForT;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.sqlComponent.SCmpUtil;
import com.telrito.dfc.mgr.sqlComponent.SqlContext;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.main.DBInitializer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.mda.CPIMBase;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.FBom;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.SCmpBase;
import modeldef.com.telrito.dfc.physical.DBDatasource;
import modeldef.com.telrito.env.EnvVariable;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mvel2.TraceListener;

/** Each ETL step run as a job flow runs it: a node of a TJob_Flow, driven through FlowHandlerForT. */
public class EtlStepJobTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Runs the step as the only node of a flow job; returns the job's context after the run. */
	static TRuntimeContext runInFlow(DataProcessorIntf step, TRuntimeContext rc) throws Exception {
		TJob_Flow job = TJob_Flow.createEmpty_JobFlow("job");
		job.addDpiAfter("", step);
		job.excute(rc);
		return job.getRC();
	}

	static Object output(TRuntimeContext rc, String step) {
		return rc.getGlobalOutput(step).getTotalResult();
	}

	static String script(String body) {
		return T_LJavaScript.m_sDefaultImport + "\n" + body;
	}

	/** An in-memory H2 data source holding table T(V) with the rows 1 and 2. */
	static DBDatasource h2(String name) throws Exception {
		String url = "jdbc:h2:mem:" + name + ";DB_CLOSE_DELAY=-1";
		try (Connection c = DriverManager.getConnection(url, "sa", "")) {
			c.createStatement().execute("create table T(V int); insert into T values (1), (2)");
		}
		DBDatasource ds = new DBDatasource();
		ds.setDriverClass("org.h2.Driver");
		ds.setUrl(url);
		ds.setUserName("sa");
		ds.setPassword("");
		return ds;
	}

	/** In a chain a step reads the output of the one before; a failing step stops the job before the next. */
	@Test
	public void flowChainsOutputsAndStopsOnError() throws Exception {
		TJob_Flow job = TJob_Flow.createEmpty_JobFlow("job");
		String[][] steps = { { "a", "return 20;" }, { "b", "return a.getTotalResult() + 1;" },
				{ "c", "return Integer.parseInt('bad row');" }, { "d", "$RC$.putGlobalParam('ranD', true); return 0;" } };
		String prev = "";
		for (String[] st : steps) {
			T_LJavaScript t = new T_LJavaScript();
			t.setName(st[0]);
			t.setScript(script(st[1]), false);
			job.addDpiAfter(prev, t);
			prev = st[0];
		}
		try {
			job.excute(new TRuntimeContext());
			fail("job ran past a failing step");
		} catch (Exception exp) {
			String msg = ToolUtilities.getExceptionMessage(exp, true);
			assertTrue(msg, msg.contains("(c)") && msg.contains("bad row"));
		}
		assertEquals(21, output(job.getRC(), "b"));
		assertNull(job.getRC().getGlobalParam("ranD"));
	}

	/** The Java step compiles its class ETL at run time and hands its result to the flow. */
	@Test
	public void javaStep() throws Exception {
		T_Java step = new T_Java();
		step.setName("j1");
		step.setCode("public class ETL extends com.telrito.dfc.mgr.etl.component.JavaExecutor {\n"
				+ "  public Object execute() {\n"
				+ "    int s = 0;\n"
				+ "    for (Object o : (java.util.List) getRC().getGlobalParam(\"rows\")) s += (Integer) o;\n"
				+ "    return \"sum=\" + s;\n"
				+ "  }\n"
				+ "}", false);
		TRuntimeContext rc = new TRuntimeContext();
		rc.putGlobalParam("rows", Arrays.asList(1, 2, 3));
		assertEquals("sum=6", output(runInFlow(step, rc), "j1"));
	}

	/** The LJava SQL step opens its data source as $DB$ for the script. */
	@Test
	public void ljavaSqlStep() throws Exception {
		T_LJavaSQL step = new T_LJavaSQL();
		step.setName("sql1");
		step.setDatasource(h2("ljsql"));
		step.setScript(script("$DB$.executeSQL('insert into T values (3)', true);\n"
				+ "return $DB$.queryLong('select sum(V) from T', 0);"), false);
		assertEquals(6L, output(runInFlow(step, new TRuntimeContext()), "sql1"));
	}

	/** The env-DB step finds its data source among the environment variables of the run. */
	@Test
	public void envDbStep() throws Exception {
		T_LJavaEnvDB step = new T_LJavaEnvDB();
		step.setName("env1");
		step.setEnvDS("warehouse");
		step.setScript(script("return $DB$.queryLong('select count(*) from T', -1);"), false);
		TRuntimeContext rc = new TRuntimeContext();
		rc.putGlobalParam(EnvVariable.getFullEnvParamName("warehouse"), h2("envdb"));
		assertEquals(2L, output(runInFlow(step, rc), "env1"));

		// a name that names no data source of the environment stops the job
		step = new T_LJavaEnvDB();
		step.setName("env2");
		step.setEnvDS("nowhere");
		try {
			runInFlow(step, new TRuntimeContext());
			fail("ran without a data source");
		} catch (Exception exp) {
			assertTrue(ToolUtilities.getExceptionMessage(exp, true), ToolUtilities.getExceptionMessage(exp, true).contains("\"nowhere\""));
		}
	}

	/**
	 * The SQL component step as the product builds it: in a DFP a component PSM whose output is a
	 * global table on an environment's H2 data source, then the PSM of the job; the step's SQL
	 * component reads that table (alias T1) into an internal view and maps it to its output view.
	 * The step keeps its component through the job's save into the PSM and load back, and runs its
	 * output's SQL on H2.
	 */
	@Test
	public void sqlComponentStep() throws Exception {
		MppContext.init("conf/base.conf");
		MppContext.setString("base.DBPool.dbName", "jdbc:h2:mem:sqlcmp;DB_CLOSE_DELAY=-1");
		DBInitializer.initDB(false);
		dfcImpl dfc = dfcImpl.getInstance();
		dfcutil.initDfcIntf(dfc);
		dfc.createEnv("dev", "dev");
		EnvVariable src = new EnvVariable();
		src.setName("src");
		src.setType(EnvVariable.TYPE_DS);
		src.setDBDatasource(h2("sqlcmp_src"));
		dfc.saveEnvVar("dev", src);
		EnvMgr.getInstance().rebuildCache(); // what the save's later rebuild does, done now

		DFP dfp = new DFP();
		dfp.setGUID("sql_dfp");
		dfp = dfc.createDFPattern(dfp);
		ManagedData loader = dfc.newMoByModel(ImportedPim.importPim("Loader", CPIMBase.class));
		PIMBase.setGUID(loader, "loader");
		PIMBase.setParentDFP(loader, dfp.getRDN());
		CStreamData table = CmpUtil.newGlobalTable();
		String v = column(table, "T", "V", null);
		table.getGlobalTable().setEnv("dev");
		table.getGlobalTable().setDs("src");
		table.getGlobalTable().setTable("T");
		CPIMBase.setOutput(loader, Collections.singletonList(table));
		loader = dfc.createPSM(loader);
		ManagedData report = dfc.newMoByModel(ImportedPim.importPim("Report"));
		PIMBase.setGUID(report, "report");
		PIMBase.setParentDFP(report, dfp.getRDN());
		report = dfc.createPSM(report);
		DFPatternMgr.getInstance().createLink(dfp.getRDN(), loader.getRDN(), report.getRDN(), false);

		SCmpBase cmp = new SCmpBase();
		cmp.setGUID("sql_cmp1");
		CStreamData in = CmpUtil.newCmpStream();
		String dbl = column(in, "v1", "DBL", "T1." + v + " * 10");
		CStreamData out = CmpUtil.newCmpStream();
		column(out, CStreamKey.DEFAULT_OUTPUT_NAME, "RES", "v1." + dbl);
		CStreamMap map = new CStreamMap();
		CStreamKey ext = new CStreamKey("loader", "T", null, CStreamKey.TYPE_EXTERNAL, true);
		ext.setExtAlias("T1");
		map.add(ext, new CStreamKey("", "v1", null, CStreamKey.TYPE_INTERNAL));
		map.add(new CStreamKey("", "v1", null, CStreamKey.TYPE_INTERNAL), new CStreamKey("", "Output", null, CStreamKey.TYPE_OUTPUT));
		SCmpBase.setViewMap(cmp, map);
		SCmpBase.setInternal(cmp, Collections.singletonList(in));
		SCmpBase.setOutput(cmp, Collections.singletonList(out));
		// the map editor's OK (setDataFromGui) rebuilds the meta and the field links from the expressions
		SqlContext ctx = SCmpUtil.getSqlContext(report, cmp, null, true, null);
		SCmpUtil.rebuildCmpMeta(cmp, ctx);
		SCmpBase.setViewMap(cmp, SCmpUtil.rebuildViewMap(report, cmp, ctx, false));
		assertEquals(Arrays.asList(new CStreamKey("loader", "T", v, CStreamKey.TYPE_EXTERNAL, true).getKey()),
				keys(SCmpBase.getViewMap(cmp).getSource(null, "v1", dbl)));
		T_SqlCmp step = new T_SqlCmp();
		step.setName("sc1");
		step.setSaved2JobXML(true);
		step.setSqlCmp(cmp);
		TJob_Flow job = TJob_Flow.createEmpty_JobFlow("job");
		job.addDpiAfter("", step);
		PIMBase.combinJobIntoPSM(report, Collections.singletonList(job));

		T_SqlCmp back = (T_SqlCmp) PIMBase.getJobFlow(report, "job").getDpiByName("sc1");
		assertEquals("sql_cmp1", PIMBase.getGUID(back.getSqlCmp()));
		final List<String> traced = new ArrayList<String>();
		TRuntimeContext rc = new TRuntimeContext();
		rc.putGlobalParam("$MOD$", report);
		rc.putParam("$TRACE_LISTENER$", (TraceListener) traced::add);
		runInFlow(back, rc);
		assertEquals(Arrays.asList("RES\n10\n20\n"), traced); // the output's rows, as the step traces them
	}

	static List<String> keys(List<CStreamKey> l) {
		List<String> r = new ArrayList<String>();
		for (CStreamKey k : l) {
			r.add(k.getKey());
		}
		return r;
	}

	/** Gives a stream its name and one column; returns the column's UUID. */
	static String column(CStreamData cs, String stream, String name, String exp) throws Exception {
		cs.setName(stream);
		Map<String, String> m = new HashMap<String, String>();
		m.put(CmpUtil.META_NAME, name);
		m.put(CmpUtil.META_DTYPE, String.valueOf(CmpUtil.DEFAULT_TYPE_INTEGER));
		if (exp != null) {
			m.put(CmpUtil.META_EXP, exp);
		}
		CmpField f = cs.getMeta().convertMap2Row(m);
		cs.setMetaRows(Collections.singletonList(f));
		return f.getUuid();
	}

	/** The branch step's result names the next node: only that branch runs. */
	@Test
	public void branchStep() throws Exception {
		TJob_Flow job = TJob_Flow.createEmpty_JobFlow("job");
		T_BranchScript br = new T_BranchScript();
		br.setName("br");
		br.setScript(script("return qty > 3 ? 'big' : 'small';"), false);
		FlowBranchNode node = FlowHandlerForT.createDefaultBranchNode("br");
		job.getFlow().addNode(node);
		job.getFlow().getStartNode().addTransition("", "br");
		job.addDpi("br", br);
		for (String name : new String[] { "big", "small" }) {
			T_LJavaScript t = new T_LJavaScript();
			t.setName(name);
			t.setScript(script("$RC$.putGlobalParam('ran_" + name + "', true); return null;"), false);
			job.addDpiAfter("br", t, name);
		}
		TRuntimeContext rc = new TRuntimeContext();
		rc.putGlobalParam("qty", 5);
		job.excute(rc);
		assertEquals(Boolean.TRUE, job.getRC().getGlobalParam("ran_big"));
		assertNull(job.getRC().getGlobalParam("ran_small"));
	}

	/** The third-party code step gives its code to its script as $SOURCE_CODE$. */
	@Test
	public void thirdPartyCodeStep() throws Exception {
		T_3rdCode step = new T_3rdCode();
		step.setName("c3");
		step.setCode("select 1 from dual");
		step.setScript(script("return $SOURCE_CODE$.toUpperCase();"), false);
		assertEquals("SELECT 1 FROM DUAL", output(runInFlow(step, new TRuntimeContext()), "c3"));
	}

	/** The Tcl step runs its script in a fresh interpreter; an error names the failing line. */
	@Test
	public void jaclStep() throws Exception {
		File f = new File(tmp.getRoot(), "tcl.txt");
		T_JaclScript step = new T_JaclScript();
		step.setName("tcl1");
		step.setScript("set n 0\nforeach i {1 2 3} { incr n $i }\n"
				+ "set f [open {" + f.getAbsolutePath() + "} w]\nputs -nonewline $f $n\nclose $f");
		runInFlow(step, new TRuntimeContext());
		assertEquals("6", new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));

		step = new T_JaclScript();
		step.setName("tcl2");
		step.setScript("set a 1\nnoSuchCommand");
		try {
			runInFlow(step, new TRuntimeContext());
			fail("bad Tcl ran");
		} catch (Exception exp) {
			assertTrue(ToolUtilities.getExceptionMessage(exp, true), ToolUtilities.getExceptionMessage(exp, true).contains("(Line:2)"));
		}
	}

	/** The OS process step runs a command in its folder; its exit code is the output; a timeout kills it. */
	@Test
	public void osProcessStep() throws Exception {
		T_OSProcess step = new T_OSProcess();
		step.setName("os1");
		step.setDirPath(tmp.getRoot().getAbsolutePath());
		step.setCmdLine("sh", "-c", "echo hello > out.txt");
		assertEquals(0, output(runInFlow(step, new TRuntimeContext()), "os1"));
		assertEquals("hello", new String(Files.readAllBytes(new File(tmp.getRoot(), "out.txt").toPath())).trim());

		step = new T_OSProcess();
		step.setName("os2");
		step.setCmdLine("sleep", "30");
		step.setCmdTimeOut(1);
		long t = System.currentTimeMillis();
		try {
			runInFlow(step, new TRuntimeContext());
			fail("no timeout");
		} catch (Exception exp) {
			assertTrue(ToolUtilities.isCausedBy(exp, TimeoutException.class));
		}
		assertFalse(System.currentTimeMillis() - t > 10000);
	}

	/** The FBom step runs the cached FBom's execute with the arguments mapped in the PSM; the result goes to the RC. */
	@Test
	public void fbomStep() throws Exception {
		FBom fbom = new FBom();
		fbom.setName("Total");
		fbom.setCode("package com.telrito.extend.user.fbom;\n"
				+ "public class Total {\n"
				+ "  public java.io.Serializable execute(int n, int w) { return n + w; }\n"
				+ "}", true);
		// as FBomMgr publishes a new FBom to the server's cache
		DCacheUtil.setAsCenter();
		FBom cached = (FBom) fbom.clone();
		cached.setKeepCacheResult(true);
		DCacheUtil.putValue(FBom.CACHE_KEY, cached.getName(), cached);

		PIMBase psm = new PIMBase();
		Map<String, String> args = new HashMap<String, String>();
		args.put("n", "qty");
		args.put("w", "qty * 2");
		PIMBase.putFBomParaMap(psm, "fb1", args);
		TRuntimeContext rc = new TRuntimeContext();
		rc.putGlobalParam("$MOD$", psm);
		rc.putGlobalParam(PIMBase.getFullModRcName("fb1"), fbom);
		rc.putGlobalParam("qty", 4);

		T_FBom step = new T_FBom();
		step.setName("fb1");
		assertEquals(12, runInFlow(step, rc).getGlobalParam(PIMBase.getFBomResultRCName("fb1")));
	}

	/** The e-mail step fills its texts from the run's global parameters and sends over SMTP (a fake server on 127.0.0.1). */
	@Test
	public void emailStep() throws Exception {
		final StringBuffer got = new StringBuffer();
		final ServerSocket ss = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		Thread smtp = new Thread(() -> {
			try (Socket s = ss.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII))) {
				OutputStream out = s.getOutputStream();
				out.write("220 test\r\n".getBytes());
				boolean data = false;
				for (String l; (l = in.readLine()) != null;) {
					got.append(l).append('\n');
					String reply = "250 ok";
					if (data) {
						if (!l.equals("."))
							continue;
						data = false;
					} else if (l.startsWith("DATA")) {
						data = true;
						reply = "354 go on";
					} else if (l.startsWith("QUIT")) {
						reply = "221 bye";
					}
					out.write((reply + "\r\n").getBytes());
					out.flush();
				}
			} catch (Exception exp) {
				got.append(exp);
			}
		});
		smtp.start();
		try {
			T_EMail step = new T_EMail();
			step.setName("mail1");
			step.setMailServerHost("127.0.0.1");
			step.setMailServerPort("" + ss.getLocalPort());
			step.setMailFrom("etl@localhost");
			step.setMailTo("$TO$");
			step.setSubject("Load $JOB$ done");
			step.setContent("rows=$ROWS$");
			TRuntimeContext rc = new TRuntimeContext();
			rc.putGlobalParam("$TO$", "ops@localhost");
			rc.putGlobalParam("$JOB$", "daily");
			rc.putGlobalParam("$ROWS$", 42);
			runInFlow(step, rc);
			smtp.join(5000);
		} finally {
			ss.close();
		}
		String mail = got.toString();
		assertTrue(mail, mail.contains("RCPT TO:<ops@localhost>"));
		assertTrue(mail, mail.contains("Subject: Load daily done"));
		assertTrue(mail, mail.contains("rows=42"));
	}

	/** The Spark Java step finds its driver class from the code, runs it and publishes its result under the step's name. */
	@Test
	public void sparkJavaStep() throws Exception {
		T_SparkJava step = new T_SparkJava();
		step.setName("spark1");
		step.setCode(new String(Files.readAllBytes(new File("src/test/java/" + SparkSumDriver.class.getName().replace('.', '/') + ".java").toPath()), StandardCharsets.UTF_8), true);
		TRuntimeContext rc = new TRuntimeContext();
		rc.putGlobalParam("nums", Arrays.asList(1, 2, 3, 4));
		assertEquals(10, runInFlow(step, rc).getGlobalParam("spark1"));
	}

	/**
	 * The stream code step: its parameter script points the call at the Spark master, the job is
	 * submitted and recorded on the server, polled until it ends, then killed and unregistered.
	 */
	@Test
	public void streamCodeStep() throws Exception {
		final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
		HttpServer master = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		master.createContext("/v1/submissions/", ex -> {
			String path = ex.getRequestURI().getPath();
			calls.add("REST " + path.substring(path.lastIndexOf("submissions/") + 12));
			String ans = path.endsWith("/create")
					? "{\"submissionId\":\"driver-7\",\"success\":true,\"message\":\"ok\"}"
					: "{\"submissionId\":\"driver-7\",\"success\":true,\"driverState\":\"FINISHED\"}";
			byte[] b = ans.getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(200, b.length);
			ex.getResponseBody().write(b);
			ex.close();
		});
		master.start();
		// the server side of the job: only the Spark task records are asked for
		dfcIntf server = (dfcIntf) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] { dfcIntf.class }, (px, m, a) -> {
			if (m.getName().endsWith("SparkTask"))
				calls.add(m.getName() + (a[0] instanceof String ? " " + a[0] : ""));
			return m.getName().equals("createSparkTask") ? a[0] : null;
		});
		final List<String> traced = new ArrayList<String>();
		try {
			T_StreamJava step = new T_StreamJava();
			step.setName("stream1");
			step.setCode("public class WordCount { }");
			step.setScript(script("$SPARK_CALLER$.setSparkHost('127.0.0.1'); $SPARK_CALLER$.setSparkPort(masterPort); return null;"), false);
			TRuntimeContext rc = new TRuntimeContext();
			rc.putGlobalParam("$dfc$", new DfcServerWrapper(server));
			rc.putGlobalParam("$POOL_DN$", "pool=p1");
			rc.putGlobalParam("$POOL_NAME$", "p1");
			rc.putGlobalParam("masterPort", master.getAddress().getPort());
			rc.putParam("$TRACE_LISTENER$", (TraceListener) traced::add);
			runInFlow(step, rc);
		} finally {
			master.stop(0);
		}
		assertEquals(Arrays.asList("REST create", "createSparkTask", "REST status/driver-7", "REST kill/driver-7", "REST status/driver-7",
				"deleteSparkTask driver-7"), calls);
		assertTrue(traced.toString(), traced.contains("Commit source code : WordCount.java"));
	}
}
