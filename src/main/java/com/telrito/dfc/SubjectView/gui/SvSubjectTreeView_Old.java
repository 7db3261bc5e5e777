/*
 * A dockable Swing tree of subject-view data for the current user, built on PhysicalTreeView.
 * Under each SVSubject, getChildList inserts four virtual group nodes (PIM, PSM, data flow,
 * environment) and loads their children from the server through dfcutil.getDfcIntf(). A popup
 * menu, rebuilt on every right click, drives create, check-out, check-in, offline, unlock and
 * revert actions; the longer ones run through wait or progress dialogs that call back into the
 * public "_do..." methods by name. Server notifications registered in initGuiEventLsnr patch,
 * reload or remove nodes. PSM group counts arrive through a batching LazyPool, and a timer feeds
 * flow statistics into a status panel while a flow is selected.
 */
package com.telrito.dfc.SubjectView.gui;

import com.telrito.client.util.CNClientUtil;
import com.telrito.client.util.EventQ.GuiEvent;
import com.telrito.client.util.EventQ.GuiEventListener;
import com.telrito.client.util.MBox;
import com.telrito.client.util.lazy.LazyPool;
import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.DNParser;
import com.telrito.common.util.DetailErrorMsg;
import com.telrito.common.util.EventNotify.EvtNotifyReceiver;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEImpl;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.LockUtil;
import com.telrito.dfc.SubjectView.SvPsmStastic;
import com.telrito.dfc.SubjectView.gui.MainEditor.SvFlowOpener;
import com.telrito.dfc.gui.AllGuiEvents;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.gui.CustomView.PsmFilterSettingPanel;
import com.telrito.dfc.gui.coreJob.DCoreStasticPanel;
import com.telrito.dfc.gui.coreJob.SvFlowStasticPanel;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.dfc.gui.env.EnvMgrPanel;
import com.telrito.dfc.gui.model.MdaFileFilter;
import com.telrito.dfc.gui.model.ModelTreeView;
import com.telrito.dfc.gui.physical.MoNode;
import com.telrito.dfc.gui.physical.PhysicalTreeView;
import com.telrito.dfc.mgr.DCoreStastic;
import com.telrito.dfc.mgr.env.Env;
import com.telrito.dfc.mgr.importExport.DataUtil;
import com.telrito.dfc.mgr.mda.PsmSimpleObject;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.RootMD;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.model.Model;
import com.telrito.model.mgr.MDUtil;
import com.project.gui.common.GuiResource;
import com.project.gui.common.GuiUtil;
import com.project.gui.common.JWaitDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeSet;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.ListSelectionModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreePath;

import modeldef.com.telrito.dfc.SubjectView.SVBase;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCorePool;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCoreRoot;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvMo;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVEnvVariable;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVLink;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVModelTag;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVPSM;
import modeldef.com.telrito.dfc.datacore.DCorePool;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;
import modeldef.com.telrito.dfc.mda.PIMBase;
import modeldef.com.telrito.env.EnvVariable;

/**
 * Tree view whose nodes mix server objects (SVSubject, SVModelTag, SVEnvMo, SVDCoreRoot, PSM data)
 * with client-only VMO nodes. Children come from getChildList, labels and icons from renderMoNode,
 * and menu actions from updatePopupMenu; all server work goes through dfcutil.getDfcIntf() with
 * CNClientUtil.getUser() as the acting user.
 */
public class SvSubjectTreeView_Old extends PhysicalTreeView {

	/**
	 * Menu items created in jbInit and re-added to a fresh popup in updatePopupMenu. Items
	 * registered with "this" are dispatched by source identity in actionPerformed; the rest carry
	 * their own listeners, which show any exception in an error dialog.
	 */
	JMenuItem			jMItem_CreatePSM;
	JMenuItem			jMItem_CreatePIM;
	JMenuItem			jMItem_CreateEnv;
	JMenuItem			jMItem_CreateEnvVar;
	JMenuItem jMItem_CheckOutPSM;
	JMenuItem			jMItem_CheckOutFlow;
	JMenuItem			jMItem_CheckOutPIM;
	JMenuItem			jMItem_CheckOutEnv;
	JMenuItem			jMItem_CheckOutEnvVar;
	JMenuItem			jMItem_Deletelocal;
	JMenuItem			jMItem_UndeleteLocal;
	JMenuItem			jMItem_CheckIn;
	JMenuItem			jMItem_Unlock;
	JMenuItem			jMItem_Revert;
	public JMenuItem	jMItem_ImportPsmExcel;

	/**
	 * Flow statistics strip, hidden until a DCoreRoot is selected (OnTreeSelChange) and filled by
	 * _doRefreshStastic on the timer.
	 */
	DCoreStasticPanel	jStatusPanel;

	public SvSubjectTreeView_Old() {
		jTree.setRowHeight(18);
		jMItem_SingleClickExpand.setSelected(false);
		getDockKey().setName(dfcutil.getString("Subject Task"));
		getDockKey().setIcon(GuiResource.getIcon("dfc/subject_16.png"));
		// Deferred expansion of the root to two levels, so the subjects appear opened once the
		// tree has loaded.
		GuiUtil.expandTreeLater(jTree, _root, 2);
	}

	@Override
	public void jbInit() {

		// The parent's setup runs first; the status panel is then appended to _mainBox and the
		// refresh timer started.
		super.jbInit();

		jStatusPanel = new SvFlowStasticPanel();
		// Caps the strip at 45 pixels high so the box layout does not stretch it.
		jStatusPanel.setMaximumSize(new Dimension(1024, 45));
		jStatusPanel.setVisible(false);
		_mainBox.add(jStatusPanel);

		// initRefreshTimer is synchronized and guarded by a null check, so repeated jbInit calls
		// still leave one timer per view.
		initRefreshTimer();

		jMItem_CreatePSM = new JMenuItem(dfcutil.getString("Create New PSM"), GuiResource.getIcon("dev/pool_add.png"));
		jMItem_CreatePSM.addActionListener(this);

		jMItem_CreatePIM = new JMenuItem(dfcutil.getString("Create New PIM"), GuiResource.getIcon("dev/pim_new.png"));
		jMItem_CreatePIM.addActionListener(this);

		jMItem_CheckOutPSM = new JMenuItem(dfcutil.getString("Check Out"), GuiResource.getIcon("dev/checkout_16.png"));
		// Check-out and the other lock actions below use their own anonymous listeners, not
		// actionPerformed; each catches the checked exceptions of its handler and shows them with
		// DetailErrorMsg.
		jMItem_CheckOutPSM.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnCheckout();
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
				}
			}
		});

		jMItem_CheckOutFlow = new JMenuItem(dfcutil.getString("Check Out Flow"),
				GuiResource.getIcon("dev/checkout_job_16.png"));
		jMItem_CheckOutFlow.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnCheckoutFlow();
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
				}
			}
		});

		jMItem_CheckOutPIM = new JMenuItem(dfcutil.getString("Check Out PIM"),
				GuiResource.getIcon("dev/checkout_pim.png"));
		jMItem_CheckOutPIM.addActionListener(this);

		jMItem_CheckOutEnv = new JMenuItem(dfcutil.getString("Check Out Environment"),
				GuiResource.getIcon("dev/checkout_env.png"));
		jMItem_CheckOutEnv.addActionListener(this);
		jMItem_CreateEnv = new JMenuItem(dfcutil.getString("Create New Environment"),
				GuiResource.getIcon("dev/env_add.png"));
		jMItem_CreateEnv.addActionListener(this);

		jMItem_CreateEnvVar = GuiUtil.createMenuItem(dfcutil.getString("New Variable"),
				GuiResource.getIcon("dev/variable_add.png"), this);
		jMItem_CheckOutEnvVar = new JMenuItem(dfcutil.getString("Check Out Env Variable"),
				GuiResource.getIcon("dev/checkout_var.png"));
		jMItem_CheckOutEnvVar.addActionListener(this);

		jMItem_Deletelocal = new JMenuItem(dfcutil.getString("Offline"), GuiResource.getIcon("dev/recycle_16.png"));
		jMItem_Deletelocal.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnOffline();
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
				}
			}
		});

		jMItem_UndeleteLocal = new JMenuItem(dfcutil.getString("Undelete"),
				GuiResource.getIcon("dev/undelete_16.png"));
		jMItem_UndeleteLocal.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnBtnOnline();
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
				}
			}
		});

		jMItem_CheckIn = new JMenuItem(dfcutil.getString("Check In"), GuiResource.getIcon("dev/checkin_16.png"));
		// Catches Throwable, not Exception, because OnCheckIn and the check-in chain declare
		// Throwable.
		jMItem_CheckIn.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnCheckIn();
				} catch (Throwable exp) {
					DetailErrorMsg.showError(exp);
				}
			}
		});

		jMItem_Unlock = new JMenuItem(dfcutil.getString("Unlock SV Node"), GuiResource.getIcon("dev/unlock_16.png"));
		jMItem_Unlock.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnUnlock();
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
				}
			}
		});

		jMItem_Revert = new JMenuItem(dfcutil.getString("Revert"), GuiResource.getIcon("dev/revert_16.png"));
		jMItem_Revert.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					OnRevert();
				} catch (Exception exp) {
					DetailErrorMsg.showError(exp);
				}
			}
		});

		jMItem_ImportPsmExcel = new JMenuItem(dfcutil.getString("Import PSM Excel"),
				GuiResource.getIcon("dfc/importExcel.png"));
		jMItem_ImportPsmExcel.addActionListener(this);
	}

	@Override
	public ManagedData getDefaultRoot() throws Exception {
		// The tree's top object is the server's SV root; getChildList then lists its SV nodes.
		return dfcutil.getDfcIntf().getSVRoot();
	}

	@Override
	protected Collection<MDBase> sortModelList(Collection<MDBase> lstModel) {
		// Entries whose CLASS string contains "SVSubject" are moved to the front and all others
		// keep their order. Inserting at index 0 reverses the subjects among themselves:
		// [A(subject), B, C(subject)] becomes [A], then [A, B], then [C, A, B].
		List<MDBase> sorted = new ArrayList<>();
		for (MDBase model : lstModel) {
			if (model.getCLASS().indexOf(SVSubject.class.getSimpleName()) >= 0) {
				sorted.add(0, model);
			} else
				sorted.add(model);
		}
		return sorted;
	}

	/**
	 * Tree node for an SVModelTag that also holds the tag's local PIM Model, fetched once in
	 * newMoNode. renderMoNode takes the label from that model, and modifyMO and
	 * OnDoubleClickTreeNode pass it to the model editor, so those casts rely on every tag node
	 * being built here.
	 */
	public static class ModelTagNode extends MoNode {
		Model _localPIM;

		public ModelTagNode(MDBase node) {
			super(node);
		}

		public Model getLocalPIM() {
			return _localPIM;
		}

		public void setLocalPIM(Model _localpim) {
			_localPIM = _localpim;
		}
	}

	@Override
	public MoNode newMoNode(ManagedData mo) {
		if (mo instanceof SVModelTag) {
			try {
				SVModelTag tag=(SVModelTag)mo;
				ModelTagNode node = new ModelTagNode(tag);
				// The local PIM is read from the server by the tag's LocalPIMRdn while the node is
				// created; a wrong type raises ClassCastException inside the same try.
				node.setLocalPIM((Model) dfcutil.getDfcIntf().getMo(tag.getLocalPIMRdn()));
				return node;
			} catch (Exception exp) {
				// Any lookup failure aborts node creation as an unchecked exception instead of
				// producing a tag node without its model.
				throw new RuntimeException(exp);
			}
		}
		return super.newMoNode(mo);
	}

	@Override
	public boolean isNodeLeaf(MoNode node) {
		// Nodes without an object defer to the parent's rule; the types listed below never show an
		// expand handle.
		if (node == null || node.mo == null)
			return super.isNodeLeaf(node);

		// Flow roots are leaves except in debug mode, matching getChildList, which lists
		// SVDCoreRoot children only in debug.
		if (node.mo instanceof SVDCoreRoot && !ToolUtilities.isDebug())
			return true;
		if (node.mo instanceof VMO_SVPIM_GROUP)
			return true;
		// This check is on the node class, not the object, so it covers every tag node built by
		// newMoNode.
		if (node instanceof ModelTagNode)
			return true;
		if (node.mo instanceof SVEnvMo)
			return true;
		if (node.mo instanceof SVDCorePool || node.mo instanceof SVLink || node.mo instanceof SVPSM)
			return true;

		return super.isNodeLeaf(node);
	}

	/**
	 * Accessor shared by the virtual group nodes, each of which belongs to exactly one subject.
	 */
	public static interface VMOIntf {

		SVSubject getSubject();
	}

	/**
	 * Virtual node for one PIM inside a subject's PSM branch, whose double click opens the PSM
	 * list. It takes the model's ID, and its RDN is the key built from subject and model, which
	 * the PIM tag events rebuild to remove it. _stastic starts out null and is filled later by
	 * updatePsmGroupStastic.
	 */
	public static class VMO_SVPIM_GROUP extends PhysicalTreeView.VMO implements VMOIntf {

		SVSubject		_subject;
		Model			_model;
		SvPsmStastic	_stastic;

		public VMO_SVPIM_GROUP(SVSubject subject, Model model, SvPsmStastic stastic) throws McValidationException {
			super(model.getName());
			this._subject = subject;
			this._model = model;
			this._stastic = stastic;
			// The node's ID is the model's ID, not the subject's as in the other virtual nodes.
			this.setID(_model.getID());
		}

		@Override
		public String getRDN() {
			// The same subject-plus-model key is what updatePsmGroupStastic and the
			// SV_PIM_TAG_DELETED and SV_PIM_TAG_PSM_IS_ENMPTY handlers pass to findNodeByMoId.
			return SvGuiUtil.getPimGroupKey(getSubject(), getModel());
		}

		@Override
		public SVSubject getSubject() {
			return _subject;
		}

		public Model getModel() {
			return _model;
		}

		@Override
		public String toString() {
			// Label is the model's name text, then the localized AMOUT_COUNT text for the total
			// once statistics are loaded, then the RDN in brackets in debug mode; with a total of
			// 12 it reads name + " (" + AMOUT_COUNT(12) + ")".
			String text = getModel().getNameText();
			if (_stastic != null) {
				text += " (" + dfcutil.getStringWithParam("AMOUT_COUNT", _stastic.getTotal()) + ")";
			}
			if (ToolUtilities.isDebug()) {
				text += "[" + getRDN() + "]";
			}
			return text;
		}
	}

	public static class VMO_SVPIM_ROOT extends PhysicalTreeView.VMO implements VMOIntf {

		SVSubject _subject;

		/**
		 * The PIM, PSM, flow and environment group nodes all take the subject's ID; they are told
		 * apart by class, as in expandSubject and getChildList.
		 */
		public VMO_SVPIM_ROOT(SVSubject subject) throws McValidationException {
			super(dfcutil.getString("PIM"));
			this._subject = subject;
			this.setID(_subject.getID());
		}

		@Override
		public SVSubject getSubject() {
			return _subject;
		}
	}

	public static class VMO_SVPSM extends PhysicalTreeView.VMO implements VMOIntf {

		SVSubject _subject;

		public VMO_SVPSM(SVSubject subject) throws McValidationException {
			super(dfcutil.getString("PSM"));
			this._subject = subject;
			this.setID(_subject.getID());
		}

		@Override
		public SVSubject getSubject() {
			return _subject;
		}
	}

	public static class VMO_SVFLOW extends PhysicalTreeView.VMO implements VMOIntf {

		SVSubject _subject;

		public VMO_SVFLOW(SVSubject subject) throws McValidationException {
			super(dfcutil.getString("Data Flow"));
			this._subject = subject;
			this.setID(_subject.getID());
		}

		@Override
		public SVSubject getSubject() {
			return _subject;
		}
	}

	public static class VMO_SVEnvRoot extends PhysicalTreeView.VMO implements VMOIntf {

		SVSubject _subject;

		public VMO_SVEnvRoot(SVSubject subject) throws McValidationException {
			super(dfcutil.getString("Environment"));
			this._subject = subject;
			this.setID(_subject.getID());
		}

		@Override
		public SVSubject getSubject() {
			return _subject;
		}
	}

	@Override
	public List getChildList(ManagedData pMo) throws Exception {

		// Child listing picks a source by the parent's type; the first matching branch returns,
		// and a null parent stands for RootMD.
		Object o = (Object) pMo;
		List<ManagedData> lstRetu = new ArrayList();

		if (o == null)
			o = (Object) RootMD.getInstance();

		if (o != null && o instanceof SVSubject) {

			SVSubject subject = (SVSubject) o;

			// A subject always gets four new virtual children in this fixed order; their own
			// children are fetched only when each one is expanded.
			lstRetu.add(new VMO_SVPIM_ROOT(subject));
			lstRetu.add(new VMO_SVPSM(subject));
			lstRetu.add(new VMO_SVFLOW(subject));
			lstRetu.add(new VMO_SVEnvRoot(subject));

			return lstRetu;
		}

		if (o != null && o instanceof VMO_SVPIM_ROOT) {
			// The second flag is the negation of debug mode, the same as for getSvPsmGroup below.
			return dfcutil.getDfcIntf().getSvModelTag_BySubject(((VMO_SVPIM_ROOT) o).getSubject().getRDN(),
					!ToolUtilities.isDebug());
		}

		if (o != null && o instanceof VMO_SVFLOW) {
			return dfcutil.getDfcIntf().getSvFlow(((VMO_SVFLOW) o).getSubject().getRDN());
		}

		if (o != null && o instanceof VMO_SVPSM) {
			// PSM groups are built with no statistics and each one is queued for a later count, so
			// expanding the branch does not wait for the counting queries.
			List<VMO_SVPIM_GROUP> lstRet = new ArrayList();
			SVSubject subject = ((VMO_SVPSM) o).getSubject();

			List<Model> pims = dfcutil.getDfcIntf().getSvPsmGroup(subject.getRDN(), !ToolUtilities.isDebug());
			if (pims != null) {
				for (Model model : pims) {
					lstRet.add(new VMO_SVPIM_GROUP(subject, model, null));
					fireUpdatePsmGroupStastic(subject.getRDN(), model.getRDN());
				}
			}
			return lstRet;
		}

		if (o != null) {
			if (o instanceof SVBase || o instanceof RootMD) {
				// SV nodes under the root or any SVBase; the debug root user sees all of them,
				// everyone else only the nodes whose user equals the current user.
				List<SVBase> allSvNodes = dfcutil.getDfcIntf().getSVNode(((ManagedData) o).getRDN());
				if (!ToolUtilities.isObjectEmpty(allSvNodes)) {
					for (SVBase svMo : allSvNodes) {
						if (ToolUtilities.isDebug() && CNClientUtil.isRoot()) {
							lstRetu.add(svMo);
						} else {
							if (svMo.getUser().equals(CNClientUtil.getUser()))
								lstRetu.add(svMo);
						}
					}
				}
				return lstRetu;
			}

			if (o instanceof SVDCoreRoot) {
				// Flow roots show their internal children only in debug mode; otherwise an empty
				// list is returned.
				if (ToolUtilities.isDebug()) {
					return dfcutil.getDfcIntf().getChildMos(((ManagedData) o).getRDN());
				}
				return lstRetu;
			}

			if (o instanceof VMO_SVEnvRoot) {
				// The environment branch lists the environments locked for this subject.
				return dfcutil.getDfcIntf().getAllLockedEnv(((VMO_SVEnvRoot) o).getSubject().getRDN());
			}

			// Every other type falls back to the generic child listing by RDN.
			lstRetu = dfcutil.getDfcIntf().getChildMos(((ManagedData) o).getRDN());
			return lstRetu;
		}

		return lstRetu;
	}

	@Override
	public void OnBtnCreate() throws RemoteException, McException, Exception {
		ManagedData pMo = null;

		MoNode selNode = (MoNode) getSelectedNode();
		if (selNode != null) {
			if (selNode.mo != null) {
				pMo = (ManagedData) selNode.mo;
			}
		}
		// With an SVSubject selected, the generic create does nothing; the subject menu offers
		// typed create items and omits jMItem_Create.
		if (pMo != null) {
			if (pMo instanceof SVSubject)
				return;
		}
		super.OnBtnCreate();
	}

	public void OnBtnCreatePSM() throws Exception {
		ManagedData pMo = null;

		MoNode selNode = (MoNode) getSelectedNode();
		if (selNode != null) {
			if (selNode.mo != null) {
				pMo = (ManagedData) selNode.mo;
			}
		}
		if (pMo != null) {
			if (pMo instanceof SVSubject) {
				SVSubject subject = (SVSubject) pMo;
				SVModelSelectView modelView = new SVModelSelectView(subject);
				modelView.setPreferredSize(new Dimension(280, 350));
				modelView.OnRefreshAll();
				GuiUtil.expandTreeLater(modelView.getTree(), null, -1);
				GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(modelView, this, dfcutil.getInstance(), true);
				dlg.setTitle(dfcutil.getString("Select PIM to create PSM"));
				// The PIM picker reopens after each OK until a Model node is chosen or the dialog
				// is cancelled; a non-model choice only shows an error.
				while (dlg.showModel()) {
					ModelTreeView.ModelNode modelNode = modelView.getSelectedNode();
					// The chosen PIM is checked out for the subject, a new PSM object is built
					// from the checked-out model, and it is handed to the PSM editor without being
					// saved here.
					if (modelNode != null && modelNode.mo instanceof Model) {
						Pair<SVModelTag, Model> pair = dfcutil.getDfcIntf().checkOutSvModel(subject,
								(Model) modelNode.mo, CNClientUtil.getUser());
						Model chktModel = pair.right;
						ManagedData newMo = dfcutil.getDfcIntf().newMoByModel(chktModel);
						// -(random + 1) keeps the ID nonzero even for a random value of 0; a
						// random value of 41 gives -42.
						newMo.setID(-1L * (ToolUtilities.allocRandomID() + 1L));
						newMo.setPDN(pMo.getRDN());
						PIMBase.setGUID(newMo, "New Data");
						// Marked as created and given lock type 2 before the editor opens it; the
						// PSM is parented to the subject's RDN.
						LockUtil.setCreateFlag(newMo, true);
						LockUtil.setLockType(newMo, 2);
						SvGuiUtil.openPSM(newMo);
						return;
					} else {
						DetailErrorMsg.showError(this, dfcutil.getString("Select PIM to create PSM"),
								dfcutil.getString("Select PIM to create PSM"));
					}
				}
			}
		}
	}

	/**
	 * True only while the PIM check-out runs, so OnPimTagCUD ignores the tag events it causes; the
	 * single OnRefresh afterwards reloads the tree instead. It is reset in a finally block, so a
	 * failed check-out does not leave tag events muted.
	 */
	boolean _isCheckoutPIM = false;

	public void OnBtnCheckoutPIM() throws Exception {

		MoNode selNode = (MoNode) getSelectedNode();
		if (selNode != null) {
			if (selNode.mo != null && selNode.mo instanceof SVSubject) {
				SVSubject subject = (SVSubject) selNode.mo;

				// RDNs of the original PIMs this subject already has locked; the picker below
				// removes them from every listing.
				Set<String> lockPIM = dfcutil.getDfcIntf().getLockedOrgModel(subject.getRDN());
				// The override removes locked models from the list the parent returns, through its
				// iterator, so only PIMs not yet checked out can be chosen.
				ModelSelectView modelView = new ModelSelectView() {

					@Override
					public List getChlidList(String sPDN) throws Exception {
						List lst = super.getChlidList(sPDN);
						Iterator it = lst.iterator();
						while (it.hasNext()) {
							Object obj = it.next();
							if (obj != null && obj instanceof Model) {
								Model pim = (Model) obj;

								if (lockPIM.contains(pim.getRDN())) {
									it.remove();
								}
							}
						}
						return lst;
					}
				};

				// An empty or cancelled selection returns before the flag is set.
				List<Model> selModels = ModelSelectView.showMultiSelectDialog(this, modelView);
				if (ToolUtilities.isObjectEmpty(selModels))
					return;

				_isCheckoutPIM = true;
				try {
					// The wait dialog runs _doCheckoutSvModels by the name given here with the two
					// parameters in this order, so the method's name and signature must stay in
					// step with this call.
					JWaitDialog.showWaitDialog(dfcutil.getString("Check Out PIM"), this, this, "_doCheckoutSvModels",
							new Object[] { subject, selModels });
					OnRefresh();
					expandSubject(subject.getRDN(), VMO_SVPIM_ROOT.class);
				} finally {
					_isCheckoutPIM = false;
				}
			}
		}
	}

	public void _doCheckoutSvModels(SVSubject subject, List<Model> lstModel) throws Exception {

		// Models are checked out exclusively one at a time; the first failure propagates and ends
		// the loop, leaving earlier check-outs in place.
		for (Model model : lstModel) {
			Pair<SVModelTag, Model> pair = dfcutil.getDfcIntf().checkOutSvModel_Exclusive(subject, model,
					CNClientUtil.getUser());
			Model svModel = pair.right;
			dfcutil.printlnConsoleDebug(dfcutil.getString("Succeed to check out PIM") + " : " + svModel.getNameText());
		}
	}

	public void OnBtnCreateEnv() throws Exception {
		MoNode selNode = (MoNode) getSelectedNode();
		if (selNode != null) {
			if (selNode.mo != null && selNode.mo instanceof SVSubject) {
				SVSubject subject = (SVSubject) selNode.mo;
				// Name prompt with "env_new" as default; an empty or cancelled entry returns
				// without creating anything.
				String sNewName = JOptionPane.showInputDialog(this,
						dfcutil.getString("Create New Environment") + "\n" + dfcutil.getString("Input new name"),
						"env_new");
				if (ToolUtilities.isStringEmpty(sNewName))
					return;
				SVEnvMo newMo = dfcutil.getDfcIntf().createNewSvEnvMo(sNewName, sNewName, subject);
				// After creation the subject node is reloaded and expanded, the environment group
				// is found under it, and the new environment is selected and opened as if
				// double-clicked.
				reloadData(selNode,true);
				GuiUtil.expandTree(getTree(), selNode, 0);
				VMO_SVEnvRoot vMoEnv = new VMO_SVEnvRoot(subject);
				MoNode envRoot = findNodeByMoId(selNode, vMoEnv.getRDN());
				GuiUtil.expandTree(getTree(), envRoot, 0);
				selectMoNodeImmediat(envRoot, newMo.getRDN());
				// Opening relies on the new node sitting under the environment group under the
				// subject, since OnDoubleClickTreeNode takes the subject from the grandparent.
				OnDoubleClickTreeNode();
			}
		}
	}

	public void OnBtnCheckoutEnv() throws Exception {
		MoNode selNode = (MoNode) getSelectedNode();
		if (selNode != null) {
			if (selNode.mo != null && selNode.mo instanceof SVSubject) {
				SVSubject subject = (SVSubject) selNode.mo;
				// Environments already locked for this subject are hidden in the picker by the
				// isVisible override below.
				Set<String> lockedEnv = dfcutil.getDfcIntf().getLockedOrgEnv(subject.getRDN());

				SvEnvSelectPanel view = new SvEnvSelectPanel() {
					@Override
					public boolean isVisible(Env env) {

						if (env != null) {
							if (env.getEnvMo() != null) {
								if (lockedEnv.contains(env.getEnvMo().getRDN())) {
									return false;
								}
							}
						}
						return true;
					}
				};

				view.showData();
				GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(view, this, dfcutil.getInstance(), true);
				// The OK listener throws on an empty selection so an empty choice cannot be
				// confirmed.
				dlg.setSimpleDialogListener(new GuiUtil.SimpleDialgListener() {
					@Override
					public Object OnBtnClickOK(Component mainPanel) throws Exception {
						SvEnvSelectPanel view = (SvEnvSelectPanel) mainPanel;
						List<Env> envs = view.getSelectEnvs();
						if (ToolUtilities.isObjectEmpty(envs))
							throw new Exception(dfcutil.getString("Please select one Environment to check out"));
						return envs;
					}
				});
				dlg.pack();

				if (!dlg.showModel(true))
					return;

				// Check-out happens after the dialog closes, one environment at a time; a failure
				// midway leaves earlier ones checked out and skips the refresh.
				List<Env> envs = view.getSelectEnvs();
				for (Env env : envs) {
					dfcutil.getDfcIntf().checkoutEnvMo(env.getEnvMo(), subject, CNClientUtil.getUser());
				}
				OnRefresh();
				expandSubject(subject.getRDN(), VMO_SVEnvRoot.class);
			}
		}
	}

	public void OnBtnCheckoutEnvVar() throws Exception {
		MoNode selNode = (MoNode) getSelectedNode();
		if (selNode != null) {
			if (selNode.mo != null && selNode.mo instanceof SVSubject) {
				SVSubject subject = (SVSubject) selNode.mo;

				// RDNs of variables already locked for the subject; isVarVisible hides them.
				Set<String> lockedEnv = dfcutil.getDfcIntf().getLockedOrgEnvVar(subject.getRDN());
				SvEnvVarSelectPanel envPanel = new SvEnvVarSelectPanel() {

					@Override
					public void OnDBClickTable() {
						// A double click on a table row presses OK on the enclosing dialog.
						GuiUtil.JSimpleDialog dlg = (GuiUtil.JSimpleDialog) GuiUtil.getWindowForComponent(this);
						dlg.OnBtnOK();
					}

					@Override
					public boolean isVarVisible(EnvVariable var) {
						if (lockedEnv.contains(var.getRDN()))
							return false;
						return true;
					}
				};

				GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(envPanel, this, dfcutil.getInstance(), false);
				dlg.setTitle(dfcutil.getString("Please select variable to check out"));
				// The subject travels in the adapter's params; the check-outs run inside the OK
				// handler, so a failure there comes from the dialog itself.
				dlg.setSimpleDialogListener(new GuiUtil.SimpleDialogAdapter(new Object[] { subject }) {

					@Override
					public Object OnBtnClickOK(Component mainPanel) throws Exception {

						// The wait cursor is restored in finally, so an empty selection or a
						// failed check-out does not leave it set.
						SvSubjectTreeView_Old.this.setCursor(new Cursor(Cursor.WAIT_CURSOR));
						try {
							SVSubject subject = (SVSubject) this.getParams()[0];
							EnvMgrPanel view = (EnvMgrPanel) mainPanel;
							List<EnvVariable> lstVars = view.getSelectVars();

							if (ToolUtilities.isObjectEmpty(lstVars)) {
								throw new Exception(dfcutil.getString("Please select variable to check out"));
							}

							for (EnvVariable var : lstVars) {
								dfcutil.getDfcIntf().checkoutEnvVar(var, subject, CNClientUtil.getUser());
							}
						} finally {
							SvSubjectTreeView_Old.this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						}
						return null;
					}
				});
				dlg.pack();

				if (!dlg.showModel(true))
					return;

				OnRefresh();
				expandSubject(subject.getRDN(), VMO_SVEnvRoot.class);
			}
		}
	}

	public void OnBtnCreateEnvVar() throws Exception {
		MoNode selNode = (MoNode) getSelectedNode();
		if (selNode != null) {
			if (selNode.mo != null && selNode.mo instanceof SVSubject) {
				SVSubject subject = (SVSubject) selNode.mo;

				// All environments under an exclusive lock, whatever the subject; used to hide
				// environments locked elsewhere.
				List<SVEnvMo> lockEnvs = dfcutil.getDfcIntf().getAllLockedEnv_Exclusive();
				SvEnvSelectPanel view = new SvEnvSelectPanel() {

					@Override
					public boolean isVisible(Env env) {

						// An environment is hidden when a locked SV environment depends on it and
						// that SV environment's parent is not this subject; environments locked
						// only by this subject stay visible.
						for (SVEnvMo svEnv : lockEnvs) {
							if (ToolUtilities.isStringEqual(svEnv.getDependEnvMo(), env.getEnvMo().getRDN())) {// 已被别人锁定
								if (!ToolUtilities.isStringEqual(subject.getRDN(), DNParser.getRDN(svEnv.getPDN())))
									return false;
							}
						}

						return true;
					}
				};
				// Single selection, since the new variable gets exactly one parent environment.
				view.jTbl_Env.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
				view.showData();

				GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(view, this, dfcutil.getInstance(), true);
				dlg.setTitle(dfcutil.getString("Select Environment"));
				dlg.setSimpleDialogListener(new GuiUtil.SimpleDialgListener() {
					@Override
					public Object OnBtnClickOK(Component mainPanel) throws Exception {
						SvEnvSelectPanel view = (SvEnvSelectPanel) mainPanel;
						List<Env> envs = view.getSelectEnvs();
						if (ToolUtilities.isObjectEmpty(envs))
							throw new Exception(dfcutil.getString("Please select one Environment"));
						return envs;
					}
				});
				dlg.pack();

				if (!dlg.showModel(true))
					return;

				// Guards a cancelled or empty selection, returning without a variable.
				Env env = view.getSelectEnv();
				if (env == null)
					return;

				SVEnvVariable newVar = new SVEnvVariable();
				// The new variable is negative and unsaved and is parented to the chosen
				// environment; the editor receives it with the create flag set and the subject it
				// belongs to.
				newVar.setID(-1L * ToolUtilities.allocRandomID());
				newVar.setPDN(env.getEnvMo().getRDN());
				newVar.setName("NewVariable");
				LockUtil.setCreateFlag(newVar, true);
				SvGuiUtil.openEnvVarEditor(newVar, subject);
			}
		}
	}

	public void expandSubjectLater(String subjectRDN, Class vmoClass) {
		// Deferred form of expandSubject, used from worker threads; it is called by method name,
		// so the name and parameter order must match.
		GuiUtil.invokeLater(this, "expandSubject", new Object[] { subjectRDN, vmoClass });
	}

	public void expandSubject(String subjectRDN, Class vmoClass) {

		// The subject is looked up across the whole tree; if it is not loaded, nothing happens.
		MoNode subjectNode = findNodeByMoId(null, subjectRDN);
		if (subjectNode == null)
			return;

		GuiUtil.expandTree(jTree, subjectNode, 0);
		for (int i = 0; i < subjectNode.getChildCount(); i++) {
			MoNode node = (MoNode) subjectNode.getChildAt(i);
			// Only direct children of the subject whose object is an instance of the given VMO
			// class are expanded, one level each.
			if (node != null && node.mo != null && vmoClass.isInstance(node.mo)) {
				GuiUtil.expandTree(jTree, node, 0);
			}
		}
	}

	public void OnBtnCreatePIM() throws Exception {
		SVSubject subject = null;
		MoNode selNode = (MoNode) getSelectedNode();
		if (selNode != null) {
			if (selNode.mo != null && selNode.mo instanceof SVSubject) {
				subject = (SVSubject) selNode.mo;
				// The new PIM is created in the package that holds the SV PSM model, taken as that
				// model's PDN.
				String sPkgRDN = dfcutil.getDfcIntf().getSvPsmModel().getPDN();

				Model newModel = MDUtil.createModel("NewPIM", sPkgRDN);
				// Model and tag both get negative IDs of the form -(random + 1), and the tag is
				// parented to the subject; neither is saved here, and the model editor receives
				// them as a created pair.
				newModel.setID(-1L * (ToolUtilities.allocRandomID() + 1L));
				SVModelTag newTag = new SVModelTag();
				newTag.setID(-1L * (ToolUtilities.allocRandomID() + 1L));
				newTag.setPDN(subject.getRDN());
				LockUtil.setCreateFlag(newTag, true);

				SvGuiUtil.openSvModel(newTag, newModel);
			}
		}
	}

	@Override
	public MDBase createNewMO(MDBase newMo) throws RemoteException, McException, Exception {
		// The prompt's title is the localized simple class name of the new object.
		String sDesc = dfcutil.getString(newMo.getClass().getSimpleName());
		String sNewName = JOptionPane.showInputDialog(this, dfcutil.getString("Input new name"), sDesc,
				JOptionPane.INFORMATION_MESSAGE);

		// Cancel or an empty name returns null, so nothing is created.
		if (ToolUtilities.isStringEmpty(sNewName))
			return null;
		((SVBase) newMo).setName(sNewName);
		// The object the server returns replaces the local one, since it is the saved copy owned
		// by the current user.
		newMo = (MDBase) dfcutil.getDfcIntf().createSVMO((SVBase) newMo, CNClientUtil.getUser());
		return newMo;
	}

	@Override
	public ManagedData modifyMO(MoNode selNode) throws RemoteException, McException, Exception {
		// Modify dispatches by type: PSMs, tags and PSM groups open editors and return the object
		// unchanged; environments and other SV objects are renamed on the server.
		ManagedData mo = selNode.mo;
		if (SvGuiUtil.isSvPsm(mo)) {
			SvGuiUtil.openPSM(mo);
			return mo;
		}

		if (mo instanceof SVModelTag) {
			// The cast holds because newMoNode builds a ModelTagNode for every SVModelTag.
			ModelTagNode tagNode = (ModelTagNode) selNode;
			SvGuiUtil.openSvModel((SVModelTag) tagNode.mo, tagNode.getLocalPIM());

			return mo;
		}

		if (mo instanceof VMO_SVPIM_GROUP) {
			VMO_SVPIM_GROUP vmo = (VMO_SVPIM_GROUP) mo;
			SvGuiUtil.openPsmList(vmo.getSubject(), vmo.getModel());
			return mo;
		}

		if (mo instanceof SVEnvMo) {
			String sNewName = JOptionPane.showInputDialog(this,
					dfcutil.getString("Modify") + " : " + ((SVEnvMo) mo).getName() + "\n"
							+ dfcutil.getString("Input new name"),
					mo.getName());

			// An empty, cancelled or unchanged name returns null, so no update is sent.
			if (ToolUtilities.isStringEmpty(sNewName) || ToolUtilities.compareString(sNewName, mo.getName()) == 0) {
				return null;
			} else {
				// The rename is applied to a clone, and the tree's own object is left as it is
				// until the updated copy returns from the server.
				SVEnvMo newMo = (SVEnvMo) mo.clone();
				newMo.setName(sNewName);
				newMo = dfcutil.getDfcIntf().updateSvEnvMo(newMo, CNClientUtil.getUser());
				return newMo;
			}
		}

		// Any other SV object is renamed through the generic updateMo, with its localized class
		// name in the prompt.
		String sDesc = dfcutil.getString(mo.getClass().getSimpleName());
		String sNewName = JOptionPane.showInputDialog(this,
				dfcutil.getString("Modify") + " : " + sDesc + "\n" + dfcutil.getString("Input new name"),
				mo.getName());

		if (ToolUtilities.isStringEmpty(sNewName) || ToolUtilities.compareString(sNewName, mo.getName()) == 0) {
			return null;
		} else {
			SVBase newMo = (SVBase) mo.clone();
			newMo.setName(sNewName);
			newMo = (SVBase) dfcutil.getDfcIntf().updateMo((ManagedData) newMo);
			return newMo;
		}
	}

	/**
	 * 指定treecellRender 主要是换icon
	 */
	@Override
	public void renderMoNode(DefaultTreeCellRenderer renderer, MoNode node) {

		if (node == null || node.mo == null)
			return;

		// The default icon comes from getMoIcon and is replaced by the branches below; they are
		// tested in order and the first match wins.
		String sIcon = dfcutil.getMoIcon(node.mo);
		renderer.setIcon(GuiResource.getIcon(sIcon));
		ManagedData mo = null;

		mo = (ManagedData) node.mo;
		if (node.mo instanceof SVBase) {
			renderer.setText(((SVBase) mo).getName());
		} else if (node.mo instanceof SVDCoreRoot) {
			renderer.setText(((SVDCoreRoot) mo).getNameText());
			renderer.setIcon(GuiResource.getIcon(SvGuiUtil.getFlowIcon((DCoreRoot) node.mo)));
		} else if (mo instanceof DCorePool) {
			renderer.setText(((DCorePool) mo).getName());
			renderer.setIcon(GuiResource.getIcon(SvGuiUtil.getPoolIcon(mo)));
		} else if (mo instanceof SVLink) {
			renderer.setText(((SVLink) mo).getName());
			// Link icons follow a fixed priority: deleted, created, modified, exclusive lock,
			// joined lock, then plain.
			if (LockUtil.isDeleted(mo))
				renderer.setIcon(GuiResource.getIcon("dev/link_offline.png"));
			else if (LockUtil.isCreated(mo))
				renderer.setIcon(GuiResource.getIcon("dev/link_new.png"));
			else if (LockUtil.isModified(mo))
				renderer.setIcon(GuiResource.getIcon("dev/link_edit.png"));
			else if (LockUtil.isLockExclusive(mo))
				renderer.setIcon(GuiResource.getIcon("dev/link_lock_exclusive.png"));
			else if (LockUtil.isLockJoin(mo))
				renderer.setIcon(GuiResource.getIcon("dev/link_lock_join.png"));
			else
				renderer.setIcon(GuiResource.getIcon("dev/link_16.png"));
		} else if (mo instanceof SVModelTag) {
			ModelTagNode node2 = (ModelTagNode) node;
			Model pim = node2.getLocalPIM();
			// The tag's label is its local PIM's name text, not the tag's own name.
			String text = pim.getNameText();
			renderer.setText(text);
			renderer.setIcon(GuiResource.getIcon(SvGuiUtil.getModelTagIcon((SVModelTag) mo)));
		} else if (mo instanceof SVEnvMo) {
			SVEnvMo svEnv = (SVEnvMo) mo;
			renderer.setText(svEnv.getName());
			renderer.setIcon(GuiResource.getIcon(SvGuiUtil.getEnvMoIcon((SVEnvMo) mo)));
		} else if (mo instanceof PhysicalTreeView.VMO) {
			renderer.setText(mo.toString());
			if (mo instanceof VMO_SVPIM_ROOT)
				renderer.setIcon(GuiResource.getIcon("dev/pim.png"));
			else if (mo instanceof VMO_SVPIM_GROUP)
				renderer.setIcon(GuiResource.getIcon("dev/pim_table.png"));
			else if (mo instanceof VMO_SVPSM)
				renderer.setIcon(GuiResource.getIcon("dev/psm.png"));
			else if (mo instanceof VMO_SVFLOW)
				renderer.setIcon(GuiResource.getIcon("dfc/core_job_16.png"));
			else if (mo instanceof VMO_SVEnvRoot)
				renderer.setIcon(GuiResource.getIcon("dfc/env.png"));
		} else {
			// Remaining objects are shown by GUID with a PSM icon; without a GUID the RDN is shown
			// with the default icon.
			String sguid = PIMBase.getGUID(mo);
			if (ToolUtilities.isStringEmpty(sguid)) {
				renderer.setText(node.mo.getRDN());
			} else {
				renderer.setText(sguid);
				renderer.setIcon(GuiResource.getIcon(SvGuiUtil.getPsmIcon(mo)));
			}
		}

		// The tooltip is always the localized simple class name of the object.
		renderer.setToolTipText(dfcutil.getString(node.mo.getClass().getSimpleName()));
	}

	@Override
	public void OnDoubleClickTreeNode() {

		MoNode moNode = getSelectedNode();
		if (moNode == null || moNode.mo == null)
			return;

		try {
			// A flow root opens its editor tab through an asynchronous GUI event.
			if (moNode.mo instanceof SVDCoreRoot) {
				dfcutil.fireAsyncGuiEvent(AllGuiEvents.OPEN_MAIN_EDITOR_TAB, new SvFlowOpener(moNode.mo.getRDN()));
				GuiUtil.reverseTreeExpand(jTree, moNode); // 双击后只打开主编辑区域，不展开树
			} else if (SvGuiUtil.isSvPsm(moNode.mo)) {
				// PSMs are opened on a clone, so edits in the editor do not touch the tree's
				// object.
				SvGuiUtil.openPSM((ManagedData) moNode.mo.clone());
			} else if (moNode.mo instanceof SVModelTag) {
				ModelTagNode tagNode = (ModelTagNode) moNode;
				SvGuiUtil.openSvModel((SVModelTag) tagNode.mo, tagNode.getLocalPIM());
			} else if (moNode.mo instanceof VMO_SVPIM_GROUP) {
				VMO_SVPIM_GROUP vmo = (VMO_SVPIM_GROUP) moNode.mo;
				SvGuiUtil.openPsmList(vmo.getSubject(), vmo.getModel());
			} else if (moNode.mo instanceof SVEnvMo) {
				// The subject is read from the grandparent node, which assumes an environment
				// always sits under the environment group under its subject.
				SVSubject subject = (SVSubject) ((MoNode) moNode.getParent().getParent()).mo;
				SVEnvMo env = (SVEnvMo) moNode.mo;
				SvGuiUtil.openEnvVarTable(subject, env);
			}
		} catch (Exception exp) {
			DetailErrorMsg.showError(this, exp);
		}
	}

	public void OnCheckout() throws Exception {

		MoNode subject = (MoNode) getSelectedNode();

		if (subject == null || subject.mo == null || !(subject.mo instanceof SVSubject))
			return;
		SVSubject subjectMo = (SVSubject) subject.mo;

		// RDNs of PSMs already locked for this subject; the panel below greys them out, gives them
		// the exclusive-lock icon and refuses to add them to the filter.
		Set<String> existPsm = dfcutil.getDfcIntf().getLockedOrgPSM(subjectMo.getRDN());
		PsmFilterSettingPanel filterPanel = new PsmFilterSettingPanel() {

			@Override
			protected ImageIcon getCellIcon(ManagedData psm) {
				if (psm != null && existPsm.contains(psm.getRDN())) {
					return GuiResource.getIcon(SvGuiUtil.getLockIcon_Exclusive());
				}
				return super.getCellIcon(psm);
			}
			
			@Override
			public Pair<Color,Color> getCellColor(ManagedData psm)
			{
				if (psm != null && existPsm.contains(psm.getRDN())) 
					return _grayCellColor;
				return super.getCellColor(psm);
			}

			@Override
			public boolean canAddPsm2Filter(ManagedData psm) {
				if (psm != null && existPsm.contains(psm.getRDN())) {
					return false;
				}
				return super.canAddPsm2Filter(psm);
			}
		};
		filterPanel.showData(null);
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(filterPanel, this, dfcutil.getInstance(), false);
		// The dialog reopens after a failed start; on success the method returns after the first
		// run.
		while (dlg.showModel()) {
			Set<PsmSimpleObject> setData = filterPanel.getDataFromUI();
			try {
				// The progress dialog calls _doCheckoutPSMs_withProg by name with the tree node,
				// not its object, plus the chosen PSM set.
				ProgressCtrlUtil.startProgressDialog(this,
						dfcutil.getString("Checkout selected PSM and related objects"), this,
						"_doCheckoutPSMs_withProg", new Object[] { subject, setData });
				return;
			} catch (Throwable err) {
				err.printStackTrace();
				// Errors are printed to the console every time but shown in a dialog only in debug
				// mode.
				if (ToolUtilities.isDebug())
					DetailErrorMsg.showError(this, err);
			}
		}

	}

	/**
	 * Check-in confirmation with an option to delete local data after the commit; the checkbox
	 * starts from the static _deleteAfterCommit, so the last choice carries over to the next
	 * dialog.
	 */
	static class ConfirmCommitPanel extends JPanel {

		JCheckBox jChk_Delete;

		public ConfirmCommitPanel() {
			jChk_Delete = new JCheckBox(dfcutil.getString("Warn_Delete_After_Commit"), _deleteAfterCommit);

			String sLabel = dfcutil.getString("Warn_Commit_Subject") + " ? ";
			Box mainBox = Box.createVerticalBox();
			mainBox.add(MBox.VGlue());

			JLabel label = new JLabel(GuiResource.getIcon("warning_32.png"));
			label.setText(sLabel);
			mainBox.add(MBox.createHBar(MBox.HStrut(30), label, MBox.HGlue()));
			mainBox.add(MBox.VStrut(10));
			mainBox.add(MBox.createHBar(22, MBox.HStrut(35), jChk_Delete, MBox.HGlue()));
			mainBox.add(MBox.VGlue());
			setLayout(new GridLayout(1, 1));
			add(mainBox);
			setPreferredSize(new Dimension(400, 120));
		}
	}

	/**
	 * Static, so every view in the JVM shares the remembered "delete after commit" choice.
	 */
	static boolean		_deleteAfterCommit	=false;
	/**
	 * Created on first use by the synchronized getLazyPool_UpdateStastic;
	 * fireUpdatePsmGroupStastic feeds it.
	 */
	LazyPool<Pair<String, String>>		_lazyUpdateStastic;

	public void OnCheckIn() throws Throwable {

		MoNode selNode = (MoNode) getSelectedNode();
		if (selNode == null || selNode.mo == null || !(selNode.mo instanceof SVSubject))
			return;
		SVSubject subject = (SVSubject) selNode.mo;

		// Listeners are asked synchronously before the confirmation dialog is shown.
		dfcutil.fireSyncGuiEvent(AllGuiEvents.ASK_IS_SUBJECT_CAN_BE_CHECKIN, subject);

		ConfirmCommitPanel cfmPanel = new ConfirmCommitPanel();
		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(cfmPanel, this, dfcutil.getInstance(), true);
		if (!dlg.showModel(true))
			return;
		// The choice is stored before the check-in runs, so cancelling the dialog leaves the
		// previous value.
		_deleteAfterCommit = cfmPanel.jChk_Delete.isSelected();
		// The chain is: a wait dialog runs _doCheckIn, which opens a progress dialog running
		// _doCheckIn_WithProg; all three are bound by method name.
		JWaitDialog.showWaitDialog(dfcutil.getString("Checkin total subject") + " : " + subject.getName(), this, this,
				"_doCheckIn", new Object[] { subject, _deleteAfterCommit });

	}

	public void _doCheckIn(SVSubject subject, boolean deleteAfterCommit) throws Throwable {
		ProgressCtrlUtil.startProgressDialog(this,
				dfcutil.getString("Checkin total subject") + " : " + subject.getName(), this,
				"_doCheckIn_WithProg", new Object[] { subject, deleteAfterCommit });
	}

	public void _doCheckIn_WithProg(ProgressControllerFEImpl prog, SVSubject subject, boolean deleteAfterCommit)
			throws Throwable {
		try {
			// The server runs the check-in asynchronously and returns a progress handle; polling
			// copies its progress into the local progress dialog.
			SrvProgressIntf srvProg = (SrvProgressIntf) dfcutil.getDfcIntf().checkinSubjectAsync(subject.getRDN(),
					false, deleteAfterCommit);

			ProgressCtrlUtil.startPollingServerProgress(srvProg, prog);
			dfcutil.printlnConsoleDebug(dfcutil.getString("Succeed to check in subject") + " : " + subject.getName());
		} finally {
			// The refresh is always queued on the event thread, even when the check-in fails.
			GuiUtil.invokeLater(this, "OnRefresh", null);
		}
	}

	public void OnCheckoutFlow() throws Exception {

		MoNode subject = (MoNode) getSelectedNode();

		if (subject == null || subject.mo == null || !(subject.mo instanceof SVSubject))
			return;
		SVSubject subjectMo = (SVSubject) subject.mo;

		// RDNs of original flows already checked out for this subject; insertNode returns null for
		// them, so they never appear in the picker.
		Set<String> lockFlow = dfcutil.getDfcIntf().getLockedOrgFlow(subjectMo.getRDN());

		DCoreJobTreeSelectView coreTree = new DCoreJobTreeSelectView() {
			@Override
			public DCoreJobTreeSelectView.CoreTreeNode insertNode(DCoreJobTreeSelectView.CoreTreeNode root,
					MDBase mo) {

				if (lockFlow.contains(mo.getRDN()))
					return null;
				else
					return super.insertNode(root, mo);

			}
		};

		GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(coreTree, this, dfcutil.getInstance(), true);
		if (!dlg.showModel())
			return;
		List<DCoreRoot> selFlows = coreTree.getSelectFlowInfo();

		if (ToolUtilities.isObjectEmpty(selFlows))
			return;

		// Flow copies are created in a wait dialog by name; a failure propagates before the
		// refresh.
		List<SVDCoreRoot> svFlows = (List<SVDCoreRoot>) JWaitDialog.showWaitDialog(
				dfcutil.getString("Check Out Flow"), this, this, "_doCheckoutFlows",
				new Object[] { (SVSubject) subject.mo, selFlows });

		OnRefresh();

		// With new flows, the flow branch is expanded and every copy found under the subject node
		// is selected together.
		if (!ToolUtilities.isObjectEmpty(svFlows)) {
			expandSubject(subject.getMoID(), VMO_SVFLOW.class);
			List<TreePath> lstPaths = new ArrayList();
			for (SVDCoreRoot svFlow : svFlows) {
				MoNode newNode = findNodeByMoId(subject, svFlow.getRDN());
				if (newNode != null) {
					lstPaths.add(new TreePath(newNode.getPath()));
				}
			}
			jTree.setSelectionPaths((TreePath[]) ToolUtilities.list2Array(lstPaths, TreePath.class));
		}
	}

	public List<SVDCoreRoot> _doCheckoutFlows(SVSubject subject, List<DCoreRoot> selFlows) throws Exception {

		// Returns null for an empty selection, which the caller treats as nothing to select.
		if (ToolUtilities.isObjectEmpty(selFlows))
			return null;

		List<SVDCoreRoot> svFlows = new ArrayList();
		for (DCoreRoot selFlow : selFlows) {
			// Each selected flow gets a subject copy under the same name; the first failure ends
			// the loop.
			svFlows.add(dfcutil.getDfcIntf().createSvFlow(subject.getRDN(), selFlow.getName(), selFlow));
		}
		return svFlows;
	}

	public void _doCheckoutPSMs_withProg(ProgressControllerFEImpl prog, MoNode subject, Set<PsmSimpleObject> selDatas)
			throws Exception {

		try {
			MultipleException exp = new MultipleException(dfcutil.getString("Failed to check out some PSMs"));
			// PSMs are checked out one per call so a single failure does not stop the rest; each
			// failure is logged and collected, and the combined exception is thrown after the
			// loop.
			int iCnt = selDatas.size();
			int iPos = 0;
			for (PsmSimpleObject selPsm : selDatas) {
				// Cancel is checked before each PSM, so one already started still finishes.
				if (ProgressCtrlUtil.isCancel(prog))
					break;

				// Percent is iPos * 100 / iCnt in integer math: with 4 PSMs it reports 0, 25, 50
				// and 75, never 100 inside the loop; an empty set skips the loop, so the division
				// never sees zero.
				ProgressCtrlUtil.sendProcess(prog, iPos * 100 / iCnt,
						dfcutil.getString("Begin checkout") + " : " + selPsm.getName() + " ... ", true);
				try {
					Set<String> psms = new TreeSet();
					psms.add(selPsm.getRDN());
					dfcutil.getDfcIntf().checkoutPSM(psms, subject.mo.getRDN(), false, CNClientUtil.getUser());
					ProgressCtrlUtil.sendProcess(prog, iPos * 100 / iCnt, dfcutil.getString("Succeed"), false);
				} catch (Throwable err) {
					ProgressCtrlUtil.sendProcess(prog, iPos * 100 / iCnt, dfcutil.getString("Error"), false);
					exp.addException(err);
					dfcutil.printlnConsoleError(ToolUtilities.getExceptionMessage(err, true));
				}
				iPos++;
			}
			if (exp.hasChildException()) {
				throw exp;
			}
		} finally {
			ProgressCtrlUtil.sendStopProcess(prog);
			// These run on the progress worker thread, so the reload and expansion are both
			// deferred to the event thread.
			reloadDataLater(subject, true);
			expandSubjectLater(subject.getMoID(), VMO_SVPSM.class);
		}
	}

	public void _doCheckoutPSMs(MoNode subject, Set<PsmSimpleObject> selDatas) throws Exception {

		try {
			// Batch variant: all chosen RDNs go to the server in one call, and the TreeSet drops
			// duplicates.
			Set<String> psms = new TreeSet();
			for (PsmSimpleObject psm : selDatas) {
				psms.add(psm.getRDN());
			}

			dfcutil.getDfcIntf().checkoutPSM(psms, subject.mo.getRDN(), false, CNClientUtil.getUser());

			dfcutil.printlnConsoleDebug(dfcutil.getString("Succeed to check out PSM") + " : " + psms.size() + " rows");
		} finally {
			reloadDataLater(subject, true);
			expandSubjectLater(subject.getMoID(), VMO_SVPSM.class);
		}
	}

	@Override
	public List<String> getExpandedNodes(MoNode rootNode) {

		List<String> lst = new ArrayList();

		// A null root means the whole tree.
		if (rootNode == null)
			rootNode = _root;

		// Depth-first, parent before children; children of collapsed nodes are visited too, as far
		// as they are loaded.
		if (jTree.isExpanded(new TreePath(rootNode.getPath())))
			lst.add(rootNode.getMoID());

		int iCnt = rootNode.getChildCount();
		for (int i = 0; i < iCnt; i++) {
			lst.addAll(getExpandedNodes((MoNode) rootNode.getChildAt(i)));
		}
		return lst;
	}

	public void OnBtnOffline() throws Exception {

		List<MoNode> selNodes = getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(selNodes))
			return;

		// Anything other than YES (0) cancels, including closing the dialog.
		if (0 != JOptionPane.showConfirmDialog(this,
				dfcutil.getString("Are you sure to delete these datas") + " ? \n\n"
						+ dfcutil.getString("Offline_Definition"),
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION))
			return;

		for (MoNode node : selNodes) {
			// Only exclusively locked nodes that are not yet marked deleted are taken offline;
			// other selections are skipped silently.
			if (node.mo != null && LockUtil.isLockExclusive(node.mo)) {
				if (!LockUtil.isDeleted(node.mo)) {

					// Tags go through offlineModel and every other object through offlineLockedMo;
					// a failure stops the remaining nodes.
					if (node.mo instanceof SVModelTag) {
						SVModelTag tag = (SVModelTag) node.mo;
						dfcutil.getDfcIntf().offlineModel(tag, CNClientUtil.getUser());
					} else
						dfcutil.getDfcIntf().offlineLockedMo(node.mo, CNClientUtil.getUser());
					// The parent is reloaded so the node shows its new state under it.
					reloadDataLater((MoNode) node.getParent(), true);
				}
			}
		}

	}

	public void OnBtnOnline() throws Exception {

		List<MoNode> selNodes = getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(selNodes))
			return;

		for (MoNode node : selNodes) {
			// Reverse of OnBtnOffline with no confirmation: only exclusively locked nodes already
			// marked deleted are brought back.
			if (node.mo != null && LockUtil.isLockExclusive(node.mo)) {
				if (LockUtil.isDeleted(node.mo)) {
					if (node.mo instanceof SVModelTag) {
						SVModelTag tag = (SVModelTag) node.mo;
						dfcutil.getDfcIntf().onlineModel(tag, CNClientUtil.getUser());
					} else
						dfcutil.getDfcIntf().onlineLockedMo(node.mo, CNClientUtil.getUser());

					// The node itself is reloaded here, with false as the flag, unlike the parent
					// reload in OnBtnOffline.
					reloadDataLater((MoNode) node, false);
				}
			}
		}

	}

	public void OnUnlock() throws Exception {
		List<MoNode> selNodes = getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(selNodes))
			return;

		if (0 != JOptionPane.showConfirmDialog(this,
				dfcutil.getString("Are you sure to unlock and remove these nodes") + " ? ",
				dfcutil.getString("Warning"), JOptionPane.YES_NO_OPTION))
			return;

		// The unlock runs in a wait dialog that calls _doUnlock by name with the selection list.
		JWaitDialog.showWaitDialog(dfcutil.getString("Unlock data and related nodes"), this, this, "_doUnlock",
				new Object[] { selNodes });
	}

	public void _doUnlock(List<MoNode> selNodes) throws Exception {

		// Parents are collected in a set so a parent shared by several selected nodes is reloaded
		// once.
		Set<MoNode> reloadList = new TreeSet();
		MultipleException error = new MultipleException(dfcutil.getString("Failed to unlock some of data"));
		for (MoNode node : selNodes) {
			try {
				// Only exclusively locked tags, environments and PSMs are unlocked; other selected
				// objects are skipped without error.
				if (node.mo != null && LockUtil.isLockExclusive(node.mo)) {
					if (node.mo instanceof SVModelTag) {
						dfcutil.getDfcIntf().unlockSvModel((SVModelTag) node.mo, CNClientUtil.getUser());
						reloadList.add((MoNode) node.getParent());
					} else if (node.mo instanceof SVEnvMo) {
						dfcutil.getDfcIntf().unlockSvEnv((SVEnvMo) node.mo, CNClientUtil.getUser());
						reloadList.add((MoNode) node.getParent());
					} else if (SvGuiUtil.isSvPsm(node.mo)) {
						dfcutil.getDfcIntf().unlockSvPsm(node.mo.getRDN(), CNClientUtil.getUser());
						reloadList.add((MoNode) node.getParent());
					}
				}
			} catch (Throwable exp) {
				// Each failure is wrapped with the object's GUID and collected, so the remaining
				// nodes still get unlocked.
				error.addException(new Exception(dfcutil.getString("Failed to unlock") + " : "
						+ PIMBase.getGUID(node.mo), exp));
			}
		}

		// Reloads happen before the collected errors are thrown, so successful unlocks still show.
		for (MoNode node : reloadList) {
			reloadDataLater(node, true);
		}

		if (error.hasChildException())
			throw error;
	}

	public void OnRevert() throws Exception {
		List<MoNode> selNodes = getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(selNodes))
			return;

		if (0 != JOptionPane.showConfirmDialog(this,
				dfcutil.getString("Are you sure to revert and related nodes") + " ? ", dfcutil.getString("Warning"),
				JOptionPane.YES_NO_OPTION))
			return;

		JWaitDialog.showWaitDialog(dfcutil.getString("Reverting Data"), this, this, "_doRevert",
				new Object[] { selNodes });
	}

	public void _doRevert(List<MoNode> selNodes) throws Exception {

		// Unlike _doUnlock there is no catch per node: the first failing revert propagates and the
		// parent reloads are skipped.
		Set<MoNode> reloadList = new TreeSet();
		for (MoNode node : selNodes) {
			// canDoRevert gates each node; tags, environments and PSMs each use their own revert
			// call.
			if (node.mo != null && LockUtil.canDoRevert(node.mo)) {
				if (node.mo instanceof SVModelTag) {
					dfcutil.getDfcIntf().revertSvModel((SVModelTag) node.mo, CNClientUtil.getUser());
					reloadList.add((MoNode) node.getParent());
				} else if (node.mo instanceof SVEnvMo) {
					dfcutil.getDfcIntf().revertSvEnvMo((SVEnvMo) node.mo, CNClientUtil.getUser());
					reloadList.add((MoNode) node.getParent());
				} else if (SvGuiUtil.isSvPsm(node.mo)) {
					dfcutil.getDfcIntf().revertSvPSM(node.mo.getRDN(), CNClientUtil.getUser());
					reloadList.add((MoNode) node.getParent());
				}
			}
		}

		for (MoNode node : reloadList) {
			reloadDataLater(node, true);
		}
	}

	@Override
	public void OnBtnMenu() {
		try {
			// The menu is rebuilt before the parent shows it; a failure is only printed, and the
			// parent then shows the partly built menu.
			updatePopupMenu();
		} catch (Exception exp) {
			exp.printStackTrace();
		}

		super.OnBtnMenu();
	}

	@Override
	public void OnRightClickTreeNode(int iSelRow, MouseEvent e) throws Exception {

		// Here a failure propagates and the parent's popup is not shown.
		updatePopupMenu();

		super.OnRightClickTreeNode(iSelRow, e);
	}

	public void updatePopupMenu() throws Exception {

		// A new popup is built each time with Refresh first; with nothing selected it gets Create
		// as well.
		jPop_Menu = new JPopupMenu();
		jPop_Menu.add(jMItem_Refresh);

		List<MoNode> selNodes = getSelectedNodes();
		if (ToolUtilities.isObjectEmpty(selNodes)) {
			jPop_Menu.add(jMItem_Create);
		} else {

			if (selNodes.size() == 1) {
				MoNode selNode = selNodes.get(0);
				// A single node without an object leaves only Refresh in the menu.
				if (selNode.mo == null)
					return;

				String sModelRdn = null;
				if (selNode.mo instanceof MDBase) {
					sModelRdn = ((MDBase) selNode.mo).getModelRDN();
				}

				// SV objects can always be deleted and renamed; subjects add the create, check-out
				// and check-in groups, any other SV object gets the generic Create.
				if (selNode.mo instanceof SVBase) {
					jPop_Menu.add(jMItem_Delete);
					jPop_Menu.add(jMItem_Modify);
					if (selNode.mo instanceof SVSubject) {
						jPop_Menu.addSeparator();
						jPop_Menu.add(jMItem_CreatePSM);
						jPop_Menu.add(jMItem_CreatePIM);
						jPop_Menu.add(jMItem_CreateEnv);
						jPop_Menu.add(jMItem_CreateEnvVar);
						jPop_Menu.add(jMItem_ImportPsmExcel);

						jPop_Menu.addSeparator();
						jPop_Menu.add(jMItem_CheckOutPSM);
						jPop_Menu.add(jMItem_CheckOutFlow);
						jPop_Menu.add(jMItem_CheckOutPIM);
						jPop_Menu.add(jMItem_CheckOutEnv);
						jPop_Menu.add(jMItem_CheckOutEnvVar);
						jPop_Menu.addSeparator();
						jPop_Menu.add(jMItem_CheckIn);

					} else {
						jPop_Menu.add(jMItem_Create);
					}
				} else if (dfcutil.getDfcIntf().isInheritedFromClass(sModelRdn,
						MDUtil.getClassNameForMo(SVPSM.class))) {
					// Objects whose model inherits from the SVPSM class get offline, undelete and
					// unlock; delete only in debug, revert only when canDoRevert allows it.
					// sModelRdn stays null for objects that are not MDBase.
					if (ToolUtilities.isDebug())
						jPop_Menu.add(jMItem_Delete);
					jPop_Menu.addSeparator();
					jPop_Menu.add(jMItem_Deletelocal);
					jPop_Menu.add(jMItem_UndeleteLocal);
					jPop_Menu.addSeparator();
					jPop_Menu.add(jMItem_Unlock);
					if (LockUtil.canDoRevert(selNode.mo)) {
						jPop_Menu.add(jMItem_Revert);
					}
				} else if (selNode.mo instanceof SVModelTag) {
					// Tags always get offline and undelete; revert and unlock depend on the
					// LockUtil checks.
					jPop_Menu.addSeparator();
					jPop_Menu.add(jMItem_Deletelocal);
					jPop_Menu.add(jMItem_UndeleteLocal);
					if (LockUtil.canDoRevert(selNode.mo))
						jPop_Menu.add(jMItem_Revert);
					if (LockUtil.canDoUnlock(selNode.mo)) {
						jPop_Menu.add(jMItem_Unlock);
					}
				} else if (selNode.mo instanceof SVEnvMo) {
					// Environments get lock actions only under an exclusive lock, otherwise
					// nothing beyond Refresh.
					if (LockUtil.isLockExclusive(selNode.mo)) {
						jPop_Menu.addSeparator();
						jPop_Menu.add(jMItem_Deletelocal);
						jPop_Menu.add(jMItem_UndeleteLocal);
						if (LockUtil.canDoRevert(selNode.mo))
							jPop_Menu.add(jMItem_Revert);
						if (LockUtil.canDoUnlock(selNode.mo)) {
							jPop_Menu.add(jMItem_Unlock);
						}
					}
				} else if (selNode.mo instanceof SVDCoreRoot) {
					// Only temporary flows can be deleted from the menu.
					SVDCoreRoot flowRoot = (SVDCoreRoot) selNode.mo;
					if (flowRoot.isTempFlow())
						jPop_Menu.add(jMItem_Delete);
				} else {
					if (ToolUtilities.isDebug())
						jPop_Menu.add(jMItem_Delete);
				}
			} else {
				// With several nodes selected, the PSM actions appear if any selected object is a
				// PSM, and revert if any of those PSMs allows it.
				if (ToolUtilities.isDebug())
					jPop_Menu.add(jMItem_Delete);
				boolean hasPsm = false;
				boolean canRevert = false;
				for (MoNode node : selNodes) {
					if (node.mo != null) {
						if (SvGuiUtil.isSvPsm(node.mo)) {
							hasPsm = true;
							if (LockUtil.canDoRevert(node.mo)) {
								canRevert = true;
							}
						}
					}
				}
				if (hasPsm) {
					jPop_Menu.addSeparator();
					jPop_Menu.add(jMItem_Deletelocal);
					jPop_Menu.add(jMItem_UndeleteLocal);
					jPop_Menu.addSeparator();
					jPop_Menu.add(jMItem_Unlock);
					if (canRevert) {
						jPop_Menu.add(jMItem_Revert);
					}
				}
			}
		}
	}

	@Override
	public void initGuiEventLsnr() {
		dfcutil.removeAllListenerOfComponent(this);

		// Listeners bound to this view are removed first, then each server event is registered
		// with this view as its component. PSM add, delete and modify events carry RDN, parent DN
		// and model RDN as strings 0 to 2, and each only refreshes the PSM group count.
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PSM_ADDED, new GuiEventListener() {
			@Override
			public Component getBindComponent() {
				return SvSubjectTreeView_Old.this;
			}

			@Override
			public boolean handleEvent(GuiEvent evt) {
				String rdn = evt.getString(0);
				String pdn = evt.getString(1);
				String modelRdn = evt.getString(2);
				OnPsmCUD(rdn, pdn, modelRdn);
				return false;
			}
		});
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PSM_DELETED, new GuiEventListener() {
			@Override
			public Component getBindComponent() {
				return SvSubjectTreeView_Old.this;
			}

			@Override
			public boolean handleEvent(GuiEvent evt) {
				String rdn = evt.getString(0);
				String pdn = evt.getString(1);
				String modelRdn = evt.getString(2);
				OnPsmCUD(rdn, pdn, modelRdn);
				return false;
			}
		});
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PSM_MODIFIED, new GuiEventListener() {
			@Override
			public Component getBindComponent() {
				return SvSubjectTreeView_Old.this;
			}

			@Override
			public boolean handleEvent(GuiEvent evt) {
				String rdn = evt.getString(0);
				String pdn = evt.getString(1);
				String modelRdn = evt.getString(2);
				OnPsmCUD(rdn, pdn, modelRdn);
				return false;
			}
		});

		// 删除 flow
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_FLOW_DELETED, new GuiEventListener() {

			@Override
			public Component getBindComponent() {
				return SvSubjectTreeView_Old.this;
			}

			@Override
			public boolean handleEvent(GuiEvent evt) {
				OnEvtDeleteMo(evt.getString(0));
				return false;
			}
		});
		// Registered by method name, so OnEvtFlowNameChanged must keep its name and single
		// GuiEvent parameter; the same holds for OnEvtEnvAdd below.
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.FLOW_NAME_CHANGED, this,
				"OnEvtFlowNameChanged");
		// 删除 subject
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_SUBJECT_DELETED,
				new GuiEventListener() {

					@Override
					public Component getBindComponent() {
						return SvSubjectTreeView_Old.this;
					}

					@Override
					public boolean handleEvent(GuiEvent evt) {
						OnEvtDeleteSubject(evt.getString(0), evt.getString(1), evt.getString(2));
						return false;
					}
				});
		// 增加env
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_ENV_MO_ADDED, this, "OnEvtEnvAdd");

		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_ENV_MO_DELETED, new GuiEventListener() {

			@Override
			public Component getBindComponent() {
				return SvSubjectTreeView_Old.this;
			}

			@Override
			public boolean handleEvent(GuiEvent evt) {
				OnEvtDeleteMo(evt.getString(0));
				return false;
			}
		});

		// pim tag 收到增加事件后，重新加载 pim tag parent
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PIM_TAG_ADDED, new GuiEventListener() {
			@Override
			public Component getBindComponent() {
				return SvSubjectTreeView_Old.this;
			}

			@Override
			public boolean handleEvent(GuiEvent evt) {
				SVModelTag pim = (SVModelTag) evt.getParam(0);
				OnPimTagCUD(pim);
				return false;
			}
		});
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PIM_MODEL_MODIFIED,
				new GuiEventListener() {
					@Override
					public Component getBindComponent() {
						return SvSubjectTreeView_Old.this;
					}

					@Override
					public boolean handleEvent(GuiEvent evt) {
						SVModelTag pim = (SVModelTag) evt.getParam(0);
						OnPimTagCUD(pim);
						Model pimModel = (Model) evt.getParam(1);

						OnPimModelUpdated(pimModel);
						return false;
					}
				});
		// pim tag 删除时
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PIM_TAG_DELETED,
				new GuiEventListener() {

					@Override
					public Component getBindComponent() {
						return SvSubjectTreeView_Old.this;
					}

					@Override
					public boolean handleEvent(GuiEvent evt) {
						SVModelTag pimTag = (SVModelTag) evt.getParam(0);
						OnEvtDeleteMo(pimTag.getRDN());

						// The PSM group node is keyed by the subject RDN, taken from the tag's
						// parent DN, together with the tag's local PIM RDN, so both the tag and
						// its group node are removed.
						String vmoPsmGrpRdn = SvGuiUtil.getPimGroupKey(DNParser.getRDN(pimTag.getPDN()),
								pimTag.getLocalPIMRdn());
						OnEvtDeleteMo(vmoPsmGrpRdn);
						return false;
					}
				});
		// 删除最后一个 psm 后
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PIM_TAG_PSM_IS_ENMPTY,
				new GuiEventListener() {

					@Override
					public boolean handleEvent(GuiEvent evt) {

						SVModelTag tag = (SVModelTag) evt.getParam(0);
						// When a tag's last PSM is gone, only its PSM group node is removed; the
						// tag stays.
						String vmoPsmGrpRdn = SvGuiUtil.getPimGroupKey(DNParser.getRDN(tag.getPDN()),
								tag.getLocalPIMRdn());
						OnEvtDeleteMo(vmoPsmGrpRdn);

						return false;
					}

					@Override
					public Component getBindComponent() {
						return SvSubjectTreeView_Old.this;
					}
				});

		// 删除pim model
		EvtNotifyReceiver.getInstance().addServerNotifyListener(AllSrvEvents.SV_PIM_MODEL_DELETED,
				new GuiEventListener() {

					@Override
					public Component getBindComponent() {
						return SvSubjectTreeView_Old.this;
					}

					@Override
					public boolean handleEvent(GuiEvent evt) {
						OnPimModelDeleted(((Model) evt.getParam(0)).getRDN());
						return false;
					}

				});

	}

	public void OnEvtModifiedPSM(ManagedData newPsm) {

		// The node found anywhere in the tree gets the new object and is repainted; an unknown RDN
		// is ignored.
		MoNode node = findNodeByMoId(null, newPsm.getRDN());
		if (node == null)
			return;

		node.mo = (MDBase) newPsm;
		GuiUtil.updateTreeNode(jTree, node);

	}

	public void OnEvtDeleteMo(String srdn) {
		// Whole-tree lookup; a node not loaded is simply not there to remove.
		MoNode node = findNodeByMoId(null, srdn);
		if (node == null)
			return;
		GuiUtil.removeTreeNode(jTree, node);
	}

	public void OnEvtEnvAdd(GuiEvent evt) {
		// String 1 is the new environment's parent DN; its RDN names the subject, and that subject
		// node is reloaded later in full.
		String envPDN = evt.getString(1);
		if (ToolUtilities.isStringEmpty(envPDN))
			return;

		MoNode subjectNode = findNodeByMoId(null, DNParser.getRDN(envPDN));
		if (subjectNode == null)
			return;

		try {
			reloadDataLater(subjectNode, true);
		} catch (Exception exp) {
			exp.printStackTrace();
		}
	}

	public void OnEvtFlowNameChanged(GuiEvent evt) {
		DCoreRoot flow = (DCoreRoot) evt.getParam(0);
		// Only subject-view flows are shown here, so name changes for other flows are ignored.
		if (!(flow instanceof SVDCoreRoot))
			return;

		MoNode node = findNodeByMoId(null, flow.getRDN());
		if (node == null) {
			return;
		}
		node.mo = (MDBase) flow;
		GuiUtil.updateTreeNode(jTree, node);
	}

	public void OnEvtDeleteSubject(String subRDN, String backlogRDN, String requireRDN) {
		// The subject node is removed first; when requireRDN is set, the parent of the matching
		// node is reloaded.
		OnEvtDeleteMo(subRDN);

		try {
			if (ToolUtilities.isStringEmpty(requireRDN)) {
				return;
			}

			MoNode pNode = findNodeByMoId(null, requireRDN);
			if (pNode != null)
				reloadData((MoNode) pNode.getParent());
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	public void updatePsmGroupStastic(String subjectRdn, String modelRdn) {
		MoNode subjectNode = findNodeByMoId(null, subjectRdn);
		if (subjectNode == null)
			return;

		String pimGroupKey = SvGuiUtil.getPimGroupKey(subjectRdn, modelRdn);
		// Both lookups use the group key under the subject node.
		MoNode groupParentNode = findNodeByMoId(subjectNode, pimGroupKey);

		MoNode groupNode = findNodeByMoId(subjectNode, pimGroupKey);

		// When no group node is loaded for the key, a reload is attempted and the count is not
		// updated.
		if (groupNode == null) {
			try {
				reloadData(groupParentNode, true);
			} catch (Exception exp) {
				exp.printStackTrace();
			}
			return;
		}

		if (!(groupNode.mo instanceof VMO_SVPIM_GROUP))
			return;

		VMO_SVPIM_GROUP group = (VMO_SVPIM_GROUP) groupNode.mo;
		try {
			// The count is queried on the caller's thread, stored in the group node and repainted;
			// failures are printed and logged to the console.
			SvPsmStastic stastic = dfcutil.getDfcIntf().queryPsmStastic(group._subject, group.getModel(), true);
			group._stastic = stastic;
			GuiUtil.updateTreeNode(jTree, groupNode);
		} catch (Throwable exp) {
			exp.printStackTrace();
			dfcutil.printlnConsoleError(ToolUtilities.getExceptionMessage(exp, true));
		}
	}

	public void OnPsmCUD(String rdn, String pdn, String modelRdn) {
		// The PSM's parent DN names the subject, so the count of that subject's group for this
		// model is queued.
		String subject = DNParser.getRDN(pdn);
		fireUpdatePsmGroupStastic(subject, modelRdn);
	}

	public synchronized LazyPool<Pair<String, String>> getLazyPool_UpdateStastic() {
		if (_lazyUpdateStastic == null) {
			// Requests collect in a LazyPool created with 2000; handle gets them as a list,
			// collapses duplicates through the TreeSet and schedules one updatePsmGroupStastic per
			// distinct pair on the event thread. Three events for the same subject and model in
			// one batch cost one statistics query.
			_lazyUpdateStastic = new LazyPool<Pair<String, String>>(2000) {
				@Override
				public void handle(List<Pair<String, String>> objects) {

					if (ToolUtilities.isObjectEmpty(objects))
						return;

					Set<Pair<String, String>> set = new TreeSet();

					for (Pair<String, String> pair : objects) {
						set.add(pair);
					}

					for (Pair<String, String> pair : set) {
						GuiUtil.invokeLater(SvSubjectTreeView_Old.this, "updatePsmGroupStastic",
								new Object[] { pair.left, pair.right });
					}
				}
			};
		}
		return _lazyUpdateStastic;
	}

	public void fireUpdatePsmGroupStastic(String subjectRDN, String modelRdn) {
		getLazyPool_UpdateStastic().add(new Pair(subjectRDN, modelRdn));
	}

	public void OnPimModelDeleted(String sModelRdn) {

		List<MoNode> matchedPimGroup = new ArrayList<>();

		// Only visible rows are scanned, so matching groups inside collapsed branches are not
		// found.
		for (int iRow = 0; iRow < jTree.getRowCount(); iRow++) {
			TreePath path = jTree.getPathForRow(iRow);

			if (path == null || path.getLastPathComponent() == null)
				continue;

			if (path.getLastPathComponent() instanceof MoNode) {
				MoNode node = (MoNode) path.getLastPathComponent();

				if (node.mo != null && node.mo instanceof VMO_SVPIM_GROUP) {
					VMO_SVPIM_GROUP pimGroup = (VMO_SVPIM_GROUP) node.mo;
					if (ToolUtilities.isStringEqual(pimGroup._model.getRDN(), sModelRdn)) {
						matchedPimGroup.add(node);
					}
				}
			}
		}

		// Removal waits until the scan ends, so row indexes do not shift during the loop.
		for (MoNode node : matchedPimGroup) {
			GuiUtil.removeTreeNode(jTree, node);
		}
	}

	public void OnPimModelUpdated(Model mo) {

		// Same scan over visible rows; each matching group gets the new model and is repainted so
		// its label shows the new name.
		for (int iRow = 0; iRow < jTree.getRowCount(); iRow++) {
			TreePath path = jTree.getPathForRow(iRow);

			if (path == null || path.getLastPathComponent() == null)
				continue;

			if (path.getLastPathComponent() instanceof MoNode) {
				MoNode node = (MoNode) path.getLastPathComponent();

				if (node.mo != null && node.mo instanceof VMO_SVPIM_GROUP) {
					VMO_SVPIM_GROUP pimGroup = (VMO_SVPIM_GROUP) node.mo;
					if (ToolUtilities.isStringEqual(pimGroup._model.getRDN(), mo.getRDN())) {
						pimGroup._model = mo;
						GuiUtil.updateTreeNode(jTree, node);
					}
				}
			}
		}

	}

	public void OnPimTagCUD(SVModelTag pim) {
		// Muted during OnBtnCheckoutPIM, which refreshes once itself afterwards.
		if (_isCheckoutPIM)
			return;

		String subject = DNParser.getRDN(pim.getPDN());
		MoNode subjectNode = findNodeByMoId(null, subject);
		if (subjectNode == null)
			return;

		// Each PIM group child of the subject is reloaded later, and the tag list comes again from
		// the server.
		int iCnt = subjectNode.getChildCount();
		for (int i = 0; i < iCnt; i++) {
			MoNode node = (MoNode) subjectNode.getChildAt(i);
			if (node.mo instanceof VMO_SVPIM_ROOT) {
				try {
					reloadDataLater(node, true);
				} catch (Exception exp) {
					exp.printStackTrace();
				}
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The parent handles its own items first; the items below are matched by identity and any
		// error goes to an error dialog.
		super.actionPerformed(e);

		try {
			if (e.getSource() == jMItem_CreatePIM) {
				OnBtnCreatePIM();
			} else if (e.getSource() == jMItem_CreatePSM) {
				OnBtnCreatePSM();
			} else if (e.getSource() == jMItem_CheckOutPIM) {
				OnBtnCheckoutPIM();
			} else if (e.getSource() == jMItem_CreateEnvVar) {
				OnBtnCreateEnvVar();
			} else if (e.getSource() == jMItem_ImportPsmExcel) {
				OnBtnImportPsmExcel();
			} else if (e.getSource() == jMItem_CheckOutEnv) {
				OnBtnCheckoutEnv();
			} else if (e.getSource() == jMItem_CheckOutEnvVar) {
				OnBtnCheckoutEnvVar();
			} else if (e.getSource() == jMItem_CreateEnv) {
				OnBtnCreateEnv();
			}

		} catch (Throwable err) {
			DetailErrorMsg.showError(this, err);
		}

	}

	@Override
	public void OnTreeSelChange() {
		// The strip is hidden on every change and shown only for a DCoreRoot selection.
		jStatusPanel.setVisible(false);
		MoNode selNode = getSelectedNode();
		if (selNode != null && selNode.mo != null && selNode.mo instanceof DCoreRoot) {
			jStatusPanel.setVisible(true);
			// The wait panel appears only when the selection differs from the flow the strip
			// already shows, so reselecting the same flow keeps its numbers.
			DCoreRoot orgFlow = jStatusPanel.getCurrentFlow();
			String sOrgFlowRDN = orgFlow == null ? "" : orgFlow.getRDN();
			if (!ToolUtilities.isStringEqual(sOrgFlowRDN, selNode.mo.getRDN()))
				jStatusPanel.showWaitPanel();
		}
	}

	/**
	 * Created once by initRefreshTimer; runs its task on its own background thread, not the Swing
	 * event thread.
	 */
	Timer timmer = null;

	public synchronized void initRefreshTimer() {

		if (timmer == null) {
			timmer = new Timer("Refresh Runtime Resource Monitor");

			// Fires every 2000 ms from now; while the view is not visible it does nothing.
			timmer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					try {
						if (!GuiUtil.isComponentVisible(SvSubjectTreeView_Old.this)) {
							return;
						}
						// Ticks only add a token to the pool; the pool turns a batch of tokens
						// into one refresh.
						_refreshStatusPool.add("Refresh Stastics");
					} catch (Throwable err) {
						err.printStackTrace();
					}
				}
			}, new Date(), 2000);
		}

	}

	/**
	 * Pool created with 100; handle ignores the tokens it receives and runs one refresh per batch.
	 */
	LazyPool _refreshStatusPool = new LazyPool(100) {

		@Override
		public void handle(List objects) {
			_doRefreshStastic();
		}
	};

	public void _doRefreshStastic() {
		MoNode node = getSelectedNode();
		// Only a selected DCoreRoot is refreshed; any other selection leaves the strip as it is.
		if (node == null || node.mo == null || !(node.mo instanceof DCoreRoot))
			return;
		DCoreRoot flow = (DCoreRoot) node.mo;

		try {
			// Statistics are fetched for the selected flow and pushed into the strip; failures are
			// printed only.
			DCoreStastic stastic = dfcutil.getDfcIntf().getDCoreStastic(flow);
			jStatusPanel.updateData(stastic);
		} catch (Exception exp) {
			exp.printStackTrace();
		}

	}

	/**
	 * Chooser filter limited to the xls and xlsx extensions.
	 */
	MdaFileFilter	psmFilter	= new MdaFileFilter("xls", "xlsx");

	public void OnBtnImportPsmExcel() throws Exception {

		ManagedData pMo = null;

		MoNode selNode = (MoNode) getSelectedNode();
		if (selNode != null) {
			if (selNode.mo != null) {
				pMo = (ManagedData) selNode.mo;
			}
		}
		if (pMo != null) {
			if (pMo instanceof SVSubject) {
				SVSubject subject = (SVSubject) pMo;
				SVModelSelectView modelView = new SVModelSelectView(subject);
				modelView.setPreferredSize(new Dimension(280, 350));
				modelView.OnRefreshAll();
				GuiUtil.expandTreeLater(modelView.getTree(), null, -1);
				GuiUtil.JSimpleDialog dlg = GuiUtil.createSimpleDialog(modelView, this, dfcutil.getInstance(), true);
				dlg.setTitle(dfcutil.getString("Select PIM to create PSM"));
				// Unlike OnBtnCreatePSM, the picker is shown once and a cancel ends the import.
				if (!dlg.showModel())
					return;

				ModelTreeView.ModelNode modelNode = modelView.getSelectedNode();
				if (modelNode != null && modelNode.mo instanceof Model) {
					// The PIM is checked out before the file is chosen, so cancelling the file
					// chooser leaves that check-out in place.
					Pair<SVModelTag, Model> pair = dfcutil.getDfcIntf().checkOutSvModel(subject,
							(Model) modelNode.mo, CNClientUtil.getUser());
					Model chktModel = pair.right;

					JFileChooser flChsr = new JFileChooser();
					flChsr.setCurrentDirectory(GuiUtil.getLastFolder());
					flChsr.setFileSelectionMode(JFileChooser.FILES_ONLY);
					flChsr.setMultiSelectionEnabled(false);

					flChsr.setFileFilter(psmFilter);
					// Any result other than APPROVE_OPTION (0) ends the import.
					if (0 != flChsr.showOpenDialog(this))
						return;

					File selFile = flChsr.getSelectedFile();
					if (selFile == null)
						return;
					else
						GuiUtil.setLastFolder(selFile);

					// The importer takes a list, here holding the one chosen file.
					List<File> lstFiles = Arrays.asList(selFile);

					// The progress controller is created first and handed to the worker, which
					// reports into it.
					ProgressControllerFEImpl progCtrl = ProgressCtrlUtil.getInstance().createProgress(this,
							dfcutil.getString("Import PSM Excel"), true);
					GuiUtil.centerWindow(progCtrl.getProgressDialog());
					// The parameters are read back by index in run, so their order here must match
					// getParam(0) to getParam(3).
					new Thread(new ToolUtilities.USRunnable(new Object[] { progCtrl, subject, chktModel, lstFiles }) {

						@Override
						public void run() {
							ProgressControllerFEImpl progCtrl = (ProgressControllerFEImpl) getParam(0);
							SVSubject subject = (SVSubject) getParam(1);
							Model chkModel = (Model) getParam(2);
							List<File> lstFiles = (List<File>) getParam(3);

							try {
								DataUtil.importSvPSMFrmExcel(progCtrl, subject, chkModel, lstFiles,
										CNClientUtil.getUser(), dfcutil.getDfcIntf());
							} catch (Exception exp) {
								DetailErrorMsg.showError(SvSubjectTreeView_Old.this, exp);
							} finally {
								try {
									// Refresh runs in finally on the worker thread, whether the
									// import succeeded or failed.
									OnRefresh();
								} catch (Exception exp) {
									exp.printStackTrace();
								}
							}
						}
					}).start();

					// The progress dialog is shown only after the worker thread has been started.
					progCtrl.getProgressDialog().setVisible(true);
				}
			}
		}
	}

}
