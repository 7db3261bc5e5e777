/*
 * Declares SVRoot directly on SysMDBase rather than on SVBase, so the user attribute that SVBase
 * adds is not declared here. SVFolder and SVSubject name it as a parent. It inherits its attribute
 * map unchanged through a shallow clone, declares one parent entry with a null class name, and
 * returns an empty unique-index list. All three are built once under lock_ and held in static
 * fields.
 */
package modeldef.com.telrito.dfc.SubjectView;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class SVRoot extends SysMDBase
{
	private static final long serialVersionUID = -4666374976826226876L;
	
	public SVRoot() throws McValidationException{
		this(MDUtil.getClassNameForSysteMO(SVRoot.class));
	}
	public SVRoot(String ClassName) throws McValidationException {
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
				// As in EFlowRoot, the only entry carries a null class name in place of a parent
				// class.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null,1,1,RelationShipType.getComposition()));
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
				// No groups are added, so the list returned here stays empty.
				unqueIndexs = new ArrayList<ArrayList<String>>();
			}
			return unqueIndexs;
		}
	}

}
