/*
 * Records a relation between a source model and a target model as a system managed-data object,
 * with the kind of relation kept as a RelationShipType ID. The setters store the RDNs of the
 * models, and isInheritance compares the stored ID with the fixed inheritance ID.
 */
package com.telrito.model.inf.model;

import java.util.HashMap;

import com.telrito.common.util.DNParser;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.data.SysMDBase;
import com.telrito.model.mgr.MDUtil;

/**
 * A relation between two models (by model RDN) of one RelationShipType; an inheritance relation
 * makes the source model a sub model of the target model.
 */
public class Relationship extends SysMDBase {
	private static final long serialVersionUID = 1L;

	public static final String s_Source = "sourceModel";
	public static final String s_Target = "targetModel";
	public static final String s_Type = "relationType";

	public Relationship() throws McValidationException {
		super(MDUtil.getClassNameForSysteMO(Relationship.class));
	}

	private static HashMap<String, AttributeType> nameTypesMap = null;

	@Override
	@SuppressWarnings("unchecked")
	public HashMap<String, AttributeType> getAttributeNameTypes() {
		synchronized (lock_) {
			if (nameTypesMap == null) {
				HashMap<String, AttributeType> m = (HashMap<String, AttributeType>) super.getAttributeNameTypes().clone();
				try {
					// Source and target are references of up to 500 characters and may not be
					// empty; the type is a Long that may not be empty either.
					m.put(s_Source, new AttributeType(s_Source, null, "ManagedData", String.class, 500L, false, 1,
							AttributeType.s_ATYPE_READ_WRITE));
					m.put(s_Target, new AttributeType(s_Target, null, "ManagedData", String.class, 500L, false, 1,
							AttributeType.s_ATYPE_READ_WRITE));
					m.put(s_Type, new AttributeType(s_Type, null, "Long", Long.class, false, 1,
							AttributeType.s_ATYPE_READ_WRITE));
				} catch (McValidationException e) {
					throw new IllegalStateException(e);
				}
				// Assigned only after all three declarations succeed.
				nameTypesMap = m;
			}
			return nameTypesMap;
		}
	}

	public String getSourceModel() {
		return getAttribute(s_Source).toString();
	}

	public void setSourceModel(String rdn) throws McValidationException {
		// Stores what DNParser.getRDN gives for the argument, not the argument itself.
		setAttribute(s_Source, DNParser.getRDN(rdn));
	}

	public String getTargetModel() {
		return getAttribute(s_Target).toString();
	}

	public void setTargetModel(String rdn) throws McValidationException {
		setAttribute(s_Target, DNParser.getRDN(rdn));
	}

	public long getRelationTypeID() {
		Long l = getAttribute(s_Type).toLong();
		// An unset type reads as 0, which matches none of the fixed IDs 1 to 4.
		return l == null ? 0 : l;
	}

	public void setRelationTypeID(long id) throws McValidationException {
		setAttribute(s_Type, id);
	}

	public boolean isInheritance() {
		// Only ID 4 counts, so an unset type gives false.
		return getRelationTypeID() == RelationShipType.ID_INHERITANCE;
	}
}
