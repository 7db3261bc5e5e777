package modeldef.com.telrito.dfc;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.mgr.MDUtil;

import java.util.HashMap;

/**
 * System model object with a name.
 */
public class NamedMO extends SysMDBase {
	private static final long serialVersionUID = 1L;

	public static final String s_Name = "name";

	public NamedMO() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(NamedMO.class));
	}

	public NamedMO(String ClassName) throws McValidationException {
		super(ClassName);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		return namedTypes();
	}

	/** A copy of the types declared by NamedMO (the name), for a subclass to extend. */
	@Override
	public HashMap<String, AttributeType> getLoaclAttributeNameTypes() {
		return new HashMap<String, AttributeType>(namedTypes());
	}

	private static HashMap<String, AttributeType> namedTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				HashMap<String, AttributeType> m = new HashMap<String, AttributeType>();
				try {
					m.put(s_Name, new AttributeType(s_Name, null, "String", String.class, "0", "500", true, 1,
							AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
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

	/** The name of any model object. */
	public static String getName(com.telrito.model.inf.ManagedData mo) {
		return mo == null ? null : mo.getName();
	}

	/** A name telling the object apart where the plain name may not; the name by default. */
	public String getSpecialName() {
		return getName();
	}

	/** True for the agent standing for the server's own process; false by default. */
	public boolean isServerProcess() {
		return false;
	}

	public void setName(String aName) throws McValidationException {
		setAttribute(s_Name, aName);
	}

	/**
	 * Takes the values of another object of the model; with mode 0 also its parent (PDN).
	 */
	public void update(NamedMO other, int mode) {
		getAttributeMap().putAll(other.getAttributeMap());
		if (mode == 0) {
			setPDN(other.getPDN());
		}
	}
}
