/*
 * Runs an operating-system command in a configured working directory and stores its exit code as
 * the component's total result. The command list holds the program first and its arguments after
 * it; the list, an optional timeout in seconds and the directory are stored in XML as cmd_line,
 * cmd_timeout_second and dir elements. excute starts the process through OSProcessCtrl, then polls
 * every 500 ms while it is alive, calling rpc() each round and killing the process once the
 * timeout has passed. The running process is held in _osProc behind synchronized methods, so clear
 * and destroySelf can stop it too, and excute kills it in its finally block.
 */
package com.telrito.dfc.mgr.etl.component;

import com.telrito.common.util.OSProcessCtrl;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.etl.AbstractTransformer;
import com.telrito.dfc.mgr.etl.DataProviderIntf;
import com.telrito.dfc.mgr.etl.TRuntimeContext;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * InstanceName: T_OSProcess
 * Description: 脚本转换器,用于调用操作系统中的可执行文件或者执行指令集<br>
 * 
 */
public class T_OSProcess extends AbstractTransformer
{

    private static final long serialVersionUID = 8576462402830540579L;

    /**
     * 无需超时控制
     */
    public static final int NONE_TIMEOUT = 0;


    /**
     * 超时时间(秒)
     */
    protected int m_iTimeOutSecond = 0;

    /**
     * 执行脚本内容
     */
    protected List<String> m_sCmdLine = null;

    /**
     * 执行指令的目录
     */
    protected String m_sDirPath = "";


    /**
     * 设置指令执行超时时间(秒),小于1时不做超时控制
     * @param timeoutSecond
     */
    public void setCmdTimeOut(int timeoutSecond)
    {
        // Values below 1 turn timeout control off; 0 is NONE_TIMEOUT.
        m_iTimeOutSecond = timeoutSecond;
    }


    /**
     * 获取当前超时时间
     * @return
     */
    public int getCmdTimeOut()
    {
        return m_iTimeOutSecond;
    }


    /**
     * 获取超时的毫秒值
     * @return
     */
    public long getCmdTimeOutMillSecond()
    {
        // Converts seconds to milliseconds, for example 3 gives 3000.
        return this.getCmdTimeOut() * 1000;
    }


    /**
     * 判断是否设置了超时时间
     * @return
     */
    public boolean hasTimeOut()
    {
        // True for 1 or more; 0 and negative values mean no timeout.
        return (this.getCmdTimeOut() >= 1);
    }


    /**
     * 获取脚本执行命令
     * @return
     */
    public List<String> getCmdLine()
    {
        // Returns the stored list itself, so a caller that changes it changes this component's
        // command.
        return m_sCmdLine;
    }


    /**
     * 判断是否设置了脚本执行命令
     * @return
     */
    public boolean hasCmdLine()
    {
        // A null or empty list counts as no command; excute then returns null without starting
        // anything.
        return m_sCmdLine != null && !m_sCmdLine.isEmpty();
    }


    /**
     * 获取第一个命令
     * @return
     */
    public String getFirstCmdLine()
    {

        if (m_sCmdLine == null || m_sCmdLine.isEmpty())
        {
            return "";
        }

        return m_sCmdLine.get(0);
    }


    /**
     * 除去命令行,剩余部分的集合
     * @return
     */
    public List<String> getCmdParams()
    {

        final List<String> lstParams = new ArrayList<String>();

        if (m_sCmdLine == null || m_sCmdLine.isEmpty())
        {
            return lstParams;
        }

        // Copies each element after the first; ["delay.bat", "5000"] gives ["5000"], and a
        // one-element list gives an empty list.
        for (int i = 1; i < m_sCmdLine.size(); i++) {
            lstParams.add(m_sCmdLine.get(i));
        }

        return lstParams;
    }


    /**
     * 设置执行名令
     * @param cmdLine
     */
    public void setCmdLine(String cmdLine)
    {
        List<String> cmds = new ArrayList<String>();
        // The whole string becomes the single program element; it is not split into arguments
        // here.
        cmds.add(cmdLine);
        this.setCmdLine(cmds);
    }


    /**
     * 设置执行命令(第一个为命令,后面所有均为命令行参数)
     * @param cmds
     */
    public void setCmdLine(String... cmds)
    {
        List<String> lstCmds = new ArrayList<String>();

        // A null array yields an empty list, which hasCmdLine treats as no command.
        if (cmds != null)
        {

            for (int i = 0; i < cmds.length; i++) {
                lstCmds.add(cmds[i]);
            }

        }

        this.setCmdLine(lstCmds);
    }


    /**
     * 设置执行名令
     * @param cmdLine
     */
    public void setCmdLine(List<String> cmdLine)
    {
        // Keeps the caller's list by reference; only clone makes a separate copy.
        m_sCmdLine = cmdLine;
    }


    /**
     * 获取执行系统目录
     * @return
     */
    public String getDirPath()
    {
        return m_sDirPath;
    }


    /**
     * 设置执行系统目录
     * @param dirPath
     */
    public void setDirPath(String dirPath)
    {
        this.m_sDirPath = dirPath;
    }


    /**
     * 解析扩展
     * @param extElement
     */
    @Override
    public void parseXMLExtend(Element extElement)
    {

        // Each cmd_line element is read in document order and trimmed, which removes the line
        // breaks saveXMLExtend puts around each value; the command is always replaced, with an
        // empty list when there are none.
        List<Element> lstEleCmds = extElement.elements("cmd_line");
        List<String> lstCmds = new ArrayList<String>();
        if (lstEleCmds != null && !lstEleCmds.isEmpty())
        {

            Iterator<Element> it = lstEleCmds.iterator();
            while (it.hasNext())
            {
                Element eleCmdLine = it.next();
                lstCmds.add(eleCmdLine.getTextTrim());
            }

        }

        this.setCmdLine(lstCmds);

        Element eleTimeOut = extElement.element("cmd_timeout_second");
        if (eleTimeOut != null)
        {
            // Text that cannot be read as an integer falls back to NONE_TIMEOUT; a missing element
            // keeps the current timeout, and a missing dir keeps the current directory.
            this.setCmdTimeOut(ToolUtilities.getInteger(eleTimeOut.getTextTrim(), NONE_TIMEOUT));
        }

        Element eleDir = extElement.element("dir");
        if (eleDir != null)
        {
            this.setDirPath(eleDir.getTextTrim());
        }

    }


    /**
     * 配置扩展
     */
    @Override
    public Element saveXMLExtend()
    {

        // Step-1 保存扩展参数
        DocumentFactory doc = DocumentFactory.getInstance();
        Element eleExt = doc.createElement("extends");

        List<String> cmds = getCmdLine();
        if (cmds != null && !cmds.isEmpty())
        {
            Iterator<String> it = cmds.iterator();
            while (it.hasNext())
            {
                String sCmd = it.next();
                Element eleCmdLine = doc.createElement("cmd_line");
                // Each command goes in its own CDATA element wrapped in line breaks, which
                // parseXMLExtend trims off again.
                eleCmdLine.add(doc.createCDATA("\n" + sCmd + "\n"));
                eleExt.add(eleCmdLine);
            }

        }

        // 存储超时时间
        if (this.hasTimeOut())
        {
            // Only a timeout of 1 or more seconds is written, so a disabled timeout is simply
            // absent from the XML.
            Element eleTime = doc.createElement("cmd_timeout_second");
            eleTime.setText(this.getCmdTimeOut() + "");
            eleExt.add(eleTime);
        }

        if (!ToolUtilities.isStringEmpty(this.getDirPath()))
        {
            Element eleDir = doc.createElement("dir");
            eleDir.add(doc.createCDATA("\n" + this.getDirPath() + "\n"));
            eleExt.add(eleDir);
        }

        // 返回扩展参数
        return eleExt;
    }


    /**
     * 控制进程
     */
    protected OSProcessCtrl _osProc = null;


    protected synchronized void setProcess(OSProcessCtrl osProc)
    {
        _osProc = osProc;
    }


    /**
     * Shares the monitor with setProcess, so a kill called from clear or destroySelf on another
     * thread sees the process that excute registered.
     */
    protected synchronized void killProcess() throws TimeoutException
    {

        if (_osProc != null)
        {
            _osProc.stopAndClear();
        }

    }


    /**
     * 执行操作系统指令
     */
    @Override
    public DataProviderIntf excute(TRuntimeContext RC) throws Exception
    {
        super.excute(RC);

        Object objReturn = null;

        // 检查执行指令
        if (!this.hasCmdLine()) {
            // Returns null rather than the output provider when no command is set.
            return null;
        }

        // Elapsed time is measured from here, before the process is created, so start-up time
        // counts toward the timeout.
        long lStart = System.currentTimeMillis();
        OSProcessCtrl p = null;
        try
        {

            p = new OSProcessCtrl(getName(), getDirPath(), getCmdLine(), true);
            this.setProcess(p);
            while (p.isAlive())
            {
                rpc(); // 消息交互

                if (this.hasTimeOut())
                {
                    long lTime = System.currentTimeMillis() - lStart;
                    // Checks are at least 500 ms apart, so with a 3-second timeout the kill
                    // happens on the first poll after 3000 ms have passed, somewhat later than the
                    // limit itself.
                    if (lTime > getCmdTimeOutMillSecond())
                    {
                        p.stopAndClear(getCmdTimeOutMillSecond());
                        // A timeout is reported by throwing, so excute ends without setting a
                        // result; the finally block still runs.
                        throw new TimeoutException(SrvRes.getString("Time out to execute command line") + ", " + //
                                SrvRes.getString("Process was killed") + //
                                " : " + //
                                lTime + SrvRes.getString("ms"));
                    }
                }

                ToolUtilities.sleep(500l);
            }

            // 封装结果
            objReturn = p.getExitCodeAndWait(1l);
        }
        finally
        {

            try
            {
                // Runs after a normal exit and after a timeout or failure alike; a
                // TimeoutException while killing is only logged, so it does not replace an
                // exception that is already propagating.
                killProcess();
            }
            catch (TimeoutException exp)
            {
                exp.printStackTrace();
                syslog("Failed to kill process", exp, 1);
            }

        }

        // 结果判断
        if (objReturn != null && objReturn instanceof Serializable)
        {
            // The exit code is stored only when it is Serializable.
            this.getOutputDP().setTotalResult((Serializable) objReturn);
        }

        // 返回结果
        return this.getOutputDP();
    }


    /**
     * 复制
     */
    @Override
    public Object clone()
    {

        T_OSProcess o = (T_OSProcess) super.clone();

        if (m_sCmdLine != null)
        {
            // The command list is copied so the clone and the original can be changed
            // independently.
            o.m_sCmdLine = new ArrayList<String>();
            o.m_sCmdLine.addAll(this.m_sCmdLine);
        }

        o.m_sDirPath = this.m_sDirPath;
        o.m_iTimeOutSecond = this.m_iTimeOutSecond;

        return o;
    }


    /**
     * 清理执行内容
     */
    @Override
    public void clear()
    {
        super.clear();

        try
        {
            // Clearing the component also stops any process still running; a failed kill is only
            // logged.
            killProcess();
        }
        catch (TimeoutException exp)
        {
            exp.printStackTrace();
            syslog("Failed to kill process", exp, 1);
        }

    }


    /**
     * 清理自身所有资源
     */
    @Override
    public void destroySelf()
    {
        super.destroySelf();

        try
        {
            // Destroying the component stops a running process the same way, logging a failed
            // kill.
            killProcess();
        }
        catch (TimeoutException exp)
        {
            exp.printStackTrace();
            syslog("Failed to kill process", exp, 1);
        }

    }


    /**
     * 测试主函数
     * @param args
     */
    public static void main(String[] args)
    {

        final T_OSProcess osProc = new T_OSProcess();
        osProc.setName("aaaa");
        osProc.setCmdLine(ToolUtilities.getAbsolutPath("test.bat"));
        osProc.setCmdTimeOut(1);
        osProc.setDirPath("C:\\");
        try
        {
            osProc.excute(new TRuntimeContext());
        }
        catch (Exception exp1)
        {
            exp1.printStackTrace();
        }

        final T_OSProcess script = new T_OSProcess();
        // The second demonstration runs ten clones of a command with a 3-second timeout and prints
        // how long each run took.
        script.setCmdLine("E:/code/omc_g/bin/delay.bat", "5000");
        script.setCmdTimeOut(3);

        for (int i = 0; i < 10; i++) {

            long lStartTime = System.currentTimeMillis();
            T_OSProcess o = (T_OSProcess) script.clone();
            try
            {
                o.excute(new TRuntimeContext());
            }
            catch (Exception exp)
            {
                exp.printStackTrace();
            }
            long lEnd = System.currentTimeMillis();
            System.out.println((lEnd - lStartTime) + "ms");

        }

    }
}
