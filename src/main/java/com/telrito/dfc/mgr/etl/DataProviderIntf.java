/*
 * Holds what one data processor produces, a map of named result sets plus a total result, and runs
 * named commands by reflection. executeCommand checks the name against the command map and lets
 * the CMDConfig pick a FuncConfig for the given arguments. It then looks for a public method with
 * matching name and parameter class names, first on this object and then on getExecuteObject(),
 * and invokes it. openRS hands out opened clones of stored result sets and records them, so
 * clearAll can later close both the stored sets and every recorded clone. clone relies on a public
 * no-arg constructor.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.common.Exception.ExtRuntimeException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowNodeResultIntf;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * ETL数据处理器（DPI）的数据提供者，持有处理器产生的结果集及可执行的命令。<br>
 * 命令通过反射匹配本对象（或getExecuteObject()返回的对象）上的方法执行。<br>
 * <br>
 * <b>！！！注意：必须包含无参的构造方法，clone()会通过无参构造方法创建新对象</b>
 */
public class DataProviderIntf implements FlowNodeResultIntf{

	// -----------------------------------------------------------------------
	private static final long serialVersionUID=1848806132812081343L;
	/**
	 * Volatile so a total set by one thread is seen by other threads without locking; clone copies
	 * the reference, not the value.
	 */
	volatile Serializable m_TotalResult=null; // 结果集汇总

	// -----------------------------------------------------------------------
	// 当前DPI产生的结果集合。
	TreeMap<String,DPResultSet> m_MapResults=new TreeMap();
	// 当前DPI生命周期内打开的结果集，由clearAll()统一关闭。
	LinkedList<DPResultSet> m_ListRuntimeOpenedRS=new LinkedList<DPResultSet>();

	// -----------------------------------------------------------------------
	/**
	 * 命令名称到命令配置的映射。
	 */
	TreeMap<String,CMDConfig> m_MapCommand=new TreeMap<String,CMDConfig>();

	// -----------------------------------------------------------------------
	/**
	 * 当前DPI的所属的处理器
	 */
	DataProcessorIntf m_OwnerExe=null;

	// -----------------------------------------------------------------------

	public DataProviderIntf(){

	}

	// -----------------------------------------------------------------------

	public void setOwner(DataProcessorIntf ownerExe){
		this.m_OwnerExe=ownerExe;

	}

	public DataProcessorIntf getOwner(){
		return m_OwnerExe;

	}

	// -----------------------------------------------------------------------

	/**
	 * 判断参数个数
	 *
	 * @param params
	 * @return
	 */
	public static int getParamCount(Object...params){
		// A null array and an empty varargs array both count as 0, so callers never read the
		// length of a null array.
		return params!=null&&params.length>0 ? params.length:0;
	}

	/**
	 * 获取方法参数，从0开始</br>
	 * 参数不足时返回null。
	 *
	 * @param index
	 * @param params
	 * @return
	 */
	public static Object getParam(int index,Object...params){
		// Indexes past the end give null instead of throwing: with two params, index 2 gives a
		// count of 2, which is <= 2, so null.
		if(getParamCount(params)<=index) return null;
		return params[index];
	}

	/**
	 * 添加本DPI运行时创建的 RS。<br>
	 * clearAll()时会关闭这些RS，避免资源泄露。<br>
	 * 内部接口
	 *
	 * @param rs
	 */
	protected void addRuntimeOpenedRS(DPResultSet rs){
		if(rs!=null) this.m_ListRuntimeOpenedRS.add(rs);
	}

	// -----------------------------------------------------------------------
	/**
	 * 克隆本对象，结果集逐个克隆，命令映射复制。
	 *
	 * @return
	 */
	@Override
	public Object clone(){
		try{
			// Reflection creates the same runtime subclass, so that class needs an accessible
			// no-arg constructor; its field initializers give the copy a fresh empty
			// runtime-opened list, which is not copied over.
			DataProviderIntf o=(DataProviderIntf)this.getClass().newInstance();

			o.m_OwnerExe=m_OwnerExe;

			if(m_MapResults!=null){
				o.m_MapResults=new TreeMap<String,DPResultSet>();
				Iterator<String> it=m_MapResults.keySet().iterator();
				while(it.hasNext()){
					String key=it.next();
					DPResultSet rs=m_MapResults.get(key);
					// Each result set is cloned and pointed back at the new provider, so the copy
					// does not share stored result sets with this one.
					rs=(DPResultSet)rs.clone();
					rs.setDataProvider(o);
					o.m_MapResults.put(key,rs);
				}
			}

			// Only the map is new; the CMDConfig objects themselves are shared between original
			// and copy.
			if(m_MapCommand!=null) o.m_MapCommand=new TreeMap<String,CMDConfig>(m_MapCommand);

			o.m_TotalResult=m_TotalResult;

			return o;
		}catch(Exception exp){
			exp.printStackTrace();
		}
		// Any failure, such as a missing no-arg constructor, is printed and null is returned
		// instead of an exception.
		return null;
	}

	// -----------------------------------------------------------------------
	/**
	 * 验证一条命令是否受支持，</br>
	 * 如果通过则不抛出异常，验证不通过则抛出异常
	 *
	 * @param sCmd
	 * @param params
	 * @throws Exception
	 */
	public void verifyCommand(String sCmd,Object...params) throws Exception{
		// The null test must come first: a TreeMap with natural ordering throws
		// NullPointerException on a null key, so this order lets both null and unknown names end
		// in the same checked Exception.
		if(sCmd==null||(!getMapCommand().containsKey(sCmd))){
			throw new Exception("Command is not support : "+sCmd);
		}
		CMDConfig cmd=this.getCommand(sCmd);
	}

	/**
	 * 参数多个以逗号分隔。</br>
	 * 各参数类型一致时，可为数组</br>
	 * primitive parameter such as int,long,String or 2D, 3D, array, must all be Object type
	 * <B>如果子类重写,需要抛出错误信息的时候,建议抛 <code>ExtRuntimeException</code> </br>
	 *
	 * @param sCmd
	 * @param params
	 * @return
	 * @throws Exception
	 */
	public Object executeCommand(String sCmd,Object...params) throws Exception{
		// 校验参数。
		this.verifyCommand(sCmd,params);

		CMDConfig cmd=this.getCommand(sCmd);
		// The overload is chosen by the CMDConfig from the runtime argument objects; no match ends
		// in a checked Exception with the arguments logged.
		FuncConfig funcConfig=cmd.searchFuncByParamObjects(params);
		if(funcConfig==null){
			throw new Exception("Failed to match function for input params :  CMD="+sCmd+" Param="+ToolUtilities.arrayToLog(params));
		}

		Object exeObj=this;
		// This object is searched first, so a matching method here wins over one on
		// getExecuteObject(); the second search runs only when the first finds nothing.
		Method method=searchValidMethod(exeObj,cmd,funcConfig);
		if(method==null){
			exeObj=getExecuteObject();
			method=searchValidMethod(exeObj,cmd,funcConfig);
		}

		if(method==null){
			throw new ExtRuntimeException("Failed to search function for execute command : "+sCmd+" Function : "+funcConfig);
		}

		// The varargs array is passed as the argument list as is, so its length and element types
		// must fit the found method; an exception thrown inside the method arrives wrapped in
		// InvocationTargetException.
		return method.invoke(exeObj,params);
	}

	/**
	 * 匹配成功，返回
	 *
	 * @param exeObj
	 * @param cmd
	 * @param funConf
	 * @return
	 */
	public Method searchValidMethod(Object exeObj,CMDConfig cmd,FuncConfig funConf){
		if(exeObj==null||cmd==null||funConf==null) return null;

		// getMethods() sees only public methods, inherited ones included; the first whose name
		// equals the command's function name and passes isFuncMatchMethod is returned.
		Method[] meths=exeObj.getClass().getMethods();
		for(int i=0;i<meths.length;i++){
			Method meth=meths[i];
			if(!meth.getName().equals(cmd.getFuncName())) continue;

			if(isFuncMatchMethod(meth,funConf)){
				return meth;
			}
		}
		return null;

	}

	/**
	 * @param method
	 * @param funcConfig
	 * @return <B>name</B> must equal<br>
	 *         <B>param_count</B> must equal<br>
	 *         for each param in function, the <B>class_name</B> must equal!
	 */
	public boolean isFuncMatchMethod(Method method,FuncConfig funcConfig){
		// The name is checked again against the FuncConfig's own name, so the command's function
		// name and this one must both equal the method name.
		if(!method.getName().equals(funcConfig.getFuncName())) return false;

		if(method.getParameterTypes().length!=funcConfig.getListParams().size()) return false;

		boolean blAllParamMatch=true;

		// Check parameter type/class match or not.
		for(int j=0;j<method.getParameterTypes().length;j++){
			Class<?> clas=method.getParameterTypes()[j];
			// Types are compared by Class.getName() text, so the config must use forms such as
			// java.lang.String, int, or [Ljava.lang.String; for a String array; subclasses and
			// boxed types do not match.
			if(!clas.getName().equals(funcConfig.getListParams().get(j).getParamClass())){
				blAllParamMatch=false;
				break;
			}
		}

		if(blAllParamMatch) return true;

		return false;
	}

	/**
	 * 获取真正执行的对象，默认是this
	 *
	 * @return
	 * @throws Exception
	 */
	public Object getExecuteObject() throws Exception{
		// Subclasses can override this to have commands run on another object when no method
		// matches on the provider itself.
		return this;
	}

	// -----------------------------------------------------------------------

	/**
	 * 获取本ETL产生的结果集
	 *
	 * @return
	 */
	public TreeMap<String,DPResultSet> getMapResults(){
		return m_MapResults;
	}

	/**
	 * 获得所有结果集
	 *
	 * @return
	 */
	public Collection<DPResultSet> getAllResultset(){
		// This is a live view of the map in key order, so later adds and removes show through it.
		return m_MapResults.values();
	}

	/**
	 * 获得所有RS名称
	 *
	 * @return
	 */
	public Collection<String> getAllRsName(){
		return m_MapResults.keySet();
	}

	/**
	 * 获取命令映射，不加锁
	 *
	 * @return
	 */
	public Map<String,CMDConfig> getMapCommand(){
		// Returns the map itself, not a copy, and takes no lock.
		return m_MapCommand;
	}

	/**
	 * 根据名称获取命令，不存在时返回null
	 *
	 * @param sCmdName
	 * @return
	 */
	public CMDConfig getCommand(String sCmdName){
		if(m_MapCommand!=null&&m_MapCommand.containsKey(sCmdName)) return m_MapCommand.get(sCmdName);
		return null;
	}

	/**
	 * 获取所有ResultSet克隆，本方ETL生成的结果集</br>
	 * 使用完毕后再调用rs.close()方法。</br>
	 *
	 * @return
	 */
	public synchronized Collection<DPResultSet> cloneAllResultset(){
		List<DPResultSet> lstAll=new ArrayList<DPResultSet>();
		Iterator<DPResultSet> it=m_MapResults.values().iterator();
		while(it.hasNext()){
			DPResultSet rs=it.next();
			// These clones are not put on the runtime-opened list, so clearAll does not close
			// them; the caller owns them.
			lstAll.add((DPResultSet)rs.clone());
		}
		return lstAll;

	}

	/**
	 * 关闭所有的结果集。
	 */
	public synchronized void clearAll(){
		List<DPResultSet> lstAllRs=new ArrayList<DPResultSet>();
		lstAllRs.addAll(getAllResultset()); // ETL自身产生的DPResult
		lstAllRs.addAll(m_ListRuntimeOpenedRS); // ETL内部打开的RS
		if(lstAllRs!=null){
			Iterator<DPResultSet> it=lstAllRs.iterator();
			while(it.hasNext()){
				try{
					DPResultSet rs=it.next();
					// Each close sits in its own try catching Throwable, so one failing result set
					// does not stop the rest from being closed.
					if(rs!=null) rs.close();
				}catch(Throwable exp){
					exp.printStackTrace();
				}
			}
		}
	}

	// -----------------------------------------------------------------------
	/**
	 * @param cmdConf
	 */
	public void addCommand(CMDConfig cmdConf){
		m_MapCommand.put(cmdConf.getName(),cmdConf);
	}

	/**
	 * 添加一个结果集
	 *
	 * @param sResName
	 * @param res
	 */
	public void addResultSet(String sResName,DPResultSet res){
		// The back-reference is set before storing; an existing entry with the same name is
		// replaced.
		res.setDataProvider(this);
		m_MapResults.put(sResName,res);
	}

	/**
	 * 移除所有
	 */
	public void removeAllResultSet(){
		// Only map entries are dropped; nothing is closed here.
		this.m_MapResults.clear();
	}

	/**
	 * 移除一个结果集合
	 *
	 * @param sRsName
	 */
	public void removeResultSet(String sRsName){
		if(sRsName==null) return;
		m_MapResults.remove(sRsName);
	}

	/**
	 * 根据名称获取本ETL产生的一个结果集。
	 *
	 * @param sName
	 * @return
	 */
	public DPResultSet getResultSet(String sName){
		if(sName==null||(!containResults(sName))) return null;

		return m_MapResults.get(sName);
	}

	/**
	 * 打开本ETL的结果集，返回的是克隆对象。</br>
	 * 克隆对象会被记录，在clearAll()时关闭。
	 *
	 * @param sName
	 *            本ETL的结果集名称。
	 * @param params
	 *            结果集初始化的参数。
	 * @return
	 * @throws Exception
	 */
	public synchronized DPResultSet openRS(String sName,Map params,boolean blVerifyAttribute) throws Exception{
		DPResultSet rs=getResultSet(sName);
		if(rs==null) return null;

		// The stored result set acts as a template: each call opens its own clone, and the stored
		// set itself is never opened here.
		DPResultSet clone=(DPResultSet)rs.clone();
		try{
			clone.open(params,blVerifyAttribute);
		}catch(Exception e){// 打开失败，释放clone的资源后抛出异常
			clone.clear();
			throw e;
		}
		// Only a clone that opened is recorded, so clearAll closes it later unless closeRS removes
		// it first.
		m_ListRuntimeOpenedRS.add(clone);

		return clone;
	}

	public synchronized DPResultSet openRS(String sName,Map params) throws Exception{
		// Attribute verification is on by default.
		return openRS(sName,params,true);
	}

	/**
	 * Open self DPResultSet.
	 *
	 * @param sName
	 * @return
	 * @throws Exception
	 */
	public synchronized DPResultSet openRS(String sName) throws Exception{
		return openRS(sName,null);
	}

	/**
	 * Open self DPResultSet.
	 *
	 * @param sName
	 * @param blVerifyAttribute
	 * @return
	 * @throws Exception
	 */
	public synchronized DPResultSet openRS(String sName,boolean blVerifyAttribute) throws Exception{
		return openRS(sName,null,blVerifyAttribute);
	}

	/**
	 * 关闭一个RS。
	 *
	 * @param rs
	 */
	public synchronized void closeRS(DPResultSet rs){
		if(rs==null) return;
		try{
			// Close failures are ignored, and the result set is taken off the runtime list in
			// every case.
			rs.close();
		}catch(Exception ex){
		}
		m_ListRuntimeOpenedRS.remove(rs);
	}

	/**
	 * 当前对象是否有结果集
	 *
	 * @return
	 */
	public boolean hasResults(){
		return m_MapResults!=null&&!m_MapResults.isEmpty();
	}

	/**
	 * 是否含有指定名称的RS
	 *
	 * @param sName
	 * @return
	 */
	public boolean containResults(String sName){
		return m_MapResults!=null&&m_MapResults.containsKey(sName);
	}

	/**
	 * 返回第一个查询结果集，如果没有查询结果，返回null
	 *
	 * @return
	 */
	public DPResultSet getFirstResultSet(){
		// The TreeMap orders names as strings, so with sets named b and a the one named a is
		// returned.
		if(m_MapResults.size()>0) return m_MapResults.values().iterator().next();
		return null;
	}

	// -----------------------------------------------------------------------

	@Override
	public Serializable getTotalResult(){
		return m_TotalResult;
	}

	public void setTotalResult(Serializable totalResult){
		m_TotalResult=totalResult;
	}

	@Override
	public String toString(){
		// A null total prints as an empty string after Total=.
		return ToolUtilities.logString(getAllRsName(),false)+", Total="+(getTotalResult()==null ? "":getTotalResult());
	}

}
