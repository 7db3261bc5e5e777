/*
 * Describes a link object held by a queue group, pointing at one queue through its dstQueue
 * attribute. It follows the folder-to-flow link: the attribute map, parent list, related-class
 * list and unique index are each built once into a static field under lock_ and then reused.
 * DCQueueGroup is the only parent and DCoreQueue the dependency target. Unlike that link, it
 * defines no distinguishing attribute list or lookup helpers of its own.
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
 * 队列与队列组 关系
 */
public class Relation_Group2Queue extends SysMDBase {
	private static final long serialVersionUID = 5390295280413265260L;

	public Relation_Group2Queue() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(Relation_Group2Queue.class));
	}

	public Relation_Group2Queue(String ClassName) throws McValidationException {
		super(ClassName);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			try {
				if (nameTypesMap == null) {
					// The clone lets dstQueue be added without touching the inherited attribute
					// map.
					nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();

					nameTypesMap.put(s_DstQueue, new AttributeType(s_DstQueue, null, "ManagedData", String.class, 500L, true, 1, AttributeType.s_ATYPE_READ_WRITE));

				}
			} catch (McValidationException e) {
				// Reports a failed definition of dstQueue through ToolUtilities.fatal and stops
				// the process with exit status 1 rather than returning a map without it.
				ToolUtilities.fatal(this.getClass().getSimpleName(), e);
				System.exit(1);
			}
			return nameTypesMap;
		}

	}

	public static final String s_DstQueue = "dstQueue";

	// 更新队列
	public void setDstQueue(String dstQueue) throws McValidationException {
		// Keeps only what DNParser.getRDN returns for the argument; getDstQueue later hands back
		// that reduced value as a string.
		setAttribute(s_DstQueue, DNParser.getRDN(dstQueue));
	}

	// 获取队列
	public String getDstQueue() {
		return getAttribute(s_DstQueue).toString();
	}

	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();

				// Composition under a queue group is the single parent relationship this link
				// accepts.
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DCQueueGroup.class), 1, Integer.MAX_VALUE, RelationShipType.getComposition()));

			}
			return parentClasses;
		}
	}

	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getReleateToClassName() throws McValidationException {
		synchronized (lock_) {
			if (relateToClasses == null) {
				relateToClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				// Created on first call only, so this dependency entry stays the same for the life
				// of the class.
				relateToClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(MDUtil.getClassNameForMo(DCoreQueue.class), 1, 1, RelationShipType.getDependency()));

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
				// dstQueue alone forms the one unique index, with no PDN column beside it.
				subList.add(s_DstQueue);
				unqueIndexs.add(subList);

			}
			return unqueIndexs;
		}

	}
}
