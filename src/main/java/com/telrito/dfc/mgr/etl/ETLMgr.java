/*
 * Static entry point that loads DPIs from XML through one shared ETLLoader and tells jobs from
 * sequences.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;
import com.telrito.dfc.mgr.etl.Exception.TConfigException;

/**
 * DPI(DataProcessorIntf) Manager.<br>
 * ETL classes are loaded by the plugin ClassLoader.<br>
 * 
 */
public class ETLMgr {

	/**
	 * Unqualified class names in DPI XML get this package put in front.
	 */
	public static final String s_TClass_Package = "com.telrito.dfc.mgr.etl";
	static ETLLoader loader = new ETLLoader();

	/**
	 * @param sXml
	 * @return
	 * @throws TConfigException
	 * @throws FlowConfigException
	 */
	public static DataProcessorIntf loadOneConfig(String sXml) throws TConfigException, FlowConfigException {
		return loader.loadOneConfig(sXml);
	}

	public static boolean isJob(DataProcessorIntf t) {
		// A TSequence that is also a TJob counts as a sequence, not a job.
		if (null != t && t instanceof TJob) {
			if (t instanceof TSequence) {
				return false;
			} else {
				return true;
			}
		}
		return false;
	}

	public static boolean isSequnce(DataProcessorIntf t) {
		if (t instanceof TSequence) {
			return true;
		}
		return false;
	}
}
