/*
 * Defines the top-level system object, which reports itself as a singleton and keeps its metadata
 * in class-wide caches that are built once under the inherited lock_. Its attribute types are a
 * copy of the superclass's, it declares one composition parent entry, and it has no unique
 * indexes.
 */
package modeldef.com.telrito.dfc.mda;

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
 * 顶层类<br>
 */
public class PIMRoot extends SysMDBase
{

	private static final long serialVersionUID = -7787415618648494617L;

	public PIMRoot() throws McValidationException
	{
		this(MDUtil.getClassNameForSysteMO(PIMRoot.class));
	}

	public PIMRoot(String ClassName) throws McValidationException
	{
		super(ClassName);
	}

	/**
	 * Shared by every PIMRoot instance and filled on the first call to getAttributeNameTypes, so a
	 * change a caller makes to it is seen by all instances.
	 */
	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes()
	{
		synchronized (lock_)
		{
			if (nameTypesMap == null)
			{
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
			}
			return nameTypesMap;
		}
	}

	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName()
			throws McValidationException
	{
		synchronized (lock_)
		{
			if (parentClasses == null)
			{
				parentClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// The only parent entry has a null class name, both counts set to 1, and
				// composition type.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null, 1, 1,
						RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList()
	{
		synchronized (lock_)
		{
			if (unqueIndexs == null)
			{
				// This list stays empty, so no attribute combination has to be unique.
				unqueIndexs = new ArrayList<ArrayList<String>>();
			}
			return unqueIndexs;
		}
	}

	public boolean isSingletonInstance()
	{
		return true;
	}
}
