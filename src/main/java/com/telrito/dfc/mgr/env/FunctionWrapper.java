/*
 * Presents an env variable's function source as an MVEL function whose compiled form is built on
 * first use. Every overridden function method except toString goes through getFunction, which
 * compiles the variable's value once and caches the result until clearCacheBin; all cache access
 * is synchronized on the wrapper. cloneWithoutFunctionCache copies a variable map so that each
 * copy's wrappers compile on their own.
 */
package com.telrito.dfc.mgr.env;

import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.LvLJava;

import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import modeldef.com.telrito.env.EnvVariable;

import org.mvel2.ParserContext;
import org.mvel2.ast.Function;
import org.mvel2.compiler.ExecutableStatement;
import org.mvel2.integration.VariableResolverFactory;

public class FunctionWrapper extends org.mvel2.ast.LFunction implements Serializable {
    private static final long serialVersionUID = -906408273264887295L;
    
    public EnvVariable _var = null;
    protected FunctionWrapper(){}
    public FunctionWrapper(EnvVariable var) {
        // A clone is kept rather than the caller's instance.
        _var = (EnvVariable)var.clone();
    }
    public EnvVariable getEnvVar() {
        return _var;
    }
    
    //-------------------------------------------------------------------------------------------
    
    // 类型 Function 缓冲体
    protected Function _cachedFunction = null;
    public synchronized void clearCacheBin() {
        setCachedFunction(null);
    }
    protected synchronized Function getCachedFunction() {
        return _cachedFunction;
    }
    protected synchronized void setCachedFunction(Function func) {
        _cachedFunction = func;
    }
    public synchronized boolean hasCachedFunction() {
        return _cachedFunction != null;
    }
    
    // 带编译过程的动态从缓冲中获取 Function
    // 编译函数比较耗时，所以编译结果缓存起来
    public synchronized Function getFunction() {
        // Synchronized so that concurrent first callers compile only once. compileFunction returns
        // null for a variable that is not a function; that null is stored as "no cache", so every
        // later call compiles again.
        Function func = getCachedFunction();
        if(func == null) {
            func = compileFunction(getEnvVar());
            setCachedFunction(func);
        }
        return func;
    }
    public static Function compileFunction(EnvVariable var){
        if( var== null || ! var.isFunction()) return null;
        // The error is built up front and reused by every failure path below; its message adds the
        // variable name when there is one.
        RuntimeException errEmpty = new RuntimeException(SrvRes.getString("Function is invalid, please refer help." + (ToolUtilities.isStringEmpty(var.getName()) ? "" : " : "+var.getName())));
        String sFunc = var.getValue();
        if(ToolUtilities.isStringEmpty(sFunc)) {
           throw errEmpty;
        }
        ParserContext pFuncCtx = new ParserContext();
        pFuncCtx.setSourceFile("Glocal Function : " + var.getName() + "( ... )");
        // Compiling registers the function definitions found in the source with pFuncCtx, which is
        // where they are read back from on the next line.
        LvLJava.compileExpression_WithoutOptimize(sFunc, pFuncCtx);
        Map<String, Function> mapFuncs = pFuncCtx.getFunctions();
        if( mapFuncs == null 
                || mapFuncs.isEmpty()) {
           throw errEmpty;
        }
        
        // Prefer the function named like the variable
        if( ! ToolUtilities.isStringEmpty(var.getName())) {
            Function namedFunc = mapFuncs.get(var.getName());
            if(namedFunc != null) return namedFunc;
        }
        
        // 获取第一个函数
        Iterator<String> itFunc = mapFuncs.keySet().iterator();
        // Otherwise the first name returned by the map's iterator is used, so with several
        // definitions and none named like the variable, the choice follows the map's order.
        if( itFunc.hasNext() ) {
            String sFuncName = itFunc.next();
            Function func = mapFuncs.get(sFuncName);
            return func;
        }
        throw errEmpty;
    }
    
    /**
     * 复制一份Map，其中的FunctionWrapper重新创建，
     * 不带已经编译过的Function缓冲
     */
    public static Map<String,Object> cloneWithoutFunctionCache(Map<String,Object> mapInput){
        if(ToolUtilities.isObjectEmpty(mapInput)) return mapInput;
        // Null or empty input is returned as the same object. Otherwise the entries go into a new
        // TreeMap sorted by key, and each FunctionWrapper is replaced by a fresh one built from
        // its variable, so the copy starts with no compiled function and shares no cache with the
        // original.
        Map<String,Object> newMap = new TreeMap<String, Object>();
        for(Map.Entry<String, Object> entry : mapInput.entrySet()){
            String sKey = entry.getKey();
            Object value = entry.getValue();
            if(value instanceof FunctionWrapper){
                FunctionWrapper oldWrap = (FunctionWrapper)value;
                newMap.put(sKey, new FunctionWrapper(oldWrap.getEnvVar()));
            }else{
                newMap.put(sKey, value);
            }
        }
        return newMap;
    }
    
    /**
     * 扩展的class，允许在MVEL中使用；目前原样返回
     */
    public static Map<String,Class> prepareExtendClass(Map<String,Class> mapInput){
        if(ToolUtilities.isObjectEmpty(mapInput)) return mapInput;
        
        return mapInput;
    }
    
    /**
     * Debug模式下对变量的准备；目前原样返回
     */
    public static Map<String,Object> prepareDebug(Map<String,Object> mapVars){
        if(ToolUtilities.isObjectEmpty(mapVars)) return mapVars;
        return mapVars;
    }
    
    
    //-------------------------------------------------------------------------------------------
    
    
    
    
    @Override
    public Object getReducedValueAccelerated(Object ctx, Object thisValue, VariableResolverFactory factory) {
        return getFunction().getReducedValueAccelerated(ctx, thisValue, factory);
    }
    @Override
    public Object getReducedValue(Object ctx, Object thisValue, VariableResolverFactory factory) {
        return getFunction().getReducedValue(ctx, thisValue, factory);
    }
    @Override
    public Object call(Object ctx, Object thisValue, VariableResolverFactory factory, Object[] parms) {
        // The argument count is checked against the compiled function before it runs, so a wrong
        // count fails here instead of inside the call.
        checkArgumentCount(ToolUtilities.getObjectSize(parms));
        return getFunction().call(ctx, thisValue, factory, parms);
    }

    @Override
    public String getName() {
        return getFunction().getName();
    }
    @Override
    public String[] getParameters() {
        return getFunction().getParameters();
    }
    @Override
    public boolean hasParameters() {
        return getFunction().hasParameters();
    }
    //------------------------------------------------------------------------
    /**
     * {@inheritDoc}
     */
    @Override
    public void checkArgumentCount(int passing) {
        getFunction().checkArgumentCount(passing); // 调用函数之前始终Check一下参数个数先，外部可能传过来了错误的参数
    }
    
    @Override
    public ExecutableStatement getCompiledBlock() {
        return getFunction().getCompiledBlock();
    }
    @Override
    public ParserContext getCompiledBlockCtx() {
        // The context is obtained through LvLJava from the compiled function, which getFunction
        // compiles first if needed.
        return LvLJava.getCompiledBlockCtx(getFunction());
    }
    @Override
    public String toString() {
        // Built from the variable name alone, so printing a wrapper never triggers a compile,
        // unlike getName, which compiles.
        return getEnvVar().getName() + "( ... )";
    }
}
