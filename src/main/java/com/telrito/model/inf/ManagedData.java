package com.telrito.model.inf;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.telrito.common.util.DNParser;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.mgr.MDUtil;

/**
 * A model object: the class name of its model, a long ID (0 or less: not saved), its parent DN
 * (PDN, the RDNs of its ancestors joined by ';'), and attribute values typed by
 * {@link #getAttributeNameTypes()}. The RDN is built from the table of its model and the ID.
 */
public class ManagedData extends AbsManagedData implements Comparable<ManagedData> {
	private static final long serialVersionUID = 1L;

	/** Attributes every object has; they are columns of every model table. */
	public static final String s_ID = "ID";
	public static final String s_RDN = "RDN";
	public static final String s_PDN = "PDN";

	private static final HashMap<String, AttributeType> EMPTY_TYPES = new HashMap<String, AttributeType>();

	protected String _className;
	/** -1 until the object is stored (callers test getID() < 0 for a new object). */
	protected long _id = -1;
	protected String _pdn = null;
	protected String _model = null;
	protected String _dbAccessTable = null;
	protected LinkedHashMap<String, MOFMOAttribute> _values = new LinkedHashMap<String, MOFMOAttribute>();
	protected HashMap<String, Object> _userProps = null;
	/** Types of a model defined at run time (no Java class of its own); null for system models. */
	protected HashMap<String, AttributeType> _modelTypes = null;
	protected long _smDomainID = 0;

	public ManagedData(String className) throws McValidationException {
		if (className == null || className.trim().isEmpty()) {
			throw new McValidationException("Class name of a model object is empty");
		}
		_className = className;
	}

	public String getClassName() {
		return _className;
	}

	public void setClassName(String className) {
		_className = className;
	}

	public long getID() {
		return _id;
	}

	public void setID(long id) {
		_id = id;
	}

	/** True for a saved object (ID above 0). */
	public boolean isIDValid() {
		return _id > 0;
	}

	/** Table of the model, used in the RDN; defaults to the table derived from the class name. */
	public String getDBAccessTable() {
		if (_dbAccessTable == null) {
			return MDUtil.getTableNameForClassName(_className);
		}
		return _dbAccessTable;
	}

	public void setDBAccessTable(String table) {
		_dbAccessTable = table;
	}

	public String getRDN() {
		return DNParser.makeRDN(getDBAccessTable(), getID());
	}

	public String getPDN() {
		return _pdn;
	}

	public void setPDN(String pdn) {
		_pdn = pdn;
	}

	/** The DN: PDN;RDN, or the RDN alone for a top object. */
	public String getDN() {
		return DNParser.makeDN(getPDN(), getRDN());
	}

	public void setModel(String modelRDN) {
		_model = modelRDN;
	}

	public String getModelRDN() {
		return _model != null ? _model : DNParser.getModelRDNByTable(getDBAccessTable());
	}

	/** The name attribute when the model has one, else the RDN. */
	public String getName() {
		if (getAttributeType("name") != null) {
			return getAttribute("name").toString();
		}
		return getRDN();
	}

	/**
	 * The attributes of this object's model. System models override this; objects of models
	 * defined at run time carry the types given by {@link #setModelAttributeTypes(HashMap)}.
	 */
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		return _modelTypes != null ? _modelTypes : EMPTY_TYPES;
	}

	/** Types of a model defined at run time; they replace the declared ones. */
	public void setModelAttributeTypes(HashMap<String, AttributeType> types) {
		_modelTypes = types;
	}

	/**
	 * Every attribute type of the object: the declared ones and, for an object of a model defined
	 * at run time, the model's.
	 */
	public HashMap<String, AttributeType> getAllAttributeTypes() {
		HashMap<String, AttributeType> m = getAttributeNameTypes();
		if (_modelTypes == null || m == _modelTypes) {
			return m;
		}
		HashMap<String, AttributeType> all = new HashMap<String, AttributeType>(m);
		all.putAll(_modelTypes);
		return all;
	}

	public AttributeType getAttributeType(String name) {
		AttributeType t = _modelTypes == null ? null : _modelTypes.get(name);
		return t != null ? t : getAttributeNameTypes().get(name);
	}

	public boolean hasAttribute(String name) {
		return isSystemCoreAttribute(name) || getAttributeType(name) != null;
	}

	public static boolean isSystemCoreAttribute(String name) {
		return s_ID.equals(name) || s_RDN.equals(name) || s_PDN.equals(name);
	}

	/** The value of an attribute; unset attributes read as their default value. */
	public MOFMOAttribute getAttribute(String name) {
		if (s_ID.equals(name)) {
			return new MOFMOAttribute(name, getID(), true, true);
		}
		if (s_RDN.equals(name)) {
			return new MOFMOAttribute(name, getRDN(), true, true);
		}
		if (s_PDN.equals(name)) {
			return new MOFMOAttribute(name, getPDN(), true, true);
		}
		AttributeType type = getAttributeType(name);
		MOFMOAttribute stored = _values.get(name);
		if (stored != null) {
			return stored;
		}
		if (type == null) {
			return new MOFMOAttribute(name, null, false, false);
		}
		return new MOFMOAttribute(name, defaultValueOf(type), true, false);
	}

	/** Raw stored value, or the default of the attribute. */
	public Object getAttributeValue(String name) {
		return getAttribute(name).getValue();
	}

	/**
	 * Sets an attribute after checking the value against its type (an empty text is checked
	 * when the object is saved).
	 *
	 * @throws McValidationException unknown attribute, or a value the type refuses
	 */
	public void setAttribute(String name, Object value) throws McValidationException {
		// another object's attribute (a PSM's checkout copy takes them) gives its value; one it lacks
		// leaves this attribute as it is, and one this class does not define is not copied
		if (value instanceof MOFMOAttribute) {
			if (!((MOFMOAttribute) value).isValid() || !hasAttribute(name)) {
				return;
			}
			value = ((MOFMOAttribute) value).getValue();
		}
		if (s_ID.equals(name)) {
			setID(value == null ? 0 : Long.parseLong(value.toString()));
			return;
		}
		if (s_PDN.equals(name)) {
			setPDN(value == null ? null : value.toString());
			return;
		}
		AttributeType type = getAttributeType(name);
		if (type == null && isDroppedAttribute(name)) {
			// an attribute the class drops from its base (EFlowNodeMo's "Period", set by the base's
			// setter): kept unchecked as setAttributeDirect does, not saved in the table
			setAttributeDirect(name, value);
			return;
		}
		if (type == null) {
			throw new McValidationException("Attribute '" + name + "' is not defined in " + getClassName());
		}
		// an empty text is set as it is (the callers set "" on purpose); its rules hold when the object is saved
		Object v = "".equals(value) && type.getValueType() == String.class ? value : MDUtil.validateValue(type, value);
		_values.put(name, new MOFMOAttribute(name, v, true, false));
	}

	private static final Map<Class<?>, Set<String>> baseAttributeNames = new ConcurrentHashMap<Class<?>, Set<String>>();

	/** True when a base class of this object's class declares the attribute that this class drops. */
	private boolean isDroppedAttribute(String name) {
		Set<String> names = baseAttributeNames.get(getClass());
		if (names == null) {
			names = new HashSet<String>();
			for (Class<?> c = getClass().getSuperclass(); ManagedData.class.isAssignableFrom(c); c = c.getSuperclass()) {
				try {
					names.addAll(((ManagedData) c.getConstructor().newInstance()).getAllAttributeTypes().keySet());
					break;
				} catch (ReflectiveOperationException | RuntimeException e) {
					// abstract or no public constructor: the next base
				}
			}
			baseAttributeNames.put(getClass(), names);
		}
		return names.contains(name);
	}

	/** Sets a value without checking it (values read back from the database). */
	public void setAttributeDirect(String name, Object value) {
		_values.put(name, new MOFMOAttribute(name, value, getAttributeType(name) != null, false));
	}

	/** The values set on this object, by attribute name (changes write through). */
	public Map<String, MOFMOAttribute> getAttributeMap() {
		return _values;
	}

	static Object defaultValueOf(AttributeType type) {
		// a text extension without a default (e.g. the Java code of a component) reads "" until it
		// is set: its callers take it as text (PIMBase.getJavaUnits)
		if (type.getDefaultValue() == null && type.getCustomerExtension() != null && type.getValueType() == String.class) {
			return "";
		}
		try {
			return MDUtil.convertValue(type, type.getDefaultValue());
		} catch (McValidationException e) {
			return null;
		}
	}

	/** The values of the attributes by name (the set ones and the defaults of the others). */
	public Map<String, Object> getProperties() {
		LinkedHashMap<String, Object> m = new LinkedHashMap<String, Object>();
		for (String n : getAllAttributeTypes().keySet()) {
			m.put(n, getAttribute(n).getValue());
		}
		return m;
	}

	/** Sets an attribute from its text. */
	public void setProperty(String name, String text) throws McValidationException {
		setAttribute(name, text);
	}

	/** The class name (as used by the clients' model look-ups). */
	public String getCLASS() {
		return getClassName();
	}

	/** Domain of the object; 0: none. */
	public long getSMDomainID() {
		return _smDomainID;
	}

	public void setSMDomainID(long id) {
		_smDomainID = id;
	}

	/** Checks every attribute value against its type. */
	public void validation() throws McValidationException {
		for (Map.Entry<String, AttributeType> e : getAllAttributeTypes().entrySet()) {
			MDUtil.validateValue(e.getValue(), getAttribute(e.getKey()).getValue());
		}
	}

	/** A fresh copy of the attribute types declared up to this class, for a subclass to extend. */
	public HashMap<String, AttributeType> getLoaclAttributeNameTypes() {
		return new HashMap<String, AttributeType>();
	}

	/** The label of an attribute: the label of its type, else its name. */
	public String getAttributeLable(String attrName) {
		AttributeType t = getAttributeType(attrName);
		return t == null ? attrName : t.getLable();
	}

	/**
	 * True when the other object has the same values for every attribute outside excluded (null:
	 * compare all).
	 */
	public boolean equals(ManagedData other, java.util.Collection<String> excluded) {
		if (other == null) {
			return false;
		}
		HashSet<String> names = new HashSet<String>(getAllAttributeTypes().keySet());
		names.addAll(other.getAllAttributeTypes().keySet());
		for (String n : names) {
			if (excluded != null && excluded.contains(n)) {
				continue;
			}
			Object a = getAttribute(n).getValue();
			Object b = other.getAttribute(n).getValue();
			if (a == null ? b != null : !a.equals(b)) {
				return false;
			}
		}
		return true;
	}

	/** Checks every attribute value against its type, then {@link #verifyData(boolean)}. */
	public void validation(boolean blCreate) throws McValidationException {
		for (Map.Entry<String, AttributeType> e : getAllAttributeTypes().entrySet()) {
			MDUtil.validateValue(e.getValue(), getAttribute(e.getKey()).getValue());
		}
		try {
			verifyData(blCreate);
		} catch (McValidationException e) {
			throw e;
		} catch (Exception e) {
			throw new McValidationException(e.getMessage(), e);
		}
	}

	/** Name of the attribute holding the RDN of the template an instance copies; none by default. */
	public String getTemplateIdAttrName() {
		return null;
	}

	/** Attributes an instance does not take from its template. */
	public HashSet<String> excludesTemplateAttrNames() {
		return new HashSet<String>();
	}

	/** True unless the object is an instance of a template (its template ID is set). */
	public boolean isTemplateRoot() {
		String a = getTemplateIdAttrName();
		if (a == null) {
			return true;
		}
		Object v = getAttribute(a).getValue();
		return v == null || v.toString().trim().isEmpty();
	}

	/** Clears the data of an instance: every value but the excluded ones and the name returns to its default. */
	public void unInitData() {
		HashSet<String> keep = excludesTemplateAttrNames();
		_values.keySet().removeIf(k -> !keep.contains(k) && !"name".equals(k));
	}

	/** Text telling the object apart for a user: its name, else its RDN. */
	public String getLastDistingualishText() {
		String n = getName();
		return n == null || n.isEmpty() ? getRDN() : n;
	}

	/** Extra values for the program, not saved in the database. */
	public Object getUserProperty(String key) {
		return _userProps == null ? null : _userProps.get(key);
	}

	public void setUserProperty(String key, Object value) {
		if (_userProps == null) {
			_userProps = new HashMap<String, Object>();
		}
		_userProps.put(key, value);
	}

	public Object removeUserProperty(String key) {
		return _userProps == null ? null : _userProps.remove(key);
	}

	public HashMap<String, Object> getUserProperties() {
		if (_userProps == null) {
			_userProps = new HashMap<String, Object>();
		}
		return _userProps;
	}

	/** Unique indexes: each a list of attribute names (PDN included) whose values are unique. */
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		return new ArrayList<ArrayList<String>>();
	}

	/** Plain lookup indexes. */
	public List<List<String>> getIndexList() {
		return new ArrayList<List<String>>();
	}

	/** Attributes that tell objects of a model apart (see MDUtil.queryDistingualish). */
	public List<String> getDistingualishQueryList() {
		ArrayList<String> l = new ArrayList<String>();
		l.add(s_PDN);
		return l;
	}

	/** Checks the object before it is created (blCreate) or updated. */
	public void verifyData(boolean blCreate) throws Exception {
	}

	@Override
	@SuppressWarnings("unchecked")
	public Object clone() {
		try {
			ManagedData o = (ManagedData) super.clone();
			o._values = new LinkedHashMap<String, MOFMOAttribute>();
			for (Map.Entry<String, MOFMOAttribute> e : _values.entrySet()) {
				MOFMOAttribute a = e.getValue();
				o._values.put(e.getKey(), a == null ? null : a.copy(MDUtil.cloneValue(a.getValue())));
			}
			if (_userProps != null) {
				o._userProps = (HashMap<String, Object>) _userProps.clone();
			}
			return o;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof ManagedData) || getID() <= 0) {
			return false;
		}
		ManagedData o = (ManagedData) obj;
		// the same stored object with the same values (callers skip a save when nothing changed)
		return getID() == o.getID() && String.valueOf(getDBAccessTable()).equals(String.valueOf(o.getDBAccessTable()))
				&& String.valueOf(getPDN()).equals(String.valueOf(o.getPDN())) && equals(o, null);
	}

	@Override
	public int hashCode() {
		return getID() <= 0 ? System.identityHashCode(this) : Long.hashCode(getID());
	}

	/**
	 * Sorted sets and maps of model objects (e.g. one sample object per model) order them by
	 * table, then by ID.
	 */
	@Override
	public int compareTo(ManagedData o) {
		int c = String.valueOf(getDBAccessTable()).compareTo(String.valueOf(o.getDBAccessTable()));
		return c != 0 ? c : Long.compare(getID(), o.getID());
	}

	@Override
	public String toString() {
		String n = getName();
		return n == null ? getRDN() : n;
	}
}
