/*
 * Keeps the settings of one attribute of a run-time model as named values of a system managed-data
 * object: each getter and setter goes through getAttribute or setAttribute with one of the s_
 * keys, and getAttributeNameTypes declares the type and size of every key. toAttributeType turns
 * the stored settings into the AttributeType declaration that the model's objects check, adding
 * the label, customer extension and enum validation. The key map is built on the first call, under
 * lock_, and kept in a static field shared by all instances.
 */
package com.telrito.model.inf.model;

import java.util.HashMap;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.validation.EnumValidation;
import com.telrito.model.mgr.MDUtil;

/**
 * An attribute of a model defined at run time, kept under its model (PDN = the model's DN).
 */
public class Attribute extends SysMDBase {
	private static final long serialVersionUID = 1L;

	public static final String s_Name = "name";
	public static final String s_Type = "type";
	public static final String s_Min = "min";
	public static final String s_Max = "max";
	public static final String s_DefaultValue = "defaultValue";
	public static final String s_CanBeEmpty = "canBeEmpty";
	public static final String s_Lable = "lable";
	public static final String s_Description = "description";
	public static final String s_IsCustomerExt = "isCustomerExt";
	public static final String s_CustomerExt = "customerExt";
	public static final String s_Enum = "enumRDN";
	public static final String s_AccessType = "accessType";
	public static final String s_OperateType = "operateType";
	public static final String s_SystemCore = "systemCore";
	public static final String s_GlobalIndex = "globalIndex";

	public Attribute() throws McValidationException {
		super(MDUtil.getClassNameForSysteMO(Attribute.class));
	}

	/**
	 * Built once by getAttributeNameTypes and then returned on every later call.
	 */
	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	@SuppressWarnings("unchecked")
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// Cloned so that the keys added here do not go into the map the base class
				// returns; HashMap.clone is shallow, so the AttributeType values of the base map
				// are shared.
				HashMap<String, AttributeType> m = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					MDUtil.putType(m, s_Name, "String", String.class, "256");
					MDUtil.putType(m, s_Type, "String", String.class, "256");
					MDUtil.putType(m, s_Min, "String", String.class, "256");
					MDUtil.putType(m, s_Max, "String", String.class, "256");
					MDUtil.putType(m, s_DefaultValue, "String", String.class, null);
					MDUtil.putType(m, s_CanBeEmpty, "Boolean", Boolean.class, null);
					MDUtil.putType(m, s_Lable, "String", String.class, "1000");
					MDUtil.putType(m, s_Description, "String", String.class, null);
					MDUtil.putType(m, s_IsCustomerExt, "Boolean", Boolean.class, null);
					MDUtil.putType(m, s_CustomerExt, "String", String.class, null);
					MDUtil.putType(m, s_Enum, "ManagedData", String.class, "500");
					MDUtil.putType(m, s_AccessType, "Integer", Integer.class, null);
					MDUtil.putType(m, s_OperateType, "Integer", Integer.class, null);
					MDUtil.putType(m, s_SystemCore, "Boolean", Boolean.class, null);
					MDUtil.putType(m, s_GlobalIndex, "ManagedData", String.class, "500");
				} catch (McValidationException e) {
					// A declaration that fails becomes an unchecked error; nameTypesMap stays
					// null, so the next call tries again.
					throw new IllegalStateException(e);
				}
				// Stored only after every put has succeeded, so a caller never gets a half-filled
				// map.
				nameTypesMap = m;
			}
			return nameTypesMap;
		}
	}

	@Override
	public String getName() {
		return getAttribute(s_Name).toString();
	}

	public void setName(String name) throws McValidationException {
		setAttribute(s_Name, name);
	}

	/** The type name: String, Integer, Long, Double, Boolean, Date, ManagedData, SingleEnum... */
	public String getType() {
		return getAttribute(s_Type).toString();
	}

	public void setType(String type) throws McValidationException {
		setAttribute(s_Type, type);
	}

	public String getMin() {
		return getAttribute(s_Min).toString();
	}

	public void setMin(String min) throws McValidationException {
		setAttribute(s_Min, min);
	}

	public String getMax() {
		return getAttribute(s_Max).toString();
	}

	public void setMax(String max) throws McValidationException {
		setAttribute(s_Max, max);
	}

	public String getDefaultValue() {
		return getAttribute(s_DefaultValue).toString();
	}

	public void setDefaultValue(String v) throws McValidationException {
		setAttribute(s_DefaultValue, v);
	}

	public boolean getCanBeEmpty() {
		// Only a stored FALSE gives false; an unset value or TRUE gives true, so a new attribute
		// may be empty by default.
		return !Boolean.FALSE.equals(getAttribute(s_CanBeEmpty).toBoolean());
	}

	public void setCanBeEmpty(Boolean b) throws McValidationException {
		setAttribute(s_CanBeEmpty, b);
	}

	public String getLable() {
		return getAttribute(s_Lable).toString();
	}

	public void setLable(String lable) throws McValidationException {
		setAttribute(s_Lable, lable);
	}

	public String getNameText() {
		String l = getLable();
		// A null or blank label, such as "  ", falls back to the name.
		return l == null || l.trim().isEmpty() ? getName() : l;
	}

	public boolean hasDifferentLabel() {
		String l = getLable();
		// True only for a non-blank label that is not exactly the name; the comparison is
		// case-sensitive, so "Name" against "name" counts as different.
		return l != null && !l.trim().isEmpty() && !l.equals(getName());
	}

	public String getDescription() {
		return getAttribute(s_Description).toString();
	}

	public void setDescription(String d) throws McValidationException {
		setAttribute(s_Description, d);
	}

	public boolean isCustomerExtension() {
		// An unset flag reads as false.
		return Boolean.TRUE.equals(getAttribute(s_IsCustomerExt).toBoolean());
	}

	/**
	 * Sets the flag; the overload that takes a String sets the extension text.
	 */
	public void setCustomerExtension(boolean b) throws McValidationException {
		setAttribute(s_IsCustomerExt, b);
	}

	public String getCustomerExtension() {
		return getAttribute(s_CustomerExt).toString();
	}

	public void setCustomerExtension(String ext) throws McValidationException {
		setAttribute(s_CustomerExt, ext);
	}

	/** RDN of the enum of an enum attribute. */
	public String getEnum() {
		return getAttribute(s_Enum).toString();
	}

	public void setEnum(String enumRdn) throws McValidationException {
		setAttribute(s_Enum, enumRdn);
	}

	public boolean isSingleEnum() {
		// The type name must match exactly and is case-sensitive.
		return "SingleEnum".equals(getType());
	}

	public boolean isMultiEnum() {
		return "MultiEnum".equals(getType());
	}

	public boolean isEnum() {
		return isSingleEnum() || isMultiEnum();
	}

	public int getAccessType() {
		Integer i = getAttribute(s_AccessType).toInt();
		// An unset access type reads as read-write.
		return i == null ? AttributeType.s_ATYPE_READ_WRITE : i;
	}

	public void setAccessType(int t) throws McValidationException {
		setAttribute(s_AccessType, t);
	}

	public int getOperateType() {
		Integer i = getAttribute(s_OperateType).toInt();
		// An unset operate type reads as 0.
		return i == null ? 0 : i;
	}

	public void setOperateType(int t) throws McValidationException {
		setAttribute(s_OperateType, t);
	}

	public boolean isSystemCore() {
		return Boolean.TRUE.equals(getAttribute(s_SystemCore).toBoolean());
	}

	public void setSystemCore(boolean b) throws McValidationException {
		setAttribute(s_SystemCore, b);
	}

	/** RDN of the GlobalUniqueryIndex entry the values of the attribute are kept unique in, or null. */
	public String getGlobalIndex() {
		return getAttribute(s_GlobalIndex).toString();
	}

	public void setGlobalIndex(String indexRdn) throws McValidationException {
		setAttribute(s_GlobalIndex, indexRdn);
	}

	public boolean isIDValid() {
		// An ID of 0 or below counts as not yet assigned.
		return getID() > 0;
	}

	/** The declaration of this attribute as the objects of its model check it. */
	public AttributeType toAttributeType() throws McValidationException {
		// An attribute with no type is declared as a String.
		String type = getType() == null ? "String" : getType();
		AttributeType t = new AttributeType(getName(), getDefaultValue(), type, MDUtil.getJavaTypeOf(type), getMin(),
				getMax(), getCanBeEmpty(), 1, getAccessType());
		t.setLable(getLable());
		// The extension text is copied when the flag is set or when text is stored, even if the
		// flag is off.
		if (isCustomerExtension() || getCustomerExtension() != null) {
			t.setCustomerExtension(getCustomerExtension());
		}
		// Enum attributes also carry the enum RDN and a validation against that enum, so their
		// values are checked against its items.
		if (isEnum()) {
			t.setEnumRDN(getEnum());
			t.setValidation(new EnumValidation(getEnum()));
		}
		return t;
	}

	@Override
	public String toString() {
		// Lists and combo boxes show the label, or the name where there is no label.
		return getNameText();
	}
}
