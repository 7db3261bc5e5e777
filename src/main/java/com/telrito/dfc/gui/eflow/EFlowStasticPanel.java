/*
 * Shows live statistics for one eflow: an operation-time line, a running-status label, a
 * switch-period label and ten coloured count labels, all clickable. updateData stores the latest
 * EFlowStastic under the object lock and queues a Swing task that rewrites the labels and swaps
 * the loading view for the main box. Clicking a count label opens a non-modal dialog with a paged
 * EFlowTableView filtered by a status code, and clicking a status label shows error details.
 * setAutoRefresh starts or stops a background thread that polls the server every 1.5 seconds
 * through reloadServerData and feeds each result to updateData.
 */
package com.telrito.dfc.gui.eflow;

import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.MultiPage.MultiPageResult;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.EFlow.EFlowStastic;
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

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

/**
 * Statistics panel of an eflow.
 */
public class EFlowStasticPanel extends JPanel {
	/**
	 * Kept in step with _stastic by updateData, which sets both together; showDetailPoolTable
	 * passes it to the table view as the flow to list.
	 */
	protected EFlowMo _flowMo = null;
	protected EFlowStastic _stastic = null;

	protected JLabel jLab_Optime = new JLabel(" ");
	protected JLabel jLab_RunningStatus = new JLabel(" ");
	protected JLabel jLab_SwitchPeriodicStatus = new JLabel(" ");

	/**
	 * Count labels: the icon colour tells the status apart, and updateData sets the text to the
	 * count followed by a space.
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
	 * Tooltip base texts, resolved once through dfcutil; updateData appends the current count in
	 * parentheses, so four running items give "Running(4)".
	 */
	final protected String _tt_Waiting = dfcutil.getString("Waiting");
	final protected String _tt_Running = dfcutil.getString("Running");
	final protected String _tt_Pooling = dfcutil.getString("Pooling");
	final protected String _tt_Checking = dfcutil.getString("Pending");

	final protected String _tt_RunFailed = dfcutil.getString("Run Failed");
	final protected String _tt_RunIgnoreFail = dfcutil.getString("Ignore");
	final protected String _tt_Suspend = dfcutil.getString("Suspend");
	final protected String _tt_Terminated = dfcutil.getString("Terminated");

	final protected String _tt_RunOK = dfcutil.getString("Run OK");

	final protected String _tt_Total = dfcutil.getString("Total");

	public EFlowStasticPanel() {
		jbInit();
	}

	/**
	 * Called from the constructor. The panel itself holds jWait, which wraps the returned mainBox
	 * and stays in waiting mode until the first non-null updateData.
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

		jLab_RunningStatus.setCursor(new Cursor(Cursor.HAND_CURSOR));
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

		// One listener is shared by every clickable label; it reacts on mouse press and
		// OnClickLable picks the action by comparing the source against each label field.
		MouseAdapter mouseLsnr = new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				OnClickLable((Component) e.getSource());
			}
		};
		jLab_SwitchPeriodicStatus.addMouseListener(mouseLsnr);
		jLab_RunningStatus.addMouseListener(mouseLsnr);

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

		// top
		Box mainBox = MBox.createVerticalBox();

		Box boxTop = MBox.createHBar(22, new Component[] { MBox.HStrut(2), jLab_Optime, MBox.HGlue() });

		// line 2 of stastic
		Box box1 = MBox.createHBar(22, new Component[] { MBox.HStrut(2), jLab_Checking, MBox.HStrut(3), jLab_Pooling, MBox.HStrut(3),
				jLab_Running, MBox.HStrut(3), jLab_Suspend, MBox.HStrut(3), jLab_Total, MBox.HGlue(), jLab_RunningStatus,
				MBox.HStrut(2) });
		// line 3 of stastic
		Box box2 = MBox.createHBar(22, new Component[] { MBox.HStrut(2), jLab_Failed, MBox.HStrut(3), jLab_IgnoreFail, MBox.HStrut(3),
				jLab_Terminated, MBox.HStrut(3), jLab_OK, MBox.HStrut(3), jLab_Waiting, MBox.HGlue(),
				jLab_SwitchPeriodicStatus, MBox.HStrut(2) });
		mainBox.add(boxTop);
		mainBox.add(box1);
		mainBox.add(box2);

		// jWait starts in waiting mode with a loading message; the Swing task queued by updateData
		// calls showMainPanel once data is rendered.
		jWait = new JWaitingPanel(mainBox);
		jWait.showWaitPanel();
		jWait.setText(dfcutil.getString("Loading stastic data from server") + " ...... ");

		// A 1x1 grid makes the waiting panel fill this panel.
		setLayout(new GridLayout(1, 1));
		add(jWait);

		// Hiding this panel also closes any detail dialog it opened.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent e) {
				hidePopupDialog();
			}
		});

		return mainBox;
	}

	/**
	 * Synchronized with updateData, so readers get the reference stored by the last completed
	 * update.
	 */
	public synchronized FlowStastic getCurrentStastic() {
		return _stastic;
	}

	/**
	 * Returns null while no statistic has been set.
	 */
	public synchronized DCoreRoot getCurrentFlow() {
		return getCurrentStastic() == null ? null : getCurrentStastic().getFlowMo();
	}

	/**
	 * A null statistic clears both fields and returns, leaving the labels unchanged and scheduling
	 * nothing. Otherwise the statistic is passed to the Swing task as a parameter, so the task
	 * renders that object even if _stastic is replaced before it runs.
	 */
	public synchronized void updateData(final EFlowStastic stastic) {
		_stastic = stastic;
		if (stastic == null) {
			_flowMo = null;
		} else {
			_flowMo = stastic.getFlowMo();
		}
		if (stastic == null)
			return;

		SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[] { stastic }) {
			@Override
			public void run() {
				EFlowStastic stastic = (EFlowStastic) getParam(0);
				stastic.getFlowMo();

				if (stastic.getEflowRow() != null) {
					jLab_Optime.setText(
							dfcutil.getString("OpTime") + " : " + ToolUtilities.time2String(stastic.getEflowRow().getOptime()));
				}
				// Status precedence is centre unavailable, then terminating, switching, running,
				// and finally stopped; a statistic that is both terminating and running shows
				// Terminating.
				if (!stastic.isCenterOK()) {
					jLab_RunningStatus.setIcon(GuiResource.getIcon("dfc/Error_flash_16.gif"));
					jLab_RunningStatus.setText(dfcutil.getString("Flow Center is unavailable"));
					jLab_RunningStatus.setToolTipText(stastic.getCenterErr());
				} else if (stastic.isTerminating()) {
					jLab_RunningStatus.setIcon(GuiResource.getIcon("exit_16.png"));
					jLab_RunningStatus.setText(dfcutil.getString("Terminating"));
					jLab_RunningStatus.setToolTipText(dfcutil.getString("Terminating"));
				} else if (stastic.isSwitching()) {
					jLab_RunningStatus.setIcon(GuiResource.getIcon("dfc/switch_16.png"));
					jLab_RunningStatus.setText(dfcutil.getString("Switching Periodic"));
					jLab_RunningStatus.setToolTipText(dfcutil.getString("Switching Periodic"));
				} else if (stastic.isRunning()) {
					jLab_RunningStatus.setIcon(GuiResource.getIcon("dfc/run_10.gif"));
					jLab_RunningStatus.setText(dfcutil.getString("Running"));
					jLab_RunningStatus.setToolTipText(dfcutil.getString("Running"));
				} else {
					jLab_RunningStatus.setIcon(GuiResource.getIcon("stop_16.png"));
					jLab_RunningStatus.setText(dfcutil.getString("Stopped"));
					jLab_RunningStatus.setToolTipText(dfcutil.getString("Stopped"));
				}

				// Run result 2 shows a switch error, 3 an ignored switch, 4 a forced switch and
				// any other value a normal period; the row message becomes the tooltip. Without an
				// eflow row this label and the op-time label keep their previous text.
				if (stastic.getEflowRow() != null) {
					switch (stastic.getEflowRow().getRunResult()) {
					case 2:
						jLab_SwitchPeriodicStatus.setIcon(GuiResource.getIcon("dfc/Error_flash_16.png"));
						jLab_SwitchPeriodicStatus.setText(dfcutil.getString("Auto switch error"));
						break;
					case 3:
						jLab_SwitchPeriodicStatus.setIcon(GuiResource.getIcon("dfc/warning_16.gif"));
						jLab_SwitchPeriodicStatus.setText(dfcutil.getString("Ignore Last Switch"));
						break;
					case 4:
						jLab_SwitchPeriodicStatus.setIcon(GuiResource.getIcon("dfc/info_12.png"));
						jLab_SwitchPeriodicStatus.setText(dfcutil.getString("Force Switch"));
						break;
					default:
						jLab_SwitchPeriodicStatus.setIcon(GuiResource.getIcon("dfc/info_12.png"));
						jLab_SwitchPeriodicStatus.setText(dfcutil.getString("Normal Switch Period"));
						break;
					}
					jLab_SwitchPeriodicStatus.setToolTipText(stastic.getEflowRow().getMsg());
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

				// Replaces the loading view with the statistics once the labels hold data.
				jWait.showMainPanel();
			}
		});
	}

	protected JWaitingPanel jWait = null;

	/**
	 * Returns the panel to the loading view; jWait is set by jbInit during construction.
	 */
	public void showWaitPanel() {
		jWait.showWaitPanel();
	}

	public void showData(MultiPageResult res) {
	}

	/**
	 * show error detail
	 */
	public void showRunErrorDetail() {
		// Requires an eflow row even though only the centre error fields are read, and shows a
		// dialog only when the centre is not OK, the case labelled as Flow Center unavailable.
		if (_stastic == null || _stastic.getEflowRow() == null) {
			return;
		}
		if (!_stastic.isCenterOK()) {
			DetailErrorMsg.showError(_stastic.getCenterErr(), _stastic.getCenterErrDetail());
		}
	}

	/**
	 * show periodic error detail
	 */
	public void showSwitchError() {
		if (_stastic == null || _stastic.getEflowRow() == null) {
			return;
		}
		// Uses the same run result codes as updateData: 2 opens an error dialog, 3 and 4 open
		// informational dialogs, and other values do nothing.
		switch (_stastic.getEflowRow().getRunResult()) {
		case 2:
			DetailErrorMsg.showErrorMessage(this, dfcutil.getString("Current periodic start Error"),
					_stastic.getEflowRow().getErrorDetail(), dfcutil.getString("Error"));
			break;
		case 3:
			DetailErrorMsg.showErrorMessage(this, dfcutil.getString("Ignore switch period"),
					_stastic.getEflowRow().getErrorDetail(), dfcutil.getString("Information"), 1);
			break;
		case 4:
			DetailErrorMsg.showErrorMessage(this, dfcutil.getString("Force Switch"),
					_stastic.getEflowRow().getErrorDetail(), dfcutil.getString("Information"), 1);
			break;
		default:
			break;
		}
	}

	/**
	 * Kept after its dialog closes so the page size chosen in one detail table carries over to the
	 * next.
	 */
	EFlowTableView _orgView = null;
	GuiUtil.JSimpleDialog _popDlg = null;

	/**
	 * Acts only while the dialog is visible; a dialog that is hidden but not disposed keeps its
	 * reference.
	 */
	public void hidePopupDialog() {
		if (_popDlg != null && GuiUtil.isComponentVisible(_popDlg)) {
			_popDlg.setVisible(false);
			_popDlg.dispose();
			_popDlg = null;
		}
	}

	/**
	 * Takes the page size from the previous table, or 25 on first use, then closes any open dialog
	 * so at most one detail dialog from this panel is visible at a time.
	 */
	public void showDetailPoolTable(int cmbStatus) throws Exception {
		int orgPageSize = _orgView == null ? 25 : _orgView.jMultiPagePanel.getPageSize();
		hidePopupDialog();
		_orgView = createFlowTable();
		_orgView.jMultiPagePanel.setPageSize(orgPageSize, false);
		_orgView.setPreferredSize(new Dimension(580, 300));
		_orgView.showData(_flowMo, cmbStatus);

		// The dialog is built modal and switched to non-modal before being shown, so the
		// statistics keep refreshing while it is open.
		_popDlg = GuiUtil.createSimpleDialog(_orgView, EFlowStasticPanel.this, dfcutil.getInstance(), true);
		_popDlg.setTitle(_orgView.getDockKey().getName());
		_popDlg.getButtonBox().setVisible(false);
		_popDlg.pack();
		// Places the dialog 25 pixels right of the Total label and just below this panel, then
		// shifts it to fit on screen. getLocationOnScreen throws if the components are not
		// showing; OnClickLable catches that.
		_popDlg.setLocation(
				jLab_Total.getLocationOnScreen().x + jLab_Total.getWidth() + 25,
				getLocationOnScreen().y + getHeight());

		GuiUtil.adjustWindowInsideScreen(_popDlg);
		_popDlg.setModal(false);
		_popDlg.setVisible(true);
	}

	/**
	 * Public, so a subclass can override it to supply a different table view.
	 */
	public EFlowTableView createFlowTable() {
		return GuiPluginMgr.newInstance(EFlowTableView.class);
	}

	/**
	 * Maps each count label to a status code for the detail table, for example Pooling to 3,
	 * Waiting to 9 and Total to 1. Any exception is shown in an error dialog instead of reaching
	 * the mouse listener.
	 */
	public void OnClickLable(Component cmp) {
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
			} else if (cmp == jLab_RunningStatus) {
				showRunErrorDetail();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/**
	 * Queries by the RDN of the current flow and returns the result without storing it; callers
	 * pass it to updateData. Returns null when no statistic has been set yet.
	 */
	public EFlowStastic reloadServerData() throws Exception {
		if (_stastic == null)
			return null;
		EFlowStastic stastic = dfcutil.getDfcIntf().queryEFlowStastic(_stastic.getFlowMo().getRDN());
		return stastic;
	}

	/**
	 * iRetryTime is never reset, so it counts down over the thread's whole life: the first three
	 * checks that find the panel neither visible nor showing each wait 200 ms, and the fourth such
	 * check ends the thread.
	 */
	class AutoThread extends Thread {
		public void run() {
			int iRetryTime = 3;
			while (true) {
				if (!GuiUtil.isComponentVisible(EFlowStasticPanel.this) && !EFlowStasticPanel.this.isShowing()) {
					if (iRetryTime-- > 0) {
						ToolUtilities.sleep(200);
						continue;
					}
					if (ToolUtilities.isDebug()) {
						System.err.println("Quit auto refresh flow stastic panel thread");
					}
					break;
				}
				// Polls only once a statistic exists; otherwise the loop just sleeps. A failed
				// query is printed and polling continues.
				if (_stastic != null) {
					try {
						EFlowStastic newStastic = reloadServerData();
						updateData(newStastic);
					} catch (Exception exp) {
						exp.printStackTrace();
					}
				}
				// An interrupt ends the loop here; if it arrives during the server call, the flag
				// stays set and this sleep throws at once.
				try {
					sleep(1500);
				} catch (InterruptedException exp) {
					break;
				}
			}
		}
	}

	/**
	 * Guards _autoThread so concurrent setAutoRefresh calls cannot start two polling threads.
	 */
	ReentrantLock _lockThread = new ReentrantLock();
	Thread _autoThread = null;

	/**
	 * Enabling keeps a live thread, or replaces a finished one with a new one. Disabling
	 * interrupts the thread, which exits at its next sleep, and drops the reference.
	 */
	public void setAutoRefresh(boolean isAutoRefresh) {
		_lockThread.lock();
		try {
			if (isAutoRefresh) {
				if (_autoThread != null) {
					if (_autoThread.isAlive())
						return;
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
