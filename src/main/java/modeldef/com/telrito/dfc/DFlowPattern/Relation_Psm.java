/*
 * Defines a link model object that has its parent's attributes plus a dependRelation string and an
 * isVirtual Boolean. It may sit only under a DFP parent and may depend on other objects of its own
 * class. Each schema getter builds its map or list on the first call, under lock_, into a static
 * field. After that it returns the same object, so every instance shares it. The typed accessors
 * read and write the two added attributes through the inherited setAttribute and getAttribute.
 */
package modeldef.com.telrito.dfc.DFlowPattern;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.List;

import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PsmLinkMo;

public class Relation_Psm extends PsmLinkMo {

    private static final long serialVersionUID = -922621523345511460L;

    public static final String attr_IsVirtual = "isVirtual";
    public static final String attr_dependRelation = "dependRelation";

    public Relation_Psm() throws com.telrito.model.exception.McValidationException {
        this(MDUtil.getClassNameForSysteMO(Relation_Psm.class));
    }

    public Relation_Psm(String ClassName) throws com.telrito.model.exception.McValidationException {
        super(ClassName);
    }

    // 重载基类方法,本策略为父类所有属性加一遍，然后添加本类的。高效。
    private static java.util.HashMap<String, com.telrito.model.inf.AttributeType> nameTypesMap = null;

    /**
     * Builds on a clone of the parent's map, so the two entries added here do not show up in the
     * parent's own map. HashMap.clone is shallow, so the inherited AttributeType objects are
     * shared between both maps.
     */
    @Override
    public java.util.HashMap<String, com.telrito.model.inf.AttributeType> getAttributeNameTypes() {
        synchronized (lock_) {
            try {
                // The null check sits inside the lock, so two threads cannot both build the map
                // and overwrite each other's result.
                if (nameTypesMap == null) {
                    nameTypesMap = (java.util.HashMap<String, com.telrito.model.inf.AttributeType>) super.getAttributeNameTypes().clone();
                    nameTypesMap.put(attr_dependRelation, new com.telrito.model.inf.AttributeType(attr_dependRelation, null, "ManagedData", String.class, new Long(800), true, 1, com.telrito.model.inf.AttributeType.s_ATYPE_READ_WRITE));
                    nameTypesMap.put(Relation_Psm.attr_IsVirtual, new com.telrito.model.inf.AttributeType(Relation_Psm.attr_IsVirtual, "false",
                            Boolean.class.getSimpleName(), Boolean.class, null, null, true, 1, AttributeType.s_ATYPE_READ_WRITE));
                }
            } catch (McValidationException e) {
                // A validation failure while building the schema is logged, and then the process
                // stops with exit status 1.
                ToolUtilities.fatal(getClass().getSimpleName(), e);
                System.exit(1);
            }
            // Callers get the shared static map itself, so any change they make to it is seen by
            // every Relation_Psm.
            return nameTypesMap;
        }
    }

    private static java.util.LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws com.telrito.model.exception.McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                parentClasses = new java.util.LinkedList<RelationShipNumBetweenSourceAndTarget>();
                // DFP is registered as the only composition parent.
                parentClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DFP.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
            }
            return parentClasses;
        }

    }

    // Depends only on other Relation_Psm instances
    private static List<RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName()
            throws McValidationException {
        synchronized (lock_) {
            if (relateToClasses == null) {
                relateToClasses = new java.util.LinkedList<RelationShipNumBetweenSourceAndTarget>();
                // Unlike the DFP parent entry, whose first count is 1, this dependency entry uses
                // Integer.MAX_VALUE for both counts.
                relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(
                        MDUtil.getClassNameForMo(Relation_Psm.class), Integer.MAX_VALUE, Integer.MAX_VALUE,
                        RelationShipType.getDependency()));
            }
            return relateToClasses;
        }
    }

    public void setDependRelation(String rdn) throws com.telrito.model.exception.McValidationException {
        // Only the part returned by DNParser.getRDN is stored, so getDependRelation later returns
        // that part, not the full name passed in.
        setAttribute(attr_dependRelation, DNParser.getRDN(rdn));
    }

    public String getDependRelation() {
        return getAttribute(attr_dependRelation).toString();
    }

    public void setVirutal(boolean isVirtual) throws com.telrito.model.exception.McValidationException {
        setAttribute(Relation_Psm.attr_IsVirtual, isVirtual);
    }

    public boolean isVirtual() {
        // Any Throwable raised while reading or converting the attribute is swallowed, and the
        // method falls through to return false.
        try {
            return getAttribute(Relation_Psm.attr_IsVirtual).toBoolean();
        } catch (Throwable err) {
        }
        return false;
    }
}
