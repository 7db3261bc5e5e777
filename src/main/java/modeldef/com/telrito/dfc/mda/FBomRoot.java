/*
 * Describes the single root folder of the F.BOM tree. It reuses FBomFolder's attribute schema,
 * keeps it in its own static map, and declares no unique indexes. Its one parent rule is a
 * composition to a null parent class with bounds 1 and 1. It reports a localized fixed name.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.common.util.SrvRes;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FBomRoot extends FBomFolder{

		
	private static final long serialVersionUID = 3203218149774304037L;

	public FBomRoot(String ClassName) throws McValidationException {
		super(ClassName);
	}
	
	public FBomRoot() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(FBomRoot.class));
	}
	
	
	public HashMap<String, AttributeType> getAttributeNameTypes(){
		// The same cloning pattern as its parents, but this static map belongs to FBomRoot, so
		// FBomFolder's map is left as it is.
		synchronized(lock_) {
			if(nameTypesMap == null) {
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				
			}
			return nameTypesMap;
		}
	}
	private static HashMap<String, AttributeType> nameTypesMap = null;

	
	// Single root instance under the system root
	private static  LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized(lock_) {
			if(parentClasses == null) {
				parentClasses =  new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();				
				// The null source class with bounds of 1 and 1 matches isSingletonInstance below.
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(null,1,1,RelationShipType.getComposition()));				
			}
			return parentClasses;
		}
	}	
	
	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	public ArrayList<ArrayList<String>> getUniqueIndexList(){
		synchronized(lock_) {
			// The list is empty, so no attribute combination is declared unique.
			if(unqueIndexs == null) {
				unqueIndexs = new ArrayList<ArrayList<String>>();
			}
			return unqueIndexs;
		}
	}	
	
	public boolean isSingletonInstance() {
		return true;
	}
	
	@Override
	public String getName() {
		// Always returns the SrvRes lookup of "F.BOM Root", whatever name is stored on the
		// instance.
		return SrvRes.getString("F.BOM Root");
	}	
}
