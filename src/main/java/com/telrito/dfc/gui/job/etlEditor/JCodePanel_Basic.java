/*
 * Code panel variant with no backing ETL script: it supplies no script, environment or extended
 * runtime context, hides the operation-time control and leaves input classes as given.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.common.util.javac.ClassInfoQuery;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;

import java.util.Map;

public class JCodePanel_Basic
		extends JCodePanel_LJava
{
	public JCodePanel_Basic()
	{
		// Uses the shared dfcutil instance for class lookup, with internal output turned off.
		this(dfcutil.getInstance(), false);
	}

	public JCodePanel_Basic(ClassInfoQuery classInfoQuery, boolean isOutputInternal)
	{
		super(classInfoQuery, isOutputInternal);
		jOpTime.setVisible(false);
	}

	@Override
	public T_LJavaScript callback_getETLFromGui()
			throws Exception
	{
		// A null here leaves JCodeEnvFactory_LJava without a script, so its debug preparation
		// skips the script's input parameters.
		return null;
	}

	@Override
	public String getEnv()
	{
		return null;
	}

	@Override
	public TRuntimeContext getExtendRC(boolean blReload)
	{
		return null;
	}

	@Override
	public Map<String, Class> getOtherInputExtendClass(Map<String, Class> defaultInputClass)
	{
		return defaultInputClass;
	}

	public void OnCodeModified()
	{
	}
}
