package com.telrito.dfc.mgr;

/**
 * 强制切换流程周期时使用的异常。
 */
public class ForceFlowSwitchPeriod extends Exception {


}
