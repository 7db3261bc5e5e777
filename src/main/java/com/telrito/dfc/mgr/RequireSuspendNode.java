package com.telrito.dfc.mgr;

/**
 * 客户通知suspend转移
 *
 */
public class RequireSuspendNode extends Exception {
}
