// Stand-in for the tiny-service cluster's master server: its chief start module (TsConst.MODULE_CHIEF).
package tiny.service.chief;

import java.net.URI;

import com.telrito.nio.crpc.CRpcServer;
import com.telrito.nio.crpc.NioService;
import com.telrito.starter.CStarter;

import tiny.service.cmn.TsChiefIntf;
import tiny.service.cmn.TsHelper;
import tiny.service.cmn.TsHelperOp;

/**
 * Serves TsChiefStub as the chief at tiny.service.chief.uri, starting the CRpc service on that
 * URI's port where this process has none yet.
 */
public class TsChiefStarter implements CStarter {

	public void before(CStarter other) {
	}

	public void start() throws Exception {
		URI uri = TsHelper.getChiefUri();
		if (!NioService.getInstance().isStarted() && !NioService.getInstance().startNioService(uri.getPort()))
			throw new Exception("Failed to start the CRpc service on port " + uri.getPort());
		CRpcServer.registService(TsChiefIntf.class, TsChiefStub.get());
		TsHelperOp.setAsChief(uri, TsChiefStub.get());
		TsHelperOp.setChiefStarted();
	}
}
