/*
 * A PsmJobBean that also carries an SvLock, which stays null until setSvLock is called.
 */
package com.telrito.dfc.SubjectView;

import com.telrito.dfc.mgr.PsmJobBean;

public class SvPsmJobBean extends PsmJobBean {
    SvLock _lock = null;

    public SvPsmJobBean(String rdn, String name, String guid) {
        super(rdn, name, guid);
    }

    public SvLock getSvLock() {
        return _lock;
    }

    public void setSvLock(SvLock lock) {
        this._lock = lock;
    }
}
