/*
 * Narrows FolderMo for pattern folders by overriding only the parent and related lists, each with
 * its own static cache. The attribute map, unique index and distinguishing list are inherited from
 * FolderMo. Those read FolderMo's static fields, so a DfpFolder shares those cached objects with
 * FolderMo.
 */
package modeldef.com.telrito.dfc.DFlowPattern;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.FolderMo;
import modeldef.com.telrito.dfc.mda.DFP;

public class DfpFolder extends FolderMo{

    private static final long serialVersionUID = 3786074026964938541L;

    public DfpFolder() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(DfpFolder.class));
    }

    public DfpFolder(String ClassName) throws McValidationException {
        super(ClassName);
    }


    private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;
    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized(lock_){
            if (parentClasses == null){
                // Left empty and not seeded from FolderMo. As a result, the folder-inside-folder
                // composition that FolderMo declares does not apply to this class.
                parentClasses   = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
            }
            return parentClasses;
        }
    }

    private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses = null;
    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
        synchronized(lock_){
            if (relateToClasses == null){
                relateToClasses   = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
                // Replaces FolderMo's weak dependency on NamedMO with one on DFP, keeping the same
                // bounds of Integer.MAX_VALUE and 1.
                relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DFP.class), Integer.MAX_VALUE, 1, RelationShipType.getWeakDependency()));
            }
            return relateToClasses;
        }
    }








}
