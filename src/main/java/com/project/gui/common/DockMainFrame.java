package com.project.gui.common;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEventQ;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.vlsolutions.swing.docking.DefaultDockableContainerFactory;
import com.vlsolutions.swing.docking.DockView;
import com.vlsolutions.swing.docking.Dockable;
import com.vlsolutions.swing.docking.DockableContainerFactory;
import com.vlsolutions.swing.docking.DockableState;
import com.vlsolutions.swing.docking.SingleDockableContainer;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * The docking main frame of the clients. Subclasses fill the hooks: initViews registers the
 * views (registView), initMenuBar/initToolBar/initStatusBar build the bars, initMainPanel lays the
 * views out. The frame keeps the user's workspace layout and its own window info (bounds, look
 * and feel, last server) in files under the user's GUI folder.
 */
public abstract class DockMainFrame extends JFrame implements ActionListener {
	private static final long serialVersionUID = 1L;

	/** The folder of the window info and workspace files (see setLocalInfoPath). */
	protected static String GUI_FOLDER = System.getProperty("user.home") + File.separator + ".dfc_gui";
	public static final String LAYOUT_DEFAULT = "layout_default";

	/** A registered view: its class and icon. */
	public static class ViewInfo {
		public String _cmd;
		public Class<?> _clazz;
		public ImageIcon _Icon;

		public ViewInfo(String cmd, Class<?> clazz, ImageIcon icon) {
			_cmd = cmd;
			_clazz = clazz;
			_Icon = icon;
		}
	}

	static {
		// Views whose dock key turns the title bar off are shown without it.
		DockableContainerFactory.setFactory(new DefaultDockableContainerFactory() {
			@Override
			public SingleDockableContainer createDockableContainer(Dockable dockable, ParentType parentType) {
				if (parentType != ParentType.PARENT_DETACHED_WINDOW && dockable.getDockKey() instanceof DockKey
						&& !((DockKey) dockable.getDockKey()).isShowTitleBar()) {
					return new DockView(dockable, false);
				}
				return super.createDockableContainer(dockable, parentType);
			}
		});
	}

	protected DockDesktop desktop = new DockDesktop();
	protected JMenuBar _menuBar = null;
	protected JToolBar _toolBar = null;
	protected Box _statusBar = null;
	protected JMenu _menuViews = new JMenu(getString("Views"));
	@SuppressWarnings("rawtypes")
	protected List<KeyValuePair> _lstLayoutStyle = null;
	protected Map<String, Object> _mapView = new HashMap<>();
	protected Map<String, Object> _mapViewInfo = new HashMap<>();
	protected boolean _hasSavedWindowInfo = false;
	private boolean _mainPanelInited = false;

	// ------------------------------------------------------------------ hooks

	protected abstract void initViews() throws Exception;

	protected abstract void initMenuBar();

	protected abstract void initToolBar();

	protected abstract void initStatusBar();

	/** Lays the views out for the layout name (LAYOUT_DEFAULT: the default layout). */
	protected abstract void initMainPanel(String sLayout);

	/**
	 * Runs initMainPanel; from its second run on (a preset layout), the listeners bound to the frame
	 * that it registers are not added again: those of the first run stay.
	 */
	private void layOutViews(String sLayout) {
		if (_mainPanelInited) {
			GuiEventQ.runNotAddingListenersOf(this, () -> initMainPanel(sLayout));
		} else {
			_mainPanelInited = true;
			initMainPanel(sLayout);
		}
	}

	public String getDefaultLookFeel() {
		return UIManager.getSystemLookAndFeelClassName();
	}

	/** Every key event of the application passes here; true consumes it. */
	public boolean OnPostProcessKeyEvent(KeyEvent e) {
		return false;
	}

	/** The preset layouts: name and icon. */
	@SuppressWarnings("rawtypes")
	public synchronized List<KeyValuePair> getAllLayout() {
		if (_lstLayoutStyle == null) {
			_lstLayoutStyle = new ArrayList<>();
		}
		return _lstLayoutStyle;
	}

	protected String getString(String key) {
		return key;
	}

	// ------------------------------------------------------------------ building

	/**
	 * Builds the frame: views, bars, layout (the saved workspace when there is one), window info.
	 * Always on the event thread: there a view is made under the frame's lock (getView) and then
	 * takes the tree lock, while adding views to the frame takes the tree lock and then the frame's
	 * lock (listeners added to the frame), so another thread building it could deadlock.
	 */
	protected void initAll() {
		if (!SwingUtilities.isEventDispatchThread()) {
			GuiUtil.invokeAndWait(this::initAll);
			return;
		}
		getContentPane().setLayout(new BorderLayout());
		try {
			initViews();
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
		initMenuBar();
		if (_menuBar != null) {
			getRootPane().setJMenuBar(_menuBar);
		}
		initToolBar();
		if (_toolBar != null) {
			getContentPane().add(_toolBar, BorderLayout.NORTH);
		}
		initStatusBar();
		if (_statusBar != null) {
			getContentPane().add(_statusBar, BorderLayout.SOUTH);
		}
		getContentPane().add(desktop.getDesktop(), BorderLayout.CENTER);
		desktop.addDockableStateChangeListener(e -> {
			DockableState st = e.getNewState();
			DockableState prev = e.getPreviousState();
			if (!st.isClosed() && prev != null && !prev.isClosed()) {
				return; // moved, maximized or auto-hidden: still open
			}
			OnDockableShownOrClosed(st);
		});
		desktop.addDockableStateWillChangeListener(e -> {
			Dockable d = e.getCurrentState() == null ? null : e.getCurrentState().getDockable();
			if (e.getFutureState().isClosed() && ((d instanceof com.project.gui.common.Dockable
					&& !((com.project.gui.common.Dockable) d).isCloseAccepted())
					|| (d instanceof DockTabbedPane && !((DockTabbedPane) d).isCloseAccepted()))) {
				e.cancel();
			}
		});
		try {
			if (new File(getWorkspaceFile()).exists()) {
				loadWorkspace();
			} else {
				layOutViews(LAYOUT_DEFAULT);
			}
		} catch (Exception exp) {
			// e.g. a view that needs the server: the error is shown, the frame still opens
			DetailErrorMsg.showError(this, exp);
		}
		loadWindowBounds();
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventPostProcessor(e -> OnPostProcessKeyEvent(e));
	}

	/** Tells the view that it is now shown (OnShowThis) or closed (OnHideOrClose). */
	void OnDockableShownOrClosed(DockableState st) {
		Dockable d = st.getDockable();
		boolean shown = !st.isClosed();
		if (d instanceof com.project.gui.common.Dockable) {
			if (shown) {
				((com.project.gui.common.Dockable) d).OnShowThis(st);
			} else {
				((com.project.gui.common.Dockable) d).OnHideOrClose(st);
			}
		} else if (d instanceof DockTabbedPane) {
			if (shown) {
				((DockTabbedPane) d).OnShowThis(st);
			} else {
				((DockTabbedPane) d).OnHideOrClose(st);
			}
		}
	}

	/** Registers a view class under its command; the views menu gets an item for it. */
	protected void registView(String sCmdAndKey, Class clazz, String sImageIcon) throws Exception {
		registView(sCmdAndKey, clazz, sImageIcon == null ? null : GuiResource.getIcon(sImageIcon));
	}

	protected void registView(String sCmdAndKey, Class clazz, ImageIcon icon) throws Exception {
		_mapViewInfo.put(sCmdAndKey, new ViewInfo(sCmdAndKey, clazz, icon));
		JMenuItem item = new JMenuItem(getString(sCmdAndKey), icon);
		item.addActionListener(e -> {
			try {
				desktop.activateDockable(openView(sCmdAndKey), true, true);
			} catch (Throwable err) {
				DetailErrorMsg.showError(this, err);
			}
		});
		_menuViews.add(item);
	}

	protected void addViewSeperator() {
		_menuViews.addSeparator();
	}

	/** The view of the command, made (and registered with the desktop) on first use. */
	protected synchronized Dockable getView(String sCmdAndKey) {
		Object v = _mapView.get(sCmdAndKey);
		if (v != null) {
			return (Dockable) v;
		}
		ViewInfo info = (ViewInfo) _mapViewInfo.get(sCmdAndKey);
		if (info == null) {
			return null;
		}
		try {
			Dockable dockable = (Dockable) info._clazz.getDeclaredConstructor().newInstance();
			dockable.getDockKey().setKey(sCmdAndKey);
			// a view that names itself (its constructor sets the dock key's name) keeps its name;
			// the others are named by the command
			String name = dockable.getDockKey().getName();
			if (name == null || name.isEmpty() || name.equals(info._clazz.getSimpleName())) {
				dockable.getDockKey().setName(getString(sCmdAndKey));
			}
			if (info._Icon != null) {
				dockable.getDockKey().setIcon(info._Icon);
			}
			desktop.registerDockable(dockable);
			_mapView.put(sCmdAndKey, dockable);
			return dockable;
		} catch (Exception exp) {
			throw new RuntimeException("Failed to create view " + sCmdAndKey, exp);
		}
	}

	public Dockable openView(String sCmdAndKey) {
		return getView(sCmdAndKey);
	}

	/** A menu item sending the command to this frame; icon under images/ (may be null). */
	public JMenuItem createMenuItem(String sCmd, String sText, String sIcon, boolean enabled) {
		return createMenuItem(sCmd, sText, sIcon == null ? null : GuiResource.getIcon(sIcon), enabled);
	}

	public JMenuItem createMenuItem(String sCmd, String sText, ImageIcon icon, boolean enabled) {
		JMenuItem item = new GuiUtil.JUserMenuItem(sText, icon);
		item.setActionCommand(sCmd);
		item.setEnabled(enabled);
		item.addActionListener(this);
		return item;
	}

	// ------------------------------------------------------------------ workspace

	protected String getWorkspaceFile() {
		String user = CNClientUtil.getUser();
		return GUI_FOLDER + File.separator + getClass().getSimpleName() + "_" + (user == null ? "default" : user)
				+ "_workspace.xml";
	}

	/** Saves the current layout as the user's workspace. */
	public void saveWorkspace() {
		File fl = new File(getWorkspaceFile());
		fl.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(fl)) {
			desktop.writeXML(out);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	/** Restores the user's workspace; the default layout when there is none or it is broken. */
	public void loadWorkspace() {
		File fl = new File(getWorkspaceFile());
		if (fl.exists()) {
			for (String cmd : _mapViewInfo.keySet()) {
				getView(cmd);
			}
			if (!_mainPanelInited) {
				// initMainPanel runs once first: it registers the frame's listeners, and a frame that
				// makes its views there (no registView) has them registered now
				layOutViews(LAYOUT_DEFAULT);
			}
			Map<Dockable, Boolean> shownBefore = new HashMap<>();
			for (DockableState st : desktop.getDockables()) {
				shownBefore.put(st.getDockable(), !st.isClosed());
			}
			try (InputStream in = new FileInputStream(fl)) {
				desktop.readXML(in);
				// the desktop sends no state events while it reads: the views are told here
				for (DockableState st : desktop.getDockables()) {
					if (!st.isClosed() != Boolean.TRUE.equals(shownBefore.get(st.getDockable()))) {
						OnDockableShownOrClosed(st);
					}
				}
				return;
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
		loadDefaultLayout();
	}

	public void loadDefaultLayout() {
		loadPresetLayout(LAYOUT_DEFAULT);
	}

	/** Clears the desktop and lays the views out again for the layout name. */
	public void loadPresetLayout(String sLayoutName) {
		desktop.clear();
		layOutViews(sLayoutName == null ? LAYOUT_DEFAULT : sLayoutName);
		desktop.getDesktop().revalidate();
		desktop.getDesktop().repaint();
	}

	// ------------------------------------------------------------------ look and feel

	/** Switches the look and feel of every window; quiet: failures only printed. */
	public void setLookAndFeel(String sLookAndFeelClass, boolean quiet) {
		try {
			UIManager.setLookAndFeel(sLookAndFeelClass);
			for (java.awt.Window w : java.awt.Window.getWindows()) {
				SwingUtilities.updateComponentTreeUI(w);
			}
			saveWindowInfo();
		} catch (Exception exp) {
			if (quiet) {
				exp.printStackTrace();
			} else {
				DetailErrorMsg.showError(this, exp);
			}
		}
	}

	// ------------------------------------------------------------------ window info

	/** Keeps the window info and workspace files in the folder. */
	public static void setLocalInfoPath(String folder) {
		GUI_FOLDER = new File(folder).getAbsolutePath();
	}

	/** The file of the frame class's window info. */
	public static String getFileName_WindowInfo(Class<?> frameClass) {
		return GUI_FOLDER + File.separator + frameClass.getSimpleName() + "_window.properties";
	}

	/** The file of this frame's window info. */
	protected String getFileName_WindowInfo() {
		return getFileName_WindowInfo(getClass());
	}

	/** The saved window info of the frame class, empty when none was saved. */
	public static Properties loadWindowInfo(Class<?> frameClass) {
		Properties props = loadProps(getFileName_WindowInfo(frameClass));
		return props == null ? new Properties() : props;
	}

	/** This frame's saved window info (empty when none). */
	protected Properties getWindowInfoProp() {
		Properties props = loadProps(getFileName_WindowInfo());
		return props == null ? new Properties() : props;
	}

	static Properties loadProps(String file) {
		File fl = new File(file);
		if (!fl.exists()) {
			return null;
		}
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(fl)) {
			props.load(in);
			return props;
		} catch (Exception exp) {
			exp.printStackTrace();
			return null;
		}
	}

	/** What saveWindowInfo writes: bounds, state and look and feel; subclasses add theirs. */
	protected Properties saveWindowInfoProp() {
		Properties props = new Properties();
		Rectangle r = getBounds();
		props.put("x", "" + r.x);
		props.put("y", "" + r.y);
		props.put("width", "" + r.width);
		props.put("height", "" + r.height);
		props.put("state", "" + getExtendedState());
		props.put("lookandfeel", UIManager.getLookAndFeel() == null ? "" : UIManager.getLookAndFeel().getClass().getName());
		return props;
	}

	public void saveWindowInfo() {
		File fl = new File(getFileName_WindowInfo());
		fl.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(fl)) {
			saveWindowInfoProp().store(out, "window info");
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public boolean hasSavedWindowInfo() {
		return _hasSavedWindowInfo;
	}

	void loadWindowBounds() {
		Properties props = loadProps(getFileName_WindowInfo());
		if (props == null) {
			return;
		}
		try {
			int w = Integer.parseInt(props.getProperty("width"));
			int h = Integer.parseInt(props.getProperty("height"));
			if (w > 100 && h > 100) {
				setBounds(Integer.parseInt(props.getProperty("x")), Integer.parseInt(props.getProperty("y")), w, h);
				_hasSavedWindowInfo = true;
				GuiUtil.adjustWindowInsideScreen(this);
			}
			setExtendedState(Integer.parseInt(props.getProperty("state", "" + Frame.NORMAL)) & ~Frame.ICONIFIED);
		} catch (Exception exp) {
			_hasSavedWindowInfo = false;
		}
	}

	// ------------------------------------------------------------------ closing

	/** Saves the workspace, window info and GUI options; a subclass may throw to refuse closing. */
	public void OnBeforeClose() {
		saveWorkspace();
		saveWindowInfo();
		GuiUtil.saveGlobalConfig();
	}

	/** Closing the window runs OnBeforeClose first; an exception from it keeps the window open. */
	@Override
	protected void processWindowEvent(WindowEvent e) {
		if (e.getID() == WindowEvent.WINDOW_CLOSING) {
			try {
				OnBeforeClose();
			} catch (Throwable err) {
				return;
			}
		}
		super.processWindowEvent(e);
	}
}
