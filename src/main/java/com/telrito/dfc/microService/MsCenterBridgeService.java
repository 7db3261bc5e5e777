/*
 * Runs a request through the north consumer. When the current call comes from a tracked chain
 * whose root north request has a session, it also records a separate tracking entry, shaped as a
 * child of that root request.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.microService.track.MsTrackUtil;
import com.telrito.ms.embed.MsEmbConsumer;

public class MsCenterBridgeService {

	public static final String REG_RDN_KEY = "MS_CENTER_BRIDGE_SERVICE";
	
	/**
	 * 当前已是微服务调用,且是北向请求,将当前调用链上涉及到的南向服务 向北报工
	 */
	public Object executeNorthService(MicroServiceRequest req) throws Exception {
		MicroServiceRequest virtualReq = null;
		MicroServiceRequest bridgeReq = MsTrackUtil.getCurrentRequest();
		if (bridgeReq != null) { //以当前请求为模板, 按调用链根部的北向原始请求对齐会话与上级服务
			MicroServiceRequest srcExtReq = bridgeReq.getRootID()==null ? null : MsTrackUtil.getNorthRequest(bridgeReq.getRootID());
			if (srcExtReq != null && srcExtReq.getSession() != null) {				
				// Copies the current request and then overrides the session, parent service,
				// parent interface, source agent and start time, so the tracking entry points back
				// to the root request.
				virtualReq = (MicroServiceRequest)bridgeReq.clone();
				virtualReq.setSession( MsSession.newSession(srcExtReq.getSession()) );
				virtualReq.setPService( srcExtReq.getServiceKey() );
				virtualReq.setPInterface( srcExtReq.getServiceInterface() );
				virtualReq.setSrcAgentId( MsEmbConsumer.getInstance().getMachineID() );
				virtualReq.setStartTime( System.currentTimeMillis() );
			}
		}
		
		MsConsumer northConsumer = MsNorthMgr.getInstance().getConsumer();
		// Without a root north request or its session, the request runs with no extra tracking.
		if (virtualReq == null) {
			return northConsumer.executeService(req);
		} else {
			//实行新轨迹请求的记录
			northConsumer.reportStartExecute(virtualReq);
			try {
				Object objRet = northConsumer.executeService(req);
				northConsumer.reportExecuteSuccess(virtualReq, MsEmbConsumer.getInstance().getMachineID());
				return objRet;				
			} catch (Throwable err) {
				northConsumer.reportUnexecuteException(virtualReq, err, MsEmbConsumer.getInstance().getMachineID());
				// Reports the failure before rethrowing it to the caller.
				return ToolUtilities.throwException(err);				
			} finally {
				// Closes the tracking entry after both success and failure.
				northConsumer.closeRequest(virtualReq);
			}
		}		
	}	
}
