/*
 * Edits a T_LJavaEnvDB ETL component, which pairs a Java script with the name of an environment
 * data source. A combo of data sources sits above a JPsmCodePanel_LJava subclass. Like the plain
 * LJava editor, that subclass forwards edits, context, getETLFromGui and the debug hooks. It also
 * declares a "$DB$" input of type IConnectDS and builds debug runs with JCodeEnvFactory_EnvDB.
 * showData loads the script and selects the stored data source through showEnvDs, with
 * _isShowingDs keeping that refill from counting as a user edit. getETLFromGui writes the script
 * and the selected data-source name back into a clone of the cell's component.
 */
package com.telrito.dfc.gui.job.etlEditor;

import com.telrito.client.util.MBox;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.job.ETLCell;
import com.telrito.dfc.gui.job.JobEditor;
import com.telrito.dfc.mgr.env.EnvClientMgr;
import com.telrito.dfc.mgr.etl.TEtl;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.etl.component.IConnectDS;
import com.telrito.dfc.mgr.etl.component.T_LJavaEnvDB;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.ModifyListener;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

import org.mvel2.OpTime;
import org.mvel2.rmtLaunch.DebugEnvFactory;

public class JETLEditor_LJavaEnvDB extends JBasicETLEditor {
	JobEditor _jobEditor = null;
	ETLCell etlCell = null;

	JComboBox jCmbDs = new JComboBox();
	public JPsmCodePanel_LJava jCodePanel;

	public JETLEditor_LJavaEnvDB() {
		this(false);
	}

	public JETLEditor_LJavaEnvDB(boolean isOutputInternal) {
		jCodePanel = new JPsmCodePanel_LJava(dfcutil.getInstance(), isOutputInternal) {
			@Override
			public TRuntimeContext getExtendRC(boolean blReload) {
				// Without a job editor or context a new empty TRuntimeContext is used, so the
				// op-time parameter can always be put.
				TRuntimeContext rc = _jobEditor == null ? null : _jobEditor.getExtendRC(blReload);
				if (rc == null)
					rc = new TRuntimeContext();
				rc.putGlobalParam("$op_time$", new OpTime(jOpTime.getOpTime()));
				return rc;
			}

			@Override
			public TEtl getETLFromGui() throws Exception {
				return JETLEditor_LJavaEnvDB.this.getETLFromGui();
			}

			@Override
			public Map<String, Class> getOtherInputExtendClass(Map<String, Class> defaultInputClass) {
				defaultInputClass = super.getOtherInputExtendClass(defaultInputClass);
				// Added on top of the superclass map so scripts see "$DB$" as an IConnectDS
				// alongside the default inputs.
				defaultInputClass.put("$DB$", IConnectDS.class);
				return defaultInputClass;
			}

			@Override
			protected DebugEnvFactory createDebugEnvFactory() {
				// Debug runs from this panel use the data-source-aware factory.
				return new JCodeEnvFactory_EnvDB();
			}

			public void OnCodeModified() {
				if (JETLEditor_LJavaEnvDB.this.getModifyListener() != null) {
					JETLEditor_LJavaEnvDB.this.getModifyListener().OnListenerModified();
				}
			}

			@Override
			public void OnBtnRemoteLaunchPoller() throws Throwable {
				beforeDebug();
				// The hook runs before the superclass starts the remote launch.
				super.OnBtnRemoteLaunchPoller();
			}

			@Override
			public void OnStop() {
				super.OnStop();
				AfterStopDebug();
			}

		};
	}

	/**
	 * Both hooks are empty here and are called only from the panel's debug launch and stop.
	 */
	public void AfterStopDebug() {

	}

	public void beforeDebug() {

	}

	@Override
	public JComponent getETLComponent() {
		this.setLayout(new GridLayout(1, 1));
		final Box mainBox = MBox.createVerticalBox();
		mainBox.add(MBox.VStrut(5));

		jCmbDs.setFocusable(false);
		jCmbDs.setPreferredSize(new Dimension(230, 20));
		jCmbDs.setMinimumSize(new Dimension(120, 20));
		jCmbDs.addPopupMenuListener(new PopupMenuListener() {

			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				// reload the data sources and reopen the popup if the list changed
				int iOldCnt = jCmbDs.getItemCount();
				// The current selection is passed back in so it is reselected after the reload.
				showEnvDs((String) GuiUtil.getComboValue(jCmbDs));
				int iNewCnd = jCmbDs.getItemCount();
				if (iNewCnd != iOldCnt) {
					jCmbDs.hidePopup();
					jCmbDs.showPopup();
				}
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {

			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {

			}
		});
		jCmbDs.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if (value != null) {
					setIcon(GuiResource.getIcon("dfc/ds_16.png"));
				}
				return this;
			}
		});

		jCmbDs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// removeAllItems, addItem and setting the selection fire action events, so only
				// changes outside showEnvDs report a modification.
				if (!_isShowingDs && getModifyListener() != null) {
					getModifyListener().OnListenerModified();
				}
			}
		});

		mainBox.add(MBox.createHBar(22, MBox.HStrut(3),
				new JLabel(dfcutil.getString("Select env ds") + "  :  "), jCmbDs));

		mainBox.add(MBox.VStrut(5));
		// The code panel goes directly below the data-source row.
		mainBox.add(jCodePanel);

		add(mainBox);
		this.setPreferredSize(new Dimension(800, 600));
		return this;
	}

	@Override
	public TEtl getETLFromGui() throws Exception {
		T_LJavaEnvDB script = null;
		if (etlCell != null && etlCell.getDpi() != null) {
			// Cloning keeps settings not edited here; a new T_LJavaEnvDB is used when the cell has
			// no component.
			script = (T_LJavaEnvDB) etlCell.getDpi().clone();
		} else {
			script = new T_LJavaEnvDB();
		}
		script.setScript(jCodePanel.getCode(), false);
		// The combo value is the item key, the bare variable name, or "" when nothing is selected.
		String sEnv = ToolUtilities.getString(GuiUtil.getComboValue(jCmbDs), "");
		script.setEnvDS(sEnv);
		return script;
	}

	@Override
	public void showData(JobEditor jobEditor, ETLCell cell) {
		_jobEditor = jobEditor;
		etlCell = cell;
		// The cast requires the cell to hold a T_LJavaEnvDB.
		T_LJavaEnvDB t = (T_LJavaEnvDB) etlCell.getDpi();
		jCodePanel.setCode(t.getSourceKey(), t.getScript());
		// Refills the combo and selects the stored data source; if it is no longer listed, the
		// selection depends on GuiUtil.setComboSelValue.
		showEnvDs(t.getEnvDS());
	}

	public void initCombox() {
		// Holding the tree lock makes clearing and refilling one step for other code that takes
		// the same lock.
		synchronized (jCmbDs.getTreeLock()) {
			jCmbDs.removeAllItems();
			try {
				T_LJavaEnvDB t = (T_LJavaEnvDB) etlCell.getDpi();
				ManagedData mo = getMo();
				// Each early return here or below leaves the combo empty: no model object, no or
				// empty environment name, no environment, or no variables.
				if (mo == null || PIMBase.getEnv(mo) == null) {
					return;
				}
				String sEnv = PIMBase.getEnv(mo);
				if (ToolUtilities.isStringEmpty(sEnv))
					return;
				EnvMO envMo = dfcutil.getDfcIntf().getEnvByPsm(sEnv, mo.getPDN(), ((MDBase) mo).getModelRDN());
				if (envMo == null)
					return;
				List<EnvVariable> lstVars = EnvClientMgr.getInstance().getEnvVars(envMo);
				if (ToolUtilities.isCollectionEmpty(lstVars))
					return;
				// Sorts the returned list in place by name, so items appear in
				// ToolUtilities.compareString order.
				Collections.sort(lstVars, new Comparator<EnvVariable>() {
					@Override
					public int compare(EnvVariable o1, EnvVariable o2) {
						return ToolUtilities.compareString(o1.getName(), o2.getName());
					}
				});
				for (EnvVariable var : lstVars) {
					if (var.isDatasource() == false) {
						continue;
					}
					String sName = var.getName();
					// Example: name "ORA" with description "main db" is labelled "ORA (main db)";
					// an empty description, or one equal to the name, leaves just "ORA". The key
					// stays the bare name.
					if (ToolUtilities.isStringEmpty(var.getDesc()) == false
							&& ToolUtilities.isStringEqual(sName, var.getDesc()) == false) {
						sName += " (" + var.getDesc() + ")";
					}
					jCmbDs.addItem(new KeyValuePair(var.getName(), sName));
				}
			} catch (Throwable err) {
				// A failure is printed and leaves whatever items were added before it.
				err.printStackTrace();
			}
		}

	}

	/**
	 * True only while showEnvDs runs; read by the combo's action listener.
	 */
	protected boolean _isShowingDs = false;

	public void showEnvDs(String ds) {
		_isShowingDs = true;
		try {
			initCombox();
			GuiUtil.setComboSelValue(jCmbDs, ds);
		} finally {
			// Cleared in finally so a failed refill cannot leave user selections unreported.
			_isShowingDs = false;
		}
	}

	ModifyListener _lsnr = null;

	@Override
	public ModifyListener getModifyListener() {
		return _lsnr;
	}

	@Override
	public void setModifyListener(ModifyListener lsnr) {
		// The listener is not forwarded; the panel's OnCodeModified reads it through
		// getModifyListener at each edit.
		_lsnr = lsnr;
	}

	/**
	 * Toggles both the combo and the code editor; errors are printed, not rethrown.
	 */
	public void setModifyEnable(boolean blEditable) {
		try {
			jCmbDs.setEnabled(blEditable);
			jCodePanel.getCodePanel().getCodePanel().setEditable(blEditable);
		} catch (Throwable err) {
			err.printStackTrace();
		}
	}

}
