/*
 * Lists every AMS task in a single-selection table. Selecting a row broadcasts SELECT_AMS_TASK
 * with that task, or with null when no row is selected. AmsTaskContentPanel and AmsTaskPsmPanel
 * listen for that event. The table reloads on the Refresh button, on each REFRESH_AMS_TASK_TABLE
 * event, and each time the view is shown.
 */
package com.telrito.dfc.gui.psm;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.mda.AmsTask;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiUtil;
import com.vlsolutions.swing.docking.DockableState;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;

/**AMS Task Table<br>
*/
public class AmsTaskTablePanel extends DFCBaseDockView implements ActionListener, GuiEventIniter {

	private static final long serialVersionUID = -6439722436347845566L;

	// 工具栏按钮
    JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"));
    
    /**
     * The ID column holds the AmsTask object itself, and this renderer shows its ID. Other values
     * keep the default text.
     */
    class MyRenderer extends DefaultTableCellRenderer{
		private static final long serialVersionUID = -4212848163469290728L;

		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if(value != null && value instanceof AmsTask)
				setText(((AmsTask)value).getID());
			return this;
		}
    }


    public AmsTaskTablePanel() {
        jbInit();
    }

    /**
     * The header entries are localized in jbInit. _col_id and _col_name are their indexes.
     */
    static final String[] _header = new String[]{"AMS Task ID","AMS Task"};
	public static final int _col_id = 0;	
	public static final int _col_name = 1;	
    SortButtonRenderer.SortableModel tmodel = new SortButtonRenderer.SortableModel();
    
	Model _modelMo=null;
	
    JTable jTbl_Task = new JTable(tmodel);
    public void jbInit() {
        for (int i = 0; i < _header.length; i++)
            tmodel.addColumn(dfcutil.getString(_header[i]));
        jTbl_Task.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        jTbl_Task.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			
			@Override
			public void valueChanged(ListSelectionEvent e) {
				OnTableSelChanged();
			}
		});
        
        jTbl_Task.getColumnModel().getColumn(_col_id).setCellRenderer(new MyRenderer());
        // With auto-resize off, the widths set by adjustTableColumnWidth are kept and the table
        // scrolls sideways.
        jTbl_Task.setAutoResizeMode( JTable.AUTO_RESIZE_OFF) ;//关闭自动调整宽度

        jBtn_Refresh.addActionListener(this);

        //主画面布局
        Box mainBox = MBox.createVerticalBox();
        //工具栏
        mainBox.add(MBox.createHBar(22, MBox.HGlue(), jBtn_Refresh));
        //表格
        JScrollPane jScrTable = new JScrollPane(jTbl_Task);
        mainBox.add(jScrTable);

        setLayout(new GridLayout(1, 1));
        add(mainBox);
    }
    
    /**
     * 列出所有的AMS任务.
     * @throws Exception 
     */
    public void OnBtnRefresh() throws Exception {        
        // Rows are removed before the query, so a failed query leaves the table empty.
        while (tmodel.getRowCount() > 0)
            tmodel.removeRow(0);
    	try {
            // The query runs with the current client user's name and password.
            List<AmsTask> lstTasks = dfcutil.getDfcIntf().getAllAmsTasks(CNClientUtil.getUser(), CNClientUtil.getPassword(),null);
            for (AmsTask task : lstTasks) {
                // The whole task is stored in the ID column so that OnTableSelChanged can read the
                // object back.
                tmodel.addRow(new Object[] { task , task.getName()});
            }
			GuiUtil.adjustTableColumnWidth(jTbl_Task);
        } catch (Throwable err) {
        	// The error dialog appears only when this view is visible. Otherwise the failure is
        	// dropped and the table stays empty.
        	if(GuiUtil.isComponentVisible( this) )
        		DetailErrorMsg.showError(this , dfcutil.getString("Failed to query ams task. Please check your config." ), err);
        }
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        try {
            if (e.getSource() == jBtn_Refresh) {
                OnBtnRefresh();
            }
        } catch (Throwable err) {
            DetailErrorMsg.showError(this, err);
        }
    }

    @Override
    public void initGuiEventLsnr() {
        dfcutil.removeAllListenerOfComponent(this);
        dfcutil.addListener(AllGuiEvents.REFRESH_AMS_TASK_TABLE, new GuiEventListener() {
            public boolean handleEvent(GuiEvent evt) {
            	// The refresh is deferred to the Swing event thread. Any exception that escapes it
            	// is only printed.
            	SwingUtilities.invokeLater(new Runnable() {
					
					@Override
					public void run() {
			            try {
							OnBtnRefresh();
						} catch (Exception exp) {
							exp.printStackTrace();
						}						
					}
				});
                return false;
            }

	@Override
    public Component getBindComponent() {
	    return AmsTaskTablePanel.this;
    }
        });
        
    }

    /**
     * When no row is selected, the task stays null and the event carries null, so listeners clear
     * what they show.
     */
    public void OnTableSelChanged() {
    	
    	AmsTask task = null;
    	int iSelRow = jTbl_Task.getSelectedRow();
    	if(iSelRow >= 0)
    		task = (AmsTask)tmodel.getValueAt(iSelRow, _col_id);
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.SELECT_AMS_TASK, task);
    }

    @Override
    public void OnShowThis(DockableState newState) {
    	super.OnShowThis(newState);
    	SwingUtilities.invokeLater(new Runnable() {
			
			@Override
			public void run() {
				try {
					OnBtnRefresh();
				} catch (Exception exp) {
					DetailErrorMsg.showError(AmsTaskTablePanel.this, exp);
				}
			}
		});
    }

}
