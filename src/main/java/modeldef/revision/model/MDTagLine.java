/*
 * Defines the model object for a line of tags, with the same two extra attributes as MDTag: a Long
 * act time and a String actor limited to "256". Its type map is cached separately from MDTag's, in
 * its own static field, and is built on first use under the shared lock_. It starts from a clone
 * of the parent's map, so the parent's cached map is left untouched.
 */
package modeldef.revision.model;

import java.util.HashMap;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.mgr.MDUtil;

import modeldef.com.telrito.dfc.NamedMO;

/**
 * A line of version tags: its name, when it was made and by whom.
 */
public class MDTagLine extends NamedMO {
	private static final long serialVersionUID = 1L;

	public static final String s_ActTime = "actTime";
	public static final String s_Actor = "actor";

	public MDTagLine() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(MDTagLine.class));
	}

	public MDTagLine(String className) throws McValidationException {
		super(className);
	}

	/**
	 * Null until built; nameTypesMap is assigned only after both puts succeed, so a failure leaves
	 * it null for a retry.
	 */
	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	@SuppressWarnings("unchecked")
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// This clone is required because super.getAttributeNameTypes() hands back
				// NamedMO's own cached map.
				HashMap<String, AttributeType> m = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					MDUtil.putType(m, s_ActTime, "Long", Long.class, null);
					MDUtil.putType(m, s_Actor, "String", String.class, "256");
				} catch (McValidationException e) {
					throw new IllegalStateException(e);
				}
				nameTypesMap = m;
			}
			return nameTypesMap;
		}
	}

	public long getActTime() {
		Long l = getAttribute(s_ActTime).toLong();
		// 0 stands for "never set", since toLong gives null for an empty attribute.
		return l == null ? 0 : l;
	}

	public void setActTime(long t) throws McValidationException {
		setAttribute(s_ActTime, t);
	}

	public String getActor() {
		return getAttribute(s_Actor).toString();
	}

	public void setActor(String actor) throws McValidationException {
		setAttribute(s_Actor, actor);
	}
}
