/*
 * Minimal provider contract: a started flag and request execution.
 */
package com.telrito.dfc.microService;

public interface MsProviderCmn {

    boolean isStarted();

    // 执行微服务请求
    Object executeService(MicroServiceRequest msReq) throws Exception;

}
