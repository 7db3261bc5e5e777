/*
 * Keeps an enum's items in insertion order and converts them to and from text, one line
 * value|name|label per item, with backslash, bar and newline in names and labels escaped so
 * fromText can split each line on bars.
 */
package com.telrito.model.inf.usertype;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import com.telrito.model.inf.model.EnumItem;

/**
 * The items of an enum, in their order; stored as text lines {@code value|name|label}.
 */
public class EnumItemSet implements Serializable {
	private static final long serialVersionUID = 1L;

	private final LinkedHashSet<EnumItem> items = new LinkedHashSet<EnumItem>();

	public EnumItemSet() {
	}

	public EnumItemSet(Collection<EnumItem> items) {
		if (items != null) {
			this.items.addAll(items);
		}
	}

	public Set<EnumItem> getItems() {
		// The live set is returned, so changes to it change this object.
		return items;
	}

	public EnumItem getByValue(int value) {
		for (EnumItem i : items) {
			if (i.getValue() == value) {
				return i;
			}
		}
		return null;
	}

	public EnumItem getByValue(Integer value) {
		return value == null ? null : getByValue(value.intValue());
	}

	public boolean isEmpty() {
		return items.isEmpty();
	}

	/** The text form stored in the database. */
	public String toText() {
		StringBuilder b = new StringBuilder();
		for (EnumItem i : items) {
			b.append(i.getValue()).append('|').append(esc(i.getName())).append('|').append(esc(i.getLable()))
					.append('\n');
		}
		return b.toString();
	}

	private static String esc(String s) {
		// Backslash goes first; otherwise it would double the escapes just added, and "a|b" would
		// read back as "a\pb".
		return s == null ? "" : s.replace("\\", "\\\\").replace("|", "\\p").replace("\n", "\\n");
	}

	private static String unesc(String s) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A trailing lone backslash stays as is; any other escaped character stands for
			// itself.
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				b.append(n == 'p' ? '|' : n == 'n' ? '\n' : n);
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}

	/** Reads {@link #toText()}. */
	public static EnumItemSet fromText(String text) {
		EnumItemSet set = new EnumItemSet();
		if (text == null) {
			return set;
		}
		for (String line : text.split("\n")) {
			// Limit -1 keeps an empty last field, so an empty label still gives three parts;
			// shorter lines are skipped, and a non-numeric value throws NumberFormatException.
			String[] p = line.split("\\|", -1);
			if (p.length >= 3) {
				set.items.add(new EnumItem(Integer.parseInt(p[0].trim()), unesc(p[1]), unesc(p[2])));
			}
		}
		return set;
	}
}
