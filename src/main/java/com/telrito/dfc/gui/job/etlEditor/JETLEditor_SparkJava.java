/*
 * Edits a T_SparkJava step in a Java IDE panel whose toolbar has an extra Example button. The
 * anonymous IDE panel passes its work back to this editor: it takes the runtime context from the
 * job editor stored by showData, builds ETL objects through getETLFromGui, and reports code edits
 * to the modify listener. getExtendRC reads _jobEditor directly, so showData must run before the
 * IDE asks for a context. On save, the edited code goes into the step, and when the step then has
 * a source key, its name and description are taken from that key.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.mgr.SourceKeyUtil;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.T_SparkJava;
import com.project.gui.Javac.JavaEditor;
import com.project.gui.Javac.JavaIDEPanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.ModifyListener;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

public class JETLEditor_SparkJava extends JBasicETLEditor {
    
    JobEditor _jobEditor = null;
    ETLCell etlCell = null;
    
    public JETLEditor_SparkJava() {
        this(false);
    }
    
    public JETLEditor_SparkJava(boolean isOutputInternal) {
        javaIDE = new JavaIDEPane_dfc(dfcutil.getInstance(), isOutputInternal) {
            
            @Override
            public JToolBar initToolbar() {
                // Adds an Example button at the right end of the parent's toolbar, after a glue;
                // it opens a sample component in a popup.
                jBtn_Example = new JButton("  " + dfcutil.getString("Example"), GuiResource.getIcon("help_rect_16.png"));
                jBtn_Example.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        OnBtnShowHelp();
                    }
                });
                
                JToolBar toolBar = super.initToolbar();
                toolBar.add(MBox.HGlue());
                toolBar.add(jBtn_Example);
                return toolBar;
            }
            
            // Kept as a field so OnBtnShowHelp can anchor its popup to the button.
            protected JButton jBtn_Example;
            
            
            public void OnCodeModified() {
                if (JETLEditor_SparkJava.this.getModifyListener() != null) {
                    JETLEditor_SparkJava.this.getModifyListener().OnListenerModified();
                }
            }
            
            @Override
            public TRuntimeContext getExtendRC(boolean blReload) {
                // No null check is made, so _jobEditor must already have been set by showData.
                return _jobEditor.getExtendRC(blReload);
            }
            
            @Override
            public TEtl getETLFromGui() throws Exception {
                return JETLEditor_SparkJava.this.getETLFromGui();
            }
            
            public void OnBtnShowHelp() {
                // The sample is a class that extends JavaSparkExecutor and overrides execute,
                // whose return value is the step's result; its loop only sleeps, as placeholder
                // work.
                String sCode = "package com.telrito.spark.components;\n\n";
                sCode += "import java.io.Serializable;\n";
                sCode += "import com.telrito.dfc.mgr.etl.component.JavaSparkExecutor;\n";
                sCode += "import com.telrito.common.util.ToolUtilities;\n";
                sCode += "public class SparkComponent extends JavaSparkExecutor\n";
                sCode += "{\n";
                sCode += "    public Object execute() throws Exception\n";
                sCode += "    {\n";
                sCode += "        for (int i=0; i<100; i++)\n";
                sCode += "        {\n";
                sCode += "           ToolUtilities.sleep(100);\n";
                sCode += "        }\n";
                sCode += "        // To return RDD, PairRDD or something like that.\n";
                sCode += "        return null;\n";
                sCode += "    }\n";
                sCode += "}";
                JavaEditor jCodeHelp = new JavaEditor(null);
                // The sample has no main method, so the editor is told to ignore the missing
                // main-class error.
                jCodeHelp.setIgnoreMainClassError(true);
                jCodeHelp.setCode("SparkComponent.java", sCode);
                int iWidth = 550;
                
                jCodeHelp.setPreferredSize(new Dimension(iWidth, 400));
                
                JPopupMenu pop = new JPopupMenu();
                pop.add(jCodeHelp);
                // An x of button width minus 550 lines the popup's right edge up with the button's
                // right edge, just below it; a 90-pixel button puts the popup's left edge at -460.
                pop.show(jBtn_Example, jBtn_Example.getWidth() - iWidth, jBtn_Example.getHeight());
            }
            
            public void OnOpenExtDeclaration(CodeDeclareInfo dec) throws Exception {
                // Declarations outside the edited code are opened through SvGuiUtil.
                SvGuiUtil.gotoJavaDeclaration(dec);
            }
            
            
        };
    }
    
    /**
     * Create code panel to edit Java code.
     */
    public JavaIDEPanel javaIDE;
    
    @Override
    public JComponent getETLComponent() {
        
        setLayout(new GridLayout(1, 1));
        // A 5-pixel strut sits above the IDE, and the one-cell grid lets the box fill the panel.
        Box mainBox = MBox.createVerticalBox();
        mainBox.add(MBox.VStrut(5));
        mainBox.add(javaIDE);
        
        add(mainBox);
        this.setPreferredSize(new Dimension(800, 600));
        return this;
    }
    
    @Override
    public TEtl getETLFromGui() throws Exception {
        
        T_SparkJava script = null;
        // Starting from the stored step's clone keeps its other settings; with no cell or no
        // stored step, a new T_SparkJava is filled instead.
        if (etlCell != null && etlCell.getDpi() != null) {
            script = (T_SparkJava) etlCell.getDpi().clone();
        } else {
            script = new T_SparkJava();
        }
        
        script.setCode(javaIDE.getCode(), true);
        // Name and description change only when the source key is non-empty after setCode;
        // otherwise the cloned values stay.
        if(!ToolUtilities.isStringEmpty(script.getSourceKey())) {
            script.setName(SourceKeyUtil.getAttrName(script.getSourceKey()));
            script.setDesc(SourceKeyUtil.getAttrDesc(script.getSourceKey()));
        }
        return script;
    }
    
    @Override
    public void showData(com.telrito.dfc.gui.job.JobEditor jobEditor, ETLCell cell) {
        this._jobEditor = jobEditor;
        this.etlCell = cell;
        
        T_SparkJava t = (T_SparkJava) etlCell.getDpi();
    
        // The main class is passed to the IDE first, then the code with its source key.
        javaIDE.setMainClass(t.getJavaMainClass());
        javaIDE.setCode(t.getSourceKey(), t.getCode());
        
        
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
        try {
            // Editability is set on the IDE's inner code panel; any failure is printed and
            // ignored, and editability stays as it was.
            javaIDE.getCodePanel().jCodePanel.setEditable(blEditable);
        } catch (Throwable err) {
            err.printStackTrace();
        }
    }
    
}
