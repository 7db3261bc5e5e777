package com.telrito.common.spark;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.eclipse.jdt.core.compiler.CategorizedProblem;
import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;

import com.google.gson.Gson;
import com.telrito.common.spark.result.DriverJobParamters;
import com.telrito.common.spark.result.DriverJobResponse;
import com.telrito.common.util.Pair;
import com.telrito.common.util.javac.LvJavac;

/**
 * Submits, queries and kills Spark drivers through a Spark master's REST port
 * ({@code http://host:port/v1/submissions/...}; the master sets the driver's spark.master). The
 * files a job takes along, and its Java sources compiled into a jar, are written to a commit
 * folder and given to the driver as {@code spark.jars}, so the master and its workers must see
 * that folder (same machine or shared disk).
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

	/**
	 * A submission running this application's code (its jar or classes folder) in cluster mode; that
	 * code is also on the driver JVM's class path, where the project's class loaders look it up.
	 */
	public DriverJobParamters constructDefaultDriverJobParamters() {
		DriverJobParamters p = new DriverJobParamters();
		File app;
		try {
			app = new File(SparkSubmissionImpl.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		} catch (Exception err) {
			app = new File(".").getAbsoluteFile();
		}
		p.setAppResource(app.toURI().toString());
		p.setClientSparkVersion("3.5.0");
		p.getEnvironmentVariables().put("SPARK_ENV_LOADED", "1");
		p.getSparkProperties().put("spark.submit.deployMode", "cluster");
		p.getSparkProperties().put("spark.driver.supervise", "false");
		p.getSparkProperties().put("spark.driver.extraClassPath", app.getPath());
		return p;
	}

	/**
	 * Writes the files of the job, and its Java sources compiled into one jar, to a new commit
	 * folder, adds them to {@code spark.jars} and the driver's class path and submits the driver;
	 * returns the master's answer and the commit folder.
	 */
	public Pair<DriverJobResponse, String> commitJob(String host, int port, DriverJobParamters params, CommitFilesInfo files) throws Exception {
		File folder = new File(COMMIT_FOLDER, UUID.randomUUID().toString()).getAbsoluteFile();
		List<File> written = new ArrayList<>();
		if (files != null && !files.getDepencdeFiles().isEmpty()) {
			folder.mkdirs();
			for (Map.Entry<String, byte[]> e : files.getDepencdeFiles().entrySet()) {
				File f = new File(folder, new File(e.getKey()).getName());
				Files.write(f.toPath(), e.getValue());
				written.add(f);
			}
		}
		if (files != null && !files.getJavaFiles().isEmpty()) {
			folder.mkdirs();
			File f = new File(folder, "JavaFiles.jar");
			Files.write(f.toPath(), compileJavaFiles(files.getJavaFiles()));
			written.add(f);
		}
		StringBuilder jars = new StringBuilder(params.getSparkProperties().getOrDefault("spark.jars", ""));
		StringBuilder cp = new StringBuilder(params.getSparkProperties().getOrDefault("spark.driver.extraClassPath", ""));
		for (File f : written) {
			jars.append(jars.length() == 0 ? "" : ",").append(f.toURI());
			cp.append(cp.length() == 0 ? "" : File.pathSeparator).append(f.getPath());
		}
		if (jars.length() > 0)
			params.getSparkProperties().put("spark.jars", jars.toString());
		if (cp.length() > 0)
			params.getSparkProperties().put("spark.driver.extraClassPath", cp.toString());
		DriverJobResponse res = call("POST", url(host, port, "create"), _gson.toJson(params));
		return new Pair<>(res, folder.getAbsolutePath());
	}

	/** The Java sources of the job (file name to code) compiled against this process's classes, as a jar. */
	static byte[] compileJavaFiles(Map<String, String> sources) throws Exception {
		List<CompilationUnit> units = new ArrayList<>();
		for (Map.Entry<String, String> e : sources.entrySet())
			units.add(new CompilationUnit(e.getValue().toCharArray(), e.getKey(), "UTF-8"));
		LvJavac javac = new LvJavac();
		LvJavac.LvCompileResult rs = javac.compile(units);
		StringBuilder errs = new StringBuilder();
		for (CategorizedProblem p : rs.getAllProblems())
			if (p.isError())
				errs.append(new String(p.getOriginatingFileName())).append(":").append(p.getSourceLineNumber()).append(": ").append(p.getMessage()).append("\n");
		if (errs.length() > 0)
			throw new Exception("Failed to compile the Java sources of the Spark job :\n" + errs);
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		try (JarOutputStream jar = new JarOutputStream(bout)) {
			for (CompilationResult r : rs.getResults().values())
				for (ClassFile cf : r.getClassFiles()) {
					jar.putNextEntry(new JarEntry(LvJavac.compoundChar2String(cf.getCompoundName(), "/") + ".class"));
					jar.write(cf.getBytes());
					jar.closeEntry();
				}
		}
		return bout.toByteArray();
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
