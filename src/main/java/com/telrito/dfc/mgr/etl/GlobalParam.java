/*
 * Holds nine string constants, each wrapped in dollar signs, used as keys for shared ETL runtime
 * objects; the Javadoc on each constant names the kind of object expected under that key.
 */
package com.telrito.dfc.mgr.etl;

/**
 * Has no fields or methods beyond these public static final strings, so callers read them as
 * GlobalParam.PARAM_x.
 */
public class GlobalParam {


    /**
     * 当前ETL任务对象，TaskHead
     */
    public static final String PARAM_THIS = "$This$";
    /**
     * 远程调用对象，LvLMiddleWare
     */
    public static final String PARAM_RPC = "$RPC$";
    /**
     * 在Web环境下，，LvDataSource
     */
    public static final String PARAM_MAIN_DS = "$PARAM_MAIN_DS$";
    /**
     * 当前ETL，String，IDEV->JDEV->JWzz Input
     */
    public static final String PARAM_DEBUG_INPUT = "$PARAM_DEBUG_INPUT$";
    /**
     * 本地数据库连接（用于查询Table表名称），Connection
     */
    public static final String PARAM_LOCAL_JDBC_DS = "$PARAM_LOCAL_JDBC_DS$";
    /**
     * .ETLArtifact， ETLArtifact
     */
    public static final String PARAM_EXE_CONTAINER = "$PARAM_EXE_CONTAINER$";
    /**
     * ETLRuntime，运行时上下文
     */
    public static final String PARAM_ETL_RUNTIME_RC = "$PARAM_ETL_RUNTIME_RC$";

    /**
     * 系统全局参数空间
     */
    public static final String PARAM_RC = "$RC$";

    /**
     * ETL任务编译扩展空间
     */
    public static final String PARAM_CURRENT_JOB = "$PARAM_CURRENT_JOB$";

}
