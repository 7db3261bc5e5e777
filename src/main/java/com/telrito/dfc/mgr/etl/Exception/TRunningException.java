/*
 * Checked exception for errors inside a running data processor; all three constructors register
 * the SrvRes instance as translater.
 */
package com.telrito.dfc.mgr.etl.Exception;

import com.telrito.common.Exception.ExtException;
import com.telrito.common.util.SrvRes;

/**
 * 数据转换器内部运行时抛出的异常为此类型 Extraction,Transformation,Loading,Processing Exception
 */

public class TRunningException extends ExtException {
    static final long serialVersionUID = -3387616993124339948L;

    /**
     * Uses the shared template, with the executor name and the error text as its two arguments.
     */
    public TRunningException(String sExeName, String sErrorMsg) {
        super(SrvRes.getString("Error occurs in (@) : @"), new Object[] { sExeName, sErrorMsg });
        setTranslater(SrvRes.getInstance());
    }

    public TRunningException(String sExeName, String sErrorMsg, Throwable cause) {
        super(SrvRes.getString("Error occurs in (@) : @"), cause, new Object[] { sExeName, sErrorMsg });
        setTranslater(SrvRes.getInstance());
    }

    /**
     * Takes a caller-supplied message and arguments instead of the fixed template.
     */
    public TRunningException(String message, Throwable cause, Object[] datas) {
        super(message, cause, datas);
        setTranslater(SrvRes.getInstance());
    }
}
