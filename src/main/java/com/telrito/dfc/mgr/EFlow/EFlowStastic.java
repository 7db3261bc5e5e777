/*
 * Extends the base flow statistics with an EFlowRow that holds the flow's current optime, a
 * numeric flow status, an initial flag, and the central server's health with its last error.
 * checkSwitchPeriodic reads these counters and getOptime to decide whether to switch and from
 * which time.
 */
package com.telrito.dfc.mgr.EFlow;

import com.telrito.dfc.mgr.FlowStastic;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;

public class EFlowStastic extends FlowStastic {

	/**
	 * Source of getOptime and getAppOptime. Replacing it through setEflowRow changes both.
	 */
	EFlowRow _eflowRow = new EFlowRow();
	/**
	 * 1 means terminating, 2 means switching, and clear resets it to 0.
	 */
	int 	_status = 0;

	//是否是初始状态
	volatile boolean _initial = false;

	//center 是否正常
	volatile boolean _centerOK = true;
	volatile String  _centerErr = null;
	volatile String _centerErrDetail = null;

	/**
	 * 复位
	 */
	protected synchronized void clear(){
		// Resets the base counters, the center state and the status. The EFlowRow and the initial
		// flag are kept.
		super.clear();
		setCenterOK(true);
		setCenterErr(null, null);
		setStatus(0);
	}

	public synchronized EFlowMo getFlowMo(){
		// Casts the base class's root object, so it fails with ClassCastException if that root is
		// not an EFlowMo.
		return (EFlowMo)_flowRoot;
	}

	public EFlowRow getEflowRow() {
		return _eflowRow;
	}

	public void setEflowRow(EFlowRow _eflowRow) {
		this._eflowRow = _eflowRow;
	}

	/**
	 * 获取optime
	 * @return
	 */
	public long getOptime(){
		return getEflowRow().getOptime();
	}

	public long getAppOptime(){
		return getEflowRow().getAppOptime();
	}

	public boolean isCenterOK() {
		return _centerOK;
	}

	public void setCenterOK(boolean _centerOK) {
		this._centerOK = _centerOK;
	}

	public String getCenterErr() {
		return _centerErr;
	}

	public String getCenterErrDetail(){
		return _centerErrDetail;
	}

	public void setCenterErr(String centerErr,String errDetail) {
		this._centerErr = centerErr;
		_centerErrDetail=errDetail;
	}

	public void setCenterOK(){
		// The flag and the error fields are two separate writes, so a reader between them can see
		// them out of step.
		setCenterOK(true);
		setCenterErr(null,null);
	}

	public void setCenterFailed(String err,String errDetail){
		setCenterOK(false);
		setCenterErr(err,errDetail);
	}

	public int getStatus() {
		return _status;
	}

	public void setStatus(int _status) {
		this._status = _status;
	}

	public boolean isTerminating(){
		return getStatus() == 1;
	}


	public boolean isSwitching(){
		return getStatus() == 2;
	}

	public boolean isInitial() {
		return this._initial;
	}

	public void setInitial(boolean _inited) {
		this._initial = _inited;
	}

}
