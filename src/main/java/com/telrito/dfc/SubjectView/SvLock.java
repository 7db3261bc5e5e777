/*
 * An in-memory LockBase that holds a lock type and the created, deleted and modified flags, used
 * as a snapshot of an object's lock state. The no-argument form starts as exclusive with all flags
 * false. setLockType accepts any integer, unlike LockUtil.setLockType.
 */
package com.telrito.dfc.SubjectView;

public class SvLock implements LockBase {
    int _lockType = LOCK_EXCLUSIVE;
    boolean _createFlag = false;
    boolean _deleteFlag = false;
    boolean _modifiedFlag = false;

    public SvLock() {
    }

    public SvLock(int lockType, boolean isCreate, boolean isDeleted, boolean isModified) {
        setLockType(lockType);
        setCreated(isCreate);
        setDeleted(isDeleted);
        setModified(isModified);
    }

    public void setLockType(int lockType) {
        this._lockType = lockType;
    }

    @Override
    public int getLockType() {
        return _lockType;
    }

    /**
     * isLockJoin and isLockExclusive are both false for any other type value, such as 0.
     */
    public boolean isLockJoin() {
        return getLockType() == LOCK_JOIN;
    }

    public boolean isLockExclusive() {
        return getLockType() == LOCK_EXCLUSIVE;
    }


    @Override
    public boolean isCreated() {
        return _createFlag;
    }

    @Override
    public boolean isDeleted() {
        return _deleteFlag;
    }

    @Override
    public boolean isModified() {
        return _modifiedFlag;
    }

    @Override
    public void setCreated(boolean createFlag) {
        _createFlag = createFlag;
    }

    @Override
    public void setDeleted(boolean deleteted) {
        _deleteFlag = deleteted;
    }

    @Override
    public void setModified(boolean modified) {
        _modifiedFlag = modified;
    }
}
