/*
 * Models a stored relation between two objects, holding their RDNs, the ID of a RelationShipType
 * and optionally the PDNs of both ends. Each end setter passes its argument through
 * DNParser.getRDN before storing it. The attribute types are built once, under the shared lock_,
 * from a copy of the inherited map and then cached. Relations are told apart by source, target and
 * type instead of the inherited PDN.
 */
package com.telrito.model.inf;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import com.telrito.common.util.DNParser;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.mgr.MDUtil;

/**
 * A relation between two model objects (by RDN) of one RelationShipType.
 */
public class MDRelationShip extends SysMDBase implements MDRelationShipIntf {
	private static final long serialVersionUID = 1L;

	public static final String s_Source = "SourceMO";
	public static final String s_Target = "TargetMO";
	public static final String s_Type = "ReleationType";
	/** The PDNs of both ends (filled on creation): the flow code finds a flow's relations by them. */
	public static final String s_SourcePDN = "SourcePDN";
	public static final String s_TargetPDN = "TargetPDN";

	public MDRelationShip() throws McValidationException {
		super(MDUtil.getClassNameForSysteMO(MDRelationShip.class));
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	@SuppressWarnings("unchecked")
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				// The copy keeps these puts out of the base class's shared empty map.
				HashMap<String, AttributeType> m = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					m.put(s_Source, new AttributeType(s_Source, null, "ManagedData", String.class, 500L, false, 1,
							AttributeType.s_ATYPE_READ_WRITE));
					m.put(s_Target, new AttributeType(s_Target, null, "ManagedData", String.class, 500L, false, 1,
							AttributeType.s_ATYPE_READ_WRITE));
					// The type ID uses the constructor without a length, unlike the text
					// attributes around it.
					m.put(s_Type, new AttributeType(s_Type, null, "Long", Long.class, false, 1,
							AttributeType.s_ATYPE_READ_WRITE));
					// Both PDN attributes get the same type, length 2000, with the flag set to
					// true where the ends use false.
					for (String pdn : new String[] { s_SourcePDN, s_TargetPDN }) {
						m.put(pdn, new AttributeType(pdn, null, "String", String.class, 2000L, true, 1,
								AttributeType.s_ATYPE_READ_WRITE));
					}
				} catch (McValidationException e) {
					throw new IllegalStateException(e);
				}
				nameTypesMap = m;
			}
			return nameTypesMap;
		}
	}

	/** A relation is told apart by its ends (as their distinguishing IDs) and its type. */
	@Override
	public List<String> getDistingualishQueryList() {
		// This replaces the inherited list, which holds only PDN. The returned list has a fixed
		// size, so callers cannot add to it.
		return Arrays.asList(s_Source, s_Target, s_Type);
	}

	@Override
	public String getSourceMO() {
		return getAttribute(s_Source).toString();
	}

	public void setSourceMO(String rdn) throws McValidationException {
		setAttribute(s_Source, DNParser.getRDN(rdn));
	}

	@Override
	public String getTargetMO() {
		return getAttribute(s_Target).toString();
	}

	public void setTargetMO(String rdn) throws McValidationException {
		setAttribute(s_Target, DNParser.getRDN(rdn));
	}

	/** Sets the PDNs of both ends; null where an end is unknown. */
	public void setEndPDNs(String srcPdn, String dstPdn) throws McValidationException {
		// The two sets run in order, so if the source PDN is refused, the target PDN is left
		// unchanged.
		setAttribute(s_SourcePDN, srcPdn);
		setAttribute(s_TargetPDN, dstPdn);
	}

	@Override
	public long getRelationTypeID() {
		Long l = getAttribute(s_Type).toLong();
		// toLong gives null for an unset value or blank text, and that reads as 0 here instead of
		// failing when unboxed.
		return l == null ? 0 : l;
	}

	public void setRelationTypeID(long id) throws McValidationException {
		// The long is boxed to a Long and checked against the Long attribute type.
		setAttribute(s_Type, id);
	}
}
