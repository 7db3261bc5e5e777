/*
 * Models a worker placed under an AgentMO by composition, holding an RMI port and three status
 * attributes: status code, last ping time and error description. The status setters catch
 * validation errors and print them instead of throwing; setStatus falls back to STATUS_DISCONNECT,
 * and setting STATUS_CONNECTED clears the error text. setRmiPort checks the port range before
 * storing it. resetStatus and copyStatusProps move all three status values together, and the
 * attribute table, parent relation and unique index are built once into static fields under lock_.
 */
package modeldef.com.telrito.dfc.physical;

import com.telrito.common.util.SrvRes;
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

public class AgentWorker extends SysMDBase {

	private static final long serialVersionUID = -2955046462149213176L;

	public static final int s_DefaultPort = 1077;

	// 配置信息的属性定义.
	public static final String attr_RMIPort = "RMIPort";

	// 状态属性信息的定义.
	public static final String attr_Status = "Status";
	public static final String attr_LastPingTime = "LastPingTime";
	public static final String attr_ErrorDesc = "ErrorDesc";

	public static final int STATUS_CONNECTED = 1;
	public static final int STATUS_DISCONNECT = 0;

	public int getStatus() {
		return getAttribute(attr_Status).toInt();
	}

	/**
	 * Maps 1 to "Connected", 0 to "Disconnect" and any other stored code to "Unknown", each
	 * localized through SrvRes.
	 */
	public String getStatusDesc() {
		if(getStatus()==STATUS_CONNECTED){
			return SrvRes.getString("Connected");
		}else if(getStatus()==STATUS_DISCONNECT){
			return SrvRes.getString("Disconnect");
		}else{
			return SrvRes.getString("Unknown");
		}
	}

	public void setStatus(int status) {
		try {
			setAttribute(attr_Status, status);
		} catch (McValidationException exp) {
			// 设置状态出错的情况下，会设置为断开状态.
			try {
				// Fallback: a status value that fails validation is replaced with
				// STATUS_DISCONNECT, and a failure of that second write is only printed.
				setAttribute(attr_Status, STATUS_DISCONNECT);
			} catch (McValidationException e) {
				e.printStackTrace();
			}
		}

		// 设置为已连接状态时，将报错信息置空.
		if(status==STATUS_CONNECTED){
			this.setErrorDesc("");
		}
	}

	public void setErrorDesc(String errorDesc) {
		try {
			setAttribute(attr_ErrorDesc, errorDesc);
		} catch (McValidationException exp) {
			exp.printStackTrace();
		}
	}

	public String getErrorDesc() {
		return getAttribute(attr_ErrorDesc).toString();
	}

	public long getLastPingTime() {
		return getAttribute(attr_LastPingTime).toLong();
	}

	public void setLastPingTime(long lTime) {
		try {
			setAttribute(attr_LastPingTime, lTime);
		} catch (McValidationException exp) {
			exp.printStackTrace();
		}
	}

	public int getRmiPort() {
		return getAttribute(attr_RMIPort).toInt();
	}

	public void setRmiPort(int rmiPort) throws McValidationException {
		try{
			// Range errors are wrapped in McValidationException, so callers see the same exception
			// type as for an attribute validation failure.
			ToolUtilities.verifyPortRange(rmiPort);
		}catch(Exception exp){
			throw new McValidationException(exp);
		}
		setAttribute(attr_RMIPort, rmiPort);
	}

	public AgentWorker() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(AgentWorker.class));
	}

	public AgentWorker(String ClassName) throws McValidationException {
		super(ClassName);
	}

	private static HashMap<String ,AttributeType> nameTypesMap = null;
	public HashMap<String, AttributeType> getAttributeNameTypes() {

		synchronized (lock_) {
			if (nameTypesMap == null) {
				// Cloning keeps the base table unchanged while this class adds RMIPort bounded 1
				// to 65535 and the three status attributes.
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();

				try {
					nameTypesMap.put(attr_RMIPort, 
							new AttributeType(attr_RMIPort, Integer.toString(s_DefaultPort) , "Integer", Integer.class, "1", "65535",false,1, AttributeType.s_ATYPE_READ_WRITE));

					// 添加状态属性信息.
					nameTypesMap.put(attr_Status, 
							new AttributeType(attr_Status, AgentWorker.STATUS_DISCONNECT+"" , "Integer", Integer.class, null, null,false,1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_LastPingTime, 
							new AttributeType(attr_LastPingTime, "-1" , "Long", Long.class, null, null,false,1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(attr_ErrorDesc, 
							new AttributeType(attr_ErrorDesc, "" , "String", String.class, null, "2000",true, 1, AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
					// A failed definition ends the process with exit code 2.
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
				// The only parent is AgentMO, with 1 to Integer.MAX_VALUE composition links.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(
						(MDUtil.getClassNameForMo(AgentMO.class)),1,Integer.MAX_VALUE, RelationShipType.getComposition()));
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
				// The single unique index pairs "PDN" with RMIPort.
				subList.add("PDN");
				subList.add(attr_RMIPort);
				unqueIndexs.add(subList);
			}
			return unqueIndexs ;
		}
	}

	public void resetStatus(){
		// Restores the same values the attribute table uses as defaults: disconnected, ping time
		// -1, empty error text.
		this.setStatus(STATUS_DISCONNECT);
		this.setLastPingTime(-1);
		this.setErrorDesc("");
	}
	/**
	 * 复制状态相关属性.
	 * 
	 * @param sourceMo
	 */
	public void copyStatusProps(AgentWorker sourceMo){
		// Going through this object's setters means a connected status first clears the error
		// text, and the source's error text then overwrites it because setErrorDesc runs last.
		this.setStatus(sourceMo.getStatus());
		this.setLastPingTime(sourceMo.getLastPingTime());
		this.setErrorDesc(sourceMo.getErrorDesc());
	}
}
