/*
 * Models a stored record of a value that must be unique, with the kind of value and the RDN of the
 * object holding it. The attribute types are built on the first call to getAttributeNameTypes,
 * under the shared lock_. They start from a copy of the inherited map with three attributes added,
 * and every later call returns that same cached map.
 */
package com.telrito.model.inf;

import java.util.HashMap;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.mgr.MDUtil;

/**
 * A value that must be unique over the whole model database: the kind of value (queryType), the
 * value and the RDN of the object holding it.
 */
public class GlobalUniqueryIndex extends SysMDBase {
	private static final long serialVersionUID = 1L;

	public static final String s_QueryType = "queryType";
	public static final String s_Value = "value";
	public static final String s_SourceRDN = "sourceRDN";

	public GlobalUniqueryIndex() throws McValidationException {
		super(MDUtil.getClassNameForSysteMO(GlobalUniqueryIndex.class));
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	@SuppressWarnings("unchecked")
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// The base class hands back its shared static empty map, or a run-time model's
				// map, so the puts go into a copy to leave that map unchanged.
				HashMap<String, AttributeType> m = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					MDUtil.putType(m, s_QueryType, "String", String.class, "256");
					MDUtil.putType(m, s_Value, "String", String.class, "2000");
					MDUtil.putType(m, s_SourceRDN, "ManagedData", String.class, "500");
				} catch (McValidationException e) {
					// The method declares no checked exception, so a failure is rethrown
					// unchecked; nameTypesMap stays null and the next call builds the map again.
					throw new IllegalStateException(e);
				}
				nameTypesMap = m;
			}
			return nameTypesMap;
		}
	}

	public String getSourceRDN() {
		// Reads null when neither a stored nor a default value is present.
		return getAttribute(s_SourceRDN).toString();
	}

	public void setSourceRDN(String rdn) throws McValidationException {
		setAttribute(s_SourceRDN, rdn);
	}
}
