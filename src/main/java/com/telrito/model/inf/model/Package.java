/*
 * A package of models stored as a system managed-data object whose only added attribute is its
 * name, declared as a String of up to 1000 characters.
 */
package com.telrito.model.inf.model;

import java.util.HashMap;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.mgr.MDUtil;

/**
 * A package of models; its name is the package part of the models' class names.
 */
public class Package extends SysMDBase {
	private static final long serialVersionUID = 1L;

	public static final String s_Name = "name";

	public Package() throws McValidationException {
		super(MDUtil.getClassNameForSysteMO(Package.class));
	}

	/**
	 * Filled on the first call of getAttributeNameTypes under lock_, then shared by all instances.
	 */
	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	@SuppressWarnings("unchecked")
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// Clones the base map so the name key is added only to this class's map.
				HashMap<String, AttributeType> m = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					MDUtil.putType(m, s_Name, "String", String.class, "1000");
				} catch (McValidationException e) {
					// The map stays null after a failure, so the next call builds it again.
					throw new IllegalStateException(e);
				}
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
}
