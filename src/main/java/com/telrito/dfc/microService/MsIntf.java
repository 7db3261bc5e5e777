/*
 * Provider contract extended with trace storage, paged trace queries, track-monitor control and
 * filtered trace-data queries.
 */
package com.telrito.dfc.microService;

import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.dfc.microService.bean.AbsMsTrackBean;
import com.telrito.dfc.microService.bean.MsTrackBean;
import com.telrito.dfc.microService.track.filter.MsFilterReq;
import com.telrito.dfc.microService.track.filter.MsFilterReqList;

import java.rmi.RemoteException;
import java.util.List;
import java.util.Map;

public interface MsIntf extends MsProviderIntf {

	public void saveTrackData(List<AbsMsTrackBean> datas) throws Exception;

	/**
	 * Returns one page of trace beans starting at startIndex, ordered ascending or descending.
	 */
	public MultiPageResult<MsTrackBean> queryTrack(boolean isAsc, int startIndex, int pageSize) throws Exception;

	/**
	 * gcInterval is passed to the monitor when it starts.
	 */
	public void startTrackMonitor(long gcInterval) throws RemoteException;

	public void stopTrackMonitor() throws RemoteException;

	public boolean isMonitorStarted() throws RemoteException;

	public Object queryTrackData(MsFilterReq req) throws Exception;

	/**
	 * Runs a list of filters together, returning results keyed by string.
	 */
	public Map<String, Object> queryTrackData(MsFilterReqList reqList) throws Exception;

}
