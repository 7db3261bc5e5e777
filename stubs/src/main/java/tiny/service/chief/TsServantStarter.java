// Stand-in for the tiny-service cluster's master server: its servant start module (TsConst.MODULE_SERVANT).
package tiny.service.chief;

import com.telrito.nio.crpc.CRpcServer;
import com.telrito.starter.CStarter;

import tiny.service.cmn.TsClusterIntf;
import tiny.service.cmn.TsHelperOp;

/** Serves the chief stand-in as the cluster's servant (started after the chief module). */
public class TsServantStarter implements CStarter {

	public void before(CStarter other) {
	}

	public void start() {
		CRpcServer.registService(TsClusterIntf.class, TsChiefStub.get());
		TsHelperOp.setAsServant(TsChiefStub.get());
		TsHelperOp.setServantStarted();
	}
}
