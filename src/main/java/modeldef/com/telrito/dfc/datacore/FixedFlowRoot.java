/*
 * Describes the single root of the fixed-flow tree, whose name is set to "Fixed". Like the folder
 * classes, its metadata getters build their answers once into static fields under lock_. Its
 * parent list holds just one entry, with null where the folder classes give a class name. The
 * unique index is PDN alone, and both singleton checks return true.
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

/**
 * 固定流程根节点
 */
public class FixedFlowRoot extends SysMDBase {
	private static final long serialVersionUID = 6221298779792724830L;

	public FixedFlowRoot() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(FixedFlowRoot.class));
	}

	public FixedFlowRoot(String ClassName) throws McValidationException {
		super(ClassName);
		// Set right after the superclass constructor, so every new root carries the same string
		// that the name attribute definition below uses.
		setName("Fixed");
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();

				try {
					// The name attribute is added to a cloned map, so the inherited map keeps its
					// own entries unchanged.
					nameTypesMap.put(s_Name, new AttributeType(s_Name, "Fixed", "String", String.class, "1", "150", true, 1, AttributeType.s_ATYPE_READ_WRITE));

				} catch (McValidationException e) {
					// A failed attribute definition ends the whole process with exit status 2
					// instead of returning a map without the name entry.
					System.exit(2);
				}
			}
			return nameTypesMap;
		}

	}

	public static final String s_Name = "name";

	// 获取名称
	public String getName() {
		return getAttribute(s_Name).toString();
	}

	// 设定名称
	protected void setName(String aName) throws McValidationException {
		setAttribute(s_Name, aName);
	}

	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<SysMDBase.RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized (lock_) {
			if (parentClasses == null) {
				parentClasses = new LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget>();
				parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(null, 1, 1, RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized (lock_) {
			if (unqueIndexs == null) {
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList = null;

				subList = new ArrayList<String>();
				subList.add("PDN");
				unqueIndexs.add(subList);

			}
			return unqueIndexs;
		}

	}

	public boolean isSingletonInstance() {
		return true;
	}

	public List<String> getDistingualishQueryList() {
		// Built fresh on every call, unlike the folder classes, which hand out one shared static
		// list.
		ArrayList<String> list = new ArrayList<String>();
		list.add("PDN");
		list.add(s_Name);
		return list;
	}

	public boolean hasSingletonType() {
		return true;
	}

}
