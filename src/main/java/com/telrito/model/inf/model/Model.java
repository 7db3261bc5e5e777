package com.telrito.model.inf.model;

import java.util.HashMap;

import com.telrito.common.util.DNParser;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.mgr.MDUtil;

/**
 * A model (class of model objects). Its objects live in the table {@code "t" + getTableName()};
 * its RDN is {@code Model=tableName}. System models come from the classes under modeldef, the
 * others are defined at run time with their {@link Attribute}s under them.
 */
public class Model extends SysMDBase {
	private static final long serialVersionUID = 1L;

	public static final String s_Name = "name";
	public static final String s_ClassName = "className";
	public static final String s_TableName = "tableName";
	public static final String s_Lable = "lable";
	public static final String s_Description = "description";
	public static final String s_Package = "package";
	public static final String s_Abstract = "abstract";
	public static final String s_SystemCore = "systemCore";
	public static final String s_ExternInfo = "externInfo";

	public Model() throws McValidationException {
		super(MDUtil.getClassNameForSysteMO(Model.class));
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	@SuppressWarnings("unchecked")
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				HashMap<String, AttributeType> m = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					MDUtil.putType(m, s_Name, "String", String.class, "256");
					MDUtil.putType(m, s_ClassName, "String", String.class, "1000");
					MDUtil.putType(m, s_TableName, "String", String.class, "60");
					MDUtil.putType(m, s_Lable, "String", String.class, "1000");
					MDUtil.putType(m, s_Description, "String", String.class, null);
					MDUtil.putType(m, s_Package, "String", String.class, "1000");
					MDUtil.putType(m, s_Abstract, "Boolean", Boolean.class, null);
					MDUtil.putType(m, s_SystemCore, "Boolean", Boolean.class, null);
					MDUtil.putType(m, s_ExternInfo, "String", String.class, null);
				} catch (McValidationException e) {
					throw new IllegalStateException(e);
				}
				nameTypesMap = m;
			}
			return nameTypesMap;
		}
	}

	/** Model RDNs are built from the table, so they are known without the database. */
	@Override
	public String getRDN() {
		String t = getTableName();
		return t == null ? super.getRDN() : DNParser.getModelRDNByTable(t);
	}

	@Override
	public String getName() {
		return getAttribute(s_Name).toString();
	}

	public void setName(String name) throws McValidationException {
		setAttribute(s_Name, name);
	}

	/** The class name of the model's objects. */
	public String getFullName() {
		String c = getAttribute(s_ClassName).toString();
		return c == null ? getName() : c;
	}

	public void setFullName(String className) throws McValidationException {
		setAttribute(s_ClassName, className);
	}

	public String getTableName() {
		return getAttribute(s_TableName).toString();
	}

	public void setTableName(String table) throws McValidationException {
		setAttribute(s_TableName, table);
	}

	public String getLable() {
		return getAttribute(s_Lable).toString();
	}

	public void setLable(String lable) throws McValidationException {
		setAttribute(s_Lable, lable);
	}

	/** The label, or the name where no label is set. */
	public String getNameText() {
		String l = getLable();
		return l == null || l.trim().isEmpty() ? getName() : l;
	}

	public String getDescription() {
		return getAttribute(s_Description).toString();
	}

	public void setDescription(String d) throws McValidationException {
		setAttribute(s_Description, d);
	}

	/** A PDN naming a Package object (a model under its package) gives a model its package. */
	@Override
	public void setPDN(String pdn) {
		super.setPDN(pdn);
		if (isPackageRDN(DNParser.getRDN(pdn)) && getAttribute(s_Package).getValue() == null) {
			setAttributeDirect(s_Package, DNParser.getRDN(pdn));
		}
	}

	private static boolean isPackageRDN(String s) {
		return s != null && MDUtil.getTableNameForClassName(Package.class.getName()).equals(DNParser.getTableName(s));
	}

	/** RDN of the package of the model. */
	public String getPackage() {
		return getAttribute(s_Package).toString();
	}

	public void setPackage(String pkgRdn) throws McValidationException {
		setAttribute(s_Package, pkgRdn);
	}

	public boolean isAbstract() {
		return Boolean.TRUE.equals(getAttribute(s_Abstract).toBoolean());
	}

	public void setAbstract(boolean b) throws McValidationException {
		setAttribute(s_Abstract, b);
	}

	/** True for the system models (from modeldef). */
	public boolean isSystemCore() {
		return Boolean.TRUE.equals(getAttribute(s_SystemCore).toBoolean());
	}

	public void setSystemCore(boolean b) throws McValidationException {
		setAttribute(s_SystemCore, b);
	}

	public String getExternInfo() {
		return getAttribute(s_ExternInfo).toString();
	}

	public void setExternInfo(String s) throws McValidationException {
		setAttribute(s_ExternInfo, s);
	}

	public boolean isIDValid() {
		return getID() > 0;
	}

	@Override
	public String toString() {
		return getNameText();
	}

	/** Sorted sets of models (e.g. the entity classes) order them by name, then by RDN. */
	@Override
	public int compareTo(ManagedData o) {
		if (!(o instanceof Model)) {
			return super.compareTo(o);
		}
		int c = String.valueOf(getName()).compareTo(String.valueOf(o.getName()));
		return c != 0 ? c : String.valueOf(getRDN()).compareTo(String.valueOf(o.getRDN()));
	}
}
