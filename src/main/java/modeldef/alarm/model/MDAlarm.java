/*
 * An alarm model object on SysMDBase with code, source, comment and time attributes. The
 * constructor sets the time to the current epoch milliseconds. getAttributeNameTypes builds its
 * type map once, under lock_, from a clone of the parent's map plus these four entries, and then
 * returns that one shared map.
 */
package modeldef.alarm.model;

import java.util.HashMap;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.mgr.MDUtil;

/**
 * An alarm raised by the server: its code, source, comment and time.
 */
public class MDAlarm extends SysMDBase {
	private static final long serialVersionUID = 1L;

	/**
	 * Derived from this class by MDUtil, and used as the class name by the no-argument
	 * constructor.
	 */
	public static final String CLASS_NAME = MDUtil.getClassNameForSysteMO(MDAlarm.class);
	public static final String s_Code = "code";
	public static final String s_Source = "source";
	public static final String s_Comment = "comment";
	public static final String s_Time = "time";

	public MDAlarm() throws McValidationException {
		this(CLASS_NAME);
	}

	public MDAlarm(String className) throws McValidationException {
		super(className);
		setAttribute(s_Time, System.currentTimeMillis());
	}

	/**
	 * A static cache shared by all instances, filled on the first getAttributeNameTypes call.
	 */
	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	@SuppressWarnings("unchecked")
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// Adds to a shallow clone, so the parent's map is left unchanged.
				HashMap<String, AttributeType> m = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					MDUtil.putType(m, s_Code, "String", String.class, "256");
					MDUtil.putType(m, s_Source, "String", String.class, "1000");
					MDUtil.putType(m, s_Comment, "String", String.class, null);
					MDUtil.putType(m, s_Time, "Long", Long.class, null);
				} catch (McValidationException e) {
					// Rethrown unchecked because this override declares no checked exception.
					throw new IllegalStateException(e);
				}
				nameTypesMap = m;
			}
			return nameTypesMap;
		}
	}

	public String getCode() {
		return getAttribute(s_Code).toString();
	}

	public void setCode(String code) throws McValidationException {
		setAttribute(s_Code, code);
	}

	public String getSource() {
		return getAttribute(s_Source).toString();
	}

	public void setSource(String source) throws McValidationException {
		setAttribute(s_Source, source);
	}

	public String getComment() {
		return getAttribute(s_Comment).toString();
	}

	public void setComment(String comment) throws McValidationException {
		setAttribute(s_Comment, comment);
	}

	public long getTime() {
		Long l = getAttribute(s_Time).toLong();
		// A time that reads as null is returned as 0.
		return l == null ? 0 : l;
	}
}
