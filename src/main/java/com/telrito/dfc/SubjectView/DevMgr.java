/*
 * Process-wide manager for development backlogs held under a single DevRoot. The singleton's
 * constructor loads or creates that root and exits the JVM if it cannot. Each new backlog gets an
 * upper-case random UUID. That UUID is matched against VersionMgr's version items to decide
 * whether the backlog has changes waiting to commit. Its child count tells whether someone has it
 * checked out. After a commit, backlogs that pass both checks are deleted, and their parent
 * requirement is deleted once it has no children. Other queries walk SVSubject records to find the
 * backlogs and subtrees tied to a user.
 */
package com.telrito.dfc.SubjectView;

import com.telrito.common.util.DNParser;
import com.telrito.common.util.SrvRes;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.BaseMgr;
import com.telrito.dfc.mgr.VersionMgr;
import com.telrito.model.exception.McException;
import com.telrito.model.exception.McValidationException;
import com.telrito.model.inf.ManagedData;
import com.telrito.model.inf.filter.InOPNameValue;
import com.telrito.model.inf.filter.NameValuePair;
import com.telrito.model.inf.sort.OrderByPair;
import com.telrito.model.mgr.MDMgrConn;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.Develop.DevBacklog;
import modeldef.com.telrito.dfc.Develop.DevRoot;
import modeldef.com.telrito.dfc.SubjectView.SVSubject;

public class DevMgr extends BaseMgr
{

	public static final String LOG = "Dev Mgr";

	protected static DevMgr _instance = null;

	/**
	 * Lazy creation under the class lock, so the root lookup in the constructor happens on the
	 * first getInstance call only.
	 */
	public synchronized static DevMgr getInstance()
	{
		if (_instance == null)
		{
			_instance = new DevMgr();
		}
		return _instance;
	}

	protected DevMgr()
	{
		try
		{
			getDevRoot();
		}
		catch (Exception exp)
		{
			exp.printStackTrace();
			// Exit code 2 stops the whole JVM when the root cannot be read or created, so no
			// instance exists without a root.
			System.exit(2);
		}
	}

	/**
	 * Cached after the first successful load; getDevRoot never reloads it.
	 */
	DevRoot _devRoot = null;

	/** get the DevRoot, create one if is not existed, remove surplus ones */
	public synchronized DevRoot getDevRoot() throws McValidationException, McException
	{
		if (_devRoot == null)
		{
			MDMgrConn moMgr = getMoMgr();
			try
			{
				List lstRoot = moMgr.getMOList(MDUtil.getClassNameForSysteMO(DevRoot.class));
				if (lstRoot == null || lstRoot.isEmpty())
				{
					_devRoot = new DevRoot();
					_devRoot = (DevRoot) moMgr.createMO(_devRoot);
				}
				else
				{
					// Keeps only the last root in the list: with three roots, the first two are
					// deleted and the third becomes _devRoot. Which one survives depends on the
					// order getMOList returns.
					while (lstRoot.size() > 1)
					{
						DevRoot dirtyRoot = (DevRoot) lstRoot.remove(0);
						moMgr.deleteMO(dirtyRoot);
					}
					_devRoot = (DevRoot) lstRoot.get(0);
				}
				// One commit covers either the create or the deletes; releaseMoMgr runs even if a
				// step throws.
				moMgr.commit();
			}
			finally
			{
				releaseMoMgr(moMgr);
			}
		}
		return _devRoot;
	}

	/**
	 * Serializes createBacklog calls made on this instance.
	 */
	ReentrantLock _lockNewBacklog = new ReentrantLock();

	/**
	 * 创建Backlog并为其生成UUID，创建过程由重入锁串行化处理；
	 * 
	 * @param backlog 待创建的等待UUID生成的Backlog对象;
	 * @return 已经创建完成的新Backlog;
	 * @throws Exception
	 */
	public DevBacklog createBacklog(DevBacklog backlog) throws Exception
	{
		_lockNewBacklog.lock();
		try
		{
			OrderByPair opUUID = new OrderByPair("uuid", 1);
			MDMgrConn moMgr = BaseMgr.getInstance().getMoMgr();
			try
			{
				UUID uuid = UUID.randomUUID();
				String suuid = uuid.toString();
				// Stored upper-case, so hex letters a–f become A–F; queryBacklogByUUID and the
				// version-item checks compare against this stored form.
				backlog.setUUID(suuid.toUpperCase());
				backlog = (DevBacklog) moMgr.createMO(backlog);
				moMgr.commit();
				return backlog;
			}
			finally
			{
				moMgr.close();
			}
		}
		finally
		{
			_lockNewBacklog.unlock();
		}
	}

	/**
	 * get DevSubject and DevBackLog which related to the User.
	 * 
	 * @param spdn 可定制树起点
	 * @param user
	 */
	public List<ManagedData> getDevChildByUser(String spdn, String user) throws Exception
	{
		// A null start defaults to the DevRoot, and any full DN is reduced to its RDN so it can be
		// compared with the parent RDNs below.
		if (spdn == null)
			spdn = getDevRoot().getRDN();
		spdn = DNParser.getRDN(spdn);
		List<ManagedData> lst = new ArrayList<>();
		List<ManagedData> lstAllSubject = getAllChildMos(spdn, MDUtil.getClassNameForMo(SVSubject.class));
		for (ManagedData subMo : lstAllSubject)
		{
			SVSubject subject = (SVSubject) subMo;
			// An empty user makes every subject match.
			if (ToolUtilities.isStringEmpty(user) || ToolUtilities.isStringEqual(subject.getUser(), user))
			{
				ManagedData lastLayerPMo = subject;
				String parentPdn = DNParser.getRDN(subject.getPDN());
				// Climbs from the subject toward spdn and adds the ancestor that sits directly
				// below spdn. The list is not deduplicated, so two matching subjects in one branch
				// add that branch twice.
				while (parentPdn != null)
				{
					if (parentPdn.equals(spdn))
					{// 当有来自user的新增子节点, 无论层数时, 至少有一包含user条件的父lastMo对象被加入集合
						lst.add(lastLayerPMo);
						break;
					}
					lastLayerPMo = getMo(parentPdn);
					parentPdn = DNParser.getRDN(lastLayerPMo.getPDN());
					// Passing a DevBacklog or SVRoot resets the candidate to the subject. For
					// example, with the path subject → backlog → spdn, the candidate becomes the
					// backlog and is then reset, so the subject itself is added.
					if (lastLayerPMo instanceof DevBacklog || lastLayerPMo instanceof modeldef.com.telrito.dfc.SubjectView.SVRoot)
						lastLayerPMo = subject;
				}
			}
		}
		return lst;
	}

	/**
	 * 获得某用户当前所有已检出的Backlog
	 * 
	 * @param sUser
	 * @return
	 */
	public Set<String> getCheckoutBacklogRdn(String sUser)
	{
		// A TreeSet returns the RDNs sorted and once each, even when several subjects share one
		// backlog.
		Set<String> set = new TreeSet<String>();
		List<DevBacklog> lstBkg = getCheckoutBacklog(sUser);
		for (DevBacklog backlog : lstBkg)
		{
			set.add(backlog.getRDN());
		}
		return set;
	}

	/**
	 * 获得某用户当前所有已检出的Backlog
	 * 
	 * @param sUser
	 * @return
	 */
	public List<DevBacklog> getCheckoutBacklog(String sUser)
	{
		List<DevBacklog> lstBkg = new ArrayList<>();
		// Subjects are matched by their user field; a subject whose direct parent is a DevBacklog
		// marks that backlog as checked out.
		List<ManagedData> allSubject = getMOList(MDUtil.getClassNameForMo(SVSubject.class), new NameValuePair("user", sUser), null, 0, Integer.MAX_VALUE);
		if (ToolUtilities.isObjectEmpty(allSubject))
			return lstBkg;
		for (ManagedData subject : allSubject)
		{
			try
			{
				ManagedData pMo = getMo(subject.getPDN());
				if (pMo != null && pMo instanceof DevBacklog)
				{
					lstBkg.add((DevBacklog) pMo);
				}
			}
			catch (Exception e)
			{
			}
		}
		return lstBkg;
	}

	/**
	 * 获得需求下的所有Backlog，并标记其是否可以Commit
	 * 
	 * @param reqRDN
	 * @return
	 * @throws McException
	 */
	public List<DevBacklog> getCommitableBacklog(String reqRDN) throws McException
	{
		// Holds the UUIDs of backlogs that have uncommitted changes.
		Collection<String> allVersionItems = VersionMgr.getInstance().queryRequirementItemFromVersionMO();
		List<DevBacklog> lstBcklg = new ArrayList<>();
		List<ManagedData> lstMos = getChildMos(reqRDN);
		if (!ToolUtilities.isObjectEmpty(lstMos))
		{
			for (ManagedData mo : lstMos)
			{
				if (!(mo instanceof DevBacklog))
				{
					continue;
				}
				// The flags are set on a clone, while the child-count and UUID checks read the
				// original mo.
				DevBacklog bk = (DevBacklog) mo.clone();
				lstBcklg.add(bk);
				// The checkout check comes first, so a backlog that has children and also pending
				// changes reports only the checkout cause.
				int iChildCnt = getChildCount(mo.getRDN());
				if (iChildCnt > 0)
				{
					bk.setCommitable(false);
					bk.setCauseNoCommit(SrvRes.getString("Some one else is checking out this backlog"));
					continue;
				}
				DevBacklog backlog = (DevBacklog) mo;
				if (!allVersionItems.contains(backlog.getUUID()))
				{
					bk.setCommitable(false);
					bk.setCauseNoCommit(SrvRes.getString("There is no commitable changement for this backlog"));
					continue;
				}
				bk.setCommitable(true);
			}
		}
		return lstBcklg;
	}

	/**
	 * 断言Backlog可被删除,即无人检出且无待提交改动
	 * 
	 * @param backlogRDN
	 * @throws Exception
	 */
	public void assertBacklogClean(String backlogRDN) throws Exception
	{
		Collection<String> allVersionItems = VersionMgr.getInstance().queryRequirementItemFromVersionMO();
		DevBacklog backlog = (DevBacklog) getMo(backlogRDN);
		int iChildCnt = getChildCount(backlog.getRDN());
		// Checkout is tested before pending changes, in the same order as getCommitableBacklog.
		if (iChildCnt > 0)
		{
			throw new Exception(SrvRes.getString("Can not delete backlog.There is someone checkout this backlog") + " : " + backlog.getTitle());
		}
		if (allVersionItems.contains(backlog.getUUID()))
		{
			throw new Exception(SrvRes.getString("Can not delete backlog.There are changes to be committed") + " : " + backlog.getTitle());
		}
	}

	/**
	 * 按UUID查询Backlog，空UUID会被忽略
	 * 
	 * @param backlogUUIDs
	 * @return
	 * @throws McException
	 */
	public List<DevBacklog> queryBacklogByUUID(Collection<String> backlogUUIDs) throws McException
	{
		List<DevBacklog> lstBack = new ArrayList<>();
		if (ToolUtilities.isObjectEmpty(backlogUUIDs))
		{
			return lstBack;
		}
		// Blank entries are removed from a copy, which leaves the caller's collection unchanged;
		// for example {"A", ""} gives ["A"].
		List<String> uuidFilter = new ArrayList<>(backlogUUIDs);
		Iterator<String> it = uuidFilter.iterator();
		while (it.hasNext())
		{
			String s = it.next();
			if (ToolUtilities.isStringEmpty(s))
			{
				it.remove();
			}
		}
		// If only blank entries were given, no query runs and the result is empty.
		if (ToolUtilities.isObjectEmpty(uuidFilter))
		{
			return lstBack;
		}
		InOPNameValue<String> nv = new InOPNameValue<>("uuid", uuidFilter);
		MDMgrConn moMgr = getMoMgr();
		try
		{
			List lstMos = moMgr.getMOList(MDUtil.getClassNameForMo(DevBacklog.class), nv);
			lstBack.addAll(lstMos);
		}
		finally
		{
			releaseMoMgr(moMgr);
		}
		return lstBack;
	}

	/**
	 * 自动清理已Commit的Backlog，检查条件包括，无人检出，无待提交改动
	 * 
	 * @param backlogUUIDs
	 * @throws McException
	 */
	public void autoCleanBacklogAfterCommit(Collection<String> backlogUUIDs) throws McException
	{
		List<DevBacklog> lstBacklog = queryBacklogByUUID(backlogUUIDs);
		for (DevBacklog backlog : lstBacklog)
		{
			try
			{
				assertBacklogClean(backlog.getRDN());
			}
			catch (Exception exp)
			{
				// A backlog that fails assertBacklogClean is skipped without logging.
				continue;
			}
			deleteMo(backlog.getRDN());
			ToolUtilities.info(LOG, "Delete backlog after commit OK : " + backlog.getTitle());
			// Each deleted backlog triggers a check of its parent requirement, which may then be
			// deleted too.
			autoCleanRequirementAfterCommit(DNParser.getRDN(backlog.getPDN()));
		}
	}

	/**
	 * 自动清理已Commit的需求注册，检查条件包括，无子节点
	 * 
	 * @param reqRDN
	 * @throws McException
	 */
	public void autoCleanRequirementAfterCommit(String reqRDN) throws McException
	{
		// The requirement is deleted only when no children remain, for example after its last
		// backlog was removed above.
		if (getChildCount(reqRDN) <= 0)
		{
			ToolUtilities.info(LOG, "Delete requirement after commit OK : " + reqRDN);
			deleteMo(reqRDN);
		}
	}

}
