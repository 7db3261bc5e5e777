package tiny.service.cmn;

import java.util.List;
import java.util.Map;

import tiny.service.track.TsFilterReq;
import tiny.service.track.TsFilterReqList;
import tiny.service.track.bean.AbsTsTrackBean;

/**
 * 监控总管服务接口
 *
 */
public interface TsTrackCenterIntf {
	
	/** 处理Track数据
	 * @param tracks
	 */
	void handleTrack (List<AbsTsTrackBean> tracks) throws Exception;

	/**
	 * 查询采集数据，只有一个条件
	 */
	Object queryTrackData(TsFilterReq filter);
	
	/**
	 * 查询采集数据，一次可以查询多个数据，用于一个空间的数据查询
	 */
	Map<String, Object> queryTrackData(TsFilterReqList filter);
	
}
