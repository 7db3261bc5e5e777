package modeldef.alarm.model;

public class MDAlarm {
}
