/*
 * Plain checked exception, outside the ExtException hierarchy, that carries only a message and an
 * optional cause.
 */
package com.telrito.dfc.mgr.etl.Exception;

/**
 * 当节点服务器群组模式为服务端时, 运行此Node的服务器只执行此Node上的纯内存运算的脚本,不执行任何DB相关的脚本, 如果一个节点运行过程中需要操作DB, 则需要检查IgnoreException,
 * 如果为此类型Exception, 则不输出任何日志到客户端, 并不做任何相关操作或Assert
 */

public class TIgnoreNodeException extends Exception {

    public TIgnoreNodeException(String msg) {
        super(msg);
    }

    public TIgnoreNodeException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
