/*
 * Declares EFlowRoot as a singleton EFlowFolder whose name is fixed to "EFlowRoot" at
 * construction. Its attribute map, parent list and unique-index list are each built once, on the
 * first call, inside a block synchronized on lock_. Each is then kept in a static field, and later
 * calls hand back that same instance. The attribute map starts as a shallow clone of the
 * superclass map, so entries put here do not change the parent's map.
 */
package modeldef.com.telrito.dfc.EFlow;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class EFlowRoot extends EFlowFolder
{
	private static final long serialVersionUID = 6099147662053395571L;
	
	/**
	 * Resolves the class name through MDUtil.getClassNameForSysteMO and passes it to the
	 * one-argument constructor, which also fixes the name attribute.
	 */
	public EFlowRoot() throws McValidationException{
		this(MDUtil.getClassNameForSysteMO(EFlowRoot.class));
	}
	public EFlowRoot(String ClassName) throws McValidationException {
		super(ClassName);
		this.setName("EFlowRoot");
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
					// Replaces the inherited "name" entry in the cloned map. If AttributeType
					// rejects these arguments, the process exits with status 2 instead of
					// returning a partial map.
					AttributeType _name = new AttributeType("name", "EFlowRoot", "String", String.class, "1", "150", true,1,AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("name", _name);
				} catch (McValidationException e) {
					System.exit(2);
				}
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
				// The only composition entry carries a null class name in place of a parent class.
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
	@Override
	public ArrayList<ArrayList<String>> getUniqueIndexList(){
		synchronized (lock_) {
			if(unqueIndexs == null){
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add("PDN");
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}

	public boolean isSingletonInstance() {
		return true;
	}
	@Override
	/**
	 * 唯一真实名字，是各字段的集合
	 */
	public List<String> getDistingualishQueryList() {
		// Unlike the cached lists above, this builds a new list of PDN and name on every call, so
		// a change made by one caller never reaches the next.
		List<String> list = new ArrayList<String>();
		list.add("PDN");
		list.add("name");
		return list;
	}

	public boolean hasSingletonType() {
		return true;
	}

}
