/*
 * A PsmJobLink with three SvLock snapshots: one for the source node, one for the target node and
 * one for the link itself. Each stays null until set, which SVFlowCache.convert2Link skips when
 * the target or the SVLink is absent.
 */
package com.telrito.dfc.SubjectView;

import com.telrito.dfc.mgr.PsmJobLink;

public class SvPsmJobLink extends PsmJobLink {
    SvLock _relLock = null;
    SvLock _srcLock = null;
    SvLock _dstLock = null;

    public SvPsmJobLink() {
    }

    public SvPsmJobLink(String source, String target) {
        super(source, target);
    }

    public SvPsmJobLink(String sourceRDN, String sourceGuid, String sourceName, String targetRDN, String targetGuid, String targetName) {
        super(sourceRDN, sourceGuid, sourceName, targetRDN, targetGuid, targetName);
    }

    public void setLinkLock(SvLock lock) {
        _relLock = lock;
    }

    public SvLock getLinkLock() {
        return _relLock;
    }

    public void setSrcLock(SvLock lock) {
        _srcLock = lock;
    }

    public SvLock getSrcLock() {
        return _srcLock;
    }

    public void setDstLock(SvLock lock) {
        _dstLock = lock;
    }

    public SvLock getDstLock() {
        return _dstLock;
    }
}
