/*
 * Wraps a PSMRef as an MOKey keyed by its RDN and name, marks it as an instance unless it is a
 * template root, and exposes the PSM and PSM model it relates to.
 */
package com.telrito.dfc.mgr.DFlowPattern;

import modeldef.com.telrito.dfc.mda.PSMRef;

public class PsmRefKey extends MOKey {

	private static final long serialVersionUID = -5420648159675987949L;
	PSMRef realMo = null;

	private PsmRefKey() {
		super();
	}

	PsmRefKey(final PSMRef realMo) {
		super(realMo.getRDN(), realMo.getName());
		this.realMo = realMo;
		isInstanc = !realMo.isTemplateRoot();
	}

	public String getRelatedPSM() {
		return realMo.getRelatePSM();
	}
	
	public String getRelatedPsmModel() {
		return realMo.getRelatePsmModelRdn();
	}

}
