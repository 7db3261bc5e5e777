/*
 * Provider-side callbacks before handling a request, after it returns a result, and on failure.
 */
package tiny.service.cmn;

import com.telrito.nio.crpc.TsRequest;

/**
 *  服务提供端hook
 */
public interface TsProviderHook {

    public void before(TsRequest request);
    public void after(TsRequest request, Object result);
    public void failed(TsRequest request, Throwable throwable);
}
