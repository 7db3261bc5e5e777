/*
 * Lets an implementer hand out its TRuntimeContext through getRC.
 */
package com.telrito.dfc.mgr.etl;

public interface TRCResolverIntf {
	/**
	 * 得到运行上下文
	 * @return
	 */
	public TRuntimeContext getRC();

}
