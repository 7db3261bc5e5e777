/*
 * Main window and entry point of a docking-based desktop client that logs on to a backend and
 * reports server-side data flow activity. main sets client mode, applies defaults from the
 * arguments and the saved window properties, installs a look and feel, runs the logon loop and
 * only then builds the frame. The init methods build the menu bar, the dockable views, the dock
 * layout and the status bar. Server notifications are turned into progress and status GUI events,
 * and listeners registered on this frame apply those events to the status bar. Menu choices all go
 * to actionPerformed, which dispatches on the action command string.
 */
package com.telrito.dfc.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.backup.BackupConfigPanel;
import com.telrito.dfc.gui.CustomView.CViewStasticPanel;
import com.telrito.dfc.gui.DataCoreLayer.DataDependView;
import com.telrito.dfc.gui.DataCoreLayer.FullDataDependPanel;
import com.telrito.dfc.gui.ResourceMgr.ResourceConfigPanel;
import com.telrito.dfc.gui.coreJob.DCoreJobTreeView;
import com.telrito.dfc.gui.coreJob.DCoreTableView;
import com.telrito.dfc.gui.debug.RemoteDebugView;
import com.telrito.dfc.gui.entityTypeMgr.EntityClassMgrPanel;
import com.telrito.dfc.gui.enumDef.EnumMgrPanel;
import com.telrito.dfc.gui.env.EnvMgrPanel;
import com.telrito.dfc.gui.model.ModelTreeView;
import com.telrito.dfc.gui.physical.AgentMgrPanel2;
import com.telrito.dfc.gui.physical.PhysicalTreeView;
import com.telrito.dfc.gui.psm.PSMTableMiniPanel;
import com.telrito.model.inf.MDConstants;
import com.project.gui.common.DockMainFrame;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.LogReviewTool;
import com.project.gui.tool.DBTool.DBTree.DBTreePanel;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingConstants;
import com.project.gui.common.SplitContainer;
import com.vlsolutions.swing.docking.event.DockableStateWillChangeEvent;
import com.vlsolutions.swing.docking.event.DockableStateWillChangeListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

import org.fife.plaf.Office2003.Office2003LookAndFeel;

public class DFCMainFrame extends DockMainFrame 
{	
	private static final long serialVersionUID = 8269970453537334196L;

	/**
	 * actionPerformed lowercases the incoming command and compares it with equalsIgnoreCase, so
	 * the letter case of these command values does not matter for dispatch.
	 */
	public static final String ACT_CMD_TOOL_RUNNING_JOBS="Running Job View";
	public static final String ACT_CMD_TOOL_SCHEDULE_TASKS="Scheduled Tasks";
	
	public static final String ACT_CMD_LOG_TOOL = "LOG_TOOL";
	public static final String ACT_CMD_TOOL_SQL_TOOL = "ACT_CMD_TOOL_SQL_TOOL";
	
	public static final String ACT_CMD_EXPORT_DATA_TOOL = "ACT_CMD_EXPORT_DATA_TOOL";
	public static final String ACT_CMD_IMPORT_DATA_TOOL = "ACT_CMD_IMPORT_DATA_TOOL";
	
	public static final String ACT_CMD_EXPORT_CORE_STATUS_TOOL="ACT_CMD_EXPORT_CORE_STATUS_TOOL";
	public static final String ACT_CMD_IMPORT_CORE_STATUS_TOOL="ACT_CMD_IMPORT_CORE_STATUS_TOOL";
	
	public static final String ACT_CMD_SETTING_RESOURCE_CONFIG="ACT_CMD_SETTING_RESOURCE_CONFIG";
	public static final String ACT_CMD_SETTING_ENV_CONF="ACT_CMD_SETTING_ENV_CONF";
	public static final String ACT_CMD_SETTING_ENTITY_CLASS="ACT_CMD_SETTING_ENTITY_CLASS";
	public static final String ACT_CMD_SETTING_ENUM_DEFINE="ACT_CMD_SETTING_ENUM_DEFINE";
	public static final String ACT_CMD_SETTING_BACKUP_CONF="ACT_CMD_SETTING_BACKUP_CONF";
	
	/**
	 * The view keys below identify dockables. They are passed to registView in initViews and to
	 * openView and getView when building layouts or handling show-view events.
	 */
	public static final String ACT_CMD_VIEW_MODEL_TREE="ACT_CMD_VIEW_MODEL_TREE";
	public static final String ACT_CMD_VIEW_PSM_TABLE="ACT_CMD_VIEW_PSM_TABLE";
	
	public static final String ACT_CMD_VIEW_DCORE_TREE="ACT_CMD_VIEW_DCORE_TREE";
	public static final String ACT_CMD_VIEW_PSM_PRECONDITION="ACT_CMD_VIEW_PSM_PRECONDITION";

	public static final String ACT_CMD_VIEW_DATA_DEPENDENCE="ACT_CMD_VIEW_DATA_DEPENDENCE";
	public static final String ACT_CMD_VIEW_FULL_DATA_DEPENDENCE="ACT_CMD_VIEW_FULL_DATA_DEPENDENCE";
	public static final String ACT_CMD_VIEW_REMOTE_DEBUG="ACT_CMD_VIEW_REMOTE_DEBUG";
	
	public static final String ACT_CMD_VIEW_PHYSICAL_TREE="ACT_CMD_VIEW_PHYSICAL_TREE";
	public static final String ACT_CMD_VIEW_AGENT_MGR="ACT_CMD_VIEW_AGENT_MGR";
	
	public static final String ACT_CMD_VIEW_PROJECT_TREE="ACT_CMD_VIEW_PROJECT_TREE";
	public static final String ACT_CMD_VIEW_PROJECT_EDITOR="ACT_CMD_VIEW_PROJECT_EDITOR";
	
	public static final String ACT_CMD_VIEW_AMS_TASK_TABLE_VIEW="ACT_CMD_VIEW_AMS_TASK_TABLE_VIEW";
	public static final String ACT_CMD_VIEW_AMS_TASK_CONTENT_VIEW="ACT_CMD_VIEW_AMS_TASK_CONTENT_VIEW";
	public static final String ACT_CMD_VIEW_AMS_TASK_PSM_VIEW="ACT_CMD_VIEW_AMS_TASK_PSM_VIEW";
	
	public static final String ACT_CMD_VIEW_EBOOK_VIEW="ACT_CMD_VIEW_EBOOK_VIEW";
	
	
	public static final String ACT_CMD_VIEW_CUSTOM_VIEW_STASTIC="ACT_CMD_VIEW_CUSTOM_VIEW_STASTIC";
	
	public static final String ACT_CMD_VIEW_DCORE_TABLE_VIEW="ACT_CMD_VIEW_DCORE_TABLE_VIEW";
	
	
	public static final String ACT_CMD_Engineer="ACT_CMD_Engineer";
	
	/**
	 * Layout names that initMainPanel compares against its argument; the preset layout menu offers
	 * only "layout_default" from getAllLayout.
	 */
	public static final String LAYOUT_DEVELOP="LAYOUT_DEVELOP";
	
	public static final String LAYOUT_BUILD_MODEL="LAYOUT_BUILD_MODEL";
	
	public static final String LAYOUT_APPLICATION="LAYOUT_APPLICATION";
	
	//////// status bar /////////////////////////////
	JProgressBar jProgStatus=new JProgressBar();
	/**
	 * Status text label, written only through showStatus.
	 */
	JLabel jLab_Status=new JLabel(" ");	
	JLabel jLab_Version=new JLabel(" ");
	/**
	 * Firewall icon, placed in the status bar only when reverse RMI is disabled.
	 */
	JLabel jLab_FireWall=new JLabel(GuiResource.getIcon("dfc/firewall_16.png"));
		
	//-------------------------------------------
	public DFCMainFrame()
	{
		// All construction work is delegated to the inherited initAll.
		initAll();	
	}
	
	/**
	 * Registered by name through the string "OnEvtSwitchDebugMode" in initGuiEventLsnr, so
	 * renaming this method silently breaks the engineer-mode switch. It rebuilds the whole menu
	 * bar from scratch rather than patching items, then reinstalls it.
	 */
	public void OnEvtSwitchDebugMode(GuiEvent evt)
	{
		initMenuBar();
		// initMenuBar assigns _menuBar on every call; the check only guards against it ending up
		// unset.
		if(_menuBar!=null)
			getRootPane().setJMenuBar(_menuBar);		
		
		// Deferred UI refresh so the new menu bar is laid out and painted with the current look
		// and feel.
		GuiUtil.updateUILater(getRootPane());
	}
	
	
	/**
	 * Registers two groups of listeners. The first group handles frame-level GUI events (progress,
	 * status, view activation), and every handler returns false. The second group receives server
	 * notifications and forwards them to the OnServerNotify_* methods, which fire the frame-level
	 * events back into the first group. Each listener reports this frame as its bound component.
	 * The method is called at the start of initMainPanel, before any views are opened.
	 */
	@SuppressWarnings("serial")
	private void initGuiEventLsnr()
	{
		///////////////////////////////////
		dfcutil.addListener("SWITCH_ENGINEER_MODE",this,"OnEvtSwitchDebugMode");
		
		/////////////////////////////////// 
		dfcutil.addListener(AllGuiEvents.MAIN_FRAME_HIDE_PROGRESS, new GuiEventListener()
				{

					@Override
					public boolean handleEvent(GuiEvent evt)
					{
						hideProgress();
						return false;
					}

					@Override
					public Component getBindComponent()
					{					
						return DFCMainFrame.this;
					}
			
				});
		///////////////////////////////////
		dfcutil.addListener(AllGuiEvents.MAIN_FRAME_SHOW_PROGRESS, new GuiEventListener()
		{

			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				// Expects parameters {int position, String tooltip}, the same shape the
				// OnServerNotify_* methods build.
				showProgress(evt.getInt(0), evt.getString(1));
				return false;
			}

			@Override
			public Component getBindComponent()
			{					
				return DFCMainFrame.this;
			}
	
		});
		///////////////////////////////////
		dfcutil.addListener(AllGuiEvents.MAIN_FRAME_SHOW_STATUS, new GuiEventListener()
		{

			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				// The single parameter is the status text; an empty string blanks the label
				// through showStatus.
				showStatus(evt.getString(0));
				return false;
			}

			@Override
			public Component getBindComponent()
			{					
				return DFCMainFrame.this;
			}

		});
		///////////////////////////////////
		dfcutil.addListener(AllGuiEvents.MAIN_FRAME_SHOW_VIEW, new GuiEventListener()
		{

			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				// Parameter 0 is a view key; parameter 1 is an optional force-show flag that falls
				// back to false. An unknown key yields null and the event is ignored.
				Dockable view = getView(evt.getString(0));
				boolean isForceShow = ToolUtilities.getBoolean(evt.getParam(1),false);
				if(view!=null){
					desktop.activateDockable(view, false, isForceShow);
				}
				return false;
			}

			@Override
			public Component getBindComponent()
			{					
				return DFCMainFrame.this;
			}

		});
		///////////////////////////////////
		dfcutil.addListener(AllGuiEvents.MAIN_FRAME_SHOW_VIEW_WITH_COMMAND, new GuiEventListener()
		{

			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				// Parameters are {viewKey, command, extra...}. The view is activated with both
				// flags true, and then the command is fired as a new GUI event carrying only the
				// extra parameters.
				Dockable view = getView(evt.getString(0));
				String command = evt.getString(1);
				if(view!=null){
					desktop.activateDockable(view, true, true);
				}
				
				// The first two parameters are stripped. For {"ACT_CMD_VIEW_MODEL_TREE", cmd, a,
				// b}, length 4 gives newParams {a, b}. With exactly two parameters the array is
				// empty, and with one it stays null.
				Object[] newParams = null;
				Object[] params = evt.getParams();
				if(params.length > 1){
					newParams = new Object[params.length-2];
					for(int i = 2;i < params.length;i++){
						newParams[i-2] = params[i];
					}
				}
				
				// The re-fire is deferred to a later event-dispatch turn so it runs after the
				// activation above has been processed. The values travel inside the USRunnable and
				// are read back with getString and getParam.
				SwingUtilities.invokeLater(new ToolUtilities.USRunnable(new Object[] { command, newParams })
				{

					@Override
					public void run()
					{
						String command = getString(0);
						Object[] newParams = (Object[]) getParam(1);
						dfcutil.fireAsyncGuiEvent(command, newParams);
					}
				});
				
				return false;
			}

			@Override
			public Component getBindComponent()
			{					
				return DFCMainFrame.this;
			}

		});
		///////////////////////////////////
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DFENGINE_BEGIN_REMOVE_POOLING_WORKER, new GuiEventListener()
		{

			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				// params : int iPos,String jobName
				int iPos=(Integer)evt.getInt(0);
				OnServerNotify_BeginRemovePoolingWorker(iPos,evt.getString(1));
				
				return false;
			}

			@Override
			public Component getBindComponent()
			{				
				return DFCMainFrame.this;
			}

		});
		
		///////////////////////////////////
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DFENGINE_BEGIN_REMOVE_RUNNING_WORKER, new GuiEventListener()
		{

			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				// params : int iPos,String itemName
				int iPos=(Integer)evt.getInt(0);
				// Same parameter layout as the pooling-worker notification: position, then item
				// name.
				OnServerNotify_BeginStopRunningWorker(iPos,evt.getString(1));
				return false;
			}

			@Override
			public Component getBindComponent()
			{				
				return DFCMainFrame.this;
			}

		});
		///////////////////////////////////
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DFENGINE_END_TERMINATE_ALL_WORKER, new GuiEventListener()
		{

			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				OnServerNotify_EndStopAllWorkers();
				return false;
			}

			@Override
			public Component getBindComponent()
			{				
				return DFCMainFrame.this;
			}

		});
		///////////////////////////////////
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_RESET_LOTS_OF_NODE_STATUS, new GuiEventListener()
		{

			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				// params : int i,String itemName
				OnServerNotify_ResetLotStatus(evt.getInt(0),evt.getString(1));
				
				return false;
			}

			@Override
			public Component getBindComponent()
			{				
				return DFCMainFrame.this;
			}

		});
		///////////////////////////////////
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_END_RESET_STATUS, new GuiEventListener()
		{

			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				OnServerNotify_EndResetStatus();
				return false;
			}

			@Override
			public Component getBindComponent()
			{				
				return DFCMainFrame.this;
			}

		});
		///////////////////////////////////
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_STARTUP, new GuiEventListener()
		{

			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				// params : int iPos,String jobName
				OnServerNotify_StartDataFlow(evt.getInt(0),evt.getString(1));
				
				return false;
			}

			@Override
			public Component getBindComponent()
			{				
				return DFCMainFrame.this;
			}

		});
		///////////////////////////////////
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_STARTUP_FINISH, new GuiEventListener()
		{

			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				OnServerNotify_FinishStartFlow();
				
				return false;
			}

			@Override
			public Component getBindComponent()
			{				
				return DFCMainFrame.this;
			}

		});
		///////////////////////////////////
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_RESET_CHECKING, new GuiEventListener()
		{

			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				// params : int iPos,String jobName
				OnServerNotify_ResetCheckings(evt.getInt(0),evt.getString(1));
				
				return false;
			}

			@Override
			public Component getBindComponent()
			{				
				return DFCMainFrame.this;
			}

		});
		///////////////////////////////////
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.DATAFLOW_END_RESET_CHECKING, new GuiEventListener()
		{

			@Override
			public boolean handleEvent(GuiEvent evt)
			{
				OnServerNotify_EndResetChecking();
				
				return false;
			}

			@Override
			public Component getBindComponent()
			{				
				return DFCMainFrame.this;
			}

		});
	}
	
	//==========================================
	protected void OnServerNotify_BeginRemovePoolingWorker(int iPos,String flowName)
	{
		// Both the message text and the flow name go through dfcutil.getString, so a flow name
		// that matches a resource key is shown translated. This message uses " : " as a separator
		// where the others wrap the name in parentheses.
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_PROGRESS,new Object[]{iPos,dfcutil.getString("Removing pooling worker")+" : "+dfcutil.getString(flowName)}));			
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS,new Object[]{dfcutil.getString("Removing pooling worker")+" : "+dfcutil.getString(flowName)}));		
	}
	
	//==========================================
	protected void OnServerNotify_BeginStopRunningWorker(int iPos,String flowName)
	{
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_PROGRESS,new Object[]{iPos,dfcutil.getString("Stopping running worker")+" ("+dfcutil.getString(flowName)+")"}));					
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS,new Object[]{dfcutil.getString("Stopping running worker")+" ("+dfcutil.getString(flowName)+")"}));		
	}

	//==========================================
	protected void OnServerNotify_EndStopAllWorkers()
	{
		// Closes the "begin" sequence: an empty status becomes blank padding in showStatus, and
		// the progress bar is hidden.
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS,new Object[]{""}));
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_HIDE_PROGRESS));			
	}

	//==========================================
	protected void OnServerNotify_ResetLotStatus(int iPos,String flowName)
	{
		// Progress and status carry the same text, so the status label mirrors the progress bar's
		// tooltip.
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_PROGRESS,new Object[]{iPos,dfcutil.getString("Reseting node status")+" ("+dfcutil.getString(flowName)+")"}));					
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS,new Object[]{dfcutil.getString("Reseting node status")+" ("+dfcutil.getString(flowName)+")"}));		
	}

	//==========================================
	protected void OnServerNotify_EndResetStatus()
	{
		// Ends a status reset the same way every "end" notification does: clear the status, then
		// hide progress.
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS,new Object[]{""}));
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_HIDE_PROGRESS));			
	}


	//==========================================
	protected void OnServerNotify_StartDataFlow(int iPos,String flowName)
	{
		// Fired once per DATAFLOW_STARTUP notification, so the bar advances as the server sends
		// positions.
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_PROGRESS,new Object[]{iPos,dfcutil.getString("Startuping data flow")+" ("+dfcutil.getString(flowName)+")"}));					
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS,new Object[]{dfcutil.getString("Startuping data flow")+" ("+dfcutil.getString(flowName)+")"}));		
	}
	//==========================================
	protected void OnServerNotify_FinishStartFlow()
	{
		// Paired with OnServerNotify_StartDataFlow to clear the progress display when startup
		// finishes.
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS,new Object[]{""}));
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_HIDE_PROGRESS));
	}
	//==========================================
	protected void OnServerNotify_ResetCheckings(int iPos,String flowName)
	{
		// Begin half of the checking reset; progress stays visible until
		// OnServerNotify_EndResetChecking.
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_PROGRESS,new Object[]{iPos,dfcutil.getString("Clearing checking condition")+" ("+dfcutil.getString(flowName)+")"}));					
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS,new Object[]{dfcutil.getString("Clearing checking condition")+" ("+dfcutil.getString(flowName)+")"}));		
	}
	//==========================================
	protected void OnServerNotify_EndResetChecking()
	{
		// End half of the checking reset, mirroring the other "end" handlers.
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_SHOW_STATUS,new Object[]{""}));
		dfcutil.fireAsyncGuiEvent(new GuiEvent(AllGuiEvents.MAIN_FRAME_HIDE_PROGRESS));			
	}
	
	/**
	 * Builds a new menu bar on every call, replacing the previous one. This is what lets
	 * OnEvtSwitchDebugMode rebuild it and pick up conditions such as isNormalWritable again.
	 */
	protected void initMenuBar()
	{
		//////////////////////////////////////////////////
		_menuBar=new JMenuBar();
		
		JMenu menuAction=new JMenu(dfcutil.getString("File"));
		_menuBar.add(menuAction);
			
		JMenuItem saveLayout=new JMenuItem(dfcutil.getString("Save My Layout"));
		saveLayout.setActionCommand("savelayout");
		saveLayout.addActionListener(this);
		
		JMenuItem loadLayout=new JMenuItem(dfcutil.getString("Load My Layout"));
		loadLayout.setActionCommand("loadlayout");
		loadLayout.addActionListener(this);
		
		////////////////////////////
		JMenu menuLayout=new JMenu(dfcutil.getString("Preset Layout"));
		// Each preset layout entry holds a resource key as its key and an optional icon path as
		// its value. The key is stored as the item's user object, and actionPerformed reads it
		// back to choose the layout.
		List<KeyValuePair> lstLayout=getAllLayout();
		for(KeyValuePair layout : lstLayout)
		{
			GuiUtil.JUserMenuItem item=new GuiUtil.JUserMenuItem(getString(""+layout.getKey()));
			String sIconImage=(String)layout.getValue();
			if(!ToolUtilities.isStringEmpty(sIconImage))
				item.setIcon(GuiResource.getIcon(sIconImage));
			item.setActionCommand("ACT_CMD_LOAD_PRESET_LAYOUT");
			item.setUserObject(layout.getKey());
			item.addActionListener(this);
			menuLayout.add(item);
		}		//////////////////////////////
		
		menuAction.add(saveLayout);
		menuAction.add(loadLayout);
		menuAction.add(menuLayout);
		menuAction.addSeparator();
		
		JMenuItem mitemExit=new JMenuItem(dfcutil.getString("Exit"));
		mitemExit.setActionCommand("exit");
		mitemExit.addActionListener(this);
		menuAction.add(mitemExit);
		
		//=================================================
		JMenu toolAction=new JMenu(dfcutil.getString("Tool"));
		_menuBar.add(toolAction);
		toolAction.add(createMenuItem(ACT_CMD_TOOL_SQL_TOOL,dfcutil.getString("DB Tool"),"db/db_18.png",true));
		
		toolAction.add(createMenuItem(ACT_CMD_LOG_TOOL,dfcutil.getString("Log Tool"),"log_16.png",true));
		
		///////////////////
		JMenu toolTransData=new JMenu(dfcutil.getString("Transfer data tool"));
		toolTransData.add(createMenuItem(ACT_CMD_EXPORT_DATA_TOOL,dfcutil.getString("Export Tool"),"export_16.png",true));
		// The import item is added only when dfcutil reports normal write access; export is always
		// offered.
		if (dfcutil.isNormalWritable())		
			toolTransData.add(createMenuItem(ACT_CMD_IMPORT_DATA_TOOL,dfcutil.getString("Import Tool"),"import_16.png",true));
		
		toolTransData.addSeparator();
		toolTransData.add(createMenuItem(ACT_CMD_EXPORT_CORE_STATUS_TOOL,dfcutil.getString("Export Core Status"),"export_16.png",true));
		toolTransData.add(createMenuItem(ACT_CMD_IMPORT_CORE_STATUS_TOOL,dfcutil.getString("Import Core Status"),"import_16.png",true));
		
		toolAction.add(toolTransData);
		
			
		//////////////////////////////////////////////////
		toolAction.addSeparator();
		// _menuViews is supplied by the base frame and listed under Tool next to the settings.
		toolAction.add(_menuViews);
		toolAction.addSeparator();
		JMenu menuSetting=new JMenu(dfcutil.getString("Setting"));
		// Settings items use their command constant as the resource key for their label.
		menuSetting.add(createMenuItem(ACT_CMD_SETTING_ENV_CONF,getString(ACT_CMD_SETTING_ENV_CONF),"dfc/env.png",true));
		menuSetting.add(createMenuItem(ACT_CMD_SETTING_ENTITY_CLASS,getString(ACT_CMD_SETTING_ENTITY_CLASS),"dfc/entity_16.png",true));
		menuSetting.add(createMenuItem(ACT_CMD_SETTING_ENUM_DEFINE,getString(ACT_CMD_SETTING_ENUM_DEFINE),"dfc/number_16.png",true));
		menuSetting.addSeparator();
		menuSetting.add(createMenuItem(ACT_CMD_SETTING_BACKUP_CONF,getString(ACT_CMD_SETTING_BACKUP_CONF),"dfc/backup_16.png",true));
		//////////////////////////////////////////////////		
		JMenu skinSetting=new JMenu(dfcutil.getString("Skin Setting"));
		menuSetting.add(skinSetting);
		
		toolAction.add(menuSetting);
		
		//////////////////////////////////////////////////
		
		skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.mint.MintLookAndFeel","Mint",(ImageIcon)null,true));
		skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.aero.AeroLookAndFeel","Aero",(ImageIcon)null,true));
		skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.smart.SmartLookAndFeel","Smart",(ImageIcon)null,true));
		skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.aluminium.AluminiumLookAndFeel","Aluminium",(ImageIcon)null,true));
		skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.luna.LunaLookAndFeel","Luna",(ImageIcon)null,true));
		skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.mcwin.McWinLookAndFeel","Mac OX",(ImageIcon)null,true));
		skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.acryl.AcrylLookAndFeel","Acryl",(ImageIcon)null,true));
		skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.bernstein.BernsteinLookAndFeel","Bernstein",(ImageIcon)null,true));
		skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.fast.FastLookAndFeel","Fast",(ImageIcon)null,true));
		skinSetting.add(createMenuItem("LookAndFeel_com.birosoft.liquid.LiquidLookAndFeel","Liquid",(ImageIcon)null,true));
		// The class name comes from the imported class, so this entry follows any package change
		// of that class.
		skinSetting.add(createMenuItem("LookAndFeel_"+Office2003LookAndFeel.class.getName(),"Offiece2003",(ImageIcon)null,true));
		////
		
		JMenu menuHelp=new JMenu(dfcutil.getString("Help"));
		_menuBar.add(menuHelp);		
		// Opens the engineer panel; the engineer-mode switch itself comes back as the
		// SWITCH_ENGINEER_MODE event handled above.
		menuHelp.add(createMenuItem(ACT_CMD_Engineer,dfcutil.getString("Engineer Mode"),"dev/worker_hat.png",true));
		menuHelp.addSeparator();
		menuHelp.add(createMenuItem("ACT_CMD_About",dfcutil.getString("About"),"Logo_16.png",true));
		
		// Removing the border lets the menu bar sit flush against the frame.
		_menuBar.setBorder(null);
	}
	
	
	/**
	 * Registers each view class under its key with an icon. addViewSeperator splits the view list
	 * into groups, and the remote debug view is registered only when ToolUtilities.isDebug is
	 * true.
	 */
	protected void initViews() throws Exception
	{
		//////// run time tools /////////////
		registView(ACT_CMD_VIEW_MODEL_TREE,ModelTreeView.class,"dfc/tree_16.png");
		registView(ACT_CMD_VIEW_PSM_TABLE,PSMTableMiniPanel.class,"dfc/mo_small.png");
		registView(ACT_CMD_VIEW_PSM_PRECONDITION,MainEditorTabView.class,"dfc/mo_dimension.gif");
		
		registView(ACT_CMD_VIEW_DATA_DEPENDENCE,DataDependView.class,"etl/sequence_16.png");
		registView(ACT_CMD_VIEW_FULL_DATA_DEPENDENCE,FullDataDependPanel.class,"etl/sequence_16.png");
		
		addViewSeperator();
		registView(ACT_CMD_VIEW_DCORE_TREE,DCoreJobTreeView.class,"dfc/switch_16.png");
		registView(ACT_CMD_VIEW_CUSTOM_VIEW_STASTIC,CViewStasticPanel.class,"dfc/stastic_table_16.png");
		registView(ACT_CMD_VIEW_DCORE_TABLE_VIEW,DCoreTableView.class,"dfc/chart_view.png");
		
		addViewSeperator();
		
		if(ToolUtilities.isDebug())
			registView(ACT_CMD_VIEW_REMOTE_DEBUG,RemoteDebugView.class,"dfc/debug_16.png");
		registView(ACT_CMD_VIEW_AGENT_MGR,AgentMgrPanel2.class,"dfc/deamon.png");		
	}
	
	/**
	 * Lazily creates the preset layout list under the frame's lock and returns that same mutable
	 * list on every call, so entries added by callers persist for later menu rebuilds.
	 */
	public synchronized List<KeyValuePair> getAllLayout()
	{
		if(_lstLayoutStyle==null)
		{
			_lstLayoutStyle=new ArrayList<KeyValuePair>();
			_lstLayoutStyle.add(new KeyValuePair("layout_default","dfc/default_view_16.png"));
		}
		
		return _lstLayoutStyle;
	}
	

	
	/**
	 * Registers the event listeners and then builds one of the layouts. Each branch first adds an
	 * anchor dockable and then splits or tabs the other views relative to views already placed, so
	 * the order of calls matters. An unmatched name leaves only the statistics view opened,
	 * without docking it.
	 */
	protected void initMainPanel(String sLayout)
	{				
		initGuiEventLsnr();
		
		// The statistics view is opened before any branch, so every layout and the default-layout
		// tabs can refer to it.
		openView(DFCMainFrame.ACT_CMD_VIEW_CUSTOM_VIEW_STASTIC);
		
		if(ToolUtilities.isStringEqual(sLayout,LAYOUT_DEVELOP)){
			desktop.addDockable(openView(DFCMainFrame.ACT_CMD_VIEW_AMS_TASK_TABLE_VIEW));
			// The develop layout puts the task table on the left with a 0.35 split, places the PSM
			// view to its right and the content view below it at 0.6, then tabs the model tree and
			// the PSM table into them.
			desktop.split(openView(DFCMainFrame.ACT_CMD_VIEW_AMS_TASK_TABLE_VIEW), 
					openView(DFCMainFrame.ACT_CMD_VIEW_AMS_TASK_PSM_VIEW), DockingConstants.SPLIT_RIGHT, 0.35f);
			desktop.split(openView(DFCMainFrame.ACT_CMD_VIEW_AMS_TASK_TABLE_VIEW), 
					openView(DFCMainFrame.ACT_CMD_VIEW_AMS_TASK_CONTENT_VIEW), DockingConstants.SPLIT_BOTTOM, 0.6f);
		
			desktop.createTab(openView(DFCMainFrame.ACT_CMD_VIEW_AMS_TASK_TABLE_VIEW), 
					openView(DFCMainFrame.ACT_CMD_VIEW_MODEL_TREE),1);
			desktop.createTab(openView(DFCMainFrame.ACT_CMD_VIEW_AMS_TASK_CONTENT_VIEW), 
					openView(DFCMainFrame.ACT_CMD_VIEW_PSM_TABLE),1);
		}else if(ToolUtilities.isStringEqual(sLayout,LAYOUT_BUILD_MODEL)){
			
			desktop.addDockable(openView(DFCMainFrame.ACT_CMD_VIEW_PROJECT_TREE));

			desktop.split(openView(DFCMainFrame.ACT_CMD_VIEW_PROJECT_TREE), 
					openView(DFCMainFrame.ACT_CMD_VIEW_PROJECT_EDITOR), DockingConstants.SPLIT_RIGHT, 0.3f);
			desktop.split(openView(DFCMainFrame.ACT_CMD_VIEW_PROJECT_TREE), 
					openView(DFCMainFrame.ACT_CMD_VIEW_MODEL_TREE), DockingConstants.SPLIT_BOTTOM, 0.5f);

		}else if(ToolUtilities.isStringEqual(sLayout,"layout_default")){
			desktop.addDockable(openView(DFCMainFrame.ACT_CMD_VIEW_MODEL_TREE));
			// Tab index 1 places the core-job tree as the second tab next to the model tree.
			desktop.createTab(openView(DFCMainFrame.ACT_CMD_VIEW_MODEL_TREE), 
					openView(DFCMainFrame.ACT_CMD_VIEW_DCORE_TREE),1);
			
			// The returned split container is kept so its divider can be placed at an absolute
			// position below.
			SplitContainer split = desktop.split(openView(DFCMainFrame.ACT_CMD_VIEW_MODEL_TREE),
					openView(DFCMainFrame.ACT_CMD_VIEW_CUSTOM_VIEW_STASTIC), DockingConstants.SPLIT_RIGHT);			
			
			// Tab indices 1 to 4 set the order of the tabs beside the statistics view:
			// precondition, data dependence, full data dependence, agent manager.
			desktop.createTab(openView(DFCMainFrame.ACT_CMD_VIEW_CUSTOM_VIEW_STASTIC),openView(DFCMainFrame.ACT_CMD_VIEW_PSM_PRECONDITION),1);
			desktop.createTab(openView(DFCMainFrame.ACT_CMD_VIEW_CUSTOM_VIEW_STASTIC),openView(DFCMainFrame.ACT_CMD_VIEW_DATA_DEPENDENCE),2);
			desktop.createTab(openView(DFCMainFrame.ACT_CMD_VIEW_CUSTOM_VIEW_STASTIC),openView(DFCMainFrame.ACT_CMD_VIEW_FULL_DATA_DEPENDENCE),3);
			
			desktop.createTab(openView(DFCMainFrame.ACT_CMD_VIEW_CUSTOM_VIEW_STASTIC),openView(DFCMainFrame.ACT_CMD_VIEW_AGENT_MGR),4);
			
			// Sets a fixed 278-pixel divider position, deferred until the container has been laid
			// out.
			split.setDividerLocationLater(278);
			
			// The precondition view, already tabbed above, is split to put the core table below it
			// at half height, and the PSM table is then tabbed with that core table.
			desktop.split(openView(DFCMainFrame.ACT_CMD_VIEW_PSM_PRECONDITION),
					openView(DFCMainFrame.ACT_CMD_VIEW_DCORE_TABLE_VIEW), DockingConstants.SPLIT_BOTTOM, 0.5f);			
			
			desktop.createTab(openView(DFCMainFrame.ACT_CMD_VIEW_DCORE_TABLE_VIEW),
					openView(DFCMainFrame.ACT_CMD_VIEW_PSM_TABLE),1);
		}else if(ToolUtilities.isStringEqual(sLayout,LAYOUT_APPLICATION)){
			desktop.addDockable(openView(DFCMainFrame.ACT_CMD_VIEW_EBOOK_VIEW));
			
		}
		
		
		desktop.addDockableStateWillChangeListener(new DockableStateWillChangeListener()
		{
			
			@Override
			public void dockableStateWillChange(DockableStateWillChangeEvent event)
			{
				DockableState current = event.getCurrentState();
				
				if(event.getFutureState().isClosed() ){
					if(current != null && current.getDockable()!=null && current.getDockable() instanceof PhysicalTreeView){
					}
						
				}
			}
		});
		
	}
	

	protected void initToolBar()
	{
		// tool bar
	}
	
	/**
	 * Aero is the fallback skin in main when the saved window properties have no non-blank
	 * "lookandfeel" value.
	 */
	public static String getDefaultSkin()
	{
		return "com.jtattoo.plaf.aero.AeroLookAndFeel";
	}

	public String getDefaultLookFeel()
	{
		return getDefaultSkin();
	}
	
	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Lowercasing once lets the first checks use plain equals against lowercase literals.
		// Every exception raised by a handler is caught below and shown as an error dialog with
		// this frame as owner.
		String sCmd=e.getActionCommand().toLowerCase();
		try {
	
			// OnBeforeClose runs before the JVM is terminated with status 0.
			if(sCmd.equals("exit")) { OnBeforeClose(); System.exit(0); }
			else if(sCmd.equals("savelayout")) saveWorkspace();
			else if(sCmd.equals("loadlayout")) loadWorkspace();
			else if(sCmd.equalsIgnoreCase("LoadDefaultLayout")) loadDefaultLayout();
			else if(sCmd.equalsIgnoreCase("ACT_CMD_LOAD_PRESET_LAYOUT")){
				// The source is the preset layout menu item, whose user object is the layout key
				// set in initMenuBar.
				String sLayoutName=(String)(((GuiUtil.JUserMenuItem)e.getSource()).getUserObject());
				loadPresetLayout(sLayoutName);
			}
			
			
			else if(sCmd.startsWith("LookAndFeel_".toLowerCase())){
				// Example: "LookAndFeel_com.jtattoo.plaf.aero.AeroLookAndFeel" yields
				// "com.jtattoo.plaf.aero.AeroLookAndFeel".
				String sSkingClass=e.getActionCommand().substring("LookAndFeel_".length());
				
				setLookAndFeel(sSkingClass,false);
			}
			else if(sCmd.equalsIgnoreCase(ACT_CMD_LOG_TOOL))OnLogTool();
			else if(sCmd.equalsIgnoreCase(ACT_CMD_TOOL_SQL_TOOL))OnDBTool();
			else if(sCmd.equalsIgnoreCase("ACT_CMD_About"))OnShowAbout();
			
			else if(sCmd.equalsIgnoreCase(ACT_CMD_Engineer))OnShowEngineerSet();
			
			else if(sCmd.equalsIgnoreCase(ACT_CMD_SETTING_RESOURCE_CONFIG))OnResourceSetting();
			else if(sCmd.equalsIgnoreCase(ACT_CMD_SETTING_ENV_CONF))OnEnvSetting();
			else if(sCmd.equalsIgnoreCase(ACT_CMD_SETTING_ENTITY_CLASS))OnEntityMgr();
			else if(sCmd.equalsIgnoreCase(ACT_CMD_SETTING_ENUM_DEFINE))OnEnumDefine();
			else if(sCmd.equalsIgnoreCase(ACT_CMD_SETTING_BACKUP_CONF))OnBackupConf();
			else if(sCmd.equalsIgnoreCase(ACT_CMD_EXPORT_DATA_TOOL))OnExportDataTool();
			else if(sCmd.equalsIgnoreCase(ACT_CMD_IMPORT_DATA_TOOL))OnImportDataTool();
			
			else if(sCmd.equalsIgnoreCase(ACT_CMD_EXPORT_CORE_STATUS_TOOL))OnExportCoreStatus();
			else if(sCmd.equalsIgnoreCase(ACT_CMD_IMPORT_CORE_STATUS_TOOL))OnImportCoreStatus();
			
		}
		catch(Exception exp){
			DetailErrorMsg.showError(this,exp);
		}
		
	}
	
	protected void OnLogTool()
	{
		// The anonymous subclass routes the tool's text lookups through dfcutil so its labels use
		// the same resources as the rest of the client.
		LogReviewTool frm = new LogReviewTool()
		{
			public String getString(String key)
			{
				return dfcutil.getString(key);
			}
		};
		
		// When the tool is not yet initialised, its static defaults are filled from the current
		// backend: same host, the server's configured HTTP port, and the runtime log path.
		if(!frm.blInitIP)
		{			
			LogReviewTool.s_LastIP=CNClientUtil.getBEHost();
			try {
				LogReviewTool.s_LastPort=dfcutil.getDfcIntf().getServerConfig("base.httpServerPort");
			} catch (Exception e) {
				e.printStackTrace();
			}
			LogReviewTool.s_LastRmtFile = "logs/runtime.log";
			frm.blInitIP=true;
		}
		
		frm.setTitle(dfcutil.getString("Log Tool"));
		frm.setVisible(true);
	}
	
	protected void OnDBTool()
	{
		// The DB tool is a separate 300x500 window centred on screen, independent of the docking
		// desktop.
		JFrame frm=new JFrame();
		DBTreePanel dbTree=new DBTreePanel();
		frm.getContentPane().add(dbTree);
		
		frm.setSize(300, 500);
		frm.setIconImage(GuiResource.getImageWithFullPath("db/db_18.png"));
		frm.setTitle(dfcutil.getString("DB Tool"));
		GuiUtil.centerWindow(frm);
		frm.setVisible(true);		
	}
	
	public void OnShowAbout()
	{
		JAboutPanel.showAboutDialog(this);		
	}
	
	public void OnShowEngineerSet()
	{
		JEngineerPanel.showDialog(this);
	}
	
	public void OnResourceSetting()
	{
		ResourceConfigPanel.showEditDialog(this);
	}
	
	public void OnEnvSetting()
	{
		EnvMgrPanel.showEditDialog(this);
	}
	
	public void OnEntityMgr()
	{
		EntityClassMgrPanel.showEditDialog(this);
	}
	
	public void OnEnumDefine()
	{
		EnumMgrPanel.showEditDialog(this);
	}
	
	public void OnBackupConf() throws Exception
	{
		BackupConfigPanel.showEditor(this);
	}
	
	//===============================
	public static boolean logon(Component parent)
	{
		JLogonPanel panel=null;
		
		while(true)
		{
			panel=JLogonPanel.showLogonWindow(parent,panel);
			if(panel==null){ // cancel by user
				return false;
			}
			
			// Connection settings and credentials are stored before the login call, so they stay
			// set even when login fails.
			CNClientUtil.setBEHost(panel.getMoIP());
			CNClientUtil.setRMIPort(panel.getMoPort());
			CNClientUtil.setUser(panel.getMoUser());
			CNClientUtil.setPassword(panel.getMoPwd());

			try{	
				CNClientUtil.setSessionID(dfcutil.getSmIntf().login(panel.getMoUser(),panel.getMoPwd(),ToolUtilities.getCurrentIP()));						
			}
			catch(Throwable exp2){
				DetailErrorMsg.showError(exp2);
				continue;
			}			
			
			////////// here has valid logon /////////////////////////				
			try {
				dfcutil.initClientSocketPort();
				MDConstants.setColumnPrefix(dfcutil.getDfcIntf().getColumnPrefix());
			} catch (Throwable exp) {
				// CNClientUtil.getTopoWindow is used as the dialog owner; main sets it only after
				// logon returns.
				DetailErrorMsg.showError(CNClientUtil.getTopoWindow(), ToolUtilities.getExceptionMessage(exp, false), ToolUtilities.getExceptionStatck(exp, true));
				return false;
			}
		
			return dfcutil.registEventReciever();
		}
	}
	
	
	
	/**
	 * Argument positions. parseArgs reads only position 0, as the reverse-RMI flag.
	 */
	public static final int Arg_RevertRMI=0; // 0 userRevertRMI false/true	
	public static final int Arg_IP=0;
	public static final int Arg_Port=1;
	public static final int Arg_User=2;
	public static final int Arg_Password=3;
	public static final int Arg_Debug=4;

	/**
	 * Resets the host, port, user and password to built-in defaults first, so they are set even
	 * with no arguments. main later overwrites host and port from the saved window properties.
	 */
	static void parseArgs(String[] args)
	{
		System.out.println("ARGUMENTS : "+ToolUtilities.logString(args,false));
		
		CNClientUtil.setBEHost("localhost");
		CNClientUtil.setRMIPort(10000);
		CNClientUtil.setUser("root");
		CNClientUtil.setPassword("public");
		
		if(args==null || args.length<=0)
			return;		
		
		for(int i=0;i<args.length;i++)
		{
			switch(i)
			{
			// The argument at index 0 enables or disables reverse RMI, with true as the fallback.
			// Arguments at every other index reach no case and are skipped.
			case Arg_RevertRMI: CNClientUtil.setRevertRMIEnable(ToolUtilities.getBoolean(args[i],true)); break;
			}
		}// end for
	}// end init parameter
	
	// start
	public static void main(String[] args)
	{
		// Order matters. The look and feel is installed before any Swing component is created so
		// every component uses it. Host and port from the saved properties replace the parseArgs
		// defaults before logon shows them.
		MppContext.setAsClient(true);
		parseArgs(args);
		Properties savedWindowProps=loadWindowInfo(DFCMainFrame.class);
		
		String sSkinClass=getDefaultSkin();
		if(savedWindowProps!=null)
		{
			String sSavedSkinClass=savedWindowProps.getProperty("lookandfeel");
			if(sSavedSkinClass!=null && !sSavedSkinClass.trim().equals(""))
				sSkinClass=sSavedSkinClass;
		}
		
		try{ UIManager.setLookAndFeel(sSkinClass); } 
		catch (Throwable err){ err.printStackTrace(); }
		////////////////////////////////////////////////////////////////////////////////
		CNClientUtil.setBEHost(getLastIP(savedWindowProps));
		CNClientUtil.setRMIPort(getLastRmiPort(savedWindowProps));
		
		// A failed or cancelled logon ends the process with status 1 before any main window
		// exists.
		if(!logon(null)) { System.exit(1); return; }
		/////////////////////////
		GuiVersionMgr.checkVersion();

		DFCMainFrame mainFrm = new DFCMainFrame();	
		// Registered as the top window so later error dialogs, such as the one in logon, have an
		// owner.
		CNClientUtil.setTopoWindow(mainFrm);
		mainFrm.setTitle(" DSP (Data Service Platform)");
		mainFrm.setIconImage(GuiResource.getImage("Logo.png"));
		mainFrm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		
		// With no saved window info, the frame gets a 1000x800 preferred size and is packed;
		// otherwise the restored geometry is kept.
		if(!mainFrm.hasSavedWindowInfo()){
			mainFrm.setPreferredSize(new Dimension(1000,800));			
			mainFrm.pack();
		}
		
		mainFrm.setVisible(true);
	}
	
	//=================================================================
	// StatusBar
	public void initStatusBar()
	{
		// Layout: status text, a 10-pixel gap and the hidden progress bar on the left, then glue
		// pushing the version label and the optional firewall icon to the right.
		_statusBar=Box.createHorizontalBox();
		_statusBar.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		_statusBar.setMinimumSize(new Dimension(400,25));
		// This second call replaces the first, so the effective minimum size is 400x22.
		_statusBar.setMinimumSize(new Dimension(400,22));
		
		jProgStatus.setVisible(false);
		
		_statusBar.add(jLab_Status);
		_statusBar.add(MBox.HStrut(10));
		_statusBar.add(jProgStatus);
		_statusBar.add(MBox.HGlue());
		_statusBar.add(jLab_Version);
		
		if(!CNClientUtil.isRevertRMIEnable()){
			_statusBar.add(MBox.HStrut(3));
			
			_statusBar.add(jLab_FireWall);			
			jLab_FireWall.setToolTipText(dfcutil.getString("Disabled reverte RMI for firewall"));
		}
		
		// Starts with blank padding rather than an empty label.
		showStatus("");
		
		try {
			// Produces text like "<version>  (IP : host: 10000, User: name)". If the call fails,
			// the trace is printed and the label keeps its initial " ".
			jLab_Version.setText(dfcutil.getDfcIntf().getProductVersion()+"  (IP : "+CNClientUtil.getBEHost()+": "+CNClientUtil.getRMIPort()+", "+dfcutil.getString("User")+": "+dfcutil.getUserName()+")");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * The first call after the bar was hidden fixes the maximum at 100, so positions act as
	 * percentages. JProgressBar clamps values outside 0 to 100.
	 */
	public void showProgress(int pos,String sTooltip)
	{
		if(!jProgStatus.isVisible()){
			jProgStatus.setMaximum(100);
			jProgStatus.setVisible(true);
		}
		jProgStatus.setValue(pos);
		jProgStatus.setToolTipText(dfcutil.getString(sTooltip));
	}

	public void hideProgress()
	{
		jProgStatus.setVisible(false);
	}

	public void showStatus(String sMsg)
	{			
		// Empty or null messages become a run of spaces, so the label is blanked instead of being
		// set to empty text.
		if(ToolUtilities.isStringEmpty(sMsg))
			sMsg="                                ";
		
		jLab_Status.setText(dfcutil.getString(sMsg));	
	}
	
	protected String getString(String sKey)
	{
		return dfcutil.getString(sKey);
	}
	
	
	/**
	 * Reads "server_ip" from the saved window properties, the same key saveWindowInfoProp writes;
	 * without properties or a value it falls back to localhost.
	 */
	public static String getLastIP(Properties wndInfoProp)
	{
		if(wndInfoProp==null)
			return "localhost";
		else
			return ToolUtilities.getString(wndInfoProp.getProperty("server_ip"),"localhost");
	}


	/**
	 * Reads "server_port", falling back to 10000 when there are no properties or the value is
	 * missing or not an integer.
	 */
	public static int getLastRmiPort(Properties wndInfoProp)
	{
		if(wndInfoProp==null)
			return 10000;
		else
			return ToolUtilities.getInteger(wndInfoProp.getProperty("server_port"),10000);
	}
	
	/**
	 * Adds the current backend host and port to the base window properties so the next launch
	 * pre-fills them through getLastIP and getLastRmiPort. The port is stored as a string.
	 */
	@Override
	protected Properties saveWindowInfoProp()
	{
		Properties props=super.saveWindowInfoProp();
		props.put("server_ip",CNClientUtil.getBEHost());
		props.put("server_port", ""+CNClientUtil.getRMIPort());
		return props;
	}	
	
	/**
	 * Each invocation builds a new export panel with this frame as its owner; no state is kept
	 * between runs.
	 */
	public void OnExportDataTool(){
		DataExportPanel2 exportPanel = new DataExportPanel2();
		exportPanel.showModelDialog(this);
		
	}
	
	/**
	 * A new core-status export panel is shown for each menu selection.
	 */
	public void OnExportCoreStatus(){
		CoreStatusExportPanel expPanel = new CoreStatusExportPanel();
		expPanel.showModelDialog(this);
	}
	
	/**
	 * A new core-status import panel is created per invocation, owned by this frame.
	 */
	public void OnImportCoreStatus(){
		CoreStautsImportPanel impPanel=new CoreStautsImportPanel();
		impPanel.showModelDialog(this);
	}
	
	/**
	 * Reachable only when the import item was added, which requires write access at menu build
	 * time.
	 */
	public void OnImportDataTool(){
		DataImportPanel2 jImportPanel = new DataImportPanel2();
		jImportPanel.showModelDialog(this);
	}

	/**
	 * Returns false for every key event and does nothing else with it.
	 */
	public boolean OnPostProcessKeyEvent(KeyEvent e)
	{
		return false;
	}
}
