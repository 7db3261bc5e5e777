/*
 * Reacts to model deletion. After the inherited delete handling returns true, it checks whether
 * the deleted model inherits from PIMBase and, if so, asks SvModelMgr to clear tags related to
 * that model.
 */
package com.telrito.dfc.mgr.mda;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.SvModelMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;
import com.telrito.model.mgr.event.MDDataEvent;
import com.telrito.model.mgr.event.listener.DefaultChangeListener;

import modeldef.com.telrito.dfc.mda.PIMBase;

public class PIMModelListener extends DefaultChangeListener{

	public static final String LOG = "PIMModelListener";

	@Override
	public boolean afterDelete(MDDataEvent evt) throws Exception {
		// A false result from the parent is returned unchanged and skips the tag clearing.
		if (!super.afterDelete(evt))
			return false;
		if(isOrignalPIM(evt)){
			//删除模型后尝试清除相关标记
			SvModelMgr.getInstance().tryClearTagAfterDeleteModel(evt.getMoMgrConnection(), (Model)evt.getSourceMO());
		}
		return true;
	}
	
	/**
	 * 事件源模型是否继承自PIMBase
	 */
	public boolean isOrignalPIM(MDDataEvent evt){
		// Resolves PIMBase's RDN through the event's connection but runs the inheritance query on
		// a new MDMgrConn, which the finally block closes. An McException is logged and answered
		// as false, so the deletion goes ahead without clearing tags.
		MDMgrConn conn = null;
		try{
			conn = new MDMgrConn();
			final String sPIMBaseRDN = evt.getMoMgrConnection().getRDNFromClassPath(MDUtil.getClassNameForMo(PIMBase.class));
			return conn.getModelMgr().isInheritedFrom(evt.getSourceMO().getRDN(), sPIMBaseRDN);
		}catch (McException exp){
			ToolUtilities.error(LOG, exp);
			return false;
		}finally{
			if(conn != null)conn.close();
		}
	}
}
