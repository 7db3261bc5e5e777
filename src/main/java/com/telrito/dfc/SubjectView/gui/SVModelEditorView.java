/*
 * Shows a locally checked-out model and its attributes in an embedded model editor, with its own
 * Save and Reload toolbar. showSvModel is the entry point: it stores the tag and model, sets the
 * dock title, key and icon, and rebuilds the whole UI through jbInit. It then sets which buttons
 * are visible from the system mode and lock state, shows the model and clears the modified flag.
 * Saving sends a create or an update to the dfc interface and shows the returned tag and model
 * again. Reload fetches both again by RDN. Server notices and global events keep the tab in step
 * with the server and refuse a subject check-in while edits are unsaved.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.model.ModelEditorView;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;

import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;

import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVModelTag;

/**
 * 显示本地副本Model的内容
 */
@SuppressWarnings("serial")
public class SVModelEditorView extends DFCBaseDockView implements ActionListener {
	/**
	 * Rebuilt by every jbInit call, so any reference to an older editor stops being valid after
	 * showSvModel.
	 */
	ModelEditorView jModelEditor;
	Model _model;
	/**
	 * Lock tag of the local copy; a negative ID marks a model created locally and not yet stored,
	 * which decides create versus update and whether Reload is offered.
	 */
	SVModelTag _tag;
	JButton jBtn_Save;
	JButton jBtn_Reload;

	/**
	 * Editor whose change callback feeds this view's modified flag. Cells are never editable under
	 * a join lock or a deleted tag. Created tags keep the base rule for every column, other tags
	 * only for columns 2 and 3. Example: column 1 of an existing, exclusively locked model returns
	 * false even if the base editor allows it.
	 */
	public ModelEditorView createModelEditorPanel() {
		ModelEditorView mdlEditor = new ModelEditorView() {

			@Override
			protected void OnModified() {
				SVModelEditorView.this.OnModified(true);
			}

			@Override
			public boolean isCellEditable(int row, int column) {
				if (LockUtil.isLockJoin(_tag) || LockUtil.isDeleted(_tag)) {
					return false;
				}
				boolean blResult = super.isCellEditable(row, column);
				if (!blResult) {
					return false;
				}

				if (LockUtil.isCreated(_tag)) {
					return blResult;
				} else {
					if (column != 3 && column != 2) {
						return false;
					} else {
						return blResult;
					}
				}

			}

		};
		return mdlEditor;
	}

	public void jbInit() {
		// jbInit runs on every showSvModel, so the old toolbar and editor must be removed before
		// new ones are added.
		removeAll();

		Box mainBox = MBox.createVerticalBox();// 总面板

		// 工具条-保存
		jBtn_Save = new JButton(dfcutil.getString("Save"), GuiResource.getIcon("save_16.png"));
		jBtn_Save.addActionListener(this);

		// 工具条--Reload
		jBtn_Reload = new JButton(dfcutil.getString("Reload"), GuiResource.getIcon("refresh.png"));
		jBtn_Reload.addActionListener(this);

		mainBox.add(MBox.createToolBar(22, new Component[] { jBtn_Save, MBox.newSeparator(), jBtn_Reload, MBox.HGlue() }));

		// 模型编辑区
		this.jModelEditor = this.createModelEditorPanel();
		// The editor's built-in Save is hidden because saving goes through this view's toolbar
		// button and OnBtnSave.
		jModelEditor.jBtn_Save.setVisible(false);
		jModelEditor.jBtn_Add.setEnabled(false);
		jModelEditor.jBtn_Delete.setEnabled(false);

		// Adding and deleting rows needs an exclusive lock on a created model. Without an
		// exclusive lock, or with a deleted tag, the editor is made read-only. An exclusive lock
		// on an existing model stays editable with Add and Delete disabled.
		if (LockUtil.isLockExclusive(_tag) && LockUtil.isCreated(_tag)) {
			jModelEditor.jBtn_Add.setEnabled(true);
			jModelEditor.jBtn_Delete.setEnabled(true);
		} else if (!LockUtil.isLockExclusive(_tag) || LockUtil.isDeleted(_tag)) {
			jModelEditor.setEditable(false);
		}

		// 主编辑区
		mainBox.add(jModelEditor);

		this.setLayout(new GridLayout(1, 1));
		this.add(mainBox);
	}

	/**
	 * Negative ID means the model exists only locally; a null tag counts as not created.
	 */
	public boolean isCreate() {
		return _tag != null && _tag.getID() < 0;
	}

	public synchronized void showSvModel(SVModelTag tag, Model model) throws Exception {
		_tag = tag;
		_model = model;
		// The dock key becomes the model RDN, which OnBtnReload later uses to close this tab when
		// the model is gone.
		this.getDockKey().setKey(_model.getRDN());
		this.getDockKey().setName(_model.getNameText());
		this.getDockKey().setIcon(GuiResource.getIcon(SvGuiUtil.getModelTagIcon(_tag)));
		this.getDockKey().setTooltip(_model.getName() + (ToolUtilities.isStringEmpty(_model.getLable()) ? "" : "(" + _model.getLable() + ")"));

		// 初始化界面
		jbInit();

		// 开发模式---编辑区可编辑
		if (dfcutil.isDevelopSystem()) {
			// In development mode Save is shown only for a non-deleted exclusive lock whose parent
			// subject is held by the current client user. Since isReadOnly reads this visibility,
			// these rules also decide read-only state. In modes other than development and
			// production, the button stays visible as jbInit created it.
			jBtn_Save.setVisible(false);
			if (_tag != null && LockUtil.isLockExclusive(_tag) && !LockUtil.isDeleted(_tag)) {
				SVSubject subject = (SVSubject) dfcutil.getDfcIntf().getMo(_tag.getPDN());// 主题树被锁定的时候才展示编辑区
				if (ToolUtilities.isStringEqual(subject.getUser(), CNClientUtil.getUser())) {
					jBtn_Save.setVisible(true);
				}
			}
		} else if (dfcutil.isProductionSystem()) {// 生产模式---编辑区不可编辑
			jBtn_Save.setVisible(false);
		}

		// 展示/隐藏模型图标
		jModelEditor.jBtn_CopyFactors.setVisible(false);
		jModelEditor.jBtn_ImportModel.setVisible(false);
		if (_tag.getID() <= 0
				|| (_tag != null && LockUtil.isLockExclusive(_tag) && LockUtil.isCreated(_tag))) {
			// Copy-factors and import are offered for models not yet stored (ID zero or less) or
			// for created models under an exclusive lock.
			jModelEditor.jBtn_CopyFactors.setVisible(true);
			jModelEditor.jBtn_ImportModel.setVisible(true);
		}

		// 展示reload
		jBtn_Reload.setVisible(_tag.getID() > 0);

		// 展示模型
		jModelEditor.showModel(_model);
		// The title was just reset without a trailing "*", so this clears the flag and disables
		// Save for the freshly shown model.
		OnModified(false);
	}

	// =======================================
	// 事件处理
	// =======================================
	/**
	 * 保存Model
	 * 
	 * @throws Exception
	 */
	public void OnBtnSave() throws Exception {
		// The wait cursor is restored in finally even when saving throws. The exception still
		// reaches the caller, which shows it.
		GuiUtil.setWaitCursor(this);
		try {
			Model newModel = jModelEditor.getModelFromGui();
			List<Attribute> attrs = jModelEditor.getAttributeFromGui();
			if (isCreate()) {
				SVSubject subject = (SVSubject) dfcutil.getDfcIntf().getMo(_tag.getPDN());
				Pair<SVModelTag, Model> result = dfcutil.getDfcIntf().createSvModel(subject, newModel, attrs, CNClientUtil.getUser());
				// showSvModel with the returned pair replaces the local tag, so a model that was
				// just created gets its stored ID and later saves become updates.
				showSvModel((SVModelTag) result.left, (Model) result.right);
			} else {
				Pair<SVModelTag, Model> result = dfcutil.getDfcIntf().updateSvModel(_tag, newModel, attrs, CNClientUtil.getUser());
				showSvModel((SVModelTag) result.left, (Model) result.right);
			}
			dfcutil.printlnConsoleDebug(dfcutil.getString("Succeed to save SV PIM") + " : " + newModel.getFullName());
		} finally {
			GuiUtil.setDefaultCursor(this);
		}
	}

	/**
	 * 重新加载Model
	 */
	public void OnBtnReload() {
		// Models not yet stored have nothing on the server to reload.
		if (_tag == null || _tag.getID() < 0) {
			return;
		}
		// 1,提示是否不保存本地更改，进行重新加载
		if (!this.isReadOnly() && this.isModified()) {
			// Any answer other than 0 (the first option) cancels the reload and keeps the local
			// edits.
			if (0 != JOptionPane.showConfirmDialog(this, dfcutil.getString("Warning_Reload_Without_Save"), dfcutil.getString("Warning"), JOptionPane.YES_OPTION)) {
				return;
			}
		}
		// 2,重新查询数据
		try {
			_tag = (SVModelTag) dfcutil.getDfcIntf().getMo(_tag.getRDN());
			_model = (Model) dfcutil.getDfcIntf().getMo(_model.getRDN());
			// If either the tag or the model no longer exists on the server, the tab is closed by
			// its dock key instead of being shown again.
			if (_tag == null || _model == null) {
				SvGuiUtil.closeMainTabView(this.getDockKey().getKey());
				return;
			}
			// 3,展示数据
			this.showSvModel(_tag, _model);
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	// =========================================
	// 事件监听
	// =========================================
	@Override
	public void actionPerformed(ActionEvent e) {
		try {

			if (e.getSource() == jBtn_Save) {
				OnBtnSave();
			} else if (e.getSource() == jBtn_Reload) {
				OnBtnReload();
			}

		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	@Override
	public void initGuiEventLsnr() {
		// 监听SvPIM 被更改
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PIM_TAG_MODIFIED, new GuiEventListener() {

			@Override
			public Component getBindComponent() {
				return SVModelEditorView.this;
			}

			@Override
			public boolean handleEvent(GuiEvent evt) {
				SVModelTag modelTag = (SVModelTag) evt.getParam(0);

				// 本地为独占锁定而通知的数据为加入锁时，按删除处理，否则按更新处理
				if (LockUtil.isLockExclusive(_tag) && LockUtil.isLockJoin(modelTag)) {
					OnNotifyPimDeleted(modelTag);
				} else {
					OnNotifyPimUpdated(modelTag);
				}
				return false;
			}
		});

		// 监听SvPIM 被删除
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PIM_TAG_DELETED, new GuiEventListener() {

			@Override
			public Component getBindComponent() {
				return SVModelEditorView.this;
			}

			@Override
			public boolean handleEvent(GuiEvent evt) {
				SVModelTag pim = (SVModelTag) evt.getParam(0);
				OnNotifyPimDeleted(pim);
				return false;
			}
		});

		// 监听GlobalKey Ctrl+S
		dfcutil.addListener(AllGuiEvents.GLOBAL_KEY_EVENT_CTRL_S, this, "OnGlobalKeyCtrlS");

		// 限制编辑区未保存不允许签入 询问是否能签入主题
		dfcutil.addListener(AllGuiEvents.ASK_IS_SUBJECT_CAN_BE_CHECKIN, this, "OnAskCheckinSubject");
	}

	/**
	 * 处理通知 当前编辑的PIM被删除时，关闭此tab页
	 * 
	 * @param pim
	 */
	public void OnNotifyPimDeleted(SVModelTag pim) {
		// _tag is read once so that the null check and the RDN comparison use the same tag, even
		// if a reload replaces the field meanwhile.
		SVModelTag tag = this._tag;
		if (pim == null || tag == null) {
			return;
		}
		if (ToolUtilities.isStringEqual(tag.getRDN(), pim.getRDN())) {
			SvGuiUtil.closeMainTabView(this);
		}
	}

	/**
	 * 处理通知 当前编辑的PIM被更新时，重新加载编辑区
	 * 
	 * @param pim
	 */
	public void OnNotifyPimUpdated(SVModelTag pim) {
		SVModelTag tag = this._tag;
		if (pim == null || tag == null) {
			return;
		}
		if (ToolUtilities.isStringEqual(tag.getRDN(), pim.getRDN())) {
			// 检查本地pim和subject是否都还存在
			try {
				// If the existence check itself throws, the error is only printed and the reload
				// still goes ahead.
				if (!dfcutil.getDfcIntf().isMoExist(tag.getRDN()) || !dfcutil.getDfcIntf().isMoExist(tag.getPDN())) {
					return;// pim或主题已不存在，不需要刷新
				}
			} catch (Exception exp) {
				exp.printStackTrace();
			}

			// 重新加载
			GuiUtil.invokeLater(this, "OnBtnReload", null);
		}
	}

	// =====================================
	// 基础功能
	// ======================================
	/**
	 * 判断是不是只读状态
	 * 
	 * @return
	 */
	public boolean isReadOnly() {
		// 编辑区不可编辑
		return !jBtn_Save.isVisible();
	}

	/**
	 * 是否被编辑过
	 * 
	 * @return
	 */
	public boolean isModified() {
		// Set by the editor's change callback and cleared by every showSvModel.
		return _modified;
	}

	boolean _modified = false;

	public void OnModified(boolean blModified) {
		_modified = blModified;

		// In a read-only view the flag is recorded but the Save button and title are left alone.
		if (blModified && isReadOnly()) {// 只读状态不进行编辑
			return;
		}

		jBtn_Save.setEnabled(blModified);

		// The trailing "*" marks unsaved edits; it is added or removed only when it does not match
		// the flag, so it never doubles. Example: "Order" becomes "Order*", and clearing the flag
		// turns it back into "Order".
		boolean isNameModify = this.getDockKey().getName().endsWith("*");
		if (blModified != isNameModify) {
			String sOldName = this.getDockKey().getName();
			if (blModified) {
				this.getDockKey().setName(sOldName + "*");
			} else {
				this.getDockKey().setName(sOldName.substring(0, sOldName.length() - 1));
			}
		}
	}

	/**
	 * 判断是否能关闭Tab页, 如果未保存询问是否保存
	 */
	@Override
	public boolean isCloseAccepted() {
		if (this.isReadOnly() || !this.isModified()) {
			return true;
		}

		// With the default Yes/No/Cancel dialog, Yes saves and closes only if saving succeeds. No
		// discards the edits. Cancel or closing the dialog keeps the tab open.
		int iOption = JOptionPane.showConfirmDialog(this, dfcutil.getStringWithParam("Warning_Close_Before_Savae", this.getDockKey().getName()));
		switch (iOption) {
		case JOptionPane.YES_OPTION:
			try {
				this.OnBtnSave();
				return true;
			} catch (Throwable err) {
				DetailErrorMsg.showError(this, err);
				return false;
			}
		case JOptionPane.NO_OPTION:
			return true;
		case JOptionPane.CANCEL_OPTION:
		default:
			return false;
		}
	}

	/**
	 * 快捷键Ctrl+S
	 * 
	 * @param event
	 * @return
	 */
	public boolean OnGlobalKeyCtrlS(GuiEvent event) {
		// The event carries the target tab as its first parameter, so only that tab reacts to
		// Ctrl+S.
		if (event.getParam(0) != this) {// 只对当前Tab页有效
			return false;
		}
		try {
			if (!this.isReadOnly() && this.isModified()) {
				OnBtnSave();
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
		return false;
	}

	/**
	 * 询问是否能签入Subject <br>
	 * <b>本地保存的PIM是否和Subject相关，如果编辑区未保存，不允许签入</b>
	 * 
	 * @param evt
	 * @throws Exception
	 */
	public void OnAskCheckinSubject(GuiEvent evt) throws Exception {
		SVSubject subject = (SVSubject) evt.getParam(0);
		// Throwing here vetoes the check-in. The parent DN of the tag is reduced to an RDN and
		// compared with the subject's RDN, and the check-in is refused only when this tab has
		// unsaved edits.
		if (_tag != null && ToolUtilities.isStringEqual(DNParser.getRDN(_tag.getPDN()), subject.getRDN()) && this.isModified()) {
			throw new Exception(dfcutil.getString("Refused to checkin subject because something was not saved") + " : " + _model.getFullName());
		}
	}
}
