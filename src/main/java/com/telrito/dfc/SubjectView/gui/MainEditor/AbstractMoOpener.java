/*
 * Base for editor openers keyed by a string, usually a managed object's RDN. The constructor
 * stores the key that getKey returns, and subclasses supply openNewEditor and may override
 * openExistEditor. The forced-reopen flag, the forced-modified flag and an optional listener are
 * plain fields that callers set before handing the opener on.
 */
package com.telrito.dfc.SubjectView.gui.MainEditor;

import com.vlsolutions.swing.docking.Dockable;

public abstract class AbstractMoOpener implements EditorOpenerIntf {

    /**
     * Set only through setForceRefresh; subclasses that override isForceReopen with a constant
     * ignore it.
     */
    boolean _forceReopen = false;

    String _rdn = null;

    boolean _forceModifiedAfterOpen = false;
    /**
     * 状态变化的监听器，方便调用者监控打开窗口的状态
     */
    OpenerListener _lsnr = null;

    public AbstractMoOpener(String moRDN) {
        _rdn = moRDN;
    }

    @Override
    public String getKey() {
        return _rdn;
    }

    /**
     * Always true here; a subclass can override it to turn the wait dialog off.
     */
    public boolean isShowWaitDialog() {
        return true;
    }

    @Override
    public boolean isForceReopen() {
        return _forceReopen;
    }

    /**
     * ReOpen 情况下，打开已有界面后, 是否强制将界面置为已修改
     */
    public void setForceModifiedAfterOpen(boolean forceModifiedAfterOpen) {
        _forceModifiedAfterOpen = forceModifiedAfterOpen;
    }

    public boolean isForceModifiedAfterOpen() {
        return _forceModifiedAfterOpen;
    }

    /**
     * The default does nothing, so an existing editor stays as it is unless a subclass overrides
     * this.
     */
    public void openExistEditor(Dockable dockable) throws Exception {

    }

    public abstract Dockable openNewEditor() throws Exception;

    public void setForceRefresh(boolean forceRefresh) {
        _forceReopen = forceRefresh;
    }

    @Override
    public OpenerListener getListner() {
        return _lsnr;
    }

    public void setListner(OpenerListener _lsnr) {
        this._lsnr = _lsnr;
    }

}
