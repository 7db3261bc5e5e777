package com.project.gui.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

/**
 * A tree whose nodes carry check boxes. Checking a node may check its children (cascadeDown)
 * and update its parent (cascadeUp: checked when all children are). Nodes can be checked by the
 * user while the tree is editable; OnNodeCheckedChanged follows each change.
 */
public class JCheckBoxTree extends JTree {
	private static final long serialVersionUID = 1L;

	/** A tree node with a check box, an optional icon and label. */
	public static class JCheckNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = 1L;
		protected boolean _checked = false;
		protected boolean _showCheckBox = true;
		protected Icon _icon = null;
		protected String _label = null;

		public JCheckNode(Object userObject) {
			super(userObject);
		}

		public JCheckNode(Object userObject, boolean checked) {
			super(userObject);
			_checked = checked;
		}

		public boolean isChecked() {
			return _checked;
		}

		/** Sets the check of this node alone. */
		public void setChecked(boolean checked) {
			_checked = checked;
		}

		/** Sets the check of this node and its children; quiet: no change notice to the tree. */
		public void setChecked(boolean checked, boolean quiet) {
			_checked = checked;
			for (int i = 0; i < getChildCount(); i++) {
				if (getChildAt(i) instanceof JCheckNode) {
					((JCheckNode) getChildAt(i)).setChecked(checked, true);
				}
			}
		}

		public boolean isShowCheckBox() {
			return _showCheckBox;
		}

		public void setShowCheckBox(boolean show) {
			_showCheckBox = show;
		}

		public Icon getIcon() {
			return _icon;
		}

		public void setIcon(Icon icon) {
			_icon = icon;
		}

		public String getLabel() {
			return _label != null ? _label : String.valueOf(getUserObject());
		}

		public void setLabel(String label) {
			_label = label;
		}

		@Override
		public String toString() {
			return getLabel();
		}
	}

	protected final boolean _cascadeDown;
	protected final boolean _cascadeUp;

	public JCheckBoxTree(JCheckNode root, boolean cascadeDown, boolean cascadeUp) {
		this(root, cascadeDown, cascadeUp, true, true);
	}

	public JCheckBoxTree(JCheckNode root, boolean cascadeDown, boolean cascadeUp, boolean showRootHandles,
			boolean rootVisible) {
		super(new DefaultTreeModel(root));
		_cascadeDown = cascadeDown;
		_cascadeUp = cascadeUp;
		setShowsRootHandles(showRootHandles);
		setRootVisible(rootVisible);
		setEditable(true);
		setCellRenderer(new CheckRenderer());
		addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				TreePath path = getPathForLocation(e.getX(), e.getY());
				if (path == null || !isEditable() || !(path.getLastPathComponent() instanceof JCheckNode)) {
					return;
				}
				JCheckNode node = (JCheckNode) path.getLastPathComponent();
				Rectangle r = getPathBounds(path);
				int boxWidth = new JCheckBox().getPreferredSize().width;
				if (node.isShowCheckBox() && r != null && e.getX() < r.x + boxWidth) {
					toggle(node);
				}
			}
		});
	}

	/** Cell editing (of labels) is off; isEditable only allows checking. */
	@Override
	public boolean isPathEditable(TreePath path) {
		return false;
	}

	protected void toggle(JCheckNode node) {
		boolean checked = !node.isChecked();
		if (_cascadeDown) {
			node.setChecked(checked, true);
		} else {
			node.setChecked(checked);
		}
		if (_cascadeUp) {
			updateParents(node);
		}
		repaint();
		OnNodeCheckedChanged();
	}

	void updateParents(JCheckNode node) {
		for (Object p = node.getParent(); p instanceof JCheckNode; p = ((JCheckNode) p).getParent()) {
			JCheckNode pn = (JCheckNode) p;
			boolean all = pn.getChildCount() > 0;
			for (int i = 0; i < pn.getChildCount(); i++) {
				if (pn.getChildAt(i) instanceof JCheckNode && !((JCheckNode) pn.getChildAt(i)).isChecked()) {
					all = false;
				}
			}
			pn.setChecked(all);
		}
	}

	/** Called after the user checked or unchecked a node. */
	public void OnNodeCheckedChanged() {
	}

	/** The checked nodes of the whole tree. */
	public <T extends JCheckNode> List<T> getAllCheckedNode() {
		return getCheckedNode((JCheckNode) getModel().getRoot());
	}

	/** The checked nodes under (and including) node, depth first. */
	@SuppressWarnings("unchecked")
	public <T extends JCheckNode> List<T> getCheckedNode(JCheckNode node) {
		List<T> lst = new ArrayList<>();
		if (node == null) {
			return lst;
		}
		if (node.isChecked() && node.isShowCheckBox()) {
			lst.add((T) node);
		}
		for (int i = 0; i < node.getChildCount(); i++) {
			if (node.getChildAt(i) instanceof JCheckNode) {
				lst.addAll(getCheckedNode((JCheckNode) node.getChildAt(i)));
			}
		}
		return lst;
	}

	/** Draws a node as check box, icon and label. */
	protected static class CheckRenderer extends JPanel implements TreeCellRenderer {
		private static final long serialVersionUID = 1L;
		final JCheckBox _box = new JCheckBox();
		final JLabel _label = new JLabel();

		CheckRenderer() {
			setLayout(new BorderLayout());
			setOpaque(false);
			_box.setOpaque(false);
			add(_box, BorderLayout.WEST);
			add(_label, BorderLayout.CENTER);
		}

		@Override
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
				boolean leaf, int row, boolean hasFocus) {
			JCheckNode node = value instanceof JCheckNode ? (JCheckNode) value : null;
			_box.setVisible(node == null || node.isShowCheckBox());
			_box.setSelected(node != null && node.isChecked());
			_box.setEnabled(tree.isEnabled());
			// a label set on the node (e.g. a backlog's with the cause it can't be committed) before its toString
			_label.setText(node != null && node._label != null ? node._label : String.valueOf(value));
			_label.setIcon(node == null ? null : node.getIcon());
			_label.setOpaque(selected);
			_label.setBackground(UIManager.getColor("Tree.selectionBackground"));
			_label.setForeground(UIManager.getColor(selected ? "Tree.selectionForeground" : "Tree.textForeground"));
			return this;
		}
	}
}
