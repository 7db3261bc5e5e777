/*
 * Loader configured purely from XML; for any RDN it reports no child objects and returns a new
 * empty list.
 */
package com.telrito.dfc.mgr;

import com.telrito.dfc.mgr.etl.ETLLoader;
import com.telrito.model.inf.ManagedData;

import java.util.ArrayList;
import java.util.List;

/**
 * 采用纯粹的xml作为配置的装载器
 *
 */
public class PureXmlDPILoader extends ETLLoader {

	@Override
	public List<ManagedData> getETLMosOfJob(String sCoreMoRDN) throws Exception {
		List<ManagedData> lstReturn = new ArrayList<ManagedData>();
		return lstReturn;
	}
}
