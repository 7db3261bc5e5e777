/*
 * Holds the filter settings for listing data-flow nodes: a root RDN, a page start and size, and a
 * set of accepted combined status values. isDataValid accepts a node only when its combined status
 * at the given op time is in that set.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.dataFlow.DCoreExe;

import java.util.Set;
import java.util.TreeSet;

public class DataFlowFilter {
	public String _rootRDN = "";// 图元的筛选
	public String getRootRDN() {return _rootRDN;}
	public void setRootRDN(String _rootrdn) {_rootRDN = _rootrdn;}

	public int _startPos = 0; // 分页筛选
	public int getStartPos() { return _startPos; }
	public void setStartPos(int pos) { _startPos = pos; }

	public int _pageSize = 10;
	public int getPageSize() {return _pageSize;}
	public void setPageSize(int size) {_pageSize = size;}

	public Set<Integer> _setCmbStatusFilter = new TreeSet<Integer>();// 状态筛选
	public Set<Integer> getCmbStatusFilter() { return _setCmbStatusFilter; }
	/**
	 * Stores the caller's set itself, so later changes to that set change the filter.
	 */
	public void setCmbStatusFilter(Set<Integer> cmbStatusFilter) { _setCmbStatusFilter = cmbStatusFilter; }

	public boolean isDataValid(DCoreExe node, long lOpTime) {// 判断当前节点是否通过过滤条件
		// An empty status set rejects every node instead of accepting all of them. With a filter
		// of {5}, a node with status 5 passes and one with status 4 fails.
		if ( ToolUtilities.isObjectEmpty( getCmbStatusFilter() ) )
			return false;

		int iCmbStatus = DCorePeriodic.calculateCombinStatus(node, lOpTime);
		if ( !getCmbStatusFilter().contains( iCmbStatus ) )
			return false;

		return true;
	}
}
