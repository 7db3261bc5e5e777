/*
 * Pull-node termination signal that carries the given information verbatim as its message, with no
 * template applied.
 */
package com.telrito.dfc.mgr.etl.Exception;

/**
 * 此节点作为数据拉取节点，但是这次没有新的数据或者新的数据还未到达
 */

public class IgnoreAndWaitException extends TTerminatedException {

    public IgnoreAndWaitException(String sInformation) {
        super(sInformation, false);
    }
}
