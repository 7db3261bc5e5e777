/*
 * Edits a T_LJavaSQL job step in two tabs: one for Java code and one for a database connection.
 * showData stores the job editor and cell, and both the code panel's runtime-context hook and
 * getETLFromGui read them. getETLFromGui starts from a clone of the cell's stored step, or from a
 * new step, and writes the edited code and datasource into it. Edits in either panel are reported
 * to the single ModifyListener kept in _lsnr.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.common.util.IConnectDB;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_LJavaSQL;
import com.project.gui.common.ModifyListener;
import com.project.gui.tool.DBTool.JDBConnPanel;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.util.Map;

import javax.swing.JComponent;
import javax.swing.JTabbedPane;

import modeldef.com.telrito.dfc.physical.DBDatasource;

import org.mvel2.OpTime;
import org.mvel2.rmtLaunch.DebugEnvFactory;

public class JETLEditor_LJavaSQL extends JBasicETLEditor {
    
    JobEditor _jobEditor = null;
    ETLCell etlCell = null;
    
    public JETLEditor_LJavaSQL() {
        this(false);
    }
    
    public JETLEditor_LJavaSQL(boolean isOutputInternal) {
        
        // The anonymous code panel hands its work back to this editor: it takes the runtime
        // context from the stored job editor, builds ETL objects through this editor's
        // getETLFromGui, and reports code edits to the modify listener.
        jCodePanel = new JPsmCodePanel_LJava(dfcutil.getInstance(),isOutputInternal) {
    
            @Override
            public TRuntimeContext getExtendRC(boolean blReload) {
                // Until showData has set _jobEditor there is no context and null is returned, so
                // "$op_time$" is added only when a job editor supplies a context.
                TRuntimeContext rc = _jobEditor == null ? null : _jobEditor.getExtendRC(blReload);
                if (rc != null) {
                    // Each call writes "$op_time$" again from the op-time control, so a reload
                    // picks up the value currently shown.
                    rc.putGlobalParam("$op_time$", new OpTime(jOpTime.getOpTime()));
                }
                return rc;
            }
    
            @Override
            public TEtl getETLFromGui() throws Exception {
                return JETLEditor_LJavaSQL.this.getETLFromGui();
            }
            
            @Override
            public Map<String, Class> getOtherInputExtendClass(Map<String, Class> defaultInputClass) {
                // The parent's default input classes are kept and "$DB$" is added with type
                // IConnectDB; an existing "$DB$" entry would be replaced.
                defaultInputClass = super.getOtherInputExtendClass(defaultInputClass);
                defaultInputClass.put("$DB$",IConnectDB.class);
                return defaultInputClass ;
            }
    
            @Override
            protected DebugEnvFactory createDebugEnvFactory() {
                // Debug runs get a database-aware environment factory in place of the parent's
                // default one.
                return new JCodeEnvFactory_EnvDB();
            }
    
            public void OnCodeModified() {
                if (JETLEditor_LJavaSQL.this.getModifyListener() != null) {
                    JETLEditor_LJavaSQL.this.getModifyListener().OnListenerModified();
                }
            }
    
        };
    }
    
    /**
     * Create code panel to edit Java code.
     */
    public JPsmCodePanel_LJava jCodePanel;
    
    /**
     * Create code panel to edit database datasource.
     */
    JDBConnPanel jDbConnPanel = new JDBConnPanel() {
        public String getString(String sKey) {
            return dfcutil.getString(sKey);
        }
    
        // Hiding the name and pool-size fields leaves only the connection settings the step
        // stores.
        public boolean isNameVisible() {
            return false;
        }
    
        public boolean isPoolSizeVisible() {
            return false;
        }
    
        public void OnModified() {
            if (JETLEditor_LJavaSQL.this.getModifyListener() != null) {
                JETLEditor_LJavaSQL.this.getModifyListener().OnListenerModified();
            }
        }
    };
    
    
    @Override
    public JComponent getETLComponent() {
        
        // Adds a new tab pane to this panel on every call and returns the panel itself as the
        // editor component.
        setLayout(new GridLayout(1, 1));
        JTabbedPane jTab = new JTabbedPane();
        
        jTab.addTab(dfcutil.getString("LJava"), jCodePanel);
        jTab.addTab(dfcutil.getString("DB Datasource"), jDbConnPanel);
        
        add(jTab);
        this.setPreferredSize(new Dimension(800, 600));
        return this;
    }
    
    @Override
    public TEtl getETLFromGui() throws Exception {
        
        T_LJavaSQL script = null;
        // Unshown fields of the step come from the stored step's clone; with no cell or no stored
        // step, a new T_LJavaSQL is filled instead.
        if (etlCell != null && etlCell.getDpi() != null) {
            script = (T_LJavaSQL) etlCell.getDpi().clone();
        } else {
            script = new T_LJavaSQL();
        }
        
        script.setScript(jCodePanel.getCode(), false);
        // The connection panel's data is cast to DBDatasource, so any other type from that panel
        // throws ClassCastException here.
        script.setDatasource((DBDatasource) jDbConnPanel.getDBConnData());
        
        return script;
    }
    
    @Override
    public void showData(com.telrito.dfc.gui.job.JobEditor jobEditor, ETLCell cell) {
        this._jobEditor = jobEditor;
        this.etlCell = cell;
        
        // The cell is expected to hold a T_LJavaSQL; a null cell fails here before any field is
        // shown.
        T_LJavaSQL t = (T_LJavaSQL) etlCell.getDpi();
        
        jCodePanel.setCode(t.getSourceKey(), t.getScript());
        jDbConnPanel.showDBConnData(t.getDatasource());
    }
    
    ModifyListener _lsnr = null;
    
    @Override
    public ModifyListener getModifyListener() {
        return _lsnr;
    }
    
    @Override
    public void setModifyListener(ModifyListener lsnr) {
        _lsnr = lsnr;
    }
    
    @Override
    public void setModifyEnable(boolean blEditable) {
        // Editability is set on the innermost code component; a failure anywhere in that call
        // chain is printed and ignored, and editability stays as it was.
        try {
            jCodePanel.getCodePanel().getCodePanel().setEditable(blEditable);
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }
    
}
