/*
 * Defines a generic folder object, caching each piece of metadata in a static field filled once
 * under lock_. Its attribute map is a copy of the inherited one. Its parents are the inherited
 * entries plus FolderMo itself, so folders can nest, and it weakly depends on NamedMO. PDN and
 * name serve as both the unique index and the distinguishing attributes. Subclasses that do not
 * override a getter, such as DfpFolder, read these same static objects.
 */
package modeldef.com.telrito.dfc;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class FolderMo extends NamedMO{

    private static final long serialVersionUID = 98608737824615799L;

    public FolderMo() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(FolderMo.class));
    }

    public FolderMo(String ClassName) throws McValidationException {
        super(ClassName);
    }

    private static HashMap<String, AttributeType> nameTypesMap = null;
    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized(lock_){
            if (nameTypesMap == null){
                // A shallow clone is built on the first call only. The cast is unchecked because
                // HashMap.clone returns Object.
                nameTypesMap   = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
            }
            return nameTypesMap;
        }
    }

    private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;
    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized(lock_){
            if (parentClasses == null){
                // Inherited parents come first, and the self-reference with bounds -1 and -1 is
                // appended after them.
                parentClasses   = new LinkedList<RelationShipNumBetweenSourceAndTarget>(super.getParentClassName());
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForSysteMO(FolderMo.class), -1, -1, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }

    private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses = null;
    public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
        synchronized(lock_){
            if (relateToClasses == null){
                relateToClasses   = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
                // A weak dependency on NamedMO with bounds Integer.MAX_VALUE and 1. DfpFolder
                // overrides this entry, so the dependency is not inherited there.
                relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(NamedMO.class), Integer.MAX_VALUE, 1, RelationShipType.getWeakDependency()));
            }
            return relateToClasses;
        }
    }

    private static ArrayList<ArrayList<String>>     unqueIndexs  = null;
    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized(lock_){
            if (unqueIndexs == null){
                unqueIndexs     = new ArrayList<ArrayList<String>>();

                ArrayList<String> subList1  = new ArrayList<String>();
                // A composite of PDN then name, the same pair returned by getDistinctAttrList.
                subList1.add("PDN");//path
                subList1.add("name");
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }

    protected static ArrayList<String>     _listDistinctAttr  = null;//初始化一次性，实例生成之后不变。
    /**
     * Locks the class object, not lock_, and returns the same list on every call. Changes made by
     * one caller are therefore seen by all folders and by subclasses that inherit this method.
     */
    public static synchronized List<String> getDistinctAttrList(){
        if (_listDistinctAttr == null){
            _listDistinctAttr       = new ArrayList<String>();
            _listDistinctAttr.add("PDN");
            _listDistinctAttr.add("name");
        }
        return _listDistinctAttr;
    }
    public List<String> getDistingualishQueryList() {
        return getDistinctAttrList();
    }

    /**
     * Returns element 2 of MDUtil.queryDistingualish(distID). A result with fewer than three
     * elements makes get throw IndexOutOfBoundsException.
     */
    public static String getNameFromDistingualishID(String distID){
        ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
        return lstS.get(2);
    }


}
