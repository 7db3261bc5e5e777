/*
 * Declares SVSubject, an SVBase with no attributes of its own. It can be composed under an SVRoot,
 * an SVFolder or a DevBacklog, and SVPumpLink names it as its parent. Its attribute map, parent
 * list and unique-index list are each built once under lock_ and reused from static fields.
 */
package modeldef.com.telrito.dfc.SubjectView;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.Develop.DevBacklog;

public class SVSubject extends SVBase
{
	private static final long serialVersionUID = -3664858723608550436L;
	
	public SVSubject() throws McValidationException{
		this(MDUtil.getClassNameForSysteMO(SVSubject.class));
	}
	public SVSubject(String ClassName) throws McValidationException {
		super(ClassName);
	}
	
	private static HashMap<String,AttributeType> nameTypesMap = null;
	/**
	 * 获取此对象及其父对象的属性名称和类型set
	 */
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if(nameTypesMap == null){
				// A plain shallow clone, so a subject carries SVBase's attributes, user included,
				// and nothing more.
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
			}
			return nameTypesMap;
		}	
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
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(SVRoot.class),1,Integer.MAX_VALUE,RelationShipType.getComposition()));
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(SVFolder.class),1,Integer.MAX_VALUE,RelationShipType.getComposition()));
				// This entry lets a subject also sit under a DevBacklog, a class outside the
				// SubjectView package.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DevBacklog.class),1,Integer.MAX_VALUE,RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}
	
	
	
	/**
	 * 获取当前类的主键。
	 * ArrayList包含每组要排重的字段名称，通常类中最多有一组排重字段。
	 */
	private static ArrayList<ArrayList<String>> unqueIndexs = null;;
	public ArrayList<ArrayList<String>> getUniqueIndexList(){
		synchronized (lock_) {
			if(unqueIndexs == null){
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add("PDN");
				// Adding user to the group means two subjects under the same PDN with the same
				// name still differ when their users differ. For example, PDN X and name "s" with
				// users "u1" and "u2" give two distinct keys.
				subList1.add("user");
				subList1.add("name");
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}
	
}
