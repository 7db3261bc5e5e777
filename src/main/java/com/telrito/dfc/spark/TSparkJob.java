/*
 * Runs a flow job by submitting it as a Spark driver job through SparkSubmissionImpl, then polling
 * it until it finishes, fails or is killed. excute first stores a SparkJobParam and a
 * SparkCallInfo as runtime-context globals, optionally runs a parameter script, and zips the
 * serialized parameters into the commit's dependency files. realExecuteScript then either
 * reattaches to a task the server already records for this pool and job name, or commits a new job
 * and registers it. While waiting, it pings the server every 5 seconds and checks job status at
 * the plugin's interval. afterExecuteScript always runs afterwards and kills and unregisters the
 * remote job, unless a ping failure marked the context to quit quietly.
 */
package com.telrito.dfc.spark;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.spark.CommitFilesInfo;
import com.telrito.common.spark.SparkSubmissionImpl;
import com.telrito.common.spark.result.DriverJobParamters;
import com.telrito.common.spark.result.DriverJobResponse;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ServerRPC.AgentRuntimeInfo;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.ZipUtils;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DfcServerWrapper;
import com.telrito.dfc.mgr.dataFlow.Flow;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.DataProviderIntf;
import com.telrito.dfc.mgr.etl.Exception.TTerminatedException;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.SparkCallInfo;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.dfc.mgr.etl.component.T_SparkJava;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.physical.SparkTaskMO;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.mvel2.TraceListener;

public class TSparkJob extends TJob_Flow {
	/**
	 * Key of the global that holds the SparkJobParam; prepareInputParams writes it and
	 * saveParam2File reads it back.
	 */
	public static final String PARAM_JOB_PARAM = "$SPARK_JOB_PARAM$";

	/**
	 * Builds a job with only its name, its class name and an empty flow set; the Spark settings
	 * keep their field defaults.
	 */
	public static TSparkJob createEmpty_JobFlow(String sParentPath, String sName) throws FlowConfigException {
		TSparkJob jobFlow = new TSparkJob();

		jobFlow.setName(sName);
		jobFlow.setTClassName(TSparkJob.getClassName());
		jobFlow.setFlow(Flow.createEmptyFlow());

		return jobFlow;
	}

	/**
	 * True only when jobClass equals this class's fully qualified name, which createEmpty_JobFlow
	 * stores as the job's class name.
	 */
	public static boolean isSparkJob(String jobClass) {
		return ToolUtilities.isStringEqual(getClassName(), jobClass);
	}

	public static String getClassName() {
		return TSparkJob.class.getName();
	}

	/**
	 * Runs the inherited flow execution directly, so none of the Spark submission steps in excute
	 * happen.
	 */
	public DataProviderIntf executeInDPP(TRuntimeContext RC) throws Exception {
		return super.excute(RC);
	}

	@Override
	public DataProviderIntf excute(TRuntimeContext RC) throws Exception {
		setRC(RC);
		try {
			prepareInputParams(RC);
			if (!ToolUtilities.isStringEmpty(getParamScript())) {
				T_LJavaScript ts = new T_LJavaScript();
				ts.setScript(this.getParamScript(), true);
				ts.setRC(RC);
				ts.excute(RC);
			}

			saveParam2File(RC);

			getPlugin().OnBeforeCommitJob();

			realExecuteScript();
		} finally {
			afterExecuteScript(RC);
		}
		return null;
	}

	/**
	 * Reads the pool DN global and passes null as getString's fallback; it ends up as the task's
	 * pool RDN and as the key of querySparkTaskByPool.
	 */
	public String getPoolRDN() {
		return ToolUtilities.getString(getRC().getGlobalParam("$POOL_DN$"), null);
	}

	public String getPoolName() {
		return ToolUtilities.getString(getRC().getGlobalParam("$POOL_NAME$"), null);
	}

	public AgentRuntimeInfo getAgentInfo() {
		return (AgentRuntimeInfo) getRC().getGlobalParam("$AgentInfo$");
	}

	/**
	 * Returns null unless the $dfc$ global holds a DfcServerWrapper; pingServer, realExecuteScript
	 * and the task methods call into the result directly, so they need this global to be set.
	 */
	public dfcIntf getIntf() {
		Object obj = getRC().getGlobalParam("$dfc$");
		if (obj != null && obj instanceof DfcServerWrapper) {
			return ((DfcServerWrapper) obj).getDfcIntf();
		}
		return null;
	}

	/**
	 * Looks in the local params, not the globals, so a listener must be put there to receive trace
	 * output.
	 */
	public TraceListener getTraceListener() {
		Object obj = getRC().getParam("$TRACE_LISTENER$");
		if (obj != null && obj instanceof TraceListener) {
			return (TraceListener) obj;
		}
		return null;
	}

	/**
	 * Any Throwable from the listener is printed and swallowed, so tracing cannot abort the job.
	 */
	public void trace(String msg) {
		try {
			TraceListener lsnr = getTraceListener();
			if (lsnr != null) {
				lsnr.trace(msg);
			}
		} catch (Throwable exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Both are set in realExecuteScript and read by afterExecuteScript and by _killAndWait, which
	 * runs on a separate thread; volatile makes those writes visible to it.
	 */
	volatile SparkCallInfo _callInfo = null;
	volatile DriverJobResponse _jobRes = null;

	/**
	 * Adds each T_SparkJava node's code to the commit files under "<main class>.java"; nodes of
	 * other types and names with no processor are skipped. Two nodes with the same main class
	 * leave only the later code. It creates a CommitFilesInfo when the call info has none.
	 */
	public void setSourceFileInfo(SparkCallInfo callInfo) {
		CommitFilesInfo fileInfo = callInfo.getCommitFileInfo();
		if (fileInfo == null) {
			fileInfo = new CommitFilesInfo();
		}

		List<String> nodeNames = getFlow().getNodeNames();
		for (String nodeName : nodeNames) {
			DataProcessorIntf dpi = getDpiByName(nodeName);
			if (dpi == null || !(dpi instanceof T_SparkJava)) {
				continue;
			}

			T_SparkJava tj = (T_SparkJava) dpi;

			String sCode = tj.getCode();
			fileInfo.getJavaFiles().put(tj.getJavaMainClass() + ".java", sCode);
		}

		callInfo.setCommitFileInfo(fileInfo);
	}

	public static String LOG() {
		return TSparkJob.class.getSimpleName();
	}

	/**
	 * Failures tolerated before giving up. Traced: pingTime is compared before incrementing, so
	 * failures 1 to 5 see 0 to 4 and sleep, and the sixth consecutive failure sees 5 and throws.
	 */
	final int pingFailedMax = 5;

	/**
	 * Only RemoteException is retried; any other exception from ping propagates at once. Before
	 * throwing, it sets $$TEMP_PARAM_QUIT_SELF_QUIETLY$$, which makes afterExecuteScript leave the
	 * remote job running.
	 */
	public void pingServer(TRuntimeContext RC) throws Exception {
		int pingTime = 0;
		while (true) {
			try {
				getIntf().ping();
				break;
			} catch (RemoteException e) {
				if ((pingTime++ >= pingFailedMax)) {
					RC.putParam("$$TEMP_PARAM_QUIT_SELF_QUIETLY$$", true);
					String sMsg = "Failed to connect server for " + pingFailedMax + " times. Kill myself : " + getPoolName() + "(" + getPoolRDN() + ")";
					ToolUtilities.error(LOG(), sMsg + "\n" + ToolUtilities.getCurrentStack());
					throw new Exception(sMsg, e);
				}

				ToolUtilities.sleep(500);
			}
		}
	}

	/**
	 * Each line of conf/sparkExtLib.conf that is non-blank and does not start with // or # names a
	 * file whose bytes are added under its pure file name. Then every file under the plugin agent
	 * path is added with a "Plugin_" prefix. A missing config file is only traced and an
	 * unreadable file is logged and skipped, so the result can be partial or empty.
	 */
	public CommitFilesInfo createFileInfo() {
		CommitFilesInfo fileInfo = new CommitFilesInfo();

		try {
			List<String> lines = ToolUtilities.readFileLines("conf/sparkExtLib.conf", "UTF-8");
			for (String extFile : lines) {
				try {
					if ((!ToolUtilities.isStringEmpty(extFile.trim())) && (!extFile.trim().startsWith("//")) && (!extFile.trim().startsWith("#"))) {
						fileInfo.getDepencdeFiles().put(ToolUtilities.getPureFileName(extFile), ToolUtilities.readFile(extFile));
					}
				} catch (Throwable err) {
					ToolUtilities.error(LOG(), err);
				}
			}
		} catch (IOException exp) {
			trace("Failed to load config file : conf/sparkExtLib.conf");
		}

		// 发送插件给远程端
		String pluginPath = JPluginAgentMgr.getInstance().getCurrentPath();
		// Same-named plugin files from different subfolders share one key, so only the last one
		// read is kept.
		List<String> lstFiles = ToolUtilities.getAllChildFile(new File(pluginPath));
		if (!ToolUtilities.isObjectEmpty(lstFiles)) {
			for (String s : lstFiles) {
				try {
					fileInfo.getDepencdeFiles().put("Plugin_" + ToolUtilities.getPureFileName(s), ToolUtilities.readFile(s));
				} catch (Throwable err) {
					ToolUtilities.error(LOG(), err);
				}
			}
		}

		return fileInfo;
	}

	/**
	 * Collects every server IP for the remote side to call back on; when the list is null or
	 * empty, only the back-end host from CNClientUtil is used. The RMI port also comes from
	 * CNClientUtil.
	 */
	public void setRmiInfo(SparkJobParam jobParam) throws Exception {
		List<String> lstAddr = new ArrayList<>();
		List<InetAddress> lstIPs = dfcutil.getDfcIntf().getAllServerIP();
		if (ToolUtilities.isObjectEmpty(lstIPs)) {
			lstAddr.add(CNClientUtil.getBEHost());
		} else {
			for (InetAddress addr : lstIPs) {
				lstAddr.add(addr.getHostAddress());
			}
		}

		jobParam.setServerHost(lstAddr);
		jobParam.setRmiPort(CNClientUtil.getRMIPort());
	}

	/**
	 * Reads through getRC() but writes through RC; excute calls setRC(RC) first, so both refer to
	 * the same context. The driver's main class is fixed to SparkJobMain, and the app name, cores
	 * and memory sizes come from this job's settings. It returns the whole global parameter map.
	 */
	public Map<String, Object> prepareInputParams(TRuntimeContext RC) throws Exception {
		SparkJobParam jobParam = new SparkJobParam(getRC().getGlobalParams(), getRC().getParams());
		setRmiInfo(jobParam);
		RC.putGlobalParam(PARAM_JOB_PARAM, jobParam);
		RC.putGlobalParam("$PARAM_IS_FAKE_FORK$", true);

		SparkCallInfo callInfo = new SparkCallInfo();
		callInfo.setJobParams(SparkSubmissionImpl.getInstance().constructDefaultDriverJobParamters());
		callInfo.setCommitFileInfo(createFileInfo());
		RC.putGlobalParam("$SPARK_CALLER$", callInfo);

		callInfo.setSparkHost(getSparkHost());
		callInfo.setSparkPort(getSparkPort());

		DriverJobParamters paramter = callInfo.getJobParams();
		paramter.setMainClass(SparkJobMain.class.getName());
		Map m = paramter.getSparkProperties();
		m.put("spark.app.name", getAppName());
		// Spark properties are strings here, so the int is concatenated, e.g. a _maxCores of 1
		// gives "1".
		m.put("spark.cores.max", "" + getMaxCores());
		m.put("spark.driver.memory", getDriverMem());
		m.put("spark.executor.memory", getExeMem());

		return RC.getGlobalParams();
	}

	/**
	 * Requires prepareInputParams to have stored both globals. The serialized parameters are
	 * zipped to "<folder>.zip" and the zip bytes are added to the dependency files under that zip
	 * name. The zip and the folder are deleted in finally blocks, even when zipping or reading
	 * fails.
	 */
	public void saveParam2File(TRuntimeContext rc) throws Exception {
		SparkJobParam jobParam = (SparkJobParam) rc.getGlobalParam(PARAM_JOB_PARAM);
		SparkCallInfo callInfo = (SparkCallInfo) rc.getGlobalParam("$SPARK_CALLER$");

		long lStart = System.currentTimeMillis();
		// A UUID folder keeps concurrent jobs apart. The entry path inside the zip is
		// com/telrito/SparkJobParameterInfo.bin.
		File tmpFolder = new File("tmp/" + ToolUtilities.allockUUIDWithUnderline() + "/");
		ToolUtilities.saveFile(tmpFolder.getAbsolutePath() + "/" + "com/telrito/SparkJobParameterInfo.bin", jobParam.save2Byte(), false);
		// lStart is reused to hold the elapsed milliseconds for the trace line.
		lStart = System.currentTimeMillis() - lStart;
		trace("Serialize parameters (" + lStart + "ms)");

		try {
			File zipFile = new File(tmpFolder.getAbsolutePath() + ".zip");
			ZipUtils.zip(tmpFolder.getAbsolutePath(), zipFile.getAbsolutePath(), "UTF-8");

			try {
				callInfo.getCommitFileInfo().getDepencdeFiles().put(zipFile.getName(), ToolUtilities.readFile(zipFile.getAbsolutePath()));
			} finally {
				ToolUtilities.deleteFileFolder(zipFile);
			}

		} finally {
			ToolUtilities.deleteFileFolder(tmpFolder);
		}
	}

	/**
	 * A null status for a recorded task marks the record as stale: it is deleted, and a new job is
	 * committed. A live one is reattached, with its record updated to this agent and submission.
	 */
	protected Object realExecuteScript() throws Exception {
		// 提交执行
		_callInfo = (SparkCallInfo) getRC().getGlobalParam("$SPARK_CALLER$");
		SparkSubmissionImpl.getInstance().setDebug(_callInfo.isDebug());
		String poolRDN = getPoolRDN();

		SparkTaskMO task = getIntf().querySparkTaskByPool(poolRDN, getName());
		if (task != null) {
			_jobRes = SparkSubmissionImpl.getInstance().statusJob(_callInfo.getSparkHost(), _callInfo.getSparkPort(), task.getTaskID());
			if (_jobRes == null) {
				getIntf().deleteSparkTask(task.getTaskID());
				trace("There is one dirty record of task. Now delete it automatically. " + task.getTaskID());
				task = null;
			} else {
				trace("Found exist task : " + _jobRes.getWorkerHostPort() + ", Worder ID=" + _jobRes.getWorkerId() + ", " + _jobRes.getDriverState() + ", SubmissionID=" + _jobRes.getSubmissionId());
				task = updateSparkTaskMo(task);
			}
		}

		Pair<DriverJobResponse, String> cmpRes;
		// Source files are attached only for a fresh commit; a reattached job keeps what it was
		// submitted with.
		if (task == null) {
			setSourceFileInfo(_callInfo);

			trace("Begin create spark job");
			cmpRes = SparkSubmissionImpl.getInstance().commitJob(_callInfo.getSparkHost(), _callInfo.getSparkPort(), _callInfo.getJobParams(), _callInfo.getCommitFileInfo());

			_jobRes = cmpRes.left;
			ToolUtilities.info(LOG(), "Created job : " + _jobRes.getSubmissionId() + "=" + getPoolName() + "." + getName() + "(" + getPoolRDN() + ")");
			trace(_jobRes.getMessage());

			// _jobRes is already set, so afterExecuteScript will still try to kill the submission
			// if it carries an ID.
			if (!_jobRes.isSuccess()) {
				throw new Exception(_jobRes.getMessage());
			}

			// The task is registered only after a successful commit, so a later run can find it by
			// pool and name and reattach.
			task = createSparkTask();
			trace("Start running ... ... ");
		}

		// ltime of -1 makes the first status check happen at once, while the first ping waits the
		// full 5000 ms.
		long ltime = -1;
		long lastPing = System.currentTimeMillis();
		while (true) {

			// An exception thrown by pingServer ends the loop and leads straight to
			// afterExecuteScript.
			if (System.currentTimeMillis() - lastPing >= 5000) {
				rpc();
				pingServer(getRC());
				lastPing = System.currentTimeMillis();
			}

			if (System.currentTimeMillis() - ltime >= getPlugin().getLoopStatusInterval()) {
				DriverJobResponse resp = SparkSubmissionImpl.getInstance().statusJob(_callInfo.getSparkHost(), _callInfo.getSparkPort(), _jobRes.getSubmissionId());
				getPlugin().OnLoopJobStatus(resp);

				ltime = System.currentTimeMillis();

				// In debug mode every status check ends in continue before the terminal checks, so
				// only an exception can end the loop.
				if (_callInfo.isDebug()) {
					trace("Check Status = " + resp.getDriverState());
				}

				if (_callInfo.isDebug()) {
					continue;
				}

				// A failed status query is traced and retried at the next interval instead of
				// ending the job.
				if (!resp.isSuccess()) {
					trace("Failed to query task status : " + resp);
					continue;
				}

				// The checks run in the order killed, finished, error; only finished leaves the
				// loop normally, and any other state keeps polling.
				if (resp.isKilled()) {
					trace("Task was killed by others : " + _jobRes.getSubmissionId());
					throw new Exception("Task was killed : " + _jobRes.getSubmissionId());
				}

				if (resp.isFinished()) {
					trace("Task finished : " + _jobRes.getSubmissionId());
					break;
				}

				if (resp.isError()) {
					trace("Task is error : " + _jobRes.getSubmissionId());
					throw new Exception("Task is error : " + _jobRes.getSubmissionId(), new Exception("Worker=" + resp.getWorkerHostPort() + ", WorkerID=" + resp.getWorkerId() + "\n" + resp.getMessage()));
				}
			}

			// The 100 ms sleep sets the floor, so a status interval shorter than that still waits
			// about 100 ms.
			ToolUtilities.sleep(100);
		}

		return null;
	}

	/**
	 * The record's task ID is _jobRes's submission ID, so this must run after a successful commit.
	 * Agent fields stay unset when no agent info is present.
	 */
	public SparkTaskMO createSparkTask() throws Exception {
		SparkTaskMO task = new SparkTaskMO();
		task.setTaskID(_jobRes.getSubmissionId());
		task.setPoolRDN(getPoolRDN());
		task.setPoolName(getPoolName());
		task.setActionName(getName());
		task.setStartTime(System.currentTimeMillis());

		AgentRuntimeInfo agtInfo = getAgentInfo();
		if (agtInfo != null) {
			task.setAgentRDN(agtInfo.getAgentRDN());
			task.setAgentName(agtInfo.getAgentName());
			task.setAgentAddress(agtInfo.getIP());
			task.setAgentPort(agtInfo.getRmiPort());
		}

		task = getIntf().createSparkTask(task);

		return task;
	}

	/**
	 * Returns the task unchanged when both the agent RDN and the submission ID match. Otherwise it
	 * edits a clone, resets the start time only if the ID changed, copies or clears the agent
	 * fields (port -1 when there is no agent), and saves. For example, the same ID on a different
	 * agent changes only the agent fields.
	 */
	public SparkTaskMO updateSparkTaskMo(SparkTaskMO task) throws Exception {
		String taskID = (_jobRes == null ? null : _jobRes.getSubmissionId());
		AgentRuntimeInfo agtInfo = getAgentInfo();
		if (ToolUtilities.isStringEqual(task.getAgentRDN(), (agtInfo == null ? null : agtInfo.getAgentRDN())) && ToolUtilities.isStringEqual(taskID, task.getTaskID())) {
			return task;
		}
		
		task = (SparkTaskMO)task.clone();

		if (!ToolUtilities.isStringEqual(taskID, task.getTaskID())) {
			task.setTaskID(taskID);
			task.setStartTime(System.currentTimeMillis());
		}

		if (agtInfo != null) {
			task.setAgentRDN(agtInfo.getAgentRDN());
			task.setAgentName(agtInfo.getAgentName());
			task.setAgentAddress(agtInfo.getIP());
			task.setAgentPort(agtInfo.getRmiPort());
		} else {
			task.setAgentRDN(null);
			task.setAgentName(null);
			task.setAgentAddress(null);
			task.setAgentPort(-1);
		}

		return getIntf().updateSparkTask(task);
	}

	/**
	 * Acts only when a submission ID was obtained. _killAndWait gets 10 attempts on an async
	 * thread while this thread checks it every 100 ms. A kill failure is passed to the plugin and
	 * rethrown, so the server record is not deleted. On success, the record is deleted and the
	 * plugin gets null.
	 */
	public void afterExecuteScript(TRuntimeContext RC) throws Exception {
		if (_callInfo != null && _jobRes != null && !ToolUtilities.isStringEmpty(_jobRes.getSubmissionId())) {
			// 如果服务器死去，静默退出，不杀掉远程job。
			boolean quitQuietly = ToolUtilities.getBoolean(RC.getParam("$$TEMP_PARAM_QUIT_SELF_QUIETLY$$"), false);

			if (!quitQuietly) {
				// 首先杀掉远程的
				ToolUtilities.AnsyncCallThread thr = ToolUtilities.asynCallFunction(this, "_killAndWait", new Object[] { _callInfo.getSparkHost(), _callInfo.getSparkPort(), _jobRes.getSubmissionId(), 10 });
				while (thr.isAlive()) {
					ToolUtilities.sleep_withoutException(100);
				}

				if (thr.isResultException()) {
					trace("Failed to kill spark task : " + thr.getException());
					getPlugin().OnJobStopped(thr.getException());
					ToolUtilities.throwRuntimeException(thr.getException());
				}
				trace("Succeed to kill job");

				getIntf().deleteSparkTask(_jobRes.getSubmissionId());
				trace("Succeed to unregist job from server");
				ToolUtilities.info(LOG(), "Unregist spark task : " + _jobRes.getSubmissionId() + "=" + getPoolName() + "." + getName() + "(" + getPoolRDN() + ")");
				getPlugin().OnJobStopped(null);
			}
		}
	}

	// 对外抽放的 Plugin 接口
	SparkPlugin _plugin = null;

	/**
	 * Creates and initializes the plugin once, on first use; synchronized so that two callers
	 * cannot each create and init one.
	 */
	public synchronized SparkPlugin getPlugin() {
		if (_plugin == null) {
			_plugin = SysPluginMgr.newInstance(SparkPlugin.class);
			_plugin.init(this);
		}

		return _plugin;
	}

	/**
	 * Each attempt sends a kill and then returns once the status is null or not running. A kill
	 * request that throws is logged, waits 500 ms and uses up an attempt without a status check.
	 * With retry 10, up to 10 kill requests are made about 500 ms apart before the final
	 * exception.
	 */
	public void _killAndWait(String host, int port, String submissionID, int retry) throws Exception {
		for (int i = 0; i < retry; i++) {
			DriverJobResponse res;
			Throwable err = null;
			try {
				trace("Begin kill job : " + _jobRes.getSubmissionId() + " : " + (i + 1) + " time");
				ToolUtilities.info(LOG(), "Begin kill job : " + _jobRes.getSubmissionId() + "=" + getPoolName() + "." + getName() + "(" + getPoolRDN() + ") : " + (i + 1) + " time");
				res = SparkSubmissionImpl.getInstance().killJob(host, port, submissionID);

				if (ToolUtilities.isDebug()) {
					trace("Kill Response : " + res);
				}
			} catch (Throwable exp) {
				err = exp;
				trace("Failed to kill task : " + submissionID + " :\n" + ToolUtilities.getExceptionStatck(err));
				ToolUtilities.error(LOG(), err);

				ToolUtilities.sleep(500);
				continue;
			}

			res = SparkSubmissionImpl.getInstance().statusJob(host, port, submissionID);
			if ((res == null) || (!res.isRunning())) {
				if (err != null) {
					if (err instanceof TTerminatedException) {
						throw (TTerminatedException) err;
					}

					if (err instanceof InterruptedException) {
						throw (InterruptedException) err;
					}

					ToolUtilities.throwRuntimeException(err);
				}
				return;
			}

			trace("Task is still running. Try again (" + (i + 1) + ")");
			ToolUtilities.sleep(500);
		}

		throw new Exception("Failed to kill task : " + submissionID + " for " + retry + " times.");
	}

	/************************************/
	/* Save/Load XML */
	/************************************/
	public static final String XML_SPARK_CONFIG = "SPARK_CONFIG";
	/**
	 * Attribute names on the SPARK_CONFIG element written by saveXMLExtend and read by
	 * parseXMLExtend.
	 */
	public static final String XML_CONF_HOST = "CONF_HOST";
	public static final String XML_CONF_PORT = "CONF_PORT";
	public static final String XML_CONF_APP_NAME = "CONF_APP_NAME";
	public static final String XML_CONF_MAX_CORES = "CONF_MAX_CORES";
	public static final String XML_CONF_DRIVER_MEM = "CONF_DRIVER_MEM";
	public static final String XML_CONF_EXE_MEM = "CONF_EXE_MEM";

	/**
	 * Defaults that stay in effect until a setter or parseXMLExtend replaces them.
	 */
	protected String _sparkHost = "127.0.0.1";
	protected int _sparkPort = 6066;
	protected String _appName = "Application Name";
	protected int _maxCores = 1;
	protected String _driverMem = "512M";
	protected String _exeMem = "512M";

	protected String _paramScript = "";

	@Override
	public Element saveXMLExtend() {
		Element ele_Ext = super.saveXMLExtend();

		DocumentFactory doc = DocumentFactory.getInstance();

		Element sparkConfig = doc.createElement(XML_SPARK_CONFIG);
		sparkConfig.setAttributeValue(XML_CONF_HOST, getSparkHost());
		sparkConfig.setAttributeValue(XML_CONF_PORT, getSparkPort() + "");
		sparkConfig.setAttributeValue(XML_CONF_APP_NAME, getAppName());
		sparkConfig.setAttributeValue(XML_CONF_MAX_CORES, getMaxCores() + "");
		sparkConfig.setAttributeValue(XML_CONF_DRIVER_MEM, getDriverMem());
		sparkConfig.setAttributeValue(XML_CONF_EXE_MEM, getExeMem());

		sparkConfig.add(doc.createCDATA(getParamScript()));
		ele_Ext.add(sparkConfig);

		return ele_Ext;
	}

	@Override
	public void parseXMLExtend(Element extElement) throws Exception {
		super.parseXMLExtend(extElement);

		Element eleConf = extElement.element(XML_SPARK_CONFIG);
		if (eleConf != null) {
			setSparkHost(eleConf.attributeValue(XML_CONF_HOST));
			setSparkPort(ToolUtilities.getInteger(eleConf.attributeValue(XML_CONF_PORT), 6066));
			setAppName(eleConf.attributeValue(XML_CONF_APP_NAME));
			setMaxCores(ToolUtilities.getInteger(eleConf.attributeValue(XML_CONF_MAX_CORES), 1));
			setDriverMem(eleConf.attributeValue(XML_CONF_DRIVER_MEM));
			setExeMem(eleConf.attributeValue(XML_CONF_EXE_MEM));

			setParamScript(eleConf.getText());
		}
	}

	public String getSparkHost() {
		return _sparkHost;
	}

	public void setSparkHost(String _host) {
		this._sparkHost = _host;
	}

	public int getSparkPort() {
		return _sparkPort;
	}

	public void setSparkPort(int _port) {
		this._sparkPort = _port;
	}

	public String getAppName() {
		return _appName;
	}

	public void setAppName(String _appName) {
		this._appName = _appName;
	}

	public int getMaxCores() {
		return _maxCores;
	}

	public void setMaxCores(int _maxCores) {
		this._maxCores = _maxCores;
	}

	public String getDriverMem() {
		return _driverMem;
	}

	public void setDriverMem(String _driverMem) {
		this._driverMem = _driverMem;
	}

	public String getExeMem() {
		return _exeMem;
	}

	public void setExeMem(String _exeMem) {
		this._exeMem = _exeMem;
	}

	public String getParamScript() {
		return _paramScript;
	}

	public void setParamScript(String _paramScript) {
		this._paramScript = _paramScript;
	}

	@Override
	public Object clone() {
		TSparkJob o = (TSparkJob) super.clone();
		o.m_Flow = (Flow) this.m_Flow.clone();

		o._sparkHost = _sparkHost;
		o._sparkPort = _sparkPort;
		o._appName = _appName;
		o._maxCores = _maxCores;
		o._driverMem = _driverMem;
		o._exeMem = _exeMem;
		o._paramScript = _paramScript;
		return o;
	}

}
