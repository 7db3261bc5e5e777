/*
 * Keeps user-written Java source for one ETL step together with a source key, the simple class
 * name and the package derived from it. The step saves all of these to an "extends" XML element,
 * with the code in CDATA, and reads them back. When run, it loads the class named by package plus
 * main class and drives it as a JavaSparkExecutor bound to the runtime context and this step.
 * Setting code changes the class name only when compilation is requested, so the stored class name
 * can refer to older code.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.dfc.mgr.SourceKeyUtil;
import com.telrito.dfc.mgr.etl.AbstractTransformer;
import com.telrito.dfc.mgr.etl.DataProviderIntf;
import com.telrito.dfc.mgr.etl.TRuntimeContext;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

public class T_SparkJava extends AbstractTransformer {

	private static final long serialVersionUID = 6807513435284215518L;

	public static final String XML_SOURCE_KEY = "XML_SOURCE_KEY";

	public static final String XML_MAIN_CLASS = "XML_MAIN_CLASS";

	public static final String XML_JAVA_PACKAGE = "XML_JAVA_PACKAGE";

	protected String m_sCode = "";
	protected String m_sSourceKey = "";
	protected String m_sSourceDesc = "";

	public void initDefaultCode() {
		setCode("",false);
	}

	public T_SparkJava() {
		initDefaultCode();
	}

	@Override
	public void parseXMLExtend(Element extElement) {
		Element eleScript = extElement.element("code");
		setCode(eleScript.getText());

		Element eleSKey = extElement.element(XML_SOURCE_KEY);
		if (eleSKey != null) {
			String sSourceKey = eleSKey.getText();
			// The source key is trimmed before it is stored, but the code text is stored as read.
			setSourceKey(sSourceKey.trim());
		}

		Element eleClass = extElement.element(XML_MAIN_CLASS);
		setJavaMainClass(eleClass == null ? null : eleClass.getText());

		Element elePkg = extElement.element(XML_JAVA_PACKAGE);
		setJavaPackage(elePkg == null ? null : elePkg.getText());
	}

	@Override
	public Element saveXMLExtend() {
		DocumentFactory doc = DocumentFactory.getInstance();
		Element eleExt = doc.createElement("extends");
		Element eleScript = doc.createElement("code");
		eleScript.add(doc.createCDATA(getCode()));
		eleExt.add(eleScript);

		Element eleSKey = doc.createElement(XML_SOURCE_KEY);
		eleSKey.setText(getSourceKey());
		eleExt.add(eleSKey);

		Element eleClassDef = doc.createElement(XML_MAIN_CLASS);
		// A null class or package is written as an empty string, so after a save and reload
		// getJavaFullClass treats the package as empty and returns only the class name.
		eleClassDef.setText(ToolUtilities.getString(getJavaMainClass(), ""));
		eleExt.add(eleClassDef);

		Element elePkg = doc.createElement(XML_JAVA_PACKAGE);
		elePkg.setText(ToolUtilities.getString(getJavaPackage(), ""));
		eleExt.add(elePkg);

		return eleExt;
	}

	/**
	 * 准备输入参数
	 */
	public Map<String, Object> prepareInputParams(TRuntimeContext RC) {
		// A TreeMap returns the keys in sorted order, and because the global parameters are added
		// after the input parameters, a global value replaces an input value with the same key.
		Map<String, Object> map = new TreeMap<String, Object>();

		if (RC.hasInputParams()) {
			map.putAll(RC.getParams());
		}

		if (RC.hasGlobalParams()) {
			map.putAll(RC.getGlobalParams());
		}

		// The context is stored under two keys, and this step is stored as well.
		map.put("$PARAM_ETL_RUNTIME_RC$",RC);
		map.put("$RC$", RC);
		map.put("$This$",this);

		if(RC !=null){
			map.put("$RPC$", RC.getRPC());
		}

			return map;
		}

		@Override
		public DataProviderIntf excute(TRuntimeContext RC) throws Exception {
			super.excute(RC);



			// getJavaFullClass must name a class already on the classpath that can be cast to
			// JavaSparkExecutor. If it does not, the lookup or the cast throws.
			Class cls = Class.forName(getJavaFullClass());

			JavaSparkExecutor realETL = (JavaSparkExecutor)cls.newInstance();
			realETL.init(RC, this);

			// afterExecuteScript runs even when execute throws, but setOutput is called only when
			// execute succeeds. The result returned is this step's output data provider, not the
			// object execute returned.
			realETL.beforeExecuteScript();
			try {
				Object objReturn = realETL.execute();
				realETL.setOutput(objReturn);
			} finally {
				realETL.afterExecuteScript();

			}


		return getOutputDP();
	}


	public void setScript(String sSourceKey, String sScript, boolean blCompile) {
		setSourceKey(sSourceKey);
		setCode(sScript, blCompile);
	}

	public void setCode(String sCode, boolean blCompile) {
		m_sCode = sCode;
		if (blCompile) {
			compileCode();
		}
	}

	protected String _mainClass = null;

	protected void setJavaMainClass(String className) {
		_mainClass =className;
	}

	protected String _javaPackage = null;

	protected void setJavaPackage(String pkg) {
		_javaPackage = pkg;
	}

	public String getJavaMainClass(){
		return _mainClass;
	};

	public String getJavaPackage(){
		return _javaPackage;
	};

	public String getJavaFullClass(){
		// With package "a.b" and class "Job" this returns "a.b.Job". With an empty or null package
		// it returns "Job" alone.
		if(ToolUtilities.isStringEmpty(getJavaPackage())){
			return getJavaMainClass();
		}else{
			return getJavaPackage()+"."+getJavaMainClass();
		}
	};

	protected void compileCode(){
		// The class and package are cleared first, so if compilation throws they stay null rather
		// than keeping values from older code.
		setJavaMainClass(null);
		setJavaPackage(null);
		String  sCode = getCode();
		try{
			// LvJavac compiles the source to find the full class name, which is then split into a
			// simple name and a package. An IOException is rethrown as a runtime exception.
			String mainClass = LvJavac.getFullClassNameByCompile(sCode.toCharArray());
			setJavaMainClass(LvJavac.getSimpleName(mainClass));
			setJavaPackage(LvJavac.getPackageFromFullClass(mainClass));
		}catch(IOException exp){
			ToolUtilities.throwRuntimeException(exp);
		}


	}

	protected void setCode(String sScript) {
		setCode(sScript,false);
	}

	public String getCode() {
		return this.m_sCode;
	}

	public void setSourceKey(String sSrcKey) {
		this.m_sSourceKey = sSrcKey;
	}

	public String getSourceKey() {
		return this.m_sSourceKey;
	}

	public String getSourceDesc() {
		return SourceKeyUtil.getKeyDesc(getSourceKey());
	}


	@Override
	public Object clone() {
		// The clone copies the strings over what super.clone produced.
		T_SparkJava o = (T_SparkJava) super.clone();
		o.m_sSourceKey =  this.m_sSourceKey;
		o.m_sCode =  this.m_sCode;
		o._mainClass = _mainClass;
		o._javaPackage = _javaPackage;
		return o;
	}

	public static void main(String[] args) {

		T_SparkJava script = new T_SparkJava();
		script.setSourceKey("testjava");


		String code = "public class testjava extends com.telrito.dfc.mgr.etl.component.JavaETL{\n"+
		"public Object execute(){\n"+
		    "System.out.println(\"Hello Man!!!\");\n"+
		    "trace(\"This is trace\");\n"+
		    "return null;\n"+
		"}\n"+
		"};" ;
		script.setCode(code);

		long lStartTime = System.currentTimeMillis();
		try {
			script.excute(new TRuntimeContext());
		} catch (Exception exp) {
			exp.printStackTrace();
		}
		long lEnd = System.currentTimeMillis();
		System.out.println((lEnd - lStartTime));
	}
}
