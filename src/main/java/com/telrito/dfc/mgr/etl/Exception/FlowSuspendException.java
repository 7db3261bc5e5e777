/*
 * Unchecked flow-suspension signal whose message is used as given, without the
 * terminated-processor template.
 */
package com.telrito.dfc.mgr.etl.Exception;

public class FlowSuspendException extends TTerminatedException {

    public FlowSuspendException(String sMsg) {
        super(sMsg, false);
    }
}
