/*
 * Compiles Java source held as text and runs it in the current thread as a pipeline step. excute
 * installs a fresh LvClassLoader as the thread's context loader, seeded with all runtime
 * parameters and any extra class bytes from the context. It compiles the code with LvJavac and
 * loads the class named by the main-class setting. That class is driven as a JavaExecutor: init,
 * beforeExecuteScript, execute, then afterExecute, which closes the context's streams and calls
 * afterExecuteScript. A serializable result becomes the output's total result, and the thread's
 * original loader is restored and the temporary one destroyed whether or not a step fails.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvClassLoader;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.dfc.gui.LvUtil;
import com.telrito.dfc.mgr.SourceKeyUtil;
import com.telrito.dfc.mgr.etl.AbstractTransformer;
import com.telrito.dfc.mgr.etl.DataProviderIntf;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.mda.CPIMBase;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.eclipse.jdt.internal.compiler.ClassFile;
import org.eclipse.jdt.internal.compiler.CompilationResult;
import org.eclipse.jdt.internal.compiler.batch.CompilationUnit;
import org.eclipse.jdt.internal.compiler.env.ICompilationUnit;
import org.mvel2.TraceListener;

public class T_Java extends AbstractTransformer{
	private static final long serialVersionUID = 6807513435284215518L;
	/**
	 * Element names under `<extends>` for the source key and main class; parseXMLExtend looks them
	 * up by the same literal strings.
	 */
	public static final String XML_SOURCE_KEY = "XML_SOURCE_KEY";
	public static final String XML_MAIN_CLASS = "XML_MAIN_CLASS";
	public static final String ETL_MAIN_CLASS = "ETL";//如果不指定，则使用ETL为主类
	
	/**
	 * The compile result is looked up and the class loaded by this name, so when the code declares
	 * no class with it, excute returns null without running anything.
	 */
	protected String m_sMainClass = ETL_MAIN_CLASS;
	protected String m_sCode = "";
	protected String m_sSourceKey = "";
	protected String m_sSourceDesc = "";
	
	/**
	 * 初始化默认代码
	 */
	public void initDefaultCode(){
		setCode("",false);
	}
	/**
	 * 构造函数
	 */
	public T_Java(){
		this.initDefaultCode();
	}
	//-------------------------Start--XML处理----------------------------------------------------
	/**
	 * 解析XML扩展部分，子类应该覆写该方法，<br>
	 * XML中扩展节点用<extends>包括起来，该方法将解析后的元素传过来<br>
	 * 这里不象父类Transformer那样子是一行一行的解析，而是以CDATA方式存储并解析
	 * @param extElement Element
	 */
	public void parseXMLExtend(Element extElement){
		Element eleScript = extElement.element( "code" );
		setCode(eleScript.getText());
		
		// 节点不存在时保留默认值
		Element eleSKey = extElement.element("XML_SOURCE_KEY");
		if(eleSKey != null){
			String sSourceKey= eleSKey.getText();
			// Trimmed so whitespace around the element text does not become part of the key.
			this.setSourceKey(sSourceKey.trim());
		}
		
		Element eleMClass = extElement.element("XML_MAIN_CLASS");
		if(eleMClass != null){
			String sMClass= eleMClass.getText();
			this.setMainClass(sMClass);
		}
	}

	/**
	 * 存储扩展的XML属性，子类应该覆写该方法，<br>
	 * 一般的形式请参考parseXMLExtend方法，<br>
	 * 这里不象父类Transformer那样子是一行一行的解析，而是以CDATA方式存储并解析
	 */
	public Element saveXMLExtend(){
		DocumentFactory doc = DocumentFactory.getInstance();
		Element eleExt = doc.createElement("extends");
		Element eleScript = doc.createElement("code");
		eleScript.add(doc.createCDATA(this.getCode()));
		eleExt.add(eleScript);
		
		Element eleSKey = doc.createElement(XML_SOURCE_KEY);
		eleSKey.setText(this.getSourceKey());
		eleExt.add(eleSKey);
		
		Element eleMClass = doc.createElement(XML_MAIN_CLASS);
		eleMClass.setText(this.getMainClass());
		eleExt.add(eleMClass);
		
		return eleExt;
	}
	//-------------------------End--XML处理----------------------------------------------------

	/**
	 * 在调用脚本之前的准备<br>
	 * 也就是将入参当作全局变量赛入脚本对应的空间中
	 * @param RC TRuntimeContext
	 * @return Map
	 */
	public Map<String,Object> prepareInputParams(TRuntimeContext RC){
		// Input parameters go in first and global parameters second, so a global with the same key
		// overrides an input; then fixed entries for the context, this step and the RPC object are
		// added. The TreeMap keeps keys sorted.
		Map<String,Object> map = new TreeMap<String,Object>();
		
		if (RC.hasInputParams() ) map.putAll(RC.getParams());
		if (RC.hasGlobalParams() ) map.putAll(RC.getGlobalParams());
		map.put("$PARAM_ETL_RUNTIME_RC$", RC);//用于传递运行时容器
		map.put("$RC$", RC);
		map.put("$This$", this);
		if( RC != null ){
			map.put("$RPC$", RC.getRPC());
		}
		return map;
	}

	/**
	 * Returns the loader and also leaves it installed as the thread's context class loader; the
	 * caller must restore the previous loader, as excute does in its finally block.
	 */
	public LvClassLoader setCurrentClassLoader(TRuntimeContext RC){
		if( RC == null ){
			RC = new TRuntimeContext();//防止线程上下文变量不存在的情况，参考线程池中的执行，可以无RC环境
		}
		Map<String,Object> allParam = RC.getAllParams();
		//添加跟踪监听器，请确认是本线程所有，不要传入其它监听器，否则脚本无法监听自己的输出
		TraceListener trc = LvUtil.getCurrentTraceListener();
		if( trc != null ){
			allParam.put("$GLOBAL_DEBUG_TRACE_LISTENER$", trc);
		}
		// 添加所有参数到环境变量中
		LvClassLoader loader = JPluginAgentMgr.getInstance().setCurrenThreadLoader(allParam);
		Map<String,byte[]> extClassBin = null;
		if( RC != null && RC.getMapExtClass() != null ){
			 extClassBin = RC.getMapExtClass();
			
			if(extClassBin != null) {
				// Extra class bytes from the context are registered by class name on the loader,
				// which compileCode then hands to the compiler.
				for (Map.Entry<String, byte[]> entry:extClassBin.entrySet()) {
					String className = entry.getKey();
					loader.addClassByte(className, entry.getValue());
				}
			}
		}
		
		Thread.currentThread().setContextClassLoader(loader);
		return loader;
	}

	/**
	 * 真实执行函数
	 * @return DataProviderIntf
	 */
	public DataProviderIntf excute(TRuntimeContext RC) throws Exception {
		super.excute(RC);
		
		// Saved so the finally block can put the thread's loader back once the temporary one has
		// been installed.
		ClassLoader orgLoader = Thread.currentThread().getContextClassLoader();

		LvJavac.LvCompileResult bin = null;
		LvClassLoader loader = setCurrentClassLoader(RC);
		try {
			//获得二进制内容并执行，注意检查每一次编译结果
			bin = compileCode(loader);
			// A null compile result, or no result for the main class, ends the step with null
			// instead of the output data provider.
			if(bin == null) return null;

			CompilationResult rs = (CompilationResult)bin.getResults().get(this.getMainClass());
			if(rs == null) {
				return null;
			}

			// The $PSM_RDN$ global parameter, when present, takes precedence over the configured
			// source key as the key written into the class files.
			String srcKey = (String)RC.getGlobalParam("$PSM_RDN$");
			if(srcKey == null) srcKey = getSourceKey();

			// Each class file produced from the unit, nested classes included, is added under its
			// dotted name before the main class is loaded.
			for(ClassFile clsFile : rs.getClassFiles()){
				loader.addClassByte(
					LvJavac .compoundChar2String(clsFile.getCompoundName(), "."),
					LvJavac.saveClassFile(clsFile, srcKey)
				 );
			}

			Class clz = loader.loadClass(this.getMainClass());
			// The compiled class needs an accessible no-argument constructor and must implement
			// JavaExecutor, or this line throws.
			JavaExecutor realETL = (JavaExecutor)clz.newInstance();
			realETL.init(RC, this);

			//允许脚本执行实际功能前进行相关控制
			realETL.beforeExecuteScript();

			try{
				Object objReturn = realETL.execute();

				//考虑到将可序列化对象直接放置到输出数据去，然后后续处理
				//通过API或者Expression等调用
				if(objReturn != null &&
					objReturn instanceof Serializable){
					getOutputDP().setTotalResult((Serializable)objReturn);
				}
			}finally{
				//不能简单的以异常的方式，而是应该用更为科学的方法来做善后处理
				afterExecute(realETL, RC);
			}

			realETL = null;
		}finally{
			// Runs even when compilation or execution throws, so the thread never keeps the
			// temporary loader, and that loader is destroyed.
			Thread.currentThread().setContextClassLoader(orgLoader);
			loader.destroy();
			loader = null;
			bin = null;
		}

		return getOutputDP();
	}

	/**
	 * Stream closing comes first, but its failure is held back so afterExecuteScript still runs;
	 * the held failure is rethrown afterwards. If afterExecuteScript itself throws, that exception
	 * propagates instead of the held one.
	 */
	public void afterExecute(JavaExecutor realETL, TRuntimeContext RC) throws Exception{
		Throwable err = null;
		try{
			CPIMBase.closeAllStream(RC);
		}catch(Throwable exp){
			err = exp;
		}

		realETL.afterExecuteScript();
		if( err != null ) ToolUtilities.throwException(err);
	}

	/**
	 * 设置当前处理器的SCRIPT脚本
	 * @param sSourceKey String
	 * @param sScript String
	 * @param blCompile boolean
	 */
	public void setScript(String sSourceKey,String sScript , boolean blCompile){
		setSourceKey(sSourceKey);
		setCode(sScript,blCompile);

	}
	public void setCode(String sCode , boolean blCompile){
		m_sCode = sCode;
	}

	public void clearCompiledBin(){

	}

	protected LvJavac.LvCompileResult compileCode(ClassLoader clsLoader){
		String sCode = getCode();
		LvJavac c = new LvJavac();
		c.setClassLoader(clsLoader);

		// The main class name doubles as the compilation unit's file name, and the source is read
		// as UTF-8.
		CompilationUnit unit = new CompilationUnit( sCode.toCharArray(), this.getMainClass(), "UTF-8");
		try {
			return c.compile(new ICompilationUnit[]{unit});
		} catch (IOException exp) {
			// The IOException is passed to ToolUtilities.throwRuntimeException; if that call
			// returns, the method yields null and excute ends the step.
			ToolUtilities.throwRuntimeException(exp);
			return null;
		}
	}

	protected void setCode(String sScript){setCode(sScript,false);}

	public String getCode(){return m_sCode;}

	public String getMainClass() {
		return m_sMainClass;
	}
	public void setMainClass(String m_sMainClass) {
		this.m_sMainClass = m_sMainClass;
	}
	public void setSourceKey(String sSrcKey){
		this.m_sSourceKey = sSrcKey;
	}
	public String getSourceKey(){return this.m_sSourceKey;}
	public String getSourceDesc(){return SourceKeyUtil.getKeyDesc(getSourceKey());}
//-------------------------End--get&set------------------------------------------------------

	/**
	 * 默认的拷贝函数，
	 * 核心拷贝内容不用做get，set，追求速度
	 * @return Object
	 */
	public Object clone(){
		// Copies the code, source key and main class onto the clone so it compiles and runs the
		// same program.
		T_Java o = (T_Java)super.clone();
		o.m_sSourceKey = m_sSourceKey;
		o.m_sCode = m_sCode;
		o.m_sMainClass = m_sMainClass;//确认ETL Main类

		return o;
	}

	//以下为测试函数内容
	public static void main(String[] args) {
		// Manual run: compiles a class named testjava extending JavaETL, executes the step with an
		// empty context and prints the elapsed milliseconds.
		T_Java script = new T_Java();
		script.setSourceKey("testjava");
		String code = "public class testjava extends com.telrito.dfc.mgr.etl.component.JavaETL{\n"+
				"public Object execute(){\n"+
				"System.out.println(\"Hello Man!!!\");\n"+
				"trace(\"This is trace\");\n"+
				"return null;\n"+
				"}\n"+
				"};"
				;
		script.setCode(code);
		long lStartTime = System.currentTimeMillis();
		try {
			script.excute(new TRuntimeContext());
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		long lEnd = System.currentTimeMillis();

		System.out.println(lEnd - lStartTime);

	}

}
