package com.telrito.dfc.mgr;

/**
 * 客户通知restes转移，一般出现在切换Node被自动中止，想重新恢复切换流程的情况
 *
 */
public class RequireResetNode extends Exception {
}
