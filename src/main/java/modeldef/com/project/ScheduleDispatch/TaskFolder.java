/*
 * Defines the TaskFolder model type on top of SysMDBase by describing its metadata rather than
 * holding its own fields. Its single "name" attribute is read and written through the inherited
 * getAttribute/setAttribute store. Three lazily built static tables describe the type: the
 * attribute map, the permitted parents and the unique index. Each table is filled on first call
 * under the inherited lock_ and then shared by every instance for the life of the class. Callers
 * receive the cached object itself, so any change they make to it is seen by all TaskFolders.
 */
package modeldef.com.project.ScheduleDispatch;

import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TaskFolder extends SysMDBase
{
	private static final long serialVersionUID = 8223854304682742982L;

	public static final String s_Name = "name"; 

	public TaskFolder() throws McValidationException
	{
		this(MDUtil.getClassNameForSysteMO(TaskFolder.class));
	}

	public TaskFolder(String ClassName) throws McValidationException
	{
		super(ClassName);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	/**
	 * Clones the parent's map before adding "name", so the SysMDBase map stays unchanged. The
	 * second constructor argument holds the same slot that carries defaults in TimerTrigger. A
	 * validation failure while building the map ends the whole process with exit status 2.
	 */
	public HashMap<String, AttributeType> getAttributeNameTypes()
	{
		synchronized (lock_)
		{
			if (TaskFolder.nameTypesMap == null)
			{
				TaskFolder.nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();

				try
				{
					TaskFolder.nameTypesMap.put(s_Name, new AttributeType(s_Name, "TaskFolder1", String.class.getSimpleName(),
							String.class, null, 128 + "", false, 1, AttributeType.s_ATYPE_READ_WRITE));
				}
				catch (McValidationException e)
				{
					e.printStackTrace();
					System.exit(2);
				}
			}

			return TaskFolder.nameTypesMap;
		}
	}

	@Override
	public String getName()
	{
		return getAttribute(s_Name).toString();
	}

	public void setName(String aName) throws McValidationException
	{
		setAttribute(s_Name, aName);
	}

	private static LinkedList<SysMDBase.RelationShipNumBetweenSourceAndTarget> parentClasses = null;

	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException
	{
		synchronized (lock_)
		{
			// The inherited parents are kept and two composition entries are appended. One entry
			// has a null class name; the other names TaskFolder itself, which lets a folder be
			// composed inside another folder.
			if (TaskFolder.parentClasses == null)
			{
				TaskFolder.parentClasses = new LinkedList<>(super.getParentClassName());
				TaskFolder.parentClasses
						.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(null, -1, -1, RelationShipType.getComposition()));
				TaskFolder.parentClasses.add(new SysMDBase.RelationShipNumBetweenSourceAndTarget(
						MDUtil.getClassNameForSysteMO(TaskFolder.class), -1, -1, RelationShipType.getComposition()));
			}

			return TaskFolder.parentClasses;
		}
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList()
	{
		synchronized (lock_)
		{
			// Builds one unique index over the pair PDN plus name. Each inner list is one group of
			// attributes whose combined values the index covers.
			if (TaskFolder.unqueIndexs == null)
			{
				TaskFolder.unqueIndexs = new ArrayList<>();
				ArrayList<String> subList1 = new ArrayList<>();
				subList1.add("PDN");
				subList1.add(s_Name);
				TaskFolder.unqueIndexs.add(subList1);
			}

			return TaskFolder.unqueIndexs;
		}
	}
}
