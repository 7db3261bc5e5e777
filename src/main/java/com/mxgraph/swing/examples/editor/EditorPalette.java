package com.mxgraph.swing.examples.editor;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import com.mxgraph.model.mxCell;
import com.mxgraph.model.mxGeometry;
import com.mxgraph.swing.util.mxGraphTransferable;
import com.mxgraph.util.mxRectangle;

/**
 * A panel of cell templates: each is shown as an icon with its name and can be dragged onto a
 * graph component, which then adds a copy of the template cell.
 */
@SuppressWarnings("serial")
public class EditorPalette extends JPanel {
	public static final Color DEFAULT_BACKGROUND = new Color(0xF0, 0xF4, 0xFA);

	public EditorPalette() {
		super(new FlowLayout(FlowLayout.LEADING, 5, 5));
		setBackground(DEFAULT_BACKGROUND);
	}

	/** Adds a template named name, shown with the icon, that drops a copy of cell. */
	public void addTemplate(final String name, ImageIcon icon, mxCell cell) {
		mxGeometry geo = cell.getGeometry();
		mxRectangle bounds = geo == null ? new mxRectangle(0, 0, 40, 40) : (mxRectangle) geo.clone();
		final mxGraphTransferable t = new mxGraphTransferable(new Object[] { cell }, bounds);

		JLabel entry = new JLabel(name, icon, SwingConstants.CENTER);
		entry.setVerticalTextPosition(SwingConstants.BOTTOM);
		entry.setHorizontalTextPosition(SwingConstants.CENTER);
		entry.setToolTipText(name);
		entry.setPreferredSize(new Dimension(70, 70));
		DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(entry, DnDConstants.ACTION_COPY,
				e -> e.startDrag(null, null, new Point(), t, null));
		add(entry);
		revalidate();
	}
}
