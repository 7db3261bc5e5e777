package com.project.gui.MvelEditor.ide;

import com.project.gui.common.BasicDockView;
import com.project.gui.common.DockKey;
import com.project.gui.common.StringResource;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * A docking view of consoles, one per key (e.g. the source key of a running script). Output to a
 * key shows its console unless the shown one is pinned; the switch button goes to the next console,
 * the popup button lists them. A console whose run ended ({@link #prepareCloseConsole(String)}) is
 * dropped when a new console opens.
 */
@SuppressWarnings("serial")
public class JOutputView extends BasicDockView {
	protected static final String DEFAULT_CONSOLE = "";

	protected final StringResource _res;
	protected final Map<String, JOutputPanel> _consoles = new LinkedHashMap<String, JOutputPanel>();
	protected final Set<String> _closable = new HashSet<String>();
	protected final CardLayout _cards = new CardLayout();
	protected final JPanel jPanel_Consoles = new JPanel(_cards);
	protected String _currKey = null;

	public JToolBar jToolBar;
	public JLabel jLab_Titile = new JLabel();
	public JButton jBtn_Clear = toolButton("Clear", "Clear the console");
	public JToggleButton jBtn_PinConsole = new JToggleButton("Pin");
	public JButton jBtn_Switch = toolButton("Switch", "Show the next console");
	public JButton jBtn_Popup = toolButton("Consoles", "Choose the console to show");
	private JLabel _miniTitle = null;

	public JOutputView(StringResource res) {
		_res = res;
		setLayout(new BorderLayout());
		jBtn_PinConsole.setToolTipText(text("Keep showing this console"));
		jBtn_PinConsole.setMargin(new Insets(1, 4, 1, 4));
		jBtn_Clear.addActionListener(e -> clearConsole(_currKey));
		jBtn_Switch.addActionListener(e -> switchNext());
		jBtn_Popup.addActionListener(e -> showConsoleMenu());
		initLocalToolBar();
		add(jToolBar, BorderLayout.NORTH);
		add(jPanel_Consoles, BorderLayout.CENTER);
	}

	/** The view's dock key (it can hide the view's title bar). */
	@Override
	public DockKey getDockKey() {
		return (DockKey) super.getDockKey();
	}

	private JButton toolButton(String label, String tip) {
		JButton btn = new JButton(label);
		btn.setToolTipText(tip);
		btn.setMargin(new Insets(1, 4, 1, 4));
		return btn;
	}

	protected String text(String key) {
		return _res == null ? key : _res.getText(key);
	}

	/** Builds jToolBar; subclasses arrange their own. */
	public void initLocalToolBar() {
		jToolBar = new JToolBar();
		jToolBar.setFloatable(false);
		for (Component c : new Component[] { jLab_Titile, javax.swing.Box.createHorizontalGlue(), jBtn_Clear, jBtn_PinConsole,
				jBtn_Switch, jBtn_Popup })
			jToolBar.add(c);
	}

	/** The title of the console of the key. */
	public String getWindowTitle(String key) {
		return DEFAULT_CONSOLE.equals(key) ? text("Console") : text("Console") + " : " + key;
	}

	/** A small label with the view's name and icon, for a tool bar standing in for the title bar. */
	public Component getMiniTitleBar() {
		if (_miniTitle == null)
			_miniTitle = new JLabel();
		_miniTitle.setText(getDockKey().getName());
		_miniTitle.setIcon(getDockKey().getIcon());
		return _miniTitle;
	}

	/** The console of the key, created when missing (dropping consoles whose run ended). */
	protected JOutputPanel getConsole(String key) {
		if (key == null)
			key = DEFAULT_CONSOLE;
		JOutputPanel panel = _consoles.get(key);
		if (panel == null) {
			for (String k : new ArrayList<String>(_closable))
				if (!k.equals(_currKey))
					closeOutputPanel(k);
			panel = new JOutputPanel();
			_consoles.put(key, panel);
			jPanel_Consoles.add(panel, key);
		}
		_closable.remove(key);
		return panel;
	}

	protected void showConsole(String key) {
		getConsole(key);
		_currKey = key;
		_cards.show(jPanel_Consoles, key);
		jLab_Titile.setText(getWindowTitle(key));
	}

	/** Appends the message to the console of the key (created if missing) and shows it unless pinned. */
	public void printOutput(String key, String msg, int type) {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(() -> printOutput(key, msg, type));
			return;
		}
		String k = key == null ? DEFAULT_CONSOLE : key;
		JOutputPanel panel = getConsole(k);
		if (_currKey == null || !k.equals(_currKey) && !jBtn_PinConsole.isSelected())
			showConsole(k);
		panel.addOutput(msg, type);
	}

	/** The run of the key ended: its console goes when another console opens. */
	public void prepareCloseConsole(String key) {
		if (key != null && _consoles.containsKey(key))
			_closable.add(key);
	}

	/** Removes the console of the key. */
	public void closeOutputPanel(String key) {
		JOutputPanel panel = _consoles.remove(key == null ? DEFAULT_CONSOLE : key);
		_closable.remove(key);
		if (panel == null)
			return;
		jPanel_Consoles.remove(panel);
		if (_consoles.isEmpty()) {
			_currKey = null;
			jLab_Titile.setText("");
		} else if (_currKey != null && !_consoles.containsKey(_currKey)) {
			showConsole(_consoles.keySet().iterator().next());
		}
		jPanel_Consoles.revalidate();
	}

	public void clearConsole(String key) {
		JOutputPanel panel = _consoles.get(key == null ? DEFAULT_CONSOLE : key);
		if (panel != null)
			panel.clearText();
	}

	protected void switchNext() {
		if (_consoles.isEmpty())
			return;
		List<String> keys = new ArrayList<String>(_consoles.keySet());
		showConsole(keys.get((keys.indexOf(_currKey) + 1) % keys.size()));
	}

	protected void showConsoleMenu() {
		JPopupMenu pop = new JPopupMenu();
		for (String key : _consoles.keySet()) {
			JMenuItem item = new JMenuItem(getWindowTitle(key));
			item.addActionListener(e -> showConsole(key));
			pop.add(item);
		}
		AbstractButton btn = jBtn_Popup;
		pop.show(btn, 0, btn.getHeight());
	}
}
