/*
 * Edits the internal job flows of one ManagedData object: a vertical split shows the object's
 * attribute controls on top and, below, a docking desktop whose tab container holds one job panel
 * per flow, plus a branch palette and create/rename/delete buttons when the GUI is writable.
 * showPsmFlow fills the tabs from PIMBase; each tab pairs a JobEditor graph with an optional start
 * condition. Global GUI events add cells to the selected job or swap the processor of matching
 * cells in every job. Callers read the result back through getJobsFromGui, getJobRename and
 * getConditionsFromGui, which all walk the same tabs, and subclasses supply getGuiTotalMo and the
 * double-click handling.
 */
package com.telrito.dfc.gui.PsmFlow;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.gui.job.Palette_T;
import com.telrito.dfc.gui.job.RCDynamicGetter;
import com.telrito.dfc.gui.model.MoAttributePanel;
import com.telrito.dfc.gui.model.UC_Default;
import com.telrito.dfc.gui.model.extend.UC_FactorAction;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfItem;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfig;
import com.telrito.dfc.mgr.dataFlow.FlowBranchNode;
import com.telrito.dfc.mgr.dataFlow.ResultStatus.FlowConfigException;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.FlowHandlerForT;
import com.telrito.dfc.mgr.etl.TJob;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_BranchScript;
import com.telrito.dfc.mgr.etl.component.T_LJavaEnvDB;
import com.telrito.dfc.mgr.etl.component.T_LJavaSQL;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.DockKey;
import com.project.gui.common.DockTabbedPane;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockingDesktop;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

import modeldef.com.telrito.dfc.mda.PIMBase;

import org.mvel2.OpTime;

public abstract class PsmInterJobPanel extends JPanel {
    /**
     * Object currently shown; set by showPsmFlow and tested by isCreating to tell an unsaved
     * object (null or ID of zero or less) from a stored one.
     */
    public ManagedData _psm = null;
    /**
     * Job flows as loaded by the last showPsmFlow call, keyed by job name; edits made in the tabs
     * are not written back here.
     */
    public Map<String, TJob_Flow> _mapJobs = null;

    /**
     * Vertical split: the "left" component is the top attribute pane and the "right" one is the
     * job area below it.
     */
    public JSplitPane jSplMain = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
    public MoAttributePanel jMoNormalAttrPanel = null;
    /**
     * Attribute panel for the top pane; it has no model bar and its data is merged with the normal
     * attribute panel, so it must not be used before the constructor has set jMoNormalAttrPanel.
     */
    public MoAttributePanel jActionPanel = new MoAttributePanel() {
        @Override
        public JComponent createModelBar(ManagedData mo) throws Exception {
            return null;
        }

        @Override
        public ManagedData getDatafrmUI() throws Exception {//normal Mo和其它Panel中的合起来
            ManagedData normalMo = jMoNormalAttrPanel.getDatafrmUI();
            ManagedData partMo = super.getDatafrmUI();
            normalMo.getAttributeMap().putAll(partMo.getAttributeMap());
            return normalMo;

        }

        @Override
        public ManagedData getDataFrmUI_Total() throws Exception {
            // The complete object is assembled by the subclass, not by this panel.
            return getGuiTotalMo();
        }
    };

    DockingDesktop _desktop = new DockingDesktop();//整个设计面板

    /**
     * Tab container added to the desktop as its single dockable; every job tab is an InterJobPanel
     * added through addJobTabedPanel.
     */
    TabJobPanel jTab_JobPanel = new TabJobPanel();//所有的Job都作为一个Dockable窗口项,在此面板下面，支持多个job任务。


    /**
     * Dockable wrapper around the tabbed pane that cannot be closed, floated or maximized and
     * shows no title bar, so the job tabs always stay inside the desktop.
     */
    public class TabJobPanel extends DockTabbedPane implements Dockable {

        DockKey _key = new DockKey("TAB_JOB_PANEL");

        public TabJobPanel() {
            super(false);
            getDockKey().setCloseEnabled(false);
            getDockKey().setFloatEnabled(false);
            getDockKey().setShowTitleBar(false);
            getDockKey().setMaximizeEnabled(false);
        }

        public Component getComponent() {
            return this;
        }

        public DockKey getDockKey() {
            return _key;
        }

        public boolean isCloseAccepted() {
            return false;
        }

    }

    /**
     * Palette whose only template is a branch component; it is shown only when the GUI is
     * writable.
     */
    Palette_T _palette_t = new Palette_T() {
        @Override
        public void initPalette() {

            //分支组件
            T_BranchScript script_Branch = new T_BranchScript();
            script_Branch.setName(dfcutil.getString("Branch"));
            // Marked as saved to the job XML so that cells made from this template can be edited,
            // since startEditCell in InterJobPanel refuses cells without that flag.
            script_Branch.setSaved2JobXML(true);
            FlowBranchNode branchNode = FlowHandlerForT.createDefaultBranchNode(script_Branch.getName());
            palettePanel.addTemplate(script_Branch.getName(), ETLCell.s_Icon_Branch, new ETLCell(branchNode, script_Branch));

        }
    };


    JButton jBtn_Create = new JButton(dfcutil.getString("New PSM Job"), GuiResource.getIcon("add.gif"));
    JButton jBtn_Modify = new JButton(dfcutil.getString("Rename Job"), GuiResource.getIcon("modify.png"));
    JButton jBtn_Delete = new JButton(dfcutil.getString("Delete PSM Job"), GuiResource.getIcon("remove.png"));


    /**
     * One job tab: a left-side tabbed pane with the graph editor and the start-condition editor
     * for a single job. The dock key uses the original job name as its key, while the displayed
     * name follows any rename.
     */
    class InterJobPanel extends DFCBaseDockView {
        /**
         * True for jobs added with the Create button; such jobs report their new name as their
         * name, while loaded jobs keep the original name and report renames separately.
         */
        boolean _isCreatedByGui = false;//是否是通过界面创建的Job
        String _jobName = null;
        String _newJobName = null;
        /**
         * Separate from the outer _psm; jobs created from the button are constructed with null
         * here.
         */
        ManagedData _psm = null;

        /**
         * Placeholder attribute named after the job, used only to host the start-condition editor.
         */
        Attribute _startConditionAttr = null;
        JTabbedPane jTabPanel = new JTabbedPane(JTabbedPane.LEFT);
        JobEditor _jobEditor = null;
        UC_FactorAction jConditionAction = null;
        JCheckBox jChk_EnableCondition = new JCheckBox(dfcutil.getString("Enable start condition"));
        Box jBoxConditionPanel = MBox.createVerticalBox();
        JLabel jLab_Help = new JLabel(ToolUtilities.textToHtml(dfcutil.getString("Start_Condition_Help")), GuiResource.getIcon("help_48.png"), SwingConstants.RIGHT);

        /**
         * Must be called after the outer jMoNormalAttrPanel is set, because initStartCondPanel
         * hands that panel to the condition editor.
         */
        public InterJobPanel(String sJobName, ManagedData psm, boolean isCreatedByGui) {
            _isCreatedByGui = isCreatedByGui;
            _jobName = sJobName;
            _psm = psm;
            getDockKey().setIcon(GuiResource.getIcon("dfc/job_16.png"));
            getDockKey().setKey(_jobName);
            getDockKey().setName(_jobName);
            getDockKey().setCloseEnabled(false);
            initJobPanel();
            initStartCondPanel();
            jTabPanel.addTab(dfcutil.getString("Job Define"), _jobEditor);
            jTabPanel.addTab(dfcutil.getString("Start Condition"), jBoxConditionPanel);
            setLayout(new GridLayout(1, 1));
            add(jTabPanel);


        }


        public void setNewName(String newName) {
            // A rename back to the original name clears the pending rename, and the tab title
            // returns to the original name.
            if (ToolUtilities.isStringEqual(_jobName, newName)) {
                newName = null;//如果和原名称相同,则表示不需要修改名称
            }
            _newJobName = newName;
            if (ToolUtilities.isStringEmpty(newName)) {
                getDockKey().setName(_jobName);
            } else {
                getDockKey().setName(newName);
            }
        }

        public String getJobName() {
            // Loaded jobs always answer with the original name; for a created job renamed from "C"
            // to "D" this returns "D", so getJobRename skips it because both names are then equal.
            if (!_isCreatedByGui) {
                return _jobName;
            }
            String newName = getNewName();
            if (ToolUtilities.isStringEmpty(newName)) {
                return _jobName;
            } else {
                return newName;
            }
        }

        public String getNewName() {
            // Null unless a non-empty name different from the original is pending.
            if (ToolUtilities.isStringEmpty(_newJobName) || ToolUtilities.isStringEqual(_jobName, _newJobName)) {
                return null;
            } else {
                return _newJobName;
            }
        }

        protected void initJobPanel() {
            // Editor that only edits cells whose processor is marked as saved to the job XML and
            // that passes double-clicks to the outer abstract handler.
            _jobEditor = new JobEditor() {
                @Override
                protected boolean startEditCell(ETLCell oldCell) {
                    if (oldCell == null || oldCell.getDpi() == null || !oldCell.getDpi().isSaved2JobXML()) {
                        return false;//不使用编辑，
                    }
                    return super.startEditCell(oldCell);
                }

                @Override
                protected void OnDBClickCell(ETLCell cell, MouseEvent e) {
                    PsmInterJobPanel.this.OnDBClickEtlCell(this, cell, e);
                }

            };

            // Attribute control that always returns this tab's object, which is null for jobs
            // created from the button.
            UC_Default moCtrl = new UC_Default() {
                @Override
                public ManagedData getMO() {
                    return _psm;
                }

            };

            _jobEditor.setMoAttrCtrl(moCtrl);
            // The runtime context is fetched later by reflection on the method name
            // "prepareRCFromGui", so that method must keep its name and its single ManagedData
            // parameter.
            _jobEditor.setExtendRC(new RCDynamicGetter(PsmInterJobPanel.this, "prepareRCFromGui", _psm));

        }

        protected void initStartCondPanel() {
            jConditionAction = new UC_FactorAction();//准备Factor属性来显示Action
            //只保留脚本、环境DB和SQL类型的工具
            List<KeyValuePair> lstItems = new ArrayList<>();
            // Items are copied to a list first because removing them while indexing the combo
            // would shift indexes and skip entries.
            for (int i = 0; i < jConditionAction.jCmb_ToolType.getItemCount(); i++) {
                lstItems.add((KeyValuePair) jConditionAction.jCmb_ToolType.getItemAt(i));
            }
            for (KeyValuePair itemO : lstItems) {
                RTConfItem item = (RTConfItem) itemO.getKey();
                // Any RTConfItem whose ETL class is none of the three allowed classes is removed;
                // an item with a null ETL class would fail on the equals call.
                if (!item.getEtlClass().equals(T_LJavaScript.class.getName()) && !item.getEtlClass().equals(T_LJavaEnvDB.class.getName()) && !item.getEtlClass().equals(T_LJavaSQL.class.getName())) {
                    jConditionAction.jCmb_ToolType.removeItem(itemO);
                }
            }
            jConditionAction.setMoAttrPanel(jMoNormalAttrPanel);
            Attribute virtualAttr = initStartCondition();
            jConditionAction.setMOIAttribute(virtualAttr);

            // The description field of the condition editor is hidden, so only the tool and its
            // value are edited.
            jConditionAction.jTxt_Desc.setVisible(false);

            Box helpBox = MBox.createHBar(jLab_Help);
            helpBox.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
            jBoxConditionPanel.add(helpBox);
            jBoxConditionPanel.add(MBox.VGlue());

            jBoxConditionPanel.add(MBox.createHBar(22, jChk_EnableCondition, MBox.HGlue()));
            jBoxConditionPanel.add(MBox.VStrut(5));
            jBoxConditionPanel.add(jConditionAction.getComponent());
            jBoxConditionPanel.add(MBox.VStrut(5));

            // The checkbox only hides or shows the editor; a hidden editor keeps its value, but
            // getStartConditionFromGui ignores it while the box is unchecked.
            jChk_EnableCondition.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    jConditionAction.getComponent().setVisible(jChk_EnableCondition.isSelected());
                }
            });
            // Default state: disabled, hidden and empty; it is overridden below only when a stored
            // condition exists.
            jChk_EnableCondition.setSelected(false);
            jConditionAction.getComponent().setVisible(false);
            jConditionAction.showValue("");
            //显示已保存逻辑
            try {
                // Reads the condition saved for this job's original name; a non-empty value
                // enables the box and shows the editor with it, while a read failure is only
                // printed and leaves the default state.
                String sStartCond = PIMBase.getStartConditionXml(_psm, _jobName);
                if (!ToolUtilities.isStringEmpty(sStartCond)) {
                    jChk_EnableCondition.setSelected(true);
                    jConditionAction.showValue(sStartCond);
                    jConditionAction.getComponent().setVisible(true);
                }
            } catch (Exception exp) {
                exp.printStackTrace();
            }

        }

        /**
         * Builds the placeholder attribute, or returns null when setting its name or extension
         * flag throws a validation exception.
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

        public void showJob(TJob job) throws RemoteException {
            _jobEditor.setJob(job);
        }

        /**
         * The job's name is replaced by getJobName, so a loaded job keeps its original name here
         * even after a rename.
         */
        public TJob getJobFromGui() throws FlowConfigException {
            TJob job = _jobEditor.getDataFromGui();
            job.setName(getJobName());
            return job;
        }

        /**
         * Null means no start condition; otherwise the editor value is cast to String.
         */
        public String getStartConditionFromGui() {
            if (jChk_EnableCondition.isSelected()) {
                return (String) jConditionAction.getValue();
            } else {
                return null;
            }
        }


    }


    /**
     * Supplies the complete object for getDataFrmUI_Total of the top attribute panel.
     */
    protected abstract ManagedData getGuiTotalMo() throws Exception;

    /**
     * The normal attribute panel is stored first because jActionPanel and every job tab read it.
     */
    public PsmInterJobPanel(MoAttributePanel normalAttrPanel) {
        jMoNormalAttrPanel = normalAttrPanel;

        jSplMain.setLeftComponent(new JScrollPane(jActionPanel));

        Box JobBox = MBox.createVerticalBox();//右侧面板
        // Toolbar and palette are added only when dfcutil reports the GUI as writable; otherwise
        // the job area only shows the desktop.
        if (dfcutil.isNormalWritable()) {
            JToolBar toolBar = MBox.createToolBar(22, jBtn_Create, jBtn_Modify, jBtn_Delete, MBox.HGlue());
            toolBar.setOpaque(true);
            JobBox.add(toolBar);
        }


        JSplitPane paletteSpl = new JSplitPane();

        _palette_t.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("Flow Palette")));
        // The preferred width of 80 pixels keeps the palette narrow beside the desktop in the
        // horizontal bar.
        _palette_t.setPreferredSize(new Dimension(80, 200));

        // The tab container must be on the desktop before installDocking links it to that desktop.
        _desktop.addDockable(jTab_JobPanel);
        jTab_JobPanel.installDocking(_desktop);
        if (dfcutil.isNormalWritable()) {
            JobBox.add(MBox.createHBar(_desktop, _palette_t));
        } else {
            JobBox.add(MBox.createHBar(_desktop));
        }

        jSplMain.setRightComponent(JobBox);
        // The top attribute pane starts 160 pixels high; showPsmFlow may later remove it
        // altogether.
        jSplMain.setDividerLocation(160);


        setLayout(new GridLayout(1, 1));
        add(jSplMain);

        jBtn_Create.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                OnBtnCreateJob();
            }
        });

        jBtn_Modify.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                OnBtnModify();
            }
        });

        jBtn_Delete.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                OnBtnDeleteJob();
            }
        });
        // GUI event listeners are registered last, once all components exist.
        initGuiEvtLsnr();

    }


    /**
     * Sets the divider in the background: the helper is started by its method name, so
     * _doSetSpliterDivid must keep that name and be public.
     */
    public void setSpliterDivid(JSplitPane split, double div) {
        ToolUtilities.asynCallFunction(this, "_doSetSpliterDivid", new Object[]{split, div});
    }

    public void _doSetSpliterDivid(JSplitPane split, double div) {
        // Waits 700 ms before moving the divider, then sets the location on the Swing event thread
        // through a call by method name.
        ToolUtilities.sleep(700);
        GuiUtil.invokeLater(split, "setDividerLocation", new Object[]{div});
    }

    protected void initGuiEvtLsnr() {
        // An exported attribute (param 0) and its ETL definition string (param 1) become a new
        // cell in the selected job.
        dfcutil.addListener(AllGuiEvents.MDA_EXPORT_ATTRIBUTE_TO_INTERNALJOB, new GuiEventListener() {
            @Override
            public boolean handleEvent(GuiEvent evt) {
                Attribute attr = (Attribute) evt.getParam(0);
                String sValue = evt.getString(1);
                OnImportAttribute2Job(attr, sValue);
                return false;
            }

            @Override
            public Component getBindComponent() {
                // Both listeners are bound to the window that holds this panel.
                return GuiUtil.getWindowForComponent(PsmInterJobPanel.this);
            }
        });


        // An attribute whose runtime type changed (param 0) and its new type configuration (param
        // 1) update the cells of every job.
        dfcutil.addListener(AllGuiEvents.MDA_ATTR_RTTYPE_CHANGED, new GuiEventListener() {
            @Override
            public boolean handleEvent(GuiEvent evt) {
                Attribute attr = (Attribute) evt.getParam(0);
                RTConfItem rtConf = (RTConfItem) evt.getParam(1);
                OnAttrRTTypeWasModified(attr, rtConf);
                return false;
            }

            @Override
            public Component getBindComponent() {
                return GuiUtil.getWindowForComponent(PsmInterJobPanel.this);
            }
        });

    }

    /**
     * Replaces the processor of every cell named after the attribute in every job tab; jobs
     * without such a cell are left unchanged.
     */
    protected void OnAttrRTTypeWasModified(Attribute attr, RTConfItem rtconf) {
        List<InterJobPanel> lstAllPanel = getAllJobPanels();//关联到所有的Job
        if (ToolUtilities.isCollectionEmpty(lstAllPanel)) {
            return;
        }
        for (InterJobPanel jobPanel : lstAllPanel) {
            ETLCell oldCell = jobPanel.getJobEditor().getCell(attr.getName());
            if (oldCell == null) {
                continue;
            }
            // A new processor is created for each job, so cells in different jobs never share one
            // instance; it takes the attribute's name and label.
            DataProcessorIntf newDpi = rtconf.createETL("");
            newDpi.setName(attr.getName());
            newDpi.setDesc(attr.getLable());
            oldCell.setDpi(newDpi);
            oldCell.initCellStyle();
            // The existing cell is restyled and added again with false as flag, keeping its
            // position in the graph while it shows the new type.
            jobPanel.getJobEditor().addCell(oldCell, false);

        }
    }

    /**
     * Does nothing when no job tab is selected; otherwise the new cell goes into the selected job
     * only.
     */
    protected void OnImportAttribute2Job(Attribute attr, String sValue) {
        InterJobPanel jobPanel = getSelectPanel();
        if (jobPanel == null) {
            return;
        }
        ETLCell selCell = null;
        Object objCell = jobPanel.getJobEditor().graph.getSelectionCell();
        // Only an ETLCell selection is used; any other selected graph object is treated as no
        // selection.
        if (objCell != null && objCell instanceof ETLCell) {
            selCell = (ETLCell) objCell;
        }
        // The processor is rebuilt from the ETL definition string and takes the attribute's name
        // and label.
        DataProcessorIntf dpi = RTConfig.loadETL(sValue);
        dpi.setName(attr.getName());
        dpi.setDesc(attr.getLable());
        ETLCell cell = new ETLCell(dpi, null);
        // With no selected cell the new cell is added on its own; otherwise the three-argument
        // addCell gets the selected cell as its first argument.
        if (selCell == null) {
            jobPanel.getJobEditor().addCell(cell, true);
        } else {
            jobPanel.getJobEditor().addCell(selCell, cell, true);

        }
        // The new cell becomes the selection, so a following import targets it.
        jobPanel.getJobEditor().graph.setSelectionCell(cell);


    }

    public void OnBtnCreateJob() {
        JPopupMenu jMenu = new JPopupMenu();
        // A cancelled dialog returns null and an empty input gives an empty string; both leave the
        // jobs unchanged.
        String sNewName = JOptionPane.showInputDialog(this, (dfcutil.getString("Input new name")) + " : ");
        if (ToolUtilities.isStringEmpty(sNewName)) {
            return;
        }
        OnCreateJob(sNewName);
    }

    public void OnCreateJob(String sJobName) {

        // Names are matched against the original job names only: after renaming "A" to "B",
        // creating "B" adds a new tab while creating "A" selects the renamed tab.
        final int existTab = getTabIndex(sJobName);
        if (existTab >= 0) {
            jTab_JobPanel.setSelectedIndex(existTab);
            return;
        }
        try {
            // New jobs start with an empty flow, no object and the created-by-GUI flag, so their
            // name follows later renames.
            addJobTabedPanel(sJobName, null, TJob_Flow.createEmpty_JobFlow(sJobName), true);
        } catch (FlowConfigException exp) {
            exp.printStackTrace();
        }


    }

    /**
     * Removes the selected tab at once, without asking; the stored job is affected only when the
     * caller saves what the getters return.
     */
    public void OnBtnDeleteJob() {
        int idx = jTab_JobPanel.getSelectedIndex();
        if (idx < 0) {
            return;
        }
        jTab_JobPanel.remove(idx);

    }

    public void OnBtnModify() {
        InterJobPanel jobPanel = getSelectPanel();
        if (jobPanel == null) {
            return;
        }
        // The dialog starts with the currently displayed name; accepting the same original name
        // clears a pending rename in setNewName.
        String sNewName = JOptionPane.showInputDialog(this, (dfcutil.getString("Input new name")), jobPanel.getDockKey().getName());
        if (ToolUtilities.isStringEmpty(sNewName)) {
            return;
        }
        jobPanel.setNewName(sNewName);


    }

    public InterJobPanel getSelectPanel() {
        // Null when nothing is selected or the selected dockable is not a job tab.
        Dockable selCmp = jTab_JobPanel.getSelectedDockable();
        if (selCmp != null && (selCmp instanceof InterJobPanel)) {
            return (InterJobPanel) selCmp;
        } else {
            return null;
        }
    }

    public List<InterJobPanel> getAllJobPanels() {
        final List<InterJobPanel> lstAll = new ArrayList<>();

        // Tabs holding any other dockable are skipped, so the list may be shorter than the tab
        // count.
        for (int i = 0; i < jTab_JobPanel.getTabCount(); i++) {
            InterJobPanel panel = getJobPanel(i);
            if (panel == null) {
                continue;
            }
            lstAll.add(panel);
        }
        return lstAll;
    }

    public InterJobPanel getJobPanel(int tabIndx) {
        Dockable cmp = jTab_JobPanel.getDockableAt(tabIndx);
        if (cmp == null || !(cmp instanceof InterJobPanel)) {
            return null;
        } else {
            return (InterJobPanel) cmp;
        }
    }

    /**
     * Returns the first tab whose original job name equals the given name, or -1 when none
     * matches.
     */
    public int getTabIndex(String sJobName) {
        for (int i = 0; i < jTab_JobPanel.getTabCount(); i++) {
            Dockable cmp = jTab_JobPanel.getDockableAt(i);
            if (cmp instanceof InterJobPanel) {
                InterJobPanel jobPanel = (InterJobPanel) cmp;
                if (jobPanel._jobName != null && jobPanel._jobName.equals(sJobName)) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * ManagedData的属性显示
     *
     * @throws java.rmi.RemoteException
     */

    public boolean showPsmFlow(String sSelJobName, ManagedData psm) throws RemoteException, Exception {
        // Reloads everything: all existing tabs are removed first so that tabs from an earlier
        // object never mix with the new one.
        this._psm = psm;

        while (jTab_JobPanel.getTabCount() > 0) {
            jTab_JobPanel.removeTabAt(0);
        }

        final Map<String, TJob_Flow> allJobs = PIMBase.getAllJobFlows(psm);
        _mapJobs = allJobs;
        Iterator<Map.Entry<String, TJob_Flow>> it = _mapJobs.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TJob_Flow> entry = it.next();
            String sJobName = entry.getKey();
            TJob_Flow job = entry.getValue();
            // Loaded jobs are added with the object and without the created-by-GUI flag, so their
            // renames are reported by getJobRename.
            addJobTabedPanel(sJobName, psm, job, false);
        }

        // The object is shown in the top pane with fixed display flags; the requested job tab is
        // selected only if a tab with that original name exists.
        jActionPanel.showMo(_psm, false, false, false, true, true);
        if (!ToolUtilities.isStringEmpty(sSelJobName)) {
            int idx = getTabIndex(sSelJobName);
            if (idx >= 0) {
                jTab_JobPanel.setSelectedIndex(idx);
            }
        }

        //没有任何控件时，不显示左侧面板
        if (ToolUtilities.isCollectionEmpty(jActionPanel.getListControlls())) {
            // Returns false and drops the top pane when the object has no attribute controls; the
            // next call with controls puts a new scroll pane back and returns true.
            jSplMain.setLeftComponent(null);
            return false;
        }

        if (jSplMain.getLeftComponent() == null) {
            jSplMain.setLeftComponent(new JScrollPane(jActionPanel));
        }
        return true;

    }

    /**
     * Called by name from each job editor's RCDynamicGetter; builds a runtime context for the
     * object stamped with the current time, and returns null for a null object or when preparation
     * throws.
     */
    public TRuntimeContext prepareRCFromGui(ManagedData psm) {
        if (psm == null) {
            return null;
        }
        try {

            TRuntimeContext rc = new TRuntimeContext();
            rc = PIMBase.preparePsmRC(rc, psm, dfcutil.getDfcIntf(), new OpTime(System.currentTimeMillis()));
            return rc;
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return null;
    }

    protected abstract void OnDBClickEtlCell(JobEditor editor, ETLCell cell, MouseEvent e);

    /**
     * A RemoteException while showing the job is only printed; the tab is still added and becomes
     * the selected one.
     */
    public void addJobTabedPanel(String sJobName, ManagedData psm, TJob_Flow job, boolean isCreatedByGui) {
        InterJobPanel jobEditor = new InterJobPanel(sJobName, psm, isCreatedByGui);
        try {
            jobEditor.showJob(job);
        } catch (RemoteException exp) {
            exp.printStackTrace();
        }
        jTab_JobPanel.addDockable(jobEditor);
        jTab_JobPanel.setSelectedDockable(jobEditor);
    }

    /**
     * True for an object not yet stored, which getJobRename treats as having nothing to rename.
     */
    public boolean isCreating() {
        return (_psm == null || _psm.getID() <= 0);
    }

    public Map<String, TJob> getJobsFromGui() throws IOException, Exception {
        // Sorted by job name; two tabs reporting the same name leave only the job from the later
        // tab.
        Map<String, TJob> mapJobs = new TreeMap<>();
        int iCnt = jTab_JobPanel.getTabCount();
        for (int i = 0; i < iCnt; i++) {
            InterJobPanel jobPane = getJobPanel(i);
            TJob job = jobPane.getJobFromGui();
            mapJobs.put(job.getName(), job);
        }
        return mapJobs;
    }

    //获取名称更改集合
    public Map<String, String> getJobRename() {// 更名的JOB,旧名，<--->新名称
        Map<String, String> mapRename = new TreeMap<>();
        // An unsaved object has no stored jobs, so no rename can apply.
        if (isCreating()) {
            return mapRename;
        }
        int iCnt = jTab_JobPanel.getTabCount();
        for (int i = 0; i < iCnt; i++) {
            InterJobPanel jobPane = getJobPanel(i);
            String jobName = jobPane.getJobName();//原名称
            String newName = jobPane.getNewName();//如果有更名
            // Example: a loaded job "A" renamed to "B" yields A to B; a created job renamed to "D"
            // reports "D" as both names and is skipped.
            if (ToolUtilities.isStringEmpty(newName) || ToolUtilities.isStringEqual(newName, jobName)) {
                continue;
            }
            mapRename.put(jobPane.getJobName(), newName);

        }
        return mapRename;

    }

    public Map<String, String> getConditionsFromGui() throws IOException, Exception {
        // A job with its start condition disabled maps to null rather than being left out.
        Map<String, String> mapJobs = new TreeMap<>();
        int iCnt = jTab_JobPanel.getTabCount();
        for (int i = 0; i < iCnt; i++) {
            InterJobPanel jobPane = getJobPanel(i);
            String startCondition = jobPane.getStartConditionFromGui();
            // Keyed by getJobName, the same name getJobsFromGui uses.
            mapJobs.put(jobPane.getJobName(), startCondition);
        }
        return mapJobs;
    }


}
