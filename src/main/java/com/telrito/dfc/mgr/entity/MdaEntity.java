/*
 * Serializable base type for data entities; clone returns a field copy, wrapping
 * CloneNotSupportedException in RuntimeException.
 */
package com.telrito.dfc.mgr.entity;

import java.io.Serializable;

/**
 * 实体类型 <br>
 */
public class MdaEntity implements Serializable {

	private static final long serialVersionUID = -9137720169486524699L;

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException exp) {
			throw new RuntimeException(exp);
		}
	}
}
