/*
 * Describes a table in a physical datasource, with a getter and setter over its "name" attribute.
 * It also supplies per-class metadata: an attribute-type map copied from PhysicalBase, two allowed
 * parent classes in composition relationships, and one unique index over PDN and name. Each
 * metadata getter fills its own private static field on the first call, under lock_. Later calls
 * from any instance get that same object, so changing a returned collection changes it for every
 * DBTable.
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
public class DBTable extends PhysicalBase{

	private static final long serialVersionUID = -7023870121101227812L;

	public DBTable() throws McValidationException
	{
		this(MDUtil.getClassNameForSysteMO(DBTable.class));
	}
	 
	public DBTable(String ClassName) throws McValidationException {
		super(ClassName);
	}

	private static HashMap<String,AttributeType> nameTypesMap = null;

	// Shared per class, built once under lock_.
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if(null==nameTypesMap){
				// The shallow clone gives DBTable its own HashMap, so entries put into it are kept
				// apart from PhysicalBase's cached map.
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
				// A DBTable may sit under either a DBDatasource or a DBDynTable, and both entries
				// use the same bounds, 1 and Integer.MAX_VALUE.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DBDatasource.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DBDynTable.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
			}
		}
		return parentClasses;
	}	

	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if(null==unqueIndexs){
				unqueIndexs = new ArrayList<ArrayList<String>>();
				// Both names go into one inner list, which forms a single two-attribute index
				// rather than two separate ones.
				ArrayList<String> subList1= new ArrayList<String>();
				subList1.add("PDN");
				subList1.add("name");
				unqueIndexs.add(subList1);
			}
		}
		return unqueIndexs;
	}
	
	public String getTableName(){
		return getAttribute("name").toString();
	}
	
	/**
	 * This writes through setAttribute, so any McValidationException that call raises for the
	 * value reaches the caller.
	 */
	public void setTableName(String aTableName) throws McValidationException{
		setAttribute("name", aTableName);
	}
}
