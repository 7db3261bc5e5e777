package tiny.service.cmn.member;

import java.net.URI;

import com.telrito.common.util.SystemOutLog;
import com.telrito.nio.crpc.NioService;
import com.telrito.starter.CStarter;

import tiny.service.cmn.TsHelper;
import tiny.service.md.TsAgentDo;

/**
 * The tiny-service member start module (TsConst.MODULE_MEMBER): keeps the process output in
 * logs/output.log (where readLastOutput reads it), serves the CRpc service at tiny.service.my.uri
 * where this process has none yet, and joins the chief's cluster.
 */
public class TsMemberStarter implements CStarter {

	public void before(CStarter other) {
	}

	public void start() throws Exception {
		new SystemOutLog(TsAgentDo.OutputFile).redirectSystemOut(true);
		URI uri = TsHelper.getMyUri();
		if (!NioService.getInstance().isStarted() && !NioService.getInstance().startNioService(uri.getPort()))
			throw new Exception("Failed to start the CRpc service on port " + uri.getPort());
		TsMember.get().startService();
	}
}
