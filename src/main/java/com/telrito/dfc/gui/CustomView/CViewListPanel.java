/*
 * A dockable list of customized views. Each table row holds the CView object itself, and a custom
 * renderer turns it into an icon plus an HTML name and description. Toolbar buttons go through
 * actionPerformed to the refresh, create, modify and delete handlers. Create and modify edit the
 * view in a CViewFilterSettingPanel dialog, and those two handlers and delete reload the list in a
 * finally block. Selection changes fire GUI events that bring up the custom view statistics page
 * for the chosen view. Showing the dockable also triggers a reload.
 */
package com.telrito.dfc.gui.CustomView;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.DockableState;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.customizePsmView.CView;

public class CViewListPanel extends DFCBaseDockView implements ActionListener {
	
	JButton  jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), this);
	JButton  jBtn_Add     = GuiUtil.createToolButton("add.gif", dfcutil.getString("Create"), this);
	JButton  jBtn_Modify  = GuiUtil.createToolButton("modify.png", dfcutil.getString("Modify"), this);
	JButton  jBtn_Delete  = GuiUtil.createToolButton("remove.png", dfcutil.getString("Delete"), this);
	/**
	 * The single column is also the one the renderer is attached to, and its header is hidden in
	 * jbInit.
	 */
	String[] _header      = new String[] {"Customized View"};
	SortButtonRenderer.SortableModel _model  = new SortButtonRenderer.SortableModel();
	JTable  jTbl_CView    = new JTable(_model);

    public CViewListPanel() {
        jbInit();
    }
    
    /**
     * super is called first so selection colours and fonts still apply. Only CView values get an
     * icon and HTML text; any other value keeps the default rendering.
     */
    class MyRenderer extends DefaultTableCellRenderer {
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
            boolean hasFocus, int row, int column) {
        	super.getTableCellRendererComponent(table,value,isSelected,hasFocus,row,column);
            if(value!=null&&value instanceof CView){
            	CView      custView   = (CView)value;
            	if(custView.isSystem()) {
            		setIcon(GuiResource.getIcon("dfc/chart_sys_24.png"));
            	}else {
            		setIcon(GuiResource.getIcon("dfc/chart_user_24.png"));
            	}
                // The name goes on the first line, and the description is added as a gray second
                // line only when it is not empty.
                String sLabel = "<html><font size=4 color=black><b>" + custView.getName() + "</b></font>";
                if (!ToolUtilities.isStringEmpty(custView.getDescription()))
                    sLabel = sLabel + "<br><font size=3 color=gray>           " + ToolUtilities.getString(custView.getDescription(), "") + "</font></html>";
                setText(sLabel);
            }
            return this;
        }
    }
    public void jbInit () {
        Box mainBox = Box.createVerticalBox();
        // Columns must exist in the model before column 0 can receive the renderer below.
        for(int i=0;i<_header.length;i++) {
        	_model.addColumn(_header[i]);
        }
        jTbl_CView.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTbl_CView.getColumnModel().getColumn(0).setCellRenderer(new MyRenderer());
        jTbl_CView.getTableHeader().setVisible(false);
        // 44 pixels leaves room for the two-line HTML label beside a 24-pixel icon.
        jTbl_CView.setRowHeight(44);
        // A left click calls OnSelchangeTable even when the selection does not change, so clicking
        // the row that is already selected fires the view events again. A click that does change
        // the selection reaches OnSelchangeTable through both this listener and the selection
        // listener.
        jTbl_CView.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e){
                if(e.getButton()==MouseEvent.BUTTON1){
                	OnSelchangeTable();
                }
            }
        });
        
        jTbl_CView.getSelectionModel().addListSelectionListener(new ListSelectionListener(){
            public void valueChanged(ListSelectionEvent e){
                // 鼠标左键的事件在onclick侦听器里面处理
                if(e.getValueIsAdjusting()){
                    return;
                }
                
                OnSelchangeTable();
            }
        });
        
        // A double left click opens the modify dialog. Errors are shown here because a listener
        // cannot throw checked exceptions.
        jTbl_CView.addMouseListener(new MouseAdapter(){
            public void mouseClicked(MouseEvent e){
                if(e.getButton()==MouseEvent.BUTTON1){
                    if(e.getClickCount()>=2){
                    	try {
                        	OnBtnModify();
						} catch (Exception exp) {
							DetailErrorMsg.showError(CViewListPanel.this, exp);
						}
                    }
                }
            }
        });
        jTbl_CView.setCursor(new Cursor(Cursor.HAND_CURSOR));

    	// The table sits inside a plain 1x1 panel, and that panel is what the scroll pane wraps.
    	JPanel tableContainer = new JPanel();
    	tableContainer.setLayout(new GridLayout(1,1));
    	tableContainer.add(jTbl_CView);
    	 
        
        mainBox.add(MBox.createToolBar(22, new Component[]{
        		jBtn_Refresh, MBox.HStrut(5), jBtn_Add, jBtn_Modify, jBtn_Delete, MBox.HGlue()
        }));
        mainBox.add(new JScrollPane(tableContainer));
        
        setLayout(new GridLayout(1,1));
        add(mainBox);
    }

    public void OnBtnRefresh() throws RemoteException, Exception {
        // The old selection is captured before the rows are cleared, so it can be found again by
        // RDN among the freshly loaded CView objects.
        CView       oldSelView = getSelectedView();
        // Row 0 is removed repeatedly until the model is empty.
        while(_model.getRowCount()>0) {
        	_model.removeRow(0);
        }
        List<CView> lstCView = dfcutil.getDfcIntf().getAllCViews();
        // A null or empty result leaves the table empty, and no selection is restored.
        if(ToolUtilities.isCollectionEmpty(lstCView) ) {
        	return;
        }
        for(CView cview:lstCView) {
        	_model.addRow(new Object[]{cview});    
        }
        
        // For example, if the old selection's RDN comes back at row 3, row 3 is reselected. That
        // selection change fires OnSelchangeTable through the selection listener.
        int iRow = findViewRowIndex(oldSelView);
        if(iRow>=0) {
        	jTbl_CView.getSelectionModel().setSelectionInterval(iRow, iRow);
        }
    }
    /**
     * This is a linear scan that matches on RDN, not on object identity. A null view never
     * matches, so the method returns -1 after checking every row.
     */
    public int findViewRowIndex(CView view) {
        for(int iRow=0;iRow<_model.getRowCount();iRow++) {
        	CView view1 = (CView)_model.getValueAt(iRow, 0);
        	if(view!=null&&view1.getRDN().equals(view.getRDN())) {
        		return iRow;
        	}
        }
        return -1;
    }
    
    
    /**
     * The synchronous event completes first, so the main frame switches to the custom view page
     * before the asynchronous select event for this view is posted.
     */
    public void OnSelchangeTable() {
        CView       view = getSelectedView();
        if(view==null) {
        	return;
        }
        dfcutil.fireSyncGuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_VIEW,"ACT_CMD_VIEW_CUSTOM_VIEW_STASTIC",false);
        dfcutil.fireAsyncGuiEvent(AllGuiEvents.SELECT_CUSTOMIZE_MONITOR_VIEW,view);
    }
    /**
     * Returns the CView stored in the selected row, or null when no row is selected.
     */
    public CView getSelectedView() {
    	int iRow = jTbl_CView.getSelectedRow();
    	if(iRow<0) {
    		return null;
    	}
    	return (CView)(_model.getValueAt(iRow, 0));
    }
    /**
     * The list reloads every time the dockable is shown. Errors are displayed rather than thrown,
     * because this override declares no exceptions.
     */
    @Override
    public void OnShowThis(DockableState newState) {
        super.OnShowThis(newState);
        try {
			OnBtnRefresh();
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
    }
    
    

    public void OnBtnCreate() throws Exception {
    	try {
	        // A new, unsaved CView is created through the server by class name, and it is given a
	        // default name before the form shows it.
	        CView selView = (CView)dfcutil.getDfcIntf().newMoByClassName(MDUtil.getClassNameForMo(CView.class));
	        selView.setName("New Customize View");
	        
	        CViewFilterSettingPanel viewSetPanel = new CViewFilterSettingPanel();
	        viewSetPanel.showCView(selView);
	        
	        GuiUtil.JSimpleDialog dlg =   GuiUtil.createSimpleDialog(viewSetPanel, this, dfcutil.getInstance(), false);
	        dlg.pack();
	        // The dialog reopens after a save that throws, so the user can correct the input. The
	        // loop ends when showModel returns false, when the dialog is not confirmed, or after a
	        // save that completes without an exception.
	        while (dlg.showModel()) {
	            if (!dlg.isOK())
	                break;
	            
	            try {
	                viewSetPanel.saveCViewByGui();
	                break;
	            } catch (Exception exp) {
		            DetailErrorMsg.showError(this, exp);                  
	            }
	        }
    	}finally {
    		// The list is reloaded even when creation or the dialog throws, so the table reflects
    		// what the server holds.
    		OnBtnRefresh();
    	}
    }
    
    public void OnBtnModify() throws RemoteException, McValidationException, McException, Exception {
        CView selView = getSelectedView();
        // With no selection, or with a system view selected, the method returns silently.
        // showCView would reject a system view anyway.
        if(selView==null||selView.isSystem()) {
        	return;
        }
    	try {
	        CViewFilterSettingPanel    viewSetPanel = new CViewFilterSettingPanel();
	        // The panel edits the CView object held in the table row. The reload in finally
	        // replaces it with a fresh copy from the server, which discards any in-place edits
	        // from a save that failed.
	        viewSetPanel.showCView(selView);
	        
	        GuiUtil.JSimpleDialog dlg =   GuiUtil.createSimpleDialog(viewSetPanel, this, dfcutil.getInstance(), false);
	        dlg.pack();
	        while (dlg.showModel()) {
	            if (!dlg.isOK())
	                break;
	            try {
	            	viewSetPanel.saveCViewByGui();
	                break;
	            } catch (Exception exp) {
		            DetailErrorMsg.showError(this, exp);                  
	            }
	        }
    	}finally {
    		OnBtnRefresh();
    	}
    }
    public void OnBtnDelete() throws Exception {
        CView selView = getSelectedView();
        if(selView==null) {
        	return;
        }
    	try {
    		// The view is deleted by RDN without a confirmation step, and the list is reloaded in
    		// finally whether or not the delete succeeds.
    		dfcutil.getDfcIntf().deleteMo(selView.getRDN());
    	}finally {
    		OnBtnRefresh();
    	}
    }
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// The wait cursor is reset in finally, so an exception from a handler does not leave
			// it stuck.
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // Buttons are matched by identity against the fields that registered this listener.
            if (e.getSource() == jBtn_Refresh) {
            	OnBtnRefresh();
			}else if (e.getSource() == jBtn_Add){
			    OnBtnCreate();
			}else if (e.getSource() == jBtn_Modify){
			    OnBtnModify();
			}else if (e.getSource() == jBtn_Delete){
			    OnBtnDelete();
			}
		} catch (Exception exp) {
            DetailErrorMsg.showError(this, exp);      
		}finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

    
}
