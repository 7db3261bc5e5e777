/*
 * Describes the built-in native agent, a subclass of AgentMO. Its constructor fixes the name to
 * "$Native" and the address to localhost, it reports itself as native, and it takes its RMI port
 * from MppContext. It also keeps its own copy of the attribute-type map and a unique index over
 * PDN and ID. Each is built once under lock_ and shared by all instances.
 */
package modeldef.com.telrito.dfc.physical;

import com.telrito.common.util.MppContext;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class NativeAgentMO extends AgentMO{

	private static final long serialVersionUID = -6391019048048575275L;

	public NativeAgentMO() throws McValidationException
	{
		this(MDUtil.getClassNameForSysteMO(NativeAgentMO.class));
	}
	 
	public NativeAgentMO(String ClassName) throws McValidationException {
		super(ClassName);
		// These setters run after super(ClassName), so the fixed values are applied after the
		// superclass constructor has returned.
		setName("$"+"Native");
		setIPAddr("localhost");
	}

	private static HashMap<String,AttributeType> nameTypesMap = null;

	// Shared per class, built once under lock_.
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if(null==nameTypesMap){
				nameTypesMap =(HashMap<String, AttributeType>)super.getAttributeNameTypes().clone();
			}
		}
		return nameTypesMap;
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if(null==unqueIndexs){
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1= new ArrayList<String>();
				subList1.add("PDN");
				subList1.add("ID");
				unqueIndexs.add(subList1);
			}
		}
		return unqueIndexs;
	}

	@Override
	public boolean isNativeAgent() {
		return true;
	}
	
	@Override
	public int getRmiPort(){
		// The port comes from MppContext.getRmiPort() and not from any field of this object.
		return MppContext.getRmiPort();
	}
}
