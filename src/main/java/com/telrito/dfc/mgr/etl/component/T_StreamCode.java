/*
 * Runs user-supplied source code as a Spark driver job and supervises it until the job ends.
 * prepareInputParams puts the code and a SparkCallInfo into the global runtime context. The
 * SparkCallInfo holds default job parameters plus dependency files from the ext-lib config and the
 * plugin directory. realExecuteScript reads that info back and either reattaches to a job the
 * server already records for this pool and action name or submits a new one. It then pings the
 * server and polls the job status until the job finishes or fails. The fields _callInfo and
 * _jobRes carry the submission to afterExecuteScript, which kills the job, waits until it stops
 * and deletes the server record, unless pingServer set the quiet-exit flag.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.spark.CommitFilesInfo;
import com.telrito.common.spark.SparkSubmissionImpl;
import com.telrito.common.spark.result.DriverJobResponse;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ServerRPC.AgentRuntimeInfo;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.Exception.TTerminatedException;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;

import java.io.File;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.physical.SparkTaskMO;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class T_StreamCode extends T_LJavaScript {

	/**
	 * 包含用户扩展库的列表
	 */
	public static final String SPARK_EXT_LIB_CONF_FILE = "conf/sparkExtLib.conf";
	
	/**
	 * 参数，第三方传入的参数
	 */
	final static public String PARAM_CODE = "$SOURCE_CODE$";

	/**
	 * 参数，第三方传入的JobParam
	 */
	final static public String PARAM_SPARK_CALLER = "$SPARK_CALLER$";
 	
	/**
	 * 临时参数： 程序要求退出，并不要求报错，这种写法并不严谨
	 */
	final static public String TEMP_PARAM_QUIT_SELF_QUIETLY = "$$TEMP_PARAM_QUIT_SELF_QUIETLY$$";
	
	private static final long serialVersionUID = 6807513435284215518L;
	/**
	 * Source text that is submitted; saveXMLExtend persists it and parseXMLExtend restores it. The
	 * empty default is what getCode returns before any code is set.
	 */
	protected String m_s3rdCode = "";

	
	@Override
	public void parseXMLExtend(Element extElement) {
		super.parseXMLExtend(extElement);

		// Without a code element the current code is left unchanged.
		Element eleCode = extElement.element("code");
		if (eleCode != null)
			setCode(eleCode.getText());
	}
 
	@Override
	public Element saveXMLExtend() {
		Element eleExt = super.saveXMLExtend();

		DocumentFactory doc = DocumentFactory.getInstance();
		Element eleCode = doc.createElement("code");
		// CDATA keeps characters such as < and & in the source unescaped, and parseXMLExtend reads
		// them back through getText.
		eleCode.add(doc.createCDATA(getCode()));
		eleExt.add(eleCode);

		return eleExt;
	}

	@Override
	public Map<String, Object> prepareInputParams(TRuntimeContext RC) {
		// realExecuteScript later reads PARAM_SPARK_CALLER back from the runtime context and casts
		// it to SparkCallInfo, so the call info must be created here.
		RC.putGlobalParam(PARAM_CODE, getCode());

		SparkCallInfo info = new SparkCallInfo();
		info.setJobParams(SparkSubmissionImpl.getInstance().constructDefaultDriverJobParamters());
		// Dependency file contents are read at preparation time, not at submission time.
		info.setCommitFileInfo(createFileInfo());
		RC.putGlobalParam(PARAM_SPARK_CALLER, info);

		return super.prepareInputParams(RC);
	}
 
	@Override
	public Object clone() {
		T_StreamCode o = (T_StreamCode) super.clone();

		o.m_s3rdCode = m_s3rdCode;

		return o;
	}

	public void setCode(String sCode) {
		m_s3rdCode = sCode;
	}

	public String getCode() {
		return m_s3rdCode;
	} 
 	
	/**
	 * Volatile because afterExecuteScript reads these fields and _killAndWait reads _jobRes on the
	 * thread started by asynCallFunction.
	 */
	volatile SparkCallInfo _callInfo = null;
	volatile DriverJobResponse _jobRes = null;
 
	/**
	 * 根据扩展库配置文件和插件目录收集依赖文件
	 * 
	 * @return 需要提交的依赖文件信息
	 */
	public CommitFilesInfo createFileInfo() {
		CommitFilesInfo fileInfo = new CommitFilesInfo();

		try {
			// The config lists one path per line; blank lines and lines starting with // are
			// skipped, and each file is keyed by its bare file name.
			java.util.List<String> lines = ToolUtilities.readFileLines(SPARK_EXT_LIB_CONF_FILE, "UTF-8");
			for (String extFile : lines) {
				try {
					if (ToolUtilities.isStringEmpty(extFile.trim()))
						continue;

					if (extFile.trim().startsWith("//"))
						continue;

					fileInfo.getDepencdeFiles().put(ToolUtilities.getPureFileName(extFile),
							ToolUtilities.readFile(extFile));
				} catch (Throwable err) {
					// A file that cannot be read is logged and the remaining lines are still
					// processed. A missing config file is only traced, and plugin files are still
					// collected.
					ToolUtilities.error(LOG(), err);
				}
			}
		} catch (IOException exp) {
			trace("Failed to load config file : " + SPARK_EXT_LIB_CONF_FILE);
		}

		String pluginPath = JPluginAgentMgr.getInstance().getCurrentPath();
		List<String> lstFiles = ToolUtilities.getAllChildFile(new File(pluginPath));
		if (!ToolUtilities.isObjectEmpty(lstFiles)) {
			for (String s : lstFiles) {
				try {
					// The Plugin_ prefix keeps plugin files apart from config entries with the
					// same name, for example x.jar from the config and Plugin_x.jar from the
					// plugin directory.
					fileInfo.getDepencdeFiles().put("Plugin_" + ToolUtilities.getPureFileName(s),
							ToolUtilities.readFile(s));
				} catch (Throwable err) {
					ToolUtilities.error(LOG(), err);
				}
			}
		}

		return fileInfo;
	}

	/**
	 * 源代码的信息
	 * 
	 * @param callInfo
	 */
	public void setSourceFileInfo(SparkCallInfo callInfo) {
		if (ToolUtilities.isStringEmpty(callInfo.getFileName())) {
			// A blank file name is replaced by a UUID-based name, so the source is submitted as
			// that name plus .scala.
			callInfo.setFileName(ToolUtilities.allockUUIDWithUnderline());
		}

		CommitFilesInfo fileInfo = callInfo.getCommitFileInfo();
		// A new CommitFilesInfo is stored back into callInfo below, so the caller's info always
		// ends up holding the source.
		if (fileInfo == null)
			fileInfo = new CommitFilesInfo();

		String sFile = callInfo.getFileName() + ".scala";
		trace("Commit source code : " + sFile);
		
		fileInfo.getScalaFiles().put(sFile, getCode());
		callInfo.setCommitFileInfo(fileInfo);
	}
	
	/**
	 * 更新SparkTaskMO对象的状态
	 * @param task
	 * @throws Exception 
	 */
	public SparkTaskMO updateSparkTaskMo(SparkTaskMO task) throws Exception {
		String taskID = _jobRes == null ? null : _jobRes.getSubmissionId();
		// taskID is null while no job response exists. If both the agent RDN and the submission id
		// match the stored record, that record is returned without a server call.
		AgentRuntimeInfo agtInfo = getAgentInfo();
		
		// TODO 实际上只是Agent不用变化就不用更新
		if(ToolUtilities.isStringEqual(task.getAgentRDN(), agtInfo == null ? null : agtInfo.getAgentRDN()) && 
				ToolUtilities.isStringEqual(taskID, task.getTaskID()))
			return task;
		
		// 否则就得更新了
		task = (SparkTaskMO)task.clone();
		// The start time is reset only when the submission id changed; an agent change alone keeps
		// the original start time.
		if(!ToolUtilities.isStringEqual(taskID, task.getTaskID())) {
			task.setTaskID(taskID);
			task.setStartTime(System.currentTimeMillis());
		}
			
		if(agtInfo != null) {
			task.setAgentRDN(agtInfo.getAgentRDN());
			task.setAgentName(agtInfo.getAgentName());
			task.setAgentAddress(agtInfo.getIP());
			task.setAgentPort(agtInfo.getRmiPort());
		} else {
			// With no agent info the agent fields are cleared and the port is set to -1.
			task.setAgentRDN(null);
			task.setAgentName(null);
			task.setAgentAddress(null);
			task.setAgentPort(-1);
		}
		
		// 更新任务记录
		return getIntf().updateSparkTask(task);
	}
	
	/**
	 * 创建SparkTask记录; 这个记录一方面是为了控制同一个任务只有一个spark任务在跑，另一方面是方便系统实时监控
	 * 
	 * @throws Exception
	 */
	public SparkTaskMO createSparkTask() throws Exception {
		SparkTaskMO task = new SparkTaskMO();
		// Requires _jobRes to be set, which realExecuteScript does right after a successful
		// commitJob.
		task.setTaskID(_jobRes.getSubmissionId());
		task.setPoolRDN(getPoolRDN());
		task.setPoolName(getPoolName());
		task.setActionName(getName());
		
		task.setStartTime(System.currentTimeMillis());
		
		AgentRuntimeInfo agtInfo = getAgentInfo();
		if(agtInfo != null) {
			task.setAgentRDN(agtInfo.getAgentRDN());
			task.setAgentName(agtInfo.getAgentName());
			task.setAgentAddress(agtInfo.getIP());
			task.setAgentPort(agtInfo.getRmiPort());
		}

		task = getIntf().createSparkTask(task);

		return task;
	}
	 

	final int pingFailedMax = 5;
	public void pingServer(TRuntimeContext RC) throws Exception {
		// Returns on the first successful ping. Only RemoteException is retried; other exceptions
		// from ping propagate at once.
		int pingTime = 0;
		
		while(true) {
			try {
				getIntf().ping();
				return;
			}catch (RemoteException rmtExp) {
				// Post-increment means failures one to five compare 0 to 4, so the sixth
				// consecutive RemoteException throws after about 2.5 s of sleeps. The flag is set
				// first so that afterExecuteScript skips the kill and unregister.
				if(pingTime++ >= pingFailedMax) {
					// 要求下面不要继续报错了
					RC.putParam(TEMP_PARAM_QUIT_SELF_QUIETLY, true);
					
					String sMsg = "Failed to connect server for "+pingFailedMax+" times. Kill myself : "  + getPoolName() + "(" + getPoolRDN() + ")";
					ToolUtilities.error(LOG(), sMsg  + "\n" + ToolUtilities.getCurrentStack());
					throw new Exception(sMsg, rmtExp);
				}
			}
			
			ToolUtilities.sleep(500);
		}
	}
	  
	public static String LOG() {
		return T_StreamCode.class.getSimpleName();
	}
	 
	@Override
	public void afterExecuteScript(TRuntimeContext RC) throws Exception {
		// The superclass failure is held so that the job is still killed. The failure is rethrown
		// only after the cleanup.
		Throwable err = null;
		try {
			super.afterExecuteScript(RC);
		} catch (Throwable exp) {
			err = exp;
		}
		
		// 一定要杀死进程
		if (_callInfo != null && _jobRes != null && !ToolUtilities.isStringEmpty(_jobRes.getSubmissionId())) {
			
			//临时要求不报错了
			boolean quitQuietly = ToolUtilities.getBoolean(RC.getParam(TEMP_PARAM_QUIT_SELF_QUIETLY), false);
			
			if(!quitQuietly) {
				// _killAndWait is looked up by its name string, so renaming that method would
				// break this call. The job gets 10 kill attempts, and this thread polls every 100
				// ms until they finish.
				ToolUtilities.AnsyncCallThread thr = ToolUtilities.asynCallFunction(this, "_killAndWait", new Object[]{
						_callInfo.getSparkHost(), _callInfo.getSparkPort(), _jobRes.getSubmissionId(), 10});

				// 等待线程执行完成
				while(thr.isAlive())
					ToolUtilities.sleep_withoutException(100);

				if(thr.isResultException()) {
					trace("Failed to kill spark task : " + thr.getException());
					ToolUtilities.throwRuntimeException(thr.getException());
				}
        	
				// The server record is removed only after the kill has been confirmed.
				trace("Succeed to kill job");
        	
				// 从服务器注销任务记录
				getIntf().deleteSparkTask(_jobRes.getSubmissionId());
				trace("Succeed to unregist job from server");
        	
    			ToolUtilities.info(LOG(), "Unregist spark task : " + _jobRes.getSubmissionId() + "=" + getPoolName() + "." +
    					getName() + "(" + getPoolRDN() + ")" );
				
        	}
		} 

		if (err != null)
			ToolUtilities.throwException(err);
	}
	
	/**
	 * 杀死任务，只有确认服务器上该任务不再运行才会正常返回，重试指定次数后仍失败则抛出异常
	 * @param host
	 * @param port
	 * @param submissionID
	 * @param retry
	 * @throws Exception
	 */
	public void _killAndWait(String host, int port, String submissionID, int retry) throws Exception {
		// When killJob throws, the attempt is logged and the loop sleeps and moves on without a
		// status check. For example, with retry 10 and every killJob failing, the loop ends after
		// about 5 s of sleeps with the final Exception.
		for(int i = 0 ; i < retry; i ++) {
			Throwable err = null;
			try {
				trace("Begin kill job : " + _jobRes.getSubmissionId() + " : " + (i + 1) + " time");
				ToolUtilities.info(LOG(),"Begin kill job : "+_jobRes.getSubmissionId()+"="+
						getPoolName()+"."+getName()+"("+getPoolRDN()+") : " + (i + 1) + " time");
	        	DriverJobResponse res = SparkSubmissionImpl.getInstance().killJob(host, port, submissionID);
	        	if (ToolUtilities.isDebug())
	        		trace("Kill Response : " + res);
	        	
			} catch (Throwable exp) {
				err = exp;  
				trace("Failed to kill task : " + submissionID + " :\n" + ToolUtilities.getExceptionStatck(err));
				ToolUtilities.error(LOG(), err);
				
				ToolUtilities.sleep(500); 
				continue;
			} 
        	
	        	
			// 理论上最后会进入这里，正常返回, 这里还是再确认下
			DriverJobResponse res = SparkSubmissionImpl.getInstance().statusJob(host, port, submissionID);
	    	// A null status response counts as stopped, the same rule realExecuteScript uses for
	    	// stale records.
	    	if(res == null || !res.isRunning()) {
    			if (err != null) {
    				if (err instanceof TTerminatedException)
    					throw (TTerminatedException)err;
    					
    				if(err instanceof InterruptedException)
    					throw (InterruptedException)err;
    					
    				ToolUtilities.throwRuntimeException(err);
    			} 
    			
    			
    			return;
	    	}
	        	
	    	trace("Task is still running. Try again (" + (i + 1) + ")");
			// sleep
			ToolUtilities.sleep(500); 
		}
		
		throw new Exception("Failed to kill task : " + submissionID + " for " + retry + " times.");
	}
 
	@SuppressWarnings("deprecation")
	@Override
	protected Object realExecuteScript() throws Exception {
		super.realExecuteScript();
		
		// Relies on prepareInputParams having stored a SparkCallInfo; without it the next line
		// fails on null.
		_callInfo = (SparkCallInfo) getRC().getGlobalParam(PARAM_SPARK_CALLER);
		SparkSubmissionImpl.getInstance().setDebug(_callInfo.isDebug());

		SparkTaskMO task = null;
		String poolRDN = getPoolRDN();
		// An existing record for this pool and action is checked first. A null status means the
		// record is stale, so it is deleted and a new job is submitted. Otherwise the running job
		// is adopted and its record is refreshed.
		task = getIntf().querySparkTaskByPool(poolRDN, getName());
		if(task != null) { 
			_jobRes =  SparkSubmissionImpl.getInstance().statusJob(_callInfo.getSparkHost(), _callInfo.getSparkPort(), task.getTaskID());
        	if(_jobRes == null) {
        		getIntf().deleteSparkTask(task.getTaskID());
        		trace("There is one dirty record of task. Now delete it automatically. " + task.getTaskID());
        		task = null;
        		
        	} else {
    			// 说明正在运行
    			trace("Found exist task : " + _jobRes.getWorkerHostPort() + ", Worder ID=" + _jobRes.getWorkerId() 
    			    	 + ", " + _jobRes.getDriverState() + ", SubmissionID=" + _jobRes.getSubmissionId()); 
    			
    			task = updateSparkTaskMo(task);
        	}  
		}
		
		if (task == null) {
			setSourceFileInfo(_callInfo);

			trace("Begin create spark job");
			// Only the left DriverJobResponse of the pair is kept.
			Pair<DriverJobResponse, String> cmpRes = SparkSubmissionImpl.getInstance().commitJob(_callInfo.getSparkHost(),
					_callInfo.getSparkPort(), _callInfo.getJobParams(), _callInfo.getCommitFileInfo());
			_jobRes = cmpRes.left;

			// This is logged before the success check, so a rejected submission is also logged as
			// created.
			ToolUtilities.info(LOG(), "Created job : " + _jobRes.getSubmissionId() + "=" + getPoolName() + "." + getName() + "("
					+ getPoolRDN() + ")");

			trace(_jobRes.getMessage());
			if (!_jobRes.isSuccess())
				throw new Exception(_jobRes.getMessage());

			// The server record is created only after the submission succeeded.
			task = createSparkTask();

			trace("Start running ... ... ");
		} 
		
		long interval = 5000;
		// An ltime of -1 forces a status check on the first pass. With a 5 s sleep and a 10 s
		// threshold, checks then fall on about every second pass, for example t=0, t=10, t=20.
		long ltime = -1;
		while (true) {
			// rpc
			rpc();

			// ping
			pingServer(getRC());
			if ((System.currentTimeMillis() - ltime) >= 10000) {
				ltime = System.currentTimeMillis();
				DriverJobResponse resp = SparkSubmissionImpl.getInstance().statusJob(_callInfo.getSparkHost(),
						_callInfo.getSparkPort(), _jobRes.getSubmissionId());
				
				// In debug mode status results never end the loop. Here and on a failed query,
				// continue skips this pass's sleep, but the next pass falls within 10 s, skips the
				// check and sleeps.
				if(_callInfo.isDebug()) {
					trace("Check Status = " + resp.getDriverState());
					continue;
				}
				
				if (!resp.isSuccess()) {
					trace("Failed to query task status : " + resp);
					continue;
				}
				
				// Killed is tested before finished and error, so a killed job always raises an
				// exception.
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
					throw new Exception("Task is error : " + _jobRes.getSubmissionId(), 
							new Exception("Worker=" + resp.getWorkerHostPort() + ", WorkerID=" + resp.getWorkerId() + "\n" + resp.getMessage()));
				}
			} 
			
			ToolUtilities.sleep(interval);
		} 

		// Even after a normal finish, afterExecuteScript still kills the job and unregisters it.
		return null;
	}
}
