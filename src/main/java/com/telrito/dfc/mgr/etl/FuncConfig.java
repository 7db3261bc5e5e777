/*
 * Describes a function signature: a name, an optional return type and an ordered parameter list,
 * where each FuncParam pairs a name with a type given as a class name string. FuncParam turns that
 * string into a short name or a Class, and the outer toString and toSimpleString join the parts
 * into one signature line.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.common.util.ToolUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class FuncConfig implements Serializable {
	/**
	 * 函数参数
	 *
	 */
	public static class FuncParam implements Serializable {

		private static final long serialVersionUID = -2245593147660835815L;

		String paramName = "";
		String paramClass = "";

		public FuncParam() {

		}

		public FuncParam(String sName, String sClassName) {
			setParamName(sName);
			setParamClass(sClassName);
		}

		public String getParamName() {
			return paramName;
		}

		public void setParamName(String paramName) {
			this.paramName = paramName;
		}

		public String getParamClass() {
			return paramClass;
		}

		public String getParamClassSimple(){
			// Keeps the text after the last dot: "java.lang.String" has its last dot at index 9,
			// so "String" is returned, while a name with no dot, such as "int", comes back whole.
			int iPos = getParamClass().lastIndexOf(".");
			if(iPos < 0){
				return getParamClass();
			}
			return getParamClass().substring(iPos + 1);
		}

		public void setParamClass(String paramClass) {
			this.paramClass = paramClass;
		}

		public Class<?> getParamClassObj(){
			try{

				// Names that ToolUtilities treats as simple data types are mapped by it; any other
				// name is loaded through FuncParam's own class loader, and null is returned when
				// that loader cannot find it.
				if(ToolUtilities.isSimpleDataType(getParamClass())){
					return ToolUtilities.simpleDataType2Class(getParamClass());
				}
				return getClass().getClassLoader().loadClass(getParamClass());

			} catch (ClassNotFoundException exp) {
				return null;

			}
		}

		@Override
		public String toString() {
			return getParamClass() +  (getParamName() == null ? "" : " " + getParamName());
		}

		public String toSimpleString() {
			return getParamClassSimple() +  (getParamName() == null ? "" : " " + getParamName());
		}

	}

	private static final long serialVersionUID = 7961431912501435957L;

	String funcName = "";
	FuncParam returnClass = null;
	List<FuncParam> listParams = new ArrayList<>();

	public FuncParam getReturnClass() {
		return returnClass;
	}

	public void setReturnClass(FuncParam returnClass) {
		this.returnClass = returnClass;
	}

	public List<FuncParam> getListParams() {
		return listParams;
	}

	public void setListParams(List<FuncParam> listParams) {
		this.listParams = listParams;
	}

	public int getParamCount(){
		return listParams == null ? 0 : listParams.size();
	}

	public void addParam(FuncParam param){
		listParams.add(param);
	}

	public String getFuncName() {
		return funcName;
	}

	public void setFuncName(String funcName) {
		this.funcName = funcName;
	}

	@Override
	public Object clone(){
		// newInstance needs an accessible no-argument constructor and builds the runtime class, so
		// subclasses clone to their own type; on failure it prints the stack trace and returns
		// null. The return FuncParam and the list object are shared with the original.
		FuncConfig conf;
		try {
			conf = (FuncConfig) getClass().newInstance();

		} catch (Exception exp) {
			exp.printStackTrace();
			return null;
		}
		conf.setFuncName(getFuncName());
		conf.setReturnClass(getReturnClass());
		conf.setListParams(getListParams());
		return conf;
	}

	public String toSimpleString() {
		// A return FuncParam with null name and class java.lang.String, params ("a", "int") and
		// ("b", "java.util.List"), and name "f" give "String f(int a, List b)"; a null return
		// class prints as "void".
		String sReturn = "void";
		if(getReturnClass() != null){
			sReturn = getReturnClass().toSimpleString() + "";
		}

		String sParam = "";
		for(int i = 0; i < getListParams().size(); i++){
			FuncParam param = getListParams().get(i);
			sParam += (i>0 ? ", " : "") + param.toSimpleString();
		}

		return sReturn + " " + getFuncName() + "(" + sParam +")";
	}

	@Override
	public String toString() {
		String sReturn = "void";
		if(getReturnClass() != null){
			sReturn = getReturnClass() + "";
		}

		String sParam = "";
		for(int i = 0; i < getListParams().size(); i++){
			FuncParam param = getListParams().get(i);
			sParam += (i>0 ? ", " : "") + param.toString();
		}

		return sReturn + " " + getFuncName() + "(" + sParam +")";
	}


}
