package com.telrito.dfc.mgr.env;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.LvLJava;

import java.io.Serializable;
import java.util.Map;

import modeldef.com.telrito.env.EnvVariable;

import org.mvel2.MVEL;
import org.mvel2.ParserContext;

/**
 * 专门用来做ENV-Expression的计算的，
 * 这里专门用这个类来标志一个Expression，计算结果都是string类型的
 * <p>
 */
public class EnvExpression implements Serializable {
    private static final long serialVersionUID = -2318497693403032051L;
    String _name = null;
    String _code = null;
    Map<String,Object> _mapVars = null; // 引用map
    public EnvExpression(String sName , String sCode , Map<String,Object> vars) {
        _name = sName;
        _code = sCode;
        // Because the caller's map is kept, the caller's later changes are seen by the next
        // evaluation.
        _mapVars = vars;
    }
    public String getName(){
        return _name;
    }
    public String getCode(){
        return _code;
    }
    public void setCode(String sCode){
        _code = sCode;
    }
    public Map<String,Object> getVars(){
        return _mapVars ;
    }
    public void setVars(Map<String,Object> vars){
        _mapVars = vars;
    }
    
    /**
     * 编译并用_mapVars计算表达式，返回结果的字符串；表达式为空时返回null<br>
     * 计算结果为异常时抛出RuntimeException<br>
     */
    @Override
    public String toString() {
        String sExp = getCode();
        if(ToolUtilities.isStringEmpty(sExp) ) {
            return null;
        }
        ParserContext pCtx = new ParserContext();
        pCtx.setSourceFile("ENV Expression : " + EnvVariable.getFullEnvParamName(_name));
        Serializable exp = MVEL.compileExpression(sExp, pCtx);
        Object objRet = LvLJava.executeExpression(exp, _mapVars);
        // A Throwable returned by LvLJava as the result is rethrown wrapped, rather than turned
        // into text.
        if(objRet != null && objRet instanceof Throwable) {
            throw new RuntimeException((Throwable)objRet);
        }
        return ToolUtilities.getString(objRet, "");
    }
    
    // 专为直接Expression()从而转换类型的函数
    public int toInt(int iDftValue) {
        return ToolUtilities.getInteger(toString(),iDftValue);
    }
    public double toDouble(double dDftValue) {
        return ToolUtilities.getDouble(toString(), dDftValue);
    }
}
