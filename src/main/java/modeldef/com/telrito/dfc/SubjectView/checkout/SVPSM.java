/*
 * Describes a model object under an SVSubject that depends on PIMBase objects. It holds a GUID, an
 * environment string, periodic-flow and start-condition text, a reference to another PSM it
 * depends on, and lock and checkout bookkeeping. The schema, parent and related classes and
 * indexes are cached in statics on first use under lock_. The fixed-attribute set extends
 * PIMBase's set and is built under the class monitor instead. getAttributeLable resolves display
 * labels against the cached schema, and static helpers read and write the dependency RDN on any
 * ManagedData.
 */
package modeldef.com.telrito.dfc.SubjectView.checkout;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.SrvRes;
import com.telrito.dfc.SubjectView.LockBase;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * SVPSM对应PIMBase
 */
public class SVPSM extends SysMDBase implements LockBase { 
	private static final long serialVersionUID = -2948422811828426760L;
	public static final String PIM_CHECKOUT_PACKAGE = "com.telrito.dfc.SubjectView.checkout";
	public static final String s_GUID = "guid";
	public static final String attr_Env = "env";
	public static final String attr_AllPeriodicFlowDef = "AllPeriodicFlowDef";
	public static final String attr_StartCondition = "StartCondition";
	public static final String attr_DependPSM = "dependPSM";

	public SVPSM() throws McValidationException {
		// Resolves the registered class name through MDUtil and passes it to the named
		// constructor.
		this(MDUtil.getClassNameForSysteMO(SVPSM.class));
	}

	public SVPSM(String ClassName) throws McValidationException {
		super(ClassName);
	}

	/**
	 * Public and static, so it is shared by all callers; it stays null until getFixedAttr first
	 * runs.
	 */
	public static Set<String> _setFixedAttr = null;
	/**
	 * Synchronized on the SVPSM class rather than on lock_, so this cache uses a different monitor
	 * from the other lazy caches in this class.
	 */
	public static synchronized Set<String> getFixedAttr() {
		if (null == _setFixedAttr) {
			// Copies PIMBase's fixed set into a new TreeSet, so the additions below leave
			// PIMBase's set unchanged and iteration follows sorted name order.
			_setFixedAttr = new TreeSet<String>(PIMBase.getFixedAttr());
			// Adds dependPSM and the five lock and checkout attributes that the schema below also
			// declares.
			_setFixedAttr.add(attr_DependPSM);
			_setFixedAttr.add("_checkOutTime");
			_setFixedAttr.add("_deleteFlag");
			_setFixedAttr.add("_modifyFlag");
			_setFixedAttr.add("_createFlag");
			_setFixedAttr.add("_lockType");
		}
		return _setFixedAttr;
	}

	public static boolean isAttrFixed(String sAttrName) {
		// Membership test against the cached set; the first call builds the set.
		return getFixedAttr().contains(sAttrName);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				nameTypesMap = (HashMap<String, AttributeType>) super
						.getAttributeNameTypes().clone();
				try {
					AttributeType attType = new AttributeType(s_GUID, "", 
							"String", String.class, 1, 256,false,1,
							AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put(s_GUID, attType);
					// The explicit (String) null casts make the compiler choose the AttributeType
					// constructor that takes String arguments in those positions.
					attType = new AttributeType(attr_AllPeriodicFlowDef, "",
							"String", String.class, (String) null, (String) null, true,
							1, AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put(attr_AllPeriodicFlowDef, attType);
					attType = new AttributeType(attr_StartCondition, "",
							"String", String.class, (String) null, (String) null, true,
							1, AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put(attr_StartCondition, attType);
					AttributeType attEnv =new AttributeType(attr_Env, "", 
							"String", String.class, (String) null, "256", true,1,
							AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put(attr_Env, attEnv);
					// dependPSM is a String typed "ManagedData", written as an RDN by setDependPSM
					// below.
					AttributeType typeDepPSM = new AttributeType(attr_DependPSM, null,
									"ManagedData", String.class, 500L, true,
									1,
									AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put(attr_DependPSM, typeDepPSM);

					// _lockType defaults to "1" here, whereas SVLink and SVModelTag declare "2".
					AttributeType typeLockType = new AttributeType("_lockType",
							"1", "Integer", Integer.class,
							null, null, false, 1,
							AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("_lockType", typeLockType);
					AttributeType typeDeleteFlag = new AttributeType("_deleteFlag",
							"false", "Boolean", Boolean.class, null, null, false,
							1,
							AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("_deleteFlag", typeDeleteFlag);
					AttributeType typeModifyFlag = new AttributeType("_modifyFlag",
							"false", "Boolean", Boolean.class, null, null, false,
							1,
							AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("_modifyFlag", typeModifyFlag);
					AttributeType typeCreateFlag = new AttributeType("_createFlag",
							"false", "Boolean", Boolean.class, null, null, false,
							1,
							AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("_createFlag", typeCreateFlag);
					AttributeType typeCheckoutTime = new AttributeType("_checkOutTime",
									null, "Long", Long.class, null, null, true,
									1,
									AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("_checkOutTime", typeCheckoutTime);

				} catch (McValidationException e) {
					e.printStackTrace();
					// A validation failure is fatal: the JVM exits with status 2 rather than
					// returning a partially built schema.
					System.exit(2);
				}
			}
		}
		return nameTypesMap;
	}
	
	@Override
	public String getAttributeLable(String attrName) {
		// The lookup may first build the schema cache. A name outside the schema gets null, guid
		// and env get localized text from SrvRes, and any other declared name comes back
		// unchanged, so "dependPSM" is labelled "dependPSM".
		if (getAttributeNameTypes().containsKey(attrName)) {
			if (attrName.equals(s_GUID)) {
				return SrvRes.getString("GUID_DESC");
			} else if (attrName.equals(attr_Env)) {
				return SrvRes.getString("ENV_DESC");
			} else {
				return attrName;
			}
		} else {
			return null;
		}
	}

	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// Composed under an SVSubject with 1 and Integer.MAX_VALUE as the relationship
				// counts.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(SVSubject.class), 1,Integer.MAX_VALUE,RelationShipType.getComposition()));
			}
		}
		return parentClasses;
	}

	private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

	public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
		synchronized (lock_) {
			if (relateToClasses == null) {
				relateToClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// Declares a dependency on PIMBase with 1 and Integer.MAX_VALUE as the counts.
				relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(PIMBase.class), 1, Integer.MAX_VALUE, RelationShipType.getDependency())); 
			}
		}
		return relateToClasses;
	}

	protected static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if (unqueIndexs == null) {
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				// The single unique entry combines ID, PDN and guid in that order.
				subList1.add("ID");
				subList1.add("PDN");
				subList1.add(s_GUID);
				unqueIndexs.add(subList1);
			}
		}
		return unqueIndexs;
	}

	private static List<List<String>> indexList = null;

	public List<List<String>> getIndexList() {
		synchronized (lock_) {
			if (indexList == null) {
				// A separate index list, apart from the unique one, holding (PDN, guid) and built
				// once like the other caches.
				indexList = new ArrayList<List<String>>();
				ArrayList<String> index1 = new ArrayList<String>();
				index1.add("PDN");
				index1.add(s_GUID);
				indexList.add(index1);
			}
		}
		return indexList;
	}

	@Override
	public int getLockType() {
		// Reads _lockType as an int; this class declares its default as "1".
		return getAttribute("_lockType").toInt();
	}

	public static void setDependPSM(ManagedData psmChkt, String sDependPSM) throws McValidationException {
		// Stores only the RDN that DNParser.getRDN extracts from the given string.
		psmChkt.setAttribute(attr_DependPSM, DNParser.getRDN(sDependPSM));
	}

	public static String getDependPSM(ManagedData psmChkt) {
		// Returns the stored dependency RDN through toString on the attribute value.
		return psmChkt.getAttribute(attr_DependPSM).toString();
	}

	@Override
	public boolean isCreated() {
		// Each flag accessor hands this object to LockUtil, so the flags are stored and read the
		// way LockUtil handles them.
		return LockUtil.isCreated(this);
	}

	@Override
	public boolean isDeleted() {
		return LockUtil.isDeleted(this);
	}

	@Override
	public boolean isModified() {
		return LockUtil.isModified(this);
	}

	@Override
	public void setCreated(boolean created) {
		LockUtil.setCreateFlag(this, created);
	}

	@Override
	public void setDeleted(boolean deleted) {
		LockUtil.setDeleteFlag(this, deleted);
	}

	@Override
	public void setModified(boolean modified) {
		LockUtil.setModifyFlag(this, modified);
	}
	
    public List<String> getAttributeList(){
    	// Builds a new list on every call, so a caller may change it without affecting anyone
    	// else; it names only guid and env, not the whole schema.
    	List<String> attrList = new ArrayList<String>();
    	attrList.add(s_GUID);
    	attrList.add(attr_Env);
    	return attrList;
    }
}
