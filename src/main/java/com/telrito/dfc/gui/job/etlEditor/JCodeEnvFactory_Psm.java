/*
 * Extends the Java-script debug environment for PSM panels by filling in PSM and module runtime
 * variables from a managed object. After the parent builds the static variables, each variable
 * whose name PIMBase marks as a PSM or module runtime name and that lacks a valid attribute is
 * looked up by the module RDN. It is replaced by the fetched attribute only when that attribute
 * holds a byte array.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.usertype.ByteArray;

import java.util.Map;

import javax.swing.JComponent;

import modeldef.com.telrito.dfc.mda.PIMBase;

import org.mvel2.TraceListener;

public class JCodeEnvFactory_Psm
		extends JCodeEnvFactory_LJava
{
	private static final long serialVersionUID = -1127912868097225295L;

	@Override
	public Map<String, Object> initStaticVars(JComponent guiPanel)
	{
		JPsmCodePanel_LJava idePanel = (JPsmCodePanel_LJava) guiPanel;
		super.initStaticVars(guiPanel);
		if (_staticVars == null) return null;
		String sRDN = (String) _staticVars.get("$MOD_RDN$");
		// Without a module RDN there is nothing to look up, so the parent's map is returned as is.
		if (ToolUtilities.isStringEmpty(sRDN)) return _staticVars;
		for (Map.Entry<String, Object> entry : _staticVars.entrySet())
		{
			String sName = entry.getKey();
			Object value = entry.getValue();
			if (!PIMBase.isPsmRC(sName) && !PIMBase.isModRC(sName)) continue;
			if (value != null && value instanceof MOFMOAttribute)
			{
				MOFMOAttribute attValue = (MOFMOAttribute) value;
				if (attValue.isValid()) continue;
			}
			String sPsmAttr = PIMBase.getAttrNameByPsmRC(sName);
			try
			{
				MOFMOAttribute attValue = dfcutil.getDfcIntf().getMoAttrValue(sRDN, sPsmAttr);

				// An invalid or non-byte-array attribute leaves the existing value in place.
				if (attValue != null && attValue.isValid() && attValue.getValue() instanceof ByteArray)
				{
					_staticVars.put(sName, attValue);
				}
			}
			catch (Exception exp)
			{
				// Lookup errors are ignored per variable and printed only in debug mode.
				if (ToolUtilities.isDebug())
				{
					exp.printStackTrace();
				}
			}
		}
		return _staticVars;
	}

	@Override
	public Map<String, Object> getStaticVars()
	{
		return _staticVars;
	}

	@Override
	public Map prepareDebug(TraceListener tracer)
			throws Exception
	{
		Map superMap = super.prepareDebug(tracer);

		return superMap;
	}

}
