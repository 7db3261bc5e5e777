/*
 * Unchecked exception marking a terminated data processor, with static helpers that find it either
 * as the thrown exception itself or as its root cause. The suspension and pull-node subclasses
 * pass withETLName false, so their own text becomes the message.
 */
package com.telrito.dfc.mgr.etl.Exception;

import com.telrito.common.Exception.ExtRuntimeException;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;

/**
 * 数据转换器被中断运行时抛出的异常为此类型 Extraction,Transformation,Loading,Processing Exception
 */

public class TTerminatedException extends ExtRuntimeException {

    public TTerminatedException(String sExeName) {
        this(sExeName, true);
    }

    /**
     * When withETLName is true, the message is the SrvRes template with the name as its argument;
     * when false, the name itself is the message, e.g. new TTerminatedException("stopped", false)
     * reads "stopped".
     */
    public TTerminatedException(String sExeName, boolean withETLName) {
        super(!withETLName ? sExeName : SrvRes.getString("Data-Processor is terminated. (@)"), new Object[] { sExeName });
    }

    public TTerminatedException(String sExeName, boolean withETLName, Throwable err) {
        super(!withETLName ? sExeName : SrvRes.getString("Data-Processor is terminated. (@)"), err, new Object[] { sExeName });
    }

    /**
     * Checks the throwable itself first, then only what getExceptionRootCause returns; a null
     * input yields false.
     */
    public static boolean isRootTerminate(Throwable err) {
        if (err == null) {
            return false;
        }
        if (err instanceof TTerminatedException) {
            return true;
        }
        Throwable rootCause = ToolUtilities.getExceptionRootCause(err);
        if (rootCause != null && rootCause instanceof TTerminatedException) {
            return true;
        }
        return false;
    }

    /**
     * Uses the same lookup order as isRootTerminate but returns the matching instance, or null.
     */
    public static TTerminatedException getTerminateException(Throwable err) {
        if (err == null) {
            return null;
        }
        if (err instanceof TTerminatedException) {
            return (TTerminatedException) err;
        }
        Throwable rootCause = ToolUtilities.getExceptionRootCause(err);
        if (rootCause != null && rootCause instanceof TTerminatedException) {
            return (TTerminatedException) rootCause;
        }
        return null;
    }

}
