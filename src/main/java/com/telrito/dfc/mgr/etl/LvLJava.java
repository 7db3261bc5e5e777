/*
 * Wraps the MVEL compile, execute and launch entry points inherited from LJava so that each one
 * first hands a variable map to JPluginAgentMgr's setCurrenThreadLoader before delegating. The
 * compile and execute paths then put the loader returned by JPluginAgentMgr's getValidClassLoader
 * onto the compiled object's parser configuration. When a caller supplies no map, the map comes
 * from getCurrentThreadParam, which reads it through the thread's context class loader.
 */
package com.telrito.dfc.mgr.etl;

import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.LvClassLoader;
import com.telrito.dfc.mgr.javaDev.JPluginAgentMgr;

import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.Map;

import org.mvel2.LJava;
import org.mvel2.MVEL;
import org.mvel2.ParserContext;
import org.mvel2.ast.Function;
import org.mvel2.compiler.CompiledAccExpression;
import org.mvel2.compiler.CompiledExpression;
import org.mvel2.debug.RmtDebugClientListener;
import org.mvel2.rmtLaunch.RemoteLaunchClientIntf;
import org.mvel2.rmtLaunch.RemoteLaunchHost;
import org.mvel2.rmtLaunch.RmtLaunchPackage;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;

public class LvLJava extends LJava {

    public static Object callFunction(Function orig, Object thisValue, Map functions, Object[] parms) {
        // The functions map doubles as the variable map given to the thread loader setup.
        setClassLoaderAndExtClass(null, null, functions);
        return LJava.callFunction(orig, thisValue, functions, parms);
    }

    public static Object executeExpressionText(String expression, String sourceFile, Map vars) {
        ParserContext pCTX = new ParserContext();
        pCTX.setSourceFile(sourceFile);
        // Compilation prepares the thread loader with getCurrentThreadParam, then execution
        // prepares it again with vars, so the two steps may use different maps.
        Serializable bin = compileExpression_WithoutOptimize(expression, pCTX);
        return executeExpression(bin, vars);

    }

    public static Object executeExpression(final Object bin, Map vars) {
        setClassLoaderAndExtClass(null, null, vars);
        setClassLoaderToParserContext(bin);
        return LJava.executeExpression(bin, vars);
    }

    public static void setClassLoaderToParserContext(Object bin) {
        if (bin == null) {
            return;
        }

        // Only two compiled forms are handled: CompiledExpression exposes its context directly,
        // while CompiledAccExpression's is read reflectively from its field named context; any
        // other object, or one without a parser configuration, is left unchanged.
        ParserContext pCtx = null;
        if (bin instanceof CompiledExpression) {
            pCtx = ((CompiledExpression) bin).getParserContext();

        } else if (bin instanceof CompiledAccExpression) {
            pCtx = (ParserContext) ToolUtilities.getFieldValue(bin, "context");
        }

        if (pCtx != null && pCtx.getParserConfiguration() != null) {
            ClassLoader validLoader = JPluginAgentMgr.getInstance().getValidClassLoader();
            pCtx.getParserConfiguration().setClassLoader(validLoader);
        }
    }

    public static Object executeDebugger(CompiledExpression expression, ParserContext ctx, Map vars) {
        setClassLoaderAndExtClass(ctx, null, vars);
        setClassLoaderToParserContext(expression);
        return LJava.executeDebugger(expression, ctx, vars);
    }

    public static Object executeRemoteLauncher(final RemoteLaunchClientIntf rmtClient, final RmtDebugClientListener rmtDebugClient) throws Exception {
        setClassLoaderAndExtClass(null, null, getCurrentThreadParam());
        return RemoteLaunchHost.executeRemoteLauncher(rmtClient, rmtDebugClient, JPluginAgentMgr.getRmtClassloaderTool());
    }

    public static RmtLaunchPollerIntf executeRemoteLauncher(final RmtLaunchPackage rmtPakg) throws RemoteException {
        setClassLoaderAndExtClass(null, null, getCurrentThreadParam());
        return RemoteLaunchHost.executeRemoteLauncher(rmtPakg, JPluginAgentMgr.getRmtClassloaderTool());
    }

    public static Map<String, Object> getCurrentThreadParam() {

        // A context loader of type LvClassLoader supplies its own RC map; otherwise, a null
        // context loader included, the static LvClassLoader.getRC() is used.
        ClassLoader cls = Thread.currentThread().getContextClassLoader();
        if (cls != null && cls instanceof LvClassLoader) {
            LvClassLoader loader = (LvClassLoader) cls;
            return loader.getRC();
        }
        return LvClassLoader.getRC();
    }

    /**
     * 编译mvel表达式,不进行编译优化
     *
     * @param expression
     * @param ctx
     * @return
     */
    public static Serializable compileExpression_WithoutOptimize(final String expression, final ParserContext ctx) {
        // Passes null for extendClass, so this overload never reaches initExtendClass.
        return compileExpression_WithoutOptimize(expression, ctx, null, getCurrentThreadParam());
    }

    /**
     * 将mvel表达式的文本编译为可执行对象,不进行编译优化
     *
     * @param expression
     * @param ctx
     * @return
     */
    public static Serializable compileExpression_WithoutOptimize(final String expression, final ParserContext ctx,
                                                                 final Map<String, byte[]> extendClass, Map<String, Object> vars) {

        // The thread loader is prepared before compiling, and the parser configuration gets its
        // loader afterwards because the compiled object only exists once compilation returns.
        setClassLoaderAndExtClass(ctx, extendClass, vars);
        Serializable bin = LJava.compileExpression_WithoutOptimize(expression, ctx);
        setClassLoaderToParserContext(bin);
        return bin;
    }

    public static void setClassLoaderAndExtClass(ParserContext ctx, Map<String, byte[]> extendClass, Map vars) {
        JPluginAgentMgr.getInstance().setCurrenThreadLoader(vars);

        // Extension classes are installed only when both the parser context and the byte map are
        // present.
        if (ctx != null && extendClass != null) {
            initExtendClass(ctx, extendClass);
        }
    }

}
