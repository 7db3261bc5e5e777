/*
 * Describes a folder object that extends NamedMO and groups temporary flows. It adds no attributes
 * of its own. Its parent list extends NamedMO's with TmpFlowRoot and with TmpFlowFolder itself, so
 * folders can nest. Each descriptor is cached once in a static field under lock_.
 */
package modeldef.com.telrito.dfc.datacore;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.NamedMO;

public class TmpFlowFolder extends NamedMO {

	private static final long serialVersionUID = 8138901909296331414L;

	public TmpFlowFolder() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(TmpFlowFolder.class));
	}

	public TmpFlowFolder(String ClassName) throws McValidationException {
		super(ClassName);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// The clone gives this class its own map object, even though no entries are added
				// to it.
				nameTypesMap = (HashMap<String, AttributeType>)super.getAttributeNameTypes().clone();
			}
			return TmpFlowFolder.nameTypesMap;
		}
	}

	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				// The list starts as a copy of the superclass's parents, and the two composition
				// parents are appended after them.
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>(super.getParentClassName());
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(
						MDUtil.getClassNameForSysteMO(TmpFlowRoot.class), -1, -1, RelationShipType.getComposition()));
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(
						MDUtil.getClassNameForSysteMO(TmpFlowFolder.class), -1, -1, RelationShipType.getComposition()));
			}
			return TmpFlowFolder.parentClasses;
		}
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if(unqueIndexs==null) {
				ArrayList<ArrayList<String>> unqueIndexs2 = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<String>();
				subList1.add("PDN");
				// "PDN" and "name" form one combined index, so two folders clash only when both
				// values match.
				subList1.add("name");
				unqueIndexs2.add(subList1);
				unqueIndexs = unqueIndexs2;
			}
			return unqueIndexs;
		}
	}

	public List<String> getDistingualishQueryList() {
		// Each call returns a new list with "PDN" first, the same pair used by the unique index.
		ArrayList<String> list = new ArrayList<String>();
		list.add("PDN");
		list.add("name");
		return list;
	}
}
