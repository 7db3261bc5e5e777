/*
 * Models an agent reached over RMI at an IP address and port, with its values kept as named
 * attributes of the model base class. validatAgentMo checks name, address and port; getRmiContext
 * turns address and port into an RMI prefix, and tryConnect uses that prefix to look up a remote
 * service factory and fetch the guardian service from it. The attribute table, parent relations
 * and unique indexes are each built once into a static field under lock_ and shared by every
 * instance.
 */
package modeldef.com.telrito.dfc.physical;

import com.telrito.common.intf.ServiceObjectFactory;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.gardian.GuardianIntf;
import com.telrito.jmxfw.util.rmi.RmiFactory;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.rmi.Remote;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class AgentMO extends PhysicalBase{

	private static final long serialVersionUID = 1864035279340899147L;

	/**
	 * getAgentText maps an agent carrying exactly this name to NATIVE_NAME_CH instead of showing
	 * the raw name.
	 */
	public static final String NATIVE = "$Native";
	public static final String NATIVE_NAME_EN = "Local Mate Agent";
	public static final String NATIVE_NAME_CH = SrvRes.getString("Local Mate Agent");

	/**
	 * Becomes the RMIPort default in the attribute table, stored as its decimal text.
	 */
	public static final int s_DefaultPort = 1077;

	// 配置信息的属性定义.
	public static final String attr_IPAddr = "IPAddr";
	public static final String attr_RMIPort = "RMIPort";

	// 状态属性信息的定义.
	public static final String attr_Status = "Status";
	public static final String attr_LastPingTime = "LastPingTime";
	public static final String attr_ErrorDesc = "ErrorDesc";

	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_DISCONNECT = 0;


	@Override
	public void setName(String aName) throws McValidationException {
		if(ToolUtilities.isStringEmpty(aName)){
			throw new McValidationException("Name should not be empty");
		}
		super.setName(aName);
	}

	/**
	 * Checks run in order, so the first failure wins: a blank or whitespace-only name, then a null
	 * or blank IP, then whatever verifyPortRange throws for the port.
	 */
	public static void validatAgentMo(AgentMO agent) throws Exception{
		if(ToolUtilities.isStringEmpty(agent.getName())||ToolUtilities.isStringEmpty(agent.getName().trim())){
			throw new Exception(SrvRes.getString("Agent need a unique name for agent"));
		}
		if(agent.getIPAddr()==null||agent.getIPAddr().trim().equals("")){
			throw new Exception(SrvRes.getString("IP address is empty"));
		}
		ToolUtilities.verifyPortRange(agent.getRmiPort());
	}

	/**
	 * Address and port joined into an RMI prefix, e.g. IP "hostA" and port 1077 give
	 * "//hostA:1077/".
	 */
	public String getRmiContext(){
		return "//"+getIPAddr()+":"+getRmiPort()+"/";
	}

	public GuardianIntf tryConnect() throws Exception{
		try{
			// The fixed service name is appended to the context to form the lookup address.
			String ServiceIRP = getRmiContext()+"SYSMAN_RMI_SERVICE";
			Remote rmt = RmiFactory.getInstance().lookup(ServiceIRP);
			if(rmt==null){
				throw new Exception("RMI service is not startup : "+ServiceIRP);
			}
			// The looked-up object must also be a ServiceObjectFactory, and the guardian is
			// requested from it by name.
			return (GuardianIntf)((ServiceObjectFactory)rmt).getService("SERVICE_GUARDIAN");
		}catch(Exception exp){
			throw new Exception(SrvRes.getString("Can not connect agent at")+" : "+getIPAddr()+":"+getRmiPort(), exp);
		}
	}

	public String getIPAddr() {
		return getAttribute(attr_IPAddr).toString();
	}

	public void setIPAddr(String addr) throws McValidationException {
		setAttribute(attr_IPAddr, addr);
	}

	public String getSpecialName(){
		String sName = getIPAddr()+":"+getRmiPort() ;
		return sName ;
	}

	public int getRmiPort() {
		return getAttribute(attr_RMIPort).toInt();
	}

	public void setRmiPort(int rmiPort) throws McValidationException {
		setAttribute(attr_RMIPort, rmiPort);
	}

	public AgentMO() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(AgentMO.class));
	}

	public AgentMO(String ClassName) throws McValidationException {
		super(ClassName);
	}

	/**
	 * Shared by all AgentMO instances and filled on the first getAttributeNameTypes call only.
	 */
	private static HashMap<String ,AttributeType> nameTypesMap = null;
	public HashMap<String, AttributeType> getAttributeNameTypes() {

		synchronized (lock_) {
			if (nameTypesMap == null) {
				// A clone of the base table is extended, so the base class's own table is left
				// unchanged.
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					// IPAddr defaults to the loopback address, RMIPort to s_DefaultPort, Status to
					// STATUS_DISCONNECT, LastPingTime to -1 and ErrorDesc to empty text.
					nameTypesMap.put(attr_IPAddr, 
							new AttributeType(attr_IPAddr, "127.0.0.1" , "String", String.class, "1", "22",false,1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_RMIPort, 
							new AttributeType(attr_RMIPort, Integer.toString(s_DefaultPort) , "Integer", Integer.class, null, null,false,1, AttributeType.s_ATYPE_READ_WRITE));

					// 添加状态属性信息.
					nameTypesMap.put(attr_Status, 
							new AttributeType(attr_Status, AgentMO.STATUS_DISCONNECT+"" , "Integer", Integer.class, null, null,false,1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_LastPingTime, 
							new AttributeType(attr_LastPingTime, "-1" , "Long", Long.class, null, null,false,1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_ErrorDesc, 
							new AttributeType(attr_ErrorDesc, "" , "String", String.class, null, "2000",true, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
					// If any definition fails validation, the process exits with code 2.
					System.exit(2);
				}
			}
			return nameTypesMap ;
		}
	}



	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName()
	throws McValidationException {

		synchronized (lock_) {
			if(parentClasses ==null){
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget> ();
				// Two parent entries are registered, one with no class name and one naming
				// Machine, each allowing 1 to Integer.MAX_VALUE composition links.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(
						null,1,Integer.MAX_VALUE, RelationShipType.getComposition()));
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(
						(MDUtil.getClassNameForMo(Machine.class)),1,Integer.MAX_VALUE, RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	public ArrayList<ArrayList<String>> getUniqueIndexList() {

		synchronized (lock_) {
			if(unqueIndexs==null){
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList = null;
				subList = new ArrayList<String>();
				subList.add("name");
				unqueIndexs.add(subList);

				subList = new ArrayList<String>();
				// A second unique index makes the IPAddr and RMIPort pair unique together, next to
				// the name-only index.
				subList.add(attr_IPAddr);
				subList.add(attr_RMIPort);
				unqueIndexs.add(subList);
			}
			return unqueIndexs ;
		}
	}

	@Override
	public String toString(){
		// Gives "name(host:port)", e.g. "a1(hostA:1077)".
		return this.getName()+"("+getIPAddr()+":"+getRmiPort()+")";
	}

	public boolean isNativeAgent(){
		return false ;
	}

	public String getNameText(){
		return getAgentText(this.getName());
	}

	public static String getAgentText(String agentName){
		// Empty names map to the localized "None Agent", the NATIVE name to NATIVE_NAME_CH, and
		// any other name is returned as is.
		if(ToolUtilities.isStringEmpty(agentName)){
			return SrvRes.getString("None Agent");
		}else if(ToolUtilities.isStringEqual(agentName, AgentMO.NATIVE)){
			return NATIVE_NAME_CH;
		}else{
			return agentName;
		}
	}
}
