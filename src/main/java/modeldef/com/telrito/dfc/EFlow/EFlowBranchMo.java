/*
 * Defines the branch model object, a kind of EFlowMo that adds one string attribute, mainFlow.
 * Each class-level description (attribute types, unique index, parent and related classes) is
 * built on its first request under lock_ and then cached in a static field, so every instance
 * shares it. A branch is composed under an EFlowBranchRoot and holds a dependency on EFlowMo
 * objects.
 */
package modeldef.com.telrito.dfc.EFlow;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class EFlowBranchMo extends EFlowMo {
	public static final String s_MainFlow = "mainFlow";

	/**
	 * Resolves this class's model name through MDUtil and chains to the String constructor, so
	 * subclasses can pass their own name instead.
	 */
	public EFlowBranchMo() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(EFlowBranchMo.class));
	}

	public EFlowBranchMo(String ClassName) throws McValidationException {
		super(ClassName);
	}

/**
 * Static cache shared by all instances, filled once by getAttributeNameTypes and never rebuilt.
 */
private static HashMap<String, AttributeType> nameTypesMap = null;

public HashMap<String, AttributeType> getAttributeNameTypes() {
	synchronized (lock_) {
		try {
			if (nameTypesMap == null) {
				// The inherited EFlowMo map is cloned before adding mainFlow, so the parent's
				// cached map stays without it. The clone already contains eflowCenter,
				// keepHisHours and displayMode.
				nameTypesMap = (HashMap<String, AttributeType>) super
						.getAttributeNameTypes().clone();
				nameTypesMap
						.put(s_MainFlow,
						new AttributeType(
								s_MainFlow, 
								null, 
								"ManagedData", 
								java.lang.String.class,
								500L,
																false, 
								1, 
								AttributeType.s_ATYPE_READ_WRITE));
			}

		} catch (McValidationException e) {
			// The failure is only reported here. Execution then reaches the return below.
			ToolUtilities.fatal(this.getClass().getSimpleName(), e);
		}
		return nameTypesMap;
	}
}

private static ArrayList<ArrayList<String>> unqueIndexs = null;
@Override
public ArrayList<ArrayList<String>> getUniqueIndexList() {
	synchronized (lock_) {
		if (unqueIndexs == null) {
			// A single composite index of mainFlow plus name, so the pair is what must be unique.
			// Two branches may share a name only if their main flows differ.
			unqueIndexs = new ArrayList<ArrayList<String>>();
			ArrayList<String> subList1 = new ArrayList<String>();
			subList1.add(s_MainFlow);
			subList1.add("name");
			unqueIndexs.add(subList1);
		}
		return unqueIndexs;
	}
}

private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

public List<RelationShipNumBetweenSourceAndTarget> getParentClassName()
		throws McValidationException {
	synchronized (lock_) {
		if (parentClasses == null) {
			parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
			// The parent is EFlowBranchRoot, with composition and -1 passed for both counts.
			parentClasses
					.add(new RelationShipNumBetweenSourceAndTarget(
					MDUtil.getClassNameForSysteMO(EFlowBranchRoot.class),
							-1,
							-1,
					RelationShipType.getComposition()));
		}

		return parentClasses;
	}
}

private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName()
		throws McValidationException {
	synchronized (lock_) {
		if (relateToClasses == null) {
			relateToClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
			// This is a dependency on EFlowMo with Integer.MAX_VALUE at both ends.
			relateToClasses
					.add(new RelationShipNumBetweenSourceAndTarget(
							MDUtil.getClassNameForMo(EFlowMo.class),
							java.lang.Integer.MAX_VALUE,
							java.lang.Integer.MAX_VALUE,
						RelationShipType.getDependency()));
		}

		return relateToClasses;
	}
}


public String getMainFlow(){
	return getAttribute(s_MainFlow).toString();
}
public void setMainFlow(String mainFlowRdn) throws McValidationException {
	// The value is stored as given. Unlike EFlowLinkMo's setters, no DN-to-RDN conversion happens
	// here.
	setAttribute(s_MainFlow, mainFlowRdn);
}
}
