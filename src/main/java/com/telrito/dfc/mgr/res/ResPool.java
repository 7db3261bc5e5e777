/*
 * Keeps one pool: its ResourceMo (rdn, name, size, enable flag) plus a map from resUuid to each
 * checkout registered in it. _cnt estimates used units: registRes raises it, unregistRes lowers
 * it, and calcRealLoading replaces it with a recount; getFree is size minus _cnt.
 */
package com.telrito.dfc.mgr.res;

import com.telrito.common.util.ToolUtilities;

import java.util.concurrent.ConcurrentHashMap;

import modeldef.com.telrito.dfc.mda.ResourceMo;

/** 资源池：资源MO + 映射的资源信息 */
public class ResPool extends ConcurrentHashMap<String, ResInfo> {
	ResourceMo _mo = null;
	
	public ResPool(ResourceMo mo) {
		_mo = mo;
	}
	
	public void setMo(ResourceMo mo) {
		_mo = mo;
	}

	public String getRdn() {
		return _mo.getRDN();
	}
	
	public String getName() {
		return _mo.getName();
	}

	public int getMaxSize() {
		return _mo.getSize();
	}

	/**
	 * 根据已登记的资源，计算真实使用值
	 */
	public int calcRealLoading() {
		int total = 0;
		for (ResInfo rs : values()) {
			if (rs.getResIDs() == null) {
				continue;
			}
			// A checkout with no count for this rdn counts as 1, e.g. {A:3} adds 3 to pool A,
			// while an entry for A with a null count adds 1.
			int i = ToolUtilities.getInteger(rs.getResIDs().get(getRdn()), 1);
			total = total + i;
		}
		_cnt = total;
		return total;
	}
	
	volatile int _cnt = 0;
	
	//预估的使用值
	public void registRes(ResInfo applyInfo) {
		put(applyInfo.getResUuid(), applyInfo);
		_cnt += ToolUtilities.getInteger(applyInfo.getResIDs().get(getRdn()), 1);
	}
	
	public boolean unregistRes(String resUuid) {
		ResInfo o = remove(resUuid);
		// Returns false, leaving _cnt unchanged, when the UUID is absent or its counts do not name
		// this pool; that result is what ResMgr.checkIn combines across pools.
		if (o != null && o.getResIDs().containsKey(getRdn())) {
			_cnt -= ToolUtilities.getInteger(o.getResIDs().get(getRdn()), 1);
			return true;
		} else {
			return false;
		}
	}

	public int getLoading() {
		return _cnt;
	}

	public int getFree() {
		return getMaxSize() - getLoading();
	}
	
	public boolean isEnable() {
		return _mo.isEnable();
	}
}
