/*
 * Describes a link object placed inside a flow folder, a fixed-flow folder or a stream-flow
 * folder, pointing at one flow through its dstFlow attribute. Like the folder classes, its
 * metadata getters build their results once into static fields under lock_. The attribute map adds
 * dstFlow, the unique index is dstFlow alone, and the distinguishing attributes are PDN plus
 * dstFlow. The static helpers run MDUtil.queryDistingualish twice in a row on a distinguishing ID
 * to reach either the flow's name or the folder.
 */
package modeldef.com.telrito.dfc.datacore;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * 流程与流程文件夹关系
 */
public class Relation_Folder2Flow extends SysMDBase {
	private static final long serialVersionUID = -922621523345511460L;

	public Relation_Folder2Flow() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(Relation_Folder2Flow.class));
	}

	public Relation_Folder2Flow(String ClassName) throws McValidationException {
		super(ClassName);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			try {
				if (nameTypesMap == null) {
					nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();

					// dstFlow goes into the cloned map, so the inherited attribute map stays as it
					// was.
					nameTypesMap.put(s_DstFlow, new AttributeType(s_DstFlow, null, "ManagedData", String.class, 500L, true, 1, AttributeType.s_ATYPE_READ_WRITE));

				}
			} catch (McValidationException e) {
				// A failure to define dstFlow is reported through ToolUtilities.fatal and then
				// ends the process with exit status 1.
				ToolUtilities.fatal(this.getClass().getSimpleName(), e);
				System.exit(1);
			}
			return nameTypesMap;
		}

	}

	public static final String s_DstFlow = "dstFlow";

	// 更新流程
	public void setDstFlow(String dstFlow) throws McValidationException {
		// Stores what DNParser.getRDN returns for the argument rather than the argument itself, so
		// getDstFlow later yields that reduced form.
		setAttribute(s_DstFlow, DNParser.getRDN(dstFlow));
	}

	// 获取流程
	public String getDstFlow() {
		return getAttribute(s_DstFlow).toString();
	}

	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();

				// The three folder classes are alternatives: the same relation class can sit under
				// any of them.
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(FlowFolder.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(FixFlowFolder.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(StreamFlowFolder.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));

			}
			return parentClasses;
		}
	}

	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
		synchronized (lock_) {
			if (relateToClasses == null) {
				relateToClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				// The only related class is DCoreRoot, with a dependency relationship rather than
				// the weak one the folders use.
				relateToClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DCoreRoot.class), 1, 1, RelationShipType.getDependency()));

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
				// Only dstFlow makes up the unique index, unlike the distinguishing list below,
				// which also includes PDN.
				subList.add(s_DstFlow);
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
			_listDistinctAttr.add(s_DstFlow);
		}
		return _listDistinctAttr;
	}

	public List<String> getDistingualishQueryList() {
		// Returns the shared static list itself, so changes made by a caller reach every instance.
		return getDistinctAttrList();
	}

	// 根据mid获取流程名称
	public static String getFlowNameFromDistingualishID(String distID) {
		// Two lookups: entry 2 of the first result (the flow) is looked up again, and entry 2 of
		// that second result (its name) is returned.
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		lstS = MDUtil.queryDistingualish(lstS.get(2));
		return lstS.get(2);
	}

	// 根据mid获取文件夹
	public static String getFolderFromDistingualishID(String distID) {
		ArrayList<String> lstS = MDUtil.queryDistingualish(distID);
		// Same two-step lookup as above, but the second query starts from entry 1 of the first
		// result; either result with fewer than three entries throws IndexOutOfBoundsException.
		lstS = MDUtil.queryDistingualish(lstS.get(1));
		return lstS.get(2);
	}
}
