/*
 * Supplies the parameter-preparation script panel used by the stream step editors. Subclasses
 * supply the step through getETLFromGui. Debug runs use a JCodeEnvFactory_Psm, and input classes
 * and the env value are read from the runtime context's global parameters. Output goes either to
 * the inherited internal console or, as synchronous GUI events keyed by the source key, to an
 * external debug console. The events open, clear and close that console.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.ClassInfoQuery;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.SourceKeyUtil;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;

import java.util.Map;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.mda.PIMBase;

import org.mvel2.rmtLaunch.DebugEnvFactory;

public abstract class JPsmCodePanel_LJava extends JCodePanel_LJava
{

	private static final long serialVersionUID = 3042470533524598386L;

	public JPsmCodePanel_LJava(ClassInfoQuery classInfoQuery,boolean isOutputInternal)
	{
		super(classInfoQuery,isOutputInternal);
	}

	@Override
	public T_LJavaScript callback_getETLFromGui() throws Exception
	{
		// A blank name is replaced by "Debug Script" so that a debug run always has a label.
		T_LJavaScript script = (T_LJavaScript)getETLFromGui();
		if (script != null && ToolUtilities.isStringEmpty(script.getName()))
		{
			script.setName("Debug Script");
		}
		return script;
	}

	@Override
	protected DebugEnvFactory createDebugEnvFactory()
	{
		return new JCodeEnvFactory_Psm();
	}

	@Override
	public Map<String, Class> getOtherInputExtendClass(Map<String, Class> defaultInputClass)
	{
		// Fills and returns the same map it was given. A null global maps to Object.class here,
		// while the editors' showData skips nulls. In the shown subclasses, each getExtendRC call
		// builds fresh globals, so the map comes from the third call.
		if (getExtendRC(false) != null && getExtendRC(false).hasGlobalParams())
		{
			for (Map.Entry<String, Object> entry : getExtendRC(false).getGlobalParams().entrySet())
			{
				String sAttName = entry.getKey();
				Object objValue = entry.getValue();
				if (objValue == null)
				{
					defaultInputClass.put(sAttName, Object.class);
					continue;
				}
				defaultInputClass.put(sAttName, objValue.getClass());
			}
		}
		return defaultInputClass;
	}

	@Override
	public String getEnv()
	{
		String sEnvAttr = PIMBase.getFullModRcName("env");
		// Concatenating with an empty string turns a missing value into the text "null".
		return "" + getExtendRC(false).getGlobalParam(sEnvAttr);
	}

	@Override
	public void printOutput(String msg, int iMsgType)
	{
		if (isOutputInternal())
		{
			super.printOutput(msg, iMsgType);
		}
		else
		{
			// Messages leave this panel as a PRINT_DEBUG_CONSOLE event with the source key, the
			// text, the type and false.
			dfcutil.fireSyncGuiEvent("PRINT_DEBUG_CONSOLE", getSourceKey(), msg, iMsgType, false);
		}
	}

	@Override
	public void OnStop()
	{
		super.OnStop();
		if (!isOutputInternal())
		{
			// Tells an external console that it may close; an internal console gets no event.
			dfcutil.fireSyncGuiEvent("CAN_CLOSE_DEBUG_CONSOLE", getSourceKey());
		}
	}

	@Override
	public void OnBeginRunning()
	{
		super.OnBeginRunning();
		// 抛出事件通知打开控制台
		dfcutil.fireSyncGuiEvent("PRINT_DEBUG_CONSOLE", getSourceKey(), "", 1, true);
		// Clearing follows the open request, so each run starts with an empty console whether
		// output is internal or not.
		dfcutil.fireSyncGuiEvent("CLEAR_DEBUG_CONSOLE", getSourceKey());
	}

	public String getSourceDesc()
	{
		return SourceKeyUtil.getKeyDesc(getSourceKey());
	}

	public abstract TEtl getETLFromGui() throws Exception;

	public void OnOpenDeclaration(String sName, Class clazz) throws Exception
	{
		// Reads the subject from the "$SV_MOD_SUBJECT$" global and passes it with the env value to
		// the declaration lookup.
		SVSubject subject = (SVSubject)getExtendRC(false).getGlobalParam("$SV_MOD_SUBJECT$");
		SvGuiUtil.gotoDeclaration(getEnv(), sName, clazz, subject);
	}
}
