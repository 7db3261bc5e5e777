/*
 * Logs a user in over WebSocket. It opens a session through the session operator manager, tagged
 * with the caller's remote address, and returns a WsSession holding the session key, the user's
 * full name and the session lifetime in seconds. Logout ends a session by its id.
 */
package cell.nio.ws.dfc;

import bap.cells.CellLevel;
import bap.cells.SimpleServiceCell;

import cell.nio.ws.IWsLogin;
import cell.nio.ws.WsSession;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.ms.tool.CmnUtil;
import com.telrito.nio.crpc.CRpcServer;
import com.telrito.sm_lm.common.SMAPIUtils;
import com.telrito.sm_lm.common.sm.inf.SessionOperatorMgr;
import com.telrito.sm_lm.common.sm.inf.UserInfo;
import com.telrito.sm_lm.common.sm.inf.UserSession;

import java.net.SocketAddress;

/**
 * 基于 WebSocket 的dfc 登陆
 *
 */
@CellLevel(0)
public class CWsLogin extends SimpleServiceCell implements IWsLogin {

	public WsSession login(String user, String pwd) throws Exception {
		SocketAddress address = CRpcServer.getCurrentRemoteAddress();
		SessionOperatorMgr sesMgr = SMAPIUtils.getSessionOperatorMgr();
		String sessionKey = sesMgr.login(user, pwd, CmnUtil.getString(address, "UNKNOWN"));
		// The key returned by login is used to find the session and then its user's info, so a
		// failed login throws before any WsSession is built.
		UserSession session = sesMgr.findSession(sessionKey);
		UserInfo userInfo = sesMgr.readUserInfo(sessionKey, session.getUserID());
		WsSession wsSession = new WsSession();
		wsSession.setSessionId(sessionKey);
		wsSession.setUserAlias(userInfo.getUser().getFullName());
		// The expiry value is divided by 1000, so 1800000 becomes 1800 seconds.
		wsSession.setExpirtSecond((int) userInfo.getUserExpireSessionTime() / 1000);
		return wsSession;
	}

	public void logout(String sessionId) throws Exception {
		dfcutil.getSmIntf().logout(sessionId);
	}

}
