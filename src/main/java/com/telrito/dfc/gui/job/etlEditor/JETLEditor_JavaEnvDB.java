/*
 * Edits a T_Java ETL component by placing a combo box of environment data sources above an inner
 * JETLEditor_Java code editor. showData stores the job editor and cell, passes them to the inner
 * editor, loads the main class and code into its IDE, and then fills the combo through showEnvDs.
 * getETLFromGui starts from a clone of the cell's component, or a new T_Java, and copies the IDE's
 * code into it. While showEnvDs refills and reselects the combo, the _isShowingDs flag is set so
 * those changes do not reach the modify listener. Selections the user makes do reach it.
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
import com.telrito.dfc.mgr.etl.component.T_Java;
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
import java.util.List;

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

public class JETLEditor_JavaEnvDB  extends JBasicETLEditor{
	JobEditor _jobEditor = null;
	ETLCell etlCell = null;

	JComboBox jCmbDs = new JComboBox();
	/**
	 * Supplies the Java IDE whose code, main class and editability this editor reads and sets.
	 */
	public JETLEditor_Java jBaseETLEditor;
	public JETLEditor_JavaEnvDB(){
		this(false);
	}
	
	public JETLEditor_JavaEnvDB(boolean isOutputInternal){
		jBaseETLEditor = new JETLEditor_Java(isOutputInternal);
	}
	@Override
	public JComponent getETLComponent() {
		// A 1x1 grid makes the single vertical box fill this panel.
		this.setLayout(new GridLayout(1,1));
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
				// The current selection is passed back in so it is reselected after the list is
				// rebuilt; reopening the popup when the count changed lets Swing size it to the
				// new item count.
				showEnvDs((String) GuiUtil.getComboValue(jCmbDs));
				int iNewCnd = jCmbDs.getItemCount();
				if(iNewCnd != iOldCnt){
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
		jCmbDs.setRenderer(new DefaultListCellRenderer(){
			@Override
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				// The superclass sets text and colours; the icon is added only for non-null
				// values, so an empty row has no icon.
				super.getListCellRendererComponent(list, value, index, isSelected,
						cellHasFocus);
				if(value != null) {
					setIcon(GuiResource.getIcon("dfc/ds_16.png"));
				}
				return this;
			}
		});
		
		jCmbDs.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// removeAllItems, addItem and setting the selection also fire action events, so
				// only changes outside showEnvDs count as user edits.
				if(!_isShowingDs && getModifyListener() != null){
					getModifyListener().OnListenerModified();
				}
			}
		});
		
		mainBox.add(MBox.createHBar(22,
						MBox.HStrut(3),
						new JLabel(dfcutil.getString("Select env ds")+"  :  "),
						jCmbDs
					));
		
		mainBox.add(MBox.VStrut(5));
		// The inner editor's panel is placed below the data-source row.
		mainBox.add(jBaseETLEditor.getETLComponent());
		
		add(mainBox);
		this.setPreferredSize(new Dimension(800,600));
		return this;
	}

	@Override
	public TEtl getETLFromGui() throws Exception {
		T_Java script = null;
		// Cloning the cell's component carries over settings not edited here; without a cell
		// component a fresh T_Java is used.
		if(etlCell != null && etlCell.getDpi() != null){
			script = (T_Java) etlCell.getDpi().clone();
		}else{
			script = new T_Java();
		}
		script.setCode(jBaseETLEditor.javaIDE.getCode(), false);
		
		ToolUtilities.getString(GuiUtil.getComboValue(jCmbDs), "");
		
		return script;
	}

	@Override
	public void showData(JobEditor jobEditor, ETLCell cell) {
		_jobEditor = jobEditor;
		etlCell = cell;
		// The cast requires the cell to hold a T_Java; any other type throws ClassCastException.
		T_Java t = (T_Java) etlCell.getDpi();
		jBaseETLEditor.showData(jobEditor, cell);
		jBaseETLEditor.javaIDE.setMainClass(t.getMainClass());
		jBaseETLEditor.javaIDE.setCode(t.getSourceKey(),t.getCode());
		showEnvDs(t.getCode());
	}
	
	public void initCombox() {
		// Holding the component tree lock makes clearing and refilling one step for other code
		// that takes the same lock.
		synchronized (jCmbDs.getTreeLock()) {
			jCmbDs.removeAllItems();
			try{
				T_Java t = (T_Java) etlCell.getDpi();
				ManagedData mo = getMo();
				// Each early return here or below (no model object, no or empty environment name,
				// no environment, no variables) leaves the combo empty.
				if(mo == null || PIMBase.getEnv(mo) == null){
					return;
				}
				String sEnv = PIMBase.getEnv(mo);
				if(ToolUtilities.isStringEmpty(sEnv)) return;
				EnvMO envMo = dfcutil.getDfcIntf().getEnvByPsm(sEnv, mo.getPDN(), ((MDBase)mo).getModelRDN());
				if(envMo == null) return;
				List<EnvVariable> lstVars = EnvClientMgr.getInstance().getEnvVars(envMo);
				if(ToolUtilities.isCollectionEmpty(lstVars)) return;
				for(EnvVariable var : lstVars){
					// Only data-source variables are listed, keyed by variable name and shown with
					// its name text.
					if(var.isDatasource() == false){
						continue;
					}
					String sNameText = var.getNameText();
					jCmbDs.addItem(new KeyValuePair(var.getName(), sNameText));
				}
			}catch(Throwable err){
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
		try{
			initCombox();
			// The finally block clears the flag even if refilling or selecting throws.
			GuiUtil.setComboSelValue(jCmbDs, ds);
		}finally {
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
		_lsnr = lsnr;
		// Forwarded so code edits in the inner editor also report to the same listener.
		jBaseETLEditor.setModifyListener(lsnr);
	}
	
	
	/**
	 * Toggles both the combo and the code panel; errors are printed, not rethrown.
	 */
	public void setModifyEnable(boolean blEditable){
		try{
			jCmbDs.setEnabled(blEditable);
			jBaseETLEditor.javaIDE.getCodePanel().jCodePanel.setEditable(blEditable);
		}catch(Throwable err){
			err.printStackTrace();
		}
	}
}
