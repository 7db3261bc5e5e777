/*
 * Main window of the desktop client. main picks a look-and-feel from saved window properties and
 * runs a logon dialog that stores the backend host, port, user and password in CNClientUtil. Only
 * after that does it build and show the frame. The frame fills the DockMainFrame hooks: a menu bar
 * whose commands are dispatched in actionPerformed, a docking layout with the model tree beside a
 * tabbed editor and table view, and tool views registered and opened by command name. Dispatch
 * works on the lower-cased command string, so commands match case-insensitively.
 */
package com.telrito.dfc.gui.model;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.gui.JLogonPanel;
import com.telrito.dfc.gui.DataCoreLayer.RuningMonitorView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.physical.PhysicalTreeView;
import com.telrito.dfc.gui.schedule.ScheduleTaskView;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.project.gui.common.DockMainFrame;
import com.project.gui.common.GuiResource;
import com.project.gui.common.LogReviewTool;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.DockingConstants;
import com.vlsolutions.swing.docking.event.DockableStateWillChangeEvent;
import com.vlsolutions.swing.docking.event.DockableStateWillChangeListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Properties;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.UIManager;



/**
 * 应用程序的主窗口
 */
public class MDAModelFrame extends DockMainFrame {
	private static final long serialVersionUID = -5814877882117580136L;

	/**
	 * These strings are both menu action commands and the view names given to registView and
	 * openView, so renaming one renames both.
	 */
	public static final String ACT_CMD_TOOL_RUNNING_JOBS = "Running Job View";
	public static final String ACT_CMD_TOOL_SCHEDULE_TASKS = "Scheduled Tasks";

	public static final String ACT_CMD_LOG_TOOL = "LOG_TOOL";

	/** 默认构造方法。 */
	public MDAModelFrame() {
		initAll();
	}

	private void initGuiEventLsnr() {
	    
	}
	
	/**
	 * 初始化菜单条
	 */
	protected void initMenuBar() {
		// 菜单
		_menuBar = new JMenuBar();
		// 文件菜单
		JMenu menuAction = new JMenu(dfcutil.getString("File"));
		_menuBar.add(menuAction);

		// 给"文件"菜单添加选项
		JMenuItem saveLayout = new JMenuItem(dfcutil.getString("Save My Layout"));
		saveLayout.setActionCommand("savelayout");
		saveLayout.addActionListener(this);

		JMenuItem loadLayout = new JMenuItem(dfcutil.getString("Load My Layout"));
		loadLayout.setActionCommand("loadlayout");
		loadLayout.addActionListener(this);

		JMenuItem resetLayout = new JMenuItem(dfcutil.getString("Load Default Layout"));
		resetLayout.setActionCommand("LoadDefaultLayout");
		resetLayout.addActionListener(this);

		menuAction.add(saveLayout);
		menuAction.add(loadLayout);
		menuAction.add(resetLayout);

		menuAction.addSeparator();

		JMenuItem mitemExit = new JMenuItem(dfcutil.getString("Exit"));
		mitemExit.setActionCommand("exit");
		mitemExit.addActionListener(this);
		menuAction.add(mitemExit);

		JMenu menuSetting = new JMenu(dfcutil.getString("Setting"));
		JMenu skinSetting = new JMenu(dfcutil.getString("Skin Setting"));
		menuSetting.add(skinSetting);

		{
			// Each skin command is "LookAndFeel_" followed by a fully qualified look-and-feel
			// class name, which actionPerformed strips off and applies; another skin is added by
			// another item in this form.
			skinSetting.add(
					createMenuItem("LookAndFeel_com.jtattoo.plaf.mint.MintLookAndFeel",
							"Mint",
							(ImageIcon) null, true));
			skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.aero.AeroLookAndFeel", "Aero", (ImageIcon) null,
					true));
			skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.smart.SmartLookAndFeel", "Smart",
					(ImageIcon) null, true));
			skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.aluminium.AluminiumLookAndFeel", "Aluminium",
					(ImageIcon) null, true));
			skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.luna.LunaLookAndFeel", "Luna",
					(ImageIcon) null, true));
			skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.mcwin.McWinLookAndFeel", "Mac OX",
					(ImageIcon) null, true));
			skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.acryl.AcrylLookAndFeel", "Acryl",
					(ImageIcon) null, true));
			skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.bernstein.BernsteinLookAndFeel", "Bernstein",
					(ImageIcon) null, true));
			skinSetting.add(createMenuItem("LookAndFeel_com.jtattoo.plaf.fast.FastLookAndFeel", "Fast", (ImageIcon) null,
					true));
			skinSetting.add(createMenuItem("LookAndFeel_com.birosoft.liquid.LiquidLookAndFeel", "Liquid", (ImageIcon) null,
					true));
		} 
		 
		_menuBar.add(menuSetting);
		// 创建"工具"下拉菜单
		JMenu toolAction = new JMenu(dfcutil.getString("Tool"));
		_menuBar.add(toolAction);
		toolAction.add(createMenuItem(ACT_CMD_TOOL_SCHEDULE_TASKS, dfcutil.getString("Scheduled Tasks"),
				"com/schedule.png", true));

		toolAction.add(createMenuItem(ACT_CMD_TOOL_RUNNING_JOBS, dfcutil.getString("Running Job View"),
				"etl/resume_16.png", true));
		
		toolAction.add(createMenuItem(ACT_CMD_LOG_TOOL, dfcutil.getString("Log Tool"), "log_16.png", true));
		
		JMenu menuHelp = new JMenu(dfcutil.getString("Help"));
		_menuBar.add(menuHelp);
		_menuBar.setBorder(null);

	}

	/**
	 * 初始化主面板。
	 */
	protected void initMainPanel(String sLayout) {
		initGuiEventLsnr();
		// 将初始化好的组件按照一定的比例放到主面板
		modelTreeView = new ModelTreeView();
		modelEditorView = GuiPluginMgr.newInstance(ModelEditorView.class);
		moTableView = new MoTableView();  
		
		desktop.addDockable(modelTreeView);
		desktop.split(modelTreeView, modelEditorView, DockingConstants.SPLIT_RIGHT, 0.3f);
		desktop.createTab(modelEditorView, moTableView, 1);
		

		// 添加desktop的Dockable状态改变事件监听器。
		desktop.addDockableStateWillChangeListener(new DockableStateWillChangeListener() {
			public void dockableStateWillChange(DockableStateWillChangeEvent event) {
				DockableState current = event.getCurrentState();
				if (event.getFutureState().isClosed() && current != null && current.getDockable() != null
						&& (current.getDockable() instanceof PhysicalTreeView)) {
				}
			}
		});

	}


	protected void initToolBar() {
	    
	    
	}
	
	public static String getDefaultSkin()
	{
	    return "com.jtattoo.plaf.aluminium.AluminiumLookAndFeel";
	}
	
	/**
	 * 捕捉到主窗口的动作事件。
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// The command is lower-cased once for matching, but the skin branch cuts the class name
		// from the original command because class names are case-sensitive:
		// "LookAndFeel_com.jtattoo.plaf.mint.MintLookAndFeel" minus its first 12 characters gives
		// "com.jtattoo.plaf.mint.MintLookAndFeel".
		String sCmd = e.getActionCommand().toLowerCase();
		try {
			if (sCmd.equals("exit")) {
				// OnBeforeClose must run first because System.exit does not return.
				OnBeforeClose();
				System.exit(0);
			} else if (sCmd.equals("savelayout")) {
				saveWorkspace();
			} else if (sCmd.equals("loadlayout")) {
				loadWorkspace();
			} else if (sCmd.equalsIgnoreCase("LoadDefaultLayout")) {
				loadDefaultLayout();
			} else if (sCmd.startsWith("LookAndFeel_".toLowerCase())) {
				String sSkingClass = e.getActionCommand().substring("LookAndFeel_".length());
				setLookAndFeel(sSkingClass, false);
			} else if(sCmd.equalsIgnoreCase(ACT_CMD_LOG_TOOL))
			{
				OnLogTool();
			} else if (sCmd.equalsIgnoreCase(ACT_CMD_TOOL_SCHEDULE_TASKS) || sCmd.equalsIgnoreCase(ACT_CMD_TOOL_RUNNING_JOBS)) {
				// openView gets the original-case command, the same name registered for the view
				// in initViews.
				desktop.activateDockable(openView(e.getActionCommand()), true, true);
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}
	
	protected void OnLogTool() {
		LogReviewTool frm = new LogReviewTool();
		// The shared static log location is seeded from the current backend host only when the
		// tool is not yet initialized, and the flag is then set so later openings keep what is
		// stored.
		if(!frm.blInitIP)
		{
			LogReviewTool.s_LastIP = CNClientUtil.getBEHost();
			LogReviewTool.s_LastPort = "18098";
			LogReviewTool.s_LastRmtFile = "logs/mpp.log";
			frm.blInitIP = true;
		}
		frm.setTitle(dfcutil.getString("Log Tool"));
		frm.setVisible(true);
	}

	protected void initStatusBar() {
	}

	/**
	 * Binds each tool command name to the view class and icon that openView later uses.
	 */
	protected void initViews() throws Exception {
		registView(ACT_CMD_TOOL_SCHEDULE_TASKS, ScheduleTaskView.class, "com/schedule.png");
		registView(ACT_CMD_TOOL_RUNNING_JOBS, RuningMonitorView.class, "etl/resume_16.png");
	}

	 /**
	  * Returns false when the logon dialog yields no panel; otherwise copies the entered host,
	  * port, user and password into CNClientUtil, overwriting any earlier values.
	  */
	 public static boolean logon(Component parent ) {
	        JLogonPanel panel = JLogonPanel.showLogonWindow(parent, null);
	        if(panel==null)
	        {
	        	return false;
	        }
	        CNClientUtil.setBEHost(panel.getMoIP());
	        CNClientUtil.setRMIPort( panel.getMoPort());
	        CNClientUtil.setUser(panel.getMoUser());
	        CNClientUtil.setPassword(panel.getMoPwd());
	        return true;
	    }

	
	/**
	 * 应用程序入口流程
	 * 
	 * @param args
	 *            启动时传入的参数
	 */
	public static void main(String[] args) {
		// A non-blank "lookandfeel" property from the saved window info overrides the default
		// skin; a failure to install the skin is ignored and Swing keeps its current look and
		// feel.
		Properties savedWindowProps = MDAModelFrame.loadWindowInfo(MDAModelFrame.class);
		String sSkinClass = MDAModelFrame.getDefaultSkin();
		if (savedWindowProps != null) {
			String sSkinClass2 = savedWindowProps.getProperty("lookandfeel");
			if (sSkinClass2 != null && !sSkinClass2.trim().equals(""))
				sSkinClass = sSkinClass2;
		}
		
		try {
			UIManager.setLookAndFeel(sSkinClass);
		} catch (Throwable ex) {
		}
		
	       // Connection defaults set before logon; a successful logon replaces them with the
	       // dialog's values.
	       CNClientUtil.setBEHost("127.0.0.1");
	        CNClientUtil.setRMIPort(1099);
	        CNClientUtil.setUser("admin");
	        CNClientUtil.setPassword("admin");
	        
	        
		// A cancelled logon ends the process with status 1 before any frame is created.
		if(!logon(null))
		{
			System.exit(1);
			return;
		}

		MDAModelFrame mainFrm = new MDAModelFrame();
		CNClientUtil.setTopoWindow(mainFrm);
		mainFrm.setTitle("MDA");
		mainFrm.setIconImage(GuiResource.getImage("etl/combine_24.png"));
		mainFrm.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		// The 1000x800 size is applied only when no saved window information exists; otherwise no
		// size is set here.
		if (!mainFrm.hasSavedWindowInfo()) {
			mainFrm.setPreferredSize(new Dimension(1000, 800));
			mainFrm.pack();
		}
		mainFrm.setVisible(true);

	}// main

	 

	 
	public String getDefaultLookFeel() {
		return getDefaultSkin();
	}

	public boolean OnPostProcessKeyEvent(KeyEvent e)
	{
		return false;
	}

	

	 
	/**
	 * Assigned in initMainPanel and null until it runs.
	 */
	protected ModelTreeView modelTreeView = null;
	protected ModelEditorView modelEditorView = null;
	protected MoTableView moTableView = null;
}
