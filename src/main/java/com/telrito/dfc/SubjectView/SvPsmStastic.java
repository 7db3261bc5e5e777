/*
 * A serializable holder for counts of new, modified, deleted and total items, all starting at
 * zero. The fields are public and are also exposed through getters and setters.
 */
package com.telrito.dfc.SubjectView;

import java.io.Serializable;

public class SvPsmStastic implements Serializable {
    /**
     * A fixed serialVersionUID keeps serialized forms compatible while the fields stay the same.
     */
    private static final long serialVersionUID = -5542351030565952483L;
    public int _new = 0;
    public int _modify = 0;
    public int _delete = 0;
    public int _total = 0;

    public int getNew() {
        return _new;
    }

    public void setNew(int _new) {
        this._new = _new;
    }

    public int getModify() {
        return _modify;
    }

    public void setModify(int _modify) {
        this._modify = _modify;
    }

    public int getDelete() {
        return _delete;
    }

    public void setDelete(int _delete) {
        this._delete = _delete;
    }

    public int getTotal() {
        return _total;
    }

    public void setTotal(int _total) {
        this._total = _total;
    }
}
