/*
 * Identifies a model object by RDN and name, optionally holding the object itself and a
 * serializable user object. Ordering compares RDNs only, so keys with the same RDN and different
 * names compare as equal; equals and hashCode are not overridden.
 */
package com.telrito.dfc.mgr.DFlowPattern;

import com.telrito.common.util.ToolUtilities;
import com.telrito.model.inf.ManagedData;

import java.io.Serializable;

public class MOKey implements Comparable,Serializable{	
    private static final long serialVersionUID = 5765511179632501783L;
    protected String rdn = null;
    protected String name = null;
    /**
     * True for objects that are not template roots, as set by the ManagedData constructor; false
     * otherwise by default.
     */
    protected boolean isInstanc = false;
    /**
     * No constructor here fills it; only setRealMo does.
     */
    ManagedData realMo = null;
    public Serializable usrObject=null;
    
    protected MOKey(){}
    
    protected MOKey(String rdn, String name) {
        this.rdn = rdn;
        this.name = name;
    }

    public MOKey(ManagedData realMo) {
        this(realMo.getRDN(), realMo.getName());
        this.isInstanc = !realMo.isTemplateRoot();
    }

    public String getRdn() {
        return rdn;
    }

    public void setRdn(String rdn) {
        this.rdn = rdn;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String toString() {
        return this.getName();
    }

    public ManagedData getRealMo() {
        return realMo;
    }

    public void setRealMo(ManagedData mo) {
        this.realMo = mo;
    }

    public boolean isInstanc() {
        return isInstanc;
    }

    public void setInstanc(boolean isInstanc) {
        this.isInstanc = isInstanc;
    }

	@Override
	public int compareTo(Object o) {
		// Any non-key argument, null included, sorts before this key.
		if(o==null || !(o instanceof MOKey)) return 1;
		return ToolUtilities.compareString(this.getRdn(), ((MOKey)o).getRdn());
	}

	public Serializable getUserObject() {
		return usrObject;
	}

	public void setUserObject(Serializable usrObject) {
		this.usrObject = usrObject;
	}
    
    
}
