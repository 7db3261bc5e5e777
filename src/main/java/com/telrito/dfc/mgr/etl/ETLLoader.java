package com.telrito.dfc.mgr.etl;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;
import com.telrito.dfc.mgr.etl.Exception.TConfigException;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.mgr.MDMgrConn;

import java.util.Iterator;
import java.util.List;

import modeldef.com.telrito.dfc.datacore.DCoreETL;

import org.dom4j.Element;

/**
 * ETL resource Loader.
 * 
 */
public class ETLLoader {

	public String getDefaultPackage() {
		return ETLMgr.s_TClass_Package;
	}

	/**
	 * get the child MOs of one Job.
	 * 
	 * @param sJobRDN
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("rawtypes")
	public List<ManagedData> getETLMosOfJob(String sJobRDN) throws Exception {
		MDMgrConn moMgr = new MDMgrConn();
		try {
			// Any failure returns null, which loadOneConfig treats the same as having no children.
			// The connection is closed on every path.
			List lstChilds = moMgr.getChildMOList(sJobRDN, false);

			return lstChilds;
		} catch (Throwable err) {
			return null;
		} finally {
			moMgr.close();
		}
	}

	/**
	 * Create DPI by xml element.
	 * 
	 * @param xmlRootElement
	 * @return
	 * @throws Exception
	 */
	@SuppressWarnings("unchecked")
	public DataProcessorIntf loadBaseConfig(Element xmlRootElement) throws Exception {
		String sTName = xmlRootElement.attributeValue("name");
		String sTDesc = xmlRootElement.attributeValue("desc");
		String sTClass = xmlRootElement.attributeValue("class");

		// The class attribute is required. A name without a dot gets the default package, so
		// "TJob" becomes "com.telrito.dfc.mgr.etl.TJob".
		if (sTClass.indexOf(".") < 0) {
			sTClass = getDefaultPackage() + "." + sTClass.trim();
		} else {
			sTClass = sTClass.trim();
		}
		JPluginAgentMgr jpamgr = JPluginAgentMgr.getInstance();
		// The plugin class loader is used so that classes supplied by plugins can be found.
		Class<DataProcessorIntf> classT = (Class<DataProcessorIntf>) jpamgr.getValidClassLoader().loadClass(sTClass);
		DataProcessorIntf tIntf = classT.newInstance();
		tIntf.setName(sTName.trim());
		// A missing or blank desc falls back to the name.
		if (null != sTDesc && !sTDesc.trim().equals("")) {
			tIntf.setDesc(sTDesc);
		} else {
			tIntf.setDesc(sTName);
		}
		tIntf.setTClassName(sTClass);
		// parseXML runs last, after the name, desc and class name are set.
		tIntf.parseXML(xmlRootElement);
		return tIntf;
	}

	/**
	 * Create DPI by xml text.
	 * 
	 * @param sXml
	 * @return
	 * @throws Exception
	 */
	protected DataProcessorIntf loadBaseConfig(String sXml) throws Exception {
		Element xmlRootElement = ToolUtilities.xmlString2Element(sXml);
		return loadBaseConfig(xmlRootElement);
	}

	/**
	 * Create DPI(Job/Sequence/Extractor/Loader/Transformer) by Xml text.
	 * 
	 * @param sXml
	 * @return
	 * @throws TConfigException
	 */
	@SuppressWarnings("unchecked")
	public DataProcessorIntf loadOneConfig(String sXml) throws TConfigException, FlowConfigException {
		try {
			DataProcessorIntf tIntf = loadBaseConfig(sXml);
			// Only jobs and sequences load children. The recursive call loads nested jobs in turn,
			// and a child that fails to load fails the whole load.
			if (ETLMgr.isJob(tIntf) || ETLMgr.isSequnce(tIntf)) {
				// find child DPI
				List<ManagedData> lstChilds = getETLMosOfJob(tIntf.getName());
				if (!ToolUtilities.isCollectionEmpty(lstChilds)) {
					Iterator itChilds = lstChilds.iterator();
					while (itChilds.hasNext()) {
						ManagedData child = (ManagedData) itChilds.next();
						if (child instanceof DCoreETL) {
							try {
								DCoreETL etlMo = (DCoreETL) child;
								String sEtlXml = etlMo.getXML();
								DataProcessorIntf t = loadOneConfig(sEtlXml);
								if (t instanceof DataProcessorIntf) {
									DataProcessorIntf etl = t;
									((TJob) tIntf).addDpi(etl.getName(), etl);
								}
							} catch (Throwable thr) {
								throw new TConfigException(((DCoreETL) child).getName(), thr);
							}
						}
					}
				}
			}

			return tIntf;
		} catch (Throwable thr) {
			// Every failure, including errors, is wrapped with an empty message.
			throw new TConfigException("", thr);
		}
	}

}
