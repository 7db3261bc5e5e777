/*
 * Prepares the variable maps for debugging a Java-script ETL component in the code editor.
 * initStaticVars takes the script from the panel, clears its compiled form and adds the panel's
 * extended runtime globals and operation time to the static variables. prepareDebug then builds
 * the full debug map from the script's input parameters, those static variables, a runtime context
 * and a lazily created RPC object. The script kept in _script is shared between the two, so
 * initStaticVars must run first for script preparation to happen.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ServerRPC.ServerRPCIntf;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.env.AllEnvAccessor;
import com.telrito.dfc.mgr.env.FunctionWrapper;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.project.gui.MvelEditor.ide.JCodeEnvFactory;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

import org.mvel2.OpTime;
import org.mvel2.TraceListener;

public class JCodeEnvFactory_LJava
		extends JCodeEnvFactory
{
	private static final long serialVersionUID = -1127912868097225295L;

	protected JCodeEnvFactory_LJava()
	{
		super();
	}

	/**
	 * Null until initStaticVars runs, or when the panel returns no script; prepareDebug then skips
	 * the script-specific steps.
	 */
	T_LJavaScript	_script	= null;

	@Override
	public Map<String, Object> initStaticVars(JComponent guiPanel)
	{
		JCodePanel_LJava idePanel = (JCodePanel_LJava) guiPanel;
		super.initStaticVars(idePanel);
		if (_staticVars == null) return null;

		try
		{
			_script = idePanel.callback_getETLFromGui();
			if (_script != null)
			{
				_script.clearCompiledBin();
			}
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
			DetailErrorMsg.showError(idePanel, dfcutil.getString("Failed to prepare variable"), exp);
		}

		TRuntimeContext extRC = idePanel.getExtendRC(true);
		if (extRC != null && extRC.hasGlobalParams())
		{
			Map envVars = extRC.getGlobalParams();
			// The globals are copied without their function cache, and putAll lets same-named
			// globals replace earlier static values.
			Map newEnvVars = FunctionWrapper.cloneWithoutFunctionCache(envVars);
			_staticVars.putAll(newEnvVars);
		}

		_staticVars.put("$op_time$", new OpTime(idePanel.getOpTime()));

		return _staticVars;
	}

	@Override
	public Map<String, Object> getStaticVars()
	{
		return _staticVars;
	}

	ServerRPCIntf _dgbRpc = null;

	/**
	 * Created once and reused; it wraps a fresh TJob_Flow, and the checked RemoteException from
	 * construction is rethrown unchecked.
	 */
	public ServerRPCIntf getRPC()
	{
		if (_dgbRpc != null) return _dgbRpc;
		TJob_Flow simJob = new TJob_Flow();
		try
		{
			_dgbRpc = new ETLRpcImpl(simJob);
			return _dgbRpc;
		}
		catch (RemoteException exp)
		{
			throw new RuntimeException(exp);
		}
	}

	public Map prepareDebug(final TraceListener tracer)
			throws Exception
	{
		Map varReturn = new TreeMap();
		try
		{

			TRuntimeContext rc = new TRuntimeContext();
			// 准备环境和外部配置的系统变量
			Map mapVars = null;
			if (_script != null)
			{
				_script.setRC(rc);
				mapVars = _script.prepareInputParams(rc); // 合并系统变量和用户图形界面编辑的
				// Static variables become global parameters of rc only after the script's input
				// parameters have been gathered.
				rc.addGlobalParams(getStaticVars());
				_script.beforeExecuteScript(rc);
			}
			if (mapVars == null)
			{
				mapVars = new TreeMap();
			}

			if (rc.hasInputParams())
			{
				mapVars.putAll(rc.getParams());
			}
			// Static variables go in first so that same-named script variables and input
			// parameters override them.
			varReturn.putAll(getStaticVars());
			varReturn.putAll(mapVars);

			if (tracer != null)
			{
				AllEnvAccessor.setTraceListener(varReturn, tracer);
			}
			TRuntimeContext newRc = (TRuntimeContext) varReturn.get("$PARAM_ETL_RUNTIME_RC$");
			// When no runtime context came from the merged variables, a new one is stored under
			// both keys; an existing one leaves $RC$ as it was.
			if (newRc == null)
			{
				newRc = new TRuntimeContext();
				varReturn.put("$PARAM_ETL_RUNTIME_RC$", newRc);
				varReturn.put("$RC$", newRc);
			}
			newRc.setRPC((ETLRpcImpl) getRPC());
			varReturn.put("$RPC$", getRPC());
		}
		finally
		{
			// Runs whether or not preparation throws, so the map always gets its debug setup.
			FunctionWrapper.prepareDebug(varReturn);
		}
		return varReturn;
	}
}
