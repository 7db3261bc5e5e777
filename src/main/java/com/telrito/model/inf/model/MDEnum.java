/*
 * Holds an enum definition as named values of a system managed-data object, with its items kept as
 * a single text value. getItemSet parses that text with EnumItemSet.fromText and setItemSet writes
 * it back with toText, so changes to a returned set are stored only by passing the set back to
 * setItemSet. Enums are told apart by their name alone, and getNameFromDistingualishID reads that
 * name from a distinguishing ID.
 */
package com.telrito.model.inf.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.usertype.EnumItemSet;
import com.telrito.model.mgr.MDUtil;

/**
 * An enum definition: name, label, single or multiple choice and its items.
 */
public class MDEnum extends SysMDBase {
	private static final long serialVersionUID = 1L;

	public static final String s_Name = "name";
	public static final String s_Lable = "lable";
	public static final String s_Description = "description";
	public static final String s_MultiValues = "multiValues";
	public static final String s_SystemCore = "systemCore";
	public static final String s_Items = "items";

	public MDEnum() throws McValidationException {
		super(MDUtil.getClassNameForSysteMO(MDEnum.class));
	}

	/**
	 * Built once by getAttributeNameTypes under lock_, and shared by all instances.
	 */
	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	@SuppressWarnings("unchecked")
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// Cloned so that the base class's map is left unchanged; only the map itself is
				// copied, not its AttributeType values.
				HashMap<String, AttributeType> m = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					MDUtil.putType(m, s_Name, "String", String.class, "256");
					MDUtil.putType(m, s_Lable, "String", String.class, "1000");
					MDUtil.putType(m, s_Description, "String", String.class, null);
					MDUtil.putType(m, s_MultiValues, "Boolean", Boolean.class, null);
					MDUtil.putType(m, s_SystemCore, "Boolean", Boolean.class, null);
					// The items are declared as String with no length limit, since the whole set
					// is stored as one text.
					MDUtil.putType(m, s_Items, "String", String.class, null);
				} catch (McValidationException e) {
					throw new IllegalStateException(e);
				}
				// Assigned only after all declarations succeed; after a failure it stays null and
				// the next call retries.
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

	public String getLable() {
		return getAttribute(s_Lable).toString();
	}

	public void setLable(String lable) throws McValidationException {
		setAttribute(s_Lable, lable);
	}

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

	public boolean isMultiValues() {
		return Boolean.TRUE.equals(getAttribute(s_MultiValues).toBoolean());
	}

	public void setMultiValues(boolean b) throws McValidationException {
		setAttribute(s_MultiValues, b);
	}

	public boolean isSystemCore() {
		return Boolean.TRUE.equals(getAttribute(s_SystemCore).toBoolean());
	}

	public void setSystemCore(boolean b) throws McValidationException {
		setAttribute(s_SystemCore, b);
	}

	public EnumItemSet getItemSet() {
		return EnumItemSet.fromText(getAttribute(s_Items).toString());
	}

	public void setItemSet(EnumItemSet set) throws McValidationException {
		// A null set stores null.
		setAttribute(s_Items, set == null ? null : set.toText());
	}

	public boolean hasItems() {
		// Parses the whole stored text on each call.
		return !getItemSet().isEmpty();
	}

	public static List<String> getDistinctAttrList() {
		// Builds a new list on each call, so a caller may change it without affecting other
		// callers.
		List<String> l = new ArrayList<String>();
		l.add(s_Name);
		return l;
	}

	@Override
	public List<String> getDistingualishQueryList() {
		return getDistinctAttrList();
	}

	/** The name in a distinguishing ID (class#name). */
	public static String getNameFromDistingualishID(String distID) {
		// Element 1 of the parts that MDUtil.queryDistingualish returns.
		return MDUtil.queryDistingualish(distID).get(1);
	}

	@Override
	public String toString() {
		return getNameText();
	}
}
