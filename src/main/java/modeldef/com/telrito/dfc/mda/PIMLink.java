/*
 * Describes a link object that can only live inside a PIMFolder and points to another model object
 * through the dependPIM attribute, which is stored as an RDN. Its schema clones the parent's
 * schema and adds dependPIM, building it once into a static map. dependPIM alone forms the unique
 * index, while the distinguished ID combines PDN and dependPIM. The static helpers parse a link's
 * distinguished ID, then parse one of its elements a second time to reach a name.
 */
package modeldef.com.telrito.dfc.mda;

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

public class PIMLink extends SysMDBase {

	
	private static final long serialVersionUID = 4995788695025517106L;

	
	public static final String s_DependPIM = "dependPIM";
	
	public PIMLink(String ClassName) throws McValidationException {
		super(ClassName);
	}
	
	public PIMLink() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(PIMLink.class));
	}	
	
	public HashMap<String, AttributeType> getAttributeNameTypes(){
		synchronized(lock_) {
			try {					
				if(nameTypesMap == null) {				
					nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();				
					// dependPIM is declared with type "ModelObject" but Java class String, and
					// with a 128L argument.
					nameTypesMap.put(s_DependPIM, new AttributeType(s_DependPIM, null, "ModelObject",
									String.class, 128L, true,1,AttributeType.s_ATYPE_READ_WRITE));	
				}
				
			} catch (McValidationException e) {
				// A validation failure is reported through ToolUtilities.fatal under this class's
				// simple name; the method then returns nameTypesMap, which can still be null.
				ToolUtilities.fatal(this.getClass().getSimpleName(),e);
			}
			return(nameTypesMap);
		}
	}
	private static HashMap<String, AttributeType> nameTypesMap = null;
	
	// Link 的上级：PIMFolder
	private static  LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized(lock_) {
			if(parentClasses == null) {
				parentClasses =  new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				// The only parent rule is PIMFolder, with no upper count on links in a folder.
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(PIMFolder.class), 1,Integer.MAX_VALUE,RelationShipType.getComposition()));				
			}
			return parentClasses;
		}
	}
	
	public void setDependPIM(String sDependPIM) throws McValidationException{
		// Only the RDN of the given DN is stored.
		setAttribute(PIMLink.s_DependPIM,DNParser.getRDN(sDependPIM));
	}
	
	public String getDependPIM() {
		return getAttribute(PIMLink.s_DependPIM).toString();
	}
	
	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	public ArrayList<ArrayList<String>> getUniqueIndexList(){
		synchronized(lock_) {
			if(unqueIndexs == null) {
				unqueIndexs = new ArrayList<ArrayList<String>>();
				// Unlike PIMFolder's index, this one leaves out PDN, so the dependPIM value alone
				// must be unique.
				ArrayList<String> subList  = new ArrayList<String>();				
				subList.add(s_DependPIM);				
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
			_listDistinctAttr.add(s_DependPIM);			
		}
		return _listDistinctAttr;
	}
	
	public List<String> getDistingualishQueryList(){
		return getDistinctAttrList();
	}		

	public static String getPimNameFromDistingualishID(String distID) {
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		// Element 2 of the link's parsed ID is itself parsed as a distinguished ID, and element 2
		// of that result is returned.
		lstS = MDUtil.queryDistingualish(lstS.get(2));
		return lstS.get(2);
	}
	
	public static String getFolderFromDistingualishID(String distID) {
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		// Uses element 1 of the link's parsed ID instead, parses it again, and returns element 2
		// of that result as the folder name.
		lstS = MDUtil.queryDistingualish(lstS.get(1));
		return lstS.get(2);
	}		
	
	
}
