package com.telrito.dfc.mgr.etl;

/**
 * 标识一个计划是连续执行的
 *
 */
public interface TSequence extends TJob {

}
