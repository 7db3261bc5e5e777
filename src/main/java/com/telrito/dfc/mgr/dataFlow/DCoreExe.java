/*
 * Defines the read-only view of a scheduled flow node: its RDN, run status, last run result,
 * timestamps, period and op time. It also defines readiness checks for deciding whether a node has
 * finished or may hand off to the next one. The int constants form three separate code sets. The
 * string labels pair with the combined status codes by name.
 */
package com.telrito.dfc.mgr.dataFlow;

import org.mvel2.OpTime;

public interface DCoreExe {
	
	/**
	 * Priority used when none is given; the interface declares no range for it.
	 */
	int				DEFAULT_PRIORITY					= 50;
	/**
	 * Run status codes, from 1 to 6, as returned by getRunStatus.
	 */
	int				RUN_STATUS_NONE					= 1;
	int				RUN_STATUS_POOLING				= 2;
	int				RUN_STATUS_RUNNING				= 3;
	int				RUN_STATUS_FINISHED				= 4;
	int				RUN_STATUS_SUSPEND				= 5;
	int				RUN_STATUS_CHECKING				= 6;
	/**
	 * Last run result codes, from 1 to 5, as returned by getLastRunResult; IGNORE_FAIL is kept
	 * apart from both OK and FAILED.
	 */
	int				LAST_RUN_RESULT_NONE				= 1;
	int				LAST_RUN_RESULT_OK				= 2;
	int				LAST_RUN_RESULT_FAILED			= 3;
	int				LAST_RUN_IS_TERMINATED			= 4;
	int				LAST_RUN_RESULT_IGNORE_FAIL		= 5;
	/**
	 * Combined status codes from -1 to 10; they overlap numerically with the two sets above, so a
	 * value is meaningful only with its set.
	 */
	int				STATUS_CMB_UNKNOWN				= -1;
	int				STATUS_CMB_TOTAL					= 1;
	int				STATUS_CMB_SUSPEND				= 2;
	int				STATUS_CMB_POOLING				= 3;
	int				STATUS_CMB_RUNNING				= 4;
	int				STATUS_CMB_FINISH_OK				= 5;
	int				STATUS_CMB_FINISH_FAILED			= 6;
	int				STATUS_CMB_FINISH_IGNORE_FAIL		= 7;
	int				STATUS_CMB_FINISH_TERMINATED	= 8;
	int				STATUS_CMB_WAITING				= 9;
	int				STATUS_CMB_CHECKING				= 10;
	/**
	 * Display label for STATUS_CMB_TOTAL, despite the NONE in its name.
	 */
	public static final String	s_STATUS_CMB_NONE					= "Total";
	public static final String	s_STATUS_CMB_SUSPEND				= "Suspend";
	public static final String	s_STATUS_CMB_POOLING				= "Pooling";
	public static final String	s_STATUS_CMB_RUNNING				= "Running";
	public static final String	s_STATUS_CMB_FINISH_OK			= "Run OK";
	public static final String	s_STATUS_CMB_FINISH_FAILED		= "Run Failed";
	public static final String	s_STATUS_CMB_FINISH_IGNORE_FAIL	= "Ignore Fail";
	public static final String	s_STATUS_CMB_FINISH_TERMINATED	= "Terminated";
	public static final String	s_STATUS_CMB_WAITING				= "Waiting";
	public static final String	s_STATUS_CMB_CHECKING			= "Checking Condition";
	public static final String	s_STATUS_CMB_UNKNOWN				= "Unkown";
	
	
	
	// extended operator codes
	String	EXT_OP_SWITCH								= "[EXT]SWITCH";
	/**
	 * The value ends in a space, which any exact string match must include.
	 */
	String	EXT_OP_TERMINATE							= "[EXT]TERMINATE ";
	
	
	public String getRDN();
	
	public long getLastRunFinishTime();
	
	public long getLastRunStartTime();
	
	public long getLastRunStatusChangeTime();
	
	public int getLastRunResult();
	
	
	public long getOpTimeMill();
	
	public OpTime getOpTime();
	
	
	public int getRunStatus();
	
	public int getPeriod();
	
	public boolean isSuspend();
	
	public boolean isLastRunOKIncludeIgnore();
	
	public boolean isLastRunOK();
	
	public boolean isLastRunFailed();
	
	public boolean isLastRunIgnoreFail();
	
	
	public boolean isStartRunning();
	
	public boolean isPooling();
	
	public boolean isRunStatusFinished();
	
	/**
	 * Takes a time in milliseconds, like the other time values here.
	 */
	public boolean isRunFinished(long timeMill);
	
	public boolean isReadyToNextNode(long timeMill);
}
