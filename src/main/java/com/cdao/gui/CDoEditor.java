/*
 * Builds a Swing form for one CDao row from its column fields, found by reflection, and turns the
 * edited text back into field values. showData must run first: it fills the editors map, and the
 * checks map in batch mode, which getDataMapFromGui and getDoBasicFromGui then read. toText and
 * fromText convert between values and text, and the table panel uses them too. The uuid field is
 * shown read-only and is never taken from the form.
 */
package com.cdao.gui;

import com.cdao.entity.annotation.FieldOrder;
import com.cdao.entity.annotation.UserType;
import com.cdao.model.CDoBasic;
import com.cdao.model.type.CDtTime;
import com.cdao.model.type.Password;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

import org.nutz.dao.entity.annotation.Column;
import org.nutz.dao.entity.annotation.Name;

/**
 * Edits the column fields of one CDao row; in batch mode (check boxes) only the checked fields
 * are taken.
 */
public class CDoEditor extends JPanel {
	private static final long serialVersionUID = -2964150087123498412L;

	private final boolean checkBox;
	private CDoBasic data = null;
	private final Map<Field, JTextComponent> editors = new LinkedHashMap<Field, JTextComponent>();
	private final Map<Field, JCheckBox> checks = new LinkedHashMap<Field, JCheckBox>();

	public CDoEditor(boolean checkBox) {
		super(new GridBagLayout());
		this.checkBox = checkBox;
	}

	/** The column fields of the class, in FieldOrder order first. */
	public static List<Field> getColumnFields(Class<?> cls) {
		List<Field> fields = new ArrayList<Field>();
		// Walks up from the class towards Object and inserts each class's own fields at the front,
		// so inherited columns come first: for B extends A, A's fields precede B's.
		for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
			List<Field> own = new ArrayList<Field>();
			for (Field f : c.getDeclaredFields()) {
				// Only instance fields marked with the Nutz Column or Name annotation count as
				// columns.
				if (!Modifier.isStatic(f.getModifiers()) && (f.isAnnotationPresent(Column.class) || f.isAnnotationPresent(Name.class)))
					own.add(f);
			}
			fields.addAll(0, own);
		}
		FieldOrder order = cls.getAnnotation(FieldOrder.class);
		if (order != null) {
			final List<String> names = Arrays.asList(order.value());
			// List.sort is stable, so the fields named in FieldOrder come first in its order and
			// the rest keep their order; for example, order {"b","a"} over fields a, b, c gives b,
			// a, c.
			fields.sort((a, b) -> Integer.compare(rank(names, a), rank(names, b)));
		}
		return fields;
	}

	private static int rank(List<String> names, Field f) {
		int i = names.indexOf(f.getName());
		// A field that FieldOrder does not name ranks at MAX_VALUE, so it sorts after every named
		// one.
		return i < 0 ? Integer.MAX_VALUE : i;
	}

	/**
	 * Null shows as empty text; a CDtTime field is formatted only when its value is a Long; a
	 * Password shows its plain text.
	 */
	static String toText(Field f, Object v) {
		if (v == null)
			return "";
		UserType ut = f.getAnnotation(UserType.class);
		if (ut != null && ut.value() == CDtTime.class && v instanceof Long)
			return CDtTime.toText((Long) v);
		if (v instanceof Password)
			return ((Password) v).getPassword();
		return v.toString();
	}

	static Object fromText(Field f, String text) throws Exception {
		Class<?> t = f.getType();
		// Empty text gives null for object types, while a primitive field parses "0" instead: 0
		// for numbers, and false for boolean because Boolean.valueOf("0") is false.
		if (text == null || text.isEmpty())
			return t.isPrimitive() ? fromText(f, "0") : null;
		UserType ut = f.getAnnotation(UserType.class);
		// The CDtTime check comes before the type checks, so a time field is parsed by CDtTime
		// whatever its declared type.
		if (ut != null && ut.value() == CDtTime.class)
			return CDtTime.fromText(text);
		// String text is kept untrimmed, while numbers are trimmed first; text that is not a
		// number throws NumberFormatException.
		if (t == String.class)
			return text;
		if (t == Integer.class || t == int.class)
			return Integer.valueOf(text.trim());
		if (t == Long.class || t == long.class)
			return Long.valueOf(text.trim());
		if (t == Double.class || t == double.class)
			return Double.valueOf(text.trim());
		if (t == Float.class || t == float.class)
			return Float.valueOf(text.trim());
		if (t == Boolean.class || t == boolean.class)
			return Boolean.valueOf(text.trim());
		if (t == Password.class)
			return new Password(text);
		// Any other field type, such as an enum, cannot be edited and stops the conversion.
		throw new Exception("Can not edit field " + f.getName() + " of type " + t.getName());
	}

	/**
	 * Rebuilds the whole form for row o, which must not be null, and drops the editors and check
	 * boxes of the previous row.
	 */
	public void showData(CDoBasic o) {
		data = o;
		removeAll();
		editors.clear();
		checks.clear();
		GridBagConstraints gc = new GridBagConstraints();
		gc.insets = new Insets(2, 4, 2, 4);
		gc.anchor = GridBagConstraints.WEST;
		int row = 0;
		for (Field f : getColumnFields(o.getClass())) {
			f.setAccessible(true);
			Object v;
			try {
				v = f.get(o);
			} catch (IllegalAccessException exp) {
				// A field whose value cannot be read gets no editor at all.
				continue;
			}
			// Password fields get a masked input field.
			JTextComponent txt = f.getType() == Password.class ? new JPasswordField(30) : new JTextField(30);
			txt.setText(toText(f, v));
			if (f.getName().equals(CDoBasic.Uuid))
				txt.setEditable(false);
			gc.gridy = row++;
			gc.gridx = 0;
			gc.fill = GridBagConstraints.NONE;
			gc.weightx = 0;
			JComponent label = new JLabel(f.getName());
			// In batch mode a check box named after the field takes the label's place, so the name
			// still shows.
			if (checkBox) {
				JCheckBox chk = new JCheckBox(f.getName());
				checks.put(f, chk);
				label = chk;
			}
			add(label, gc);
			gc.gridx = 1;
			gc.fill = GridBagConstraints.HORIZONTAL;
			gc.weightx = 1;
			add(txt, gc);
			editors.put(f, txt);
		}
		revalidate();
		repaint();
	}

	/** The shown row with the edited values. */
	public CDoBasic getDoBasicFromGui() throws Exception {
		// Needs a no-argument constructor. It copies every column of the shown row first, so the
		// uuid and any unchecked fields keep their values, then overlays the edited ones; the
		// shown row itself stays unchanged.
		CDoBasic o = data.getClass().getDeclaredConstructor().newInstance();
		for (Field f : getColumnFields(data.getClass())) {
			f.setAccessible(true);
			f.set(o, f.get(data));
		}
		for (Map.Entry<String, Object> e : getDataMapFromGui().entrySet()) {
			fieldOf(e.getKey()).set(o, e.getValue());
		}
		return o;
	}

	/**
	 * A linear search over the editors; the names come from getDataMapFromGui, which reads the
	 * same map, so they are always found.
	 */
	private Field fieldOf(String name) {
		for (Field f : editors.keySet())
			if (f.getName().equals(name))
				return f;
		throw new IllegalArgumentException(name);
	}

	/** Edited values by field name: the checked fields in batch mode, else all but the uuid. */
	public Map<String, Object> getDataMapFromGui() throws Exception {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		for (Map.Entry<Field, JTextComponent> e : editors.entrySet()) {
			Field f = e.getKey();
			// The uuid is never sent back, so it cannot be changed from the form.
			if (f.getName().equals(CDoBasic.Uuid))
				continue;
			// In batch mode showData adds a check box for each editor, so this lookup finds one.
			if (checkBox && !checks.get(f).isSelected())
				continue;
			map.put(f.getName(), fromText(f, e.getValue().getText()));
		}
		return map;
	}
}
