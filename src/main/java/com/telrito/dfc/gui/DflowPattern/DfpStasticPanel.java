/*
 * Shows a paged two-column table of the run status of each node under a data-flow-pattern key,
 * with manual and timed refresh. showData stores the key, the target core-flow RDN and the
 * ignoreCopies flag, which the JMultiPagePanel callback passes to queryDfpDetailStatus. Each
 * loaded page comes back through showListData. A java.util.Timer fires every 2 seconds while the
 * toggle is on and hands the refresh to the UI thread. Double-clicking a row opens a status detail
 * dialog or drills into a sub-flow.
 */
package com.telrito.dfc.gui.DflowPattern;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.SortButtonRenderer;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.DataCoreLayer.DCoreStatusDetailPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DFlowPattern.DfpKey;
import com.telrito.dfc.mgr.DFlowPattern.DfpStatus;
import com.telrito.dfc.mgr.DFlowPattern.MOKey;
import com.telrito.dfc.mgr.DFlowPattern.PSMKey;
import com.telrito.dfc.mgr.DFlowPattern.PsmRefKey;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JMultiPagePanel;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.table.DefaultTableCellRenderer;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PSMRef;

public class DfpStasticPanel extends JPanel implements ActionListener {
	SortButtonRenderer.SortableModel model = new SortButtonRenderer.SortableModel();
	JTable jTbl = new JTable(model);
	String headers[] = new String[] { "Node", "Status" };
	/**
	 * Column indexes. Column 0 holds the DfpStatus object itself and column 1 its integer status;
	 * the renderer and the double-click handler both depend on this layout.
	 */
	int icod_Node = 0, icod_Status = 1;
	
	/**
	 * Query parameters written by showData and read by every page load, including timer-driven
	 * ones; a load before showData passes a null key.
	 */
	MOKey mo;
	String dstCoreFlow;
	boolean ignoreCopies;
	JToggleButton jBtn_AutoRefresh = new JToggleButton(GuiResource.getIcon("com/clock_16.png"));
	JButton jBtn_Refresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), this);
	JMultiPagePanel jMultiPagePanel = new JMultiPagePanel(dfcutil.getInstance(),1) { 
		@Override
		protected MultiPageResult CallBack_LoadPage(int iStartPos,int iPageSize) throws Exception
		{
			try {
				return dfcutil.getDfcIntf().queryDfpDetailStatus(mo, dstCoreFlow, ignoreCopies, iStartPos,iPageSize);
			}catch(Throwable err) {
				// Auto-refresh is stopped before rethrowing, so a failing query is not repeated
				// every 2 seconds.
				stopTimer();
				ToolUtilities.throwException(err);
				return null;
			}
		}		
		
		@Override
		public void showData(List lstData)
		{showListData(lstData);
		}
		
		@Override
		public void showError(Throwable err)
		{DetailErrorMsg.showError(CNClientUtil.getTopoWindow(),err);;
		}
	};
	/**
	 * Used for both columns. Column 0 keeps the default text (the value's toString) and adds the
	 * 16-pixel icon for the row's key; column 1 replaces the number with a status icon and
	 * message.
	 */
	class MyRender extends DefaultTableCellRenderer {
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
			if (column == icod_Node) {
				if (value != null && value instanceof DfpStatus) {
					DfpStatus st = (DfpStatus)value;
					setIcon(GuiResource.getIconWithFullPath(DfpGuiUtil.getImagePath16(st.getMoKey())));
				}
			} else if (column == icod_Status) {
				if (value != null && value instanceof Integer) {
					setIcon(GuiResource.getIcon(DfpGuiUtil.getStatusImage((Integer)value)));
					setText(DfpGuiUtil.getStatusMsg((Integer)value));
				}
			} 
			return this;
		}
	}

	public DfpStasticPanel() {
		jbInit();
	}

	public void jbInit() {
		Box mainBox = MBox.createVerticalBox(); 
		for(String header : headers) {
			model.addColumn(dfcutil.getString(header));
		}
		jTbl.getColumnModel().getColumn(icod_Node).setCellRenderer(new MyRender());
		jTbl.getColumnModel().getColumn(icod_Status).setCellRenderer(new MyRender());
		jTbl.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				try {
					// Only a double click with the left button opens details; errors are shown in
					// a dialog instead of propagating out of the listener.
					if (e.getClickCount() >= 2 && e.getButton() == MouseEvent.BUTTON1) {
						OnDBClickTable();
					}
				} catch (Exception exp) {
					DetailErrorMsg.showError(CNClientUtil.getTopoWindow(),exp);
				}
			}
		});
		jBtn_AutoRefresh.setToolTipText(dfcutil.getString("Auto Refresh"));
		jBtn_AutoRefresh.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				OnToggleAutoRefresh();
			}
		});
		mainBox.add(MBox.createToolBar(22, jBtn_Refresh, jBtn_AutoRefresh,jMultiPagePanel));
		mainBox.add(new JScrollPane(jTbl));
		this.setLayout(new GridLayout(1,1));
		this.add(mainBox);
		// Selecting the toggle at the end of setup fires the change listener, so the timer starts
		// as soon as the panel is built, before showData supplies a key.
		jBtn_AutoRefresh.setSelected(true);
	}

	public void showData(MOKey mo, String dstCoreFlow, boolean ignoreCopies) {
		this.mo=mo;
		this.dstCoreFlow=dstCoreFlow;
		this.ignoreCopies=ignoreCopies;
		jMultiPagePanel.refreshCurrentPage();
		
		GuiUtil.adjustTableColumnWidth(jTbl);
		// The title update is queued on the UI thread, so the window lookup happens after pending
		// UI work has run.
		GuiUtil.invokeLater(this, "updateDialogTitle", null);
	}

	public void updateDialogTitle() {
		Window wnd=GuiUtil.getWindowForComponent(this);
		// Only a JDialog host gets a title, built from mo, which showData has already set.
		if(wnd!=null&&wnd instanceof JDialog) {
			((JDialog) wnd).setTitle(dfcutil.getString("Data Flow Stastic") + " : " + mo.getName());
		}
	}

	public void showListData(List<DfpStatus> lstData) {
		// Selection is kept by row index, not by node. After a refresh that reorders rows the same
		// positions stay selected, and indexes past the new row count are skipped.
		int[] selRows = jTbl.getSelectedRows();
		GuiUtil.clearTableRows(model);
		for (DfpStatus status : lstData) {
			model.addRow(new Object[] { status, status.getStatus() });
		}
		for(int iRow : selRows) {
			if(iRow >= 0 && iRow < model.getRowCount()) jTbl.addRowSelectionInterval(iRow, iRow);
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == jBtn_Refresh) {
			OnBtnRefresh();
		} else if (e.getSource() == jBtn_AutoRefresh) {
			OnToggleAutoRefresh();
		}
	}

	public void OnBtnRefresh() {
		jMultiPagePanel.refreshCurrentPage();
	}

	/**
	 * The timer is replaced rather than reused, because a cancelled java.util.Timer cannot
	 * schedule again.
	 */
	Timer timer = new Timer();
	/**
	 * Set only in startTimer, so the 5-second invisibility limit counts from when auto-refresh
	 * started, not from when the panel was hidden.
	 */
	long lUnvisibleTime;

	/**
	 * stateChanged also fires for press and rollover changes, so this can run repeatedly;
	 * startTimer cancels the old timer first, so each call leaves at most one running.
	 */
	public void OnToggleAutoRefresh() {
		boolean isAuto = jBtn_AutoRefresh.isSelected();
		if (isAuto) {
			startTimer();
		} else {
			stopTimer();
		}
	}

	protected void stopTimer() {
		// Timer.cancel has no effect after the first call, so stopping from the timer thread, the
		// load-failure path and the toggle can overlap.
		timer.cancel();
	}

	protected void startTimer() {
		timer.cancel();
		timer = new Timer();
		lUnvisibleTime = System.currentTimeMillis();
		// Initial delay 0 loads at once, then every 2000 ms.
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// --模拟 JMultiPage的自动结束功能
				if (!GuiUtil.isComponentVisible(DfpStasticPanel.this)) {
					// For example, started at t=0 and hidden at once: the ticks at 0, 2 s and 4 s
					// return without loading, and the tick at 6 s sees 6000 > 5000 and stops the
					// timer; nothing here restarts it when the panel reappears.
					if (System.currentTimeMillis() - lUnvisibleTime > 5000) {
						stopTimer();
					}
					return;
				}
				// The refresh runs via invokeLater because the timer thread must not touch Swing
				// components.
				GuiUtil.invokeLater(DfpStasticPanel.this, "OnBtnRefresh", null);
			}
		}, 0, 2000);
	}

	public void OnDBClickTable() throws Exception {
		// Only the lead selected row is used.
		int iRow=jTbl.getSelectedRow();
		if(iRow<0) return;
		DfpStatus  status=(DfpStatus)model.getValueAt(iRow, icod_Node);
		MOKey moKey=(MOKey)status.getMoKey();
		// A reference key is resolved to its PSMRef, whose related PSM RDN locates the "MainJob"
		// core node in the target flow.
		if(moKey instanceof PsmRefKey) {
			DCoreRoot coreFlow=(DCoreRoot)dfcutil.getDfcIntf().getMo(dstCoreFlow);
			PSMRef psmRef=(PSMRef)dfcutil.getDfcIntf().getMo(moKey.getRdn());
			DCoreCacheNode coreNode=dfcutil.getDfcIntf().getDCoreNodeOfPsm(coreFlow, "MainJob",psmRef.getRelatePSM());
			DCoreStatusDetailPanel.showStatusDetailDialog(coreNode, coreFlow.getAppOpTimeMill());
		}else
		if(moKey instanceof DfpKey) {
			// A sub-flow drills down in place: the same panel reloads for that key, with copies
			// ignored.
			showData(moKey, dstCoreFlow, true);
		}else
		if(moKey instanceof PSMKey) {
			DCoreRoot coreFlow=(DCoreRoot)dfcutil.getDfcIntf().getMo(dstCoreFlow);
			DCoreCacheNode coreNode=dfcutil.getDfcIntf().getDCoreNodeOfPsm(coreFlow, "MainJob",moKey.getRdn());
			DCoreStatusDetailPanel.showStatusDetailDialog(coreNode, coreFlow.getAppOpTimeMill());
		}
	}
}
