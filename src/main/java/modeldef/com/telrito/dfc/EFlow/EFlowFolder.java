/*
 * A folder model object whose only change from FolderMo is declaring an empty parent-relationship
 * list, cached statically under lock_. EFlowBranchRoot extends it.
 */
package modeldef.com.telrito.dfc.EFlow;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.mgr.MDUtil;

import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.FolderMo;

public class EFlowFolder extends FolderMo {
	private static final long serialVersionUID = 3786074026964938541L;

	public EFlowFolder() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(EFlowFolder.class));
	}

	public EFlowFolder(String ClassName) throws McValidationException {
		super(ClassName);
	}

/**
 * Hidden by EFlowBranchRoot's own static field of the same name, so each class keeps its own list.
 */
private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

public List<RelationShipNumBetweenSourceAndTarget> getParentClassName()
		throws McValidationException {
	synchronized (lock_) {
		if (parentClasses == null) {
			// The list is left empty, so no parent relationship is declared at this level.
			parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
		}

		return parentClasses;
	}
}
}
