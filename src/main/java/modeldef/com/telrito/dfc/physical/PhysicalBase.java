package modeldef.com.telrito.dfc.physical;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.mgr.MDUtil;

import java.util.HashMap;

import modeldef.com.telrito.dfc.NamedMO;

/**
 * MO for store all physical resources other than agents, e.g. machiness, datasources, tables, indextables etc. 
 *
 */
public class PhysicalBase extends NamedMO{

	private static final long serialVersionUID = -5499871665469955038L;

	public PhysicalBase() throws McValidationException
	{
		this(MDUtil.getClassNameForSysteMO(PhysicalBase.class));
	}
	 
	public PhysicalBase(String ClassName) throws McValidationException {
		super(ClassName);
	}

	/**
	 * Separate static cache from NamedMO's; subclasses each clone this map in turn.
	 */
	private static HashMap<String,AttributeType> nameTypesMap = null;

	// Shared per class, built once under lock_.
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if(null==nameTypesMap){
				// A copy, so anything put into this class's map never changes NamedMO's.
				nameTypesMap =(HashMap<String, AttributeType>)super.getAttributeNameTypes().clone();
			}
		}
		return nameTypesMap;
	}
	
}
