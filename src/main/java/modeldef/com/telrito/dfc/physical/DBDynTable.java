/*
 * Describes a table object in a physical datasource whose name is read from its "name" attribute.
 * It also supplies per-class metadata to the model layer: an attribute-type map copied from
 * PhysicalBase, a single parent of the DBDatasource class in a composition relationship, and one
 * unique index over PDN and name. Each metadata getter fills a private static field on its first
 * call under lock_. After that it hands the same object to every instance, so changing a returned
 * collection changes it for all DBDynTable objects.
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

/**
 * Table would exist in Physcical datasource.
 *
 */
public class DBDynTable extends PhysicalBase{

	private static final long serialVersionUID = -8659812472074024863L;

	public DBDynTable() throws McValidationException
	{
		this(MDUtil.getClassNameForSysteMO(DBDynTable.class));
	}
	 
	public DBDynTable(String ClassName) throws McValidationException {
		super(ClassName);
	}

	private static HashMap<String,AttributeType> nameTypesMap = null;

	// Shared per class, built once under lock_.
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if(null==nameTypesMap){
				// The cast is needed because HashMap.clone() returns Object. The copy is shallow,
				// so this class's map is a separate HashMap from PhysicalBase's cached one.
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
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DBDatasource.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
			}
		}
		return parentClasses;
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if(null==unqueIndexs){
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1= new ArrayList<String>();
				subList1.add("PDN");
				subList1.add("name");
				unqueIndexs.add(subList1);
			}
		}
		return unqueIndexs;
	}
	
	/**
	 * The result is the toString() of the "name" attribute, and it is the same for any lDate
	 * value.
	 */
	public String getDynamicTableName(long lDate){
		return getAttribute("name").toString();		
	}

}
