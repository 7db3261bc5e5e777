/*
 * Callback contract around a client RPC request, with one call before sending, one after a
 * response and one on failure. The static handle methods do nothing when the hook is null, so
 * callers can pass an optional hook without checking it first.
 */
package tiny.service.cmn;

import com.telrito.nio.crpc.CRpcClient;
import com.telrito.nio.crpc.TsRequest;

public interface TsHook {
    public void before(CRpcClient client, TsRequest request);
    public void after(CRpcClient client, TsRequest request, Object response);
    public void failed(CRpcClient client, TsRequest request, Throwable throwable);

    public static void handleBefore(TsHook hook, CRpcClient client, TsRequest request){
        if (null != hook){
            hook.before(client, request);
        }
    }

    public static void handleAfter(TsHook hook, CRpcClient client, TsRequest request, Object response) {
        if (null != hook){
            hook.after(client, request, response);
        }
    }

    public static void handleError(TsHook hook, CRpcClient client, TsRequest request, Throwable throwable) {
        if (null != hook){
            hook.failed(client, request, throwable);
        }
    }
}
