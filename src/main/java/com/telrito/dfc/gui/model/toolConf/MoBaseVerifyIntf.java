package com.telrito.dfc.gui.model.toolConf;

import com.telrito.model.inf.ManagedData;

import java.io.Serializable;

/**
 * MO对象验证接口<br>
 * 
 * 
 */
public interface MoBaseVerifyIntf extends Serializable{
	
	
	/**
	 * 验证MO对象<br>
	 * @param mo 要验证的MO对象
	 * @throws Exception
	 */
	public void verify(ManagedData mo) throws Exception ;
	
}
