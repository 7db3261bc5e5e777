/*
 * Runs the inherited script and also stores its result as the output data provider's total result;
 * a non-null result must be Serializable or the cast fails.
 */
package com.telrito.dfc.mgr.etl.component;

import java.io.Serializable;

public class T_BranchScript extends T_LJavaScript{
	private static final long serialVersionUID = -3508810957918281381L;

	/**
	 * 真实脚本执行过程，该方法后期可以被子类覆写以达到相关目的<br>
	 * 该方法不需要进行异常捕捉
	 * @return Object 返回是处理函数的返回结果
	 */
	protected Object realExecuteScript() throws Exception{
		Serializable objRes = (Serializable)super.realExecuteScript();
		this.getOutputDP().setTotalResult(objRes);
		return objRes;
	}

}
