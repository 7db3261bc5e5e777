/*
 * Shows a flow's job status counts as colored icon labels in two rows, with the flow's running
 * state and the outcome of its last switch. updateData stores the latest statistic under the
 * object monitor, then repaints every label on the Swing event thread; until that first repaint a
 * loading message covers the panel. Clicking a count label opens a non-modal table dialog filtered
 * by a status code, and clicking the switch label opens a detail dialog. setAutoRefresh can start
 * a background thread that calls reloadServerData and then updateData every 1.5 seconds until it
 * is interrupted or the panel stays hidden.
 */
package com.telrito.dfc.gui.coreJob;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.DCoreStastic;
import com.telrito.dfc.mgr.FlowStastic;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitingPanel;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.concurrent.locks.ReentrantLock;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class DCoreStasticPanel extends JPanel {
	/**
	 * Flow model taken from the last statistic passed to updateData, or null when that statistic
	 * was null; showDetailPoolTable passes it to the table view.
	 */
	protected DCoreRoot _coreRoot = null;
	/**
	 * Last statistic received; reloadServerData uses its flow to fetch a fresh one, and
	 * showSwitchError opens details only when it is a DCoreStastic.
	 */
	protected FlowStastic _stastic = null;
	protected JLabel jLab_RunningStatus = new JLabel(" ");
	protected JLabel jLab_SwitchPeriodicStatus = new JLabel(" ");
	/**
	 * Icon color identifies the status; updateData sets the text to the count followed by a space.
	 */
	protected JLabel jLab_Waiting = new JLabel(GuiResource.getIcon("dfc/block_white.png"));
	protected JLabel jLab_Running = new JLabel(GuiResource.getIcon("dfc/block_yellow.png"));
	protected JLabel jLab_Pooling = new JLabel(GuiResource.getIcon("dfc/block_blue.png"));
	protected JLabel jLab_Checking = new JLabel(GuiResource.getIcon("dfc/block_pink.png"));
	protected JLabel jLab_Failed = new JLabel(GuiResource.getIcon("dfc/block_red.png"));
	protected JLabel jLab_IgnoreFail = new JLabel(GuiResource.getIcon("dfc/block_orange.png"));
	protected JLabel jLab_Suspend = new JLabel(GuiResource.getIcon("dfc/block_sky.png"));
	protected JLabel jLab_Terminated = new JLabel(GuiResource.getIcon("dfc/block_magenta.png"));
	protected JLabel jLab_OK = new JLabel(GuiResource.getIcon("dfc/block_green.png"));
	protected JLabel jLab_Total = new JLabel(GuiResource.getIcon("dfc/block_gray.png"));

	/**
	 * Localized tooltip bases; updateData appends the count, so a running count of 4 gives the
	 * base text followed by "(4)".
	 */
	protected final String _tt_Waiting = dfcutil.getString("Waiting");
	protected final String _tt_Running = dfcutil.getString("Running");
	protected final String _tt_Pooling = dfcutil.getString("Pooling");
	protected final String _tt_Checking = dfcutil.getString("Checking Condition");
	protected final String _tt_RunFailed = dfcutil.getString("Run Failed");
	protected final String _tt_RunIgnoreFail = dfcutil.getString("Ignore Fail");
	protected final String _tt_Suspend = dfcutil.getString("Suspend");
	protected final String _tt_Terminated = dfcutil.getString("Terminated");
	protected final String _tt_RunOK = dfcutil.getString("Run OK");
	protected final String _tt_Total = dfcutil.getString("Total");

	/**
	 * Wraps mainBox and switches between the loading message and the counters.
	 */
	protected JWaitingPanel jWait = null;

	/**
	 * The returned Box is ignored because jbInit has already added the wrapping panel to this
	 * component.
	 */
	public DCoreStasticPanel() {
		jbInit();
	}

	/**
	 * Builds both rows, wires one click listener to every clickable label, and returns the inner
	 * box, which is also the content of jWait.
	 */
	public Box jbInit() {

		jLab_Waiting.setToolTipText(_tt_Waiting);
		jLab_Running.setToolTipText(_tt_Running);
		jLab_Pooling.setToolTipText(_tt_Pooling);
		jLab_Checking.setToolTipText(_tt_Checking);
		jLab_Failed.setToolTipText(_tt_RunFailed);
		jLab_IgnoreFail.setToolTipText(_tt_RunIgnoreFail);
		jLab_Suspend.setToolTipText(_tt_Suspend);
		jLab_Terminated.setToolTipText(_tt_Terminated);
		jLab_OK.setToolTipText(_tt_RunOK);
		jLab_Total.setToolTipText(_tt_Total);

		// Every label that has a click action gets a hand cursor; jLab_RunningStatus gets neither
		// the cursor nor the listener.
		jLab_SwitchPeriodicStatus.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jLab_Waiting.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jLab_Running.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jLab_Pooling.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jLab_Checking.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jLab_Failed.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jLab_IgnoreFail.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jLab_Suspend.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jLab_Terminated.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jLab_OK.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jLab_Total.setCursor(new Cursor(Cursor.HAND_CURSOR));

		// A single listener serves all labels; OnClickLable tells them apart by comparing the
		// event source by identity.
		MouseAdapter mouseLsnr = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				OnClickLable((Component) e.getSource());
			}
		};

		jLab_SwitchPeriodicStatus.addMouseListener(mouseLsnr);

		jLab_Waiting.addMouseListener(mouseLsnr);
		jLab_Running.addMouseListener(mouseLsnr);
		jLab_Pooling.addMouseListener(mouseLsnr);
		jLab_Checking.addMouseListener(mouseLsnr);

		jLab_Failed.addMouseListener(mouseLsnr);
		jLab_IgnoreFail.addMouseListener(mouseLsnr);
		jLab_Suspend.addMouseListener(mouseLsnr);
		jLab_Terminated.addMouseListener(mouseLsnr);

		jLab_OK.addMouseListener(mouseLsnr);
		jLab_Total.addMouseListener(mouseLsnr);

		Box mainBox = MBox.createVerticalBox();

		// Counts are packed at the left of each 22-pixel row, and the glue pushes the status label
		// to the right edge.
		Box box1 = MBox.createHBar(22, new Component[] {
				MBox.HStrut(2),
				jLab_Checking,
				MBox.HStrut(3),
				jLab_Pooling,
				MBox.HStrut(3),
				jLab_Running, MBox.HStrut(3),
				jLab_Suspend, MBox.HStrut(3),
				jLab_Total,

				MBox.HGlue(),

				jLab_RunningStatus,
				MBox.HStrut(2)
		});
		Box box2 = MBox.createHBar(22, new Component[] {
				MBox.HStrut(2),
				jLab_Failed, MBox.HStrut(3),
				jLab_IgnoreFail, MBox.HStrut(3),
				jLab_Terminated, MBox.HStrut(3),
				jLab_OK, MBox.HStrut(3),
				jLab_Waiting,

				MBox.HGlue(),

				jLab_SwitchPeriodicStatus,
				MBox.HStrut(2)
		});
		mainBox.add(box1);
		mainBox.add(box2);

		// The loading message stays up until the first non-null updateData runs showMainPanel on
		// the event thread.
		jWait = new JWaitingPanel(mainBox);
		jWait.showWaitPanel();
		jWait.setText(dfcutil.getString("Loading stastic data from server") + " ...... ");
		// A 1x1 grid makes the waiting panel fill this panel.
		setLayout(new java.awt.GridLayout(1, 1));
		add(jWait);

		// Hiding this panel also closes any open detail dialog, so the dialog is not left behind.
		addComponentListener(new ComponentAdapter() {

			@Override
			public void componentHidden(ComponentEvent e) {
				hidePopupDialog();
			}
		});
		return mainBox;
	}

	/**
	 * Synchronized on the same monitor as updateData, so a reader never sees the field halfway
	 * through an update.
	 */
	synchronized public FlowStastic getCurrentStastic() {
		return _stastic;
	}

	synchronized public DCoreRoot getCurrentFlow() {
		return getCurrentStastic() == null ? null : getCurrentStastic().getFlowMo();
	}

	/**
	 * Fields are set under the monitor, but the labels change later on the event thread. A null
	 * statistic clears both fields and returns without touching the labels, so they keep their
	 * last values.
	 */
	synchronized public void updateData(FlowStastic stastic) {
		_stastic = stastic;
		if (stastic == null) {
			_coreRoot = null;
		} else {
			_coreRoot = stastic.getFlowMo();
		}

		if (stastic == null) {
			return;
		}
		// The statistic travels as a runnable parameter, so each queued repaint uses the value
		// from its own call, not whatever a later call put in the field.
		SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[] { stastic }) {

			@Override
			public void run() {
				FlowStastic stastic = (FlowStastic) getParam(0);
				if (stastic.isRunning()) {
					jLab_RunningStatus.setIcon(GuiResource.getIcon("dfc/run_10.gif"));
					jLab_RunningStatus.setText(dfcutil.getString("Running"));
					jLab_RunningStatus.setToolTipText(dfcutil.getString("Running"));
				} else {
					jLab_RunningStatus.setIcon(GuiResource.getIcon("stop_16.png"));
					jLab_RunningStatus.setText(dfcutil.getString("Stopped"));
					jLab_RunningStatus.setToolTipText(dfcutil.getString("Stopped"));
				}

				// Checks run in order and the first true one wins: OK, then forced switch, then
				// ignored, else error.
				if (stastic.getFlowMo().isLastRunOK()) {
					jLab_SwitchPeriodicStatus.setIcon(GuiResource.getIcon("dfc/info_12.png"));
					jLab_SwitchPeriodicStatus.setText(dfcutil.getString("Normal Switch Period"));
				} else if (stastic.getFlowMo().isLastRunForceSwitch()) {
					jLab_SwitchPeriodicStatus.setIcon(GuiResource.getIcon("dfc/info_12.png"));
					jLab_SwitchPeriodicStatus.setText(dfcutil.getString("Force Switch"));
				} else if (stastic.getFlowMo().isLastRunIgnore()) {
					jLab_SwitchPeriodicStatus.setIcon(GuiResource.getIcon("dfc/warning_16.gif"));
					jLab_SwitchPeriodicStatus.setText(dfcutil.getString("Ignore Last Switch"));
				} else {
					jLab_SwitchPeriodicStatus.setIcon(GuiResource.getIcon("dfc/Error_flash_16.png"));
					jLab_SwitchPeriodicStatus.setText(dfcutil.getString("Auto switch error"));
				}

				jLab_Waiting.setText(stastic.getWaiting() + " ");
				jLab_Running.setText(stastic.getRunning() + " ");
				jLab_Pooling.setText(stastic.getPooling() + " ");
				jLab_Checking.setText(stastic.getChecking() + " ");
				jLab_Failed.setText(stastic.getRun_Failed() + " ");
				jLab_Suspend.setText(stastic.getSuspend() + " ");
				jLab_IgnoreFail.setText(stastic.getRun_IgnoreFail() + " ");
				jLab_Terminated.setText(stastic.getRun_Terminated() + " ");
				jLab_OK.setText(stastic.getRun_OK() + " ");
				jLab_Total.setText(stastic.getTotal() + " ");

				jLab_Waiting.setToolTipText(_tt_Waiting + "(" + stastic.getWaiting() + ")");
				jLab_Running.setToolTipText(_tt_Running + "(" + stastic.getRunning() + ")");
				jLab_Pooling.setToolTipText(_tt_Pooling + "(" + stastic.getPooling() + ")");
				jLab_Checking.setToolTipText(_tt_Checking + "(" + stastic.getChecking() + ")");
				jLab_Failed.setToolTipText(_tt_RunFailed + "(" + stastic.getRun_Failed() + ")");

				jLab_Suspend.setToolTipText(_tt_Suspend + "(" + stastic.getSuspend() + ")");
				jLab_IgnoreFail.setToolTipText(_tt_RunIgnoreFail + "(" + stastic.getRun_IgnoreFail() + ")");
				jLab_Terminated.setToolTipText(_tt_Terminated + "(" + stastic.getRun_Terminated() + ")");
				jLab_OK.setToolTipText(_tt_RunOK + "(" + stastic.getRun_OK() + ")");
				jLab_Total.setToolTipText(_tt_Total + "(" + stastic.getTotal() + ")");

				// Switches from the loading message to the counters, and also undoes any earlier
				// showWaitPanel.
				jWait.showMainPanel();
			}
		});
	}

	/**
	 * Shows the loading message again; the next non-null updateData brings the counters back.
	 */
	public void showWaitPanel() {
		jWait.showWaitPanel();
	}

	public void showData(MultiPageResult res) {
	}

	/**
	 * Does nothing when no statistic is set or when it is another FlowStastic type.
	 */
	public void showSwitchError() {
		if (_stastic instanceof DCoreStastic) {
			DFlowStatusDetailPanel.showStatusDetailDialog((DCoreStastic) _stastic);
		}
	}

	/**
	 * Last table view created, kept so its page size carries over to the next dialog.
	 */
	DCoreTableView _orgView = null;
	GuiUtil.JSimpleDialog _popDlg = null;

	/**
	 * Only acts on a visible dialog; disposing it and clearing the field makes the next click
	 * build a fresh one.
	 */
	public void hidePopupDialog() {
		if (_popDlg != null && GuiUtil.isComponentVisible(_popDlg)) {
			_popDlg.setVisible(false);
			_popDlg.dispose();
			_popDlg = null;
		}
	}

	/**
	 * Replaces any open dialog with a new table filtered by cmbStatus. Example: if the user set
	 * the previous table to 50 rows per page, the new table also uses 50; with no previous table
	 * it uses 25.
	 */
	public void showDetailPoolTable(int cmbStatus) throws Exception {
		// Read from the previous view before _orgView is replaced.
		int orgPageSize = (_orgView == null) ? 25 : _orgView.jMultiPagePanel.getPageSize();
		hidePopupDialog();
		_orgView = createCoreTable();
		_orgView.jMultiPagePanel.setPageSize(orgPageSize, false);
		_orgView.setPreferredSize(new Dimension(580, 300));
		_orgView.showData(dfcutil.getDfcIntf().getSystemView(), _coreRoot, cmbStatus);

		_popDlg = GuiUtil.createSimpleDialog(_orgView, this, dfcutil.getInstance(), true);
		_popDlg.setTitle(_orgView.getDockKey().getName());
		_popDlg.getButtonBox().setVisible(false);
		_popDlg.pack();
		// Places the dialog 25 pixels right of the Total label's right edge, just below this
		// panel; the next line then pulls it back inside the screen.
		_popDlg.setLocation(jLab_Total.getLocationOnScreen().x + jLab_Total.getWidth() + 25, getLocationOnScreen().y + getHeight());
		GuiUtil.adjustWindowInsideScreen(_popDlg);
		// Set non-modal before it is shown, so the panel keeps updating and stays clickable while
		// the dialog is open.
		_popDlg.setModal(false);
		_popDlg.setVisible(true);
	}

	/**
	 * Public and overridable, so a subclass can supply a different view; the instance comes from
	 * GuiPluginMgr.newInstance.
	 */
	public DCoreTableView createCoreTable() {
		return GuiPluginMgr.newInstance(DCoreTableView.class);
	}

	/**
	 * Maps each count label to a fixed status code for the table (Total uses 1). The switch label
	 * opens the switch details instead. Any exception is shown to the user rather than passed up
	 * to the mouse handler.
	 */
	public void OnClickLable(java.awt.Component cmp) {
		try {
			if (cmp == jLab_Pooling) {
				showDetailPoolTable(3);
			} else if (cmp == jLab_Checking) {
				showDetailPoolTable(10);
			} else if (cmp == jLab_Waiting) {
				showDetailPoolTable(9);
			} else if (cmp == jLab_Running) {
				showDetailPoolTable(4);
			} else if (cmp == jLab_Suspend) {
				showDetailPoolTable(2);
			} else if (cmp == jLab_OK) {
				showDetailPoolTable(5);
			} else if (cmp == jLab_Failed) {
				showDetailPoolTable(6);
			} else if (cmp == jLab_IgnoreFail) {
				showDetailPoolTable(7);
			} else if (cmp == jLab_Terminated) {
				showDetailPoolTable(8);
			} else if (cmp == jLab_Total) {
				showDetailPoolTable(1);
			} else if (cmp == jLab_SwitchPeriodicStatus) {
				showSwitchError();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Returns null when no statistic has been set; otherwise fetches a fresh statistic for the
	 * same flow from the server.
	 */
	public FlowStastic reloadServerData() throws Exception {
		if (_stastic == null) {
			return null;
		}
		return dfcutil.getDfcIntf().getDCoreStastic(_stastic.getFlowMo());
	}

	/**
	 * Polling loop that ends when the panel stays hidden or when it is interrupted while sleeping.
	 */
	class AutoThread extends Thread {
		public void run() {
			// The retry budget is shared across the thread's whole life and never reset: counts 3,
			// 2 and 1 each allow a 200 ms wait, and the fourth hidden check at 0 ends the thread.
			int iRetryTime = 3;
			for (;;) {
				// Counts as hidden only when both visibility checks fail.
				if (!GuiUtil.isComponentVisible(DCoreStasticPanel.this) && !DCoreStasticPanel.this.isShowing()) {
					if (iRetryTime-- > 0) {
						ToolUtilities.sleep(200);
						continue;
					}
					if (ToolUtilities.isDebug()) {
						System.err.println("Quit auto refresh flow stastic panel thread");
					}
					break;
				}
				// Without a statistic no fetch is made and the loop just waits; a fetch error is
				// printed and polling goes on.
				if (_stastic != null) {
					try {
						FlowStastic newStastic = reloadServerData();
						updateData(newStastic);
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				}

				// An interrupt during this sleep ends the loop, which is how setAutoRefresh(false)
				// stops the thread; an interrupt that arrives during a fetch takes effect when
				// this sleep starts.
				try {
					sleep(1500);
				} catch (InterruptedException exp) {
					break;
				}
			}
		}
	}

	/**
	 * Serializes starting and stopping, so concurrent calls cannot create two polling threads.
	 */
	ReentrantLock _lockThread = new ReentrantLock();
	Thread _autoThread = null;

	/**
	 * true starts a poller unless a live one already exists; false interrupts the current one and
	 * drops the reference.
	 */
	public void setAutoRefresh(boolean isAutoRefresh) {
		_lockThread.lock();
		try {
			if (isAutoRefresh) {
				if (_autoThread != null) {
					if (_autoThread.isAlive()) {
						return;
					}
					// 如果线程已经结束，但还没有释放
					_autoThread.interrupt();
					_autoThread = null;
				}
				_autoThread = new AutoThread();
				_autoThread.setName("Auto refresh flow stastic.");
				_autoThread.start();
			} else {
				if (_autoThread != null) {
					_autoThread.interrupt();
				}
				_autoThread = null;
			}
		} finally {
			_lockThread.unlock();
		}
	}
}
