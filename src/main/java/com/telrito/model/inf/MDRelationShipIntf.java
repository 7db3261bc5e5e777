package com.telrito.model.inf;

/**
 * A relation between two model objects, given by their RDNs and the ID of its RelationShipType.
 */
public interface MDRelationShipIntf {
	String getRDN();

	String getSourceMO();

	String getTargetMO();

	long getRelationTypeID();
}
