/*
 * Models a link record held under a Relation_Psm parent, carrying one string attribute, dst, that
 * stores the relative name of a target. The attribute map, parent list, unique index and
 * distinguishing list are each built once into static fields and shared by every instance. PDN
 * together with dst identifies a record in both the unique index and the distinguishing list. No
 * related classes are declared here, so that list comes from SysMDBase.
 */
package modeldef.com.telrito.dfc.DFlowPattern;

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

public class Relation_2CoreLink extends SysMDBase{

    private static final long serialVersionUID = -922621523345511460L;

    public Relation_2CoreLink() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(Relation_2CoreLink.class));
    }

    public Relation_2CoreLink(String ClassName) throws McValidationException {
        super(ClassName);
    }


    /**
     * Key used by the attribute map, the setter, the getter and both key lists. Renaming it
     * changes all of them at once.
     */
    public static final String attr_CoreLink = "dst";



    private static HashMap<String, AttributeType> nameTypesMap = null;
    @Override
    public HashMap<String, AttributeType> getAttributeNameTypes() {
        synchronized(lock_){
            // If building the map throws McValidationException, ToolUtilities.fatal logs it and
            // the whole JVM then exits with status 1. The exception never reaches the caller.
            try {
                if (nameTypesMap == null){
                    // The map is cloned before the put, so the dst entry lands only in this
                    // class's copy and not in the map the superclass returns.
                    nameTypesMap   = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
                    nameTypesMap.put(attr_CoreLink, new AttributeType(attr_CoreLink,"","String", String.class,"1","1000", true, 1,AttributeType.s_ATYPE_READ_WRITE));
                }
            } catch (McValidationException e) {
                ToolUtilities.fatal(this.getClass().getSimpleName(),e);
                System.exit(1);//不属于业务异常
            }
            return nameTypesMap;
        }
    }



    /**
     * @throws McValidationException
     */
    public void setCoreLink(String dst) throws McValidationException {
        // Stores DNParser.getRDN(dst) rather than dst itself. getCoreLink therefore returns that
        // reduced form, not the string that was passed in.
        setAttribute(attr_CoreLink,DNParser.getRDN(dst));
    }
    public String getCoreLink(){
        return getAttribute(attr_CoreLink).toString();
    }



    private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;
    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized(lock_){
            if (parentClasses == null){
                parentClasses   = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
                // The only parent is a composition under Relation_Psm with bounds 1 and
                // Integer.MAX_VALUE. The superclass's parent list is not included.
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(Relation_Psm.class), 1,Integer.MAX_VALUE,RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }


    private static ArrayList<ArrayList<String>>     unqueIndexs  = null;
    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized(lock_){
            if (unqueIndexs == null){
                unqueIndexs        = new ArrayList<ArrayList<String>>();

                ArrayList<String> subList1  = new ArrayList<String>();
                subList1.add("PDN");//path
                // The index is composite, PDN then dst. The same target may therefore appear once
                // per PDN.
                subList1.add(attr_CoreLink);
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }

    protected static ArrayList<String>     _listDistinctAttr  = null;//初始化一次性，实例生成之后不变。
    /**
     * Static synchronized locks the class object rather than lock_. Every caller receives the same
     * list instance, so changes to it are shared.
     */
    public static synchronized List<String> getDistinctAttrList(){
        if (_listDistinctAttr == null){
            _listDistinctAttr       = new ArrayList<String>();
            _listDistinctAttr.add("PDN");
            _listDistinctAttr.add(attr_CoreLink);
        }
        return _listDistinctAttr;
    }
    public List<String> getDistingualishQueryList() {
        return getDistinctAttrList();
    }



}
