/*
 * Checked exception raised while a data-processing port runs; each constructor passes message,
 * arguments and optional cause up to ExtException, then registers the SrvRes instance as
 * translater.
 */
package com.telrito.dfc.mgr.etl.Exception;

import com.telrito.common.Exception.ExtException;
import com.telrito.common.util.SrvRes;

/**
 * 数据处理端口运行时抛出的异常为此类型 Extraction,Transformation,Loading,Processing Exception
 */

public class DpiException extends ExtException {

    public DpiException(String sErrorMsg) {
        super(sErrorMsg);
        setTranslater(SrvRes.getInstance());
    }

    public DpiException(String sErrorMsg, Object[] objs) {
        super(sErrorMsg, objs);
        setTranslater(SrvRes.getInstance());
    }

    public DpiException(String message, Throwable cause, Object... datas) {
        super(message, cause, datas);
        setTranslater(SrvRes.getInstance());
    }
}
