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
 * Physical machine
 *
 */
public class Machine extends PhysicalBase{

	private static final long serialVersionUID = -164401500373813417L;
	
	/**
	 * The type map, the accessors and the unique index all use this one attribute key, which keeps
	 * the three in step.
	 */
	public static final String attr_IPAddress = "IPAddress";

	public Machine() throws McValidationException
	{
		this(MDUtil.getClassNameForSysteMO(Machine.class));
	}
	 
	public Machine(String ClassName) throws McValidationException {
		super(ClassName);
	}

	private static HashMap<String,AttributeType> nameTypesMap = null;

	// Shared per class, built once under lock_.
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if(null==nameTypesMap){
				// Putting IPAddress into a shallow clone, rather than into the parent's map, keeps
				// the attribute out of PhysicalBase's cached map.
				nameTypesMap =(HashMap<String, AttributeType>)super.getAttributeNameTypes().clone();
				try {
					nameTypesMap.put(attr_IPAddress, new AttributeType(attr_IPAddress, "127.0.0.1", "String",
							String.class, "1", "150", false, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
					// If building the AttributeType throws, the process exits with status 2, and
					// no map without IPAddress is returned.
					System.exit(2);			
				}							
			}
		}
		return nameTypesMap;
	}
	
	public String getIPAddress(){
		return getAttribute(attr_IPAddress).toString();
	}
	
	public void setIPAddress(String ip) throws McValidationException{
		setAttribute(attr_IPAddress,ip);
	}
		
	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	// Shared per class, built once under lock_.
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if(null==parentClasses){
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DSFolder.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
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
				// The index has a single attribute here, unlike the PDN-plus-name pair used by the
				// other physical classes.
				subList1.add(Machine.attr_IPAddress);
				unqueIndexs.add(subList1);
			}
		}
		return unqueIndexs;
	}
}
