/*
 * Describes an ETL model object as a named object with two extra read-write string attributes,
 * desc and XML, kept in the attribute map its base class manages. The attribute types, the
 * DCorePump composition parent and the PDN-plus-name unique index are each built on first request.
 * Each is cached in a static field under lock_ and then shared by every instance.
 */
package modeldef.com.telrito.dfc.datacore;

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

import modeldef.com.telrito.dfc.NamedMO;

public class DCoreETL extends NamedMO {
	private static final long serialVersionUID = 7724110515923209703L;

	public static final String attr_Desc = "desc";

	public static final String attr_XML = "XML";

	public DCoreETL() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(DCoreETL.class));
	}

	public DCoreETL(String ClassName) throws McValidationException {
		super(ClassName);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// Cloned so the two keys added below go into this class's own map rather than the
				// one the superclass returns; HashMap.clone is shallow, so the inherited
				// AttributeType objects are shared.
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					// desc and XML are declared alike except for the two string arguments: desc
					// passes "1" and "500" where XML passes null for both.
					nameTypesMap.put(attr_Desc,new AttributeType(attr_Desc, "", "String", String.class,"1","500", true, 1,AttributeType.s_ATYPE_READ_WRITE));				
					nameTypesMap.put(attr_XML, new AttributeType(attr_XML, "", "String", String.class,null, null, true,1, AttributeType.s_ATYPE_READ_WRITE));

				} catch (McValidationException exp) {
					ToolUtilities.fatal(ToolUtilities.getExceptionStatck(exp, true));
				}

			}
			return nameTypesMap; 
		}
	}

	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized(lock_) {
			if (parentClasses == null) {
				parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();				
				// The only parent is DCorePump, as a composition with the numbers 1 and
				// Integer.MAX_VALUE.
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DCorePump.class),1,Integer.MAX_VALUE,RelationShipType.getComposition()));
			}
			return parentClasses;	
		}		
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_){
			if (unqueIndexs == null){
				unqueIndexs = new ArrayList<ArrayList<String>>();
				// PDN and name together make up one composite unique index, and it is the only one
				// in the list.
				ArrayList<String> subList1 = new ArrayList<String> ();
				subList1.add("PDN");
				subList1.add("name");
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}	
	public String getXML() {
		return this.getAttribute(DCoreETL.attr_XML).toString();
	}

	public void setXML(String sXML) throws McValidationException {
		this.setAttribute(DCoreETL.attr_XML,sXML);
	}

	public String getDesc() {
		return this.getAttribute(DCoreETL.attr_Desc).toString();
	}

	public void setDesc(String sDesc) throws McValidationException {
		this.setAttribute(DCoreETL.attr_Desc,sDesc);
	}
	
}
