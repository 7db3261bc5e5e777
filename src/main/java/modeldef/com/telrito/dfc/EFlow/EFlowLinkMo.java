/*
 * Models a directed link between two flow nodes. The setters reduce each source and destination DN
 * to its RDN before storing it. A link is composed inside an EFlowMo and depends on EFlowNodeMo
 * objects. Class-level metadata is built lazily under lock_ and cached in static fields. The
 * distinguishing list PDN, src, dst is cached separately under the class monitor.
 */
package modeldef.com.telrito.dfc.EFlow;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class EFlowLinkMo extends SysMDBase {

	public static final String attr_Src = "src";
	public static final String attr_Dst = "dst";

	public EFlowLinkMo() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(EFlowLinkMo.class));
	}

	public EFlowLinkMo(String ClassName) throws McValidationException {
		super(ClassName);
	}

private static HashMap<String, AttributeType> nameTypesMap = null;

public HashMap<String, AttributeType> getAttributeNameTypes() {
	synchronized (lock_) {
		try {
			if (nameTypesMap == null) {
				// The superclass map is cloned so that adding src and dst leaves SysMDBase's map
				// untouched.
				nameTypesMap = (HashMap<String, AttributeType>) super
						.getAttributeNameTypes().clone();
				nameTypesMap
						.put(attr_Src,
						new AttributeType(
								attr_Src, 
								null, 
								"ManagedData", 
								java.lang.String.class,
								1000L,
																false, 
								1, 
								AttributeType.s_ATYPE_READ_WRITE));
				nameTypesMap
				.put(attr_Dst,
				new AttributeType(
						attr_Dst, 
						null, 
						"ManagedData", 
						java.lang.String.class,
						1000L,
												false, 
						1, 
						AttributeType.s_ATYPE_READ_WRITE));
			}

		} catch (McValidationException e) {
			// After the failure is reported the process exits with status 1, so the return below
			// is reached only on success.
			ToolUtilities.fatal(this.getClass().getSimpleName(), e);
			System.exit(1);
		}
		return nameTypesMap;
	}
}

/**
 * 目的节点
 */
public void setDst(String dst) throws McValidationException {
	// dn转成RDN
	String rdn = DNParser.getRDN(dst);
	// Only the RDN is stored, so getDst returns the RDN rather than the full DN that was passed
	// in.
	setAttribute(attr_Dst, rdn);
}

/**
 * 目的节点
 */
public String getDst() {
	return getAttribute(attr_Dst).toString();
}

/**
 * 源节点
 */
public void setSrc(String src) throws McValidationException {
	// dn转成RDN
	String rdn = DNParser.getRDN(src);
	// This mirrors setDst. getSrc returns the reduced RDN, not the original DN.
	setAttribute(attr_Src, rdn);
}

/**
 * 源节点
 */
public String getSrc() {
	return getAttribute(attr_Src).toString();
}

private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

public List<RelationShipNumBetweenSourceAndTarget> getParentClassName()
		throws McValidationException {
	synchronized (lock_) {
		if (parentClasses == null) {
			parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
			// The parent is EFlowMo under composition, with counts 1 and Integer.MAX_VALUE.
			parentClasses.add(new RelationShipNumBetweenSourceAndTarget(
					MDUtil.getClassNameForMo(EFlowMo.class),
					1,
					java.lang.Integer.MAX_VALUE,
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
			// This is a dependency on EFlowNodeMo with Integer.MAX_VALUE at both ends, matching
			// the nodes named by src and dst.
			relateToClasses
					.add(new RelationShipNumBetweenSourceAndTarget(
							MDUtil.getClassNameForMo(EFlowNodeMo.class),
							java.lang.Integer.MAX_VALUE,
							java.lang.Integer.MAX_VALUE,
								RelationShipType.getDependency()));
		}

		return relateToClasses;
	}
}

private static ArrayList<ArrayList<String>> unqueIndexs = null;

public ArrayList<ArrayList<String>> getUniqueIndexList() {
	synchronized (lock_) {
		if (unqueIndexs == null) {
			unqueIndexs = new ArrayList<ArrayList<String>>();
			// One composite index: the src and dst pair must be unique together, while either
			// value alone may repeat.
			ArrayList<String> subList1 = new ArrayList<String>();
			subList1.add(EFlowLinkMo.attr_Src);
			subList1.add(EFlowLinkMo.attr_Dst);
			unqueIndexs.add(subList1);
		}
		return unqueIndexs;
	}
}

/**
 * Guarded by the class monitor through the static synchronized getter, not by lock_ like the other
 * caches.
 */
protected static ArrayList<String> _listDistinctAttr = null;

public static synchronized List<String> getDistinctAttrList() {
	if (_listDistinctAttr == null) {
		_listDistinctAttr = new ArrayList<String>();
		_listDistinctAttr.add("PDN");
		_listDistinctAttr.add(EFlowLinkMo.attr_Src);
		_listDistinctAttr.add(EFlowLinkMo.attr_Dst);
	}
	return _listDistinctAttr;
}

@Override
public List<String> getDistingualishQueryList() {
	// This returns the shared cached list itself, so a caller that modifies it changes it for
	// every later caller.
	return EFlowLinkMo.getDistinctAttrList();
}

}
