/*
 * Checked exception that carries how long, in seconds, a node should pend, plus a numeric reason;
 * both fields are volatile and settable after construction, so a handler can adjust them before
 * acting on the exception.
 */
package com.telrito.dfc.mgr.etl.Exception;

/**
 * 当节点服务器群组模式为服务端时, 运行此Node的服务器只执行此Node上的纯内存运算的脚本,不执行任何DB相关的脚本, 如果一个节点运行过程中需要操作DB, 则需要检查IgnoreException,
 * 如果为此类型Exception, 则不输出任何日志到客户端, 并不做任何相关操作或Assert;可以在Exception中设置pendTime, 表示此节点接下来需要Pending的时长,默认为60秒
 */

public class TPendNodeException extends Exception {
    volatile int pendTime = 60;// 秒为单位
    /**
     * Stays zero unless setPendReason is called, because no constructor sets it.
     */
    volatile int pendReason = 0;

    public TPendNodeException(String msg, int pendTime) {
        super(msg);
        this.pendTime = pendTime;
    }

    public TPendNodeException(String msg, int pendTime, Throwable cause) {
        super(msg, cause);
        this.pendTime = pendTime;
    }

    public int getPendTime() {
        return pendTime;
    }

    public void setPendTime(int pendTime) {
        this.pendTime = pendTime;
    }

    public int getPendReason() {
        return pendReason;
    }

    public void setPendReason(int pendReason) {
        this.pendReason = pendReason;
    }
}
