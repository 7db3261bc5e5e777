/*
 * Models a directed link between two SVDCorePool objects held under an SVDCoreRoot, and carries
 * the same lock and checkout bookkeeping attributes as the other checkout types. Lazy getters
 * build the attribute schema, the parent and related classes and the unique index once. Each
 * result goes into a static field shared by every instance, and each build is guarded by lock_.
 * The static helpers setSourceAndTarget, setSource and setTarget write endpoint RDNs and a display
 * name onto any ManagedData. getSourceMO and getTargetMO read those endpoints back for the
 * relationship interface, and the lock-state flags go through LockUtil.
 */
package modeldef.com.telrito.dfc.SubjectView.checkout;

import com.telrito.common.util.DNParser;
import com.telrito.dfc.SubjectView.LockBase;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MDRelationShipIntf;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.NamedMO;

public class SVLink  extends NamedMO implements LockBase, MDRelationShipIntf{

	private static final long serialVersionUID = -2573840806203809676L;
	public static final String attr_Source = "source";
	public static final String attr_Target = "target";

	/**
	 * Creates a new instance of SVLink.
	 * 
	 * @throws McValidationException
	 */
	public SVLink() throws McValidationException {
		// Resolves the registered class name for SVLink through MDUtil and passes it to the named
		// constructor, so both constructors end in the same NamedMO setup.
		this(MDUtil.getClassNameForSysteMO(SVLink.class));
	}
	
	public SVLink(String ClassName) throws McValidationException {
		super(ClassName);
	}
	
	/**
	 * Schema cache shared by all SVLink instances; it stays null until the first
	 * getAttributeNameTypes call fills it.
	 */
	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// Cloning the inherited map keeps every attribute the superclass declares, while
				// the additions below stay out of the superclass's own map.
				nameTypesMap = (HashMap<String, AttributeType>) super
						.getAttributeNameTypes().clone();
				try {
					// source and target are String attributes typed "ManagedData"; setSource and
					// setTarget below are what write RDN values into them.
					nameTypesMap.put(attr_Source, new AttributeType(attr_Source, null,
							"ManagedData",
							String.class,
							500L, true,
							1,
							AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_Target, new AttributeType(attr_Target, null,
							"ManagedData",
							String.class,
							500L, true,
							1,
							AttributeType.s_ATYPE_READ_WRITE));
					
					// Lock bookkeeping attributes: _lockType defaults to "2" here and is what
					// getLockType reads back, while the three flags default to "false".
					AttributeType typeLockType = new AttributeType("_lockType", "2", "Integer", Integer.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("_lockType", typeLockType);
					AttributeType typeDeleteFlag = new AttributeType("_deleteFlag", "false", "Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("_deleteFlag", typeDeleteFlag);
					AttributeType typeModifyFlag = new AttributeType("_modifyFlag", "false", "Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("_modifyFlag", typeModifyFlag);
					AttributeType typeCreateFlag = new AttributeType("_createFlag", "false", "Boolean", Boolean.class, null, null, false, 1, AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("_createFlag", typeCreateFlag);
					AttributeType typeCheckoutTime = new AttributeType("_checkOutTime", null,
							"Long",
							Long.class,
							null, null,
							true, 1,
							AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("_checkOutTime", typeCheckoutTime);
					
				} catch (McValidationException e) {
					// A validation failure while building the schema is fatal: the stack trace is
					// printed and the JVM exits with status 2 instead of returning a half-filled
					// map.
					e.printStackTrace();
					System.exit(2);
				}
			}
		}
		// Returns the shared cached map itself, so a caller that mutates it changes the schema
		// seen by every SVLink.
		return nameTypesMap;
	}
	
	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException{
		synchronized (lock_){
			if (parentClasses == null){
				parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				// A link is composed under an SVDCoreRoot, with 1 and Integer.MAX_VALUE passed as
				// the relationship counts.
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(SVDCoreRoot.class),1,Integer.MAX_VALUE,RelationShipType.getComposition()));
			}
		}
		return parentClasses;
	}
	
	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> relateToClasses = null;
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
		synchronized (lock_) {
			if (relateToClasses == null) {
				relateToClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				// Declares a dependency on SVDCorePool, the type whose RDNs setSourceAndTarget
				// stores; both count arguments are Integer.MAX_VALUE.
				relateToClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(SVDCorePool.class), Integer.MAX_VALUE,Integer.MAX_VALUE,RelationShipType.getDependency()));
			}
		}
		return relateToClasses;
	}
	
	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if (unqueIndexs == null) {
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				// The single entry combines PDN with both endpoint attributes, so the key covers a
				// link's parent and both of its ends together.
				subList1.add("PDN");
				subList1.add(attr_Source);
				subList1.add(attr_Target);
				unqueIndexs.add(subList1);
			}
		}
		return unqueIndexs;
	}
	
	@Override
	public int getLockType() {
		// Reads the _lockType attribute as an int; this class declares its default as "2".
		return getAttribute("_lockType").toInt();
	}
	
	public static String getLinkName(SVDCorePool src, SVDCorePool dst){
		// Builds the display name from the two pool names; for example, pools named Orders and
		// Billing give "Orders --> Billing".
		return src.getName() + " --> " + dst.getName();
	}
	
	/**
	 * Writes the source, then the target, then the name attribute; an exception from an earlier
	 * setAttribute leaves the later ones unwritten.
	 */
	public static void setSourceAndTarget(ManagedData link, SVDCorePool src, SVDCorePool dst) throws McValidationException{
		setSource(link, src.getRDN());
		setTarget(link, dst.getRDN());
		link.setAttribute("name", getLinkName(src, dst));
	}
	
	protected static void setSource(ManagedData link, String sSource) throws McValidationException{
		// Stores only the RDN that DNParser.getRDN extracts from the given string, not the string
		// as passed.
		link.setAttribute(attr_Source, DNParser.getRDN(sSource));
	}
	
	public static String getSource(ManagedData link){
		// Returns the stored source attribute as a String; getSourceMO delegates here, passing the
		// link itself.
		return link.getAttribute(attr_Source).toString();
	}
	
	protected static void setTarget(ManagedData link, String sTarget) throws McValidationException{
		link.setAttribute(attr_Target, DNParser.getRDN(sTarget));
	}
	
	public static String getTarget(ManagedData link){
		return link.getAttribute(attr_Target).toString();
	}
	
	@Override
	public String getSourceMO() {
		return getSource(this);
	}
	
	@Override
	public String getTargetMO() {
		return getTarget(this);
	}
	
	@Override
	public long getRelationTypeID() {
		
		try {
			// Reports the weak-dependency type ID, which differs from the dependency type named in
			// getReleateToClassName. The checked McValidationException is wrapped as a
			// RuntimeException because this override declares no checked exception.
			return RelationShipType.getWeakDependency().getID();
		} catch (McValidationException exp) {
			throw new RuntimeException(exp);
		}
	}

	@Override
	public boolean isCreated() {		
		// Each of the six flag accessors below hands this object to LockUtil, so the flags are
		// stored and read the way LockUtil handles them.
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
}
