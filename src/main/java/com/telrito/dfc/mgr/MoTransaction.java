/*
 * Wraps one MDMgrConn as a manager whose auto-commit, auto-rollback and release hooks do nothing.
 * Work done through it therefore stays pending until the holder calls commit or rollback, and then
 * close.
 */
package com.telrito.dfc.mgr;

import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.model.ModelMgr;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MoTransaction extends BaseMgr {

    MDMgrConn _trans = null;

    public static MoTransaction newTransaction() {
        try {
            // The load counter is bumped before the connection is made, so an open that fails
            // still counts.
            LoadingMgr.addLoading();

            final MDMgrConn conn = new MDMgrConn();

            return new MoTransaction(conn);
        } catch (McValidationException exp) {
            throw new RuntimeException(exp);
        }
    }


    public MoTransaction(MDMgrConn trans) {
        this._trans = trans;
    }

    public ModelMgr getModelMgr() {
        return getMoMgr().getModelMgr();
    }

    @Override
    public MDMgrConn getMoMgr() {
        return _trans;
    }

    @Override
    public void releaseMoMgr(MDMgrConn moMgr) {

    }

    @Override
    public void autoCommit(MDMgrConn moMgr) throws McException {

    }

    @Override
    public void autoRollback(MDMgrConn moMgr) throws McException {
    }


    public List<MDMgrConn.ActionRecord> commit() throws McException {
        // Copies the action records before committing, so the caller gets a list of its own; a
        // null collection yields an empty list.
        final List<MDMgrConn.ActionRecord> lstReturn = new ArrayList<>();
        final Collection<MDMgrConn.ActionRecord> lstActList = getMoMgr().getActionRecordLists();
        if (lstActList != null) {
            lstReturn.addAll(lstActList);
        }
        getMoMgr().commit();

        return lstReturn;
    }

    public void rollback() throws McException {
        getMoMgr().rollback();
    }

    /**
     * Clears the field, so a second close does nothing and any later commit or rollback fails with
     * NullPointerException.
     */
    public void close() {
        if (_trans != null) {
            _trans.close();
        }
        _trans = null;
    }


}
