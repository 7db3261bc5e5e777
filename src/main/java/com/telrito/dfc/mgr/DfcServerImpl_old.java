/*
 * RMI server object for DFC operations, kept as a lazily created singleton that exports itself on
 * construction. Each remote method forwards to one manager or helper singleton (EntityClassMgr,
 * EntityUtil, DBEntityUtil, EnvMgr, EntityRuleMgr, dfcImpl, mdaMgr) and adds no logic. The
 * exceptions are getDBEntityCreateDDL, which chains two calls, and createAlarm, which builds the
 * alarm itself.
 */
package com.telrito.dfc.mgr;

import alarm.service.AlarmMgr;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.entity.DBEntity;
import com.telrito.dfc.mgr.entity.DBEntityUtil;
import com.telrito.dfc.mgr.entity.DBTableCreater;
import com.telrito.dfc.mgr.entity.EntityClassMgr;
import com.telrito.dfc.mgr.entity.EntityRuleMgr;
import com.telrito.dfc.mgr.entity.EntityUtil;
import com.telrito.dfc.mgr.entity.FileEntity;
import com.telrito.dfc.mgr.entity.MdaEntity;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.jmxfw.util.rmi.RmiFactory;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.mgr.MDMgr;
import com.project.gui.common.FileInfo;

import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.util.List;
import java.util.Map;

import modeldef.alarm.model.MDAlarm;
import modeldef.com.telrito.env.EnvMO;

public class DfcServerImpl_old extends RemoteObject implements DfcServerIntf {

	private static final long serialVersionUID = -6584002332037077555L;

	private static DfcServerImpl_old intance = null;

	/**
	 * If export fails, the error is logged as fatal and rethrown unchecked; intance stays null, so
	 * a later call tries again.
	 */
	public static synchronized DfcServerImpl_old getInstance() {
		if (intance == null) {
			try {
				intance = new DfcServerImpl_old();
			} catch (RemoteException exp) {
				ToolUtilities.fatal("DfcServerImpl", exp);
				throw new RuntimeException("Failed to init DfcServerImpl : ", exp);
			}
		}
		return intance;
	}

	private DfcServerImpl_old() throws RemoteException {
		// The object is exported through RmiFactory instead of by subclassing UnicastRemoteObject;
		// RemoteObject supplies the remote-aware equals, hashCode and toString.
		RmiFactory.getInstance().UnicastRemoteObject(this);
	}

	/**
	 * ping is not part of DfcServerIntf, so remote clients that hold only the interface cannot
	 * call it.
	 */
	public void ping() throws RemoteException {
		System.out.println("hello DFC Server");
	}

	@Override
	public MdaEntity getEntityByGUID(String sPsmGUID, String sAttrName) throws Exception {
		return EntityClassMgr.getInstance().getEntityByGUID(sPsmGUID, sAttrName);
	}

	@Override
	public MdaEntity getEntityFromPSM(ManagedData psm, String sAttrName) throws Exception {
		return EntityClassMgr.getInstance().getEntityFromPsm(psm, sAttrName);
	}

	/**
	 * Unlike getDBEntityCreateDDL, this takes the environment as a name and is not declared in
	 * DfcServerIntf.
	 */
	public DBTableCreater getTableCreater(DBEntity entity, String sEnv) throws Exception {
		return DBEntityUtil.getTableCreater(entity, sEnv, dfcImpl.getInstance());
	}

	@Override
	public String createEntity(MdaEntity entity, EnvMO env, Map<String, String> vars) throws Exception {
		return EntityUtil.createEntity(entity, env, vars, EntityClassMgr.getInstance());
	}

	@Override
	public String getDBEntityCreateDDL(DBEntity entity, EnvMO env, Map<String, String> vars) throws Exception {
		// Two steps: build a table creator for the entity in this environment, then have it
		// generate the table SQL with the given variables.
		DBTableCreater creater = DBEntityUtil.getTableCreater(entity, env, dfcImpl.getInstance());
		return creater.generateTableSQL(vars, env, dfcImpl.getInstance());
	}

	@Override
	public String getEntityRealName(MdaEntity entity, Map<String, String> mapVars) throws Exception {
		return EntityUtil.calcRealEntityName(entity, mapVars, EntityClassMgr.getInstance());
	}

	@Override
	public String getEntityRealName(MdaEntity entity, EnvMO envMo, Map<String, String> mapVars) throws Exception {
		// Same as the overload above, but the name is calculated with the environment as well.
		return EntityUtil.calcRealEntityName(entity, envMo, mapVars, EntityClassMgr.getInstance());
	}

	@Override
	public ManagedData getPsmByGUID(String sGUID) throws Exception {
		return mdaMgr.getInstance().getPSMByGUID(sGUID);
	}

	@Override
	public Map<String, String> buildEntityRuleSampleData(long time) throws Exception {
		return EntityRuleMgr.getIntance().buildSampleData(time);
	}

	@Override
	public List<FileInfo> queryFileEntityInstanc(FileEntity entity, EnvMO env) throws Exception {
		return EntityClassMgr.getInstance().queryFileEntityInstanc(entity, env);
	}

	@Override
	public List<MDEnum> getAllEnum() throws RemoteException, McException {
		return dfcImpl.getInstance().getAllEnum();
	}

	@Override
	public MDEnum getEnumByName(String enumName) throws RemoteException, McException {
		return dfcImpl.getInstance().getEnumByName(enumName);
	}

	@Override
	public MDEnum getEnumByRDN(String enumID) throws RemoteException, McException {
		return dfcImpl.getInstance().getEnumByRDN(enumID);
	}

	@Override
	public AttachObject getMoAttachObject(String srdn, String attrName) throws RemoteException, McValidationException, McException {
		return dfcImpl.getInstance().getMoAttachObject(srdn, attrName);
	}

	@Override
	public EnvMO getEnvMo(String envName, String subjectRdn) throws Exception {
		return EnvMgr.getInstance().getEnvMo(envName, subjectRdn);
	}

	@Override
	public void createAlarm(String code, String source, String comment) throws RemoteException, Exception {
		// A new alarm object is created from the model by class name, filled with code, source and
		// comment, then handed to AlarmMgr.create.
		MDAlarm alarm = (MDAlarm)MDMgr.getInstance().newMOInstanceByClassName(MDAlarm.CLASS_NAME);
		alarm.setCode(code);
		alarm.setSource(source);
		alarm.setComment(comment);
		AlarmMgr.create(alarm);
	}

}
