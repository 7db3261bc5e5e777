/*
 * Static helpers that read and write lock state stored as attributes on a ManagedData, using the
 * attribute names from LockBase. The flag setters and setLockType wrap the checked
 * McValidationException in a RuntimeException, while setCheckoutTime lets it propagate. The revert
 * and unlock checks combine the stored lock type with the three flags.
 */
package com.telrito.dfc.SubjectView;

import com.telrito.common.util.SrvRes;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;

public class LockUtil {


    static public long getCheckoutTime(ManagedData psmChkt) {
        return psmChkt.getAttribute(LockBase.attr_CheckoutTime).toLong();
    }

    static public void setCheckoutTime(ManagedData psmChkt, long val) throws McValidationException {
        psmChkt.setAttribute(LockBase.attr_CheckoutTime, val);
    }

    static public void setModifyFlag(ManagedData psmChkt, boolean modiFlag) {
        try {
            psmChkt.setAttribute(LockBase.attr_ModifyFlag, modiFlag);
        } catch (McValidationException exp) {
            throw new RuntimeException(exp);
        }
    }

    static public boolean isModified(ManagedData psmChkt) {
        return psmChkt.getAttribute(LockBase.attr_ModifyFlag).toBoolean();
    }

    static public void setDeleteFlag(ManagedData psmChkt, boolean delFlag) {
        try {
            psmChkt.setAttribute(LockBase.attr_DeleteFlag, delFlag);
        } catch (McValidationException exp) {
            throw new RuntimeException(exp);
        }
    }

    static public boolean isDeleted(ManagedData psmChkt) {
        return psmChkt.getAttribute(LockBase.attr_DeleteFlag).toBoolean();
    }

    static public void setCreateFlag(ManagedData psmChkt, boolean createFlag) {
        try {
            psmChkt.setAttribute(LockBase.attr_CreateFlag, createFlag);
        } catch (McValidationException exp) {
            throw new RuntimeException(exp);
        }
    }

    static public boolean isCreated(ManagedData psmChkt) {
        return psmChkt.getAttribute(LockBase.attr_CreateFlag).toBoolean();
    }

    /**
     * Clears the modify, delete and create flags in that order; any write that fails validation
     * stops the sequence with a RuntimeException.
     */
    static public void resetAllFlag(ManagedData chktMo) {
        setModifyFlag(chktMo, false);
        setDeleteFlag(chktMo, false);
        setCreateFlag(chktMo, false);
    }

    /**
     * Does the same reset on an in-memory LockBase such as SvLock, with no attribute writes.
     */
    static public void resetAllFlag(LockBase chktMo) {
        chktMo.setModified(false);
        chktMo.setDeleted(false);
        chktMo.setCreated(false);
    }

    static public boolean isLockExclusive(ManagedData psmChkt) {
        return isLockExclusive(getLockType(psmChkt));
    }

    static public boolean isLockJoin(ManagedData psmChkt) {
        return isLockJoin(getLockType(psmChkt));
    }

    static public boolean isLockExclusive(int lockType) {
        return LockBase.LOCK_EXCLUSIVE == lockType;
    }

    static public boolean isLockJoin(int lockType) {
        return LockBase.LOCK_JOIN == lockType;
    }

    /**
     * Only 1 (join) and 2 (exclusive) are stored. Any other value, such as 0, raises
     * McValidationException, which the catch rethrows as a RuntimeException without writing the
     * attribute.
     */
    static public void setLockType(ManagedData psmChkt, int lock) {
        try {
            if (lock == LockBase.LOCK_JOIN || lock == LockBase.LOCK_EXCLUSIVE)
                psmChkt.setAttribute(LockBase.attr_LockType, lock);
            else
                throw new McValidationException("Lock type must be join or exclusive");
        } catch (McValidationException exp) {
            throw new RuntimeException(exp);
        }
    }

    static public int getLockType(ManagedData psmChkt) {
        return psmChkt.getAttribute(LockBase.attr_LockType).toInt();
    }

    // true when newLock is a higher lock level than orgLock
    static public boolean isLockHigher(int orgLock, int newLock) {
        // The arguments are passed in reverse order, so isLockHigher(1, 2) calls
        // compareLockLevel(2, 1), which returns 1; exclusive therefore ranks above join.
        return compareLockLevel(newLock, orgLock) > 0;
    }

    /**
     * Orders lock types by their integer value and returns -1, 0 or 1, not the difference of the
     * two values.
     */
    static public int compareLockLevel(int lock1, int lock2) {
        if (lock1 == lock2)
            return 0;
        else if (lock1 > lock2)
            return 1;
        else
            return -1;
    }

    /**
     * The first rule that fails sets the message: the object must hold an exclusive lock, must not
     * be created or deleted, and must be modified. A null argument raises a RuntimeException
     * instead.
     */
    static public void checkCanDoRevert(ManagedData svMo) throws Exception {
        if (svMo == null)
            throw new RuntimeException("NULL can not revert");
        if (!isLockExclusive(svMo)) {
            throw new Exception(SrvRes.getString("Only exclusive Object can do reverting"));
        } else if (isCreated(svMo)) {
            throw new Exception(SrvRes.getString("New Object can not do reverting"));
        } else if (isDeleted(svMo)) {
            throw new Exception(SrvRes.getString("Deleted Object can not do reverting"));
        } else if (!isModified(svMo)) {
            throw new Exception(SrvRes.getString("Only modified Object can do reverting"));
        }
    }

    /**
     * Any exception from the check, including the null case, becomes false.
     */
    static public boolean canDoRevert(ManagedData svMo) {
        boolean ret = true;
        try {
            checkCanDoRevert(svMo);
        } catch (Exception exp) {
            ret = false;
        }
        return ret;
    }

    /**
     * Only the lock type is checked; the created, deleted and modified flags do not affect
     * unlocking.
     */
    public static boolean canDoUnlock(ManagedData svMo) {
        if (!isLockExclusive(svMo))
            return false;
        return true;
    }
}
