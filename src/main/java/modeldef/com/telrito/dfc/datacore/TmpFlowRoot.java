/*
 * Defines the metadata of a single root object named "Tmp", which TmpFlow and TmpFlowFolder list
 * among their parents. Its attribute types, parent relation and unique index are built once under
 * the inherited lock_ into static fields shared by every instance. Both isSingletonInstance and
 * hasSingletonType return true.
 */
package modeldef.com.telrito.dfc.datacore;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TmpFlowRoot extends SysMDBase {

	private static final long serialVersionUID = 1309342567884680916L;

	public static final String s_Name = "name";
	
	public TmpFlowRoot() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(TmpFlowRoot.class));
	}
	
	public TmpFlowRoot(String ClassName)throws McValidationException {
		super(ClassName);
		// The name is set right after the superclass constructor, so each new instance starts
		// named "Tmp".
		this.setName("Tmp");
	}
	
	private static HashMap<String, AttributeType> nameTypesMap = null;
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if(nameTypesMap==null) {
				// The "name" entry goes into the clone, so the superclass's map is left as it was.
				nameTypesMap = (HashMap<String, AttributeType>)super.getAttributeNameTypes().clone();
				try {
					nameTypesMap.put(TmpFlowRoot.s_Name, new AttributeType(TmpFlowRoot.s_Name, "Tmp", "String", String.class, "1", "150", true, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
					// If the attribute type cannot be built, the process exits with status 2.
					System.exit(2);
				}
			}
			return TmpFlowRoot.nameTypesMap;
		}
	}

	@Override
	public String getName() {
		return getAttribute(s_Name).toString();
	}

	protected void setName(String aName) throws McValidationException {
		setAttribute(s_Name, aName);
	}
	
	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException{
		synchronized (lock_) {
			if(parentClasses==null) {
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// The only entry is a null parent class name, with both counts set to 1.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null,1,1,RelationShipType.getComposition()));
			} 
			return TmpFlowRoot.parentClasses;
		}
	}
	
	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	public ArrayList<ArrayList<String>> getUniqueIndexList(){
		synchronized (lock_) {
			if(unqueIndexs == null) {
				ArrayList<ArrayList<String>> unqueIndexs2 = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add("PDN");
				unqueIndexs2.add(subList1);
				// The list is assigned to the field only after the "PDN" index has been added to
				// it.
				unqueIndexs = unqueIndexs2;
			}
			return unqueIndexs;
		}
	}
	
	public boolean isSingletonInstance() {
		return true;
	}
	
	public List<String> getDistingualishQueryList(){
		// Each call returns a new list, with "PDN" before "name".
		ArrayList<String> list = new ArrayList<String>();
		list.add("PDN");
		list.add(s_Name);
		return list;
	}
	
	public boolean hasSingletonType() {
		return true;
	}
}
