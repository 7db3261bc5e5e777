/*
 * Describes a named pattern object as model metadata: each getter builds a static list or map on
 * its first call under the shared lock_, then hands that same object to every instance. The parent
 * list is the inherited one plus a composition under DFPatternRoot, and the related-class list
 * stays empty. PDN and name together form both the unique index and the distinguishing attributes.
 * A static helper pulls the name out of a distinguishing ID.
 */
package modeldef.com.telrito.dfc.DFlowPattern;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.NamedMO;

public class DFPattern extends NamedMO{

    private static final long serialVersionUID = 3786074026964938541L;

    public DFPattern() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(DFPattern.class));
    }

    public DFPattern(String ClassName) throws McValidationException {
        super(ClassName);
    }

    /**
     * Static, so one cache serves every DFPattern. It is a clone taken once, so later changes to
     * the inherited map are not seen here.
     */
    private static HashMap<String, AttributeType> nameTypesMap = null;
    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized(lock_){
            if (nameTypesMap == null){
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
                // Inherited parents are copied first, so the DFPatternRoot entry is appended after
                // them rather than replacing them. The bounds 1 and -1 are passed on unchanged.
                parentClasses   = new LinkedList<RelationShipNumBetweenSourceAndTarget>(super.getParentClassName());
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForSysteMO(DFPatternRoot.class), 1, -1, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }

    private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses = null;
    public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
        synchronized(lock_){
            if (relateToClasses == null){
                relateToClasses   = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
            }
            return relateToClasses;
        }
    }

    private static ArrayList<ArrayList<String>>     unqueIndexs  = null;
    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized(lock_){
            if (unqueIndexs == null){
                unqueIndexs     = new ArrayList<ArrayList<String>>();

                // A single composite index of PDN followed by name, not two separate indexes.
                ArrayList<String> subList1  = new ArrayList<String>();
                subList1.add("PDN");//path
                subList1.add("name");
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }

    protected static ArrayList<String>     _listDistinctAttr  = null;//初始化一次性，实例生成之后不变。
    /**
     * Static synchronized locks the class object, not lock_, so it does not share a lock with the
     * instance getters. The same list is returned each time, so a change made by one caller is
     * seen by every DFPattern.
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
     * Returns element 2 of the list that MDUtil.queryDistingualish builds from distID. A list with
     * fewer than three elements makes get throw IndexOutOfBoundsException.
     */
    public static String getNameFromDistingualishID(String distID){
        ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
        return lstS.get(2);
    }


}
