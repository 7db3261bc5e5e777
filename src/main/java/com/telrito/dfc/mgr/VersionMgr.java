/*
 * Moves versioned model data between a development server and a manufacturing server. Each public
 * progress-returning method creates a live SrvProgressImpl, starts the same-named overload
 * asynchronously by reflection, and returns the progress at once; the overload does the work on
 * its own MDMgrConn, collects failures into a MultipleException and reports them through the
 * progress instead of throwing. The commit path saves a version file locally, optionally clears
 * the local version data, sends the file bytes to the remote service, and on the receiving side
 * loads the bytes, tags the upload and commits, with optional notification callbacks around that
 * commit.
 */
package com.telrito.dfc.mgr;

import com.telrito.common.Exception.MultipleException;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.SubjectView.DevMgr;
import com.telrito.dfc.gui.dfcutil;
import com.telrito.model.exception.McException;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.versionTrans.VersionActionInfo;
import com.telrito.model.versionTrans.VersionActionNotify;
import com.telrito.model.versionTrans.VersionControlImpl;
import com.telrito.model.versionTrans.VersionIntf;
import com.project.gui.common.ClientObjectFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;

public class VersionMgr {

	private static VersionMgr intance = null;

	public synchronized static VersionMgr getInstance() {
		if (intance == null) {
			intance = new VersionMgr();
		}
		return intance;
	}

	/**
	 * Optional listener; when null, commitVersionToManfServerFromDevServer runs without prepare,
	 * before, after or failure callbacks.
	 */
	private VersionActionNotify notify_ = null;
	public void setVersionActionNotify(VersionActionNotify notify){
		this.notify_ = notify;
	}
	protected VersionMgr() {
	}

	public SrvProgressIntf<?> commitVersionDifference(Collection<String> items, boolean autoClean,
			VersionActionInfo miscInfo) throws RemoteException {

		SrvProgressImpl<?> progress = new SrvProgressImpl();
		progress.setIsAlive(true);
		// The argument array must follow the overload's parameter order, with autoClean last,
		// which differs from this method's own order.
		ToolUtilities.asynCallFunction(this, "commitVersionDifference", new Object[] { progress, items, miscInfo,autoClean });
		return progress;
	}

	public void commitVersionDifference(ProgressControllerFEIntf progress, Collection<String> items,
			VersionActionInfo miscInfo, boolean autoClean) {
		// The parent progress is split: 0 to 25 for saving and clearing the version file, 26 to 95
		// for polling the remote server's progress.
		ChildProgress prog1 = new ChildProgress(0, 25, progress);
		ChildProgress prog2 = new ChildProgress(26, 95, progress);

		MDMgrConn moMgr = null;
		VersionIntf intf = VersionControlImpl.getInstance();
		BufferedInputStream bis = null;
		ByteArrayOutputStream nsOut = null;
		String fileName = null;
		MultipleException exp = new MultipleException(dfcutil.getString("commitVersionDifference Error"));
		try {
			moMgr = new MDMgrConn();
			
			dfcIntf manServerintf = null;
			ClientObjectFactory fac = ClientObjectFactory.getInstance(MppContext.getString("manufServer.rmi.ipaddress"),
					MppContext.getString("manufServer.rmi.port"));
			manServerintf = (dfcIntf) fac.getService("SERVICE_NAME_DFC_INTF");

			// The version file is written under the context root directory and its path is kept so
			// the finally block can delete it.
			fileName = intf.saveVersionFile(prog1, moMgr, items, new File(MppContext.getRootDir()));
			ProgressCtrlUtil.assertCancel(progress);
			// The clear runs on the same connection and is committed only at moMgr.commit, after
			// the remote call and polling step.
			if (autoClean) {
				intf.clearVersionDB(prog1, moMgr, items);
			}

			ProgressCtrlUtil.assertCancel(progress);
			bis = new BufferedInputStream(new FileInputStream(fileName));
			nsOut = new ByteArrayOutputStream();
			// The whole file is read into memory in 8192-byte chunks because the remote method
			// takes a single byte array.
			int readCount = 0;
			byte[] data = new byte[8192];
			while ((readCount = bis.read(data)) != -1) {
				nsOut.write(data, 0, readCount);
			}
			bis.close();
			bis = null;
			SrvProgressIntf<?> svrProcess = manServerintf
					.commitVersionToManfServerFromDevServer(nsOut.toByteArray(), miscInfo);

			ProgressCtrlUtil.startPollingServerProgress(svrProcess, prog2);
			moMgr.commit();
			new File(fileName).delete();
			afterCommitOK(items);
		} catch (Exception e) {
			exp.addException(e);
			return;
		} finally {
			try {
				if (bis != null) {
					bis.close();
				}
			} catch (IOException e) {
			}
			try {
				if (nsOut != null) {
					nsOut.close();
				}
			} catch (IOException e) {
			}
			// Deleting here also removes the version file when an earlier step failed.
			if (fileName != null && new File(fileName).exists()) {
				new File(fileName).delete();

			}
			if (moMgr != null) {
				moMgr.close();
			}
			// The stop signal is sent before the exception is attached to the progress.
			ProgressCtrlUtil.sendStopProcess(progress);
			if (progress != null && exp.hasChildException()) {
				((SrvProgressImpl) progress).setException(exp);
			}
		}
	}
	
	public SrvProgressIntf<?> clearVersionDB(Collection<String> items) throws RemoteException {
		// Defaults to the non-SVN version data.
		return clearVersionDB( items,false);
	}

	public SrvProgressIntf<?> clearVersionDB(Collection<String> items, boolean isSVN) throws RemoteException {

		SrvProgressImpl<?> progress = new SrvProgressImpl();
		progress.setIsAlive(true);
		ToolUtilities.asynCallFunction(this, "clearVersionDB", new Object[] { progress, items, isSVN });
		return progress;
	}

	public void clearVersionDB(ProgressControllerFEIntf progress, Collection<String> items, boolean isSVN) {
		MDMgrConn moMgr = null;
		VersionIntf intf = VersionControlImpl.getInstance();
		MultipleException exp = new MultipleException(dfcutil.getString("clearVersionDB Error"));
		try {
			moMgr = new MDMgrConn();
			intf.clearVersionDB(progress, moMgr, items,isSVN);
			ProgressCtrlUtil.assertCancel(progress);
			moMgr.commit();
		} catch (Exception e) {
			exp.addException(e);
			return;
		} finally {

			if (moMgr != null) {
				moMgr.close();
			}
			ProgressCtrlUtil.sendStopProcess(progress);
			if (progress != null && exp.hasChildException()) {
				((SrvProgressImpl) progress).setException(exp);
			}
		}
	}

	public void clearAllVersionData() throws McException {
		clearAllVersionData(false);
	}

	/**
	 * Deletes every row of one table in a single statement, for example isSVN true runs "delete
	 * from tSVNDataMO".
	 */
	public void clearAllVersionData(boolean isSVN) throws McException {
		MDMgrConn moMgr = new MDMgrConn();
		try {
			moMgr.runSQL("delete from t" + (isSVN ? "SVNDataMO" : "VersionDataMO"));
			moMgr.commit();
		} finally {
			moMgr.close();
		}
	}

	public SrvProgressIntf<?> commitVersionToManfServerFromDevServer(byte[] zipInfo, VersionActionInfo miscInfo)
			throws RemoteException {
		SrvProgressImpl<?> progress = new SrvProgressImpl();
		progress.setIsAlive(true);
		ToolUtilities.asynCallFunction(this, "commitVersionToManfServerFromDevServer",
				new Object[] { progress, zipInfo, miscInfo });
		return progress;
	}

	/**
	 * Runs on the receiving server: prepare notification, load the zip bytes into the connection,
	 * add the upload tag, before-commit notification, commit, after-commit notification.
	 */
	public void commitVersionToManfServerFromDevServer(ProgressControllerFEIntf progress, byte[] zipInfo,
			VersionActionInfo miscInfo) throws Exception {
		MDMgrConn moMgr = null;
		VersionIntf intf = VersionControlImpl.getInstance();
		MultipleException exp = new MultipleException(dfcutil.getString("commitVersionToManfServerFromDevServer Error"));

		try {
			if(notify_ != null){
				notify_.notifyPrepareCommitData(miscInfo);
			}
			moMgr = new MDMgrConn(false);
			// An empty list is set as the version access context on this connection while the
			// bytes are loaded, and cleared again after the commit.
			moMgr.setProperty("VERSIONACESSCONTEXT", new ArrayList<String>());
			
			intf.loadVersionBytes(progress, moMgr, zipInfo, new File(MppContext.getRootDir()), miscInfo);
			RRevisionImpl.addUploadTag(moMgr, miscInfo);
			ProgressCtrlUtil.assertCancel(progress);
			if(notify_ != null){
				notify_.notifyBeforeCommitData(moMgr,miscInfo);
			}
			moMgr.commit();
			if(notify_ != null){
				notify_.notifyAfterCommitData(moMgr, miscInfo);
			}
			ProgressCtrlUtil.sendStopProcess(progress);
			moMgr.setProperty("VERSIONACESSCONTEXT", null);
		} catch (Exception e) {
			exp.addException(e);
			// A failure in the failure callback is added to the same collected exception rather
			// than replacing the original error.
			if(notify_ != null){
				try {
					notify_.notifyFailCommit(moMgr,e,miscInfo);
				} catch (Exception exp1) {
					exp.addException(exp1);
				}
			}
		} finally {
			if (moMgr != null) {
				moMgr.close();
			}
		}

		// Runs after the connection is closed, so the progress is stopped and any collected errors
		// are attached on both the success and the failure path.
		ProgressCtrlUtil.sendStopProcess(progress);
		if (progress != null && exp.hasChildException()) {
			((SrvProgressImpl) progress).setException(exp);
		}
	}

	public Collection<String> queryRequirementItemFromVersionMO() throws McException {
		return VersionControlImpl.getInstance().queryRequirementItemFromVersionMO();
	}
	
	/**
	 * Called only after a successful commit, to remove the committed items from the backlog.
	 */
	public void afterCommitOK(Collection<String> items) throws McException{
		DevMgr.getInstance().autoCleanBacklogAfterCommit(items);
	}
	
	
}
