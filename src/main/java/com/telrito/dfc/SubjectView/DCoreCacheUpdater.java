/*
 * Applies a batch of pool and relationship changes to the in-memory core cache and records the
 * inverse of each applied step in two rollback batches. checkin runs its steps in a fixed order:
 * relationship deletes, pool creates, pool deletes, pool modifies, then relationship creates.
 * rollback makes the recorded inverse batches current and reruns checkin; if that throws, it logs
 * the error and reloads the whole cache. rollback relies on a prior checkin having filled the
 * rollback batches.
 */
package com.telrito.dfc.SubjectView;

import com.telrito.common.util.Pair;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCoreCache;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.model.inf.MDRelationShip;
import com.telrito.model.inf.model.RelationShipType;
import com.telrito.model.mgr.MDUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import modeldef.com.telrito.dfc.datacore.DCorePool;

/**
 * 根据CUD集合更新Core Cache,Cache及其关系 <br>
 * 在更新时需要区分Rollback处理（使用方调用rollback方法即可）<br>
 */

public class DCoreCacheUpdater
{
	
	/** 需要修改的在线缓存管理器 */
	DCoreCache _coreCache;
	/** 需要修改的模型引用集合 */
	CUDAction<DCorePool> _poolAct;
	/** 需要修改的之间关系引用集合 */
	CUDAction<MDRelationShip> _linkAct;
	/** 提交后的执行回退时，所需执行的反操作集合 */
	CUDAction<DCorePool> _rollbackPool;
	/** 提交后的执行回退时，所需执行的反操作集合 */
	CUDAction<MDRelationShip> _rollbackLink;

	public DCoreCacheUpdater(DCoreCache coreCache, CUDAction<DCorePool> poolAct, CUDAction<MDRelationShip> linkAct)
	{
		_coreCache = coreCache;
		_poolAct = poolAct;
		_linkAct = linkAct;
	}

	/**
	 * 根据CUD集合对Core Cache进行更新，同时生成回退所需的反操作记录
	 * 
	 * @throws Exception
	 */
	public void checkin() throws Exception
	{
		// New rollback batches are made on each call, so only the latest checkin can be undone.
		_rollbackPool = new CUDAction<DCorePool>();
		_rollbackLink = new CUDAction<MDRelationShip>();
		//从表达关系中删除
		for (MDRelationShip rel : _linkAct.getListDelete())
		{
			_coreCache.OnDeleteCoreRelation(rel);
			_rollbackLink.addCreateObject(rel);
		}
		//从核心缓存中创建
		for (DCorePool newPool : _poolAct.getListCreate())
		{
			_coreCache.OnCreateCoreMos(newPool);
			_rollbackPool.addDeletedObject(newPool);
		}
		//从核心缓存中删除
		for (DCorePool delPool : _poolAct.getListDelete())
		{
			// The cache is looked up by the pool's RDN; if it holds no node for it, the delete is
			// skipped and nothing is recorded for rollback.
			DCoreCacheNode existNode = _coreCache.getCacheNode(delPool.getRDN());
			DCorePool existPool = (DCorePool) _coreCache.getCachedMo(delPool.getRDN());
			if (existNode != null)
			{
				// The pool's links are captured before the delete removes them, so rollback can
				// recreate the pool and its links together.
				List<MDRelationShip> existLink = saveRelationOf(existNode.getRDN());
				_coreCache.OnDeleteCoreMos(existNode.getRDN());
				_rollbackPool.addCreateObject(existPool);
				_rollbackLink.getListCreate().addAll(existLink);
			}
		}
		//从核心缓存中更新
		for (Pair<DCorePool, DCorePool> pair : _poolAct.getListModify())
		{
			// The original is read from the cache rather than taken from pair.left, so rollback
			// restores the state that was actually replaced.
			DCorePool orgPool = (DCorePool) _coreCache.getCachedMo(pair.left.getRDN());
			DCorePool newPool = pair.right;
			_coreCache.OnUpdateCoreMos(newPool, orgPool);
			// Recorded reversed as (new, original), so rerunning checkin on the rollback batch
			// updates the pool back to the original.
			_rollbackPool.addModifyObject(newPool, orgPool);
		}
		//从核心缓存中添加表达关系
		for (MDRelationShip rel : _linkAct.getListCreate())
		{
			// The cycle check runs before each link is added; if it throws, the remaining creates
			// in this loop are not applied.
			_coreCache.checkDeadCycle(null, rel.getSourceMO(), rel.getTargetMO(), null);
			_coreCache.OnCreateCoreRelation(rel);
			_rollbackLink.addDeletedObject(rel);
		}
	}

	/**
	 * 为给定的池获得所有关联的表达关系； <br>
	 * 为删除池保留所关联的表达现场；<br>
	 * 
	 * @param sPoolRDN
	 * @throws Exception
	 */
	public List<MDRelationShip> saveRelationOf(String sPoolRDN) throws Exception
	{
		//找到所有与该池有关的Link，以此为依据进行还原（仅恢复此池的关系，其他池独立管理）
		List<MDRelationShip> lstOldRelation = new ArrayList<>();
		//首先找到其所有直接源，构建关系，注意这里仅构建此池的关系
		Set<String> srcSet = _coreCache.getSource(sPoolRDN);
		if (!ToolUtilities.isObjectEmpty(srcSet))
		{
			for (String src : srcSet)
			{
				// Each incoming edge is rebuilt as a new weak-dependency link from the source to
				// this pool, parented under the core root. Only the endpoints survive, not the
				// original link object or its type.
				MDRelationShip virtualRel = MDUtil.createMORelationShip(src, sPoolRDN, RelationShipType.getWeakDependency().getID());
				virtualRel.setPDN(_coreCache.getDCoreRoot().getRDN());
				lstOldRelation.add(virtualRel);
			}
		}
		//找到其所有直接目标，构建关系，注意这里仅构建此池的关系
		Set<String> dstSet = _coreCache.getTarget(sPoolRDN);
		if (!ToolUtilities.isObjectEmpty(dstSet))
		{
			for (String dst : dstSet)
			{
				// Outgoing edges are rebuilt the same way, from this pool to each target.
				MDRelationShip virtualRel = MDUtil.createMORelationShip(sPoolRDN, dst, RelationShipType.getWeakDependency().getID());
				virtualRel.setPDN(_coreCache.getDCoreRoot().getRDN());
				lstOldRelation.add(virtualRel);
			}
		}
		// An empty list means the pool had no direct sources or targets.
		return lstOldRelation;
	}

	/**
	 * 对以前提交的CUD进行回退，如果回退失败，则将重新按照持久层的Mo重载Core,并输出原始异常日志
	 */
	public void rollback()
	{
		try
		{
			// Because the fields are replaced, checkin records the inverse of the rollback, so a
			// second rollback call would reapply the original changes.
			_poolAct = _rollbackPool;
			_linkAct = _rollbackLink;
			checkin();
		}
		catch (Throwable exp)
		{
			// Any Throwable, including runtime errors, ends here; nothing is rethrown to the
			// caller.
			ToolUtilities.error("SVN Core Updater", exp);
			//回退错误时，重载核心缓存
			_coreCache.reloadCoreCache(true);
		}
	}
}
