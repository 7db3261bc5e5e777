package com.telrito.client.util.CmnEvent;

public interface CmnEventIntf {
}
