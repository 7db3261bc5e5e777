/*
 * Shows a small form for an EFlowQueue's name and maximum run size, and returns an edited copy of
 * the queue. showData must run first: it either takes the given queue or builds a new one, stores
 * it in _orgQueue, fills both fields and queues focus for one of them. getDataFrmGui then clones
 * _orgQueue and writes the field values into the clone. The two static dialog helpers chain these
 * steps inside a modal dialog, reopening it until reading the fields succeeds or showModel returns
 * false.
 */
package com.telrito.dfc.gui.eflow;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import modeldef.com.telrito.dfc.EFlow.EFlowQueue;

public class EFQueuePanel extends JPanel
{
    public JTextField jTxt_Name;
    public JTextField jTxt_Size;

    /**
     * Queue last passed to showData, or the one it created; getDataFrmGui sets the field values on
     * a clone of it, not on this instance.
     */
    EFlowQueue _orgQueue;
    /**
     * True when showData had to create the queue itself; it picks which field gets the initial
     * focus.
     */
    boolean    _isCreate;
    
    public EFQueuePanel() {
        jbInit();
    }
   
    public void jbInit() {
        final int labelSize=80;
        final int txtSize = 160;
     
        jTxt_Name = new JTextField();
        jTxt_Size = new JTextField();
        
        jTxt_Name.setPreferredSize(new Dimension(txtSize, 22));
        jTxt_Size.setPreferredSize(new Dimension(txtSize, 22));
        
        Box mainBox = Box.createVerticalBox();
        mainBox.add(MBox.createHBar(22, new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Name")+" : ", labelSize),MBox.HStrut(5), jTxt_Name ,MBox.HStrut(10)}));
        mainBox.add(MBox.VStrut(3));
        mainBox.add(MBox.createHBar(22, new Component[] { new GuiUtil.RightLabel(dfcutil.getString("Pool Size")+" : ", labelSize),MBox.HStrut(5), jTxt_Size ,MBox.HStrut(10)}));
        
        this.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
        this.setLayout(new GridLayout(1,1));
        this.add(mainBox);
    }
    
    public void showData(EFlowQueue queue)throws Exception {
      showData(queue,1);
    }
    
    /**
     * A null queue means create mode: a new EFlowQueue comes from the dfc interface with
     * defaultNewRunSize as its run size, so showCreateDialog(parent, 4) opens with pool size "4".
     */
    public void showData(EFlowQueue queue,int defaultNewRunSize)throws Exception {
        if(queue==null) {
            queue=(EFlowQueue)dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(EFlowQueue.class));
            queue.setMaxRunSize(defaultNewRunSize);
            _isCreate=true;
        }else {
            _isCreate=false;
        }
        _orgQueue= queue;

        this.jTxt_Name.setText(_orgQueue.getQueueName());
        this.jTxt_Size.setText(""+_orgQueue.getMaxRunSize());   
        
        // A new queue focuses the name field, an existing one the size field. The method is
        // invoked through GuiUtil.invokeLater by its name string, so renaming
        // selectAndFocusTextCmp would break these calls.
        if(_isCreate)
          GuiUtil.invokeLater(this,"selectAndFocusTextCmp",new Object[] {jTxt_Name});
        else
          GuiUtil.invokeLater(this,"selectAndFocusTextCmp",new Object[] {jTxt_Size});
    }
    
    public void selectAndFocusTextCmp(JTextComponent cmp )  {
        // JTextComponent.select clamps the end offset to the text length, so Integer.MAX_VALUE
        // selects the whole text.
        cmp.select(0, Integer.MAX_VALUE);
        cmp.grabFocus();
    }
    
    public EFlowQueue getDataFrmGui()throws Exception {
        EFlowQueue newQueue=(EFlowQueue)_orgQueue.clone();
        newQueue.setQueueName(jTxt_Name.getText());
        // Any exception from cloning or from parsing the size text reaches the dialog loops below,
        // which show it and reopen the dialog.
        newQueue.setMaxRunSize(ToolUtilities.getInteger(jTxt_Size.getText()));
        return  newQueue ;
    }    
    
    public static EFlowQueue showCreateDialog(Component parent,int concurrence )throws Exception{   
        EFQueuePanel panel = new EFQueuePanel();
        panel.showData(null,concurrence);
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), true);
        dlg.pack();
        GuiUtil.centerWindow(dlg);

        // While showModel returns true, the fields are read; on an exception the error is shown
        // and the loop shows the dialog again with the user's input still in place. When showModel
        // returns false, the result is null.
        while(dlg.showModel(true)) {
            try {
                return panel.getDataFrmGui();
            } catch (Exception exp) {
                DetailErrorMsg.showError(dlg,exp);
            }
        }
        return null;
    } 
    
    public static EFlowQueue showDialog(Component parent,EFlowQueue queue)throws Exception{   
        EFQueuePanel panel = new EFQueuePanel();
        panel.showData(queue);
        GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, parent, dfcutil.getInstance(), true);
        dlg.pack();
        GuiUtil.centerWindow(dlg);

        while(dlg.showModel(true)) {
            try {
                return panel.getDataFrmGui();
            } catch (Exception exp) {
                DetailErrorMsg.showError(dlg,exp);
            }
        }
        return null;
    }  
}
