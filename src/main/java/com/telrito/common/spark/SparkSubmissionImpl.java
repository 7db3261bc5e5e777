package com.telrito.common.spark;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.UUID;

import com.google.gson.Gson;
import com.telrito.common.spark.result.DriverJobParamters;
import com.telrito.common.spark.result.DriverJobResponse;
import com.telrito.common.util.Pair;

/**
 * Submits, queries and kills Spark drivers through a Spark master's REST port
 * ({@code http://host:port/v1/submissions/...}). The files a job takes along are written to a
 * commit folder and given to the driver as {@code spark.jars}, so the master and its workers must
 * see that folder (same machine or shared disk).
 */
public class SparkSubmissionImpl {
	public static final String COMMIT_FOLDER = "tmp/spark_commit";

	private static final SparkSubmissionImpl _instance = new SparkSubmissionImpl();
	private final Gson _gson = new Gson();
	private volatile boolean _debug = false;

	public static SparkSubmissionImpl getInstance() {
		return _instance;
	}

	/** true: the requests and answers are printed. */
	public void setDebug(boolean debug) {
		_debug = debug;
	}

	/** A submission running this application's code (its jar or classes folder) in cluster mode. */
	public DriverJobParamters constructDefaultDriverJobParamters() {
		DriverJobParamters p = new DriverJobParamters();
		try {
			p.setAppResource(new File(SparkSubmissionImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toURI().toString());
		} catch (Exception err) {
			p.setAppResource(new File(".").getAbsoluteFile().toURI().toString());
		}
		p.setClientSparkVersion("3.5.0");
		p.getEnvironmentVariables().put("SPARK_ENV_LOADED", "1");
		p.getSparkProperties().put("spark.submit.deployMode", "cluster");
		p.getSparkProperties().put("spark.driver.supervise", "false");
		return p;
	}

	/**
	 * Writes the files of the job to a new commit folder, adds them to {@code spark.jars} and
	 * submits the driver; returns the master's answer and the commit folder.
	 */
	public Pair<DriverJobResponse, String> commitJob(String host, int port, DriverJobParamters params, CommitFilesInfo files) throws Exception {
		File folder = new File(COMMIT_FOLDER, UUID.randomUUID().toString()).getAbsoluteFile();
		StringBuilder jars = new StringBuilder();
		String org = params.getSparkProperties().get("spark.jars");
		if (org != null && !org.isEmpty())
			jars.append(org);
		if (files != null && !files.getDepencdeFiles().isEmpty()) {
			folder.mkdirs();
			for (Map.Entry<String, byte[]> e : files.getDepencdeFiles().entrySet()) {
				File f = new File(folder, new File(e.getKey()).getName());
				Files.write(f.toPath(), e.getValue());
				jars.append(jars.length() == 0 ? "" : ",").append(f.toURI());
			}
		}
		if (jars.length() > 0)
			params.getSparkProperties().put("spark.jars", jars.toString());
		params.getSparkProperties().putIfAbsent("spark.master", "spark://" + host + ":" + port);
		DriverJobResponse res = call("POST", url(host, port, "create"), _gson.toJson(params));
		return new Pair<>(res, folder.getAbsolutePath());
	}

	/** The state of a driver; null when the master does not know it. */
	public DriverJobResponse statusJob(String host, int port, String submissionId) throws Exception {
		DriverJobResponse res = call("GET", url(host, port, "status/" + submissionId), null);
		return res == null || "NOT_FOUND".equals(res.getDriverState()) ? null : res;
	}

	public DriverJobResponse killJob(String host, int port, String submissionId) throws Exception {
		return call("POST", url(host, port, "kill/" + submissionId), "");
	}

	private static String url(String host, int port, String path) {
		return "http://" + host + ":" + port + "/v1/submissions/" + path;
	}

	private DriverJobResponse call(String method, String url, String body) throws IOException {
		if (_debug)
			System.out.println(method + " " + url + (body == null ? "" : "\n" + body));
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod(method);
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
				try (OutputStream out = conn.getOutputStream()) {
					out.write(body.getBytes(StandardCharsets.UTF_8));
				}
			}
			int code = conn.getResponseCode();
			InputStream in = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
			String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
			if (_debug)
				System.out.println(code + " " + text);
			DriverJobResponse res = text.isEmpty() ? null : _gson.fromJson(text, DriverJobResponse.class);
			if (res == null && code >= 400)
				throw new IOException("HTTP " + code + " from " + url);
			return res;
		} finally {
			conn.disconnect();
		}
	}
}
