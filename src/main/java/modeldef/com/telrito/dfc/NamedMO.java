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
	@SuppressWarnings("unchecked")
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				HashMap<String, AttributeType> m = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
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

	public void setName(String aName) throws McValidationException {
		setAttribute(s_Name, aName);
	}
}
