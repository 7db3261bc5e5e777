package com.telrito.client.util;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JSeparator;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;

/**
 * Box builders: fixed-height horizontal bars, fixed-width vertical bars, tool bars, struts, glue
 * and separators.
 */
public class MBox extends Box {
	private static final long serialVersionUID = 1L;

	public MBox(int axis) {
		super(axis);
	}

	public static Component HGlue() {
		return Box.createHorizontalGlue();
	}

	public static Component VGlue() {
		return Box.createVerticalGlue();
	}

	public static Component HStrut(int width) {
		return Box.createHorizontalStrut(width);
	}

	public static Component VStrut(int height) {
		return Box.createVerticalStrut(height);
	}

	/** A vertical line between the items of a horizontal bar. */
	public static Component HSeperator() {
		JSeparator sep = new JSeparator(SwingConstants.VERTICAL);
		sep.setMaximumSize(new Dimension(6, Integer.MAX_VALUE));
		sep.setPreferredSize(new Dimension(6, 16));
		return sep;
	}

	/** A horizontal line between the items of a vertical box. */
	public static Component VSeperator() {
		JSeparator sep = new JSeparator(SwingConstants.HORIZONTAL);
		sep.setMaximumSize(new Dimension(Integer.MAX_VALUE, 6));
		return sep;
	}

	/** A tool bar separator. */
	public static Component newSeparator() {
		return new JToolBar.Separator();
	}

	/** A horizontal box of the components at their natural height. */
	public static Box createHBar(Component... cmps) {
		Box box = Box.createHorizontalBox();
		addAll(box, cmps);
		return box;
	}

	/** A horizontal box of the given height that stretches in width. */
	public static Box createHBar(int height, Component... cmps) {
		Box box = new Fixed(BoxLayout.X_AXIS, height);
		addAll(box, cmps);
		return box;
	}

	public static Box createHBar(Component[] cmps, int height) {
		return createHBar(height, cmps);
	}

	/** A vertical box of the given width that stretches in height. */
	public static Box createVBar(int width, Component... cmps) {
		Box box = new Fixed(BoxLayout.Y_AXIS, width);
		addAll(box, cmps);
		return box;
	}

	public static Box createVBar(Component[] cmps, int width) {
		return createVBar(width, cmps);
	}

	/** A fixed, non-floating tool bar of the given height laid out left to right. */
	public static JToolBar createToolBar(int height, Component... cmps) {
		JToolBar bar = new JToolBar() {
			private static final long serialVersionUID = 1L;

			@Override
			public Dimension getPreferredSize() {
				return new Dimension(super.getPreferredSize().width, height);
			}

			@Override
			public Dimension getMaximumSize() {
				return new Dimension(Integer.MAX_VALUE, height);
			}

			@Override
			public Dimension getMinimumSize() {
				return new Dimension(super.getMinimumSize().width, height);
			}
		};
		bar.setFloatable(false);
		bar.setLayout(new BoxLayout(bar, BoxLayout.X_AXIS));
		addAll(bar, cmps);
		return bar;
	}

	static void addAll(java.awt.Container box, Component[] cmps) {
		if (cmps == null) {
			return;
		}
		for (Component c : cmps) {
			if (c != null) {
				box.add(c);
			}
		}
	}

	/**
	 * A box whose size across its axis is fixed (height of a row, width of a column). A size of
	 * Short.MAX_VALUE or more only bounds it: its preferred and minimum sizes are the content's.
	 */
	static class Fixed extends Box {
		private static final long serialVersionUID = 1L;
		final int across;

		Fixed(int axis, int across) {
			super(axis);
			this.across = across;
		}

		Dimension fix(Dimension d, boolean stretch) {
			boolean x = ((BoxLayout) getLayout()).getAxis() == BoxLayout.X_AXIS;
			int along = stretch ? Integer.MAX_VALUE : (x ? d.width : d.height);
			int size = stretch || across < Short.MAX_VALUE ? across : (x ? d.height : d.width);
			return x ? new Dimension(along, size) : new Dimension(size, along);
		}

		@Override
		public Dimension getPreferredSize() {
			return fix(super.getPreferredSize(), false);
		}

		@Override
		public Dimension getMaximumSize() {
			return fix(super.getMaximumSize(), true);
		}

		@Override
		public Dimension getMinimumSize() {
			return fix(super.getMinimumSize(), false);
		}
	}
}
