/*
 * A system-level environment variable that keeps EnvVariable's behaviour but drops the name, type
 * and description attributes from its schema and reports an empty name. Its schema data lives in
 * its own static caches, separate from the ones in EnvVariable, and it is placed under an
 * EnvVariable parent. getValueText takes the type from a given EnvVariable while reading this
 * object's own value.
 */
package modeldef.com.telrito.env;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 系统环境变量<br>
 * System Environment Variable<br>
 */
public class SysEnvVariable extends EnvVariable {
    private static final long serialVersionUID = -8902691547611769951L;
    
    public SysEnvVariable() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(SysEnvVariable.class));
    }
    
    public SysEnvVariable(String ClassName) throws McValidationException {
        super(ClassName);
    }
    
    /**
     * Separate from EnvVariable's static map of the same name; only the override below uses this
     * one.
     */
    private static HashMap<String, AttributeType> nameTypesMap = null;
    
    /**
     * 返回所有属性的名称和类型的的对应关系
     *
     * @return nameTypes
     */
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            if (nameTypesMap == null) {
                // Starts from EnvVariable's full map, which is itself a clone, and removes three
                // keys from this copy so the cached parent map is not altered.
                nameTypesMap = (HashMap) super.getAttributeNameTypes().clone();
                
                nameTypesMap.remove(attr_Name);
                nameTypesMap.remove(attr_EnvType);
                nameTypesMap.remove(attr_Desc);
            }
            return nameTypesMap;
        }
    }
    
    private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;
    
    /**
     * 返回父类列表
     *
     * @return the parentClass
     */
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
                // The parent is EnvVariable, with both bounds set to 1.
                RelationShipNumBetweenSourceAndTarget westUnit = new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(EnvVariable.class), 1, 1,
                        RelationShipType.getComposition());
                parentClasses.add(westUnit);
            }
            return parentClasses;
        }
    }
    
    private static ArrayList<ArrayList<String>> unqueIndexs = null;
    
    /**
     * 获取唯一索引列
     *
     * @return DistinctAttrs
     */
    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized (lock_) {
            if (unqueIndexs == null) {
                // Left empty, so this class declares no unique index.
                unqueIndexs = new ArrayList<ArrayList<String>>();

            }
            return unqueIndexs;
        }
    }
    
    /**
     * Returns "" in all cases, and setName discards its argument without calling verifyName.
     */
    public String getName(){
        return "";
    }
    
    public void setName(String aName) throws McValidationException {
    }
    
    public String getValueText(EnvVariable var){
        // A null variable yields the "Unknown Type" resource text. The type checks use var while
        // the value comes from this object; unmatched types give "System Value".
        if(var == null){
            return SrvRes.getString("Unknown Type");
        }
        
        if(var.isPassword() && !ToolUtilities.isStringEmpty(getValue())){
            return "********";
        } else if (var.isNormalVar()){
            return getValue();
        } else if(var.isDatasource() && null != getDBDatasource()){
            return getDBDatasource().getUrl();
        }
        
        return SrvRes.getString("System Value");
    }
}
