package cell.nio.ws;

import cell.ServiceCellIntf;

/**
 * Log-on of a WebSocket client.
 */
public interface IWsLogin extends ServiceCellIntf {

	WsSession login(String user, String pwd) throws Exception;

	void logout(String sessionId) throws Exception;
}
