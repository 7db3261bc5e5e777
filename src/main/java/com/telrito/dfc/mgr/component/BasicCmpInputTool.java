/*
 * Input-side hook: subclasses turn a map of named stream-data lists into table descriptions on the
 * given model object.
 */
package com.telrito.dfc.mgr.component;

import com.telrito.model.inf.ManagedData;

import java.util.List;
import java.util.Map;

public abstract class BasicCmpInputTool extends BasicCmpMetaTool {
	/**
	 * 根据本组件的Input，生成数据表的描述信息
	 * 
	 * @throws Exception
	 */

	public abstract void generateInput(Map<String, List<CStreamData>> orgInput, ManagedData psm) throws Exception;
}
