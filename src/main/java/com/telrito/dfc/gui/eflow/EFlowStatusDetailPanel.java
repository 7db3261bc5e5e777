/*
 * Shows the status details of a flow node in a Swing panel: a header with an icon and HTML status
 * text, tabs for an error stack, a trace log and a start condition trace, and buttons to save,
 * print, query thread stacks or close. showStatusDetail(node, refOptime) computes the node's
 * combined status and fetches error and trace text through dfcutil.getDfcIntf(). It then passes
 * plain strings to the four-string showStatusDetail, which builds the tabs. For combined status 4
 * it also queues a RefreshRunningRunn on the static _refreshPool, and each run reloads the trace
 * and current line and then queues its successor. The static showStatusDetailDialog overloads
 * build a fresh panel and put it either in the shared dialog from getDlg or in a new dialog owned
 * by a caller's parent.
 */
package com.telrito.dfc.gui.eflow;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.CmnEvent.CmnRunnable;
import com.telrito.client.util.CmnEvent.CmnThreadPool;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ServerRPC.ThreadStackInfo;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.text.JTextComponent;

public class EFlowStatusDetailPanel extends JPanel implements ActionListener
{
    JTabbedPane		jTab;
    /**
     * These three text areas are created once per panel and reused by every call to the
     * four-string showStatusDetail, which wraps each one in a new JScrollPane when it adds its
     * tab.
     */
    JTextArea		 jTxtErr		= new JTextArea();
    JTextArea		 jTxtTrace		= new JTextArea();
    JTextArea		 jTxtSCTrace	= new JTextArea();
    JLabel			jLab;
    JLabel			jIcon;
    JButton		jBtn_QueryThreadStack;
    JButton		jBtn_SaveError;
    JButton		jBtn_PrintError;
    JButton		jBtn_SaveTrace;
    JButton		jBtn_PrintTrace;
    JButton		jBtn_Close;
    /**
     * Starts selected. While it is cleared, each refresh task skips the reload, but its finally
     * block still queues the next task.
     */
    JCheckBox		jChk_AutoRefreshTrace = new JCheckBox(dfcutil.getString("Auto refresh trace"), true);
    JLabel			jLab_CurrentLine		 = new JLabel();
    
    /**
     * Visibility monitor for this panel, polled by RefreshRunningRunn to decide whether to keep
     * refreshing.
     */
    GuiUtil.VisibleFlag		VFlag = GuiUtil.setVisibleMonitor(this);
    

    //------------------------------------------------------
    public EFlowStatusDetailPanel()
    {
        jbInit();
    }

    //------------------------------------------------------
    public void jbInit()
    {
        // removeAll lets jbInit be run again on an existing panel; the components created here are
        // rebuilt, while the fields initialized at declaration are kept.
        this.removeAll();
        jLab					= new JLabel();
        jIcon					= new JLabel();
        jTab					= new JTabbedPane();
        jBtn_QueryThreadStack	= new JButton("  " + dfcutil.getString("Query Thread Stack"), GuiResource.getIcon("search.png"));
        jBtn_SaveError			= new JButton("  " + dfcutil.getString("Save Error Stack"), GuiResource.getIcon("save_error_16.png"));
        jBtn_PrintError			= GuiUtil.createToolButton("dfc/printError.png", dfcutil.getString("Print Error to Console"), this);
        jBtn_SaveTrace			= new JButton("  " + dfcutil.getString("Save Trace Log"), GuiResource.getIcon("save_info_16.png"));
        jBtn_PrintTrace			= GuiUtil.createToolButton("dfc/printTrace.png", dfcutil.getString("Print Trace to Console"), this);
        jBtn_Close				= new JButton("  " + dfcutil.getString("Close"), GuiResource.getIcon("close_16.png"));
 
        // Only these four buttons are registered here; the two print buttons receive this through
        // GuiUtil.createToolButton, and actionPerformed dispatches all six.
        jBtn_QueryThreadStack.addActionListener(this);
        jBtn_SaveError.addActionListener(this);
        jBtn_SaveTrace.addActionListener(this);
        jBtn_Close.addActionListener(this);

        //--------------
        Box            mainBox;
        mainBox = MBox.createVerticalBox();
        mainBox.add(MBox.VStrut(10));
        mainBox.add(MBox.createHBar(100, new Component[]{MBox.HStrut(15), jIcon, MBox.HStrut(15), jLab, MBox.HStrut(15)}));
        mainBox.add(MBox.VStrut(10));
        mainBox.add(jTab);
        mainBox.add(MBox.VStrut(10));
        mainBox.add(MBox.createHBar(22, new Component[]{MBox.HStrut(3), jLab_CurrentLine, MBox.HGlue()}));
        mainBox.add(MBox.createHBar(22, new Component[]{MBox.HStrut(3), jChk_AutoRefreshTrace, MBox.HGlue(), jBtn_QueryThreadStack, MBox.HStrut(5), jBtn_SaveError, jBtn_PrintError, MBox.HStrut(15), jBtn_SaveTrace, jBtn_PrintTrace, MBox.HStrut(15), jBtn_Close, MBox.HStrut(10)}));
        mainBox.add(MBox.VStrut(10));
       
        jTab.setMaximumSize(new Dimension(2080, 400));
        int							inset;
        inset = 3;
        this.setBorder(BorderFactory.createEmptyBorder(inset, inset, inset, inset));
        // A 1x1 grid makes the single vertical box fill the whole panel inside the 3-pixel empty
        // border.
        this.setLayout(new GridLayout(1, 1));
        this.add(mainBox);
        // These three start hidden; showStatusDetail(node, refOptime), setCurrentRunLine and the
        // refresh task reveal them only when their data applies.
        jBtn_QueryThreadStack.setVisible(false);
        jLab_CurrentLine.setVisible(false);
        jChk_AutoRefreshTrace.setVisible(false);
    }

    /**
     * Set by showStatusDetail(node, refOptime) and read by OnQueryThreadStack; it stays null when
     * the panel was filled from plain strings, so the thread stack query then does nothing.
     */
    DCoreCacheNode		_currNode			   = null;

    /**重新初始化界面, 读取错误内容 这一步放在客户端去做
    */
    //--------------------------------------------------------------
    public void showStatusDetail(DCoreCacheNode node, long refOptime)
    {
        // Assigned before the null check, so a null node leaves _currNode null and the
        // RuntimeException reaches the caller.
        _currNode = node;
        jBtn_QueryThreadStack.setVisible(false);
        if(node ==null)
            throw new RuntimeException(dfcutil.getString("Node is invalid or deleted"));
        // The combined status decides which logs are fetched. For example, status 6 with an empty
        // last error message fetches nothing, so only the status text shows and the tab pane is
        // hidden.
        int							iCmbStatus=DCorePeriodic.calculateCombinStatus(node, refOptime);
        String							sStatusMsg=node.getStatusMsg(refOptime);
        String					 sError=null;
        String					 sTrace=null;
        String					 scTrace=null;
        // For status 4 the trace is fetched directly, the current line label is updated, the
        // checkbox is shown and the first refresh task is queued. Any failure hides the checkbox
        // and leaves sTrace as it was.
        if(iCmbStatus == 4)
        {
            jBtn_QueryThreadStack.setVisible(true);
            try
            {
                //-----取运行日志
                sTrace = dfcutil.getDfcIntf().getEFlowNodeTrace(node.getRDN());
                updateCurrentLine(node.getRDN());
                this.jChk_AutoRefreshTrace.setVisible(true);
                _refreshPool.run(new RefreshRunningRunn(node, refOptime));
            }catch(Throwable exp)
            {
                this.jChk_AutoRefreshTrace.setVisible(false);
                exp.printStackTrace();
            }
        }
        // A separate try, so a failed error or trace fetch leaves those strings null and the panel
        // still shows the status text.
        try
        {
            if(ToolUtilities.isStringEmpty(node.getLastErrorMsg()) == false && (
                    iCmbStatus == 6 || iCmbStatus == 8 || iCmbStatus == 7 || iCmbStatus == 10))
            {
                //-----取错误日志----------------
                sError = node.getLastErrorDetail();
                //-----取运行日志
                sTrace = getTrace(node.getRDN());
            } else if(iCmbStatus == 5)
            {
                //-----取运行日志
                sTrace = getTrace(node.getRDN());
            } 
        } catch(Throwable err)
        {
            err.printStackTrace();
        }

        // The status message is turned into HTML for the JLabel. scTrace is always null on this
        // path, so the start condition tab appears only through the string overloads.
        showStatusDetail(ToolUtilities.textToHtml(sStatusMsg), sError, sTrace, scTrace);
    }
    
    public String getTrace(String nodeRdn) throws Exception
    {
        // Exceptions from the remote call propagate to the caller.
        return dfcutil.getDfcIntf().getEFlowNodeTrace(nodeRdn);
    }
    
    public void updateCurrentLine(String sNodeRdn)
    {
        String sCurrLine = null;
        try
        {
            // Any failure is swallowed and leaves sCurrLine null, which hides the label below.
            sCurrLine = dfcutil.getDfcIntf().getRunningCurrentLine(sNodeRdn);
        }catch(Throwable e)
        {
        }
        setCurrentRunLine(sCurrLine);        
    }
    
    public void setCurrentRunLine(String currLine)
    {
        jLab_CurrentLine.setText(dfcutil.getString("Current Line")+" : "+currLine);
        // The text is always set, but the label is shown only when ToolUtilities.isStringEmpty
        // reports the line as non-empty.
        jLab_CurrentLine.setVisible(!ToolUtilities.isStringEmpty(currLine));
    }

    //-------------------------------------
    public static CmnThreadPool				_refreshPool		   = new CmnThreadPool("Refresh Running Node Trace", 0, 1);
    static {
        // Idle threads are kept for 5000 ms.
        _refreshPool.setKeepIdleTime(5000);  // 5秒
    }

    //-----------------------------------------------------
    class RefreshRunningRunn extends CmnRunnable
    {
        DCoreCacheNode	_node;
        long _refOptime;
        
        public RefreshRunningRunn(DCoreCacheNode node, long refOptime)
        {
            _node =node;
            _refOptime =refOptime;
        }
        //----------------------------------------
        public void run()
        {
            // Never changed, so every exit through the try block, including its early returns and
            // the catch, queues the next task in finally.
            boolean                    isContinueLoopRefresh = true;
            String							sTrace;
            //-----先休眠1秒
            ToolUtilities.sleep(1000);
            //--------检查可显示状态
            {
                // Waits while the panel is hidden. With iRetry = 3 the checks see 3, 2 and 1 and
                // sleep 500 ms each, then 0 ends the task after about 1.5 s. This return sits
                // outside the try, so it is the only path in run that queues no successor.
                int				iRetry;
                iRetry = 3;
                while(VFlag.isVisible() == false)
                {
                    if(iRetry-- <= 0)
                    {
                        System.out.println("DCoreStatusDetailPanel is not visible, quit trace auto refresh task.");
                        return;
                    }
                    ToolUtilities.sleep(500);
                }
            }

            try
            {
                if(jChk_AutoRefreshTrace.isSelected() == false)
                {
                    return;
                }                
                updateCurrentLine(_node.getRDN());
                //-----取运行日志
                sTrace = getTrace(_node.getRDN());
                // The text is replaced only when it changed, so the caret is not moved back to the
                // last line every cycle while nothing new arrives.
                if(ToolUtilities.isStringEqual(jTxtTrace.getText(), sTrace) == false)
                {
                    jTxtTrace.setText(sTrace);
                    setLastLineStart(jTxtTrace);
                }
                // Shown again here, so a checkbox hidden by an earlier failure comes back once a
                // fetch succeeds.
                jChk_AutoRefreshTrace.setVisible(true);
            } catch(Exception exp)
            {
                // On failure the checkbox is hidden, but the finally block still schedules another
                // attempt.
                jChk_AutoRefreshTrace.setVisible(false);
                if(ToolUtilities.isDebug())
                    exp.printStackTrace();
                return;
            } finally
            {
                if(isContinueLoopRefresh)
                {
                    _refreshPool.run(new RefreshRunningRunn(_node, _refOptime));
                }
            }
        }
    }

    /**将 Text Area的焦点定位到最末行
    */
    
    //---------------------------------------------
    public void setLastLineStart(JTextComponent txtCmp)
    {
        //---设置最后一行开始
        String				sTxt;
        // Puts the caret at the start of the last line. For "a\nb", lastIndexOf gives 1 and the
        // caret goes to 2, just before "b". Text ending in a newline puts it at the very end, and
        // text with no newline leaves the caret where it was.
        sTxt = txtCmp.getText();
        int							iLastEnter;
        iLastEnter = sTxt.lastIndexOf("\n");
        if(iLastEnter >= 0)
            txtCmp.setCaretPosition(iLastEnter + 1);
    }
    
    
    //-------------------------------------------------------
    protected void showStatusDetail(String sText, String sError, String sTrace, String scTrace)
    {
        // Buttons and the icon are reset on every call, so only the parts with content become
        // visible again below.
        jBtn_SaveError.setVisible(false);
        jBtn_PrintError.setVisible(false);
        jBtn_SaveTrace.setVisible(false);
        jBtn_PrintTrace.setVisible(false);
        jIcon.setIcon(GuiResource.getIcon("info_48.png"));
        jLab.setText(sText);
        boolean					hasDetailInfo;
        hasDetailInfo=ToolUtilities.isStringEmpty(sError) == false || ToolUtilities.isStringEmpty(sTrace) == false || ToolUtilities.isStringEmpty(scTrace) == false;
        //--------------
        if(hasDetailInfo == false)
        {
            // With no error, trace or start condition text, only the header is shown and the
            // preferred size is left to the layout.
            jTab.setVisible(false);
            return;
        }
        // Clearing first keeps repeated calls from stacking duplicate tabs.
        jTab.removeAll();
        jTab.setVisible(true);
        if(ToolUtilities.isStringEmpty(sError) == false)
        {
            jBtn_SaveError.setVisible(true);
            jBtn_PrintError.setVisible(true);
            // An error replaces the info icon set above.
            jIcon.setIcon(GuiResource.getIcon("error_48.png"));
            jTxtErr.setEditable(false);
            jTxtErr.setText(sError);
            setLastLineStart(jTxtErr);
            // Tabs are added in the order error, trace, start condition, each only when its text
            // is non-empty.
            jTab.addTab(dfcutil.getString("Error Stack"), GuiResource.getIcon("dfc/Error_flash_16.png"), new JScrollPane(jTxtErr));
        }
        if(ToolUtilities.isStringEmpty(sTrace) == false)
        {
            jBtn_SaveTrace.setVisible(true);
            jBtn_PrintTrace.setVisible(true);
            jTxtTrace.setEditable(false);
            jTxtTrace.setText(sTrace);
            setLastLineStart(jTxtTrace);
            jTab.addTab(dfcutil.getString("Trace Log"), GuiResource.getIcon("dfc/info_16.png"), new JScrollPane(jTxtTrace));
        }
        if(ToolUtilities.isStringEmpty(scTrace) == false)
        {
            jTxtSCTrace.setEditable(false);
            jTxtSCTrace.setText(scTrace);
            setLastLineStart(jTxtSCTrace);
            jTab.addTab(dfcutil.getString("Start Condition Trace"), GuiResource.getIcon("dfc/info_16.png"), new JScrollPane(jTxtSCTrace));
        }
        //--------------
        if(hasDetailInfo)
            this.setPreferredSize(new Dimension(700, 450));
        else   this.setPreferredSize(new Dimension(550, 120));
    }
    

    /**
     * Shared dialog created when the class loads, owned by the current topo window.
     */
    static GuiUtil.JSimpleDialog _dialog = new GuiUtil.JSimpleDialog(CNClientUtil.getTopoWindow(), dfcutil.getInstance());
    static GuiUtil.JSimpleDialog getDlg()
    {
        // Rebuilt when it is null or when GuiUtil.getWindowForComponent no longer reports the
        // current topo window for it, so a replaced topo window gets a new dialog.
        if(_dialog == null || GuiUtil.getWindowForComponent(_dialog)!=CNClientUtil.getTopoWindow())
            _dialog = new GuiUtil.JSimpleDialog(CNClientUtil.getTopoWindow(), dfcutil.getInstance());
        return _dialog;
    }

    //--------------------------------------------------------------
    public static void showStatusDetailDialog(String sText, String sError, String sTrace, String scTrace)
    {
        // 使用全局单例对象
        GuiUtil.JSimpleDialog    _dlg     = getDlg();
        // Hidden before its content pane is swapped and it is packed again.
        _dlg.setVisible(false);
        EFlowStatusDetailPanel panel = new EFlowStatusDetailPanel();
        panel.showStatusDetail(sText, sError, sTrace, scTrace);
        _dlg.getButtonBox().setVisible(false);
        _dlg.setContentPane(panel);
        _dlg.pack();
        // Centered only while it sits at or above and left of the origin, so a dialog the user has
        // moved keeps its place on later shows.
        if(_dlg.getX()<=0 && _dlg.getY()<=0 )
        	GuiUtil.centerWindow(_dlg);
        _dlg.showModel(false);

        //添加窗口事件
        GuiUtil.addKeyAdapterToComponent(new KeyAdapter()
        {
            //----------------------------------------------
            @Override
            public void keyTyped(KeyEvent e)
            {
            	// '\033' is the Escape character; typing it hides the dialog later on the event
            	// thread.
            	if('\033'==e.getKeyChar() )
            		GuiUtil.invokeLater(_dlg, "setVisible", new Object[]{false} ); 
            }
        }, _dlg, true);
    }

    
    

    //--------------------------------------------------------------
    public static void showStatusDetailDialog(Component parent, String sText, String sError, String sTrace, String scTrace)
    {
        EFlowStatusDetailPanel panel = new EFlowStatusDetailPanel();
        panel.showStatusDetail(sText, sError, sTrace, scTrace);
        // A new dialog owned by the given parent is created on each call, unlike the shared dialog
        // from getDlg.
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), true);
        dlg.getButtonBox().setVisible(false);
        dlg.pack();
        GuiUtil.centerWindow(getDlg());
        dlg.showModel(false);
    }
    
    
     /**重新初始化界面, 读取错误内容 这一步放在客户端去做
    */
    //--------------------------------------------------------------
    public static void showStatusDetailDialog( DCoreCacheNode node, long refOptime)
    {
         GuiUtil.JSimpleDialog    _dlg     = getDlg();
        // The dialog is hidden before showStatusDetail runs, so a null node throws after the
        // shared dialog has already been hidden.
        _dlg.setVisible(false);
        EFlowStatusDetailPanel panel=new EFlowStatusDetailPanel();
        panel.showStatusDetail(node, refOptime);
        _dlg.getButtonBox().setVisible(false);
        _dlg.setContentPane(panel);
        _dlg.pack();
        if(_dlg.getX()<=0 && _dlg.getY()<=0 )
        	GuiUtil.centerWindow(_dlg);
        _dlg.showModel(false);

        //添加窗口事件
        GuiUtil.addKeyAdapterToComponent(new KeyAdapter()
        {
            //----------------------------------------------
            @Override
            public void keyTyped(KeyEvent e)
            {
            	if('\033'==e.getKeyChar() )
            		GuiUtil.invokeLater(_dlg, "setVisible", new Object[]{false} ); 
            }
        }, _dlg, true);
    }

    
    //--------------------------------------------------------------
    public static   void showStatusDetailDialog( Component parent, DCoreCacheNode node, long refOptime)
    {
    	GuiUtil.JSimpleDialog    _dlg     = getDlg();
        EFlowStatusDetailPanel panel=new EFlowStatusDetailPanel();
        panel.showStatusDetail(node, refOptime);
        // A new dialog is created per call, owned by parent.
        GuiUtil.JSimpleDialog        dlg =GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), true);
        dlg.getButtonBox().setVisible(false);
        dlg.pack();
        GuiUtil.centerWindow(_dlg);
        dlg.showModel(false);
    }

    //----------------------------------
    public void saveFile(String fileName, String sText)
    {
        JFileChooser				fileChs;
        fileChs = new JFileChooser(GuiUtil.getLastFolder());
        fileChs.setSelectedFile(new File(fileName));
        // JFileChooser returns 0 (APPROVE_OPTION) only on approval; cancel or error leaves without
        // writing.
        if(0 != fileChs.showSaveDialog(this))
            return;
        File						dstFile;
        dstFile = fileChs.getSelectedFile();
        // Remembers the chosen folder so the next chooser opens there.
        GuiUtil.setLastFolder(dstFile.getAbsoluteFile());
        try
        {
            ToolUtilities.createFile(dstFile.getAbsolutePath(), sText);
        } catch(Exception exp)
        {
            // Write failures are reported in a dialog instead of propagating.
            DetailErrorMsg.showError(this, exp);
        }
    }
    
    //----------------------------------
    public void OnBtnSaveError()
    {
        saveFile("Error.log", jTxtErr.getText());
    }
    
    public void OnPrintError()
    {
        dfcutil.printlnConsoleError(jTxtErr.getText());
    }    
    
    public void OnPrintTrace()
    {
        dfcutil.printlnConsoleTrace(jTxtTrace.getText());
    }
    
    /**触发节点的堆栈语句
    */
    //-----------------------------------------------------------------------------------
    public void OnQueryThreadStack() throws Exception
    {
        // Null when the panel was filled from strings rather than from a node.
        if(_currNode == null)
            return;
        Map<Long, ThreadStackInfo>		mapStacks;
        mapStacks = dfcutil.getDfcIntf().getEFlowNodeThreadStacks(_currNode.getRDN());
        // An empty result gets a message and no stack dialog.
        if(ToolUtilities.isObjectEmpty(mapStacks))
        {
            JOptionPane.showMessageDialog(this, dfcutil.getString("There is no running thread"));
            return;
        }
        JTextArea					jTxt;
        jTxt = new JTextArea();
        jTxt.setEditable(false);
        // All thread stacks are joined into one read-only text area.
        jTxt.setText(ToolUtilities.logString(mapStacks.values(), true));
        GuiUtil.JSimpleDialog dlg;
        dlg = GuiUtil.createSimpleDialog(new JScrollPane(jTxt), this, dfcutil.getInstance(), true);
        dlg.setPreferredSize(new Dimension(700, 550));
        dlg.pack();
        GuiUtil.centerWindow(dlg);
        dlg.showModel(true);
    }

    //----------------------------------
    public void OnBtnSaveTrace()
    {
        saveFile("Trace.log", jTxtTrace.getText());
    }

    //----------------------------------
    public void OnBtnClose()
    {
        // Hides the containing window rather than disposing it, so the shared dialog can be reused
        // by later calls.
        GuiUtil.getWindowForComponent(this).setVisible(false);
    }

    //--------------------------------------------------------------------------
    //		ActionListener implement
    //--------------------------------------------------------------------------
    @Override
    public void actionPerformed(ActionEvent e)
    {
        try
        {
            // Buttons are matched by identity, because jbInit recreates them with each call.
            if(e.getSource() == jBtn_SaveError)
                OnBtnSaveError();
            else if(e.getSource() == jBtn_SaveTrace)
                OnBtnSaveTrace();
            else if(e.getSource() == jBtn_Close)
                OnBtnClose();      
            else if(e.getSource() == jBtn_PrintError)
                OnPrintError();   
            else if(e.getSource() == jBtn_PrintTrace)
                OnPrintTrace();      
            else if(e.getSource() == jBtn_QueryThreadStack){
                OnQueryThreadStack();
            }
        } catch(Exception exp)
        {
            // Exceptions from any handler, such as the remote thread stack query, are shown here
            // rather than reaching Swing.
            DetailErrorMsg.showError(this, exp);
        }
    }
}
