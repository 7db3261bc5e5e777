/*
 * Declares SVBase, the NamedMO base of SVFolder, SVPumpLink and SVSubject, and adds a "user"
 * string attribute with instance and static accessors. Its attribute map is a shallow clone of the
 * parent's map plus the user entry. Its parent list is an empty LinkedList. Both are built once
 * under lock_ and shared through static fields.
 */
package modeldef.com.telrito.dfc.SubjectView;

import com.telrito.common.util.SrvRes;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.NamedMO;

public class SVBase extends NamedMO
{
	private static final long serialVersionUID = -4497758103423960584L;
	
	public SVBase() throws McValidationException{
		this(MDUtil.getClassNameForSysteMO(SVBase.class));
	}
	public SVBase(String ClassName) throws McValidationException {
		super(ClassName);
	}
	
	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	/**
	 * 获取父类className
	 */
	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if(parentClasses == null){
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
			}
			// Left empty here, so this class names no parent; each subclass overrides the method
			// with its own entries.
			return parentClasses;
		}
	}
	
	
	
	
	private static HashMap<String,AttributeType> nameTypesMap = null;
	/**
	 * 获取此对象及其父对象的属性名称和类型set
	 */
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if(nameTypesMap == null){
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					// The label comes from SrvRes under the key "User". A validation failure
					// prints the stack trace and exits the process with status 2.
					AttributeType _user = new AttributeType(SVBase.attr_User, "", "String", String.class, (String)null, "256", true,1,AttributeType.s_ATYPE_READ_WRITE);
					_user.setLable(SrvRes.getString("User"));
					nameTypesMap.put(SVBase.attr_User, _user);
		
				} catch (McValidationException e) {
					e.printStackTrace();
					System.exit(2);
				}
			}
			return nameTypesMap;
		}	
	}
	

	public static  final String attr_User = "user";//所属用户名
	public String getUser(){
		return SVBase.getUser(this);
	}
	public void setUser(String sUser) throws McValidationException{
		SVBase.setUser(this,sUser);
	}

	/**
	 * The static forms read or write the same attribute on any ManagedData, not only on SVBase
	 * instances, and the instance methods delegate to them.
	 */
	public static void setUser(ManagedData psmChkt, String user)throws McValidationException {
		psmChkt.setAttribute(attr_User, user);
	}
	public static String getUser(ManagedData psmChkt) {
		// toString is called on whatever getAttribute returns, so a null value here raises
		// NullPointerException.
		return psmChkt.getAttribute(attr_User).toString();
	}

}
