/*
 * Remote contract of the DFC server, used by clients to look up environments, managed-object data,
 * entities and enums, to build entity names and create SQL, and to raise alarms. It extends
 * Remote, and every method throws RemoteException or Exception, which RMI needs to report call
 * failures. getEnvMo may be given a null subject RDN, as DfcServerWrapper does when it has no
 * subject.
 */
package com.telrito.dfc.mgr;

import com.telrito.dfc.mgr.entity.DBEntity;
import com.telrito.dfc.mgr.entity.FileEntity;
import com.telrito.dfc.mgr.entity.MdaEntity;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.usertype.AttachObject;
import com.project.gui.common.FileInfo;

import java.io.Serializable;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.env.EnvMO;

public interface DfcServerIntf extends Remote, Serializable {

	public static final String PARAM_DFC_SERVER = "$dfc$";

	/** 获得环境 */
	public EnvMO getEnvMo(String envName, String subjectRdn) throws Exception;

	/** 根据PSM GUID获得PSM */
	public ManagedData getPsmByGUID(String sGUID) throws Exception;

	/** 从PSM上获得Entity就是 该Object是GUID就从Cache上获取，否则直接从PSM上获取 */
	public MdaEntity getEntityFromPSM(ManagedData psm, String sAttrName) throws Exception;

	/** 根据GUID获得PSM，并且获得Entity就是 该Object是GUID就从Cache上获取，否则直接从PSM上获取 */
	public MdaEntity getEntityByGUID(String sPsmGUID, String sAttrName) throws Exception;

	/** 创建实体 */
	public String createEntity(MdaEntity entity, EnvMO env, Map<String, String> vars) throws Exception;

	/** 获得实体的（如果是DB 获得对应的创建SQL） */
	public String getDBEntityCreateDDL(DBEntity entity, EnvMO env, Map<String, String> vars) throws Exception;

	/** 通过实体以及实体变量计算 实体名称 */
	public String getEntityRealName(MdaEntity entity, Map<String, String> mapVars) throws Exception;

	/** 通过实体以及实体变量计算 实体名称 */
	public String getEntityRealName(MdaEntity entity, EnvMO envMo, Map<String, String> mapVars) throws Exception;

	/** 构造文件实体 模板实例 */
	public Map<String, String> buildEntityRuleSampleData(long time) throws Exception;

	/** 查询文件实体实例 */
	public List<FileInfo> queryFileEntityInstanc(FileEntity entity, EnvMO env) throws Exception;

	/** 获得所有枚举类型 */
	public List<MDEnum> getAllEnum() throws RemoteException, McException;

	/** 获得枚举类型 */
	public MDEnum getEnumByName(String enumName) throws RemoteException, McException;

	/** 获得枚举类型 */
	public MDEnum getEnumByRDN(String enumID) throws RemoteException, McException;

	/**
	 * Returns the AttachObject of attribute attrName on the object identified by srdn; the
	 * implementation shown forwards to dfcImpl.
	 */
	public AttachObject getMoAttachObject(String srdn, String attrName) throws RemoteException, McValidationException, McException;
	
	/**
	 * Raises an alarm; the implementation shown builds an MDAlarm from code, source and comment
	 * and passes it to AlarmMgr.create.
	 */
	public void createAlarm(String code, String source, String comment) throws RemoteException, Exception;
	
}
