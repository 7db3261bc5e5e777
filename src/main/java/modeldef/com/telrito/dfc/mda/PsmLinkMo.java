/*
 * Models a link from a source to a target object, each stored as an RDN in the src and dst
 * attributes. The attribute table, parent list, related-class list and unique-index list are
 * class-wide caches filled once under lock_ and shared by every instance. A link may depend on
 * PIMBase and on PSMRef objects. The combination of PDN, src and dst serves both as the unique
 * index and as the distinct-query attribute list.
 */
package modeldef.com.telrito.dfc.mda;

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

public class PsmLinkMo extends SysMDBase
{

	private static final long serialVersionUID = 1600988754903625667L;
	public static final String attr_Src = "src";
	public static final String attr_Dst = "dst";

	public PsmLinkMo() throws McValidationException
	{
		this(MDUtil.getClassNameForSysteMO(PsmLinkMo.class));
	}

	public PsmLinkMo(String ClassName) throws McValidationException
	{
		super(ClassName);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes()
	{
		synchronized (lock_)
		{
			try
			{
				if (nameTypesMap == null)
				{
					nameTypesMap = (HashMap<String, AttributeType>) super
							.getAttributeNameTypes().clone();

					// src and dst use the same definition shape: a ManagedData type held as a
					// String, built with the same 1000L and false arguments as relatePSM in
					// PSMRef.
					AttributeType SrcAttr = new AttributeType(attr_Src, null, "ManagedData",
							String.class, 1000L, false, 1, AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put(attr_Src, SrcAttr);
					AttributeType DstAttr = new AttributeType(attr_Dst, null, "ManagedData",
							String.class, 1000L, false, 1, AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put(attr_Dst, DstAttr);
				}
			} catch (McValidationException e)
			{
				// A failed attribute definition is logged through ToolUtilities.fatal under the
				// class's simple name, and then the JVM ends with status 1.
				ToolUtilities.fatal(this.getClass().getSimpleName(), e);
				System.exit(1);
			}
			return nameTypesMap;
		}
	}

	public void setDst(String dst) throws McValidationException
	{
		// Only the RDN of the given name is stored, so getDst returns the RDN and not the full
		// name.
		setAttribute(attr_Dst, DNParser.getRDN(dst));
	}

	public String getDst()
	{
		return getAttribute(attr_Dst).toString();
	}

	public void setSrc(String src) throws McValidationException
	{
		setAttribute(attr_Src, DNParser.getRDN(src));
	}

	public String getSrc()
	{
		return getAttribute(attr_Src).toString();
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
				// The parent entry has a null class name, counts 1 and Integer.MAX_VALUE, and
				// composition type.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(null, 1,
						Integer.MAX_VALUE, RelationShipType.getComposition()));
			}
			return parentClasses;
		}
	}

	private static LinkedList<RelationShipNumBetweenSourceAndTarget> relateToClasses = null;

	public List<RelationShipNumBetweenSourceAndTarget> getReleateToClassName()
			throws McValidationException
	{
		synchronized (lock_)
		{
			if (relateToClasses == null)
			{
				relateToClasses = new LinkedList<RelationShipNumBetweenSourceAndTarget>();
				// There are two dependency targets, PIMBase and then PSMRef, both with
				// Integer.MAX_VALUE counts.
				relateToClasses
						.add(new RelationShipNumBetweenSourceAndTarget(
								MDUtil.getClassNameForMo(PIMBase.class), Integer.MAX_VALUE,
								Integer.MAX_VALUE, RelationShipType.getDependency()));
				relateToClasses.add(new RelationShipNumBetweenSourceAndTarget(
						MDUtil.getClassNameForMo(PSMRef.class), Integer.MAX_VALUE,
						Integer.MAX_VALUE, RelationShipType.getDependency()));
			}
			return relateToClasses;
		}
	}

	private static ArrayList<ArrayList<String>> unqueIndexs = null;

	public ArrayList<ArrayList<String>> getUniqueIndexList()
	{
		synchronized (lock_)
		{
			if (unqueIndexs == null)
			{
				unqueIndexs = new ArrayList<ArrayList<String>>();
				ArrayList<String> subList1 = new ArrayList<>();
				// These names must match the attribute keys; "src" and "dst" equal attr_Src and
				// attr_Dst.
				subList1.add("PDN");
				subList1.add("src");
				subList1.add("dst");
				unqueIndexs.add(subList1);
			}
			return unqueIndexs;
		}
	}

	/**
	 * Filled by getDistinctAttrList, which synchronises on the class object rather than lock_, so
	 * this list is guarded separately from the caches above.
	 */
	protected static ArrayList<String> _listDistinctAttr = null;
	/* 返回Distinct联合属性 */
	public static synchronized List<String> getDistinctAttrList()
	{
		if(_listDistinctAttr == null )
		{
			_listDistinctAttr = new ArrayList<String>();
			_listDistinctAttr.add("PDN");
			_listDistinctAttr.add("src");
			_listDistinctAttr.add("dst");
		}
		
		return  _listDistinctAttr;
	}
	
	/* 返回Distinct联合属性 */
	public List<String> getDistingualishQueryList()
	{
		// Gives instance access to the same shared list that the static method returns.
		return getDistinctAttrList();
	}

}
