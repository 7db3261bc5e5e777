package com.project.gui.common;

import com.telrito.common.util.KeyValuePair;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * A drop-down of check boxes: several items can be checked; the field shows the checked items'
 * texts (or the all/none text). fireDataChanged is called after each change by the user.
 */
public class JCheckComboBox extends JPanel {
	private static final long serialVersionUID = 1L;

	/** An item and whether it is checked. */
	public static class ItemPair {
		protected final Object _value;
		protected boolean _selected;

		public ItemPair(Object value, boolean selected) {
			_value = value;
			_selected = selected;
		}

		public Object getValue() {
			return _value;
		}

		public boolean isSelected() {
			return _selected;
		}

		public void setSelected(boolean selected) {
			_selected = selected;
		}

		/** The text of a KeyValuePair is its value, of anything else its toString. */
		public String getText() {
			if (_value instanceof KeyValuePair) {
				return String.valueOf(((KeyValuePair<?, ?>) _value).getValue());
			}
			return String.valueOf(_value);
		}
	}

	/** Gives an item's check box its icon. */
	public static abstract class CheckItemRenderer {
		public abstract Icon getRenderedComponet(JCheckBox checkBox, ItemPair value);
	}

	protected final List<ItemPair> _items = new ArrayList<>();
	protected final JTextField _text = new JTextField();
	protected final JButton _arrow = new BasicArrowButton(BasicArrowButton.SOUTH);
	protected CheckItemRenderer _renderer = null;
	protected boolean _editable = true;

	public JCheckComboBox() {
		setLayout(new BorderLayout());
		_text.setEditable(false);
		add(_text, BorderLayout.CENTER);
		add(_arrow, BorderLayout.EAST);
		_arrow.addActionListener(e -> showPopup());
		_text.addMouseListener(new java.awt.event.MouseAdapter() {
			@Override
			public void mouseClicked(java.awt.event.MouseEvent e) {
				showPopup();
			}
		});
		updateText();
	}

	public String getText_SelectAll() {
		return GuiUtil.getString("All");
	}

	public String getText_SelectNone() {
		return "";
	}

	public int getPopupWidth() {
		return Math.max(getWidth(), 150);
	}

	/** Called after the user checked or unchecked an item. */
	public void fireDataChanged() {
	}

	public void setItemRenderer(CheckItemRenderer renderer) {
		_renderer = renderer;
	}

	public void setEditable(boolean editable) {
		_editable = editable;
	}

	public void addItem(Object value) {
		addItem(value, false);
	}

	public void addItem(Object value, boolean selected) {
		_items.add(new ItemPair(value, selected));
		updateText();
	}

	public void removeAllItems() {
		_items.clear();
		updateText();
	}

	/** Checks or unchecks the item equal to value (or whose pair key equals value's). */
	public void setItemSelected(Object value, boolean selected) {
		for (ItemPair p : _items) {
			if (matches(p.getValue(), value)) {
				p.setSelected(selected);
			}
		}
		updateText();
	}

	static boolean matches(Object item, Object value) {
		if (Objects.equals(item, value)) {
			return true;
		}
		Object k1 = item instanceof KeyValuePair ? ((KeyValuePair<?, ?>) item).getKey() : item;
		Object k2 = value instanceof KeyValuePair ? ((KeyValuePair<?, ?>) value).getKey() : value;
		return Objects.equals(k1, k2);
	}

	public void clearSelected() {
		for (ItemPair p : _items) {
			p.setSelected(false);
		}
		updateText();
	}

	/** The checked items' values, in item order. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Vector getSelectedItems() {
		Vector v = new Vector();
		for (ItemPair p : _items) {
			if (p.isSelected()) {
				v.add(p.getValue());
			}
		}
		return v;
	}

	public String getText() {
		return _text.getText();
	}

	/** Shows the checked items' texts; the all text when all are checked, the none text for none. */
	public void updateText() {
		List<String> sel = new ArrayList<>();
		for (ItemPair p : _items) {
			if (p.isSelected()) {
				sel.add(p.getText());
			}
		}
		String s = sel.isEmpty() ? getText_SelectNone()
				: (sel.size() == _items.size() ? getText_SelectAll() : String.join(", ", sel));
		_text.setText(s);
		_text.setToolTipText(s == null || s.isEmpty() ? null : s);
	}

	protected void showPopup() {
		if (!isEnabled()) {
			return;
		}
		JPopupMenu pop = new JPopupMenu();
		Box box = Box.createVerticalBox();
		JCheckBox all = new JCheckBox(getText_SelectAll());
		all.setEnabled(_editable);
		all.setSelected(!_items.isEmpty() && getSelectedItems().size() == _items.size());
		box.add(all);
		List<JCheckBox> boxes = new ArrayList<>();
		for (ItemPair p : _items) {
			JCheckBox chk = new JCheckBox(p.getText(), p.isSelected());
			chk.setEnabled(_editable);
			if (_renderer != null) {
				chk.setIcon(_renderer.getRenderedComponet(chk, p));
			}
			chk.addActionListener(e -> {
				p.setSelected(chk.isSelected());
				updateText();
				fireDataChanged();
			});
			boxes.add(chk);
			box.add(chk);
		}
		all.addActionListener(e -> {
			for (int i = 0; i < _items.size(); i++) {
				_items.get(i).setSelected(all.isSelected());
				boxes.get(i).setSelected(all.isSelected());
			}
			updateText();
			fireDataChanged();
		});
		JScrollPane scr = new JScrollPane(box);
		scr.setPreferredSize(new Dimension(getPopupWidth(), Math.min(300, box.getPreferredSize().height + 6)));
		pop.add(scr);
		pop.show(this, 0, getHeight());
	}
}
