/*
 * Builds a dock view that shows a backlog tree above a tabbed set of nine change lists, and lets
 * the user upload the changes of the selected items to the production system under a chosen tag
 * line and a typed tag name. A selection in the tree makes every change list load the selected
 * items. A queued reloadTabPage then shows a tab only for lists that have data, and a queued
 * refreshButton enables upload when any list has data. Upload checks the tag name, that there is
 * data and the user's confirmation, then runs _doUpload_WithProg under a progress dialog, which
 * commits on the server and follows its progress. Several methods are invoked by their name as a
 * string, so a renamed method needs its calling string changed too.
 */
package com.telrito.dfc.SubjectView.gui.SvBacklogGui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.KeyValuePair;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.gui.SvGuiUtil;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.entity.BasicDBEntity;
import modeldef.com.telrito.env.EnvMO;
import modeldef.revision.model.MDTagLine;

public class SvUploadProductionPanel extends DFCBaseDockView implements ActionListener {
	JButton jBtn_Refresh = new JButton(dfcutil.getString("Refresh"), GuiResource.getIcon("refresh.png"));
	JButton jBtn_UploadProd = new JButton(dfcutil.getString("Upload Production"),
			GuiResource.getIcon("dfc/upload_16.png"));
	JButton jBtn_ClearAllVersion = new JButton(dfcutil.getString("Delete All Version Data"),
			GuiResource.getIcon("dev/skeleton.png"));
	/**
	 * Each item is a KeyValuePair whose key is an MDTagLine and whose label is that tag line's
	 * name; initTagLineComb fills it.
	 */
	JComboBox jCmb_TagLine;
	JTextField jTxt_Tag;

	JSplitPane jSpl_Main;

	// left
	SvBacklogTreeView jTree_Bcklg;
	// right
	JTabbedPane jTab_Table;

	/**
	 * There are nine change lists, one per kind of changed object. The same nine are loaded in
	 * OnTreeSelectChanged and OnBtnRefresh, tabbed in reloadTabPage and checked in hasData2Upload,
	 * so adding a list means editing all four.
	 */
	SvPsmChangelistPanel jList_PSM;
	SvFlowChangeList jList_Flow;
	SvChangelistPanel jList_PIM;
	SvChangelistPanel jList_Rel;
	SvChangelistPanel jList_Pool;
	SvChangelistPanel jList_Env;
	SvEnvVarChangelistPanel jList_EnvVar;
	SvChangelistPanel jList_Entity;
	SvChangelistPanel jList_Enum;

	public SvUploadProductionPanel() {
		super();
		try {
			// Runs jbInit behind a wait dialog by naming it as a string. Any failure is rethrown
			// unchecked, so the constructor fails instead of returning a half-built panel.
			JWaitDialog.showWaitDialog("", CNClientUtil.getTopoWindow(), this, "jbInit", new Object[0]);
		} catch (Throwable exp) {
			throw new RuntimeException(exp);
		}
	}

	public void jbInit() throws RemoteException, McValidationException, McException, Exception {
		jList_PSM = new SvPsmChangelistPanel();
		jList_PIM = new SvPIMChangeList();

		// Each anonymous list below supplies the class name of the objects it lists and how to
		// turn a distID into the name it displays.
		jList_Pool = new SvChangelistPanel() {
			@Override
			public String getMoClassName() {
				return MDUtil.getClassNameForMo(DCoreBase.class);
			}

			@Override
			public String getNameFromDistingualishID(String distID) {
				return DCorePool.getNameFromDistingualishID(distID);
			}
		};

		jList_Rel = new SvChangelistPanel() {
			@Override
			public String getMoClassName() {
				return "MDRelationShip";
			}

			@Override
			public String getNameFromDistingualishID(String distID) {
				return dfcutil.getDCoreRelationNameFromDistingualishID(distID);
			}
		};

		jList_Env = new SvChangelistPanel() {
			@Override
			public String getMoClassName() {
				return MDUtil.getClassNameForMo(EnvMO.class);
			}

			@Override
			public String getNameFromDistingualishID(String distID) {
				return EnvMO.getNameFromDistingualishID(distID);
			}
		};

		jList_EnvVar = new SvEnvVarChangelistPanel();

		jList_Entity = new SvChangelistPanel() {
			@Override
			public String getMoClassName() {
				return "Model";
			}

			// Only the Entity list adds a filter: its Model rows must have BaseClass equal to the
			// BasicDBEntity class name.
			@Override
			public NameValuePair getFilter() {
				return new NameValuePair("BaseClass", MDUtil.getClassNameForMo(BasicDBEntity.class));
			}

			@Override
			public String getNameFromDistingualishID(String distID) {
				return BasicDBEntity.getNameFromDistingualishID(distID);
			}
		};

		jList_Enum = new SvChangelistPanel() {
			@Override
			public String getMoClassName() {
				return "Enum";
			}

			@Override
			public String getNameFromDistingualishID(String distID) {
				return MDEnum.getNameFromDistingualishID(distID);
			}
		};

		jList_Flow = new SvFlowChangeList();

		jTab_Table = new JTabbedPane();
		// Routes every tree selection change to OnTreeSelectChanged, which reloads all lists for
		// the new selection.
		jTree_Bcklg = new SvBacklogTreeView(true) {
			@Override
			public void OnSelectChanged() {
				SvUploadProductionPanel.this.OnTreeSelectChanged();
			}
		};
		jTree_Bcklg.jTree_Req.setRootVisible(true);
		jBtn_Refresh.addActionListener(this);
		jBtn_UploadProd.addActionListener(this);
		jBtn_ClearAllVersion.addActionListener(this);

		// The backlog tree sits on top and the tabs below, with the divider starting 200 pixels
		// down.
		jSpl_Main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, jTree_Bcklg, jTab_Table);
		jSpl_Main.setDividerLocation(200);

		// top bar buttons
		jTxt_Tag = new JTextField();
		Box mainBox = Box.createVerticalBox();
		mainBox.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		// The clear-all button is placed on the toolbar only in debug mode; OnBtnClearAllVersion
		// repeats the same check.
		if (ToolUtilities.isDebug()) {
			mainBox.add(MBox.createToolBar(22,
					MBox.HStrut(2), jBtn_Refresh, MBox.HSeperator(),
					jBtn_UploadProd, MBox.HSeperator(),
					jBtn_ClearAllVersion,
					MBox.HGlue()
			));
		} else {
			mainBox.add(MBox.createToolBar(22,
					MBox.HStrut(2), jBtn_Refresh, MBox.HSeperator(),
					jBtn_UploadProd,
					MBox.HGlue()
			));
		}
		mainBox.add(MBox.VStrut(2));
		mainBox.add(initTagLineComb());
		mainBox.add(MBox.VStrut(2));
		mainBox.add(MBox.createHBar(22,
				MBox.HStrut(3),
				new GuiUtil.LeftLabel(dfcutil.getString("Input Tag Name") + " : ", 80),
				MBox.HStrut(2),
				jTxt_Tag
		));
		mainBox.add(MBox.VStrut(2));
		mainBox.add(MBox.createHBar(
				jSpl_Main
		));

		setPreferredSize(new Dimension(860, 550));

		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);

		// / set status
		refreshButton();
	}

	/**
	 * 创建标签线选择栏
	 *
	 * @return 包含标签线下拉框的工具栏
	 * @throws Exception
	 */
	public Component initTagLineComb() throws Exception {
		jCmb_TagLine = new JComboBox();
		List<ManagedData> lstTag = null;
		// Passes 0 and Integer.MAX_VALUE as the range bounds. Each result is cast to MDTagLine for
		// its label, and the object itself is kept as the key that OnBtnUploadProduction reads
		// back.
		lstTag = dfcutil.getDfcIntf().getTagLines(0, Integer.MAX_VALUE);
		for (ManagedData tag : lstTag) {
			jCmb_TagLine.addItem(new KeyValuePair(tag, ((MDTagLine) tag).getName()));
		}
		return MBox.createHBar(22,
				MBox.HStrut(3),
				new GuiUtil.LeftLabel(dfcutil.getString("Select Tag Line") + " : ", 80),
				MBox.HStrut(2),
				jCmb_TagLine
		);
	}

	public void OnTreeSelectChanged() {
		List<String> selItems = jTree_Bcklg.getSelectedBacklogItems();

		// The wait cursor covers the loads below and is reset in finally, even when a load throws.
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

		try {
			// remove all tabs
			while (jTab_Table.getTabCount() > 0) {
				jTab_Table.removeTabAt(0);
			}
			jList_PSM.showChangelistOfItems(selItems);
			jList_PIM.showChangelistOfItems(selItems);
			jList_Flow.showChangelistOfItems(selItems);

			jList_Pool.showChangelistOfItems(selItems);
			jList_Rel.showChangelistOfItems(selItems);
			jList_Env.showChangelistOfItems(selItems);
			jList_EnvVar.showChangelistOfItems(selItems);
			jList_Entity.showChangelistOfItems(selItems);
			jList_Enum.showChangelistOfItems(selItems);

			// Queued by method name, so the tab rebuild runs later on the event queue. If a list
			// throws above, the stack trace is only printed and no reload is queued, so the tab
			// pane stays empty.
			GuiUtil.invokeLater(this, "reloadTabPage", null);
		} catch (Exception exp) {
			exp.printStackTrace();
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
			// refresh btn, queued after the rows the lists queued to show
			GuiUtil.invokeLater(this, "refreshButton", null);
		}
	}

	public void reloadTabPage() {
		// remove all tabs
		while (jTab_Table.getTabCount() > 0) {
			jTab_Table.removeTabAt(0);
		}

		// Tabs are added in a fixed order and only for lists with data. For example, if only PIM
		// and Enum have rows, two tabs appear, with PIM Model first.
		if (jList_PSM.hasData()) {
			jTab_Table.addTab(dfcutil.getString("PSM"), GuiResource.getIcon(SvGuiUtil.getPsmIcon(null)), jList_PSM);
		}
		if (jList_PIM.hasData()) {
			jTab_Table.addTab(dfcutil.getString("PIM Model"), GuiResource.getIcon(SvGuiUtil.getModelTagIcon(null)),
					jList_PIM);
		}
		if (jList_Flow.hasData()) {
			jTab_Table.addTab(dfcutil.getString("Data Flow"), GuiResource.getIcon("dev/flow.png"), jList_Flow);
		}

		if (jList_Pool.hasData()) {
			jTab_Table.addTab(dfcutil.getString("Core Pool"), GuiResource.getIcon(SvGuiUtil.getPoolIcon(null)),
					jList_Pool);
		}
		if (jList_Rel.hasData()) {
			jTab_Table.addTab(dfcutil.getString("Core Relation"), GuiResource.getIcon(SvGuiUtil.getRelationIcon()),
					jList_Rel);
		}
		if (jList_Env.hasData()) {
			jTab_Table.addTab(dfcutil.getString("ENV"), GuiResource.getIcon(SvGuiUtil.getEnvMoIcon(null)), jList_Env);
		}
		if (jList_EnvVar.hasData()) {
			jTab_Table.addTab(dfcutil.getString("Env Variable"), GuiResource.getIcon(SvGuiUtil.getEnvMoIcon(null)),
					jList_EnvVar);
		}
		if (jList_Entity.hasData()) {
			jTab_Table.addTab(dfcutil.getString("Entity Class"), GuiResource.getIcon(SvGuiUtil.getEntityIcon()),
					jList_Entity);
		}
		if (jList_Enum.hasData()) {
			jTab_Table.addTab(dfcutil.getString("Enum"), GuiResource.getIcon(SvGuiUtil.getEnumIcon()), jList_Enum);
		}

		GuiUtil.updateUILater(jTab_Table);
	}

	public void refreshButton() {
		// Disabled first, then re-enabled only when at least one of the nine lists has data.
		jBtn_UploadProd.setEnabled(false);

		if (hasData2Upload()) {
			jBtn_UploadProd.setEnabled(true);
		}
	}

	/**
	 * 是否有可以上传的数据
	 *
	 * @return 任一变更列表有数据时为 true
	 */
	public boolean hasData2Upload() {
		// False only when all nine lists are empty; a single list with data makes the result true.
		if (!jList_PSM.hasData() && !jList_PIM.hasData() && !jList_Flow.hasData()
				&& !jList_Pool.hasData() && !jList_Rel.hasData()
				&& !jList_Env.hasData() && !jList_EnvVar.hasData() && !jList_Entity.hasData() && !jList_Enum.hasData()) {
			return false;
		}
		return true;
	}

	/** **********************************************************************************/
	/** ****************** About Button Event OnAction Begin****************************/
	/** **********************************************************************************/

	public void OnBtnRefresh() throws Exception {
		// Each list is reloaded with null instead of the tree selection, and then the tree itself
		// is refreshed.
		jList_PSM.showChangelistOfItems(null);
		jList_PIM.showChangelistOfItems(null);
		jList_Flow.showChangelistOfItems(null);

		jList_Pool.showChangelistOfItems(null);
		jList_Rel.showChangelistOfItems(null);
		jList_Env.showChangelistOfItems(null);
		jList_EnvVar.showChangelistOfItems(null);
		jList_Entity.showChangelistOfItems(null);
		jList_Enum.showChangelistOfItems(null);

		jTree_Bcklg.refresh();

		GuiUtil.invokeLater(this, "refreshButton", null);
	}

	/**
	 * 提交更改
	 *
	 * @throws Throwable
	 */
	public void OnBtnUploadProduction() throws Throwable {
		// The combo key is the MDTagLine stored by initTagLineComb.
		MDTagLine tagLine = (MDTagLine) GuiUtil.getComboValue(jCmb_TagLine);
		String sTag = jTxt_Tag.getText();
		// An empty tag name throws here; actionPerformed catches it and shows it as an error.
		if (ToolUtilities.isStringEmpty(sTag)) {
			throw new Exception(dfcutil.getString("Tag name is empty"));
		}

		if (!hasData2Upload()) {
			JOptionPane.showMessageDialog(this, dfcutil.getString("Please select items to upload to production system"));
			return;
		}

		// Any answer other than Yes (0), including closing the dialog, cancels the upload.
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Warning Upload to Production System"),
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)) {
			return;
		}

		// The selection is read only after every check has passed. The array order matches the
		// parameters of _doUpload_WithProg that follow prog.
		List<String> selItems = jTree_Bcklg.getSelectedBacklogItems();
		ProgressCtrlUtil.startProgressDialog(this, dfcutil.getString("Upload to Production System"), this,
				"_doUpload_WithProg",
				new Object[] { selItems, tagLine.getName(), sTag });
	}

	public void OnBtnClearAllVersion() throws Exception {
		// Returns outside debug mode even though the button is not shown there.
		if (!ToolUtilities.isDebug()) {
			return;
		}
		if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Warn_clear_all_version_data"), dfcutil
				.getString("Warning"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE)) {
			return;
		}

		// After the server clears the data, the refresh path is reused to reload the lists and the
		// tree.
		dfcutil.getDfcIntf().clearAllVersionData();
		OnBtnRefresh();
	}

	/**
	 * 上传到生产系统，异步方式执行并显示进度
	 *
	 * @param prog 进度控制器
	 * @param selItems 选中的待办项
	 * @param tagLineName 标签线名称
	 * @param tagName 标签名称
	 * @throws Throwable
	 */
	public void _doUpload_WithProg(ProgressControllerFEImpl prog, List<String> selItems, String tagLineName,
			String tagName) throws Throwable {
		try {
			// /long time process
			SrvProgressIntf srvProg = dfcutil.getDfcIntf().commitVersionDifference(selItems, tagLineName, tagName,
					CNClientUtil.getUser(), "");
			ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
			dfcutil.printlnConsoleDebug(dfcutil.getString("Succeed to upload to production system"));
			// Hides the window holding this panel once the upload succeeds.
			closeDialog();
		} catch (Throwable exp) {
			// refresh UI
			GuiUtil.invokeLater(this, "OnBtnRefresh", null);
			throw exp;
		} finally {
			// Runs on success and on failure alike, so the progress dialog is always told to stop.
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	public void closeDialog() {
		// Hides the window rather than disposing it, and does nothing when the panel has no
		// window.
		Window wnd = GuiUtil.getWindowForComponent(this);
		if (wnd != null) {
			wnd.setVisible(false);
		}
	}

	/** **********************************************************************************/
	/** ****************** OnAction Event End ******************************************/
	/** **********************************************************************************/

	@Override
	public void actionPerformed(ActionEvent e) {
		try {
			// Buttons are matched by identity. Any Throwable from a handler, including the
			// empty-tag exception, is shown through DetailErrorMsg.
			if (e.getSource() == jBtn_Refresh) {
				OnBtnRefresh();
			} else if (e.getSource() == jBtn_UploadProd) {
				OnBtnUploadProduction();
			} else if (e.getSource() == jBtn_ClearAllVersion) {
				OnBtnClearAllVersion();
			}
		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}
	}
}
