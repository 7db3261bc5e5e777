/*
 * A model-object key whose name holds the model's GUID, so getGuid and setGuid read and write the
 * same field as getName. The user icon is read from the model at construction.
 */
package com.telrito.dfc.mgr.DFlowPattern;

import com.telrito.model.inf.ManagedData;

import modeldef.com.telrito.dfc.mda.CPIMBase;
import modeldef.com.telrito.dfc.mda.PIMBase;

public class PSMKey extends MOKey {
    private static final long serialVersionUID = -4639393660690284542L;

	public String userIcon = null;

    protected PSMKey() {
    }

    PSMKey(ManagedData realPsm) {
        super(realPsm.getRDN(), PIMBase.getGUID(realPsm));
        this.isInstanc = !realPsm.isTemplateRoot();
        this.userIcon = CPIMBase.getUserIcon(realPsm);
    }

    public String getGuid() {
        return getName();
    }

    public void setGuid(String guid) {
        setName(guid);
    }

    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }
}
