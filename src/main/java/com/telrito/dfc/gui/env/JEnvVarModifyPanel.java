/*
 * Swing panel for viewing, creating and editing one variable of an environment (EnvMO). The type
 * combo drives the form: OnSelTypeChanged hides every editor row and then shows only those that
 * fit the selected type. showVariable loads a variable into the widgets, and getDataFromGui reads
 * them back into an EnvVariable and checks the naming rules. showEditDialog joins the two in a
 * modal loop that reopens the dialog after each failed save. Every child editor reports edits
 * through fireModified, which stays silent while data is being shown and otherwise calls the
 * overridable OnModified hook.
 */
package com.telrito.dfc.gui.env;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.PsmFlow.GuiRestorer;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.RCDynamicGetter;
import com.telrito.dfc.gui.job.RCGetter;
import com.telrito.dfc.gui.job.etlEditor.JCodePanel_LJava;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.env.FunctionWrapper;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.model.exception.McValidationException;
import com.project.gui.MvelEditor.JMvelEditor;
import com.project.gui.common.DBDataSourceIntf;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.tool.DBTool.JDBConnPanel;

import dr.rice.cs.drjava.ui.JBasicCodePanel;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.DocumentEvent;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.dfc.physical.DBDatasource;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

import org.mvel2.OpTime;
import org.mvel2.ast.Function;

public class JEnvVarModifyPanel extends JPanel implements GuiRestorer {
    /**
     * Both are set by showVariable; a null or negative-ID _var makes isCreate() true.
     */
    protected EnvMO _env = null;
    protected EnvVariable _var = null;
    protected Box mainBox;
    /**
     * Six entries, each a KeyValuePair of type key and localized label; the keys are the strings
     * that the renderer, OnSelTypeChanged and OnBtnShowHelp compare against.
     */
    protected JComboBox jCmb_Type = new JComboBox(new Object[]{new KeyValuePair("TYPE_NORMAL", dfcutil.getString("TYPE_NORMAL")), new KeyValuePair("TYPE_PASSWD", dfcutil.getString("TYPE_PASSWD")), new KeyValuePair("TYPE_DS", dfcutil.getString("TYPE_DS")), new KeyValuePair("TYPE_FUNC", dfcutil.getString("TYPE_FUNC")), new KeyValuePair("TYPE_SERVER", dfcutil.getString("TYPE_SERVER")), new KeyValuePair("TYPE_PROP", dfcutil.getString("TYPE_PROP"))});
    protected JTextField jTxt_Name = new JTextField("");
    protected JTextArea jTxt_Value = new JTextArea("");
    protected JPasswordField jTxt_Pwd = new JPasswordField();
    protected JTextArea jTxt_Desc = new JTextArea();
    protected JTabbedPane jTab_Code = new JTabbedPane();
    protected JTextArea jTxt_CodeDesc = new JTextArea();
    protected JButton jBtn_Example = new JButton("  " + dfcutil.getString("Example"), GuiResource.getIcon("help_rect_16.png"));
    /**
     * These row boxes are built in jbInit and only toggled afterwards, so OnSelTypeChanged must
     * not run before jbInit has created them.
     */
    protected Box jBox_Name = null;
    protected Box jBox_TextValue = null;
    protected Box jBox_TextDesc = null;
    protected Box jBox_Password = null;
    protected Box jBox_EnvProp = null;
    protected Box jBox_ServerPanel = null;

    /**
     * Connection editor with the name and pool-size fields hidden; every edit is forwarded to
     * fireModified.
     */
    protected JDBConnPanel jDbConnPanel = new JDBConnPanel() {//DB设置
        public String getString(String sKey) {
            return dfcutil.getString(sKey);
        }

        public boolean isNameVisible() {
            return false;
        }

        public boolean isPoolSizeVisible() {
            return false;
        }

        public void OnModified() {
            JEnvVarModifyPanel.this.fireModified();
        }

        // Tests the values currently typed into the fields, not the saved variable. Any Throwable,
        // including errors, ends in the detailed error dialog instead of leaving the handler.
        public void OnTestConn() {
            try {
                DBDataSourceIntf data = getDBConnData();
                dfcutil.getDfcIntf().testConnectDB(data);
                JOptionPane.showMessageDialog(this, getString("Connection is OK") + "!");
            } catch (Throwable exp) {
                exp.printStackTrace();
                DetailErrorMsg.showError(this, getString("Connection DB failed. Database setting is incorrect."), exp);
            }
        }

    };
    /**
     * Like the two panels below, this anonymous subclass only forwards its change notice to
     * fireModified.
     */
    public JEnvPropertyPanel jEnvPropPanel = new JEnvPropertyPanel() {
        @Override
        public void fireChanged(){
            JEnvVarModifyPanel.this.fireModified();
        }
    };
    public JEnvServerPanel jEnvServerPanel = new JEnvServerPanel(){
        @Override
        public void fireChanged(){
            JEnvVarModifyPanel.this.fireModified();
        }
    };
    protected DsPropertyPanel jDsPropPanel = new DsPropertyPanel() {
        @Override
        public void fireChanged(){
            JEnvVarModifyPanel.this.fireModified();
        }
    };

    /**
     * 获取代码执行运行时需要使用的虚拟的RuntimeContext.
     */
    public TRuntimeContext getVirtualRC() {
        // If prepareEnvRC throws, the assignment never happens, so the fresh empty context is
        // returned and the exception is only printed.
        TRuntimeContext rc = new TRuntimeContext();
        try {
            rc = dfcutil.getDfcIntf().prepareEnvRC(rc, _env, new OpTime(System.currentTimeMillis()), true);
            if (_var != null) {
                // Drops the edited variable's own name from the globals, so code under edit cannot
                // read that variable's stored value.
                rc.getGlobalParams().remove(_var.getEnvVarName());
            }
            FunctionWrapper.prepareDebug(rc.getGlobalParams());
        } catch (Exception exp) {
            exp.printStackTrace();
        }
        return rc;
    }

    public JCodePanel_LJava jCodePanel = null;

    //是否把输出信息显示在本地的控制台中.如果false,显示到IDE主程序的IDE控制台中.
    protected boolean _isOutputInternal = false;

    public JEnvVarModifyPanel(boolean isOutputInternal) {
        // Must be assigned before jbInit, because the code panel is constructed there with this
        // flag.
        _isOutputInternal = isOutputInternal;
        jbInit();
    }


    public void jbInit() {
        // Code editor used for function and expression types; its overrides tie run output,
        // completion input and the runtime context to this panel.
        jCodePanel = new JCodePanel_LJava(dfcutil.getInstance(), _isOutputInternal) {

            public void OnCodeModified() {
                JEnvVarModifyPanel.this.fireModified();
            }

            @Override
            public void initAgentCmbox() {
                super.initAgentCmbox();
                // Environment variable code runs in the local process by default.
                selectAgent("LAUNCH_IN_LOCAL_PROCESS");//环境变量默认用本地
            }

            //增加帮助工具栏.
            @Override
            public JToolBar initToolbar() {
                JToolBar tb = super.initToolbar();
                tb.add(MBox.HGlue());
                tb.add(jBtn_Example);
                return tb;
            }

            // Fills the passed map, which is also returned, with name-to-class pairs. $DB$ maps to
            // IConnectDB, and each global parameter maps to its value's runtime class, or Object
            // when the value is null; e.g. a global "host" holding "abc" maps to String.class. The
            // edited variable's name is removed last, so it is absent even if it was passed in.
            public Map<String, Class> getOtherInputExtendClass(Map<String, Class> defaultInputClass) {
                // false reuses the cached context; showValue forces a reload with
                // getExtendRC(true).
                TRuntimeContext rc = getExtendRC(false);
                defaultInputClass.put("$DB$", IConnectDB.class);
                if (rc != null && rc.hasGlobalParams()) {
                    for (Map.Entry<String, Object> entry : rc.getGlobalParams().entrySet()) {
                        String sAttName = entry.getKey();
                        Object objValue = entry.getValue();
                        defaultInputClass.put(sAttName, objValue == null ? Object.class : objValue.getClass());
                    }
                }

                if (_var != null) {
                    defaultInputClass.remove(_var.getEnvVarName());
                }
                return defaultInputClass;
            }

            public T_LJavaScript callback_getETLFromGui() throws Exception {
                return null;
            }

            public String getEnv() {
                return _env == null ? null : _env.getName();
            }

            public void OnBeginRunning() {
                super.OnBeginRunning();
                dfcutil.fireSyncGuiEvent("PRINT_DEBUG_CONSOLE", getSourceKey(), "", Integer.valueOf(1), true);
            }

            public void printOutput(String msg, int iMsgType) {
                // Prints in the panel's own console when output is internal, otherwise sends the
                // message to the IDE debug console under this panel's source key.
                if (isOutputInternal()) {
                    super.printOutput(msg, iMsgType);
                } else {
                    dfcutil.fireSyncGuiEvent("PRINT_DEBUG_CONSOLE", getSourceKey(), msg, Integer.valueOf(iMsgType), false);
                }
            }

            public void clearOutput() {
                super.clearOutput();
                dfcutil.fireSyncGuiEvent("CLEAR_DEBUG_CONSOLE", getSourceKey());
            }


            // Created lazily and then reused; the getter is given this panel and the method name
            // "getVirtualRC", which is the method defined above.
            RCGetter _rcGetter = null;

            public RCGetter getRCGetter() {
                if (_rcGetter == null) {
                    _rcGetter = new RCDynamicGetter(JEnvVarModifyPanel.this, "getVirtualRC");
                }
                return _rcGetter;
            }

            public TRuntimeContext getExtendRC(boolean blReload) {
                return getRCGetter().getRC(blReload);
            }

            public void OnOpenDeclaration(String sName, Class clazz) throws Exception {
                SVSubject subject = null;
                // A subject is looked up only for SVEnvMo environments; for any other environment
                // null is passed on.
                if (_env != null && _env instanceof SVEnvMo) {
                    subject = (SVSubject) dfcutil.getDfcIntf().getMo(_env.getPDN());
                }
                SvGuiUtil.gotoDeclaration(getEnv(), sName, clazz, subject);
            }
        };
        // Seeds the editor with default imports under an empty source key until showValue sets the
        // real one.
        jCodePanel.setCode("", "import java.util.*;\nimport java.io.*;\nimport java.lang.*;\n//END DEFAULT IMPORT\n");
        jTab_Code.addTab(dfcutil.getString("Code"), jCodePanel);
        jTab_Code.addTab(dfcutil.getString("Description"), new JScrollPane(jTxt_CodeDesc));

        // Picks the icon from the type key. Keys that match no branch, including TYPE_NORMAL, get
        // the generic variable icon.
        jCmb_Type.setRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value != null && value instanceof KeyValuePair) {
                    String sType = (String) ((KeyValuePair) value).getKey();
                    if (ToolUtilities.compareString("TYPE_DS", sType) == 0) {
                        setIcon(GuiResource.getIcon("dfc/ds_16.png"));
                    } else if (ToolUtilities.compareString("TYPE_PASSWD", sType) == 0) {
                        setIcon(GuiResource.getIcon("dfc/password_16.png"));
                    } else if (ToolUtilities.compareString("TYPE_FUNC", sType) == 0) {
                        setIcon(GuiResource.getIcon("com/ide/function_16.png"));
                    } else if (ToolUtilities.compareString("TYPE_EXP", sType) == 0) {
                        setIcon(GuiResource.getIcon("com/ide/expression.png"));
                    } else if (ToolUtilities.isStringEqual("TYPE_SERVER", sType)) {
                        setIcon(GuiResource.getIcon("dfc/server2.png"));
                    } else if (ToolUtilities.isStringEqual("TYPE_PROP", sType)) {
                        setIcon(GuiResource.getIcon("dfc/property_16.png"));
                    } else {
                        setIcon(GuiResource.getIcon("com/ide/variable.png"));
                    }
                }
                return this;
            }
        });

        mainBox = Box.createVerticalBox();
        int iLabelWidth = 90;
        int iTextRightWidth = 2;

        mainBox.add(MBox.VStrut(2));
        // Rows are stacked in the order they are added: type, name, description, property, server,
        // value, password, DB connection, DS properties, code tabs.
        mainBox.add(MBox.createHBar(22, new Component[]{new GuiUtil.RightLabel(dfcutil.getString("Variable Type") + "  :  ", iLabelWidth), MBox.HStrut(3), jCmb_Type, MBox.HStrut(iTextRightWidth)}));
        mainBox.add(MBox.VStrut(1));

        jBox_Name = MBox.createHBar(22, new Component[]{new GuiUtil.RightLabel(dfcutil.getString("Variable Name") + "  :  ", iLabelWidth), MBox.HStrut(3), jTxt_Name, MBox.HStrut(iTextRightWidth)});
        mainBox.add(jBox_Name);
        mainBox.add(MBox.VStrut(1));

        JScrollPane txtDesc = new JScrollPane(jTxt_Desc);
        // The zero preferred size keeps the text content from setting the size of the surrounding
        // row.
        txtDesc.setPreferredSize(new Dimension(0, 0));
        JScrollPane txtValue = new JScrollPane(jTxt_Value);
        txtValue.setPreferredSize(new Dimension(0, 0));
        jBox_TextDesc = MBox.createHBar(120, new Component[]{new GuiUtil.RightLabel(dfcutil.getString("Description") + "  :  ", iLabelWidth), MBox.HStrut(3), txtDesc, MBox.HStrut(iTextRightWidth)});
        jBox_TextDesc.setPreferredSize(new Dimension(0, 120));
        mainBox.add(jBox_TextDesc);
        mainBox.add(MBox.VStrut(1));

        // The value row is built here but added only after the property and server rows, which is
        // why it sits below them.
        jBox_TextValue = MBox.createHBar(200, new Component[]{new GuiUtil.RightLabel(dfcutil.getString("Variable Value") + "  :  ", iLabelWidth), MBox.HStrut(3), txtValue, MBox.HStrut(iTextRightWidth)});
        mainBox.add(MBox.VStrut(1));

        // Password row, shown only for TYPE_PASSWD; it shares the "Variable Value" label with the
        // plain value row.
        jBox_Password = MBox.createHBar(22, new Component[]{new GuiUtil.RightLabel(dfcutil.getString("Variable Value") + "  :  ", iLabelWidth), MBox.HStrut(3), jTxt_Pwd, MBox.HStrut(iTextRightWidth)});//密码

        jBox_EnvProp = MBox.createHBar(1024, new Component[]{new GuiUtil.RightLabel(dfcutil.getString("Property") + "  :  ", iLabelWidth), MBox.HStrut(3), jEnvPropPanel, MBox.HStrut(iTextRightWidth)});
        mainBox.add(jBox_EnvProp);
        jBox_ServerPanel = MBox.createHBar(1024, new Component[]{new GuiUtil.RightLabel(dfcutil.getString("Server Info") + "  :  ", iLabelWidth), MBox.HStrut(3), jEnvServerPanel, MBox.HStrut(iTextRightWidth)});
        mainBox.add(jBox_ServerPanel);


        mainBox.add(jBox_TextValue);
        mainBox.add(jBox_Password);
        mainBox.add(jDbConnPanel);
        mainBox.add(jDsPropPanel);
        mainBox.add(jTab_Code);
        mainBox.setBorder(BorderFactory.createEmptyBorder(1, 2, 2, 2));

        try {
            // Gives the connection fields the values of an empty DBDatasource; a validation
            // failure is only printed.
            jDbConnPanel.showDBConnData(new DBDatasource());
        } catch (McValidationException exp) {
            exp.printStackTrace();
        }

        setLayout(new GridLayout(1, 1));
        add(mainBox);

        setPreferredSize(new Dimension(750, 520));
        // In this class _isEditable is still true at this point, so this branch disables anything
        // only when a subclass overrides isEditable.
        if (!isEditable()) {
            GuiUtil.disableAllComponents(this);
        }
        jCmb_Type.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JEnvVarModifyPanel.this.OnSelTypeChanged();
            }
        });
        // The combo starts on its first item, TYPE_NORMAL, so this initial call shows the name,
        // description and plain value rows.
        OnSelTypeChanged();
        jBtn_Example.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                JEnvVarModifyPanel.this.OnBtnShowHelp();
            }
        });

        {
            //注册组件变更事件
            jCmb_Type.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JEnvVarModifyPanel.this.fireModified();
                }
            });

            // A single listener instance is shared by all five text documents.
            GuiUtil.MyDocumentListener lsnr = new GuiUtil.MyDocumentListener() {
                public void fireDocumentChanged(DocumentEvent e) {
                    JEnvVarModifyPanel.this.fireModified();
                }
            };

            jTxt_Name.getDocument().addDocumentListener(lsnr);
            jTxt_Desc.getDocument().addDocumentListener(lsnr);
            jTxt_Pwd.getDocument().addDocumentListener(lsnr);
            jTxt_Value.getDocument().addDocumentListener(lsnr);
            jTxt_CodeDesc.getDocument().addDocumentListener(lsnr);
        }

    }

    public EnvVariable getDataFromGui() throws Exception {
        EnvVariable var = null;
        // Works on a clone of the shown variable when editing, or on a new EnvVariable when
        // nothing was shown.
        if (_var == null) {
            var = new EnvVariable();
        } else {
            var = (EnvVariable) _var.clone();
        }

        // Set first as a default; the function and expression branches overwrite it with the code
        // tab's description.
        var.setDesc(jTxt_Desc.getText().trim());
        var.setType((String) GuiUtil.getComboValue(jCmb_Type));
        if (var.isDatasource()) {
            var.setName(jTxt_Name.getText());
            DBDataSourceIntf ds = jDbConnPanel.getDBConnData();
            ds.setUserMap(jDsPropPanel.getValue());
            var.setDBDatasource(ds);
        } else if (var.isFunction()) {
            var.setValue(jCodePanel.getCode());
            // The function's name comes from the compiled code, not from the name field. A compile
            // failure propagates, and showEditDialog shows it and reopens the dialog.
            Function func = FunctionWrapper.compileFunction(var);
            var.setName(func.getAbsoluteName());
            var.setDesc(jTxt_CodeDesc.getText());
        } else if (var.isExpression()) {
            var.setName(jTxt_Name.getText());
            var.setValue(jCodePanel.getCode());
            var.setDesc(jTxt_CodeDesc.getText());
        } else if (var.isPassword()) {
            var.setName(jTxt_Name.getText());
            var.setValue(jTxt_Pwd.getText());
        } else if (var.isServerInfo()){
            var.setName(jTxt_Name.getText());
            var.setValue(jEnvServerPanel.getValue().saveJson());
        } else if (var.isProperty()){
            var.setName(jTxt_Name.getText());
            var.setValue(jEnvPropPanel.getValue().saveJson());
        } else {
            var.setName(jTxt_Name.getText());
            var.setValue(jTxt_Value.getText());
        }

        // Only reached for an existing _var, because isCreate() is true for null. For a function
        // this rejects a rename of the definition in the code.
        if (!isCreate() && !ToolUtilities.isStringEqual(var.getName(), _var.getName())) {
            throw new Exception(dfcutil.getString("Name can not be modified"));
        }

        // On create, any existing variable with the same name in this environment makes the save
        // fail.
        if (isCreate() && null != dfcutil.getDfcIntf().getEnvVar(_env, var.getName())) {
            throw new Exception(dfcutil.getString("Found duplicate variable name"));
        }

        return var;
    }

    public boolean isCreate() {
        // A negative ID also counts as new, e.g. an ID of -1; only then is the name field
        // editable.
        return _var == null || _var.getID() < 0;
    }

    public void showVariable(EnvMO env, EnvVariable var) {
        showVariable(env, var, false);
    }

    public void showVariable(EnvMO env, EnvVariable var, boolean isUpdateData) {
        // Set before any widget is filled, so the document and combo listeners do not raise
        // OnModified. The finally block clears it even on the early return.
        _isShowData = true;
        try {
            _var = var;
            _env = env;
            // _var and _env are assigned even when one of them is null, but the widgets then keep
            // whatever they showed before.
            if (_var == null || _env == null) {
                return;
            }

            jTxt_Name.setText(_var.getName());
            jTxt_Name.setEditable(isCreate());
            jTxt_Desc.setText(ToolUtilities.getString(_var.getDesc(), ""));
            jTxt_CodeDesc.setText(ToolUtilities.getString(_var.getDesc(), ""));

            // Property and server data are loaded here; showValue only writes their raw value into
            // the hidden plain value field.
            if(_var.isProperty()){
                jEnvPropPanel.showData(_var.getEnvProperty());
            } else if (_var.isServerInfo()){
                jEnvServerPanel.showData(_var.getServerInfo());
            }
            
            GuiUtil.setComboSelValue(jCmb_Type, _var.getType());
            OnSelTypeChanged();
            showValue(isUpdateData);
        } finally {
            _isShowData = false;
        }
    }

    public void showValue(boolean isUpdateData) {
        // The source key is the variable name passed through dfcutil.getString, and it labels the
        // code panel's console output.
        String srcKey = dfcutil.getString(_var.getName());

        jCodePanel.setSourceKey(srcKey);
        jCodePanel.setInputExtend(null);
        jCodePanel.setExtendClassBin(null);
        // Reloading here rebuilds the runtime context from getVirtualRC, so completion and runs
        // see the current environment state.
        jCodePanel.getExtendRC(true);//#true.每次显示数据时重新加载,以保证所有逻辑都是新的.

        if (_var.isDatasource()) {
            DBDataSourceIntf ds = _var.getDBDatasource();
            jDbConnPanel.showDBConnData(ds);
            jDsPropPanel.showData(ds);
        } else if (_var.isFunction()) {
            jCodePanel.setCode(srcKey, _var.getValue(), isUpdateData);
        } else if (_var.isExpression()) {
            jCodePanel.setCode(srcKey, _var.getValue(), isUpdateData);
        } else if (_var.isPassword()) {
            jTxt_Pwd.setText(_var.getValue());
        } else {
            jTxt_Value.setText(_var.getValue());
        }
    }

    /**
     * Hides every type-specific row first, so switching types never leaves a row from the previous
     * type visible. Name and description are shown by default.
     */
    public void OnSelTypeChanged() {
        jDbConnPanel.setVisible(false);
        jDsPropPanel.setVisible(false);
        jBox_TextValue.setVisible(false);
        jBox_Password.setVisible(false);
        jTab_Code.setVisible(false);
        jBox_EnvProp.setVisible(false);
        jBox_ServerPanel.setVisible(false);
        jBox_Name.setVisible(true);
        jBox_TextDesc.setVisible(true);

        String sType = (String) GuiUtil.getComboValue(jCmb_Type);
        if (ToolUtilities.isStringEqual(sType, "TYPE_DS")) {
            jDbConnPanel.setVisible(true);
            jDsPropPanel.setVisible(true);
        } else if (ToolUtilities.isStringEqual(sType, "TYPE_FUNC")) {
            jTab_Code.setVisible(true);
            // Functions hide the name row because getDataFromGui takes the name from the compiled
            // code. The code tab carries its own description, which replaces the general one.
            jBox_Name.setVisible(false);
            jBox_TextDesc.setVisible(false);
        } else if (ToolUtilities.isStringEqual(sType, "TYPE_EXP")) {
            jTab_Code.setVisible(true);
            jBox_TextDesc.setVisible(false);
        } else if (ToolUtilities.isStringEqual(sType, "TYPE_NORMAL")) {
            jBox_TextValue.setVisible(true);
        } else if (ToolUtilities.isStringEqual(sType, "TYPE_PROP")) {
            jBox_EnvProp.setVisible(true);
        } else if (ToolUtilities.isStringEqual(sType, "TYPE_SERVER")) {
            jBox_ServerPanel.setVisible(true);
        } else if (ToolUtilities.isStringEqual(sType, "TYPE_PASSWD")) {
            jBox_Password.setVisible(true);
        }
    }

    /**
     * Static, so every dialog opened later reuses the size of the last one that was closed.
     */
    protected static int iDftWidth = 1000;
    protected static int iDftHeight = 680;

    public static void showEditDialog(Component parent, EnvMO env, EnvVariable var) {
        JEnvVarModifyPanel varPanel = new JEnvVarModifyPanel(true);
        varPanel.showVariable(env, var, false);
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(varPanel, parent, dfcutil.getInstance(), false);
        dlg.setPreferredSize(new Dimension(iDftWidth, iDftHeight));
        // The OK button is shown only when writing is allowed and the user has the create/update
        // privilege for this variable and environment.
        dlg.getOkButton().setVisible(dfcutil.isNormalWritable() && smGuiUtil.hasPrivilege("ENV_VAR_CREATE_UPDATE",var,env));
        // Repeats until Cancel or a successful save. A validation or save error is shown, then the
        // dialog reopens with the user's input intact.
        while (true) {
            boolean blOK = dlg.showModel();
            iDftWidth = dlg.getWidth();//保存大小
            iDftHeight = dlg.getHeight();
            if (!blOK) {
                return;
            }
            try {
                EnvVariable newVar = varPanel.getDataFromGui();
                varPanel.saveEnv(env, newVar);
                return;
            } catch (Exception exp) {
                DetailErrorMsg.showError(dlg, exp);
            }
        }
    }

    /**
     * Saves through the backend under the environment's name; subclasses may override it to save
     * elsewhere.
     */
    public void saveEnv(EnvMO env, EnvVariable newVar) throws Exception {
        dfcutil.getDfcIntf().saveEnvVar(env.getName(), newVar);
    }

    public void OnBtnShowHelp() {

        // The default sample shows a function definition; the expression type gets a one-line
        // return statement instead.
        String sCode = "def func_demo(a, b, c)\n{\n    String d=a+b+c;\n    return d\n}\n\n\n//Test code\nfunc_demo(\"A\", \"B\", \"C\");";
        String sType = (String) GuiUtil.getComboValue(jCmb_Type);
        if (ToolUtilities.isStringEqual(sType, "TYPE_EXP")) {
            sCode = "return String.format(\"%04d-%02d-%02d\", new Object[]{2011, 3, 15});";
        }

        JMvelEditor jCodeHelp = new JMvelEditor(null);
        jCodeHelp.setCode("help", sCode);

        int iWidth = 350;
        jCodeHelp.setPreferredSize(new Dimension(iWidth, 250));

        JPopupMenu pop = new JPopupMenu();
        pop.add(jCodeHelp);
        // x = button width − 350 puts the popup's right edge at the button's right edge, and y
        // places it just below the button.
        pop.show(jBtn_Example, jBtn_Example.getWidth() - iWidth, jBtn_Example.getHeight());
    }


    //是否正在显示数据,如果正在显示数据则直接忽略fireModify事件了
    protected boolean _isShowData = false;
    //触发数据变化事件
    protected void fireModified() {
        // Edits made by showVariable itself are dropped here, so only user edits reach OnModified.
        if (_isShowData) {
            return;
        }

        OnModified();
    }

    //当模型被更改时触发此事件
    public void OnModified() {

    }


    /**
     * Copies the caret and the top visible text offset from this panel's code editor to the one in
     * newComp, which must be a JEnvVarModifyPanel or the cast fails. Offsets of 0 are not copied.
     */
    public void restoreGui(Component newComp) {
        JBasicCodePanel baseCodePanel = this.jCodePanel.getCodePanel().getCodePanel();//恢复代码窗口的焦点和显示位置
        int pos = baseCodePanel.getCaretPosition();
        Rectangle rect = baseCodePanel.getVisibleRect();
        // The model offset at the top-left of the visible area, 5 pixels down, marks the first
        // visible line; it is applied after the caret.
        int iVisiblePosition = baseCodePanel.viewToModel(new Point(rect.x, rect.y + 5));

        JBasicCodePanel newPanel = ((JEnvVarModifyPanel) newComp).jCodePanel.getCodePanel().getCodePanel();
        if (pos > 0) {
            newPanel.setCaretPos(pos);
        }
        if (iVisiblePosition > 0) {
            newPanel.setCaretPosition(iVisiblePosition);
        }
    }

    //是否是可编辑的状态
    protected boolean _isEditable = true;

    /**
     * Must be called after construction, because jbInit checks isEditable only once. The agent
     * combo and the op-time field are re-enabled so code can still be run while browsing, though
     * it cannot be saved.
     */
    public void disableEdit() {
        GuiUtil.disableAllComponents(this);
        _isEditable = false;
        //方便在浏览时,输入一些代码.但不能保存.
        this.jCodePanel.jCmb_Agent.setEnabled(true);
        GuiUtil.setAllChildEditable(this.jCodePanel.jOpTime, true);
    }

    public boolean isEditable() {
        return _isEditable;
    }

}
