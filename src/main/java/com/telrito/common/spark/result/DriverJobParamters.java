/*
 * Carries the body of a driver submission request. SparkSubmissionImpl turns it into JSON with
 * Gson, which uses the field names as keys, so renaming a field changes the request. The maps are
 * returned live and filled in place, as commitJob does with spark.jars.
 */
package com.telrito.common.spark.result;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** The body of a driver submission to a Spark master's REST port (CreateSubmissionRequest). */
public class DriverJobParamters implements Serializable {
	private static final long serialVersionUID = 1L;

	private String action = "CreateSubmissionRequest";
	private String appResource;
	private String mainClass;
	/**
	 * Empty rather than null so the body always carries appArgs, because Gson leaves out null
	 * fields.
	 */
	private String[] appArgs = new String[0];
	private String clientSparkVersion;
	private Map<String, String> environmentVariables = new LinkedHashMap<>();
	private Map<String, String> sparkProperties = new LinkedHashMap<>();

	public void setAppResource(String appResource) {
		this.appResource = appResource;
	}

	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}

	public void setClientSparkVersion(String clientSparkVersion) {
		this.clientSparkVersion = clientSparkVersion;
	}

	public Map<String, String> getEnvironmentVariables() {
		return environmentVariables;
	}

	/** Spark settings of the job (spark.app.name, spark.jars, spark.master, ...). */
	public Map<String, String> getSparkProperties() {
		return sparkProperties;
	}
}
