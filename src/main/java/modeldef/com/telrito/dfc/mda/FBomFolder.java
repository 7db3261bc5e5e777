/*
 * Describes a folder model object that declares no parent classes. getParentClassName creates an
 * empty list once, under lock_, and returns that same static list to every caller.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.mgr.MDUtil;

import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.FolderMo;

public class FBomFolder extends FolderMo{

	
	private static final long serialVersionUID = 3786074026964938541L;

	public FBomFolder(String ClassName) throws McValidationException {
		super(ClassName);
	}
	
	public FBomFolder() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(FBomFolder.class));
	}
	
	
	// No parent classes are declared
	private static  LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;
	/**
	 * FBomRoot extends this class and overrides this method, so its own parent rule replaces this
	 * empty list.
	 */
	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized(lock_) {
			if(parentClasses == null) {
				parentClasses =  new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
			}
			return parentClasses;
		}
	}	
}
