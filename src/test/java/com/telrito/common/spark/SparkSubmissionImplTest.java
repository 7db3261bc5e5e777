package com.telrito.common.spark;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;
import com.telrito.common.spark.result.DriverJobParamters;
import com.telrito.common.spark.result.DriverJobResponse;
import com.telrito.common.util.Pair;

public class SparkSubmissionImplTest {

	/** Submit, query and kill go to the master's REST paths; the job's files reach spark.jars. */
	@Test
	public void submitsQueriesAndKills() throws Exception {
		List<String> bodies = new CopyOnWriteArrayList<>();
		HttpServer srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		srv.createContext("/v1/submissions/", ex -> {
			String path = ex.getRequestURI().getPath();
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
			Pair<DriverJobResponse, String> rs = spark.commitJob("127.0.0.1", port, p, files);
			assertTrue(rs.left.isSuccess());
			assertEquals("driver-1", rs.left.getSubmissionId());
			assertTrue(new File(rs.right, "param.zip").isFile());
			assertTrue(bodies.get(0), bodies.get(0).startsWith("POST /v1/submissions/create ") && bodies.get(0).contains("\"mainClass\":\"a.Main\"")
					&& bodies.get(0).contains("param.zip"));

			DriverJobResponse st = spark.statusJob("127.0.0.1", port, "driver-1");
			assertTrue(st.isRunning());
			assertEquals("127.0.0.1:7078", st.getWorkerHostPort());
			assertNull(spark.statusJob("127.0.0.1", port, "driver-x"));
			assertTrue(spark.killJob("127.0.0.1", port, "driver-1").isSuccess());
			assertTrue(bodies.get(bodies.size() - 1).startsWith("POST /v1/submissions/kill/driver-1"));
			new File(rs.right, "param.zip").delete();
			for (File f = new File(rs.right); f != null && f.delete(); f = f.getParentFile())
				; // drops the commit folder and the parents it emptied
		} finally {
			srv.stop(0);
		}
	}
}
