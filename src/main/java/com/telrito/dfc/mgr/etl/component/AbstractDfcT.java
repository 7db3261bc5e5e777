/*
 * Base for DFC transformers: it reads shared objects that were placed in the runtime context under
 * fixed keys and exposes them as typed values. It also offers a trace helper that forwards to a
 * listener when one is present.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.util.ServerRPC.AgentRuntimeInfo;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DfcServerWrapper;
import com.telrito.dfc.mgr.dfcIntf;
import com.telrito.dfc.mgr.etl.AbstractTransformer;
import com.telrito.model.inf.ManagedData;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

import org.mvel2.TraceListener;

public abstract class AbstractDfcT extends AbstractTransformer {

    /**
     * Unwraps the interface only when the $dfc$ global holds a DfcServerWrapper; any other value,
     * or no value, gives null.
     */
    public dfcIntf getIntf() {
        Object obj = getRC().getGlobalParam("$dfc$");
        if (obj != null && obj instanceof DfcServerWrapper) {
            return ((DfcServerWrapper) obj).getDfcIntf();
        }
        return null;
    }

    public DCoreRoot getCurrentFlow() {
        Object obj = getRC().getGlobalParam("$flow$");
        if (obj != null && obj instanceof DCoreRoot) {
            return (DCoreRoot) obj;
        }
        return null;
    }

    public String getPoolRDN() {
        return ToolUtilities.getString(getRC().getGlobalParam("$POOL_DN$"), null);
    }

    public String getPoolName() {
        return ToolUtilities.getString(getRC().getGlobalParam("$POOL_NAME$"), null);
    }

    /**
     * Unchecked cast: a value of another type under this key raises ClassCastException, while a
     * missing value yields null.
     */
    public AgentRuntimeInfo getAgentInfo() {
        return (AgentRuntimeInfo) getRC().getGlobalParam("$AgentInfo$");
    }

    public ManagedData getPSM() {
        return (ManagedData) getRC().getGlobalParam("$MOD$");
    }

    /**
     * Reads through getParam rather than getGlobalParam, and returns null for a missing value or
     * one that is not a listener.
     */
    public TraceListener getTraceListener() {
        Object obj = getRC().getParam("$TRACE_LISTENER$");
        if (obj != null && obj instanceof TraceListener) {
            return (TraceListener) obj;
        }
        return null;
    }

    /**
     * Any failure, including one from a remote listener, is printed and swallowed, so tracing
     * never interrupts the transformer; without a listener nothing happens.
     */
    public void trace(String msg) {
        try {
            TraceListener lsnr = getTraceListener();
            if (lsnr != null) {
                lsnr.trace(msg);
            }
        } catch (Throwable exp) {
            exp.printStackTrace();
        }
    }

}
