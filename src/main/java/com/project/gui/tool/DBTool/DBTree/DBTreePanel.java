/*
 * Opens a JDBC connection from settings entered in a dialog and shows the database as a tree that
 * fills as it is expanded. connect lists the schemas under the root. Each schema and table node
 * starts with one placeholder child, and the will-expand listener replaces it with children read
 * from DatabaseMetaData on the first expand. _conn holds the open connection for these later
 * loads, and connect or close closes any earlier one.
 */
package com.project.gui.tool.DBTool.DBTree;

import com.project.gui.common.DBDataSourceIntf;
import com.project.gui.common.GuiUtil;
import com.project.gui.tool.DBTool.JDBConnPanel;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;

import java.awt.BorderLayout;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

/**
 * Browses a JDBC data source: connect, then schemas, their tables and views, and the columns of
 * each, loaded as the tree is expanded.
 */
public class DBTreePanel extends JPanel {
	private static final long serialVersionUID = 1L;
	/**
	 * Text of the placeholder child; loadChildren treats a node whose only child carries it as not
	 * yet loaded.
	 */
	static final String LOADING = "...";

	protected Connection _conn = null;
	protected final DefaultMutableTreeNode _root = new DefaultMutableTreeNode(GuiUtil.getString("Database"));
	public final JTree jTree = new JTree(new DefaultTreeModel(_root));
	protected final JButton jBtn_Connect = GuiUtil.createButton(GuiUtil.getString("Connect"), "db/db_18.png", null);

	/** A tree node of a schema, a table or a column. */
	public static class DBNode extends DefaultMutableTreeNode {
		private static final long serialVersionUID = 1L;
		public final String kind;
		public final String schema;
		public final String name;

		/**
		 * hasChildren adds the placeholder, so the tree draws an expand handle before anything is
		 * loaded.
		 */
		DBNode(String kind, String schema, String name, String text, boolean hasChildren) {
			super(text);
			this.kind = kind;
			this.schema = schema;
			this.name = name;
			if (hasChildren) {
				add(new DefaultMutableTreeNode(LOADING));
			}
		}
	}

	public DBTreePanel() {
		setLayout(new BorderLayout());
		add(MBox.createHBar(26, MBox.HStrut(3), jBtn_Connect, MBox.HGlue()), BorderLayout.NORTH);
		add(new JScrollPane(jTree), BorderLayout.CENTER);
		jBtn_Connect.addActionListener(e -> OnConnect());
		jTree.addTreeWillExpandListener(new TreeWillExpandListener() {
			@Override
			public void treeWillExpand(TreeExpansionEvent event) {
				Object n = event.getPath().getLastPathComponent();
				// Only DBNodes load here; connect already filled the root.
				if (n instanceof DBNode) {
					loadChildren((DBNode) n);
				}
			}

			@Override
			public void treeWillCollapse(TreeExpansionEvent event) {
			}
		});
	}

	/** Asks for the connection settings, then connects. */
	public void OnConnect() {
		// The connection panel is shown without its name and pool-size fields.
		JDBConnPanel panel = new JDBConnPanel() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean isNameVisible() {
				return false;
			}

			@Override
			public boolean isPoolSizeVisible() {
				return false;
			}
		};
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, this, null, true);
		dlg.setTitle(GuiUtil.getString("Connect"));
		// Cancelling the dialog leaves the current connection and tree untouched.
		if (!dlg.showModel()) {
			return;
		}
		try {
			connect(panel.getDBConnData());
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	/** Connects to the data source and lists its schemas. */
	public void connect(DBDataSourceIntf ds) throws Exception {
		// Any earlier connection is closed first; if the new one then fails, the panel has no
		// connection while the old tree stays shown.
		close();
		// Loading the driver class lets older drivers register themselves with DriverManager.
		Class.forName(ds.getDriverClass());
		_conn = DriverManager.getConnection(ds.getUrl(), ds.getUserName(), ds.getPassword());
		_root.removeAllChildren();
		_root.setUserObject(ds.getUrl());
		try (ResultSet rs = _conn.getMetaData().getSchemas()) {
			while (rs.next()) {
				String s = rs.getString("TABLE_SCHEM");
				// One node per schema, whose schema and name are both the schema name.
				_root.add(new DBNode("schema", s, s, s, true));
			}
		}
		// When no schemas are reported, one node with a null schema is added, and a null schema
		// pattern does not narrow getTables by schema.
		if (_root.getChildCount() == 0) {
			_root.add(new DBNode("schema", null, null, GuiUtil.getString("Tables"), true));
		}
		((DefaultTreeModel) jTree.getModel()).reload();
	}

	/** Loads the tables of a schema or the columns of a table, once. */
	protected void loadChildren(DBNode node) {
		// Runs only while connected and only on a node still holding just the placeholder, so a
		// second expand does not reload; column nodes never have one.
		if (_conn == null || node.getChildCount() != 1
				|| !LOADING.equals(((DefaultMutableTreeNode) node.getChildAt(0)).getUserObject())) {
			return;
		}
		// The placeholder goes before loading, so a failed load leaves the node empty and later
		// expands do not try again.
		node.removeAllChildren();
		try {
			DatabaseMetaData meta = _conn.getMetaData();
			if ("schema".equals(node.kind)) {
				// The % pattern lists every table and view of the schema.
				try (ResultSet rs = meta.getTables(null, node.schema, "%", new String[] { "TABLE", "VIEW" })) {
					while (rs.next()) {
						String t = rs.getString("TABLE_NAME");
						node.add(new DBNode("table", node.schema, t, t, true));
					}
				}
			} else if ("table".equals(node.kind)) {
				try (ResultSet rs = meta.getColumns(null, node.schema, node.name, "%")) {
					while (rs.next()) {
						String c = rs.getString("COLUMN_NAME");
						// A column id of type INTEGER and size 10, for example, shows as "id :
						// INTEGER(10)".
						node.add(new DBNode("column", node.schema, c,
								c + " : " + rs.getString("TYPE_NAME") + "(" + rs.getInt("COLUMN_SIZE") + ")", false));
					}
				}
			}
		} catch (Exception exp) {
			// Children added before the failure stay in the node.
			DetailErrorMsg.showError(this, exp);
		}
		((DefaultTreeModel) jTree.getModel()).nodeStructureChanged(node);
	}

	public void close() {
		if (_conn != null) {
			try {
				_conn.close();
			} catch (Exception exp) {
				// already closed
			}
			// Cleared even when close throws, so loadChildren stops using it.
			_conn = null;
		}
	}
}
