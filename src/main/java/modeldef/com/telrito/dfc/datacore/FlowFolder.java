/*
 * Describes the metadata of a folder in the scheduled-flow tree, the counterpart of the fixed-flow
 * folder. Each getter builds its result on first use, stores it in a static field of this class
 * and returns the same object afterwards. Parents are the inherited ones plus ScheduledFlowRoot
 * and this class, so folders can nest. ScheduledFlow is listed as a weakly dependent related
 * class, and PDN with name forms both the unique index and the distinguishing list.
 */
package modeldef.com.telrito.dfc.datacore;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.NamedMO;

/**
 * 流程文件夹
 * 
 */
public class FlowFolder extends NamedMO {
	private static final long serialVersionUID = 3786074026964938541L;

	public FlowFolder() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(FlowFolder.class));
	}

	public FlowFolder(String ClassName) throws McValidationException {
		super(ClassName);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// A clone, so this class owns its map and never writes into the inherited one; no
				// attribute is added yet.
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
			}
			return nameTypesMap;
		}

	}

	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {

				// Copies the inherited parents first so they still apply, then appends the
				// scheduled-flow root and this folder class.
				parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>(super.getParentClassName());

				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForSysteMO(ScheduledFlowRoot.class), -1, -1, RelationShipType.getComposition()));
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForSysteMO(FlowFolder.class), -1, -1, RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
		synchronized (lock_) {
			if (relateToClasses == null) {
				relateToClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();

				// Built on first call only, so this related-class entry is fixed for the life of
				// the class.
				relateToClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(ScheduledFlow.class), Integer.MAX_VALUE, 1, RelationShipType.getWeakDependency()));
			}
			return relateToClasses;
		}
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if (unqueIndexs == null) {
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList = null;

				subList = new ArrayList<String>();
				// Both columns form one index: the same name is allowed under different PDN
				// values, not twice under one.
				subList.add("PDN");
				subList.add("name");
				unqueIndexs.add(subList);

			}
			return unqueIndexs;
		}

	}

	protected static ArrayList<String> _listDistinctAttr = null;

	public synchronized static List<String> getDistinctAttrList() {
		if (_listDistinctAttr == null) {
			_listDistinctAttr = new ArrayList<String>();
			_listDistinctAttr.add("PDN");
			_listDistinctAttr.add("name");
		}
		return _listDistinctAttr;
	}

	public List<String> getDistingualishQueryList() {
		// Hands back the shared static list, not a copy, so changing it affects every caller.
		return getDistinctAttrList();
	}

	public static String getNameFromDistingualishID(String distID) {
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		// The third entry of the lookup result is returned; fewer than three entries throws
		// IndexOutOfBoundsException.
		return lstS.get(2);
	}
}
