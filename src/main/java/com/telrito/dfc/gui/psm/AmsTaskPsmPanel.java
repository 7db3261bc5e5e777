/*
 * Edits the PSM data linked to the selected AMS task, with one PSMEditorPanel per tab. Each
 * SELECT_AMS_TASK event reloads the tabs through showAmsTask, which fetches the task's PSMs. The
 * toolbar can add a PSM built from a model chosen in a dialog, drop the selected tab, or save all
 * tabs. Saving all stores the task-to-PSM relation and then fires SELECT_AMS_TASK again, so the
 * tabs reload from the stored state.
 */
package com.telrito.dfc.gui.psm;

import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventIniter;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.PsmFlow.PSMEditorPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.ModelTreeView;
import com.telrito.dfc.mgr.mda.AmsTask;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import modeldef.com.telrito.dfc.mda.PIMBase;

/**PSM表格编辑图层<br>
<code>
 {@link AllGuiEvents#SELECT_AMS_TASK}<br>
</code>
*/
public class AmsTaskPsmPanel extends DFCBaseDockView implements ActionListener, GuiEventIniter{

	private static final long serialVersionUID = 3300043934751986682L;

	/**
	 * This is the task whose PSMs are shown. It is null when no task is selected or after a failed
	 * load, and OnBtnSaveAll passes it on when saving.
	 */
	AmsTask _amsTask = null;


	JTabbedPane jTab_Psm = new JTabbedPane();
	JButton jBtn_Add = new JButton(GuiResource.getIcon("add.gif"));
	JButton jBtn_Delete = new JButton(GuiResource.getIcon("remove.png"));
	JButton jBtn_SaveAll = new JButton(dfcutil.getString("Save All PSM"), GuiResource.getIcon("save_16.png"));
	
	public AmsTaskPsmPanel() {
		this.jbInit();
	}

	public void jbInit(){
		Box mainBox = MBox.createVerticalBox();
		mainBox.add(MBox.createHBar(22,jBtn_Add,jBtn_Delete,MBox.HGlue(),jBtn_SaveAll));
		mainBox.add(jTab_Psm);
		
		this.setLayout(new GridLayout(1,1));
		this.add(mainBox);
		
		jBtn_Add.addActionListener(this);
		jBtn_Delete.addActionListener(this);
		jBtn_SaveAll.addActionListener(this);
		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			if(e.getSource() == jBtn_Add ){
				this.OnBtnCreate();
			}else if(e.getSource() == jBtn_Delete ){
				this.OnBtnDelete();
			}else if(e.getSource() == jBtn_SaveAll ){
				this.OnBtnSaveAll();
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}

	@Override
	public void initGuiEventLsnr() {
		// Earlier listeners of this panel are removed first, so repeated calls do not stack
		// handlers.
		dfcutil.removeAllListenerOfComponent(this);
		dfcutil.addListener(AllGuiEvents.SELECT_AMS_TASK, new GuiEventListener() {
			public boolean handleEvent(GuiEvent evt) {
				final AmsTask selTask = (AmsTask) evt.getParam(0);
				// Failures are shown to the user and leave the panel empty, with no task selected.
				try {
					showAmsTask(selTask);
				} catch (Exception exp) {
					jTab_Psm.removeAll();
					_amsTask = null;
					DetailErrorMsg.showError(AmsTaskPsmPanel.this, exp);
				}				
				return false;
			}
			@Override
			public Component getBindComponent() {
				return AmsTaskPsmPanel.this;
			}
		});
	}

	public void showAmsTask(AmsTask amsTask) throws Exception{
    	// The title is the localized dock key plus " : " and the task name, or only the localized
    	// key when the task is null.
    	this.getDockKey().setName(dfcutil.getString(this.getDockKey().getKey())+(amsTask==null?"":(" : "+amsTask.getName())));
		_amsTask = amsTask;
		while(jTab_Psm.getTabCount() > 0)
			jTab_Psm.remove(0);
		// A null task leaves no tabs open.
		if(_amsTask == null) return;
		List<ManagedData> lstPsms = dfcutil.getDfcIntf().getAmsTaskPsms( _amsTask.getID() );
		for (ManagedData psm : lstPsms) {
			addPSMTab(psm);
		}
	}
	
	/**
	 * This returns the index the new tab takes, which is the tab count before adding. With two
	 * tabs open it returns 2. The title is "New Data" for a PSM with a negative ID, otherwise its
	 * GUID.
	 */
	public int addPSMTab(ManagedData psm) throws Exception{
		PSMEditorPanel psmEditor = new PSMEditorPanel();
		psmEditor.showPSMLater(psm,null);
		String sTitle = "";
		if(psm.getID() < 0){
			sTitle = "New Data";
		}else{
			sTitle = PIMBase.getGUID(psm);
		}
		int iLastIndx = jTab_Psm.getTabCount();
		jTab_Psm.add(sTitle , psmEditor);
		return iLastIndx;
	}
	

	public void OnBtnCreate() throws Exception {
		ModelTreeView modelTree = new ModelTreeView();
		modelTree.OnRefreshAll();
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(1, 1));
		panel.add(modelTree);

		@SuppressWarnings("resource")
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(panel, this, dfcutil.getInstance(), true);
		if (!dlg.showModel())
			return;
		ModelTreeView.ModelNode modelNode = modelTree.getSelectedNode();
		if (!(modelNode.mo instanceof Model))
			return;
		Model selModel = (Model)modelNode.mo;
		// The new PSM is placed under the PIM root's RDN. It exists only in its tab until Save All
		// is pressed.
		ManagedData newPSM = dfcutil.getDfcIntf().newMoByModel(selModel);
		newPSM.setPDN(dfcutil.getDfcIntf().getPIMRoot().getRDN());
		jTab_Psm.setSelectedIndex( addPSMTab(newPSM) );
	}

	public void OnBtnDelete() {
		// A selected index of -1 means no tab is selected, so nothing happens. A removed tab's PSM
		// is left out of the relation stored by the next Save All.
		int selTab = jTab_Psm.getSelectedIndex();
		if(selTab < 0)
			return;
		jTab_Psm.remove(selTab);
	}

	public void OnBtnSaveAll() throws Exception {
		// A TreeSet collapses duplicate RDNs and keeps them sorted.
		Set<String> lstPsms = new TreeSet<String>();
		for (int i = 0; i < jTab_Psm.getTabCount(); i++) {
			PSMEditorPanel psmEditor = (PSMEditorPanel)jTab_Psm.getComponentAt(i);
			// Each editor saves its PSM in tab order. The first failure stops the loop before the
			// relation is stored.
			ManagedData psm = psmEditor.savePSM();
			lstPsms.add( psm.getRDN() );
		}
		
		dfcutil.getDfcIntf().saveAmsTaskRelation( _amsTask , lstPsms);
		//刷新界面
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.SELECT_AMS_TASK, _amsTask);
	}
}
