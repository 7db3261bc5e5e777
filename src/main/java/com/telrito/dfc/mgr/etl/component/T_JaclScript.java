/*
 * Runs a Tcl script through the Jacl interpreter as a pipeline step. The script text is read from
 * and written to a CDATA `<script>` child of `<extends>`. excute runs the parent step, evaluates
 * the script in a fresh interpreter, and puts the interpreter's result into the output data
 * provider when that result is serializable. realExecuteScript is the point subclasses override to
 * change how the script is evaluated.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.dfc.mgr.etl.AbstractTransformer;
import com.telrito.dfc.mgr.etl.DataProviderIntf;
import com.telrito.dfc.mgr.etl.TRuntimeContext;

import java.io.Serializable;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

import tcl.lang.Interp;
import tcl.lang.TclException;

public class T_JaclScript extends AbstractTransformer {
	private static final long serialVersionUID = -9057869902698529384L;
	protected String m_sScript = "";
	protected String m_sSourceKey = "";
//-------------------------Start--XML处理----------------------------------------------------
	/**
	 * 解析XML扩展部分，子类应该覆写该方法，<br>
	 * XML中扩展节点用<extends>包括起来，该方法将解析后的元素传过来<br>
	 * 这里不象父类Transformer那样子是一行一行的解析，而是以CDATA方式存储并解析
	 * @param extElement Element
	 */
	public void parseXMLExtend(Element extElement){
		Element eleScript = extElement.element( "script" );
		setScript(eleScript.getText());//允许脚本为空，因此直接从CDATA中提取
	}

	/**
	 * 存储扩展的XML属性，子类应该覆写该方法，<br>
	 * 一般的形式请参考parseXMLExtend方法，<br>
	 * 这里不象父类Transformer那样子是一行一行的解析，而是以CDATA方式存储并解析
	 */
	public Element saveXMLExtend(){
		DocumentFactory doc = DocumentFactory.getInstance();
		Element eleExt = doc.createElement("extends");
		Element eleScript = doc.createElement("script");
		// Newlines are placed around the script inside the CDATA, and parseXMLExtend reads the
		// text back with them included.
		eleScript.add(doc.createCDATA("\n"+this.getScript()+"\n"));
		eleExt.add(eleScript);

		return eleExt;
	}
//-------------------------End--XML处理----------------------------------------------------

//-------------------------Start--真实执行----------------------------------------------------
	/**
	 * 真实脚本执行过程，该方法后期可以被子类覆写以达到相关目的<br>
	 * 该方法不需要进行异常捕捉
	 * @return Object
	 */
	protected Object realExecuteScript() throws Exception{
		// A new interpreter per call means no Tcl procedures or variables carry over between runs;
		// the finally block disposes it on success and on error alike.
		Interp interp = new Interp();
		try {
			interp.eval(m_sScript);
			return interp.getResult();
		}catch(TclException tclErr){
			// On a Tcl error the interpreter result holds the message, which is rethrown with the
			// failing line appended, e.g. a message followed by "(Line:3)".
			int iErrLine = interp.getErrorLine();
			throw new Exception(interp.getResult()+"(Line:"+iErrLine+")");

		}finally{
			interp.dispose();
		}
	}

	/**
	 * 真实执行函数
	 * @return DataProviderIntf
	 */
	public DataProviderIntf excute(TRuntimeContext RC) throws Exception {
		super.excute(RC);

		Object objReturn = null;
		objReturn = realExecuteScript();
		// Null or non-serializable results are dropped, leaving the output's total result as it
		// was.
		if(objReturn != null &&
			objReturn instanceof Serializable){
			getOutputDP().setTotalResult((Serializable)objReturn);
		}

		return getOutputDP();
	}
//-------------------------End--真实执行---------------------------------------------------------

//-------------------------Start--get&set----------------------------------------------------
	/**
	 * 设置当前处理器的SCRIPT脚本
	 * @param sScript String
	 * @param blCompile boolean
	 */
	public void setScript(String sScript , boolean blCompile){
		m_sScript = sScript;
	}

	/**
	 * The one-argument form passes true for blCompile.
	 */
	public void setScript(String sScript){setScript(sScript,true);}

	public String getScript(){
		return m_sScript;
	}

	public void setSourceKey(String sSrcKey){this.m_sSourceKey = sSrcKey;}
	public String getSourceKey(){return this.m_sSourceKey;}

//-------------------------End--get&set------------------------------------------------------

	/**
	 * 默认的拷贝函数，
	 * 核心拷贝内容不用做get，set，追求速度
	 * @return Object
	 */
	public Object clone(){
		T_JaclScript o = (T_JaclScript)super.clone();
		o.m_sScript = m_sScript;

		return o;
	}

	//==============================================================================================
	//当前函数说明：
	//以下为测试函数内容
	//==============================================================================================
	public static void main(String[] args) {
		// Manual run: defines a Tcl procedure that prints a file line by line, calls it, executes
		// the step with an empty runtime context and prints any failure.
		String s1 = "proc tgrep {filename} { \n"
			+ "set f [open $filename r]\n"
			+ "       while { [gets $f line ] } { \n"
			+ "               puts stdout $line \n"
			+ "       } \n"
			+ "       close $f \n"
			+ "   } \n"
			+ "\n   tgrep \"d:/test.txt\"";

		T_JaclScript script = new T_JaclScript();
		script.setScript(s1);
		try {
			script.excute(new TRuntimeContext());
		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}

}
