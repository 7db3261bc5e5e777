/*
 * Describes an exclude-rule managed object for entry forwarding: each instance records one agent
 * link, held as an RDN string, under an MsRegEntry parent. The model metadata it reports
 * (attribute types, parent and related classes, unique key, distinguishing attributes) is built
 * lazily on the first call into static fields and then handed to every instance, so it is shared
 * class-wide and callers must not mutate it. The related-class list names SshAgentMO and
 * MsExternalAgent as dependency targets, and PDN plus linkAgent forms the single unique key.
 */
package modeldef.com.telrito.ms;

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

import modeldef.com.telrito.dfc.physical.SshAgentMO;

/**
  *
  *入口转发exclude规则MO
  *
  */
public class MsEntryAgentExclude extends SysMDBase {

    private static final long serialVersionUID = 8378144238000867707L;
    /**
     * Stored attribute key for the agent link; the unique index and the distinct list both reuse
     * it, so changing the value changes both.
     */
    public static final String attr_Agent = "linkAgent";

	public MsEntryAgentExclude() throws com.telrito.model.exception.McValidationException{
		// Resolves the system class name through MDUtil and delegates to the named constructor.
		this(MDUtil.getClassNameForSysteMO(MsEntryAgentExclude.class));
	}

	public MsEntryAgentExclude(String ClassName ) throws com.telrito.model.exception.McValidationException{
		super(ClassName);
	}

	//一次性缓存不允许改变的量
	private static HashMap<String, AttributeType> nameTypesMap = null;
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes()
	{
		// Built once under lock_ as a shallow clone of the superclass map plus linkAgent, so the
		// parent's map stays untouched; a validation failure while building is logged and ends the
		// process with status 1.
		synchronized(lock_)
		{
			try
			{
				if(nameTypesMap == null)
				{
				 	nameTypesMap =(HashMap<String, AttributeType>)super.getAttributeNameTypes().clone();
				 	nameTypesMap.put(attr_Agent, new AttributeType(attr_Agent, //名称
	                         null,//初始值
	                         "ManagedData", //属性类型
	                         String.class,//属性所对应的java class
	                         1000L,  //最大长度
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

	public void setAgent(String agt) throws McValidationException {
		// Only the RDN part of the supplied DN, as returned by DNParser.getRDN, is stored, not the
		// full DN.
		this.setAttribute(attr_Agent, DNParser.getRDN(agt));
	}

	public String getAgent() {
		return getAttribute(attr_Agent).toString();
	}

    private static LinkedList<RelationShipNumBetweenSourceAndTarget>  parentClasses = null;
    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized(lock_) {
            if(parentClasses == null) {
                parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
                // One composition parent, MsRegEntry, declared with counts 1 and
                // Integer.MAX_VALUE.
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget (MDUtil.getClassNameForMo(MsRegEntry.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }
	
	//维护入口转发者
    private static LinkedList<RelationShipNumBetweenSourceAndTarget>  relateToClasses = null;
    public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
        synchronized(lock_) {
            if(relateToClasses == null) {
                relateToClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
                relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(SshAgentMO.class), Integer.MAX_VALUE, Integer.MAX_VALUE, RelationShipType.getDependency()));
                relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(MsExternalAgent.class), Integer.MAX_VALUE, Integer.MAX_VALUE, RelationShipType.getDependency()));
            }
            return relateToClasses;
        }
    }

	//一次性缓存不允许改变的量
	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized(lock_) {
			if(unqueIndexs == null) {
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add("PDN");
				// PDN plus the agent make one combined key, so the same agent under the same
				// parent counts as a duplicate.
				subList1.add(attr_Agent);
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}

    //一次性缓存不允许改变的量
    protected static ArrayList<String> _listDistinctAttr = null;

    /**
     * Static synchronized, so it locks on the class rather than on lock_;
     * getDistingualishQueryList below simply returns this shared list.
     */
    public static synchronized List<String> getDistinctAttrList() {
            if(_listDistinctAttr == null) {
                _listDistinctAttr = new ArrayList<String>();
                _listDistinctAttr.add("PDN");
                _listDistinctAttr.add(MsEntryAgentExclude.attr_Agent);
            }
            return _listDistinctAttr;
        }
 
    public List<String> getDistingualishQueryList(){
        return  getDistinctAttrList();
    }

}
