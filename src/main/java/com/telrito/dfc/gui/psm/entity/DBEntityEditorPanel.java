/*
 * Swing editor for an attribute stored as a database table: a toolbar for schema, table and data
 * source, tabs for columns and advanced settings from a plugin handler, and an optional read-only
 * SQL preview. showEntity loads a DBEntity from a managed object and attribute into the widgets,
 * and getDataFrmGui reads the widgets back into a DBEntity and returns it as XML. Edits to the
 * text fields, the combo and the enable checkbox go to fireDataChanged, where a LazyPool batches
 * them before it calls OnModified and rebuilds the preview. Subclasses supply the original managed
 * object and static GUI values such as "env"; the environment these select gives the data-source
 * choices.
 */
package com.telrito.dfc.gui.psm.entity;

import com.telrito.client.util.MBox;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.PsmFlow.GuiRestorer;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.PSMEditorHandler;
import com.telrito.dfc.mgr.entity.DBEntity;
import com.telrito.dfc.mgr.entity.DBEntityUtil;
import com.telrito.dfc.mgr.entity.DBTableCreater;
import com.telrito.dfc.mgr.env.EnvClientMgr;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.component.JTextField_NotNull;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.physical.DBDatasource;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

/**
 * Subclasses must implement getOriginalMo and getStaticAttrFrmGui. The constructor runs jbInit
 * inside this superclass, before any subclass fields are set, so overrides reached during
 * construction see those fields unset.
 */
public abstract class DBEntityEditorPanel extends JPanel implements EntityEditorIntf, GuiRestorer {

	private static final long serialVersionUID = 4328581182387850772L;

	public JCheckBox jChk_Enable = new JCheckBox(dfcutil.getString("Enable DB entity config"));

	public Box mainBox = Box.createVerticalBox();

	public JTextField_NotNull jTxt_Schema = new JTextField_NotNull();

	public JTextField_NotNull jTxt_Table = new JTextField_NotNull();

	public JButton jBtn_Query = new JButton("  " + dfcutil.getString("Query") + " ... ", GuiResource.getIcon("search.png"));

	public JButton jBtn_ImportFromDB = new JButton("  " + dfcutil.getString("Read From DB") + " ... ", GuiResource.getIcon("etl/e_db_16.png"));

	public JComboBox jCmbDs = new JComboBox();

	public JButton jBtn_Test = new JButton("  " + dfcutil.getString("Test Create Table") + " ... ", GuiResource.getIcon("dfc/warning_16.png"));

	public Box hBox = null;

	public Attribute _attr = null;

	public Model _entityClass = null;

	public DBEntity _currValue = null;

	public DBEntityColumnsPanel jEntColumnPanel;

	public DBEntityAdvancePanel jEntAdvancePanel;

	public JTabbedPane jTab_TableDefine;

	public JCheckBox jChk_ShowSql = new JCheckBox(dfcutil.getString("Show SQL"));

	public JSplitPane jSpl_SQL = new JSplitPane(JSplitPane.VERTICAL_SPLIT);

	public JTextArea jTxt_SQL = new JTextArea();

	public JScrollPane jScr_SQL = new JScrollPane(jTxt_SQL);

	/**
	 * Divider position applied on every show/hide of the SQL pane. In the constructor it is later
	 * replaced by the fixed 300 set in jbInit.
	 */
	public int _defaultDivid = 260;

	public DBEntityEditorPanel() {
		jbInit();
	}

	/**
	 * Lays out schema, a dot icon, table, data-source combo, then Query and Read From DB in a bar
	 * 22 px high. jbInit stores the result in hBox.
	 */
	public Box createToolbar() {
		final Component[] comps = new Component[] { MBox.HStrut(1), jTxt_Schema, MBox.HStrut(5), new JLabel(GuiResource.getIcon("dfc/dot_16.png")), jTxt_Table, MBox.HStrut(10), jCmbDs, MBox.HStrut(10),
				jBtn_Query, MBox.HStrut(1), jBtn_ImportFromDB, MBox.HStrut(2) };
		return MBox.createHBar(22, comps);
	}

	public Box jbInit() {
		// The plugin handler creates both sub-panels with this editor as owner. They must exist
		// before the listeners, tabs and borders below use them.
		PSMEditorHandler handler = GuiPluginMgr.newInstance(PSMEditorHandler.class);
		jTab_TableDefine = new JTabbedPane();
		jEntColumnPanel = handler.createDBEntityColumnsPanel(this);
		jEntAdvancePanel = handler.createDBEntityAdvancePanel(this);

		jCmbDs.addPopupMenuListener(new PopupMenuListener() {

			public void popupMenuCanceled(PopupMenuEvent e) {
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
			}

			// Rebuilds the combo from the current environment each time the popup opens, keeping
			// the current selection. If the item count changed, the popup is hidden and shown
			// again so its list fits the new items. A change of names with the same count does not
			// reopen it.
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				int iOldCnt = jCmbDs.getItemCount();
				showEnvDs((String) GuiUtil.getComboValue(jCmbDs));
				int iNewCnd = jCmbDs.getItemCount();
				if (iNewCnd != iOldCnt) {
					jCmbDs.hidePopup();
					jCmbDs.showPopup();
				}
			}
		});

		hBox = createToolbar();
		jTxt_Schema.setPreferredSize(new Dimension(40, 22));
		jTxt_Table.setPreferredSize(new Dimension(120, 22));
		jCmbDs.setMinimumSize(new Dimension(80, 22));
		jTxt_Schema.setToolTipText(ToolUtilities.textToHtml(dfcutil.getString("Input Schema name")));
		jTxt_Table.setToolTipText(ToolUtilities.textToHtml(dfcutil.getString("Input Table name")));
		jCmbDs.setToolTipText(ToolUtilities.textToHtml(dfcutil.getString("Select Data Source")));
		jBtn_Test.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				OnBtnTest();
			}
		});
		jBtn_Query.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnQuery();
				} catch (Exception exp) {
					DetailErrorMsg.showError(DBEntityEditorPanel.this, exp);
				}
			}
		});
		jBtn_ImportFromDB.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnImportFromDB();
				} catch (Exception exp) {
					DetailErrorMsg.showError(DBEntityEditorPanel.this, exp);
				}
			}
		});
		jEntColumnPanel.setBorder(BorderFactory.createTitledBorder(dfcutil.getString("DB Entity Define")));

		jTab_TableDefine.addTab(dfcutil.getString("Table Structure"), jEntColumnPanel);
		jTab_TableDefine.addTab(dfcutil.getString("Advance Setting"), jEntAdvancePanel);

		jTxt_SQL.setEditable(false);
		jSpl_SQL.setLeftComponent(jTab_TableDefine);
		jSpl_SQL.setRightComponent(jScr_SQL);
		jChk_ShowSql.setSelected(false);
		// With the checkbox cleared this only hides the SQL pane and builds no SQL. The fixed
		// divider position set next replaces the one OnShowHideSql just applied.
		OnShowHideSql();
		jSpl_SQL.setDividerLocation(300);

		jChk_ShowSql.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				OnShowHideSql();
			}
		});

		// Listeners are attached only after the fields and combo exist. Text set before this point
		// fires no change events.
		initDataChangeLsnr();

		mainBox.add(MBox.VStrut(1));
		mainBox.add(hBox);
		mainBox.add(MBox.VStrut(2));
		mainBox.add(MBox.createHBar(new Component[] { jSpl_SQL }));
		mainBox.add(MBox.createHBar(22, new Component[] { jChk_ShowSql, MBox.HGlue(), jBtn_Test }));
		mainBox.add(MBox.VGlue());

		jChk_Enable.setCursor(new Cursor(Cursor.HAND_CURSOR));
		jChk_Enable.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				setGuiEnable(jChk_Enable.isSelected());
			}
		});
		// Ticks the checkbox. mainBox is already visible, so setGuiEnable fires no change event
		// during construction.
		setGuiEnable(true);
		Box totalBox = Box.createVerticalBox();
		totalBox.add(MBox.createHBar(22, new Component[] { jChk_Enable, MBox.HGlue() }));
		totalBox.add(mainBox);
		this.setLayout(new GridLayout(1, 1));
		this.add(totalBox);
		return mainBox;
	}

	/**
	 * Java runs field initializers before the constructor body wherever they appear, so this
	 * listener is already set when jbInit calls initDataChangeLsnr.
	 */
	javax.swing.event.DocumentListener _docLsnr = new GuiUtil.MyDocumentListener() {

		public void fireDocumentChanged(DocumentEvent e) {
			fireDataChanged();
		}
	};

	protected void initDataChangeLsnr() {
		jTxt_Schema.getDocument().addDocumentListener(_docLsnr);
		jTxt_Table.getDocument().addDocumentListener(_docLsnr);
		jCmbDs.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				// showEnvDs clears and refills the combo, which fires action events. _isShowingDs
				// keeps those from counting as edits. The red border still updates on every event
				// and marks an empty selection.
				if (!_isShowingDs) {
					fireDataChanged();
				}
				if (jCmbDs.getSelectedItem() == null) {
					jCmbDs.setBorder(BorderFactory.createLineBorder(Color.red, 2));
				} else {
					jCmbDs.setBorder(null);
				}
			}
		});
	}

	@Override
	public ImageIcon getEntityIcon() {
		return GuiResource.getIcon("dfc/db_entity_16.png");
	}

	/**
	 * True only while showEntity runs. setText calls made while loading then do not reach the
	 * change pool as user edits.
	 */
	volatile boolean _isShowing = false;

	@Override
	public void showEntity(ManagedData psm, Model pim, Attribute attr) throws Exception {
		_isShowing = true;
		try {
			_showEntity(psm, pim, attr);
		} finally {
			_isShowing = false;
		}
	}

	/**
	 * Resets the attribute, entity class and value, then loads them if the attribute's extension
	 * marks a DB entity. Otherwise it throws with the attribute name. If loading fails, the error
	 * is shown and the value stays null, so both sub-panels receive null and the editor is
	 * disabled.
	 */
	public void _showEntity(ManagedData psm, Model pim, Attribute attr) throws Exception {
		_attr = attr;
		_currValue = null;
		_entityClass = null;
		if (attr.isCustomerExtension() && PIMBase.isDBEntity(attr.getCustomerExtension())) {
			if (attr != null) {
				String sEntClass = PIMBase.getDBEntityClass(attr.getCustomerExtension());
				_entityClass = dfcutil.getDfcIntf().getEntityClass(sEntClass);
				try {
					_currValue = (DBEntity) dfcutil.getDfcIntf().getEntityFromPsm(psm, attr);
				} catch (Throwable err) {
					DetailErrorMsg.showError(DBEntityEditorPanel.this, err);
				}
				jEntColumnPanel.showEntity(sEntClass, _currValue);
				jEntAdvancePanel.showEntity(_currValue);
			}
			// A null value means no DB entity config: the checkbox is cleared, the main box
			// hidden, the fields emptied and the combo refilled with nothing selected.
			if (_currValue == null) {
				setGuiEnable(false);
				jTxt_Schema.setText("");
				jTxt_Table.setText("");
				showEnvDs(null);
			} else {
				setGuiEnable(true);
				jTxt_Schema.setText(_currValue.getSchema());
				jTxt_Table.setText(_currValue.getTable());
				showEnvDs(_currValue.getDs());
			}
			return;
		}
		throw new RuntimeException(dfcutil.getString("This attribute is not a DB entity") + " : " + attr.getNameText());
	}

	/**
	 * Keeps the checkbox in step and shows or hides mainBox. A change event fires only when
	 * visibility really changes, so repeated calls with the same value do nothing.
	 */
	public void setGuiEnable(boolean visible) {
		if (visible != jChk_Enable.isSelected()) {
			jChk_Enable.setSelected(visible);
		}
		if (mainBox.isVisible() != visible) {
			fireDataChanged();
			mainBox.setVisible(visible);
		}
	}

	@Override
	public void setEditable(boolean isEditable) {
		jTxt_Schema.setEditable(isEditable);
		jTxt_Table.setEditable(isEditable);
		jCmbDs.setEnabled(isEditable);
		jChk_Enable.setEnabled(isEditable);
		jEntColumnPanel.setEditable(isEditable);
		jEntAdvancePanel.jChk_MultiSet.setEnabled(isEditable);
		jEntAdvancePanel.jTxt_Partition.setEditable(isEditable);
	}

	/**
	 * Checks the raw text before environment variables are replaced, in the order schema, table,
	 * data source. The first empty value throws with its own message.
	 */
	public void verifyEntityData() throws Exception {
		if (ToolUtilities.isStringEmpty(jTxt_Schema.getText())) {
			throw new Exception(dfcutil.getString("Please enter schema"));
		}
		if (ToolUtilities.isStringEmpty(jTxt_Table.getText())) {
			throw new Exception(dfcutil.getString("Please enter table name"));
		}
		if (ToolUtilities.isStringEmpty((String) GuiUtil.getComboValue(jCmbDs))) {
			throw new Exception(dfcutil.getString("Please select data source"));
		}
	}

	/**
	 * Environment variables in schema and table are resolved against the current environment,
	 * which is null when no "env" value is set. The modal result dialog hides its OK button. The
	 * method always returns false.
	 */
	public boolean OnBtnQuery() throws Exception {
		verifyEntityData();
		DBDatasource db = getDsFrmGui();
		DBEntityQueryPanel panel = new DBEntityQueryPanel();
		EnvMO env = getCurrentEnv();
		String schema = dfcutil.getDfcIntf().replaceEnvVar(env, jTxt_Schema.getText());
		String sTable = dfcutil.getDfcIntf().replaceEnvVar(env, jTxt_Table.getText());
		panel.showData(db, schema, sTable);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, jBtn_Query, 0, 0, dfcutil.getInstance(), true);
		dlg.setTitle(dfcutil.getString("Query DB entity"));
		dlg.getOkButton().setVisible(false);
		dlg.showModel(true);
		return false;
	}

	/**
	 * Does not call verifyEntityData. getDsFrmGui throws when no data source resolves, and that
	 * error goes to the button listener. The finally block restores the cursor on every path,
	 * including cancel and empty selection.
	 */
	public void OnBtnImportFromDB() throws Exception {
		DBDatasource db = getDsFrmGui();
		GuiUtil.setWaitCursor(DBEntityEditorPanel.this);
		try {
			String schema = dfcutil.getDfcIntf().replaceEnvVar(getCurrentEnv(), getSchema());
			List<String> tables = dfcutil.getDfcIntf().queryTablesFromDB(db, schema);
			DBTableListPanel panel = new DBTableListPanel();
			panel.showData(tables);
			GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, DBEntityEditorPanel.this, dfcutil.getInstance(), true);
			dlg.pack();
			GuiUtil.centerWindow(dlg);
			boolean bContinue = dlg.showModel();
			if (!bContinue) {
				return;
			}
			String sTable = panel.getSelectedTable();
			if (ToolUtilities.isStringEmpty(sTable)) {
				return;
			}
			try {
				List<BasicDBEntity> lstCols = dfcutil.getDfcIntf().queryColumnsFromDB(db, schema, sTable);
				// Only the column panel is replaced with the database columns. The schema and
				// table fields keep their text, whatever table was picked.
				jEntColumnPanel.showEntityColumns((List) lstCols);
			} catch (Throwable err) {
				DetailErrorMsg.showError(DBEntityEditorPanel.this, err);
			}
		} finally {
			GuiUtil.setDefaultCursor(DBEntityEditorPanel.this);
		}
	}

	protected boolean _isShowingDs = false;

	public void showEnvDs(String ds) {
		_isShowingDs = true;
		try {
			initCombox();
			GuiUtil.setComboSelValue(jCmbDs, ds);
		} finally {
			_isShowingDs = false;
		}
	}

	/**
	 * Holds the AWT tree lock while it changes the combo. Items are removed first, so each early
	 * return (no env, no original object, no environment, no variables) leaves the combo empty.
	 * Only data-source variables are added, with the name as both key and value. Errors are
	 * printed and swallowed.
	 */
	public void initCombox() {
		synchronized (jCmbDs.getTreeLock()) {
			jCmbDs.removeAllItems();
			try {
				String sEnv = ToolUtilities.getString(getStaticAttrFrmGui("env"), "");
				if (ToolUtilities.isStringEmpty(sEnv)) {
					return;
				}
				ManagedData psm = getOriginalMo();
				if (psm == null) {
					return;
				}
				// The GUI's env value is set on a clone, not on the object returned by
				// getOriginalMo.
				psm = (ManagedData) psm.clone();
				PIMBase.setEnv(psm, sEnv);
				EnvMO env = dfcutil.getDfcIntf().getEnvByPsm(psm);
				if (env == null) {
					return;
				}
				List<EnvVariable> lstVars = EnvClientMgr.getInstance().getEnvVars(env);
				if (ToolUtilities.isCollectionEmpty(lstVars)) {
					return;
				}
				for (EnvVariable var : lstVars) {
					if (!var.isDatasource()) {
						continue;
					}
					jCmbDs.addItem(new KeyValuePair(var.getName(), var.getName()));
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}
		}
	}

	/**
	 * Builds a validated entity, then test-creates and drops it in the chosen data source. Errors
	 * go to the console when one exists, otherwise to a modeless dialog.
	 */
	public void OnBtnTest() {
		try {
			DBEntity entity = getDBEntityFrmGui(true);
			DBDatasource ds = getDsFrmGui();
			String sTableName = dfcutil.getDfcIntf().testCreateAndDropEntity(entity, getCurrentEnv(), ds);
			JOptionPane.showMessageDialog(DBEntityEditorPanel.this, dfcutil.getString("Test create table OK") + " : " + sTableName);
		} catch (Exception exp) {
			if (dfcutil.hasConsole()) {
				dfcutil.printlnConsoleError(ToolUtilities.getExceptionMessage(exp, true));
			} else {
				DetailErrorMsg.showErrorModelless(DBEntityEditorPanel.this, exp);
			}
		}
	}

	@Override
	public Attribute getAttribute() {
		return _attr;
	}

	/**
	 * Same lookup as initCombox, but returns null where initCombox returns early. Callers must
	 * accept a null environment.
	 */
	public EnvMO getCurrentEnv() throws Exception {
		String sEnv = ToolUtilities.getString(getStaticAttrFrmGui("env"), "");
		if (ToolUtilities.isStringEmpty(sEnv)) {
			return null;
		}
		ManagedData psm = getOriginalMo();
		if (psm == null) {
			return null;
		}
		psm = (ManagedData) psm.clone();
		PIMBase.setEnv(psm, sEnv);
		EnvMO env = dfcutil.getDfcIntf().getEnvByPsm(psm);
		return env;
	}

	public String getCurrentDs() {
		return ToolUtilities.getString(GuiUtil.getComboValue(jCmbDs), null);
	}

	/**
	 * A missing or unknown combo value gives no variable. It then throws the same message that
	 * verifyEntityData uses.
	 */
	public DBDatasource getDsFrmGui() throws Exception {
		EnvMO env = getCurrentEnv();
		EnvVariable ds = dfcutil.getDfcIntf().getEnvVar(env, getCurrentDs());
		if (ds == null) {
			throw new Exception(dfcutil.getString("Please select data source"));
		}
		DBDatasource db = (DBDatasource) ds.getDBDatasource();
		return db;
	}

	public String getSchema() {
		return jTxt_Schema.getText();
	}

	public DBEntity getDBEntityFrmGui(boolean validate) throws Exception {
		return getDBEntityFrmGui(validate, true);
	}

	/**
	 * Returns null when the enable checkbox is cleared. stopEdit is passed to the column panel.
	 * Any failure, including validation or a missing entity class, is wrapped in an exception that
	 * names the attribute.
	 */
	public DBEntity getDBEntityFrmGui(boolean validate, boolean stopEdit) throws Exception {
		if (!jChk_Enable.isSelected()) {
			return null;
		}
		try {
			String sSchema = getSchema();
			String sText = jTxt_Table.getText();
			String sDs = (String) GuiUtil.getComboValue(jCmbDs);
			DBEntity entity = new DBEntity();
			entity.setSchema(sSchema);
			entity.setTable(sText);
			entity.setDs(sDs);
			entity.setEntityClass(_entityClass.getName());
			entity.setColumns(jEntColumnPanel.getDataFromUI(validate, stopEdit));
			entity = jEntAdvancePanel.getDataFrmGrui(entity);
			if (validate) {
				PIMBase.verifyDBEntity(entity);
			}
			return entity;
		} catch (Throwable err) {
			throw new Exception(dfcutil.getString("DB entity define error") + " : " + _attr.getNameText(), err);
		}
	}

	@Override
	public Object getDataFrmGui(boolean validate) throws Exception {
		DBEntity entity = getDBEntityFrmGui(validate);
		if (entity == null) {
			return null;
		}
		if (validate) {
			doUpdateSQLWithError();
		}
		return DBEntityUtil.convert2Xml(entity);
	}

	/**
	 * SQL is rebuilt only when the pane goes from hidden to shown. The divider returns to
	 * _defaultDivid on every call, shown or hidden.
	 */
	public void OnShowHideSql() {
		final boolean isShow = jChk_ShowSql.isSelected();
		boolean isResetSplit = false;
		if ((jScr_SQL.isVisible() != isShow) && isShow) {
			isResetSplit = true;
			tryUpdateSQL();
		}
		jScr_SQL.setVisible(isShow);
		jSpl_SQL.setDividerLocation(_defaultDivid);
	}

	/**
	 * Builds SQL only when the column panel reports SQL as enabled. Errors are printed and not
	 * thrown, so toggles and batched edits never fail here.
	 */
	public void tryUpdateSQL() {
		try {
			if (jEntColumnPanel.isSqlEnabled()) {
				doUpdateSQL();
			}
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	/**
	 * Collects change markers and hands them over in batches. The list is ignored: one OnModified
	 * and one SQL refresh run per batch.
	 */
	LazyPool _lazyDataChangedPool = new LazyPool(500) {

		@Override
		public void handle(List objects) {
			OnModified();
			tryUpdateSQL();
		}
	};

	/**
	 * Drops events while showEntity is loading. Otherwise it queues a marker, so quick keystrokes
	 * lead to a single later refresh.
	 */
	public void fireDataChanged() {
		if (_isShowing) {
			return;
		}
		_lazyDataChangedPool.add(1);
	}

	/**
	 * Empty hook that subclasses override to react to edits.
	 */
	protected void OnModified() {
	}

	/**
	 * The text is set through GuiUtil.invokeLater rather than directly by the caller.
	 */
	public void safeSetSQLText(String sqlText) {
		GuiUtil.invokeLater(jTxt_SQL, "setText", new Object[] { sqlText });
	}

	public void doUpdateSQL() {
		if (jTxt_SQL == null) {
			return;
		}
		// With the preview off, the old SQL text is cleared instead of left stale.
		if (!jChk_ShowSql.isSelected()) {
			jTxt_SQL.setText("");
			return;
		}
		String sSQL = "";
		try {
			sSQL = doUpdateSQLWithError();
			jTxt_SQL.setForeground(Color.black);
			safeSetSQLText(sSQL);
		} catch (Throwable err) {
			sSQL = err.getMessage();
			jTxt_SQL.setForeground(Color.red);
			safeSetSQLText(dfcutil.getString("Error") + " : " + sSQL);
			if (ToolUtilities.isDebug()) {
				err.printStackTrace();
			}
		}
	}

	public String doUpdateSQLWithError() throws Exception {
		if (!jChk_ShowSql.isSelected()) {
			return "";
		}
		EnvMO env = getCurrentEnv();
		// stopEdit is false, so building the preview does not ask the column panel to stop
		// editing, while the entity is still validated.
		DBEntity entity = getDBEntityFrmGui(true, false);
		DBTableCreater dbCreater = DBEntityUtil.getTableCreater(entity, env, dfcutil.getDfcIntf());
		// Sample variable values come from the current time, so two previews of the same entity
		// can differ.
		final Map<String, String> vars = dfcutil.getDfcIntf().buildEntityRuleSampleData(System.currentTimeMillis());
		return dbCreater.generateTableSQL(vars, env, dfcutil.getDfcIntf());
	}

	/**
	 * Both abstract methods feed the environment lookup. getStaticAttrFrmGui is asked for "env",
	 * and a null or empty result means no environment.
	 */
	public abstract ManagedData getOriginalMo() throws Exception;

	public abstract Object getStaticAttrFrmGui(String name) throws Exception;

	@Override
	public void restoreGui(Component newComp) {
		int idx = jTab_TableDefine.getSelectedIndex();
		((DBEntityEditorPanel)newComp).jTab_TableDefine.setSelectedIndex(idx);
	}

	@Override
	public Component getComponent() {
		return this;
	}
}
