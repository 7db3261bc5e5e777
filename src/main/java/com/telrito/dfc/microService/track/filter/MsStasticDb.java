/*
 * Upserts per-call-edge statistics. A finished track bean is matched to a row by source service
 * and interface, or null sources for a bean without a parent, plus destination service and
 * interface. A missing row is inserted with the bean's duration and a hit count of 1. An existing
 * row has the duration folded in, and only its avgDuration and hitCount columns are written. Work
 * for one key runs under a string lock in a single transaction.
 */
package com.telrito.dfc.microService.track.filter;

import com.cdao.mgr.CDaoUtil;
import com.telrito.common.util.StringLock;
import com.telrito.dfc.microService.bean.MsTrackBean;
import com.telrito.dfc.microService.bean.MsTrackStasticBean;
import com.telrito.dfc.microService.track.MsTrackMemDB;

import org.nutz.dao.Cnd;
import org.nutz.dao.DaoException;
import org.nutz.dao.FieldFilter;
import org.nutz.dao.impl.NutTxDao;
import org.nutz.dao.util.cri.Exps;

/**
 * 链路监测，统计信息
 */
public class MsStasticDb {
	static StringLock _lock = new StringLock();
	
	public static void writeDataOnFinished(MsTrackBean dstBean) throws DaoException, Exception {
		/*
			1. 查询是否已经存在（存在，执行更新；不存在，创建新记录）
			2. 执行插入、更新操作
		 */
		StringLock.LockObject lock = _lock.lockDN(MsTrackStasticBean.getKey(dstBean));
		// Holding the lock for this key stops two writers from both missing the row and inserting
		// twice. The outer finally releases it even if opening the dao throws.
		try{
			
			NutTxDao dao = MsTrackMemDB.openDao();
			try {
					
				
				Cnd cnd;
				if( dstBean.hasParent() ){
					cnd = Cnd.where("srcService","=", dstBean.getPService())
						.and("srcInterface","=", dstBean.getPInterface());
				}
				else{
					// Root calls need explicit IS NULL tests, since "=" never matches NULL in SQL.
					cnd = Cnd.where( Exps.isNull("srcService") )
						.and(Exps.isNull("srcInterface"));
				}
				
				cnd.and("dstService","=", dstBean.getServiceName())
					.and("dstInterface","=", dstBean.getServiceInterface());
				
				MsTrackStasticBean existD = dao.fetch(MsTrackStasticBean.class, cnd);
				if(existD == null) {
					//不存在：创建记录
					MsTrackStasticBean newRow = createRow( dstBean);
					dao.insert( newRow );
				}
				else {
					//存在：更新数据
					//更新耗时统计
					existD.putDuration( dstBean.getDuration() );

					dao.update(
							existD,  FieldFilter.create(MsTrackStasticBean.class, CDaoUtil.createFieldMatcher("avgDuration", "hitCount"))); 
					
				}

				// Commit is reached only when the fetch and the write both succeed. The dao is
				// closed either way.
				dao.commit();
				
			}finally{
				dao.close();
			}
		}finally{
			lock.unlock();
		}
	}
	
	public static MsTrackStasticBean createRow(MsTrackBean dstBean) {
		MsTrackStasticBean b = new MsTrackStasticBean();
		if( dstBean.hasParent() ) {
			b.setSrcService(dstBean.getPService());
			b.setSrcInterface(dstBean.getPInterface());
		}
		
		b.setDstService(dstBean.getServiceName());
		b.setDstInterface(dstBean.getServiceInterface());
		b.setAvgDuration(dstBean.getDuration());
		b.setHitTime(1);
		
		return b;
	}
}
