/*
 * A script component that opens a database connection from its own stored settings (driver class,
 * URL, user name and password) before the script runs and gives it to the script under "$DB$". The
 * settings are kept as a DB_SOURCE child element that DBDatasource reads and writes itself. After
 * the script, both the published and the held connection are released, then the parent closes
 * streams.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.Exception.TRunningException;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.model.exception.McValidationException;

import modeldef.com.telrito.dfc.physical.DBDatasource;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * InstanceName: T_LJavaSQL
 * Description: 脚本组件,用于连接数据库执行SQL等操作<br>
 * 
 */
public class T_LJavaSQL extends T_LJavaScript
{


    private static final long serialVersionUID = -3581932896817957768L;

    /**
     * 配置文件中保存数据源配置
     */
    public static final String XML_DS = "DB_SOURCE";

    /**
     * 获取数据库连接的参数
     */
    public static final String PARAM_DB = "$DB$";


    /**
     * 数据库连接信息
     */
    protected DBDatasource _ds = null;

    protected IConnectDB _rtConn = null;


    /**
     * 复制变量
     */
    @Override
    public Object clone()
    {
        T_LJavaSQL o = (T_LJavaSQL) super.clone();
        // This goes through getDatasource, so cloning a component with no data source gives the
        // copy a new empty DBDatasource rather than null, and the copy then passes the null check
        // in beforeExecuteScript.
        o._ds = (DBDatasource) this.getDatasource().clone();
        return o;
    }


    /**
     * 设置外接数据源
     * @param ds
     */
    public void setDatasource(DBDatasource ds)
    {
        this._ds = ds;
    }


    /**
     * 返回外接数据源,未设置时返回新建的数据源
     * @return
     */
    public DBDatasource getDatasource()
    {
        try
        {
            // Never returns null; the checked McValidationException from the DBDatasource
            // constructor is wrapped unchecked.
            return _ds == null ? new DBDatasource() : _ds;
        }
        catch (McValidationException exp)
        {
            throw new RuntimeException(exp);
        }
    }


    @Override
    public void parseXMLExtend(Element extElement)
    {
        super.parseXMLExtend(extElement);

        try
        {

            Element eleDs = extElement.element(XML_DS);

            // Without a DB_SOURCE element the current _ds is kept; parse errors are rethrown
            // rather than swallowed.
            if (eleDs != null)
            {
                DBDatasource ds = new DBDatasource();
                ds.parsXML(eleDs);
                _ds = ds;
            }

        }
        catch (Throwable err)
        {
            throw new RuntimeException(err);
        }
    }


    @Override
    public Element saveXMLExtend()
    {
        Element eleSuper = super.saveXMLExtend();
        // 存储外接数据源
        if (_ds != null)
        {

            Element eleDS = DocumentFactory.getInstance().createElement(XML_DS);

            _ds.saveXML(eleDS);

            eleSuper.add(eleDS);
        }
        return eleSuper;
    }


    @Override
    public synchronized void beforeExecuteScript(TRuntimeContext RC) throws Exception
    {

        // Only a null data source is rejected here; whatever settings it holds are passed to the
        // IConnectDB constructor as they are.
        if (_ds == null)
        {
            throw new TRunningException(this.getName(), "Data source is empty");
        }

        _rtConn = new IConnectDB(_ds.getDriverClass(), _ds.getUrl(), _ds.getUserName(), _ds.getPassword());

        // Scripts reach the connection through "$DB$"; afterExecuteScript reads the same key to
        // release it.
        RC.putParam(PARAM_DB, _rtConn);

    }


    @Override
    public void afterExecuteScript(TRuntimeContext RC) throws Exception
    {

        // Each release is isolated in its own try, so one failure is logged without skipping the
        // other release or the parent's stream closing.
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
