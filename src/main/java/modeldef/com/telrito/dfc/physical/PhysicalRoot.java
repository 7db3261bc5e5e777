/*
 * Describes a top node of the physical model, built on SysMDBase rather than PhysicalBase. Its
 * per-class metadata is an attribute-type map copied from the parent class, one composition parent
 * entry with a null class name and bounds 1 and 1, and an empty unique-index list. Each getter
 * builds its private static field once under lock_ and returns that same object to every instance.
 */
package modeldef.com.telrito.dfc.physical;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * MO for store all physical resources other than agents, e.g. machiness, datasources, tables, indextables etc. 
 *
 */
public class PhysicalRoot extends SysMDBase {

	private static final long serialVersionUID = -4305388125872572655L;

	public PhysicalRoot() throws McValidationException
	{
		this(MDUtil.getClassNameForSysteMO(PhysicalRoot.class));
	}
	 
	public PhysicalRoot(String ClassName) throws McValidationException {
		super(ClassName);
	}

	private static HashMap<String,AttributeType> nameTypesMap = null;

	// Shared per class, built once under lock_.
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if(null==nameTypesMap){
				// The shallow clone gives PhysicalRoot a HashMap of its own, distinct from the one
				// SysMDBase returns.
				nameTypesMap =(HashMap<String, AttributeType>)super.getAttributeNameTypes().clone();
			}
		}
		return nameTypesMap;
	}
	
	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	// Shared per class, built once under lock_.
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if(null==parentClasses){
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// Here the parent class name is null, while the other physical classes name a
				// concrete parent. Both bounds are 1, not 1 and Integer.MAX_VALUE.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null, 1, 1, RelationShipType.getComposition()));
			}
		}
		return parentClasses;
	}
	
	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if(null==unqueIndexs){
				// The list is left empty, so this class declares no unique index, and callers get
				// an empty list rather than null.
				unqueIndexs = new ArrayList<ArrayList<String>>();
			}
		}
		return unqueIndexs;
	}
	
}
