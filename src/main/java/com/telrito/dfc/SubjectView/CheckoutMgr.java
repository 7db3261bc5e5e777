/*
 * Checks a user's working copies ("SV" objects) out of the real PSMs, flows, pools, links,
 * environments and environment variables into a subject, lets them be edited, taken offline,
 * brought back online, reverted or unlocked, and checks a whole subject back into the real
 * objects. Most public op* methods first take one module-wide lock through lockOp/unlockOp. They
 * then run a worker method through invokeInTransaction, which puts a fresh MoTransaction in front
 * of the arguments, commits, and turns the committed action records into notifications. Each SV
 * copy points back to its source through a dependency and carries a lock type plus created,
 * modified and deleted flags. Check-in reads these flags to create, update or delete the real
 * object and then clears them. The class also merges one PIM into another by GUID suffix, using
 * direct SQL over the two models' tables.
 */
package com.telrito.dfc.SubjectView;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.EventNotify.EvtNotifySender;
import com.telrito.common.util.IConnectDB;
import com.telrito.common.util.IResultset;
import com.telrito.common.util.MppContext;
import com.telrito.common.util.Pair;
import com.telrito.common.util.ProgressCtrl.ChildProgress;
import com.telrito.common.util.ProgressCtrl.ProgressControllerFEIntf;
import com.telrito.common.util.ProgressCtrl.ProgressCtrlUtil;
import com.telrito.common.util.ProgressCtrl.SrvProgressImpl;
import com.telrito.common.util.ProgressCtrl.SrvProgressIntf;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.common.util.TriplePair;
import com.telrito.dfc.gui.AllSrvEvents;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.DCoreCache;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCorePeriodic;
import com.telrito.dfc.mgr.FlowMgr;
import com.telrito.dfc.mgr.MoTransaction;
import com.telrito.dfc.mgr.PsmAndJob;
import com.telrito.dfc.mgr.PsmJobBean;
import com.telrito.dfc.mgr.env.EnvMgr;
import com.telrito.dfc.mgr.etl.TRuntimeContext;
import com.telrito.dfc.mgr.mdaMgr;
import com.telrito.dfc.mgr.svMgr;
import com.telrito.dfc.mgr.tmpFlowMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.AttributeType;
import com.telrito.model.inf.MDConstants;
import com.telrito.model.inf.MDRelationShip;
import com.telrito.model.inf.MOFMOAttribute;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.data.MDBase;
import com.telrito.model.inf.filter.AndOPNameValue;
import com.telrito.model.inf.filter.LikeNameValuePair;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.filter.NotNameValuePair;
import com.telrito.model.inf.filter.OrOPNameValue;
import com.telrito.model.inf.model.Attribute;
import com.telrito.model.inf.model.Model;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.inf.usertype.AttachObject;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.Develop.DevBacklog;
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
import modeldef.com.telrito.env.EnvMO;
import modeldef.com.telrito.env.EnvVariable;

/**
 * A process-wide singleton, reached through getInstance. The module lock, the locked user, the
 * timeout and the GUID StringLock are instance fields, so every caller shares them through this
 * one instance.
 */
public class CheckoutMgr {
	public static final String LOG = "Checkout Mgr";
	public static boolean DEFULAT_IS_DELETE_SUBJECT_AFTER_COMMIT = true;

	// 只要有一个操作，独占整个SV模块
	ReentrantLock _lockSvOp = new ReentrantLock();
	/**
	 * Set only after tryLock succeeds and cleared just before the unlock. It names the current
	 * holder while the lock is held, and lockOp puts it into the timeout message.
	 */
	String _lockedUser = null; // 当前加锁的用户

	/**
	 * The time in milliseconds that lockOp waits for the module lock. With 2000, a second caller
	 * fails with TimeoutException after two seconds instead of blocking.
	 */
	long _defaultOpTimeout = 2 * 1000L; // 2秒
	protected static CheckoutMgr _instance = null;

	/**
	 * Builds the instance lazily. The method is synchronized, so two threads calling it first
	 * cannot create two managers, and each manager would have its own module lock.
	 */
	public synchronized static CheckoutMgr getInstance() {
		if (_instance == null) {
			_instance = new CheckoutMgr();
		}
		return _instance;
	}

	protected CheckoutMgr() {
	}

	// 默认操作超时时间
	public long getDefaultOpTimeout() {
		return _defaultOpTimeout;
	}

	/**
	 * The new value applies to later lockOp calls. A caller that is already waiting in tryLock
	 * keeps the value it read.
	 */
	public synchronized void setDefaultOpTimeout(long lTimeout) {
		_defaultOpTimeout = lTimeout;
	}

	protected synchronized void setLockedUser(String suser) {
		_lockedUser = suser;
	}

	public synchronized String getLockedUser() {
		return _lockedUser;
	}

	/**
	 * Every successful call must be paired with one unlockOp in a finally block, as each op*
	 * method does. ReentrantLock lets the thread that already holds the lock enter again, so
	 * nested op* calls on one thread do not time out.
	 */
	protected void lockOp(String sUser) throws InterruptedException, TimeoutException {
		if (!_lockSvOp.tryLock(getDefaultOpTimeout(), TimeUnit.MILLISECONDS)) {
			throw new TimeoutException(
					String.format(SrvRes.getString("SOMEONE_ELSE_IS_LOCKING"), getUserInfo(getLockedUser())));
		}
		setLockedUser(sUser);
	}

	/**
	 * Clears the user before releasing. In the reverse order, another thread could acquire the
	 * lock and record its own name, which this call would then erase.
	 */
	protected void unlockOp() {
		setLockedUser(null);
		_lockSvOp.unlock();
	}

	/**
	 * Locks one PSM exclusively in the subject and returns the resulting SV copy. The copy is read
	 * again through BaseMgr after the commit because the worker's transaction is already closed.
	 * Returns null when the worker returned no RDNs.
	 */
	public ManagedData opCheckoutOnePSM(String psmRDN, String subjectRDN, boolean includeTempFlow, String sUser)
			throws Exception {
		lockOp(sUser);
		try {
			Set<String> psms = new TreeSet<>();
			psms.add(psmRDN);
			// invokeInTransaction is given the worker's name and puts the transaction first. The
			// arguments here must follow _doCheckoutPSM's parameters after the transaction, in the
			// same order.
			@SuppressWarnings("unchecked")
			Set<String> setPsm = (Set<String>) invokeInTransaction("_doCheckoutPSM", psms, subjectRDN, includeTempFlow);
			if (ToolUtilities.isObjectEmpty(setPsm)) {
				return null;
			}
			return BaseMgr.getInstance().getMo(setPsm.iterator().next());
		} finally {
			unlockOp();
		}
	}

	/**
	 * Batch form of opCheckoutOnePSM. It runs all PSMs in one transaction, so if any of them
	 * fails, none is checked out.
	 */
	public void opCheckoutPSM(Set<String> psmRDNs, String subjectRDN, boolean includeTempFlow, String sUser)
			throws Exception {
		lockOp(sUser);
		try {
			invokeInTransaction("_doCheckoutPSM", psmRDNs, subjectRDN, includeTempFlow);
		} finally {
			unlockOp();
		}
	}

	/**
	 * Loads the source PSMs and the subject inside the transaction, then checks them out at lock
	 * type 2, the exclusive level also used by opCheckOutModel_Exclusive. The resulting RDNs go
	 * into a TreeSet, so they come back sorted and with duplicates merged.
	 */
	public Set<String> _doCheckoutPSM(MoTransaction trans, Set<String> psmRDNs, String subjectRDN,
			boolean includeTempFlow) throws Exception {
		Set<String> svPsmRdns = new TreeSet<String>();
		List<ManagedData> psms = new ArrayList<>();
		for (String psmRDN : psmRDNs) {
			psms.add(trans.getMo(psmRDN));
		}
		SVSubject subject = (SVSubject) trans.getMo(subjectRDN);
		long lStart = System.currentTimeMillis();
		List<ManagedData> svPsmMo = checkoutPSM(trans, psms, 2, subject,
				includeTempFlow);
		for (ManagedData svPsm : svPsmMo) {
			svPsmRdns.add(svPsm.getRDN());
		}
		if (ToolUtilities.isDebug()) {
			System.out.println("Checkout  " + psmRDNs.size() + " PSMs, time = " + (System.currentTimeMillis() - lStart));
		}
		return svPsmRdns;
	}

	/**
	 * Single-item form. It relies on the list form returning exactly one copy for each input PSM,
	 * in input order.
	 */
	public ManagedData checkoutPSM(MoTransaction trans, ManagedData psm, int lockType, SVSubject subject,
			boolean includeTempFlow) throws Exception {
		List<ManagedData> lstPsms = new ArrayList<ManagedData>();
		lstPsms.add(psm);
		List<ManagedData> svPsms = checkoutPSM(trans, lstPsms, lockType, subject, includeTempFlow);
		return svPsms.get(0);
	}

	/**
	 * Works in two passes. First every PSM in the list gets its copy, then flows are pulled in for
	 * exclusive checkouts only. A neighbour that is itself in the batch is therefore already
	 * locked exclusively when the flow walk reaches it, and checkoutSinglePSM returns that copy as
	 * it is instead of first creating a shared one.
	 */
	public List<ManagedData> checkoutPSM(MoTransaction trans, List<ManagedData> psms, int lockType, SVSubject subject,
			boolean includeTempFlow) throws Exception {
		List<ManagedData> svPsms = new ArrayList<ManagedData>();
		for (ManagedData psm : psms) {
			// 如果是 独占 会先检查PSM能否被独占
			ManagedData svPsm = checkoutSinglePSM(trans, psm, lockType, subject);
			svPsms.add(svPsm);
		}

		// Shared checkouts stop here. Only an exclusive copy brings in its flows, pools and
		// neighbour PSMs.
		if (LockUtil.isLockExclusive(lockType)) {
			for (ManagedData svPsm : svPsms) {
				// 初始化相应的 flow
				checkoutRelatedFlow(trans, svPsm, subject, lockType, includeTempFlow);
			}
		}

		return svPsms;
	}

	/**
	 * Decides whether to return an existing copy, create one, or upgrade the subject's shared
	 * copy. Example: a PSM shared by subjects A and B, and A asks for exclusive access, fails with
	 * HAS_BEEN_SHARED_BY_OTHER. If A is the only holder, A's shared copy is upgraded by
	 * createOrUpgradeSvPSM.
	 */
	protected ManagedData checkoutSinglePSM(MoTransaction trans, ManagedData psm, int lockType, SVSubject subject)
			throws Exception {
		// lock shared or exclusive , check if ths psm is running
		// 如果是 独占 ,排除 确认当前pSM是否在 运行
		if (LockUtil.isLockExclusive(lockType)) {
			// An exclusive checkout is refused while any flow that holds this subject's current
			// copy is running.
			checkPsm_NotRunning(trans, psm, subject.getRDN());
		}

		// Used only in error messages.
		String lockPsmName = PIMBase.getGUID(psm);
		// existLock ends as the copy to return or to upgrade. The lock read next is the first SV
		// PSM that depends on the source PSM, from any subject. When several subjects share the
		// PSM, the join branch below reads all of them again.
		ManagedData existLock = null;

		// 判断PSM是否有锁
		ManagedData lock = getLockOfPsm(trans, psm);
		// lock psm 必须是等于 subject 中的psm
		// 判断GUID是否开始重复
		if (LockUtil.isLockExclusive(lockType)) {
			// For an exclusive request, an SV PSM in this subject with the same GUID must be the
			// lock itself. If no lock exists, or the lock is a different object (for example a
			// copy held by another subject), the GUID is taken and GUID_DUPLICATE is thrown.
			ManagedData sameGuidPsm = GuidMgr.getInstance().getSvPsmByGuid(subject.getRDN(),
					PIMBase.getGUID(psm));
			if ((sameGuidPsm != null && lock == null)
					|| (sameGuidPsm != null && !sameGuidPsm.getRDN().equals(lock.getRDN()))) {
				throw new Exception(SrvRes.getStringWithParam("GUID_DUPLICATE", new Object[] { PIMBase.getGUID(psm) }));
			}
		}

		// An exclusive lock allows one holder only. The same subject gets its copy back unchanged,
		// and any other subject gets HAS_BEEN_CHECKED_BY_OTHER.
		if (lock != null) { // 判断当前PSM是否已经被锁定
			SVSubject lockedSubject = (SVSubject) trans.getMo(lock.getPDN());
			if (LockUtil.isLockExclusive(lock)) {
				if (!lockedSubject.getRDN().equals(subject.getRDN())) {
					throw new Exception(SrvRes.getStringWithParam("HAS_BEEN_CHECKED_BY_OTHER", new Object[] { lockPsmName,
							lockedSubject.getName(), getUserInfo(lockedSubject.getUser()) }));
				}
				return lock;
			} else if (LockUtil.isLockJoin(lock)) {
				// lockType 独占 , others 是 共享
				SVSubject lockOtherSubject = null;
				// Only this subject's shared copy and the last other subject seen are kept. One
				// other holder is enough to block an upgrade.
				ManagedData lockSameSubject = null;
				List<ManagedData> allLocks = getAllLocksOfPsm(trans, psm);
				for (ManagedData oneLock : allLocks) {
					// Compares subject RDNs by taking the RDN part of the lock's parent DN.
					if (subject.getRDN().equals(DNParser.getRDN(oneLock.getPDN()))) {
						lockSameSubject = oneLock;
					} else {
						lockOtherSubject = (SVSubject) trans.getMo(oneLock.getPDN());
					}
				}
				// Upgrading to exclusive requires that no other subject shares the PSM. The
				// subject's own shared copy, if there is one, becomes the object to upgrade.
				if (LockUtil.isLockExclusive(lockType)) {
					// 需要提升锁, 只能被同一个Subject 锁定
					if (lockOtherSubject != null) {
						throw new Exception(SrvRes.getStringWithParam("HAS_BEEN_SHARED_BY_OTHER", new Object[] { lockPsmName,
								lockOtherSubject.getName(), getUserInfo(lockOtherSubject.getUser()) }));
					}
					existLock = lockSameSubject;
				} else {
					// A shared request reuses this subject's shared copy. Otherwise a new shared
					// copy is made alongside the other subjects' copies.
					if (lockSameSubject != null) {
						// 如果没有找到对应 psm 则 默认值为null
						return lockSameSubject;
					}
					existLock = null;
				}
			}
		}

		// A new copy is created when none was found. An existing copy is replaced only when
		// isLockHigher reports that the requested type is above the one it holds, so a shared
		// request never downgrades an exclusive copy.
		if (existLock == null) {
			existLock = createOrUpgradeSvPSM(trans, psm, subject, lockType);
		} else if (LockUtil.isLockHigher(LockUtil.getLockType(existLock), lockType)) {
			existLock = createOrUpgradeSvPSM(trans, psm, subject, lockType);
		}

		return existLock;
	}

	// 创建 psm
	public ManagedData createOrUpgradeSvPSM(MoTransaction trans, ManagedData orgPSM, SVSubject subject, int lockType)
			throws Exception {
		// Looks up this subject's copy of the PSM. A shared copy is an SVPSM that holds only the
		// fixed attributes. An exclusive copy is built from the subject's checked-out model and
		// carries every attribute. On an upgrade, the new copy is created, the old copy's pools
		// are pointed at it, and the old copy is deleted, all in the caller's transaction.
		ManagedData oldLock = getLockOfPsm(trans, orgPSM, subject.getRDN());
		List<SVDCorePool> oldRelatePool = null;
		ManagedData chktPsm = null;
		// A shared request returns any copy this subject already has, whether shared or exclusive.
		if (LockUtil.isLockJoin(lockType)) {
			if (oldLock != null) {
				return oldLock;
			}
			// 创建
			chktPsm = trans.newMoByClassName(MDUtil.getClassNameForMo(SVPSM.class));
			// A shared copy carries only the fixed attributes defined by PIMBase.
			for (String fixAttr : PIMBase.getFixedAttr()) {
				chktPsm.setAttribute(fixAttr, orgPSM.getAttribute(fixAttr));
			}
		} else if (LockUtil.isLockExclusive(lockType)) {
			// 独占的对象 , 复制 psm 属性值
			if (oldLock != null) {
				// Already exclusive: nothing to upgrade.
				if (LockUtil.isLockExclusive(oldLock)) {
					return oldLock;
				}
				// 标记老的pool 关系, 升级的时候使用
				oldRelatePool = getPoolByPSM(trans, oldLock);
			}
			// 创建
			Pair<SVModelTag, Model> pair = _doCheckOutModel(trans, subject, orgPSM.getRDN());
			Model chkModel = pair.right;
			chktPsm = trans.newMoByModel(chkModel);

			// 原生属性为 所有属性的 子集合, 附件同样存在
			for (Map.Entry<String, AttributeType> allAttrType : chktPsm.getAttributeNameTypes().entrySet()) {
				String attName = allAttrType.getKey();
				AttributeType attType = allAttrType.getValue();
				// Identity fields are skipped because ID and PDN are set below and CLASS comes
				// from the new model.
				if (attName.equals("CLASS") || attName.equals("ID")
						|| attName.equals("PDN")) {
					continue;
				}

				if (attType.isAttchObject()) {
					// Attachments are fetched separately from the original PSM, because they are
					// not copied as plain attribute values.
					AttachObject attObj = trans.getMoAttachObject(orgPSM.getRDN(), attName);
					// Marked as changed so the attachment content is stored with the new copy.
					attObj.setChanged(true);
					// 先进行复制
					chktPsm.setAttribute(attName, attObj);
				} else {
					chktPsm.setAttribute(attName, orgPSM.getAttribute(attName));
				}
			}
		} else {
			throw new RuntimeException("Do not support lock type : " + lockType);
		}

		// ID -1 marks the object as new for createMo, as every create path in this class does.
		chktPsm.setID(-1);
		chktPsm.setPDN(subject.getRDN());
		SVPSM.setDependPSM(chktPsm, orgPSM.getRDN());
		// Every copy starts with a fresh checkout time and cleared flags, so a new copy is seen as
		// unmodified until it is edited.
		LockUtil.setCheckoutTime(chktPsm, System.currentTimeMillis());
		LockUtil.resetAllFlag(chktPsm);
		LockUtil.setLockType(chktPsm, lockType);
		// The stored object replaces the local one, so the pools repointed below receive the RDN
		// it was stored under.
		chktPsm = trans.createMo(chktPsm);
		// On an upgrade, the old pools are repointed to the new copy with the same job before the
		// old copy is deleted. Pools that still depended on the deleted copy would be orphaned.
		if (oldLock != null) {
			if (!ToolUtilities.isObjectEmpty(oldRelatePool)) {
				for (SVDCorePool oldPool : oldRelatePool) {
					SVDCorePool clonePool = (SVDCorePool) oldPool.clone();
					// Keeps the pool's job and only changes which copy the pool depends on.
					clonePool.setDependPSM(chktPsm, oldPool.getDependJob());
					trans.updateMo(clonePool);
				}
			}
			trans.deleteMo(oldLock.getRDN());
			oldLock = null;
		}
		return chktPsm;
	}

	// 创建所有, pool
	public void checkoutRelatedFlow(MoTransaction trans, ManagedData chktPsm, SVSubject subject, int lockType,
			boolean includeTempFlow) throws Exception {
		// For each real core node of the source PSM, finds or creates an SV flow named after the
		// node's real job flow and an SV pool for the copy's job. For lock type 2, every source
		// and target neighbour PSM is checked out at level 1 with its own pool. Those level 1
		// checkouts do not walk flows again, so the walk goes only one step deep.
		String sOrgPsm = SVPSM.getDependPSM(chktPsm);
		List<DCoreCacheNode> coreNodes = mdaMgr.getInstance().getCoreOfPsm(sOrgPsm);
		// A PSM that is not used by any flow needs no SV flows.
		if (ToolUtilities.isCollectionEmpty(coreNodes)) {
			return;
		}
		List<CheckoutLink> listLinks = new ArrayList<CheckoutLink>();
		for (DCoreCacheNode coreNode : coreNodes) {
			// The SV flow takes the real job flow's name, so all nodes of one real flow land in
			// the same SV flow of the subject.
			Pair<String, DCoreCache> pair = getCoreCacheByPoolRDN(coreNode.getPeriodicObj(), coreNode.getRDN());
			String sLockFlowName = pair.left;
			DCoreCache coreCache = pair.right;

			// 跳过 temp flow
			if (!includeTempFlow && coreCache.getDCoreRoot().isTempFlow()) {
				continue;
			}

			// sv flow 默认 最大 size 为1
			SVDCoreRoot chktFlow = createSVFlow(trans, subject.getRDN(), sLockFlowName, coreCache.getDCoreRoot());
			// 没有就新建
			checkoutDCorePool(trans, chktFlow.getRDN(), chktPsm, coreNode.getDependJob());

			// Only the exclusive level 2 pulls in neighbours.
			if (lockType == 2 && coreCache != null) {
				// source
				if (coreCache.hasSources(coreNode.getRDN())) {
					for (String srcRDN : coreCache.getSource(coreNode.getRDN())) {
						DCorePool srcCore = (DCorePool) trans.getMo(srcRDN);
						// A neighbour is locked only at the shared level 1. The subject can see it
						// and link to it, but cannot edit it.
						ManagedData srcChktPsm = checkoutPSM(trans, trans.getMo(srcCore.getDependPSM()),
								1, subject, includeTempFlow);
						checkoutDCorePool(trans, chktFlow.getRDN(), srcChktPsm, srcCore.getDependJob());
						// This link runs from the neighbour's pool into this PSM's pool.
						listLinks.add(
								new CheckoutLink(srcChktPsm, srcCore.getDependJob(), chktPsm, coreNode.getDependJob(),
										chktFlow.getRDN()));
					}
				}

				// target
				if (coreCache.hasTarget(coreNode.getRDN())) {
					for (String dstRDN : coreCache.getTarget(coreNode.getRDN())) {
						DCorePool dstCore = (DCorePool) trans.getMo(dstRDN);
						ManagedData dstChktPsm = checkoutPSM(trans, trans.getMo(dstCore.getDependPSM()),
								1, subject, includeTempFlow);
						checkoutDCorePool(trans, chktFlow.getRDN(), dstChktPsm, dstCore.getDependJob());
						// This link runs from this PSM's pool out to the neighbour's pool.
						listLinks.add(
								new CheckoutLink(chktPsm, coreNode.getDependJob(), dstChktPsm, dstCore.getDependJob(),
										chktFlow.getRDN()));
					}
				}
			}
		}

		// 最后 添加 checkout link
		for (CheckoutLink link : listLinks) {
			// Links are created after every node has been processed. checkoutLink throws when
			// either end pool is missing from the flow.
			checkoutLink(trans, link._srcChktPsm, link._srcJob, link._dstChktPsm, link._dstJob, link._flowRoot);
		}
	}

	/**
	 * Returns the name of the real job flow that owns the pool, together with its cache. The cache
	 * is created when it is not loaded yet.
	 */
	public Pair<String, DCoreCache> getCoreCacheByPoolRDN(DCorePeriodic periodic, String poolRDN)
			throws McValidationException, McException, TimeoutException {
		String sLockFlowName = null;
		DCoreCache coreCache = null;
		DCoreRoot jobFlow = FlowMgr.getInstance().getJobFlowByPool(poolRDN);

		coreCache = FlowMgr.getInstance().getOrCreateJobCache(jobFlow.getRDN());
		// 默认开始 job 名称为 job flow名称
		sLockFlowName = jobFlow.getName();

		return new Pair<String, DCoreCache>(sLockFlowName, coreCache);
	}

	/**
	 * Returns this subject's SV flow with the given name, or creates one with pool size 1 and type
	 * "sv fix flow". A depend flow whose ID is no longer valid is stored as no depend flow. Any
	 * failure is rethrown with the flow name attached.
	 */
	public SVDCoreRoot createSVFlow(MoTransaction trans, String subjectRDN, String sFlowName, DCoreRoot dependFlow)
			throws Exception {
		if (dependFlow != null && !dependFlow.isIDValid()) {
			// user fix flow 被删除了
			dependFlow = null;
		}
		try {
			SVDCoreRoot chktFlow = getLockedFlow(trans, subjectRDN, sFlowName);
			if (chktFlow == null) {
				chktFlow = (SVDCoreRoot) trans
						.newMoByClassName(MDUtil.getClassNameForMo(SVDCoreRoot.class));
				chktFlow = new SVDCoreRoot();
				chktFlow.setMaxPoolSize(1);
				chktFlow.setName(sFlowName);
				chktFlow.setPDN(subjectRDN);
				chktFlow.setFlowType("sv fix flow");
				chktFlow.setDependFlow(dependFlow);
				chktFlow = (SVDCoreRoot) trans.createMo(chktFlow);
			}
			return chktFlow;
		} catch (Exception exp) {
			// The original exception is kept as the cause.
			throw new Exception(SrvRes.getString("Failed to checkout flow") + " : " + sFlowName, exp);
		}
	}

	// 单独创建一个flow
	public SVDCoreRoot createNewSVFlow(String subjectRDN, String sFlowName, DCoreRoot dependFlow) throws Exception {
		// Runs in its own transaction: commit on success, rollback on failure, and always close.
		// Unlike invokeInTransaction, it does not pass action records on, so no notifications are
		// fired.
		MoTransaction trans = MoTransaction.newTransaction();
		try {
			SVDCoreRoot newFlow = createSVFlow(trans, subjectRDN, sFlowName, dependFlow);
			trans.commit();
			return newFlow;
		} catch (Exception exp) {
			trans.rollback();
			throw exp;
		} finally {
			trans.close();
		}
	}

	/**
	 * Scans the SV objects that depend on the copy. It returns the first SVDCorePool whose parent
	 * is the given flow and whose depend PSM and job match, or null. The cost grows with the
	 * number of dependents of the copy.
	 */
	public SVDCorePool getDCoreMo(MoTransaction trans, String flowRootRDN, ManagedData chktPsm, String sJobName)
			throws Exception {
		SVDCorePool coreMo = null;
		List<String> allRelated = trans.getMoMgr().getRelatedByDNList((MDBase) chktPsm, false,
				RelationShipType.getDependency());
		for (String sRelate : allRelated) {
			ManagedData mo = trans.getMo(sRelate);
			// The parent check uses the RDN part of the pool's parent DN.
			if (!flowRootRDN.equals(DNParser.getRDN(mo.getPDN())) || !(mo instanceof SVDCorePool)) {
				continue;
			}

			SVDCorePool corePool = (SVDCorePool) mo;
			if (!corePool.getDependPSM().equals(chktPsm.getRDN()) || !corePool.getDependJob().equals(sJobName)) {
				continue;
			}

			coreMo = corePool;
			break;
		}
		return coreMo;
	}

	public List<SVDCorePool> getDCoreMos(String flowRootRDN) throws Exception {
		// callFunction receives the method name "getDCoreMos" with the transaction first, which
		// matches the two-argument form below. The transaction is committed even though it only
		// reads.
		@SuppressWarnings("unchecked")
		List<SVDCorePool> lstRet = (List<SVDCorePool>) invokeInTransaction("getDCoreMos", flowRootRDN);
		return lstRet;
	}

	/**
	 * Returns the direct SVDCorePool children of the SV flow. Links and other children are
	 * skipped.
	 */
	public List<SVDCorePool> getDCoreMos(MoTransaction trans, String flowRootRDN) throws Exception {
		List<SVDCorePool> lstRet = new ArrayList<SVDCorePool>();

		List<ManagedData> coreMos = trans.getChildMos(flowRootRDN);
		for (ManagedData mo : coreMos) {
			if (!(mo instanceof SVDCorePool)) {
				continue;
			}
			SVDCorePool corePool = (SVDCorePool) mo;
			lstRet.add(corePool);
		}
		return lstRet;
	}

	/**
	 * Narrows getPoolByPSM to the pools under one SV flow. Returns an empty list, never null.
	 */
	public List<SVDCorePool> getPoolByPSM(MoTransaction trans, String sFlowRootRDN, ManagedData lockedPSM)
			throws Exception {
		List<SVDCorePool> lstReturn = new ArrayList<>();
		List<SVDCorePool> lstPools = getPoolByPSM(trans, lockedPSM);
		if (ToolUtilities.isObjectEmpty(lstPools)) {
			return lstReturn;
		}

		for (SVDCorePool pool : lstPools) {
			if (DNParser.getRDN(pool.getPDN()).equals(sFlowRootRDN)) {
				lstReturn.add(pool);
			}
		}
		return lstReturn;
	}

	// 一个PSM 对应的 所有 pool
	public List<SVDCorePool> getPoolByPSM(MoTransaction trans, ManagedData lockedPSM) throws Exception {
		// Returns every SV pool that depends on the copy, across all flows of the subject. Returns
		// an empty list when there are none.
		List<SVDCorePool> lstRet = new ArrayList<>();
		List<String> lstDep = trans.getMoMgr().getRelatedByDNList((MDBase) lockedPSM, false,
				RelationShipType.getDependency());
		if (ToolUtilities.isObjectEmpty(lstDep)) {
			return lstRet;
		}
		for (String s : lstDep) {
			ManagedData pool = trans.getMo(s);
			if (pool != null && pool instanceof SVDCorePool) {
				lstRet.add((SVDCorePool) pool);
			}
		}
		return lstRet;
	}

	/**
	 * Returns the SVLinks that depend on the pool. Other dependents are ignored.
	 */
	public List<SVLink> getLinkByPool(MoTransaction trans, SVDCorePool lockedPool) throws Exception {
		List<SVLink> lstRet = new ArrayList<>();
		List<String> lstDep = trans.getMoMgr().getRelatedByDNList(lockedPool, false, RelationShipType.getDependency());
		if (ToolUtilities.isObjectEmpty(lstDep)) {
			return lstRet;
		}
		for (String s : lstDep) {
			ManagedData link = trans.getMo(s);
			if (link != null && link instanceof SVLink) {
				lstRet.add((SVLink) link);
			}
		}
		return lstRet;
	}

	/**
	 * Finds the copy's pool for the job in the flow, or creates it. An existing pool whose lock
	 * type is below the copy's is raised to match. Example: a pool created while its PSM was
	 * shared is set to 2 once the PSM is checked out exclusively.
	 */
	public SVDCorePool checkoutDCorePool(MoTransaction trans, String flowRootRDN, ManagedData chktPsm, String sJobName)
			throws Exception {
		SVDCorePool coreMo = getDCoreMo(trans, flowRootRDN, chktPsm, sJobName);
		if (coreMo == null) {
			// 创建新的
			coreMo = (SVDCorePool) trans.newMoByClassName(MDUtil.getClassNameForMo(SVDCorePool.class));
			coreMo.setID(-1L);
			coreMo.setPDN(flowRootRDN);
			coreMo.setDependPSM(chktPsm, sJobName);
			return (SVDCorePool) trans.createMo(coreMo);
		}
		int iPsmLock = LockUtil.getLockType(chktPsm);
		if (LockUtil.isLockHigher(LockUtil.getLockType(coreMo), iPsmLock)) {
			// Works on a clone, as every update in this class does, so the fetched instance stays
			// as it was until updateMo stores the change.
			coreMo = (SVDCorePool) coreMo.clone();
			LockUtil.setLockType(coreMo, iPsmLock);
			return (SVDCorePool) trans.updateMo(coreMo);
		}
		return coreMo;
	}

	/**
	 * Returns the first SV flow with that name in the order getLockedFlow sorts, or null.
	 */
	public SVDCoreRoot getLockedFlow(MoTransaction trans, String subjectRDN, String flowName) {
		List<SVDCoreRoot> lstRet = getLockedFlow(trans, subjectRDN);

		if (ToolUtilities.isObjectEmpty(lstRet)) {
			return null;
		}

		for (SVDCoreRoot flow : lstRet) {
			if (ToolUtilities.isStringEqual(flow.getName(), flowName)) {
				return flow;
			}
		}

		return null;
	}

	/**
	 * Returns every SV flow under the subject, at any depth. The list is sorted by flow type, then
	 * by periodic value, then by name, so callers that step through it see a stable order.
	 */
	public List<SVDCoreRoot> getLockedFlow(MoTransaction trans, String subjectRDN) {
		List<SVDCoreRoot> lstRet = new ArrayList<>();
		List<ManagedData> flows = trans.getAllChildMos(subjectRDN, MDUtil.getClassNameForMo(SVDCoreRoot.class));
		if (!ToolUtilities.isObjectEmpty(flows)) {
			for (ManagedData mo : flows) {
				lstRet.add((SVDCoreRoot) mo);
			}
		}
		Collections.sort(lstRet, new Comparator<ManagedData>() {

			@Override
			public int compare(ManagedData arg0, ManagedData arg1) {
				SVDCoreRoot flow1 = (SVDCoreRoot) arg0;
				SVDCoreRoot flow2 = (SVDCoreRoot) arg1;
				if (!ToolUtilities.isStringEqual(flow1.getFlowType(), flow2.getFlowType())) {
					return ToolUtilities.compareString(flow1.getFlowType(), flow2.getFlowType());
				}
				if (flow1.getPeriodic().getPeriodic() != flow2.getPeriodic().getPeriodic()) {
					return ToolUtilities.compareInt(flow1.getPeriodic().getPeriodic(),
							flow2.getPeriodic().getPeriodic());
				}
				return ToolUtilities.compareString(flow1.getName(), flow2.getName());
			}
		});
		return lstRet;
	}

	// 所有 flow 依赖 的 sv flow
	public List<SVDCoreRoot> getLockedFlowOfFlow(MoTransaction trans, String sFlowRDN) {
		// Returns the SV flows of all subjects whose "dependentFlow" attribute equals the RDN of
		// the given real flow.
		List<SVDCoreRoot> lstRet = new ArrayList<>();
		NameValuePair<String> nv = new NameValuePair<String>("dependentFlow",
				DNParser.getRDN(sFlowRDN));

		List<ManagedData> flows = trans.getMOList(MDUtil.getClassNameForMo(SVDCoreRoot.class), nv, null, 0,
				Integer.MAX_VALUE);
		if (!ToolUtilities.isObjectEmpty(flows)) {
			for (ManagedData mo : flows) {
				lstRet.add((SVDCoreRoot) mo);
			}
		}
		return lstRet;
	}

	/**
	 * Only user fixed flows have SV flows that copy their name. The matching SV flows are read in
	 * a short transaction, which is closed before they are renamed.
	 */
	public void OnFlowChangeName(DCoreRoot flow) {
		if (flow == null || !flow.isUserFixedFlow()) {
			return;
		}
		List<SVDCoreRoot> lockFlows = null;
		MoTransaction trans = MoTransaction.newTransaction();
		try {
			lockFlows = getLockedFlowOfFlow(trans, flow.getRDN());
			if (ToolUtilities.isObjectEmpty(lockFlows)) {
				return;
			}
		} finally {
			trans.close();
		}

		// 更新对应 sv flow name
		for (SVDCoreRoot lockFlow : lockFlows) {
			try {
				// A flow whose job cache is loaded is saved through the cache, so the cache and
				// the store keep the same name. Otherwise it is written directly.
				lockFlow = (SVDCoreRoot) lockFlow.clone();
				lockFlow.setName(flow.getName());
				DCoreCache cache = FlowMgr.getInstance().getJobCacheIfExist(lockFlow.getRDN());
				if (cache != null) {
					cache.saveFlowRoot(lockFlow);
				} else {
					BaseMgr.getInstance().updateMo(lockFlow);
				}
			} catch (Exception err) {
				// A failure is logged for that one SV flow, and the rest are still renamed.
				ToolUtilities.fatal(LOG, "Failed to update sv flow name after renaming real flow : " + flow.getName(),
						err);
			}
		}
	}

	/**
	 * Holds the two ends and the flow of a link that checkoutRelatedFlow creates only after all
	 * pools exist.
	 */
	protected class CheckoutLink {
		ManagedData _srcChktPsm;
		String _srcJob;
		ManagedData _dstChktPsm;
		String _dstJob;
		String _flowRoot;

		public CheckoutLink(ManagedData srcChktPsm, String srcJob, ManagedData dstChktPsm, String dstJob,
				String flowRootRDN) {
			_srcChktPsm = srcChktPsm;
			_srcJob = srcJob;
			_dstChktPsm = dstChktPsm;
			_dstJob = dstJob;
			_flowRoot = flowRootRDN;
		}
	}

	/**
	 * Mirrors an existing real link into the SV flow, so the new link gets no created flag and no
	 * cycle check, unlike _doCreateLink. Both end pools must already be checked out. An existing
	 * link between them is returned as it is.
	 */
	public SVLink checkoutLink(MoTransaction trans, ManagedData srcChktPsm, String srcJob, ManagedData dstChktPsm,
			String dstJob, String flowRootRDN) throws Exception {
		if (ToolUtilities.isDebug()) {
			System.out.println("CHECKOUT LINK : " + PIMBase.getGUID(srcChktPsm) + "(" + srcJob + ")  ---->>>>  "
					+ PIMBase.getGUID(dstChktPsm) + "(" + dstJob + ") ");
		}
		SVDCorePool srcPool = getDCoreMo(trans, flowRootRDN, srcChktPsm, srcJob);
		SVDCorePool dstPool = getDCoreMo(trans, flowRootRDN, dstChktPsm, dstJob);

		if (srcPool == null || dstPool == null) {
			throw new RuntimeException("source or target has not checked out");
		}

		SVLink link = null;
		if (srcPool != null && dstPool != null) {
			link = getLink(trans, flowRootRDN, srcPool.getRDN(), dstPool.getRDN());
		}

		// The link already exists: this check makes repeated checkouts idempotent.
		if (link != null) {
			return link;
		}

		// 创建
		link = (SVLink) trans.newMoByClassName(MDUtil.getClassNameForMo(SVLink.class));
		link.setPDN(flowRootRDN);

		// 先标记
		if (LockUtil.isDeleted(srcPool) || LockUtil.isDeleted(dstPool)) {
			// If either end is offline, the mirrored link starts offline as well.
			LockUtil.setDeleteFlag(link, true);
		}
		SVLink.setSourceAndTarget(link, srcPool, dstPool);
		return (SVLink) trans.createMo(link);
	}

	/**
	 * The parent is matched with a LIKE pattern "%" + RDN, so any parent DN ending in that RDN
	 * matches. Callers pass the SV flow root's RDN. Returns the first match, or null.
	 */
	public SVLink getLink(MoTransaction trans, String subjectRDN, String srcLockPool, String dstLockPool)
			throws McException {
		List<NameValuePair> lstNvs = new ArrayList<NameValuePair>();
		lstNvs.add(new LikeNameValuePair("PDN", "%" + subjectRDN));
		lstNvs.add(new LikeNameValuePair("source", srcLockPool));
		lstNvs.add(new LikeNameValuePair("target", dstLockPool));
		AndOPNameValue nv = new AndOPNameValue(lstNvs);
		List<ManagedData> links = trans.getMoMgr().getMOList(MDUtil.getClassNameForMo(SVLink.class), nv);
		if (ToolUtilities.isObjectEmpty(links)) {
			return null;
		}
		return (SVLink) links.get(0);
	}

	// 得到一个POOL所对应的所有Link
	public List<SVLink> getLinkOfPool(MoTransaction trans, String oneLockPool) throws McException {
		// Returns the links that have the pool at either end, combined with OR.
		List<SVLink> links = new ArrayList<>();
		List<NameValuePair> lstNvs = new ArrayList<NameValuePair>();
		lstNvs.add(new LikeNameValuePair("source", oneLockPool));
		lstNvs.add(new LikeNameValuePair("target", oneLockPool));

		OrOPNameValue nv = new OrOPNameValue(lstNvs);
		List<ManagedData> linkMos = trans.getMoMgr().getMOList(MDUtil.getClassNameForMo(SVLink.class), nv);
		if (!ToolUtilities.isObjectEmpty(linkMos)) {
			for (ManagedData mo : linkMos) {
				if (mo instanceof SVLink) {
					links.add((SVLink) mo);
				}
			}
		}
		return links;
	}

	/**
	 * Returns all links of a subject from a committed, read-only transaction.
	 */
	public List<SVLink> getAllLink(String subjectRDN) throws Exception {
		@SuppressWarnings("unchecked")
		List<SVLink> lRet = (List<SVLink>) invokeInTransaction("getAllLink", subjectRDN);
		return lRet;
	}

	/**
	 * Returns all SVLinks under the subject at any depth. The raw list is added without a per-item
	 * type check.
	 */
	public List<SVLink> getAllLink(MoTransaction trans, String subjectRDN) throws McException {
		List<SVLink> links = new ArrayList<>();
		List mos = trans.getAllChildMos(subjectRDN, MDUtil.getClassNameForMo(SVLink.class));
		if (!ToolUtilities.isObjectEmpty(mos)) {
			links.addAll(mos);
		}
		return links;
	}

	// 只能是 被 lock 过的 psm 才能在 sv 系下能找到
	public List<ManagedData> getAllLockedPsm(MoTransaction trans, String subjectRDN) throws Exception {
		// Returns the direct children of the subject whose model inherits from the SV PSM base
		// model. The result includes shared and exclusive copies, whatever their flags say.
		List<ManagedData> lstRet = new ArrayList<ManagedData>();
		List<ManagedData> allChild = trans.getChildMos(subjectRDN);
		if (!ToolUtilities.isObjectEmpty(allChild)) {
			for (ManagedData mo : allChild) {
				if (!(mo instanceof MDBase)) {
					continue;
				}

				// The inheritance check is done on the model RDN rather than with instanceof,
				// because exclusive copies are built from per-model checked-out classes.
				if (!trans.isInheritedFrom((MDBase) mo,
						SvModelMgr.getInstance().getSVPsmModel().getRDN())) {
					continue;
				}

				lstRet.add(mo);
			}
		}
		return lstRet;
	}

	/**
	 * Returns the first dependent of the source PSM whose model inherits from the SV PSM base
	 * model, from any subject. Returns null when there is none.
	 */
	public ManagedData getLockOfPsm(MoTransaction trans, ManagedData psm) throws Exception {
		List<String> lstDep = trans.getMoMgr().getRelatedByDNList((MDBase) psm, false,
				RelationShipType.getDependency());
		if (ToolUtilities.isObjectEmpty(lstDep)) {
			return null;
		}
		for (String relRDN : lstDep) {
			String modelID = trans.getModelRDNByMO(relRDN);
			if (trans.isInheritedFrom(modelID,
					SvModelMgr.getInstance().getSVPsmModel().getRDN())) {
				ManagedData mo = trans.getMo(relRDN);
				return mo;
			}
		}
		return null;
	}

	/**
	 * Like the method above, but it tests inheritance by SVPSM class name and only accepts a copy
	 * whose parent is the given subject.
	 */
	public ManagedData getLockOfPsm(MoTransaction trans, ManagedData psm, String subjectRDN) throws Exception {
		List<String> lstDep = trans.getMoMgr().getRelatedByDNList((MDBase) psm, false,
				RelationShipType.getDependency());
		if (ToolUtilities.isObjectEmpty(lstDep)) {
			return null;
		}
		for (String relRDN : lstDep) {
			String modelID = trans.getModelRDNByMO(relRDN);
			if (trans.isInheritedFromClass(modelID, MDUtil.getClassNameForMo(SVPSM.class))) {
				ManagedData mo = trans.getMo(relRDN);
				if (DNParser.getRDN(mo.getPDN()).equals(subjectRDN)) {
					return mo;
				}
			}
		}
		return null;
	}

	// 查找该 PSM 对应 所有 被锁定的Subject，含所有级别
	public List<ManagedData> getAllLocksOfPsm(MoTransaction trans, ManagedData psm) throws Exception {
		// Returns null when the PSM has no dependents at all, and an empty list when it has
		// dependents but none of them is an SV PSM. checkoutSinglePSM calls it only after a lock
		// was found, so the result is not empty there.
		List<ManagedData> lstAllMo = new ArrayList<>();
		List<String> lstDep = trans.getMoMgr().getRelatedByDNList((MDBase) psm, false,
				RelationShipType.getDependency());
		if (ToolUtilities.isObjectEmpty(lstDep)) {
			return null;
		}
		for (String relRDN : lstDep) {
			String modelID = trans.getModelRDNByMO(relRDN);
			if (trans.isInheritedFrom(modelID,
					SvModelMgr.getInstance().getSVPsmModel().getRDN())) {
				ManagedData mo = trans.getMo(relRDN);
				lstAllMo.add(mo);
			}
		}
		return lstAllMo;
	}

	/**
	 * Maps an SV class name to the original model class by keeping the part after the last dot.
	 * Example: "x.y.Order" becomes "com.telrito.dfc.mda.Order". A name without a dot gets the
	 * prefix as it is.
	 */
	public static String getFullOrgPimClass_BySvPim(String chktPimName) {
		int ipos = chktPimName.lastIndexOf(".");
		if (ipos >= 0) {
			chktPimName = chktPimName.substring(ipos + 1);
		}
		return "com.telrito.dfc.mda." + chktPimName;
	}

	/**
	 * Builds the checked-out model's class name from the original model's name under the checkout
	 * package and looks it up. Nothing is created here.
	 */
	public Model getCheckoutModel(MoTransaction trans, String sPsmRDN) throws McException {
		Model orgModel = trans.getModelByMO(sPsmRDN);
		String chktModelName = "com.telrito.dfc.SubjectView.checkout."
				+ orgModel.getName();
		Model existModel = trans.getModelByClassName(chktModelName);
		return existModel;
	}

	/**
	 * Checks a model out at level 1 under the module lock.
	 */
	public Pair<SVModelTag, Model> opCheckOutModel(SVSubject subject, Model orgModel, String sUser) throws Exception {
		lockOp(sUser);
		try {
			@SuppressWarnings("unchecked")
			Pair<SVModelTag, Model> pair = (Pair<SVModelTag, Model>) invokeInTransaction("_doCheckOutModel",
					subject, orgModel, 1);
			return pair;
		} finally {
			unlockOp();
		}
	}

	/**
	 * Same as opCheckOutModel but at level 2. mergePIM uses this to lock both of its models.
	 */
	public Pair<SVModelTag, Model> opCheckOutModel_Exclusive(SVSubject subject, Model orgModel, String sUser)
			throws Exception {
		lockOp(sUser);
		try {
			@SuppressWarnings("unchecked")
			Pair<SVModelTag, Model> pair = (Pair<SVModelTag, Model>) invokeInTransaction("_doCheckOutModel",
					subject, orgModel, 2);
			return pair;
		} finally {
			unlockOp();
		}
	}

	public Pair<SVModelTag, Model> _doCheckOutModel(MoTransaction trans, SVSubject subject, Model orgModel,
			int lockType) throws Exception {
		return SvModelMgr.getInstance().checkOutModel(trans, subject, orgModel, lockType);
	}

	/**
	 * The PSM path always checks its model out at level 1, even for an exclusive PSM copy.
	 */
	public Pair<SVModelTag, Model> _doCheckOutModel(MoTransaction trans, SVSubject subject, String sPsmRDN)
			throws Exception {
		Model orgModel = trans.getModelByMO(sPsmRDN);
		return _doCheckOutModel(trans, subject, orgModel, 1);
	}

	/**
	 * The model operations here follow one pattern: take the module lock, run the SvModelMgr
	 * worker in its own transaction, and release the lock in finally.
	 */
	public SVModelTag opOfflineModel(SVModelTag svModelTag, String sUser) throws Exception {
		lockOp(sUser);
		try {
			return (SVModelTag) invokeInTransaction("_doOfflineModel", svModelTag);
		} finally {
			unlockOp();
		}
	}

	public SVModelTag _doOfflineModel(MoTransaction trans, SVModelTag svModelTag) throws Exception {
		return SvModelMgr.getInstance()._offlineModel(trans, svModelTag);
	}

	public SVModelTag opOnlineModel(SVModelTag svModel, String sUser) throws Exception {
		lockOp(sUser);
		try {
			return (SVModelTag) invokeInTransaction("_doOnlineModel", svModel);
		} finally {
			unlockOp();
		}
	}

	public SVModelTag _doOnlineModel(MoTransaction trans, SVModelTag svModelTag) throws Exception {
		return SvModelMgr.getInstance()._onlineModel(trans, svModelTag);
	}

	public Pair<SVModelTag, Model> opRevertModel(SVModelTag svModelTag, String sUser) throws Exception {
		lockOp(sUser);
		try {
			return (Pair<SVModelTag, Model>) invokeInTransaction("_doRevertModel", svModelTag);
		} finally {
			unlockOp();
		}
	}

	public Pair<SVModelTag, Model> _doRevertModel(MoTransaction trans, SVModelTag svModelTag) throws Exception {
		return SvModelMgr.getInstance()._revertModel(trans, svModelTag);
	}

	// unlock a SVPIM out of transaction
	public void opUnlockModel(SVModelTag tag, String user) throws Exception {
		// The user is passed through to SvModelMgr._unlockModel as well as being recorded as the
		// lock holder.
		lockOp(user);
		try {
			invokeInTransaction("_doUnlockModel", tag, user);
		} finally {
			unlockOp();
		}
	}

	// unlock a SVPIM in a transaction
	public void _doUnlockModel(MoTransaction trans, SVModelTag tag, String user) throws Exception {
		SvModelMgr.getInstance()._unlockModel(trans, tag, user);
	}

	// get all out created sv model
	public List<Model> getAllSvModel() throws Exception {
		// Includes the SV PSM base model itself.
		return getAllSvModel(true);
	}

	// get all out created sv model
	public List<Model> getAllSvModel(boolean needSvPsmBase) throws Exception {
		// The list holds the base model first when it is asked for, then every model that
		// getAllSourceModels returns for the base model, minus system core models. The transaction
		// only reads and is closed without a commit.
		List<Model> allSvModels = new ArrayList<>();
		if (needSvPsmBase) {
			// sv PSM base
			allSvModels.add(SvModelMgr.getInstance().getSVPsmModel());
		}
		final MoTransaction trans = MoTransaction.newTransaction();
		try {
			Set<String> modelRdns = trans.getModelMgr()
					.getAllSourceModels(SvModelMgr.getInstance().getSVPsmModel().getRDN(), true);
			if (ToolUtilities.isObjectEmpty(modelRdns)) {
				return allSvModels;
			}
			for (String modelRdn : modelRdns) {
				Model model = (Model) trans.getMo(modelRdn);
				if (model.isSystemCore()) {
					continue;
				}
				allSvModels.add(model);
			}
			return allSvModels;
		} finally {
			trans.close();
		}
	}

	/**
	 * The cast assumes FlowMgr keeps the cache of an SV flow root as an SVFlowCache.
	 */
	public SVFlowCache getJobCache(SVDCoreRoot cachRoot) throws Exception {
		final SVFlowCache cache = (SVFlowCache) FlowMgr.getInstance().getJobCache(cachRoot.getRDN());
		return cache;
	}

	/**
	 * Returns false for objects that are not MDBase. Otherwise it checks model inheritance from
	 * the SVPSM class, which covers both shared and exclusive copies.
	 */
	public boolean isSvPsm(ManagedData mo) throws Exception {
		if (!(mo instanceof MDBase)) {
			return false;
		}
		return BaseMgr.getInstance().isInheritedFromClass(((MDBase) mo).getModelRDN(),
				MDUtil.getClassNameForMo(SVPSM.class));
	}

	///// offline: lock PSM, node ,link
	public void offlineLockedMo(ManagedData mo, String user) throws Exception {
		// The order of the checks matters: links and pools are tested before isSvPsm. Each branch
		// runs in its own transaction without the module lock, and an unknown type is rejected.
		if (mo instanceof SVLink) {
			invokeInTransaction("offlineCoreLink", mo, user);
		} else if (mo instanceof SVDCorePool) {
			invokeInTransaction("offlineCorePool", mo, user);
		} else if (isSvPsm(mo)) {
			invokeInTransaction("offlinePSM", mo, user);
		} else if (mo instanceof SVEnvMo) {
			invokeInTransaction("offlineEnvMo", mo, user);
		} else if (mo instanceof SVEnvVariable) {
			invokeInTransaction("offlineEnvVar", mo, user);
		} else {
			throw new Exception("Can not offline unknown object : " + mo);
		}
	}

	/**
	 * Any object that is not a link, pool, environment or variable goes to _doOnlinePSM. Offline,
	 * by contrast, rejects unknown types.
	 */
	public ManagedData onlineLockedMo(ManagedData mo, String user) throws Exception {
		if (mo instanceof SVLink) {
			return (ManagedData) invokeInTransaction("_doOnlineCoreLink", mo, user);
		} else if (mo instanceof SVDCorePool) {
			return (ManagedData) invokeInTransaction("_doOnlineCorePool", mo, user);
		} else if (mo instanceof SVEnvMo) {
			return (ManagedData) invokeInTransaction("_doOnlineEnvMo", mo, user);
		} else if (mo instanceof SVEnvVariable) {
			return (ManagedData) invokeInTransaction("_doOnlineEnvVar", mo, user);
		} else {
			return (ManagedData) invokeInTransaction("_doOnlinePSM", mo, user);
		}
	}

	// ************************************************************************************************
	// 公共方法
	// ************************************************************************************************
	public Object invokeInTransaction(String sFunctionName, Object... params) throws Exception {
		// Each call gets its own transaction, which is committed only when the named method
		// returns normally. Any Throwable rolls the work back, is logged and is rethrown. The
		// transaction is closed in every case.
		final MoTransaction trans = MoTransaction.newTransaction();
		try {
			// The argument array is [transaction, params...], so every worker's first parameter
			// must be the MoTransaction.
			Object[] objs = new Object[1 + params.length];
			objs[0] = trans;
			System.arraycopy(params, 0, objs, 1, params.length);

			Object objRet = ToolUtilities.callFunction(this, sFunctionName, objs);
			List<MDMgrConn.ActionRecord> lstActions = trans.commit();
			// Notifications are fired only after the commit, so listeners only see data that has
			// been stored.
			processActionRecord(lstActions);
			return objRet;
		} catch (Throwable err) {
			trans.rollback();
			ToolUtilities.error(LOG, err);
			ToolUtilities.throwException(err);
			return null;
		} finally {
			trans.close();
		}
	}

	// ************************************************************************************************
	// 事物中 实现
	// ************************************************************************************************

	///// offline: lock PSM, node ,link
	public void offlinePSM(MoTransaction trans, ManagedData lockedPSM, String user) throws Exception {
		// Only exclusive copies can go offline. A copy created in this subject has no real PSM, so
		// it is deleted. An existing copy is flagged as deleted, so check-in removes the real PSM.
		// A copy that is already flagged is left alone.
		if (!LockUtil.isLockExclusive(lockedPSM)) {
			throw new Exception(
					SrvRes.getString("Please lock this first") + " : " + PIMBase.getGUID(lockedPSM));
		}

		if (!LockUtil.isDeleted(lockedPSM)) {
			if (LockUtil.isCreated(lockedPSM)) {
				trans.deleteMo(lockedPSM.getRDN());
			} else {
				lockedPSM = (ManagedData) lockedPSM.clone();
				LockUtil.setDeleteFlag(lockedPSM, true);
				lockedPSM = trans.updateMo(lockedPSM);
			}
		}

		// set all pool and link as deleted
		List<SVDCorePool> corePools = getPoolByPSM(trans, lockedPSM);
		// Every pool of the copy goes offline with it, and so do each pool's links.
		for (SVDCorePool corePool : corePools) {
			offlineCorePool(trans, corePool, user);
		}

		// clear all alone PIM
		SvModelMgr.getInstance().tryClearAloneModelTag(trans, DNParser.getRDN(lockedPSM.getPDN()));
	}

	/**
	 * The pool's flow must not be running. A pool created in this subject is deleted outright; any
	 * other pool is flagged as deleted. Its links are then taken offline.
	 */
	public void offlineCorePool(MoTransaction trans, SVDCorePool pool, String user) throws Exception {
		checkFlow_Not_Running(trans, pool.getPDN());

		if (!LockUtil.isDeleted(pool)) {
			if (LockUtil.isCreated(pool)) {
				trans.deleteMo(pool.getRDN());
			} else {
				pool = (SVDCorePool) pool.clone();
				LockUtil.setDeleteFlag(pool, true);
				pool = (SVDCorePool) trans.updateMo(pool);
			}
		}

		// delete related offline link
		List<SVLink> links = getLinkOfPool(trans, pool.getRDN());
		// The links are looked up by the pool's RDN, which still works after the pool itself has
		// been deleted in this transaction.
		if (!ToolUtilities.isObjectEmpty(links)) {
			for (SVLink link : links) {
				offlineCoreLink(trans, link, user);
			}
		}
	}

	/**
	 * Requires an exclusive link. A created link is deleted, even one already flagged. Other links
	 * are flagged as deleted unless they already are.
	 */
	public void offlineCoreLink(MoTransaction trans, SVLink link, String user) throws Exception {
		checkFlow_Not_Running(trans, link.getPDN());
		if (!LockUtil.isLockExclusive(link)) {
			throw new Exception(SrvRes.getString("Please lock this first") + " : " + link.getName());
		}
		if (LockUtil.isCreated(link)) {
			trans.deleteMo(link.getRDN());
		} else if (!LockUtil.isDeleted(link)) {
			link = (SVLink) link.clone();
			LockUtil.setDeleteFlag(link, true);
			trans.updateMo(link);
		}
	}

	// 在线 corelink, pool ,PSM
	public SVLink _doOnlineCoreLink(MoTransaction trans, SVLink link, String user) throws Exception {
		// Both end pools, and through them their PSMs, are brought online first, so an online link
		// never has an offline end. After that the link's own deleted flag is cleared.
		checkFlow_Not_Running(trans, link.getPDN());

		if (!LockUtil.isLockExclusive(link)) {
			throw new Exception(SrvRes.getString("Please lock this first") + " : " + link.getName());
		}
		SVDCorePool srcPool = (SVDCorePool) trans.getMo(link.getSourceMO());
		SVDCorePool dstPool = (SVDCorePool) trans.getMo(link.getTargetMO());
		_doOnlineCorePool(trans, srcPool, user);
		_doOnlineCorePool(trans, dstPool, user);

		if (LockUtil.isDeleted(link)) {
			link = (SVLink) link.clone();
			LockUtil.setDeleteFlag(link, false);
			return (SVLink) trans.updateMo(link);
		}
		return link;
	}

	// 在线 pool ,PSM
	public SVDCorePool _doOnlineCorePool(MoTransaction trans, SVDCorePool pool, String user) throws Exception {
		// check psm delete, job exist, job ,pool are not deleted
		checkFlow_Not_Running(trans, pool.getPDN());

		// A pool can come back online only if its job still exists on the PSM. A pool whose job
		// was removed while it was offline is refused.
		ManagedData psm = trans.getMo(pool.getDependPSM());
		Map<String, String> allJobs = PIMBase.getAllFlow(psm);
		if (ToolUtilities.isObjectEmpty(allJobs) || !allJobs.containsKey(pool.getDependJob())) {
			throw new Exception(
					SrvRes.getStringWithParam("CAN_NOT_ONLINE_POOL_FOR_DELETED_JOB", new Object[] { pool.getDependJob() }));
		}
		// The PSM is brought online before the pool.
		_doOnlinePSM(trans, psm, user);

		// The exclusive lock is required only when there is a flag to clear. A pool that is
		// already online is returned without the check.
		if (LockUtil.isDeleted(pool)) {
			if (!LockUtil.isLockExclusive(pool)) {
				throw new Exception(SrvRes.getString("Please lock this first") + " : " + pool.getName());
			}
			pool = (SVDCorePool) pool.clone();
			LockUtil.setDeleteFlag(pool, false);
			pool = (SVDCorePool) trans.updateMo(pool);
		}
		return pool;
	}

	/**
	 * Clears a copy's deleted flag; this requires an exclusive lock. A copy that is already online
	 * is returned unchanged.
	 */
	public ManagedData _doOnlinePSM(MoTransaction trans, ManagedData psm, String user) throws Exception {
		// 正常
		if (LockUtil.isDeleted(psm)) {
			if (!LockUtil.isLockExclusive(psm)) {
				throw new Exception(SrvRes.getString("Please lock this first") + " : " + PIMBase.getGUID(psm));
			}
			psm = (ManagedData) psm.clone();
			LockUtil.setDeleteFlag(psm, false);
			return trans.updateMo(psm);
		}

		return psm;
	}

	/**
	 * Same rule for an SV environment: an exclusive lock is needed only to clear the deleted flag.
	 */
	public SVEnvMo _doOnlineEnvMo(MoTransaction trans, SVEnvMo envMo, String user) throws Exception {
		if (LockUtil.isDeleted(envMo)) {
			if (!LockUtil.isLockExclusive(envMo)) {
				throw new Exception(SrvRes.getString("Please lock this first") + " : " + envMo.getName());
			}
			envMo = (SVEnvMo) envMo.clone();
			LockUtil.setDeleteFlag(envMo, false);
			return (SVEnvMo) trans.updateMo(envMo);
		}

		return envMo;
	}

	/**
	 * Same rule for an SV environment variable.
	 */
	public SVEnvVariable _doOnlineEnvVar(MoTransaction trans, SVEnvVariable envVar, String user) throws Exception {
		if (LockUtil.isDeleted(envVar)) {
			if (!LockUtil.isLockExclusive(envVar)) {
				throw new Exception(SrvRes.getString("Please lock this first") + " : " + envVar.getName());
			}
			envVar = (SVEnvVariable) envVar.clone();
			LockUtil.setDeleteFlag(envVar, false);
			return (SVEnvVariable) trans.updateMo(envVar);
		}

		return envVar;
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// CRUD PIM
	//////////////////////////////////////////////////////////////////////////////////////////////
	public ManagedData updatePSM(ManagedData mo, Map<String, MOFMOAttribute> byteFiles, boolean isReplaceByteFiles,
			String user) throws Exception {
		// Runs without the module lock. Concurrent edits of the same GUID are serialised by
		// _lockGUID inside the worker.
		return (ManagedData) invokeInTransaction("_doUpdatePSM", mo, byteFiles, isReplaceByteFiles, user);
	}

	// 检查错误, 用户更新, 系统更新, 从外部导入更新
	public ManagedData _doUpdatePSM(MoTransaction trans, ManagedData mo, Map<String, MOFMOAttribute> byteFiles,
			boolean isReplaceByteFiles, String user) throws Exception {
		// 校验GUID
		String sGUID = PIMBase.getGUID(mo);
		// The GUID and the entity are validated before any lock is checked or taken.
		PIMBase.verifyGUID(mo);
		PIMBase.verifyEntity(mo);

		// in transaction , check lock
		// 只有修改 psm 之前 确保是独占锁，才能修改
		// modify 必须是加锁后才能修改
		if (!LockUtil.isLockExclusive(mo)) {
			// Only exclusive copies can be edited; shared copies are read-only.
			throw new Exception(SrvRes.getStringWithParam("NOT_MODIFY_WITHOUT_EXCLUSIVE_LOCK",
					new Object[] { PIMBase.getGUID(mo) }));
		}
		// 不能 对已经 允许delete的数据 进行修改
		if (LockUtil.isDeleted(mo)) {
			// An offline copy has to be brought online before it can be edited.
			throw new Exception(SrvRes.getStringWithParam("NOT_MODIFY_A_DELETED_PSM", new Object[] { PIMBase.getGUID(mo) }));
		}
		// 并发检测
		ManagedData orgPsm = trans.getMo(mo.getRDN());
		// If the submitted object equals the stored one, nothing is written and the stored object
		// is returned.
		if (orgPsm.equals(mo)) {
			return orgPsm;
		}

		// 系统内部的多线程管控 , 无法使用锁
		StringLock.LockObject lock = _lockGUID.lockDN(sGUID);

		// Everything below runs while this GUID's StringLock is held, and the finally block always
		// releases it.
		try {
			// must be same
			if (!ToolUtilities.isStringEqual(SVPSM.getDependPSM(orgPsm), SVPSM.getDependPSM(mo))) {
				// The client cannot change which real PSM the copy points to. The stored value is
				// forced back.
				SVPSM.setDependPSM(mo, SVPSM.getDependPSM(orgPsm));
			}

			// must be same
			LockUtil.setCreateFlag(mo, LockUtil.isCreated(orgPsm));

			// 检测 GUID 是否重复
			checkDuplicateGuid_SvPSM(mo);

			// 用户更新可以 肯定 是 modify
			LockUtil.setModifyFlag(mo, true);
			// Sets the modified flag and then writes through PsmUpdater, with the attached byte
			// files either replaced or merged, as isReplaceByteFiles says.
			mo = new PsmUpdater(trans, mo, user).updatePSM(byteFiles, isReplaceByteFiles);
			return mo;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Overwrites an exclusive copy with imported content. The new object takes the old one's ID,
	 * parent, created and deleted flags, checkout time and depend PSM, and is marked modified.
	 * Unlike _doUpdatePSM, it does not verify the entity and has no byte files.
	 */
	public ManagedData _doImportUpdatePSM(MoTransaction trans, ManagedData oldMo,
			ManagedData newMo, String user)
			throws Exception {
		if (!LockUtil.isLockExclusive(oldMo)) {
			throw new Exception(
					SrvRes.getStringWithParam("NOT_MODIFY_WITHOUT_EXCLUSIVE_LOCK", new Object[] { PIMBase.getGUID(oldMo) }));
		}
		newMo.setID(oldMo.getID());
		newMo.setPDN(oldMo.getPDN());
		LockUtil.setCreateFlag(newMo, LockUtil.isCreated(oldMo));
		LockUtil.setDeleteFlag(newMo, LockUtil.isDeleted(oldMo));
		LockUtil.setCheckoutTime(newMo, LockUtil.getCheckoutTime(oldMo));
		SVPSM.setDependPSM(newMo, SVPSM.getDependPSM(oldMo));
		LockUtil.setModifyFlag(newMo, true);

		String sGUID = PIMBase.getGUID(newMo);
		PIMBase.verifyGUID(newMo);
		// Takes the same GUID lock as create and update, so an import cannot race them on the same
		// GUID.
		StringLock.LockObject lock = _lockGUID.lockDN(sGUID);
		try {
			// 检测 GUID 是否重复
			checkDuplicateGuid_SvPSM(newMo);
			return new PsmUpdater(trans, newMo, user).updatePSM(null, false);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * A PSM created through here is validated as an entity; an import skips that step.
	 */
	public ManagedData createPSM(ManagedData mo, String user) throws Exception {
		return (ManagedData) invokeInTransaction("_doCreatePSM", mo, true, user);
	}

	/**
	 * Shared by the create, update and import paths. It is keyed by GUID and serialises work on
	 * one GUID across threads.
	 */
	StringLock _lockGUID = new StringLock(60L * 1000L);

	/**
	 * A PSM created in the subject has no real counterpart yet. It is always exclusive (level 2)
	 * and flagged as created, so check-in will create the real PSM.
	 */
	public ManagedData _doCreatePSM(MoTransaction trans, ManagedData mo, boolean blVerifyEntity, String user)
			throws Exception {
		PIMBase.verifyGUID(mo);
		String sGuid = PIMBase.getGUID(mo);
		StringLock.LockObject lock = _lockGUID.lockDN(sGuid);
		try {
			// 检测 GUID 是否重复
			checkDuplicateGuid_SvPSM(mo);

			LockUtil.setLockType(mo, 2);
			LockUtil.setCreateFlag(mo, true);
			mo = new PsmUpdater(trans, mo, user).createPSM(mo, blVerifyEntity);
			return mo;
		} finally {
			lock.unlock();
		}
	}

	public ManagedData _doImportNewPSM(MoTransaction trans, ManagedData mo, String user) throws Exception {
		return _doCreatePSM(trans, mo, false, user);
	}

	// 更新 所有 core pool 与 link
	public void updateCorePoolByPsm(MoTransaction trans, ManagedData psm, String user) throws Exception {
		// Brings each SV pool of the PSM copy in line with the PSM's current state. Example: if a
		// job's pool name changes, the pool is updated and its links are synced again.
		List<SVDCorePool> coreNodes = getPoolByPSM(trans, psm);
		if (coreNodes == null) {
			return;
		}

		// 更新名称与运行任务
		psm.getAttribute("guid").toString();
		Map<String, String> allJobs = PIMBase.getAllFlow(psm);
		for (SVDCorePool core : coreNodes) {
			// An online pool whose job has disappeared blocks the update. The job must be kept
			// while a node uses it.
			if (!core.isDeleted() && (ToolUtilities.isObjectEmpty(allJobs)
					|| !allJobs.containsKey(core.getDependJob()))) {
				throw new Exception(
						SrvRes.getStringWithParam("NOT_DELETE_JOB_WITH_CORE_NODE",
								new Object[] { core.getDependJob(), core.getName() }));
			}
			boolean isNewHasStartCondition = !ToolUtilities.isStringEmpty(PIMBase.getStartConditionXml(psm, core.getDependJob()));
			// A pool is written only when its name no longer equals PIMBase.getPoolName for its
			// job, or when the job gained or lost a start condition.
			if (!ToolUtilities.isStringEqual(core.getName(), PIMBase.getPoolName(psm, core.getDependJob()))
					|| isNewHasStartCondition != core.hasStartCondition()
					) {
				// 需要更新
				SVDCorePool newCore = (SVDCorePool) core.clone();
				newCore.setDependPSM(psm, newCore.getDependJob());
				// The pool's modified flag follows the PSM copy's.
				newCore.setModified(LockUtil.isModified(psm));
				newCore = (SVDCorePool) trans.updateMo(newCore);
				updateCoreLinkByPool(trans, newCore, user);
			}
		}
	}

	/**
	 * Refreshes every link at the pool: the given pool is put on its own side, and the other end
	 * is read from the store. A link becomes offline when either end is offline; this method never
	 * brings a link back online.
	 */
	public void updateCoreLinkByPool(MoTransaction trans, SVDCorePool pool, String user) throws Exception {
		List<SVLink> allLinks = getLinkOfPool(trans, pool.getRDN());
		if (!ToolUtilities.isObjectEmpty(allLinks)) {
			for (SVLink link : allLinks) {
				SVLink newLink = (SVLink) link.clone();
				SVDCorePool srcPool = null;
				SVDCorePool dstPool = null;
				if (newLink.getSourceMO().equals(pool.getRDN())) {
					srcPool = pool;
					dstPool = (SVDCorePool) trans.getMo(newLink.getTargetMO());
				} else if (newLink.getTargetMO().equals(pool.getRDN())) {
					dstPool = pool;
					srcPool = (SVDCorePool) trans.getMo(newLink.getSourceMO());
				} else {
					// A link returned for this pool must have it at one end, otherwise the data is
					// inconsistent.
					throw new RuntimeException("Found error link with incorrect ends : " + link);
				}
				SVLink.setSourceAndTarget(newLink, srcPool, dstPool);
				// 如果任何一端删除了，那么对应link也需要被删除
				if (LockUtil.isDeleted(srcPool) || LockUtil.isDeleted(dstPool)) {
					LockUtil.setDeleteFlag(newLink, true);
				}
				newLink.setModified(LockUtil.isModified(pool));
				trans.updateMo(newLink);
			}
		}
	}

	//////////////////////////////////////////////////////////////////////////////////////////////
	// CRUD
	//////////////////////////////////////////////////////////////////////////////////////////////
	public SVLink createLink(String srcPsm, String srcJob, String dstPsm, String dstJob, String flowRootRDN)
			throws Exception {
		// Runs without the module lock.
		return (SVLink) invokeInTransaction("_doCreateLink", srcPsm, srcJob, dstPsm, dstJob, flowRootRDN);
	}

	/**
	 * Creates a user-drawn link between two pools of an SV flow. Both pools must exist, an
	 * existing link is returned, and a link that would close a cycle is refused. The new link is
	 * flagged as created, so check-in creates the real relationship.
	 */
	public SVLink _doCreateLink(MoTransaction trans, String srcPsm, String srcJob, String dstPsm, String dstJob,
			String flowRootRDN) throws Exception {
		ManagedData srcChktPsm = trans.getMo(srcPsm);
		ManagedData dstChktPsm = trans.getMo(dstPsm);

		if (ToolUtilities.isDebug()) {
			System.out.println("CHECKOUT LINK : " + PIMBase.getGUID(srcChktPsm) + "(" + srcJob + ")  ---->>>>  "
					+ PIMBase.getGUID(dstChktPsm) + "(" + dstJob + ") ");
		}
		SVDCorePool srcPool = getDCoreMo(trans, flowRootRDN, srcChktPsm, srcJob);
		SVDCorePool dstPool = getDCoreMo(trans, flowRootRDN, dstChktPsm, dstJob);

		if (srcPool == null || dstPool == null) {
			throw new RuntimeException("End of link does not exist, please refresh");
		}

		SVLink link = getLink(trans, flowRootRDN, srcPool.getRDN(), dstPool.getRDN());

		if (link != null) {
			return link;
		}

		// The cycle check runs on the SV flow's cache, keyed by the flow root RDN.
		DCoreCache cache = FlowMgr.getInstance().getJobCache(flowRootRDN);

		// 检查是否成环
		cache.checkDeadCycle(null, srcPool.getRDN(), dstPool.getRDN(), null);

		// 创建
		link = (SVLink) trans.newMoByClassName(MDUtil.getClassNameForMo(SVLink.class));
		link.setPDN(flowRootRDN);

		LockUtil.setCreateFlag(link, true);

		// Linking to an offline pool is allowed, but the link starts offline as well.
		if (LockUtil.isDeleted(srcPool) || LockUtil.isDeleted(dstPool)) {
			LockUtil.setDeleteFlag(link, true);
		}
		SVLink.setSourceAndTarget(link, srcPool, dstPool);
		link = (SVLink) trans.createMo(link);
		return link;
	}

	public SVDCorePool createDCorePool(SVDCoreRoot flowRoot, String chktPsmRDN, String sJobName) throws Exception {
		return (SVDCorePool) invokeInTransaction("_doCreateDCorePool", flowRoot, chktPsmRDN, sJobName);
	}

	/**
	 * Adds a node to an SV flow that is not running. An existing pool for the same copy and job is
	 * returned. A new pool takes the flow's period and the created flag.
	 */
	public SVDCorePool _doCreateDCorePool(MoTransaction trans, SVDCoreRoot flowRoot, String chktPsmRDN,
			String sJobName) throws Exception {
		checkFlow_Not_Running(flowRoot);

		ManagedData chktPsm = trans.getMo(chktPsmRDN);
		SVDCorePool coreMo = getDCoreMo(trans, flowRoot.getRDN(), chktPsm, sJobName);
		if (coreMo != null) {
			return coreMo;
		}

		// 不能添加离线的 node 到 flow
		if (LockUtil.isDeleted(chktPsm)) {
			// An offline copy cannot get new nodes.
			throw new Exception(SrvRes.getStringWithParam("NOT_ADD_OFFLINE_NODE_TO_FLOW",
					new Object[] { PIMBase.getGUID(chktPsm) }));
		}

		// 没有就新建
		coreMo = (SVDCorePool) trans.newMoByClassName(MDUtil.getClassNameForMo(SVDCorePool.class));
		coreMo.setID(-1L);
		coreMo.setPDN(flowRoot.getRDN());
		coreMo.setPeriod(flowRoot.getPeriodic().getPeriodic());
		coreMo.setDependPSM(chktPsm, sJobName);
		coreMo.setCreated(true);
		coreMo = (SVDCorePool) trans.createMo(coreMo);
		return coreMo;
	}

	// operation only on Sv Root
	public SrvProgressImpl opCheckinSubject(SVSubject subject, boolean includeTempFlow, boolean deleteAfterCommit)
			throws Exception {
		// Returns at once and runs the check-in on another thread. Alive is set before the thread
		// starts, so a caller polling right away does not see a finished progress.
		SrvProgressImpl prog = new SrvProgressImpl();
		prog.setIsAlive(true);
		ToolUtilities.asynCallFunction(this, "doOpCheckinSubject",
				new Object[] { prog, subject, includeTempFlow, deleteAfterCommit });
		return prog;
	}

	/**
	 * Records the result or the error on the progress, then always sends finish and marks it as no
	 * longer alive.
	 */
	public void doOpCheckinSubject(SrvProgressImpl prog, SVSubject subject, boolean includeTempFlow,
			boolean deleteAfterCommit) {
		try {
			opCheckinSubject(prog, subject, includeTempFlow, deleteAfterCommit);
			prog.setResult_OK();
		} catch (Throwable err) {
			prog.setException(err);
		} finally {
			ProgressCtrlUtil.sendFinishProcess(prog);
			prog.setIsAlive(false);
		}
	}

	/**
	 * Holds the module lock, under the subject's user, for the whole check-in. The steps run in
	 * this order: environments (2%), models (5%), PSMs (5–80%), flows (81–90%), flow caches (92%),
	 * clean-up (95%), commit (98%), and the optional subject delete (99%). Everything up to the
	 * commit is one transaction.
	 */
	public void opCheckinSubject(ProgressControllerFEIntf prog, SVSubject subject, boolean includeTempFlow,
			boolean deleteAfterCommit) throws Exception {
		lockOp(subject.getUser());
		try {
			// Collects the temporary flows created outside the transaction, so the catch block can
			// delete them if the commit does not happen.
			CUDAction<DCoreRoot> newTempFlow = new CUDAction<>();
			CUDAction<SVModelTag> pimAction = null;
			MoTransaction trans = MoTransaction.newTransaction();
			boolean enableNotify = true;
			// Becomes true only once the commit has succeeded. The catch block uses it to choose
			// between undoing the work and leaving committed work alone.
			boolean committed = false;
			ManagedData pMO = BaseMgr.getInstance().getMo(subject.getPDN());
			// When the subject hangs under a backlog item, the transaction is tagged with that
			// item's UUID.
			if (pMO instanceof DevBacklog) {
				trans.getMoMgr().setRequirementItem(((DevBacklog) pMO).getUUID());
			}
			try {
				// The check-in is refused if any SV flow of the subject is running.
				checkSubject_Not_Running(trans, subject.getRDN());
				ProgressCtrlUtil.assertCancel(prog);
				ProgressCtrlUtil.sendProcess(prog, 2, SrvRes.getString("Checkin Environment"), enableNotify);
				checkinEnv(trans, subject);

				// checkin Model
				ProgressCtrlUtil.sendProcess(prog, 5, SrvRes.getString("Check in model"), enableNotify);
				// checkin all Model
				pimAction = SvModelMgr.getInstance().checkinAllModel(trans, subject);

				// checkin all Data
				ProgressCtrlUtil.assertCancel(prog);
				ChildProgress progWrapper1 = new ChildProgress(5, 80, prog);
				// PSMs are checked in before the flows. checkinPsm points each created copy at its
				// new real PSM, and checkinPool then reads that link to find the real PSM for new
				// pools.
				checkinPsm(trans, progWrapper1, subject);

				// 获取修改的 flow 或 pool 或 link
				ProgressCtrlUtil.assertCancel(prog);
				// The flows are listed after the PSM step, at any depth under the subject.
				List<ManagedData> lstFlows = trans.getAllChildMos(subject.getRDN(),
						MDUtil.getClassNameForMo(SVDCoreRoot.class));

				ProgressCtrlUtil.assertCancel(prog);
				ChildProgress progWrapper2 = new ChildProgress(81, 90, prog);
				List<TriplePair<DCoreCache, CUDAction<DCorePool>, CUDAction<MDRelationShip>>> lstFlow = new ArrayList<>();

				if (!ToolUtilities.isObjectEmpty(lstFlows)) {
					int iFlowCnt = lstFlows.size();
					int iPos = 0;
					for (ManagedData mo : lstFlows) {
						iPos++;
						// 处理每一个 flow
						SVDCoreRoot flowRoot = (SVDCoreRoot) mo;
						ProgressCtrlUtil.assertCancel(prog);
						// Progress within the flow band: with 3 flows, the steps are 100*1/3=33,
						// 66 and 100 percent of 81–90.
						ProgressCtrlUtil.sendProcess(progWrapper2, 100 * iPos / iFlowCnt,
								SrvRes.getString("Check in flow") + " : " + flowRoot.getName(), enableNotify);
						// 临时flow 不进行 关闭checkin
						if (flowRoot.isTempFlow() && !includeTempFlow) {
							// A temporary SV flow is not checked in unless includeTempFlow is set.
							continue;
						}

						// An SV flow without a living real flow gets a new temp flow as its
						// target. saveTempFlow is not passed the transaction, so a rollback does
						// not undo it. Each new temp flow is recorded in newTempFlow and deleted
						// in the catch block below when the commit has not happened.
						if (!flowRoot.hasDependFlow() || null == FlowMgr.getInstance().getJobFlow(flowRoot.getDependFlow())) {
							// 生成临时flow
							DCoreRoot newTmpFlow = trans.newMoByClass(DCoreRoot.class);
							newTmpFlow.setPDN(tmpFlowMgr.getInstance().getRoot().getRDN());
							newTmpFlow.setName(flowRoot.getName());
							newTmpFlow = tmpFlowMgr.getInstance().saveTempFlow(newTmpFlow, null, null);
							newTempFlow.addCreateObject(newTmpFlow);
							// The SV flow is pointed at the new temp flow inside the transaction,
							// so checkinOneFlow treats that temp flow as its real flow.
							flowRoot = (SVDCoreRoot) flowRoot.clone();
							flowRoot.setDependFlow(newTmpFlow);
							// 赋予附属 flow
							flowRoot = (SVDCoreRoot) trans.updateMo(flowRoot);
						}

						// Pool and link changes go into the transaction now. Applying them to the
						// caches is left for after all flows are done.
						TriplePair<DCoreCache, CUDAction<DCorePool>, CUDAction<MDRelationShip>> flowPoolLink = checkinOneFlow(
								trans, flowRoot);
						lstFlow.add(flowPoolLink);
					}
				}

				ProgressCtrlUtil.sendStopProcess(progWrapper2);
				ProgressCtrlUtil.assertCancel(prog);
				ProgressCtrlUtil.sendProcess(prog, 92, SrvRes.getString("Update core cache"), enableNotify);
				// recache all related job
				List<DCoreCacheUpdater> lstUpdater = new ArrayList<>();
				// An updater is added to the list before its checkin runs, so a failing one is
				// rolled back together with the ones before it. All are rolled back too when the
				// clean-up or the commit below fails.
				List<MDMgrConn.ActionRecord> lstActions;
				try {
					for (TriplePair<DCoreCache, CUDAction<DCorePool>, CUDAction<MDRelationShip>> flowInfo : lstFlow) {
						DCoreCacheUpdater updater = new DCoreCacheUpdater(flowInfo.left, flowInfo.mid, flowInfo.right);
						lstUpdater.add(updater);
						updater.checkin();

					}

					// clear all alone share data related with the subject
					ProgressCtrlUtil.sendProcess(prog, 95, SrvRes.getString("Clear dirty data"), enableNotify);
					// Clean-up runs in the same transaction before the commit, so it is undone
					// together with the check-in if the commit fails.
					clearAloneShareAndModelTag(trans, subject.getRDN());

					// send notification
					ProgressCtrlUtil.sendProcess(prog, 98, SrvRes.getString("Fire notification"), enableNotify);
					lstActions = trans.commit();
					// Set right after the commit. A failure after this point skips the rollback
					// and the temp-flow deletion.
					committed = true;
				} catch (Throwable err) {
					for (DCoreCacheUpdater updater : lstUpdater) {
						updater.rollback();
					}
					throw err;
				}
				// Notifications go out only after a successful commit and outside the updater
				// rollback, so a notification failure does not roll back committed caches.
				processActionRecord(lstActions);

				if (deleteAfterCommit) {
					// delete subject after commit
					ProgressCtrlUtil.sendProcess(prog, 99, SrvRes.getString("Delete subject after commit"),
							enableNotify);
					// The subject is deleted outside the transaction. If this step fails, the
					// check-in is reported as failed even though the data is already committed.
					BaseMgr.getInstance().deleteMo(subject.getRDN());
				}
			} catch (Throwable err) {
				// Before the commit, temp flows created above are removed one by one. A failed
				// delete is logged and the rest continue. After the commit, committed pools and
				// SV flows refer to them, so they stay and nothing is rolled back.
				if (!committed && !ToolUtilities.isObjectEmpty(newTempFlow._lstCreate)) {
					for (DCoreRoot tmpFlow : newTempFlow._lstCreate) {
						try {
							tmpFlowMgr.getInstance().deleteMo(tmpFlow.getRDN());
						} catch (Throwable error1) {
							ToolUtilities.fatal(LOG,
									"Rollback new temp flow failed : " + tmpFlow.getName(), error1);
						}
					}
				}
				// Rolling back after a commit would be meaningless, so only uncommitted work is
				// rolled back.
				if (!committed) {
					trans.rollback();
				}
				// Whatever failed is wrapped with the subject's name.
				throw new Exception(
						SrvRes.getString("Error occurs when check in subject") + "  : " + subject.getName(), err);
			} finally {
				// Runs on success and on failure: the transaction is closed and the environment
				// cache is rebuilt, because environments may have changed in either case.
				trans.close();
				// Environment may has changed
				EnvMgr.getInstance().rebuildCache();
			}
		} finally {
			// Releases the module lock and stops the progress, even when the check-in failed.
			unlockOp();
			ProgressCtrlUtil.sendStopProcess(prog);
		}
	}

	/**
	 * Checks in each direct child of the subject that is an exclusive PSM copy. A deleted copy
	 * deletes the real PSM and the copy. A created copy becomes a new real PSM under the PIM root.
	 * A modified copy updates its real PSM in place. Unchanged copies are left as they are, and
	 * the returned actions record every real change.
	 */
	protected CUDAction<ManagedData> checkinPsm(MoTransaction trans, ProgressControllerFEIntf prog, SVSubject subject)
			throws Exception {
		// The progress band is 5–100 of the child progress. With 10 children, the fourth gives 5 +
		// 4*95/10 = 43.
		int iFirstStep = 5;
		int iTotal = 100 - iFirstStep;
		boolean enableNotify = true;
		CUDAction<ManagedData> psmAction = new CUDAction<>();
		ProgressCtrlUtil.sendProcess(prog, iFirstStep, SrvRes.getString("Prepare PSMs to check in"),
				enableNotify);
		List<String> lstDns = trans.getChildDNs(subject.getRDN());
		if (!ToolUtilities.isObjectEmpty(lstDns)) {
			int iCnt = lstDns.size();
			int iPos = 0;
			for (String rdn : lstDns) {
				ProgressCtrlUtil.assertCancel(prog);
				iPos++;
				ManagedData mo = trans.getMo(rdn);
				if (mo == null) {
					continue;
				}

				// Shared SVPSM copies are never checked in; only exclusive copies of checked-out
				// models carry changes.
				if (mo instanceof SVPSM) {
					continue;
				}

				if (!trans.isInheritedFromClass(((MDBase) mo).getModelRDN(),
						MDUtil.getClassNameForMo(SVPSM.class))) {
					continue;
				}

				ProgressCtrlUtil.sendProcess(prog, iFirstStep + iPos * iTotal / iCnt,
						SrvRes.getString("Check in PSM") + " : " + PIMBase.getGUID(mo), enableNotify);

				// 开始 checkin
				if (LockUtil.isDeleted(mo)) {
					// 需要标记去除 psm
					ManagedData oldPsm = trans.getMo(SVPSM.getDependPSM(mo));
					// must delete flag
					trans.deleteMo(oldPsm.getRDN());
					// The real PSM is deleted before its copy, and the action is recorded with the
					// old object.
					psmAction.addDeletedObject(oldPsm);

					// delete first
					trans.deleteMo(mo.getRDN());
				} else if (LockUtil.isCreated(mo)) {
					// Builds a real PSM of the original model from the copy. The ID and parent are
					// then replaced, so createPSM stores it as a new object under the PIM root.
					ManagedData newPsm = convertSvPsm2Psm(trans, mo);
					newPsm.setPDN(mdaMgr.getInstance().getPIMRoot().getRDN());
					newPsm.setID(-1L);
					newPsm = mdaMgr.getInstance().createPSM(trans.getMoMgr(), newPsm, true);
					psmAction.addCreateObject(newPsm);
					mo = (ManagedData) mo.clone();
					LockUtil.resetAllFlag(mo);
					// The created copy is pointed at the new real PSM and its flags are cleared,
					// so it now counts as an unmodified copy of that PSM. checkinPool relies on
					// this link.
					SVPSM.setDependPSM(mo, newPsm.getRDN());
					mo = trans.updateMo(mo);
				} else if (LockUtil.isModified(mo)) {
					ManagedData oldPsm = trans.getMo(SVPSM.getDependPSM(mo));
					ManagedData newPsm = convertSvPsm2Psm(trans, mo);
					// The update keeps the real PSM's ID and parent and only takes the attribute
					// values from the copy.
					newPsm.setID(oldPsm.getID());
					newPsm.setPDN(oldPsm.getPDN());
					// Updated without the GUID change notification.
					newPsm = mdaMgr.getInstance().updatePSM_WithoutGuidChangeNotify(trans.getMoMgr(), newPsm, true);
					psmAction.addModifyObject(oldPsm, newPsm);
					mo = (ManagedData) mo.clone();
					LockUtil.resetAllFlag(mo);
					mo = trans.updateMo(mo);
				}
			}
		}
		ProgressCtrlUtil.sendStopProcess(prog);
		return psmAction;
	}

	/**
	 * Resolves the SV flow's real flow (a temp flow may have been set just before), gets or
	 * creates its cache, and checks in pools before links. Links need the real pools that
	 * checkinPool creates.
	 */
	public TriplePair<DCoreCache, CUDAction<DCorePool>, CUDAction<MDRelationShip>> checkinOneFlow(MoTransaction trans,
			SVDCoreRoot flowRoot) throws Exception {
		// A running SV flow cannot be checked in.
		checkFlow_Not_Running(flowRoot);
		DCoreCache coreCache = null;
		CUDAction<DCorePool> lstPool = new CUDAction<DCorePool>();
		CUDAction<MDRelationShip> lstRel = new CUDAction<MDRelationShip>();
		new TriplePair<DCoreCache, CUDAction<DCorePool>, CUDAction<MDRelationShip>>(coreCache, lstPool, lstRel);

		String realFlowRdn = flowRoot.getDependFlow();
		DCoreRoot realCoreRoot = FlowMgr.getInstance().getJobFlow(realFlowRdn);
		coreCache = FlowMgr.getInstance().getOrCreateJobCache(realCoreRoot.getRDN());
		lstPool = checkinPool(trans, flowRoot, realCoreRoot);
		lstRel = checkinLink(trans, flowRoot, realCoreRoot);
		return new TriplePair<DCoreCache, CUDAction<DCorePool>, CUDAction<MDRelationShip>>(coreCache, lstPool,
				lstRel);
	}

	/**
	 * For each SV pool in the flow, finds its real PSM and its real pool: the DCorePool under the
	 * real flow for the same job. A deleted pool removes both. A created pool becomes a new real
	 * pool. A modified pool updates the real one. Pools that survive take the real flow's period
	 * and have their flags cleared.
	 */
	public CUDAction<DCorePool> checkinPool(MoTransaction trans, SVDCoreRoot svFlow, DCoreRoot realFlow)
			throws Exception {
		checkFlow_Not_Running(svFlow);

		CUDAction<DCorePool> actRet = new CUDAction<DCorePool>();
		List<ManagedData> mos = trans.getChildMos(svFlow.getRDN());
		if (!ToolUtilities.isObjectEmpty(mos)) {
			for (ManagedData mo : mos) {
				if (!(mo instanceof SVDCorePool)) {
					continue;
				}

				SVDCorePool svPool = (SVDCorePool) mo;
				// Reads the real PSM through the copy's depend link. For copies created in this
				// check-in, checkinPsm has already set that link to the new PSM.
				ManagedData existPsm = getExistPsm(trans, svPool.getDependPSM());
				DCorePool existPool = getExistCorePool(trans, realFlow, svPool);

				if (LockUtil.isDeleted(svPool)) {
					// must delete flag
					trans.deleteMo(existPool.getRDN());
					// The real pool is deleted before the SV pool, and the action records the old
					// real pool.
					actRet.addDeletedObject(existPool);

					// delete first
					trans.deleteMo(svPool.getRDN());
				} else if (LockUtil.isCreated(svPool)) {
					DCorePool newPool = (DCorePool) trans
							.newMoByClassName(MDUtil.getClassNameForMo(DCorePool.class));
					newPool.setName(svPool.getName());
					// The new real pool takes the real flow's period, not the SV pool's. The SV
					// pool is then updated to the same value.
					newPool.setPeriod(realFlow.getPeriodic().getPeriodic());
					newPool.setDependPSM(existPsm, svPool.getDependJob());
					newPool.setID(-1L);
					newPool.setPDN(realFlow.getRDN());
					newPool = (DCorePool) trans.createMo(newPool);
					actRet.addCreateObject(newPool);

					svPool = (SVDCorePool) svPool.clone();
					svPool.setPeriod(realFlow.getPeriodic().getPeriodic());
					LockUtil.resetAllFlag((ManagedData) svPool);
					svPool = (SVDCorePool) trans.updateMo(svPool);
				} else if (LockUtil.isModified(svPool)) {
					// A modified pool keeps its real identity and takes the name, job and PSM from
					// the SV pool.
					DCorePool newPool = (DCorePool) existPool.clone();
					newPool.setPeriod(realFlow.getPeriodic().getPeriodic());
					newPool.setDependPSM(existPsm, svPool.getDependJob());
					newPool.setName(svPool.getName());
					newPool = (DCorePool) trans.updateMo(newPool);
					actRet.addModifyObject(existPool, newPool);

					svPool = (SVDCorePool) svPool.clone();
					svPool.setPeriod(realFlow.getPeriodic().getPeriodic());
					LockUtil.resetAllFlag((ManagedData) svPool);
					svPool = (SVDCorePool) trans.updateMo(svPool);
				}
			}
		}
		return actRet;
	}

	/**
	 * Links map to weak-dependency relationships between real pools, and both real end pools must
	 * exist, except for a deleted link whose end pool was offlined. A modified link has no real-side
	 * change; only its flags are cleared.
	 */
	public CUDAction<MDRelationShip> checkinLink(MoTransaction trans, SVDCoreRoot svFlow, DCoreRoot realFlow)
			throws Exception {
		// A running SV flow is refused again here, because checkinLink can also be called on its
		// own.
		checkFlow_Not_Running(svFlow);
		CUDAction<MDRelationShip> actRet = new CUDAction<MDRelationShip>();
		List<ManagedData> mos = trans.getChildMos(svFlow.getRDN());
		if (!ToolUtilities.isObjectEmpty(mos)) {
			for (ManagedData mo : mos) {
				if (!(mo instanceof SVLink)) {
					continue;
				}
				SVLink svLink = (SVLink) mo;
				String srcSvPoolRDN = svLink.getSourceMO();
				String dstSvPoolRDN = svLink.getTargetMO();

				SVDCorePool srcSvPool = (SVDCorePool) trans.getMo(srcSvPoolRDN);
				SVDCorePool dstSvPool = (SVDCorePool) trans.getMo(dstSvPoolRDN);

				// A deleted link whose end pool was offlined: checkinPool has already deleted that
				// SV pool and its real pool, and the real relation went with the real pool.
				if (LockUtil.isDeleted(svLink) && (srcSvPool == null || dstSvPool == null)) {
					trans.deleteMo(svLink.getRDN());
					continue;
				}

				// Both real end pools are found the same way as in checkinPool, by real PSM, flow
				// and job.
				DCorePool srcRealPool = getExistCorePool(trans, realFlow, srcSvPool);
				DCorePool dstRealPool = getExistCorePool(trans, realFlow, dstSvPool);

				if (srcRealPool == null) {
					throw new RuntimeException(
							SrvRes.getString("Core pool has been deleted illegally") + " : " + srcSvPool.getName());
				}

				if (dstRealPool == null) {
					throw new RuntimeException(
							SrvRes.getString("Core pool has been deleted illegally") + " : " + dstSvPool.getName());
				}

				// The real counterpart of a link is the weak-dependency relationship between the
				// two real pools.
				MDRelationShip realRelation = (MDRelationShip) trans.getMoMgr().getMORelationShip(
						srcRealPool.getRDN(), RelationShipType.getWeakDependency().getID(), dstRealPool.getRDN());

				if (LockUtil.isDeleted(svLink)) {
					trans.deleteMo(realRelation.getRDN());
					actRet.addDeletedObject(realRelation);

					// delete first
					trans.deleteMo(svLink.getRDN());
				} else if (LockUtil.isCreated(svLink)) {
					// A created link becomes a new weak-dependency relationship. Its parent is set
					// to the real flow's full DN.
					realRelation = MDUtil.createMORelationShip(srcRealPool.getRDN(), dstRealPool.getRDN(),
							RelationShipType.getWeakDependency().getID());
					realRelation.setPDN(realFlow.getDN());
					realRelation = (MDRelationShip) trans.createMo(realRelation);
					actRet.addCreateObject(realRelation);
					svLink = (SVLink) svLink.clone();
					LockUtil.resetAllFlag((ManagedData) svLink);
					svLink = (SVLink) trans.updateMo(svLink);
				} else if (LockUtil.isModified(svLink)) {
					// A modified link changes nothing on the real side; only its flags are
					// cleared.
					svLink = (SVLink) svLink.clone();
					LockUtil.resetAllFlag((ManagedData) svLink);
					svLink = (SVLink) trans.updateMo(svLink);
				}
			}
		}
		return actRet;
	}

	////////////////////////////////////////////////////////
	// checkin Environment
	////////////////////////////////////////////////////////
	protected CUDAction<EnvMO> checkinEnv(MoTransaction trans, SVSubject subject) throws Exception {
		// Checks in each SV environment of the subject, then its variables. A shared environment
		// is not written itself, but its variables still are. A deleted environment removes the
		// real one and skips its variables.
		int iFirstStep = 5;
		int iTotal = 100 - iFirstStep;
		CUDAction<EnvMO> envAction = new CUDAction<>();
		List<SVEnvMo> lstAllEnv = getAllLockedEnv(trans, subject.getRDN());
		if (ToolUtilities.isObjectEmpty(lstAllEnv)) {
			return envAction;
		}

		for (SVEnvMo svEnv : lstAllEnv) {
			if (LockUtil.isLockJoin(svEnv)) {
				// share, do nothing
			} else if (LockUtil.isDeleted(svEnv)) {
				// must delete flag
				EnvMO oldEnv = (EnvMO) trans.getMo(svEnv.getDependEnvMo());
				// The real environment is deleted before the SV copy, and the action is recorded.
				trans.deleteMo(oldEnv.getRDN());
				envAction.addDeletedObject(oldEnv);

				// delete first
				trans.deleteMo(svEnv.getRDN());
				continue;
			} else if (LockUtil.isCreated(svEnv)) {
				// The name of a new environment must not already exist among the real
				// environments.
				verifyNewEnvName(svEnv.getName());
				EnvMO newEnv = EnvMgr.getInstance().createEnv(trans, svEnv.getName(), svEnv.getDesc());
				envAction.addCreateObject(newEnv);
				svEnv = (SVEnvMo) svEnv.clone();
				LockUtil.resetAllFlag((ManagedData) svEnv);
				// The new real environment's RDN is stored on the SV copy before the variables are
				// checked in. checkinEnvVar uses it as the parent of new real variables.
				svEnv.setDependEnvMo(newEnv.getRDN());
				svEnv = (SVEnvMo) trans.updateMo(svEnv);
			} else if (LockUtil.isModified(svEnv)) {
				EnvMO oldEnv = (EnvMO) trans.getMo(svEnv.getDependEnvMo());
				EnvMO newEnv = (EnvMO) oldEnv.clone();
				newEnv.setName(svEnv.getName());
				newEnv.setDesc(svEnv.getDesc());
				newEnv = (EnvMO) trans.updateMo(newEnv);
				envAction.addModifyObject(oldEnv, newEnv);
				svEnv = (SVEnvMo) svEnv.clone();
				LockUtil.resetAllFlag((ManagedData) svEnv);
				svEnv = (SVEnvMo) trans.updateMo(svEnv);
			}

			// checkin env var
			checkinEnvVar(trans, svEnv);
		}
		return envAction;
	}

	/**
	 * Checks in each variable under one SV environment with the same deleted, created and modified
	 * rules. Shared variables are skipped.
	 */
	protected CUDAction<EnvVariable> checkinEnvVar(MoTransaction trans, SVEnvMo svEnvMo) throws Exception {
		int iFirstStep = 5;
		int iTotal = 100 - iFirstStep;
		CUDAction<EnvVariable> envAction = new CUDAction<>();
		List<ManagedData> lstAllVar = trans.getChildMos(svEnvMo.getRDN());
		if (ToolUtilities.isObjectEmpty(lstAllVar)) {
			return envAction;
		}
		for (ManagedData mo : lstAllVar) {
			SVEnvVariable svVar = (SVEnvVariable) mo;
			if (LockUtil.isLockJoin(svVar)) {
				// share, do nothing
			} else if (LockUtil.isDeleted(svVar)) {
				// must delete flag
				EnvVariable oldVar = (EnvVariable) trans.getMo(svVar.getDependEnvVar());
				trans.deleteMo(oldVar.getRDN());
				envAction.addDeletedObject(oldVar);

				// delete first
				trans.deleteMo(svVar.getRDN());
			} else if (LockUtil.isCreated(svVar)) {
				// A new variable's name must not already exist in the real environment that has
				// the SV environment's name.
				verifyNewEnvVarName(svEnvMo.getName(), svVar.getName());
				EnvVariable newOrgVar = new EnvVariable();
				newOrgVar.setID(-1L);
				// The parent is the SV environment's depend environment. For an environment
				// created in this check-in, checkinEnv has just set it.
				newOrgVar.setPDN(svEnvMo.getDependEnvMo());

				copyVarAttribute(newOrgVar, svVar);
				newOrgVar = (EnvVariable) trans.createMo(newOrgVar);
				envAction.addCreateObject(newOrgVar);
				svVar = (SVEnvVariable) svVar.clone();
				LockUtil.resetAllFlag((ManagedData) svVar);
				svVar.setDependEnvVar(newOrgVar.getRDN());
				svVar = (SVEnvVariable) trans.updateMo(svVar);
			} else if (LockUtil.isModified(svVar)) {
				EnvVariable oldVar = (EnvVariable) trans.getMo(svVar.getDependEnvVar());
				EnvVariable newVar = (EnvVariable) oldVar.clone();
				copyVarAttribute(newVar, svVar);
				newVar = (EnvVariable) trans.updateMo(newVar);
				envAction.addModifyObject(oldVar, newVar);
				svVar = (SVEnvVariable) svVar.clone();
				LockUtil.resetAllFlag((ManagedData) svVar);
				svVar = (SVEnvVariable) trans.updateMo(svVar);
			}
		}
		return envAction;
	}

	/**
	 * Copies the name, description, type and value.
	 */
	protected void copyVarAttribute(EnvVariable dstVar, SVEnvVariable srcVar) throws McValidationException {
		dstVar.setName(srcVar.getName());
		dstVar.setDesc(srcVar.getDesc());
		dstVar.setType(srcVar.getType());
		dstVar.setValue(srcVar.getValue());
	}

	/**
	 * Follows the SV copy to its depend PSM in two reads.
	 */
	public ManagedData getExistPsm(MoTransaction trans, String svPsmRdn) throws McValidationException, McException {
		ManagedData svPsm = trans.getMo(svPsmRdn);
		String exsitPsmRdn = SVPSM.getDependPSM(svPsm);
		return trans.getMo(exsitPsmRdn);
	}

	/**
	 * Scans the objects related to the real PSM, with the flag set to true. It returns the
	 * DCorePool whose parent is the given real flow and whose job equals the SV pool's job, or
	 * null.
	 */
	public DCorePool getExistCorePool(MoTransaction trans, DCoreRoot realFlowRoot, SVDCorePool svPool)
			throws McValidationException, McException {
		svPool.getDependPSM();
		ManagedData existPsm = getExistPsm(trans, svPool.getDependPSM());
		List<String> allPoolRDN = trans.getMoMgr().getRelatedByDNList((MDBase) existPsm, true,
				RelationShipType.getDependency());
		if (!ToolUtilities.isObjectEmpty(allPoolRDN)) {
			for (String s : allPoolRDN) {
				ManagedData moPool = trans.getMo(s);
				if (moPool != null && moPool instanceof DCorePool) {
					DCorePool pool = (DCorePool) moPool;
					if (!DNParser.getRDN(pool.getPDN()).equals(realFlowRoot.getRDN())) {
						continue;
					}
					if (!ToolUtilities.isStringEqual(pool.getDependJob(), svPool.getDependJob())) {
						continue;
					}
					return pool;
				}
			}
		}
		return null;
	}

	public Model getOriginalModel(MoTransaction trans, Model chktModel) throws McValidationException, McException {
		return SvModelMgr.getInstance().getOriginalModel(trans, chktModel.getRDN());
	}

	/**
	 * Builds an object of the copy's original model and copies every attribute except CLASS,
	 * including ID and PDN. The callers overwrite ID and PDN afterwards.
	 */
	public ManagedData convertSvPsm2Psm(MoTransaction trans, ManagedData svPsm)
			throws McValidationException, McException {
		Model chktModel = trans.getModelByMO(svPsm);

		Model orgModel = getOriginalModel(trans, chktModel);
		ManagedData psm = (ManagedData) trans.newMoByModel(orgModel);
		for (Map.Entry<String, AttributeType> attEntry : psm.getAllAttributeTypes().entrySet()) {
			String attName = attEntry.getKey();
			if (attName.equals("CLASS")) {
				continue;
			}
			if (attEntry.getValue().isAttchObject()) {
				// Attachments are copied as objects and marked as changed, so they are written
				// with the real PSM.
				AttachObject attObj = trans.getMoMgr().getAttachObject(svPsm.getRDN(), attName);
				attObj.setChanged(true);
				psm.setAttribute(attName, attObj);
			} else {
				psm.setAttribute(attName, svPsm.getAttribute(attName));
			}
		}
		return psm;
	}

	/////////////////// clear unused data
	///////////////////////////////////////////////////////////////////////////////////////
	// 清理没有用的数据
	// 与 PSM 没有关联的 Pool
	// 没有 Pool 的 共享PSM
	// 没有 Pool 的 flow
	///////////////////////////////////////////////////////////////////////////////////////
	public void clearAloneShareAndModelTag(MoTransaction trans, String subject) throws Exception {
		// Clears leftover shared data in three passes. First, it deletes each pool of a shared PSM
		// where no linked pool at the other end is exclusive; a pool without links counts as
		// leftover. Second, it reads the shared PSMs again and deletes those without pools. Third,
		// it deletes flows without children. Example: a shared PSM whose only pool links to other
		// shared pools loses the pool, then the PSM, and an empty flow goes too.
		checkSubject_Not_Running(trans, subject);
		// Every SVPSM under a subject is expected to be a shared copy. Exclusive copies use the
		// checked-out model classes, so one that is not shared is treated as corrupt data.
		List<ManagedData> sharedPsms = trans.getAllChildMos(subject, MDUtil.getClassNameForMo(SVPSM.class));
		if (!ToolUtilities.isObjectEmpty(sharedPsms)) {
			for (ManagedData psmMo : sharedPsms) {
				SVPSM sharedPsm = (SVPSM) psmMo;
				if (!LockUtil.isLockJoin(sharedPsm)) {
					throw new RuntimeException("Found SVPSM object is not join lock : " + sharedPsm);
				}
				// 共享PSM, 找到 所有对应 pool , 然后找到 对应 所有 link 全部具备 共享 ，就删除所有
				List<SVDCorePool> sharePools = getPoolByPSM(trans, sharedPsm);
				if (sharePools != null) {
					// 找到所有与 其相关联的 link, 都是 本 PSM的 link 就清理
					for (SVDCorePool pool : sharePools) {
						List<SVLink> allLinks = getLinkByPool(trans, pool);
						// 是否为 多余pool
						boolean isAlonePool = true;
						// One exclusive neighbour is enough to keep the pool, because it gives an
						// exclusive PSM in this subject a reason for the link.
						if (allLinks != null) {
							for (SVLink link : allLinks) {
								String anotherEndRDN = null;
								if (ToolUtilities.isStringEqual(link.getSourceMO(), pool.getRDN())) {
									anotherEndRDN = link.getTargetMO();

								} else if (ToolUtilities.isStringEqual(link.getTargetMO(), pool.getRDN())) {
									anotherEndRDN = link.getSourceMO();
								} else {
									throw new RuntimeException(
											"Invalid link found : " + link + "\nPool=" + pool);
								}
								// The far end of the link is read from the store, so a pool
								// deleted earlier in this pass would come back as null here.
								SVDCorePool anotherEnd = (SVDCorePool) trans.getMo(anotherEndRDN);
								if (LockUtil.isLockExclusive(anotherEnd)) {
									// 必须要 两端是 共享的
									isAlonePool = false;
								}
							}
						}
						if (isAlonePool) {
							trans.deleteMo(pool.getRDN());
						}
					}
				}
			}
		}

		// 执行 第二次 数据查询 , 第一次已经被修改
		sharedPsms = trans.getAllChildMos(subject, MDUtil.getClassNameForMo(SVPSM.class));
		if (!ToolUtilities.isObjectEmpty(sharedPsms)) {
			for (ManagedData psmMo : sharedPsms) {
				SVPSM sharedPsm = (SVPSM) psmMo;
				if (!LockUtil.isLockJoin(sharedPsm)) {
					throw new RuntimeException("Found SVPSM object is not join lock : " + sharedPsm);
				}
				// 共享PSM 没有对应 pool 就删除
				List<SVDCorePool> sharePools = getPoolByPSM(trans, sharedPsm);
				// A shared copy without pools has no reason to stay in the subject.
				if (ToolUtilities.isObjectEmpty(sharePools)) {
					trans.deleteMo(sharedPsm.getRDN());
				}
			}
		}

		// 清理 没有 pool的 flow
		List<ManagedData> allFlowRoot = trans.getAllChildMos(subject,
				MDUtil.getClassNameForMo(SVDCoreRoot.class));
		if (allFlowRoot != null) {
			for (ManagedData flowMo : allFlowRoot) {
				SVDCoreRoot flowRoot = (SVDCoreRoot) flowMo;
				// The child count includes pools and links, so any child keeps the flow.
				if (trans.getChildCount(flowRoot.getRDN()) > 0) {
					continue;
				}
				trans.deleteMo(flowRoot.getRDN());
			}
		}

		// 清理ENV
		clearAloneShareEnvMo(trans, subject);

		// 清理所有 SVPIM
		SvModelMgr.getInstance().tryClearAloneModelTag(trans, subject);
	}

	// clear alone env mo
	public void clearAloneShareEnvMo(MoTransaction trans, String subjectRdn) throws Exception {
		// Removes shared SV environments that have no variables. Exclusive ones are always kept.
		List<SVEnvMo> lstEnv = getAllLockedEnv(trans, subjectRdn);
		for (SVEnvMo svEnv : lstEnv) {
			if (LockUtil.isLockExclusive(svEnv)) {
				continue;
			}
			if (trans.getChildCount(svEnv.getRDN()) > 0) {
				continue;
			}
			trans.deleteMo(svEnv.getRDN());
		}
	}

	// create a new SVPIM with a new model
	public Pair<SVModelTag, Model> opCreateSvModel(SVSubject subject, Model newModel, List<Attribute> attrs,
			String sUser)
			throws Exception {
		lockOp(sUser);
		try {
			@SuppressWarnings("unchecked")
			Pair<SVModelTag, Model> pair = (Pair<SVModelTag, Model>) invokeInTransaction("_doCreateSvModel",
					subject, newModel, attrs);
			return pair;
		} finally {
			unlockOp();
		}
	}

	// create a new SVPIM with a new model
	public Pair<SVModelTag, Model> _doCreateSvModel(MoTransaction trans, SVSubject subject, Model newModel,
			List<Attribute> attrs) throws Exception {
		// The new model's tag is created at level 1, the same level as shared model checkouts,
		// with no extra argument.
		return SvModelMgr.getInstance()._createModel(trans, subject, newModel, attrs, null, 1);
	}

	// update a SVPIM
	public Pair<SVModelTag, Model> opUpdateModel(SVModelTag tag, Model model, List<Attribute> attrs, String sUser)
			throws Exception {
		lockOp(sUser);
		try {
			@SuppressWarnings("unchecked")
			Pair<SVModelTag, Model> pair = (Pair<SVModelTag, Model>) invokeInTransaction("_doUpdateModel",
					tag, model, attrs);
			return pair;
		} finally {
			unlockOp();
		}
	}

	public Pair<SVModelTag, Model> _doUpdateModel(MoTransaction trans, SVModelTag tag, Model model,
			List<Attribute> attrs) throws Exception {
		return SvModelMgr.getInstance()._doUpdateModel(trans, tag, model, attrs);
	}

	// unlock PSM only , out of transaction
	public void opUnlockPsm(String svPsmRDN, String user) throws Exception {
		// The copy is read outside the transaction, so a missing copy fails with a clear message
		// before any work starts.
		lockOp(user);
		try {
			ManagedData svPsm = BaseMgr.getInstance().getMo(svPsmRDN);
			if (svPsm == null) {
				throw new Exception("Not found locked PSM");
			}
			invokeInTransaction("_doUnlockPsm", svPsm, user);
		} finally {
			unlockOp();
		}
	}

	// unlock PSM only , but do nothing with the PIM of the PSM
	public void _doUnlockPsm(MoTransaction trans, ManagedData svPsm, String user) throws Exception {
		// check if the PSM can be unlock
		if (!LockUtil.isLockExclusive(svPsm)) {
			// Turns an exclusive copy back into a shared one. Only the subject's owner can do
			// this, and only while none of the subject's flows is running. An offline copy is
			// brought online first, and an edited copy of an existing PSM is reverted. A shared
			// SVPSM then replaces the copy, every pool is moved to it, and the copy is deleted.
			throw new Exception(SrvRes.getString("Only exclusive PSM can be unlocked"));
		}

		SVSubject subject = (SVSubject) trans.getMo(svPsm.getPDN());
		// The subject's owner must be the calling user.
		if (!ToolUtilities.isStringEqual(subject.getUser(), user)) {
			throw new Exception(SrvRes.getString("PSM is locked by another user") + " : " + getUserInfo(user));
		}

		checkSubject_Not_Running(trans, subject.getRDN());

		if (LockUtil.isDeleted(svPsm)) {
			svPsm = _doOnlinePSM(trans, svPsm, user);
		}

		// Only a copy of an existing PSM can be reverted. A created copy has no original to go
		// back to.
		if (!LockUtil.isCreated(svPsm) && LockUtil.isModified(svPsm)) {
			// if modified, do revert
			svPsm = _doRevertSinglePSM(trans, svPsm.getRDN(), user);
		}

		// create new share PSM as original PSM
		SVPSM newSvPsm = (SVPSM) trans.newMoByClassName(MDUtil.getClassNameForMo(SVPSM.class));

		// must same attribute
		for (String fixAttr : PIMBase.getFixedAttr()) {
			// The shared replacement carries only the fixed attributes, like any shared copy.
			newSvPsm.setAttribute(fixAttr, svPsm.getAttribute(fixAttr));
		}

		newSvPsm.setID(-1L);
		newSvPsm.setPDN(subject.getRDN());
		LockUtil.resetAllFlag((ManagedData) newSvPsm);
		// Level 1 is the shared level.
		LockUtil.setLockType(newSvPsm, 1);
		SVPSM.setDependPSM(newSvPsm, SVPSM.getDependPSM(svPsm));

		// change dependency of all related pools
		List<SVDCorePool> oldPools = getPoolByPSM(trans, svPsm);
		// The old copy's pools were read before this create. The new copy has to exist before the
		// pools can point at it.
		newSvPsm = (SVPSM) trans.createMo(newSvPsm);
		if (!ToolUtilities.isObjectEmpty(oldPools)) {
			for (SVDCorePool oldPool : oldPools) {
				SVDCorePool clonePool = (SVDCorePool) oldPool.clone();
				// The moved pools lose their flags, so they count as unchanged nodes of a shared
				// PSM.
				LockUtil.resetAllFlag((ManagedData) clonePool);
				clonePool.setDependPSM(newSvPsm, clonePool.getDependJob());
				trans.updateMo(clonePool);
			}
		}

		// close the PSM
		trans.deleteMo(svPsm.getRDN());

		// Run last, this may delete the new shared copy and its pools at once when none of them
		// links to an exclusive node.
		clearAloneShareAndModelTag(trans, subject.getRDN());
	}

	/**
	 * Runs in its own transaction without the module lock.
	 */
	public void revertSinglePSM(String svPsmRDN, String user) throws Exception {
		invokeInTransaction("_doRevertSinglePSM", svPsmRDN, user);
	}

	// only revert one PSM, do not consider related PIM
	public ManagedData _doRevertSinglePSM(MoTransaction trans, String svPsmRDN, String user) throws Exception {
		// Edits a clone, so the stored copy changes only through the final update. Only the
		// subject's owner may revert, and LockUtil must allow it. Every pool of the copy must use
		// a job that the original PSM still has, otherwise the revert would strand the node.
		ManagedData svPsm = trans.getMoMgr().getMOClone(svPsmRDN);
		SVSubject svSubject = (SVSubject) trans.getMoMgr().getMO(svPsm.getPDN());
		if (!ToolUtilities.isStringEqual(svSubject.getUser(), user)) {
			throw new Exception(
					SrvRes.getStringWithParam("NO_PERMISSION_TO_DO_THIS", new Object[] { getUserInfo(user) }));
		}

		LockUtil.checkCanDoRevert(svPsm);
		// revert a modified object
		ManagedData orgPsm = trans.getMo(SVPSM.getDependPSM(svPsm));
		List<SVDCorePool> lstPool = getPoolByPSM(trans, svPsm);
		if (lstPool != null) {
			Map<String, String> orgJobs = PIMBase.getAllFlow(orgPsm);
			for (SVDCorePool pool : lstPool) {
				if (orgJobs != null && orgJobs.containsKey(pool.getDependJob())) {
					continue;
				}
				throw new Exception(
						SrvRes.getStringWithParam("NOT_REVERT_SVPSM_FOR_USED_BY_POOL", new Object[] { PIMBase.getGUID(svPsm),
								pool.getDependJob(), pool.getName() }));
			}
		}

		// Copies every attribute back from the original PSM except CLASS, ID and PDN. Attachments
		// are copied as objects and marked as changed.
		for (Map.Entry<String, AttributeType> allAttrType : svPsm.getAttributeNameTypes().entrySet()) {
			String attName = allAttrType.getKey();
			AttributeType attType = allAttrType.getValue();
			if (attName.equals("CLASS") || attName.equals("ID")
					|| attName.equals("PDN")) {
				continue;
			}

			if (attType.isAttchObject()) {
				AttachObject attObj = trans.getMoAttachObject(orgPsm.getRDN(), attName);
				attObj.setChanged(true);
				// 先进行复制
				svPsm.setAttribute(attName, attObj);
			} else {
				// 如果原来就不是固定属性, 而现在的 job 已经是 固定属性了 , 那么就不需要复制内容了
				if (SVPSM.isAttrFixed(attName) && !PIMBase.isAttrFixed(attName)) {
					continue;
				}
				svPsm.setAttribute(attName, orgPsm.getAttribute(attName));
			}
		}
		// The link to the original is set again, then all flags are cleared, so the copy matches
		// its original once more.
		SVPSM.setDependPSM(svPsm, orgPsm.getRDN());

		LockUtil.resetAllFlag(svPsm);
		return new PsmUpdater(trans, svPsm, user).updatePSM(null, false);
	}

	/**
	 * Turns committed action records into notifications. Codes 1, 2 and 3 fire the ADDED, MODIFIED
	 * and DELETED event of each type; other codes fire nothing. Pools and links do not fire their
	 * own events. They only mark their SV flow's RDN, so several pool or link changes in one flow
	 * produce one SV_FLOW_CHANGED.
	 */
	protected void processActionRecord(List<MDMgrConn.ActionRecord> lstActs)
			throws Exception {
		// A TreeSet removes duplicates and fires the flow events in sorted RDN order, after all
		// other events.
		Set<String> refreshFlow = new TreeSet<String>();
		for (MDMgrConn.ActionRecord action : lstActs) {
			ManagedData mo = (ManagedData) action.getEvet().getSourceMO();

			if (mo instanceof SVModelTag) {
				switch (action.getAction_()) {
				case 1:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_PIM_TAG_ADDED, new Object[] { mo });
					break;
				case 2:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_PIM_TAG_MODIFIED, new Object[] { mo });
					break;
				case 3:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_PIM_TAG_DELETED, new Object[] { mo });
					break;
				}
			} else if (mo instanceof Model) {
				switch (action.getAction_()) {
				case 1:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.PIM_CREATED,
							new Object[] { mo.getRDN() });
					break;
				case 2:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.PIM_MODIFIED,
							new Object[] { mo.getRDN() });
					break;
				case 3:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.PIM_DELETED,
							new Object[] { mo.getRDN() });
					break;
				}
			} else if (mo instanceof SVEnvMo) {
				switch (action.getAction_()) {
				case 1:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_ENV_MO_ADDED,
							new Object[] { mo.getRDN(), mo.getPDN() });
					break;
				case 2:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_ENV_MO_MODIFIED,
							new Object[] { mo.getRDN() });
					break;
				case 3:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_ENV_MO_DELETED,
							new Object[] { mo.getRDN() });
					break;
				}
			} else if (mo instanceof SVEnvVariable) {
				switch (action.getAction_()) {
				case 1:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_ENV_VAR_ADDED,
							new Object[] { mo.getRDN(), mo.getPDN() });
					break;
				case 2:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_ENV_VAR_MODIFIED,
							new Object[] { mo.getRDN(), mo.getPDN() });
					break;
				case 3:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_ENV_VAR_DELETED,
							new Object[] { mo.getRDN(), mo.getPDN() });
					break;
				}
			} else if (mo instanceof SVDCorePool) {
				refreshFlow.add(DNParser.getRDN(mo.getPDN()));
			} else if (mo instanceof SVLink) {
				refreshFlow.add(DNParser.getRDN(mo.getPDN()));
			} else if (isSvPsm(mo) && !(mo instanceof SVPSM)) {
				// Only exclusive copies fire SV PSM events. A shared SVPSM is not matched here and
				// falls to the generic MDBase branch.
				switch (action.getAction_()) {
				case 1:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_PSM_ADDED,
							new Object[] { mo.getRDN(), mo.getPDN(), ((MDBase) mo).getModelRDN() });
					break;
				case 2:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_PSM_MODIFIED,
							new Object[] { mo.getRDN(), mo.getPDN(), ((MDBase) mo).getModelRDN() });
					break;
				case 3:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_PSM_DELETED,
							new Object[] { mo.getRDN(), mo.getPDN(), ((MDBase) mo).getModelRDN() });
					break;
				}
			} else if ((mo instanceof MDBase)) {
				// Any other MDBase, such as a real PSM written during check-in, fires a CHECKIN_MO
				// event with its model RDN.
				switch (action.getAction_()) {
				case 1:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.CHECKIN_MO_ADDED,
							new Object[] { mo.getRDN(), ((MDBase) mo).getModelRDN() });
					break;
				case 2:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.CHECKIN_MO_MODIFIED,
							new Object[] { mo.getRDN(), ((MDBase) mo).getModelRDN() });
					break;
				case 3:
					EvtNotifySender.getInstance().fireNotification(AllSrvEvents.CHECKIN_MO_DELETED,
							new Object[] { mo.getRDN(), ((MDBase) mo).getModelRDN() });
					break;
				}
			}
		}

		// Example: one commit that deletes two pools and one link of flow F fires a single
		// SV_FLOW_CHANGED for F.
		for (String rdn : refreshFlow) {
			EvtNotifySender.getInstance().fireNotification(AllSrvEvents.SV_FLOW_CHANGED, new Object[] { rdn });
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////
	//
	// 操作条件
	//
	///////////////////////////////////////////////////////////////////////////////////////////
	public void checkSubject_Not_Running(MoTransaction trans, String subjectRDN) throws Exception {
		// Fails on the first running SV flow of the subject, in getLockedFlow order.
		List<SVDCoreRoot> alFlows = getLockedFlow(trans, subjectRDN);
		if (!ToolUtilities.isObjectEmpty(alFlows)) {
			for (SVDCoreRoot flow : alFlows) {
				checkFlow_Not_Running(flow);
			}
		}
	}

	// CRUD SVPSM need to check that flow of this psm did not running
	public void checkFlow_Not_Running(SVDCoreRoot flowRoot) throws Exception {
		// Checks running state by the SV flow's own RDN.
		SVDCoreRoot devFlow = flowRoot;
		if (FlowMgr.getInstance().isFlowRunning(devFlow.getRDN())) {
			throw new Exception(SrvRes.getString("Flow is running, please wait for finish") + "  : \""
					+ devFlow.getName() + "\"");
		}
	}

	public void checkFlow_Not_Running(MoTransaction trans, String svFlowRootRdn) throws Exception {
		// The argument may be a full DN, for example a pool's parent. It is reduced to the RDN
		// before the running check, and the flow is read only to name it in the message.
		svFlowRootRdn = DNParser.getRDN(svFlowRootRdn);
		if (FlowMgr.getInstance().isFlowRunning(svFlowRootRdn)) {
			SVDCoreRoot flowRoot = (SVDCoreRoot) trans.getMo(svFlowRootRdn);
			throw new Exception(SrvRes.getString("Flow is running, please wait for finish") + "  : \""
					+ flowRoot.getName() + "\"");
		}
	}

	/**
	 * Does nothing when the subject has no copy of the PSM. Otherwise it fails if any flow that
	 * holds one of the copy's pools is running.
	 */
	public void checkPsm_NotRunning(MoTransaction trans, ManagedData orgPSM, String subject) throws Exception {
		ManagedData svPsm = getLockOfPsm(trans, orgPSM, subject);
		if (svPsm == null) {
			return;
		}

		List<SVDCorePool> lstPools = getPoolByPSM(trans, svPsm);
		if (lstPools == null) {
			// shall never happen
			return;
		}
		for (SVDCorePool pool : lstPools) {
			// for each pool, check if the flow is running
			String svFlowRootRdn = DNParser.getRDN(pool.getPDN());
			if (FlowMgr.getInstance().isFlowRunning(svFlowRootRdn)) {
				SVDCoreRoot flowRoot = (SVDCoreRoot) trans.getMo(svFlowRootRdn);
				throw new Exception(
						SrvRes.getStringWithParam("Failed_checkout_psm_because_flow_running",
								new Object[] { PIMBase.getGUID(orgPSM), flowRoot.getName() }));
			}

		}
	}

	/**
	 * Passes the user ID through unchanged for use in messages.
	 */
	public String getUserInfo(String sUser) {
		return sUser;
	}

	// get personal PSM stastic
	public SvPsmStastic queryPsmStastic(SVSubject subject, Model pim, boolean isOnlyTotal) throws McException {
		// Counts objects of the PIM's class under the subject's DN. "New" means created;
		// "modified" means modified but neither created nor deleted; "deleted" means flagged as
		// deleted. A copy that was modified and then deleted therefore counts only as deleted, and
		// a created copy only as new.
		SvPsmStastic ret = new SvPsmStastic();

		final MoTransaction trans = MoTransaction.newTransaction();
		try {
			String sPdn = trans.getMoMgr().getDN(subject.getRDN());
			NameValuePair nvPdn = new NameValuePair("PDN", sPdn);
			String sClassName = trans.getFullClassNameByModel(pim);
			ret.setTotal(trans.getMoMgr().getMOListCount(sClassName, nvPdn, false, null, null));

			if (isOnlyTotal) {
				return ret;
			}

			NameValuePair nvNew = (NameValuePair) new NotNameValuePair("_createFlag", "0");
			NameValuePair nvStatus = (NameValuePair) MDUtil.newAndNv(new NameValuePair[] { nvPdn, nvNew });
			ret.setNew(trans.getMoMgr().getMOListCount(sClassName, nvStatus, false, null, null));

			nvNew = new NameValuePair("_createFlag", "0");
			NameValuePair nvModify = (NameValuePair) new NotNameValuePair("_modifyFlag", "0");
			NameValuePair nvDelete = new NameValuePair("_deleteFlag", "0");
			nvStatus = (NameValuePair) MDUtil.newAndNv(new NameValuePair[] { nvPdn, nvNew, nvModify, nvDelete });
			ret.setModify(trans.getMoMgr().getMOListCount(sClassName, nvStatus, false, null, null));

			nvDelete = (NameValuePair) new NotNameValuePair("_deleteFlag", "0");
			nvStatus = (NameValuePair) MDUtil.newAndNv(new NameValuePair[] { nvPdn, nvDelete });
			ret.setDelete(trans.getMoMgr().getMOListCount(sClassName, nvStatus, false, null, null));
		} finally {
			trans.close();
		}
		return ret;
	}

	public ManagedData importSvPsm(ManagedData svPsm, String sUser) throws Exception {
		// An imported copy is always exclusive and starts with cleared flags. The import paths
		// then set the created or modified flag.
		LockUtil.resetAllFlag(svPsm);
		LockUtil.setLockType(svPsm, 2);
		// 已经存在的 PSM 都必须先进行 lock 操作
		String sGUID = PIMBase.getGUID(svPsm);
		String subject = DNParser.getRDN(svPsm.getPDN());
		// The subject's existing copy is found by GUID. If there is none, a new copy is created
		// without entity verification.
		ManagedData existPsm = GuidMgr.getInstance().getSvPsmByGuid(subject, sGUID);
		if (existPsm == null) {
			// 创建 SvPSM
			invokeInTransaction("_doImportNewPSM", svPsm, sUser);
		} else {
			// 更新 SvPSM
			if (existPsm instanceof SVPSM && LockUtil.isLockJoin(existPsm)) {
				// 只有 SVPSM 如果是 共享PSM , 才需要 进行 EX 加锁
				String orgPsm = SVPSM.getDependPSM(existPsm);
				// An existing shared copy is first upgraded through a full exclusive checkout,
				// which takes the module lock. The exclusive copy then replaces the shared one for
				// the update.
				existPsm = opCheckoutOnePSM(orgPsm, subject, false, sUser);
			}
			invokeInTransaction("_doImportUpdatePSM", existPsm, svPsm, sUser);
		}
		// Returns null in every case.
		return null;
	}

	/**
	 * Two rules apply. No other SV copy in the same subject may carry the GUID. A real PSM with
	 * this GUID must be the one this copy depends on. For example, a new copy using the GUID of an
	 * unrelated real PSM is rejected.
	 */
	public void checkDuplicateGuid_SvPSM(ManagedData mo) throws Exception {
		// 检测 GUID 是否重复
		String sGUID = PIMBase.getGUID(mo);
		String subject = DNParser.getRDN(mo.getPDN());
		ManagedData exitPsm = GuidMgr.getInstance().getSvPsmByGuid(subject, sGUID);
		if (exitPsm != null && !exitPsm.getRDN().equals(mo.getRDN())) {
			Model duplicateModel = (Model) BaseMgr.getInstance().getMo(((MDBase) exitPsm).getModelRDN());
			throw new Exception(
					SrvRes.getStringWithParam("GUID_DUPLICATE",
							new Object[] { sGUID + " [" + duplicateModel.getFullName() + "]" }));
		}

		// 跟 原始 PSM 进行校验
		ManagedData orgPsm = mdaMgr.getInstance().getPSMByGUID(sGUID);
		if (orgPsm != null && !ToolUtilities.isStringEqual(SVPSM.getDependPSM(mo), orgPsm.getRDN())) {
			throw new Exception(SrvRes.getStringWithParam("GUID_DUPLICATE", new Object[] { sGUID }));
		}
	}

	// escape a value to be placed inside a single-quoted SQL literal
	private static String escapeSqlLiteral(String value) {
		// Doubles every single quote, so a'b becomes a''b. Null is returned as null.
		return value == null ? null : value.replace("'", "''");
	}

	// get merge seletion, return List<left        ,        right>
	// left List :  left only  pim
	// right List:  right only pim
	public Pair<List<String>, List<String>> getMergeResult(Model srcModel, Model dstModel,
			String guidSuffix)
			throws Exception {
		// The left list holds the source rows without a match in the destination, the right list
		// the destination rows without a match in the source. A source row matches a destination
		// row when src.guid = dst.guid || suffix. For example, with suffix "_m", source "G1_m"
		// matches destination "G1".
		Pair<List<String>, List<String>> pair = new Pair<>(new ArrayList<>(), new ArrayList<>());
		IConnectDB conn = new IConnectDB();
		conn.connectDB(MppContext.getDBDriver(), MppContext.getDBUrl(), MppContext.getDBUserName(),
				MppContext.getDBPwd());
		try {
			// The physical table names are the models' table names with a leading "t"; the column
			// names start with MDConstants.columnPrefix.
			String tbl1 = "t" + srcModel.getTableName();
			String tbl2 = "t" + dstModel.getTableName();

			String cID = MDConstants.columnPrefix + "ID";
			String cGuid = MDConstants.columnPrefix + "guid";
			String sSuffix = escapeSqlLiteral(guidSuffix);

			// source model rows without matching row in dst model
			String sql1 = "select " + cID + " from " + tbl1 + " where " + cGuid + " not in (";
			sql1 = sql1 + "select a." + cGuid + " from " + tbl1 + " a , " + tbl2 + " b ";
			// "||" concatenates strings in SQL, so the suffix is appended to the destination GUID
			// before the comparison.
			sql1 = sql1 + " where a." + cGuid + " = (b." + cGuid + " || '" + sSuffix + "'))";
			sql1 = sql1 + " order by " + cGuid;

			IResultset rs1 = conn.query(sql1);
			// A single sample object is reused: each ID is set on it and its RDN read back. This
			// builds the RDN without loading the row.
			MDBase srcMoSample = (MDBase) mdaMgr.getInstance().newMoByModel(srcModel);
			while (rs1.next()) {
				srcMoSample.setID(rs1.getLong(1));
				pair.left.add(srcMoSample.getRDN());
			}
			rs1.close();

			// dst model rows without matching row in source model
			String sql2 = "select " + cID + " from " + tbl2 + " where " + cGuid + " not in (";
			sql2 = sql2 + "select b." + cGuid + " from " + tbl1 + " a , " + tbl2 + " b ";
			sql2 = sql2 + " where (b." + cGuid + " || '" + sSuffix + "') = a." + cGuid + ")";
			sql2 = sql2 + " order by " + cGuid;
			IResultset rs2 = conn.query(sql2);
			MDBase dstMoSample = (MDBase) mdaMgr.getInstance().newMoByModel(dstModel);
			while (rs2.next()) {
				dstMoSample.setID(rs2.getLong(1));
				pair.right.add(dstMoSample.getRDN());
			}
			rs2.close();
		} finally {
			conn.release();
		}
		return pair;
	}

	// get merge deleted rows for model
	public List<String> getMergeDeletedRows(Model srcModel, Model dstModel, String guidSuffix)
			throws Exception {
		// Returns the destination rows that no source row matches, that is, the rows a merge will
		// delete. The query is the same as the right list of getMergeResult.
		List<String> lstRet = new ArrayList<>();
		IConnectDB conn = new IConnectDB();
		conn.connectDB(MppContext.getDBDriver(), MppContext.getDBUrl(), MppContext.getDBUserName(),
				MppContext.getDBPwd());
		try {
			String tbl1 = "t" + srcModel.getTableName();
			String tbl2 = "t" + dstModel.getTableName();

			String cID = MDConstants.columnPrefix + "ID";
			String cGuid = MDConstants.columnPrefix + "guid";

			// deleted rows, select sub table , rows not in ( select modified rows
			String sql2 = "select " + cID + " from " + tbl2 + " where " + cGuid + " not in (";
			sql2 = sql2 + "select b." + cGuid + " from " + tbl1 + " a , " + tbl2 + " b ";
			sql2 = sql2 + " where (b." + cGuid + " || '" + escapeSqlLiteral(guidSuffix) + "') = a." + cGuid + ")";
			sql2 = sql2 + " order by " + cGuid;

			IResultset rs2 = conn.query(sql2);
			MDBase dstMoSample = (MDBase) mdaMgr.getInstance().newMoByModel(dstModel);
			while (rs2.next()) {
				dstMoSample.setID(rs2.getLong(1));
				lstRet.add(dstMoSample.getRDN());
			}
		} finally {
			conn.release();
		}
		return lstRet;
	}

	// get merge modified rows for model
	public long getMergeModifiedRows(Model srcModel, Model dstModel, String guidSuffix)
			throws Exception {
		// Counts the matching pairs. If several rows share a GUID, each pair is counted, so the
		// count can exceed the number of rows.
		IConnectDB conn = new IConnectDB();
		conn.connectDB(MppContext.getDBDriver(), MppContext.getDBUrl(), MppContext.getDBUserName(),
				MppContext.getDBPwd());
		try {
			String tbl1 = "t" + srcModel.getTableName();
			String tbl2 = "t" + dstModel.getTableName();

			String cID = MDConstants.columnPrefix + "ID";
			String cGuid = MDConstants.columnPrefix + "guid";

			// modified rows ( m-to-n )
			String sql3 = "select count(*) from " + tbl1 + " a , " + tbl2 + " b ";
			sql3 = sql3 + " where a." + cGuid + " = (b." + cGuid + " || '" + escapeSqlLiteral(guidSuffix) + "')";

			return conn.queryLong(sql3, 0L);
		} finally {
			conn.release();
		}
	}

	// get merge created rows for model
	public List<String> getMergeCreatedRows(Model srcModel, Model dstModel, String guidSuffix)
			throws Exception {
		// Returns the source rows without a match in the destination, which the merge will add.
		List<String> lstRet = new ArrayList<>();
		IConnectDB conn = new IConnectDB();
		conn.connectDB(MppContext.getDBDriver(), MppContext.getDBUrl(), MppContext.getDBUserName(),
				MppContext.getDBPwd());
		try {
			String tbl1 = "t" + srcModel.getTableName();
			String tbl2 = "t" + dstModel.getTableName();

			String cID = MDConstants.columnPrefix + "ID";
			String cGuid = MDConstants.columnPrefix + "guid";

			// source model rows without matching row in dst model
			String sql1 = "select " + cID + " from " + tbl1 + " where " + cGuid + " not in (";
			sql1 = sql1 + "select a." + cGuid + " from " + tbl1 + " a , " + tbl2 + " b ";
			sql1 = sql1 + " where a." + cGuid + " = (b." + cGuid + " || '" + escapeSqlLiteral(guidSuffix) + "'))";
			sql1 = sql1 + " order by " + cGuid;

			IResultset rs1 = conn.query(sql1);
			MDBase srcMoSample = (MDBase) mdaMgr.getInstance().newMoByModel(srcModel);
			while (rs1.next()) {
				srcMoSample.setID(rs1.getLong(1));
				lstRet.add(srcMoSample.getRDN());
			}
		} finally {
			conn.release();
		}
		return lstRet;
	}

	// check all GUID suffix
	public void checkPimSuffix(Model srcModel, String guidSuffix) throws Exception {
		// An empty suffix is rejected before connecting. Then every GUID in the source table must
		// end with the suffix, and the first one that does not stops the check.
		if (ToolUtilities.isStringEmpty(guidSuffix)) {
			throw new Exception(SrvRes.getString("Suffix for merge can not be empty"));
		}
		IConnectDB conn = new IConnectDB();
		conn.connectDB(MppContext.getDBDriver(), MppContext.getDBUrl(), MppContext.getDBUserName(),
				MppContext.getDBPwd());
		try {
			String tbl1 = "t" + srcModel.getTableName();

			String cGuid = MDConstants.columnPrefix + "guid";

			String sql1 = "select " + cGuid + " from " + tbl1;

			IResultset rs1 = conn.query(sql1);
			while (rs1.next()) {
				String sGuid = rs1.getString(1);
				if (!sGuid.endsWith(guidSuffix)) {
					throw new Exception(
							SrvRes.getString("Found Invalid GUID Without Suffix") + " : " + sGuid);
				}
			}
		} finally {
			conn.release();
		}
	}

	public SrvProgressIntf mergePIM(String sUser, Model srcModel, Model dstModel, String guidSuffix)
			throws RemoteException {
		// Starts the merge on another thread and returns the progress at once.
		SrvProgressImpl srvProg = new SrvProgressImpl();
		ToolUtilities.asynCallFunction(this, "doMergePIM",
				new Object[] { srvProg, sUser, srcModel, dstModel, guidSuffix });
		return srvProg;
	}

	public void doMergePIM(SrvProgressImpl srvProg, String sUser, Model srcModel, Model dstModel, String guidSuffix) {
		try {
			mergePIM(srvProg, sUser, srcModel, dstModel, guidSuffix);
			srvProg.setResult_OK();
		} catch (Throwable err) {
			// Failures are reported on the progress and are not thrown to the caller.
			srvProg.setException(err);
		} finally {
			srvProg.setIsAlive(false);
		}
	}

	// call in server as client
	public void mergePIM(ProgressControllerFEIntf prog, String sUser, Model srcModel, Model dstModel,
			String guidSuffix)
			throws Exception {
		// Merges one PIM into another. It verifies the suffix, creates a throwaway subject, and
		// locks both models exclusively, each through its own op call. It merges the attributes
		// and then the data in one transaction. In finally, it unlocks both models and deletes the
		// subject, each step wrapped on its own so one failure does not skip the others.
		boolean enableNotify = true;
		SVSubject subject = null;
		Pair<SVModelTag, Model> pairSrc = null;
		Pair<SVModelTag, Model> pairDst = null;
		try {
			ProgressCtrlUtil.assertCancel(prog);
			ProgressCtrlUtil.sendProcess(prog, 0, SrvRes.getString("Verify GUID format"), enableNotify);

			// first check
			checkPimSuffix(srcModel, guidSuffix);

			ProgressCtrlUtil.assertCancel(prog);
			ProgressCtrlUtil.sendProcess(prog, 1, SrvRes.getString("Prepare to lock PIM"), enableNotify);

			subject = new SVSubject();
			subject.setName("System subject for merge PIM" + srcModel.getName() + "," + dstModel.getName());
			subject.setUser(sUser);

			// The subject exists only to hold the two model locks during the merge.
			subject = (SVSubject) svMgr.getInstance().createSViewMO(subject, sUser);
			// check out two PIM
			ProgressCtrlUtil.assertCancel(prog);
			// Both models are locked exclusively before any change is made. The unlock in finally
			// runs only for locks that were actually taken.
			pairSrc = opCheckOutModel_Exclusive(subject, srcModel, sUser);
			pairDst = opCheckOutModel_Exclusive(subject, dstModel, sUser);

			ProgressCtrlUtil.sendProcess(prog, 5, SrvRes.getString("PIM were locked OK"), enableNotify);
			final MoTransaction trans = MoTransaction.newTransaction();
			try {
				ProgressCtrlUtil.assertCancel(prog);
				ProgressCtrlUtil.sendProcess(prog, 5, SrvRes.getString("Merge PIM and factor definition"),
						enableNotify);

				// merge PIM
				mergeModel(trans, srcModel, dstModel);

				// merge PIM data
				ProgressCtrlUtil.assertCancel(prog);
				ChildProgress childProg = new ChildProgress(5, 94, prog);
				mergeModelData(trans, childProg, srcModel, dstModel, guidSuffix);

				trans.commit();

			} catch (Exception err) {
				// Exceptions are rethrown as they are; other Throwables are wrapped.
				trans.rollback();
				throw err;
			} catch (Throwable err) {
				trans.rollback();
				throw new Exception(err);
			} finally {
				trans.close();
			}
		} finally {
			// Runs on success and on failure, so the models are never left checked out to the
			// temporary subject.
			ProgressCtrlUtil.sendProcess(prog, 95, SrvRes.getString("Prepare to unlock PIM"), enableNotify);
			try {
				if (pairSrc != null) {
					opUnlockModel(pairSrc.left, sUser);
				}
			} catch (Throwable err) {
				ToolUtilities.error(LOG, err);
			}
			try {
				if (pairDst != null) {
					opUnlockModel(pairDst.left, sUser);
				}
			} catch (Throwable err) {
				ToolUtilities.error(LOG, err);
			}
			try {
				if (subject != null) {
					svMgr.getInstance().deleteMO(subject.getRDN());
				}
			} catch (Throwable err) {
				ToolUtilities.error(LOG, err);
			}
			ProgressCtrlUtil.sendFinishProcess(prog);
		}
	}

	// merge model first, sync attribute of two model
	public void mergeModel(MoTransaction trans, Model srcModel, Model dstModel)
			throws Exception {
		// Makes the destination model's attributes equal to the source's. Matching names keep the
		// destination's ID and parent. New ones get ID -1 under the destination. Destination-only
		// ones are deleted. The order follows the source. Example: source [a, b] and destination
		// [b, c] give a added, b updated, c deleted, and order [a, b].
		List<Attribute> srcAttrs = trans.getModelAttrList(srcModel.getRDN());
		List<Attribute> dstAttrs = trans.getModelAttrList(dstModel.getRDN());

		// deleted attributes
		List<String> delAttr = new ArrayList<>();

		// order list
		List<String> orderList = new ArrayList<>();
		for (Attribute srcAttr : srcAttrs) {
			Attribute existDstAttr = null;

			// find existed dst model
			for (Attribute dstAttr : dstAttrs) {
				if (!srcAttr.getName().equals(dstAttr.getName())) {
					continue;
				}
				existDstAttr = dstAttr;
				break;
			}

			if (existDstAttr != null) {
				// modify
				srcAttr.setID(existDstAttr.getID());
				srcAttr.setPDN(existDstAttr.getPDN());
			} else {
				// add
				srcAttr.setID(-1L);
				srcAttr.setPDN(dstModel.getRDN());
			}
			orderList.add(srcAttr.getName());
		}

		// find deleted attr
		for (Attribute dstAttr : dstAttrs) {
			boolean isFound = false;
			for (Attribute srcAttr : srcAttrs) {
				if (!srcAttr.getName().equals(dstAttr.getName())) {
					continue;
				}
				isFound = true;
				break;
			}
			if (!isFound) {
				// not exist in src model
				delAttr.add(dstAttr.getRDN());
			}
		}

		trans.getMoMgr().getModelMgr().updateModelAttribute(dstModel, srcAttrs, delAttr, orderList);
	}

	// merge model data , add, modify, remove
	public void mergeModelData(MoTransaction trans, ProgressControllerFEIntf prog, Model srcModel,
			Model dstModel, String sufix)
			throws Exception {
		// Copies each source PSM into the destination model with its GUID suffix removed. It
		// creates or updates the real PSM with that GUID, then deletes the destination rows that
		// no source row matched.
		boolean enableNotify = true;
		ProgressCtrlUtil.assertCancel(prog);
		ProgressCtrlUtil.sendProcess(prog, 0, SrvRes.getString("Query all deleted PSM"), enableNotify);
		// The deleted rows are read before any write, so the list reflects the state before the
		// merge.
		List<String> lstDeleted = getMergeDeletedRows(srcModel, dstModel, sufix);

		String srcClass = trans.getFullClassNameByModel(srcModel);
		ManagedData dstPsmSample = trans.newMoByModel(dstModel);

		ProgressCtrlUtil.sendProcess(prog, 1, SrvRes.getString("Begin merge PSM"), enableNotify);

		ProgressCtrlUtil.assertCancel(prog);
		List<String> allSrc = trans.getMoMgr().getDNList(srcClass);
		// The progress total is the source rows plus the deleted rows plus 1, and iPos starts at
		// 1. With 3 source and 1 deleted row, the steps are 40, 60, 80 and 100.
		int iTotalSize = allSrc.size() + lstDeleted.size() + 1;
		int iPos = 1;
		for (String srcRdn : allSrc) {

			ProgressCtrlUtil.assertCancel(prog);
			ManagedData src = (ManagedData) trans.getMo(srcRdn).clone();
			String srcGuid = PIMBase.getGUID(src);
			// must end with suffix
			if (!srcGuid.endsWith(sufix)) {
				throw new Exception(
						SrvRes.getString("Found Invalid GUID Without Suffix") + " : " + srcGuid);
			}
			// Removes the last occurrence of the suffix. For example, "A_m_m" with suffix "_m"
			// becomes "A_m".
			String dstGuid = srcGuid.substring(0, srcGuid.lastIndexOf(sufix));

			iPos++;
			ProgressCtrlUtil.sendProcess(prog, 100 * iPos / iTotalSize,
					SrvRes.getString("Merge PSM") + " : " + srcGuid + " to " + dstGuid + " ... ... ", enableNotify);
			// Each copy starts from an empty destination object, and every source attribute is set
			// on it by name.
			ManagedData dst = (ManagedData) dstPsmSample.clone();
			// copy all, src to dst
			for (Map.Entry<String, MOFMOAttribute> attEntry : src.getAttributeMap().entrySet()) {
				String sAttr = attEntry.getKey();
				AttributeType attType = src.getAttributeType(sAttr);
				if (attType.isAttchObject()) {
					AttachObject attach = trans.getMoAttachObject(src.getRDN(), sAttr);
					attach.setChanged(true);
					dst.setAttribute(sAttr, attach);
				} else {
					dst.setAttribute(sAttr, attEntry.getValue());
				}
			}
			PIMBase.setGUID(dst, dstGuid);

			// A destination GUID that already exists under a different model stops the merge. A
			// match under the destination model is updated in place.
			ManagedData existPsm = mdaMgr.getInstance().getPSMByGUID(dstGuid);
			if (existPsm == null) {
				// insert as normal (add)
				dst.setPDN(mdaMgr.getInstance().getPIMRoot().getRDN());
				dst.setID(-1L);
				mdaMgr.getInstance().createPSM(trans.getMoMgr(), dst, false);
			} else {
				// check dst model
				if (!dstModel.getRDN().equals(((MDBase) existPsm).getModelRDN())) {
					Model otherPim = (Model) trans.getMo(((MDBase) existPsm).getModelRDN());
					throw new Exception(SrvRes.getStringWithParam("Existed_GUID_With_Another_PIM",
							new Object[] { dstGuid, otherPim.getFullName() }));
				}
				// update as normal (modified)
				dst.setID(existPsm.getID());
				dst.setPDN(existPsm.getPDN());
				mdaMgr.getInstance().updatePSM_WithoutGuidChangeNotify(trans.getMoMgr(), dst, false);
			}
			ProgressCtrlUtil.sendProcess(prog, 100 * iPos / iTotalSize, SrvRes.getString("Success"), false);
		}

		int iDel = 0;
		int iDelCnt = lstDeleted.size();
		for (String sDelRdn : lstDeleted) {
			iPos++;
			ProgressCtrlUtil.assertCancel(prog);
			ProgressCtrlUtil.sendProcess(prog, (100 * iPos / iTotalSize),
					SrvRes.getString("Delete") + " : " + ((100 * ++iDel) / iDelCnt) + "%", enableNotify);
			trans.deleteMo(sDelRdn);
		}
		ProgressCtrlUtil.sendFinishProcess(prog);
	}

	/////////////////////////////////////////////////////////////////////////////////
	// Environment
	/////////////////////////////////////////////////////////////////////////////////
	public SVEnvMo opCheckoutEnvMo(EnvMO orgEnv, SVSubject subject, String sUser) throws Exception {
		// Environments are checked out at level 2, the exclusive level.
		lockOp(sUser);
		try {
			return (SVEnvMo) invokeInTransaction("_doCheckoutEnvMo",
					orgEnv, 2, subject);
		} finally {
			unlockOp();
		}
	}

	// 对环境进行加锁
	public SVEnvMo _doCheckoutEnvMo(MoTransaction trans, EnvMO orgEnv, int lockType, SVSubject subject)
			throws Exception {
		// Follows the same rules as PSM checkout, with one difference: a shared environment can be
		// upgraded only when this subject is its only holder. For example, if only A shares it and
		// A asks for exclusive access, A's copy is upgraded. If A and B share it, the request
		// fails.
		checkSubject_Not_Running(trans, subject.getRDN());

		SVEnvMo existLock = null;

		// 判断环境是否有锁
		SVEnvMo lock = getLockOfEnvMo(trans, orgEnv);
		// getLockOfEnvMo returns the first copy from any subject, so lockedSubject may be a
		// different subject than the one that blocks the request.
		if (lock != null) {
			SVSubject lockedSubject = (SVSubject) trans.getMo(lock.getPDN());
			if (LockUtil.isLockExclusive(lock)) {
				if (!lockedSubject.getRDN().equals(subject.getRDN())) {
					throw new Exception(
							SrvRes.getStringWithParam("HAS_BEEN_CHECKED_BY_OTHER", new Object[] { lock.getName(),
									lockedSubject.getName(), getUserInfo(lockedSubject.getUser()) }));
				}
				// An exclusive copy held by this subject is returned as it is.
				return lock;
			} else if (LockUtil.isLockJoin(lock)) {
				// lockType 独占 , others 是 共享
				SVEnvMo lockSameSubject = null;
				List<SVEnvMo> allLocks = getAllLocksOfEnvMo(trans, orgEnv);
				for (ManagedData oneLock : allLocks) {
					if (subject.getRDN().equals(DNParser.getRDN(oneLock.getPDN()))) {
						lockSameSubject = (SVEnvMo) oneLock;
						break;
					}
				}

				// 需要提升锁, 只能被同一个Subject 锁定
				if (!LockUtil.isLockExclusive(lockType)) {
					if (lockSameSubject != null) {
						return lockSameSubject;
					}
					existLock = null;
				} else if (lockSameSubject != null && allLocks.size() == 1) {
					// 只有自己锁定时才能提升为独占锁
					existLock = lockSameSubject;
				} else {
					throw new Exception(SrvRes.getStringWithParam("HAS_BEEN_SHARED_BY_OTHER", new Object[] { orgEnv.getName(),
							lockedSubject.getName(), getUserInfo(lockedSubject.getUser()) }));
				}

			}
		}

		// An existing copy is upgraded only when the requested type is above the one it holds.
		if (existLock == null) {
			existLock = createOrUpgradeSvEnvMo(trans, orgEnv, subject, lockType);
		} else if (LockUtil.isLockHigher(LockUtil.getLockType(existLock), lockType)) {
			existLock = createOrUpgradeSvEnvMo(trans, orgEnv, subject, lockType);
		}

		return existLock;
	}

	// 在创建 环境时 与 在线的检查
	public void verifyNewEnvName(String sName) throws Exception {
		// 环境不允许 重复
		if (null != EnvMgr.getInstance().getEnv(sName)) {
			// Environment names must be unique among the real environments.
			throw new Exception(
					SrvRes.getString("Env is exist, please chose another name for new env") + " : " + sName);
		}
	}

	// 在创建 环境变量时 与 在线的检查
	public void verifyNewEnvVarName(String sEnvName, String sVar) throws Exception {
		// Variable names must be unique within the named real environment.
		if (null != EnvMgr.getInstance().getEnvVar(sEnvName, sVar)) {
			throw new Exception(SrvRes.getString("Env variable is exist, please chose another name for new variable")
					+ " : " + sVar);
		}
	}

	/**
	 * Writes directly through BaseMgr, without the module lock or a transaction. The new
	 * environment has no depend environment and is flagged as exclusive and created, so check-in
	 * creates the real one.
	 */
	public SVEnvMo createNewSvEnvMo(String sName, String sDesc, SVSubject subject) throws Exception {
		verifyNewEnvName(sName);

		SVEnvMo newSvEnv = new SVEnvMo();
		newSvEnv.setID(-1L);
		newSvEnv.setName(sName);
		newSvEnv.setDesc(sDesc);
		newSvEnv.setPDN(subject.getRDN());
		newSvEnv.setDependEnvMo(null);

		LockUtil.setCheckoutTime(newSvEnv, System.currentTimeMillis());
		LockUtil.resetAllFlag((ManagedData) newSvEnv);
		LockUtil.setLockType(newSvEnv, 2);
		LockUtil.setCreateFlag(newSvEnv, true);

		return (SVEnvMo) BaseMgr.getInstance().createMo(newSvEnv);
	}

	// checkout a Env object
	public SVEnvMo createOrUpgradeSvEnvMo(MoTransaction trans, EnvMO orgEnv, SVSubject subject, int lockType)
			throws Exception {
		// An upgrade updates the subject's existing copy in place. In the PSM path, by contrast, a
		// new object replaces the old one. A new copy takes the name and description from the real
		// environment.
		SVEnvMo oldLock = getLockOfEnvMo(trans, orgEnv, subject.getRDN());
		SVEnvMo newSvEnv = null;
		if (oldLock != null) {
			// A copy that already holds the requested type or more is returned unchanged.
			if (!LockUtil.isLockHigher(LockUtil.getLockType(oldLock), lockType)) {
				// existing lock is already sufficient, just return it
				return oldLock;
			}
			// 升级锁
			newSvEnv = (SVEnvMo) oldLock.clone();
			newSvEnv.setPDN(subject.getRDN());
			newSvEnv.setDependEnvMo(orgEnv.getRDN());
			LockUtil.setCheckoutTime(newSvEnv, System.currentTimeMillis());
			LockUtil.resetAllFlag((ManagedData) newSvEnv);
			LockUtil.setLockType(newSvEnv, lockType);
			newSvEnv = (SVEnvMo) trans.updateMo(newSvEnv);
		} else {
			newSvEnv = new SVEnvMo();
			newSvEnv.setID(-1L);
			newSvEnv.setName(orgEnv.getName());
			newSvEnv.setDesc(orgEnv.getDesc());
			newSvEnv.setPDN(subject.getRDN());
			newSvEnv.setDependEnvMo(orgEnv.getRDN());

			LockUtil.setCheckoutTime(newSvEnv, System.currentTimeMillis());
			LockUtil.resetAllFlag((ManagedData) newSvEnv);
			LockUtil.setLockType(newSvEnv, lockType);
			newSvEnv = (SVEnvMo) trans.createMo(newSvEnv);
		}
		return newSvEnv;
	}

	/**
	 * Returns the first SVEnvMo that depends on the real environment, from any subject, or null.
	 */
	public SVEnvMo getLockOfEnvMo(MoTransaction trans, EnvMO orgEnv) throws Exception {
		List<String> lstDep = trans.getMoMgr().getRelatedByDNList(orgEnv, false,
				RelationShipType.getDependency());
		if (ToolUtilities.isObjectEmpty(lstDep)) {
			return null;
		}
		for (String relRDN : lstDep) {
			ManagedData mo = trans.getMo(relRDN);
			if (mo instanceof SVEnvMo) {
				return (SVEnvMo) mo;
			}
		}
		return null;
	}

	// 查找该 环境 对应 所有 被锁定的 SV 环境，含所有级别
	public List<SVEnvMo> getAllLocksOfEnvMo(MoTransaction trans, EnvMO orgEnv) throws Exception {
		// Returns null when the environment has no dependents at all, otherwise the SVEnvMo
		// dependents, possibly none.
		List<SVEnvMo> lstAllMo = new ArrayList<>();
		List<String> lstDep = trans.getMoMgr().getRelatedByDNList(orgEnv, false,
				RelationShipType.getDependency());
		if (ToolUtilities.isObjectEmpty(lstDep)) {
			return null;
		}
		for (String relRDN : lstDep) {
			ManagedData mo = trans.getMo(relRDN);
			if (mo instanceof SVEnvMo) {
				lstAllMo.add((SVEnvMo) mo);
			}
		}
		return lstAllMo;
	}

	/**
	 * Returns only the copy whose parent is the given subject.
	 */
	public SVEnvMo getLockOfEnvMo(MoTransaction trans, EnvMO orgEnv, String subjectRDN) throws Exception {
		List<String> lstDep = trans.getMoMgr().getRelatedByDNList(orgEnv, false,
				RelationShipType.getDependency());
		if (ToolUtilities.isObjectEmpty(lstDep)) {
			return null;
		}
		for (String relRDN : lstDep) {
			ManagedData mo = trans.getMo(relRDN);
			if (mo instanceof SVEnvMo) {
				if (DNParser.getRDN(mo.getPDN()).equals(subjectRDN)) {
					return (SVEnvMo) mo;
				}
			}
		}
		return null;
	}

	/**
	 * Returns every SV variable under the subject at any depth, read in a transaction that is
	 * closed without a commit.
	 */
	public List<SVEnvVariable> getAllLockedEnvVar(String subjectRDN) throws Exception {
		final MoTransaction trans = MoTransaction.newTransaction();
		try {
			List<SVEnvVariable> lstRet = new ArrayList<SVEnvVariable>();
			List mos = trans.getAllChildMos(subjectRDN,
					MDUtil.getClassNameForMo(SVEnvVariable.class));
			if (!ToolUtilities.isObjectEmpty(mos)) {
				lstRet.addAll(mos);
			}
			return lstRet;
		} finally {
			trans.close();
		}
	}

	/**
	 * Returns every SV environment under the subject at any depth.
	 */
	public List<SVEnvMo> getAllLockedEnv(MoTransaction trans, String subjectRDN) throws Exception {
		List<SVEnvMo> lstRet = new ArrayList<SVEnvMo>();
		List mos = trans.getAllChildMos(subjectRDN, MDUtil.getClassNameForMo(SVEnvMo.class));
		if (!ToolUtilities.isObjectEmpty(mos)) {
			lstRet.addAll(mos);
		}
		return lstRet;
	}

	public List<SVEnvMo> getAllLockedEnv(String subjectRDN) throws Exception {
		final MoTransaction trans = MoTransaction.newTransaction();
		try {
			return getAllLockedEnv(trans, subjectRDN);
		} finally {
			trans.close();
		}
	}

	// get all exclusively locked env
	public List<SVEnvMo> getAllLockedEnv_Exclusive() throws Exception {
		// Lists the level 2 environment copies across all subjects.
		List<SVEnvMo> lstRet = new ArrayList<SVEnvMo>();
		final MoTransaction trans = MoTransaction.newTransaction();
		try {
			List ls = trans.getMOList(MDUtil.getClassNameForMo(SVEnvMo.class),
					new NameValuePair<Integer>("_lockType", 2), null,
					0, Integer.MAX_VALUE);
			if (ls != null) {
				lstRet.addAll(ls);
			}
			return lstRet;
		} finally {
			trans.close();
		}
	}

	/**
	 * Returns the first environment with a matching name, or null.
	 */
	public SVEnvMo getSvEnvByName(String subjectRDN, String envName) throws Exception {
		List<SVEnvMo> lstEnv = getAllLockedEnv(subjectRDN);
		if (ToolUtilities.isObjectEmpty(lstEnv)) {
			return null;
		}

		for (SVEnvMo env : lstEnv) {
			if (ToolUtilities.isStringEqual(env.getName(), envName)) {
				return env;
			}
		}
		return null;
	}

	// update sv env
	public SVEnvMo updateEnvMo(SVEnvMo mo, String user) throws Exception {
		// Runs without the module lock.
		return (SVEnvMo) invokeInTransaction("_doUpdateEnvMo", mo, user);
	}

	/**
	 * The same edit rules as for a PSM copy apply: the environment must be exclusive and online.
	 * If the submitted object equals the stored one, the stored one is returned without a write;
	 * otherwise it is flagged as modified and saved.
	 */
	public SVEnvMo _doUpdateEnvMo(MoTransaction trans, SVEnvMo mo, String user) throws Exception {
		if (!LockUtil.isLockExclusive(mo)) {
			throw new Exception(SrvRes.getStringWithParam("NOT_MODIFY_WITHOUT_EXCLUSIVE_LOCK",
					new Object[] { mo.getName() }));
		}
		// 不能 对已经 允许delete的数据 进行修改
		if (LockUtil.isDeleted(mo)) {
			throw new Exception(SrvRes.getStringWithParam("NOT_MODIFY_A_DELETED_OBJECT", new Object[] { mo.getName() }));
		}
		// 并发检测
		SVEnvMo orgPsm = (SVEnvMo) trans.getMo(mo.getRDN());
		if (orgPsm.equals(mo)) {
			return orgPsm;
		}
		// modify 必须是加锁后才能修改
		LockUtil.setModifyFlag(mo, true);
		return (SVEnvMo) trans.updateMo(mo);
	}

	// envMo
	public SVEnvMo offlineEnvMo(MoTransaction trans, SVEnvMo envMo, String user) throws Exception {
		// A created environment is deleted; an existing one is flagged as deleted. Its variables
		// are not changed here.
		if (!LockUtil.isLockExclusive(envMo)) {
			throw new Exception(SrvRes.getString("Please lock this first") + " : " + envMo.getName());
		}

		if (!LockUtil.isDeleted(envMo)) {
			if (LockUtil.isCreated(envMo)) {
				trans.deleteMo(envMo.getRDN());
			} else {
				envMo = (SVEnvMo) envMo.clone();
				LockUtil.setDeleteFlag(envMo, true);
				envMo = (SVEnvMo) trans.updateMo(envMo);
			}
		}
		return envMo;
	}

	// env variable
	public SVEnvVariable offlineEnvVar(MoTransaction trans, SVEnvVariable envVar, String user) throws Exception {
		// A created variable is deleted. If that leaves its environment empty, shared environments
		// of the subject without variables are cleared. The subject is found through the
		// variable's grandparent: the parent of the environment.
		if (!LockUtil.isLockExclusive(envVar)) {
			throw new Exception(SrvRes.getString("Please lock this first") + " : " + envVar.getName());
		}

		if (!LockUtil.isDeleted(envVar)) {
			if (LockUtil.isCreated(envVar)) {
				trans.deleteMo(envVar.getRDN());

				// clear useless SVEnv share mo
				// 检查 是否是删除的最后一个新增 变量,如果是, 那么冗余环境也需要删除	
				if (trans.getChildCount(DNParser.getRDN(envVar.getPDN())) <= 0) {
					String subjectRdn = DNParser.getRDN(DNParser.getPDN(envVar.getPDN()));
					clearAloneShareEnvMo(trans, subjectRdn);
				}
			} else {
				envVar = (SVEnvVariable) envVar.clone();
				LockUtil.setDeleteFlag(envVar, true);
				envVar = (SVEnvVariable) trans.updateMo(envVar);
			}
		}
		return envVar;
	}

	// unlock a sv env out of transaction
	public void opUnlockEnv(SVEnvMo svEnv, String user) throws Exception {
		lockOp(user);
		try {
			invokeInTransaction("_doUnlockEnv", svEnv, user);
		} finally {
			unlockOp();
		}
	}

	// unlock a sv env in a transaction
	public void _doUnlockEnv(MoTransaction trans, SVEnvMo svEnv, String user) throws Exception {
		// Returns quietly when LockUtil does not allow the unlock.
		if (!LockUtil.canDoUnlock(svEnv)) {
			return;
		}

		checkSubject_Not_Running(trans, DNParser.getRDN(svEnv.getPDN()));

		// 如果存在变量(包含 新建或删除的)，那么不删除当前环境, 保留并标记解锁
		if (trans.getChildCount(svEnv.getRDN()) > 0) {
			// An environment that still has variables is kept as a shared copy: it takes back the
			// real name, loses its flags and moves to level 1. An empty one is deleted.
			EnvMO orgEnv = (EnvMO) trans.getMo(svEnv.getDependEnvMo());
			svEnv.setName(orgEnv.getName());
			LockUtil.resetAllFlag((ManagedData) svEnv);
			LockUtil.setLockType(svEnv, 1);
			trans.updateMo(svEnv);
		} else {
			trans.deleteMo(svEnv.getRDN());
		}
	}

	// revert svenv
	public SVEnvMo opRevertEnvMo(SVEnvMo svEnv, String sUser) throws Exception {
		lockOp(sUser);
		try {
			return (SVEnvMo) invokeInTransaction("_doRevertEnv", svEnv, sUser);
		} finally {
			unlockOp();
		}
	}

	public SVEnvMo _doRevertEnv(MoTransaction trans, SVEnvMo svEnv, String user) throws Exception {
		// Reverting resets the name and description to the real environment's values and clears
		// all flags. The passed object is changed and saved directly.
		LockUtil.checkCanDoRevert(svEnv);
		checkSubject_Not_Running(trans, DNParser.getRDN(svEnv.getPDN()));
		// revert a modified object
		EnvMO orgEnv = (EnvMO) trans.getMo(svEnv.getDependEnvMo());
		svEnv.setName(orgEnv.getName());
		svEnv.setDesc(orgEnv.getDesc());
		LockUtil.resetAllFlag((ManagedData) svEnv);
		return (SVEnvMo) trans.updateMo(svEnv);
	}

	public SVEnvVariable opCheckoutEnvVar(EnvVariable orgVar, SVSubject subject, String sUser) throws Exception {
		lockOp(sUser);
		try {
			return (SVEnvVariable) invokeInTransaction("_checkoutEnvVar", orgVar, subject);
		} finally {
			unlockOp();
		}
	}

	// 对环境变量进行独占锁
	public ManagedData _checkoutEnvVar(MoTransaction trans, EnvVariable orgVar, SVSubject subject)
			throws Exception {
		// Variables are checked out exclusively. The holding subject is found through the
		// variable's parent environment. A copy in another subject is refused, and a copy in this
		// subject is returned.
		checkSubject_Not_Running(trans, subject.getRDN());
		SVEnvVariable lock = getLockOfVar(trans, orgVar);
		if (lock != null) {
			SVEnvMo lockedEnv = (SVEnvMo) trans.getMo(lock.getPDN());
			SVSubject lockedSubject = (SVSubject) trans.getMo(lockedEnv.getPDN());
			if (!lockedSubject.getRDN().equals(subject.getRDN())) {
				throw new Exception(
						SrvRes.getStringWithParam("HAS_BEEN_CHECKED_BY_OTHER", new Object[] { lock.getName(),
								lockedSubject.getName(), getUserInfo(lockedSubject.getUser()) }));
			}
			return lock;
		}

		// Creates the variable copy, checking out its environment first if needed.
		return createSvEnvVar(trans, orgVar, subject);
	}

	/**
	 * Returns the first SVEnvVariable that depends on the real variable, or null.
	 */
	public SVEnvVariable getLockOfVar(MoTransaction trans, EnvVariable orgVar) throws Exception {
		List<String> lstDep = trans.getMoMgr().getRelatedByDNList(orgVar, false,
				RelationShipType.getDependency());
		if (ToolUtilities.isObjectEmpty(lstDep)) {
			return null;
		}
		for (String relRDN : lstDep) {
			ManagedData mo = trans.getMo(relRDN);
			if (mo instanceof SVEnvVariable) {
				return (SVEnvVariable) mo;
			}
		}
		return null;
	}

	public SVEnvVariable createSvEnvVar(MoTransaction trans, EnvVariable orgEnv, SVSubject subject)
			throws Exception {
		// The variable needs its environment in the subject. If the subject has no copy yet, the
		// environment is checked out at level 1, the shared level.
		EnvMO orgEnvMo = (EnvMO) trans.getMo(orgEnv.getPDN());
		SVEnvMo svEnvMo = getLockOfEnvMo(trans, orgEnvMo, subject.getRDN());
		if (svEnvMo == null) {
			svEnvMo = _doCheckoutEnvMo(trans, orgEnvMo, 1, subject);
		}

		SVEnvVariable newSvVar = new SVEnvVariable();
		newSvVar.setID(-1L);
		newSvVar.setPDN(svEnvMo.getRDN());
		newSvVar.setDependEnvVar(orgEnv.getRDN());
		newSvVar.setName(orgEnv.getName());
		newSvVar.setDesc(orgEnv.getDesc());
		newSvVar.setType(orgEnv.getType());
		newSvVar.setValue(orgEnv.getValue());

		LockUtil.setCheckoutTime(newSvVar, System.currentTimeMillis());
		LockUtil.resetAllFlag((ManagedData) newSvVar);
		// A checked-out variable is exclusive but not created, because a real variable already
		// exists.
		LockUtil.setLockType(newSvVar, 2);
		return (SVEnvVariable) trans.createMo(newSvVar);
	}

	public SVEnvVariable opCreateEnvVar(SVEnvVariable svVar, EnvMO orgEnvMo, SVSubject subject, String sUser)
			throws Exception {
		lockOp(sUser);
		try {
			return (SVEnvVariable) invokeInTransaction("_createSvEnvVar", svVar, orgEnvMo, subject);
		} finally {
			unlockOp();
		}
	}

	public SVEnvVariable _createSvEnvVar(MoTransaction trans, SVEnvVariable svVar, EnvMO orgEnvMo,
			SVSubject subject)
			throws Exception {
		// A brand-new variable needs a copy of its environment in the subject, checked out at
		// level 1 when missing. It is stored as exclusive and created.
		SVEnvMo svEnvMo = getLockOfEnvMo(trans, orgEnvMo, subject.getRDN());
		if (svEnvMo == null) {
			svEnvMo = _doCheckoutEnvMo(trans, orgEnvMo, 1, subject);
		}

		svVar.setID(-1L);
		svVar.setPDN(svEnvMo.getRDN());
		LockUtil.setCheckoutTime(svVar, System.currentTimeMillis());
		LockUtil.resetAllFlag((ManagedData) svVar);
		LockUtil.setLockType(svVar, 2);
		LockUtil.setCreateFlag(svVar, true);
		return (SVEnvVariable) trans.createMo(svVar);
	}

	// save sv env var
	public SVEnvVariable saveSvEnvVar(SVEnvVariable var) throws Exception {
		// Runs without the module lock.
		return (SVEnvVariable) invokeInTransaction("_doSaveSvEnvVar", var);
	}

	public SVEnvVariable _doSaveSvEnvVar(MoTransaction tans, SVEnvVariable var) throws Exception {
		// A negative ID means the variable is new. Its name is checked against the real
		// environment that has the SV environment's name, and it is stored as created. Otherwise
		// it is updated as modified.
		if (var.getID() < 0) {
			// new 's name check
			verifyNewEnvVarName(tans.getMo(var.getPDN()).getName(), var.getName());
			LockUtil.setCreateFlag(var, true);
			return (SVEnvVariable) tans.createMo(var);
		}
		LockUtil.setModifyFlag(var, true);
		return (SVEnvVariable) tans.updateMo(var);
	}

	// delete sv env var
	public void opUnlockEnvVar(SVEnvVariable envVar, String user) throws Exception {
		lockOp(user);
		try {
			invokeInTransaction("_doUnlockEnvVar", envVar, user);
		} finally {
			unlockOp();
		}
	}

	/**
	 * Removes the variable copy. If that leaves its environment empty, shared environments of the
	 * subject without variables are cleared.
	 */
	public void _doUnlockEnvVar(MoTransaction trans, SVEnvVariable envVar, String user) throws Exception {
		if (!LockUtil.canDoUnlock(envVar)) {
			return;
		}
		trans.deleteMo(envVar.getRDN());

		// 检查 是否是删除的最后一个新增 变量,如果是, 那么冗余环境也需要删除	
		if (trans.getChildCount(DNParser.getRDN(envVar.getPDN())) <= 0) {
			String subjectRdn = DNParser.getRDN(DNParser.getPDN(envVar.getPDN()));
			clearAloneShareEnvMo(trans, subjectRdn);
		}
	}

	// revert svenvvar
	public SVEnvVariable opRevertEnvVar(SVEnvVariable envVar, String sUser) throws Exception {
		lockOp(sUser);
		try {
			return (SVEnvVariable) invokeInTransaction("_doRevertEnvVar", envVar, sUser);
		} finally {
			unlockOp();
		}
	}

	public SVEnvVariable _doRevertEnvVar(MoTransaction trans, SVEnvVariable envVar, String user) throws Exception {
		// The name, description, type and value are reset to the real variable's, and all flags
		// are cleared.
		LockUtil.checkCanDoRevert(envVar);
		EnvVariable orgVar = (EnvVariable) trans.getMo(envVar.getDependEnvVar());
		envVar.setName(orgVar.getName());
		envVar.setDesc(orgVar.getDesc());
		envVar.setType(orgVar.getType());
		envVar.setValue(orgVar.getValue());
		LockUtil.resetAllFlag((ManagedData) envVar);
		return (SVEnvVariable) trans.updateMo(envVar);
	}

	// merge sv env variable to rc.
	public void mergeEnvRC(TRuntimeContext RC, SVEnvMo svEnv) {
		// Puts the subject's changed variables into the runtime context. A deleted variable
		// removes its name, and a created or modified one is set according to its kind. Unchanged
		// variables are left as the context already has them.
		List<EnvVariable> lstExp = new ArrayList<EnvVariable>();
		List<ManagedData> lstVars = BaseMgr.getInstance().getAllChildMos(svEnv.getRDN(), MDUtil.getClassNameForMo(SVEnvVariable.class));
		if (ToolUtilities.isObjectEmpty(lstVars)) {
			return;
		}

		for (ManagedData mo : lstVars) {
			SVEnvVariable var = (SVEnvVariable) mo;
			String sName = var.getEnvVarName();
			if (LockUtil.isDeleted(var)) {
				// delete and has set new global parameter
				RC.getGlobalParams().remove(sName);
			} else if (LockUtil.isCreated(var) || LockUtil.isModified(var)) {
				// add or modified
				try {
					if (var.isDatasource()) {
						RC.putGlobalParam(sName, var.getDBDatasource());
					} else if (var.isFunction()) {
						RC.putGlobalParam(sName, var.getFunction());
					} else if (var.isExpression()) {
						lstExp.add(var);
					} else if (var.isProperty()) {
						RC.putGlobalParam(sName, var.getEnvProperty());
					} else if (var.isServerInfo()) {
						RC.putGlobalParam(sName, var.getServerInfo());
					} else {
						RC.putGlobalParam(sName, var.getValue());
					}
				} catch (Throwable err) {
					// A value that fails to resolve is stored as the Throwable itself, so one bad
					// variable does not stop the rest.
					RC.putGlobalParam(sName, err);
				}
			}
		}

		// 再进行 Exp 变量的解析, 防止相互关联的变量出现
		Map<String, Object> allRCWithoutExp = new TreeMap<String, Object>(RC.getGlobalParams());
		// Expressions are evaluated last, against a snapshot of the context taken after all other
		// values were set. An expression sees the new plain values, but not values produced by
		// other expressions in this pass.
		if (!ToolUtilities.isObjectEmpty(lstExp)) {
			for (EnvVariable var : lstExp) {
				String sName = var.getEnvVarName();
				RC.putGlobalParam(sName, var.getExpression(allRCWithoutExp));
			}
		}
	}

	/**
	 * Lists the node candidates for one real flow: each job of each PSM copy in the subject that
	 * is the flow's parent. Deleted copies are skipped, and so are shared copies unless
	 * includeShare is set. Jobs already in the flow are skipped unless includeExistNode is set, as
	 * are excluded pairs. Each candidate records the copy's lock type and flags.
	 */
	public List<SvPsmJobBean> prepareSvImportNode(String flowRdn, boolean includeExistNode, boolean includeShare,
			Set<PsmJobBean> exclude) throws Exception {
		List<SvPsmJobBean> lstReturn = new ArrayList<SvPsmJobBean>();
		DCoreRoot coreRoot = (DCoreRoot) BaseMgr.getInstance().getMo(flowRdn);
		MoTransaction trans = MoTransaction.newTransaction();
		try {
			// The flow's parent is taken as the subject whose copies are offered.
			List<ManagedData> allPsm = CheckoutMgr.getInstance().getAllLockedPsm(trans, DNParser.getRDN(coreRoot.getPDN()));
			if (!ToolUtilities.isObjectEmpty(allPsm)) {
				for (ManagedData mo : allPsm) {
					if (!BaseMgr.getInstance().isInheritedFromClass(((MDBase) mo).getModelRDN(),
							MDUtil.getClassNameForMo(SVPSM.class))) {
						continue;
					}

					if (!includeShare && !LockUtil.isLockExclusive(mo)) {
						continue;
					}

					if (LockUtil.isDeleted(mo)) {
						continue;
					}

					Map<String, String> allJobs = PIMBase.getAllFlow(mo);
					if (!ToolUtilities.isObjectEmpty(allJobs)) {
						for (String jobName : allJobs.keySet()) {
							// A job that already has a node in this flow is left out unless
							// existing nodes are wanted.
							if (!includeExistNode && coreRoot != null && null != mdaMgr.getInstance().getCoreOfPsm(coreRoot,
									jobName, mo.getRDN())) {
								continue;
							}
							if (!ToolUtilities.isObjectEmpty(exclude) && exclude.contains(new PsmAndJob(mo.getRDN(), jobName))) {
								continue;
							}
							SvPsmJobBean psmJob = new SvPsmJobBean(mo.getRDN(), jobName, PIMBase.getGUID(mo));
							psmJob.setSvLock(new SvLock(LockUtil.getLockType(mo), LockUtil.isCreated(mo),
									LockUtil.isDeleted(mo), LockUtil.isModified(mo)));
							lstReturn.add(psmJob);
						}
					}
				}
			}
		} finally {
			trans.close();
		}
		return lstReturn;
	}
}
