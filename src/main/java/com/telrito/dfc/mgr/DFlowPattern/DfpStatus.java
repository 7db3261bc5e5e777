/*
 * Pairs a node key with an integer status, -1 until set; toString shows the key's text, or "null"
 * when no key is set.
 */
package com.telrito.dfc.mgr.DFlowPattern;

import java.io.Serializable;

public class DfpStatus implements Serializable{
	private static final long serialVersionUID = -9105174464499199740L;
	public MOKey moKey;
	public Integer status=-1;	
	public DfpStatus(){}
	public DfpStatus(MOKey key, int status){
		setMoKey(key);
		setStatus(status);
	}
	public MOKey getMoKey() {
		return moKey;
	}
	public void setMoKey(MOKey moKey) {
		this.moKey = moKey;
	}
	public Integer getStatus() {
		return status;
	}
	public void setStatus(Integer status) {
		this.status = status;
	}	
	@Override
	public String toString(){
		return "" + getMoKey();
	}
}
