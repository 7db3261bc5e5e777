/*
 * JMsAlarmCausePanel typed to String, titled Root Cause.
 */
package com.telrito.dfc.gui.microService;

public class JMsAlarmRootCausePanel  extends JMsAlarmCausePanel<String>{
	public JMsAlarmRootCausePanel() {
		setTitle("Root Cause");
	}

}
