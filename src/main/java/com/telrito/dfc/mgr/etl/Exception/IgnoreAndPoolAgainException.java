/*
 * Pull-node termination signal; the given information is prefixed with fixed text and used as the
 * message without a template.
 */
package com.telrito.dfc.mgr.etl.Exception;

/**
 * 此节点作为数据拉取节点，但是这次没有新的数据或者新的数据还未到达
 */

public class IgnoreAndPoolAgainException extends TTerminatedException {

    public IgnoreAndPoolAgainException(String sInformation) {
        super("Ignore this time and add to pool again : " + sInformation, false);
    }
}
