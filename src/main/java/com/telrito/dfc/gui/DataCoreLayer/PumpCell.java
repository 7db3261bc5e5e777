/*
 * Graph cell for a pump node that can carry a TJob; its icon depends only on orientation and on
 * whether a node is attached.
 */
package com.telrito.dfc.gui.DataCoreLayer;

import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.etl.TJob;

import lombok.SneakyThrows;

/**
 * JOB CELL
 */
public class PumpCell extends DCoreCell {
	// 关联用的任务
	protected TJob m_Job = null;

	public PumpCell() {
		super();
	}

	public PumpCell(long opTime, DCoreCacheNode node) {
		super(opTime, node);
	}

	/**
	 * 图标可能会根据很多状态变化
	 */
	public String getImagePath(boolean blVertical) {
		if (getNode() != null) {
			// Vertical layouts get the downward arrow and horizontal ones the rightward arrow.
			return blVertical ? "images/etl/arrow_two_in_onedown_16.png" : "images/etl/arrow_two_in_oneright_16.png";
		} else {
			return "images/error_32.png";
		}
	}

	/**
	 * get JOB
	 */
	public TJob getJob() {
		return m_Job;
	}

	/**
	 * set JOB
	 * 
	 * @param job
	 */
	public void setJob(TJob job) {
		m_Job = job;
	}

	@Override
	@SneakyThrows
	public Object clone() {
		// The job is cloned as well, so the copy does not share its TJob with this cell.
		PumpCell o = (PumpCell) super.clone();
		if (m_Job != null) {
			o.m_Job = (TJob) m_Job.clone();
		}
		return o;
	}

}
