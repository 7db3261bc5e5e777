/*
 * Checked exception for a failed data-source connection; the source name fills the single
 * placeholder of a message looked up through SrvRes, and the original failure is kept as the
 * cause.
 */
package com.telrito.dfc.mgr.etl.Exception;

import com.telrito.common.Exception.ExtException;
import com.telrito.common.util.SrvRes;

/**
 * 连接数据源失败时抛出的异常
 */

public class DSConnectException extends ExtException {
    static final long serialVersionUID = -3387516923424339948L;

    public DSConnectException(String sDSName, Throwable cause) {
        super(SrvRes.getString("Failed to connect DS.(@)"), cause, new Object[] { sDSName });
    }
}
