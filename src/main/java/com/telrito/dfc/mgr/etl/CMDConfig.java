/*
 * Holds a named command with a list of function variants and picks the variant whose parameter
 * types fit a given set of arguments. Matching checks the parameter count first, then each
 * argument's type.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 描述命令配置项，描述一个ps命令。有统一的命令名称，命令名称下有多个命令行。
 * 每个命令行中有多个参数
 * */
@SuppressWarnings("rawtypes")
public class CMDConfig implements Serializable{
	
	private static final long serialVersionUID = 7961431912501435957L;
	
	String name = "";
	String funcName = "";
	
	List<FuncConfig> listFuncs = new ArrayList<FuncConfig>();
	
	/**
	 * 构造函数
	 * */
	public CMDConfig(){
		
	}
	
	public CMDConfig(String sName){
		setName(sName);
	}
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public List<FuncConfig> getListFuncs() {
		return listFuncs;
	}
	public void setListFuncs(List<FuncConfig> listFuncs) {
		this.listFuncs = listFuncs;
	}

	public void addFunction(FuncConfig function){
		// The function's funcName is overwritten with this config's current value, so setFuncName
		// must come before adding functions; later changes do not reach functions already added.
		function.setFuncName(getFuncName());
		this.listFuncs.add(function);
	}
	
	public String getFuncName() {
		return funcName;
	}

	public void setFuncName(String funcName) {
		this.funcName = funcName;
	}

	public Object clone()   
	   {   
	    CMDConfig conf;
	    try {
	    	// Built through the runtime class's no-argument constructor, so a subclass needs one;
	    	// on failure null is returned. The copy shares the same function list object.
	    	conf = (CMDConfig)getClass().newInstance();
		} catch (Exception exp) {
			exp.printStackTrace();
			return null;
		}   
	    conf.setName(getName());
	    conf.setFuncName(getFuncName());
	    conf.setListFuncs(getListFuncs());
	    
	    return conf;   
	   }

	
	/**
	 * 根据参数对象集合，检索匹配的参数方法
	 * */
	public FuncConfig searchFuncByParamObjects(Object ... params){
		// Null or empty params select a function with zero parameters. The first function in list
		// order wins, and a null argument matches any type, so ("a", null) fits a function
		// declared (String, Integer). Returns null if none fits.
		int iParamCnt = 0;
		if(params != null && params.length > 0){
			iParamCnt = params.length;
		}
		for(int i=0;i<this.listFuncs.size();i++){
			FuncConfig func = this.listFuncs.get(i);
			if(func.getParamCount() == iParamCnt){
				boolean blAllParamMatch = true;
				for(int j=0;j<iParamCnt;j++){
					FuncConfig.FuncParam funcParam = func.getListParams().get(j);
					Class clazz = funcParam.getParamClassObj();
					if(params[j] == null || clazz.isInstance(params[j])){
						//类型是null或者类型是一致的,参数匹配,继续检查下一个参数
					}else{
						blAllParamMatch = false;
						break;
					}
				}
				if(blAllParamMatch){
					return func;
				}
			}
		}
		return null;
	}
	
	@Override
	public String toString(){
		return "CMD:"+getName()+" >>> "+ToolUtilities.listToLog(getListFuncs(),true);
	}
}
