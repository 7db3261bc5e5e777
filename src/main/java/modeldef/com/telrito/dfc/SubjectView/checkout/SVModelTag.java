/*
 * Records, under an SVSubject, a local PIM RDN and a dependency PIM RDN, together with the lock
 * and checkout bookkeeping attributes shared with the other checkout types. The schema, parent
 * class and unique indexes are built lazily into static caches under lock_. setRelatedPIM is the
 * intended writer. It sets the local RDN first and then the dependency, which falls back to the
 * local RDN when empty. The getters then treat a dependency equal to the local RDN as no
 * dependency at all.
 */
package modeldef.com.telrito.dfc.SubjectView.checkout;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.LockBase;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;

public class SVModelTag extends SysMDBase implements LockBase {
	private static final long serialVersionUID = 6455264119602596491L;
	public static final String PIM_CHECKOUT_PACKAGE = "com.telrito.dfc.SubjectView.checkout";
	public static final String attr_LocalPIM_rdn = "localPim";
	public static final String attr_DependPIM_rdn = "dependPim";

	public SVModelTag() throws McValidationException {
		// Looks up the registered class name through MDUtil and hands it to the named constructor.
		this(MDUtil.getClassNameForSysteMO(SVModelTag.class));
	}

	public SVModelTag(String ClassName) throws McValidationException {
		super(ClassName);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// Starts from a clone of the inherited schema so the additions below stay local to
				// this class.
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					// localPim and dependPim are declared identically as String attributes, each
					// defaulting to the empty string.
					AttributeType attType = new AttributeType(attr_LocalPIM_rdn, "", "String",
							String.class, 1, 1024, false, 1,
							AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put(attr_LocalPIM_rdn, attType);

					AttributeType depPIM = new AttributeType(attr_DependPIM_rdn, "", "String",
							String.class, 1, 1024, false, 1,
							AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put(attr_DependPIM_rdn, depPIM);

					// _lockType defaults to "2" here, the same as SVLink and unlike the "1" that
					// SVPSM declares.
					AttributeType typeLockType = new AttributeType("_lockType",
							"2", "Integer", Integer.class, null, null, false,
							1, AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("_lockType", typeLockType);
					AttributeType typeDeleteFlag = new AttributeType("_deleteFlag", "false",
							"Boolean", Boolean.class, null, null, false, 1,
							AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("_deleteFlag", typeDeleteFlag);
					AttributeType typeModifyFlag = new AttributeType("_modifyFlag", "false",
							"Boolean", Boolean.class, null, null, false, 1,
							AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("_modifyFlag", typeModifyFlag);
					AttributeType typeCreateFlag = new AttributeType("_createFlag", "false",
							"Boolean", Boolean.class, null, null, false, 1,
							AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("_createFlag", typeCreateFlag);
					AttributeType typeCheckoutTime = new AttributeType("_checkOutTime", null,
							"Long", Long.class, null, null, true, 1,
							AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("_checkOutTime", typeCheckoutTime);
				} catch (McValidationException e) {
					// A validation failure while building the schema ends the JVM with status 2
					// rather than returning a half-filled map.
					e.printStackTrace();
					System.exit(2);
				}
			}
		}
		return nameTypesMap;
	}

	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(SVSubject.class), 1,
						Integer.MAX_VALUE, RelationShipType.getComposition()));
			}
		}
		return parentClasses;
	}

	/**
	 * Protected and static, so one cache is shared by every instance and is reachable from
	 * subclasses.
	 */
	protected static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if (unqueIndexs == null) {
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				// Adds two separate entries, so (PDN, localPim) and (PDN, dependPim) are each
				// indexed on their own rather than as one combined key.
				subList1.add("PDN");
				subList1.add(attr_LocalPIM_rdn);
				unqueIndexs.add(subList1);
				subList1 = new ArrayList<String>();
				subList1.add("PDN");
				subList1.add(attr_DependPIM_rdn);
				unqueIndexs.add(subList1);
			}
		}
		return unqueIndexs;
	}

	/**
	 * 获得本地pim的SVDCore的rdn
	 * @return
	 */
	public String getLocalPIMRdn() {
		return getAttribute(attr_LocalPIM_rdn).toString();
	}
	
	@Deprecated // 不建议亲手设值，由setRelatedPIM代理
	protected void setLocalPIMRdn(String pimRdn) throws McValidationException{
		setAttribute(attr_LocalPIM_rdn,pimRdn);
	}
	
	/**
	 * 获得依赖pim的SVDCore的rdn
	 * @return
	 */
	public String getDependPIMRdn(){
		String sDepend = getAttribute(attr_DependPIM_rdn).toString();
		if(ToolUtilities.isStringEmpty(sDepend)){
			// 如果没设值，则依赖对象就是本身
			return getLocalPIMRdn();
		}
		return sDepend;
	}
	
	/**
	 * 获得依赖pim的SVDCore的rdn
	 * @return 如果dependrdn是空则返回null
	 */
	public String getRealDependPIMRdn(){
		// For example, with local "pimA" and dependPim empty or "pimA", this returns null; with
		// dependPim "pimB" it returns "pimB".
		String sDep = getDependPIMRdn();
		if(ToolUtilities.isStringEqual(sDep, getLocalPIMRdn())){
			// 如果没设值，则依赖对象就是本身
			return null;
		}
		return sDep;
	}
	
	public boolean hasDependPIM(){
		// Combines both getters: the resolved dependency must be non-empty, and
		// getRealDependPIMRdn must also be non-empty, which it is not when the dependency equals
		// the local RDN and null comes back.
		return !ToolUtilities.isStringEmpty(getDependPIMRdn()) && !ToolUtilities.isStringEmpty(getRealDependPIMRdn());
	}
	
	@Deprecated // 不建议亲手设值，由setRelatedPIM代理
	protected void setDependPIMRdn(String pimRdn) throws McValidationException{
		// An empty argument is replaced by the current local RDN. This must therefore run after
		// setLocalPIMRdn, so that the fallback copies the new local value rather than the old one.
		if(ToolUtilities.isStringEmpty(pimRdn)){
			pimRdn = getLocalPIMRdn();
		}
		setAttribute(attr_DependPIM_rdn,pimRdn);
	}
	
	/**
	 * 设定本地pim对应的pim的rdn
	 * @param svPim
	 * @param orgPim
	 * @throws McValidationException
	 */
	public void setRelatedPIM(String svPim, String orgPim) throws McValidationException{
		// Order matters here: the local RDN is written first, so an empty orgPim makes
		// setDependPIMRdn copy svPim, which getRealDependPIMRdn then reports as no dependency.
		setLocalPIMRdn(svPim);
		setDependPIMRdn(orgPim);
	}

	@Override
	public int getLockType() {
		// Reads _lockType as an int; this class declares its default as "2".
		return getAttribute("_lockType").toInt();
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

}
