/*
 * Defines a folder model type whose relationship metadata is built lazily in static lists under
 * the inherited lock_, so all instances of the class share one parent list and one related-to
 * list. The parent list stays empty, while the related-to list holds a single weak-dependency
 * entry pointing at the CPIMBase model class.
 */
package modeldef.com.telrito.dfc.component;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.FolderMo;
import modeldef.com.telrito.dfc.mda.CPIMBase;

public class CmpFolder extends FolderMo {

	private static final long	serialVersionUID	= 3786074026964938541L;

	public CmpFolder() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(CmpFolder.class));
	}

	public CmpFolder(String ClassName) throws McValidationException {
		super(ClassName);
	}

	/**
	 * Private static cache shared by every instance, separate from any field of the same name in
	 * subclasses.
	 */
	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
			}
			return parentClasses;
		}
	}

	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
		synchronized (lock_) {
			// Built once under lock_, with Integer.MAX_VALUE and 1 as the entry's numeric
			// arguments; later calls return this same mutable list, so an addition by one caller
			// is seen by every instance.
			if (relateToClasses == null) {
				relateToClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				relateToClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(//
						MDUtil.getClassNameForMo(CPIMBase.class), Integer.MAX_VALUE, 1, RelationShipType.getWeakDependency()//
				));
			}
			return relateToClasses;
		}
	}
}
