/*
 * Wraps a non-batch CDoEditor in a scroll pane as a dockable. showData fills the editor, names the
 * dock key after the row and gives it a key built from the row's class and uuid, so each row gets
 * its own dock identity.
 */
package com.cdao.gui;

import com.cdao.model.CDoBasic;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import com.vlsolutions.swing.docking.DockKey;
import com.vlsolutions.swing.docking.Dockable;

/**
 * A read-only dockable view of one CDao row.
 */
public class CDoEditorView extends JPanel implements Dockable {
	private static final long serialVersionUID = 4114787911452014316L;

	private final CDoEditor editor = new CDoEditor(false);
	private final DockKey key = new DockKey("CDoEditorView");

	public CDoEditorView() {
		super(new BorderLayout());
		add(new JScrollPane(editor), BorderLayout.CENTER);
	}

	public void showData(CDoBasic o) {
		editor.showData(o);
		key.setName(o.toString());
		// The key reads like "CDoEditorView:pkg.Cls:uuid", so two rows of the same class differ
		// only in their uuid.
		key.setKey("CDoEditorView:" + o.getClass().getName() + ":" + o.getUuid());
	}

	public DockKey getDockKey() {
		return key;
	}

	public Component getComponent() {
		return this;
	}
}
