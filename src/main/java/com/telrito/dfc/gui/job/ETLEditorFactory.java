/*
 * Picks and fills an editor for a cell's processor. createEditorPanel is the entry point.
 * prepareEditorPanel first tries runtime configuration matched by processor class, then built-in
 * editors chosen by processor type, and a null result makes createEditorPanel throw.
 * showEditorData gives JBasicETLEditor instances the managed object from the job editor's
 * attribute control, then has the editor load the cell.
 */
package com.telrito.dfc.gui.job;

import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.etlEditor.ETLEditorIntf;
import com.telrito.dfc.gui.job.etlEditor.JBasicETLEditor;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_JaclScript;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_LJava;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_LJavaEnvDB;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_LJavaSQL;
import com.telrito.dfc.gui.job.etlEditor.JETLEditor_OSProcess;
import com.telrito.dfc.gui.model.toolConf.MoBaseUserCtrl;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfItem;
import com.telrito.dfc.mgr.RuntimeTools.conf.RTConfig;
import com.telrito.dfc.mgr.etl.DataProcessorIntf;
import com.telrito.dfc.mgr.etl.component.T_JaclScript;
import com.telrito.dfc.mgr.etl.component.T_LJavaEnvDB;
import com.telrito.dfc.mgr.etl.component.T_LJavaSQL;
import com.telrito.dfc.mgr.etl.component.T_LJavaScript;
import com.telrito.dfc.mgr.etl.component.T_OSProcess;
import com.telrito.model.inf.ManagedData;

/**
 * ETL编辑器的工厂类<br>
 * 理论上, 不同的类型需要使用不同的编辑器
 */
public class ETLEditorFactory {
    
    /**
     * 针对当前的ETL对象, 得到一个可控制和编辑的GUI 组件
     * @param jobEditor 添加的组件中, 如果需要使用jad3打开窗口等, 需要设置其父组件(Owner)
     * @return 对应此类ETL的编辑器
     * @throws Exception
     */
    public static ETLEditorIntf prepareEditorPanel(JobEditor jobEditor, ETLCell cell) throws Exception{
        // Precondition: the cell has a processor, since its class is read at once.
        ETLEditorIntf cmp = null;
        final RTConfItem confItem = dfcutil.getRTConfig().findConfByEtlClass(cell.getDpi().getClass());
        if(confItem!=null){
            cmp = RTConfig.createEditor(confItem,true);
        }
        if(cmp==null){
        // The two specific subtypes are tested before the general script editor. Any other
        // T_LJavaScript gets JETLEditor_LJava.
        if(cell.getDpi() instanceof T_LJavaScript){
            if(cell.getDpi() instanceof T_LJavaEnvDB){
                JETLEditor_LJavaEnvDB editor = new JETLEditor_LJavaEnvDB(true);
                cmp=  editor;
            }else if(cell.getDpi() instanceof T_LJavaSQL){
                JETLEditor_LJavaSQL editor = new JETLEditor_LJavaSQL(true);
                cmp=  editor;
            } else {
                JETLEditor_LJava editor = new JETLEditor_LJava(true);
                cmp=  editor;
            } 
        }else if(cell.getDpi() instanceof T_JaclScript){
            JETLEditor_JaclScript editor = new JETLEditor_JaclScript();
            cmp =  editor;
        }else if(cell.getDpi() instanceof T_OSProcess){
            JETLEditor_OSProcess editor = new JETLEditor_OSProcess();
            cmp=  editor;
        }
        }
        // Null means no editor applies, for any type not matched above.
        return cmp;
    }
    public static void showEditorData(ETLEditorIntf etlEditor,JobEditor jobEditor,ETLCell cell) throws Exception {
        if(etlEditor!=null){
            if(etlEditor instanceof JBasicETLEditor){
                // The managed object is set only when the job editor has an attribute control.
                final MoBaseUserCtrl moCtrl = jobEditor.getMoAttrCtrl();
                if(moCtrl!=null){
                    final ManagedData psm= (ManagedData) moCtrl.getMO();
                    ((JBasicETLEditor)etlEditor).setMo(psm);
                }
            }
        }
        etlEditor.showData(jobEditor, cell);
    }

    /**
     * 针对当前的ETL对象, 得到一个可控制和编辑的GUI 组件
     * @param jobEditor 添加的组件中, 如果需要使用jad3打开窗口等, 需要设置其父组件(Owner)
     * @return 对应此类ETL的编辑器
     * @throws Exception
     */
      public static ETLEditorIntf createEditorPanel(JobEditor jobEditor, ETLCell cell) throws Exception{
        final ETLEditorIntf etlEditor = prepareEditorPanel(jobEditor, cell);
        // The message is the localized "Do not support modify" text, then " : ", then the cell
        // key.
        if(etlEditor==null) throw new RuntimeException(dfcutil.getString("Do not support modify") +" : "+ cell.getKey());
        showEditorData(etlEditor, jobEditor, cell);
        return etlEditor;
    }
      /**
       * A thin wrapper over the editor's own getETLFromGui.
       */
      public static DataProcessorIntf getETLFromGui(ETLEditorIntf editor) throws Exception{
          return editor.getETLFromGui();
      }
}
