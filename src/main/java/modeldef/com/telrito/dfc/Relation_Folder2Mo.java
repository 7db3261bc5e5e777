/*
 * Models the link from a FolderMo to the object it holds, keeping the target in one attribute,
 * dstMo. The metadata getters fill static caches once under lock_. The attribute map adds dstMo,
 * the parent list is a composition under FolderMo, and the related list declares dependencies on
 * NamedMO and PIMBase. The two static helpers resolve a distinguishing ID in two rounds of
 * MDUtil.queryDistingualish. Each feeds one element of the first result into a second query and
 * returns an element of that second result.
 */
package modeldef.com.telrito.dfc;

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

import modeldef.com.telrito.dfc.mda.PIMBase;

public class Relation_Folder2Mo extends SysMDBase{

    private static final long serialVersionUID = 7414181667165023133L;

    public Relation_Folder2Mo() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(Relation_Folder2Mo.class));
    }

    public Relation_Folder2Mo(String ClassName) throws McValidationException {
        super(ClassName);
    }


    /**
     * Attribute key shared by the attribute map, the accessors, the unique index and the
     * distinguishing list.
     */
    public static final String s_DstMo = "dstMo";


    private static HashMap<String, AttributeType> nameTypesMap = null;
    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized(lock_){
            try {
                if (nameTypesMap == null){
                    nameTypesMap   = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
                    // dstMo is declared with type name ManagedData and the 700L argument. As with
                    // the other maps here, it is added to a clone, so the superclass map is left
                    // untouched.
                    nameTypesMap.put(s_DstMo, new AttributeType(s_DstMo,null,"ManagedData", String.class,700L, true,1,AttributeType.s_ATYPE_READ_WRITE));
                }
            } catch (McValidationException e) {
                // Any McValidationException while building the map is logged as fatal and the JVM
                // exits with status 1. Callers never receive the exception or a partially built
                // map.
                ToolUtilities.fatal(this.getClass().getSimpleName(),e);
                System.exit(1);//不属于业务异常
            }
            return nameTypesMap;
        }
    }



    /**
     * @throws McValidationException
     */
    public void setDstMo(String dstMo) throws McValidationException {
        // Keeps only DNParser.getRDN(dstMo). getDstMo therefore returns the reduced name, not the
        // full DN that was passed in.
        setAttribute(s_DstMo,DNParser.getRDN(dstMo));
    }
    public String getDstMo(){
        return getAttribute(s_DstMo).toString();
    }

    private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;
    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized(lock_){
            if (parentClasses == null){
                parentClasses   = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
                // Each link is composed under a FolderMo with bounds 1 and Integer.MAX_VALUE. No
                // parents are inherited from the superclass.
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(FolderMo.class), 1,Integer.MAX_VALUE,RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }

    private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses = null;
    public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
        synchronized(lock_){
            if (relateToClasses == null){
                relateToClasses   = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
                // Two dependency entries, each with bounds 1 and 1. Callers walking the list meet
                // NamedMO first and PIMBase second.
                relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(NamedMO.class), 1, 1, RelationShipType.getDependency()));
                relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(PIMBase.class), 1, 1, RelationShipType.getDependency()));
            }
            return relateToClasses;
        }
    }

    private static ArrayList<ArrayList<String>>     unqueIndexs  = null;
    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized(lock_){
            if (unqueIndexs == null){
                unqueIndexs        = new ArrayList<ArrayList<String>>();

                ArrayList<String> subList1  = new ArrayList<String>();
                // The unique index is dstMo alone, without PDN, whereas the distinguishing list
                // below uses PDN and dstMo.
                subList1.add(s_DstMo);
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }

    protected static ArrayList<String>     _listDistinctAttr  = null;//初始化一次性，实例生成之后不变。
    /**
     * Locks the class object rather than lock_, and hands every caller the one cached list.
     */
    public static synchronized List<String> getDistinctAttrList(){
        if (_listDistinctAttr == null){
            _listDistinctAttr       = new ArrayList<String>();
            _listDistinctAttr.add("PDN");
            _listDistinctAttr.add(s_DstMo);
        }
        return _listDistinctAttr;
    }
    public List<String> getDistingualishQueryList() {
        return getDistinctAttrList();
    }

    /**
     * Works in two lookups. If the first query returns [x0, x1, x2], then x2 is queried again and
     * element 1 of that second result is returned. Either list being too short makes get throw
     * IndexOutOfBoundsException.
     */
    public static String getFlowNameFromDistingualishID(String distID){
        ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
        lstS = MDUtil.queryDistingualish(lstS.get(2));
        return lstS.get(1);
    }

    /**
     * Mirrors the method above with the positions swapped. Element 1 of the first result is
     * queried again, and element 2 of the second result is returned.
     */
    public static String getFolderFromDistingualishID(String distID){
        ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
        lstS = MDUtil.queryDistingualish(lstS.get(1));
        return lstS.get(2);
    }


}
