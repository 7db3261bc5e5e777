/*
 * JMsAlarmCausePanel typed to String, titled Alarm Message.
 */
package com.telrito.dfc.gui.microService;

public class JMsAlarmMsgPanel  extends JMsAlarmCausePanel<String>{
	public JMsAlarmMsgPanel() {
		setTitle("Alarm Message");
	}
}
