/*
 * Shows one subject-view flow as a graph of pool cells and link edges and sends the user's edits
 * and run commands to the server through dfcutil.getDfcIntf(). showDCoreJob fetches the flow's
 * checkout cache, lays it out with SVFlowLayouter and fills the graph. Server notifications either
 * close the tab when this flow is deleted or queue a batched reload when it changes. Toolbar
 * buttons, the cell popup and double-clicks call server operations and then reload the graph. The
 * current flow root is the shared state: the dock key, the op-time field and the server calls read
 * it, and it is replaced after pool-size or op-time changes.
 */
package com.telrito.dfc.SubjectView.graph;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.Pair;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.UserParam;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.SubjectView.SVFlowPureCache;
import com.telrito.dfc.SubjectView.SvPsmJobBean;
import com.telrito.dfc.SubjectView.gui.SVPoolTablePanel;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DataCoreLayer.BaseDataFlowPanel;
import com.telrito.dfc.gui.DataCoreLayer.DCoreCell;
import com.telrito.dfc.gui.DataCoreLayer.ImageCell;
import com.telrito.dfc.gui.DataCoreLayer.LinkCreater;
import com.telrito.dfc.gui.DataCoreLayer.PoolCell;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.graph.base.DefaultCell;
import com.telrito.dfc.gui.graph.base.DefaultLink;
import com.telrito.dfc.gui.graph.base.LayoutNode;
import com.telrito.dfc.gui.smGuiUtil;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.etl.TJob_Flow;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.MvelEditor.JOpTimePanel;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.DockKey;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVLink;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVPSM;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;

/***
 * 托管池高级配置图形界面
 *
 */
public class SVFlowPanel extends BaseDataFlowPanel implements GuiEventIniter
{

	/**
	 * Creates the DockKey lazily; its getKey is overridden to return the current flow root's RDN,
	 * or an empty string when no flow is set, so the key follows whichever flow is shown.
	 */
	@Override
	public DockKey getDockKey()
	{
		if (key == null)
			key = new DockKey(this.getClass().getName(), "", "")
			{
				@Override
				public String getKey()
				{
					return (_flowRoot == null) ? "" : _flowRoot.getRDN();
				}
			};
		return key;
	}

	/**
	 * Each panel instance registers its server listeners once, here.
	 */
	public SVFlowPanel() {
		super();
		setLayourDir(false);
		initListener();
	}

	/**
	 * Collects changed-flow RDNs queued by the SV_FLOW_CHANGED listener; handle receives them as a
	 * batch and calls reloadLater at most once per batch, and only when the batch contains this
	 * panel's flow.
	 */
	LazyPool<String> _lazyReloadPool = new LazyPool<String>(1000L)
	{
		@Override
		public void handle(List<String> objects)
		{
			if (objects.contains(getFlowRoot().getRDN()))
				reloadLater();
		}
	};

	// 初始化监听器
	// 处理流程属性变化的通知，删除变化的等情形
	public void initListener() {
		//删除事件通知
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_FLOW_DELETED,new GuiEventListener() {
			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				// 如果删除的是当前流程则关闭标签
				String subFlowRDN = evt.getString(0);
				if (ToolUtilities.isStringEqual(subFlowRDN, getFlowRoot().getRDN()))
				{
					// getDockKey().getKey() is the flow RDN, so this closes exactly the tab
					// showing the deleted flow.
					SvGuiUtil.closeMainTabView(getDockKey().getKey(), true);//关闭并还原标签
				}
				return false;
			}

			@Override
			public Component getBindComponent()
			{
				return SVFlowPanel.this;
			}
		});

		//Flow变化时刷新
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_FLOW_CHANGED,new GuiEventListener() {
			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				String sRefreshFlow = evt.getString(0);
				// Changes are only queued here rather than reloaded, so that several notifications
				// can be handled as one batch by _lazyReloadPool.
				_lazyReloadPool.add(sRefreshFlow);
				return false;
			}

			@Override
			public Component getBindComponent()
			{
				return SVFlowPanel.this;
			}
		});

	}

	/**
	 * Created only in createToolBar; showDCoreJob and OnOptimeChanged read it, so the toolbar must
	 * be built before any flow is shown.
	 */
	JOpTimePanel jopTimePanel;

	@Override
	public JComponent createToolBar()
	{
		final JToolBar toolBar = (JToolBar) super.createToolBar();
		jopTimePanel = new JOpTimePanel(true)
		{
			@Override
			public void OnChanged()
			{
				// If setting the op time fails, the error is shown, but the finally block still
				// reloads so the graph matches what the server holds.
				try
				{
					OnOptimeChanged();
				}catch(Exception exp) {
					DetailErrorMsg.showError(this, exp);
				}finally
				{
					reloadLater();
				}
			}
		};
		toolBar.add(MBox.HGlue());
		toolBar.add(jopTimePanel);

		// Deleting is replaced by Offline; onBtnDelete is also overridden to do nothing.
		if (jBtn_Delete != null)
			jBtn_Delete.setVisible(false);
		jBtnRefresh = GuiUtil.createToolButton("refresh.png", dfcutil.getString("Refresh"), new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				reload();
			}
		});
		jBtnOffline = GuiUtil.createToolButton("dev/recycle_16.png", dfcutil.getString("Offline"), new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				OnBtnOffline();
			}
		});
		jBtnUndelete = GuiUtil.createToolButton("dev/undelete_16.png", dfcutil.getString("Undelete"), new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				OnBtnUndelete();
			}
		});
		jBtnNewPool = GuiUtil.createToolButton("dev/pool_add.png", dfcutil.getString("New Pool"), new ActionListener()
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				OnBtnCreatePool();
			}
		});
		// Inserting at ascending indexes 0 to 11 places these controls, in this order, ahead of
		// the base toolbar's items. Adding jBtn_AddLink again moves it to index 5, because Swing
		// removes a component from its old position when it is added.
		toolBar.add(jBtnRefresh, 0);
		toolBar.add(new JToolBar.Separator(), 1);
		toolBar.add(jBtnNewPool, 2);
		toolBar.add(jBtnOffline, 3);
		toolBar.add(jBtnUndelete, 4);
		toolBar.add(jBtn_AddLink, 5);

		jBtn_ConfPoolSize = GuiUtil.createToolButton("dfc/config.gif", dfcutil.getString("Set Pool Size"));
		jBtn_Start = GuiUtil.createToolButton("start_16.png", dfcutil.getString("Startup Data Flow"));
		jBtn_Stop = GuiUtil.createToolButton("stop_16.png", dfcutil.getString("Terminate Data Flow"));
		jBtnClearRunStatus = GuiUtil.createToolButton("dfc/clear_all_16.png", dfcutil.getString("Reset Run Status"));

		jMenu_ClearAllErrorRunStatus = new JMenuItem(dfcutil.getString("Reset All Error Run Status"), GuiResource.getIcon("dfc/clear_16.png"));
		jMenu_ClearAllRunStatus = new JMenuItem(dfcutil.getString("Reset All Run Status(Include Succeed)"), GuiResource.getIcon("dfc/warning_16.png"));
		// These six controls are dispatched in this panel's actionPerformed by source identity,
		// unlike the four buttons above, which have their own listeners.
		jBtn_ConfPoolSize.addActionListener(this);
		jBtn_Start.addActionListener(this);
		jBtn_Stop.addActionListener(this);
		jBtnClearRunStatus.addActionListener(this);
		jMenu_ClearAllErrorRunStatus.addActionListener(this);
		jMenu_ClearAllRunStatus.addActionListener(this);

		toolBar.add(new JToolBar.Separator(), 6);
		toolBar.add(jBtn_ConfPoolSize, 7);
		toolBar.add(jBtn_Start, 8);
		toolBar.add(jBtn_Stop, 9);
		toolBar.add(jBtnClearRunStatus, 10);
		toolBar.add(new JToolBar.Separator(), 11);
		if (jBtn_Undo != null)
			jBtn_Undo.setVisible(false);//隐藏Redo/Undo
		if (jBtn_Redo != null)
			jBtn_Redo.setVisible(false);
		return toolBar;
	}

	@Override
	public void initLinkCreater()
	{
		// The previous creator is unmounted before a new one replaces it.
		if(linkCreater!=null)
			linkCreater.unmount();
		linkCreater = new LinkCreater(graph, graphCmp, jBtn_AddLink,this)
		{
			@Override
			public boolean canBeLinkEnd(Object cell)
			{
				if (!super.canBeLinkEnd(cell))
					return false;
				return true;
			}

			@Override
			public boolean canBeLinkTarget(Object src, Object dst)
			{
				// A link is allowed when either end is an SVPoolCell with an exclusive lock. For
				// example, an exclusive source with an unlocked target is allowed, while two
				// unlocked pools or two non-pool cells are refused. The super check is not
				// consulted here.
				if (src != null && src instanceof SVPoolCell)
				{
					if (((SVPoolCell) src).isLockExclusive())
						return true;
				}
				if (dst != null && dst instanceof SVPoolCell)
				{
					if (((SVPoolCell) dst).isLockExclusive())
						return true;
				}
				return false;
			}

			@Override
			public DefaultLink createNewLink(DefaultCell src, DefaultCell dst)
			{
				try
				{
					// Each end's PSM RDN and job come from its cached node. The server creates the
					// SVLink inside the current flow, and the returned edge carries it as its mo
					// info. Any exception, including a failed cast, is shown and null is returned.
					String srcPsm = ((DCoreCell)src).getNode().getDependenceRDN() ;
					String srcJob = ((DCoreCell)src).getNode().getDependJob() ;

					String dstPsm = ((DCoreCell)dst).getNode().getDependenceRDN() ;
					String dstJob = ((DCoreCell)dst).getNode().getDependJob() ;
					SVLink newLink = dfcutil.getDfcIntf().createSvLink(srcPsm,srcJob,dstPsm,dstJob,_flowRoot.getRDN());
					SVEdge newEdge = new SVEdge((DCoreCell) src, (DCoreCell) dst);
					newEdge.setMoInfo(newLink);
					newEdge.initCellStyle(isLayoutVertical());
					return newEdge;
				}
				catch (Exception exp)
				{
					DetailErrorMsg.showError(SVFlowPanel.this, exp);
				}
				return null;
			}
		};
	}

	@Override
	public boolean isModifiable()
	{
		// Graph editing is possible only while dfcutil reports the development area as writable.
		return dfcutil.isDevelopWritable();
	}


	/**
	 * Builds a popup for DCoreCell cells. The method returns true on every path, including for
	 * other cells and for cells without a node.
	 */
	@Override
	public boolean OnRightClickCell(MouseEvent e,final DefaultCell cell)
	{
		if(cell != null && cell instanceof DCoreCell)
		{
			final DCoreCell coreCell = (DCoreCell) cell;
			final DCoreCacheNode node = coreCell.getNode();
			if(node == null)
				return true;
			JPopupMenu jPop = new JPopupMenu();

			JMenuItem jMenu_ResetStatus = new JMenuItem(dfcutil.getString("Reset Run Status"), GuiResource.getIcon("dfc/clear_16.png"));
			// The listener below does not read this command; it works from the current selection
			// instead.
			jMenu_ResetStatus.setActionCommand(node.getRDN());
			jMenu_ResetStatus.addActionListener(new ActionListener()
			{

				@Override
				public void actionPerformed(ActionEvent e)
				{
					// The reset applies to every selected DCoreCell, not only the cell that was
					// clicked, and all their RDNs are sent in one server call.
					List<String> lstRdn = new ArrayList<>() ;
					List<ImageCell> selCells = getSelectCells();
					for(ImageCell cell : selCells) {
						if(cell != null && cell instanceof DCoreCell)
						{
							DCoreCacheNode coreNode = ((DCoreCell) cell).getNode();
							lstRdn.add(coreNode.getRDN());
						}
					}
					try
					{
						dfcutil.getDfcIntf().resetTmpFlowRunStatus(getFlowRoot(), lstRdn);
					}catch(Exception exp) {
						DetailErrorMsg.showError(SVFlowPanel.this, exp);
					}
				}
			});
			jPop.add(jMenu_ResetStatus);

			createRMenu_IgnoreErrorNodes(jPop,node);
			createRMenu_SuspendActive(jPop,node);

			try {
				// If fetching the PSM's jobs throws, neither the separator nor the job submenu is
				// added, because both are added after the loop, but the popup is still shown.
				JMenu jMenu_ChoseJob = new JMenu(dfcutil.getString("Chose PSM Job"));
				Map<String,TJob_Flow> allJobs = dfcutil.getDfcIntf().getAllJobofPsm(node.getDependenceRDN());
				for (TJob_Flow job : allJobs.values()) {
					GuiUtil.JUserMenuItem jMItem_Job = new GuiUtil.JUserMenuItem(job.getName(), GuiResource.getIcon("dfc/job_16.png"));
					if (ToolUtilities.isStringEqual(node.getDependJob(), job.getName()))
						jMItem_Job.setIcon(GuiResource.getIcon("dfc/job_select_16.png"));
					// Index 1 of UserParam holds the job name and index 2 holds the TJob_Flow;
					// both are read back in the listener below.
					jMItem_Job.setUserObject(new UserParam(node, job.getName(), job));
					jMItem_Job.addActionListener(new ActionListener()
					{
						@Override
						public void actionPerformed(ActionEvent e)
						{
							UserParam param = (UserParam) ((GuiUtil.JUserMenuItem) e.getSource()).getUserObject();
							List<ImageCell> selCells = getSelectCells();
							for (ImageCell cell : selCells)
							{
								// The chosen job is applied to each selected PoolCell. A failure
								// is printed to the console for that cell only, so the remaining
								// cells are still processed.
								if (cell instanceof PoolCell && ((PoolCell) cell).getNode() != null)
								{
									DCoreCacheNode node = ((PoolCell) cell).getNode();
									try
									{
										OnChosseJob(node, param.getString(1), (TJob_Flow) param.getParam(2));
									} catch (Exception exp)
									{
										dfcutil.printlnConsoleError(ToolUtilities.getExceptionMessage(exp, true));
										exp.printStackTrace();
									}
								}
							}
						}
					});
					jMenu_ChoseJob.add(jMItem_Job);
				}
				jPop.addSeparator();
				jPop.add(jMenu_ChoseJob);
			}catch(Exception exp) {exp.printStackTrace();}

			jPop.show(e.getComponent(), e.getX() + 10, e.getY() + 10);
			return true;
		}
		return true;
	}


	public void reloadLater()
	{
		// reload is passed by name, so renaming that method means changing this string.
		GuiUtil.invokeLater(this, "reload", null);
	}

	public void reload()
	{
		// Scroll positions are saved before the rebuild, with -1 when a scrollbar is absent. They
		// are restored only when greater than 0, and the restore is queued through
		// GuiUtil.invokeLater rather than set directly.
		int iV = graph.getGraphComponent().getVerticalScrollBar() == null ? -1 : graph.getGraphComponent().getVerticalScrollBar().getValue();
		int iH = graph.getGraphComponent().getHorizontalScrollBar() == null ? -1 : graph.getGraphComponent().getHorizontalScrollBar().getValue();

		// Rebuilds the same flow root, keeping the current tab name and tooltip.
		showDCoreJob((SVDCoreRoot) getFlowRoot(), getDockKey().getName(), getDockKey().getTooltip());
		if (iV > 0)
		{
			GuiUtil.invokeLater(graph.getGraphComponent().getVerticalScrollBar(), "setValue", new Object[] { iV });
		}
		if (iH > 0)
		{
			GuiUtil.invokeLater(graph.getGraphComponent().getHorizontalScrollBar(), "setValue", new Object[] { iH });
		}
	}

	public void showDCoreJob(SVDCoreRoot jobRoot, String sName, String sTooltip)
	{
		// beginLoadData and beginUpdate are paired with endUpdate and endLoadData in the finally
		// block, so the model update is closed even when loading fails.
		beginLoadData();
		graph.getModel().beginUpdate();
		try
		{
			setFlowRoot(jobRoot);
			// The graph is cleared before the new layout is added. If anything below throws, the
			// graph stays empty and the error is shown to the user.
			graph.removeAll();
			getDockKey().setName(sName);
			getDockKey().setIcon(GuiResource.getIcon("dfc/core_job_16.png"));
			getDockKey().setTooltip(sTooltip);
			jopTimePanel.setOpTime(jobRoot.getOpTimeMill());
			SVFlowPureCache coreCache = dfcutil.getDfcIntf().getCheckoutFlowCache((SVDCoreRoot) getFlowRoot());
			// The layouter returns layout nodes keyed by string; each node is cast to DefaultCell
			// below, so the layouter must return DefaultCell instances.
			Map<String,LayoutNode> allLayoutCelles = SVFlowLayouter.layoutSVFlow(jobRoot,coreCache,isLayoutVertical());

			Iterator<LayoutNode> itCells = allLayoutCelles.values().iterator();
			while(itCells.hasNext()) {
				DefaultCell cell = (DefaultCell) itCells.next();
				cell.initCellStyle(blLayoutVertical);
			}
			// All cells are added in a single call inside the open model update.
			graph.addCells(ToolUtilities.list2Array(allLayoutCelles.values())); // 节点
		}
		catch (Exception exp)
		{
			if (ToolUtilities.isDebug()) exp.printStackTrace();
			DetailErrorMsg.showError(this, exp);
		}finally
		{
			graph.getModel().endUpdate();
			endLoadData();
		}
	}

	/**
	 * All of these are created in createToolBar and stay null until it runs.
	 */
	JButton jBtnOffline, jBtnUndelete, jBtnRefresh, jBtnNewPool, jBtn_ConfPoolSize, jBtn_Start, jBtn_Stop, jBtnClearRunStatus;
	JMenuItem jMenu_ClearAllErrorRunStatus, jMenu_ClearAllRunStatus;

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// The base class handles its own controls first; the branches below only match this
		// panel's controls, compared by reference.
		super.actionPerformed(e);
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try
		{
			if (e.getSource() == jBtn_Start)
			{
				OnBtnStart();
			}
			else if (e.getSource() == jBtn_Stop)
			{
				OnBtnStop();
			}
			else if (e.getSource() == jBtnClearRunStatus)
			{
				OnBtnResetRunStatus();
			}
			else if (e.getSource() == jBtn_ConfPoolSize)
			{
				OnBtnSetPoolSize();
			}
			else if (e.getSource() == jMenu_ClearAllErrorRunStatus)
			{
				OnMenuResetAllErrorNodes(false);
			}
			else if (e.getSource() == jMenu_ClearAllRunStatus)
			{
				OnMenuResetAllErrorNodes(true);
			}
		}
		catch (Throwable exp)
		{
			// Any Throwable from a handler is shown here; the finally block resets the cursor
			// whether or not the handler failed.
			DetailErrorMsg.showError(exp);
		}
		finally
		{
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	/**
	 * Starts a server-side run of the current flow root.
	 */
	public void OnBtnStart() throws RemoteException, TimeoutException, McException, Exception
	{

		SVDCoreRoot coreJob = (SVDCoreRoot) getFlowRoot();
		dfcutil.getDfcIntf().executeTmpFlow(coreJob);
	}

	public void OnBtnStop() throws RemoteException, Exception
	{

		SVDCoreRoot coreJob = (SVDCoreRoot) getFlowRoot();
		dfcutil.getDfcIntf().stopRunOneTmpFlow(coreJob);
	}

	/**
	 * Shows the two reset menu items 25 pixels below the button; choosing one comes back through
	 * actionPerformed.
	 */
	public void OnBtnResetRunStatus()
	{
		JPopupMenu jPop = new JPopupMenu();
		jPop.add(jMenu_ClearAllErrorRunStatus);
		jPop.add(jMenu_ClearAllRunStatus);
		jPop.show(jBtnClearRunStatus, 0, 25);
	}

	public void OnBtnSetPoolSize() throws Exception
	{
		DCoreRoot selFlow = getFlowRoot();
		// The prompt is prefilled with the flow's current max pool size; blank input cancels
		// without a change.
		String s = JOptionPane.showInputDialog(this, dfcutil.getString("Input pool size") + " : ", selFlow.getMaxPoolSize());
		if (ToolUtilities.isStringEmpty(s))
		{
			return;
		}
		// Non-numeric text becomes -1 and is rejected. For example, with a limit of 8, input "5"
		// is sent to the server, while "9" or "x" raises an error naming the range 0 - 8, which
		// actionPerformed shows.
		int poolSize = ToolUtilities.getInteger(s, -1);
		int iSize = smGuiUtil.getMaxPoolSize(selFlow);
		if (poolSize >= 0 && poolSize <= iSize)
		{
			DCoreRoot newRoot = dfcutil.getDfcIntf().setFlowPoolSize(selFlow.getRDN(), poolSize);
			// The root returned by the server replaces the local one, so later reads see the new
			// size.
			setFlowRoot(newRoot);
		}
		else
		{
			throw new Exception(dfcutil.getString("Please input an integer between") + " : 0 - " + iSize);
		}
	}

	public void OnOptimeChanged() throws Exception
	{
		//修改流程版本时间
		DCoreRoot selFlow = getFlowRoot();
		// Errors propagate to JOpTimePanel.OnChanged, which shows them and still reloads.
		DCoreRoot newRoot = dfcutil.getDfcIntf().setFlowOptime(selFlow.getRDN(), jopTimePanel.getOpTime());
		setFlowRoot(newRoot);
	}
	/**
	 * 打开选中PSM
	 */
	@Override
	public boolean OnDoubleClickedCell(DefaultCell cell)
	{
		// Opens the node's PSM only when it is a subject-view PSM, then reloads in either case.
		// The method returns true for any PoolCell, even when an error was shown, and false for
		// other cells.
		if (cell != null && cell instanceof PoolCell)
		{
			try
			{
				DCoreCacheNode node = ((PoolCell) cell).getNode();
				ManagedData psm = dfcutil.getDfcIntf().getMo(node.getDependenceRDN());
				if(SvGuiUtil.isSvPsm(psm))
					SvGuiUtil.openPSM(psm);
				reload();
			}catch(Exception exp) {
				DetailErrorMsg.showError(this,exp);
			}
			return true;
		}
		return false;
	}

	/** 选择作业通用方法 , 必须覆盖!*/
	@Override
	public void _doChooseJob(DCoreCacheNode selNode,String sNewJobName,TJob_Flow selJob) throws Exception {

		// Ignores the incoming selNode and applies the job to each selected DCoreCell. A cell is
		// changed only when its PSM has a job with that name. The node is then fetched again and
		// the cell is updated in place instead of reloading the whole graph.
		List lstCells = getSelectCells();
		if (ToolUtilities.isObjectEmpty(lstCells)) return;
		for(Object selCell : lstCells) {
			if(selCell != null && selCell instanceof DCoreCell) {
				DCoreCell cell = (DCoreCell)selCell;
				selNode = cell.getNode();
				Set<String> allJobs = dfcutil.getDfcIntf().getAllJobNamesofPsm(selNode.getDependenceRDN());
				if(allJobs != null && allJobs.contains(sNewJobName)) {
					dfcutil.getDfcIntf().changeJob_IfExist(selNode.getRDN(),sNewJobName);
					DCoreCacheNode newNode = dfcutil.getDfcIntf().getDCoreCacheNode(selNode.getRDN());
					updateCell(cell, newNode);
				}
			}
		}
	}

	/**
	 * 重置所有执行失败节点的运行状态
	 *
	 * @throws McException
	 * @throws Exception
	 * @throws MultipleException
	 * @throws McValidationException
	 * @throws RemoteException
	 */
	public void OnMenuResetAllErrorNodes(boolean blResetSuccessFinished) throws RemoteException, McValidationException, MultipleException, McException, Exception
	{
		DCoreRoot coreRoot = getFlowRoot();
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		try
		{
			// When the flag is true, successfully finished nodes are reset as well; when false,
			// only failed nodes are reset.
			dfcutil.getDfcIntf().resetTmpFlowErrorNodes(coreRoot, blResetSuccessFinished);
		}
		finally
		{
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}

	@Override
	public long getOpTimeMill()
	{
		return getFlowRoot().getOpTimeMill();
	}

	@Override
	public void onBtnDelete()
	{
		//屏蔽删除操作
	}

	public void OnBtnOffline()
	{
		try
		{
			// _doOffline is invoked by name on this panel inside the wait dialog, so the string
			// must match that method's name.
			JWaitDialog.showWaitDialog(dfcutil.getString("Deleting select nodes"), this, this, "_doOffline", null);
		}
		catch (Exception exp)
		{
			DetailErrorMsg.showError(this, exp);
		}
	}
	public void _doOffline() throws Exception
	{
		// Only SVPoolCell and SVEdge selections are taken offline; other cells, and objects whose
		// MO cannot be found, are skipped. Each call is made as the current client user. The
		// reload sits in finally, so the graph refreshes even when a later call throws after
		// earlier items went offline. The exception then passes to the wait dialog.
		Object[] objs = graph.getSelectionCells();
		if (objs != null && objs.length > 0)
		{
			try
			{
				for(Object obj : objs) {
					ManagedData mo = null;
					if(obj instanceof SVPoolCell) {
						SVPoolCell pool = (SVPoolCell)obj;
						mo = dfcutil.getDfcIntf().getMo(pool.getNode().getRDN());
					} else if(obj instanceof SVEdge) {
						mo = dfcutil.getDfcIntf().getMo(((SVEdge)obj).getMoRDN());
					}
					if(mo == null)
						continue;
					dfcutil.getDfcIntf().offlineLockedMo(mo,CNClientUtil.getUser());
				}
			}
			finally
			{
				reloadLater();
			}
			return;
		}
	}

	public void OnBtnUndelete()
	{
		try
		{
			JWaitDialog.showWaitDialog(dfcutil.getString("Undeleting select nodes"), this, this, "_doUndelete", null);
		}
		catch (Exception exp)
		{
			DetailErrorMsg.showError(this, exp);
		}
	}
	public void _doUndelete() throws Exception
	{
		Object[] objs = graph.getSelectionCells();
		if (objs != null && objs.length > 0)
		{
			try
			{
				for(Object obj : objs) {
					ManagedData mo = null;
					if(obj instanceof SVPoolCell) {
						SVPoolCell pool = (SVPoolCell)obj;
						// Unlike offline, undelete skips pool cells without an exclusive lock;
						// edges are not checked.
						if(!LockUtil.isLockExclusive(pool.getLockType()))
							continue;
						mo = dfcutil.getDfcIntf().getMo(pool.getNode().getRDN());
					} else if(obj instanceof SVEdge) {
						mo = dfcutil.getDfcIntf().getMo(((SVEdge)obj).getMoRDN());
					}
					if(mo == null)
						continue;
					dfcutil.getDfcIntf().onlineLockedMo(mo,CNClientUtil.getUser());
				}
			}
			finally
			{
				reloadLater();
			}
			return;
		}
	}

	/** 找到所有可以导入的PIM */
	public List<Pair<ManagedData,String>> prepareImportableNode() throws Exception
	{
		// Scans the children of the flow root's parent DN and keeps those that derive from SVPSM,
		// hold an exclusive lock and are not deleted. For each flow of such a PSM, a pair is added
		// only when no cell for that PSM and job is on the graph yet. For example, a PSM with jobs
		// A and B where A is already drawn yields only (psm, B).
		List<Pair<ManagedData,String>> lstReturn = new ArrayList<>();
		List<ManagedData> lstData = dfcutil.getDfcIntf().getChildMos(_flowRoot.getPDN());
		if(!ToolUtilities.isObjectEmpty(lstData)) {
			for(ManagedData mo : lstData) {
				if(!dfcutil.getDfcIntf().isInheritedFromClass(((MDBase) mo).getModelRDN(),MDUtil.getClassNameForMo(SVPSM.class)))
					continue;
				if(!LockUtil.isLockExclusive(mo) || LockUtil.isDeleted(mo))
					continue;
				Map<String,String> allJobs = PIMBase.getAllFlow(mo);
				if(ToolUtilities.isObjectEmpty(allJobs)) {
					continue;
				}
				for(String jobName : allJobs.keySet()) {
					if(findCellByPsm(mo.getRDN(),jobName)!=null) {
						continue;
					}
					lstReturn.add(new Pair<ManagedData, String>(mo,jobName));
				}
			}
		}
		return lstReturn;
	}

	/** 在本地创建一个新的托管池 */
	public void OnBtnCreatePool() {

		final SVPoolTablePanel poolPanel = new SVPoolTablePanel();
		try {
			// The server prepares the candidate pools under a wait dialog; an empty result raises
			// an error, which is shown by the catch below.
			List<SvPsmJobBean> poolNodes = (List<SvPsmJobBean>) JWaitDialog.showWaitDialog(
							dfcutil.getString("Prepare valid core pool to input flow"),
					this,
							dfcutil.getDfcIntf(),
					"prepareSvImportNode",
					new Object[] {getFlowRoot().getRDN(),false ,true , null});
			//获取可以导入的托管池
			if(ToolUtilities.isObjectEmpty(poolNodes)) {
				throw new Exception(dfcutil.getString("There is not selectable nodes to this flow"));
			}
			poolPanel.showData(poolNodes);
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(poolPanel, this, dfcutil.getInstance(), true);
			dlg.setTitle(dfcutil.getString("Select PSM job to create pool"));
			// The dialog is modal; cancelling returns without creating anything.
			if(!dlg.showModel()) {
				return;
			}
			MultipleException exp = new MultipleException(dfcutil.getString("Some node can not be added into this flow"));
			List<SvPsmJobBean> selRows = poolPanel.getSelectRows();
			// Each selected row is created separately, and failures are collected so the remaining
			// rows are still tried.
			for(SvPsmJobBean psmJob : selRows) {
				try {
					dfcutil.getDfcIntf().createSvDCorePool((SVDCoreRoot)getFlowRoot(),psmJob.getPsmRDN(),psmJob.getJobName());
				}catch(Throwable err) {
					exp.addException(err);
				}
			}
			// Reloads before throwing, so pools that were created appear even when some rows
			// failed.
			reload();
			if(exp.hasChildException())
				throw exp;
		}catch(Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}



}
