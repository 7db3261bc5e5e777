/*
 * Contract for an ETL component: it is read from and saved to XML elements, runs against a runtime
 * context to produce a data provider, and links to the job that contains it. AbstractJob uses
 * getName, setParentJob, clone, clear and getOutputDP to register, copy, clean up and collect
 * results of its children.
 */
package com.telrito.dfc.mgr.etl;

import java.io.Serializable;
import java.util.List;

import org.dom4j.Element;

/**
 * 数据处理对象
 */
public interface DataProcessorIntf extends Serializable{

	/**
	 * Attribute names used when a component is read from or written to its XML element.
	 */
	public static final String XML_NAME = "name";

	public static final String XML_DESC = "desc";

	public static final String XML_TCLASS = "class";

	
	void parseXMLExtend(Element eleT) throws Exception;
	/**
	 * 运行本组件,执行相关ETL操作,得到结果集
	 * */
	public DataProviderIntf excute(TRuntimeContext RC) throws Exception;
	
	/**
	 * 获取本组件的计算结果数据集
	 * */
	public DataProviderIntf getOutputDP();
	public void setRC(TRuntimeContext RC) ;
	public TRuntimeContext getRC();
	/**
	 * 获取本对象的简短名称
	 * */
	public String getShortName();
	/**
	 * 获取本对象的包名称
	 * */
	public String getPackage() ;
	public void setPackage(String sPackage) ;
	/**
	 * 获取本对象的名称
	 * */
	public String getName();
	public void setName(String sName) ;
	public String getDesc() ;
	public void setDesc(String desc) ;
	public String getDescription() ;

	public void setOutputDP(DataProviderIntf dpOutput) ;
	public String getTClassName() ;
	public void setTClassName(String sTClassName) ;
	
	public Object clone();
	public void parseXML(Element eleT) throws Exception ;
	public void parseOutput(Element eleOutput) throws Exception ;
	/**
	 * Inputs are kept as name pairs; getInputRS looks one up by result set name and input name.
	 */
	public void addInputRS(RSNamePaire prs) ;
	public List<RSNamePaire> getInputRSList();
	public RSNamePaire getInputRS(String sRSName,String sRSIntPut);
	public void parseInput(Element eleInput) throws Exception ;
	
	/**
	 * 清空本对象
	 * */
	public void clear();

	/**
	 * 将自己的属性保存为XML节点,以便于写入文件
	 * */
	public Element saveXML() throws Exception ;
	public Element saveXMLExtend() throws Exception ;
	
	public boolean isSaved2JobXML() ;

	public void setSaved2JobXML(boolean blSaved2JobXML) ;
	/**
	 * 输出系统消息
	 * */
	public void syslog(String sMessage,int iType);
	public void syslog(String sMessage,String sDetailMessage,int iType);
	public void syslog(String sMessage,Throwable err,int iType);
	public void syslog(String sMessage,String sDetailMessage,Throwable err,int iType);
	public boolean verifyName() ;
	public DataProcessorIntf createSimpleObject();
	
	/**
	 * Set by AbstractJob.addDpi when the component is registered in a job.
	 */
	public TJob getParentJob();
	public void setParentJob(TJob parentJob);
	
	/**
	 * AbstractJob.runOneComponent calls this on the caller's context before running a child.
	 */
	public void rpc(TRuntimeContext RC);
	
	/**
	 * 检查停止信号
	 */
	public void checkTerminate(TRuntimeContext RC);
	
	/**
	 * 检查暂停信号
	 */
	public void checkPause(TRuntimeContext RC);
	/**
	 * 销毁自己
	 * 在Job流程执行完成后，需要自身干掉本身对应到数据源保存的数据
	 */
	public void destroySelf();
}
