package com.project.gui.MvelEditor.ide;

import java.util.Map;
import java.util.TreeMap;

import javax.swing.JComponent;

import org.mvel2.OpTime;
import org.mvel2.rmtLaunch.DebugEnvFactory;

/**
 * The variables a script of a {@link JCodeIDEPanel} runs with: the static ones are taken from the
 * panel on the client ({@link #initStaticVars(JComponent)}), the factory then travels with the
 * launch and gives the final variables where the script runs.
 */
public class JCodeEnvFactory extends DebugEnvFactory {
	private static final long serialVersionUID = 1L;

	public JCodeEnvFactory() {
	}

	/**
	 * Starts the static variables afresh from the panel: {@code $op_time$} holds the panel's
	 * operation time. Null (and no variables) without a panel.
	 */
	public Map<String, Object> initStaticVars(JComponent guiPanel) {
		if (guiPanel == null) {
			_staticVars = null;
			return null;
		}
		_staticVars = new TreeMap<String, Object>();
		if (guiPanel instanceof JCodeIDEPanel)
			_staticVars.put("$op_time$", new OpTime(((JCodeIDEPanel) guiPanel).getOpTime()));
		return _staticVars;
	}

	/** Called when the run with the variables has ended, to release what they hold. */
	public void finalDebug(Map<String, Object> mapVars) {
	}
}
