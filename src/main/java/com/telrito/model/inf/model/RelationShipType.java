/*
 * Holds a relation kind as a system managed-data object with a name. The four private-constructor
 * factories build a new object with a fixed ID and name on every call, and getByID maps an ID to
 * one of them. getRDNOf builds the RDN of a kind from the system class's table name and its ID,
 * without reading the database.
 */
package com.telrito.model.inf.model;

import java.util.HashMap;

import com.telrito.common.util.DNParser;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.mgr.MDUtil;

/**
 * Kind of a relation: the four fixed kinds have fixed IDs (composition 1, dependency 2, weak
 * dependency 3, inheritance 4).
 */
public class RelationShipType extends SysMDBase {
	private static final long serialVersionUID = 1L;

	public static final long ID_COMPOSITION = 1;
	public static final long ID_DEPENDENCY = 2;
	public static final long ID_WEAK_DEPENDENCY = 3;
	public static final long ID_INHERITANCE = 4;
	public static final String s_Name = "name";

	public RelationShipType() throws McValidationException {
		super(MDUtil.getClassNameForSysteMO(RelationShipType.class));
	}

	/**
	 * Sets the ID before the name, so the object carries the fixed ID when it is returned.
	 */
	private RelationShipType(long id, String name) throws McValidationException {
		this();
		setID(id);
		setAttribute(s_Name, name);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	@SuppressWarnings("unchecked")
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				HashMap<String, AttributeType> m = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					// Following the argument order used by Attribute.toAttributeType, the name has
					// no default, a min of "0", a max of "100", and may be empty.
					m.put(s_Name, new AttributeType(s_Name, null, "String", String.class, "0", "100", true, 1,
							AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
					// The map stays null after a failure, so the next call tries again.
					throw new IllegalStateException(e);
				}
				nameTypesMap = m;
			}
			return nameTypesMap;
		}
	}

	public static RelationShipType getComposition() throws McValidationException {
		// Each call returns a new object, so two calls give equal IDs but not the same instance.
		return new RelationShipType(ID_COMPOSITION, "composition");
	}

	public static RelationShipType getDependency() throws McValidationException {
		return new RelationShipType(ID_DEPENDENCY, "dependency");
	}

	public static RelationShipType getWeakDependency() throws McValidationException {
		return new RelationShipType(ID_WEAK_DEPENDENCY, "weakDependency");
	}

	public static RelationShipType getInheritance() throws McValidationException {
		return new RelationShipType(ID_INHERITANCE, "inheritance");
	}

	public static String getRDNOf(long id) {
		// For example, getRDNOf(4) gives the same RDN as getInheritanceRDN.
		return DNParser.makeRDN(MDUtil.getTableNameForClassName(MDUtil.getClassNameForSysteMO(RelationShipType.class)), id);
	}

	public static String getInheritanceRDN() {
		return getRDNOf(ID_INHERITANCE);
	}

	public static String getCompositionRDN() {
		return getRDNOf(ID_COMPOSITION);
	}

	/** The fixed type with this ID, or null. */
	public static RelationShipType getByID(long id) throws McValidationException {
		if (id == ID_COMPOSITION) {
			return getComposition();
		}
		if (id == ID_DEPENDENCY) {
			return getDependency();
		}
		if (id == ID_WEAK_DEPENDENCY) {
			return getWeakDependency();
		}
		if (id == ID_INHERITANCE) {
			return getInheritance();
		}
		// Any ID other than 1 to 4, including 0, gives null.
		return null;
	}

	@Override
	public String getName() {
		return getAttribute(s_Name).toString();
	}
}
