/*
 * Defines the service registration folder model object, which keeps FolderMo's behaviour and
 * overrides only the parent-class list.
 */
package modeldef.com.telrito.ms;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.mgr.MDUtil;

import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.FolderMo;

/**
 *
 * 服务注册文件夹
 */
public class MsRegFolder extends FolderMo {

    private static final long serialVersionUID = 3786074026964938541L;



    public MsRegFolder() throws McValidationException {
        this(MDUtil.getClassNameForSysteMO(MsRegFolder.class));
    }

    public MsRegFolder(String ClassName) throws McValidationException {
        super(ClassName);
    }

    /**
     * Cached once for all instances under lock_.
     */
    private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

    @Override
    public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
        synchronized (lock_) {
            if (parentClasses == null) {
                // The list is left empty, so this folder declares no parent classes.
                parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
            }
            return parentClasses;
        }
    }

}
