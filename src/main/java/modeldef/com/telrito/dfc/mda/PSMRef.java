/*
 * Describes a named object held under a DFP that points to a PSM and to a PSM model, and it stores
 * each target only as a relative name. Its attribute table extends the superclass's with name,
 * relatePSM and relatePsmModelRdn. That table and the parent and related-class lists are built
 * once per class under lock_ and then shared. The setters reduce the given distinguished name to
 * its RDN with DNParser before storing it. The static overloads apply the same get and set to any
 * ManagedData that carries relatePSM.
 */
package modeldef.com.telrito.dfc.mda;

import com.telrito.common.util.DNParser;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import modeldef.com.telrito.dfc.NamedMO;

/**
 * PsmRef<br>
 */
public class PSMRef extends NamedMO
{
	public static final String attr_RelatePSM = "relatePSM";
	public static final String attr_RelatePsmModelRdn = "relatePsmModelRdn";

	public PSMRef() throws McValidationException
	{
		this(MDUtil.getClassNameForSysteMO(PSMRef.class));
	}

	public PSMRef(String ClassName) throws McValidationException
	{
		super(ClassName);
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	public HashMap<String, AttributeType> getAttributeNameTypes()
	{
		synchronized (lock_)
		{
			if (nameTypesMap == null)
			{
				// The map is cloned so that the puts below do not change the superclass's map.
				nameTypesMap = (HashMap<String, AttributeType>) super.getAttributeNameTypes()
						.clone();

				try
				{
					// This replaces any inherited "name" entry in the cloned map with the
					// definition given here.
					AttributeType nameAttr = new AttributeType("name", "", "String",
							String.class, 1, 256, true, 1, AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put("name", nameAttr);
					AttributeType relDfpAttr = new AttributeType(attr_RelatePSM, null,
							"ManagedData", String.class, 1000L, false, 1,
							AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put(attr_RelatePSM, relDfpAttr);
					AttributeType relDfpDbRefAttr = new AttributeType(attr_RelatePsmModelRdn, "",
							"String", String.class, 1, 2000, true, 1,
							AttributeType.s_ATYPE_READ_WRITE);
					nameTypesMap.put(attr_RelatePsmModelRdn, relDfpDbRefAttr);
				} catch (McValidationException e)
				{
					// If building these definitions fails, the stack trace is printed and the
					// whole JVM ends with status 2.
					e.printStackTrace();
					System.exit(2);
				}
			}
			return nameTypesMap;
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
				// PSMRef may depend on PIMBase objects, with Integer.MAX_VALUE on both count
				// sides.
				relateToClasses
						.add(new RelationShipNumBetweenSourceAndTarget(
								MDUtil.getClassNameForMo(PIMBase.class), Integer.MAX_VALUE,
								Integer.MAX_VALUE, RelationShipType.getDependency()));
			}
			return relateToClasses;
		}
	}

	public void setRelatePSM(String relDFP) throws McValidationException
	{
		setRelatePSM(this, relDFP);
	}

	public String getRelatePSM()
	{
		return getRelatePSM(this);
	}

	public static void setRelatePSM(ManagedData dfpRef, String relPsm) throws McValidationException
	{
		// Only the RDN of the given name is kept, so getRelatePSM returns that RDN and not the
		// full name that was passed in.
		dfpRef.setAttribute(attr_RelatePSM, DNParser.getRDN(relPsm));
	}

	public static String getRelatePSM(ManagedData dfpRef)
	{
		// toString is called directly on the stored value, whereas getRelatePsmModelRdn reads
		// through MDUtil.getAttrString with a null default.
		return dfpRef.getAttribute(attr_RelatePSM).toString();
	}

	public void setRelatePsmModelRdn(String psmModelRdn) throws McValidationException
	{
		setAttribute(attr_RelatePsmModelRdn, DNParser.getRDN(psmModelRdn));
	}

	public String getRelatePsmModelRdn()
	{
		return MDUtil.getAttrString(this, attr_RelatePsmModelRdn, null);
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
				// The parent is DFP by composition, with counts 1 and Integer.MAX_VALUE.
				parentClasses.add(new RelationShipNumBetweenSourceAndTarget(
						MDUtil.getClassNameForMo(DFP.class), 1, Integer.MAX_VALUE,
						RelationShipType.getComposition()));
			}
			return parentClasses;
		}

	}
}
