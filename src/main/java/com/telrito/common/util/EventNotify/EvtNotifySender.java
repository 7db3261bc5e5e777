package com.telrito.common.util.EventNotify;

public class EvtNotifySender {
}
