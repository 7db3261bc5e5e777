/*
 * Copies the SVLink objects of an SVFlowCache into its own list when constructed, so later lookups
 * do not touch the live map or its lock. getLinkInfo answers by searching that list.
 */
package com.telrito.dfc.SubjectView;

import com.telrito.common.util.ToolUtilities;
import com.telrito.dfc.mgr.DCorePureCache;

import java.util.ArrayList;
import java.util.List;

import modeldef.com.telrito.dfc.SubjectView.checkout.SVLink;

public class SVFlowPureCache extends DCorePureCache {
    List<SVLink> _allLinkMos;

    public SVFlowPureCache(SVFlowCache dcoreCache) {
        super(dcoreCache);
        _allLinkMos = new ArrayList<>();
        if (dcoreCache != null && dcoreCache.getAllLinkMos() != null) {
            // The link map is a live view, so it is copied under the cache's link lock.
            dcoreCache.getLinkLock().lock();
            try {
                _allLinkMos.addAll(dcoreCache.getAllLinkMos());
            } finally {
                dcoreCache.getLinkLock().unlock();
            }
        }
    }

    public SVLink getLink(String source, String target) {
        // Returns the first link that matches both endpoints, or null. With links A->B and B->C,
        // getLink("B", "C") returns the second.
        for (SVLink lnk : _allLinkMos) {
            if (ToolUtilities.isStringEqual(lnk.getSourceMO(), source)
                    && ToolUtilities.isStringEqual(lnk.getTargetMO(), target)) {
                return lnk;
            }
        }
        return null;
    }

    @Override
    public Object getLinkInfo(String source, String target) {
        return getLink(source, target);
    }
}
