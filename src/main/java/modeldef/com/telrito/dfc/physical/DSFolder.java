/*
 * Describes a folder object in the physical model, which can sit inside PhysicalRoot or inside
 * another DSFolder. It supplies per-class metadata: an attribute-type map copied from
 * PhysicalBase, those two parent relationships, and one unique index over PDN and name. Each
 * getter builds its private static field once under lock_ and then returns that same object to
 * every instance.
 */
package modeldef.com.telrito.dfc.physical;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class DSFolder extends PhysicalBase{

	private static final long serialVersionUID = 1956469068459552125L;

	public DSFolder() throws McValidationException
	{
		this(MDUtil.getClassNameForSysteMO(DSFolder.class));
	}
	 
	public DSFolder(String ClassName) throws McValidationException {
		super(ClassName);
	}

	private static HashMap<String,AttributeType> nameTypesMap = null;

	// Shared per class, built once under lock_.
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if(null==nameTypesMap){
				// The cast is needed because HashMap.clone() returns Object. The copy is shallow,
				// so this class keeps a map separate from PhysicalBase's.
				nameTypesMap =(HashMap<String, AttributeType>)super.getAttributeNameTypes().clone();
			}
		}
		return nameTypesMap;
	}
	
	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	// Shared per class, built once under lock_.
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if(null==parentClasses){
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(PhysicalRoot.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
				// Listing DSFolder as a parent of itself lets a folder hold other folders, with
				// the same bounds as the PhysicalRoot entry.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DSFolder.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
			}
		}
		return parentClasses;
	}
	
	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if(null==unqueIndexs){
				// There is one inner list holding two names, which makes a single combined index
				// over PDN and name.
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1= new ArrayList<String>();
				subList1.add("PDN");
				subList1.add("name");
				unqueIndexs.add(subList1);
			}
		}
		return unqueIndexs;
	}
}
