package alarm.service;

import com.telrito.dfc.mgr.BaseMgr;

import modeldef.alarm.model.MDAlarm;

/**
 * Stores the alarms raised through the server interface as model objects.
 */
public class AlarmMgr {

	public static MDAlarm create(MDAlarm alarm) throws Exception {
		return (MDAlarm) BaseMgr.getInstance().createMo(alarm);
	}
}
