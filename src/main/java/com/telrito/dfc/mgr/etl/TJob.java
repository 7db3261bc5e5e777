/*
 * Declares a job data processor that keeps named child processors, which can be added, removed,
 * looked up and listed by name. It runs one child at a time against a runtime context and returns
 * that child's data provider.
 */
package com.telrito.dfc.mgr.etl;

import java.util.List;
import java.util.Map;

public interface TJob extends DataProcessorIntf {

	public static final String PARAM_IS_FAKE_FORK = "$PARAM_IS_FAKE_FORK$";

	public void clearAll();

	/**
	 * 执行一个dp
	 *
	 * @param dpi
	 * @param paramRc
	 * @return
	 * @throws Exception
	 */
	public DataProviderIntf runOneComponent(DataProcessorIntf dpi,
											TRuntimeContext paramRc
	) throws Exception;

	/**
	 * 获取所有子component的完全名称
	 */
	public List<String> getListDpiNames();

	public boolean hasChildDpi();

	public void removeAllDpi();

	public Map<String, DataProcessorIntf> getAllDpi();

	public void addDpi(String name, DataProcessorIntf dp);

	public void removeDpi(String name);

	public DataProcessorIntf getDpiByName(String name);

	public DataProcessorIntf getDpiByNameAndClone(String name);

}
