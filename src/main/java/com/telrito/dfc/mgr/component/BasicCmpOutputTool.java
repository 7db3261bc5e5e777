/*
 * Output-side hook: subclasses build output table descriptions on the model object from a list of
 * input streams.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.model.inf.ManagedData;

import java.util.List;

public abstract class BasicCmpOutputTool extends BasicCmpMetaTool {
	/**
	 * 根据本组件的Input，生成数据表的描述信息
	 * 
	 * @throws Exception
	 */

	public abstract void generateOutput(List<CStreamData> input, ManagedData psm) throws Exception;
}
