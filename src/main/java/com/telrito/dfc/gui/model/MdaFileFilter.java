package com.telrito.dfc.gui.model;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * A file chooser filter of folders and files with the given extensions (with or without the
 * leading dot, any case).
 */
public class MdaFileFilter extends FileFilter {
	protected final String[] _exts;

	public MdaFileFilter(String... exts) {
		_exts = new String[exts.length];
		for (int i = 0; i < exts.length; i++) {
			String e = exts[i].toLowerCase();
			_exts[i] = e.startsWith(".") ? e : "." + e;
		}
	}

	@Override
	public boolean accept(File f) {
		if (f.isDirectory()) {
			return true;
		}
		String name = f.getName().toLowerCase();
		for (String e : _exts) {
			if (name.endsWith(e)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String getDescription() {
		return "*" + String.join(", *", _exts);
	}
}
