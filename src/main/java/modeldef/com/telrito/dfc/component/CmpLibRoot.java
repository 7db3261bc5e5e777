/*
 * Defines the component library root folder: a singleton folder named "Component Lib" whose parent
 * relation is a composition with a null class name, and whose uniqueness rests on the PDN
 * attribute. Like its parent, it builds its metadata lazily in static fields under lock_ and
 * shares them across instances.
 */
package modeldef.com.telrito.dfc.component;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CmpLibRoot extends CmpFolder {

	private static final long serialVersionUID = 6099147662053395571L;

	public CmpLibRoot() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(CmpLibRoot.class));
	}

	public CmpLibRoot(String ClassName) throws McValidationException {
		super(ClassName);
		this.setName("Component Lib");
	}

	/**
	 * Separate from CmpFolder's private field of the same name, so this override's list does not
	 * replace the empty parent list that the folder class returns.
	 */
	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(//
						null, 1, 1, RelationShipType.getComposition()//
				));

			}
			return parentClasses;
		}
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	@Override
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if (unqueIndexs == null) {
				// One unique index made of the single column PDN.
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add("PDN");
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
		// Builds a new list on each call, unlike the cached lists above, so callers may change it
		// without affecting other instances.
		ArrayList<String> list = new ArrayList<String>();
		list.add("PDN");
		list.add("name");
		return list;
	}

	public boolean hasSingletonType() {
		return true;
	}
}
