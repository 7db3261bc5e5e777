/*
 * Builds a flow processor from the flow XML that a managed data object holds for a named job. When
 * the result is a job or a sequence, it also attaches one child processor for each marked
 * attribute of that same object. loadOneConfig() passes the stored name and object to the
 * two-argument form. That form parses the flow with the base loader and calls getETLMosOfCorePool,
 * which turns each attribute marked as an action, verify or FBom step into a DCoreETL holder. Each
 * holder's XML is then parsed and added to the job.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.ETLLoader;
import com.telrito.dfc.mgr.etl.ETLMgr;
import com.telrito.dfc.mgr.etl.Exception.TConfigException;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.component.T_FBom;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.ManagedData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import modeldef.com.telrito.dfc.datacore.DCoreETL;
import modeldef.com.telrito.dfc.mda.PIMBase;

/**
 * 基于PSDM模型的数据库界面录入的流程配置信息作为配置的装载器
 *
 */
public class PsmJobLoader extends ETLLoader {

	/**
	 * The job name and object are set only by the constructor; loadOneConfig() returns null when
	 * the name is empty.
	 */
	String _jobName = null;
	ManagedData _psm = null;

	public PsmJobLoader(String sJobName, ManagedData psmMo) {
		_jobName = sJobName;
		_psm = psmMo;
	}

	/**
	 * 加载job
	 */
	public DataProcessorIntf loadOneConfig() throws Exception {
		if (ToolUtilities.isStringEmpty(_jobName))
			return null;
		return loadOneConfig(_jobName, _psm);
	}

	@Override
	@Deprecated
	public DataProcessorIntf loadOneConfig(String sXml) throws TConfigException, FlowConfigException {
		// Always throws, so callers must use the job-name forms of loadOneConfig.
		throw new RuntimeException("PSMJobLoader don't support this function : loadOneConfig(String sXml)");
	}

	public List<ManagedData> getETLMosOfCorePool() throws Exception {
		List<ManagedData> lstReturn = new ArrayList<ManagedData>();
		long lStart = System.currentTimeMillis();
		if (ToolUtilities.isDebug()) {
			// lStart is reset right after this print, so the second debug line measures only the
			// attribute scan.
			System.err.println("DEBUG: Load Job GetMO( " + _psm.getRDN() + ") = " + (System.currentTimeMillis() - lStart) + "ms");
			lStart = System.currentTimeMillis();
		}

		Map<String, AttributeType> mapAttrTypes = _psm.getAttributeNameTypes();
		for (Map.Entry<String, AttributeType> it : mapAttrTypes.entrySet()) {
			String sAttName = it.getKey();
			AttributeType attr = it.getValue();
			if (attr.isCustomerExtension()) {
				// Only customer-extension attributes marked as action, verify or FBom become
				// steps; all other attributes are ignored.
				if (PIMBase.isActionOrVeirfy(attr.getCustomerExtension()) || PIMBase.isFBom(attr.getCustomerExtension())) {
					DCoreETL tmpEtl = new DCoreETL();
					tmpEtl.setPDN(_psm.getRDN()); // do please load them via pdn
					tmpEtl.setName(sAttName);
					// A description is set only when the label exists and differs from the name:
					// label "Check" on attribute "chk" gives "Check(chk)". Otherwise the
					// description stays unset.
					if (!ToolUtilities.isStringEmpty(attr.getLable()) && !ToolUtilities.isStringEqual(sAttName, attr.getLable()))
						tmpEtl.setDesc(attr.getLable() + "(" + sAttName + ")");

					if (PIMBase.isFBom(attr.getCustomerExtension())) {
						// An FBom step takes its XML from a fresh T_FBom carrying the same name
						// and description, serialized to a string, not from the attribute value.
						T_FBom fbom = new T_FBom(); // fbom is special!
						fbom.setName(sAttName);
						fbom.setDesc(tmpEtl.getDesc());
						tmpEtl.setXML(ToolUtilities.xmlElement2String(fbom.saveXML()));
					} else
						tmpEtl.setXML(_psm.getAttribute(sAttName).toString());
					lstReturn.add(tmpEtl);
				}
			}
		}
		if (ToolUtilities.isDebug()) {
			System.err.println("DEBUG: Load Job getMoAttrList( " + _psm.getRDN() + ") = " + (System.currentTimeMillis() - lStart) + "ms");
		}

		return lstReturn;
	}

	public DataProcessorIntf loadOneConfig(String sJobName, ManagedData psmMo) throws Exception {
		String sFlow = PIMBase.getFlowXml(psmMo, sJobName);
		if (ToolUtilities.isStringEmpty(sFlow))
			return null;
		try {
			DataProcessorIntf tIntf = super.loadBaseConfig(sFlow);
			// Children are attached only to jobs and sequences; any other processor is returned
			// without them.
			if (ETLMgr.isJob(tIntf) || ETLMgr.isSequnce(tIntf)) { // is job or Sequence
				TJob job = (TJob) tIntf;
				List<ManagedData> lstChilds = getETLMosOfCorePool();
				for (Iterator<ManagedData> itChilds = lstChilds.iterator(); itChilds.hasNext();) {
					ManagedData child = itChilds.next();
					if (child instanceof DCoreETL) {
						// A child that fails to parse is only logged at debug level, so it is
						// skipped and the remaining children are still added.
						try {
							DCoreETL etlMo = (DCoreETL) child;

							String sEtlXml = etlMo.getXML();
							DataProcessorIntf t = super.loadOneConfig(sEtlXml);
							// The holder's name and description replace whatever the child XML
							// declared, so the job keys each child by its attribute name.
							t.setName(etlMo.getName());
							t.setDesc(etlMo.getDesc());

							((TJob) tIntf).addDpi(t.getName(), t);
						} catch (Throwable err) {
							ToolUtilities.debug("PSM Job Loader", ToolUtilities.getExceptionStatck(err, true));
						}
					}
				}
			}
			return tIntf;
		} catch (Throwable thr) {
			// Any failure while parsing the flow or scanning attributes is wrapped in a
			// TConfigException with an empty message.
			throw new TConfigException("", thr);
		}
	}

}
