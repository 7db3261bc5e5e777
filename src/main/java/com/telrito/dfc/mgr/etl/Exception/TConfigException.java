/*
 * Checked exception for a misconfigured data processor, built either from a textual reason that
 * fills the second placeholder, or from a Throwable that is kept as the cause instead of appearing
 * in the message.
 */
package com.telrito.dfc.mgr.etl.Exception;

import com.telrito.common.Exception.ExtException;
import com.telrito.common.util.SrvRes;

/**
 * 数据转换器对象配置错误
 */

public class TConfigException extends ExtException {

    public TConfigException(String sConfigName, String cause) {
        super(SrvRes.getString("Config of Data-Processor is incorrect.(@). Reason : @"), new Object[] { sConfigName, cause });
    }

    public TConfigException(String sConfigName, Throwable cause) {
        super(SrvRes.getString("Config of Data-Processor is incorrect.(@)"), cause, new Object[] { sConfigName });
    }
}
