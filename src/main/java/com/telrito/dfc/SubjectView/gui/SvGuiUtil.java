/*
 * Static helpers for the subject-view GUI that pick icon resource paths from an object's lock and
 * kind state, open main-tab editors, and move the user to declarations or tree nodes. Each
 * state-based icon getter checks deleted, created, modified, exclusive lock and join lock in that
 * order, so the first state that holds decides the icon. Each open method builds an opener through
 * GuiPluginMgr and passes it to fireMainTabOpener, which fires an asynchronous
 * OPEN_MAIN_EDITOR_TAB event. Several open methods run their work through JWaitDialog, which is
 * given the class, a _do* method name as a string and an argument array; renaming such a method or
 * changing its parameters breaks the call without a compile error. The tree-selection methods fire
 * a synchronous folder expand before the asynchronous select event.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.javac.CodeDeclareInfo;
import com.telrito.common.util.javac.LvJavac;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.SubjectView.gui.MainEditor.BatchRelationViewOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.EditorOpenerIntf;
import com.telrito.dfc.SubjectView.gui.MainEditor.EnumOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.JavaCodeRdnOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.ModelOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.OpenerListener;
import com.telrito.dfc.SubjectView.gui.MainEditor.SvEnvVarOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.SvEnvVarTableOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.SvModelOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.SvPsmListOpener;
import com.telrito.dfc.SubjectView.gui.MainEditor.SvPsmOpener;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.DFCBaseDockView;
import com.telrito.dfc.gui.DflowPattern.DFPatternPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.mgr.env.FunctionWrapper;
import com.telrito.dfc.mgr.javaDev.ClassNameInfoExt;
import com.telrito.dfc.mgr.javaDev.GuiPluginMgr;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.MDEnum;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;
import com.vlsolutions.swing.docking.Dockable;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import modeldef.com.telrito.dfc.EFlow.EFlowMo;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvVariable;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVModelTag;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVPSM;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.CPIMBase;
import modeldef.com.telrito.dfc.mda.DFP;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.dfc.mda.SCmpBase;
import modeldef.com.telrito.dfc.mda.SPIMBase;
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

/**
 * Holds no state; every member is static, so the helpers can be called from any GUI code without
 * an instance.
 */
public class SvGuiUtil {

	/**
	 * 获取Pool 的 图标
	 *
	 * @param mo
	 * @return
	 */
	public static String getPoolIcon(ManagedData mo) {
		//如果为null, 返回正常图标
		if (mo == null) {
			return "dev/pool.png";
		}
		//已删除
		if (LockUtil.isDeleted(mo)) {
			// Deleted is tested first, so an object that is both deleted and locked shows the
			// offline icon; likewise a modified object that also holds an exclusive lock shows the
			// edit icon, not the lock icon.
			return "dev/pool_offline.png";
		}
		//已创建
		if (LockUtil.isCreated(mo)) {
			return "dev/pool_add.png";

		}
		//已修改
		if (LockUtil.isModified(mo)) {
			return "dev/pool_edit.png";
		}
		//独占锁
		if (LockUtil.isLockExclusive(mo)) {
			return "dev/pool_lock_exclusive.png";
		}
		//锁定
		if (LockUtil.isLockJoin(mo)) {
			return "dev/pool_lock_join.png";
		}
		// Reached when none of the lock states apply, which gives the same icon as the null case.
		return "dev/pool.png";
	}

	/**
	 * 获取pim的图标
	 *
	 * @param pim
	 * @return
	 */
	public static String getPimIcon(Model pim) {
		// The first matching kind wins, tested as stream PIM, then CPIM, then SCmp; anything else,
		// including a plain PIM, falls through to the default icon.
		if (SPIMBase.isSPIM(pim)) {
			return "dfc/stream_pim.png";
		}
		if (CPIMBase.isCPIM(pim)) {
			return "dfc/cpim.png";
		}
		if (SCmpBase.isSCmp(pim)) {
			return "dfc/scpim.png";
		}
		return "dfc/pim.png";
	}

	/**
	 * 获取 psm 的图标
	 *
	 * @param psm
	 * @return
	 */
	public static String getPsmIcon(ManagedData psm) {
		//如果为null, 返回正常图标
		if (psm == null) {
			return "dev/psm.png";
		}
		// Non-template-root objects return here before any lock check, so an instance never shows
		// a lock or change-state icon.
		if (!psm.isTemplateRoot()) {
			return "dev/instance.png";
		}
		//已删除
		if (LockUtil.isDeleted(psm)) {
			return "dev/psm_offline.png";
		}

		//已创建
		if (LockUtil.isCreated(psm)) {
			return "dev/psm_new.png";
		}

		//已修改
		if (LockUtil.isModified(psm)) {
			return "dev/psm_edit.png";
		}

		//独占锁
		if (LockUtil.isLockExclusive(psm)) {
			return "dev/psm_lock_exclusive.png";
		}

		//锁定
		if (LockUtil.isLockJoin(psm)) {
			return "dev/psm_lock_join.png";
		}

		// The component and stream kinds are tested only after every lock state has failed, so a
		// locked component PSM shows the lock icon, not the component icon.
		if (PIMBase.isComponentPIM(psm)) {
			return "dev/cpsm.png";
		}
		if (PIMBase.isStreamPIM(psm)) {
			return "dev/spsm.png";
		}
		return "dev/psm.png";
	}

	/**
	 * 获取锁图标
	 *
	 * @param psm
	 * @return
	 */
	public static String getLockIcon(ManagedData psm) {
		//已删除
		if (LockUtil.isDeleted(psm)) {
			// Uses the same state order as the other getters, but gives generic change and lock
			// icons rather than kind-specific ones.
			return "dev/recycle_16.png";
		}
		//已创建
		if (LockUtil.isCreated(psm)) {
			return "dev/add.gif";
		}
		//已修改
		if (LockUtil.isModified(psm)) {
			return "dev/modify.png";
		}
		//独占锁
		if (LockUtil.isLockExclusive(psm)) {
			// The lock cases delegate to the two getters below, so the lock icon paths are defined
			// in one place.
			return SvGuiUtil.getLockIcon_Exclusive();
		}
		//锁定
		if (LockUtil.isLockJoin(psm)) {
			return SvGuiUtil.getLockIcon_Join();
		}
		// Returns null rather than a default path when no state applies, so callers must handle
		// the case where no icon is shown.
		return null;
	}

	/**
	 * 获取 独占锁图标
	 *
	 * @return
	 */
	public static String getLockIcon_Exclusive() {
		return "dev/lock_yellow.png";
	}

	/**
	 * 获取 锁定锁图标
	 *
	 * @return
	 */
	public static String getLockIcon_Join() {
		return "dev/lock_green.png";
	}

	/**
	 * 获取ModelTag的图标
	 *
	 * @param mo
	 * @return
	 */
	public static String getModelTagIcon(SVModelTag mo) {
		//如果为null, 返回正常图标
		if (mo == null) {
			// Model tags use the pim icon family with the same null, change and lock ordering as
			// the pool getter.
			return "dev/pim.png";
		}
		//已删除
		if (LockUtil.isDeleted(mo)) {
			return "dev/pim_offline.png";
		}
		//已创建
		if (LockUtil.isCreated(mo)) {
			return "dev/pim_new.png";
		}
		//已修改
		if (LockUtil.isModified(mo)) {
			return "dev/pim_edit.png";
		}
		//独占锁
		if (LockUtil.isLockExclusive(mo)) {
			return "dev/pim_lock_exclusive.png";
		}
		//锁定
		if (LockUtil.isLockJoin(mo)) {
			return "dev/pim_lock_join.png";
		}
		return "dev/pim.png";
	}

	/**
	 * 获取需求图标
	 *
	 * @return
	 */
	public static String getDevRequirementIcon() {
		return "dev/requirement_16.png";
	}

	/**
	 * 获取枚举图标
	 *
	 * @return
	 */
	public static String getEnumIcon() {
		return "dfc/number_16.png";
	}

	/**
	 * 获取关系图标
	 *
	 * @return
	 */
	public static String getRelationIcon() {
		return "dfc/relation.png";
	}

	/**
	 * 获取待办图标
	 *
	 * @return
	 */
	public static String getDevBacklogIcon() {
		return "dev/backlog_16.png";
	}

	/**
	 * 获取环境的图标
	 *
	 * @return
	 */
	public static String getEnvMoIcon(SVEnvMo mo) {
		//如果为null, 返回正常图标
		if (mo == null) {
			// Environment objects follow the same state order; only the exclusive and join file
			// names drop the lock_ part.
			return "dev/env.png";
		}
		//已删除
		if (LockUtil.isDeleted(mo)) {
			return "dev/env_offline.png";
		}
		//已创建
		if (LockUtil.isCreated(mo)) {
			return "dev/env_add.png";
		}
		//已修改
		if (LockUtil.isModified(mo)) {
			return "dev/env_edit.png";
		}
		//独占锁
		if (LockUtil.isLockExclusive(mo)) {
			return "dev/env_exclusive.png";
		}
		//锁定
		if (LockUtil.isLockJoin(mo)) {
			return "dev/env_join.png";
		}
		return "dev/env.png";
	}

	/**
	 * 获取环境变量相关图表
	 *
	 * @param var
	 * @return
	 */
	public static String getEnvTypeIcon(EnvVariable var) {
		// A null variable gets the same plain variable icon that an untyped EnvMo variable gets at
		// the end.
		if (var == null) {
			return "com/ide/variable.png";
		}

		//SVEnvVariable使用的图标
		if (var instanceof SVEnvVariable) {
			// For SVEnvVariable the type flags are tested as datasource, function, expression,
			// password, property, server info, and the first true flag wins; property and server
			// info share their icons with the non-SV branch below.
			if (var.isDatasource()) {
				return "dev/locked_ds.png";
			} else if (var.isFunction()) {
				return "dev/locked_function.png";
			} else if (var.isExpression()) {
				return "dev/locked_expression.png";
			} else if (var.isPassword()) {
				return "dev/locked_password.png";
			} else if (var.isProperty()) {
				return "dfc/property_16.png";
			} else if (var.isServerInfo()) {
				return "dfc/server2.png";
			} else {
				return "dev/locked_variable.png";
			}
		}

		//EnvMo的图标
		if (var.isDatasource()) {
			// Any other EnvVariable uses this unlocked icon set, tested in the same flag order.
			return "dfc/ds_16.png";
		} else if (var.isFunction()) {
			return "com/ide/function_16.png";
		} else if (var.isExpression()) {
			return "com/ide/expression.png";
		} else if (var.isPassword()) {
			return "dfc/password_16.png";
		} else if (var.isProperty()) {
			return "dfc/property_16.png";
		} else if (var.isServerInfo()) {
			return "dfc/server2.png";
		} else {
			return "com/ide/variable.png";
		}
	}

	/**
	 * The flow is dereferenced at once, so it must not be null; EFlowMo is tested before the kind
	 * flags, and a schedule rule selects the clock variant.
	 */
	public static String getFlowIcon(DCoreRoot flow) {
		if (flow.isActive()) { //启用状态
			if (flow instanceof EFlowMo) {
				if (((EFlowMo) flow).hasScheduleRule()) {
					return "eflow/eflow_clock_26.png"; //定时执行EFlow
				}
				return "eflow/eflow_26.png"; //正常EFlow
			} else if (flow.isScheduledFlow() || flow.isSvScheduledFlow()) {
				return "dfc/scheduled_flow.png"; //调度流程 或 SV调度
			} else if (flow.isFixedFlow()) {
				return "dev/flow.png"; //普通流程
			} else if (flow.isTempFlow()) {
				// Temp flows get the same icon whether active or not.
				return "dfc/core_job_16.png"; //临时流程 temp flow
			}
		} else { //非启用
			if (flow instanceof EFlowMo) {
				if (((EFlowMo) flow).hasScheduleRule()) {
					return "eflow/eflow_clock_gray_26.png"; //定时执行EFlow
				}
				return "eflow/eflow_gray_26.png"; //正常EFlow
			} else if (flow.isScheduledFlow() || flow.isSvScheduledFlow()) {
				return "dev/flow_suspend.png"; //调度流程
			} else if (flow.isFixedFlow()) {
				return "dev/flow_suspend.png"; //普通流程
			} else if (flow.isTempFlow()) {
				return "dfc/core_job_16.png"; //临时流程 temp flow
			}
		}
		// Reached when no kind flag holds, active or not; an inactive flow of unknown kind
		// therefore gets the normal flow icon rather than a suspended one.
		return "dev/flow.png";
	}


	/**
	 * @return dfc/entity_16.png
	 */
	public static String getEntityIcon() {
		return "dfc/entity_16.png";
	}

	//************************************************************* actions **************************************************************************

	/**
	 * 打开PSM
	 *
	 * @param mo psm
	 * @throws Exception
	 */
	public static void openPSM(ManagedData mo) throws Exception {
		// Opens with no listener and with the wait dialog.
		openPSM(mo, null);
	}

	/**
	 * 打开PSM
	 *
	 * @param mo   psm
	 * @param lsnr lsnr
	 * @throws Exception
	 */
	public static void openPSM(ManagedData mo, OpenerListener lsnr) throws Exception {
		openPSM(mo, lsnr, true);
	}

	/**
	 * 打开PSM<br>
	 * 是否显示等待框
	 *
	 * @param mo    psm
	 * @param lsnr  lsnr
	 * @param wdlog 等待框
	 * @throws Exception
	 */
	public static void openPSM(
			ManagedData mo, OpenerListener lsnr, boolean wdlog)
			throws Exception {
		// A null PSM is rejected with a localized message before any dialog is shown.
		if (mo == null) {
			throw new Exception(dfcutil.getString("PSM is invalid or deleted"));
		}
		// With wdlog false the open runs directly on the calling thread; with true, JWaitDialog
		// calls _doOpenPSM by name with {mo, lsnr}, which must match that method's parameters.
		if (!wdlog) {
			_doOpenPSM(mo, lsnr);
		} else {
			JWaitDialog.showWaitDialog(//
					dfcutil.getString("Open PSM"),//
					CNClientUtil.getTopoWindow(),//
					SvGuiUtil.class,//
					"_doOpenPSM", new Object[]{mo, lsnr});
		}
	}

	/**
	 * Must stay public static with the parameters (ManagedData, OpenerListener), since openPSM
	 * refers to it only by name.
	 */
	public static void _doOpenPSM(ManagedData mo, OpenerListener lsnr)
			throws Exception {
		// A saved PSM (positive ID) is reloaded by RDN through getSimpleMo, so the opener gets the
		// server copy; an unsaved one (negative ID) is kept and handed over through setCreatePsm
		// below. An ID of exactly 0 is neither reloaded nor passed as a new PSM.
		if (mo.getID() > 0) {
			mo = dfcutil.getDfcIntf().getSimpleMo(mo.getRDN(), false);
		}

		SvPsmOpener opener = GuiPluginMgr.newInstance(
				SvPsmOpener.class, mo.getRDN());
		opener.setListner(lsnr);

		/* 新建的，传MO进去 */
		if (mo.getID() < 0) {
			opener.setCreatePsm(mo);
		}
		// The event is asynchronous, so this returns before the tab exists.
		fireMainTabOpener(opener);
	}

	/**
	 * 打开GuiPSM<br>
	 * 是否强制刷新
	 *
	 * @param mo           psm
	 * @param forceRreopen 强制刷新
	 * @throws Exception
	 */
	public static void openGuiPSM(ManagedData mo, boolean forceRreopen)
			throws Exception {
		// Unlike openPSM, this variant always shows the wait dialog and calls _doOpenGuiPSM by
		// name with {mo, forceRreopen}.
		if (mo == null) {
			throw new Exception(dfcutil.getString("PSM is invalid or deleted"));
		} else {
			JWaitDialog.showWaitDialog(//
					dfcutil.getString("Open PSM"),//
					CNClientUtil.getTopoWindow(),//
					SvGuiUtil.class,//
					"_doOpenGuiPSM",//
					new Object[]{mo, forceRreopen});
		}
	}

	public static void _doOpenGuiPSM(ManagedData mo, boolean forceRreopen)
			throws Exception {
		// Unlike _doOpenPSM, there is no reload from the server here and no listener is set.
		SvPsmOpener opener = GuiPluginMgr.newInstance(
				SvPsmOpener.class, mo.getRDN());
		opener.setForceRefresh(forceRreopen);
		// A negative ID marks an unsaved PSM; any other ID, including 0, is passed as the GUI PSM.
		if (mo.getID() < 0) {
			opener.setCreatePsm(mo);
		} else {
			opener.setGuiPsm(mo);
		}
		fireMainTabOpener(opener);
	}

	/**
	 * 打开psm model
	 *
	 * @param modelTag sv model
	 * @param pim      model所属PIM
	 * @throws Exception
	 */
	public static void openSvModel(SVModelTag modelTag, Model pim)
			throws Exception {
		// Runs on the calling thread with no wait dialog; the opener takes both the tag and its
		// owning PIM.
		SvModelOpener opener = GuiPluginMgr.newInstance(
				SvModelOpener.class, modelTag, pim);
		fireMainTabOpener(opener);
	}

	/**
	 * 打开Model
	 *
	 * @param pim opener要用到的PIM
	 */
	public static void openModel(Model pim) {
		ModelOpener opener = GuiPluginMgr.newInstance(ModelOpener.class, pim);
		fireMainTabOpener(opener);
	}

	/**
	 * 打开批量关系视图
	 *
	 * @param flow 一个mo对象
	 */
	public static void openNewRelation(DCoreRoot flow) {
		BatchRelationViewOpener opener = GuiPluginMgr.newInstance(BatchRelationViewOpener.class, flow);
		fireMainTabOpener(opener);
	}

	/**
	 * 发送 Opener
	 *
	 * @param opener
	 */
	public static void fireMainTabOpener(EditorOpenerIntf opener) {
		// Every open method in this class funnels through here; the event carries only the opener,
		// and the editor area acts on it asynchronously.
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, opener);
	}

	/**
	 * 打开PSM列表
	 *
	 * @param subject
	 * @param pim
	 * @throws Exception
	 */
	public static void openPsmList(
			SVSubject subject, Model pim)
			throws Exception {
		SvPsmListOpener opener = GuiPluginMgr.newInstance(
				SvPsmListOpener.class, subject, pim);
		fireMainTabOpener(opener);
	}

	public static void openEnvVarTable(
			SVSubject subject, SVEnvMo env)
			throws Exception {
		SvEnvVarTableOpener opener = GuiPluginMgr.newInstance(SvEnvVarTableOpener.class, subject, env);
		fireMainTabOpener(opener);
	}

	public static void openEnvVarEditor(EnvVariable var) throws Exception {
		// Opens with no subject, which the opener receives as null.
		openEnvVarEditor(var, null);
	}

	/**
	 * 打开env var editor
	 *
	 * @param var
	 * @throws Exception
	 */
	public static void openEnvVarEditor(EnvVariable var, SVSubject subject)
			throws Exception {
		// Shows a wait dialog with an empty title and calls _doOpenEnvVarEditor by name with {var,
		// subject}.
		JWaitDialog.showWaitDialog(//
				"", //
				CNClientUtil.getTopoWindow(),//
				SvGuiUtil.class,//
				"_doOpenEnvVarEditor",//
				new Object[]{var, subject});
	}

	public static void _doOpenEnvVarEditor(EnvVariable var, SVSubject subject)
			throws Exception {
		// A saved variable (positive ID) is refetched in full by RDN through getMo and cast back
		// to EnvVariable; unsaved or zero-ID variables are opened as passed.
		if (var.getID() > 0) {
			var = (EnvVariable) dfcutil.getDfcIntf().getMo(var.getRDN());
		}
		SvEnvVarOpener opener = GuiPluginMgr.newInstance(
				SvEnvVarOpener.class, var, subject);
		fireMainTabOpener(opener);
	}

	/**
	 * 打开enum editor
	 *
	 * @param mdEnum enum
	 * @throws Exception
	 */
	public static void openEnumEditor(MDEnum mdEnum) throws Exception {
		// Shows a wait dialog with an empty title and calls _doOpenEnumEditor by name with
		// {mdEnum}.
		JWaitDialog.showWaitDialog(//
				"",//
				CNClientUtil.getTopoWindow(),//
				SvGuiUtil.class,//
				"_doOpenEnumEditor",//
				new Object[]{mdEnum});
	}

	public static void _doOpenEnumEditor(MDEnum mdEnum) throws Exception {
		EnumOpener opener = GuiPluginMgr.newInstance(EnumOpener.class, mdEnum);
		fireMainTabOpener(opener);
	}

	/**
	 * 判断是否为Psm
	 *
	 * @param mo
	 * @return
	 */
	public static boolean isSvPsm(ManagedData mo) {
		// Anything that is not an MDBase, null included, is false; otherwise the server decides
		// whether the object's model RDN inherits from the SVPSM class. Checked failures are
		// rethrown unchecked.
		try {
			if (!(mo instanceof MDBase)) {
				return false;
			}
			return dfcutil.getDfcIntf().isInheritedFromClass(//
					((MDBase) mo).getModelRDN(), MDUtil.getClassNameForMo(SVPSM.class));
		} catch (Exception exp) {
			throw new RuntimeException(exp);
		}
	}

	/**
	 * 返回数据类型: 0 未知, 1 PIM, 2 PSM, 3 GuiPsm
	 *
	 * @param mo
	 * @return
	 */
	public static int getSvMoType(ManagedData mo) {
		// The order matters: a direct SVPSM instance is 2 before any server call; a PSM by model
		// inheritance is 3 only while exclusively locked; otherwise PIM inheritance gives 1. A
		// PSM-derived object without an exclusive lock falls through to the PIM check.
		try {
			if (!(mo instanceof MDBase)) {
				return 0;
			}
			if (mo instanceof SVPSM) {
				return 2;
			}
			if (isSvPsm(mo) && LockUtil.isLockExclusive(mo)) {
				return 3;
			}
			if (dfcutil.getDfcIntf().isInheritedFrom(//
					((MDBase) mo).getModelRDN(), dfcutil.getDfcIntf().getPIMBaseModel().getRDN())) {
				return 1;
			}
			return 0;
		} catch (Exception exp) {
			exp.printStackTrace();
			return 0;
		}
	}


	/**
	 * SubjectRDN + ModelRDN
	 *
	 * @param subject
	 * @param model
	 * @return
	 */
	public static String getPimGroupKey(SVSubject subject, Model model) {
		// Neither the subject nor the model may be null, since both are dereferenced for their
		// RDNs.
		return getPimGroupKey(subject.getRDN(), model.getRDN());
	}

	/**
	 * @param subjectRdn
	 * @param modelRdn
	 * @return subjectRdn + "_|_" + modelRdn
	 */
	public static String getPimGroupKey(String subjectRdn, String modelRdn) {
		// For example, subject RDN "sub1" and model RDN "pimA" give "sub1_|_pimA"; the separator
		// keeps distinct pairs from joining into the same key unless an RDN itself contains "_|_".
		return subjectRdn + "_|_" + modelRdn;
	}


	/**
	 * 关闭 DockView
	 *
	 * @param dockView
	 */
	public static void closeMainTabView(DFCBaseDockView dockView) {
		// Closes silently by default.
		closeMainTabView(dockView, true);
	}

	/**
	 * 关闭 DockView
	 *
	 * @param dockView
	 * @param isForceSilence
	 */
	public static void closeMainTabView(
			DFCBaseDockView dockView, boolean isForceSilence) {
		// The view is closed by its dock key string, so closing by view or by key gives the same
		// event.
		closeMainTabView(dockView.getDockKey().getKey(), isForceSilence);
	}

	/**
	 * @param dockKey
	 */
	public static void closeMainTabView(String dockKey) {
		closeMainTabView(dockKey, true);
	}

	/**
	 * @param dockKey
	 * @param isForceSilence
	 */
	public static void closeMainTabView(
			String dockKey, boolean isForceSilence) {
		// The close is asynchronous, so the tab may still be open when this returns.
		dfcutil.fireAsyncGuiEvent(
				AllGuiEvents.CLOSE_MAIN_EDITOR_TAB, dockKey, //
				isForceSilence);
	}

	/**
	 *
	 * @param dec CodeDeclareInfo
	 */
	public static void gotoJavaDeclaration(CodeDeclareInfo dec) {
		// Tries a direct code lookup for the class name first; failing that, it searches by simple
		// name with no result limit and keeps only exact full-name matches, then opens the single
		// match, offers a popup for several, or shows the declaration's log string for none. Any
		// Throwable also ends in that message.
		try {
			String sFullClassName = dec.getName();
			// The declared name is passed through LvJavac.getMainClassName, and the result is the
			// key for both the direct lookup and the search.
			sFullClassName = LvJavac.getMainClassName(sFullClassName);

			String javaCodeRDN = dfcutil.getDfcIntf().findJavaCodeRdn(//
					null, sFullClassName, true);
			if (!ToolUtilities.isStringEmpty(javaCodeRDN)) {//找到对应的JavaCode ,直接强制定位
				openJavaEditorAndLocate(javaCodeRDN, dec);
				return;
			}
			List<ClassNameInfoExt> lstClazz = new ArrayList<ClassNameInfoExt>();
			List<ClassNameInfoExt> lstClzInfo = dfcutil.getDfcIntf().searchClassInfo(//
					LvJavac.getSimpleName(sFullClassName), false,
					Integer.MAX_VALUE);
			if (lstClzInfo != null) {
				for (ClassNameInfoExt ext : lstClzInfo) {
					if (ToolUtilities.isStringEqual(ext.getClassFullName(), //
							sFullClassName)) {
						lstClazz.add(ext);
					}
				}
			}
			// No exact match leaves this branch empty and falls through to the message dialog
			// after the if chain.
			if (ToolUtilities.isObjectEmpty(lstClazz)) {
			} else if (lstClazz.size() == 1) {//只有一个,直接强制定位
				ClassNameInfoExt selClazz = lstClazz.get(0);
				openJavaEditorAndLocate(selClazz.getCodeRDN(), dec);
				return;
			} else {//否则选择
				// Each menu item is labelled "SimpleName - project" and carries its match as the
				// user object, so the listener can read it back from the event source.
				JPopupMenu pop = new JPopupMenu();
				for (ClassNameInfoExt clzz : lstClazz) {
					GuiUtil.JUserMenuItem item = new GuiUtil.JUserMenuItem(//
							clzz.getClassSimpleName() + " - " + clzz.getProjectName(), //
							GuiResource.getIcon("dev/java.png"));
					item.setUserObject(clzz);
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							GuiUtil.JUserMenuItem item = (GuiUtil.JUserMenuItem) e.getSource();
							ClassNameInfoExt clazz = (ClassNameInfoExt) item.getUserObject();
							openJavaEditorAndLocate(//
									clazz.getCodeRDN(), dec);
						}
					});
					pop.add(item);
				}
				pop.show(CNClientUtil.getTopoWindow(), GuiUtil.getMousePointOnScreen().x,
						GuiUtil.getMousePointOnScreen().y);
				return;
			}
			// Reached only when the search found no exact match.
			JOptionPane.showMessageDialog(//
					CNClientUtil.getTopoWindow(), dec.toLogString());
		} catch (Throwable err) {
			err.printStackTrace();
			JOptionPane.showMessageDialog(//
					CNClientUtil.getTopoWindow(), dec.toLogString());
		}
	}

	/**
	 * 定位GuiPsm中Element的声明位置
	 *
	 * @param sEnv
	 * @param sName       Block/Event Name/EnvVar/Outlet/Task
	 * @param originClass 类型
	 * @param subject
	 * @throws Exception
	 */
	public static void gotoDeclaration(
			String sEnv, final String sName, Class originClass, SVSubject subject)
			throws Exception {
		// The name is resolved in one of three ways: an $ENV_ prefix is reduced to the variable
		// name, a FunctionWrapper subclass keeps the name, and any other non-null class is
		// searched as a Java class and ends there. A null class keeps the name and goes on to the
		// environment lookup.
		String varName = sName;
		if (sName.startsWith("$ENV_")) {
			varName = EnvVariable.getVarNameFromParam(sName);
		} else if (ToolUtilities.isInheritFrom(originClass, FunctionWrapper.class)) {
			varName = sName;
		} else if (originClass != null) {
			List<ClassNameInfoExt> lstClazz = new ArrayList<ClassNameInfoExt>();
			List<ClassNameInfoExt> lstClzInfo = dfcutil.getDfcIntf().searchClassInfo(//
					originClass.getSimpleName(), false, Integer.MAX_VALUE);
			if (lstClzInfo != null) {
				for (ClassNameInfoExt ext : lstClzInfo) {
					if (ToolUtilities.isStringEqual(ext.getClassFullName(), //
							originClass.getName())) {
						lstClazz.add(ext);
					}
				}
			}
			// With no exact match nothing is opened and no message is shown, unlike
			// gotoJavaDeclaration.
			if (ToolUtilities.isObjectEmpty(lstClazz)) {
			} else if (lstClazz.size() == 1) {//只有一个
				ClassNameInfoExt selClazz = lstClazz.get(0);
				showAndLocateCodeDec(selClazz, sName);
			} else {//否则选择
				JPopupMenu pop = new JPopupMenu();
				for (ClassNameInfoExt clzz : lstClazz) {
					GuiUtil.JUserMenuItem item = new GuiUtil.JUserMenuItem(//
							clzz.getClassSimpleName() + " - " + clzz.getProjectName(), //
							GuiResource.getIcon("dev/java.png"));
					item.setUserObject(clzz);
					item.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent e) {
							GuiUtil.JUserMenuItem item = (GuiUtil.JUserMenuItem) e.getSource();
							ClassNameInfoExt clazz = (ClassNameInfoExt) item.getUserObject();
							showAndLocateCodeDec(clazz, sName);
						}
					});
					pop.add(item);
				}
				pop.show(CNClientUtil.getTopoWindow(), GuiUtil.getMousePointOnScreen().x, GuiUtil.getMousePointOnScreen().y);
			}
			// Class-based lookups return here, so they never reach the environment variable
			// lookup.
			return;
		}
		EnvVariable varMo = null;
		// Without a subject the variable is looked up by environment name alone; with one, the
		// environment is first resolved within the subject's RDN, and a missing environment leaves
		// the variable null.
		if (subject == null) {
			varMo = dfcutil.getDfcIntf().getEnvVar(sEnv, varName);
		} else {
			EnvMO env = dfcutil.getDfcIntf().getEnvMo(sEnv, subject.getRDN());
			if (env != null) {
				varMo = dfcutil.getDfcIntf().getEnvVar(env, varName);
			}
		}
		// A variable that is not found is silently ignored.
		if (varMo != null) {
			// The subject is not passed on, so the editor opens with a null subject even when one
			// was given.
			openEnvVarEditor(varMo);
		}
	}

	/**
	 * 打开编辑器
	 *
	 * @param javaCodeRdn
	 * @param dec
	 */
	public static void openJavaEditorAndLocate(String javaCodeRdn, CodeDeclareInfo dec) {
		// Opens the editor, then sends the declaration event with the same RDN so that the editor
		// can locate the declaration.
		JavaCodeRdnOpener.openEditor(javaCodeRdn);
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_JAVA_DECLARATION, javaCodeRdn, dec);
	}

	/**
	 * @param classInfo
	 * @param syntax    语法:Field/Method/CLass
	 */
	public static void showAndLocateCodeDec(
			ClassNameInfoExt classInfo, String syntax) {
		// The editor is opened in every case, including when the name equals the class's simple
		// name and no event is sent.
		JavaCodeRdnOpener.openEditor(classInfo.getCodeRDN());
		CodeDeclareInfo typeDec = new CodeDeclareInfo(classInfo.getClassFullName(),//
				classInfo.getClassSimpleName(), 1);
		// When the name equals the class's simple name, only the editor is opened. Otherwise the
		// kind of member is not known, so it is sent first as a field (2) and then as a method (3),
		// each on its own type declaration.
		if (!ToolUtilities.isStringEqual(classInfo.getClassSimpleName(), syntax)) {
			//1,Field
			CodeDeclareInfo fieldDec = new CodeDeclareInfo(syntax, syntax, 2);
			typeDec.addChild(fieldDec);
			dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_JAVA_DECLARATION, //
					classInfo.getCodeRDN(), typeDec);
			//2,Method
			CodeDeclareInfo methDec = new CodeDeclareInfo(syntax, syntax, 3);
			// A new type declaration carries the method child, since the field event still holds
			// the first one.
			typeDec = new CodeDeclareInfo(classInfo.getClassFullName(),//
					classInfo.getClassSimpleName(), 1);
			typeDec.addChild(methDec);
			dfcutil.fireAsyncGuiEvent(AllGuiEvents.SHOW_JAVA_DECLARATION, //
					classInfo.getCodeRDN(), typeDec);
		}
	}

	/**
	 * 在TreePanel中定位RDN
	 *
	 * @param pimRdn
	 */
	public static void selectPIMOnTree(String pimRdn) throws Exception {
		// The synchronous expand of the PIM's folder finishes before the asynchronous select is
		// queued, so the node's parent is expanded first. Unlike the other select methods, this
		// expand is sent the folder's RDN through DNParser and no flag.
		String folder = dfcutil.getDfcIntf().getFolderOfPIM(pimRdn);
		if (folder != null) {
			dfcutil.fireSyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_NODE, DNParser.getRDN(folder));
		}
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_NODE, DNParser.getRDN(pimRdn), true);
	}

	/**
	 * 在TreePanel中定位RDN
	 *
	 * @param dfpRdn
	 */
	public static void selectDfpOnTree(String dfpRdn) throws Exception {
		// When the DFP has a root DFP, the tree is expanded at the root's folder; otherwise at the
		// DFP's own folder.
		DFP rootDFP = dfcutil.getDfcIntf().getRootDFP(dfpRdn);
		ManagedData folder = null;
		if (rootDFP != null) {
			folder = dfcutil.getDfcIntf().getFolderOfMo(rootDFP.getRDN());
		} else {
			folder = dfcutil.getDfcIntf().getFolderOfMo(dfpRdn);
		}
		if (folder != null) {
			dfcutil.fireSyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_NODE, //
					folder.getRDN(), true);
		}
		// The select is sent whether or not a folder was found.
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_NODE, DNParser.getRDN(dfpRdn), true);
	}

	/**
	 * 在TreePanel中定位RDN
	 *
	 * @param flowRdn
	 */
	public static void selectFlowOnTree(String flowRdn) throws Exception {
		// Flows find their folder through getFolderOfFlow; eflows below use the generic
		// getFolderOfMo.
		ManagedData folder = dfcutil.getDfcIntf().getFolderOfFlow(flowRdn);
		if (folder != null) {
			dfcutil.fireSyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_NODE, folder.getRDN(), true);
		}
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_NODE, DNParser.getRDN(flowRdn), true);
	}

	/**
	 * 在TreePanel中定位RDN
	 *
	 * @param flowRdn
	 */
	public static void selectEFlowOnTree(String flowRdn) throws Exception {
		ManagedData folder = dfcutil.getDfcIntf().getFolderOfMo(flowRdn);
		if (folder != null) {
			dfcutil.fireSyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_NODE, folder.getRDN(), true);
		}
		dfcutil.fireAsyncGuiEvent(AllGuiEvents.SV_HOME_EXPAND_AND_SELECT_NODE, DNParser.getRDN(flowRdn), true);
	}

	public static boolean supportResMgr() {
		// Always returns true; it takes no input.
		return true;
	}

	/**
	 * 直接从GUI中已打开的DFP面板读取源
	 *
	 * @param psm
	 * @return
	 */
	public static List<String> getCmpSourceFromGui(ManagedData psm) {
		// Reads the source cells from the DFP pattern tab that is already open, with no server
		// call. It returns null when the top window is not a DevMainFrame, when no main tab
		// matches the parent DFP's RDN, or when that tab is not a DFPatternPanel.
		String dfp = PIMBase.getParentDFP(psm);
		JFrame frm = CNClientUtil.getTopoWindow();
		if (!(frm instanceof DevMainFrame)) {
			return null;
		}
		Dockable dfpPattern = ((DevMainFrame) frm).findInMainTabPanel(
				DNParser.getRDN(dfp));
		if (dfpPattern == null || !(dfpPattern instanceof DFPatternPanel)) {
			return null;
		}
		// The cells are looked up by the PSM's RDN within the open panel.
		return ((DFPatternPanel) dfpPattern).getSourceCells(psm
				.getRDN());
	}

}
