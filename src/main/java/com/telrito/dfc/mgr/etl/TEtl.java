/*
 * Declares an ETL data processor that reports which of the E, T or L type codes it was configured
 * with, and whether its output is bound to its input.
 */
package com.telrito.dfc.mgr.etl;

public interface TEtl extends DataProcessorIntf {

	public static final String XML_KEY_ETL_TYPE = "etl_type";

	public static final String EXE_TYPE_E = "E";
	public static final String EXE_TYPE_T = "T";
	public static final String EXE_TYPE_L = "L";

	/**
	 * 获取在配置时，是何种类型的ETL类型
	 */
	public String getEtlType();
	
	public boolean isE();
	
	public boolean isT();
	
	public boolean isL();
	
	/**
	 * output是否与input形成了绑定关系
	 */
	public boolean isOutputBindedInput();

}
