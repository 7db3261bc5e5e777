package com.telrito.model.inf;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.inf.usertype.ByteArray;
import com.telrito.model.inf.usertype.MultiEnum;
import com.telrito.model.inf.usertype.SingleEnum;

/**
 * Declares one attribute of a model: name, default value (as text), type name, Java class, range
 * (min/max as text; for text the maximum length), nullable, multiplicity and access type.
 */
public class AttributeType implements Serializable, Cloneable {
	private static final long serialVersionUID = 1L;

	public static final int s_ATYPE_READ_WRITE = 0;
	/** Set at creation only, read afterwards. */
	public static final int s_ATYPE_CREATE_READ = 1;

	/** Type names a user can pick for an attribute of his own models. */
	public static final List<String> USUAL_CLASSES = Collections.unmodifiableList(Arrays.asList("String", "Integer",
			"Long", "Double", "Boolean", "Date", "ManagedData", "AttachObject", "ByteArray"));
	/** Plain value types. */
	public static final List<String> SIMPLE_CLASSES = Collections.unmodifiableList(Arrays.asList("String", "Integer",
			"Long", "Double", "Boolean", "Date"));

	private String name;
	private String defaultValue;
	private String classType;
	private Class<?> valueType;
	private String min;
	private String max;
	private boolean nullable;
	private int multiplicity;
	private int accessType;
	private String customerExtension;
	private String enumRDN;
	private String lable;
	private String columnDBName;
	private Object validation;
	private String pattern;

	public AttributeType(String name, String defaultValue, String classType, Class<?> valueType, String min,
			String max, boolean nullable, int multiplicity, int accessType) throws McValidationException {
		if (name == null || name.trim().isEmpty()) {
			throw new McValidationException("Attribute name is empty");
		}
		if (classType == null || valueType == null) {
			throw new McValidationException("Attribute " + name + " has no type");
		}
		if (accessType != s_ATYPE_READ_WRITE && accessType != s_ATYPE_CREATE_READ) {
			throw new McValidationException("Attribute " + name + " has a bad access type: " + accessType);
		}
		this.name = name;
		this.defaultValue = defaultValue;
		this.classType = classType;
		this.valueType = valueType;
		this.min = min;
		this.max = max;
		this.nullable = nullable;
		this.multiplicity = multiplicity;
		this.accessType = accessType;
		this.columnDBName = name.replaceAll("\\W", "_");
	}

	/** Form with a numeric range. */
	public AttributeType(String name, String defaultValue, String classType, Class<?> valueType, int min, int max,
			boolean nullable, int multiplicity, int accessType) throws McValidationException {
		this(name, defaultValue, classType, valueType, String.valueOf(min), String.valueOf(max), nullable,
				multiplicity, accessType);
	}

	/** Form with a numeric range and a regular expression every text value must match. */
	public AttributeType(String name, String defaultValue, String classType, Class<?> valueType, int min, int max,
			boolean nullable, int multiplicity, int accessType, String pattern) throws McValidationException {
		this(name, defaultValue, classType, valueType, min, max, nullable, multiplicity, accessType);
		this.pattern = pattern;
	}

	/** Regular expression the text values must match, or null. */
	public String getPattern() {
		return pattern;
	}

	/** Form without default value and range. */
	public AttributeType(String name, String classType, Class<?> valueType, boolean nullable, int multiplicity,
			int accessType) throws McValidationException {
		this(name, null, classType, valueType, (String) null, (String) null, nullable, multiplicity, accessType);
	}

	/** Form with a length range and a label. */
	public AttributeType(String name, String defaultValue, String classType, Class<?> valueType, int minLength,
			int maxLength, String lable, boolean nullable, int multiplicity, int accessType)
			throws McValidationException {
		this(name, defaultValue, classType, valueType, String.valueOf(minLength), String.valueOf(maxLength),
				nullable, multiplicity, accessType);
		this.lable = lable;
	}

	/** Form with a maximum length (e.g. of an RDN text). */
	public AttributeType(String name, String defaultValue, String classType, Class<?> valueType, Long maxLength,
			boolean nullable, int multiplicity, int accessType) throws McValidationException {
		this(name, defaultValue, classType, valueType, null, maxLength == null ? null : String.valueOf(maxLength),
				nullable, multiplicity, accessType);
	}

	/** Form without range. */
	public AttributeType(String name, String defaultValue, String classType, Class<?> valueType, boolean nullable,
			int multiplicity, int accessType) throws McValidationException {
		this(name, defaultValue, classType, valueType, (String) null, (String) null, nullable, multiplicity,
				accessType);
	}

	public String getName() {
		return name;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/** The type name: String, Long, Boolean, ManagedData, AttachObject, SingleEnum... */
	public String getClassType() {
		return classType;
	}

	public Class<?> getValueType() {
		return valueType;
	}

	public String getMin() {
		return min;
	}

	public String getMax() {
		return max;
	}

	/** Check of the values beyond the type (an EnumValidation for enum attributes), or null. */
	public Object getValidation() {
		return validation;
	}

	public void setValidation(Object validation) {
		this.validation = validation;
	}

	public boolean canBeEmpty() {
		return nullable;
	}

	public boolean isNullable() {
		return nullable;
	}

	public int getMultiplicity() {
		return multiplicity;
	}

	public int getAccessType() {
		return accessType;
	}

	public String getCustomerExtension() {
		return customerExtension;
	}

	public void setCustomerExtension(String customerExtension) {
		this.customerExtension = customerExtension;
	}

	public boolean isCustomerExtension() {
		return customerExtension != null && !customerExtension.isEmpty();
	}

	public String getEnumRDN() {
		return enumRDN;
	}

	public void setEnumRDN(String enumRDN) {
		this.enumRDN = enumRDN;
	}

	public String getLable() {
		return lable == null ? name : lable;
	}

	public void setLable(String lable) {
		this.lable = lable;
	}

	/** Column name in the model table, without MDConstants.columnPrefix. */
	public String getColumnDBName() {
		return columnDBName;
	}

	public void setColumnDBName(String columnDBName) {
		this.columnDBName = columnDBName;
	}

	public boolean isEnum() {
		return SingleEnum.class.isAssignableFrom(valueType) || MultiEnum.class.isAssignableFrom(valueType)
				|| "SingleEnum".equals(classType) || "MultiEnum".equals(classType);
	}

	public boolean isAttchObject() {
		return AttachObject.class.isAssignableFrom(valueType) || "AttachObject".equals(classType);
	}

	public boolean isByteArray() {
		return ByteArray.class.isAssignableFrom(valueType) || "ByteArray".equals(classType);
	}

	/** True when values of type b can be stored where type a is expected. */
	public static boolean isCompatible(AttributeType a, AttributeType b) {
		return a != null && b != null && isCompatible(a.getClassType(), b.getClassType());
	}

	/** True when values of type name b can be stored where type name a is expected. */
	public static boolean isCompatible(String a, String b) {
		if (a == null || b == null) {
			return false;
		}
		if (a.equals(b)) {
			return true;
		}
		List<String> numbers = new ArrayList<String>(Arrays.asList("Integer", "Long", "Double"));
		if (numbers.contains(a) && numbers.contains(b)) {
			return true;
		}
		return ("String".equals(a) && "ManagedData".equals(b)) || ("ManagedData".equals(a) && "String".equals(b));
	}

	@Override
	public AttributeType clone() {
		try {
			return (AttributeType) super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof AttributeType)) {
			return false;
		}
		AttributeType t = (AttributeType) o;
		return name.equals(t.name) && classType.equals(t.classType) && eq(min, t.min) && eq(max, t.max)
				&& nullable == t.nullable && eq(defaultValue, t.defaultValue);
	}

	private static boolean eq(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	@Override
	public int hashCode() {
		return name.hashCode() * 31 + classType.hashCode();
	}

	@Override
	public String toString() {
		return name + ":" + classType;
	}
}
