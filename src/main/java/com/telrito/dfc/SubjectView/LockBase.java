/*
 * Declares the lock state of a checked-out item: a lock type, which is join (1) or exclusive (2),
 * and created, modified and deleted flags. It also names the attributes under which LockUtil
 * stores these same values on a ManagedData.
 */
package com.telrito.dfc.SubjectView;

import java.io.Serializable;

public interface LockBase extends Serializable {
    // attributes
    public static final int LOCK_JOIN = 1;
    public static final int LOCK_EXCLUSIVE = 2;
    public static final String attr_CheckoutTime = "_checkOutTime";

    public static final String attr_DeleteFlag = "_deleteFlag";
    public static final String attr_ModifyFlag = "_modifyFlag";
    public static final String attr_CreateFlag = "_createFlag";

    public int getLockType();

    void setModified(boolean modified);

    void setDeleted(boolean deleted);

    void setCreated(boolean created);

    boolean isModified();

    boolean isDeleted();

    boolean isCreated();

    public static final String attr_LockType = "_lockType";


}
