/*
 * Defines the root folder under which branch objects are composed. Every instance is named
 * "EFlowRoot" at construction and reports itself as a singleton. Its attribute map, parent list
 * and unique index are built lazily under lock_ and cached in static fields that hide
 * EFlowFolder's fields of the same names.
 */
package modeldef.com.telrito.dfc.EFlow;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class EFlowBranchRoot extends EFlowFolder {
	private static final long serialVersionUID = -379798871482155513L;

	public EFlowBranchRoot() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(EFlowBranchRoot.class));
	}

	public EFlowBranchRoot(String ClassName) throws McValidationException {
		super(ClassName);
		// The name is set after the superclass constructor, so it overrides whatever name that
		// constructor gave.
		setName("EFlowRoot");
	}

private static HashMap<String, AttributeType> nameTypesMap = null;

public HashMap<String, AttributeType> getAttributeNameTypes() {
	synchronized (lock_) {
		if (nameTypesMap == null) {
			nameTypesMap = (HashMap<String, AttributeType>) super
					.getAttributeNameTypes().clone();
			try {
				// Putting under the existing key "name" replaces the inherited attribute type in
				// this class's clone only.
				nameTypesMap
						.put("name",
								new AttributeType(
										"name", 
										EFlowBranchRoot.class.getSimpleName(), 
										"String", 
										java.lang.String.class,
										"1",
										"150",
										true,
										1, 
																						AttributeType.s_ATYPE_READ_WRITE));
			} catch (McValidationException e) {
				// A rejected attribute definition terminates the JVM with status 2, rather than
				// returning a partial map.
				System.exit(2);
			}
		}
		return nameTypesMap;
	}
}

private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

public List<RelationShipNumBetweenSourceAndTarget> getParentClassName()
		throws McValidationException {
	synchronized (lock_) {
		if (parentClasses == null) {
			parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
			// The parent class is null, with 1 and 1 as counts.
			parentClasses.add(new RelationShipNumBetweenSourceAndTarget(
					null,
					1,
					1,
					RelationShipType.getComposition()));
		}

		return parentClasses;
	}
}

private static ArrayList<ArrayList<String>> unqueIndexs = null;

@SuppressWarnings("unchecked")
@Override
public ArrayList<ArrayList<String>> getUniqueIndexList() {
	synchronized (lock_) {
		if (unqueIndexs == null) {
			unqueIndexs = new ArrayList<ArrayList<String>>();
			ArrayList<String> subList1 = new ArrayList<String>();
			// The index is on PDN alone, so at most one root can exist per parent DN.
			subList1.add("PDN");
			unqueIndexs.add(subList1);
		}
		return unqueIndexs;
	}
}

public  boolean isSingletonInstance() {
	return true;
}

@Override
public List<String> getDistingualishQueryList() {
	// A new list is built on every call, so callers may modify it without affecting others.
	ArrayList<String> list = new ArrayList<String>();
	list.add("PDN");
	list.add("name");
	return list;
}

public boolean hasSingletonType() {
	return true;
}
}
