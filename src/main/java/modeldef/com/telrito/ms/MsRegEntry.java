/*
 * Defines a service registration entry whose values live as named attributes of the base model
 * object, not as Java fields. The attribute schema, parent relation, unique index and
 * distinguishing attribute list are each built once, on first call, and cached in static fields,
 * so every instance gets the same objects back. The instance-level caches are built under lock_,
 * and getDistinctAttrList is synchronized on the class. Typed getters and setters read and write
 * these attributes through the attr_ keys, and the service key is stored as the name. toInfo
 * copies the values out to an MsRegEntryInfo, and setByInfo copies them back in.
 */
package modeldef.com.telrito.ms;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.microService.MsRegAgentPath;
import com.telrito.dfc.microService.MsRegEntryInfo;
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
 * 这是一个服务注册条目
 */
public class MsRegEntry extends NamedMO {

	private static final long serialVersionUID = -6647274817981133853L;

	/**
	 * Attribute keys shared by the schema in getAttributeNameTypes and by the accessors, so each
	 * value is stored under the same key it is declared with.
	 */
	final static public String attr_Label = "label";
	final static public String attr_Version = "version";
	final static public String attr_Desc = "desc";
	final static public String attr_Implement = "implement";
	final static public String attr_LocalSimulator = "localSimulator";//本地模拟器
	final static public String attr_restful_permission = "restfulPermission";//restful 权限信息

	/**
	 * Resolves this class's model class name through MDUtil and hands it to the String
	 * constructor.
	 */
	public MsRegEntry() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(MsRegEntry.class));
    }

	public MsRegEntry(String className) throws McValidationException {
		super(className);
	}

	/**
	 * Shared by all instances; it stays null until the first call to getAttributeNameTypes.
	 */
	private static HashMap<String,AttributeType> nameTypesMap = null;
	@Override
	public HashMap<String,AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if(nameTypesMap == null) {
				// Starts from the base class's local attribute types and adds this entry's
				// attributes. A put under an existing key such as "name" replaces the earlier
				// type.
				nameTypesMap = super.getLoaclAttributeNameTypes();

				try {
					AttributeType attrName = new AttributeType("name", "", "String",String.class,"1", "1024",false,1,AttributeType.s_ATYPE_READ_WRITE);

					// Each attribute gets a display label looked up through SrvRes.
					attrName.setLable(SrvRes.getString("Name"));
					nameTypesMap.put("name", attrName);

					AttributeType attrLabel = new AttributeType(attr_Label, "", "String",String.class,"1", "150",true,1,AttributeType.s_ATYPE_READ_WRITE);

					attrLabel.setLable(SrvRes.getString("Label"));
					nameTypesMap.put(attr_Label, attrLabel);

					AttributeType attrVersion = new AttributeType(attr_Version, "", "String",String.class,null, "50",true,1,AttributeType.s_ATYPE_READ_WRITE);

					attrVersion.setLable(SrvRes.getString("Version"));
					nameTypesMap.put(attr_Version, attrVersion);

					AttributeType attrDesc = new AttributeType(attr_Desc, "", "String",String.class,"1", "3999",true,1,AttributeType.s_ATYPE_READ_WRITE);

					attrDesc.setLable(SrvRes.getString("Description"));
					nameTypesMap.put(attr_Desc, attrDesc);

					AttributeType attrImpl = new AttributeType(attr_Implement, "", "String",String.class,"1", "2000",true,1,AttributeType.s_ATYPE_READ_WRITE);

					attrImpl.setLable(SrvRes.getString("Implement"));
					nameTypesMap.put(attr_Implement, attrImpl);

					AttributeType attrSmlt = new AttributeType(attr_LocalSimulator, "", "String",String.class,"1", "2000",true,1,AttributeType.s_ATYPE_READ_WRITE);

					attrSmlt.setLable(SrvRes.getString("Local Simulator"));
					nameTypesMap.put(attr_LocalSimulator, attrSmlt);

					AttributeType attrRestfulPerm = new AttributeType(attr_restful_permission, "", "String",String.class,"1", "2000",true,1,AttributeType.s_ATYPE_READ_WRITE);

					attrRestfulPerm.setLable(SrvRes.getString("Restful Permission"));
					nameTypesMap.put(attr_restful_permission, attrRestfulPerm);
				} catch (McValidationException e) {
					// A validation failure while declaring the schema prints the trace and stops
					// the JVM with status 2, so callers never receive a partly built map.
					e.printStackTrace();
					System.exit(2);
				}
			}
			return nameTypesMap;
		}
	}

	/**
	 * Only delegates to the base class. getServiceKey, setServiceKey, getNameText and toInfo still
	 * reach the name through these methods.
	 */
	@Override
	@Deprecated
	public void setName(String aName) throws McValidationException {
		super.setName(aName);
	}

	@Override
	@Deprecated
	public String getName() {
		return super.getName();
	}

	public String getLabel() {
		// Passes null as the fallback for a missing label, which getNameText treats as an empty
		// label.
		return MDUtil.getAttrString(this, attr_Label, null);
	}

	public void setLabel(String label) throws McValidationException {
		setAttribute(attr_Label, label);
	}

	public String getVersion() {
		return MDUtil.getAttrString(this, attr_Version, null);
	}

	public void setVersion(String ver) throws McValidationException {
		setAttribute(attr_Version, ver);
	}

	public String getImplement() {
		return getAttribute(attr_Implement).toString();
	}

	public void setImplement(String implClass) throws McValidationException {
		setAttribute(attr_Implement, implClass);
	}

	public String getLocalSimulator() {
		return getAttribute(attr_LocalSimulator).toString();
	}

	public void setLocalSimulator(String smltClass) throws McValidationException {
		setAttribute(attr_LocalSimulator, smltClass);
	}

	public String getDesc() {
		return getAttribute(attr_Desc).toString();
	}

	public void setDesc(String desc) throws McValidationException {
		setAttribute(attr_Desc, desc);
	}

	public String getRestfulPerm() {
		return getAttribute(attr_restful_permission).toString();
	}

	public void setRestfulPerm(String perm) throws McValidationException {
		setAttribute(attr_restful_permission, perm);
	}

	/**
	 * The service key is the name attribute. The name is also the only column of the unique index
	 * and the distinguishing attribute.
	 */
	public String getServiceKey() {
		return getName();
	}

	public void setServiceKey(String key) throws McValidationException {
		setName(key);
	}

	public String getNameText() {
		// For example, name "svcA" with label "Service A" gives "svcA (Service A)". An empty
		// label, or a label equal to the name, gives just "svcA".
		if(ToolUtilities.isStringEmpty(getLabel()) || ToolUtilities.isStringEqual(getName(), getLabel()))
			return getName();
		return getName()+" ("+getLabel()+")";
	}

	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException{
		synchronized (lock_) {
			if(parentClasses == null) {
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();

				// Declares MsRegRoot as the single parent class, linked by composition, with the
				// bounds 1 and Integer.MAX_VALUE.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(MsRegRoot.class),1,Integer.MAX_VALUE,RelationShipType.getComposition()));

			}
			return parentClasses;
		}
	}

	/**
	 * A list of indexes, where each index is a list of attribute names.
	 */
	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	public ArrayList<ArrayList<String>> getUniqueIndexList(){
		synchronized (lock_) {
			if(unqueIndexs == null) {
				unqueIndexs = new ArrayList<>();
				ArrayList<String> subList1 = new ArrayList<>();

				// A single index made of the name attribute alone.
				subList1.add("name");
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}

	static List<String> _listDistinctAttr = null;
	/**
	 * Locks on the class object rather than lock_. The same list is returned on every call,
	 * including through getDistingualishQueryList.
	 */
	public static synchronized List<String> getDistinctAttrList() {
		if(_listDistinctAttr == null) {
			_listDistinctAttr = new ArrayList<String>();
			_listDistinctAttr.add("name");
		}
		return _listDistinctAttr;
	}

	public List<String> getDistingualishQueryList() {
		return getDistinctAttrList();
	}

	public static String getNameFromDistingualishID(String distID) {
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		// Takes the second element of the list produced by MDUtil.queryDistingualish. A list with
		// fewer than two elements throws IndexOutOfBoundsException.
		return lstS.get(1);
	}

	@Override
	public String toString() {
		// Catching Throwable keeps toString from throwing when the name or label cannot be read,
		// and falls back to the base class's text.
		try {
			return getName() + "=" + getLabel();
		}catch(Throwable err) {
		    return super.toString();
		}
	}

	/**
	 * The route table and excluded agents are passed through from the caller as given and are not
	 * derived from this entry.
	 */
	public MsRegEntryInfo toInfo(List<MsRegAgentPath> includeAgents,List<String> excludeAgents) {
		MsRegEntryInfo info = new MsRegEntryInfo();
		info.setRegRdn(this.getRDN());
		info.setServiceKey(this.getName());
		info.setServiceLabel(this.getLabel());
		info.setDesc(this.getDesc());
		info.setServiceVersion(this.getVersion());
		info.setServiceImplement(this.getImplement());
		info.setLocalSimulator(this.getLocalSimulator());
		info.setRouteTable(includeAgents);
		info.setExcludeAgents(excludeAgents);
		info.setRestfulPerm(this.getRestfulPerm());
		return info;
	}

	public void setByInfo(MsRegEntryInfo info) throws McValidationException {
		// Fields are set in order, so a McValidationException from a later setter leaves the
		// earlier ones already changed. The RDN, route table and excluded agents are not read back
		// from info.
		this.setServiceKey(info.getServiceKey());
		this.setLabel(info.getServiceLabel());
		this.setDesc(info.getDesc());
		this.setVersion(info.getServiceVersion());
		this.setImplement(info.getServiceImplement());
		this.setLocalSimulator(info.getLocalSimulator());
		this.setRestfulPerm(info.getRestfulPerm());
	}

}
