package tiny.service.cmn.member;

import java.net.URI;

import com.telrito.nio.crpc.NioService;
import com.telrito.starter.CStarter;

import tiny.service.cmn.TsHelper;

/**
 * The tiny-service member start module (TsConst.MODULE_MEMBER): serves the CRpc service at
 * tiny.service.my.uri where this process has none yet, and joins the chief's cluster.
 */
public class TsMemberStarter implements CStarter {

	public void before(CStarter other) {
	}

	public void start() throws Exception {
		URI uri = TsHelper.getMyUri();
		if (!NioService.getInstance().isStarted() && !NioService.getInstance().startNioService(uri.getPort()))
			throw new Exception("Failed to start the CRpc service on port " + uri.getPort());
		TsMember.get().startService();
	}
}
