/*
 * Defines the metadata of a single root object named "Streaming Flow": its attribute types, its
 * parent relation, its unique index and the fields that tell instances apart. Each descriptor is
 * built lazily, once, under the inherited lock_ and kept in a static field. All instances
 * therefore share and return the same objects.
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

public class StreamFlowRoot extends SysMDBase {

	private static final long serialVersionUID = 1309342567884680916L;

	public static final String s_Name = "name";
	
	public StreamFlowRoot() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(StreamFlowRoot.class));
	}
	
	public StreamFlowRoot(String ClassName)throws McValidationException {
		super(ClassName);
		// The name is written right after the superclass constructor, so each new instance starts
		// as "Streaming Flow" rather than the "Streaming" passed for this attribute in
		// getAttributeNameTypes.
		this.setName("Streaming Flow");
	}
	
	private static HashMap<String, AttributeType> nameTypesMap = null;
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if(nameTypesMap==null) {
				// Cloning means that adding the "name" entry leaves the superclass's map
				// unchanged.
				nameTypesMap = (HashMap<String, AttributeType>)super.getAttributeNameTypes().clone();
				try {
					nameTypesMap.put(StreamFlowRoot.s_Name, new AttributeType(StreamFlowRoot.s_Name, "Streaming", "String", String.class, "1", "150", true, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
					// If the attribute type cannot be built, the whole process exits with status
					// 2.
					System.exit(2);
				}
			}
			return StreamFlowRoot.nameTypesMap;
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
				// The only parent entry has a null class name, with both counts set to 1.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null,1,1,RelationShipType.getComposition()));
			} 
			return StreamFlowRoot.parentClasses;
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
				// The field is assigned only after the list already holds its single "PDN" index.
				unqueIndexs = unqueIndexs2;
			}
			return unqueIndexs;
		}
	}
	
	public boolean isSingletonInstance() {
		return true;
	}
	
	public List<String> getDistingualishQueryList(){
		// Each call builds a new list, so a caller can change it without affecting other callers.
		ArrayList<String> list = new ArrayList<String>();
		list.add("PDN");
		list.add(s_Name);
		return list;
	}
	
	public boolean hasSingletonType() {
		return true;
	}
}
