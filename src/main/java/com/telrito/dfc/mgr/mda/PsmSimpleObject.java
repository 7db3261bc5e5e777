/*
 * Lightweight serializable reference to a PSM object by RDN plus a display name, keyed by RDN; the
 * ManagedData constructor takes the name from PIMBase.getGUID.
 */
package com.telrito.dfc.mgr.mda;

import com.telrito.common.util.KeyObject;
import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import java.io.Serializable;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class PsmSimpleObject implements Serializable, KeyObject, Comparable<PsmSimpleObject>{

	private static final long serialVersionUID = 7981521408076930165L;
	public String _rdn = null;
	public String _name = null;
	
	public PsmSimpleObject(ManagedData psm){this(psm.getRDN(), PIMBase.getGUID(psm));}
	public PsmSimpleObject(String rdn, String name){
		_rdn = rdn;
		_name = name;
	}
	
	@Override
	public String getKey(){return _rdn;}

	public String getRDN() {
		return _rdn;
	}
	public void setRDN(String _rdn) {
		this._rdn = _rdn;
	}
	public String getName() {
		return _name;
	}
	public void setName(String _name) {
		this._name = _name;
	}
	
	@Override
	public String toString(){
		// Falls back to the RDN when the name is null or empty.
		if(ToolUtilities.isStringEmpty(getName())) return getRDN();
		return getName();
	}
	@Override
	public int compareTo(PsmSimpleObject o) {
		if(o == null) return 1;
		String sO = o.getName() + "_^_" + o.getRDN();
		String sT = getName() + "_^_" +  getRDN();
		return ToolUtilities.compareString(sT, sO);
	}
}
