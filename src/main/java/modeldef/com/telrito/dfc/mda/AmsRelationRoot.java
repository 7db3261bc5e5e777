/*
 * Defines the root model object that relation objects sit under. It inherits the base attribute
 * set unchanged and is placed under a parent, given with a null class name, by a composition
 * bounded 1 to 1. Its unique key is the parent DN alone. Each definition is built once into a
 * static field under lock_ and shared by all instances.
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
 * 管理关系的父类
 */
public class AmsRelationRoot extends SysMDBase {
	private static final long serialVersionUID = 3906210228453547547L;

	public AmsRelationRoot() throws McValidationException {
		this(MDUtil.getClassNameForSysteMO(AmsRelationRoot.class));
	}
	
	public AmsRelationRoot(String ClassName) throws McValidationException {
		super(ClassName);
	}
	private static HashMap<String, AttributeType> nameTypesMap=null;
	@Override
	 public HashMap<String, AttributeType> getAttributeNameTypes()
	{
		synchronized(lock_)
		{
			if (nameTypesMap==null)
			{
				// The clone keeps this class's map separate from the parent's; no attributes are
				// added to it.
				nameTypesMap=(HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
			}
			
			return nameTypesMap;
		
		}
	}


	private static LinkedList<RelationShipNumBetweenSourceAndTarget> parentClasses=null;
	@Override
	public List<RelationShipNumBetweenSourceAndTarget> getParentClassName() throws McValidationException {
		synchronized(lock_)
		{
			if ( parentClasses==null)
			{
				parentClasses=new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// The parent class name is passed as null, and both bounds are 1.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(
					null, 
					1, 
					1 , 
					RelationShipType.getComposition() )) ;
			}
			
			return parentClasses;
		}
	}

	private static ArrayList<ArrayList<String>> unqueIndexs=null;
	public ArrayList<ArrayList<String>> getUniqueIndexList() {
		synchronized(lock_)
		{
			if (unqueIndexs==null)
			{
				unqueIndexs=new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1=new ArrayList<String>();
				// PDN alone forms the unique key, so no two roots may share a parent DN.
				subList1.add("PDN");
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}

}
