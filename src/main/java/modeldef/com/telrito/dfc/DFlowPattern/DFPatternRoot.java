/*
 * Defines the single root folder for patterns. It keeps DfpFolder's related classes and attribute
 * map. It replaces the parent list with one entry whose class is null, keys its unique index on
 * PDN alone, and reports itself as a singleton.
 */
package modeldef.com.telrito.dfc.DFlowPattern;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class DFPatternRoot extends DfpFolder {

    private static final long serialVersionUID = 6221298779792724830L;

    public DFPatternRoot() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(DFPatternRoot.class));
    }

    public DFPatternRoot(String ClassName) throws McValidationException {
        super(ClassName);
        // Runs after super(ClassName) has finished, so this fixed name is the one each root holds
        // once construction ends.
        this.setName("Data Flow Pattern Root");
    }

    private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;
    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized(lock_){
            if (parentClasses == null){
                parentClasses   = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
                // The only parent entry is a null class name with bounds 1 and 1. Nothing from the
                // superclass list is carried over.
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null, 1, 1, RelationShipType.getComposition()));
            }
            return parentClasses;
        }
    }
    private static ArrayList<ArrayList<String>>     unqueIndexs  = null;
    @Override
    public ArrayList<ArrayList<String>> getUniqueIndexList() {
        synchronized(lock_){
            if (unqueIndexs == null){
                unqueIndexs     = new ArrayList<ArrayList<String>>();

                ArrayList<String> subList1  = new ArrayList<String>();
                // PDN alone forms the key here, unlike the PDN and name pair that patterns and
                // folders use.
                subList1.add("PDN");//path
                unqueIndexs.add(subList1);
            }
            return unqueIndexs;
        }
    }



    public boolean isSingletonInstance() {
        return true;
    }

    @Override
    public List<String> getDistingualishQueryList() {
        // Built fresh on every call, unlike the cached lists elsewhere. A caller may therefore
        // change the returned list without affecting other roots.
        ArrayList<String> list = new ArrayList<String>();
        list.add("PDN");
        list.add("name");
        return list;
    }

    public boolean hasSingletonType() {
        return true;
    }





}
