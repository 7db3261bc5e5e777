package com.telrito.client.util.CmnEvent;

public class CmnEvent {
}
