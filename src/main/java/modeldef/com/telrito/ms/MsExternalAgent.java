/*
 * Models an external subscriber reachable at an address and port, placed under an MsRegRoot
 * parent. Its name is not set on its own: setAddress and setPort each rewrite it from
 * ZkAgentInfo.getExtServerID over the current address and port, so after both calls it reflects
 * the pair, and toString pairs that ID with the label. Address plus port is both the unique key
 * and the distinguishing attribute list. Attribute types and the other metadata lists are built
 * once into static fields on first use and shared by all instances.
 */
package modeldef.com.telrito.ms;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.microService.ZkAgentInfo;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.NamedMO;

/**
  *
  *外部订阅方
  *
  */
public class MsExternalAgent extends NamedMO {

	private static final long serialVersionUID = 8378144238000867707L;
    /**
     * Display label only; it takes no part in the name, the unique key or the agent ID.
     */
    public static final String attr_Label = "label";
	public static final String attr_Address = "address";
    public static final String attr_Port = "port";

	public MsExternalAgent() throws com.telrito.model.exception.McValidationException{
		this(MDUtil.getClassNameForSysteMO(MsExternalAgent.class));
	}

	public MsExternalAgent(String ClassName ) throws com.telrito.model.exception.McValidationException{
		super(ClassName);
	}

	//一次性缓存不允许改变的量
	private static HashMap<String, AttributeType> nameTypesMap = null;
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes()
	{
		synchronized(lock_)
		{
			try
			{
				if(nameTypesMap == null)
				{
				 	// Shallow clone of the NamedMO attribute map, extended with label, address and
				 	// port and built once under lock_; a validation failure is logged and ends the
				 	// process with status 1.
				 	nameTypesMap =(HashMap<String, AttributeType>)super.getAttributeNameTypes().clone();
				 	nameTypesMap.put(attr_Label, new AttributeType(attr_Label, //名称
                         "",//初始值
                         "String", //属性类型
                         String.class,//属性所对应的java class
                         null,
                         "256",  //最大长度
                         false,//是否是rdn
                         1,
                         AttributeType.s_ATYPE_READ_WRITE));
				 	nameTypesMap.put(attr_Address, new AttributeType(attr_Address, //名称
                         "127.0.0.1",//初始值
                         "String", //属性类型
                         String.class,//属性所对应的java class
                         "1",
                         "512",  //最大长度
                         false,//是否是rdn
                         1,
                         AttributeType.s_ATYPE_READ_WRITE));
				 	// Port is Integer-typed with initial value -1 and no length bounds.
				 	nameTypesMap.put(attr_Port, new AttributeType(attr_Port, //名称
                         "-1",//初始值
                         "Integer", //属性类型
                         Integer.class,//属性所对应的java class
                         null,
                         null,
                         false,//是否是rdn
                         1,
                         AttributeType.s_ATYPE_READ_WRITE));
				}
			}
			catch(com.telrito.model.exception.McValidationException  ex)
			{
				ToolUtilities.fatal(this.getClass().getSimpleName(), ex);
				System.exit(1);
			}
		}
		return nameTypesMap;
	}

	public String getLabel() {
	    return this.getAttribute(attr_Label).toString();
	}
	
	/**
	 * 设置对外显示时的标签
	 * @param label
	 * @throws McValidationException
	 */
	public void setLabel(String label) throws McValidationException {
	    this.setAttribute(attr_Label, label);
	}
	
    public String getAddress() {
        return this.getAttribute(attr_Address).toString();
    }
    public void setAddress(String addr) throws McValidationException { 
    	this.setAttribute(attr_Address, addr);
    	// The name is recomputed from the new address and whatever port is stored now, so setting
    	// the address before the port leaves an interim name built with the old port.
    	this.setName(getAgentID());
    }

    public int getPort() {
        return this.getAttribute(attr_Port).toInt();
    }
    public void setPort(int port) throws McValidationException {
        this.setAttribute(attr_Port, port);
        // Same recomputation as in setAddress; whichever setter runs last determines the final
        // name.
        this.setName(getAgentID());
    }
    
   

    private static LinkedList<RelationShipNumBetweenSourceAndTarget>  parentClasses = null;
    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized(lock_) {
            if(parentClasses == null) {
                parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
                // Composition parent is MsRegRoot, with counts 1 and Integer.MAX_VALUE.
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget (MDUtil.getClassNameForMo(MsRegRoot.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }

	//一次性缓存不允许改变的量
	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized(lock_) {
			if(unqueIndexs == null) {
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				// Uniqueness is on the address and port pair; two agents may share an address if
				// their ports differ.
				subList1.add(attr_Address);
				subList1.add(attr_Port);
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}

    //一次性缓存不允许改变的量
    protected static ArrayList<String> _listDistinctAttr = null;

    /**
     * Static synchronized, so it locks on the class rather than on lock_.
     */
    public static synchronized List<String> getDistinctAttrList() {
            if(_listDistinctAttr == null) {
                _listDistinctAttr = new ArrayList<String>();
                _listDistinctAttr.add(MsExternalAgent.attr_Address);
                _listDistinctAttr.add(MsExternalAgent.attr_Port);
            }
            return _listDistinctAttr;
        }
    public List<String> getDistingualishQueryList(){
        return  MsExternalAgent.getDistinctAttrList();
    }

    public String getAgentID() {
    	// Computed on each call from the stored address and port and never cached, so it follows
    	// later changes to either attribute.
    	return ZkAgentInfo.getExtServerID(this.getAddress(), this.getPort());
    }
    
    @Override
    public String toString() {
    	// Combines the agent ID and the label through ToolUtilities.getNameAndLabel.
    	return ToolUtilities.getNameAndLabel(getAgentID(), getLabel());
    }
}
