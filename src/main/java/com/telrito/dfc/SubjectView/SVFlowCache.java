/*
 * A DCoreCache that gets its data cores and links from CheckoutMgr for the root's RDN. It also
 * keeps its own map of SVLink objects, keyed by source and target RDN. getAllDCorePipes fills the
 * map, and the create, update and delete relation callbacks keep it current, all under one lazily
 * created ReentrantLock. isAllSourceFinished uses the map to skip deleted links, and convert2Link
 * uses it to attach SvLock snapshots of the source, target and link to each SvPsmJobLink.
 */
package com.telrito.dfc.SubjectView;

import com.telrito.common.util.Pair;
import com.telrito.common.util.StringLock;
import com.telrito.common.util.TimeoutException;
import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCoreCache;
import com.telrito.dfc.mgr.DCoreCacheNode;
import com.telrito.dfc.mgr.DCoreSimpleLink;
import com.telrito.dfc.mgr.PsmJobLink;
import com.telrito.model.inf.MDRelationShipIntf;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import modeldef.com.telrito.dfc.SubjectView.checkout.SVDCorePool;
import modeldef.com.telrito.dfc.SubjectView.checkout.SVLink;
import modeldef.com.telrito.dfc.datacore.DCoreBase;
import modeldef.com.telrito.dfc.datacore.DCoreRoot;

public class SVFlowCache extends DCoreCache {
    /**
     * _svLinks is created only in getAllDCorePipes, so that method must run before getAllLinkMos,
     * getSvLink, addLink or delLink use the map.
     */
    ReentrantLock _lockSvLink;
    Map<Pair<String, String>, SVLink> _svLinks;

    public SVFlowCache(DCoreRoot flowMo) {
        super(flowMo);
    }

    @Override
    public List<DCoreBase> getAllDataCoreMos() throws Exception {
        List<DCoreBase> lstRet = new ArrayList<>();
        List<SVDCorePool> lstDatas = CheckoutMgr.getInstance().getDCoreMos(this.getDCoreRoot().getRDN());
        if (!ToolUtilities.isObjectEmpty(lstDatas)) {
            lstRet.addAll(lstDatas);
        }
        return lstRet;
    }

    /**
     * synchronized so that two threads calling it first cannot each create a different lock.
     */
    protected synchronized ReentrantLock getLinkLock() {
        if (_lockSvLink == null) {
            _lockSvLink = new ReentrantLock();
        }
        return _lockSvLink;
    }

    @Override
    public List<MDRelationShipIntf> getAllDCorePipes() throws Exception {
        getLinkLock().lock();
        try {
            List<MDRelationShipIntf> lstRet = new ArrayList<>();
            // This method adds entries but never clears the map, so an entry leaves only through
            // delLink.
            if (_svLinks == null) {
                _svLinks = new TreeMap<>();
            }
            if (_rootDCoreMo != null) {
                List<SVLink> links = CheckoutMgr.getInstance().getAllLink(_rootDCoreMo.getRDN());
                if (links != null) {
                    for (SVLink linkMo : links) {
                        addLink(linkMo);
                    }
                    lstRet.addAll(links);
                }
            }
            return lstRet;
        } finally {
            getLinkLock().unlock();
        }
    }

    public Collection<SVLink> getAllLinkMos() {
        getLinkLock().lock();
        try {
            // Returns the TreeMap's live values view, and the lock covers only this call; to
            // iterate safely, a caller must hold getLinkLock, as SVFlowPureCache does.
            return _svLinks.values();
        } finally {
            getLinkLock().unlock();
        }
    }

    public SVLink getSvLink(String srcRDN, String tgtRDN) {
        getLinkLock().lock();
        try {
            return _svLinks.get(new Pair<>(srcRDN, tgtRDN));
        } finally {
            getLinkLock().unlock();
        }
    }

    protected void delLink(String srcRDN, String tgtRDN) {
        getLinkLock().lock();
        try {
            _svLinks.remove(new Pair<>(srcRDN, tgtRDN));
        } finally {
            getLinkLock().unlock();
        }
    }

    protected void addLink(SVLink svLink) {
        getLinkLock().lock();
        try {
            _svLinks.put(new Pair<>(svLink.getSourceMO(), svLink.getTargetMO()), svLink);
        } finally {
            getLinkLock().unlock();
        }
    }

    /**
     * Sources that are deleted, or reached over a deleted link, are not waited for.
     */
    @Override
    protected boolean isAllSourceFinished(long refrenceTime, DCoreCacheNode node) throws TimeoutException {
        if (node == null) {
            return false;
        }
        StringLock.LockObject lock = null;

        try {
            // The per-RDN lock on the node is held while its sources are checked and is released
            // in finally, even on an early return.
            lock = _RDNLock.lockDN(node.getRDN());
            if (!hasSources(node.getRDN())) {
                return true;
            }
            List<DCoreCacheNode> sources = this.getSourceNodes(node.getRDN());
            if (ToolUtilities.isCollectionEmpty(sources)) {
                return true;
            } else {
                Iterator<DCoreCacheNode> itSrc = sources.iterator();
                while (itSrc.hasNext()) {
                    DCoreCacheNode src = itSrc.next();
                    if (src.isDeleted()) {
                        continue;
                    }
                    SVLink link = getSvLink(src.getRDN(), node.getRDN());
                    if (link != null && link.isDeleted()) {
                        continue;
                    }

                    // One live source that is not ready makes the result false. For example, if
                    // source A is deleted and source B is reached over a deleted link, nothing is
                    // waited for and the result is true.
                    if (!src.isReadyToNextNode(refrenceTime)) {
                        return false;
                    }
                }
                return true;
            }
        } finally {
            StringLock.unlock(lock);
        }
    }

    @Override
    public void OnDeleteCoreRelation(MDRelationShipIntf mo) {
        delLink(mo.getSourceMO(), mo.getTargetMO());
        super.OnDeleteCoreRelation(mo);
    }

    @Override
    public void OnCreateCoreRelation(MDRelationShipIntf mo) {
        addLink((SVLink) mo);
        super.OnCreateCoreRelation(mo);
    }

    @Override
    public void OnUpdateCoreRelation(MDRelationShipIntf orgMo, MDRelationShipIntf newMo) {
        // Removes the entry under the old endpoints before adding the new link, so a change of
        // source or target leaves no entry under the old pair.
        delLink(orgMo.getSourceMO(), orgMo.getTargetMO());
        addLink((SVLink) newMo);
        super.OnUpdateCoreRelation(orgMo, newMo);
    }

    @Override
    protected PsmJobLink newJobLink() {
        return new SvPsmJobLink();
    }

    @Override
    public DCoreSimpleLink createDCoreSimpleLink(String srcRDN, String tgtRDN) {
        DCoreCacheNode sourceNode = getCacheNode(srcRDN);
        DCoreCacheNode targetNode = getCacheNode(tgtRDN);
        return convert2Link(sourceNode, targetNode);
    }

    @Override
    public PsmJobLink convert2Link(DCoreCacheNode source, DCoreCacheNode target) {
        // The cast relies on the base result being an SvPsmJobLink, which newJobLink returns here.
        SvPsmJobLink lnk = (SvPsmJobLink) super.convert2Link(source, target);

        // source is used without a null check, but target may be null. The link ID and link lock
        // are set only when an SVLink exists for the pair.
        lnk.setSrcLock(new SvLock(source.getLockType(), source.isCreated(), source.isDeleted(), source.isModified()));
        if (target != null) {
            lnk.setDstLock(new SvLock(target.getLockType(), target.isCreated(), target.isDeleted(), target.isModified()));
            SVLink rel = getSvLink(source.getRDN(), target.getRDN());
            if (rel != null) {
                lnk.setLinkID(rel.getRDN());
                lnk.setLinkLock(new SvLock(rel.getLockType(), rel.isCreated(), rel.isDeleted(), rel.isModified()));
            }
        }

        return lnk;
    }
}
