/*
 * Carries extra data with a version action: a map of system environment variables keyed by string
 * pairs, given at construction, and a list of related flow roots that starts empty and can be
 * replaced.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.Pair;
import com.telrito.model.versionTrans.VersionActionInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.env.SysEnvVariable;

public class VersionMiscData extends VersionActionInfo {

	private static final long serialVersionUID = -1385373062702964332L;
	public VersionMiscData(Map<Pair<String, String>, SysEnvVariable> sysVar) { 
		_sysFixVar=sysVar;
	}
	
	/**
	 * Holds the map reference given to the constructor.
	 */
	public Map<Pair<String, String>, SysEnvVariable> _sysFixVar = null;
	/**
	 * Starts as an empty list, so getRelatedFlow returns null only after a null is passed to
	 * setRelatedFlow.
	 */
	public List<DCoreRoot> _relatedFlow=new ArrayList<DCoreRoot>();

	public List<DCoreRoot> getRelatedFlow() {
		return _relatedFlow;
	}

	public void setRelatedFlow(List<DCoreRoot> _relatedFlow) {
		this._relatedFlow = _relatedFlow;
	}

	
}
