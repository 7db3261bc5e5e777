/*
 * Collects static Swing helpers and a few small component classes for the GUI. Most methods are
 * independent wrappers. One shared piece is a lazily loaded options Properties: getOptions loads
 * it, getLastFolder and getOptionBoolean read it, setLastFolder and putOption change it in memory,
 * and only saveGlobalConfig writes it back. Another is a reflective call path: invokeLater,
 * invokeLaterAfterSleep, invokeAndWait, addF5Refresh and grabFocus all end in callQuietly on the
 * event thread. Tree helpers send changes through the tree's DefaultTreeModel when it has one, and
 * otherwise change the nodes directly.
 */
package com.project.gui.common;

import com.telrito.common.util.SortButtonRenderer.SortableModel;
import com.telrito.common.util.ToolUtilities;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.TabSet;
import javax.swing.text.TabStop;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Swing helpers of the clients: buttons and menu items, dialogs, trees, tables, combo boxes,
 * cursors, key bindings, calls on the event thread by method name, and the user's GUI options.
 */
public class GuiUtil {

	/**
	 * Options file in a folder under the user's home directory; the path is computed once when the
	 * class loads, so a later change of user.home has no effect on it.
	 */
	public static final String OPTION_FILE = System.getProperty("user.home") + File.separator + ".dfc_gui"
			+ File.separator + "options.properties";
	/**
	 * Property key under which setLastFolder stores the folder and getLastFolder reads it.
	 */
	static final String KEY_LAST_FOLDER = "last.folder";
	/**
	 * Null until getOptions first loads the file; after that, the same Properties object is kept
	 * and shared by every option method.
	 */
	static Properties _options = null;

	/**
	 * Returns the key unchanged, so JStatusLabel shows its status words exactly as written there.
	 */
	public static String getString(String key) {
		return key;
	}

	// ------------------------------------------------------------------ buttons and menu items

	/** An icon-only tool button (icon under images/) with the tip. */
	public static JButton createToolButton(String icon, String tip) {
		JButton btn = new JButton(GuiResource.getIcon(icon));
		btn.setToolTipText(tip);
		// The action command is the tip, so one listener shared by several tool buttons can tell
		// them apart by the tip text.
		btn.setActionCommand(tip);
		// Not focusable, so clicking the button leaves the keyboard focus where it was; the
		// 1-pixel margin keeps the button tight around the icon.
		btn.setFocusable(false);
		btn.setMargin(new java.awt.Insets(1, 1, 1, 1));
		return btn;
	}

	public static JButton createToolButton(String icon, String tip, ActionListener lsnr) {
		JButton btn = createToolButton(icon, tip);
		// A null listener is skipped, and the caller can add one later.
		if (lsnr != null) {
			btn.addActionListener(lsnr);
		}
		return btn;
	}

	/** A button with text and (when given) an icon under images/. */
	public static JButton createButton(String text, String icon, ActionListener lsnr) {
		JButton btn = icon == null ? new JButton(text) : new JButton(text, GuiResource.getIcon(icon));
		// The action command is the button text, so a shared listener can switch on the text.
		btn.setActionCommand(text);
		if (lsnr != null) {
			btn.addActionListener(lsnr);
		}
		return btn;
	}

	/** A menu item with an icon under images/ (may be null) and the text. */
	public static JMenuItem createMenuItem(String icon, String text, ActionListener lsnr) {
		// The icon name is resolved only when it is given. Note that the argument order here is
		// (icon, text), while the overload below takes (text, icon).
		return createMenuItem(text, icon == null ? null : GuiResource.getIcon(icon), lsnr);
	}

	public static JMenuItem createMenuItem(String text, ImageIcon icon, ActionListener lsnr) {
		// Built as a JUserMenuItem, so a handler can later attach and read a user object through
		// it.
		JMenuItem item = new JUserMenuItem(text, icon);
		item.setActionCommand(text);
		if (lsnr != null) {
			item.addActionListener(lsnr);
		}
		return item;
	}

	// ------------------------------------------------------------------ dialogs and windows

	public static JSimpleDialog createSimpleDialog(Component mainPanel, Component parent) {
		// No string resource, so the OK and Cancel keys are shown as they are; the dialog is
		// modal.
		return createSimpleDialog(mainPanel, parent, null, true);
	}

	/** A dialog over parent holding mainPanel with OK and Cancel; modal when isModal. */
	public static JSimpleDialog createSimpleDialog(Component mainPanel, Component parent, StringResource res,
			boolean isModal) {
		// The owner is the window holding parent, and a null parent gives a dialog without an
		// owner.
		JSimpleDialog dlg = new JSimpleDialog(getWindowForComponent(parent), res);
		dlg.setMainPanel(mainPanel);
		dlg.setModal(isModal);
		// pack must come before setLocationRelativeTo, which centres the dialog by its current
		// size; an unpacked dialog of size 0 would have its corner at the centre.
		dlg.pack();
		dlg.setLocationRelativeTo(parent);
		return dlg;
	}

	/** As above, placed at (x, y) of the parent's container (of the screen without one). */
	public static JSimpleDialog createSimpleDialog(Component mainPanel, Component parent, int x, int y,
			StringResource res, boolean isModal) {
		JSimpleDialog dlg = createSimpleDialog(mainPanel, parent, res, isModal);
		Point p = new Point(x, y);
		// (x, y) are taken in the coordinates of parent's container and converted to the screen
		// only while parent is showing; otherwise they are used as screen coordinates. Example:
		// container at screen (100, 200) with x=10, y=20 places the dialog at (110, 220).
		if (parent != null && parent.getParent() != null && parent.isShowing()) {
			SwingUtilities.convertPointToScreen(p, parent.getParent());
		}
		dlg.setLocation(p);
		return dlg;
	}

	public static JSimpleDialog createSimpleDialog(Component mainPanel, Component parent, int x, int y,
			StringResource res) {
		return createSimpleDialog(mainPanel, parent, x, y, res, true);
	}

	/** The window holding the component; the component itself when it is a window. */
	public static Window getWindowForComponent(Component cmp) {
		// Null in, null out.
		if (cmp == null) {
			return null;
		}
		// A window is returned as it is, because getWindowAncestor would go on to that window's
		// own ancestor.
		if (cmp instanceof Window) {
			return (Window) cmp;
		}
		return SwingUtilities.getWindowAncestor(cmp);
	}

	/** The nearest ancestor of the class. */
	public static Component getParent(Component cmp, Class<?> cls) {
		// The search starts at cmp's parent, so cmp itself is never returned even when it is an
		// instance of cls; null when no ancestor matches.
		for (Component c = cmp == null ? null : cmp.getParent(); c != null; c = c.getParent()) {
			if (cls.isInstance(c)) {
				return c;
			}
		}
		return null;
	}

	public static boolean isChildOfComponent(Component child, Component parent) {
		// The walk starts at child itself, so a component counts as a child of itself.
		for (Component c = child; c != null; c = c.getParent()) {
			if (c == parent) {
				return true;
			}
		}
		return false;
	}

	public static void centerWindow(Component wnd) {
		// Uses the maximum window bounds, the screen without task bars. A window not yet laid out
		// falls back to its preferred size, and Math.max(0, ...) keeps the top-left corner on
		// screen when the window is larger. Example: bounds 1920x1040 at (0,0) and window 800x600
		// give (560, 220).
		Rectangle scr = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Dimension d = wnd.getSize();
		if (d.width == 0 || d.height == 0) {
			d = wnd.getPreferredSize();
		}
		wnd.setLocation(scr.x + Math.max(0, (scr.width - d.width) / 2), scr.y + Math.max(0, (scr.height - d.height) / 2));
	}

	/** Moves the window (or the shown popup) so it lies inside the screen. */
	public static void adjustWindowInsideScreen(Component wnd) {
		Component c = wnd;
		// A shown popup lives in its own window, so that window is the one moved; a popup that is
		// not shown is handled itself.
		if (wnd instanceof JPopupMenu) {
			Window w = SwingUtilities.getWindowAncestor(wnd);
			if (w != null && w.isVisible()) {
				c = w;
			}
		}
		Rectangle scr = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		Point p;
		try {
			// getLocationOnScreen throws while the component is not showing, so the location
			// relative to the parent is used then.
			p = c.getLocationOnScreen();
		} catch (Exception exp) {
			p = c.getLocation();
		}
		Dimension d = c.getSize().width > 0 ? c.getSize() : c.getPreferredSize();
		// Clamps the left edge between the screen's left edge and the spot where the right edge
		// meets the screen edge. The outer max wins when the component is wider than the screen,
		// so its left edge stays visible. Example: screen 0..1920, width 300 at x=1800 gives
		// min(1800, 1620) = 1620.
		int x = Math.max(scr.x, Math.min(p.x, scr.x + scr.width - d.width));
		int y = Math.max(scr.y, Math.min(p.y, scr.y + scr.height - d.height));
		// Nothing is moved when the point is already inside; only windows and popups are moved at
		// all.
		if (x != p.x || y != p.y) {
			if (c instanceof Window) {
				c.setLocation(x, y);
			} else if (c instanceof JPopupMenu) {
				((JPopupMenu) c).setLocation(x, y);
			}
		}
	}

	public static void setDialogUndecorated(JDialog dlg, boolean undecorated) {
		// Returning early avoids a needless dispose when the state already matches.
		if (dlg.isUndecorated() == undecorated) {
			return;
		}
		if (dlg.isDisplayable()) {
			// After dispose the dialog is hidden, so the caller must make it visible again.
			dlg.dispose(); // the decoration can only change while the dialog has no peer
		}
		dlg.setUndecorated(undecorated);
	}

	public static Point getMousePointOnScreen() {
		// MouseInfo.getPointerInfo throws HeadlessException in a headless environment and may
		// return null when there is no mouse; both cases give the origin (0, 0).
		PointerInfo info = GraphicsEnvironment.isHeadless() ? null : MouseInfo.getPointerInfo();
		return info == null ? new Point(0, 0) : info.getLocation();
	}

	public static void setFixedSize(Component cmp, int width, int height) {
		// The same size is set as preferred, minimum and maximum, so layout managers that honour
		// all three can neither stretch nor shrink the component.
		Dimension d = new Dimension(width, height);
		cmp.setPreferredSize(d);
		cmp.setMinimumSize(d);
		cmp.setMaximumSize(d);
	}

	public static void setFixSize(Component cmp, int width, int height) {
		// Same as setFixedSize.
		setFixedSize(cmp, width, height);
	}

	public static void setPreferredSize(Component cmp, int width, int height) {
		cmp.setPreferredSize(new Dimension(width, height));
	}

	/** One child filling the container. */
	public static void setGridLayout(Container parent, Component child) {
		// A 1x1 grid makes the single child fill the whole container.
		parent.setLayout(new GridLayout(1, 1));
		parent.add(child);
	}

	public static int getTextWidth(String text, boolean bold) {
		// Uses the label font of the current look and feel, with plain 12-point Dialog as a
		// fallback.
		Font f = UIManager.getFont("Label.font");
		if (f == null) {
			f = new Font(Font.DIALOG, Font.PLAIN, 12);
		}
		if (bold) {
			f = f.deriveFont(Font.BOLD);
		}
		// Measures with the graphics of a throwaway 1x1 image, so it works before any component is
		// showing; null text has width 0.
		FontMetrics fm = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(f);
		return text == null ? 0 : fm.stringWidth(text);
	}

	public static void disableAllComponents(Container cont) {
		// Every descendant is disabled, depth-first, and containers too; cont itself keeps its
		// state.
		for (Component c : cont.getComponents()) {
			c.setEnabled(false);
			if (c instanceof Container) {
				disableAllComponents((Container) c);
			}
		}
	}

	/** Sets the editable state of every text component, combo box and button in the container. */
	public static void setAllChildEditable(Container cont, boolean editable) {
		for (Component c : cont.getComponents()) {
			// Text components are switched by setEditable, so their text stays selectable. Combo
			// boxes and buttons have no such state here, so they are enabled or disabled instead.
			if (c instanceof javax.swing.text.JTextComponent) {
				((javax.swing.text.JTextComponent) c).setEditable(editable);
			} else if (c instanceof JComboBox) {
				c.setEnabled(editable);
			} else if (c instanceof javax.swing.AbstractButton) {
				c.setEnabled(editable);
			}
			// The method recurses into every container, including the combo boxes and buttons
			// handled above; cont itself is not changed.
			if (c instanceof Container) {
				setAllChildEditable((Container) c, editable);
			}
		}
	}

	public static void addFocusLsnr_AllChild(Container cont, FocusListener lsnr) {
		// Each level adds the listener to its own container first, so containers get it through
		// the recursive call and other components through the else branch: every component gets it
		// once.
		cont.addFocusListener(lsnr);
		for (Component c : cont.getComponents()) {
			if (c instanceof Container) {
				addFocusLsnr_AllChild((Container) c, lsnr);
			} else {
				c.addFocusListener(lsnr);
			}
		}
	}

	public static void addKeyAdapterToComponent(KeyAdapter adapter, Component cmp, boolean withChildren) {
		// Covers only the components present now; children added later get no listener.
		cmp.addKeyListener(adapter);
		if (withChildren && cmp instanceof Container) {
			for (Component c : ((Container) cmp).getComponents()) {
				addKeyAdapterToComponent(adapter, c, true);
			}
		}
	}

	public static void removeKeyAdapter(KeyAdapter adapter, Component cmp, boolean withChildren) {
		// Mirrors addKeyAdapterToComponent and removes the same adapter from the same tree of
		// components.
		cmp.removeKeyListener(adapter);
		if (withChildren && cmp instanceof Container) {
			for (Component c : ((Container) cmp).getComponents()) {
				removeKeyAdapter(adapter, c, true);
			}
		}
	}

	/** Binds the key while the focus is anywhere in the component's window. */
	public static void setGlobalKeyAction(JComponent cmp, int keyCode, int modifiers, ActionListener lsnr) {
		bindKey(cmp, JComponent.WHEN_IN_FOCUSED_WINDOW, keyCode, modifiers, lsnr);
	}

	/** Binds the key while the component has the focus. */
	public static void setKeyAction(JComponent cmp, int keyCode, int modifiers, ActionListener lsnr) {
		bindKey(cmp, JComponent.WHEN_FOCUSED, keyCode, modifiers, lsnr);
	}

	static void bindKey(JComponent cmp, int when, int keyCode, int modifiers, ActionListener lsnr) {
		KeyStroke ks = KeyStroke.getKeyStroke(keyCode, modifiers);
		// The action name is built from the stroke, so binding the same stroke again on one
		// component replaces the earlier action. WHEN_FOCUSED and WHEN_IN_FOCUSED_WINDOW bindings
		// share one ActionMap, so a second binding also replaces the first one's action. Example:
		// F5 with no modifiers gives "key_116_0".
		String name = "key_" + keyCode + "_" + modifiers;
		cmp.getInputMap(when).put(ks, name);
		cmp.getActionMap().put(name, new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				lsnr.actionPerformed(e);
			}
		});
	}

	/** F5 in the component calls target.func(params). */
	public static void addF5Refresh(JComponent cmp, Object target, String func, Object... params) {
		// The target method is queued through invokeLater, so it runs after the key event is done,
		// and its errors are printed, not thrown.
		setKeyAction(cmp, KeyEvent.VK_F5, 0, e -> invokeLater(target, func, params));
	}

	public static void grabFocus(JComponent cmp, long delayMs) {
		// requestFocusInWindow can only succeed once the component is showing, so the delay lets a
		// window that has just opened appear first.
		invokeLaterAfterSleep(delayMs, cmp, "requestFocusInWindow", new Object[0]);
	}

	public static boolean isComponentVisible(Component cmp) {
		// True only for a non-null component that is showing, that is on screen with all its
		// ancestors visible; isComponentShowing below gives the same answer.
		return cmp != null && cmp.isShowing();
	}

	public static boolean isComponentShowing(Component cmp) {
		return cmp != null && cmp.isShowing();
	}

	/** Calls OnShow/OnHide of the listener as the component is shown and hidden. */
	public static void addComponentShowHideLsnr(JComponent cmp, ComponentVisibleListener lsnr) {
		// AncestorListener reports when the component or one of its ancestors is added or made
		// visible, and when it is removed or hidden; moves are ignored.
		cmp.addAncestorListener(new AncestorListener() {
			@Override
			public void ancestorAdded(AncestorEvent event) {
				lsnr.OnShow(event);
			}

			@Override
			public void ancestorRemoved(AncestorEvent event) {
				lsnr.OnHide(event);
			}

			@Override
			public void ancestorMoved(AncestorEvent event) {
			}
		});
	}

	/** A flag that follows whether the component is shown. */
	public static VisibleFlag setVisibleMonitor(JComponent cmp) {
		VisibleFlag flag = new VisibleFlag();
		// Seeded from isShowing, because the listener only reports later changes.
		flag.isVisible = cmp.isShowing();
		addComponentShowHideLsnr(cmp, new ComponentVisibleListener() {
			@Override
			public void OnShow(AncestorEvent evt) {
				flag.isVisible = true;
			}

			@Override
			public void OnHide(AncestorEvent evt) {
				flag.isVisible = false;
			}
		});
		return flag;
	}

	public static void setTextPaneTabSize(JTextPane pane, int chars) {
		// The tab width is the width of a space times chars. Example: a 7-pixel space with chars=4
		// gives stops at 28, 56, and so on up to 1120 for the 40 stops.
		int w = pane.getFontMetrics(pane.getFont()).charWidth(' ') * chars;
		TabStop[] stops = new TabStop[40];
		for (int i = 0; i < stops.length; i++) {
			stops[i] = new TabStop((i + 1) * w);
		}
		SimpleAttributeSet attrs = new SimpleAttributeSet();
		StyleConstants.setTabSet(attrs, new TabSet(stops));
		// Applied to the text present now, merged into the existing attributes because replace is
		// false.
		pane.getStyledDocument().setParagraphAttributes(0, pane.getDocument().getLength(), attrs, false);
	}

	// ------------------------------------------------------------------ mouse and keys

	public static boolean isDoubleClickLeft(MouseEvent e) {
		// A double click first delivers an event with count 1, so one double click also passes
		// isSingleClickLeft.
		return SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2;
	}

	public static boolean isSingleClickLeft(MouseEvent e) {
		return SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 1;
	}

	public static boolean isSingleClickRight(MouseEvent e) {
		return SwingUtilities.isRightMouseButton(e) && e.getClickCount() == 1;
	}

	public static boolean isAltDown(KeyEvent e) {
		// Tests the extended modifier mask that getModifiersEx returns.
		return (e.getModifiersEx() & InputEvent.ALT_DOWN_MASK) != 0;
	}

	// ------------------------------------------------------------------ cursors

	public static void setCursor(int cursor) {
		// Changes the cursor of the active window, not of a component; nothing happens when no
		// window is active.
		Window w = javax.swing.FocusManager.getCurrentManager().getActiveWindow();
		if (w != null) {
			w.setCursor(Cursor.getPredefinedCursor(cursor));
		}
	}

	public static void setCursor(Component cmp, int cursor) {
		cmp.setCursor(Cursor.getPredefinedCursor(cursor));
	}

	public static void setWaitCursor(Component cmp) {
		setCursor(cmp, Cursor.WAIT_CURSOR);
	}

	public static void setDefaultCursor(Component cmp) {
		setCursor(cmp, Cursor.DEFAULT_CURSOR);
	}

	// ------------------------------------------------------------------ calls on the event thread

	/** Calls target.func(params) on the event thread later; target may be a Class (static). */
	public static void invokeLater(Object target, String func, Object... params) {
		// callQuietly prints any error, so no exception is thrown into the event thread.
		SwingUtilities.invokeLater(() -> callQuietly(target, func, params));
	}

	public static void invokeLaterAfterSleep(long sleepMs, Object target, String func, Object... params) {
		// Sleeping happens on its own thread, so neither the caller nor the event thread is
		// blocked; an interrupt during the sleep cancels the call.
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(sleepMs);
			} catch (InterruptedException exp) {
				return;
			}
			invokeLater(target, func, params);
		}, "invokeLaterAfterSleep-" + func);
		// A daemon thread does not keep the JVM alive while it waits.
		t.setDaemon(true);
		t.start();
	}

	/** Calls target.func(params) on the event thread, waits, and returns the result (null on error, printed). */
	public static Object invokeAndWait(Object target, String func, Object... params) {
		// A one-element array holds the result, because a lambda cannot assign a local variable;
		// null stands for both a void method and an error.
		Object[] res = new Object[1];
		invokeAndWait(() -> res[0] = callQuietly(target, func, params));
		return res[0];
	}

	public static void invokeAndWait(Runnable run) {
		// Runs the task directly on the event thread, because SwingUtilities.invokeAndWait throws
		// an Error when called from there.
		if (SwingUtilities.isEventDispatchThread()) {
			run.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(run);
		} catch (Exception exp) {
			// Interruption and exceptions thrown by the task are printed and not passed on, so the
			// caller only sees a missing result.
			exp.printStackTrace();
		}
	}

	static Object callQuietly(Object target, String func, Object[] params) {
		try {
			return ToolUtilities.callFunction(target, func, params);
		} catch (Throwable err) {
			err.printStackTrace();
			return null;
		}
	}

	public static void updateUILater(JComponent cmp) {
		// Queues revalidate and then repaint, so the new layout is computed before the component
		// is drawn.
		SwingUtilities.invokeLater(() -> {
			cmp.revalidate();
			cmp.repaint();
		});
	}

	public static void repaintLater(Component cmp) {
		SwingUtilities.invokeLater(cmp::repaint);
	}

	// ------------------------------------------------------------------ trees

	static DefaultTreeModel treeModel(JTree tree) {
		TreeModel m = tree.getModel();
		// Null when the tree uses another model; callers then fall back to changing the nodes
		// directly.
		return m instanceof DefaultTreeModel ? (DefaultTreeModel) m : null;
	}

	static TreePath pathOf(TreeNode node) {
		// Walks up the parents and inserts each node at the front, so the path runs from the root
		// down. Example: root > A > B gives [root, A, B].
		List<TreeNode> lst = new ArrayList<>();
		for (TreeNode n = node; n != null; n = n.getParent()) {
			lst.add(0, n);
		}
		return new TreePath(lst.toArray());
	}

	public static void setTreeRootNode(JTree tree, TreeNode root) {
		DefaultTreeModel m = treeModel(tree);
		if (m != null) {
			// Keeping the existing model keeps its listeners; setRoot fires a structure change.
			m.setRoot(root);
		} else {
			tree.setModel(new DefaultTreeModel(root));
		}
	}

	public static void insertTreeNode(JTree tree, MutableTreeNode parent, MutableTreeNode child) {
		// Appends the child as the parent's last child.
		insertTreeNode(tree, parent, child, parent.getChildCount());
	}

	public static void insertTreeNode(JTree tree, MutableTreeNode parent, MutableTreeNode child, int index) {
		DefaultTreeModel m = treeModel(tree);
		if (m != null) {
			// The model fires an insert event so the tree redraws; the fallback changes the node
			// without any event.
			m.insertNodeInto(child, parent, index);
		} else {
			parent.insert(child, index);
		}
	}

	public static void removeTreeNode(JTree tree, MutableTreeNode node) {
		// A node without a parent is already detached, and DefaultTreeModel.removeNodeFromParent
		// would throw IllegalArgumentException for it.
		if (node.getParent() == null) {
			return;
		}
		DefaultTreeModel m = treeModel(tree);
		if (m != null) {
			m.removeNodeFromParent(node);
		} else {
			node.removeFromParent();
		}
	}

	public static void removeTreeNode(JTree tree, TreeNode parent, int index) {
		// An index out of range makes getChildAt throw; a child that is not mutable is left in
		// place.
		TreeNode child = parent.getChildAt(index);
		if (child instanceof MutableTreeNode) {
			removeTreeNode(tree, (MutableTreeNode) child);
		}
	}

	public static void removeTreeNodeChildren(JTree tree, TreeNode node) {
		if (node instanceof MutableTreeNode) {
			MutableTreeNode mn = (MutableTreeNode) node;
			// Children are removed from the last one, so the remaining indices do not shift. No
			// event is sent for each child; the single structure change below refreshes the tree
			// once. A node that is not mutable is left unchanged.
			while (mn.getChildCount() > 0) {
				mn.remove(mn.getChildCount() - 1);
			}
			updateTreeNode(tree, node);
		}
	}

	/**
	 * Redraws the node and its children after the caller changed them directly (the trees empty a
	 * node with removeAllChildren and add the new children without model events).
	 */
	public static void updateTreeNode(JTree tree, TreeNode node) {
		DefaultTreeModel m = treeModel(tree);
		if (m != null && node != null) {
			// A structure change makes the tree rebuild the node's subtree and drop the expanded
			// state below it; without a DefaultTreeModel or a node, the whole tree UI is rebuilt.
			m.nodeStructureChanged(node);
		} else {
			tree.updateUI();
		}
	}

	/**
	 * Redraws the node after its own object or state changed (its children stay as they are, so
	 * the selection under it is kept).
	 */
	public static void refreshTreeNode(JTree tree, TreeNode node) {
		DefaultTreeModel m = treeModel(tree);
		if (m != null && node != null) {
			// nodeChanged redraws only this node's row; without a model, the whole tree is
			// repainted.
			m.nodeChanged(node);
		} else {
			tree.repaint();
		}
	}

	/**
	 * Expands the node (the root when null) and the levels below it: 0 the node alone, n its
	 * descendants n levels deep, a negative level all.
	 */
	public static void expandTree(JTree tree, TreeNode node, int level) {
		if (node == null) {
			Object root = tree.getModel().getRoot();
			// A root that is not a TreeNode cannot be walked, so nothing is expanded.
			if (!(root instanceof TreeNode)) {
				return;
			}
			node = (TreeNode) root;
		}
		expand(tree, node, level);
	}

	static void expand(JTree tree, TreeNode node, int level) {
		// expandPath also expands the ancestors on the path.
		tree.expandPath(pathOf(node));
		// The level drops by one per step, so a negative level never reaches 0 and the whole
		// subtree is expanded. Example: level 1 expands the node and each of its non-leaf
		// children. Leaves are skipped because expanding them has no effect.
		if (level != 0) {
			for (Enumeration<? extends TreeNode> e = node.children(); e.hasMoreElements();) {
				TreeNode c = e.nextElement();
				if (!c.isLeaf()) {
					expand(tree, c, level - 1);
				}
			}
		}
	}

	public static void expandTreeLater(JTree tree, TreeNode node, int level) {
		// Queued on the event thread, so it runs after model changes already queued there.
		SwingUtilities.invokeLater(() -> expandTree(tree, node, level));
	}

	public static boolean isExpanded(JTree tree, TreeNode node) {
		return tree.isExpanded(pathOf(node));
	}

	public static void toggleExpand(JTree tree, TreeNode node) {
		TreePath p = pathOf(node);
		// The path is rebuilt from the node's parents, so the node must belong to this tree's
		// model.
		if (tree.isExpanded(p)) {
			tree.collapsePath(p);
		} else {
			tree.expandPath(p);
		}
	}

	/** Undoes the expand toggle the tree makes on a double click. */
	public static void reverseTreeExpand(JTree tree, TreeNode node) {
		// Queued so it runs after the tree's own toggle from the same double click; toggling once
		// more restores the earlier state.
		SwingUtilities.invokeLater(() -> toggleExpand(tree, node));
	}

	public static void setTreeExpandOnDoubleClick(JTree tree, boolean expand) {
		// A toggle click count of 0 turns off expand-by-click; 2 restores expanding on double
		// click.
		tree.setToggleClickCount(expand ? 2 : 0);
	}

	public static TreeNode getTreeSelectedNode(JTree tree) {
		TreePath p = tree.getSelectionPath();
		// Casts the last path component, so it assumes the model's nodes are TreeNodes; null when
		// nothing is selected.
		return p == null ? null : (TreeNode) p.getLastPathComponent();
	}

	public static List<TreeNode> getTreeSelectedNodes(JTree tree) {
		List<TreeNode> lst = new ArrayList<>();
		// getSelectionPaths is null with no selection, which gives an empty list.
		TreePath[] paths = tree.getSelectionPaths();
		if (paths != null) {
			for (TreePath p : paths) {
				lst.add((TreeNode) p.getLastPathComponent());
			}
		}
		return lst;
	}

	// ------------------------------------------------------------------ tables

	public static void stopTableEditor(JTable table) {
		// Without cancelOnFail, editing simply goes on when the value cannot be kept.
		stopTableEditor(table, false);
	}

	/** Ends editing, keeping the value; cancels when it cannot be kept and cancelOnFail is set. */
	public static void stopTableEditor(JTable table, boolean cancelOnFail) {
		TableCellEditor ed = table.getCellEditor();
		// stopCellEditing returns false when the editor refuses its value; only then, and only
		// with cancelOnFail, is the edit discarded.
		if (ed != null && !ed.stopCellEditing() && cancelOnFail) {
			ed.cancelCellEditing();
		}
	}

	public static void cancelTableEditor(JTable table, boolean stopFirst) {
		TableCellEditor ed = table.getCellEditor();
		// With stopFirst, a successful stop keeps the value and nothing is cancelled. Without
		// stopFirst, or when the stop fails, the edit is discarded.
		if (ed != null && !(stopFirst && ed.stopCellEditing())) {
			ed.cancelCellEditing();
		}
	}

	/** Starts editing the cell when a key is typed in it. */
	public static void setTableKeyPressEditor(JTable table) {
		// When typing starts editing, the editor component also gets the keyboard focus.
		table.setSurrendersFocusOnKeystroke(true);
		table.putClientProperty("JTable.autoStartsEdit", Boolean.TRUE);
	}

	public static void clearTableRows(SortableModel model) {
		// Setting the row count to 0 drops every row.
		model.setRowCount(0);
	}

	public static boolean isTableCellValid(SortableModel model, int row, int col) {
		// Bounds check on the model's row and column counts: 0 <= row < rows and 0 <= col <
		// columns.
		return row >= 0 && col >= 0 && row < model.getRowCount() && col < model.getColumnCount();
	}

	public static void selectTableCell(JTable table, int row, int col) {
		// Rows outside the view are ignored. A negative col selects the first column; col must be
		// below the column count. changeSelection with false, false replaces any selection with
		// this one cell.
		if (row < 0 || row >= table.getRowCount()) {
			return;
		}
		table.changeSelection(row, Math.max(0, col), false, false);
	}

	public static void scrollTableToRow(JTable table, int row, int col) {
		if (row >= 0 && row < table.getRowCount()) {
			// The rectangle includes the intercell spacing, so the whole cell comes into view.
			table.scrollRectToVisible(table.getCellRect(row, Math.max(0, col), true));
		}
	}

	public static void setColumnHide(JTable table, int col) {
		setColumnVisible(table, col, 0);
	}

	/** Shows the column at the width, or hides it with width 0. */
	public static void setColumnVisible(JTable table, int col, int width) {
		TableColumn c = table.getColumnModel().getColumn(col);
		// The minimum is lowered first, because TableColumn clamps the maximum and the preferred
		// width to the minimum, which would otherwise keep a hidden column visible. Example: width
		// 80 gives min 0, max unlimited, preferred and current width 80; width 0 sets everything
		// to 0.
		c.setMinWidth(0);
		c.setMaxWidth(width <= 0 ? 0 : Integer.MAX_VALUE);
		c.setPreferredWidth(width);
		c.setWidth(width);
	}

	public static void adjustTableColumnWidth(JTable table) {
		// Defaults: a cap of 400 pixels, with the header counted.
		adjustTableColumnWidth(table, 400, true);
	}

	public static void adjustTableColumnWidth(JTable table, int maxWidth) {
		adjustTableColumnWidth(table, maxWidth, true);
	}

	public static void adjustTableColumnWidth(JTable table, boolean withHeader) {
		adjustTableColumnWidth(table, 400, withHeader);
	}

	/** Sets each column's preferred width to fit its cells (and header), up to maxWidth. */
	public static void adjustTableColumnWidth(JTable table, int maxWidth, boolean withHeader) {
		for (int i = 0; i < table.getColumnCount(); i++) {
			int w = calcTableColumnWidth(table, i, maxWidth);
			if (withHeader) {
				// The header can widen a column but never beyond maxWidth. Example: cells 120,
				// header 150 and cap 400 give 150.
				w = Math.min(maxWidth, Math.max(w, headerWidth(table, i)));
			}
			table.getColumnModel().getColumn(i).setPreferredWidth(w);
		}
	}

	static int headerWidth(JTable table, int col) {
		TableColumn c = table.getColumnModel().getColumn(col);
		TableCellRenderer r = c.getHeaderRenderer();
		if (r == null && table.getTableHeader() != null) {
			r = table.getTableHeader().getDefaultRenderer();
		}
		if (r == null) {
			return 0;
		}
		// Header renderers get row -1, as JTableHeader passes them; 10 pixels are added for
		// padding.
		return r.getTableCellRendererComponent(table, c.getHeaderValue(), false, false, -1, col).getPreferredSize().width + 10;
	}

	/** The width fitting the column's cells, at most maxWidth. */
	public static int calcTableColumnWidth(JTable table, int col, int maxWidth) {
		// The width starts at a 20-pixel floor. Only the first 1000 rows are measured, and the
		// loop stops once maxWidth is reached. Example: a widest cell of 94 pixels with spacing 1
		// gives 94 + 1 + 6 = 101; a table with no rows gives 20, or maxWidth when that is smaller.
		int w = 20;
		int rows = Math.min(table.getRowCount(), 1000);
		for (int r = 0; r < rows && w < maxWidth; r++) {
			Component c = table.prepareRenderer(table.getCellRenderer(r, col), r, col);
			w = Math.max(w, c.getPreferredSize().width + table.getIntercellSpacing().width + 6);
		}
		return Math.min(w, maxWidth);
	}

	// ------------------------------------------------------------------ combo boxes

	/** The selected item; for a KeyValuePair item (key, shown text) its key. */
	public static Object getComboValue(JComboBox<?> cmb) {
		// Null when nothing is selected.
		Object o = cmb.getSelectedItem();
		if (o instanceof com.telrito.common.util.KeyValuePair) {
			return ((com.telrito.common.util.KeyValuePair<?, ?>) o).getKey();
		}
		return o;
	}

	/** Selects the item equal to value (or whose pair key equals it); edits it in when editable. */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public static void setComboSelValue(JComboBox cmb, Object value) {
		for (int i = 0; i < cmb.getItemCount(); i++) {
			Object o = cmb.getItemAt(i);
			Object v = o instanceof com.telrito.common.util.KeyValuePair ? ((com.telrito.common.util.KeyValuePair) o).getKey() : o;
			// The first item wins that is the value itself, equals it, or has a pair key equal to
			// it; a null value matches only a null item.
			if (o == value || (o != null && o.equals(value)) || (v != null && v.equals(value))) {
				cmb.setSelectedIndex(i);
				return;
			}
		}
		// With no match, an editable combo shows the value in its editor, and any other combo
		// clears its selection.
		if (cmb.isEditable()) {
			cmb.setSelectedItem(value);
		} else {
			cmb.setSelectedIndex(-1);
		}
	}

	// ------------------------------------------------------------------ files, options, look

	public static File getLastFolder() {
		String s = getOptions().getProperty(KEY_LAST_FOLDER);
		// A stored folder that is missing or no longer a directory falls back to the working
		// directory.
		if (s != null && new File(s).isDirectory()) {
			return new File(s);
		}
		return new File(System.getProperty("user.dir"));
	}

	/** Remembers the folder (of the file) for the next file chooser. */
	public static void setLastFolder(File fl) {
		if (fl == null) {
			return;
		}
		// The file is made absolute first, because a bare name like "a.txt" has no parent; the
		// folder stays in memory until saveGlobalConfig.
		File dir = fl.isDirectory() ? fl : fl.getAbsoluteFile().getParentFile();
		if (dir != null) {
			getOptions().setProperty(KEY_LAST_FOLDER, dir.getAbsolutePath());
		}
	}

	public static MyFileFilter newFileFilter(String... exts) {
		return new MyFileFilter(exts);
	}

	/**
	 * Synchronized, so two threads using the options for the first time cannot load two separate
	 * copies. A failed read is printed and leaves whatever was loaded, possibly nothing.
	 */
	static synchronized Properties getOptions() {
		if (_options == null) {
			_options = new Properties();
			File fl = new File(OPTION_FILE);
			if (fl.exists()) {
				try (InputStream in = new FileInputStream(fl)) {
					_options.load(in);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		}
		return _options;
	}

	public static boolean getOptionBoolean(String key, boolean dft) {
		String s = getOptions().getProperty(key);
		// parseBoolean is true only for "true" in any case, so any other stored text gives false,
		// not dft.
		return s == null ? dft : Boolean.parseBoolean(s);
	}

	public static void putOption(String key, Boolean value) {
		// A null value removes the key, so readers fall back to their default again.
		if (value == null) {
			getOptions().remove(key);
		} else {
			getOptions().setProperty(key, value.toString());
		}
	}

	/** Writes the options (last folder, flags) to the user's option file. */
	public static void saveGlobalConfig() {
		File fl = new File(OPTION_FILE);
		// Creates the options folder when needed. store rewrites the whole file with every option
		// in memory, adding a comment line and a timestamp line.
		fl.getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(fl)) {
			getOptions().store(out, "GUI options");
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/** Uses the font for every Swing text. */
	public static void InitGlobalFont(Font font) {
		// Every default whose value is a FontUIResource gets this one font, so sizes and styles
		// that differed by key become equal. Components created earlier keep their fonts until
		// their UI is updated.
		FontUIResource res = new FontUIResource(font);
		for (Enumeration<Object> keys = UIManager.getDefaults().keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			if (UIManager.get(key) instanceof FontUIResource) {
				UIManager.put(key, res);
			}
		}
	}

	/** The platform's look and feel. */
	public static void setDefaultSkin() {
		try {
			// On failure the error is printed and the current look and feel stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public static byte[] imageIcon2Byte(ImageIcon icon) throws java.io.IOException {
		Image img = icon.getImage();
		// Width and height are at least 1, because BufferedImage rejects zero and negative sizes,
		// which an icon whose image did not load can report. ARGB keeps transparency in the PNG.
		BufferedImage bi = new BufferedImage(Math.max(1, icon.getIconWidth()), Math.max(1, icon.getIconHeight()),
				BufferedImage.TYPE_INT_ARGB);
		bi.getGraphics().drawImage(img, 0, 0, null);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(bi, "png", out);
		return out.toByteArray();
	}

	// ------------------------------------------------------------------ nested types

	/** Whether a monitored component is shown (see setVisibleMonitor). */
	public static class VisibleFlag {
		/**
		 * volatile, so threads other than the event thread, where the listener writes, see the
		 * latest value.
		 */
		volatile boolean isVisible = false;

		public boolean isVisible() {
			return isVisible;
		}
	}

	/** Sets the dialog to ratio of the screen, at least minWidth x minHeight, and centres it. */
	public static void setDialogBestSize(JDialog dlg, float ratio, int minWidth, int minHeight) {
		Rectangle scr = GraphicsEnvironment.getLocalGraphicsEnvironment().getMaximumWindowBounds();
		// Size is the ratio of the usable screen, at least the minimum, at most the screen.
		// Example: 1920x1040 with ratio 0.6 and minimum 800x600 gives 1152x624.
		int w = Math.max(minWidth, (int) (scr.width * ratio));
		int h = Math.max(minHeight, (int) (scr.height * ratio));
		dlg.setSize(Math.min(w, scr.width), Math.min(h, scr.height));
		// The preferred size is set to the same size, so a later pack keeps it, and showModel
		// skips pack because the size is not zero.
		dlg.setPreferredSize(dlg.getSize());
		centerWindow(dlg);
	}

	/** What the OK button of a JSimpleDialog does with its main panel. */
	public interface SimpleDialgListener {
		/** The returned object becomes the dialog's result; an exception keeps the dialog open. */
		Object OnBtnClickOK(Component mainPanel) throws Exception;
	}

	/** A listener carrying parameters for its OK handling. */
	public static abstract class SimpleDialogAdapter implements SimpleDialgListener {
		protected Object[] _params;

		public SimpleDialogAdapter(Object... params) {
			// Keeps the varargs array as passed; subclasses read it in OnBtnClickOK.
			_params = params;
		}

		public Object[] getParams() {
			return _params;
		}
	}

	/**
	 * A dialog showing a main panel above OK and Cancel buttons. OK runs the listener (if any) and
	 * closes with its result; an error is shown and the dialog stays. showModel(false) shows it
	 * without blocking.
	 */
	public static class JSimpleDialog extends JDialog {
		private static final long serialVersionUID = 1L;
		/**
		 * When null, the button keys are shown as their own text.
		 */
		protected final StringResource _res;
		protected Component _mainPanel = null;
		protected final Box _buttonBox = Box.createHorizontalBox();
		protected final JButton _btnOK;
		protected final JButton _btnCancel;
		protected SimpleDialgListener _lsnr = null;
		/**
		 * Becomes true only after the listener returns without error, and showModel resets it on
		 * each showing.
		 */
		protected boolean _isOK = false;
		protected Object _result = null;

		public JSimpleDialog(Window owner, StringResource res) {
			super(owner);
			_res = res;
			_btnOK = new JButton(text("OK"));
			_btnCancel = new JButton(text("Cancel"));
			_btnOK.addActionListener(e -> OnBtnOK());
			_btnCancel.addActionListener(e -> OnBtnCancel());
			_buttonBox.add(Box.createHorizontalGlue());
			_buttonBox.add(_btnOK);
			_buttonBox.add(Box.createHorizontalStrut(10));
			_buttonBox.add(_btnCancel);
			_buttonBox.add(Box.createHorizontalStrut(10));
			_buttonBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(5, 0, 5, 0));
			getContentPane().setLayout(new java.awt.BorderLayout());
			getContentPane().add(_buttonBox, java.awt.BorderLayout.SOUTH);
			// Enter presses OK through the default button, and Escape anywhere in the window
			// cancels.
			getRootPane().setDefaultButton(_btnOK);
			getRootPane().registerKeyboardAction(e -> OnBtnCancel(), KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
					JComponent.WHEN_IN_FOCUSED_WINDOW);
			// Closing from the title bar just disposes, so isOK keeps the false that showModel
			// set.
			setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		}

		protected String text(String key) {
			return _res == null ? key : _res.getText(key);
		}

		public void setMainPanel(Component panel) {
			// The earlier panel is removed before the new one takes the centre; call pack again if
			// the size should follow it.
			if (_mainPanel != null) {
				getContentPane().remove(_mainPanel);
			}
			_mainPanel = panel;
			if (panel != null) {
				getContentPane().add(panel, java.awt.BorderLayout.CENTER);
			}
		}

		public Component getMainPanel() {
			return _mainPanel;
		}

		public void setSimpleDialogListener(SimpleDialgListener lsnr) {
			_lsnr = lsnr;
		}

		public JButton getOkButton() {
			return _btnOK;
		}

		public JButton getCanelButton() {
			return _btnCancel;
		}

		/** The box of the buttons; callers may insert their own buttons. */
		public Box getButtonBox() {
			return _buttonBox;
		}

		public Box getButtonBar() {
			return _buttonBox;
		}

		public void setButtonBarVisible(boolean visible) {
			_buttonBox.setVisible(visible);
		}

		public boolean isOK() {
			return _isOK;
		}

		public Object getResult() {
			return _result;
		}

		public void OnBtnOK() {
			try {
				// With no listener, OK closes with a null result. Any Throwable from the listener
				// is shown over the dialog, and the return leaves it open with isOK unchanged.
				_result = _lsnr == null ? null : _lsnr.OnBtnClickOK(_mainPanel);
			} catch (Throwable err) {
				com.telrito.common.util.DetailErrorMsg.showError(this, err);
				return;
			}
			_isOK = true;
			// dispose hides the dialog, which lets a modal setVisible in showModel return.
			dispose();
		}

		public void OnBtnCancel() {
			_isOK = false;
			dispose();
		}

		/** Shows the dialog modally; returns isOK(). */
		public boolean showModel() {
			return showModel(true);
		}

		public boolean showModel(boolean modal) {
			// Resets the flag so a dialog shown again does not report an earlier OK.
			_isOK = false;
			setModal(modal);
			// Packs only when no size was set, so a size given by setDialogBestSize is kept.
			if (getWidth() == 0 || getHeight() == 0) {
				pack();
			}
			// A modal dialog blocks here until OK or Cancel disposes it; a non-modal one returns
			// at once with false, so callers must read isOK later.
			setVisible(true);
			return _isOK;
		}
	}

	/** A menu item carrying a user object for its handler. */
	public static class JUserMenuItem extends JMenuItem {
		private static final long serialVersionUID = 1L;
		protected Object _userObject = null;

		public JUserMenuItem() {
		}

		public JUserMenuItem(String text) {
			super(text);
		}

		public JUserMenuItem(String text, javax.swing.Icon icon) {
			super(text, icon);
		}

		public Object getUserObject() {
			return _userObject;
		}

		public void setUserObject(Object obj) {
			_userObject = obj;
		}
	}

	/** A label showing a task's status as an icon and text; it keeps a user object (the error). */
	public static class JStatusLabel extends javax.swing.JLabel {
		private static final long serialVersionUID = 1L;
		public static final int STATUS_NON = 0;
		public static final int STATUS_SUCCESS = 1;
		public static final int STATUS_ERROR = 2;
		public static final int STATUS_WORKING = 3;
		/**
		 * Any other value clears the icon and text like STATUS_NON, but is still stored and
		 * returned by getStatus.
		 */
		protected int _status = STATUS_NON;
		protected Object _userObject = null;

		public JStatusLabel() {
			setStatus(STATUS_NON);
		}

		public int getStatus() {
			return _status;
		}

		public void setStatus(int status) {
			_status = status;
			switch (status) {
			case STATUS_SUCCESS:
				// Each status loads its icon by name through GuiResource and shows its word
				// through getString.
				setIcon(GuiResource.getIcon("ok.png"));
				setText(getString("Success"));
				break;
			case STATUS_ERROR:
				setIcon(GuiResource.getIcon("error.png"));
				setText(getString("Failed"));
				break;
			case STATUS_WORKING:
				setIcon(GuiResource.getIcon("running.gif"));
				setText(getString("Working"));
				break;
			default:
				setIcon(null);
				setText("");
			}
		}

		public Object getUserObject() {
			return _userObject;
		}

		public void setUserObject(Object obj) {
			_userObject = obj;
		}
	}

	/** A right-aligned label of a fixed width (0: natural width). */
	public static class RightLabel extends javax.swing.JLabel {
		private static final long serialVersionUID = 1L;

		public RightLabel(String text) {
			this(text, 0);
		}

		public RightLabel(String text, int width) {
			super(text, javax.swing.SwingConstants.RIGHT);
			if (width > 0) {
				// The height comes from the label's preferred height, so it follows the font while
				// the width stays fixed.
				setFixedSize(this, width, getPreferredSize().height);
			}
		}

		public static RightLabel build(String text, int width) {
			return new RightLabel(text, width);
		}
	}

	/** A left-aligned label of a fixed width (0: natural width). */
	public static class LeftLabel extends javax.swing.JLabel {
		private static final long serialVersionUID = 1L;

		public LeftLabel(String text) {
			this(text, 0);
		}

		public LeftLabel(String text, int width) {
			super(text, javax.swing.SwingConstants.LEFT);
			if (width > 0) {
				setFixedSize(this, width, getPreferredSize().height);
			}
		}
	}

	/** One handler for every change of a document. */
	public static abstract class MyDocumentListener implements javax.swing.event.DocumentListener {
		/**
		 * insertUpdate, removeUpdate and changedUpdate all forward here; changedUpdate reports
		 * attribute changes, so style edits in a styled document also call the handler.
		 */
		public abstract void fireDocumentChanged(javax.swing.event.DocumentEvent e);

		@Override
		public void insertUpdate(javax.swing.event.DocumentEvent e) {
			fireDocumentChanged(e);
		}

		@Override
		public void removeUpdate(javax.swing.event.DocumentEvent e) {
			fireDocumentChanged(e);
		}

		@Override
		public void changedUpdate(javax.swing.event.DocumentEvent e) {
			fireDocumentChanged(e);
		}
	}

	/** Folders and files of the extensions (without dot, any case). */
	public static class MyFileFilter extends javax.swing.filechooser.FileFilter {
		protected final String[] _exts;

		public MyFileFilter(String... exts) {
			// A null array means no extensions, so only folders are accepted.
			_exts = exts == null ? new String[0] : exts;
		}

		@Override
		public boolean accept(File f) {
			if (f.isDirectory()) {
				// Folders are always accepted, so the user can browse through them.
				return true;
			}
			String name = f.getName().toLowerCase();
			for (String ext : _exts) {
				// Name and extension are both lower-cased, so "Report.CSV" matches "csv".
				if (name.endsWith("." + ext.toLowerCase())) {
					return true;
				}
			}
			return false;
		}

		@Override
		public String getDescription() {
			StringBuilder sb = new StringBuilder();
			for (String ext : _exts) {
				// Example: ("txt", "log") gives "*.txt, *.log"; no extensions give an empty
				// description.
				sb.append(sb.length() > 0 ? ", " : "").append("*.").append(ext);
			}
			return sb.toString();
		}
	}
}
