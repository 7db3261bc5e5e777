/*
 * Callback an opener can carry. openEditor calls it with isNew false after reusing a tab, or with
 * isNew true after building one and before adding it.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.vlsolutions.swing.docking.Dockable;

public interface OpenerListener {
    /**
     * 打开后被调用
     * 
     * @param isNew
     *            该面板是否新建
     */
    public void afterOpen(EditorOpenerIntf opener, Dockable dockable, boolean isNew);
}
