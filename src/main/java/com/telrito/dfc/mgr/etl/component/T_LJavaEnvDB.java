/*
 * A script component that, before its script runs, looks up a named environment data source among
 * the runtime context's global parameters, wraps it in a connection object and gives that
 * connection to the script under the "$DB$" parameter. The data source name is its only extra
 * setting, stored in the component XML as a DB_SOURCE element with an XML_DS_NAME attribute. After
 * the script, or when the component is destroyed, the published connection and the held one are
 * both released before the parent class closes streams.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.Exception.TRunningException;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.project.gui.common.DBDataSourceIntf;

import modeldef.com.telrito.env.EnvVariable;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * InstanceName: T_LJavaEnvDB
 * Description: 脚本组件,获取环境数据库连接信息
 */
public class T_LJavaEnvDB extends T_LJavaScript
{

    private static final long serialVersionUID = -4341340433221072986L;

    /**
     * 配置文件中保存数据源配置
     */
    public static final String XML_DS      = "DB_SOURCE";    //数据源配置

    public static final String XML_DS_NAME = "XML_DS_NAME";

    /**
     * 获取数据库连接的参数
     */
    public static final String PARAM_DB    = "$DB$";


    /**
     * 环境数据源名称
     */
    protected String _envDs = "";

    /**
     * Connection created in beforeExecuteScript from the resolved data source and kept here so
     * afterExecuteScript can release it.
     */
    protected IConnectDS _rtConn = null;

    /**
     * 复制变量
     */
    @Override
    public Object clone()
    {
        T_LJavaEnvDB o = (T_LJavaEnvDB) super.clone();
        o._envDs = _envDs;
        return o;
    }


    public void setEnvDS(String sEnvDs)
    {
        _envDs = sEnvDs;
    }


    public String getEnvDS()
    {
        return _envDs;
    }


    public DBDataSourceIntf getDatasource(TRuntimeContext rc)
    {

        // 获取环境上下文
        Object objParam = rc.getGlobalParam(EnvVariable.getFullEnvParamName(getEnvDS()));
        // A global value that exists but is not a DBDataSourceIntf is handled like a missing one,
        // so the caller gets null either way.
        if (objParam != null && objParam instanceof DBDataSourceIntf)
        {
            return (DBDataSourceIntf) objParam;
        }

        return null;
    }


    @Override
    public void parseXMLExtend(Element extElement)
    {
        super.parseXMLExtend(extElement);

        try
        {
            // When the DB_SOURCE element is absent, element() returns null and the dereference
            // throws; the catch turns that, like any other failure, into an empty name.
            _envDs = ToolUtilities.getString(extElement.element(XML_DS).attributeValue(XML_DS_NAME), "");
        }
        catch (Throwable err)
        {
            _envDs = "";
        }
    }


    @Override
    public Element saveXMLExtend()
    {
        // The DB_SOURCE element is written only for a non-empty name, and parseXMLExtend reads its
        // absence back as an empty name, so an empty setting survives a save and load.
        Element eleSuper = super.saveXMLExtend();
        // 存储外接数据源
        if (!ToolUtilities.isStringEmpty(getEnvDS()))
        {

            Element eleDS = DocumentFactory.getInstance().createElement(XML_DS);
            eleDS.addAttribute(XML_DS_NAME, getEnvDS());
            eleSuper.add(eleDS);
        }
        return eleSuper;
    }


    @Override
    public synchronized void beforeExecuteScript(TRuntimeContext RC) throws Exception
    {

        DBDataSourceIntf ds = getDatasource(RC);

        // The two messages separate "no name configured" from "a name was configured but no
        // matching data source is in the global parameters".
        if (ds == null)
        {
            if (ToolUtilities.isStringEmpty(getEnvDS()))
            {
                throw new TRunningException(this.getName(), SrvRes.getString("Data source is empty"));
            }
            else
            {
                throw new TRunningException(this.getName(), "\"" + getEnvDS() + "\" " + SrvRes.getString("is not a valid data source"));
            }
        }

        _rtConn = new IConnectDS(ds);

        RC.putParam(PARAM_DB, _rtConn);

    }


    /**
     * 清理所有资源
     */
    @Override
    public void destroySelf()
    {
        super.destroySelf();

        try
        {
            // Running the after-script cleanup here releases the connection even if execution
            // never reached its own finally block; a checked failure is rethrown unchecked.
            this.afterExecuteScript(this.getRC());
        }
        catch (Exception exp)
        {
            ToolUtilities.throwRuntimeException(exp);
        }
    }


    @Override
    public void afterExecuteScript(TRuntimeContext RC) throws Exception
    {

        // Each release has its own try, so a failure in one is only logged and skips neither the
        // other release nor the parent's stream closing.
        try
        {

            if (RC != null)
            {
                IConnectDB conn = (IConnectDB) RC.getParam(PARAM_DB);
                if (conn != null)
                {
                    conn.releaseAndDestroy();
                }
            }

        }
        catch (Throwable err)
        {
            ToolUtilities.error(this.getClass().getSimpleName(), err);
        }

        try
        {
            if (_rtConn != null)
            {
                _rtConn.releaseAndDestroy();
            }
        }
        catch (Throwable err)
        {
            ToolUtilities.error(this.getClass().getSimpleName(), err);
        }

        super.afterExecuteScript(RC);
    }

}
