/*
 * Defines a named model object for a pooled resource, adding an enable flag and a pool size to the
 * attributes it inherits from NamedMO. The attribute types, parent relationships and unique
 * indexes are each built on the first call, into static fields under the shared lock_. Every later
 * call on any instance returns that same object. The typed getters and setters read and write the
 * two added attributes by their constant names.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.NamedMO;

/**
 * 
 * @attr name
 * @attr isEnable
 */
public class ResourceMo extends NamedMO {

	/** 模型的一致性版本ID，请在有结构变动时请重新生成该值 */
	private static final long serialVersionUID = 3786074026964938541L;
	
	/** 属性：模型数据是否有效 */
	public static final String attr_Enable		= "isEnable";
	/** 属性：池大小 */
	public static final String attr_Size		= "poolSize";

	/** 默认大小 */
	public static final int DEFAULT_SIZE = 1;
	
	/** 构造函数，该函数只有在Mo被初次加载或动态创建后才可调用 */
	public ResourceMo() throws McValidationException {
		// Resolves the model class name from ResourceMo.class through MDUtil and passes it to the
		// String constructor.
		this(MDUtil.getClassNameForSysteMO(ResourceMo.class));
	}

	/** 该函数仅用于Model?O的加载过程，请切勿使用该函数在程序中动态加载有效的模型 */
	public ResourceMo(String ClassName) throws McValidationException {
		super(ClassName);	
	}
	

	
	// ===================================== MO定义相关的函数 =====================================
	
	private static HashMap<String, AttributeType> nameTypesMap = null;
	
	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if(nameTypesMap == null){
				// Clones the parent's map, which is a shallow HashMap copy, so adding the two
				// entries below leaves the inherited map unchanged.
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				
				try{
					nameTypesMap.put(ResourceMo.attr_Enable		, new AttributeType(ResourceMo.attr_Enable		, "true", "Boolean", Boolean.class	, null	 	, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));
					nameTypesMap.put(ResourceMo.attr_Size    	, new AttributeType(ResourceMo.attr_Size		, "1"	, "Integer", Integer.class 	, "0"		, null, false, 1, AttributeType.s_ATYPE_READ_WRITE));

				} catch(McValidationException ve){
					// If either attribute definition fails validation, the whole process exits
					// with status 2 instead of returning a partial map.
					System.exit(2);
				}						
			}
			// All callers share this one map, so changing it changes the attribute types that
			// every ResourceMo sees.
			return nameTypesMap;
		}
	}
	
	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	
	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException{
		synchronized (lock_) {
			if(parentClasses == null){
				parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>(super.getParentClassName());
				// Appends one composition relationship to a copy of the inherited list, so the
				// parent's own list stays untouched.
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(null, -1, -1, RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;
	
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if(unqueIndexs == null){
				unqueIndexs = new ArrayList<>();
				ArrayList<String> attrNames = new ArrayList<>();
				// Declares a single unique index containing only the name attribute.
				attrNames.add("name");
				unqueIndexs.add(attrNames);
			}
			
			return unqueIndexs;
		}
	}
	
	// ===================================== 若有新的属性或可用于二次开发的函数可在此初加入 =====================================
	/** 设置模型是否有效 */
	public void setEnable(boolean b) throws McValidationException {
		this.setAttribute(ResourceMo.attr_Enable, b);
	}
	
	/** 判断模型是否有效 */
	public boolean isEnable(){
		// Passes true as the third argument, which matches the declared default of isEnable.
		return MDUtil.getAttrBoolean(this, ResourceMo.attr_Enable, true);
	}
	
	public int getSize(){
		// Passes DEFAULT_SIZE in the same way, and it equals the declared default of 1 for
		// poolSize.
		return MDUtil.getAttrInteger(this, ResourceMo.attr_Size, DEFAULT_SIZE);
	}

	public void setSize(int size) throws McValidationException{
		this.setAttribute(ResourceMo.attr_Size, size);
	}

}
