/*
 * Wraps a model object with source and destination flags; isAlone is true only when neither flag
 * is set. Name and text come from the wrapped object.
 */
package com.telrito.dfc.mgr.DFlowPattern;

import com.telrito.model.inf.ManagedData;

import modeldef.com.telrito.dfc.mda.PSMRef;

public class PsmKey2{
	boolean isSrc=false;
	boolean isDst=false;
	ManagedData mo=null;
	
	public PsmKey2(ManagedData realMo){
		mo = realMo;
	}
	
	public boolean isSrc() {
		return isSrc;
	}
	public void setSrc(boolean isSrc) {
		this.isSrc = isSrc;
	}
	public boolean isDst() {
		return isDst;
	}
	public void setDst(boolean isDst) {
		this.isDst = isDst;
	}
	
	public boolean isAlone(){
		return !isSrc() && !isDst();
	}

	public ManagedData getMo() {
		return mo;
	}

	public void setMo(PSMRef mo) {
		this.mo = mo;
	}

	public String getName(){
		// Throws NullPointerException when no object is wrapped.
		return getMo().getName();
	}
	
	public String toString(){
		return getName();
	}
}
