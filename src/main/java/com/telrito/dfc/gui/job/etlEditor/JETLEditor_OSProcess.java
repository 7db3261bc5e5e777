/*
 * Edits a T_OSProcess step: a command line, a working directory, a timeout in seconds, and a table
 * of extra command parameters. The constructor builds the whole form and connects the add and
 * delete buttons, so getETLComponent only sets the layout and returns the panel. showData keeps
 * the cell and fills the fields from its step. getETLFromGui later clones that step and writes the
 * command line followed by the non-empty parameters. setModifyEnable toggles only the two table
 * buttons.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.client.util.MBox;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.component.T_OSProcess;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.ModifyListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

public class JETLEditor_OSProcess extends JBasicETLEditor {
    
    JobEditor jobEditor = null;
    ETLCell etlCell = null;
    
    public JETLEditor_OSProcess() {
        // The table has a single column, so each row holds one parameter string at column 0.
        model.addColumn(dfcutil.getString("Parameters"));
    
        jTxt_TimeOut.setToolTipText(ToolUtilities.textToHtml(dfcutil.getString("PROCESS_TIME_OUT_TOOLTIP")));
        
        Box mainBox = Box.createVerticalBox();
        // One label width is used for every row, so all the field labels line up in a single
        // column.
        int iLabelSize = 150;
        mainBox.add(MBox.VStrut(15));
        mainBox.add(MBox.createHBar(22, new Component[]{new GuiUtil.RightLabel(dfcutil.getString("Command Line") + " : ", iLabelSize), jTxt_CommandLine, MBox.HStrut(20)}));
        mainBox.add(MBox.createHBar(22, new Component[]{new GuiUtil.RightLabel(dfcutil.getString("Work Path") + " : ", iLabelSize), jTxt_RelPath, MBox.HStrut(20)}));
        mainBox.add(MBox.createHBar(22, new Component[]{new GuiUtil.RightLabel(dfcutil.getString("Execute Time Out(s)") + " : ", iLabelSize), jTxt_TimeOut, MBox.HStrut(20)}));
        mainBox.add(MBox.VStrut(5));
        
        Box vBoxParam = Box.createVerticalBox();
        vBoxParam.add(MBox.createHBar(22, new Component[]{jBtn_Add, jBtn_Delete}));
        vBoxParam.add(new JScrollPane(jTbl_CmdParam));
        // Only the height matters here; it matches the 120-pixel bar this box is placed in below.
        vBoxParam.setPreferredSize(new Dimension(0, 120));
        
        mainBox.add(MBox.createHBar(120, new Component[]{new GuiUtil.RightLabel(dfcutil.getString("Command Parameters") + " : ", iLabelSize), vBoxParam, MBox.HStrut(20)}));
        mainBox.add(MBox.VStrut(15));
        
        
        setLayout(new GridLayout(1, 1));
        add(mainBox);
        this.setPreferredSize(new Dimension(500, 200));
        
        //event
        jBtn_Add.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                OnBtnAddParam();
            }
        });
    
        jBtn_Delete.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                OnBtnDeleteParam();
            }
        });
    }
    
    JTextField jTxt_CommandLine = new JTextField();
    /**
     * Starts at "0", the same value getETLFromGui falls back to when the text is not an integer.
     */
    JTextField jTxt_TimeOut = new JTextField("0");
    JTextField jTxt_RelPath = new JTextField("");
    
    DefaultTableModel model = new DefaultTableModel();
    JButton jBtn_Add = new JButton(GuiResource.getIcon("add.gif"));
    JButton jBtn_Delete = new JButton(GuiResource.getIcon("remove.png"));
    JTable jTbl_CmdParam = new JTable(model);
    
    @Override
    public JComponent getETLComponent() {
        setLayout(new GridLayout(1, 1));
        return this;
    }
    
    
    /**
     * Puts a blank row at the selected index, or at the end when nothing is selected; with row 2
     * selected, the new empty row becomes row 2 and the old row 2 moves to 3.
     */
    public void OnBtnAddParam() {
        int iIdx = jTbl_CmdParam.getSelectedRow();
        if (iIdx >= 0) {
            model.insertRow(iIdx, new Object[]{""});
        } else {
            model.addRow(new Object[]{""});
        }
    }
    
    public void OnBtnDeleteParam() {
        int[] selRows = jTbl_CmdParam.getSelectedRows();
        if (selRows != null) {
            // Rows are removed from the highest selected index down, so each removal leaves the
            // lower indexes still to be removed unchanged; a selection of {1, 3} removes row 3 and
            // then row 1.
            for (int i = selRows.length - 1; i >= 0; i--) {
                model.removeRow(selRows[i]);
            }
        }
    }
    
    
    @Override
    public TEtl getETLFromGui() throws Exception {
        // Ends any cell edit in progress so the text being typed is in the model before the rows
        // are read.
        if (jTbl_CmdParam.isEditing() && jTbl_CmdParam.getCellEditor() != null) {
            jTbl_CmdParam.getCellEditor().stopCellEditing();
        }
        // Needs showData to have set etlCell; the command settings of the stored step's clone are
        // overwritten below.
        T_OSProcess cmd = (T_OSProcess) etlCell.getDpi().clone();
        List<String> lstCmd = new ArrayList<>();
        // The command-line text is always the first entry, even when empty, and the parameters
        // follow in table order.
        lstCmd.add(jTxt_CommandLine.getText());
        for (int i = 0; i < model.getRowCount(); i++) {
            String sParam = ToolUtilities.getString(model.getValueAt(i, 0), "");
            // Blank cells are skipped, so rows "-a", "", "-b" give the list [command, "-a", "-b"].
            if (ToolUtilities.isStringEmpty(sParam)) {
                continue;
            }
            lstCmd.add(sParam);
        }
        cmd.setCmdLine(lstCmd);
        // A timeout that is not an integer is stored as the default 0.
        cmd.setCmdTimeOut(ToolUtilities.getInteger(jTxt_TimeOut.getText(), 0));
        cmd.setDirPath(jTxt_RelPath.getText());
        
        return cmd;
    }
    
    @Override
    public void showData(com.telrito.dfc.gui.job.JobEditor jobEditor, ETLCell cell) {
        this.etlCell = cell;
        this.jobEditor = jobEditor;
        this.etlCell = cell;
        
        T_OSProcess t_proc = (T_OSProcess) etlCell.getDpi();
        
        // The text field gets getFirstCmdLine and the table gets getCmdParams, the reverse of
        // getETLFromGui putting the command ahead of the parameters.
        jTxt_CommandLine.setText(t_proc.getFirstCmdLine());
        jTxt_RelPath.setText(t_proc.getDirPath());
        jTxt_TimeOut.setText(t_proc.getCmdTimeOut() + "");
        
        List<String> lstParams = t_proc.getCmdParams();
        Iterator<String> it = lstParams.iterator();
        while (it.hasNext()) {
            String sParam = it.next();
            // Rows are appended to the existing model in list order.
            model.addRow(new Object[]{sParam});
        }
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
        // The text fields are not touched here, only the add and delete buttons.
        jBtn_Add.setEnabled(blEditable);
        jBtn_Delete.setEnabled(blEditable);
    }
    
    
}
