/*
 * Base for data-processing components that report ETL type T; isE, isT and isL all compare against
 * getEtlType, so a subclass overriding it changes all three.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.common.util.ToolBasic;

/**
 * 
 * 抽象Transformer类,所有的业务数据处理类,需要继承它
 * 
 */
public abstract class AbstractTransformer extends AbstractDPI implements TEtl {

	private static final long serialVersionUID = -2574981554256471866L;

	@Override
	public String getEtlType() {
		return "T";
	}

	@Override
	public boolean isE() {
		return ToolBasic.compareString("E", getEtlType(), true)==0;
	}

	@Override
	public boolean isT() {
		return ToolBasic.compareString("T", getEtlType(), true)==0;
	}

	@Override
	public boolean isL() {
		return ToolBasic.compareString("L", getEtlType(), true)==0;
	}
	
	@Override
	public DataProviderIntf excute(TRuntimeContext RC) throws Exception {
		// Unlike a job, it keeps RC itself rather than a copy, and returns whatever output the
		// component has set.
		super.excute(RC);
		if(RC != null){
			setRC(RC);
		}
		return getOutputDP();
	}



}
