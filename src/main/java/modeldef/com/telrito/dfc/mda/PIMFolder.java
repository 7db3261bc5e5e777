/*
 * Describes a named folder that can be created under a null parent class or nested inside another
 * PIMFolder, with no limit on count in either case. It inherits its attribute schema unchanged,
 * keeping a clone in its own static map. Names must be unique within a parent, because the unique
 * index and the distinguished ID both combine PDN with name. A static helper pulls the folder name
 * back out of a parsed distinguished ID.
 */
package modeldef.com.telrito.dfc.mda;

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

public class PIMFolder extends NamedMO {
	
	private static final long serialVersionUID = 1121495834635127818L;
	
	public PIMFolder(String ClassName) throws McValidationException {
		super(ClassName);
	}
	
	public PIMFolder() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(PIMFolder.class));
	}
	
	public HashMap<String, AttributeType> getAttributeNameTypes(){
		synchronized(lock_) {
			if(nameTypesMap == null) {
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				
			}
			return nameTypesMap;
		}
	}
	private static HashMap<String, AttributeType> nameTypesMap = null;
	
	// PIMFolder 的上级：系统根，PIMFolder
	private static  LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized(lock_) {
			if(parentClasses == null) {
				parentClasses =  new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				// Two parent rules: the first has a null parent class and the second names
				// PIMFolder itself, which allows folders to nest to any depth.
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(null,1,Integer.MAX_VALUE,RelationShipType.getComposition()));//Multi instance
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(PIMFolder.class), 1,Integer.MAX_VALUE,RelationShipType.getComposition()));				
			}
			return parentClasses;
		}
	}	
	
	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	public ArrayList<ArrayList<String>> getUniqueIndexList(){
		synchronized(lock_) {
			if(unqueIndexs == null) {
				unqueIndexs = new ArrayList<ArrayList<String>>();
				// One index on PDN and name together, so two folders may share a name if their
				// parents differ.
				ArrayList<String> subList  = new ArrayList<String>();
				subList.add("PDN");
				subList.add("name");
				unqueIndexs.add(subList);
			}
			return unqueIndexs;
		}
	}
	
	//从分挑串中获取
	protected static ArrayList<String> _listDistinctAttr = null;	
	public static synchronized List<String> getDistinctAttrList(){
		if(_listDistinctAttr == null){
			_listDistinctAttr = new ArrayList<String>();
			_listDistinctAttr.add("PDN");
			_listDistinctAttr.add("name");			
		}
		return _listDistinctAttr;
	}

	public List<String> getDistingualishQueryList(){
		return getDistinctAttrList();
	}		
	
	

	public static String getNameFromDistingualishID(String distID) {
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		// Reads index 2 of the list returned by MDUtil.queryDistingualish, so this depends on that
		// list's layout for IDs built from PDN and name.
		return lstS.get(2);
	}	
	
	
}
