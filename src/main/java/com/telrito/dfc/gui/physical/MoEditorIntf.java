/*
 * Reads the edited model object back from an editor panel.
 */
package com.telrito.dfc.gui.physical;

import com.telrito.model.inf.ManagedData;

public interface MoEditorIntf {
    public ManagedData getDataFromGui() throws Exception;
}
