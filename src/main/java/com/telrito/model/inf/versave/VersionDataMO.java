package com.telrito.model.inf.versave;

import java.util.Date;
import java.util.HashMap;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.mgr.MDUtil;

/**
 * One kept change of a model object: the kind (1 create, 2 update, 3 delete), the object's table,
 * ID, class and distinguishing IDs, and the object before and after as XML. The change lists
 * select by ClassName ("Model", "Enum", "MDRelationShip", else the topmost system model class of
 * the object below NamedMO, e.g. PIMBase for a PSM, DCoreBase for a pool) and filter by BaseClass
 * (the same, but for a model that class of its objects, e.g. PIMBase for a PIM, BasicDBEntity for
 * an entity class).
 */
public class VersionDataMO extends SysMDBase {
	private static final long serialVersionUID = 1L;

	public static final String s_ModifyType = "modifyType";
	public static final String s_TableName = "tableName";
	public static final String s_RDNID = "RDNID";
	public static final String s_ClassName = "ClassName";
	public static final String s_BaseClass = "BaseClass";
	public static final String s_RelateRDN = "relateRDN";
	public static final String s_UpdateTime = "UpdateTime";
	public static final String s_UpdatePDN = "updatePDN";
	public static final String s_DistName = "distName";
	public static final String s_OrgDistName = "orgDistName";
	public static final String s_OrgXML = "orgXML";
	public static final String s_FinalXML = "finalXML";
	public static final String s_Requirement = "requirement";

	public VersionDataMO() throws McValidationException {
		super(MDUtil.VERSION_CLASS_NAME);
	}

	protected VersionDataMO(String className) throws McValidationException {
		super(className);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	@SuppressWarnings("unchecked")
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				HashMap<String, AttributeType> m = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					MDUtil.putType(m, s_ModifyType, "Integer", Integer.class, null);
					MDUtil.putType(m, s_TableName, "String", String.class, "256");
					MDUtil.putType(m, s_RDNID, "Long", Long.class, null);
					MDUtil.putType(m, s_ClassName, "String", String.class, "1000");
					MDUtil.putType(m, s_BaseClass, "String", String.class, "1000");
					MDUtil.putType(m, s_RelateRDN, "String", String.class, "500");
					MDUtil.putType(m, s_UpdateTime, "Long", Long.class, null);
					MDUtil.putType(m, s_UpdatePDN, "Boolean", Boolean.class, null);
					MDUtil.putType(m, s_DistName, "String", String.class, null);
					MDUtil.putType(m, s_OrgDistName, "String", String.class, null);
					MDUtil.putType(m, s_OrgXML, "String", String.class, null);
					MDUtil.putType(m, s_FinalXML, "String", String.class, null);
					MDUtil.putType(m, s_Requirement, "String", String.class, "500");
				} catch (McValidationException e) {
					throw new IllegalStateException(e);
				}
				nameTypesMap = m;
			}
			return nameTypesMap;
		}
	}

	private String str(String a) {
		return getAttribute(a).toString();
	}

	public int getModifyType() {
		Integer i = getAttribute(s_ModifyType).toInt();
		return i == null ? 0 : i;
	}

	public void setModifyType(int t) throws McValidationException {
		setAttribute(s_ModifyType, t);
	}

	public String getTableName() {
		return str(s_TableName);
	}

	public void setTableName(String t) throws McValidationException {
		setAttribute(s_TableName, t);
	}

	public long getRDNID() {
		Long l = getAttribute(s_RDNID).toLong();
		return l == null ? 0 : l;
	}

	public void setRDNID(long id) throws McValidationException {
		setAttribute(s_RDNID, id);
	}

	public String getBaseClass() {
		return str(s_BaseClass);
	}

	public void setBaseClass(String c) throws McValidationException {
		setAttribute(s_BaseClass, c);
	}

	/** RDN of the changed object. */
	public String getRelateRDN() {
		return str(s_RelateRDN);
	}

	public void setRelateRDN(String rdn) throws McValidationException {
		setAttribute(s_RelateRDN, rdn);
	}

	/** When the change was saved. */
	public Date getUpdateTime() {
		Long l = getAttribute(s_UpdateTime).toLong();
		return new Date(l == null ? 0 : l);
	}

	public void setUpdateTime(long t) throws McValidationException {
		setAttribute(s_UpdateTime, t);
	}

	/** True when the change moved the object to another parent. */
	public boolean isUpdatePDN() {
		return Boolean.TRUE.equals(getAttribute(s_UpdatePDN).toBoolean());
	}

	public void setUpdatePDN(boolean b) throws McValidationException {
		setAttribute(s_UpdatePDN, b);
	}

	/** Distinguishing ID of the object after the change (before it, for a deletion). */
	public String getDistingualishName() {
		return str(s_DistName);
	}

	public void setDistingualishName(String s) throws McValidationException {
		setAttribute(s_DistName, s);
	}

	/** Distinguishing ID of the object before the change (null for a creation). */
	public String getOrignalDistingualishName() {
		return str(s_OrgDistName);
	}

	public void setOrignalDistingualishName(String s) throws McValidationException {
		setAttribute(s_OrgDistName, s);
	}

	/** The distinguishing ID, or the original one where none is kept. */
	public String getEnsureDistingualishName() {
		String s = getDistingualishName();
		return s == null || s.isEmpty() ? getOrignalDistingualishName() : s;
	}

	/** The whole distinguishing ID (class, then its values), as the change lists parse it. */
	public String getDistigualishText() {
		String s = getEnsureDistingualishName();
		return s == null ? getRelateRDN() : s;
	}

	public String getOrginalMOXML() {
		return str(s_OrgXML);
	}

	public void setOrginalMOXML(String xml) throws McValidationException {
		setAttribute(s_OrgXML, xml);
	}

	public String getFinalMOXML() {
		return str(s_FinalXML);
	}

	public void setFinalMOXML(String xml) throws McValidationException {
		setAttribute(s_FinalXML, xml);
	}

	/** The requirement the change was made for. */
	public String getRequirementItem() {
		return str(s_Requirement);
	}

	public void setRequirementItem(String r) throws McValidationException {
		setAttribute(s_Requirement, r);
	}
}
