/*
 * Describes a named table definition that every instance carries a global UUID for, allocated in
 * the constructor. Its schema holds name, globalUuid, label, headerDef and desc, each with a
 * SrvRes label. The header definition is kept as a string and converted to and from a
 * PIMETableHeader list through static PIMBase helpers. Instances sit under a null parent class
 * with no upper count. name and globalUuid are each unique on their own, and the distinguished ID
 * is built from name only.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.pimTable.PIMETableHeader;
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

public class GTableMo extends NamedMO {	
	private static final long serialVersionUID = -6647274817981133853L;
	public static final String attr_Uuid="globalUuid";
	public static final String attr_Label="label";
	public static final String attr_Desc="desc";
	public static final String attr_HeaderDef="headerDef";
	public GTableMo(String ClassName) throws McValidationException {
		super(ClassName);
		// Each construction, through either constructor, assigns a fresh UUID at once; setUuid can
		// replace it afterwards.
		allocUuid();
	}	
	
	public GTableMo() throws McValidationException {		
		this(MDUtil.getClassNameForSysteMO(GTableMo.class));
	}
	
	/**
	 * Returning true asks for instances to be kept in memory.
	 */
	public boolean isCacheForever() {
		return true;//always keep in memory
	}
	

	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// The schema starts from getLoaclAttributeNameTypes instead of a clone of the
				// parent's full map, and then adds its own attributes. It is built once and shared
				// through the static nameTypesMap.
				nameTypesMap = super.getLoaclAttributeNameTypes();
				try {											
					AttributeType attrName = new AttributeType("name", "", "String", String.class,"1","150", false,1,AttributeType.s_ATYPE_READ_WRITE);
					attrName.setLable(SrvRes.getString("Name"));
					nameTypesMap.put("name", attrName);
					
					//Uuid as key, allocated when the instance is created
					AttributeType attrUuid = new AttributeType(
							attr_Uuid, "", "String",
							String.class, "1", "150", false
						    ,1,AttributeType.s_ATYPE_READ_WRITE
					);					
					attrUuid.setLable(SrvRes.getString("Global Uuid"));
					nameTypesMap.put(attr_Uuid, attrUuid);
					
					//label, shown as name(label)
					AttributeType attrLabel = new AttributeType(
							attr_Label, "", "String",
							String.class, "1", "150", true
						    ,1,AttributeType.s_ATYPE_READ_WRITE
					);
					attrLabel.setLable(SrvRes.getString("Label"));
					nameTypesMap.put(attr_Label, attrLabel);
					
					AttributeType attrValue = new AttributeType(
								attr_HeaderDef, "", "String",
								String.class, null, null, true
									, 1
									, AttributeType.s_ATYPE_READ_WRITE);
					attrValue.setLable(SrvRes.getString("Header Define"));
					nameTypesMap.put(attr_HeaderDef, attrValue);								
					
					
					{
						AttributeType attrDesc = new AttributeType(
								attr_Desc, "", "String",
								String.class, "1", "3999", true
									, 1
									, AttributeType.s_ATYPE_READ_WRITE);
						attrDesc.setLable(SrvRes.getString("Description"));
						nameTypesMap.put(attr_Desc, attrDesc);
						
					}					
					
				} catch (McValidationException e) {
					// A failure while building the schema prints the trace and ends the JVM with
					// status 2.
					e.printStackTrace();
					System.exit(2);
				}
			}
			return nameTypesMap;
		}
	}
	private static HashMap<String, AttributeType> nameTypesMap = null;
	
	public void setName(String aName)throws McValidationException {
		super.setName(aName);		
	}	
	
	public void allocUuid()throws McValidationException {
		setUuid(ToolUtilities.allockUUIDWithUnderline());
	}
	public String getUuid() {
		// null is passed as the fallback for a UUID that has not been set.
		return MDUtil.getAttrString(this, attr_Uuid, null);
	}
	
	public void setUuid(String uuid) throws McValidationException {
		setAttribute(attr_Uuid, uuid);
	}
	
	public String getLabel() {
		return getAttribute(attr_Label).toString();
	}
	
	public void setLabel(String label) throws McValidationException {
		setAttribute(attr_Label, label);
	}	
	
	
	public String getDesc() {
		return getAttribute(attr_Desc).toString();
	}
	
	public void setDesc(String desc) throws McValidationException {
		setAttribute(attr_Desc, desc);
	}	
	
	public String getNameText() {
		// Example: name "t1" with label "" or "t1" gives "t1"; name "t1" with label "Orders" gives
		// "t1 (Orders)".
		if(ToolUtilities.isStringEmpty(getLabel()) || ToolUtilities.isStringEqual(getName(),getLabel())) {
			return getName();
		}else {
			return getName()+" ("+getLabel()+")";
		}
	}		
	

	public List<PIMETableHeader> getHeaderDefine() {
		String sDef = null;
		sDef =  MDUtil.getAttrString(this, attr_HeaderDef, null);	
		// Returns null, not an empty list, when no definition is stored, so callers must check for
		// null.
		if(ToolUtilities.isStringEmpty(sDef)) {
			return null;
		}
		return PIMBase.getETableHeader(sDef);
	}
	
	public void setHeaderDefine(List<PIMETableHeader> lstHeader) throws Exception {
		// Converts the headers to their string form and stores them through the String overload
		// below.
		setHeaderDefine(PIMBase.convertETableHeader2ExtType(lstHeader));
	}	
	
	public void setHeaderDefine(String sDef) throws Exception {
		setAttribute(attr_HeaderDef, sDef);
	}		
	
	//Mo relations
	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	
	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException{
		synchronized(lock_) {
			if(parentClasses == null) {
				parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				// The null source class with an upper bound of Integer.MAX_VALUE allows any number
				// of tables at this level.
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(null,1,Integer.MAX_VALUE,RelationShipType.getComposition())); //Multi instances
			}
			return parentClasses;
		}
	}
	
	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	public ArrayList<ArrayList<String>> getUniqueIndexList(){		
		synchronized(lock_) {
			if(unqueIndexs == null) {
				unqueIndexs = new ArrayList<ArrayList<String>>();
				// These are two separate one-column indexes, so name and globalUuid must each be
				// unique alone, not just as a pair.
				ArrayList<String> subList  = new ArrayList<String>();				
				subList.add("name");
				unqueIndexs.add(subList);
				subList  = new ArrayList<String>();				
				subList.add(attr_Uuid);
				unqueIndexs.add(subList);
			}
			return unqueIndexs;
		}		
	}
	
	static List<String> _listDistinctAttr = null;
	/**
	 * The distinguished ID uses only "name"; getNameFromDistingualishID depends on this.
	 */
	public static synchronized List<String> getDistinctAttrList(){
		if(_listDistinctAttr == null){
			_listDistinctAttr = new ArrayList<String>();						
			_listDistinctAttr.add("name");								
		}
		return _listDistinctAttr;
	}

	public List<String> getDistingualishQueryList(){
		return getDistinctAttrList();
	}		

	public static String getNameFromDistingualishID(String distID) {
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		// Takes element 0 of the parsed ID, which matches the single "name" entry in
		// getDistinctAttrList.
		return lstS.get(0);
	}
	
	
	@Override
	public String toString() {
		// Gives "name=label"; if reading either one throws, the default toString of the parent
		// class is used instead.
		try {
			return getName()+"="+getLabel();
		}catch (Throwable err) {
			return super.toString();
		}
	}
	
}
