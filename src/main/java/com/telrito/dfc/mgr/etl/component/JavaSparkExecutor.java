/*
 * Base class for Spark-side scripts. Inputs and outputs share the runtime context's global
 * parameters: addOutput stores a value under a name and getInput reads it back, so one node's
 * output becomes another node's input when the names match. Job parameters, model attributes and
 * environment values come instead from the static SparkDriverContext job parameters. The typed
 * getters only cast what those lookups return.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.util.ToolBasic;
import com.telrito.dfc.mgr.entity.EntityRmt;
import com.telrito.dfc.mgr.etl.AbstractTransformer;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.pimTable.PIMETableWrapper;
import com.telrito.dfc.spark.SparkDriverContext;
import com.telrito.model.inf.MOFMOAttribute;
import com.project.gui.common.DBDataSourceIntf;

import java.io.Serializable;

import modeldef.com.telrito.env.EnvVariable;

import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaRDD;
import org.apache.spark.api.java.JavaRDDLike;
import org.apache.spark.sql.Dataset;
import org.apache.spark.streaming.api.java.JavaDStream;
import org.apache.spark.streaming.api.java.JavaDStreamLike;
import org.apache.spark.streaming.api.java.JavaPairDStream;

/**
 * 脚本超类
 */

public abstract class JavaSparkExecutor implements Serializable {

    private static final long serialVersionUID = -4565017779495254635L;

    TRuntimeContext _rc = null;

    AbstractTransformer _etl = null;

    protected JavaSparkExecutor() {

    }

    /**
     * Only rc is asserted; etl is not checked, although setOutput needs it for the output name.
     */
    protected void init(TRuntimeContext rc, AbstractTransformer etl) {
        assert rc != null;
        _rc = rc;
        _etl = etl;
    }

    public AbstractTransformer getETL() {
        return _etl;
    }

    /**
     * Prints to standard output rather than to a trace listener.
     */
    public void trace(String sMsg) {
        System.out.println(sMsg);
    }

    public abstract Object execute() throws Exception;

    public TRuntimeContext getRC() {
        return _rc;
    }

    /**
     * Sleep is called only while the interrupt flag is set, and isInterrupted leaves that flag
     * untouched.
     */
    public void rpc() {
        if (Thread.currentThread().isInterrupted()) {
            ToolBasic.sleep(1);
        }
    }

    public void beforeExecuteScript() throws Exception {
        // nothing
    }

    public void afterExecuteScript() throws Exception {
        // nothing
    }

    /**
     * 设置此节点的输出,与addOutput(getETL().getName(), obj);等价
     */
    public void setOutput(Object obj) {
        addOutput(getETL().getName(), obj);
    }

    /**
     * 以指定名称设置输出
     */
    public void addOutput(String sName, Object obj) {
        getRC().putGlobalParam(sName, obj);
    }

    public Object getInput(String sName) {
        return getRC().getGlobalParam(sName);
    }

    /**
     * A NullPointerException caused by missing job parameters or a missing map is caught, so any
     * missing piece yields null instead of an error.
     */
    public Object getJobParam(String sName) {
        try {
            return SparkDriverContext.getJobParam().getGlobalParams().get(sName);
        } catch (NullPointerException nullP) {
            return null;
        }
    }

    /**
     * Casts the raw model attribute; a different stored type raises ClassCastException.
     */
    public PIMETableWrapper getPsmETable(String attName) {
        return (PIMETableWrapper) getPsmObject(attName);
    }

    public DBDataSourceIntf getPsmDS(String attName) {
        return (DBDataSourceIntf) getPsmObject(attName);
    }

    public EntityRmt getPsmEntity(String attName) {
        return (EntityRmt) getPsmObject(attName);
    }

    public MOFMOAttribute getPsmAttribute(String attName) {
        return (MOFMOAttribute) getPsmObject(attName);
    }

    /**
     * All typed model getters route through this lookup, and a missing job context gives null.
     */
    public Object getPsmObject(String attName) {
        try {
            return SparkDriverContext.getJobParam().getPsmAttr(attName);
        } catch (NullPointerException nullP) {
            return null;
        }
    }

    /**
     * The variable name is mapped through EnvVariable.getFullEnvParamName before lookup, and the
     * value is converted to a string, or null if absent.
     */
    public String getEnvVar(String varName) {
        try {
            return ToolBasic.getString(SparkDriverContext.getJobParam().getGlobalParams().get(EnvVariable.getFullEnvParamName(varName)), null);
        } catch (NullPointerException nullP) {
            return null;
        }
    }

    /**
     * Uses the same full-name mapping as getEnvVar, but casts the value to a data source instead
     * of converting it.
     */
    public DBDataSourceIntf getEnvDs(String dsName) {
        try {
            return (DBDataSourceIntf) SparkDriverContext.getJobParam().getGlobalParams().get(EnvVariable.getFullEnvParamName(dsName));
        } catch (NullPointerException nullP) {
            return null;
        }
    }

    /**
     * Unchecked cast of the named input; an absent name gives null, and a mismatched Spark type
     * raises ClassCastException.
     */
    public JavaRDDLike getInputRDDLike(String name) {
        return (JavaRDDLike) getInput(name);
    }

    public JavaRDD getInputRDD(String name) {
        return (JavaRDD) getInput(name);
    }

    public JavaPairRDD getInputPairRDD(String name) {
        return (JavaPairRDD) getInput(name);
    }

    public JavaDStreamLike getInputDStreamLike(String name) {
        return (JavaDStreamLike) getInput(name);
    }

    public JavaDStream getInputDStream(String name) {
        return (JavaDStream) getInput(name);
    }

    public JavaPairDStream getInputPairDStream(String name) {
        return (JavaPairDStream) getInput(name);
    }

    public Dataset<?> getInputDataFrame(String name) {
        return (Dataset<?>) getInput(name);
    }

    /**
     * Terminates the whole JVM through System.exit, here with exit code 0.
     */
    public void exitSystem() {
        exitSystem(0);
    }

    public void exitSystem(int exitCode) {
        System.exit(exitCode);
    }
}
