/*
 * Serializable holder that pairs a dfcIntf with an optional SVSubject. Callers can therefore pass
 * one object around and make server calls through it. Most methods simply forward to dfcIntf.
 * Environment lookup is the one place the subject matters: it scopes the EnvMO to the subject's
 * RDN, and createEntity resolves its environment name that way.
 */
package com.telrito.dfc.mgr;

import com.telrito.dfc.mgr.entity.FileEntity;
import com.telrito.dfc.mgr.entity.MdaEntity;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.usertype.AttachObject;
import com.project.gui.common.FileInfo;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.env.EnvMO;

public class DfcServerWrapper implements Serializable {

	private static final long serialVersionUID = -5560711260178792883L;

	dfcIntf _dfcIntf = null;
	/**
	 * Null unless the second constructor was used; isSv reports whether a subject is set.
	 */
	SVSubject _svSubject = null;

	public DfcServerWrapper(dfcIntf totalIntf) {
		this._dfcIntf = totalIntf;
	}

	public DfcServerWrapper(dfcIntf totalIntf, SVSubject subject) {
		this._dfcIntf = totalIntf;
		this._svSubject = subject;
	}

	public dfcIntf getDfcIntf() {
		return _dfcIntf;
	}

	public boolean isSv() {
		return _svSubject != null;
	}

	public SVSubject getSvSubject() {
		return _svSubject;
	}

	public MdaEntity getEntityFromPSM(ManagedData psm, String sAttrName) throws Exception {

		return _dfcIntf.getEntityFromPSM(psm, sAttrName);

	}

	/**
	 * The environment name is first resolved to an EnvMO through getEnvMo, so the entity is
	 * created in the subject's environment when a subject is set.
	 */
	public String createEntity(MdaEntity entity, String sEnv, Map<String, String> mapVars) throws Exception {
		return _dfcIntf.createEntity(entity, getEnvMo(sEnv), mapVars);
	}

	public EnvMO getEnvMo(String sEnv) throws Exception {

		// With a subject, its RDN scopes the lookup; without one, null is passed as the subject
		// RDN.
		if (this.isSv())
			return _dfcIntf.getEnvMo(sEnv, getSvSubject().getRDN());
		else
			return _dfcIntf.getEnvMo(sEnv, null);
	}

	public String getEntityRealName(MdaEntity entity, Map<String, String> mapVars) throws Exception {
		return _dfcIntf.getEntityRealName(entity, mapVars);
	}

	public Map<String, String> buildEntityRuleSampleData(long time) throws Exception {
		return _dfcIntf.buildEntityRuleSampleData(time);
	}

	public List<FileInfo> queryFileEntityInstanc(FileEntity entity, EnvMO env) throws Exception {
		return _dfcIntf.queryFileEntityInstanc(entity, env);
	}

	public AttachObject getMoAttachObject(String srdn, String attrName) throws RemoteException, McValidationException, McException {
		return _dfcIntf.getMoAttachObject(srdn, attrName);
	}

	/**
	 * Raises an alarm by forwarding to createAlarm.
	 */
	public void emit(String code, String source, String comment) throws RemoteException, Exception {
		_dfcIntf.createAlarm(code, source, comment);
	}


}
