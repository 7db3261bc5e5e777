package tiny.service.cmn.member;

import com.telrito.nio.crpc.CRpcRequest;
import com.telrito.nio.crpc.CRpcServer;
import com.telrito.nio.crpc.TsRequest;

/**
 * Provider side of the tiny services.
 */
public class TsProvider {

	/**
	 * The tiny-service call this thread serves now, or null.
	 */
	public static TsRequest getCurrentStack() {
		CRpcRequest req = CRpcServer.getCurrentRequest();
		return req instanceof TsRequest ? (TsRequest) req : null;
	}
}
