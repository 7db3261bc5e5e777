package com.telrito.model.mgr;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.telrito.common.util.DNParser;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.MDRelationShip;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.RootMD;
import com.telrito.model.inf.filter.AndOPNameValue;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.filter.OrOPNameValue;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.EnumItem;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.Relationship;
import com.telrito.model.inf.versave.SVNDataMO;
import com.telrito.model.inf.versave.VersionDataMO;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.inf.usertype.ByteArray;
import com.telrito.model.inf.usertype.MultiEnum;
import com.telrito.model.inf.usertype.SingleEnum;

/**
 * Helpers of the model layer: class names of model classes, values and their checks, filters,
 * distinguishing IDs and the factories of meta objects.
 */
public class MDUtil {
	/** Package prefix of the Java classes of the system models. */
	public static final String SYS_PACKAGE_PREFIX = "modeldef.";

	/** Class name of the version records (short, as the clients name it). */
	public static final String VERSION_CLASS_NAME = "VersionDataMO";

	/** Class name of the SVN version records. */
	public static final String SVN_CLASS_NAME = "SVNDataMO";

	/** Class name of the relation rows between objects (short, as the flow code queries them). */
	public static final String RELATION_CLASS_NAME = "MDRelationShip";

	private MDUtil() {
	}

	/** The model class name of a system model class: its Java name without "modeldef.". */
	public static String getClassNameForSysteMO(Class<?> c) {
		if (c == VersionDataMO.class) {
			return VERSION_CLASS_NAME;
		}
		if (c == SVNDataMO.class) {
			return SVN_CLASS_NAME;
		}
		if (c == MDRelationShip.class) {
			return RELATION_CLASS_NAME;
		}
		String n = c.getName();
		return n.startsWith(SYS_PACKAGE_PREFIX) ? n.substring(SYS_PACKAGE_PREFIX.length()) : n;
	}

	/** The model class name of a system model class given by its Java class name. */
	public static String getClassNameForSysteMO(String javaClassName) {
		if (javaClassName == null) {
			return null;
		}
		if (VersionDataMO.class.getName().equals(javaClassName)) {
			return VERSION_CLASS_NAME;
		}
		if (SVNDataMO.class.getName().equals(javaClassName)) {
			return SVN_CLASS_NAME;
		}
		if (MDRelationShip.class.getName().equals(javaClassName)) {
			return RELATION_CLASS_NAME;
		}
		return javaClassName.startsWith(SYS_PACKAGE_PREFIX) ? javaClassName.substring(SYS_PACKAGE_PREFIX.length())
				: javaClassName;
	}

	/** The model class name of a model object class. */
	public static String getClassNameForMo(Class<?> c) {
		return getClassNameForSysteMO(c);
	}

	/** The Java class that holds objects of a system model, or null. */
	public static Class<?> getJavaClassForClassName(String className) {
		if (className == null) {
			return null;
		}
		if (VERSION_CLASS_NAME.equals(className)) {
			return VersionDataMO.class;
		}
		if (SVN_CLASS_NAME.equals(className)) {
			return SVNDataMO.class;
		}
		if (RELATION_CLASS_NAME.equals(className)) {
			return MDRelationShip.class;
		}
		for (String n : new String[] { SYS_PACKAGE_PREFIX + className, className }) {
			try {
				Class<?> c = Class.forName(n);
				if (ManagedData.class.isAssignableFrom(c)) {
					return c;
				}
			} catch (ClassNotFoundException | LinkageError e) {
				// next
			}
		}
		return null;
	}

	/** The table of a system model: the simple name of its class. */
	public static String getTableNameForClassName(String className) {
		if (className == null) {
			return null;
		}
		int i = className.lastIndexOf('.');
		return i < 0 ? className : className.substring(i + 1);
	}

	// ---------------------------------------------------------------- values

	/**
	 * Converts a value to the Java class of the attribute type and checks it against the type
	 * (null allowed only when nullable; lengths and ranges against min/max).
	 */
	public static Object validateValue(AttributeType type, Object value) throws McValidationException {
		Object v = convertValue(type, value);
		if (v == null) {
			if (!type.isNullable()) {
				throw new McValidationException("Attribute '" + type.getName() + "' can not be null");
			}
			return null;
		}
		if (v instanceof String) {
			int len = ((String) v).length();
			Long min = parseLimit(type.getMin());
			Long max = parseLimit(type.getMax());
			if (max != null && max > 0 && len > max) {
				throw new McValidationException("Attribute '" + type.getName() + "' is longer than " + max + ": "
						+ len);
			}
			// an empty text of a nullable attribute is its empty value (e.g. a default of "")
			if (min != null && len < min && !(len == 0 && type.isNullable())) {
				throw new McValidationException("Attribute '" + type.getName() + "' is shorter than " + min);
			}
			if (type.getPattern() != null && !((String) v).matches(type.getPattern())) {
				throw new McValidationException("Attribute '" + type.getName() + "' does not match "
						+ type.getPattern() + ": " + v);
			}
		} else if (v instanceof Number && !(v instanceof BigDecimal)) {
			double d = ((Number) v).doubleValue();
			Double min = parseDouble(type.getMin());
			Double max = parseDouble(type.getMax());
			if ((min != null && d < min) || (max != null && d > max)) {
				throw new McValidationException("Attribute '" + type.getName() + "' is out of range ["
						+ type.getMin() + "," + type.getMax() + "]: " + v);
			}
		}
		return v;
	}

	private static Long parseLimit(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		try {
			return Long.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private static Double parseDouble(String s) {
		if (s == null || s.trim().isEmpty()) {
			return null;
		}
		try {
			return Double.valueOf(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** Converts a value (or its text) to the Java class of the attribute type. */
	public static Object convertValue(AttributeType type, Object value) throws McValidationException {
		if (value == null) {
			return null;
		}
		Class<?> c = type.getValueType();
		if (c.isInstance(value)) {
			return value;
		}
		try {
			String s = value.toString();
			if (c == String.class) {
				if (value instanceof ManagedData) {
					return ((ManagedData) value).getRDN();
				}
				return s;
			}
			if (c == Long.class && value instanceof Date) {
				return ((Date) value).getTime();
			}
			if (c == MultiEnum.class && value instanceof java.util.Collection) {
				java.util.TreeSet<Integer> set = new java.util.TreeSet<Integer>();
				for (Object o : (java.util.Collection<?>) value) {
					set.add(Integer.valueOf(o.toString().trim()));
				}
				return set.isEmpty() ? null : new MultiEnum(set);
			}
			if (c == Long.class) {
				return value instanceof Number ? (Long) ((Number) value).longValue() : (s.trim().isEmpty() ? null : Long.valueOf(s.trim()));
			}
			if (c == Integer.class) {
				return value instanceof Number ? (Integer) ((Number) value).intValue() : (s.trim().isEmpty() ? null : Integer.valueOf(s.trim()));
			}
			if (c == Double.class) {
				return value instanceof Number ? (Double) ((Number) value).doubleValue() : (s.trim().isEmpty() ? null : Double.valueOf(s.trim()));
			}
			if (c == Float.class) {
				return value instanceof Number ? (Float) ((Number) value).floatValue() : (s.trim().isEmpty() ? null : Float.valueOf(s.trim()));
			}
			if (c == Boolean.class) {
				if (s.trim().isEmpty()) {
					return null;
				}
				if (!"true".equalsIgnoreCase(s.trim()) && !"false".equalsIgnoreCase(s.trim())) {
					throw new McValidationException("Attribute '" + type.getName() + "' takes true or false: " + s);
				}
				return Boolean.valueOf(s.trim());
			}
			if (c == Date.class && value instanceof Number) {
				return new Date(((Number) value).longValue());
			}
			if (c == ByteArray.class && value instanceof byte[]) {
				return new ByteArray((byte[]) value);
			}
			if (c == SingleEnum.class) {
				return SingleEnum.valueOf(s);
			}
			if (c == MultiEnum.class) {
				return MultiEnum.valueOf(s);
			}
		} catch (NumberFormatException e) {
			throw new McValidationException("Attribute '" + type.getName() + "' takes " + type.getClassType() + ": "
					+ value);
		}
		throw new McValidationException("Attribute '" + type.getName() + "' takes " + type.getClassType()
				+ ", not " + value.getClass().getSimpleName());
	}

	/** A copy of a mutable value; immutable values are returned as they are. */
	public static Object cloneValue(Object v) {
		if (v instanceof AttachObject) {
			return ((AttachObject) v).clone();
		}
		if (v instanceof ByteArray) {
			return ((ByteArray) v).clone();
		}
		if (v instanceof Date) {
			return ((Date) v).clone();
		}
		return v;
	}


	/** Adds a plain nullable attribute type to a declaration map. */
	public static void putType(Map<String, AttributeType> m, String name, String classType, Class<?> c, String max)
			throws McValidationException {
		m.put(name, new AttributeType(name, null, classType, c, null, max, true, 1, AttributeType.s_ATYPE_READ_WRITE));
	}

	/** The Java class of the values of a type name. */
	public static Class<?> getJavaTypeOf(String typeName) {
		if (typeName == null) {
			return String.class;
		}
		switch (typeName) {
		case "Integer":
		case "int":
			return Integer.class;
		case "Long":
		case "long":
			return Long.class;
		case "Double":
		case "double":
		case "Float":
			return Double.class;
		case "Boolean":
		case "boolean":
			return Boolean.class;
		case "Date":
			return Date.class;
		case "AttachObject":
			return AttachObject.class;
		case "ByteArray":
			return ByteArray.class;
		case "SingleEnum":
			return SingleEnum.class;
		case "MultiEnum":
			return MultiEnum.class;
		default:
			return String.class;
		}
	}

	// ---------------------------------------------------------------- attribute readers

	public static String getAttrString(ManagedData mo, String attr, String dft) {
		Object v = mo.getAttribute(attr).getValue();
		return v == null ? dft : v.toString();
	}

	public static int getAttrInteger(ManagedData mo, String attr, int dft) {
		try {
			Integer i = mo.getAttribute(attr).toInt();
			return i == null ? dft : i;
		} catch (NumberFormatException e) {
			return dft;
		}
	}

	public static boolean getAttrBoolean(ManagedData mo, String attr, boolean dft) {
		Boolean b = mo.getAttribute(attr).toBoolean();
		return b == null ? dft : b;
	}

	/** True for the value of an attribute the object's model defines. */
	public static boolean isValidAttr(MOFMOAttribute attr) {
		return attr != null && attr.isValid();
	}

	public static String getAttrMax(Attribute attr) {
		return attr == null ? null : attr.getMax();
	}

	/** IDs above 0 belong to saved objects. */
	public static boolean isValidID(long id) {
		return id > 0;
	}

	// ---------------------------------------------------------------- filters

	/** All the given filters (nulls skipped); one filter stays itself, none gives null. */
	public static NameValuePair newAndNv(NameValuePair... nvs) {
		List<NameValuePair> l = nonNull(nvs);
		return l.isEmpty() ? null : l.size() == 1 ? l.get(0) : new AndOPNameValue(l);
	}

	/** Any of the given filters (nulls skipped); one filter stays itself, none gives null. */
	public static NameValuePair newOrNv(NameValuePair... nvs) {
		List<NameValuePair> l = nonNull(nvs);
		return l.isEmpty() ? null : l.size() == 1 ? l.get(0) : new OrOPNameValue(l);
	}

	private static List<NameValuePair> nonNull(NameValuePair[] nvs) {
		List<NameValuePair> l = new ArrayList<NameValuePair>();
		if (nvs != null) {
			for (NameValuePair nv : nvs) {
				if (nv != null) {
					l.add(nv);
				}
			}
		}
		return l;
	}

	// ---------------------------------------------------------------- distinguishing IDs

	/**
	 * The parts of a distinguishing ID {@code class#value#value...}: part 0 the class name, then
	 * the values of the class's distinguishing attributes. A part that is itself a distinguishing
	 * ID (a parent's) is kept in braces in the text and returned without them.
	 */
	public static ArrayList<String> queryDistingualish(String distID) {
		ArrayList<String> l = new ArrayList<String>();
		if (distID == null) {
			return l;
		}
		StringBuilder cur = new StringBuilder();
		int depth = 0;
		boolean nested = false;
		for (int i = 0; i < distID.length(); i++) {
			char c = distID.charAt(i);
			if (c == '\\' && i + 1 < distID.length()) {
				cur.append(c).append(distID.charAt(++i));
				continue;
			}
			if (c == '{') {
				if (depth++ == 0) {
					nested = true;
					continue;
				}
			} else if (c == '}') {
				if (--depth == 0) {
					continue;
				}
			} else if (c == '#' && depth == 0) {
				l.add(nested ? cur.toString() : unescape(cur.toString()));
				cur.setLength(0);
				nested = false;
				continue;
			}
			cur.append(c);
		}
		l.add(nested ? cur.toString() : unescape(cur.toString()));
		return l;
	}

	/** Builds a distinguishing ID from the class name and the parts (see queryDistingualish). */
	public static String makeDistingualish(String className, List<String> parts, List<Boolean> nested) {
		StringBuilder b = new StringBuilder(escape(className));
		for (int i = 0; i < parts.size(); i++) {
			String p = parts.get(i);
			b.append('#');
			if (nested != null && nested.get(i)) {
				b.append('{').append(p == null ? "" : p).append('}');
			} else {
				b.append(escape(p == null ? "" : p));
			}
		}
		return b.toString();
	}

	private static String escape(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray()) {
			if (c == '#' || c == '{' || c == '}' || c == '\\') {
				b.append('\\');
			}
			b.append(c);
		}
		return b.toString();
	}

	private static String unescape(String s) {
		if (s.indexOf('\\') < 0) {
			return s;
		}
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				c = s.charAt(++i);
			}
			b.append(c);
		}
		return b.toString();
	}

	// ---------------------------------------------------------------- meta objects

	/** A new (unsaved) model with this class name in the package with this DN. */
	public static Model createModel(String className, String packageDN) throws McValidationException {
		Model m = new Model();
		m.setName(getTableNameForClassName(className));
		// a plain name leaves the class name to the creation (package and name, after an editor renamed it)
		if (!className.equals(m.getName())) {
			m.setFullName(className);
		}
		m.setPackage(DNParser.getRDN(packageDN));
		return m;
	}

	/** A new (unsaved) relation of the type with RDN typeRdn from one model to another. */
	public static Relationship createRelationship(String typeRdn, String srcModelRdn, String dstModelRdn, String pdn)
			throws McValidationException {
		Relationship r = new Relationship();
		r.setRelationTypeID(DNParser.getID(typeRdn));
		r.setSourceModel(srcModelRdn);
		r.setTargetModel(dstModelRdn);
		r.setPDN(pdn == null || RootMD.ROOT_RDN.equals(pdn) ? "" : pdn);
		return r;
	}

	public static Relationship createRelationship(String typeRdn, Model src, Model dst, String pdn)
			throws McValidationException {
		return createRelationship(typeRdn, src.getRDN(), dst.getRDN(), pdn);
	}

	/** A new (unsaved) relation between two objects. */
	public static MDRelationShip createMORelationShip(String srcRdn, String dstRdn, long typeID)
			throws McValidationException {
		MDRelationShip r = new MDRelationShip();
		r.setSourceMO(srcRdn);
		r.setTargetMO(dstRdn);
		r.setRelationTypeID(typeID);
		return r;
	}

	/** A new (unsaved) attribute definition. */
	public static Attribute createAttribute(String name, String type, String min, String max, boolean canBeEmpty)
			throws McValidationException {
		Attribute a = new Attribute();
		a.setName(name);
		a.setType(type);
		a.setMin(min);
		a.setMax(max);
		a.setCanBeEmpty(canBeEmpty);
		return a;
	}

	/** A new (unsaved) enum attribute definition; type is SingleEnum or MultiEnum. */
	public static Attribute createEnumAttribute(String name, String type, String enumRdn) throws McValidationException {
		Attribute a = createAttribute(name, type, null, null, true);
		a.setEnum(enumRdn);
		return a;
	}

	public static EnumItem createEnumItem(Integer value, String name, String lable) {
		return new EnumItem(value == null ? 0 : value, name, lable);
	}

	/** The attribute definition that declares the same as an attribute type. */
	public static Attribute tranAttributeType2Attribute(AttributeType t) throws McValidationException {
		Attribute a = createAttribute(t.getName(), t.getClassType(), t.getMin(), t.getMax(), t.isNullable());
		a.setDefaultValue(t.getDefaultValue());
		a.setLable(t.getLable());
		a.setAccessType(t.getAccessType());
		if (t.isCustomerExtension()) {
			a.setCustomerExtension(true);
			a.setCustomerExtension(t.getCustomerExtension());
		}
		if (t.getEnumRDN() != null) {
			a.setEnum(t.getEnumRDN());
		}
		return a;
	}

	/** The enum of an enum attribute of an object, or null. */
	public static MDEnum getEumn(MDMgrConn conn, String moRdn, String attrName) throws McException {
		ManagedData mo = conn.getMO(moRdn);
		AttributeType t = mo.getAttributeType(attrName);
		if (t == null || t.getEnumRDN() == null) {
			return null;
		}
		ManagedData e = conn.getMO(t.getEnumRDN());
		return e instanceof MDEnum ? (MDEnum) e : null;
	}
}
