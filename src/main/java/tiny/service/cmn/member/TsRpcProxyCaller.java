/*
 * Sends each proxy call over a CRpc client that TsMember allocates for the interface and the
 * options. When the request is a TsRequest and default tracking is on, it reports the track's
 * start, error and end around the call. Failures while reporting are logged and never stop the
 * call. A failed call goes to the error handler if one is set, and otherwise to
 * ToolUtilities.throwException.
 */
package tiny.service.cmn.member;

import com.telrito.common.util.ToolUtilities;
import com.telrito.nio.crpc.CRpcClient;
import com.telrito.nio.crpc.CRpcProxyCaller;
import com.telrito.nio.crpc.CRpcRequest;
import com.telrito.nio.crpc.TsRequest;

import tiny.service.cmn.TsConst;
import tiny.service.cmn.TsOption;
import tiny.service.track.bean.TsTrackBean;

/**
 * The caller behind a tiny-service proxy: each call goes to the least loaded member that provides
 * the service, and is tracked when tracking is on (TsConst.isDefaultTrackEnable).
 */
public class TsRpcProxyCaller extends CRpcProxyCaller {

	protected final TsOption _option;

	public TsRpcProxyCaller(Class<?> intfClass, TsOption option) {
		super(null, intfClass);
		// A null option falls back to a fresh TsOption with TsConst defaults, and its invoke
		// timeout becomes this caller's RPC timeout.
		this._option = option != null ? option : new TsOption();
		setRpcTimeout(_option.getInvokeTimeout());
	}

	public TsOption getOption() {
		return _option;
	}

	@Override
	public Object invoke(CRpcRequest req) throws Exception {
		TsMember member = TsMember.get();
		CRpcClient client = member.allocRpcClient(_intfClass, _option);
		// Kept in the inherited field, so each call replaces the client recorded by the previous
		// one.
		_client = client;
		// Tracking applies only to TsRequest calls while default tracking is enabled; for any
		// other call tsReq stays null and no report is made.
		TsRequest tsReq = req instanceof TsRequest && TsConst.isDefaultTrackEnable() ? (TsRequest) req : null;
		TsTrackBean start = null;
		// Taken before the call and passed to reportTrackEnd, which gets the start time rather
		// than the start bean.
		long startTime = System.currentTimeMillis();
		if (tsReq != null) {
			try {
				start = member.reportTrackStart(TsProvider.getCurrentStack(), tsReq, client);
			} catch (Throwable err) {
				ToolUtilities.error(TsMember.LOG, "Failed to report track", err);
			}
		}
		Object ret;
		try {
			ret = client.call(req, getRpcTimeout());
		} catch (Throwable err) {
			// An error is reported only when the start report succeeded and returned a bean.
			if (start != null) {
				try {
					member.reportTrackError(start, err);
				} catch (Throwable exp) {
					ToolUtilities.error(TsMember.LOG, "Failed to report track", exp);
				}
			}
			if (_errorHandler != null)
				return _errorHandler.handleError(err);
			ToolUtilities.throwException(err);
			return null;
		}
		if (tsReq != null) {
			try {
				member.reportTrackEnd(tsReq, client, startTime);
			} catch (Throwable err) {
				ToolUtilities.error(TsMember.LOG, "Failed to report track", err);
			}
		}
		return ret;
	}
}
