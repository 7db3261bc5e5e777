// Stand-in addition written for this project over the served JSqlParser 1.3 (relocated to
// com.telrito.jsqlparser): resolves @variables to values while SQL is written.
package com.telrito.jsqlparser.util.deparser;

import java.util.function.BiFunction;

/**
 * The callback gets the variable name (with its @ prefix) and the operator written after it
 * (@name.OPERATOR, null without one) and returns the value to write.
 */
public class Variable2Value {

	private BiFunction<String, String, Object> callBack;

	public BiFunction<String, String, Object> getCallBack() {
		return callBack;
	}

	public void setCallBack(BiFunction<String, String, Object> callBack) {
		this.callBack = callBack;
	}

	/** The value of the variable, null without a callback. */
	public Object getValue(String varName, String operator) {
		return callBack == null ? null : callBack.apply(varName, operator);
	}
}
