/*
 * A dockable Swing panel that lists the variables of one environment in a sortable, read-only
 * table and offers toolbar actions to create, modify, delete, filter, export, import, view version
 * history, restore a past version and compile-check function variables. showData(EnvMO) stores the
 * environment in _env and fetches its variables from the server using the current search
 * condition. It then queues showEnvData on the GUI thread, which clears the model, refills it and
 * sorts it by variable type. actionPerformed sends every button click to a handler and shows any
 * exception it throws. Server update events and refresh-all events go through a LazyPool, so each
 * becomes one later showData call.
 */
package com.telrito.dfc.gui.env;

import com.common.svn.tools.SVNLogEntryExt;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.MBox;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.MainEditor.SvEnvVarOpener;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.psm.JMoFilterPanel;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.gui.svn.SvnLogTablePanel;
import com.telrito.dfc.mgr.env.Env;
import com.telrito.dfc.mgr.env.FunctionWrapper;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.filter.OrOPNameValue;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.project.gui.common.component.JTextField_Search;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;
import modeldef.com.telrito.env.SysEnvVariable;

public class JEnvVarsTablePanel extends DFCBaseDockView implements ActionListener {

    /**
     * Column titles. The first column is blank because it holds the EnvVariable object itself,
     * drawn as an icon by MyRenderer. The index constants below must follow this order.
     */
    static final String[] s_Header = new String[] { "", dfcutil.getString("Var Name"), dfcutil.getString("Description"), dfcutil.getString("value") };
    /**
     * Column that holds the EnvVariable object; every handler reads a row's variable through
     * getValueAt(row, i_var).
     */
    static protected final int i_var = 0;
    static final int i_name = 1;
    static final int i_desc = 2;
    static final int i_value = 3;

    /**
     * When showEnvData(null) runs here, _env is still null, so it clears the table and disables
     * the editing controls until showData supplies an environment.
     */
    public JEnvVarsTablePanel() {
        jbInit();
        showEnvData(null);
    }

    /**
     * The environment being shown; null disables the table and its buttons. showData sets it, and
     * the compile-check dialog assigns it directly.
     */
    protected EnvMO _env = null;
    /**
     * The last list fetched for _env: null when there is no environment, and an empty list when
     * the fetch failed. OnBtnDump passes it to the Env it exports.
     */
    protected List<EnvVariable> _lstVars = null;

    /**
     * jbInit adds one table column per entry, so an override of this must keep the object column
     * first.
     */
    public String[] getHeader() {
        return s_Header;
    }
    public Box jBox_ToolBar;
    public JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), this);
    public JButton jBtn_Add = new JButton(dfcutil.getString("New Variable"), GuiResource.getIcon("add.gif"));
    public JButton jBtn_Modify = new JButton(dfcutil.getString("Modify Variable"), GuiResource.getIcon("modify.png"));
    public JButton jBtn_Delete = new JButton(dfcutil.getString("Delete Variable"), GuiResource.getIcon("remove.png"));
    public JButton jBtn_Export = new JButton(dfcutil.getString("Export"), GuiResource.getIcon("export_16.png"));
    public JButton jBtn_Import = new JButton(dfcutil.getString("Import"), GuiResource.getIcon("import_16.png"));
    public JTextField_Search jTxt_Filter = new JTextField_Search();
    public JButton jBtn_Filter = GuiUtil.createToolButton("dfc/filter.png", dfcutil.getString("Advance Filter"), this);
    public JButton jBtn_QuerySvnHistory = GuiUtil.createToolButton("dfc/history.png", dfcutil.getString("Query Version History"), this);
    public JButton jBtn_RestoreFromSvn = GuiUtil.createToolButton("dfc/restore.png", dfcutil.getString("Restore to History Version"), this);
    public JButton jBtn_CompileAll = GuiUtil.createButton(dfcutil.getString("Compile Check"), "dev/compile_16.png", this);
    public JButton jBtn_BindingDomain = new JButton("");

    /**
     * All cells are read-only; the model below asks this method, so a subclass can make cells
     * editable by overriding it.
     */
    public boolean isTableCellEditable(int row, int column) {
        return false;
    }

    /**
     * When both values are EnvVariable objects, compareValue orders them by their type string, so
     * sorting column 0 groups variables by kind. Any other pair uses the default comparison.
     */
    protected SortButtonRenderer.SortableModel _model = new SortButtonRenderer.SortableModel() {
        public boolean isCellEditable(int row, int column) {
            return isTableCellEditable(row, column);
        }

        public int compareValue(Object objLeft, Object objRight) throws Exception {
            if (objLeft != null && objLeft instanceof EnvVariable && objRight != null && objRight instanceof EnvVariable) {
                return ToolUtilities.compareString(((EnvVariable) objLeft).getType(), ((EnvVariable) objRight).getType());
            }
            return super.compareValue(objLeft, objRight);
        }
    };
    public JTable jTbl_Vars = new JTable(_model);

    /**
     * Renders column 0 with no text and one icon, picked by the first kind that matches, in this
     * order: datasource, function, expression, password, property, server info, otherwise a plain
     * variable. A variable that reports two kinds gets the icon of the earlier one.
     */
    class MyRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
            if (value != null && value instanceof EnvVariable) {
                setText("");
                EnvVariable var = (EnvVariable) value;
                if (var.isDatasource())
                    setIcon(GuiResource.getIcon("dfc/ds_16.png"));
                else if (var.isFunction()) {
                    setIcon(GuiResource.getIcon("com/ide/function_16.png"));
                }
                else if (var.isExpression()) {
                    setIcon(GuiResource.getIcon("com/ide/expression.png"));
                }
                else if (var.isPassword()) {
                    setIcon(GuiResource.getIcon("dfc/password_16.png"));
                }
                else if (var.isProperty()) {
                    setIcon(GuiResource.getIcon("dfc/property_16.png"));
                }
                else if (var.isServerInfo()) {
                    setIcon(GuiResource.getIcon("dfc/server2.png"));
                }
                else
                    setIcon(GuiResource.getIcon("com/ide/variable.png"));
            }
            return this;
        }

    }

    /**
     * The columns are added before the renderer and width are set, because getColumn(0) needs the
     * column to exist. F5 on the table calls refreshData through GuiUtil.
     */
    public void jbInit() {
        GuiUtil.addF5Refresh(jTbl_Vars, this, "refreshData", new Object[0]);

        Box mainBox = Box.createVerticalBox();
        for (int i = 0; i < getHeader().length; i++) {
            _model.addColumn(getHeader()[i]);
        }
        // A 22-pixel row height matches the 22-pixel maximum width of the icon column set below.
        jTbl_Vars.setRowHeight(22);
        jTbl_Vars.getColumnModel().getColumn(0).setCellRenderer(new MyRenderer());
        jTbl_Vars.getColumnModel().getColumn(0).setMaxWidth(22);
        // If sortable headers cannot be set up, the failure is ignored and the table still works
        // without header sorting.
        try {
            SortButtonRenderer.setHeader(jTbl_Vars);
        } catch (Exception e1) {
        }

        // createToolBar may return null, as the compile-check dialog's subclass does; in that case
        // only the table is added.
        Box toolBox = createToolBar();
        if (toolBox != null)
            mainBox.add(toolBox);
        mainBox.add(MBox.VStrut(1));
        mainBox.add(new JScrollPane(jTbl_Vars));
        // A 1x1 GridLayout makes the single vertical box fill the whole panel.
        this.setLayout(new GridLayout(1, 1));
        this.add(mainBox);

        jTbl_Vars.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A double left click behaves like the Modify button on the selected row.
                if (e.getClickCount() == 2 && e.getButton() == MouseEvent.BUTTON1) {
                    OnDBClickTable();
                }
            }
        });

        jBtn_Add.addActionListener(this);
        jBtn_Modify.addActionListener(this);
        jBtn_Delete.addActionListener(this);
        jBtn_Export.addActionListener(this);
        jBtn_Import.addActionListener(this);
        jTxt_Filter.setHintText(dfcutil.getString("Filter Env Variable"));
        jTxt_Filter.setToolTipText(dfcutil.getString("Filter Env Variable"));
        // Only Enter reloads, so typing does not cause a server fetch on each keystroke.
        jTxt_Filter.addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent e) {
                if (e.getKeyChar() != KeyEvent.VK_ENTER) {
                    return;
                }
                try {
                    refreshData();
                    // Focus moves to the table after the reload so the arrow keys browse the
                    // filtered rows.
                    jTbl_Vars.grabFocus();
                } catch (Exception exp) {
                    exp.printStackTrace();
                }
            }
        });
    }

    /**
     * Three flags pick the layout. A writable non-development system gets the full set, including
     * the SVN buttons. A writable development system gets add, modify, delete and import only in
     * debug mode. A non-writable system gets refresh, filter, compile, export and history. The
     * result is stored in jBox_ToolBar as well as returned.
     */
    public Box createToolBar() {
        if (dfcutil.isNormalWritable()) {
            if (dfcutil.isDevelopSystem()) {
                if (ToolUtilities.isDebug()) {
                    jBox_ToolBar = MBox.createHBar(20, new Component[] { this.jBtn_Refresh, jTxt_Filter, jBtn_Filter, MBox.HStrut(3), jBtn_Add, MBox.HStrut(1),
                            jBtn_Modify, jBtn_Delete, MBox.HStrut(1), jBtn_CompileAll, MBox.HStrut(1), jBtn_Export, jBtn_Import });
                }
                else {
                    jBox_ToolBar = MBox.createHBar(20, new Component[] { this.jBtn_Refresh, jTxt_Filter, jBtn_Filter, jBtn_CompileAll, MBox.HStrut(3), jBtn_Export });
                }
            }
            else {
                jBox_ToolBar = MBox.createHBar(20, new Component[] { this.jBtn_Refresh, jTxt_Filter, jBtn_Filter, MBox.HStrut(3), jBtn_Add, MBox.HStrut(1), jBtn_Modify,
                        jBtn_Delete, MBox.HStrut(1), jBtn_CompileAll, jBtn_Export, jBtn_Import, this.jBtn_QuerySvnHistory, jBtn_RestoreFromSvn });
            }
        }
        else {
            jBox_ToolBar = MBox.createHBar(20, new Component[] { this.jBtn_Refresh, jTxt_Filter, jBtn_Filter, jBtn_CompileAll, MBox.HStrut(1), jBtn_Export, jBtn_QuerySvnHistory });
        }
        // When SVN is disabled the SVN buttons are hidden, whichever layout included them.
        if (!dfcutil.isSvnEnable()) {
            jBtn_QuerySvnHistory.setVisible(false);
            jBtn_RestoreFromSvn.setVisible(false);
        }
        // Privilege checks run after the layout is built, so a missing privilege hides these
        // buttons in every layout. Delete is also checked again for each variable in
        // OnBtnDeleteVar.
        if (!smGuiUtil.hasPrivilege("ENV_VAR_CREATE_UPDATE")) {
            jBtn_Add.setVisible(false);
            jBtn_Import.setVisible(false);
            jBtn_Modify.setVisible(false);
        }
        if (!smGuiUtil.hasPrivilege("ENV_VAR_DELETE")) {
            jBtn_Delete.setVisible(false);
        }
        return jBox_ToolBar;
    }

    public void OnDBClickTable() {
        OnBtnModifyVar();
    }

    /**
     * Passes null as the variable, where OnBtnModifyVar passes the selected one, and reloads the
     * table as soon as the dialog call returns.
     */
    public void OnBtnCreateVar() {
        JEnvVarModifyPanel.showEditDialog(this, _env, null);
        refreshData();
    }

    /**
     * Acts only on the first selected row. The reload sits in finally, so the table refreshes even
     * if the dialog throws.
     */
    public void OnBtnModifyVar() {
        int iRow = jTbl_Vars.getSelectedRow();
        if (iRow < 0) {
            return;
        }

        try {
            EnvVariable selVar = (EnvVariable) _model.getValueAt(iRow, i_var);
            JEnvVarModifyPanel.showEditDialog(this, _env, selVar);
        } finally {
            refreshData();
        }
    }

    /**
     * The loop walks the selection from last to first, and JTable returns selected rows in
     * ascending order, so the list is in reverse table order. With rows 2, 5 and 7 selected it
     * holds 7, 5, 2, and callers that take get(0) get row 7.
     */
    public List<EnvVariable> getSelectMOs() {
        List<EnvVariable> selMos = new ArrayList<EnvVariable>();
        int[] selRows = jTbl_Vars.getSelectedRows();
        // An empty selection yields an empty list, never null.
        if (selRows == null || selRows.length <= 0) {
            return selMos;
        }
        for (int iRow = selRows.length - 1; iRow >= 0; iRow--) {
            EnvVariable selVar = (EnvVariable) _model.getValueAt(selRows[iRow], i_var);
            selMos.add(selVar);
        }
        return selMos;
    }

    public void OnBtnDeleteVar() {
        int[] selRows = jTbl_Vars.getSelectedRows();
        if (selRows == null || selRows.length <= 0) {
            return;
        }

        // One confirmation covers the whole selection.
        if (JOptionPane.YES_OPTION != JOptionPane.showConfirmDialog(JEnvVarsTablePanel.this, dfcutil.getString("Are you sure want to delete all selected items"), dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION)) {
            return;
        }
        try {
            // The model is not changed inside this loop, so each selected index still points at
            // its variable until refreshData reloads.
            for (int iRow = selRows.length - 1; iRow >= 0; iRow--) {
                EnvVariable selVar = (EnvVariable) _model.getValueAt(selRows[iRow], i_var);
                try {
                    // Variables the user may not delete are skipped without a message, and the
                    // rest are still deleted.
                    if (!smGuiUtil.hasPrivilege("ENV_VAR_DELETE", selVar, _env)) {
                        continue;
                    }
                    dfcutil.getDfcIntf().removeEnvVar(_env.getName(), selVar.getName());
                } catch (Exception exp) {
                    DetailErrorMsg.showError(this, exp);
                }
            }
        } finally {
            refreshData();
        }
    }

    /**
     * Reloads on the calling thread, using the same environment and the current filter.
     */
    public void refreshData() {
        showData(_env);
    }

    /**
     * handle ignores the items it receives and queues showData for whatever _env is current when
     * it runs, not when the request was made.
     */
    LazyPool _refresh = new LazyPool(1000L) {

        public void handle(List objects) {
            GuiUtil.invokeLater(JEnvVarsTablePanel.this, "showData", new Object[] { _env });
        }
    };

    /**
     * Event handlers call this rather than refreshData, so the reload happens later through the
     * LazyPool.
     */
    public void refreshDataLater() {
        _refresh.add("Refresh");
    }

    /**
     * An empty RDN clears the view. Otherwise the object is loaded by RDN and cast to EnvMO, and
     * the cast throws ClassCastException if the RDN names some other kind of object.
     */
    public void showData(String envRDN) throws Exception {
        if (ToolUtilities.isStringEmpty(envRDN)) {
            showData((EnvMO) null);
        }
        else {
            showData((EnvMO) dfcutil.getDfcIntf().getMo(envRDN));
        }
    }

    /**
     * The fetch runs on the calling thread, and only the table update is queued on the GUI thread.
     * If the fetch fails, the error is printed and an empty list is used, so the table shows no
     * rows but stays enabled.
     */
    public void showData(EnvMO env) {
        _env = env;
        if (_env != null) {
            try {
                _lstVars = dfcutil.getDfcIntf().getChildVariableMos(_env.getRDN(), getSearchCondition());
            } catch(Exception exp){_lstVars = new ArrayList<EnvVariable>(); exp.printStackTrace();}
        }
        else{
            _lstVars = null;
        }
        // The text box is editable only while no advanced filter is set, because an advanced
        // filter replaces the typed text.
        jTxt_Filter.setEditable(_advFilter==null);
        GuiUtil.invokeLater(this, "showEnvData", new Object[] { _lstVars });
    }

    /**
     * An advanced filter takes priority over the text box. Typed text is trimmed, each '*' becomes
     * '%', and the result is wrapped in '%' and matched against name or desc. For example,
     * "db*url" becomes "%db%url%". Empty text returns null, meaning no filter.
     */
    public NameValuePair getSearchCondition() throws RemoteException, McValidationException, McException, Exception {
        if(_advFilter!=null){
            return _advFilter;
        }
        NameValuePair filter = null;
        String sSearch = jTxt_Filter.getText().trim();
        sSearch = ToolUtilities.replaceAll(sSearch, "*", "%");
        if (!ToolUtilities.isStringEmpty(sSearch)) {
            String sFilter = "";
            List<NameValuePair> nvs = new ArrayList<NameValuePair>();
            nvs.add(new LikeNameValuePair("name", "%" + sSearch + "%", true));
            nvs.add(new LikeNameValuePair("desc", "%" + sSearch + "%", true));
            if (nvs != null && !nvs.isEmpty()) {
                filter = new OrOPNameValue(nvs);
            }
        }
        return filter;
    }

    /**
     * Every row is removed first. A null _env disables the controls and leaves the table empty;
     * this checks _env, not the list. A null or empty list leaves the controls enabled with no
     * rows.
     */
    public void showEnvData(List<EnvVariable> lstVars) {
        while (_model.getRowCount() > 0) {
            _model.removeRow(0);
        }
        if (_env == null) {
            jBtn_Add.setEnabled(false);
            jBtn_Delete.setEnabled(false);
            jBtn_Modify.setEnabled(false);
            jTxt_Filter.setEnabled(false);
            jTbl_Vars.setEnabled(false);
            return;
        }
        jBtn_Add.setEnabled(true);
        jBtn_Delete.setEnabled(true);
        jBtn_Modify.setEnabled(true);
        jTxt_Filter.setEnabled(true);
        jTbl_Vars.setEnabled(true);

        if (ToolUtilities.isCollectionEmpty(lstVars)) {
            return;
        }

        for (EnvVariable var : lstVars) {
            insertRow(var);
        }

        GuiUtil.adjustTableColumnWidth(jTbl_Vars, 150);
        try {
            // Sorting on the object column uses compareValue above, so rows come out grouped by
            // variable type.
            _model.sortColumn(i_var, 1);
        } catch (Exception exp) {
            exp.printStackTrace();
        }
    }

    /**
     * A hook for subclasses to hide variables; here every variable is shown.
     */
    public boolean isVarVisible(EnvVariable var) {
        return true;
    }

    /**
     * Builds the row as the variable object, its name, its description and its value text. A
     * function named "sum" shows as "sum( ... )".
     */
    public void insertRow(EnvVariable var) {
        if (!isVarVisible(var)) {
            return;
        }
        String sValue = "";
        if (var != null) {
            sValue = var.getValueText();
        }
        _model.addRow(new Object[] { var, var.getName() + (var.isFunction() ? "( ... )" : ""), var.getDesc(), sValue });
    }

    /**
     * Handlers may throw; the exception is shown in an error dialog here instead of reaching the
     * event thread.
     */
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == jBtn_Export) {
                OnBtnDump();
            }
            else if (e.getSource() == jBtn_Add) {
                OnBtnCreateVar();
            }
            else if (e.getSource() == jBtn_Modify) {
                OnBtnModifyVar();
            }
            else if (e.getSource() == jBtn_Delete) {
                OnBtnDeleteVar();
            }
            else if (e.getSource() == jBtn_Import) {
                OnBtnImport();
            }
            else if (e.getSource() == jBtn_Filter) {
                OnBtnFilter();
            }
            else if (e.getSource() == jBtn_Refresh) {
                refreshData();
            }
            else if (e.getSource() == jBtn_QuerySvnHistory) {
                OnBtnQueryHistory();
            }
            else if (e.getSource() == jBtn_RestoreFromSvn) {
                OnBtnRestoreSvn();
            }else if (e.getSource() == jBtn_CompileAll) {
                OnBtnCompileAll();
            }
        } catch (Exception exp) {
            DetailErrorMsg.showError(this, exp);
        }
    }

    /**
     * Gets the model definition of EnvVariable; the filter dialog lists its attributes.
     */
    public Model getVarialbeModel() throws Exception {
        return dfcutil.getDfcIntf().getModelByClassName(MDUtil.getClassNameForMo(EnvVariable.class));
    }

    /**
     * When not null, this filter is sent instead of the text box condition and stays in force
     * across refreshes until the filter dialog returns null.
     */
    NameValuePair _advFilter = null;

    /**
     * The filter panel starts a new rule as name like "%%", labels each attribute with the
     * localized "ENV_" plus its name, always hides envType and always shows value. The previous
     * filter is passed in so the dialog opens on it.
     */
    public void OnBtnFilter() throws Exception {
        JMoFilterPanel filterPanel = null;
        try {
            filterPanel = new JMoFilterPanel() {
                @Override
                public NameValuePair newDefaultNvRule() {
                    return new LikeNameValuePair("name", "%%");
                }
                public String getMoAttrLabel(Attribute attr)
                {
                    return dfcutil.getString("ENV_" + attr.getName());
                };
                public Boolean isMOAttrVisible(Attribute attr) {
                    if(attr.getName().equals("envType")){
                        return false;
                    }else if(attr.getName().equals("value")){
                        return true;
                    }
                    // Attributes other than envType and value get null, so this override neither
                    // forces them shown nor hidden.
                    return null;
                };
            };
            _advFilter = JMoFilterPanel.showFilterDialog(filterPanel, jBtn_Filter, getVarialbeModel(), _advFilter);
        } catch (JMoFilterPanel.CancelOperation exp) {
            // On cancel, the previous filter is kept and no reload happens.
            return;
        }
        // The text box is disabled while an advanced filter is active.
        jTxt_Filter.setEnabled(_advFilter==null);
        refreshData();
    }

    /**
     * Asks for a target folder and creates it if it does not exist, then runs doExportEnv inside a
     * wait dialog. The chosen folder is kept as the last-used folder for the next file chooser.
     */
    public void OnBtnDump() throws Exception {
        if (_env == null) {
            JOptionPane.showMessageDialog(this, dfcutil.getString("Please select one environment to export")+"!", dfcutil.getString("Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        JFileChooser flChsr = new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this)) {
            return;
        }
        File _exportFolder = flChsr.getSelectedFile();
        GuiUtil.setLastFolder(_exportFolder);
        if (!_exportFolder.exists()) {
            ToolUtilities.createFolder(_exportFolder.getPath());
        }

        Env env = new Env(_env);
        env.addVars(_lstVars);
        JWaitDialog.showWaitDialog(dfcutil.getString("Export Environment"), this, this, "doExportEnv", new Object[] { env, _exportFolder });
    }

    /**
     * Takes its rows from the table model, so the export follows the current filter, and uses
     * selEnv only for the file name. For each row it adds the variable and, if one exists, its
     * system counterpart with the password encrypted according to the variable's type. An
     * environment named "prod" is written to "prod.xml" in the folder. An empty table writes no
     * file.
     */
    public void doExportEnv(Env selEnv, File exportFolder) throws RemoteException, Exception {
        List lstVars = new ArrayList();
        int iCnt = _model.getRowCount();
        if (iCnt <= 0) {
            return;
        }
        for (int i = 0; i < iCnt; i++) {
            EnvVariable var = (EnvVariable) _model.getValueAt(i, i_var);
            lstVars.add(var);

            SysEnvVariable sysVar = dfcutil.getDfcIntf().getSysEnvVar(var.getRDN());
            if (sysVar != null) {
                DataUtil.encryptSysVarPassword(sysVar, var.getType());
                lstVars.add(sysVar);
            }
        }

        // Variable passwords are encrypted over the whole list before it is turned into XML.
        lstVars = DataUtil.encryptVarPassword(lstVars);

        String sXml = dfcutil.getDfcIntf().dumpDatasToString(lstVars, "UTF-8", true);
        ToolUtilities.createFile(exportFolder.getAbsolutePath() + "/" + selEnv.getName() + ".xml", sXml, "UTF-8");
    }

    /**
     * Allows one file only and runs the import inside a wait dialog; the file's folder is kept as
     * the last-used folder.
     */
    public void OnBtnImport() throws RemoteException, Exception {
        File localFile;
        JFileChooser flChsr = new JFileChooser();
        flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
        flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
        flChsr.setMultiSelectionEnabled(false);
        if (JFileChooser.APPROVE_OPTION != flChsr.showOpenDialog(this)) {
            return;
        }
        localFile = flChsr.getSelectedFile();
        if (localFile == null) {
            return;
        }
        GuiUtil.setLastFolder(localFile);

        JWaitDialog.showWaitDialog(dfcutil.getString("Import Environment"), this, this, "doImportEnv", new Object[] { localFile });
    }

    /**
     * True while an import runs, so OnEvent_UpdateEnvVar skips the per-variable update events the
     * import causes. It is cleared in finally, even if the import fails.
     */
    public boolean _isImporting = false;

    public void doImportEnv(File envFile) throws RemoteException, Exception {
        _isImporting = true;
        try {
            DataUtil.doImportEnv(null, envFile, _env, false, dfcutil.getDfcIntf());
        } finally {
            _isImporting = false;
        }
        // One reload follows a successful import. If the import throws, the exception propagates
        // and this line is not reached.
        refreshData();
    }

    /**
     * Handlers are registered by method name, so renaming OnEvent_UpdateEnvVar or OnEvtRefresh
     * breaks these bindings without a compile error.
     */
    @Override
    public void initGuiEventLsnr() {
        super.initGuiEventLsnr();
        EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.ENV_VAR_UPDATED, this, "OnEvent_UpdateEnvVar");
        dfcutil.addListener(AllGuiEvents.REFRESH_ALL_AFTER_IMPORT, this, "OnEvtRefresh");
    }

    public void OnEvtRefresh(GuiEvent evt) {
        try {
            refreshDataLater();
        } catch (Exception exp) {
            dfcutil.printlnConsoleError(exp);
            exp.printStackTrace();
        }
    }

    public void OnEvent_UpdateEnvVar(GuiEvent evt) {
        if (_isImporting) {
            return;
        }
        // The event's second string holds a DN. Its RDN is compared with the shown environment, so
        // updates to other environments cause no reload.
        String envRDN = DNParser.getRDN(evt.getString(1));
        if (_env != null && ToolUtilities.isStringEqual(_env.getRDN(), envRDN)) {
            refreshDataLater();
        }
    }

    /**
     * Uses get(0) of getSelectMOs, which is the lowest selected row in the table.
     */
    public void OnBtnQueryHistory() throws Exception {
        List<EnvVariable> selMos = getSelectMOs();
        if (ToolUtilities.isObjectEmpty(selMos)) {
            return;
        }
        SvnLogTablePanel.showDialog(selMos.get(0));
    }

    /**
     * Reads the chosen revision from the server inside a wait dialog. A null result throws, and
     * actionPerformed shows the error.
     */
    public void OnBtnRestoreSvn() throws Exception {
        List<EnvVariable> selMos = getSelectMOs();
        if (ToolUtilities.isObjectEmpty(selMos)) {
            return;
        }
        EnvVariable selVar = selMos.get(0);
        SVNLogEntryExt svnEntry = SvnLogTablePanel.showSelectDialog(selVar);
        if (svnEntry == null) {
            return;
        }

        EnvVariable verMo = (EnvVariable) JWaitDialog.showWaitDialog(dfcutil.getString("Get history version") + " : " + svnEntry.getRevision(), this, dfcutil.getDfcIntf(), "getHistoryVersion", new Object[] { selVar, svnEntry });
        if (verMo == null) {
            throw new RuntimeException("Can't get history version of this : " + svnEntry.getRevision());
        }
        try {
            // open a copy holding the history content in an editor tab
            selVar = (EnvVariable) selVar.clone();
            selVar.setName(verMo.getName());
            selVar.setValue(verMo.getValue());
            selVar.setType(verMo.getType());
            selVar.setDesc(verMo.getDesc());
            SvEnvVarOpener opener = new SvEnvVarOpener(selVar, null);
            opener.setForceRefresh(true);
            opener.setForceModifiedAfterOpen(true);
            dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, opener);
        } finally {
            refreshData();
        }
    }

    /**
     * Reloads first, then collects the function variables from the table rows and compiles each
     * one. A failure of any Throwable is recorded. If none fail, a success message is shown.
     */
    public void OnBtnCompileAll(){
        refreshData();
        List<EnvVariable> lstFunc=new ArrayList<EnvVariable>();
        for(int i=0;i<_model.getRowCount();i++){
            EnvVariable var=(EnvVariable) _model.getValueAt(i, 0);
            if(var.isFunction()){
                lstFunc.add(var);
            }
        }
        
        List<EnvVariable> failed=new ArrayList<EnvVariable>();
        for(EnvVariable func:lstFunc){
            try {
                FunctionWrapper.compileFunction(func);
            } catch (Throwable err) {
                failed.add(func);
            }
        }
        if(ToolUtilities.isObjectEmpty(failed)){
            JOptionPane.showMessageDialog(this,dfcutil.getString("Succeed to compile check all functions"));
            return;
        }
        // Its constructor calls the overridden createToolBar, so no toolbar appears. Modify opens
        // the variable in the main editor through SvGuiUtil instead of the edit dialog.
        final JEnvVarsTablePanel panel=new JEnvVarsTablePanel(){
            @Override
            public Box createToolBar() {
                return null;
            }
            @Override
            public void OnBtnModifyVar() {
                int iRow = jTbl_Vars.getSelectedRow();
                if (iRow < 0) {
                    return;
                }

                try {
                    EnvVariable selVar = (EnvVariable) _model.getValueAt(iRow, i_var);
                    SvGuiUtil.openEnvVarEditor(selVar);
                } catch (Exception exp) {
                    DetailErrorMsg.showError(this, exp);
                }
            }
        };
        // _env must be set before showEnvData; a null _env would disable the table and show none
        // of the failed functions.
        panel._env=_env;
        panel.showEnvData(failed);
        GuiUtil.JSimpleDialog dlg=GuiUtil.createSimpleDialog(panel, this,dfcutil.getInstance(),true);
        dlg.setTitle(dfcutil.getString("Found compile failed function as below"));
        dlg.pack();
        dlg.showModel(false);
    }
}
