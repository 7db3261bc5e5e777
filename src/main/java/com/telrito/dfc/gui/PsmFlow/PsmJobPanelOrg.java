/*
 * Builds a two-tab editor for one named job of a PSM model: the first tab holds a JobEditor above
 * a palette bar, and the second holds a PsmStartCondPanel for the job's optional start condition.
 * Both tabs load from and write back through the shared NewPsmEditorPanel, whose getDataMoFromGui
 * supplies the model used for the job flow, the start-condition XML and the runtime context. The
 * JobEditor gets its extended runtime context through an RCDynamicGetter bound to prepareRC, which
 * delegates to prepareRCFromGui. A remote launch sends the job and that context to the selected
 * agent, then hands polling to ToolUtilities.asynCallFunction, which drains server events to a
 * console named by getConsoleKey.
 */
package com.telrito.dfc.gui.PsmFlow;

import com.telrito.client.util.CmnEvent.CmnEvent;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolBasic;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.gui.job.Palette_T;
import com.telrito.dfc.gui.job.RCDynamicGetter;
import com.telrito.dfc.gui.job.etlEditor.JAgentSelector;
import com.telrito.dfc.gui.model.UC_Default;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfigPlugin;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.EtlUtil;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.dfc.mgr.javaDev.SysPluginMgr;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.mxgraph.swing.examples.editor.EditorPalette;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import modeldef.com.telrito.dfc.mda.PIMBase;

import org.mvel2.OpTime;
import org.mvel2.TraceListener;
import org.mvel2.rmtLaunch.RmtLaunchPollerIntf;

public abstract class PsmJobPanelOrg extends JPanel implements GuiRestorer, ActionListener {
    protected String _jobName = null;
    protected NewPsmEditorPanel _psmEditor = null;

    protected Attribute _startConditionAttr = null;

    protected JTabbedPane jTabPanel = new JTabbedPane();

    protected JobEditor _jobEditor = null;
    protected PsmStartCondPanel jStartCondPanel;

    protected PsmJobPanelOrg() {
    }

    /**
     * Field initializers such as jOpTime and the two buttons run before this body. The three init
     * calls must come before the layout code, because it adds _jobEditor, _palette_t and
     * jStartCondPanel, which would still be null otherwise.
     */
    public PsmJobPanelOrg(String sJobName, NewPsmEditorPanel psmEditor) {
        _jobName = sJobName;
        _psmEditor = psmEditor;
        initPalatte();
        initJobPanel();
        initStartCondPanel();

        Box vBoxJobPanel = MBox.createVerticalBox();
        vBoxJobPanel.add(_jobEditor);
        JPanel jP = new JPanel();
        GuiUtil.setGridLayout(jP, _palette_t);
        // The palette panel comes first in the bar, followed by thirteen horizontal glue
        // components.
        vBoxJobPanel.add(MBox.createHBar(64, new Component[]{jP
                , MBox.HGlue()
                , MBox.HGlue()
                , MBox.HGlue()
                , MBox.HGlue()
                , MBox.HGlue()
                , MBox.HGlue()
                , MBox.HGlue()
                , MBox.HGlue()
                , MBox.HGlue()
                , MBox.HGlue()
                , MBox.HGlue()
                , MBox.HGlue()
                , MBox.HGlue()}));
        vBoxJobPanel.setBackground(EditorPalette.DEFAULT_BACKGROUND);
        vBoxJobPanel.setOpaque(true);
        jTabPanel.addTab(dfcutil.getString("Job Define"), vBoxJobPanel);
        jTabPanel.addTab(dfcutil.getString("Start Condition"), jStartCondPanel);
        this.setLayout(new GridLayout(1, 1));
        this.add(jTabPanel);
    }

    protected void initPalatte() {
        // The callback reads _psmEditor through the outer instance; the constructor assigns that
        // field before calling initPalatte.
        _palette_t = new Palette_T() {
            @Override
            public void initPalette() {
                RTConfigPlugin plugin = SysPluginMgr.newInstance(RTConfigPlugin.class);
                plugin.initPsmJobPalette(palettePanel, PsmJobPanelOrg.this._psmEditor.getOrignalMo());
            }
        };
        _palette_t.setMinimumSize(new Dimension(120, 64));
    }

    public JOpTimePanel jOpTime = new JOpTimePanel(true);
    JAgentSelector jAgtSelector = new JAgentSelector();
    JButton jBtn_RemoteLaunch = GuiUtil.createToolButton("com/ide/remote_launch.png", SrvRes
            .getString("Remote Debug")
            , this);
    JButton jBtn_Terminate = GuiUtil.createToolButton("com/ide/terminat.png", SrvRes.getString("Terminate")
            , this);


    protected Palette_T _palette_t;

    protected void initJobPanel() {
        // The editor is created through the GUI plugin manager with this panel as its argument.
        _jobEditor = GuiPluginMgr.newInstance(PsmJobEditor.class, this);


        // Each getMO call reads the model fresh from the GUI. On failure it shows the error
        // against this panel and rethrows unchecked, so callers never proceed with a null model.
        UC_Default moCtrl = new UC_Default() {
            @Override
            public ManagedData getMO() {
                ManagedData mo = null;
                try {
                    mo = PsmJobPanelOrg.this._psmEditor.getDataMoFromGui();
                } catch (Exception exp) {
                    DetailErrorMsg.showError(PsmJobPanelOrg.this,exp);
                    throw new RuntimeException(exp);
                }
                return mo;
            }
        };
        _jobEditor.setMoAttrCtrl(moCtrl);
        try {
            // The getter names the method "prepareRC" by string, so renaming prepareRC requires
            // changing this literal too.
            this._jobEditor.setExtendRC(new RCDynamicGetter(this, "prepareRC"));
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }

    /**
     * Any Throwable is printed and passed to ToolBasic.throwRuntimeException. The null return is
     * reached only if that helper returns normally.
     */
    public TRuntimeContext prepareRC() {
        try {
            return prepareRCFromGui(_psmEditor.getDataMoFromGui());
        } catch (Throwable err) {
            err.printStackTrace();
            ToolBasic.throwRuntimeException(err);
            return null;
        }

    }
    /**
     * PsmStartCondPanel calls OnModified from its own constructor. This forwarded override
     * therefore runs before jStartCondPanel is assigned, and subclass overrides must tolerate a
     * null field there. A failed load is rethrown unchecked; the callers that open the panel show it.
     */
    protected void initStartCondPanel() {
        jStartCondPanel = new PsmStartCondPanel(_psmEditor) {
            @Override
            protected void OnModified() {
                PsmJobPanelOrg.this.OnModified();
            }
        };
        try {
            // The stored XML for this job decides the panel's initial state: non-empty XML ticks
            // the checkbox and shows the editor, and empty XML leaves it hidden.
            String sStartCond = PIMBase.getStartConditionXml(_psmEditor.getDataMoFromGui(), _jobName);
            jStartCondPanel.showData(_jobName, sStartCond);
        } catch (Exception exp) {
            throw new RuntimeException(exp);
        }
    }

    /**
     * Builds a fresh Attribute named after the job, marked as a customer extension, and keeps it
     * in _startConditionAttr. It returns null, after printing the trace, if validation rejects a
     * setter.
     */
    protected Attribute initStartCondition() {
        try {
            _startConditionAttr = new Attribute();
            _startConditionAttr.setName(_jobName);
            _startConditionAttr.setCustomerExtension(true);
            return _startConditionAttr;
        } catch (McValidationException exp) {
            exp.printStackTrace();
            return null;
        }
    }

    public JobEditor getJobEditor() {
        return _jobEditor;
    }

    /**
     * Reloads the job flow for _jobName from the model currently in the GUI and hands it to the
     * editor.
     */
    public void showJob() throws Exception {
        ManagedData psm = _psmEditor.getDataMoFromGui();
        TJob_Flow tjob = PIMBase.getJobFlow(psm, this._jobName);
        showJob(tjob);
    }

    public void showJob(TJob job) throws RemoteException {
        _jobEditor.setJob(job);
    }

    /**
     * The name is always overwritten with _jobName, so whatever name the editor holds does not
     * leak out. The result then passes through EtlUtil.removeAllDesc.
     */
    public TJob getJobFromGui() throws Exception {
        TJob job = _jobEditor.getDataFromGui();
        job.setName(_jobName);
        return EtlUtil.removeAllDesc(job);
    }

    /**
     * Returns null when the start-condition checkbox is off, because getDataFromGui yields null
     * then. Otherwise it returns the processor's saved XML as a string.
     */
    public String getStartConditionFromGui() throws Exception {
        DataProcessorIntf dpi = jStartCondPanel.getDataFromGui();
        if (dpi == null) {
            return null;
        } else {

            return ToolUtilities.xmlElement2String(dpi.saveXML());
        }
    }

    /**
     * A null model gives a null context. Exceptions are printed and also yield null, so callers
     * must handle null. The OpTime comes from the jOpTime panel's current value.
     */
    public TRuntimeContext prepareRCFromGui(ManagedData psm) {
        if (psm == null) {
            return null;
        }

        try {
            TRuntimeContext rc = new TRuntimeContext();
            rc = PIMBase.preparePsmRC(rc, psm, dfcutil.getDfcIntf(), new OpTime(jOpTime.getOpTime()));
            return rc;
        } catch (Exception exp) {
            exp.printStackTrace();
            return null;
        }
    }


    /**
     * A double-clicked cell's value is resolved by name: first as an action node, then as an FBom
     * node, and the tree jumps to whichever matches. For example, a cell "Load" with no action
     * node but an FBom node "Load" activates that FBom node. With neither match, the cell handles
     * the click itself.
     */
    protected void OnDBClickETLCell(ETLCell etlCell, MouseEvent e) {
        NewPsmEditorPanel.ActionNode actionNode = _psmEditor.findActionNodeByName((String) etlCell.getValue());
        if (actionNode != null) {
            _psmEditor.activateTreeNodeLater(actionNode.getKey(), null);
        } else {
            NewPsmEditorPanel.FBomNode fbomNode = _psmEditor.findFBomNodeByName((String) etlCell.getValue());
            if (fbomNode != null) {
                _psmEditor.activateTreeNodeLater(fbomNode.getKey(), null);
            } else {
                etlCell.OnMouseClicked(_jobEditor, e);
            }
        }


    }

    /**
     * Empty hook for subclasses. Through the forwarding in initStartCondPanel, it fires on every
     * show or hide of the start-condition editor.
     */
    protected void OnModified() {
    }

    /**
     * Carries the selected tab index and the selected agent over to the replacement panel, then
     * lets the start-condition panel restore its own editor state.
     */
    @Override
    public void restoreGui(Component newComp) {
        int i = jTabPanel.getSelectedIndex();
        PsmJobPanelOrg newP = (PsmJobPanelOrg) newComp;
        ((PsmJobPanelOrg) newComp).jTabPanel.setSelectedIndex(i);

        ((PsmJobPanelOrg) newComp).jAgtSelector.selectAgent(jAgtSelector.getSelectAgent().agent);

        jStartCondPanel.restoreGui(newP.jStartCondPanel);
    }

    /**
     * Applies the flag to the job editor, the start-condition checkbox and its ETL panel, reaching
     * into PsmStartCondPanel's package-private fields.
     */
    public void setEditable(boolean isEditable) {
        _jobEditor.setEditable(isEditable);
        jStartCondPanel.jChk_EnableCondition.setEnabled(isEditable);
        jStartCondPanel._etlPanel.setEditable(isEditable);
    }

    /**
     * Exceptions from either button are shown in a dialog rather than propagated to Swing.
     */
    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == jBtn_RemoteLaunch) {
                OnBtnRemoteLaunch();
            } else if (e.getSource() == jBtn_Terminate) {
                OnBtnTerminate();
            }
        } catch (Exception exp) {
            DetailErrorMsg.showError(exp);
        }
    }

    /**
     * Poller for the run in progress: launch sets it, polling's finally clears it, and terminate
     * does nothing while it is null.
     */
    RmtLaunchPollerIntf _debugCtrl = null;

    /**
     * The order is fixed: the job is read from the GUI, the context is taken from the editor, the
     * agent starts the job, and only then does polling begin on the returned controller.
     */
    public void OnBtnRemoteLaunch() throws Exception {

        TraceListener debugTrace = new TraceListener() {
            @Override
            public void trace(String sMsg) throws RemoteException {
                dfcutil.printlnConsole(sMsg);
            }
        };
        TJob job = getJobFromGui();
        TRuntimeContext rc = _jobEditor.getExtendRC(true);
        _debugCtrl = dfcutil.getDfcIntf().remoteExecuteJobOnAgent(jAgtSelector.getSelectAgent().agent, job, rc);

        ToolUtilities.asynCallFunction(this, "polling", new Object[]{_debugCtrl});
    }

    public void OnBtnTerminate() throws RemoteException {
        if (_debugCtrl != null)
            _debugCtrl.gui_tryTerminate();
    }

    /**
     * Launch is disabled and Terminate enabled while the loop checks events every 200 ms. The loop
     * ends when the remote side is no longer alive or an EVT_ON_STOP arrives. The finally block
     * restores both buttons and clears _debugCtrl even if polling throws.
     */
    public void polling(RmtLaunchPollerIntf ctrlIntf) {
        dfcutil.clearSpecialConsole(getConsoleKey());
        jBtn_RemoteLaunch.setEnabled(false);
        jBtn_Terminate.setEnabled(true);
        boolean isStop = false;
        try {
            do {
                isStop = handleDebugEvent(ctrlIntf);
                ToolUtilities.sleep(200L);
            } while (ctrlIntf.gui_isAlive() && !isStop);
            // A final drain catches events emitted between the last poll and the end of the run.
            isStop = handleDebugEvent(ctrlIntf);
            // A Throwable result is printed as a stack trace to the error console; any other
            // non-null result is printed as "return : " plus its value.
            Object result = ctrlIntf.gui_getResult();
            if (result != null) {
                if (result instanceof Throwable) {
                    dfcutil.printSpecialError(getConsoleKey(), ToolUtilities.getExceptionStatck((Throwable) result), true);
                } else {
                    dfcutil.printSpecialMessage(getConsoleKey(), "return : " + result, true);
                }
            }
        } catch (Throwable err) {
            err.printStackTrace();
        } finally {
            jBtn_RemoteLaunch.setEnabled(true);
            jBtn_Terminate.setEnabled(false);
            _debugCtrl = null;
        }
    }

    /**
     * The key is the model GUID from the context's "$MOD$" global, or "Unknown" when that is
     * missing, joined to the editor's job by a dot. For example, with no context it gives
     * "Unknown." followed by the job's string form.
     */
    public String getConsoleKey() {
        String guid = "Unknown";
        TRuntimeContext rc = _jobEditor.getExtendRC(true);
        ManagedData psm = rc == null ? null : (ManagedData) rc.getGlobalParam("$MOD$");
        if (psm != null) {
            guid = PIMBase.getGUID(psm);
        }
        return guid + "." + _jobEditor.getJob();
    }

    /**
     * All queued events are popped at once. Trace events print with a newline, begin and unknown
     * keys are ignored, and a stop event only sets the flag. Trace events after a stop in the same
     * batch are therefore still printed.
     */
    protected boolean handleDebugEvent(RmtLaunchPollerIntf ctrlIntf) throws RemoteException {
        boolean isStop = false;
        List<CmnEvent> srvEvents = ctrlIntf.gui_popAllEvents();
        if (!ToolUtilities.isObjectEmpty(srvEvents)) {
            for (CmnEvent evt : srvEvents) {
                if ("EVT_TRACE".equals(evt.getKey())) {
                    dfcutil.printSpecialMessage(getConsoleKey(), evt.getString(0) + "\n", true);
                } else if ("EVT_ON_BEGIN_RUNNING".equals(evt.getKey())) {
                } else if ("EVT_ON_STOP".equals(evt.getKey())) {
                    isStop = true;
                }
            }
        }
        return isStop;
    }

}
