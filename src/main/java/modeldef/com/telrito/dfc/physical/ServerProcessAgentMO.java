/*
 * Describes the server's own internal process as an agent, extending SshAgentMO. The constructor
 * fixes its name, a localhost address, a set application name and setUseOtherDB(false). It reports
 * itself as a server process, with RMI and NIO ports taken from MppContext and CRpcServer. Its
 * unique index over PDN and ID is built once under lock_.
 */
package modeldef.com.telrito.dfc.physical;

import com.telrito.common.util.MppContext;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.mgr.MDUtil;
import com.telrito.nio.crpc.CRpcServer;

import java.util.ArrayList;

public class ServerProcessAgentMO extends SshAgentMO{

	private static final long serialVersionUID = -6391019048048575275L;

	public ServerProcessAgentMO() throws McValidationException
	{
		this(MDUtil.getClassNameForSysteMO(ServerProcessAgentMO.class));
	}
	 
	public ServerProcessAgentMO(String ClassName) throws McValidationException {
		super(ClassName);
		
		// These values are set after super(ClassName) returns.
		setName("Server Internal Process");
		setIPAddr("localhost");
		setApplication("FlowCenter");
		setUseOtherDB(false);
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
	public boolean isServerProcess() {
		return true;
	}
	
	@Override
	public int getRmiPort(){
		return MppContext.getRmiPort();
	}
	
	@Override
	public int getNioPort(){
		// The NIO port is read from CRpcServer on each call and is not stored on this object.
		return CRpcServer.getNioPort();
	}
}
