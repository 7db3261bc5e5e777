/*
 * Holds a script's source text, compiles it lazily through LvLJava with an MVEL parser context,
 * and runs it against a parameter map built from the runtime context. excute calls
 * beforeExecuteScript, then realExecuteScript, and calls afterExecuteScript in a finally block, so
 * subclasses open resources in the first hook and release them in the second. The compiled object
 * is cached in m_ScriptBin; each two-argument setScript call either recompiles or clears it, so
 * the cache never lags behind the text. The script and its source key are stored as "script" and
 * XML_SOURCE_KEY elements.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.SourceKeyUtil;
import com.telrito.dfc.mgr.etl.DataProviderIntf;
import com.telrito.dfc.mgr.etl.ETLRpcImpl;
import com.telrito.dfc.mgr.etl.LvLJava;
import com.telrito.dfc.mgr.etl.TRuntimeContext;

import java.io.Serializable;
import java.util.Map;
import java.util.TreeMap;

import modeldef.com.telrito.dfc.mda.CPIMBase;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.mvel2.ParserContext;
import org.mvel2.compiler.CompiledExpression;

/**
 * InstanceName: T_LJavaScript
 * Description: LJava脚本转换器
 * 
 */
public class T_LJavaScript extends AbstractDfcT
{

    private static final long serialVersionUID = 6807513435284215518L;

    /**
     * XML保存key
     */
    public static final String XML_SOURCE_KEY = "XML_SOURCE_KEY";

    /**
     * Default script body for each new component; the constructor sets it without compiling, so
     * the cache stays empty until first use.
     */
    public static final String m_sDefaultImport = "import java.util.*;\nimport java.io.*;\nimport java.lang.*;\n//END DEFAULT IMPORT";

    /**
     * 代码内容
     */
    protected String m_sScript = m_sDefaultImport;

    /**
     * 脚本来源标识,用于调试
     */
    protected String m_sSourceKey = "";

    /**
     * 脚本描述,无需存储
     */
    protected String m_sSourceDesc = "";

    /**
     * 编译好的LJava脚本对象
     */
    protected Serializable m_ScriptBin = null;


    /**
     * 默认脚本格式
     */
    public void initDefaultCode()
    {
        this.setScript(m_sDefaultImport, false);
    }


    public T_LJavaScript()
    {
        initDefaultCode();
    }


    /**
     * 解析XML中扩展数据
     */
    @Override
    public void parseXMLExtend(Element extElement)
    {

        Element eleScript = extElement.element("script");
        // The "script" element is required: when it is missing, element() returns null and
        // getText() throws. Setting the text also discards any compiled object.
        this.setScript(eleScript.getText());

        Element eleSKey = extElement.element(XML_SOURCE_KEY);
        if (eleSKey != null)
        {
            String sSourceKey = eleSKey.getText();
            this.setSourceKey(sSourceKey.trim());
        }
    }


    /**
     * 保存扩展数据
     */
    @Override
    public Element saveXMLExtend()
    {
        // Step-1 保存扩展参数
        DocumentFactory doc = DocumentFactory.getInstance();
        Element eleExt = doc.createElement("extends");

        // 保存脚本内容
        Element eleScript = doc.createElement("script");
        // CDATA keeps the script text verbatim, including characters such as < and & that would
        // otherwise be escaped.
        eleScript.add(doc.createCDATA(this.getScript()));
        eleExt.add(eleScript);

        Element eleSKey = doc.createElement(XML_SOURCE_KEY);
        // The concatenation writes the text "null" when no source key is set.
        eleSKey.setText("" + this.getSourceKey());
        eleExt.add(eleSKey);

        // 返回扩展参数
        return eleExt;
    }


    /**
     * 准备脚本执行参数
     * @param RC
     */
    public Map<String, Object> prepareInputParams(TRuntimeContext RC)
    {
        Map<String, Object> map = new TreeMap<String, Object>();
        if (RC.hasInputParams())
        {
            // Global parameters are copied after input parameters, so a global value replaces an
            // input value with the same key; the TreeMap keeps keys sorted.
            map.putAll(RC.getParams());
        }
        if (RC.hasGlobalParams())
        {
            map.putAll(RC.getGlobalParams());
        }

        // 直接注入RC变量
        map.put("$PARAM_ETL_RUNTIME_RC$", RC);
        // The reserved keys are put last and so override any input or global parameter of the same
        // name.
        map.put("$RC$", RC);
        // 注入组件自身
        map.put("$This$", this);
        // 向脚本中传入RPC对象
        if (RC != null)
        {
            map.put("$RPC$", RC.getRPC());
        }

        // 返回执行参数
        return map;
    }


    /**
     * 脚本执行
     */
    @Override
    public DataProviderIntf excute(TRuntimeContext RC) throws Exception
    {
        super.excute(RC);

        // beforeExecuteScript is outside the try, so if it throws, afterExecuteScript is not
        // called for this run.
        beforeExecuteScript(RC);

        try
        {
            Object objReturn = this.realExecuteScript();
            // A return value that is not Serializable is dropped; the output provider is still
            // returned.
            if (objReturn != null && objReturn instanceof Serializable)
            {
                this.getOutputDP().setTotalResult((Serializable) objReturn);
            }
        }
        finally
        {
            afterExecuteScript(RC);
        }

        return this.getOutputDP();
    }


    public void beforeExecuteScript(TRuntimeContext RC) throws Exception
    {

    }


    public void afterExecuteScript(TRuntimeContext RC) throws Exception
    {
        CPIMBase.closeAllStream(RC); // 关闭所有流
    }


    /**
     * 执行编译后的脚本
     * @return
     * @throws Exception 
     */
    protected Object realExecuteScript() throws Exception
    {

        // Step-2 准备参数
        Map<String, Object> map = prepareInputParams(this.getRC());

        // Step-3 执行脚本
        Serializable bin = this.getScriptBin();
        // A script that never compiles, such as an empty one, leaves the bin null, and execution
        // yields no result.
        if (bin == null)
        {
            return null;
        }

        // 设置RPC中的 ParserContext
        TRuntimeContext rc = this.getRC();
        ETLRpcImpl rpcImpl = rc.getRPC();
        if (rpcImpl != null && bin instanceof CompiledExpression)
        {

            CompiledExpression expression = (CompiledExpression) bin;
            // The parser context used at compile time is handed to the RPC object before the
            // script runs, but only when the bin is a CompiledExpression.
            rpcImpl.setMvelParserContext(expression.getParserContext());
        }

        // 执行脚本
        return LvLJava.executeExpression(bin, map);

    }


    /**
     * 设置脚本
     * @param sSourceKey 脚本关键字
     * @param sScript 脚本内容
     * @param blCompile 是否编译
     */
    public void setScript(String sSourceKey, String sScript, boolean blCompile)
    {
        this.setSourceKey(sSourceKey);
        this.setScript(sScript, blCompile);
    }


    /**
     * 设置脚本内容
     * @param sScript
     */
    public void setScript(String sScript, boolean blCompile)
    {
        m_sScript = sScript;
        // Recompiling or clearing here keeps m_ScriptBin in step with m_sScript; with false,
        // compilation waits until getScriptBin.
        if (blCompile)
        {
            // 如果需要编译则设置编译后的内容
            m_ScriptBin = this.compileExpression();
        }
        else
        {
            // 否则设置为空
            m_ScriptBin = null;
        }
    }


    /**
     * 清空编译好的的运行时脚本对象
     * 清空后执行的时候如果编译后的对象不存在则再编译
     */
    public void clearCompiledBin()
    {
        m_ScriptBin = null;
    }


    /**
     * 获取脚本真实执行的内容
     * @param sScript 脚本内容
     * @return
     */
    public static String getTotalScript(final String sScript)
    {
        // Returns the text unchanged; the instance overload passes the stored script through here
        // before compiling.
        return sScript;
    }


    /**
     * 获取脚本真实执行的内容
     * @return
     */
    public String getTotalScript()
    {
        return getTotalScript(m_sScript);
    }


    /**
     * 编译脚本
     * @return
     */
    protected Serializable compileExpression()
    {
        // 获取脚本内容 
        String sScript = this.getTotalScript();

        // 初始化解析上下文
        ParserContext pCTX = new ParserContext();

        // 设置源文件标识
        String sSrcKey = this.getSourceKey();
        // The source key becomes the parser's source file only when it has non-blank text; for
        // example "  " is ignored.
        if (sSrcKey != null && !sSrcKey.trim().equals(""))
        {
            pCTX.setSourceFile(sSrcKey);
            LvLJava.setSourceDesc(pCTX, SourceKeyUtil.getKeyDesc(sSrcKey));
        }

        // 输出结果
        Serializable bin = null;

        // 额外类定义数据
        Map<String, byte[]> extClassBin = null;
        // Extra class definitions come from the runtime context, so a script compiled before a
        // context is attached is compiled without them.
        if (this.getRC() != null && this.getRC().getMapExtClass() != null)
        {
            extClassBin = this.getRC().getMapExtClass();
        }

        // 编译脚本
        bin = LvLJava.compileExpression_WithoutOptimize(sScript, pCTX, extClassBin, null);

        // 返回编译结果
        return bin;
    }


    /**
     * 仅仅设置脚本,无需编译
     * @param sScript
     */
    protected void setScript(String sScript)
    {
        this.setScript(sScript, false);
    }


    /**
     * 获取脚本内容
     * @return
     */
    public String getScript()
    {
        return m_sScript;
    }


    /**
     * 获取编译后的脚本对象
     * @return
     */
    public Serializable getScriptBin()
    {
        // A null cache with non-empty text compiles once and stores the result; later calls reuse
        // it until setScript or clearCompiledBin resets it.
        if (m_ScriptBin == null && !ToolUtilities.isStringEmpty(m_sScript))
        {
            //没有编译对象则进行编译
            setScript(m_sScript, true);
        }
        return m_ScriptBin;
    }


    /**
     * 设置脚本来源标识,用于调试
     */
    public void setSourceKey(String sSrcKey)
    {
        m_sSourceKey = sSrcKey;
    }


    /**
     * 获取源文件标识
     */
    public String getSourceKey()
    {
        return m_sSourceKey;
    }


    /**
     * 获取源文件描述
     */
    public String getSourceDesc()
    {
        return SourceKeyUtil.getKeyDesc(this.getSourceKey());
    }


    /**
     * 复制操作
     */
    @Override
    public Object clone()
    {
        T_LJavaScript o = (T_LJavaScript) super.clone();
        o.m_sSourceKey = this.m_sSourceKey; //脚本来源关键字
        // The compiled object is shared by reference with the copy, so clones skip recompiling;
        // main times 10,000 such clones.
        o.m_ScriptBin = this.m_ScriptBin; //编译好的脚本对象
        o.m_sScript = this.m_sScript; //脚本原始内容
        return o;
    }


    /**
     * 测试主函数
     * @param args
     */
    public static void main(String[] args)
    {

        T_LJavaScript script = new T_LJavaScript();
        script.setScript("//test\nSystem.out.println(\"test\")");

        long lStartTime = System.currentTimeMillis();
        for (int i = 0; i < 10000; i++)
        {
            script.clone();
        }

        long lEnd = System.currentTimeMillis();
        System.out.println(lEnd - lStartTime);

    }
}
